/*
 * Holds the app's single Volley RequestQueue and a static handle to the Application object.
 * getInstance returns null until the system has run onCreate. addToRequestQueue builds the queue
 * on its first call, tags the request and enqueues it.
 */
package photo.video.instasavedownloader;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application (named in the manifest). It holds the one Volley queue that every
 * request of the app goes through; the queue is made on first use.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // The tag lets a caller later cancel every request that carries it through the queue's
        // cancelAll.
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
