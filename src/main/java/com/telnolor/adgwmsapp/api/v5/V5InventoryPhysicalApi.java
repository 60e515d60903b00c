/*
 * Wraps the server's v5 physical-inventory HTTP routes as static methods. Each method queues one
 * Volley JSON request and reports back through two callbacks. Each method reads the server address
 * from Host and builds a URL: lookups and deletes carry their keys in path segments, while saves
 * and edits send a JSON body. It then adds the request to the queue through BaseVolley and returns
 * before any reply arrives. When a reply carries no Error or error flag set to true, the methods
 * that return data first store the decoded object in a public static field, then run the success
 * callback; the failure paths run the progress callback instead, often after an error dialog. The
 * results live in shared static fields, so callers read them inside the success callback, and a
 * later call of the same method replaces the earlier value.
 */
package com.telnolor.adgwmsapp.api.v5;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryAssignLocationPayload;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryAssignLocationResult;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryCountPayload;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryCountResult;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryInspectionResult;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryLocation;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryOpen;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryProduct;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers reach the routes without an instance. The six result fields
 * below are the only state this class keeps, and every caller of a method shares the field that
 * method writes.
 */
public class V5InventoryPhysicalApi extends Repository {

    /**
     * Written by GetOpenInventories with the decoded list, or with an empty list when a success
     * reply carries no list. It stays null until the first successful call, and a failed call
     * leaves the previous list in place.
     */
    public static List<V5PhysicalInventoryOpen> openInventories;
    /**
     * Written by ValidateLocation on success, and set to null when the success reply holds no
     * returned object. A failed call leaves the previous location unchanged.
     */
    public static V5PhysicalInventoryLocation validatedLocation;
    /**
     * Written by SearchProduct on success, and set to null when the reply has no product object. A
     * failed call keeps whatever the previous search stored.
     */
    public static V5PhysicalInventoryProduct searchedProduct;
    /**
     * Written by SaveCount after an error-free reply, or set to null when that reply has no
     * returned object. Failures do not touch it.
     */
    public static V5PhysicalInventoryCountResult lastCountResult;
    /**
     * Written by AssignDefaultLocation on success, or set to null when no object comes back. A
     * failed call leaves the last value in place.
     */
    public static V5PhysicalInventoryAssignLocationResult lastAssignResult;
    /**
     * Written by InspectLocation. Unlike the other result fields, it is reset to null on each
     * failure that happens after the host lookup succeeds.
     */
    public static V5PhysicalInventoryInspectionResult lastInspectionResult;

    /**
     * Sends a GET to the open route with the company and warehouse codes, stores the decoded list
     * in openInventories, and then runs runnable. runnableProgress runs instead when no host is
     * stored, the URL cannot be built, the server flags an error, or the reply cannot be decoded.
     */
    public static void GetOpenInventories(String companyCode, String warehouseCode, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            // With no stored host there is no address to call, so the method only runs
            // runnableProgress. No dialog is shown on this path.
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            // Each code goes through URLEncoder, so a space or a slash inside a code stays within
            // its own path segment instead of splitting the route. A null code makes encode throw,
            // and the outer catch handles it.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/open/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8");
            // URLEncoder uses form encoding, which turns a space into "+", so each plus is
            // rewritten as %20 for the path. For example, warehouse "BOD 1" becomes "BOD+1" and
            // then "BOD%201". A literal plus in a code was already encoded as %2B, so this step
            // leaves it alone.
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        try {
                            // The flag may be spelled Error or error. Either one set to true
                            // counts as failure, and a reply with neither flag counts as success.
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass keeps the generic element type
                                // at runtime. Gson needs that type to build
                                // V5PhysicalInventoryOpen items rather than untyped maps.
                                Type listType = new TypeToken<ArrayList<V5PhysicalInventoryOpen>>() {}.getType();

                                JSONArray arr = null;
                                // The PascalCase key is checked first. If it exists but is not an
                                // array, getJSONArray throws and the catch below runs
                                // runnableProgress. The camelCase fallback uses optJSONArray,
                                // which yields null for a missing or non-array value.
                                if (response.has("ReturnedObjectList")) {
                                    arr = response.getJSONArray("ReturnedObjectList");
                                } else {
                                    arr = response.optJSONArray("returnedObjectList");
                                }
                                if (arr != null) {
                                    openInventories = gson.fromJson(arr.toString(), listType);
                                } else {
                                    // A success reply without a list is stored as zero open
                                    // inventories, not as null and not as the previous list, so
                                    // the field can be iterated as soon as runnable runs.
                                    openInventories = new ArrayList<>();
                                }
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                // The message is read from Message when that key exists, otherwise
                                // from message. An empty or missing message shows no dialog here;
                                // only runnableProgress runs.
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Inventarios Físicos", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            // Decoding errors, such as a list element that does not fit
                            // V5PhysicalInventoryOpen, are only printed and show the user no
                            // dialog. runnableProgress still runs.
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        // Network failures and error statuses go to VolleyErrorMsg with the
                        // fallback text, and then runnableProgress runs.
                        VolleyErrorMsg.onErrorResponse(error, "Error al listar inventarios abiertos.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            // Queuing returns at once and the listeners run later. Code placed right after the
            // call to GetOpenInventories therefore still sees the old openInventories value.
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Sends company, warehouse, user id, inventory and location code to the validate-location
     * route with a GET. It stores the returned V5PhysicalInventoryLocation in validatedLocation
     * before running runnable.
     */
    public static void ValidateLocation(String companyCode, String warehouseCode, int userId, String inventoryCode, String locationCode, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/validate-location/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8") + "/"
                    + userId + "/"
                    + URLEncoder.encode(inventoryCode, "UTF-8") + "/"
                    + URLEncoder.encode(locationCode, "UTF-8");
            // Same rewrite as in GetOpenInventories: form encoding's "+" for a space becomes %20.
            // For example, location "A 01" ends up as "A%2001".
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                Gson gson = new Gson();
                                JSONObject obj = null;
                                // The object can arrive under ReturnedObject or returnedObject. A
                                // PascalCase value that is not a JSON object makes getJSONObject
                                // throw, and the catch runs runnableProgress.
                                if (response.has("ReturnedObject")) {
                                    obj = response.getJSONObject("ReturnedObject");
                                } else {
                                    obj = response.optJSONObject("returnedObject");
                                }
                                if (obj != null) {
                                    validatedLocation = gson.fromJson(obj.toString(), V5PhysicalInventoryLocation.class);
                                } else {
                                    // A success reply without an object still runs runnable, so
                                    // success alone does not mean a location came back. Callers
                                    // must check validatedLocation for null.
                                    validatedLocation = null;
                                }
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Validación de Ubicación", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            // Gson or JSON errors while decoding end here. The user sees no
                            // dialog, and only runnableProgress runs.
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al validar ubicación.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Sends the scanned barcode or reference, with the inventory and the numeric location id, to
     * the search-product route. The decoded product goes into searchedProduct before runnable
     * runs.
     */
    public static void SearchProduct(String companyCode, String warehouseCode, String inventoryCode, int locationId, String barcodeOrRef, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/search-product/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8") + "/"
                    + URLEncoder.encode(inventoryCode, "UTF-8") + "/"
                    + locationId + "/"
                    + URLEncoder.encode(barcodeOrRef, "UTF-8");
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                Gson gson = new Gson();
                                JSONObject obj = null;
                                if (response.has("ReturnedObject")) {
                                    obj = response.getJSONObject("ReturnedObject");
                                } else {
                                    obj = response.optJSONObject("returnedObject");
                                }
                                if (obj != null) {
                                    searchedProduct = gson.fromJson(obj.toString(), V5PhysicalInventoryProduct.class);
                                } else {
                                    // Null means the server answered without error but returned no
                                    // product. The previous product is cleared, so after this
                                    // success searchedProduct reflects only this search.
                                    searchedProduct = null;
                                }
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Producto", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al buscar producto.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Posts a count payload to save-count and stores the returned V5PhysicalInventoryCountResult
     * in lastCountResult before running runnable.
     */
    public static void SaveCount(V5PhysicalInventoryCountPayload payload, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            // The route has no path parameters; everything the server reads travels in the JSON
            // body.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/save-count";

            Gson gson = new Gson();
            // Gson turns the payload into a JSON string, and JSONObject parses that string because
            // JsonObjectRequest takes an org.json body. Gson leaves out null fields by default, so
            // unset payload fields are absent rather than sent as null. A null payload serializes
            // to the text null, which JSONObject rejects, so control passes to the outer catch.
            JSONObject body = new JSONObject(gson.toJson(payload));

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    body,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                JSONObject obj = null;
                                if (response.has("ReturnedObject")) {
                                    obj = response.getJSONObject("ReturnedObject");
                                } else {
                                    obj = response.optJSONObject("returnedObject");
                                }
                                if (obj != null) {
                                    // Reuses the Gson instance built for the request body. The
                                    // lambda can capture it because it is never reassigned.
                                    lastCountResult = gson.fromJson(obj.toString(), V5PhysicalInventoryCountResult.class);
                                } else {
                                    // An error-free reply without an object clears the previous
                                    // count result rather than keeping it.
                                    lastCountResult = null;
                                }
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Guardar Conteo", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al guardar conteo.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Sends a DELETE to count-item with every key in the path and runs runnable on success;
     * nothing is stored. This overload has no adminUserId and never adds a query string.
     */
    public static void DeleteCountItem(String companyCode, String warehouseCode, String inventoryCode, int locationId, int userId, String productReference, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/count-item/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8") + "/"
                    + URLEncoder.encode(inventoryCode, "UTF-8") + "/"
                    + locationId + "/"
                    + userId + "/"
                    + URLEncoder.encode(productReference, "UTF-8");
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                // No object is read from the reply; an error-free reply alone
                                // counts as success.
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Eliminar Conteo", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al eliminar conteo.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Posts the payload to assign-default-location and stores the returned
     * V5PhysicalInventoryAssignLocationResult in lastAssignResult before runnable runs.
     */
    public static void AssignDefaultLocation(V5PhysicalInventoryAssignLocationPayload payload, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/assign-default-location";

            Gson gson = new Gson();
            // Uses the same serialization as SaveCount: null fields are omitted, and a null
            // payload ends in the outer catch with a dialog.
            JSONObject body = new JSONObject(gson.toJson(payload));

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    body,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                JSONObject obj = null;
                                if (response.has("ReturnedObject")) {
                                    obj = response.getJSONObject("ReturnedObject");
                                } else {
                                    obj = response.optJSONObject("returnedObject");
                                }
                                if (obj != null) {
                                    lastAssignResult = gson.fromJson(obj.toString(), V5PhysicalInventoryAssignLocationResult.class);
                                } else {
                                    lastAssignResult = null;
                                }
                                if (runnable != null) runnable.run();
                            } else {
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                // As in the other lookups, an error reply without a message shows
                                // no dialog and only runs runnableProgress.
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Ubicación por Defecto", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al asignar ubicación por defecto.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Sends the company, warehouse, inventory and location codes to the inspect-location route.
     * The decoded V5PhysicalInventoryInspectionResult goes into lastInspectionResult, which,
     * unlike the other result fields, is cleared on failures.
     */
    public static void InspectLocation(String companyCode, String warehouseCode, String inventoryCode, String locationCode, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/inspect-location/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8") + "/"
                    + URLEncoder.encode(inventoryCode, "UTF-8") + "/"
                    + URLEncoder.encode(locationCode, "UTF-8");
            // Same %20 rewrite as the other path-built URLs, applied after every code has been
            // encoded.
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        try {
                            boolean isError = response != null &&
                                    (response.optBoolean("Error", false) || response.optBoolean("error", false));
                            if ((response != null) && !isError) {
                                Gson gson = new Gson();
                                JSONObject obj = null;
                                if (response.has("ReturnedObject")) {
                                    obj = response.getJSONObject("ReturnedObject");
                                } else {
                                    obj = response.optJSONObject("returnedObject");
                                }
                                // A success reply with no object sets lastInspectionResult to
                                // null, so callers check it before reading fields from it.
                                lastInspectionResult = (obj != null) ? gson.fromJson(obj.toString(), V5PhysicalInventoryInspectionResult.class) : null;
                                if (runnable != null) runnable.run();
                            } else {
                                // Cleared here, in the catch below, in the error listener and in
                                // the outer catch, so a failure after the host lookup never leaves
                                // an older inspection in the field. The early return for a missing
                                // host is the one failure path that leaves it untouched.
                                lastInspectionResult = null;
                                String finalMsg = "";
                                if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                                if (!finalMsg.isEmpty()) ShowDialog.Error("Inspección de Ubicación", finalMsg);
                                if (runnableProgress != null) runnableProgress.run();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            lastInspectionResult = null;
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        lastInspectionResult = null;
                        VolleyErrorMsg.onErrorResponse(error, "Error al inspeccionar ubicación.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            lastInspectionResult = null;
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Editar la cantidad de una bitácora de CONTEO.
     *
     * Solo se envía NewInputQuantity. adminUserId es opcional; solo se envía si es mayor que 0.
     */
    public static void EditBitacoraCount(long bitacoraId,
                                         double newInputQuantity, int adminUserId, Runnable runnable, Runnable runnableProgress) {
        // Sends a PUT to count-bitacora with the record id in the path and the quantity in the
        // body. It runs runnable on an error-free reply and stores nothing.
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            // bitacoraId is a long and goes straight into the path, so no encoding or plus rewrite
            // is needed.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/count-bitacora/" + bitacoraId;

            JSONObject body = new JSONObject();
            // JSONObject.put with a double throws a JSONException for NaN or an infinite value;
            // that exception reaches the outer catch and shows the unexpected-error dialog. For
            // example, 12.5 with adminUserId 0 gives a body of {"NewInputQuantity":12.5}.
            body.put("NewInputQuantity", newInputQuantity);
            // With adminUserId 7 the same edit adds "AdminUserId":7. With 0 or a negative value
            // the key is absent.
            if (adminUserId > 0) {
                body.put("AdminUserId", adminUserId);
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.PUT,
                    url,
                    body,
                    response -> {
                        boolean isError = response != null &&
                                (response.optBoolean("Error", false) || response.optBoolean("error", false));
                        if ((response != null) && !isError) {
                            if (runnable != null) runnable.run();
                        } else {
                            String finalMsg = "";
                            if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                            // Unlike the lookups, an error reply with no message still shows a
                            // dialog, using the fixed text as the fallback.
                            ShowDialog.Error("Editar Conteo", !finalMsg.isEmpty() ? finalMsg : "No se pudo actualizar la lectura.");
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        // The fallback text is handed to VolleyErrorMsg for network failures and
                        // error statuses, then runnableProgress runs.
                        VolleyErrorMsg.onErrorResponse(error, "Error al editar lectura.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Eliminar un registro de bitácora de CONTEO.
     * adminUserId es opcional, igual que en EditBitacoraCount.
     */
    public static void DeleteBitacoraCount(long bitacoraId, int adminUserId, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            // This DELETE sends no body, so the optional admin id travels as a query parameter and
            // is added only when positive. For example, bitacoraId 45 with adminUserId 7 gives
            // ".../count-bitacora/45?adminUserId=7", while adminUserId 0 gives just
            // ".../count-bitacora/45".
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/count-bitacora/" + bitacoraId
                    + (adminUserId > 0 ? "?adminUserId=" + adminUserId : "");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    response -> {
                        boolean isError = response != null &&
                                (response.optBoolean("Error", false) || response.optBoolean("error", false));
                        if ((response != null) && !isError) {
                            if (runnable != null) runnable.run();
                        } else {
                            String finalMsg = "";
                            if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                            // An error reply without a message falls back to the fixed text, so a
                            // dialog is always shown on this path.
                            ShowDialog.Error("Eliminar Lectura", !finalMsg.isEmpty() ? finalMsg : "No se pudo eliminar la lectura.");
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al eliminar lectura.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Eliminar el conteo de un producto en una ubicación.
     * adminUserId es opcional.
     */
    public static void DeleteCountItem(String companyCode, String warehouseCode, String inventoryCode,
                                       int locationId, int userId, String productReference, int adminUserId, Runnable runnable, Runnable runnableProgress) {
        // Differs from the earlier overload in two ways: the optional adminUserId query parameter,
        // and a fallback dialog when an error reply carries no message.
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/count-item/"
                    + URLEncoder.encode(companyCode, "UTF-8") + "/"
                    + URLEncoder.encode(warehouseCode, "UTF-8") + "/"
                    + URLEncoder.encode(inventoryCode, "UTF-8") + "/"
                    + locationId + "/"
                    + userId + "/"
                    + URLEncoder.encode(productReference, "UTF-8")
                    + (adminUserId > 0 ? "?adminUserId=" + adminUserId : "");
            url = url.replace("+", "%20");

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    response -> {
                        boolean isError = response != null &&
                                (response.optBoolean("Error", false) || response.optBoolean("error", false));
                        if ((response != null) && !isError) {
                            if (runnable != null) runnable.run();
                        } else {
                            String finalMsg = "";
                            if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                            // Shows either the server's message or the fixed fallback, then runs
                            // runnableProgress.
                            ShowDialog.Error("Eliminar Lectura", !finalMsg.isEmpty() ? finalMsg : "No se pudo eliminar el conteo.");
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al eliminar el conteo.", true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }

    /**
     * Operaciones por GRUPO (producto + ubicación + UserId + unidad).
     * Sin unidad se envía "UND" y sin factor positivo se envía 1.
     */
    public static void EditBitacoraGroup(String companyCode, String warehouseCode, String inventoryCode,
                                         int locationId, int userId, String productReference, String unitCode,
                                         double factor, double newInputQuantity, int adminUserId,
                                         Runnable runnable, Runnable runnableProgress) {
        // Delegates to sendBitacoraGroupRequest with the edit route and the new quantity. Apart
        // from the route and quantity, this wrapper only chooses the dialog title and fallback
        // text.
        sendBitacoraGroupRequest("count-bitacora-group/edit", companyCode, warehouseCode, inventoryCode,
                locationId, userId, productReference, unitCode, factor, newInputQuantity, adminUserId,
                "Editar Conteo", "No se pudo actualizar el conteo.", runnable, runnableProgress);
    }

    /**
     * Uses the same group body as the edit call but passes 0 as NewInputQuantity, because the
     * shared builder always includes that field. The group is chosen by the same product,
     * location, user, unit and factor values.
     */
    public static void DeleteBitacoraGroup(String companyCode, String warehouseCode, String inventoryCode,
                                           int locationId, int userId, String productReference, String unitCode,
                                           double factor, int adminUserId, Runnable runnable, Runnable runnableProgress) {
        sendBitacoraGroupRequest("count-bitacora-group/delete", companyCode, warehouseCode, inventoryCode,
                locationId, userId, productReference, unitCode, factor, 0, adminUserId,
                "Eliminar Lectura", "No se pudo eliminar el conteo.", runnable, runnableProgress);
    }

    /**
     * Builds the JSON body shared by the group edit and delete routes and posts it to the given
     * endpoint under inventory-physical. On an error-free reply it runs runnable; otherwise it
     * shows a dialog and runs runnableProgress.
     */
    private static void sendBitacoraGroupRequest(String endpoint, String companyCode, String warehouseCode,
                                                 String inventoryCode, int locationId, int userId,
                                                 String productReference, String unitCode, double factor,
                                                 double newInputQuantity, int adminUserId, String errorTitle,
                                                 String errorFallbackMsg, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (runnableProgress != null) runnableProgress.run();
                return;
            }

            // endpoint is appended as given, including its inner slash, e.g.
            // "count-bitacora-group/edit". It is not encoded, because both callers pass fixed
            // route text.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/inventory-physical/" + endpoint;

            // The group key travels in the body rather than the path, so the string codes need no
            // URL encoding here.
            JSONObject body = new JSONObject();
            body.put("CompanyCode", companyCode);
            body.put("WarehouseCode", warehouseCode);
            body.put("InventoryCode", inventoryCode);
            body.put("LocationId", locationId);
            body.put("UserId", userId);
            body.put("ProductReference", productReference);
            // A null or empty unitCode is sent as "UND", while a value such as "CJ" is sent
            // unchanged.
            body.put("UnitCode", unitCode != null && !unitCode.isEmpty() ? unitCode : "UND");
            // The conditional mixes a double and an int, so Java widens 1 to 1.0 and Factor is
            // always a double. A factor of 0, a negative value or NaN (since NaN > 0 is false)
            // becomes 1.0, while 12 is sent as 12.0.
            body.put("Factor", factor > 0 ? factor : 1);
            // For the delete route this is the 0 passed by DeleteBitacoraGroup; for the edit route
            // it is the caller's new quantity.
            body.put("NewInputQuantity", newInputQuantity);
            if (adminUserId > 0) {
                // Added only for a positive admin id, matching the rule in EditBitacoraCount.
                body.put("AdminUserId", adminUserId);
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    body,
                    response -> {
                        boolean isError = response != null &&
                                (response.optBoolean("Error", false) || response.optBoolean("error", false));
                        if ((response != null) && !isError) {
                            if (runnable != null) runnable.run();
                        } else {
                            String finalMsg = "";
                            if (response != null) finalMsg = response.optString(response.has("Message") ? "Message" : "message", "");
                            // Title and fallback come from the calling wrapper, so the edit and
                            // delete routes show different dialogs through the same code.
                            ShowDialog.Error(errorTitle, !finalMsg.isEmpty() ? finalMsg : errorFallbackMsg);
                            if (runnableProgress != null) runnableProgress.run();
                        }
                    },
                    error -> {
                        // The same fallback text labels network failures and error statuses passed
                        // to VolleyErrorMsg.
                        VolleyErrorMsg.onErrorResponse(error, errorFallbackMsg, true);
                        if (runnableProgress != null) runnableProgress.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Building the body fails with a JSONException when newInputQuantity is NaN or
            // infinite, and that failure lands here with the unexpected-error dialog.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (runnableProgress != null) runnableProgress.run();
        }
    }
}
