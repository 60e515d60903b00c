/*
 * Turns a scanned product reference on a purchase order into a received unit. Each public entry
 * point POSTs the company, cost center and product reference to a server endpoint, then hands the
 * JSON reply to a private validator. The validator re-reads the matched order line from local
 * storage and does one of four things: opens a lot or serial capture screen, hands the line to a
 * manual-quantity callback, or adds one unit. When it adds a unit, it writes the line, updates the
 * per-location transit record and reports task progress. Two static fields carry state between a
 * validator and its callers, and callers learn the outcome only through the Runnables they pass
 * in.
 */
package com.telnolor.adgwmsapp.api.purchase_order;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionLotDetailActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionSerialDetailActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderReceptionDetailApi extends Repository {

    /**
     * Line handed over to the manual-quantity or expiry-date callback, which is expected to read
     * it from here. It is only assigned just before runManual or runExpire is run, so it keeps its
     * last value between requests.
     */
    static public PurchaseOrderReceptionDetail purchaseOrderReceptionDetail;
    /**
     * Id of the last order line that got a unit added. Each public entry point resets it to 0
     * before sending, and the validators set it only just before writing the incremented line, so
     * it stays 0 when a request ends without adding a unit.
     */
    static public int PurchaseOrderReceptionDetailId;
    /**
     * Single-line lookup: the server returns at most one matching order line in ReturnedObject,
     * and validateGetDetailByOrderResponse decides what to do with it. Only CompanyCode,
     * CostCenterCode and ProductReference are read from the passed detail. runnable signals
     * success, runnableProgress signals any stop, and runManual signals that the user must enter
     * the quantity.
     */
    static public void GetDetailByOrder(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int purchaseOrderId, int LocationId, String warehouseCode, Runnable runnable, Runnable runnableProgress, Runnable runManual){
        try{
            PurchaseOrderReceptionDetailId = 0;
            Host host = Host.read();
            // Without a stored host there is no address to call, so the method returns before
            // anything is queued and none of the callbacks run.
            if(host == null){
                return;
            }

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", purchaseOrderReceptionDetail.CompanyCode);
            params.put("CostCenterCode", purchaseOrderReceptionDetail.CostCenterCode);
            params.put("ProductReference", purchaseOrderReceptionDetail.ProductReference);
            JSONObject postData = new JSONObject(params);
            // Plain http to the host's local_host, with the purchase order id as the last path
            // segment. The line itself is identified only by the JSON body built above.
            String url = "http://" + host.local_host+"/ADG-WMS-API/purchaseorderreceptiondetail/getdetailbyorder/" + purchaseOrderId;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postData, response -> {
                        // The scanned ProductReference is passed on as the barcode so the
                        // not-found alert can show it.
                        validateGetDetailByOrderResponse(response, runnable, runnableProgress, runManual,
                            purchaseOrderReceptionDetail.ProductReference, LocationId, warehouseCode, purchaseOrderId);
                    }, error -> {
                        // Transport or HTTP failure: the error helper shows the message, then
                        // runnableProgress lets the caller end its busy state. runnable is not
                        // run.
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);
                        if(runnableProgress!=null){
                            runnableProgress.run();
                        }
                    }) {
                        // Sends the body as JSON. Any failure while building the map is rethrown
                        // as the checked AuthFailureError, which is the only exception getHeaders
                        // may declare.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            try {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Content-Type", "application/json");
                                return params;
                            } catch (Exception e) {
                                throw new AuthFailureError("Error while retrieving headers", e);
                            }
                        }
                    };

            // The request runs asynchronously, so this method returns before any callback fires.
            baseVolley.addToQueue(jsObjRequest);

        }catch (Exception ex){
            // Only exceptions raised while building or queuing the request land here, and no
            // callback is run for them.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }



    /**
     * Interprets a single-line reply. Server errors and a missing object stop with
     * runnableProgress. Otherwise the server's PurchaseOrderDetailId selects a locally stored
     * line, and from that point local data, not the reply, drives the lot, serial, manual or
     * add-one-unit decision.
     */
    private static void validateGetDetailByOrderResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, Runnable runManual,
                                                  String barcode, int LocationId, String warehouseCode, int purchaseOrderId){
        try{
            // The Error flag is only honoured when present and true; a reply with Error false, or
            // without the key, falls through to the ReturnedObject check.
            if(response.has("Error") == true){
                if(response.getBoolean("Error") == true){
                    if(response.has("Message") == true){
                        // A message containing P0001 is shown as a quantity alert instead of a
                        // generic error, with the server's own text.
                        if (response.getString("Message").contains("P0001")) {
                            ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                        }else{
                            ShowDialog.Error("Error inesperado!", response.getString("Message"));
                        }
                    }else{
                        ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                    }
                    if(runnableProgress!=null){
                        runnableProgress.run();
                    }
                    return;
                }
            }

            // A missing or JSON-null ReturnedObject ends quietly: only runnableProgress runs and
            // no dialog is shown.
            if(response.has("ReturnedObject") == false || response.isNull("ReturnedObject")){
                if(runnableProgress!=null){
                    runnableProgress.run();
                }
                return;
            }

            JSONObject jsonObject = response.getJSONObject("ReturnedObject");
            // getInt throws if the key is missing, which lands in the catch below. A local record
            // that is missing or has an id of 0 or less falls through to the not-found alert at
            // the end.
            PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = PurchaseOrderReceptionDetail.readByOrder(jsonObject.getInt("PurchaseOrderDetailId"));
            if(purchaseOrderReceptionDetail != null && purchaseOrderReceptionDetail.PurchaseOrderDetailId > 0) {

                // The capture screens receive the line, order and location ids, so they can
                // re-read the line themselves.
                Bundle bun = new Bundle();
                bun.putInt("PurchaseOrderDetailId", purchaseOrderReceptionDetail.PurchaseOrderDetailId);
                bun.putInt("PurchaseOrderId", purchaseOrderId);
                bun.putInt("LocationId", LocationId);

                // Lot control is tested before serial control, so a line with both flags opens the
                // lot screen. Neither branch changes quantities or runs a callback.
                if (purchaseOrderReceptionDetail.ControlLot) {
                    Intent intent = new Intent(getActivity(), CreateReceptionLotDetailActivity.class);
                    intent.putExtras(bun);
                    getActivity().startActivity(intent);
                    return;
                }

                if (purchaseOrderReceptionDetail.ControlSerial) {
                    Intent intent = new Intent(getActivity(), CreateReceptionSerialDetailActivity.class);
                    intent.putExtras(bun);
                    getActivity().startActivity(intent);
                    return;
                }

                // With SetQuantityOnClick on, no unit is added here; the line is parked in the
                // static field and runManual is expected to collect the quantity.
                if(Setting.read().SetQuantityOnClick == true){
                    PurchaseOrderReceptionDetailApi.purchaseOrderReceptionDetail = purchaseOrderReceptionDetail;
                    if(runManual != null){
                        runManual.run();
                    }

                    return;
                }


                // The increment happens before the check, so on refusal the in-memory object is
                // off by one but is never written back. Example: ordered 10, received 7, quantity
                // 3 becomes 4, which exceeds the pending 3, so the scan is refused and the alert
                // shows 4 and 3.
                purchaseOrderReceptionDetail.Quantity = (purchaseOrderReceptionDetail.Quantity + 1);
                if (purchaseOrderReceptionDetail.Quantity > (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received)) {
                    if(runnableProgress!=null){
                        runnableProgress.run();
                    }
                    ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + purchaseOrderReceptionDetail.Quantity + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
                    return;
                }

                // Set only once the unit is accepted, right before the line is written.
                PurchaseOrderReceptionDetailId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                // Looks up the transit record for this order line at this location. An existing
                // record gets one more picked unit, and a new record starts at 1, so after n
                // accepted scans PickedQuantity is n.
                V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, LocationId);
                if(locationTransitDetail != null){
                    locationTransitDetail.PickedQuantity = (locationTransitDetail.PickedQuantity + 1);
                    V2LocationTransitDetail.update(locationTransitDetail);
                } else {
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    // The new record uses a fixed transaction code, an empty document code and
                    // document id 0. ItemId and LocationId get the same two values that read() was
                    // given above.
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = warehouseCode;
                    locationTransitDetailNew.LocationId = LocationId;
                    locationTransitDetailNew.PickedQuantity = 1;
                    locationTransitDetailNew.Reserved = 0;
                    locationTransitDetailNew.save();
                }

                if(purchaseOrderReceptionDetail != null) {

                    // Looks for the reception header of this order and falls back to the
                    // no-argument read. Progress is only synced when a non-empty PurchaseOrderCode
                    // is found.
                    PurchaseOrderReception poRec = PurchaseOrderReception.readByOrder(purchaseOrderId);

                    if(poRec == null)
                    {
                        poRec = PurchaseOrderReception.read();
                    }

                    String poCode = (poRec != null) ? poRec.PurchaseOrderCode : "";
                    if(!poCode.isEmpty()){
                        // Reports the line's running quantity after the increment, not the single
                        // unit just added. A null warehouse code is sent as an empty string.
                        V5TaskApi.SyncTaskProgress(
                            purchaseOrderReceptionDetail.CompanyCode,
                            (warehouseCode != null) ? warehouseCode : "",
                            poCode,
                            "RECEPTION",
                            purchaseOrderReceptionDetail.ProductReference,
                            purchaseOrderReceptionDetail.Quantity,
                            LocationId
                        );
                    }
                    
                }

                // Success is signalled only after the line write, the transit update and the sync
                // call have all been issued.
                if(runnable != null){
                    runnable.run();
                }

                return;
            }

            if(runnableProgress!=null){
                runnableProgress.run();
            }
            // Reached when the server named a line that is not stored locally.
            ShowDialog.Alert("No encontrado!","El Producto [" + barcode + "] no se encuentra en la orden de compra.", true);

        } catch (Exception ex) {
            // JSON access errors and failures in the local reads or writes end here with an error
            // dialog. No callback is run, so a caller waiting on runnableProgress is not notified.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }


/**
 * List variant: it calls the getdetailsbyorder endpoint, which can return several order lines for
 * one product. It adds runExpire, which is run after a successful unit when the product expires
 * and the line has no expiry date yet.
 */
public static void GetDetailsByOrder(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int purchaseOrderId, int LocationId, String warehouseCode, Runnable runnable, Runnable runnableProgress, Runnable runManual, Runnable runExpire) {
    try {
        PurchaseOrderReceptionDetailId = 0;
        Host host = Host.read();
        if(host == null){ 
            return; 
        }

        BaseVolley baseVolley = new BaseVolley(); 
        Map<String, String> params = new HashMap<>(); 
        params.put("CompanyCode", purchaseOrderReceptionDetail.CompanyCode);
        params.put("CostCenterCode", purchaseOrderReceptionDetail.CostCenterCode);
        params.put("ProductReference", purchaseOrderReceptionDetail.ProductReference );
        JSONObject postData = new JSONObject(params);
        String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorderreceptiondetail/getdetailsbyorder/" + purchaseOrderId;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
            Request.Method.POST,
            url,
            postData,
            response -> {
                validateGetDetailsByOrderResponse(
                    response,
                    runnable,
                    runnableProgress,
                    runManual,
                    runExpire,
                    purchaseOrderReceptionDetail.ProductReference,
                    LocationId,
                    warehouseCode,
                    purchaseOrderId
                );
            },
            error -> {
                // Same failure handling as the single-line request: show the error, then release
                // the caller through runnableProgress.
                VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);

                if(runnableProgress != null){
                    runnableProgress.run();
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                try {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                } catch (Exception e) {
                    throw new AuthFailureError("Error while retrieving headers", e);
                }
            }
        };

        baseVolley.addToQueue(jsObjRequest);
    }
    catch (Exception ex) {
        ex.printStackTrace(); 
        ShowDialog.Error("Error inesperado!", ex.getMessage());
    }
}



    /**
     * Picks one line out of a server list, then branches like the single-line validator. The
     * automatic add-one-unit path is gated by ManualQuantityPurchaseOrderReception and
     * WeightyProduct rather than SetQuantityOnClick, and it can end with an expiry-date prompt.
     */
    private static void validateGetDetailsByOrderResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, Runnable runManual, Runnable runExpire, String barcode, int LocationId, String warehouseCode, int purchaseOrderId){
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    String msg = response.getString("Message");
                    if (msg.contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!", msg, true);
                    } else {
                        ShowDialog.Error("Error inesperado!", msg);
                    }
                } else { 
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado."); 
                }

                if (runnableProgress != null) {
                    runnableProgress.run();
                }
                return;
            }
            
            // Unlike the single-line variant, a missing or null list is reported to the user as an
            // invalid reply.
            if (!response.has("ReturnedObjectList") || response.isNull("ReturnedObjectList")) {
                if (runnableProgress != null) {
                    runnableProgress.run();
                }
                ShowDialog.Error("Error inesperado!", "Respuesta inválida: no viene ReturnedObjectList.");
                return;
            }

            JSONArray jsonArray = response.getJSONArray("ReturnedObjectList");
            // Only fields marked @Expose are filled. The parsed items are used solely for their
            // PurchaseOrderDetailId, since each is re-read from local storage below.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            ArrayList<PurchaseOrderReceptionDetail> list = gson.fromJson(
                jsonArray.toString(),
                new TypeToken<ArrayList<PurchaseOrderReceptionDetail>>() {}.getType()
            );

            // An empty list means the product has no line on this order.
            if (list == null || list.isEmpty()) {
                if (runnableProgress != null) {
                    runnableProgress.run();
                }
                ShowDialog.Alert("No encontrado!", "Producto no encontrado.", true);
                return;
            }

            PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = null;

            // Pick the first order line that still has quantity pending
            for (PurchaseOrderReceptionDetail item : list) {
                // Null entries in the JSON array are skipped.
                if (item == null) { 
                    continue; 
                }
                PurchaseOrderReceptionDetail d = PurchaseOrderReceptionDetail.readByOrder(item.PurchaseOrderDetailId);

                if (d != null && d.PurchaseOrderDetailId > 0) {

                    // Pending here also subtracts the quantity already scanned locally. Example:
                    // ordered 10, received 7, scanned 3 gives 0, so the line is skipped and the
                    // next one is tried.
                    double pending = d.PurchaseOrderQuantity - d.Received - d.Quantity;
                    if (pending > 0) { 
                        purchaseOrderReceptionDetail = d; 
                        break; 
                    }
                }
            }

            // Every listed line was either missing locally or had nothing pending.
            if (purchaseOrderReceptionDetail == null) {
                if (runnableProgress != null) {
                    runnableProgress.run();
                }
                ShowDialog.Alert("Completado", "El Producto [" + barcode + "] ya fue recibido completamente en esta orden.", true);
                return;
            }

            Bundle bun = new Bundle();
            bun.putInt("PurchaseOrderDetailId", purchaseOrderReceptionDetail.PurchaseOrderDetailId);
            bun.putInt("PurchaseOrderId", purchaseOrderId);
            bun.putInt("LocationId", LocationId);

            // Lot is checked before serial, as in the single-line validator, and both exits leave
            // quantities untouched.
            if (purchaseOrderReceptionDetail.ControlLot) {
                Intent intent = new Intent(getActivity(), CreateReceptionLotDetailActivity.class);
                intent.putExtras(bun);
                getActivity().startActivity(intent);
                return;
            }

            if (purchaseOrderReceptionDetail.ControlSerial) {
                Intent intent = new Intent(getActivity(), CreateReceptionSerialDetailActivity.class);
                intent.putExtras(bun);
                getActivity().startActivity(intent);
                return;
            }

            // One unit is added automatically only when manual-quantity reception is off and
            // WeightyProduct is not 1; every other case goes to the runManual branch at the end.
            if (!Setting.read().ManualQuantityPurchaseOrderReception && purchaseOrderReceptionDetail.WeightyProduct != 1) {
                purchaseOrderReceptionDetail.Quantity = (purchaseOrderReceptionDetail.Quantity + 1);

                // This check leaves out the locally scanned quantity because Quantity already
                // includes it after the increment. Example: ordered 10, received 7, quantity 2
                // becomes 3, and 3 is not above 3, so the scan is accepted.
                double pending = (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);
                if (purchaseOrderReceptionDetail.Quantity > pending) {
                    if (runnableProgress != null) {
                        runnableProgress.run();
                    }
                    ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + purchaseOrderReceptionDetail.Quantity + "] es mayor que la pendiente [" + pending + "].", true);
                    return;
                }

                PurchaseOrderReceptionDetailId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;

                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                // Same per-location transit bookkeeping as the single-line path: an existing
                // record gets one more unit, and a missing one is created with 1.
                V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(
                    purchaseOrderReceptionDetail.PurchaseOrderDetailId, LocationId);

                if (locationTransitDetail != null) {
                    locationTransitDetail.PickedQuantity = (locationTransitDetail.PickedQuantity + 1);
                    V2LocationTransitDetail.update(locationTransitDetail);

                } else {
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = warehouseCode;
                    locationTransitDetailNew.LocationId = LocationId;
                    locationTransitDetailNew.PickedQuantity = 1; 
                    locationTransitDetailNew.Reserved = 0;
                    locationTransitDetailNew.save();
                }

                if (purchaseOrderReceptionDetail != null) {
                    PurchaseOrderReception poRec = PurchaseOrderReception.readByOrder(purchaseOrderId);

                    if (poRec == null) {
                        poRec = PurchaseOrderReception.read();
                    }

                    String poCode = (poRec != null) ? poRec.PurchaseOrderCode : "";
                    if (!poCode.isEmpty()) {
                        // Sends the line's cumulative quantity after this scan, along with the
                        // order code found above.
                        V5TaskApi.SyncTaskProgress(
                            purchaseOrderReceptionDetail.CompanyCode,
                            (warehouseCode != null) ? warehouseCode : "",
                            poCode,
                            "RECEPTION",
                            purchaseOrderReceptionDetail.ProductReference,
                            purchaseOrderReceptionDetail.Quantity,
                            LocationId
                        );
                    }
                }

                // runnable runs before the expiry check, so a successful scan can trigger both
                // runnable and runExpire.
                if (runnable != null) {
                    runnable.run();
                }
                
                if(purchaseOrderReceptionDetail != null){
                    if(purchaseOrderReceptionDetail.ProductExpires){
                        // The expiry prompt fires when the product expires and the line has no
                        // date yet. Because runnable has already run, the unit counts as received
                        // whether or not a date is then entered.
                        if(purchaseOrderReceptionDetail.DateExpire == null || purchaseOrderReceptionDetail.DateExpire.isEmpty()){
                            PurchaseOrderReceptionDetailApi.purchaseOrderReceptionDetail = purchaseOrderReceptionDetail;
                            if(runExpire != null){
                                runExpire.run();
                            }
                            
                            return;
                        }
                    }
                }

                return;
            } else {
                // Manual path: the selected line, with its quantity unchanged, is parked for
                // runManual.
                PurchaseOrderReceptionDetailApi.purchaseOrderReceptionDetail = purchaseOrderReceptionDetail;
                if (runManual != null) {
                    runManual.run();
                }
                return;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Same endpoint and request as GetDetailByOrder, but its validator always adds one unit to a
     * locally found line. It never opens the lot or serial screens and has no manual-quantity
     * callback.
     */
    public static void GetDetailByOrderWithoutLot(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int purchaseOrderId, int LocationId, String warehouseCode, Runnable runnable, Runnable runnableProgress){
        try{
            PurchaseOrderReceptionDetailId = 0;
            Host host = Host.read();
            if(host == null){
                return;
            }

            BaseVolley baseVolley = new BaseVolley();
            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", purchaseOrderReceptionDetail.CompanyCode);
            params.put("CostCenterCode", purchaseOrderReceptionDetail.CostCenterCode);
            params.put("ProductReference", purchaseOrderReceptionDetail.ProductReference);
            JSONObject postData = new JSONObject(params);
            String url = "http://" + host.local_host+"/ADG-WMS-API/purchaseorderreceptiondetail/getdetailbyorder/" + purchaseOrderId;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postData, response -> {
                        // Only runnable and runnableProgress are forwarded, since this flow never
                        // asks for a manual quantity.
                        validateGetDetailByOrderWithoutLotResponse(response, runnable, runnableProgress, 
                            purchaseOrderReceptionDetail.ProductReference, LocationId, warehouseCode, purchaseOrderId);
                    }, error -> {
                        VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el detalle.", true);
                        if(runnableProgress!=null){
                            runnableProgress.run();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            try {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Content-Type", "application/json");
                                return params;
                            } catch (Exception e) {
                                throw new AuthFailureError("Error while retrieving headers", e);
                            }
                        }
                    };
            baseVolley.addToQueue(jsObjRequest);        
        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Single-line reply handling like validateGetDetailByOrderResponse, but without the lot,
     * serial and SetQuantityOnClick branches.
     */
    private static void validateGetDetailByOrderWithoutLotResponse(JSONObject response, Runnable runnable, Runnable runnableProgress, 
                                                  String barcode, int LocationId, String warehouseCode, int purchaseOrderId){
        try{
            if(response.has("Error") == true){
                if(response.getBoolean("Error") == true){
                    if(response.has("Message") == true){
                        if (response.getString("Message").contains("P0001")) {
                            ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
                        }else{
                            ShowDialog.Error("Error inesperado!", response.getString("Message"));
                        }
                    }else{
                        ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                    }
                    if(runnableProgress!=null){
                        runnableProgress.run();
                    }
                    return;
                }
            }

            // As in the other single-line validator, a missing object ends silently with
            // runnableProgress only.
            if(response.has("ReturnedObject") == false || response.isNull("ReturnedObject")){
                if(runnableProgress!=null){
                    runnableProgress.run();
                }
                return;
            }

            JSONObject jsonObject = response.getJSONObject("ReturnedObject");
            PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = PurchaseOrderReceptionDetail.readByOrder(jsonObject.getInt("PurchaseOrderDetailId"));
            if(purchaseOrderReceptionDetail != null && purchaseOrderReceptionDetail.PurchaseOrderDetailId > 0) {


                // Every line found locally gets one unit, whatever its lot or serial flags. The
                // same check against the pending amount (ordered minus received) applies, before the
                // line is changed, so a refusal leaves it as it was.
                if (purchaseOrderReceptionDetail.Quantity + 1 > (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received)) {
                    if(runnableProgress!=null){
                        runnableProgress.run();
                    }
                    ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + (purchaseOrderReceptionDetail.Quantity + 1) + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
                    return;
                }
                // The increment happens only after the check passes, so the in-memory line stays
                // correct on refusal.
                purchaseOrderReceptionDetail.Quantity = (purchaseOrderReceptionDetail.Quantity + 1);

                PurchaseOrderReceptionDetailId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                // The transit record is updated the same way as in the other flows: one more
                // picked unit, or a new record starting at 1.
                V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, LocationId);
                if(locationTransitDetail != null){
                    locationTransitDetail.PickedQuantity = (locationTransitDetail.PickedQuantity + 1);
                    V2LocationTransitDetail.update(locationTransitDetail);
                } else {
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = warehouseCode;
                    locationTransitDetailNew.LocationId = LocationId;
                    locationTransitDetailNew.PickedQuantity = 1;
                    locationTransitDetailNew.Reserved = 0;
                    locationTransitDetailNew.save();
                }

                if(purchaseOrderReceptionDetail != null) {

                    PurchaseOrderReception poRec = PurchaseOrderReception.readByOrder(purchaseOrderId);

                    if(poRec == null)
                    {
                        poRec = PurchaseOrderReception.read();
                    }

                    String poCode = (poRec != null) ? poRec.PurchaseOrderCode : "";
                    if(!poCode.isEmpty()){
                        // Progress carries the line's total quantity after this unit, and a null
                        // warehouse code is sent as an empty string.
                        V5TaskApi.SyncTaskProgress(
                            purchaseOrderReceptionDetail.CompanyCode,
                            (warehouseCode != null) ? warehouseCode : "",
                            poCode,
                            "RECEPTION",
                            purchaseOrderReceptionDetail.ProductReference,
                            purchaseOrderReceptionDetail.Quantity,
                            LocationId
                        );
                    }
                    
                }

                if(runnable != null){
                    runnable.run();
                }

                return;
            }

            if(runnableProgress!=null){
                runnableProgress.run();
            }
            // The server matched a line that is missing locally, or has an id of 0 or less, so the
            // scan is reported as not on the order.
            ShowDialog.Alert("No encontrado!","El Producto [" + barcode + "] no se encuentra en la orden de compra.", true);

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }



}
