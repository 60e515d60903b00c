/*
 * Static client for the server's put-away endpoints, built on Volley. Each public method reads the
 * stored Host and builds an http URL under /ADG-WMS-API/v5/putaway. It may also add a JSON body,
 * then queues a JsonObjectRequest through BaseVolley and returns at once. Lookup methods use Gson
 * to turn the reply into one of the public static fields, then run runnable. Write methods pass
 * the reply to validateResponse, which runs either runnable or runnableProgress. Read a static
 * field only after its method's runnable has fired, because later calls overwrite it.
 */
package com.telnolor.adgwmsapp.api.v5;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayDetail;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayProduct;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayScannedItem;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayTask;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class V5PutAwayApi extends Repository {

    /**
     * Filled by GetPending on success; a failed call leaves the previous list in place, so a stale
     * value can survive an error.
     */
    public static List<V5PutAwayTask> pendingTasks;
    /**
     * Filled by GetDetails with the lines of the last requested put-away id; not cleared when a
     * later request fails.
     */
    public static List<V5PutAwayDetail> taskDetails;
    /**
     * Set by ScanProduct from the reply's ReturnedObject; it holds the last product that was
     * found, not necessarily the last one scanned.
     */
    public static V5PutAwayProduct scannedProduct;
    /**
     * Set by ScanLocation; same lifetime as scannedProduct, overwritten only on a successful
     * lookup.
     */
    public static V5PutAwayLocation scannedLocation;
    /**
     * Set by ValidateProduct, typically read before ConfirmItem, which needs a detail id and a
     * put-away id.
     */
    public static V5PutAwayDetail validatedDetail;

    /**
     * Posts a new put-away with exactly one detail line. For example, productRef "P1" and quantity
     * 3.0 give a Details array of one object {ProductReference:"P1", Quantity:3.0}. The server
     * reply goes through validateResponse. CreateMulti posts to the same endpoint with several
     * lines.
     */
    public static void Create(String companyCode, String warehouseCode, String costCenterCode, int userId,
                               String productRef, double quantity,
                               Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            // With no stored host the method returns silently: no request is sent and neither
            // callback runs, so a caller waiting on runnableProgress gets no signal.
            if(host == null) return;

            // Top-level fields identify the company, warehouse, cost center and user; the product
            // lines go under Details.
            JSONObject obj = new JSONObject();

            obj.put("CompanyCode", companyCode);
            obj.put("WarehouseCode", warehouseCode);
            obj.put("CostCenterCode", costCenterCode);
            obj.put("UserId", userId);

            JSONObject item = new JSONObject();
            item.put("ProductReference", productRef);
            item.put("Quantity", quantity);

            JSONArray details = new JSONArray();
            details.put(item);

            obj.put("Details", details);

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/create";

            // Volley calls this listener on a parsed JSON reply; an error flag inside that reply
            // is handled by validateResponse, not by the error listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, host_url, obj, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                // The error listener covers transport and HTTP failures. It shows the Spanish
                // message through VolleyErrorMsg, then runs runnableProgress so the caller can end
                // its progress state.
                VolleyErrorMsg.onErrorResponse(error, "Error al crear el acomodo.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                // Only Content-Type is sent; no authentication header is added here.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            // Queuing is asynchronous; the callbacks fire later, after this method has returned.
            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            // Reached when JSON building or request setup throws. The user sees a dialog, but
            // neither callback runs here.
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Same endpoint and header fields as Create, but with one Details entry per scanned item, in
     * list order. Duplicate references are sent as separate lines. An empty list sends an empty
     * array. A null list throws inside the loop and lands in the catch below.
     */
    public static void CreateMulti(String companyCode, String warehouseCode, String costCenterCode, int userId,
                                    List<V5PutAwayScannedItem> items,
                                    Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            JSONObject obj = new JSONObject();

            obj.put("CompanyCode", companyCode);
            obj.put("WarehouseCode", warehouseCode);
            obj.put("CostCenterCode", costCenterCode);
            obj.put("UserId", userId);

            JSONArray details = new JSONArray();
            // Each item contributes its Reference and Quantity fields only; other fields of
            // V5PutAwayScannedItem are not sent.
            for(V5PutAwayScannedItem it : items) {
                JSONObject item = new JSONObject();
                item.put("ProductReference", it.Reference);
                item.put("Quantity", it.Quantity);
                details.put(item);
            }

            obj.put("Details", details);

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/create";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, host_url, obj, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al crear el acomodo.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Fetches the user's pending put-away tasks into pendingTasks. The codes are concatenated into
     * the path without Uri.encode, so a code containing "/" or a space changes the path.
     */
    public static void GetPending(String companyCode, String warehouseCode, int userId,
                                   Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/pending/" + companyCode + "/" + warehouseCode + "/" + userId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, host_url, null, response -> {
                try {
                    // A reply counts as success when it is non-null and its Error flag is missing
                    // or false, because optBoolean defaults to false.
                    if(response != null && !response.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic element type at
                        // runtime so Gson builds V5PutAwayTask objects rather than maps.
                        final Type type = new TypeToken<ArrayList<V5PutAwayTask>>(){}.getType();
                        // getJSONArray throws if ReturnedObjectList is missing or not an array.
                        // The catch below then runs runnableProgress, and pendingTasks keeps its
                        // old value because the assignment never happens.
                        pendingTasks = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(), type);
                        if(runnable != null) runnable.run();
                    } else {
                        // An empty or missing Message suppresses the dialog, yet runnableProgress
                        // still runs.
                        String msg = "";
                        if(response != null) msg = response.optString("Message", "");
                        if(!msg.isEmpty()) ShowDialog.Error("Error!", msg);
                        if(runnableProgress != null) runnableProgress.run();
                    }
                } catch (Exception e) {
                    // No dialog on a parse failure here, unlike the outer catch; only the stack
                    // trace and runnableProgress.
                    e.printStackTrace();
                    if(runnableProgress != null) runnableProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al listar acomodos.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Loads the detail lines of one put-away into taskDetails. The success test and failure
     * handling match GetPending.
     */
    public static void GetDetails(int putAwayId, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/details/" + putAwayId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, host_url, null, response -> {
                try {
                    if(response != null && !response.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        final Type type = new TypeToken<ArrayList<V5PutAwayDetail>>(){}.getType();
                        taskDetails = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(), type);
                        if(runnable != null) runnable.run();
                    } else {
                        String msg = "";
                        if(response != null) msg = response.optString("Message", "");
                        if(!msg.isEmpty()) ShowDialog.Error("Error!", msg);
                        if(runnableProgress != null) runnableProgress.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(runnableProgress != null) runnableProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al obtener detalles.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Adds one product line to an existing put-away. The put-away id travels in the body, while
     * company and warehouse codes go unencoded in the path.
     */
    public static void AddDetail(String companyCode, String warehouseCode, int putAwayId,
                                  String productRef, double quantity,
                                  Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            JSONObject obj = new JSONObject();
            obj.put("PutAwayId", putAwayId);
            obj.put("ProductReference", productRef);
            obj.put("Quantity", quantity);

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/detail/add/" + companyCode + "/" + warehouseCode;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, host_url, obj, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al añadir ítem.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Changes only the quantity of one detail line, identified by its Id, through a PUT; the reply
     * goes to validateResponse.
     */
    public static void UpdateDetail(int detailId, double quantity,
                                     Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            JSONObject obj = new JSONObject();
            obj.put("Id", detailId);
            obj.put("Quantity", quantity);

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/detail/update";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, host_url, obj, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al actualizar cantidad.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Deletes a detail line by id. The DELETE carries no body, and the JSON reply still decides
     * between runnable and runnableProgress.
     */
    public static void DeleteDetail(int detailId, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/detail/delete/" + detailId;

            // Passing null as the body makes Volley send no request content.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, host_url, null, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al eliminar ítem.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Looks up a scanned product code on the reception endpoint and stores the result in
     * scannedProduct.
     */
    public static void ScanProduct(String companyCode, String warehouseCode, String productRef,
                                    Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            // Only the scanned code is encoded, so "A B/1" becomes "A%20B%2F1" and stays a single
            // path segment; company and warehouse codes are not encoded.
            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/reception/product/" +
                    companyCode + "/" + warehouseCode + "/" + Uri.encode(productRef);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, host_url, null, response -> {
                try {
                    if(response != null && !response.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // Here the payload is a single object under ReturnedObject. A missing key
                        // throws, the catch runs runnableProgress, and scannedProduct is left
                        // unchanged.
                        scannedProduct = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V5PutAwayProduct.class);
                        if(runnable != null) runnable.run();
                    } else {
                        String msg = "";
                        if(response != null) msg = response.optString("Message", "");
                        // Failure uses a product-specific dialog title, but it appears only when
                        // the server supplies a non-empty Message.
                        if(!msg.isEmpty()) ShowDialog.Error("Producto no encontrado!", msg);
                        if(runnableProgress != null) runnableProgress.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(runnableProgress != null) runnableProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al buscar producto.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Checks that a product belongs to the given put-away. On success it stores the matching
     * detail line in validatedDetail and runs runnable.
     */
    public static void ValidateProduct(int putAwayId, String productRef,
                                        Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/validate-product/" +
                    putAwayId + "/" + Uri.encode(productRef);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, host_url, null, response -> {
                try {
                    if(response != null && !response.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        validatedDetail = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V5PutAwayDetail.class);
                        if(runnable != null) runnable.run();
                    } else {
                        String msg = "";
                        if(response != null) msg = response.optString("Message", "");
                        if(!msg.isEmpty()) ShowDialog.Error("Producto no válido!", msg);
                        if(runnableProgress != null) runnableProgress.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(runnableProgress != null) runnableProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al validar producto.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Resolves a scanned location code into scannedLocation; the location code is URL-encoded like
     * the product code in ScanProduct.
     */
    public static void ScanLocation(String companyCode, String warehouseCode, String locationCode,
                                     Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/location/" +
                    companyCode + "/" + warehouseCode + "/" + Uri.encode(locationCode);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, host_url, null, response -> {
                try {
                    if(response != null && !response.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        scannedLocation = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V5PutAwayLocation.class);
                        if(runnable != null) runnable.run();
                    } else {
                        String msg = "";
                        if(response != null) msg = response.optString("Message", "");
                        if(!msg.isEmpty()) ShowDialog.Error("Ubicación no encontrada!", msg);
                        if(runnableProgress != null) runnableProgress.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(runnableProgress != null) runnableProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al buscar ubicación.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Confirms that a detail line was stored at the real destination location. The line's
     * identity, quantity and location id go in the PUT body. Company, warehouse and user alias go
     * in the query string.
     */
    public static void ConfirmItem(int detailId, int putAwayId, String productRef, double quantity,
                                    int realDestinationLocationId,
                                    String companyCode, String warehouseCode, String userAlias,
                                    Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if(host == null) return;

            JSONObject obj = new JSONObject();
            obj.put("Id", detailId);
            obj.put("PutAwayId", putAwayId);
            obj.put("ProductReference", productRef);
            obj.put("Quantity", quantity);
            obj.put("RealDestinationLocationId", realDestinationLocationId);

            // Each query value is passed through Uri.encode, so characters such as "&" or "=" in a
            // user alias cannot split or add parameters.
            String host_url = "http://" + host.local_host + "/ADG-WMS-API/v5/putaway/confirm-item" +
                    "?companyCode=" + Uri.encode(companyCode) + "&warehouseCode=" + Uri.encode(warehouseCode) + "&user=" + Uri.encode(userAlias);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, host_url, obj, response -> {
                validateResponse(response, runnable, runnableProgress);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al confirmar acomodo.", true);
                if (runnableProgress != null) runnableProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }

    /**
     * Shared reply check for the write calls. A null reply runs runnableProgress with no dialog.
     * Error true shows Message when it is non-empty, then runs runnableProgress. A missing or
     * false Error runs runnable.
     */
    private static void validateResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            if(response != null) {
                // Unlike the optBoolean checks in the lookups, getBoolean throws when Error holds
                // a non-boolean value; that case lands in the catch below.
                if(response.has("Error") && response.getBoolean("Error")){
                    if(response.has("Message") && !response.getString("Message").isEmpty()){
                        ShowDialog.Error("Error!", response.getString("Message"));
                    }
                    if (runnableProgress != null) runnableProgress.run();
                } else {
                    if(runnable != null) runnable.run();
                }
            } else {
                if(runnableProgress != null) runnableProgress.run();
            }
        } catch (Exception e) {
            // When this catch is reached, neither runnable nor runnableProgress runs; only the
            // dialog signals the failure.
            e.printStackTrace();
            ShowDialog.Error("Error inesperado!", e.getMessage());
        }
    }
}
