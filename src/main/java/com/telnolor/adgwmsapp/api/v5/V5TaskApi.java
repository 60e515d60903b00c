/*
 * Wraps the warehouse server's v5 task endpoints as static calls. Each call builds a JSON body or
 * URL path, queues a Volley request, and maps the server's reply (an Error flag, a Message, and a
 * ReturnedObject or ReturnedObjectList) to a callback. Every URL is plain http to the local_host
 * of the Host returned by Host.read(). The older operations report through two Runnables, r on
 * success and rProgress on failure, and leave parsed results in the public static fields for r to
 * read. The truck-loading, auto-confirm, stock and internal-transfer calls instead pass results or
 * messages to small callback interfaces.
 */
package com.telnolor.adgwmsapp.api.v5;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v5.ActiveTaskSummary;
import com.telnolor.adgwmsapp.models.v5.LocationProductStock;
import com.telnolor.adgwmsapp.models.v5.TruckLoadInitResponse;
import com.telnolor.adgwmsapp.models.v5.TruckLoadScanResult;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayProduct;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.models.v5.V5TaskSettings;
import com.telnolor.adgwmsapp.models.v5.ValidateRampForLoadingResponse;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers never create an instance. Results live in the static fields,
 * and each call of the same method overwrites them. Repository provides getActivity(), which is
 * the screen the task-lock dialog is shown on.
 */
public class V5TaskApi extends Repository {
    /**
     * Written by GetAssignedTasks. Once any response or network error for that call arrives, the
     * list is non-null: an error, a missing list or a failed parse all leave an empty list.
     */
    public static List<V5TaskHeader> assignedTasks;
    /**
     * Filled only by a successful GetDetails. After a failure the previous task's details stay
     * here, so read it only inside that call's success Runnable.
     */
    public static List<V5TaskDetail> taskDetails;
    /**
     * Header of the task that Create made last. It is written only on success, so after a failed
     * Create it still holds the earlier task.
     */
    public static V5TaskHeader createdTaskHeader;
    /**
     * Detail the server matched for the last product that ValidateProduct accepted. It is
     * unchanged when validation fails.
     */
    public static V5TaskDetail validatedDetail;
    /**
     * Result of the last GetActiveTask. Every response path sets it, using an empty
     * ActiveTaskSummary when nothing usable arrives, and it is the same object passed to
     * onSuccess.
     */
    public static ActiveTaskSummary activeTaskSummary;
    /**
     * Settings from GetTaskSettings. Every path of that call assigns it, including a missing host
     * and a failure before queuing, with a default-constructed V5TaskSettings as the fallback.
     */
    public static V5TaskSettings taskSettings;
    /**
     * Location resolved by ScanLocation. It is replaced only on success and otherwise keeps the
     * previous scan.
     */
    public static V5PutAwayLocation scannedLocation;
    /**
     * Product resolved by ScanProduct. The same rule applies: it is replaced only when the lookup
     * succeeds and a ReturnedObject was present.
     */
    public static V5PutAwayProduct scannedProduct;

    /**
     * Creates a task and all its lines in one POST, then stores the returned header before running
     * r. Android's JSONObject.put removes the key when the value is null, so a null code argument
     * is left out of the body instead of being sent as null. A null items list throws in the loop
     * below and ends in the outer catch before anything is queued.
     */
    public static void Create(String taskType, int createdByUserId, int assignedUserId, String companyCode, String originWarehouseCode, String destinationWarehouseCode, String costCenterCode, List<V5TaskDetail> items, Runnable r, Runnable rProgress) {
        try {
            // Without a stored host no URL can be built. The call ends synchronously, before
            // returning, and reports through rProgress only.
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }

            // The header fields are sent under these exact key names, with user ids as JSON
            // numbers.
            JSONObject body = new JSONObject();
            body.put("TaskType", taskType);
            body.put("CompanyCode", companyCode);
            body.put("OriginWarehouseCode", originWarehouseCode);
            body.put("DestinationWarehouseCode", destinationWarehouseCode);
            body.put("CreatedByUserId", createdByUserId);
            body.put("AssignedUserId", assignedUserId);
            body.put("CostCenterCode", costCenterCode);

            // Each line maps three fields. OriginLocationExpectedId is sent under the key
            // OriginLocationId. An empty items list still sends an empty Details array, so the key
            // is always present.
            JSONArray details = new JSONArray();
            for (V5TaskDetail item : items) {
                JSONObject detail = new JSONObject();
                detail.put("ProductReference", item.ProductReference);
                detail.put("ExpectedQuantity", item.ExpectedQuantity);
                detail.put("OriginLocationId", item.OriginLocationExpectedId);
                details.put(detail);
            }
            body.put("Details", details);

            // The path is fixed, and only the host part comes from stored configuration.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/create";

            // Volley calls this listener later with the parsed reply, so Create has already
            // returned by the time createdTaskHeader is written.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body, res -> {
                try {
                    // optBoolean with a default of false means a reply with no Error key counts as
                    // success. Only an explicit true, or a null reply, takes the failure branch.
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // getJSONObject throws when ReturnedObject is missing or null. The catch
                        // below then runs rProgress, so r runs only after the header was parsed
                        // and stored.
                        createdTaskHeader = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), V5TaskHeader.class);
                        if (r != null) r.run();
                    } else {
                        // An empty or absent Message shows no dialog, which leaves rProgress as
                        // the only signal of the failure.
                        String m = res != null ? res.optString("Message", "") : "";
                        if(!m.isEmpty()) ShowDialog.Error("Error al crear tarea!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                // Transport and HTTP failures go to VolleyErrorMsg with this fallback text and the
                // true flag. rProgress then runs, as on every other failure path.
                VolleyErrorMsg.onErrorResponse(error, "Error al crear tarea.", true);
                if (rProgress != null) rProgress.run();
            }) {
                // Replaces the request's header map with a new map holding only the JSON content
                // type. The same override is repeated on every request in this class.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // No retry policy is set for this POST here, unlike the list and settings calls that
            // set explicit timeouts.
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            // Catches failures while the body or request is being built, before anything is
            // queued, and shows the exception message in a dialog.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Lists the tasks assigned to one user. The three values go into the path unencoded: company
     * 01, warehouse BOD1 and user 7 give .../assigned/01/BOD1/7.
     */
    public static void GetAssignedTasks(String companyCode, String warehouseCode, int userId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/assigned/" + companyCode + "/" + warehouseCode + "/" + userId;

            // A GET with a null body, so Volley sends no request content.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic element type at
                        // runtime, so Gson builds V5TaskHeader objects instead of generic maps.
                        Type listType = new TypeToken<ArrayList<V5TaskHeader>>() {}.getType();
                        // A missing or JSON-null list is treated as a valid empty result, not an
                        // error, so r still runs with an empty list.
                        if (res.has("ReturnedObjectList") && !res.isNull("ReturnedObjectList")) {
                            assignedTasks = gson.fromJson(res.getJSONArray("ReturnedObjectList").toString(), listType);
                        } else {
                            assignedTasks = new ArrayList<>();
                        }
                        // Keeps the non-null rule for the field before r reads it.
                        if (assignedTasks == null) assignedTasks = new ArrayList<>();
                        if (r != null) r.run();
                    } else {
                        // A server-reported failure clears the list before rProgress runs. A
                        // screen reading it afterwards therefore never shows tasks from an earlier
                        // call.
                        assignedTasks = new ArrayList<>();
                        String m = res != null ? res.optString("Message", "") : "";
                        if(!m.isEmpty()) ShowDialog.Error("Error!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse failure also leaves an empty list rather than a partial one.
                    assignedTasks = new ArrayList<>();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                // Network errors reset the list too, and the user-facing message comes from
                // VolleyErrorMsg.
                assignedTasks = new ArrayList<>();
                VolleyErrorMsg.onErrorResponse(error, "Error al listar tareas.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Allows a 15000 ms first attempt and one retry. Volley adds the timeout times the 1.0
            // multiplier on retry, so the second attempt waits 30000 ms and an unresponsive server
            // takes about 45 s to reach the error listener.
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            // This catch runs rProgress before showing the dialog, so the caller gets its failure
            // continuation even when nothing was queued.
            if (rProgress != null) rProgress.run();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Asks whether the user already has an active task, optionally ignoring one task id, and
     * answers through ActiveTaskCallback instead of Runnables. No path in this method shows a
     * dialog, so all feedback is up to the callback.
     */
    public static void GetActiveTask(int userId, Integer excludeTaskId, ActiveTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                // A missing host goes straight to onError, which carries no detail about the
                // cause.
                if (callback != null) callback.onError();
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/active-task/" + userId;
            // A null or non-positive id adds no query. userId 12 with excludeTaskId 40 gives
            // .../active-task/12?excludeTaskId=40, while 0 or null gives .../active-task/12.
            if (excludeTaskId != null && excludeTaskId > 0) {
                url += "?excludeTaskId=" + excludeTaskId;
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // An absent or JSON-null ReturnedObject becomes an empty summary, so
                        // onSuccess never receives null.
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            Gson gson = new Gson();
                            activeTaskSummary = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), ActiveTaskSummary.class);
                        } else {
                            activeTaskSummary = new ActiveTaskSummary();
                        }
                        if (callback != null) callback.onSuccess(activeTaskSummary);
                    } else {
                        // Server-reported errors reset the field before onError, so after a
                        // failure it never holds the summary of an earlier call.
                        activeTaskSummary = new ActiveTaskSummary();
                        if (callback != null) callback.onError();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    activeTaskSummary = new ActiveTaskSummary();
                    if (callback != null) callback.onError();
                }
            }, error -> {
                // Network errors are not passed to VolleyErrorMsg here. The callback alone decides
                // what the user sees.
                activeTaskSummary = new ActiveTaskSummary();
                if (callback != null) callback.onError();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 10000 ms first attempt and a 20000 ms retry, about 30 s before onError when
            // the server stays silent.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Build failures before queuing also end in onError, with no dialog.
            if (callback != null) callback.onError();
        }
    }

    /**
     * Loads the warehouse task settings, and stores any global settings that come with them
     * locally. Every path assigns taskSettings. Each failure path runs rProgress when it is given,
     * otherwise r, so a caller that passes only r still continues with default settings.
     */
    public static void GetTaskSettings(String companyCode, String warehouseCode, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                // With no host, defaults are used and the call finishes synchronously, before this
                // method returns.
                taskSettings = new V5TaskSettings(); // fallback defaults
                // rProgress takes precedence. r runs in its place only when rProgress is null, and
                // the two never both run.
                if (rProgress != null) rProgress.run();
                else if (r != null) r.run();
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task-panel/settings/" + companyCode + "/" + warehouseCode;
            // Logs the full URL under the tag that every log line in this method uses.
            Log.d("V5TaskApi", "GetTaskSettings consultando: " + url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    // The same lenient check as elsewhere applies: a reply without an Error key is
                    // a success.
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            JSONObject returnedObj = res.getJSONObject("ReturnedObject");
                            // Two reply shapes are accepted. The settings are either nested under
                            // WarehouseSettings, or the ReturnedObject itself carries the settings
                            // fields.
                            if (returnedObj.has("WarehouseSettings") && !returnedObj.isNull("WarehouseSettings")) {
                                taskSettings = gson.fromJson(returnedObj.getJSONObject("WarehouseSettings").toString(), V5TaskSettings.class);
                            } else {
                                // Gson skips JSON keys that have no matching field, so the
                                // GlobalSettings key and other siblings do not break this parse.
                                taskSettings = gson.fromJson(returnedObj.toString(), V5TaskSettings.class);
                            }

                            // Sincronizar GlobalSettings en el Setting local (SQLite)
                            if (returnedObj.has("GlobalSettings") && !returnedObj.isNull("GlobalSettings")) {
                                // The global sync has its own try block. A bad payload or storage
                                // failure is only logged and does not undo the warehouse settings
                                // already parsed, and r still runs.
                                try {
                                    // Gson maps the GlobalSettings object onto the local Setting
                                    // model by field name.
                                    Setting newGlobalSetting = gson.fromJson(returnedObj.getJSONObject("GlobalSettings").toString(), Setting.class);
                                    if (newGlobalSetting != null) {
                                        // Setting.read() returning non-null decides between
                                        // updating the stored setting and writing it for the first
                                        // time.
                                        if (Setting.read() != null) {
                                            Setting.update(newGlobalSetting);
                                        } else {
                                            Setting.write(newGlobalSetting);
                                        }
                                        // Logs one synced field so the result of the sync can be
                                        // checked from the log.
                                        Log.d("V5TaskApi", "GlobalSettings sincronizadas en SQLite. SetQuantityOnClick=" + newGlobalSetting.SetQuantityOnClick);
                                    }
                                } catch (Exception exSetting) {
                                    // Failures here are logged at error level only. No Runnable
                                    // choice changes because of them.
                                    Log.e("V5TaskApi", "Error actualizando Setting en SQLite", exSetting);
                                }
                            }
                        } else {
                            // A success without ReturnedObject yields default settings and still
                            // runs r, and the local Setting store is left unchanged.
                            taskSettings = new V5TaskSettings();
                        }
                        // The null check keeps this log line from throwing. A logged false may
                        // come from the server value or from the default.
                        Log.d("V5TaskApi", "GetTaskSettings éxito. RequireTaskAssignment=" + (taskSettings != null && taskSettings.RequireTaskAssignment));
                        if (r != null) r.run();
                    } else {
                        // With a null reply the text logged is the unknown-error fallback. The
                        // message is only logged, and this method shows no dialog on any path.
                        String m = res != null ? res.optString("Message", "") : "Error desconocido";
                        Log.w("V5TaskApi", "GetTaskSettings respuesta con error del servidor: " + m);
                        // Defaults replace any earlier settings, so a failed refresh does not keep
                        // values from an earlier warehouse.
                        taskSettings = new V5TaskSettings();
                        if (rProgress != null) rProgress.run();
                        else if (r != null) r.run();
                    }
                } catch (Exception ex) {
                    // A parse failure of any part except the global sync lands here, with defaults
                    // and the usual continuation choice.
                    Log.e("V5TaskApi", "Error parseando GetTaskSettings", ex);
                    taskSettings = new V5TaskSettings();
                    if (rProgress != null) rProgress.run();
                    else if (r != null) r.run();
                }
            }, error -> {
                // The null guard keeps logging from throwing. The error's message is logged and
                // defaults are applied as on the other failure paths.
                Log.e("V5TaskApi", "Error de red en GetTaskSettings: " + (error != null ? error.getMessage() : "null"));
                taskSettings = new V5TaskSettings();
                if (rProgress != null) rProgress.run();
                else if (r != null) r.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Same budget as GetAssignedTasks: 15 s, then a single 30 s retry.
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            Log.e("V5TaskApi", "Excepción inesperada en GetTaskSettings", ex);
            // Even a failure before queuing leaves defaults in place and lets the caller continue.
            taskSettings = new V5TaskSettings();
            if (rProgress != null) rProgress.run();
            else if (r != null) r.run();
        }
    }

    /**
     * Fetches the detail lines of one task into taskDetails, then runs r.
     */
    public static void GetDetails(int taskId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;
            // taskId goes into the path as its decimal text, e.g. 55 gives .../task/details/55.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/details/" + taskId;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<V5TaskDetail>>() {}.getType();
                        // getJSONArray throws when ReturnedObjectList is missing or null, so that
                        // case is handled as a failure through the catch and rProgress.
                        // GetAssignedTasks treats the same case as an empty list.
                        taskDetails = gson.fromJson(res.getJSONArray("ReturnedObjectList").toString(), listType);
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // Only a non-empty server message opens a dialog. A silent failure just
                        // runs rProgress.
                        if(!m.isEmpty()) ShowDialog.Error("Error!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al obtener detalles de tarea.", true);
                // Network failures are reported through VolleyErrorMsg before rProgress, with the
                // detail-specific fallback text.
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Shortest overload. It fills the step type with PLACEMENT and forwards to the overload below.
     */
    public static void ProcessDetail(int itemDetailId, int taskId, String productRef, double quantityToProcess, int realOriginLocationId, int realDestinationLocationId, String lotCode, String serialNumber, String companyCode, String warehouseCode, String userAlias, int userId, Runnable r, Runnable rProgress) {
        ProcessDetail(itemDetailId, taskId, productRef, quantityToProcess, realOriginLocationId, realDestinationLocationId, lotCode, serialNumber,
                "PLACEMENT", companyCode, warehouseCode, userAlias, userId, r, rProgress);
    }

    /**
     * Forwards with an empty expiry date. Note that the full overload takes expiryDate between
     * lotCode and serialNumber, so argument order matters when calling it directly.
     */
    public static void ProcessDetail(int itemDetailId, int taskId, String productRef, double quantityToProcess, int realOriginLocationId, int realDestinationLocationId, String lotCode, String serialNumber, String stepType, String companyCode, String warehouseCode, String userAlias, int userId, Runnable r, Runnable rProgress) {
        ProcessDetail(itemDetailId, taskId, productRef, quantityToProcess, realOriginLocationId, realDestinationLocationId, lotCode, "", serialNumber, stepType, companyCode, warehouseCode, userAlias, userId, r, rProgress);
    }

    /**
     * Reports a quantity processed on one task detail, with the origin and destination actually
     * used. validateResponse then chooses between r, rProgress and the task-lock dialog. Null text
     * fields are sent as empty strings, so the server always receives every key.
     */
    public static void ProcessDetail(int itemDetailId, int taskId, String productRef, double quantityToProcess, int realOriginLocationId, int realDestinationLocationId, String lotCode, String expiryDate, String serialNumber, String stepType, String companyCode, String warehouseCode, String userAlias, int userId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }

            JSONObject body = new JSONObject();
            // Id is the detail id and TaskHeaderId is the task it belongs to. Both are required to
            // address the line.
            body.put("Id", itemDetailId);
            body.put("TaskHeaderId", taskId);
            body.put("ProductReference", productRef);
            // JSONObject.put rejects NaN and infinite doubles. Such a quantity throws here, ends
            // in the outer catch's dialog, and nothing is sent.
            body.put("QuantityToProcess", quantityToProcess);
            body.put("RealOriginLocationId", realOriginLocationId);
            body.put("RealDestinationLocationId", realDestinationLocationId);
            body.put("LotCode", lotCode != null ? lotCode : "");
            // An empty expiry is sent as an empty string, not omitted, which is what the shorter
            // overloads pass.
            body.put("ExpiryDate", expiryDate != null ? expiryDate : "");
            body.put("SerialNumber", serialNumber != null ? serialNumber : "");
            body.put("UserId", userId);
            // A null stepType falls back to PLACEMENT, the same default that the shortest overload
            // passes explicitly.
            body.put("StepType", stepType != null ? stepType : "PLACEMENT");

            // Only the user alias is URL-encoded, using UTF-8 form encoding, so a space becomes +
            // and op 1 is sent as op+1. String.valueOf turns a null alias into the text null
            // instead of throwing.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/detail/process?companyCode=" + companyCode + "&warehouseCode=" + warehouseCode + "&user=" + URLEncoder.encode(String.valueOf(userAlias), "UTF-8");

            // The PUT reply goes straight to validateResponse. Only the Error flag and Message
            // count, and no ReturnedObject is read.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url, body, 
                res -> validateResponse(res, r, rProgress), 
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al procesar ítem.", true);
                    // Transport errors bypass validateResponse, so the task-lock dialog can only
                    // come from a parsed reply.
                    if (rProgress != null) rProgress.run();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Adds one expected line to an existing task. The reply is judged by validateResponse, so the
     * task-lock message opens the lock dialog here too.
     */
    public static void AddDetail(int taskId, String productRef, double expectedQuantity, int originLocationId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }

            JSONObject body = new JSONObject();
            // The body mirrors one element of Create's Details array, plus TaskHeaderId to choose
            // the task.
            body.put("TaskHeaderId", taskId);
            body.put("ProductReference", productRef);
            body.put("ExpectedQuantity", expectedQuantity);
            body.put("OriginLocationId", originLocationId);

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/detail/add";

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body, 
                res -> validateResponse(res, r, rProgress), 
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al añadir ítem.", true);
                    if (rProgress != null) rProgress.run();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Changes only the expected quantity of a detail. The detail is addressed by the id in the
     * body, not in the URL.
     */
    public static void UpdateDetail(int itemDetailId, double expectedQuantity, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }
            JSONObject body = new JSONObject();
            body.put("Id", itemDetailId);
            body.put("ExpectedQuantity", expectedQuantity);
            // Uses PUT like ProcessDetail, and validateResponse decides between r and rProgress.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/detail/update";
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url, body, 
                res -> validateResponse(res, r, rProgress), 
                error -> {
                    VolleyErrorMsg.onErrorResponse(error, "Error al actualizar cantidad.", true);
                    if (rProgress != null) rProgress.run();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Deletes a detail by the id in the path with a bodyless DELETE. JsonObjectRequest still
     * parses the reply as JSON, so an empty reply body becomes a parse error and reaches the error
     * listener.
     */
    public static void DeleteDetail(int itemDetailId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/detail/delete/" + itemDetailId;
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url, null, 
                res -> validateResponse(res, r, rProgress), 
                error -> {
                    // On a transport or parse error the message comes from VolleyErrorMsg, with
                    // the delete-specific fallback.
                    VolleyErrorMsg.onErrorResponse(error, "Error al eliminar ítem.", true);
                    if (rProgress != null) rProgress.run();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Checks that a scanned reference belongs to a task and stores the matching detail in
     * validatedDetail before running r. A task-lock message opens the blocking dialog instead of
     * the plain product error.
     */
    public static void ValidateProduct(int taskId, String productRef, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }
            // The reference is trimmed and Uri-encoded as one path segment. AB 12/3 becomes
            // AB%2012%2F3, so a slash cannot split the path. A null reference gives an empty last
            // segment.
            String encodedRef = Uri.encode(productRef != null ? productRef.trim() : "");
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/validate-product/" + taskId + "/" + encodedRef;
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // A success without ReturnedObject throws here, goes to the catch, and
                        // runs rProgress with no dialog.
                        validatedDetail = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), V5TaskDetail.class);
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // Matching is by plain substring. Only a message containing one of these
                        // two phrases opens the lock dialog, and any other non-empty text gets the
                        // generic product dialog.
                        if (m.contains("No puedes procesar lecturas en esta tarea") || m.contains("activa en curso")) {
                            TaskLockDialogHelper.showInsideTaskBlockedDialog(Repository.getActivity(), m, rProgress);
                        } else if(!m.isEmpty()) {
                            // The dialog title marks the product as invalid and shows the server's
                            // text unchanged.
                            ShowDialog.Error("Producto no válido!", m);
                        }
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                // Network failures use VolleyErrorMsg rather than the lock check, because no
                // server message is parsed on that path.
                VolleyErrorMsg.onErrorResponse(error, "Error al validar producto.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Resolves a scanned location code or id within a company and warehouse into scannedLocation.
     * Only the last path segment is Uri-encoded, and the company and warehouse codes go in as
     * given.
     */
    public static void ScanLocation(String companyCode, String warehouseCode, String locationCodeOrId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/location/" + companyCode + "/" + warehouseCode + "/" + Uri.encode(locationCodeOrId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // ReturnedObject must be present. Otherwise getJSONObject throws and the
                        // catch runs rProgress without a dialog.
                        scannedLocation = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), V5PutAwayLocation.class);
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // The dialog title reports the location as not found, whatever the
                        // server's reason.
                        if(!m.isEmpty()) ShowDialog.Error("Ubicación no encontrada!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al buscar ubicación.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Looks up a product by reference at the origin-product endpoint and keeps the result in
     * scannedProduct.
     */
    public static void ScanProduct(String companyCode, String warehouseCode, String productRef, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;
            // isReceptionOnly=true is always appended. No caller can ask this method for the
            // unrestricted lookup.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/origin/product/" + companyCode + "/" + warehouseCode + "/" + Uri.encode(productRef) + "?isReceptionOnly=true";
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // The same rule applies as for locations: a missing ReturnedObject is a
                        // failure through the catch.
                        scannedProduct = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), V5PutAwayProduct.class);
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        if(!m.isEmpty()) ShowDialog.Error("Producto no encontrado!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al buscar producto.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Shared reply handler for ProcessDetail, AddDetail, UpdateDetail and DeleteDetail. It reads
     * Error strictly with getBoolean rather than optBoolean, and it sends task-lock messages to a
     * dedicated dialog.
     */
    private static void validateResponse(JSONObject res, Runnable r, Runnable rProgress) {
        try {
            if (res != null) {
                // A missing Error key counts as success. getBoolean accepts true or the string
                // true, and any other non-boolean value throws into the catch.
                if (res.has("Error") && res.getBoolean("Error")) {
                    // has() guards the read, so an absent Message becomes an empty string and
                    // shows no dialog.
                    String m = res.has("Message") ? res.getString("Message") : "";
                    // Uses the same two phrases as ValidateProduct, so lock handling matches
                    // across the read and write calls.
                    if (m.contains("No puedes procesar lecturas en esta tarea") || m.contains("activa en curso")) {
                        // rProgress is passed to the dialog helper instead of being run here, and
                        // no generic error dialog is shown for a lock message.
                        TaskLockDialogHelper.showInsideTaskBlockedDialog(Repository.getActivity(), m, rProgress);
                    } else {
                        if (!m.isEmpty()) ShowDialog.Error("Error!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } else {
                    // Success runs r without parsing any payload.
                    if (r != null) r.run();
                }
            } else {
                // A null reply counts as a failure but shows nothing.
                if (rProgress != null) rProgress.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Exceptions while reading the reply are shown as an unexpected error dialog.
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Fire-and-forget POST of a new processed quantity, keyed by document number, task type,
     * product and location. There are no callbacks, and a missing host or a build error leaves no
     * trace beyond a stack trace.
     */
    public static void SyncTaskProgress(String companyCode, String warehouseCode, String docNumber, String taskType, String productReference, double newProcessedQty, int locationId) {
        try {
            Host host = Host.read();
            if (host == null) return;

            // The endpoint takes all of its inputs in the body, not in the path.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/sync-progress";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CompanyCode", companyCode);
            jsonObject.put("WarehouseCode", warehouseCode);
            jsonObject.put("DocNumber", docNumber);
            jsonObject.put("TaskType", taskType);
            jsonObject.put("ProductReference", productReference);
            // The value is sent as a double. A NaN quantity throws while building the body and is
            // only printed, so nothing is sent.
            jsonObject.put("NewProcessedQty", newProcessedQty);
            jsonObject.put("LocationId", locationId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                // Respuesta ignorada.
            }, error -> {
                // Error ignorado.
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Queued without a retry policy set here. The caller never learns whether the sync
            // reached the server.
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the invoice, packing slip and notes for a reception task without completing it. Null
     * texts are sent as empty strings, and a success carries no payload.
     */
    public static void SaveReceptionMetadata(int taskId, String invoiceCode, String packingSlipCode, String notes, int userId, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (rProgress != null) rProgress.run();
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/reception/metadata";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId", taskId);
            jsonObject.put("InvoiceCode", invoiceCode != null ? invoiceCode : "");
            jsonObject.put("PackingSlipCode", packingSlipCode != null ? packingSlipCode : "");
            jsonObject.put("Notes", notes != null ? notes : "");
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    // Success needs no ReturnedObject, so r runs as soon as the Error flag is not
                    // true.
                    if (res != null && !res.optBoolean("Error", false)) {
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        if(!m.isEmpty()) ShowDialog.Error("Error!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al guardar comprobantes de recepción.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            // A failure while building the body runs rProgress with no dialog, unlike most of the
            // other Runnable-based calls.
            ex.printStackTrace();
            if (rProgress != null) rProgress.run();
        }
    }

    /**
     * Closes a reception task into a destination location with one POST. It repeats the invoice,
     * slip and notes fields, and every text field defaults from null to empty.
     */
    public static void CompleteReceptionTask(int taskId, String companyCode, String warehouseCode, String costCenterCode, String invoiceCode, String packingSlipCode, String notes, int destinationLocationId, int userId, String userAlias, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/reception/complete";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId", taskId);
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("WarehouseCode", warehouseCode != null ? warehouseCode : "");
            jsonObject.put("CostCenterCode", costCenterCode != null ? costCenterCode : "");
            jsonObject.put("InvoiceCode", invoiceCode != null ? invoiceCode : "");
            jsonObject.put("PackingSlipCode", packingSlipCode != null ? packingSlipCode : "");
            jsonObject.put("Notes", notes != null ? notes : "");
            // DestinationLocationId is sent as given, including 0, with no filtering here.
            jsonObject.put("DestinationLocationId", destinationLocationId);
            jsonObject.put("UserId", userId);
            // Both UserId and UserAlias are sent, and a null alias becomes empty.
            jsonObject.put("UserAlias", userAlias != null ? userAlias : "");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // The dialog title marks the failure as a reception error, followed by the
                        // server's text.
                        if(!m.isEmpty()) ShowDialog.Error("Error en Recepción!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al completar recepción.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            // This catch both shows the error and runs rProgress, so the caller continues after a
            // build failure.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (rProgress != null) rProgress.run();
        }
    }

    /**
     * Closes the dispatch side of a transfer between two warehouses.
     */
    public static void CompleteTransferDispatchTask(int taskId, String companyCode, String originWarehouseCode, String destinationWarehouseCode, String costCenterCode, String notes, boolean transferToPickingLocation, int pickingLocationId, int userId, String userAlias, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer-dispatch/complete";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId", taskId);
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("OriginWarehouseCode", originWarehouseCode != null ? originWarehouseCode : "");
            jsonObject.put("DestinationWarehouseCode", destinationWarehouseCode != null ? destinationWarehouseCode : "");
            jsonObject.put("CostCenterCode", costCenterCode != null ? costCenterCode : "");
            jsonObject.put("Notes", notes != null ? notes : "");
            // The flag and pickingLocationId are both sent unchanged, so the id is in the body
            // even when the flag is false.
            jsonObject.put("TransferToPickingLocation", transferToPickingLocation);
            jsonObject.put("PickingLocationId", pickingLocationId);
            jsonObject.put("UserId", userId);
            jsonObject.put("UserAlias", userAlias != null ? userAlias : "");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // Only a non-empty server message produces a dialog, with a title specific
                        // to transfer dispatch.
                        if(!m.isEmpty()) ShowDialog.Error("Error en Despacho de Transferencia!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al completar despacho de transferencia.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            // A build failure shows the dialog and then runs rProgress, the same as in the
            // reception completion call.
            if (rProgress != null) rProgress.run();
        }
    }

    /**
     * Closes the receiving side of a transfer into receptionLocationId. It uses the same
     * null-to-empty rule and the same r and rProgress split as the dispatch call.
     */
    public static void CompleteTransferReceptionTask(int taskId, String companyCode, String originWarehouseCode, String destinationWarehouseCode, String costCenterCode, String notes, int receptionLocationId, int userId, String userAlias, Runnable r, Runnable rProgress) {
        try {
            Host host = Host.read();
            if (host == null) return;

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer-reception/complete";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId", taskId);
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("OriginWarehouseCode", originWarehouseCode != null ? originWarehouseCode : "");
            jsonObject.put("DestinationWarehouseCode", destinationWarehouseCode != null ? destinationWarehouseCode : "");
            jsonObject.put("CostCenterCode", costCenterCode != null ? costCenterCode : "");
            jsonObject.put("Notes", notes != null ? notes : "");
            // The reception location is sent as a raw integer id, with no code beside it.
            jsonObject.put("ReceptionLocationId", receptionLocationId);
            jsonObject.put("UserId", userId);
            jsonObject.put("UserAlias", userAlias != null ? userAlias : "");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        if (r != null) r.run();
                    } else {
                        String m = res != null ? res.optString("Message", "") : "";
                        // The failure dialog title is specific to transfer reception.
                        if(!m.isEmpty()) ShowDialog.Error("Error en Recepción de Transferencia!", m);
                        if (rProgress != null) rProgress.run();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (rProgress != null) rProgress.run();
                }
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al completar recepción de transferencia.", true);
                if (rProgress != null) rProgress.run();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (rProgress != null) rProgress.run();
        }
    }

    // ─── CARGUE DE CAMIONES ───────────────────

    public interface ValidateRampCallback {
        /**
         * May receive null when the server reports success without a ReturnedObject.
         */
        void onSuccess(ValidateRampForLoadingResponse response);
        /**
         * Receives the server's Message, a fixed fallback text, or a text built from a parse or
         * transport failure.
         */
        void onError(String message);
    }

    /**
     * Checks a scanned ramp before truck loading and reports through ValidateRampCallback. This
     * method shows no dialog, so the callback handles all user feedback.
     */
    public static void ValidateRampForLoading(String companyCode, String warehouseCode, String rampLocationCode, int userId, ValidateRampCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                // The missing-host case gets its own fixed message instead of a silent return.
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/validate-ramp";
            // Trimming happens once, and the result is reused for both ramp keys below.
            String cleanRampCode = rampLocationCode != null ? rampLocationCode.trim() : "";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("WarehouseCode", warehouseCode != null ? warehouseCode : "");
            // The same cleaned code is sent under two keys, RampBarcodeOrCode and
            // RampLocationCode.
            jsonObject.put("RampBarcodeOrCode", cleanRampCode);
            jsonObject.put("RampLocationCode", cleanRampCode);
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        ValidateRampForLoadingResponse rampResp = null;
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            // A present ReturnedObject is parsed, and an absent one leaves
                            // rampResp null for onSuccess.
                            rampResp = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), ValidateRampForLoadingResponse.class);
                        }
                        if (callback != null) callback.onSuccess(rampResp);
                    } else {
                        // A failed reply uses its Message, or a fixed ramp text when Message is
                        // absent. A null reply uses the generic unknown-error text.
                        String m = (res != null) ? res.optString("Message", "Error al validar la rampa.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Parse failures are prefixed with a fixed text and the exception message, so
                    // they can be told apart from server messages.
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                // Starts from a connection-error text and replaces it with the Message of the HTTP
                // error body when that body parses as JSON. For example, a 400 reply whose JSON
                // carries Message X passes X to onError.
                String errMsg = "Error de conexión con el servidor.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        // The error body is decoded as UTF-8 before JSON parsing.
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        // A body that is not JSON, or that has no Message, is ignored in the empty
                        // catch and keeps the connection text.
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 15000 ms first attempt and a single 30000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Build failures reach onError with an unexpected-error prefix.
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Shared by ClaimRampLoadingWithPlate and InitTruckLoadingByPlate. onSuccess may receive null
     * when no ReturnedObject was sent.
     */
    public interface TruckLoadInitCallback {
        void onSuccess(TruckLoadInitResponse response);
        void onError(String message);
    }

    /**
     * Binds a truck plate to a ramp by location id, together with the waves to load, and returns
     * the loading context as a TruckLoadInitResponse.
     */
    public static void ClaimRampLoadingWithPlate(String companyCode, String warehouseCode, int rampLocationId, String truckPlate, List<Integer> waveIds, int userId, TruckLoadInitCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/claim-with-plate";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("WarehouseCode", warehouseCode != null ? warehouseCode : "");
            jsonObject.put("RampLocationId", rampLocationId);
            // The plate is trimmed and upper-cased, so ' abc 123 ' is sent as 'ABC 123' with the
            // inner space kept. A null plate is sent as an empty string.
            jsonObject.put("TruckPlate", truckPlate != null ? truckPlate.trim().toUpperCase() : "");
            jsonObject.put("UserId", userId);
            // Null and non-positive wave ids are dropped, so [3, null, 0, 7] is sent as [3, 7].
            JSONArray waveIdsArray = new JSONArray();
            if (waveIds != null) {
                for (Integer wid : waveIds) {
                    if (wid != null && wid > 0) {
                        waveIdsArray.put(wid);
                    }
                }
            }
            // The WaveIds key is always present. It is empty when the list is null or every entry
            // was dropped.
            jsonObject.put("WaveIds", waveIdsArray);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        TruckLoadInitResponse initResp = null;
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            initResp = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), TruckLoadInitResponse.class);
                        }
                        // onSuccess receives null when the server omitted ReturnedObject, so
                        // callers must check before use.
                        if (callback != null) callback.onSuccess(initResp);
                    } else {
                        // The fallback text here refers to linking the truck to the ramp, which
                        // sets these failures apart from the init call's.
                        String m = (res != null) ? res.optString("Message", "Error al vincular camión en rampa.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de conexión con el servidor.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 20000 ms first attempt and a 40000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Starts loading from a plate alone, with no ramp and no waves. The plate is normalised
     * exactly as in ClaimRampLoadingWithPlate, so both send the same text for the same input.
     */
    public static void InitTruckLoadingByPlate(String companyCode, String warehouseCode, String truckPlate, int userId, TruckLoadInitCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/init-by-plate";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CompanyCode", companyCode != null ? companyCode : "");
            jsonObject.put("WarehouseCode", warehouseCode != null ? warehouseCode : "");
            jsonObject.put("TruckPlate", truckPlate != null ? truckPlate.trim().toUpperCase() : "");
            // The body has only four keys, so the server must find the waves from the plate.
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        TruckLoadInitResponse initResp = null;
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            initResp = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), TruckLoadInitResponse.class);
                        }
                        // Success handling matches the claim call, including a possible null
                        // response.
                        if (callback != null) callback.onSuccess(initResp);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al iniciar carga a camión.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de conexión con el servidor.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * onSuccess receives null when the scan succeeded without a ReturnedObject.
     */
    public interface TruckLoadScanCallback {
        void onSuccess(TruckLoadScanResult scanResult);
        void onError(String message);
    }

    /**
     * Registers one scanned package or reference against a wave, or against several consolidated
     * waves, and reports the server's TruckLoadScanResult. Optional fields are left out rather
     * than sent as zero.
     */
    public static void ScanTruckLoadItem(int waveId, List<Integer> consolidatedWaveIds, String truckPlate, String barcodeOrRef, double quantity, double baseQuantity, int scannedUnitId, int userId, TruckLoadScanCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/scan";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("WaveId", waveId);
            // The plate is sent as given, without trimming or upper-casing, and only null is
            // replaced by an empty string.
            jsonObject.put("TruckPlate", truckPlate != null ? truckPlate : "");
            // The scanned text is trimmed, so surrounding whitespace from the scanner is not sent.
            jsonObject.put("BarcodeOrReference", barcodeOrRef != null ? barcodeOrRef.trim() : "");
            // A zero or negative quantity is sent as 1.0: 0 gives 1.0, -2 gives 1.0 and 2.5 stays
            // 2.5.
            jsonObject.put("Quantity", quantity > 0 ? quantity : 1.0);
            // BaseQuantity appears only when positive. The short overloads pass 0, so they never
            // send it.
            if (baseQuantity > 0) {
                jsonObject.put("BaseQuantity", baseQuantity);
            }
            // ScannedUnitId follows the same rule: 0 or a negative id leaves the key out.
            if (scannedUnitId > 0) {
                jsonObject.put("ScannedUnitId", scannedUnitId);
            }
            jsonObject.put("UserId", userId);
            // ConsolidatedWaveIds is left out for a null or empty list. A list whose ids are all
            // null or non-positive still sends an empty array, so [0, null] gives [].
            if (consolidatedWaveIds != null && !consolidatedWaveIds.isEmpty()) {
                JSONArray waveArr = new JSONArray();
                for (Integer wid : consolidatedWaveIds) {
                    if (wid != null && wid > 0) {
                        waveArr.put(wid);
                    }
                }
                jsonObject.put("ConsolidatedWaveIds", waveArr);
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        TruckLoadScanResult scanResult = null;
                        if (res.has("ReturnedObject") && !res.isNull("ReturnedObject")) {
                            scanResult = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), TruckLoadScanResult.class);
                        }
                        if (callback != null) callback.onSuccess(scanResult);
                    } else {
                        // The fallback text refers to scanning a package when the server sends no
                        // Message.
                        String m = (res != null) ? res.optString("Message", "Error al escanear bulto.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta de escaneo: " + ex.getMessage());
                }
            }, error -> {
                // Transport failures start from a scan-specific text before the error body is
                // checked for a Message.
                String errMsg = "Error de comunicación al escanear.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 15000 ms first attempt and a single 30000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Overload without a base quantity or scanned unit. It passes 0 for both, so both keys are
     * omitted.
     */
    public static void ScanTruckLoadItem(int waveId, List<Integer> consolidatedWaveIds, String truckPlate, String barcodeOrRef, double quantity, int userId, TruckLoadScanCallback callback) {
        ScanTruckLoadItem(waveId, consolidatedWaveIds, truckPlate, barcodeOrRef, quantity, 0, 0, userId, callback);
    }

    /**
     * Single-wave form. It passes null, so no ConsolidatedWaveIds key is sent.
     */
    public static void ScanTruckLoadItem(int waveId, String truckPlate, String barcodeOrRef, double quantity, int userId, TruckLoadScanCallback callback) {
        ScanTruckLoadItem(waveId, null, truckPlate, barcodeOrRef, quantity, userId, callback);
    }

    /**
     * Both methods receive only a message string. A success carries the server's Message or a
     * fixed text.
     */
    public interface TruckLoadCompleteCallback {
        void onSuccess(String message);
        void onError(String message);
    }

    /**
     * Closes loading for a wave and any consolidated waves, and gives onSuccess the server's
     * Message or a default.
     */
    public static void CompleteTruckLoading(int waveId, List<Integer> consolidatedWaveIds, int userId, TruckLoadCompleteCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/complete";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("WaveId", waveId);
            jsonObject.put("UserId", userId);
            // The consolidated list follows the same rules as in ScanTruckLoadItem: it is left out
            // when null or empty, and invalid ids are filtered.
            if (consolidatedWaveIds != null && !consolidatedWaveIds.isEmpty()) {
                JSONArray waveArr = new JSONArray();
                for (Integer wid : consolidatedWaveIds) {
                    if (wid != null && wid > 0) {
                        waveArr.put(wid);
                    }
                }
                jsonObject.put("ConsolidatedWaveIds", waveArr);
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // On success the server's Message is used when present. Otherwise a fixed
                        // completion text is passed.
                        String m = res.optString("Message", "Carga finalizada con éxito.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        // Failure text follows the usual order: the server's Message, then a fixed
                        // completion error, then the unknown-error text for a null reply.
                        String m = (res != null) ? res.optString("Message", "Error al completar la carga.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al completar carga.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 25000 ms first attempt and a 50000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Single-wave form. It passes null, so no ConsolidatedWaveIds key is sent.
     */
    public static void CompleteTruckLoading(int waveId, int userId, TruckLoadCompleteCallback callback) {
        CompleteTruckLoading(waveId, null, userId, callback);
    }

    // ─── AUTO-CONFIRMACIONES Y STOCK EN UBICACIÓN ────────

    public interface SimpleTaskCallback {
        /**
         * Used by the four auto-confirm calls and by CompleteInternalTransferTask. Both methods
         * receive display text, never a parsed object.
         */
        void onSuccess(String message);
        void onError(String message);
    }

    /**
     * Posts a task id and a scanned location code to the put-away auto-confirm endpoint. The code
     * is sent untrimmed, with null as an empty string.
     */
    public static void AutoConfirmPutawayDock(int taskId, String locationCode, int userId, SimpleTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/putaway/auto-confirm-dock";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskHeaderId", taskId);
            jsonObject.put("ScannedLocationCode", locationCode != null ? locationCode : "");
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // The server's Message wins on success, and the fixed text is used only
                        // when it is missing.
                        String m = res.optString("Message", "Muelle auto-confirmado con éxito.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al auto-confirmar muelle.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                // The transport-error text names the dock step when the error body has no Message.
                String errMsg = "Error de comunicación al auto-confirmar muelle.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 20000 ms first attempt and a 40000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Posts a task id and a ramp code to the picking auto-confirm endpoint. The callback flow and
     * the null-to-empty rule match AutoConfirmPutawayDock.
     */
    public static void AutoConfirmPickingRamp(int taskId, String rampCode, int userId, SimpleTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/picking/auto-confirm-ramp";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskHeaderId", taskId);
            jsonObject.put("RampLocationCode", rampCode != null ? rampCode : "");
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // The default success text refers to the ramp delivery and is used only
                        // when the server sends no Message.
                        String m = res.optString("Message", "Entrega en rampa auto-confirmada con éxito.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al auto-confirmar rampa.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al auto-confirmar rampa.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses the same 20 s budget with a single 40 s retry.
            req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Keyed by wave id rather than task id. One text field carries either a plate or a ramp code,
     * sent unchanged except that null becomes empty.
     */
    public static void AutoConfirmTruckLoad(int waveId, String truckPlateOrRampCode, int userId, SimpleTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/truck-load/auto-confirm";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("WaveId", waveId);
            jsonObject.put("TruckPlateOrRampCode", truckPlateOrRampCode != null ? truckPlateOrRampCode : "");
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // The success fallback text refers to a bulk load confirmation.
                        String m = res.optString("Message", "Carga masiva auto-confirmada con éxito.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al auto-confirmar carga masiva.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al auto-confirmar carga de camión.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 25000 ms first attempt and a 50000 ms retry, matching CompleteTruckLoading.
            req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Posts a task id and an origin location code to the transfer auto-confirm endpoint. It uses
     * the same 20 s budget and error-text rules as the other auto-confirm calls.
     */
    public static void AutoConfirmTransferOrigin(int taskId, String originLocationCode, int userId, SimpleTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer/auto-confirm-origin";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskHeaderId", taskId);
            jsonObject.put("OriginLocationCode", originLocationCode != null ? originLocationCode : "");
            jsonObject.put("UserId", userId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // The default success text is used only when the server omits Message.
                        String m = res.optString("Message", "Origen de traslado auto-confirmado con éxito.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al auto-confirmar origen.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al auto-confirmar origen de traslado.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * onSuccess receives stock parsed from ReturnedObject. A missing ReturnedObject goes to
     * onError instead.
     */
    public interface ProductStockCallback {
        void onSuccess(LocationProductStock stock);
        void onError(String message);
    }

    /**
     * Looks up the stock of a scanned product in one location. companyCode and warehouseCode are
     * trimmed and must not be null: a null one throws before queuing and ends in onError with the
     * unexpected-error prefix.
     */
    public static void GetProductStockInLocation(String companyCode, String warehouseCode, int locationId, String scannedCode, ProductStockCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            // The scanned code is trimmed and encoded as one path segment, so location 15 and scan
            // ABC/1 give .../15/ABC%2F1.
            String encScan = Uri.encode(scannedCode != null ? scannedCode.trim() : "");
            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer/product-stock/" + companyCode.trim() + "/" + warehouseCode.trim() + "/" + locationId + "/" + encScan;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // A success without ReturnedObject throws here and reaches onError through
                        // the catch. The truck-load calls pass null to onSuccess in the same case.
                        LocationProductStock stock = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), LocationProductStock.class);
                        if (callback != null) callback.onSuccess(stock);
                    } else {
                        // The fallback text says the product is not in that location, and it is
                        // used when a failed reply has no Message.
                        String m = (res != null) ? res.optString("Message", "Producto no encontrado en esa ubicación.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al consultar stock en ubicación.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 20000 ms first attempt and a 40000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * onSuccess receives the created task header. It goes to the callback only and is not stored
     * in createdTaskHeader.
     */
    public interface CreateInternalTransferCallback {
        void onSuccess(V5TaskHeader header);
        void onError(String message);
    }

    /**
     * Creates an internal relocation task from an origin location and a list of prepared item
     * objects.
     */
    public static void CreateInternalTransferTask(String companyCode, String warehouseCode, String costCenterCode, int userId, int originLocationId, String originLocationCode, String notes, List<JSONObject> items, CreateInternalTransferCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer/create-internal";

            JSONObject jsonObject = new JSONObject();
            // The three codes are put as given, so a null code drops its key under Android's
            // JSONObject.put.
            jsonObject.put("CompanyCode", companyCode);
            jsonObject.put("WarehouseCode", warehouseCode);
            jsonObject.put("CostCenterCode", costCenterCode);
            jsonObject.put("UserId", userId);
            jsonObject.put("OriginLocationId", originLocationId);
            jsonObject.put("OriginLocationCode", originLocationCode != null ? originLocationCode : "");
            // A null note is replaced by a fixed default note, while an empty string is sent as it
            // is.
            jsonObject.put("Notes", notes != null ? notes : "Reubicación Interna V5");

            // Items are added as given with no field mapping, so the caller builds each item's
            // keys. A null list sends an empty Items array.
            JSONArray itemsArray = new JSONArray();
            if (items != null) {
                for (JSONObject item : items) {
                    itemsArray.put(item);
                }
            }
            jsonObject.put("Items", itemsArray);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        Gson gson = new Gson();
                        // ReturnedObject must be present. Otherwise the catch reports a parse
                        // failure through onError.
                        V5TaskHeader created = gson.fromJson(res.getJSONObject("ReturnedObject").toString(), V5TaskHeader.class);
                        if (callback != null) callback.onSuccess(created);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al crear tarea de reubicación.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al crear tarea de reubicación.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses a 25000 ms first attempt and a 50000 ms retry.
            req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Finishes an internal relocation into the given destination, sending both the location's id
     * and its code.
     */
    public static void CompleteInternalTransferTask(int taskId, int destinationLocationId, String destinationLocationCode, String companyCode, String warehouseCode, String costCenterCode, int userId, String userAlias, String notes, SimpleTaskCallback callback) {
        try {
            Host host = Host.read();
            if (host == null) {
                if (callback != null) callback.onError("No se encontró la configuración del servidor.");
                return;
            }

            String url = "http://" + host.local_host + "/ADG-WMS-API/v5/task/transfer/complete-internal";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId", taskId);
            jsonObject.put("DestinationLocationId", destinationLocationId);
            jsonObject.put("DestinationLocationCode", destinationLocationCode != null ? destinationLocationCode : "");
            // Company, warehouse and cost center codes are put as given, so null values leave
            // their keys out.
            jsonObject.put("CompanyCode", companyCode);
            jsonObject.put("WarehouseCode", warehouseCode);
            jsonObject.put("CostCenterCode", costCenterCode);
            jsonObject.put("UserId", userId);
            // A null alias is sent as WMS_OPERATOR rather than as an empty string.
            jsonObject.put("UserAlias", userAlias != null ? userAlias : "WMS_OPERATOR");
            jsonObject.put("Notes", notes != null ? notes : "");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, res -> {
                try {
                    if (res != null && !res.optBoolean("Error", false)) {
                        // The success fallback text is used only when the server sends no Message.
                        String m = res.optString("Message", "Reubicación completada exitosamente.");
                        if (callback != null) callback.onSuccess(m);
                    } else {
                        String m = (res != null) ? res.optString("Message", "Error al completar reubicación.") : "Error desconocido.";
                        if (callback != null) callback.onError(m);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) callback.onError("Error al procesar respuesta: " + ex.getMessage());
                }
            }, error -> {
                String errMsg = "Error de comunicación al completar reubicación.";
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        JSONObject errObj = new JSONObject(body);
                        if (errObj.has("Message")) errMsg = errObj.getString("Message");
                    } catch (Exception ignored) {}
                }
                if (callback != null) callback.onError(errMsg);
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> p = new HashMap<>();
                    p.put("Content-Type", "application/json");
                    return p;
                }
            };
            // Uses the longest budget in this class: 30000 ms, then 60000 ms on retry.
            req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
            new BaseVolley().addToQueue(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onError("Error inesperado: " + ex.getMessage());
        }
    }

    /**
     * Callback of GetActiveTask. onSuccess always receives a non-null summary, which may be an
     * empty one.
     */
    public interface ActiveTaskCallback {
        void onSuccess(ActiveTaskSummary summary);
        /**
         * Called without detail for host, server, parse and network failures alike.
         */
        void onError();
    }
}
