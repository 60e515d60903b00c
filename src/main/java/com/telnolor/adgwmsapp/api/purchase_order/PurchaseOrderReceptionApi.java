/*
 * Client for the reception endpoints of a remote HTTP API. Each public method reads the host with
 * Host.read(), builds a Volley JsonObjectRequest, queues it and returns before any reply arrives.
 * The reply goes to a private validator that reads the JSON envelope (Error, Message, then
 * ReturnedObject or AffectedRows) and runs either the success or the failure Runnable. GetById and
 * GetForReception also rewrite the locally stored reception, its details and its child tables, so
 * callers should read local data only once the success Runnable has run. Insert sends the
 * reception serialized by Gson, and Update sends a flat map of string fields.
 */
package com.telnolor.adgwmsapp.api.purchase_order;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Has only static methods and keeps no fields, so the only state these operations share is the
 * local store behind the model classes they write to.
 */
public class PurchaseOrderReceptionApi extends Repository {
    // region GetById
    /**
     * Obtiene registro por Id.
     */
    public static void GetById(
            int purchaseOrderReceptionId,
            final Runnable runnable,
            final Runnable runnableNegative) {
        // The try covers only building and queueing the request. Failures in the reply are handled
        // later in the callbacks.
        try {
            final Host host = Host.read();
            // With no host configured the method returns quietly and runs neither callback, so a
            // caller waiting on a callback is never told.
            if (host == null) {
                return;
            }

            final BaseVolley baseVolley = new BaseVolley();
            // Plain http, with the reception id as the last path segment. For example, id 15 gives
            // ".../ADG-WMS-API/purchaseorderreception/15".
            final String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorderreception/" + purchaseOrderReceptionId;

            // A GET has no real payload, so an empty JSONObject is passed as the body.
            JSONObject parameters = new JSONObject();

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, parameters,
                    response -> validateGetByIdResponse(response, runnable, runnableNegative),
                    volleyError -> {
                        // A network or HTTP failure is shown through VolleyErrorMsg first, then
                        // the failure callback runs.
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar la recepción.", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
                    }) {
                // Every request here sends a JSON Content-Type. The catch turns any exception into
                // AuthFailureError, the only checked type this override may throw.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");

                        return params;
                    } catch (final Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            // Queueing is asynchronous: GetById returns right away, and the result comes only
            // through runnable or runnableNegative.
            baseVolley.addToQueue(jsonObjectRequest);
        } catch (final Exception ex) {
            // An exception while building the request shows a dialog but runs neither callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Checks in order: a true Error flag, then a non-null ReturnedObject with a positive id, then
     * the fallback. The first match decides the result.
     */
    private static void validateGetByIdResponse(
            final JSONObject response,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            // The Error flag is checked first, so Error true wins even when a ReturnedObject is
            // also sent. has() keeps a missing flag from throwing.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                final JSONObject jsonObject = response.getJSONObject("ReturnedObject");

                // An id of 0, a negative id or no id counts as not found and shows the alert
                // below.
                if (jsonObject.has("PurchaseOrderReceptionId") && jsonObject.getInt("PurchaseOrderReceptionId") > 0) {
                    // Eliminar cualquier registro previo
                    PurchaseOrderReception.deleteAll();
                    // These four tables are emptied before writing, so the store holds only the
                    // reception just fetched. The transit lot details and serial documents that
                    // GetForReception also replaces are not touched here.
                    PurchaseOrderReceptionDetail.deleteAll();
                    V2LocationTransitDetail.deleteAll();
                    V2ReceptionLot.deleteAll();

                    // Deserializador para los detalles.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();

                    // Guardar recepción.
                    PurchaseOrderReception.write(response.getJSONObject("ReturnedObject"));

                    // Guardar detalles.
                    if (jsonObject.has("Details")) {
                        // The TypeToken carries the generic list type at runtime so Gson builds
                        // the right element class. The raw ArrayList cast only fits the writer's
                        // parameter. If the key is missing, the table stays empty after the
                        // deletion above.
                        PurchaseOrderReceptionDetail.writePurchaseOrderReceptionDetails(
                                (ArrayList) gson.fromJson(jsonObject.getJSONArray("Details").toString(),
                                        new TypeToken<ArrayList<PurchaseOrderReceptionDetail>>(){}.getType()));
                    }

                    // Guardar detalles ubicaciones de transito.
                    if (jsonObject.has("LocationTransitDetails")) {
                        V2LocationTransitDetail.writeLocationTransitDetails(
                                (ArrayList) gson.fromJson(jsonObject.getJSONArray("LocationTransitDetails").toString(),
                                        new TypeToken<ArrayList<V2LocationTransitDetail>>(){}.getType()));
                    }

                    // Guardar lotes/series de recepcion.
                    if (jsonObject.has("ReceptionLots")) {
                        V2ReceptionLot.writeReceptionLots(
                                (ArrayList) gson.fromJson(jsonObject.getJSONArray("ReceptionLots").toString(),
                                        new TypeToken<ArrayList<V2ReceptionLot>>(){}.getType()));
                    }

                    // Runs only after every table write has finished, so the callback can read a
                    // complete local copy.
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    ShowDialog.Alert("No encontrada!", "Recepción no encontrada", true);

                    if (runnableNegative != null) {
                        runnableNegative.run();
                    }
                }
            } else {
                // No Error flag and no usable ReturnedObject: the failure callback runs without
                // any dialog.
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (final Exception ex) {
            // An exception thrown after the deletions leaves whatever was written up to that
            // point. Here only a dialog is shown and runnableNegative is not run, unlike the
            // GetForReception validator.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    // endregion

    // region GetForReception
    /**
     * Obtiene recepción para poder realizarla.
     */
    public static void GetForReception(
            int purchaseOrderId,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            final Host host = Host.read();
            if (host == null) {
                return;
            }

            final BaseVolley baseVolley = new BaseVolley();
            // Keyed by the purchase order id rather than the reception id, under the
            // "forreception" path segment.
            final String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorderreception/forreception/" + purchaseOrderId;

            JSONObject parameters = new JSONObject();

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, parameters,
                    response -> validateGetForReceptionResponse(response, runnable, runnableNegative),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al sincronizar la recepción.", true);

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
                    } catch (final Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);
        } catch (final Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Same envelope checks as validateGetByIdResponse. The difference is that an order already
     * stored locally has its details merged rather than replaced.
     */
    private static void validateGetForReceptionResponse(
            final JSONObject response,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                final JSONObject jsonObject = response.getJSONObject("ReturnedObject");

                // Found means a positive PurchaseOrderId in the returned object. Otherwise the
                // "not found" alert and the failure callback follow.
                if (jsonObject.has("PurchaseOrderId") && jsonObject.getInt("PurchaseOrderId") > 0) {
                    // Obtener objeto recepción.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    // Parsed with the @Expose-only Gson, so the object's Details list is filled
                    // from the JSON through Gson, not by hand.
                    PurchaseOrderReception purchaseOrderReception =
                            gson.fromJson(response.getJSONObject("ReturnedObject").toString(), PurchaseOrderReception.class);

                    // Intentar buscar la orden.
                    PurchaseOrderReception purchaseOrderReceptionSaved = PurchaseOrderReception.readByOrder(purchaseOrderReception.PurchaseOrderId);

                    // No stored reception for this order: every earlier reception and detail is
                    // dropped, and the API copy is saved as it came.
                    if (purchaseOrderReceptionSaved == null) {
                        // Eliminar cualquier recepción previa.
                        PurchaseOrderReception.deleteAll();
                        purchaseOrderReception.save();

                        // Limpiar los detalles de la orden.
                        PurchaseOrderReceptionDetail.deleteAll();

                        // Agregar detalles de la orden.
                        for (PurchaseOrderReceptionDetail detail : purchaseOrderReception.Details) {
                            detail.save();
                        }
                    } else {
                        // The order is already stored: the header is updated in place, and the
                        // details are merged below so rows already held locally are kept.
                        PurchaseOrderReception.update(purchaseOrderReception);

                        // Obtener detalles actuales.
                        ArrayList<PurchaseOrderReceptionDetail> currentDetails = PurchaseOrderReceptionDetail.readAll();
                        // Guardamos mapeo de DetalleId -> Detalle actual.
                        Map<Integer, PurchaseOrderReceptionDetail> currentMap = new HashMap<>();
                        // Each current detail is indexed under its own id and, when positive,
                        // under its previous id too. So an API detail can find it by either id.
                        // For example, a row with id 7 and previous id 3 is found by 7 or by 3.
                        // When two rows share a key, the one put later wins.
                        for (PurchaseOrderReceptionDetail d : currentDetails) {
                            currentMap.put(d.PurchaseOrderDetailId, d);
                            if (d.PurchaseOrderDetailPreviousId > 0) {
                                // Puede pasar que se referencie el Id anterior.
                                currentMap.put(d.PurchaseOrderDetailPreviousId, d);
                            }
                        }
                        // Recorremos los detalles de la api.
                        Set<Integer> apiIds = new HashSet<>();
                        for (PurchaseOrderReceptionDetail apiDetail : purchaseOrderReception.Details) {
                            // The API detail's own id is tried first. Its previous id is tried
                            // only when that misses and is positive.
                            PurchaseOrderReceptionDetail existing = currentMap.get(apiDetail.PurchaseOrderDetailId);
                            if (existing == null && apiDetail.PurchaseOrderDetailPreviousId > 0) {
                                existing = currentMap.get(apiDetail.PurchaseOrderDetailPreviousId);
                            }
                            if (existing != null) {
                                // Se actualiza el detalle actual con el Id actual de la api.
                                PurchaseOrderReceptionDetail.update(existing.PurchaseOrderDetailId, apiDetail);
                                // The API's id is recorded for the deletion pass below, whether
                                // the detail was updated or inserted.
                                apiIds.add(apiDetail.PurchaseOrderDetailId);
                            } else {
                                // Insertar nuevo detalle.
                                apiDetail.save();
                                apiIds.add(apiDetail.PurchaseOrderDetailId);
                            }
                        }
                        // Los detalles actuales que no existen en la api se eliminan.
                        for (PurchaseOrderReceptionDetail current : currentDetails) {
                            if (!apiIds.contains(current.PurchaseOrderDetailId)) {
                                PurchaseOrderReceptionDetail.delete(current);
                            }
                        }
                    }

                    // Eliminar lotes y series.
                    V2ReceptionLot.deleteAll();

                    // Agregar lotes y series
                    if (jsonObject.has("ReceptionLots")) {
                        V2ReceptionLot.write(jsonObject.getJSONArray("ReceptionLots"));
                    }

                    // Eliminar detalles de ubicación de tránsito.
                    V2LocationTransitDetail.deleteAll();

                    // Agregar detalles de ubicación de transito.
                    if (jsonObject.has("LocationTransitDetails")) {
                        V2LocationTransitDetail.write(jsonObject.getJSONArray("LocationTransitDetails"));
                    }

                    // Eliminar detalles de lotes de ubicación de tránsito.
                    V2LocationTransitLotDetail.deleteAll();

                    // Agregar detalles de lotes de ubicación de transito.
                    if (jsonObject.has("LocationTransitLotDetails")) {
                        V2LocationTransitLotDetail.write(jsonObject.getJSONArray("LocationTransitLotDetails"));
                    }

                    // Eliminar series completas.
                    V2SerialDocument.deleteAll();

                    // Agregar series completas.
                    if (jsonObject.has("SerialDocuments")) {
                        V2SerialDocument.write(jsonObject.getJSONArray("SerialDocuments"));
                    }

                    // Runs only after all four child tables have been rewritten.
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    ShowDialog.Alert("No encontrada!", "Recepción no encontrada", true);

                    if (runnableNegative != null) {
                        runnableNegative.run();
                    }
                }
            } else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (final Exception ex) {
            // Unlike the other validators, this catch also runs the failure callback, so a caller
            // waiting on GetForReception always hears back after a reply or a network error.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());

            if (runnableNegative != null) {
                runnableNegative.run();
            }
        }
    }
    // endregion

    // region Insert
    /**
     * Guarda registro.
     * @param runnable Despues de guardar correctamente la información.
     * @param runnableNegative Despues de ocurrir un error al guardar.
     */
    public static void Insert(
            PurchaseOrderReception reception,
            Runnable runnable,
            Runnable runnableNegative) {
        try {
            final Host host = Host.read();
            if (host == null) {
                return;
            }

            final BaseVolley baseVolley = new BaseVolley();

            // The body holds only the reception's @Expose fields. Gson's JSON text is parsed into
            // a JSONObject because JsonObjectRequest takes its body in that form.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String json = gson.toJson(reception);
            JSONObject parameters = new JSONObject(json);

            // The POST goes to the collection path, with no id in the URL.
            final String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorderreception";

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
                    response -> validateInsertResponse(response, runnable, runnableNegative),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al insertar la ubicación.", true);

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
                    } catch (final Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);
        } catch (final Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    /**
     * Success needs a returned object with a positive PurchaseOrderReceptionId. A missing, null or
     * zero id runs the failure callback with no dialog.
     */
    private static void validateInsertResponse(
            final JSONObject response,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                } else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                final JSONObject jsonObject = response.getJSONObject("ReturnedObject");

                if (jsonObject.has("PurchaseOrderReceptionId") && jsonObject.getInt("PurchaseOrderReceptionId") > 0) {
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    if (runnableNegative != null) {
                        runnableNegative.run();
                    }
                }
            } else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (final Exception ex) {
            // An exception here shows a dialog but runs no callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    // endregion

    // region Update
    /**
     * Actualiza campos.
     */
    public static void Update(
            PurchaseOrderReception purchaseOrderReception,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            final Host host = Host.read();
            if (host == null) {
                return;
            }

            final BaseVolley baseVolley = new BaseVolley();

            // Every value goes in as a string, so numeric fields reach the server as JSON strings.
            // For example, PurchaseOrderReceptionId 42 is sent as "42". The Details list is not
            // part of this body.
            Map<String, String> params = new HashMap<>();
            params.put("CompanyCode", purchaseOrderReception.CompanyCode);
            params.put("CostCenterCode", purchaseOrderReception.CostCenterCode);
            params.put("PurchaseOrderReceptionCode", purchaseOrderReception.PurchaseOrderReceptionCode);
            params.put("PurchaseOrderReceptionId", String.valueOf(purchaseOrderReception.PurchaseOrderReceptionId));
            params.put("PurchaseOrderCode", purchaseOrderReception.PurchaseOrderCode);
            params.put("PurchaseOrderId", String.valueOf(purchaseOrderReception.PurchaseOrderId));
            params.put("Note", purchaseOrderReception.Note);
            params.put("Date", purchaseOrderReception.Date);
            params.put("DateAndTime", purchaseOrderReception.DateAndTime);
            params.put("UserId", String.valueOf(purchaseOrderReception.UserId));
            params.put("UserName", purchaseOrderReception.UserName);
            params.put("Status", purchaseOrderReception.Status);
            params.put("InvoiceCode", purchaseOrderReception.InvoiceCode);
            params.put("PackingSlipCode", purchaseOrderReception.PackingSlipCode);
            JSONObject parameters = new JSONObject(params);

            // The PUT carries the reception id twice, in the URL and in the body.
            final String url = "http://" + host.local_host + "/ADG-WMS-API/purchaseorderreception/" + purchaseOrderReception.PurchaseOrderReceptionId;

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parameters,
                    response -> validateUpdateResponse(response, runnable, runnableNegative),
                    volleyError -> {
                        VolleyErrorMsg.onErrorResponse(volleyError, "Error al actualizar la recepción.", true);

                        if (runnableNegative != null) {
                            runnableNegative.run();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        // This header map is separate from the body map of the same name in the
                        // enclosing method.
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");

                        return params;
                    } catch (final Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);
        } catch (final Exception ex) {
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }

    private static void validateUpdateResponse(
            final JSONObject response,
            final Runnable runnable,
            final Runnable runnableNegative) {
        try {
            // A server message containing the text P0001 is shown as an alert titled "Cantidad
            // mayor!" instead of an error dialog. In both cases the failure callback still runs.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    if (response.getString("Message").contains("P0001")) {
                        ShowDialog.Alert("Cantidad mayor!",  response.getString("Message"), true);
                    } else {
                        ShowDialog.Error("Error inesperado!",  response.getString("Message"));
                    }
                } else {
                    ShowDialog.Error("Error inesperado!",  "Ha ocurrido un error inesperado.");
                }

                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                if (runnableNegative != null) {
                    runnableNegative.run();
                }
            }
        } catch (final Exception ex) {
            // As in the other validators, an exception here shows a dialog but runs neither
            // callback.
            ex.printStackTrace();
            ShowDialog.Error("Error inesperado!", ex.getMessage());
        }
    }
    // endregion
}
