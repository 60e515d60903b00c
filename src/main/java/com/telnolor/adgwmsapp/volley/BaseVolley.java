package com.telnolor.adgwmsapp.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telnolor.adgwmsapp.repository.Repository;

/**
 * Gives every Api class the one Volley queue of the app. The queue is created on first use from
 * the application context of Repository's current activity and kept for the life of the process,
 * so each "new BaseVolley()" is cheap.
 */
public class BaseVolley {

    private static RequestQueue requestQueue;

    public BaseVolley() {
    }

    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Repository.getActivity().getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
