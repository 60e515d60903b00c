/*
 * Downloads the transfer requests for one company and user and stores them locally in place of the
 * previous ones. Get queues a GET request built from the saved Host, and Volley passes the reply
 * to validateGetResponse. That method either shows a server error and runs runnableProgress, or
 * rewrites the stored requests and runs runnable. A failed request also ends in runnableProgress.
 */
package com.telnolor.adgwmsapp.api.v2.transfer;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2TransferRequestApi extends Repository {
    /**
     * The path is the company code followed by the user id, so "A" and 12 give
     * .../v2/transferrequest/A/12. The method returns once the request is queued.
     */
    public static void Get(String companyCode, int userId, final Runnable runnable,
                           final Runnable runnableProgress) {
        try {
            Host host = Host.read();

            // Without a saved host there is nothing to call; the method returns with no dialog and
            // no callback.
            if (host == null) {
                return;
            }

            BaseVolley baseVolley = new BaseVolley();
            JSONObject jsonBody = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    "http://" + host.local_host + "/ADG-WMS-API/v2/transferrequest/" + companyCode + '/' + userId,
                    jsonBody,
                    response -> validateGetResponse(response, runnable, runnableProgress),
                    error -> {
                        // A failed request is reported through VolleyErrorMsg, and
                        // runnableProgress then runs so the caller learns the sync ended.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar las solicitudes.", true);

                        if (runnableProgress != null) {
                            runnableProgress.run();
                        }
                    }) {
                // Replaces the headers with a JSON Content-Type only; exceptions are rethrown as
                // AuthFailureError, as the getHeaders signature requires.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);

        } catch (Exception error) {
            // Errors while building or queuing the request show a dialog, and neither callback
            // runs.
            error.printStackTrace();
            ShowDialog.Error("Error inesperado!", error.getMessage());
        }
    }

    private static void validateGetResponse(JSONObject response, final Runnable runnable,
                                            final Runnable runnableProgress) {
        try {
            // If Error is true, Message is shown when the key exists and a generic text otherwise,
            // and then runnableProgress runs.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableProgress != null) {
                    runnableProgress.run();
                }
            } else {
                // When ReturnedObjectList is present, the stored requests are deleted and the
                // parsed list is written in their place. When the key is absent, storage is left
                // untouched and runnable still runs.
                if (response.has("ReturnedObjectList")) {
                    V2TransferRequest.deleteAll();

                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // Only @Expose fields are filled, and an empty array yields an empty list to
                    // write.
                    ArrayList<V2TransferRequest> items = gson.fromJson(
                            response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2TransferRequest>>() {
                            }.getType());

                    V2TransferRequest.write(items);
                }

                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception error) {
            // JSON, Gson or storage exceptions end here with their message in a dialog, and no
            // callback runs.
            error.printStackTrace();
            ShowDialog.Error("Error inesperado!", error.getMessage());
        }
    }
}
