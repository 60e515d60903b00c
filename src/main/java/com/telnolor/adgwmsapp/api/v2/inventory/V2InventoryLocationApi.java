/*
 * Fetches one inventory location for a user, company, warehouse, inventory and location code from
 * the WMS REST API and keeps it as the only locally stored V2InventoryLocation. Get builds a path
 * from the codes and queues a Volley GET. validateGetResponse later clears the local store, saves
 * the returned location when its LocationId is positive, and picks the success or failure
 * callback, using a notified flag so that at most one callback runs.
 */
package com.telnolor.adgwmsapp.api.v2.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2InventoryLocation;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2InventoryLocationApi extends Repository{
    // REST API CALLS
    public static void Get(int userId, String companyCode, String warehouseCode, String inventoryCode, String locationCode, Runnable runnable, Runnable runnableNegative) {
        // Path segments are company, warehouse, user id, inventory and location, in that order.
        // For example, codes C1, W1, user 5, INV1 and L1 give
        // .../inventorylocation/C1/W1/5/INV1/L1, with each code inserted as given.
        try {
            // READ HOST
            Host host = Host.read();

            // With no stored host nothing is sent and neither callback runs.
            if (host == null) return;

            // REQUEST WITH BASE VOLLEY
            BaseVolley baseVolley = new BaseVolley();

            // CREATE THE URL
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorylocation/" + companyCode + "/" + warehouseCode + "/" + userId + "/" + inventoryCode + "/" + locationCode;

            // CALL THE API
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    response -> validateGetResponse(response, runnable, runnableNegative, inventoryCode, locationCode),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar la ubicación", true);
                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception ex) {
                        throw new AuthFailureError("Error while retrieving headers", ex);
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
     * inventoryCode and locationCode are used only to build the not-found alert text.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableNegative, String inventoryCode, String locationCode) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                V2InventoryLocation inventoryLocation = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryLocation.class);
                // The store is emptied before LocationId is checked, so a reply for an unknown
                // location also leaves no location stored locally.
                V2InventoryLocation.deleteAll();
                // A LocationId of zero or below is treated as the location not belonging to the
                // inventory: an alert is shown, then the failure callback runs.
                if (inventoryLocation.LocationId > 0) {
                    V2InventoryLocation.write(inventoryLocation);
                    notified = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    ShowDialog.Alert("Ubicación no asignada!", "No existe la ubicación [" +locationCode+"] en el inventario ["+inventoryCode+"].", true);
                    notified = true;
                    if (runnableNegative != null) {
                        runnableNegative.run();
                    }
                }
            } else {
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            // Runs the failure callback only when no branch had reached a callback before the
            // exception, so a failing callback is never followed by a second one.
            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }
}
