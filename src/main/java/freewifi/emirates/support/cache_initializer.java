/*
 * An Application subclass that publishes itself through a static getter once onCreate runs, and
 * lazily creates one Volley RequestQueue that every caller of addToRequestQueue shares.
 */
package freewifi.emirates.support;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class cache_initializer extends Application {
    private static cache_initializer instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized cache_initializer getInstance() {
        // This is null until the framework has called onCreate, so callers must not use it before
        // the application starts.
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
