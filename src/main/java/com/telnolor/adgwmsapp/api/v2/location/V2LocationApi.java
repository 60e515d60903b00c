/*
 * Fetches warehouse locations from the WMS HTTP API, saves them locally through V2Location.upsert,
 * then signals the caller by running either the success or the failure Runnable. Each public
 * method reads the stored Host, builds a GET URL from the given codes and queues a
 * JsonObjectRequest on a BaseVolley. A private validator paired with each method reads the reply,
 * and transport errors go to VolleyErrorMsg and the failure callback. Every validator checks the
 * Error flag before the payload and keeps a notified flag so a callback that throws does not set
 * off the failure callback too. Results arrive asynchronously, so callers must act inside the
 * callbacks, not after the call returns.
 */
package com.telnolor.adgwmsapp.api.v2.location;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields: each call builds its own request and callbacks, so
 * calls share no state in this class.
 */
public class V2LocationApi extends Repository {

    /**
     * Fetches one location; on success it is upserted before runnable runs, so the callback can
     * read it locally. An exception before the request is queued reaches the catch below, which
     * runs neither callback.
     */
    public static void Get(String companyCode, String warehouseCode, String locationCode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            // With no stored host the method reports failure through runnableNegative and returns.
            if (host == null) { if (runnableNegative != null) { runnableNegative.run(); } return; }
            BaseVolley baseVolley = new BaseVolley();
            // Codes go into the path as they are, with no URL encoding; e.g. C1, W2 and A-01 give
            // .../ADG-WMS-API/v2/location/C1/W2/A-01.
            String urlString = "http://" + host.local_host + "/ADG-WMS-API/v2/location/" + companyCode + "/" + warehouseCode + "/" + locationCode;
            // A GET with an empty JSONObject body; the reply goes to validateGetResponse and
            // transport failures go to the error lambda.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    urlString,
                    new JSONObject(),
                    response -> validateGetResponse(response, runnable, runnableNegative, locationCode),
                    volleyError -> {
                        // Shows the transport error, then runs the failure callback so the caller
                        // is not left waiting.
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ubicaciones.", true);
                        if (runnableNegative != null) { runnableNegative.run(); }
                    }
            ) {
                // Only Content-Type is set; any exception is rethrown as AuthFailureError because
                // that is the only checked exception this Volley override may declare.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e){
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };
            // Queues the request and returns at once; both callbacks run later, when the response
            // or error arrives.
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Four outcomes: a true Error flag shows Message or a generic text, then fails; a
     * ReturnedObject with LocationId above 0 is upserted, then succeeds; a ReturnedObject whose
     * LocationId is missing or 0 or less gets a not-found alert and fails; a missing or JSON-null
     * ReturnedObject fails with no dialog. For example
     * {"Error":false,"ReturnedObject":{"LocationId":0}} takes the not-found path.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableNegative, String locationCode) {
        // Set just before each callback, so an exception thrown by the callback itself does not
        // also run runnableNegative from the catch; an exception from parsing or
        // V2Location.upsert, which come earlier, still does.
        boolean notified = false;
        try {
            // getBoolean throws if Error is present but is neither a boolean nor a true/false
            // string; the catch then runs the failure callback.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                // Error
                notified = true;
                if (runnableNegative != null) { runnableNegative.run(); }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                JSONObject jsonObject = response.getJSONObject("ReturnedObject");
                // getInt throws for a non-numeric LocationId, which also ends in the catch with
                // runnableNegative.
                if (jsonObject.has("LocationId") && jsonObject.getInt("LocationId") > 0) {
                    V2Location.upsert(response.getJSONObject("ReturnedObject"));
                    notified = true;
                    if (runnable != null) { runnable.run(); }
                } else {
                    ShowDialog.Alert("No encontrada!", "Ubicación [" + locationCode + "] no encontrada en el almacén de destino", true);
                    notified = true;
                    if (runnableNegative != null) { runnableNegative.run(); }
                }
            } else {
                // With no payload and no error flag, failure is signalled without any dialog.
                notified = true;
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (!notified && runnableNegative != null) { runnableNegative.run(); }
        }
    }

    /**
     * Fetches every receptionist location for the warehouse. Without a stored host it returns
     * without running either callback, unlike Get.
     */
    public static void GetAllReceptionist(String companyCode, String warehouseCode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) { return; }
            BaseVolley baseVolley = new BaseVolley();
            // E.g. C1 and W2 give .../v2/location/receptionist/C1/W2; GetReceptionist adds the
            // location code as a third segment.
            String urlString = "http://" + host.local_host + "/ADG-WMS-API/v2/location/receptionist/" + companyCode + "/" + warehouseCode;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    urlString,
                    new JSONObject(),
                    response -> validateGetAllReceptionistResponse(response, runnable, runnableNegative),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ubicaciones.", true);
                        if (runnableNegative != null) { runnableNegative.run(); }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e){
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
     * Success needs ReturnedObjectList to be a non-empty array, and the whole array goes to
     * V2Location.upsert. An empty or missing list runs runnableNegative first and then shows the
     * alert. A non-array value makes getJSONArray throw, and the catch runs the failure callback.
     */
    private static void validateGetAllReceptionistResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                // Error
                notified = true;
                if (runnableNegative != null) { runnableNegative.run(); }
            } else if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                V2Location.upsert(response.getJSONArray("ReturnedObjectList"));
                notified = true;
                if (runnable != null) { runnable.run(); }
            } else {
                notified = true;
                if (runnableNegative != null) { runnableNegative.run(); }
                ShowDialog.Alert("Ninguna ubicación!", "No se encontraron ubicaciones receptoras.", true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (!notified && runnableNegative != null) { runnableNegative.run(); }
        }
    }
    /**
     * Same request shape as GetAllReceptionist plus a location code, and it also returns silently
     * without a host. The reply is read as ReturnedObjectList, not ReturnedObject as in Get, so a
     * match is stored through the array form of upsert.
     */
    public static void GetReceptionist(String companyCode, String warehouseCode, String locationCode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host == null) { return; }
            BaseVolley baseVolley = new BaseVolley();
            String urlString = "http://" + host.local_host + "/ADG-WMS-API/v2/location/receptionist/" + companyCode + "/" + warehouseCode + "/" + locationCode;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    urlString,
                    new JSONObject(),
                    response -> validateGetReceptionistResponse(response, runnable, runnableNegative, locationCode),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar las ubicaciones.", true);
                        if (runnableNegative != null) { runnableNegative.run(); }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e){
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
     * Follows the same rules as validateGetAllReceptionistResponse; only the not-found alert
     * differs, naming locationCode.
     */
    private static void validateGetReceptionistResponse(JSONObject response, Runnable runnable, Runnable runnableNegative, String locationCode) {
        boolean notified = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }
                // Error
                notified = true;
                if (runnableNegative != null) { runnableNegative.run(); }
            } else if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                V2Location.upsert(response.getJSONArray("ReturnedObjectList"));
                notified = true;
                if (runnable != null) { runnable.run(); }
            } else {
                notified = true;
                if (runnableNegative != null) { runnableNegative.run(); }
                ShowDialog.Alert("Ninguna ubicación!", "No se encontró ubicación receptora de código [" + locationCode + "].", true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (!notified && runnableNegative != null) { runnableNegative.run(); }
        }
    }
}
