/*
 * Manages a product's barcodes against the WMS API. Get reads the list for a company code and
 * reference, while Create, Update and Delete each send one barcode's fields. Get's reply goes to
 * validateGetResponse, which replaces every locally stored ProductBarcode row with the returned
 * list. The three write calls share validateResponse, which only checks the Error flag and picks a
 * callback, without touching local storage. In every method runnable marks success and
 * runnableNegative marks failure or an empty result; transport failures are reported through
 * VolleyErrorMsg before the negative callback runs.
 */
package com.telnolor.adgwmsapp.api.product;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductBarcodeApi extends Repository {
    public static void Get(String companyCode, String reference, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            // A missing host ends the call with no request and no callback, the same as in Create,
            // Update and Delete.
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            // Uri.encode percent-encodes each path segment, so a reference such as "A/B 1" becomes
            // "A%2FB%201" and cannot split the route into extra segments.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v4/productbarcode/get/" + Uri.encode(companyCode) + "/" + Uri.encode(reference);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        // runnableNegative fills validateGetResponse's runnableProgress slot, so
                        // an error reply and an empty list both reach the caller as the negative
                        // callback.
                        validateGetResponse(response, runnable, runnableNegative);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al obtener el código de barras.", true);
                        if (runnableNegative != null)
                            runnableNegative.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            // This catch covers only building and queueing the request and runs neither callback;
            // the same holds for the matching catches in Create, Update and Delete.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            // Failure requires the Error key to be present and true; without the key the reply is
            // read as a barcode list.
            if (response.has("Error") && response.getBoolean("Error")) {
                // The negative callback runs before the dialog opens, so the caller can reset its
                // state first.
                if (runnableProgress != null)
                    runnableProgress.run();

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
            } else {
                if (response.has("ReturnedObjectList") && !response.isNull("ReturnedObjectList")) {
                    JSONArray returnedObjectList = response.getJSONArray("ReturnedObjectList");

                    // Cleared for an empty list too, so a product's last deleted barcode is not
                    // shown again from storage.
                    ProductBarcode.deleteAll();
                    // A non-empty list is written in one call and only then is runnable run. An
                    // empty list leaves the table cleared and signals the negative callback
                    // without showing any message.
                    if (returnedObjectList.length() > 0) {
                        ProductBarcode.write(returnedObjectList);

                        if (runnable != null)
                            runnable.run();
                    } else {
                        if (runnableProgress != null)
                            runnableProgress.run();
                    }
                } else {
                    // A missing or JSON-null list is handled like an empty one: stored barcodes
                    // are cleared and the negative callback runs, with no dialog.
                    ProductBarcode.deleteAll();
                    if (runnableProgress != null)
                        runnableProgress.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the dialog is shown here; after a parsing or write failure neither callback
            // runs, and the table may already be cleared by the deleteAll above.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void Create(ProductBarcode productBarcode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", productBarcode.CompanyCode);
            params.put("Reference", productBarcode.Reference);
            params.put("Barcode", productBarcode.Barcode);
            // Every value goes through the map as a string, so a unit id of 3 is sent as "3"
            // rather than the number 3; Update and Delete build the same four fields.
            params.put("UnitId", String.valueOf(productBarcode.UnitId));

            JSONObject jsonObject = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/v4/productbarcode/insert";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        // Success runs only runnable and leaves the local ProductBarcode table
                        // unchanged, so the stored list shows the new barcode only after a later
                        // Get.
                        validateResponse(response, runnable, runnableNegative);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al crear el código de barras.", true);
                        if (runnableNegative != null)
                            runnableNegative.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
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
     * oldBarcode identifies the record to change and goes in the URL, while the body carries the
     * new values. For example, update/123 with Barcode "456" in the body renames barcode 123 to
     * 456 for that reference and unit.
     */
    public static void Update(String oldBarcode, ProductBarcode productBarcode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", productBarcode.CompanyCode);
            params.put("Reference", productBarcode.Reference);
            params.put("Barcode", productBarcode.Barcode);
            params.put("UnitId", String.valueOf(productBarcode.UnitId));

            JSONObject jsonObject = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/v4/productbarcode/update/" + Uri.encode(oldBarcode);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.PUT,
                    url,
                    jsonObject,
                    response -> {
                        validateResponse(response, runnable, runnableNegative);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el código de barras.", true);
                        if (runnableNegative != null)
                            runnableNegative.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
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

    public static void Delete(ProductBarcode productBarcode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", productBarcode.CompanyCode);
            params.put("Reference", productBarcode.Reference);
            params.put("Barcode", productBarcode.Barcode);
            params.put("UnitId", String.valueOf(productBarcode.UnitId));

            JSONObject jsonObject = new JSONObject(params);

            // Deletion is a POST to the delete route carrying all four fields in the body, not an
            // HTTP DELETE request.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v4/productbarcode/delete";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        validateResponse(response, runnable, runnableNegative);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al eliminar el código de barras.", true);
                        if (runnableNegative != null)
                            runnableNegative.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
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
     * Shared by Create, Update and Delete. When Error is true, it runs the negative callback and
     * then shows Message, or a generic text if Message is absent. Anything else, including a reply
     * without an Error key, counts as success.
     */
    private static void validateResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (runnableProgress != null)
                    runnableProgress.run();

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
            } else {
                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // As in validateGetResponse, an exception while reading the reply shows a dialog
            // without running either callback.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
