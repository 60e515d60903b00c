/*
 * Downloads Unit records from the server, either every record or those for one product, and
 * replaces the local Unit table with them. Both Get overloads build a URL from the stored host,
 * queue a JSON GET on a new BaseVolley and pass the reply to validateGetResponse. That method
 * clears and rewrites the table only when the server returns a non-empty list. runnable signals
 * that new records were stored. runnableNegative covers a missing host, a failed request, an error
 * reply, an empty or missing list, and handler exceptions.
 */
package com.telnolor.adgwmsapp.api.unit;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnitApi extends Repository {
    /**
     * Fetches every unit. When no host is stored, nothing is sent and only runnableNegative runs.
     */
    public static void Get(Runnable runnable, Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            if(host == null) {
                if(runnableNegative != null) {
                    runnableNegative.run();
                }
                return;
            }

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host + "/ADG-WMS-API/unit/get";

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> validateGetResponse(response, runnable, runnableNegative),
                    error -> {
                        // A Volley failure shows the shared error message and runs
                        // runnableNegative. Stored units are untouched because nothing has been
                        // deleted yet.
                        VolleyErrorMsg.onErrorResponse(error,
                                "Error al obtener las unidades.",
                                true);

                        if(runnableNegative != null) {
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
            // An exception while building or queuing the request only shows a dialog, and neither
            // callback runs.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Fetches the units of one product, keyed by its company code and reference. The reference is
     * percent-encoded so that a space or slash stays inside one path segment: "A 1/2" becomes
     * "A%201%2F2". CompanyCode is appended as is. A null product throws while the URL is built and
     * ends in the catch with a dialog and no callback.
     */
    public static void Get(Product product, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host;
            BaseVolley baseVolley;
            String url;

            host = Host.read();
            if(host == null) {
                if(runnableNegative != null) {
                    runnableNegative.run();
                }
                return;
            }

            // Create BaseVolley
            baseVolley = new BaseVolley();

            // Create URL
            url = "http://" + host.local_host +
                    "/ADG-WMS-API/unit/get/" +
                    product.CompanyCode + "/" +
                    Uri.encode(product.Reference);

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> validateGetResponse(response, runnable, runnableNegative),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error,
                                "Error al obtener las unidades.",
                                true);

                        if(runnableNegative != null) {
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
     * The third parameter is named runnableProgress here, but both Get overloads pass
     * runnableNegative into it.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            // An Error flag of true runs the failure callback first, then shows the server's
            // Message, or a generic text when there is none.
            if (response.has("Error") && response.getBoolean("Error")) {
                if(runnableProgress != null) {
                    runnableProgress.run();
                }

                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                }  else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
            } else {
                // A missing key and a JSON null both lead straight to the failure callback without
                // touching stored units.
                if(response.has("ReturnedObjectList") && !response.isNull("ReturnedObjectList")) {
                    // Only a non-empty list replaces the table: the old rows are deleted and the
                    // raw JSONArray is handed to Unit.write. An empty list, as in
                    // {"Error":false,"ReturnedObjectList":[]}, keeps the previous units and counts
                    // as a failure.
                    JSONArray jsonArray = response.getJSONArray("ReturnedObjectList");

                    // Write list to database
                    if(jsonArray.length() > 0) {
                        // Delete all previous records
                        Unit.deleteAll();

                        // Save received new records
                        Unit.write(jsonArray);

                        // Callback
                        if (runnable != null) {
                            runnable.run();
                        }
                    } else {
                        if (runnableProgress != null) {
                            runnableProgress.run();
                        }
                    }
                } else {
                    if (runnableProgress != null) {
                        runnableProgress.run();
                    }
                }
            }
        } catch (Exception ex) {
            // The dialog is shown before the failure callback runs. An exception from runnable
            // itself also lands here and runs runnableProgress after it. If Unit.write throws
            // after deleteAll, the table is left empty.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (runnableProgress != null) {
                runnableProgress.run();
            }
        }
    }
}
