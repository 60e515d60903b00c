/*
 * Wraps the location endpoints of the WMS web API: lookup by name, listing per company and
 * warehouse, creation, deletion and renaming. Each public method reads the saved host, builds an
 * http URL under /ADG-WMS-API/location, queues a Volley JsonObjectRequest with a JSON content-type
 * header, and hands the parsed reply to its own private validate method. Those validate methods
 * read the server's Error/Message envelope and then run either the success runnable or the
 * negative runnable. The two lookups also replace the locally stored Location records. The public
 * methods return nothing, so callers learn the outcome only through the runnables and the dialogs
 * shown.
 */
package com.telnolor.adgwmsapp.api.location;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocationApi extends Repository {



    // region GetLocationByName

    public static void Get(String companyCode, String warehouseCode, String locationName, Runnable runnable, Runnable runnableNegative) {
        // Looks up one location by name. The outer catch covers only building and queuing the
        // request, because the listeners run later, when Volley delivers the reply, outside this
        // try.
        try {
            Host host = Host.read();

            // Without a saved host the method returns at once and neither runnable runs, so a
            // caller waiting on a callback gets none.
            if (host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            // Path segments are appended in the order company, warehouse, name, each separated by
            // a slash.
            String url = "http://" + host.local_host + "/ADG-WMS-API/location/" + companyCode + "/" + warehouseCode
                    + "/" + locationName;

            // An empty JSON object is passed as the body, because the lookup carries its
            // parameters only in the path.
            JSONObject jsonObject = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                    response -> {
                        validateGetResponse(response, runnable, runnableNegative, locationName);
                    }, error -> {
                // A transport or HTTP failure shows the shared Volley error message and then runs
                // the negative runnable, which is the same callback a server-side rejection
                // produces.
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar las ubicaciones.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
            }) {
                // Overrides Volley's header hook to send a JSON content type. Any exception is
                // rethrown as AuthFailureError because that is the only checked exception this
                // override may declare.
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

            // From here on, every outcome reaches the caller only through the listeners above.
            baseVolley.addToQueue(jsonObjectRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Handles three cases. If Error is true, it shows the server Message, or a generic text, and
     * then runs the negative runnable. If ReturnedObject is non-null and has a positive
     * LocationId, the location is stored. Anything else runs the negative runnable with no dialog.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableNegative, String locationName) {
        try {
            // has() is checked first, so a reply without Error falls through to the data checks
            // instead of throwing.
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("ReturnedObject") && !response.isNull("ReturnedObject")){
                JSONObject jsonObject = response.getJSONObject("ReturnedObject");

                // A positive LocationId means the location exists. For LocationId 7 the record is
                // stored and runnable runs. For 0 or a missing id, the caller gets the not-found
                // alert naming the searched locationName.
                if(jsonObject.has("LocationId") && jsonObject.getInt("LocationId") > 0) {
                    // All stored locations are cleared before writing, so the local store holds
                    // only what write stores from this reply, and code run by runnable sees that
                    // as the current location.
                    Location.deleteAll();
                    Location.write(response.getJSONObject("ReturnedObject"));

                    if(runnable != null)
                        runnable.run();
                } else {
                    ShowDialog.Alert("No encontrada!", "Ubicación [" + locationName + "] no encontrada", true);

                    if(runnableNegative != null)
                        runnableNegative.run();
                }
            } else if(runnableNegative != null)
                runnableNegative.run();
        } catch (Exception ex) {
            // A parse failure lands here, for example an Error value that is not a boolean. It
            // shows a dialog but runs neither runnable.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region GetAllLocations

    public static void GetAll(String companyCode, String warehouseCode, Runnable runnable, Runnable runnableNegative) {
        // Fetches every location of one company and warehouse. The request is built like Get but
        // without the name segment.
        try {
            Host host = Host.read();

            if (host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/location/" + companyCode + "/" + warehouseCode;

            JSONObject jsonObject = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                    response -> {
                        validateGetAllResponse(response, runnable, runnableNegative);
                    }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar las ubicaciones.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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
     * Only a non-empty ReturnedObjectList replaces the local Location store. An empty or missing
     * list runs the negative runnable without a dialog and leaves the stored locations as they
     * were.
     */
    private static void validateGetAllResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0){
                // The previous records are dropped before the list is written, so older entries do
                // not mix with the newly fetched ones.
                Location.deleteAll();
                Location.write(response.getJSONArray("ReturnedObjectList"));

                if(runnable != null)
                    runnable.run();
            } else if(runnableNegative != null)
                runnableNegative.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region InsertLocation

    public static void Insert(Location location, Runnable runnable, Runnable runnableNegative) {
        // Creates a location. Only the Name field of the given Location is sent in the POST body,
        // so other fields on the object are ignored.
        try {
            Host host = Host.read();

            if (host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("Name", location.Name);

            // Building the JSONObject from the map gives a body with a single Name key.
            JSONObject jsonParams = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/location";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                    response -> {
                        validateInsertResponse(response, runnable, runnableNegative);
                    }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al insertar la ubicación.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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
     * Success depends only on a positive LocationId in ReturnedObject. Unlike the lookups, nothing
     * is written to local storage. A zero or missing id runs the negative runnable with no dialog.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("ReturnedObject") && !response.isNull("ReturnedObject")){
                JSONObject jsonObject = response.getJSONObject("ReturnedObject");
                if (jsonObject.has("LocationId") && jsonObject.getInt("LocationId") > 0) {
                    if(runnable != null)
                        runnable.run();
                } else {
                    if(runnableNegative != null)
                        runnableNegative.run();
                }
            } else if(runnableNegative != null)
                runnableNegative.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region DeleteLocation

    public static void Delete(Location location, Runnable runnable, Runnable runnableNegative) {
        // Deletes by id. Only the LocationId of the given location is used, as the last path
        // segment.
        try {
            Host host = Host.read();

            if (host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            String url = "http://" + host.local_host + "/ADG-WMS-API/location/" + location.LocationId;

            JSONObject jsonObject = new JSONObject();

            // The reply is still parsed as a JSON object, so the server must answer with one for
            // the success listener to run. Otherwise Volley routes the failure to the error
            // listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, jsonObject,
                    response -> {
                        validateDeleteResponse(response, runnable, runnableNegative);
                    }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al eliminar la ubicación.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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
     * Counts as success only when AffectedRows is present, not null and above zero. For example,
     * AffectedRows 1 runs runnable, while 0 or a missing field runs the negative runnable without
     * a dialog.
     */
    private static void validateDeleteResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("AffectedRows") && !response.isNull("AffectedRows")
                    && response.getInt("AffectedRows") > 0) {
                if(runnable != null)
                    runnable.run();
            } else if(runnableNegative != null) {
                runnableNegative.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion



    // region UpdateLocation

    public static void Update(Location location, Runnable runnable, Runnable runnableNegative) {
        // Renames a location with a PUT to the id path. The body holds only Name, so no other
        // field of the location is sent.
        try {
            Host host = Host.read();

            if (host == null)
                return;

            BaseVolley baseVolley = new BaseVolley();

            Map<String, String> params = new HashMap<>();
            params.put("Name", location.Name);

            JSONObject jsonParams = new JSONObject(params);

            String url = "http://" + host.local_host + "/ADG-WMS-API/location/" + location.LocationId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonParams,
                    response -> {
                        validateUpdateResponse(response, runnable, runnableNegative);
                    }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al actualizar la ubicación.", true);
                if (runnableNegative != null)
                    runnableNegative.run();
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
     * Uses the same AffectedRows rule as delete. The local Location store is not updated by this
     * reply, so stored data keeps the old name until it is fetched again.
     */
    private static void validateUpdateResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if(response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if(runnableNegative != null)
                    runnableNegative.run();

            } else if(response.has("AffectedRows") && !response.isNull("AffectedRows")
                    && response.getInt("AffectedRows") > 0) {
                if(runnable != null)
                    runnable.run();
            } else if(runnableNegative != null) {
                runnableNegative.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    // endregion
}
