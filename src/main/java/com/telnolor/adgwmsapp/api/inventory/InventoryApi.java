/*
 * Fetches and creates inventory headers on the WMS server over Volley, mirroring fetched results
 * into the local Inventory store. Each public method reads the saved Host, builds a URL under
 * /ADG-WMS-API/inventory, queues a JSON request and hands the reply to a matching validate method,
 * which picks one of the two caller-supplied Runnables. Both fetch paths delete all local
 * Inventory rows before writing the new list, so after a successful fetch the store holds only
 * what that reply returned. Errors flagged by the server, reported by Volley or thrown while
 * parsing all end in an error dialog.
 */
package com.telnolor.adgwmsapp.api.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Inventory;
import com.telnolor.adgwmsapp.models.NewInventory;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InventoryApi extends Repository {

    //region Get All
    public static void GetAll(String company, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventory/" + company;
            // Empty body; the company travels only in the path.
            JSONObject parameters = new JSONObject();

            // Volley calls the response and error lambdas later, on delivery, so this method
            // returns before either callback has run.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, parameters,
                    response -> {
                        validateGetAllResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        // Transport or HTTP failures show a dialog through VolleyErrorMsg and only
                        // then run the invalid callback.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los inventarios.", true);
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
            ) {
                // Each request sends only a JSON Content-Type header; no other headers are added
                // here.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Content-Type", "application/json");
                        return parameters;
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
     * A reply counts as a failure only when it carries Error set to true; a reply with no Error
     * key goes down the success path.
     */
    private static void validateGetAllResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        try {
            //Error handling.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (actionOnInvalid != null) actionOnInvalid.run();
            } else {
                //Success behavior.
                Inventory.deleteAll();

                // The local rows were already cleared, so a reply whose ReturnedObjectList is
                // empty or missing leaves the Inventory store empty yet still runs the valid
                // callback.
                if (response.has("ReturnedObjectList")
                        && response.getJSONArray("ReturnedObjectList").length() > 0)
                    Inventory.write(response.getJSONArray("ReturnedObjectList"));

                if (actionOnValid != null) actionOnValid.run();
            }

        } catch (Exception ex) {
            // A parse failure, such as a ReturnedObjectList that is not an array, can land here
            // after deleteAll has already run, and no callback runs from this handler.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region Insert
    public static void Insert(NewInventory newInventory, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        // Posts a new inventory header, following the same host check, queueing and error flow as
        // GetAll.
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            Gson gson = new Gson();
            // Gson writes the fields of NewInventory into a JSON string, which is reparsed into a
            // JSONObject because JsonObjectRequest takes its body in that form.
            String json = gson.toJson(newInventory);
            JSONObject parameters = new JSONObject(json);
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventory";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> {
                        validateInsertResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al insertar el inventario.", true);
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Content-Type", "application/json");
                        return parameters;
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
     * Success needs a non-null ReturnedObject whose InventoryCode is a non-empty string; a reply
     * with ReturnedObject {"InventoryCode":""} runs the invalid callback. Nothing is written to
     * the local store on either outcome.
     */
    private static void validateInsertResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        try {
            //Error handling.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (actionOnInvalid != null) actionOnInvalid.run();
            } else {
                //Success behavior.
                if (response.has("ReturnedObject")
                        && !response.isNull("ReturnedObject")) {
                    JSONObject returnedObject = response.getJSONObject("ReturnedObject");

                    if (returnedObject.has("InventoryCode")) {
                        if (!returnedObject.getString("InventoryCode").isEmpty()) {
                            if (actionOnValid != null) actionOnValid.run();
                        } else {
                            if (actionOnInvalid != null) actionOnInvalid.run();
                        }
                    } else {
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
                } else {
                    if (actionOnInvalid != null) actionOnInvalid.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion

    //region Get
    public static void GetByCode(String company, String warehouse, String inventory,
                                 final Runnable actionOnValid, final Runnable actionOnInvalid) {
        // Requests one inventory, with company, warehouse and inventory code placed in the path in
        // that order.
        try {
            Host host = Host.read();
            if (host == null) return;

            BaseVolley baseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/inventory/" + company + "/" + warehouse + "/" + inventory;
            JSONObject parameters = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, parameters,
                    response -> {
                        validateGetByCodeResponse(response, actionOnValid, actionOnInvalid);
                    },
                    error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el inventario.", true);
                        if (actionOnInvalid != null) actionOnInvalid.run();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Content-Type", "application/json");
                        return parameters;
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
     * Handles the reply just like validateGetAllResponse, so fetching a single inventory replaces
     * every locally stored Inventory row with the returned list.
     */
    private static void validateGetByCodeResponse(JSONObject response, final Runnable actionOnValid, final Runnable actionOnInvalid) {
        try {
            //Error handling.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (actionOnInvalid != null) actionOnInvalid.run();
            } else {
                //Success behavior.
                Inventory.deleteAll();

                if (response.has("ReturnedObjectList")
                        && response.getJSONArray("ReturnedObjectList").length() > 0)
                    Inventory.write(response.getJSONArray("ReturnedObjectList"));

                if (actionOnValid != null) actionOnValid.run();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    //endregion
}
