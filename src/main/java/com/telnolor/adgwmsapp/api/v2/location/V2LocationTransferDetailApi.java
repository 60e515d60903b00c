/*
 * Looks up a product by reference within a location and records it in the locally stored transfer
 * lines, one unit per scan. Search posts company, warehouse, location id and criteria.
 * validateSearchResponse decodes ReturnedObject with Gson and checks it against an optional detail
 * to compare. It then either reuses a saved line, raising its quantity unless SetQuantityOnClick
 * is on, or writes a new line with quantity 1, capped by Stock minus Reserved. The chosen line is
 * published in the static locationTransferDetailSearched for the success callback to read, and
 * refusals show an alert and run runnableNegative.
 */
package com.telnolor.adgwmsapp.api.v2.location;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2LocationTransferDetailApi extends Repository {

    /**
     * Null until a search succeeds: Search clears it first, and validateSearchResponse sets it
     * just before runnable, so callers read it inside that callback. Because it is static, it
     * holds only the most recent result.
     */
    public static V2LocationTransferDetail locationTransferDetailSearched = null;

    /**
     * criteria is sent as ProductReference, and detailToCompare, when not null, restricts a match
     * to its ProductCode. Without a stored host it returns with the field cleared and no callback
     * run.
     */
    public static void Search(String companyCode, String warehouseCode, int locationId, String criteria, V2LocationTransferDetail detailToCompare, Runnable runnable, Runnable runnableNegative) {
        try {
            locationTransferDetailSearched = null;
            Host host = Host.read();
            if (host == null) { return; }
            BaseVolley baseVolley = new BaseVolley();
            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", companyCode);
            params.put("WarehouseCode", warehouseCode);
            params.put("LocationId", String.valueOf(locationId));
            params.put("ProductReference", criteria);
            // Every value is a string, LocationId included, so location 15 is sent as "15".
            JSONObject parameters = new JSONObject(params);
            String urlString = "http://" + host.local_host + "/ADG-WMS-API/v2/locationtransferdetail/search";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlString,
                parameters,
                response -> validateSearchResponse(response, runnable, runnableNegative, criteria, detailToCompare),
                volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar el producto.", true);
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

    private static void validateSearchResponse(JSONObject response, Runnable runnable, Runnable runnableNegative, String criteria, V2LocationTransferDetail locationTransferDetailToCompare) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                // Error
                if (runnableNegative != null) { runnableNegative.run(); }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                // Only @Expose fields are filled from ReturnedObject.
                V2LocationTransferDetail locationTransferDetail = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2LocationTransferDetail.class);
                // An empty ProductCode is the not-found signal.
                if (!locationTransferDetail.ProductCode.isEmpty()) {
                    // Found
                    if (locationTransferDetailToCompare != null && !locationTransferDetailToCompare.ProductCode.equals(locationTransferDetail.ProductCode)) {
                        // A product whose ProductCode differs from detailToCompare is reported as
                        // not found, even though the server returned it.
                        ShowDialog.Alert("No encontrado!", "Producto [" + criteria + "] no encontrado.", true);
                        if (runnableNegative != null) { runnableNegative.run(); }
                    } else {
                        // A line already saved locally that matches the returned detail is counted
                        // up; otherwise a new line is written below.
                        V2LocationTransferDetail locationTransferDetailSaved = V2LocationTransferDetail.read(locationTransferDetail);
                        if (locationTransferDetailSaved != null) {
                            // Room remains while Stock - (Reserved + ItemQuantity) > 0. E.g. with
                            // Stock 10 and Reserved 3, ItemQuantity 6 leaves one unit and the scan
                            // is taken; at 7 the result is 0 and the limit alert shows 7 as
                            // available.
                            if (locationTransferDetailSaved.Stock - (locationTransferDetailSaved.Reserved + locationTransferDetailSaved.ItemQuantity) > 0) {
                                // With SetQuantityOnClick on, the quantity is not incremented
                                // here, but the line is still published and runnable still runs.
                                if (!Setting.read().SetQuantityOnClick) {
                                    locationTransferDetailSaved.ItemQuantity = locationTransferDetailSaved.ItemQuantity + 1;
                                    V2LocationTransferDetail.update(locationTransferDetailSaved);
                                }
                                locationTransferDetailSearched = locationTransferDetailSaved;
                                if (runnable != null) { runnable.run(); }
                            } else {
                                ShowDialog.Alert("Existencia tope!", "Ya ha seleccionado la cantidad disponible [" + (locationTransferDetailSaved.Stock - locationTransferDetailSaved.Reserved) + "] para el producto [" + criteria + "] en la ubicación seleccionada.", true);
                                if (runnableNegative != null) { runnableNegative.run(); }
                            }
                        } else {
                            // A new line needs Stock - Reserved > 0; e.g. Stock 5 and Reserved 5
                            // give 0, and the no-stock alert is shown.
                            if (locationTransferDetail.Stock - locationTransferDetail.Reserved > 0) {
                                // The first scan counts one unit, and the returned detail itself
                                // becomes both the saved line and the published result.
                                locationTransferDetail.ItemQuantity = 1;
                                V2LocationTransferDetail.write(locationTransferDetail);
                                locationTransferDetailSearched = locationTransferDetail;
                                if (runnable != null) { runnable.run(); }
                            } else {
                                ShowDialog.Alert("Sin existencia!", "Producto [" + criteria + "] no tiene existencia en la ubicación seleccionada.", true);
                                if (runnableNegative != null) { runnableNegative.run(); }
                            }
                        }
                    }
                } else {
                    // Not found
                    ShowDialog.Alert("No encontrado!", "Producto [" + criteria + "] no encontrado.", true);
                    if (runnableNegative != null) { runnableNegative.run(); }
                }
            } else {
                // A missing or JSON-null ReturnedObject fails with no dialog.
                if (runnableNegative != null) { runnableNegative.run(); }
            }
        } catch (Exception ex) {
            // A failure before a result is set shows a dialog and runs the failure callback, and
            // locationTransferDetailSearched stays null.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (locationTransferDetailSearched == null && runnableNegative != null) { runnableNegative.run(); }
        }
    }
}
