/*
 * Writes the Firebase instance ID token to the debug log each time Firebase reports a refreshed
 * token. It is not stored or sent anywhere here.
 */
package best.hd.uhd.football.wallpapers.fcmServices;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static String TAG = "MyFirebaseInstanceID";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "New Token: " + refreshedToken);
    }

}
