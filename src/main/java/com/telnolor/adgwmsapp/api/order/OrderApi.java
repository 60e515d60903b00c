/*
 * Wraps the order endpoints of the WMS web API in static methods, each of which builds a Volley
 * JSON request against the stored host and hands it to BaseVolley's queue. Each public method
 * pairs with a private validate method. That method reads the server's envelope (Error, Message,
 * ReturnedObject, ReturnedObjectList, AffectedRows), shows a dialog when the server reports an
 * error, and then runs onSuccess or onFailure. On a successful fetch, the stored Order rows (and,
 * for a single order by id, its OrderDetail rows) are replaced before onSuccess runs, so callers
 * should read local data from onSuccess. The public methods return once the request is queued, and
 * the callbacks run later from Volley's listeners.
 */
package com.telnolor.adgwmsapp.api.order;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Order;
import com.telnolor.adgwmsapp.models.OrderDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every method is static, and the class keeps no instance state of its own.
 */
public class OrderApi extends Repository {
    /**
     * Fetches the orders for a company, cost center, assigned user and date range, and stores them
     * locally. The five arguments become path segments in this order, e.g. company "C1", cost
     * center "CC" and user "u" give .../order/C1/CC/u/<from>/<to>.
     */
    public static void GetAll(String CompanyCode, String CostCenterCode, String AssignedUser,String FromDate,String ToDate, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            // Without a stored host no URL can be built, so onFailure runs and nothing is sent.
            if(hostName == null) {
                if (onFailure != null) {
                    onFailure.run();
                }
                return;
            }

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + hostName.local_host + "/ADG-WMS-API/order/" + CompanyCode + "/" + CostCenterCode + "/" + AssignedUser+"/"+FromDate+"/"+ToDate;

            // An empty JSONObject is passed as the body of this GET. The response lambda gets the
            // parsed JSON, while the error lambda gets network, HTTP-status and parse failures
            // from Volley.
            JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                response -> validateGetAllResponse(response, onSuccess,onFailure),
                error -> {
                    // VolleyErrorMsg reports the transport error using this fallback text, and
                    // onFailure runs after it.
                    VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los pedidos.", true);
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }){
                // Supplies a header map that holds only Content-Type. Any exception is rethrown as
                // AuthFailureError, the only checked exception getHeaders may declare.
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
            // Exceptions thrown while reading the host or while building and queueing the request
            // end here, where a dialog is shown and neither callback runs.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * The response counts as failed only when Error is present and true, so a missing Error key is
     * treated as success.
     */
    private static void validateGetAllResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {
            if(response.has("Error") && response.getBoolean("Error")){

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }
            else{
                // Local orders are cleared before writing. A successful response with a missing or
                // empty ReturnedObjectList therefore leaves no orders stored and still runs
                // onSuccess.
                Order.deleteAll();

                if(response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0)
                    Order.write(response.getJSONArray("ReturnedObjectList"));

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        }catch (Exception ex)
        {
            // A malformed field, such as a non-boolean Error or a non-array ReturnedObjectList,
            // throws into this block, where the exception text is shown and onFailure runs.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * Fetches one order by its code within a company, cost center and user, e.g. order code "P1"
     * gives .../order/C1/CC/u/P1. The result is stored through the same list path that GetAll
     * uses.
     */
    public static void GetByCode(String CompanyCode, String CostCenterCode, String AssignedUser, String OrderCode, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            // With no stored host the method returns without sending a request and without running
            // either callback.
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + hostName.local_host + "/ADG-WMS-API/order/" + CompanyCode + "/" + CostCenterCode + "/" + AssignedUser + "/" + OrderCode;

            JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                response -> validateGetByCodeResponse(response, onSuccess,onFailure),
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el pedido.", true);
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
     * Handles the response the same way as validateGetAllResponse, except that an exception here
     * shows a dialog and runs neither callback.
     */
    private static void validateGetByCodeResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {
            if(response.has("Error") && response.getBoolean("Error")){

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }
            else{
                // The order comes back inside ReturnedObjectList, so every stored order is
                // replaced by that list.
                Order.deleteAll();
                if(response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0)
                    Order.write(response.getJSONArray("ReturnedObjectList"));

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Fetches a single order with its details by numeric id, e.g. OrderId 42 gives
     * .../ADG-WMS-API/order/42.
     */
    public static void GetById(int OrderId, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + hostName.local_host + "/ADG-WMS-API/order/" + OrderId;

            JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                response -> validateGetByIdResponse(response, onSuccess,onFailure),
                error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el pedido.", true);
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
     * There are three outcomes. A server error shows a dialog and runs onFailure. A ReturnedObject
     * with a positive OrderId is stored and runs onSuccess. Anything else runs onFailure, with a
     * not-found alert only when the object exists but its OrderId is missing or not positive.
     */
    private static void validateGetByIdResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {
            if(response.has("Error") && response.getBoolean("Error")){

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }

            else if(response.has("ReturnedObject") && !response.isNull("ReturnedObject")){

                JSONObject order = response.getJSONObject("ReturnedObject");

                // A missing OrderId or an OrderId of 0 is read as not found, and that branch
                // leaves local data untouched.
                if(order.has("OrderId") && order.getInt("OrderId") > 0){

                    // Stored orders are replaced by this single order. Details are replaced only
                    // when the Details key is present; otherwise the previous OrderDetail rows
                    // remain.
                    Order.deleteAll();

                    Order.write(response.getJSONObject("ReturnedObject"));

                    if(order.has("Details"))
                    {
                        OrderDetail.deleteAll();
                        // getJSONArray throws if Details is null or not an array. That lands in
                        // the catch after the order has already been written and the old details
                        // deleted.
                        OrderDetail.write(order.getJSONArray("Details"));
                    }

                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                else{
                    ShowDialog.Alert("No encontrada!", "Pedido no encontrado", true);
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }

            else if(onFailure != null){
                // When there is no Error flag and no usable ReturnedObject, onFailure runs without
                // any dialog.
                onFailure.run();
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * Sends the order's mobile status fields by PUT to .../order/updatestatus/{OrderId}, e.g.
     * OrderId 42 targets .../updatestatus/42 and also carries "OrderId":"42" in the body.
     */
    public static void UpdateStatus(Order order, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String>  params = new HashMap<String, String>();
            params.put("CompanyCode", order.CompanyCode);
            params.put("CostCenterCode", order.CostCenterCode);
            params.put("OrderCode", order.OrderCode);
            params.put("OrderId", String.valueOf(order.OrderId));
            params.put("MobileStatus", String.valueOf(order.MobileStatus));
            params.put("MobileUserId", String.valueOf(order.MobileUserId));
            params.put("BoxQuantity", String.valueOf(order.BoxQuantity));
            params.put("AuthorizeToInvoicing", String.valueOf(order.AuthorizeToInvoicing));

            // Because the map holds strings, every value, numbers and booleans included, is
            // serialized as a JSON string, e.g. BoxQuantity 3 is sent as "3".
            JSONObject parametros = new JSONObject(params);

            String url = "http://"+hostName.local_host+"/ADG-WMS-API/order/updatestatus/" + order.OrderId;

            JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.PUT, url, parametros,
                response -> validateUpdateStatusResponse(response, onSuccess,onFailure),
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el pedido.", true);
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
     * Success requires no Error flag and AffectedRows greater than zero. An AffectedRows that is
     * 0, null or missing runs onFailure with no dialog.
     */
    private static void validateUpdateStatusResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {
            if(response.has("Error") && response.getBoolean("Error")){

                // The server's title and message are used when present and non-empty, e.g.
                // {"Error":true,"Message":""} shows the default message under the default title.
                String Title = (!response.has("MessageTitle") ||
                    response.getString("MessageTitle").isEmpty()) ?
                    "Error inesperado!"
                    : response.getString("MessageTitle");

                String Message = (!response.has("Message") || response.getString("Message").isEmpty()) ?
                    "Ha ocurrido un error inesperado."
                    : response.getString("Message");

                ShowDialog.Error(Title, Message);

                if (onFailure != null) {
                    onFailure.run();
                }
            }
            else if(response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0){
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
            else{
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * Asks the server to cancel the order by PUT to .../order/cancel/{OrderId}, sending only the
     * identifying codes and the id. Local data is not changed by this call.
     */
    public static void CancelOrder(Order order, Runnable onSuccess, Runnable onFailure) {
        try {
            Host hostName = Host.read();
            if(hostName == null)
                return;

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String>  params = new HashMap<String, String>();
            params.put("CompanyCode", order.CompanyCode);
            params.put("CostCenterCode", order.CostCenterCode);
            params.put("OrderCode", order.OrderCode);
            params.put("OrderId", String.valueOf(order.OrderId));

            JSONObject parametros = new JSONObject(params);

            String url = "http://"+hostName.local_host+"/ADG-WMS-API/order/cancel/" + order.OrderId;

            JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.PUT, url, parametros,
                response -> validateCancelOrderResponse(response, onSuccess,onFailure),
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al cancelar el pedido.", true);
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
     * Follows the same branches as validateUpdateStatusResponse but always uses the fixed dialog
     * title. An exception here shows a dialog and runs neither callback.
     */
    private static void validateCancelOrderResponse(JSONObject response, Runnable onSuccess, Runnable onFailure) {
        try {
            if(response.has("Error") && response.getBoolean("Error")){

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (onFailure != null) {
                    onFailure.run();
                }
            }
            else if(response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0){
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
            else{
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
