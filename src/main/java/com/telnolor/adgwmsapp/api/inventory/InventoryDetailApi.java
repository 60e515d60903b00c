/*
 * Looks up and inserts inventory detail records on the WMS server through Volley. Get posts a
 * NewInventoryDetail as a search body and, on a usable reply, rebuilds four local stores from it:
 * the detail itself plus its units, lots and serials. Insert posts the same type to create a
 * detail and judges success by the AffectedRows count in the reply. Both read the stored Host
 * first and report errors through dialogs before running the caller's invalid Runnable.
 */
package com.telnolor.adgwmsapp.api.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.InventoryDetail;
import com.telnolor.adgwmsapp.models.InventoryLot;
import com.telnolor.adgwmsapp.models.InventorySerial;
import com.telnolor.adgwmsapp.models.NewInventoryDetail;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InventoryDetailApi extends Repository {

    //region Get
    public static void Get(NewInventoryDetail newInventoryDetail, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        // Uses POST so the lookup criteria can travel as a JSON body to the /find endpoint; with
        // no stored Host it returns without running either callback.
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            Gson gson = new Gson();
            // Gson writes the query object's fields into a JSON string, reparsed into the
            // JSONObject body that JsonObjectRequest expects.
            String json = gson.toJson(newInventoryDetail);
            JSONObject parameters = new JSONObject(json);
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventorydetail/find";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> {
                        validateGetResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        // Network or HTTP failures show a dialog, then run the invalid callback.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los detalles de inventario.", true);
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
     * Success needs only the absence of Error set to true; a missing or null ReturnedObject skips
     * every local write, leaving earlier stored data untouched, but still runs the valid callback.
     */
    private static void validateGetResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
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
                if (response.has("ReturnedObject")
                        && !response.isNull("ReturnedObject")) {
                    JSONObject returnedObject = response.getJSONObject("ReturnedObject");

                    // All four stores are cleared before any write, so units, lots and serials
                    // from an earlier detail never mix with the new one.
                    InventoryDetail.deleteAll();
                    Unit.deleteAll();
                    InventoryLot.deleteAll();
                    InventorySerial.deleteAll();

                    InventoryDetail.write(returnedObject);

                    // Each child array is optional; when its key is absent that store stays empty
                    // after the clear above.
                    if (returnedObject.has("Units")) {
                        Unit.write(returnedObject.getJSONArray("Units"));
                    }
                    if (returnedObject.has("InventoryLots")) {
                        InventoryLot.write(returnedObject.getJSONArray("InventoryLots"));
                    }
                    if (returnedObject.has("InventorySerials")) {
                        InventorySerial.write(returnedObject.getJSONArray("InventorySerials"));
                    }
                }

                if (actionOnValid != null) actionOnValid.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            // Unlike the other reply handlers, a parse failure here also runs the invalid
            // callback, so a reply that cannot be read still reaches the caller; an exception
            // thrown by actionOnValid itself would also land here.
            if (actionOnInvalid != null) actionOnInvalid.run();
        }
    }
    //endregion

    //region Insert
    public static void Insert(NewInventoryDetail newInventoryDetail, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        // Creates a detail record, using the same host check, Gson body building and queueing as
        // Get.
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            Gson gson = new Gson();
            String json = gson.toJson(newInventoryDetail);
            JSONObject parameters = new JSONObject(json);
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventorydetail";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> {
                        validateInsertResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al insertar el detalle de inventario.", true);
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
     * The reply counts as a success only when AffectedRows is present and above zero; a value of 0
     * or a missing key runs the invalid callback, and an exception here shows a dialog and runs
     * neither.
     */
    private static void validateInsertResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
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
                if (response.has("AffectedRows")) {
                    if (response.getInt("AffectedRows") > 0) {
                        if (actionOnValid != null) actionOnValid.run();
                    } else {
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
                } else {
                    if (actionOnInvalid != null) actionOnInvalid.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion
}
