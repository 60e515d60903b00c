/*
 * Sends edits of single order detail lines to the web API and copies the server's confirmed values
 * into the local OrderDetail store. Update targets a detail by its known DetailId. UpdateBySearch
 * lets the server locate the detail from company, cost center, order code, product reference and
 * box number. Both queue a Volley PUT and leave the outcome to a private validate method, which
 * runs onSuccess only when the server reports affected rows. UpdateBySearch publishes the matched
 * detail id through the static OrderDetailId field, which is reset at the start of each call.
 */
package com.telnolor.adgwmsapp.api.order;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.OrderDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailApi extends Repository {

    /**
     * Holds the DetailId matched by the latest UpdateBySearch. It is 0 from the start of that call
     * until a successful response, so read it inside onSuccess. Because the field is static, a
     * second UpdateBySearch resets it for every caller.
     */
    public static int OrderDetailId;

    /**
     * Sends the detail's load state by PUT to .../orderdetail/{DetailId}, with every value going
     * out as a JSON string, e.g. LoadedQuantity 5 is sent as "5".
     */
    public static void Update(OrderDetail orderDetail, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String>  params = new HashMap<String, String>();
            params.put("CompanyCode", orderDetail.CompanyCode);
            params.put("CostCenterCode", orderDetail.CostCenterCode);
            params.put("OrderCode", orderDetail.OrderCode);
            params.put("ProductReference", orderDetail.ProductReference);
            params.put("DetailId", String.valueOf(orderDetail.DetailId));
            params.put("LoadedQuantity", String.valueOf(orderDetail.LoadedQuantity));
            params.put("Loaded", String.valueOf(orderDetail.Loaded));
            params.put("BoxNumber", String.valueOf(orderDetail.BoxNumber));

            JSONObject parametros = new JSONObject(params);

            String url = "http://"+hostName.local_host+"/ADG-WMS-API/orderdetail/"+orderDetail.DetailId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parametros,
                    response -> validateUpdateResponse(response, onSuccess,onFailure),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }){

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String>  params = new HashMap<String, String>();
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
     * A missing Error key counts as no error, just as Error false does.
     */
    private static void validateUpdateResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {

            if(!response.has("Error") || !response.getBoolean("Error")) {

              if(response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {

                    // With affected rows but no ReturnedObject, onSuccess still runs and the local
                    // row is left as it was.
                    if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                        JSONObject returnedObject = response.getJSONObject("ReturnedObject");

                        // Only DetailId, LoadedQuantity, Loaded and BoxNumber are set on the new
                        // object passed to OrderDetail.update. If any of these is missing, getInt
                        // throws into the catch, so onSuccess does not run.
                        OrderDetail orderDetail = new OrderDetail();
                        orderDetail.DetailId = returnedObject.getInt("DetailId");
                        orderDetail.LoadedQuantity = returnedObject.getInt("LoadedQuantity");
                        orderDetail.Loaded = returnedObject.getInt("Loaded");
                        orderDetail.BoxNumber = returnedObject.getInt("BoxNumber");

                        OrderDetail.update(orderDetail);
                    }

                    if (onSuccess != null) {
                        onSuccess.run();
                    }

                } else if (onFailure != null) {
                    // An AffectedRows that is zero, null or missing means nothing was updated, so
                    // onFailure runs with no dialog.
                    onFailure.run();
                }
            } else {

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * The URL carries the caller's DetailId, but the body carries only the search keys, and the
     * server's ReturnedObject decides which detail was matched.
     */
    public static void UpdateBySearch(OrderDetail orderDetail, Runnable onSuccess, Runnable onFailure) {
        try {
            // This is cleared before any early return, so a caller sees 0 whenever this call has
            // not succeeded.
            OrderDetailId = 0;

            Host hostName = Host.read();
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String>  params = new HashMap<String, String>();
            params.put("CompanyCode", orderDetail.CompanyCode);
            params.put("CostCenterCode", orderDetail.CostCenterCode);
            params.put("OrderCode", orderDetail.OrderCode);
            params.put("ProductReference", orderDetail.ProductReference);
            params.put("BoxNumber", String.valueOf(orderDetail.BoxNumber));

            JSONObject parametros = new JSONObject(params);

            String url = "http://"+hostName.local_host+"/ADG-WMS-API/orderdetail/updatebysearch/"+orderDetail.DetailId;

            // ProductReference is captured by the response lambda so it can be used in the
            // not-found alert text.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parametros,
                    response -> validateUpdateBySearchResponse(response, onSuccess,onFailure, orderDetail.ProductReference),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }){

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String>  params = new HashMap<String, String>();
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

    private static void validateUpdateBySearchResponse(JSONObject response, Runnable onSuccess, Runnable onFailure, String ProductReference) {
        try {

            if(!response.has("Error") || !response.getBoolean("Error")) {

                if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {

                    JSONObject returnedObject = response.getJSONObject("ReturnedObject");

                    OrderDetail orderDetail = new OrderDetail();
                    orderDetail.DetailId = returnedObject.getInt("DetailId");
                    orderDetail.LoadedQuantity = returnedObject.getInt("LoadedQuantity");
                    orderDetail.Loaded = returnedObject.getInt("Loaded");
                    orderDetail.BoxNumber = returnedObject.getInt("BoxNumber");

                    // A non-positive DetailId means the product is not in the order, e.g.
                    // ProductReference "P-100" gives the alert "El Producto [P-100] no se
                    // encuentra en el pedido.". In that case onFailure runs before the alert is
                    // shown.
                    if(orderDetail.DetailId > 0) {

                        // A found detail still counts as a failure unless AffectedRows is
                        // positive, and only then are OrderDetailId and the local row updated.
                        if(response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {

                            OrderDetailId = orderDetail.DetailId;

                            OrderDetail.update(orderDetail);

                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                             // Returning here keeps the onFailure call below from also running.
                             return;
                        }

                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                    else{

                        if (onFailure != null) {
                            onFailure.run();
                        }

                        ShowDialog.Alert("No encontrado!",
                                "El Producto ["+ProductReference+"] no se encuentra en el pedido.", true);

                    }
                } else if (onFailure != null) {
                    // When there is no ReturnedObject and no Error flag, onFailure runs with no
                    // dialog.
                    onFailure.run();
                }

            } else {

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

}
