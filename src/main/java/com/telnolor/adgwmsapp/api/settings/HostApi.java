/*
 * Checks whether a given server address answers the host endpoint by sending a GET to it and
 * running one of two callbacks, chosen from the JSON reply. It takes the address as an argument
 * instead of reading a stored host. It shows a dialog only for an exception thrown while the
 * request is built.
 */
package com.telnolor.adgwmsapp.api.settings;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;

import org.json.JSONObject;

public class HostApi extends Repository {
    public static void Test(String local_host, Runnable runnable, Runnable runnableNegative) {
        try {
            BaseVolley baseVolley;
            String url;

            // An empty address fails at once and no request is sent. A null address throws here
            // and ends in the outer catch, which shows an error dialog and runs neither callback.
            if (local_host.isEmpty()) {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
                return;
            }

            baseVolley = new BaseVolley();
            url = "http://" + local_host + "/ADG-WMS-API/host";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new JSONObject(),
                    response -> {
                        try {
                            // Only an explicit Error flag picks a callback: false runs runnable
                            // and true runs runnableNegative. A reply without the key runs
                            // neither.
                            if (response.has("Error")) {
                                if(response.getBoolean("Error")) {
                                    if (runnableNegative != null) {
                                        runnableNegative.run();
                                    }
                                } else {
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (runnableNegative != null) {
                                runnableNegative.run();
                            }
                        }
                    }, error -> {
                // A network or HTTP failure runs runnableNegative without showing any dialog.
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            });
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
