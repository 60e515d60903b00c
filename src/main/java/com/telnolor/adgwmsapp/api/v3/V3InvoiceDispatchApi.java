/*
 * Fetches one invoice for dispatch from the WMS web service into local storage, and posts a new
 * dispatch back to it. Each public method reads the configured host, builds a JSON Volley request
 * and hands it to BaseVolley, and the matching private validate method then handles the reply. The
 * server reports failure with an Error flag in the body, which is shown in an error dialog.
 * Success is signalled only by running the caller's Runnable. The progress dialog inherited from
 * Repository is hidden on failed replies and request errors, and left alone on success.
 */
package com.telnolor.adgwmsapp.api.v3;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V3InvoiceDispatchApi extends Repository {

    /**
     * Requests the dispatch for one user and invoice; for example userId 5 and invoiceId 12 give
     * .../v3/invoicedispatch/5/12. With no host configured it hides the progress dialog and
     * returns, so the Runnable never runs. The ids travel in the path, and an empty JSONObject is
     * passed as the body argument.
     */
    public static void Get(int userId, int invoiceId, Runnable runnable) {

        try {

            final Host host = Host.read();

            if (host == null) {
                hideProgressDialog();
                return;
            }

            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/v3/invoicedispatch/" + userId + "/" + invoiceId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    response -> V3InvoiceDispatchApi.validateGetResponse(response, runnable),
                    volleyError -> {
                        // Network and HTTP failures arrive here instead of validateGetResponse, so
                        // the Runnable is not run.
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar la factura para despacho.", true);
                        hideProgressDialog();
                    }) {
                // Sends only a JSON Content-Type header with the request.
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
            // Catches failures in reading the host or building and queueing the request, and shows
            // the exception message.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * An Error flag set to true wins over any payload: the server's Message, or a generic text, is
     * shown and the Runnable is skipped. Otherwise the Runnable runs whether or not a
     * ReturnedObject came back; when it is absent, the local tables are left untouched.
     */
    private static void validateGetResponse(JSONObject response, final Runnable runnable) {

        try {

            if (response.has("Error") && response.getBoolean("Error")) {

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                hideProgressDialog();

            } else {

                if (response.has("ReturnedObject")) {

                    // Both local tables are cleared before parsing, so old dispatch data does not
                    // mix with the fetched invoice. If parsing or writing then throws, for example
                    // because ReturnedObject is JSON null, the catch runs with the tables already
                    // empty and the Runnable is skipped.
                    V3InvoiceDispatch.deleteAll();
                    V3InvoiceDispatchDetail.deleteAll();

                    // Only fields marked with @Expose are read from the JSON; other fields keep
                    // their defaults.
                    final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    final V3InvoiceDispatch invoiceDispatch = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V3InvoiceDispatch.class);
                    V3InvoiceDispatch.write(invoiceDispatch);

                }

                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            hideProgressDialog();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Posts the dispatch as JSON to .../v3/invoicedispatch/insert. With no host configured it
     * returns without a dialog and without running the Runnable.
     */
    public static void Insert(V3InvoiceDispatch invoiceDispatch, final Runnable runnable) {

        try {

            final Host host = Host.read();

            if (host == null) {
                return;
            }

            // Serializes only @Expose fields, then parses the text into a JSONObject, the body
            // type JsonObjectRequest takes.
            final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final String json = gson.toJson(invoiceDispatch);
            final JSONObject parameters = new JSONObject(json);

            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/v3/invoicedispatch/insert";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> V3InvoiceDispatchApi.validateInsertResponse(response, runnable),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al insertar el despacho.", true);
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
     * A null body only hides the progress dialog. For an Error flag, MessageTitle and Message are
     * used when present and non-empty, and generic texts replace them otherwise; for example Error
     * true with Message "" shows "Error desconocido.". Any other reply runs the Runnable and
     * leaves the progress dialog open.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable) {

        try {

            if (response != null) {

                if (response.has("Error") && response.getBoolean("Error")) {

                    hideProgressDialog();

                    String messageTitle = response.has("MessageTitle") && !response.getString("MessageTitle").isEmpty()
                            ? response.getString("MessageTitle") : "Error inesperado!";

                    String message = response.has("Message") && !response.getString("Message").isEmpty()
                            ? response.getString("Message") : "Error desconocido.";

                    ShowDialog.Error(messageTitle, message);

                } else if (runnable != null) {
                    runnable.run();
                }
            } else {
                hideProgressDialog();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            hideProgressDialog();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
