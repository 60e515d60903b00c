/*
 * Sends transfer-dispatch requests to the WMS API at the host given by Host.read(), queues them
 * through BaseVolley, and passes each JSON reply to a private validate method that updates local
 * storage and picks a callback. GetHeaders replaces the stored V2TransferDispatch list. Get
 * empties the dispatch table and six related tables, then stores one dispatch. Insert posts a
 * dispatch and branches on the reply's Error and Modified flags. In every method, runnable marks
 * success and runnableProgress marks an error or failure. When Host.read() returns null, nothing
 * is sent and no callback runs.
 */
package com.telnolor.adgwmsapp.api.v2.transfer_dispatch;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2TransferDispatchApi extends Repository {

    /**
     * The callbacks run later, from the Volley response or error listener. This method returns as
     * soon as the request is queued, so callers learn the outcome only through runnable or
     * runnableProgress.
     */
    public static void GetHeaders(String companyCode, String costCenterCode, String destinationWarehouseCode,
                                  int userId, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host != null) {
                BaseVolley baseVolley = new BaseVolley();
                // The path segments are appended as given, without encoding. For example, company
                // "01", cost center "CC", warehouse "W2" and user 7 give a path ending in
                // /headers/01/CC/W2/7.
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatch/headers/" +
                        companyCode + "/" + costCenterCode + "/" + destinationWarehouseCode + "/" + userId;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), response -> {
                    validateGetResponse(response, runnable, runnableProgress);
                }, volleyError -> {
                    // Volley calls this on a network or HTTP failure. After the error message,
                    // runnableProgress runs so the caller can stop waiting; runnable is never run
                    // on this path.
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar los despachos.", true);
                    if (runnableProgress != null)
                        runnableProgress.run();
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
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * If the reply's Error flag is true, this shows the reply's Message, or a generic text when
     * there is none, and runs runnableProgress. Otherwise it may refresh the stored headers and
     * then runs runnable.
     */
    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if (runnableProgress != null)
                    runnableProgress.run();
            } else {
                // Only a present ReturnedObjectList replaces the local table; if the key is
                // absent, the stored headers stay as they were, and runnable still runs. An empty
                // array deletes every stored header and writes none.
                if (response.has("ReturnedObjectList")) {
                    V2TransferDispatch.deleteAll();
                    // Only fields marked @Expose are mapped. Insert uses the same Gson setup to
                    // build its request body.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    ArrayList<V2TransferDispatch> transferDispatches = gson.fromJson(
                            response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2TransferDispatch>>() {
                            }.getType());
                    V2TransferDispatch.write(transferDispatches);
                }

                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void Get(String companyCode, int transferDispatchId, Runnable runnable, Runnable runnableProgress) {
        try {
            Host host = Host.read();
            if (host != null) {
                BaseVolley baseVolley = new BaseVolley();
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatch/" + companyCode + "/" + transferDispatchId;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), response -> {
                    validateGetByIdResponse(response, runnable, runnableProgress);
                }, volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar los despachos.", true);
                    if (runnableProgress != null)
                        runnableProgress.run();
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
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * On success with a ReturnedObject, this empties the dispatch table and the six detail,
     * transit, stock, lot-stock and serial tables, then writes the returned header through
     * V2TransferDispatch.write. Rows left over from a previously loaded dispatch are therefore
     * removed before the new one is stored.
     */
    private static void validateGetByIdResponse(JSONObject response, Runnable runnable, Runnable runnableProgress) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if (runnableProgress != null)
                    runnableProgress.run();
            } else {
                if (response.has("ReturnedObject")) {
                    V2TransferDispatch.deleteAll();
                    V2TransferDispatchDetail.deleteAll();
                    V2LocationTransitDetail.deleteAll();
                    V2LocationTransitLotDetail.deleteAll();
                    V2LocationStock.deleteAll();
                    V2LocationLotStock.deleteAll();
                    V2TransferDispatchDetailSerial.deleteAll();
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    V2TransferDispatch transfersDispatch = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2TransferDispatch.class);
                    V2TransferDispatch.write(transfersDispatch);
                }

                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void Insert(V2TransferDispatch transferDispatch, Runnable runnable, Runnable runnableProgress, Runnable runnableModified) {
        try {
            Host host = Host.read();
            if (host != null) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String strJsonObject = gson.toJson(transferDispatch);
                // JsonObjectRequest takes a JSONObject body, so the Gson string is parsed again. A
                // JSONException from that parse goes to the catch below, and no request is queued.
                JSONObject jsonObject = new JSONObject(strJsonObject);
                BaseVolley baseVolley = new BaseVolley();
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatch/insert";
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                        response -> validateInsertResponse(response, runnable, runnableProgress, runnableModified), volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al insertar el despacho.", true);
                    if (runnableProgress != null)
                        runnableProgress.run();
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
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * The handler decides as follows. If Error is true, runnableProgress runs first; then, if
     * Modified is true, runnableModified runs, otherwise a non-empty Message is shown, and a
     * missing or empty Message shows nothing. If Error is absent or false, runnable runs. A null
     * response runs only runnableProgress.
     */
    private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, Runnable runnableModified) {
        try {
            if (response != null) {
                if (response.has("Error") && response.getBoolean("Error")) {
                    if (runnableProgress != null)
                        runnableProgress.run();

                    if (response.has("Modified") && response.getBoolean("Modified")) {
                        if (runnableModified != null)
                            runnableModified.run();
                    } else if (response.has("Message") && !response.getString("Message").isEmpty())
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    if (runnable != null)
                        runnable.run();
                }
            } else {
                if (runnableProgress != null)
                    runnableProgress.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
