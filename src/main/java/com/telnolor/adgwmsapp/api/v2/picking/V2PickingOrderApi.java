/*
 * Wraps the WMS API's picking-order endpoints: it fetches orders for a company, cost center and
 * user (optionally one order), authorizes one or many orders, cancels picking and assigns an order
 * to a user. Each public method reads the saved Host, builds an http URL on it, queues a Volley
 * request with a JSON Content-Type header and returns at once; a matching private validate method
 * then interprets the reply. Each method takes a success callback and a progress callback, and the
 * progress callback runs on the failure paths so the caller can leave its waiting state. Only the
 * Get path writes to local storage: it replaces the stored orders and clears the stored details.
 */
package com.telnolor.adgwmsapp.api.v2.picking;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrderDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2PickingOrderApi extends Repository {
    //region "Get"
    public static void Get(String companyCode, String costCenterCode, int userId,
                           Runnable validateGetRunnable, Runnable validateGetRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            BaseVolley baseVolley = new BaseVolley();

            // costCenterCode is percent-encoded with Uri.encode so that characters such as spaces
            // or '/' stay inside one path segment; companyCode and userId are inserted as given.
            // For example "01", "CC 1" and 7 give .../pickingorder/01/CC%201/7.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/" + companyCode + "/" + Uri.encode(costCenterCode) + "/" + userId;
            JSONObject body = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    body,
                    response ->
                    {
                        // Volley calls this listener only for replies with a 2xx status that parse
                        // as a JSON object; any other outcome goes to the error listener.
                        validateGetResponse(response, validateGetRunnable, validateGetRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los pedidos", true);
                        // VolleyErrorMsg reports network and HTTP errors, and the progress
                        // callback then lets the caller stop waiting.
                        if( validateGetRunnableProgress != null){
                            validateGetRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/json");

                        return params;
                    } catch (Exception ex) {
                        // Volley's getHeaders may only throw AuthFailureError, so any failure is
                        // wrapped in it.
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
     * Works like the overload above but narrows the request to one orderCode, appended as the last
     * segment. The reply goes through the same validateGetResponse, so local storage ends up
     * holding only what this call returns.
     */
    public static void Get(String companyCode, String costCenterCode, int userId, String orderCode,
                           Runnable validateGetRunnable, Runnable validateGetRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/" + companyCode + "/" + Uri.encode(costCenterCode) + "/" + userId + "/" + orderCode;
            JSONObject body = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    body,
                    response ->
                    {
                        validateGetResponse(response, validateGetRunnable, validateGetRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los pedidos", true);
                        if( validateGetRunnableProgress != null){
                            validateGetRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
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
     * Interprets the reply for both Get overloads. A reply with "Error" true shows its "Message"
     * (or a generic text) and runs the progress callback. Otherwise the success callback runs,
     * whether or not a list was present.
     */
    private static void validateGetResponse(JSONObject response, Runnable validateGetRunnable, Runnable validateGetRunnableProgress) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                if (validateGetRunnableProgress != null) {
                    validateGetRunnableProgress.run();
                }
            } else {
                if (response.has("ReturnedObjectList")) {
                    // Orders and details are cleared only when the reply carries
                    // "ReturnedObjectList". An empty list therefore empties local storage, while a
                    // reply without the key leaves it untouched. Details are cleared here but not
                    // written by this method.
                    V2PickingOrder.deleteAll();
                    V2PickingOrderDetail.deleteAll();

                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // Gson skips fields without @Expose when it maps each array element to a
                    // V2PickingOrder.
                    ArrayList<V2PickingOrder> data = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(), new TypeToken<ArrayList<V2PickingOrder>>() {
                    }.getType());

                    V2PickingOrder.write(data);
                }

                if (validateGetRunnable != null) {
                    validateGetRunnable.run();
                }
            }
        } catch (Exception ex) {
            // A parse or storage failure shows a dialog here and runs neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region "MultiAuthorize"
    public static void MultiAuthorize(ArrayList<V2PickingOrder> orders, Runnable multiAuthorizeRunnable,
                                      Runnable multiAuthorizeRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            // The round trip from Gson string to JSONArray turns the model objects into the
            // org.json form the Volley request takes. Only @Expose fields are included, and a
            // conversion failure lands in the outer catch before anything is sent.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String strJsonArray = gson.toJson(orders);
            JSONArray jsonArray = new JSONArray(strJsonArray);

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/multiauthorize";

            JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(
                    Request.Method.POST,
                    url,
                    jsonArray,
                    response ->
                    {
                        validateMultiAuthorizeResponse(response, multiAuthorizeRunnable, multiAuthorizeRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al autorizar los pedidos.", true);
                        if (multiAuthorizeRunnableProgress != null) {
                            multiAuthorizeRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/json");

                        return params;
                    } catch (Exception ex) {
                        throw new AuthFailureError("Error while retrieving headers", ex);
                    }
                }
            };

            // Queueing hands the request to Volley, which reports completion only through the two
            // listeners above.
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Success is judged only by array length: any non-empty reply, even one with a single element,
     * runs the success callback. An empty array runs the progress callback and shows no dialog.
     */
    private static void validateMultiAuthorizeResponse(JSONArray response, Runnable multiAuthorizeRunnable,
                                                       Runnable multiAuthorizeRunnableProgress) {
        try {
            if (response.length() > 0) {
                if (multiAuthorizeRunnable != null) {
                    multiAuthorizeRunnable.run();
                }
            } else {
                if (multiAuthorizeRunnableProgress != null) {
                    multiAuthorizeRunnableProgress.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region "Authorize"
    public static void Authorize(V2PickingOrder order, Runnable authorizeRunnable,
                                 Runnable authorizeRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String strJsonObject = gson.toJson(order);
            JSONObject jsonObject = new JSONObject(strJsonObject);

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/authorize";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response ->
                    {
                        validateAuthorizeResponse(response, authorizeRunnable, authorizeRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al autorizar los pedidos.", true);
                        if (authorizeRunnableProgress != null) {
                            authorizeRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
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
     * A null reply or a reply with "Error" true runs the progress callback. The error dialog
     * appears only when "Message" is present and non-empty, so an error with an empty message ends
     * without a dialog. Any other object, including one without "Error", counts as success.
     */
    private static void validateAuthorizeResponse(JSONObject response, Runnable authorizeRunnable, Runnable authorizeRunnableProgress) {
        try {
            if (response != null) {
                if (response.has("Error") && response.getBoolean("Error")) {
                    if (response.has("Message") && !response.getString("Message").isEmpty()) {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                    if (authorizeRunnableProgress != null) {
                        authorizeRunnableProgress.run();
                    }
                } else {
                    if (authorizeRunnable != null) {
                        authorizeRunnable.run();
                    }
                }
            } else {
                if (authorizeRunnableProgress != null) {
                    authorizeRunnableProgress.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region "CancelPicking"
    public static void CancelPicking(V2PickingOrder order, Runnable cancelPickingRunnable,
                                     Runnable cancelPickingRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String strJsonObject = gson.toJson(order);
            JSONObject jsonObject = new JSONObject(strJsonObject);

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/cancel";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response ->
                    {
                        validateCancelPickingResponse(response, cancelPickingRunnable, cancelPickingRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al cancelar el picking.", true);
                        if (cancelPickingRunnableProgress != null) {
                            cancelPickingRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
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

    private static void validateCancelPickingResponse(JSONObject response, Runnable cancelPickingRunnable,
                                                      Runnable cancelPickingRunnableProgress) {
        try {
            // A null reply is treated as a failure and runs the progress callback.
            if (response != null) {
                if (response.has("Error") && response.getBoolean("Error")) {
                    if (response.has("Message") && !response.getString("Message").isEmpty()) {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                    if (cancelPickingRunnableProgress != null) {
                        cancelPickingRunnableProgress.run();
                    }
                } else if(cancelPickingRunnable != null){
                    cancelPickingRunnable.run();
                }
            } else {
                if (cancelPickingRunnableProgress != null) {
                    cancelPickingRunnableProgress.run();
                }
            }
        } catch (Exception ex) {
            // A JSONException, for example from an "Error" value that is not a boolean, shows a
            // dialog and runs neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region "Assign"
    public static void Assign(String companyCode, String costCenterCode, String orderCode, int userId,
                               Runnable assignRunnable, Runnable assignRunnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                return;
            }

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/pickingorder/assign/" + companyCode + "/" + Uri.encode(costCenterCode) + "/" + orderCode + "/" + userId;
            JSONObject body = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    body,
                    response ->
                    {
                        validateAssignResponse(response, assignRunnable, assignRunnableProgress);
                    },
                    error ->
                    {
                        VolleyErrorMsg.onErrorResponse(error, "Error al asignar el pedido", true);
                        if( assignRunnableProgress != null){
                            assignRunnableProgress.run();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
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
     * Unlike the other validators, this one also treats "Warning" true as a non-success. Both an
     * error and a warning show a dialog and run the progress callback instead of the success
     * callback.
     */
    private static void validateAssignResponse(JSONObject response, Runnable assignRunnable, Runnable assignRunnableProgress) {
        try {
            if ((response.has("Error") && response.getBoolean("Error")) || (response.has("Warning") && response.getBoolean("Warning"))) {
                String title, message;

                // The server's title and message are used when present and non-empty; otherwise
                // generic Spanish fallbacks are used.
                if (response.has("MessageTitle") && !response.getString("MessageTitle").isEmpty()) {
                    title = response.getString("MessageTitle");
                } else {
                    title = "Error inesperado!";
                }

                if (response.has("Message") && !response.getString("Message").isEmpty()) {
                    message = response.getString("Message");
                } else {
                    message = "Ha ocurrido un error inesperado.";
                }

                // Error takes precedence: a reply with both "Error" and "Warning" true shows an
                // error dialog, while a warning alone shows an alert through ShowDialog.Alert.
                if (response.has("Error") && response.getBoolean("Error")) {
                    ShowDialog.Error(title, message);
                } else if (response.has("Warning") && response.getBoolean("Warning")) {
                    ShowDialog.Alert(title, message, true);
                }
                if(assignRunnableProgress != null){
                    assignRunnableProgress.run();
                }
            } else {
                if(assignRunnable != null){
                    assignRunnable.run();
                }
            }
        } catch (Exception ex) {
            // A JSONException, for example from reading a non-boolean flag, shows a generic dialog
            // and runs neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion
}
