/*
 * Loads and searches the product lines of a transfer dispatch through the WMS API. Get empties six
 * local tables before its request and stores the returned detail list. Search and
 * SearchForReception post a detail as the search key to two endpoints and share
 * validateSearchResponse. That method checks the product, the requested quantity and the location
 * stock, then keeps the matching line in the static transferDispatchDetailSearched. Depending on
 * Setting.SetQuantityOnClick, it either records a pick at once or hands off to runnableManual.
 * Callers are expected to read transferDispatchDetailSearched once runnable or runnableManual has
 * run.
 */
package com.telnolor.adgwmsapp.api.v2.transfer_dispatch;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2TransferDispatchDetailApi extends Repository {

    /**
     * State shared by all searches. Both search methods set it to null on entry, and only
     * validateSearchResponse sets it to a found line. It is cleared again if that handler throws
     * before accepting. Because it is one static field, a later response overwrites the result of
     * an earlier one.
     */
    public static V2TransferDispatchDetail transferDispatchDetailSearched;

    /**
     * The six tables are cleared synchronously, before the request is queued, and only when a host
     * is found. If the request then fails, they stay empty and runnableNegative runs.
     */
    public static void Get(String companyCode, String transferRequestCode, Runnable runnable, Runnable runnableNegative) {
        try {
            Host host = Host.read();
            if (host != null) {
                V2TransferDispatchDetail.deleteAll();
                V2LocationTransitDetail.deleteAll();
                V2LocationTransitLotDetail.deleteAll();
                V2LocationStock.deleteAll();
                V2LocationLotStock.deleteAll();
                V2TransferDispatchDetailSerial.deleteAll();
                BaseVolley baseVolley = new BaseVolley();
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatchdetail/" + companyCode + "/" + transferRequestCode;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), response -> {
                    validateGetResponse(response, runnable, runnableNegative);
                }, volleyError -> {
                    // runnableNegative has the same role here that runnableProgress has in the
                    // other methods.
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar los productos para despacho", true);
                    if (runnableNegative != null)
                        runnableNegative.run();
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

    private static void validateGetResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if (runnableNegative != null)
                    runnableNegative.run();
            } else {
                // Only a non-empty array is written. An empty or missing list leaves the tables as
                // Get emptied them, and runnable still runs.
                if (response.has("ReturnedObjectList") && response.getJSONArray("ReturnedObjectList").length() > 0) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    ArrayList<V2TransferDispatchDetail> transfersDispatchDetails = gson.fromJson(
                            response.getJSONArray("ReturnedObjectList").toString(),
                            new TypeToken<ArrayList<V2TransferDispatchDetail>>() {
                            }.getType());
                    V2TransferDispatchDetail.write(transfersDispatchDetails);
                }

                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    public static void Search(V2TransferDispatchDetail transfersDispatchDetail, V2LocationStock locationStock, String transferRequestCode,
                              Runnable runnable, Runnable runnableProgress, Runnable runnableManual, Company company) {
        try {
            transferDispatchDetailSearched = null;
            Host host = Host.read();
            if (host != null) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json = gson.toJson(transfersDispatchDetail);
                JSONObject parameters = new JSONObject(json);
                BaseVolley baseVolley = new BaseVolley();
                // A null locationStock puts 0 in the location segment. For example, LocationId 15
                // and request code "TR9" give a path ending in /search/15/TR9, and a null
                // locationStock gives /search/0/TR9.
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatchdetail/search/" + (locationStock != null ? locationStock.LocationId : 0) + "/" + transferRequestCode;

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                        response -> validateSearchResponse(response, runnable, runnableProgress, runnableManual, company), volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al buscar el producto.", true);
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
     * This matches Search except that it calls the searchforreception endpoint. Both send their
     * reply to validateSearchResponse, so the checks and the pick logic are the same.
     */
    public static void SearchForReception(V2TransferDispatchDetail transfersDispatchDetail, V2LocationStock locationStock, String transferRequestCode,
                              Runnable runnable, Runnable runnableProgress, Runnable runnableManual, Company company) {
        try {
            transferDispatchDetailSearched = null;
            Host host = Host.read();
            if (host != null) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json = gson.toJson(transfersDispatchDetail);
                JSONObject parameters = new JSONObject(json);
                BaseVolley baseVolley = new BaseVolley();
                String url = "http://" + host.local_host + "/ADG-WMS-API/v2/transferdispatchdetail/searchforreception/" + (locationStock != null ? locationStock.LocationId : 0) + "/" + transferRequestCode;

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                        response -> validateSearchResponse(response, runnable, runnableProgress, runnableManual, company), volleyError -> {
                    VolleyErrorMsg.onErrorResponse(volleyError, "Error al buscar el producto.", true);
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
     * accepted becomes true just before a success callback runs. The catch uses it to tell a
     * failure inside the search logic, which should clear the result, from a failure inside the
     * caller's callback, which should not.
     */
    private static void validateSearchResponse(JSONObject response, Runnable runnable, Runnable runnableProgress,
                                               Runnable runnableManual, Company company) {
        boolean accepted = false;
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message"))
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                else
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");

                if (runnableProgress != null)
                    runnableProgress.run();
            } else {
                // An absent or null ReturnedObject runs runnableProgress and shows no dialog.
                if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    V2TransferDispatchDetail transfersDispatchDetail = gson
                            .fromJson(response.getJSONObject("ReturnedObject").toString(), V2TransferDispatchDetail.class);
                    if (transfersDispatchDetail != null) {
                        // warehouse is dereferenced only when company.UseLocations is true,
                        // because && short-circuits. It is still passed to
                        // V2TransferDispatchDetail.read whenever the line is accepted.
                        Warehouse warehouse = Warehouse.readActive(company.CompanyCatalogCode);
                        // The checks run in order: an empty reference means not found; a requested
                        // quantity of 0 or less means not available; and, when both company and
                        // warehouse use locations, an empty LocationStocks means not available at
                        // this location. Each rejection runs runnableProgress before its alert and
                        // leaves transferDispatchDetailSearched null.
                        if (transfersDispatchDetail.ProductReference.isEmpty()) {
                            if (runnableProgress != null)
                                runnableProgress.run();

                            ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                        }
                        else if (transfersDispatchDetail.TransferRequestQuantity <= 0) {
                            if (runnableProgress != null)
                                runnableProgress.run();

                            ShowDialog.Alert("No disponible!", "Producto [" + transfersDispatchDetail.ProductReference + "] no disponible.", true);
                        }
                        else if (company.UseLocations && warehouse.UseLocations && transfersDispatchDetail.LocationStocks.isEmpty()){
                            if (runnableProgress != null)
                                runnableProgress.run();

                            ShowDialog.Alert("No disponible!", "Producto [" + transfersDispatchDetail.ProductReference + "] no disponible en esta ubicación.", true);
                        }
                        else {
                            // The kept line is the one V2TransferDispatchDetail.read returns for
                            // this company, warehouse and server result, not the raw server
                            // object.
                            transferDispatchDetailSearched = V2TransferDispatchDetail.read(company, warehouse, transfersDispatchDetail);
                            // When SetQuantityOnClick is false, the pick is recorded here and
                            // runnable runs. When it is true, nothing is saved here and
                            // runnableManual runs, so the caller sets the quantity.
                            if (!Setting.read().SetQuantityOnClick) {
                                // A pick is recorded only while the line is below its requested
                                // quantity. Without locations, 3 picked of 5 becomes 4 and is
                                // saved; 5 of 5 is left unchanged, but runnable still runs.
                                if (transferDispatchDetailSearched.PickedQuantity < transferDispatchDetailSearched.TransferRequestQuantity) {
                                    transferDispatchDetailSearched.PickedDateTime = DateTimeUtils.getDateTime24();
                                    // With locations in use, PickedQuantity is not incremented
                                    // here. The line is saved with its new PickedDateTime, and
                                    // each of its transit details is passed to
                                    // updateOneForDispatch.
                                    if (company.UseLocations && warehouse.UseLocations) {
                                        transferDispatchDetailSearched.save();
                                        for (V2LocationTransitDetail locationTransitDetail : transferDispatchDetailSearched.LocationTransitDetails) {
                                            V2LocationTransitDetail.updateOneForDispatch(locationTransitDetail);
                                        }
                                    } else {
                                        transferDispatchDetailSearched.PickedQuantity++;
                                        transferDispatchDetailSearched.save();
                                    }
                                }

                                // Setting accepted before the callback means an exception thrown
                                // inside runnable does not clear transferDispatchDetailSearched or
                                // run runnableProgress.
                                accepted = true;
                                if (runnable != null)
                                    runnable.run();
                            } else {
                                accepted = true;
                                if (runnableManual != null)
                                    runnableManual.run();
                            }
                        }
                    }
                } else {
                    if (runnableProgress != null)
                        runnableProgress.run();
                }
            }
        } catch (Exception ex) {
            // If reading or saving the found line throws, transferDispatchDetailSearched is
            // cleared again and runnableProgress runs so the caller is not left waiting. An
            // exception from runnable or runnableManual only shows the dialog.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
            if (!accepted) {
                transferDispatchDetailSearched = null;
                if (runnableProgress != null)
                    runnableProgress.run();
            }
        }
    }
}
