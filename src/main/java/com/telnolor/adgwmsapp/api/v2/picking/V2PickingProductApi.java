/*
 * Keeps picking products in step with a WMS REST server over HTTP, using Volley for the requests
 * and Gson for the JSON. Get clears six local tables and then downloads the picking list for a
 * company, cost center, warehouse and user, with an optional order code. Search posts one product
 * and, if the reply passes its checks, keeps it in the shared static pickingProductSearched.
 * Upsert posts one product and reports whether the server accepted it. Each public method reads
 * Host first, queues one request and returns at once; a private validate method later reads the
 * reply and runs exactly one of the caller's callbacks.
 */
package com.telnolor.adgwmsapp.api.v2.picking;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state, and all calls share the one
 * searched-product field.
 */
public class V2PickingProductApi extends Repository {

    /**
     * Last product accepted by validateSearchResponse. Each Search sets it back to null before
     * anything else, so it stays null while a search is pending or after one is rejected. Callers
     * read it inside runnable or runnableManual.
     */
    public static V2PickingProduct pickingProductSearched = null;

    /**
     * Downloads every picking product for the user in the given warehouse and stores the list
     * locally. On success runnable runs; on a network error or an error reply, runnableNegative
     * runs instead.
     */
    public static void Get(
            String auth_company_code,
            String auth_costcenter_code,
            String auth_warehouse_code,
            int auth_user_id,
            final Runnable runnable,
            final Runnable runnableNegative
    ) {
        try {
            final Host host = Host.read();
            // With no Host stored, neither callback runs and nothing is cleared, so a caller
            // waiting on a callback gets none.
            if (host == null)
                return;

            // The tables are emptied before the request is sent, so a failed or rejected download
            // leaves them empty rather than holding the previous list.
            V2PickingProduct.deleteAll();
            V2PickingProductDetail.deleteAll();
            V2LocationTransitDetail.deleteAll();
            V2LocationTransitLotDetail.deleteAll();
            V2LocationStock.deleteAll();
            V2LocationLotStock.deleteAll();

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingproduct/" +
                    auth_company_code + "/" +
                    auth_costcenter_code + "/" +
                    auth_warehouse_code + "/" +
                    auth_user_id;
            // The GET sends an empty JSON object as its body, and the reply is handed to
            // validateGetResponse.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), response -> {
                validateGetResponse(response, runnable, runnableNegative);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error,"Error al sincronizar los productos para picking", true);
                if (runnableNegative != null)
                    runnableNegative.run();
            }) {
                // Sets only the Content-Type header. The catch wraps any failure in
                // AuthFailureError because that is the only checked exception Volley's getHeaders
                // signature allows. The other requests below use the same override.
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
            // The response listeners run later, after this method has returned.
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            // Setup failures, for example from Host.read or a deleteAll, show a dialog but run
            // neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Same as the other Get, but the order code is added as the last path segment, so the server
     * can limit the list to one order.
     */
    public static void Get(
            String auth_company_code,
            String auth_costcenter_code,
            String auth_warehouse_code,
            int auth_user_id,
            String order_code,
            final Runnable runnable,
            final Runnable runnableNegative
    ) {
        try {
            final Host host = Host.read();
            if (host == null)
                return;

            // The same six tables are cleared before the request, with the same effect on failure.
            V2PickingProduct.deleteAll();
            V2PickingProductDetail.deleteAll();
            V2LocationTransitDetail.deleteAll();
            V2LocationTransitLotDetail.deleteAll();
            V2LocationStock.deleteAll();
            V2LocationLotStock.deleteAll();

            BaseVolley baseVolley = new BaseVolley();

            // With order_code "PO-12", the URL from the example above ends in /01/CC1/W1/7/PO-12.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingproduct/" +
                    auth_company_code + "/" +
                    auth_costcenter_code + "/" +
                    auth_warehouse_code + "/" +
                    auth_user_id + "/" +
                    order_code;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), response -> {
                validateGetResponse(response, runnable, runnableNegative);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error,"Error al sincronizar los productos para picking", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * If "Error" is true, a message is shown and runnableNegative runs. Otherwise runnable runs
     * even when the list is missing or empty, and the cleared tables then stay empty. A parsing
     * exception shows a dialog and runs runnableNegative, unless runnable was already reached.
     */
    private static void validateGetResponse(
            JSONObject response,
            final Runnable runnable,
            final Runnable runnableNegative
    ) {
        // The flag is set just before runnable runs. If runnable itself throws, the catch then
        // shows the dialog but does not also run runnableNegative.
        boolean stored = false;
        try {
            // Only an explicit true counts as an error. A missing "Error" key, or a false one,
            // takes the success path.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else {
                if (response.has("ReturnedObjectList")) {
                    if (response.getJSONArray("ReturnedObjectList").length() > 0) {
                        // Only fields marked @Expose are read from the JSON; all other fields keep
                        // their default values.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        // The TypeToken keeps the generic element type at run time, so Gson builds
                        // V2PickingProduct objects rather than plain maps.
                        ArrayList<V2PickingProduct> pickingProducts = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(), new TypeToken<ArrayList<V2PickingProduct>>() {
                        }.getType());
                        // If write throws, stored is still false, so the catch runs
                        // runnableNegative.
                        V2PickingProduct.write(pickingProducts);
                    }
                }
                stored = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (!stored && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }

    /**
     * Posts the product to the search endpoint for a user and location; a null locationStock is
     * sent as location 0. Depending on the reply and the settings, it runs runnable (quantities
     * stored automatically), runnableManual (quantities set by the user), or runnableProgress (any
     * failure or rejection).
     */
    public static void Search(
            V2PickingProduct pickingProduct,
            int user_id,
            V2LocationStock locationStock,
            boolean useLocations,
            final Runnable runnable,
            final Runnable runnableProgress,
            final Runnable runnableManual
    ) {
        try {
            // This is cleared before the Host check, so even a call that returns early removes the
            // previous result.
            pickingProductSearched = null;

            final Host host = Host.read();
            if (host == null)
                return;

            // The product is serialized with its @Expose fields only, then parsed into a
            // JSONObject because JsonObjectRequest takes its body in that form.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(pickingProduct);
            JSONObject parameters = new JSONObject(json);

            BaseVolley baseVolley = new BaseVolley();

            // A LocationId of 15 with user 7 gives the path search/7/15; no locationStock gives
            // search/7/0.
            String location_id = locationStock != null ? String.valueOf(locationStock.LocationId) : String.valueOf(0);
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingproduct/search/" + user_id + "/" + location_id;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, response -> {
                validateSearchResponse(useLocations, response, runnable, runnableProgress, runnableManual);
            }, error -> {
                // Here runnableProgress serves as the failure callback, so the caller can stop its
                // progress display.
                VolleyErrorMsg.onErrorResponse(error,"Error al buscar el producto.", true);
                if (runnableProgress != null)
                    runnableProgress.run();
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
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Same as the other Search, with the order code added as the last path segment.
     */
    public static void Search(
            V2PickingProduct pickingProduct,
            int user_id,
            V2LocationStock locationStock,
            String order_code,
            boolean useLocations,
            final Runnable runnable,
            final Runnable runnableProgress,
            final Runnable runnableManual
    ) {
        try {
            pickingProductSearched = null;

            final Host host = Host.read();
            if (host == null)
                return;

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(pickingProduct);
            JSONObject parameters = new JSONObject(json);

            BaseVolley baseVolley = new BaseVolley();

            String location_id = locationStock != null ? String.valueOf(locationStock.LocationId) : String.valueOf(0);
            // For user 7, location 15 and order "PO-12", the path is search/7/15/PO-12.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingproduct/search/" + user_id + "/" + location_id + "/" + order_code;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, response -> {
                validateSearchResponse(useLocations, response, runnable, runnableProgress, runnableManual);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error,"Error al buscar el producto.", true);
                if (runnableProgress != null)
                    runnableProgress.run();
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
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Checks the reply in a fixed order: the error flag, a missing object, an empty Reference, a
     * Quantity of 0 or less, and then no location stocks when useLocations is set. The first check
     * that fails runs runnableProgress and shows a dialog. For example, Reference "ABC" with
     * Quantity 0 fails the fourth check and shows "Producto [ABC] no disponible para picking.". A
     * product that passes every check is accepted.
     */
    private static void validateSearchResponse(
            boolean useLocations,
            JSONObject response,
            final Runnable runnable,
            final Runnable runnableProgress,
            final Runnable runnableManual
    ) {
        // Set before the success callbacks run, so an exception thrown inside one of them does not
        // also trigger runnableProgress.
        boolean accepted = false;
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
            } else {
                // A missing or JSON-null ReturnedObject runs runnableProgress without showing a
                // dialog.
                if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    V2PickingProduct pickingProduct = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2PickingProduct.class);

                    if (pickingProduct != null) {
                        // A null Reference throws here; the catch then shows the message and runs
                        // runnableProgress.
                        if (pickingProduct.Reference.isEmpty()) {
                            if (runnableProgress != null) {
                                runnableProgress.run();
                            }
                            ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                        } else if (pickingProduct.Quantity <= 0) {
                            if (runnableProgress != null) {
                                runnableProgress.run();
                            }
                            ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible para picking.", true);
                        } else if (useLocations && pickingProduct.LocationStocks.isEmpty()) {
                            if (runnableProgress != null) {
                                runnableProgress.run();
                            }
                            ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible en esta ubicación.", true);
                        } else {
                            // Stored before any callback, so runnable and runnableManual can read
                            // it.
                            pickingProductSearched = pickingProduct;

                            // Setting is read on every reply. When SetQuantityOnClick is off, the
                            // transit details sent by the server are saved locally and runnable
                            // runs. When it is on, nothing is saved here and runnableManual runs,
                            // so the user enters the quantities.
                            if (!Setting.read().SetQuantityOnClick) {
                                // Details are updated one at a time. If an update throws partway,
                                // the earlier updates remain and the catch runs runnableProgress.
                                for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
                                    for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                                        V2LocationTransitDetail.update(locationTransitDetail);
                                    }
                                }
                                accepted = true;
                                if (runnable != null) {
                                    runnable.run();
                                }
                            } else {
                                accepted = true;
                                if (runnableManual != null)
                                    runnableManual.run();
                            }
                        }
                    }
                } else {
                    if (runnableProgress != null) {
                        runnableProgress.run();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            // After acceptance, a failure inside a callback only shows the dialog.
            if (!accepted && runnableProgress != null) {
                runnableProgress.run();
            }
        }
    }

    /**
     * Posts the product to the upsert endpoint. runnable runs when the server reports affected
     * rows; runnableProgress runs on a network error, an error reply, or a reply with no row
     * count. This method does not touch pickingProductSearched.
     */
    public static void Upsert(
            V2PickingProduct pickingProduct,
            final Runnable runnable,
            final Runnable runnableProgress
    ) {
        try {
            final Host host = Host.read();
            if (host == null)
                return;

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(pickingProduct);
            JSONObject parameters = new JSONObject(json);

            BaseVolley baseVolley = new BaseVolley();

            // The URL carries no parameters; the whole product goes in the POST body.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingproduct/upsert";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, response -> {
                validateUpsertResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error,"Error al actualizar el detalle.", true);
                if (runnableProgress != null)
                    runnableProgress.run();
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
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Unlike the other validators, an exception here only shows a dialog and runs no callback.
     */
    private static void validateUpsertResponse(
            JSONObject response,
            final Runnable runnable,
            final Runnable runnableProgress
    ) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    // P0001: the server rejected a quantity above what is allowed
                    if (response.getString("Message").contains("P0001"))
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    else
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                if (runnableProgress != null) {
                    runnableProgress.run();
                }
            } else {
                // Only whether AffectedRows is present and not JSON-null is checked, not its
                // value, so {"AffectedRows":0} still runs runnable.
                if (response.has("AffectedRows") && !response.isNull("AffectedRows")) {
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    if (runnableProgress != null) {
                        runnableProgress.run();
                    }
                }
            }
        } catch (Exception ex) {
            // An exception thrown inside runnable also ends here, with a dialog and no further
            // callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
