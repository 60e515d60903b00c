/*
 * Sends insert, update and delete requests for a serial detail record to the WMS REST API and maps
 * each JSON reply to a success callback (runnable) or a failure callback (runnableNegative).
 * Public methods read the stored Host, build the URL, queue a Volley JsonObjectRequest and return;
 * the private validate methods run when the reply comes back. Insert stores the server's returned
 * record through V2InventoryDetailSerial.write, while update and delete accept a reply only when
 * AffectedRows is positive. Each validate method keeps a local notified flag so that at most one
 * callback runs per reply, even when an exception is raised.
 */
package com.telnolor.adgwmsapp.api.v2.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2InventoryDetailSerialApi extends Repository{
    //REST API CALLS
    public static void Insert(V2InventoryDetailSerial inventoryDetailSerial, Runnable runnable, Runnable runnableNegative) {
        // Only fields with Gson's Expose annotation reach the POST body, and the method returns
        // before any reply arrives. A null record makes JSONObject reject Gson's "null" output,
        // which ends in the error dialog with no callback.
        try {
            // READ HOST
            Host host = Host.read();

            // With no stored host the method returns at once: no request is sent, no dialog is
            // shown and neither callback runs.
            if (host == null) return;

            // REQUEST WITH BASE VOLLEY
            BaseVolley baseVolley = new BaseVolley();

            // CONVERT THE OBJECT TO JSON
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(inventoryDetailSerial);
            // JsonObjectRequest takes an org.json JSONObject, so Gson's string is parsed again
            // here.
            JSONObject parameters = new JSONObject(json);

            // CREATE THE URL
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetailserial/insert";

            // CALL THE API
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> validateInsertResponse(response, runnable, runnableNegative),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al insertar el serial.", true);
                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
                    }) {
                // Overrides Volley's headers with a map holding only Content-Type.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception ex) {
                        throw new AuthFailureError("Error while retrieving headers", ex);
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
     * Error true wins over any ReturnedObject. Otherwise a non-null ReturnedObject is success, and
     * any other reply, such as {}, is a failure with no dialog.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        // Set just before a callback is invoked, so the catch block can tell whether a callback
        // was already reached. An exception thrown from inside a callback therefore does not
        // trigger a second one.
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    // Messages with the code P0001 appear as a dismissable alert titled for an
                    // excess quantity; other messages appear as an error dialog.
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    } else {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                // Reads the reply with the same Expose-only Gson setup used for the request.
                V2InventoryDetailSerial inventoryDetailSerial = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryDetailSerial.class);

                // The returned record is stored before the success callback, so the callback can
                // rely on the local copy.
                if (inventoryDetailSerial != null) {
                    V2InventoryDetailSerial.write(inventoryDetailSerial);
                }
                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            // Reached with notified still false only when parsing, a dialog or the local write
            // failed before a branch chose a callback. One example is an Error value that is not a
            // boolean. The caller then still gets its failure callback.
            if (!notified && runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }

    /**
     * Sends a PUT to a URL ending with DetailSerialId; for example, 7 gives
     * .../inventorydetailserial/update/7. The body holds the Expose-annotated fields, and a
     * missing host ends the call silently, as in Insert.
     */
    public static void Update(V2InventoryDetailSerial inventoryDetailSerial, Runnable runnable, Runnable runnableNegative) {
        try {
            // READ HOST
            Host host = Host.read();

            if (host == null) return;

            // REQUEST WITH BASE VOLLEY
            BaseVolley baseVolley = new BaseVolley();

            // CONVERT THE OBJECT TO JSON
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(inventoryDetailSerial);
            JSONObject parameters = new JSONObject(json);

            // CREATE THE URL
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetailserial/update/" + inventoryDetailSerial.DetailSerialId;

            // CALL THE API
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parameters,
                    response -> validateUpdateResponse(response, runnable, runnableNegative),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el serial.", true);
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
                    } catch (Exception ex) {
                        throw new AuthFailureError("Error while retrieving headers", ex);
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
     * Success needs AffectedRows present, non-null and above zero; {"AffectedRows": 0} reaches the
     * failure callback without a dialog. Error handling, including the P0001 alert, matches
     * validateInsertResponse.
     */
    private static void validateUpdateResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    } else {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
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
     * Sends an empty JSON body and identifies the record only by DetailSerialId in the URL. A null
     * record fails on that field access and ends in the error dialog with no callback, and a
     * missing host returns silently.
     */
    public static void Delete(V2InventoryDetailSerial inventoryDetailSerial, Runnable runnable, Runnable runnableNegative) {
        try {
            // READ HOST
            Host host = Host.read();

            if (host == null) return;

            // REQUEST WITH BASE VOLLEY
            BaseVolley baseVolley = new BaseVolley();

            // CREATE THE URL
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetailserial/delete/" + inventoryDetailSerial.DetailSerialId;

            // CALL THE API
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, new JSONObject(),
                    response -> validateDeleteResponse(response, runnable, runnableNegative),
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al eliminar el serial.", true);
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
                    } catch (Exception ex) {
                        throw new AuthFailureError("Error while retrieving headers", ex);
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
     * Every server message is shown here as an error dialog, with no special case for P0001. The
     * notified flag works as in validateInsertResponse.
     */
    private static void validateDeleteResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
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
            } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
                notified = true;
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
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
}
