/*
 * Wraps the pallet endpoints of a v5 task HTTP API behind static methods that report back through
 * a two-method callback. Each public method builds a path and, for create and quantity updates, a
 * JSON body, then hands them to send. send resolves the server address from Host, issues a single
 * Volley request with no retries, and turns the reply's Error flag and Message into onSuccess or
 * onError. Per-endpoint adapters then unwrap ReturnedObject, ReturnedObjectList or nothing before
 * calling the caller's callback.
 */
package com.telnolor.adgwmsapp.api.v5;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v5.V5Pallet;
import com.telnolor.adgwmsapp.volley.BaseVolley;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Llamadas a los endpoints de pallets de ADG-WMS-API v5 (task/pallet/*).
 */
public class V5PalletApi {

    /**
     * One Gson instance is shared by all calls; Gson instances are thread-safe, so reusing one
     * avoids rebuilding its reflection caches for every response.
     */
    private static final Gson gson = new Gson();

    /**
     * result is the parsed payload (null for the Void endpoints) and message is the server's
     * Message text, empty when absent; error carries either the server Message or a fixed Spanish
     * fallback.
     */
    public interface Callback<T> {
        void onSuccess(T result, String message);
        void onError(String error);
    }

    /** Respuesta de pallet/create. */
    public static class CreateResult {
        /**
         * Gson fills these by exact field name, so the capitalized names must match the JSON keys
         * inside ReturnedObject; keys missing from the response leave the defaults null, false or
         * 0.0.
         */
        public V5Pallet Pallet;
        public boolean PrintedSuccessfully;
        public String PrintMessage;
        public double DetailRemainingQuantity;
        public double DetailProcessedQuantity;
    }

    // ──────────────────────────────────────────────────────────────
    // Crear pallet
    // ──────────────────────────────────────────────────────────────
    public static void CreatePallet(int taskHeaderId, int taskDetailId,
                                    String companyCode, String warehouseCode,
                                    String productReference,
                                    double quantity, int idUnit, double itemsReduce,
                                    String lotCode, String expiryDate,
                                    int originLocationId,
                                    String prePrintedLpnCode,
                                    boolean printLabel,
                                    int userId,
                                    Callback<CreateResult> callback) {
        // Null strings are sent as "" because org.json drops a key whose value is null, so the
        // server always receives every key. JSONObject.put throws for NaN or infinite doubles,
        // e.g. quantity = Double.NaN, which lands in the catch below and reports "Error
        // inesperado" without sending any request.
        try {
            JSONObject body = new JSONObject();
            body.put("TaskHeaderId", taskHeaderId);
            body.put("TaskDetailId", taskDetailId);
            body.put("CompanyCode", companyCode != null ? companyCode : "");
            body.put("WarehouseCode", warehouseCode != null ? warehouseCode : "");
            body.put("ProductReference", productReference != null ? productReference : "");
            body.put("Quantity", quantity);
            body.put("IdUnit", idUnit);
            body.put("ItemReduce", itemsReduce);
            body.put("LotCode", lotCode != null ? lotCode : "");
            body.put("ExpiryDate", expiryDate != null ? expiryDate : "");
            body.put("OriginLocationId", originLocationId);
            body.put("PrePrintedLpnCode", prePrintedLpnCode != null ? prePrintedLpnCode : "");
            body.put("PrintLabel", printLabel);
            body.put("UserId", userId);

            // Create and reprint get a 40 s timeout, twice the 20 s used for list, update and
            // dismantle; both of them can print a label.
            send(Request.Method.POST, "pallet/create", body, 40000, new Callback<JSONObject>() {
                @Override public void onSuccess(JSONObject result, String message) {
                    try {
                        // getJSONObject throws if ReturnedObject is missing or is not an object,
                        // so a success reply without a payload becomes an invalid-response error
                        // instead of a null result.
                        CreateResult r = gson.fromJson(result.getJSONObject("ReturnedObject").toString(),
                                                       CreateResult.class);
                        callback.onSuccess(r, message);
                    } catch (Exception e) {
                        callback.onError("Respuesta inválida del servidor: " + e.getMessage());
                    }
                }
                @Override public void onError(String error) { callback.onError(error); }
            });
        } catch (Exception e) {
            callback.onError("Error inesperado: " + e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Listar pallets de un header
    // ──────────────────────────────────────────────────────────────
    public static void GetPallets(int idHead, Callback<List<V5Pallet>> callback) {
        // The GET sends no body; idHead is appended directly to the path.
        send(Request.Method.GET, "pallet/list/" + idHead, null, 20000, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject result, String message) {
                try {
                    Type listType = new TypeToken<ArrayList<V5Pallet>>(){}.getType();
                    // isNull is true both when the key is absent and when it holds JSON null, so
                    // either case yields an empty list rather than an error.
                    List<V5Pallet> items = result.isNull("ReturnedObjectList")
                            ? new ArrayList<>()
                            : gson.fromJson(result.getJSONArray("ReturnedObjectList").toString(), listType);
                    // Together with the isNull branch, this check ensures callers receive a
                    // non-null list.
                    callback.onSuccess(items != null ? items : new ArrayList<>(), message);
                } catch (Exception e) {
                    callback.onError("Respuesta inválida del servidor: " + e.getMessage());
                }
            }
            @Override public void onError(String error) { callback.onError(error); }
        });
    }

    // ──────────────────────────────────────────────────────────────
    // Actualizar cantidad
    // ──────────────────────────────────────────────────────────────
    public static void UpdateQuantity(int palletId, double newQuantity, int userId,
                                      Callback<Void> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("PalletId", palletId);
            body.put("NewQuantity", newQuantity);
            body.put("UserId", userId);
            // Only the reply's Message reaches the caller; any ReturnedObject in the response is
            // discarded by voidCallback.
            send(Request.Method.POST, "pallet/update-qty", body, 20000, voidCallback(callback));
        } catch (Exception e) {
            callback.onError("Error inesperado: " + e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Desarmar pallet
    // ──────────────────────────────────────────────────────────────
    public static void Dismantle(int palletId, int userId, Callback<Void> callback) {
        // The user id travels as a query parameter with a null body, whereas UpdateQuantity sends
        // it inside the JSON body.
        send(Request.Method.POST, "pallet/dismantle/" + palletId + "?userId=" + userId, null,
             20000, voidCallback(callback));
    }

    // ──────────────────────────────────────────────────────────────
    // Reimprimir etiqueta
    // ──────────────────────────────────────────────────────────────
    public static void Reprint(int palletId, Callback<Void> callback) {
        send(Request.Method.POST, "pallet/reprint/" + palletId, null, 40000, voidCallback(callback));
    }

    /**
     * Adapts a Void callback to send's JSONObject callback by dropping the payload and forwarding
     * null plus the message, so update, dismantle and reprint share one adapter.
     */
    private static Callback<JSONObject> voidCallback(Callback<Void> callback) {
        return new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject result, String message) {
                callback.onSuccess(null, message);
            }
            @Override public void onError(String error) { callback.onError(error); }
        };
    }

    // ──────────────────────────────────────────────────────────────
    // Infraestructura común
    // ──────────────────────────────────────────────────────────────
    private static void send(final int method, String path, JSONObject body,
                             int timeoutMs, final Callback<JSONObject> callback) {
        // Failures while building the request, such as Host.read throwing, are reported through
        // onError instead of propagating to the caller.
        try {
            Host host = Host.read();
            if (host == null) {
                callback.onError("No se encontró la configuración del servidor.");
                return;
            }
            // Plain http on the configured local_host; path is appended as given, so callers must
            // pass ids and query strings already formatted.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/" + path;

            JsonObjectRequest req = new JsonObjectRequest(method, url, body,
                    response -> {
                        // A successful HTTP reply can still be a failure: the API flags it with
                        // Error = true in the body, and then Message, or the generic text, goes to
                        // onError.
                        if (response == null || response.optBoolean("Error", false)) {
                            callback.onError(response != null
                                    ? response.optString("Message", "Error del servidor.")
                                    : "Error desconocido.");
                        } else {
                            callback.onSuccess(response, response.optString("Message", ""));
                        }
                    },
                    error -> {
                        // Non-2xx replies, timeouts and connection failures arrive here; when the
                        // server sent a body it is decoded as UTF-8 JSON and its Message replaces
                        // the generic text, while a body that is not JSON is silently ignored.
                        String msg = "Error de comunicación con el servidor.";
                        if (error != null && error.networkResponse != null
                                && error.networkResponse.data != null) {
                            try {
                                JSONObject errJson = new JSONObject(
                                        new String(error.networkResponse.data, "UTF-8"));
                                if (errJson.has("Message")) msg = errJson.getString("Message");
                            } catch (Exception ignore) { }
                        }
                        callback.onError(msg);
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Every request declares a JSON content type; no other headers, such as
                    // authorization, are added here.
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };
            // Zero retries with backoff multiplier 1 means each request is attempted once and
            // fails after timeoutMs, so a slow POST such as create is not sent a second time by
            // Volley.
            req.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1));
            new BaseVolley().addToQueue(req);
        } catch (Exception e) {
            callback.onError("Error inesperado: " + e.getMessage());
        }
    }
}
