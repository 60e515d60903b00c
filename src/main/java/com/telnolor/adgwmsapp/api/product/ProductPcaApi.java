/*
 * Sends a ProductWarehouse's Depth, Face, Height and Display values for one company, reference and
 * warehouse to the WMS API as a single upsert, tagged with the stored user's id. Upsert builds the
 * JSON body, queues a POST through BaseVolley, and passes the reply to validateUpsertResponse. The
 * validator runs runnable on success; when the server flags Error, it runs runnableNegative and
 * then shows an error dialog. Local ProductWarehouse rows are not changed here, so stored values
 * reflect the upsert only after they are read again from the server.
 */
package com.telnolor.adgwmsapp.api.product;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.ProductWarehouse;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductPcaApi extends Repository {

    public static void Upsert(ProductWarehouse productWarehouse, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            User user = User.readUser();
            // A null host ends the call with no request and no callback. A null user is not
            // checked: the UserId read below throws into the catch, which shows the dialog without
            // running runnableNegative.
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", productWarehouse.CompanyCode);
            params.put("Reference", productWarehouse.Reference);
            params.put("WarehouseCode", productWarehouse.WarehouseCode);
            params.put("UserId", String.valueOf(user.UserId));
            // All four values are sent as their String.valueOf text, so the server receives JSON
            // strings rather than numbers.
            params.put("Depth", String.valueOf(productWarehouse.Depth));
            params.put("Face", String.valueOf(productWarehouse.Face));
            params.put("Height", String.valueOf(productWarehouse.Height));
            params.put("Display", String.valueOf(productWarehouse.Display));

            JSONObject jsonObject = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/pca/upsert";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        validateUpsertResponse(response, runnable, runnableNegative);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el PCA.", true);
                        // On a network or HTTP failure, runnableNegative runs after the error is
                        // reported, the same callback an Error reply triggers.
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

    private static void validateUpsertResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            // Only an Error key that is present and true counts as failure; a reply without the
            // key runs runnable.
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
            // An exception while reading the reply shows the dialog but runs neither callback.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
