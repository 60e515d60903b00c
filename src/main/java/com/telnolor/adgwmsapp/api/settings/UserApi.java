/*
 * Logs a user in and, on success, replaces the stored user, companies, warehouses, cost centers,
 * setting, permissions, carriers and drivers with those returned. Login posts the credentials as
 * JSON to the stored host's login endpoint and hands the reply to validateGetResponse.
 * validateGetResponse checks the error flag, validates the user id, clears every related table and
 * then writes each section it finds. runnable runs only after that write. runnableProgress reports
 * the other outcomes: a missing host, a failed request, bad credentials, an error reply or an
 * exception while handling the reply.
 */
package com.telnolor.adgwmsapp.api.settings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v3.V3Carrier;
import com.telnolor.adgwmsapp.models.v3.V3Driver;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserApi extends Repository {
    /**
     * Queues the request and returns at once; the outcome arrives later through runnable or
     * runnableProgress.
     */
    public static void Login(String nickname, String password, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host;
            BaseVolley baseVolley;
            JSONObject parameters;
            String url;

            host = Host.read();
            // Without a stored host there is nowhere to send the request, so only runnableProgress
            // runs and no dialog is shown.
            if (host == null) {
                if(runnableProgress != null) {
                    runnableProgress.run();
                }
                return;
            }

            baseVolley = new BaseVolley();

            // Add parameters
            Map<String, String> params = new HashMap<>();
            // The two credentials go into a map that becomes the JSON body of the POST, with the
            // keys Nickname and Password.
            params.put("Nickname", nickname);
            params.put("Password", password);
            parameters = new JSONObject(params);

            // Create URL
            url = "http://" + host.local_host + "/ADG-WMS-API/login";

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> validateGetResponse(
                            response,
                            runnable,
                            runnableProgress
                    ),
                    error -> {
                        // A failure shows the shared Volley error message, then runnableProgress
                        // runs so the caller learns the login ended without success.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el usuario.", true);

                        if(runnableProgress != null) {
                            runnableProgress.run();
                        }
                    }) {

                // Declares a JSON body. Building the map should not fail, but any exception is
                // rethrown as AuthFailureError, the checked type that getHeaders may throw.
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
            // An exception while building or queuing the request only shows a dialog. Neither
            // callback runs, so the caller gets no completion signal.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Handles the login reply in three steps: the server error flag, then the nested
     * ReturnedObject.User checks, then a separate check at the end that catches replies with no
     * user at all.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            // A reply without an Error key counts as success. When the flag is true,
            // runnableProgress runs before the dialog, which shows the server's Message if there
            // is one.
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
                // Each level is checked with has and isNull before it is read, because
                // getJSONObject throws on a missing or null value. A failed check here only skips
                // this block and leaves the final check below to report it.
                if(response.has("ReturnedObject")) {
                    if(!response.isNull("ReturnedObject")) {
                        if(response.getJSONObject("ReturnedObject").has("User")) {
                            if(!response.getJSONObject("ReturnedObject").isNull("User")) {
                                JSONObject jsonObject = response.getJSONObject("ReturnedObject");
                                // The user id is read as a double and must be above zero. A
                                // missing id or a value of 0, as in {"UserId":0}, takes the
                                // invalid-credentials branch below and leaves stored data
                                // untouched.
                                JSONObject jsonObjectUser = jsonObject.getJSONObject("User");

                                // Validate user
                                if (jsonObjectUser.has("UserId") && jsonObjectUser.getDouble("UserId") > 0) {
                                    // Delete all models
                                    User.deleteAll();
                                    // The user table and these seven are all cleared before
                                    // anything is written. A section that is missing or null in
                                    // the reply therefore leaves its table empty instead of
                                    // keeping rows from an earlier login. If a later write throws,
                                    // the tables cleared or written so far stay that way and the
                                    // catch reports the exception.
                                    Company.deleteAll();
                                    Warehouse.deleteAll();
                                    CostCenter.deleteAll();
                                    Setting.deleteAll();
                                    V2Permissions.deleteAll();
                                    V3Carrier.deleteAll();
                                    V3Driver.deleteAll();

                                    // Create Gson
                                    Gson gson = new GsonBuilder()
                                            .excludeFieldsWithoutExposeAnnotation()
                                            .create();

                                    // Write user data
                                    User.writeUser(gson.fromJson(jsonObjectUser.toString(),
                                            User.class));

                                    // The Gson built above reads only fields marked @Expose, so
                                    // extra keys are ignored and unexposed fields keep their
                                    // defaults. Each section is written only if its key exists and
                                    // is not null. List sections use a TypeToken because a class
                                    // literal cannot carry the ArrayList element type.
                                    if(jsonObject.has("Companies")) {
                                        if(!jsonObject.isNull("Companies")) {
                                            Company.writeCompanies((ArrayList<Company>) gson.fromJson(
                                                    jsonObject.getJSONArray("Companies").toString(),
                                                    new TypeToken<ArrayList<Company>>() {
                                                    }.getType()));
                                        }
                                    }

                                    if(jsonObject.has("Warehouses")) {
                                        if(!jsonObject.isNull("Warehouses")) {
                                            Warehouse.writeWarehouses((ArrayList<Warehouse>) gson.fromJson(
                                                    jsonObject.getJSONArray("Warehouses").toString(),
                                                    new TypeToken<ArrayList<Warehouse>>() {
                                                    }.getType()));
                                        }
                                    }

                                    if(jsonObject.has("CostCenters")) {
                                        if(!jsonObject.isNull("CostCenters")) {
                                            CostCenter.writeCostCenters((ArrayList<CostCenter>) gson.fromJson(
                                                    jsonObject.getJSONArray("CostCenters").toString(),
                                                    new TypeToken<ArrayList<CostCenter>>() {
                                                    }.getType()));
                                        }
                                    }

                                    // Setting and Permissions are single objects, unlike the array
                                    // sections around them, so they are read with getJSONObject
                                    // and a plain class.
                                    if(jsonObject.has("Setting")) {
                                        if(!jsonObject.isNull("Setting")) {
                                            Setting.write(gson.fromJson(
                                                    jsonObject.getJSONObject("Setting").toString(),
                                                    Setting.class));
                                        }
                                    }

                                    if(jsonObject.has("Permissions")) {
                                        if(!jsonObject.isNull("Permissions")) {
                                            V2Permissions.write(gson.fromJson(
                                                    jsonObject.getJSONObject("Permissions").toString(),
                                                    V2Permissions.class));
                                        }
                                    }

                                    if(jsonObject.has("Carriers")) {
                                        if(!jsonObject.isNull("Carriers")) {
                                            V3Carrier.write((ArrayList<V3Carrier>) gson.fromJson(
                                                    jsonObject.getJSONArray("Carriers").toString(),
                                                    new TypeToken<ArrayList<V3Carrier>>() {
                                                    }.getType()));
                                        }
                                    }

                                    if(jsonObject.has("Drivers")) {
                                        if(!jsonObject.isNull("Drivers")) {
                                            V3Driver.write((ArrayList<V3Driver>) gson.fromJson(
                                                    jsonObject.getJSONArray("Drivers").toString(),
                                                    new TypeToken<ArrayList<V3Driver>>() {
                                                    }.getType()));
                                        }
                                    }

                                    // Callback
                                    if(runnable != null) {
                                        // runnable runs only after every section present in the
                                        // reply has been passed to its write method.
                                        runnable.run();
                                    }
                                }  else {
                                    // Reached when User exists but its UserId is missing or not
                                    // above zero. A wrong-credentials alert is shown instead of
                                    // the generic error, and nothing stored is changed.
                                    if(runnableProgress != null) {
                                        runnableProgress.run();
                                    }

                                    ShowDialog.Alert("Datos inválidos!",
                                            "Usuario y/o contraseña incorrectos.",
                                            true);
                                }
                            }
                        }
                    }
                }

                // Runs after the block above on every non-error reply. isNull is true for an
                // absent key as well as for a JSON null. A reply lacking ReturnedObject, or one
                // whose ReturnedObject has no User, therefore ends here with the generic error.
                // For example, {"Error":false,"ReturnedObject":null} skips the block above and
                // lands here.
                if (response.isNull("ReturnedObject")
                        || response.getJSONObject("ReturnedObject").isNull("User")) {
                    if(runnableProgress != null) {
                        runnableProgress.run();
                    }

                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
            }
        } catch (Exception ex) {
            // Any JSON or storage exception ends the attempt: runnableProgress runs, then the
            // exception message is shown.
            ex.printStackTrace();
            if(runnableProgress != null) {
                runnableProgress.run();
            }
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
