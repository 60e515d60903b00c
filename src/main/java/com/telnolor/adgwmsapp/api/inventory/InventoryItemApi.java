/*
 * Downloads the items of one inventory from the WMS server and replaces the local InventoryItem
 * store with them. GetAll builds the URL from company and inventory code and queues a GET through
 * Volley. validateGetAllResponse then either shows the server's error and runs the invalid
 * Runnable, or clears and rewrites the store and runs the valid one.
 */
package com.telnolor.adgwmsapp.api.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.InventoryItem;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InventoryItemApi extends Repository {

    //region Get All
    public static void GetAll(String company, String inventory,
                              final Runnable actionOnValid, final Runnable actionOnInvalid) {
        // With no stored Host it returns at once and neither callback runs.
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            // Company "01" and inventory "INV5" give a path ending in "/inventoryitem/01/INV5".
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventoryitem/"
                    + company + "/" + inventory;
            JSONObject parameters = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, parameters,
                    response -> {
                        validateGetAllResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los items de inventario.", true);
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Content-Type", "application/json");
                        return parameters;
                    } catch (Exception e) {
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
     * A reply is treated as failed only when Error is present and true, showing the server's
     * Message if one is sent.
     */
    private static void validateGetAllResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        try {
            //Error handling.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (actionOnInvalid != null) actionOnInvalid.run();
            } else {
                //Success behavior.
                InventoryItem.deleteAll();

                // optJSONArray yields null when the key is missing or not an array, so nothing
                // throws here; in that case, and for an empty list, the store stays empty after
                // deleteAll and the valid callback still runs.
                if (response.optJSONArray("ReturnedObjectList") != null
                        && response.optJSONArray("ReturnedObjectList").length() > 0)
                    InventoryItem.write(response.optJSONArray("ReturnedObjectList"));

                if (actionOnValid != null) actionOnValid.run();
            }

        } catch (Exception ex) {
            // Exceptions, such as a failing write, show a dialog and run neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion
}
