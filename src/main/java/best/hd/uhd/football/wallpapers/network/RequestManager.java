/*
 * Keeps one Volley request queue for the whole process behind a lazily created singleton. The
 * first getInstance call builds the manager from its context; later calls return that instance and
 * ignore their context argument. addToRequestQueue passes each request to the shared queue.
 */
package best.hd.uhd.football.wallpapers.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private static Context appContext;

    public RequestManager(Context context) {
        // Keeping the application context rather than the caller's context stops this static field
        // from holding a receiver's or activity's context after that component is gone.
        this.appContext = context.getApplicationContext();
        this.requestQueue = getRequestQueue();
    }
    //ensures only one instance of RequestManager class
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    private RequestQueue getRequestQueue() {
        // The queue is created on first need. The constructor calls this method, so it normally
        // exists before any request is added.
        if (requestQueue == null) {
            requestQueue= Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }


}
