/*
 * Posts a transfer dispatch to the saved host's API as a reception insert and reports the outcome
 * through two callbacks. Insert serializes the dispatch with Gson, queues a POST, and passes the
 * reply to validateInsertResponse. runnable runs when the server flags no error; runnableProgress
 * runs when it flags one, when the reply is null, or when the request fails.
 */
package com.telnolor.adgwmsapp.api.v2.transfer;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2TransferReceptionApi extends Repository {
    public static void Insert(V2TransferDispatch dispatch,
                              final Runnable runnable, final Runnable runnableProgress) {
        try {
            Host host = Host.read();

            // With no saved host the method returns silently and runs neither callback.
            if (host == null)
                return;

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            String jsonData = gson.toJson(dispatch);

            // The dispatch must serialize to a JSON object; a null dispatch gives the text "null",
            // which makes this constructor throw into the catch below.
            JSONObject jsonBody = new JSONObject(jsonData);
            BaseVolley baseVolley = new BaseVolley();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "http://" + host.local_host + "/ADG-WMS-API/v2/transferreception/insert",
                    jsonBody,
                    response -> validateInsertResponse(response, runnable, runnableProgress),
                    error -> {
                        // A failed request shows the message through VolleyErrorMsg and runs
                        // runnableProgress, so the caller learns the insert did not succeed.
                        VolleyErrorMsg.onErrorResponse(error, "Error al insertar la recepción.", true);

                        if (runnableProgress != null) {
                            runnableProgress.run();
                        }
                    })
            {
                // Sends only a JSON Content-Type header; an exception while building the map
                // becomes the AuthFailureError that getHeaders may throw.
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

        } catch (Exception error) {
            // Serialization or queuing errors end here with a dialog, and neither callback runs.
            error.printStackTrace();

            ShowDialog.Error(
                    "Error inesperado!",
                    error.getMessage()
            );
        }
    }

    /**
     * Success and failure go to separate callbacks: runnable only when the Error flag is absent or
     * false, and runnableProgress otherwise.
     */
    private static void validateInsertResponse(JSONObject response, final Runnable runnable,
                                               final Runnable runnableProgress)
    {
        try {
            if (response != null) {
                if (response.has("Error") && response.getBoolean("Error")) {
                    // The dialog appears only for a non-empty Message, so an error with an empty
                    // or missing Message runs runnableProgress with no dialog.
                    if (response.has("Message") && !response.getString("Message").isEmpty()) {
                        ShowDialog.Error(
                                "Error inesperado!",
                                response.getString("Message")
                        );
                    }

                    if (runnableProgress != null) {
                        runnableProgress.run();
                    }
                }
                else {
                    if (runnable != null)
                        runnable.run();
                }
            } else {
                // A null reply counts as a failure: no dialog is shown and only runnableProgress
                // runs.
                if (runnableProgress != null)
                    runnableProgress.run();
            }
        } catch (Exception error) {
            // Exceptions while reading the reply, such as a non-boolean Error value, show their
            // message and run neither callback.
            error.printStackTrace();

            ShowDialog.Error(
                    "Error inesperado!",
                    error.getMessage()
            );
        }
    }
}
