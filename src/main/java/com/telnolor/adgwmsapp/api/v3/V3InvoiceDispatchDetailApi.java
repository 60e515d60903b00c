/*
 * Searches the dispatch details of an invoice on the WMS service and exposes the matches through
 * the static detailsSearched list. Search resets that list and posts the given detail as the
 * search filter. validateSearchResponse fills the list from the local store only when the server
 * returns lines with pending quantity, and runs the caller's Runnable only then, so the list is
 * filled by the time it runs. Server flags, empty results and zero pending quantity each end in a
 * dialog and hide the progress dialog.
 */
package com.telnolor.adgwmsapp.api.v3;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V3InvoiceDispatchDetailApi extends Repository {

    /**
     * Results of the last Search. It is replaced with a new empty list at the start of every call,
     * so it stays empty until a successful reply arrives, and also when no host is configured.
     */
    public static ArrayList<V3InvoiceDispatchDetail> detailsSearched;

    public static void Search(V3InvoiceDispatchDetail invoiceDispatchDetail, final Runnable runnable) {

        try {

            detailsSearched = new ArrayList<>();

            final Host host = Host.read();

            if (host == null) {
                return;
            }

            final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final String json = gson.toJson(invoiceDispatchDetail);
            final JSONObject parameters = new JSONObject(json);

            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/v3/invoicedispatchdetail/search";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> V3InvoiceDispatchDetailApi.validateSearchResponse(response, runnable),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al buscar el producto.", true);
                        hideProgressDialog();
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
            baseVolley.addToQueue(jsonObjectRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Error and Warning both stop the search. When both are true Error decides and an error dialog
     * is shown; a Warning alone gives an alert. Title and text fall back to generic texts when
     * they are missing or empty.
     */
    private static void validateSearchResponse(final JSONObject response, final Runnable runnable) {

        try {

            if ((response.has("Error") && response.getBoolean("Error"))
                    || (response.has("Warning") && response.getBoolean("Warning"))) {

                String messageTitle = response.has("MessageTitle") && !response.getString("MessageTitle").isEmpty()
                        ? response.getString("MessageTitle") : "Error inesperado!";

                String message = response.has("Message") && !response.getString("Message").isEmpty()
                        ? response.getString("Message") : "Ha ocurrido un error inesperado.";

                if (response.has("Error") && response.getBoolean("Error")) {
                    ShowDialog.Error(messageTitle, message);
                } else if (response.has("Warning") && response.getBoolean("Warning")) {
                    ShowDialog.Alert(messageTitle, message, true);
                }

                hideProgressDialog();

            } else if (response.has("ReturnedObjectList") && !response.isNull("ReturnedObjectList")) {

                final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                // The TypeToken keeps the generic element type, so Gson builds
                // V3InvoiceDispatchDetail objects instead of maps.
                final ArrayList<V3InvoiceDispatchDetail> details = gson.fromJson(response.getJSONArray("ReturnedObjectList").toString(),
                        new TypeToken<ArrayList<V3InvoiceDispatchDetail>>() {
                        }.getType());

                if (details != null) {

                    if (details.isEmpty()) {
                        hideProgressDialog();
                        ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                    } else {

                        // Sums PendingQuantity over all returned lines. For example, lines with 3
                        // and 0 give 3 and continue, while 0 and 0, or 2 and -2, give 0 and report
                        // the product as unavailable.
                        double quantity = 0;

                        for (V3InvoiceDispatchDetail detail : details) {
                            quantity = quantity + detail.PendingQuantity;
                        }

                        if (quantity <= 0) {
                            hideProgressDialog();
                            ShowDialog.Alert("No disponible!", "Producto no disponible.", true);
                        } else {
                            for (V3InvoiceDispatchDetail detail : details) {
                                // Each match is replaced by the locally stored record with the
                                // same CompanyCode, InvoiceId and DetailId, so detailsSearched
                                // holds local objects rather than the parsed server copies.
                                detailsSearched.add(V3InvoiceDispatchDetail.read(detail.CompanyCode, detail.InvoiceId, detail.DetailId));
                            }

                            if (runnable != null) {
                                runnable.run();
                            }

                        }

                    }

                }

            } else {
                hideProgressDialog();
                ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            hideProgressDialog();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

}
