/*
 * Fetches one product from the WMS API, either by company code and reference (Get) or by a search
 * criteria plus the current user (GetWithStock). Both build a JSON POST body from string pairs,
 * queue it through BaseVolley, and pass the reply to the shared validateGetResponse. On a hit, the
 * validator replaces the locally stored product, location, warehouse and barcode rows, then runs
 * runnable. On a server error, an empty result or an exception, it runs runnableProgress and shows
 * a dialog instead. Either callback runs only after the reply arrives, not before Get returns.
 */
package com.telnolor.adgwmsapp.api.product;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.models.ProductLocation;
import com.telnolor.adgwmsapp.models.ProductWarehouse;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductApi extends Repository {
    public static void Get(String companyCode, String reference, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            // Without stored host settings the call ends here: no request is sent and neither
            // callback runs.
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", companyCode);
            params.put("Reference", reference);
            JSONObject jsonObject = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/product/get";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        // reference is passed only to label the not-found alert.
                        validateGetResponse(response, runnable, runnableProgress,reference);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el producto.", true);
                        // On a network or HTTP failure, the progress callback runs after the error
                        // is reported, so the caller's waiting state also ends on this path.
                        if (runnableProgress != null)
                            runnableProgress.run();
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

    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, String reference) {
        try {
            // A reply counts as failed only when an Error key is present and true; without the key
            // it is read as data.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (runnableProgress != null)
                    runnableProgress.run();

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
            } else {
                // A missing ReturnedObject and a JSON-null one both lead to the not-found alert
                // below.
                if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                    JSONObject returnedObject = response.getJSONObject("ReturnedObject");

                    // A ProductCode that is absent or empty is treated as not found, the same as a
                    // missing ReturnedObject.
                    if (returnedObject.has("ProductCode") && !returnedObject.getString("ProductCode").isEmpty()) {
                        // All four tables are cleared first, so rows from an earlier lookup cannot
                        // mix with this product. If Product.write then throws, the tables stay
                        // empty and the catch reports it.
                        Product.deleteAll();
                        ProductLocation.deleteAll();
                        ProductWarehouse.deleteAll();
                        ProductBarcode.deleteAll();

                        Product.write(returnedObject);

                        if (runnable != null)
                            runnable.run();
                    } else {
                        if (runnableProgress != null)
                            runnableProgress.run();

                        ShowDialog.Alert("No encontrado!", "Producto [" + reference + "] no encontrado.", true);
                    }
                } else {
                    if (runnableProgress != null)
                        runnableProgress.run();

                    ShowDialog.Alert("No encontrado!", "Producto [" + reference + "] no encontrado.", true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unlike the request-building catch, this one runs the progress callback before
            // showing the dialog.
            if (runnableProgress != null)
                runnableProgress.run();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void GetWithStock(String companyCode, String criteria, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            // The user is read before the host check. If it is null, reading UserId below throws,
            // and the outer catch shows the dialog without running either callback.
            User user = User.readUser();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", companyCode);
            params.put("Criteria", criteria);
            params.put("UserId", String.valueOf(user.UserId));
            JSONObject jsonObject = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/product/getwithstock";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        // This shares validateGetResponse with Get, with criteria in the reference
                        // slot, so the not-found alert shows the search text.
                        validateGetResponse(response, runnable, runnableProgress,criteria);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el producto.", true);
                        if (runnableProgress != null)
                            runnableProgress.run();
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
}
