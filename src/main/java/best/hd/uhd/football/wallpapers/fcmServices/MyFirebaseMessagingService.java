/*
 * A Firebase messaging service that overrides nothing, so incoming messages get the base class's
 * handling.
 */
package best.hd.uhd.football.wallpapers.fcmServices;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MyFirebaseMessagingService";

}
