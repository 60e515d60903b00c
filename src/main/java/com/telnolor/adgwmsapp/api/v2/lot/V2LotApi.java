/*
 * Fetches the lots matching one company, reference and lot code from the host's WMS API and
 * replaces the locally stored lots with them. Get reads the saved Host, clears the stored lots,
 * then queues a Volley GET, and validateGetResponse interprets the JSON reply when it arrives.
 * Callers pass two callbacks. The first runs after a successful reply has been stored. The second
 * runs on a network error, on an error reply, or on a parse failure that happens before success
 * was signalled.
 */
package com.telnolor.adgwmsapp.api.v2.lot;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2Lot;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2LotApi extends Repository {
    /**
     * Starts the request and returns at once, so results arrive only through the callbacks. If no
     * Host is saved, it returns without running either callback and without touching the stored
     * lots.
     */
    public static void Get(String companyCode, String reference, String lotCode, Runnable validateGetRunnable, Runnable validateGetRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            // The lots are cleared before the request is sent, so a network error or an error
            // reply leaves no lots stored.
            V2Lot.deleteAll();

            BaseVolley baseVolley = new BaseVolley();

            // The three arguments become path segments exactly as given; for example "01", "R5"
            // and "L9" give .../v2/lot/01/R5/L9.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/lot/" + companyCode + "/" + reference + "/" + lotCode;
            JSONObject body = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    body,
                    response ->
                    {
                        validateGetResponse(response, validateGetRunnable, validateGetRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los lotes", true);
                        if( validateGetRunnableProgress != null){
                            validateGetRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");

                        return params;
                    } catch (Exception ex) {
                        // Volley's getHeaders may only throw AuthFailureError, so any failure is
                        // wrapped in it.
                        throw new AuthFailureError("Error while retrieving headers", ex);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            // Catches failures while building or queueing the request. Neither callback runs on
            // this path.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    private static void validateGetResponse(JSONObject response, Runnable validateGetRunnable, Runnable validateGetRunnableProgress) {
        // notified records that a callback has already run, so the catch below does not also run
        // the progress callback, for example when the success callback itself throws.
        boolean notified = false;
        try {
            // The reply counts as an error only when "Error" is present and true; a missing key
            // counts as success.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                notified = true;
                if(validateGetRunnableProgress != null){
                    validateGetRunnableProgress.run();
                }
            } else {
                if (response.has("ReturnedObjectList")) {
                    // An empty or missing list still counts as success. Nothing is written, and
                    // since Get already cleared the table, no lots remain stored.
                    if (response.getJSONArray("ReturnedObjectList").length() > 0) {
                        // Only fields marked with Gson's @Expose annotation are mapped.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        ArrayList<V2Lot> data = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(), new TypeToken<ArrayList<V2Lot>>() {}.getType());

                        V2Lot.write(data);
                    }
                }

                notified = true;
                if(validateGetRunnable != null){
                    validateGetRunnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if(!notified && validateGetRunnableProgress != null){
                validateGetRunnableProgress.run();
            }
        }
    }
}
