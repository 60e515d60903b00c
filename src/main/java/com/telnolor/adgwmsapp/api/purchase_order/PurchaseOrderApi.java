/*
 * Fetches purchase orders from an HTTP API on the host given by Host.read(), hands the returned
 * list to PurchaseOrder, then signals the caller through one of two callbacks. Each public method
 * builds a GET URL from company, cost center, warehouse and user segments plus its own filters,
 * queues a Volley JsonObjectRequest, and passes the JSON reply to a matching private validator. A
 * validator treats a true "Error" flag as failure, shows its Message and runs runnableNegative;
 * otherwise it writes "ReturnedObjectList" and runs runnable. Transport errors also run
 * runnableNegative, while a null host or a caught exception runs neither callback.
 */
package com.telnolor.adgwmsapp.api.purchase_order;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.PurchaseOrder;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseOrderApi extends Repository {

    // WEB RESOURCES
    public static void GetWithLimit(String companyCode, String costCenterCode, String warehouseCode, int userId, int limit, int offset, final Runnable runnable,final Runnable runnableNegative){
        try {
            Host host = Host.read();
            // With no host the method returns silently, so neither callback runs and a caller
            // waiting on one gets no signal.
            if (host == null) return;
            // Only the first page clears stored orders, and it does so before the request is sent,
            // so a failed first request leaves the store empty rather than holding the old orders.
            if (offset == 0) PurchaseOrder.deleteAll();
            BaseVolley baseVolley = new BaseVolley();
            // Arguments are concatenated into the path unencoded, so each must already be a valid
            // path segment.
            String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorder/" + companyCode + "/" + costCenterCode + "/" + warehouseCode + "/" + userId + "/" + limit + "/" + offset;
            // The empty JSONObject is passed as the request body even though the method is GET;
            // success goes to the validator, network or HTTP failures to the lambda below.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    response -> validateGetWithLimitResponse(response, runnable,runnableNegative), volleyError ->{
                VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ordenes de compra.",true);
                if (runnableNegative != null)
                    runnableNegative.run();
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();

                        params.put("Content-Type", "application/json");

                        return params;
                    }catch (Exception e){
                        throw new AuthFailureError("Error while retrieving headers",e);
                    }
                }
            };
            // The request runs asynchronously, so this method returns before either callback
            // fires.
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    /**
     * Runs on the Volley response; a reply without an "Error" key is treated as success.
     */
    private static void validateGetWithLimitResponse(JSONObject response, final Runnable runnable,final Runnable runnableNegative) {
        try {

            // getBoolean throws if "Error" is not boolean-like, which lands in the catch below and
            // runs neither callback.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                if (runnableNegative != null)
                    runnableNegative.run();
                return;
            }

            // An absent or empty list writes nothing but still counts as success, so runnable
            // runs; with paging this is how the caller learns the last page has been passed.
            if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                PurchaseOrder.write(response.getJSONArray("ReturnedObjectList"));
            }

            if (runnable != null)
                runnable.run();
        } catch (Exception ex) {
            // Exceptions from write or the callbacks end here; the dialog is shown but
            // runnableNegative is not run.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * The date strings become two path segments verbatim, so their format must match what the
     * server route expects.
     */
    public static void GetByDate(String companyCode, String costCenterCode, String warehouseCode, int userId, String from_date, String to_date, final Runnable runnable,final Runnable runnableNegative){
        try {
            Host host = Host.read();
            if (host == null) return;
            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorder/bydate/" + companyCode + "/" + costCenterCode + "/" + warehouseCode + "/" + userId + "/" + from_date + "/" + to_date;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    response -> validateGetByDateResponse(response, runnable,runnableNegative), volleyError ->{
                VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ordenes de compra.",true);
                if (runnableNegative != null)
                    runnableNegative.run();
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();

                        params.put("Content-Type", "application/json");

                        return params;
                    }catch (Exception e){
                        throw new AuthFailureError("Error while retrieving headers",e);
                    }
                }
            };
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    private static void validateGetByDateResponse(JSONObject response, final Runnable runnable,final Runnable runnableNegative) {
        try {

            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                if (runnableNegative != null)
                    runnableNegative.run();
                return;
            }

            // Unlike paging, the store is cleared only after the reply passes the error check, so
            // a failed request keeps the previous orders; the clear also happens when the list is
            // empty, leaving no orders.
            PurchaseOrder.deleteAll();

            if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                PurchaseOrder.write(response.getJSONArray("ReturnedObjectList"));
            }

            if (runnable != null)
                runnable.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void GetByCriteria(String companyCode, String costCenterCode, String warehouseCode, int userId, String criteria, final Runnable runnable,final Runnable runnableNegative){
        try {
            Host host = Host.read();
            if (host == null) return;
            BaseVolley baseVolley = new BaseVolley();
            // Shares the paging URL prefix but ends with a single criteria segment after userId
            // instead of limit and offset, so the two routes differ only by segment count.
            String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorder/" + companyCode + "/" + costCenterCode + "/" + warehouseCode + "/" + userId + "/" + criteria;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    response -> validateGetByCriteriaResponse(response, runnable,runnableNegative), volleyError ->{
                VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ordenes de compra.",true);
                if (runnableNegative != null)
                    runnableNegative.run();
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();

                        params.put("Content-Type", "application/json");

                        return params;
                    }catch (Exception e){
                        throw new AuthFailureError("Error while retrieving headers",e);
                    }
                }
            };
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    private static void validateGetByCriteriaResponse(JSONObject response, final Runnable runnable,final Runnable runnableNegative) {
        try {

            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                if (runnableNegative != null)
                    runnableNegative.run();
                return;
            }

            // Each criteria search replaces every stored order with its results; an empty result
            // leaves the store empty while still running runnable.
            PurchaseOrder.deleteAll();

            if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                PurchaseOrder.write(response.getJSONArray("ReturnedObjectList"));
            }

            // A null runnable is allowed; the store update still happens without any callback.
            if (runnable != null)
                runnable.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

}
