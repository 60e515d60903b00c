/*
 * Wraps the product-location endpoints of the WMS web API: listing the products at a location,
 * assigning a product to a location by number, and removing an assignment. Each public method
 * reads the saved host, queues a Volley JsonObjectRequest under /ADG-WMS-API/productlocation with
 * a JSON content-type header, and passes the reply to its own validate method. Those methods read
 * the Error/Message envelope and refresh the local ProductLocation store after a successful list
 * or insert. They then run either the success runnable or the second runnable. For insert and
 * delete, the second runnable is named runnableProgress and runs before any dialog the reply
 * triggers, whereas the list call shows its dialog first.
 */
package com.telnolor.adgwmsapp.api.location;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.ProductLocation;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductLocationApi extends Repository {

    // region GetProductLocations

    public static void Get(String companyCode, String warehouseCode, int locationId, Runnable runnable, Runnable runnableNegative) {
        // Lists product locations for one location id within a company and warehouse. If no host
        // is saved, it returns without running either callback.
        try {
            Host host = Host.read();

            if(host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/productlocation/" + companyCode + "/"
                    + warehouseCode + "/" + locationId;

            JSONObject jsonObject = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                    response -> {
                        validateGetResponse(response, runnable, runnableNegative);
                    }, error -> {
                // A network or HTTP failure shows the shared Volley message and then runs
                // runnableNegative.
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar las ubicaciones de productos.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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

        } catch(Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * A non-empty ReturnedObjectList replaces the stored ProductLocation records. An empty or
     * missing list runs runnableNegative without a dialog and keeps the old records.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0){
                ProductLocation.deleteAll();
                ProductLocation.write(response.getJSONArray("ReturnedObjectList"));

                if(runnable != null)
                    runnable.run();
            } else if(runnableNegative != null)
                runnableNegative.run();
        } catch(Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region InsertProductLocation

    public static void Insert(ProductLocation productLocation, Runnable runnable, Runnable runnableProgress) {
        // Assigns a product, identified by its reference, to a location. The POST goes to the
        // bynumber endpoint and carries company, warehouse, reference, location id and location
        // number.
        try {
            Host host = Host.read();

            if(host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();

            params.put("CompanyCode", productLocation.CompanyCode);
            params.put("Reference", productLocation.Reference);
            // The numbers become strings because the map holds strings, so the body carries them
            // as JSON strings; for example, LocationId 12 is sent as "12".
            params.put("LocationId", String.valueOf(productLocation.LocationId));
            params.put("WarehouseCode", productLocation.WarehouseCode);
            params.put("LocationNumber", String.valueOf(productLocation.LocationNumber));

            JSONObject jsonParams = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/productlocation/bynumber";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                    response -> {
                        validateInsertResponse(response, runnable, runnableProgress, productLocation);
                    }, error -> {
                // On a transport failure the message is shown before runnableProgress runs, which
                // is the reverse of the order used for server-reported errors below.
                VolleyErrorMsg.onErrorResponse(error, "Error al insertar la ubicación del producto.", true);
                if (runnableProgress != null)
                    runnableProgress.run();
            }) {
                // Same header hook as the other requests. It wraps any failure in
                // AuthFailureError, the only checked exception allowed here.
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

        } catch(Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * In every failure branch runnableProgress runs first and the dialog follows. The success
     * branch runs only runnable, and a parse failure runs neither.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, ProductLocation productLocation) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if(runnableProgress != null)
                    runnableProgress.run();

                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

            } else if(response.has("ReturnedObject") && !response.isNull("ReturnedObject")){
                JSONObject jsonObject = response.getJSONObject("ReturnedObject");

                // An empty or absent Reference in the returned object is read as the product not
                // existing. The alert names the reference that was sent, not one from the reply.
                if(jsonObject.has("Reference") && !jsonObject.getString("Reference").isEmpty()) {
                    // A reference without a positive ProductLocationId means the product exists
                    // but the assignment was not stored, which gets its own alert.
                    if (jsonObject.has("ProductLocationId") && jsonObject.getInt("ProductLocationId") > 0) {
                        // The store is cleared and only this returned object is written. After a
                        // successful insert, local ProductLocation data holds what write stores
                        // from this single record rather than the location's full list.
                        ProductLocation.deleteAll();
                        ProductLocation.write(jsonObject);

                        if (runnable != null)
                            runnable.run();
                    } else {
                        if(runnableProgress != null)
                            runnableProgress.run();

                        ShowDialog.Alert("No insertada!", "Ubicación del producto no insertada.", true);
                    }
                } else {
                    if(runnableProgress != null)
                        runnableProgress.run();

                    ShowDialog.Alert("No encontrado!", "Producto [" + productLocation.Reference + "] no encontrado.", true);
                }
            } else if(runnableProgress != null)
                runnableProgress.run();
        } catch(Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region DeleteProductLocation

    public static void Delete(ProductLocation productLocation, Runnable runnable, Runnable runnableProgress) {
        // Removes one product assignment. Its ProductLocationId is the last path segment.
        try {
            Host host = Host.read();

            if(host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/productlocation/"
                    + productLocation.ProductLocationId;

            JSONObject jsonObject = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, jsonObject,
                    response -> {
                        validateDeleteResponse(response, runnable, runnableProgress);
                    }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al eliminar la ubicación del producto.", true);
                if (runnableProgress != null)
                    runnableProgress.run();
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

        } catch(Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Separates three outcomes. AffectedRows above zero runs runnable. AffectedRows present but 0
     * runs runnableProgress and then the not-deleted alert. A missing or null AffectedRows runs
     * runnableProgress with no dialog. The local store is not changed here.
     */
    private static void validateDeleteResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if(runnableProgress != null)
                    runnableProgress.run();

                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

            } else if(response.has("AffectedRows") && !response.isNull("AffectedRows")) {
                int affectedRows = response.getInt("AffectedRows");

                if (affectedRows > 0) {
                    if (runnable != null)
                        runnable.run();
                } else {
                    if(runnableProgress != null)
                        runnableProgress.run();

                    ShowDialog.Alert("No eliminada!", "Ubicación no eliminada.", true);
                }
            } else if(runnableProgress != null)
                runnableProgress.run();
        } catch(Exception ex) {
            // A parse failure shows a dialog but runs neither runnable, so a caller relying on
            // runnableProgress gets no callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion
}
