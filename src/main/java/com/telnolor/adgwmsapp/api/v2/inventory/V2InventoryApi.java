/*
 * Fetches V2Inventory headers through four GET endpoints (paged, by date range, by search text,
 * and one inventory without details) and stores them locally. Each public method reads the stored
 * host, builds the path from its arguments, queues a request with a JSON Content-Type header on a
 * new BaseVolley and passes the reply to a private validator. In the three list validators, an
 * error flag shows a dialog and runs runnableNegative. Otherwise a non-empty list is deserialized
 * and written, and runnable runs even when nothing was written.
 */
package com.telnolor.adgwmsapp.api.v2.inventory;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2InventoryApi extends Repository {
    /**
     * Fetches one page of inventories for a company, warehouse and user, with limit and offset
     * placed in the path as given. For example, with limit 50, the offset 0 call clears the table
     * and stores the first page. A following call with offset 50 writes the next page on top of
     * it.
     */
    public static void GetWithLimit(
            String companyCode,
            String warehouseCode,
            int userId,
            int limit, int offset,
            Runnable runnable,
            Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            // With no stored host, nothing is sent and runnableNegative runs. This is the only one
            // of the four public methods that reports a missing host.
            if(host == null) {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
                return;
            }

            // The table is cleared before the request is queued, so a first page that fails leaves
            // it empty. Later pages never delete anything; their rows go through V2Inventory.write
            // alongside what earlier pages stored.
            if(offset == 0) {
                V2Inventory.deleteAll();
            }

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host +
                    "/ADG-WMS-API/v2/inventory/" +
                    companyCode + "/" +
                    warehouseCode + "/" +
                    userId + "/" +
                    limit + "/" +
                    offset;

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new JSONObject(),
                    response -> {
                        validateGetWithLimitResponse(response, runnable, runnableNegative);
                    }, error -> {
                        // A network or HTTP failure shows the shared Volley message and runs
                        // runnableNegative.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los inventarios", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
                    }) {

                // Declares a JSON content type. Any exception while building the map is rethrown
                // as AuthFailureError, the checked type that getHeaders allows.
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

            // Add to queue
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            // An exception while building or queuing the request shows a dialog and runs neither
            // callback. A clear that already ran for offset 0 is not undone.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Turns one page reply into stored rows and a callback. notified is set just before a callback
     * runs. If that callback itself throws, the catch shows the message but does not fire
     * runnableNegative after a callback that has already run.
     */
    private static void validateGetWithLimitResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            // A missing Error key counts as success. A true flag shows the server's Message, or a
            // generic text, and then runs runnableNegative.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else {
                // An empty array, or a reply without the key, writes nothing and still reports
                // success. A key holding JSON null makes getJSONArray throw, which lands in the
                // catch and runs runnableNegative.
                if(response.has("ReturnedObjectList") &&
                        response.getJSONArray("ReturnedObjectList").length() > 0) {

                    // Deserialize models
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    // The Gson instance reads only @Expose fields, and the TypeToken supplies the
                    // element type that a class literal cannot carry. The array is turned back
                    // into a string because Gson parses text, not org.json objects.
                    ArrayList<V2Inventory> inventories = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2Inventory>>() {}.getType());

                    // Write in database
                    V2Inventory.write(inventories);
                }

                // runnable runs whether or not rows were written, so an empty page reaches the
                // success callback just like a full one.
                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }

    /**
     * Fetches inventories for a date range and replaces the local table with them. fromDate and
     * toDate are appended unencoded, so they must already be valid path text; a value containing a
     * slash would shift the path segments.
     */
    public static void GetByDate(
            String companyCode,
            String warehouseCode,
            int userId,
            String fromDate,
            String toDate,
            Runnable runnable,
            Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            // With no stored host, the method returns silently: no callback runs and the table is
            // not cleared. Otherwise the table is cleared before the request is sent, so a failed
            // request leaves it empty.
            if(host == null) {
                return;
            }

            // Delete all previous inventories
            V2Inventory.deleteAll();

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host +
                    "/ADG-WMS-API/v2/inventory/bydate/" +
                    companyCode + "/" +
                    warehouseCode + "/" +
                    userId + "/" +
                    fromDate + "/" +
                    toDate;

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new JSONObject(),
                    response -> {
                        // validateGetByDateResponse follows the same steps as the paged validator.
                        validateGetByDateResponse(response, runnable, runnableNegative);
                    }, error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los inventarios", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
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

            // Add to queue
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            // An exception here shows a dialog only; a clear that already ran is not undone.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * An error flag leads to a dialog and runnableNegative; otherwise a non-empty list is written
     * and runnable runs. notified again stops a throwing callback from also triggering
     * runnableNegative.
     */
    private static void validateGetByDateResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else {
                // Because the table was cleared before the request, an empty result leaves it
                // empty while runnable still runs.
                if(response.has("ReturnedObjectList") &&
                        response.getJSONArray("ReturnedObjectList").length() > 0) {

                    // Deserialize models
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    ArrayList<V2Inventory> inventories = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2Inventory>>() {}.getType());

                    // Write in database
                    V2Inventory.write(inventories);
                }

                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }

    /**
     * Searches inventories by free text. criteria is percent-encoded so that spaces and slashes
     * stay inside the last path segment: "INV 7/A" becomes "INV%207%2FA". The company and
     * warehouse codes are appended unchanged.
     */
    public static void GetByCriteria(
            String companyCode,
            String warehouseCode,
            int userId,
            String criteria,
            Runnable runnable,
            Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            // With no stored host, the method returns silently, with no callback and no clearing.
            // Otherwise the table is cleared before the request is sent.
            if(host == null) {
                return;
            }

            // Delete all previous inventories
            V2Inventory.deleteAll();

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host +
                    "/ADG-WMS-API/v2/inventory/search/" +
                    companyCode + "/" +
                    warehouseCode + "/" +
                    userId + "/" +
                    Uri.encode(criteria);

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new JSONObject(),
                    response -> {
                        // Search replies are handled by validateGetByCodeResponse.
                        validateGetByCodeResponse(response, runnable, runnableNegative);
                    }, error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los inventarios", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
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

            // Add to queue
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Handles search replies with the same steps as the other two list validators, including the
     * notified guard.
     */
    private static void validateGetByCodeResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else {
                // An empty match list writes nothing and still runs runnable, so after the earlier
                // clear the caller sees an empty table.
                if(response.has("ReturnedObjectList") &&
                        response.getJSONArray("ReturnedObjectList").length() > 0) {

                    // Deserialize models
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    ArrayList<V2Inventory> inventories = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2Inventory>>() {}.getType());

                    // Write in database
                    V2Inventory.write(inventories);
                }

                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }

    /**
     * Fetches one inventory header by its code, without detail lines. userId comes first here, in
     * both the signature and the path, whereas the other endpoints place it after the warehouse.
     * inventoryCode is appended without encoding.
     */
    public static void GetWithoutDetails(
            int userId,
            String companyCode,
            String warehouseCode,
            String inventoryCode,
            Runnable runnable,
            Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            // With no stored host, the method returns silently with no callback. Nothing is
            // cleared before sending; clearing waits for a successful reply.
            if(host == null) {
                return;
            }

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host +
                    "/ADG-WMS-API/v2/inventory/withoutdetails/" +
                    userId + "/" +
                    companyCode + "/" +
                    warehouseCode + "/" +
                    inventoryCode;

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new JSONObject(),
                    response -> {
                        validateGetWithoutDetailsResponse(response, runnable, runnableNegative);
                    }, error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el inventario", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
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

            // Add to queue
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Replaces the locally stored inventory state with a single header. Clearing happens only
     * after the error check passes and a non-null ReturnedObject is present, so an error reply or
     * an empty one keeps what is stored.
     */
    private static void validateGetWithoutDetailsResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else {
                // An absent or null ReturnedObject skips both clearing and writing, yet runnable
                // still runs below.
                if(response.has("ReturnedObject")) {
                    if(!response.isNull("ReturnedObject")) {
                        // Delete all previous records
                        V2Inventory.deleteAll();
                        // The detail, location, serial and lot tables are emptied along with the
                        // header table. Only the inventory written next remains, with no earlier
                        // detail rows left beside it.
                        V2InventoryDetail.deleteAll();
                        V2InventoryDetailLocation.deleteAll();
                        V2InventoryDetailSerial.deleteAll();
                        V2InventoryDetailLot.deleteAll();

                        // Deserialize models
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                        // The object is parsed with the same @Expose-only Gson and stored through
                        // the single-object overload of V2Inventory.write.
                        V2Inventory inventory = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2Inventory.class);

                        // Write model
                        V2Inventory.write(inventory);
                    }
                }

                // notified is set before runnable runs, so an exception from that callback is
                // reported by dialog only, not also through runnableNegative.
                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            // A parsing or storage failure shows the message and runs runnableNegative. If the
            // clear already ran, the tables stay empty.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }
}
