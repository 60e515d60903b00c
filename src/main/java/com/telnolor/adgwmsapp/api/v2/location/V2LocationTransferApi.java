/*
 * Posts a location transfer header to the WMS API and reports the outcome through a success or
 * failure Runnable. Insert serializes the header with Gson, reparses the result as a JSONObject
 * for Volley and queues the request. validateInsertResponse reads the reply, while transport
 * errors go to VolleyErrorMsg and the failure callback.
 */
package com.telnolor.adgwmsapp.api.v2.location;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferHeader;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2LocationTransferApi extends Repository {

    public static void Insert(V2LocationTransferHeader locationTransferHeader, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableNegative != null) { runnableNegative.run(); }
                return;
            }
            // Only fields marked @Expose are serialized, so a field added to
            // V2LocationTransferHeader without that annotation is left out of the POST body.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String strJsonObject = gson.toJson(locationTransferHeader);
            // JsonObjectRequest takes a JSONObject, hence the round trip through a string.
            JSONObject jsonObject = new JSONObject(strJsonObject);
            BaseVolley baseVolley = new BaseVolley();
            String urlString = "http://" + host.local_host + "/ADG-WMS-API/v2/locationtransfer/insert";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlString,
                jsonObject,
                response -> validateInsertResponse(response, runnable, runnableNegative),
                volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al realizar la transferencia.", true);
                    if (runnableNegative != null) { runnableNegative.run(); }
                }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e){
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Success only means the reply has no true Error flag; no payload is checked. A server message
     * is shown only when it is non-empty; otherwise the failure callback runs with no dialog. The
     * catch shows a dialog but runs neither callback, even when runnable itself threw.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if (response != null) {
                if (response.has("Error") && response.getBoolean("Error")) {
                    if (response.has("Message") && !response.getString("Message").isEmpty()) {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                    if (runnableNegative != null) { runnableNegative.run(); }
                } else {
                    if (runnable != null) { runnable.run(); }
                }
            } else {
                if (runnableNegative != null) { runnableNegative.run(); }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
