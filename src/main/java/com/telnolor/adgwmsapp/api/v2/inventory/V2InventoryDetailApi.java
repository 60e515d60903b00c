/*
 * Sends inventory detail changes and product lookups to the WMS HTTP API through Volley, and
 * mirrors the server's answer into local storage. Each public method reads the stored Host and
 * serialises only the @Expose fields of the detail with Gson. It then queues a JSON request on a
 * new BaseVolley and passes the JSON reply to a private validate method. That method chooses
 * between the success and negative runnables, plus a manual runnable for searches. Search and
 * SearchByCode share the static inventoryDetailSearched: both clear it when called, and only
 * Search sets it again. Runnables run only from the Volley callbacks, after the public method has
 * returned, and any exception while building or handling a request is printed and shown as an
 * error dialog instead of reaching the caller.
 */
package com.telnolor.adgwmsapp.api.v2.inventory;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventoryLotActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventorySerialActivity;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods; APP_NAME and getActivity() are used unqualified and come from
 * Repository.
 */
public class V2InventoryDetailApi extends Repository {
    /**
     * Detail found by the last Search when the SetQuantityOnClick setting is on. It is set to null
     * at the start of Search and SearchByCode, so it stays null while a search is in flight, after
     * a failed search, after a Search with the setting off and after any SearchByCode.
     */
    public static V2InventoryDetail inventoryDetailSearched = null;

    /**
     * Sends the detail as a PUT to the inventorydetail resource keyed by its ItemId. The reply
     * goes to validateUpdateResponse; a transport failure shows a Volley error dialog and runs
     * runnableNegative. Either runnable may be null.
     */
    public static void Update(@NonNull V2InventoryDetail inventoryDetail, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            final Host host = Host.read();

            // The user and system name are stamped before the host check, so the passed object is
            // changed even when no host is stored and nothing is sent.
            inventoryDetail.SetUser(User.readUser());
            inventoryDetail.System = APP_NAME;

            // With no stored host the method returns quietly: no dialog is shown and neither
            // runnable runs, so a caller waiting on a callback gets none.
            if (host == null) { return; }

            BaseVolley mBaseVolley = new BaseVolley();

            // Only fields marked @Expose are written, so a field without that annotation never
            // reaches the server.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String jsonString = gson.toJson(inventoryDetail);
            // The Gson text is parsed again into org.json because JsonObjectRequest takes a
            // JSONObject body; a parse failure lands in the catch below.
            JSONObject objeto = new JSONObject(jsonString);
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetail/" + inventoryDetail.ItemId;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, objeto, response -> {
                validateUpdateResponse(response, runnable, runnableNegative);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }) {
                // Supplies only the Content-Type header. Any exception while building the map is
                // rethrown as AuthFailureError, the one checked type the Volley getHeaders
                // signature allows.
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

            // Queuing only schedules the request, so Update returns before the server answers.
            mBaseVolley.addToQueue(request);
        } catch (Exception ex) {
            // Reached for failures before queueing, such as JSON conversion; neither runnable runs
            // here.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Sorts the reply into three cases. An Error flag of true shows a dialog and runs
     * runnableNegative. Otherwise an AffectedRows above zero runs runnable. Anything else, such as
     * AffectedRows of 0, null or absent, runs runnableNegative with no dialog.
     */
    private static void validateUpdateResponse(@NonNull JSONObject response, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            // has is checked first, so a reply without Error falls through to the count check. A
            // non-boolean Error value throws and ends in the catch, where no runnable runs.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    // A message containing P0001 goes through ShowDialog.Alert titled "Cantidad
                    // mayor!" instead of ShowDialog.Error; in both cases runnableNegative still
                    // runs afterwards.
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    }
                    else {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
            else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
                if (runnable != null) {
                    runnable.run();
                }
            }
            else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Posts the detail to the inventorydetail resource keyed by locationId, not by ItemId as in
     * Update. The reply goes to validateInsertResponse, which stores the detail the server
     * returns.
     */
    public static void Insert(@NonNull V2InventoryDetail inventoryDetail, int locationId, int areaId, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            final Host host = Host.read();

            inventoryDetail.SetUser(User.readUser());
            inventoryDetail.System = APP_NAME;

            if (host == null) { return; }

            BaseVolley mBaseVolley = new BaseVolley();

            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String jsonString = gson.toJson(inventoryDetail);
            JSONObject objeto = new JSONObject(jsonString);
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetail/" + locationId;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, objeto, response -> {
                validateInsertResponse(response, runnable, runnableNegative);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al insertar el detalle.", true);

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
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            // As in Update, the request is only queued here and callbacks run later.
            mBaseVolley.addToQueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Handles errors the same way as validateUpdateResponse, but here success means a non-null
     * ReturnedObject instead of an AffectedRows count.
     */
    private static void validateInsertResponse(@NonNull JSONObject response, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    }
                    else {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
            else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();

                // ReturnedObject must be a JSON object; getJSONObject throws otherwise and the
                // catch shows an error.
                final V2InventoryDetail detail = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryDetail.class);

                if (detail != null) {
                    // Any stored row that matches the returned detail is deleted before the write,
                    // so the server's version takes its place.
                    final V2InventoryDetail inventoryDetailSaved = V2InventoryDetail.read(detail);

                    if (inventoryDetailSaved != null) {
                        V2InventoryDetail.delete(inventoryDetailSaved);
                    }

                    V2InventoryDetail.write(detail);
                }

                // runnable runs even when Gson produced null and nothing was stored.
                if (runnable != null) {
                    runnable.run();
                }
            }
            else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Posts the detail as a search to search/{UserId}/{warehouseCode}/{locationId}. inventory and
     * locationId are captured for the response handler, which puts them in the bundle for the next
     * screen.
     */
    public static void Search(@NonNull User user, @NonNull String warehouseCode, int locationId, @NonNull V2Inventory inventory, @NonNull V2InventoryDetail inventoryDetail, @Nullable Runnable runnable, @Nullable Runnable runnableNegative, @Nullable Runnable runnableManual) {
        try {
            // Cleared first so that no result from an earlier search is left over while this one
            // runs or if it fails.
            inventoryDetailSearched = null;

            final Host host = Host.read();

            // Here the host check comes before the user is stamped, unlike Update and Insert, so
            // without a host the detail is left untouched.
            if (host == null) { return; }

            inventoryDetail.SetUser(User.readUser());
            inventoryDetail.System = APP_NAME;

            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String jsonString = gson.toJson(inventoryDetail);
            JSONObject objeto = new JSONObject(jsonString);

            BaseVolley mBaseVolley = new BaseVolley();
            // Same URL shape as SearchByCode; the two methods differ only in how the reply is
            // handled.
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetail/search/" + user.UserId + "/" + warehouseCode + "/" + locationId;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, objeto, response -> {
                validateSearchResponse(response, runnable, runnableNegative, runnableManual, inventory, locationId);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el detalle", true);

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
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            mBaseVolley.addToQueue(request);
        } catch (Exception ex) {
            // Failures before queueing end here; neither runnable runs and inventoryDetailSearched
            // stays null.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * On success, replaces all local inventory data with the found detail and its locations, then
     * routes. Serial-controlled products open InventorySerialActivity and lot-controlled ones open
     * InventoryLotActivity; others run runnable or runnableManual, depending on
     * SetQuantityOnClick. Unlike the update handlers, every error message is shown as an error,
     * with no P0001 case.
     */
    private static void validateSearchResponse(@NonNull JSONObject response, @Nullable Runnable runnable, @Nullable Runnable runnableNegative, @Nullable Runnable runnableManual, @NonNull V2Inventory inventory, int locationId) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
            else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();

                final V2InventoryDetail inventoryDetail = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryDetail.class);

                if (inventoryDetail != null) {
                    // Every stored inventory, detail, location, serial and lot is deleted before
                    // anything is saved, so after a successful search local storage holds only
                    // this result. The deletion happens even when the product then turns out not
                    // to be found.
                    V2Inventory.deleteAll();
                    V2InventoryDetail.deleteAll();
                    V2InventoryDetailLocation.deleteAll();
                    V2InventoryDetailSerial.deleteAll();
                    V2InventoryDetailLot.deleteAll();

                    // An empty Reference means no product was found: runnableNegative runs before
                    // the alert is shown. A null Reference would throw and end in the catch.
                    if (inventoryDetail.Reference.isEmpty()) {
                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }

                        ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                    }
                    else {
                        V2InventoryDetail inventoryDetailSaved;

                        // A positive ItemId looks up the stored row by id; an ItemId of zero or
                        // less uses the whole detail as the lookup key.
                        if (inventoryDetail.ItemId > 0) {
                            inventoryDetailSaved = V2InventoryDetail.read(inventoryDetail.ItemId);
                        }
                        else {
                            inventoryDetailSaved = V2InventoryDetail.read(inventoryDetail);
                        }

                        // When a stored row exists, that row is passed to update and later handed
                        // to the next screen. The server's values are not copied onto it here.
                        if (inventoryDetailSaved != null) {
                            V2InventoryDetail.update(inventoryDetailSaved);
                        }
                        else {
                            V2InventoryDetail.write(inventoryDetail);
                        }

                        // InventoryDetailLocations must be non-null here. Each returned location
                        // is upserted: an existing row takes only Quantity, UnitQuantity and
                        // BoxQuantity from the server and keeps its other fields, while a new one
                        // is written whole.
                        if (!inventoryDetail.InventoryDetailLocations.isEmpty()) {
                            for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetail.InventoryDetailLocations) {
                                final V2InventoryDetailLocation inventoryDetailLocationSaved = V2InventoryDetailLocation.read(inventoryDetailLocation);

                                if (inventoryDetailLocationSaved != null) {
                                    inventoryDetailLocationSaved.Quantity = inventoryDetailLocation.Quantity;
                                    inventoryDetailLocationSaved.UnitQuantity = inventoryDetailLocation.UnitQuantity;
                                    inventoryDetailLocationSaved.BoxQuantity = inventoryDetailLocation.BoxQuantity;

                                    V2InventoryDetailLocation.update(inventoryDetailLocationSaved);
                                }
                                else {
                                    V2InventoryDetailLocation.write(inventoryDetailLocation);
                                }
                            }
                        }

                        // With SetQuantityOnClick off, the flags of the server's detail pick the
                        // screen and the plain runnable is the fallback. With it on, the chosen
                        // detail is also published in inventoryDetailSearched and runnableManual
                        // is the fallback. Setting.read() must not return null.
                        if (!Setting.read().SetQuantityOnClick) {
                            final Bundle bundle = new Bundle();

                            bundle.putSerializable("Inventory", inventory);
                            // The bundle carries the stored row when one was found, else the
                            // server's detail; putSerializable needs both objects to be
                            // Serializable.
                            bundle.putSerializable("InventoryDetail", inventoryDetailSaved != null ? inventoryDetailSaved : inventoryDetail);
                            bundle.putInt("LocationId", locationId);

                            // ControlSerial is tested before ControlLot, so a product with both
                            // flags opens the serial screen.
                            if (inventoryDetail.ControlSerial) {
                                final Intent intent = new Intent(getActivity(), InventorySerialActivity.class);

                                intent.putExtras(bundle);

                                // The activity from getActivity() is finished right after starting
                                // the next screen, so Back does not return to it; a null activity
                                // would throw into the catch.
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                            else if (inventoryDetail.ControlLot) {
                                final Intent intent = new Intent(getActivity(), InventoryLotActivity.class);

                                intent.putExtras(bundle);

                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                            else {
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        }
                        else {
                            // Published before routing, so runnableManual, or any code reading the
                            // field, sees the found detail.
                            inventoryDetailSearched = inventoryDetailSaved != null ? inventoryDetailSaved : inventoryDetail;

                            final Bundle bundle = new Bundle();

                            bundle.putSerializable("Inventory", inventory);
                            bundle.putSerializable("InventoryDetail", inventoryDetailSearched);
                            bundle.putInt("LocationId", locationId);

                            // Unlike the branch above, the flags come from the published detail,
                            // which is the stored row when one exists.
                            if (inventoryDetailSearched.ControlSerial) {
                                final Intent intent = new Intent(getActivity(), InventorySerialActivity.class);

                                intent.putExtras(bundle);

                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                            else if (inventoryDetailSearched.ControlLot) {
                                final Intent intent = new Intent(getActivity(), InventoryLotActivity.class);

                                intent.putExtras(bundle);

                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                            else {
                                if (runnableManual != null) {
                                    runnableManual.run();
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Sends the same request to the same search URL as Search. Its handler keeps the existing
     * local data and merges quantities instead of clearing storage, and it never opens another
     * screen.
     */
    public static void SearchByCode(@NonNull User user, @NonNull String warehouseCode, int locationId, @NonNull V2InventoryDetail inventoryDetail, @Nullable Runnable runnable, @Nullable Runnable runnableNegative, @Nullable Runnable runnableManual) {
        try {
            inventoryDetailSearched = null;

            final Host host = Host.read();

            if (host == null) { return; }

            inventoryDetail.SetUser(User.readUser());
            inventoryDetail.System = APP_NAME;

            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String jsonString = gson.toJson(inventoryDetail);
            JSONObject objeto = new JSONObject(jsonString);

            BaseVolley mBaseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetail/search/" + user.UserId + "/" + warehouseCode + "/" + locationId;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, objeto, response -> {
                // inventoryDetail.ProductCode is read when the response arrives, not when the
                // request is sent, so a change to that object in between changes the code
                // compared.
                validateSearchByCodeResponse(response, runnable, runnableNegative, runnableManual, inventoryDetail.ProductCode);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar el detalle", true);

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
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            mBaseVolley.addToQueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Shows errors like validateSearchResponse, without the P0001 case. On a found product with
     * SetQuantityOnClick off, it merges the detail and its locations into storage and runs
     * runnable; with the setting on, it stores nothing and runs runnableManual.
     */
    private static void validateSearchByCodeResponse(@NonNull JSONObject response, @Nullable Runnable runnable, @Nullable Runnable runnableNegative, @Nullable Runnable runnableManual, @NonNull String productCode) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
            else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();

                final V2InventoryDetail inventoryDetail = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryDetail.class);

                if (inventoryDetail != null) {
                    // An empty Reference runs runnableNegative, then shows the not-found alert; a
                    // null Reference throws into the catch.
                    if (inventoryDetail.Reference.isEmpty()) {
                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }

                        ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                    }
                    else {
                        // The stored row is looked up only by the detail itself, without the
                        // ItemId path used in Search.
                        final V2InventoryDetail inventoryDetailSaved = V2InventoryDetail.read(inventoryDetail);

                        if (!Setting.read().SetQuantityOnClick) {
                            if (inventoryDetailSaved != null) {
                                // Only UnitQuantity and TotalQuantity are refreshed on an existing
                                // row; other stored fields keep their values.
                                inventoryDetailSaved.UnitQuantity = inventoryDetail.UnitQuantity;
                                inventoryDetailSaved.TotalQuantity = inventoryDetail.TotalQuantity;

                                V2InventoryDetail.update(inventoryDetailSaved);
                            }
                            else {
                                // A new row is written only when the server's code equals the one
                                // searched for. Example: searching A1 and getting back A10 shows
                                // the not-found alert and writes nothing, yet the locations below
                                // are still upserted and runnable still runs.
                                if (inventoryDetail.ProductCode.equals(productCode)) {
                                    V2InventoryDetail.write(inventoryDetail);
                                }
                                else {
                                    ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                                }
                            }

                            // Locations are upserted the same way as in validateSearchResponse,
                            // and this list must also be non-null.
                            if (!inventoryDetail.InventoryDetailLocations.isEmpty()) {
                                for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetail.InventoryDetailLocations) {
                                    final V2InventoryDetailLocation inventoryDetailLocationSaved = V2InventoryDetailLocation.read(inventoryDetailLocation);

                                    if (inventoryDetailLocationSaved != null) {
                                        inventoryDetailLocationSaved.Quantity = inventoryDetailLocation.Quantity;
                                        inventoryDetailLocationSaved.UnitQuantity = inventoryDetailLocation.UnitQuantity;
                                        inventoryDetailLocationSaved.BoxQuantity = inventoryDetailLocation.BoxQuantity;

                                        V2InventoryDetailLocation.update(inventoryDetailLocationSaved);
                                    }
                                    else {
                                        V2InventoryDetailLocation.write(inventoryDetailLocation);
                                    }
                                }
                            }

                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                        else {
                            if (runnableManual != null) {
                                runnableManual.run();
                            }
                        }
                    }
                }
            }
            else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Sends a DELETE to delete/{ItemId}/{locationId}. Unlike the other calls it does not stamp the
     * user or system, and local storage is not touched either here or in validateDeleteResponse.
     */
    public static void Delete(@NonNull V2InventoryDetail inventoryDetail, int locationId, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            final Host host = Host.read();

            if (host == null) { return; }

            BaseVolley mBaseVolley = new BaseVolley();
            String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetail/delete/" + inventoryDetail.ItemId + "/" + locationId;

            // The body is an empty JSON object, so only the URL path identifies what to remove.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, new JSONObject(), response -> {
                validateDeleteResponse(response, runnable, runnableNegative);
            }, error -> {
                VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);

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
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            mBaseVolley.addToQueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Makes the same three-way decision as validateUpdateResponse. An Error flag of true shows a
     * dialog, as an alert when the message contains P0001, and runs runnableNegative. An
     * AffectedRows above zero runs runnable, and anything else runs runnableNegative.
     */
    private static void validateDeleteResponse(@NonNull JSONObject response, @Nullable Runnable runnable, @Nullable Runnable runnableNegative) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                    }
                    else {
                        ShowDialog.Error("Error inesperado!", response.getString("Message"));
                    }
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
            else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
                if (runnable != null) {
                    runnable.run();
                }
            }
            else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (Exception ex) {
            // Errors while reading the reply end here without running either runnable.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
}
