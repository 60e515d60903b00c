/*
 * Updates a transfer request event on the WMS service with a PUT of its @Expose fields to a path
 * ending in the event's EventId. validateUpdateResponse treats a reply as successful only when
 * AffectedRows is above zero, and then runs runnable. An Error flag, or a reply without affected
 * rows, runs runnableProgress instead.
 */
package com.telnolor.adgwmsapp.api.v3;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v3.V3TransferRequestEvent;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V3TransferRequestEventApi extends Repository {

    public static void Update(V3TransferRequestEvent transferRequestEvent, final Runnable runnable, final Runnable runnableProgress) {

        try {

            final Host host = Host.read();

            // A missing host is reported in a dialog and ends with runnableProgress; runnable is
            // not run.
            if (host == null) {
                ShowDialog.Error("Error inesperado!", "No se ha configurado el host.");
                if (runnableProgress != null) {
                    runnableProgress.run();
                }
                return;
            }

            BaseVolley baseVolley = new BaseVolley();

            final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final String json = gson.toJson(transferRequestEvent);
            final JSONObject parameters = new JSONObject(json);

            // For example EventId 7 targets .../v3/transferrequestevent/7.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v3/transferrequestevent/" + transferRequestEvent.EventId;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parameters,
                    response -> V3TransferRequestEventApi.validateUpdateResponse(response, runnable, runnableProgress),
                    volleyError -> {
                        // Network and HTTP failures also end with runnableProgress.
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al actualizar el evento.", true);
                        if (runnableProgress != null) {
                            runnableProgress.run();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };
            baseVolley.addToQueue(jsonObjectRequest);

        } catch (Exception ex) {
            // Catches failures in serializing the event or building the request; neither callback
            // runs on this path.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * For example, AffectedRows 2 runs runnable, while 0, a missing key or JSON null run
     * runnableProgress with no dialog. An Error flag shows the server's Message, or a generic
     * text, before runnableProgress runs.
     */
    private static void validateUpdateResponse(final JSONObject response, Runnable runnable, final Runnable runnableProgress) {

        try {

            if (response.has("Error") && response.getBoolean("Error")) {

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableProgress != null) {
                    runnableProgress.run();
                }

            } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {

                if (runnable != null) {
                    runnable.run();
                }

            } else if (runnableProgress != null) {

                runnableProgress.run();
            }

        } catch (Exception ex) {
            // An exception while reading the reply only shows an error dialog; neither callback
            // runs on this path.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

}
