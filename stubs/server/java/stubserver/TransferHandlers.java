// Stand-in for the app's server: warehouse transfers: requests, dispatches, receptions (api/v2/transfer*, V3TransferRequestEventApi) and dispatch tasks.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.baseUnit;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

/**
 * A transfer request (TransferRequests) names an origin and a destination warehouse and its lines
 * (Reference, Quantity, Dispatched). Dispatching it writes a TransferDispatches row whose lines
 * keep what left each origin location (Locations, with Lots) and which Serials, takes that stock
 * out of the origin and adds to Dispatched; receiving it adds the stock at the destination and to
 * Received. The request's event (TransferRequestEvents) keeps who is collecting it.
 */
final class TransferHandlers {
    private TransferHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v2/transferrequest/{company}/{userId}", req -> requests(s, req));
        r.add("PUT", "v3/transferrequestevent/{eventId}", req -> updateEvent(s, req));
        r.add("GET", "v2/transferdispatchdetail/{company}/{requestCode}", req -> requestDetails(s, req));
        r.add("POST", "v2/transferdispatchdetail/search/{locationId}/{requestCode}", req -> searchForDispatch(s, req));
        r.add("POST", "v2/transferdispatchdetail/searchforreception/{locationId}/{requestCode}", req -> searchForReception(s, req));
        r.add("POST", "v2/transferdispatch/insert", req -> insertDispatch(s, req.obj()));
        r.add("GET", "v2/transferdispatch/headers/{company}/{costCenter}/{warehouse}/{userId}", req -> dispatchHeaders(s, req));
        r.add("GET", "v2/transferdispatch/{company}/{dispatchId}", req -> dispatch(s, req));
        r.add("POST", "v2/transferreception/insert", req -> insertReception(s, req.obj()));
        r.add("POST", "v5/task/transfer-dispatch/complete", req -> completeDispatchTask(s, req.obj()));
        r.add("POST", "v5/task/transfer/auto-confirm-origin", req -> autoConfirmOrigin(s, req.obj()));
    }

    // ---- requests and their events ----

    /** The company's requests leaving one of the user's warehouses with lines not yet dispatched. */
    private static JsonObject requests(Store s, Router.Req req) {
        JsonObject user = s.user(req.intVar("userId"));
        if (user == null) return error("Usuario no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject tr : s.rows("TransferRequests")) {
            if (!s.sameCompany(req.var("company"), str(tr, "CompanyCode")) || open(tr, "Dispatched") <= 0) continue;
            boolean listed = false;
            for (var w : user.getAsJsonArray("Warehouses")) listed |= w.getAsString().equalsIgnoreCase(str(tr, "OriginWarehouse"));
            if (!listed) continue;
            JsonObject v = pick(tr, "TransferRequestId", "TransferRequestCode", "CompanyCode", "CostCenterCode", "TransferRequestDate",
                    "OriginWarehouse", "DestinationWarehouse", "Observations");
            double dispatched = 0;
            for (JsonObject line : objects(tr.getAsJsonArray("Details"))) dispatched += dbl(line, "Dispatched");
            v.addProperty("Status", dispatched > 0 ? "PARCIAL" : "PENDIENTE");
            JsonObject event = event(s, num(tr, "TransferRequestId"));
            if (event != null) {
                v.addProperty("EventId", num(event, "EventId"));
                v.addProperty("Collecting", bool(event, "Collecting"));
                v.addProperty("Collected", bool(event, "Collected"));
                v.addProperty("UserName", str(event, "UserName"));
            }
            out.add(v);
        }
        return list(out);
    }

    /** What the document's lines still lack of their Quantity by doneKey (Dispatched, Received). */
    private static double open(JsonObject doc, String doneKey) {
        double open = 0;
        for (JsonObject line : objects(doc.getAsJsonArray("Details"))) open += Math.max(0, dbl(line, "Quantity") - dbl(line, doneKey));
        return open;
    }

    private static JsonObject event(Store s, int requestId) {
        return s.first("TransferRequestEvents", "RequestId", requestId);
    }

    /** Sets the event's flags; another user may not start collecting a request being collected. */
    private static JsonObject updateEvent(Store s, Router.Req req) {
        JsonObject event = s.first("TransferRequestEvents", "EventId", req.intVar("eventId"));
        JsonObject body = req.obj();
        if (event == null || num(event, "RequestId") != num(body, "RequestId")) return error("Evento de la solicitud no encontrado.");
        if (bool(body, "Collecting") && bool(event, "Collecting") && num(event, "UserId") != num(body, "UserId")) {
            return error("La solicitud ya está siendo despachada por " + str(event, "UserName") + ".");
        }
        for (String flag : new String[]{"Collecting", "Collected", "AtReception", "Received"}) event.addProperty(flag, bool(body, flag));
        event.addProperty("UserId", num(body, "UserId"));
        event.addProperty("UserName", str(body, "UserName"));
        event.addProperty("Date", V5TaskHandlers.now());
        JsonObject reply = ok();
        reply.addProperty("AffectedRows", 1);
        return reply;
    }

    private static JsonObject request(Store s, String company, String code) {
        for (JsonObject tr : s.rows("TransferRequests")) {
            if (s.sameCompany(company, str(tr, "CompanyCode")) && str(tr, "TransferRequestCode").equalsIgnoreCase(code)) return tr;
        }
        return null;
    }

    // ---- dispatch lines of a request ----

    private static JsonObject requestDetails(Store s, Router.Req req) {
        JsonObject tr = request(s, req.var("company"), req.var("requestCode"));
        if (tr == null) return error("Solicitud de traslado no encontrada.");
        JsonArray out = new JsonArray();
        List<JsonObject> lines = objects(tr.getAsJsonArray("Details"));
        for (int i = 0; i < lines.size(); i++) {
            if (dbl(lines.get(i), "Quantity") > dbl(lines.get(i), "Dispatched")) out.add(requestLine(s, tr, lines.get(i), i + 1, 0));
        }
        return list(out);
    }

    /**
     * The scanned text (reference or barcode) as a line of the request: an empty ProductReference
     * when the request lacks it, the quantity still to dispatch, and only the stock at the scanned
     * location when one is given.
     */
    private static JsonObject searchForDispatch(Store s, Router.Req req) {
        JsonObject tr = request(s, str(req.obj(), "CompanyCode"), req.var("requestCode"));
        if (tr == null) return error("Solicitud de traslado no encontrada.");
        JsonObject product = s.productByCode(str(req.obj(), "ProductReference"));
        List<JsonObject> lines = objects(tr.getAsJsonArray("Details"));
        for (int i = 0; product != null && i < lines.size(); i++) {
            if (str(lines.get(i), "Reference").equalsIgnoreCase(str(product, "Reference"))) {
                return ok(requestLine(s, tr, lines.get(i), i + 1, req.intVar("locationId")));
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("ProductReference", "");
        return ok(none);
    }

    /** One request line with the origin's stock by location (and lot) and its serials there. */
    private static JsonObject requestLine(Store s, JsonObject tr, JsonObject line, int itemId, int onlyLocation) {
        String wh = str(tr, "OriginWarehouse"), ref = str(line, "Reference");
        double open = dbl(line, "Quantity") - dbl(line, "Dispatched");
        Map<Integer, List<JsonObject>> byLocation = new LinkedHashMap<>();
        for (JsonObject st : s.rows("Stock")) {
            if (str(st, "WarehouseCode").equalsIgnoreCase(wh) && str(st, "Reference").equalsIgnoreCase(ref) && dbl(st, "Quantity") > 0
                    && (onlyLocation == 0 || num(st, "LocationId") == onlyLocation)) {
                byLocation.computeIfAbsent(num(st, "LocationId"), k -> new ArrayList<>()).add(st);
            }
        }
        Map<Integer, Double> picked = new LinkedHashMap<>();
        for (Integer locationId : byLocation.keySet()) picked.put(locationId, 0.0);
        JsonObject v = lineView(s, tr, wh, ref, itemId, open, byLocation, picked, new LinkedHashMap<>());
        v.addProperty("TransferRequestStatus", dbl(line, "Dispatched") > 0 ? "PARCIAL" : "PENDIENTE");
        if (v.get("ControlSerial").getAsBoolean()) {
            JsonArray serials = new JsonArray();
            for (JsonObject serial : s.rows("Serials")) {
                if (str(serial, "Reference").equalsIgnoreCase(ref) && str(serial, "WarehouseCode").equalsIgnoreCase(wh)
                        && (onlyLocation == 0 || num(serial, "LocationId") == onlyLocation)) {
                    serials.add(serialView(s, tr, serial, str(tr, "TransferRequestCode"), itemId));
                }
            }
            v.add("TransferDispatchDetailSerials", serials);
        }
        return v;
    }

    /**
     * The fields the dispatch and reception screens read for one product: LocationTransitDetails
     * (transaction "T" of the request code) with what is picked at each location and lot, and
     * LocationStocks with what stands there. stockByLocation holds Stock-like rows (Lot, Quantity).
     */
    private static JsonObject lineView(Store s, JsonObject doc, String wh, String ref, int itemId, double quantity,
                                       Map<Integer, List<JsonObject>> stockByLocation, Map<Integer, Double> pickedByLocation,
                                       Map<String, Double> pickedByLocationLot) {
        JsonObject product = s.product(ref);
        String company = str(doc, "CompanyCode"), cc = str(doc, "CostCenterCode"), code = str(doc, "TransferRequestCode");
        JsonObject v = new JsonObject();
        v.addProperty("CompanyCode", company);
        v.addProperty("CostCenterCode", cc);
        v.addProperty("WarehouseCode", wh);
        v.addProperty("TransferRequestCode", code);
        v.addProperty("TransferRequestDetailId", itemId);
        v.addProperty("TransferRequestQuantity", quantity);
        v.addProperty("ProductReference", ref);
        v.addProperty("ItemName", str(product, "Name"));
        JsonObject unit = baseUnit(product);
        v.addProperty("ItemUnit", str(unit, "UnitName"));
        v.addProperty("UnitId", num(unit, "UnitId"));
        v.addProperty("ItemReduce", dbl(unit, "Factor"));
        v.addProperty("ItemStatus", "PENDIENTE");
        v.addProperty("ControlLot", bool(product, "ControlLot"));
        v.addProperty("ControlSerial", bool(product, "ControlSerial"));
        double pickedTotal = 0;
        JsonArray transits = new JsonArray(), stocks = new JsonArray();
        for (Map.Entry<Integer, List<JsonObject>> e : stockByLocation.entrySet()) {
            int locationId = e.getKey();
            JsonObject location = s.location(locationId);
            double stock = 0;
            JsonArray transitLots = new JsonArray(), lotStocks = new JsonArray();
            for (JsonObject st : e.getValue()) {
                stock += dbl(st, "Quantity");
                JsonObject lot = lot(s, ref, str(st, "Lot"));
                if (lot == null) continue;
                JsonObject tl = place(company, wh, locationId, location);
                tl.addProperty("TransactionCode", "T");
                tl.addProperty("DocumentCode", code);
                tl.addProperty("CostCenterCode", cc);
                tl.addProperty("DocumentId", num(doc, "TransferRequestId"));
                tl.addProperty("ItemId", itemId);
                tl.addProperty("Reference", ref);
                tl.addProperty("ProductName", str(product, "Name"));
                tl.addProperty("LotId", num(lot, "LotId"));
                tl.addProperty("LotName", str(lot, "Lot"));
                tl.addProperty("LotExpirationDate", str(lot, "ExpirationDate"));
                tl.addProperty("OrderQuantity", quantity);
                tl.addProperty("PickedQuantity", pickedByLocationLot.getOrDefault(locationId + "/" + str(lot, "Lot"), 0.0));
                tl.addProperty("Stock", dbl(st, "Quantity"));
                transitLots.add(tl);
                JsonObject ls = place(company, wh, locationId, location);
                ls.addProperty("ProductReference", ref);
                ls.addProperty("LotId", num(lot, "LotId"));
                ls.addProperty("LotName", str(lot, "Lot"));
                ls.addProperty("LotExpirationDate", str(lot, "ExpirationDate"));
                ls.addProperty("Stock", dbl(st, "Quantity"));
                lotStocks.add(ls);
            }
            double picked = pickedByLocation.getOrDefault(locationId, 0.0);
            pickedTotal += picked;
            JsonObject t = place(company, wh, locationId, location);
            t.addProperty("TransactionCode", "T");
            t.addProperty("DocumentCode", code);
            t.addProperty("CostCenterCode", cc);
            t.addProperty("DocumentId", num(doc, "TransferRequestId"));
            t.addProperty("ItemId", itemId);
            t.addProperty("Reference", ref);
            t.addProperty("ProductName", str(product, "Name"));
            t.addProperty("OrderQuantity", quantity);
            t.addProperty("PickedQuantity", picked);
            t.addProperty("Stock", stock);
            t.add("LocationTransitLotDetails", transitLots);
            transits.add(t);
            JsonObject ls = place(company, wh, locationId, location);
            ls.addProperty("ProductReference", ref);
            ls.addProperty("Stock", stock);
            ls.addProperty("ControlLot", bool(product, "ControlLot"));
            ls.addProperty("ControlSerial", bool(product, "ControlSerial"));
            ls.add("LocationLotStocks", lotStocks);
            stocks.add(ls);
        }
        v.addProperty("PickedQuantity", pickedTotal);
        v.add("LocationTransitDetails", transits);
        v.add("LocationStocks", stocks);
        return v;
    }

    /** Company, warehouse and location fields shared by the stock and transit rows. */
    private static JsonObject place(String company, String wh, int locationId, JsonObject location) {
        JsonObject o = new JsonObject();
        o.addProperty("CompanyCode", company);
        o.addProperty("WarehouseCode", wh);
        o.addProperty("LocationId", locationId);
        o.addProperty("LocationCode", str(location, "LocationCode"));
        o.addProperty("LocationOrder", locationId);
        o.addProperty("Reserved", 0);
        return o;
    }

    private static JsonObject lot(Store s, String ref, String lotCode) {
        if (lotCode.isEmpty()) return null;
        for (JsonObject lot : s.rows("Lots")) {
            if (str(lot, "Reference").equalsIgnoreCase(ref) && str(lot, "Lot").equalsIgnoreCase(lotCode)) return lot;
        }
        return null;
    }

    private static JsonObject serialView(Store s, JsonObject doc, JsonObject serial, String requestCode, int itemId) {
        JsonObject v = new JsonObject();
        v.addProperty("CompanyCode", str(doc, "CompanyCode"));
        v.addProperty("CostCenterCode", str(doc, "CostCenterCode"));
        v.addProperty("TransferRequestCode", requestCode);
        v.addProperty("TransferDispatchId", num(doc, "TransferDispatchId"));
        v.addProperty("ProductReference", str(serial, "Reference"));
        v.addProperty("SerialId", s.rows("Serials").indexOf(serial) + 1);
        v.addProperty("SerialNumber", str(serial, "SerialNumber"));
        v.addProperty("WarehouseCode", str(serial, "WarehouseCode"));
        v.addProperty("LocationId", num(serial, "LocationId"));
        v.addProperty("ItemId", itemId);
        v.addProperty("SerialAvailable", true);
        return v;
    }

    // ---- sending a dispatch ----

    /**
     * Stores the dispatch of the picked lines. A line whose requested quantity no longer matches
     * what is still open (dispatched meanwhile) answers Modified; more than is open or than stands
     * at a location, lots or serials that do not add up, or nothing picked are refused.
     */
    private static JsonObject insertDispatch(Store s, JsonObject body) {
        JsonObject tr = request(s, str(body, "CompanyCode"), str(body, "TransferRequestCode"));
        if (tr == null) return error("Solicitud de traslado no encontrada.");
        String wh = str(tr, "OriginWarehouse");
        List<JsonObject> lines = new ArrayList<>(), sent = new ArrayList<>();
        for (JsonObject d : objects(body.getAsJsonArray("TransferDispatchDetails"))) {
            JsonObject line = null;
            for (JsonObject l : objects(tr.getAsJsonArray("Details"))) {
                if (str(l, "Reference").equalsIgnoreCase(str(d, "ProductReference"))) line = l;
            }
            if (line == null || dbl(d, "TransferRequestQuantity") != dbl(line, "Quantity") - dbl(line, "Dispatched")) {
                JsonObject reply = error("La solicitud fue modificada.");
                reply.addProperty("Modified", true);
                return reply;
            }
            if (picked(d) <= 0) continue;
            String refusal = checkPicked(s, wh, line, d);
            if (refusal != null) return error(refusal);
            lines.add(line);
            sent.add(d);
        }
        if (sent.isEmpty()) return error("El despacho no tiene productos.");

        int id = s.nextId("TransferDispatches", "TransferDispatchId");
        JsonObject dispatch = new JsonObject();
        dispatch.addProperty("TransferDispatchId", id);
        dispatch.addProperty("TransactionCode", "TD-" + (4000 + id));
        dispatch.addProperty("TransferRequestId", num(tr, "TransferRequestId"));
        for (String k : new String[]{"TransferRequestCode", "CompanyCode", "CostCenterCode"}) dispatch.addProperty(k, str(tr, k));
        dispatch.addProperty("OriginWarehouseCode", wh);
        dispatch.addProperty("DestinationWarehouseCode", str(tr, "DestinationWarehouse"));
        dispatch.addProperty("TransferDispatchDate", LocalDate.now().toString());
        dispatch.addProperty("UserId", num(body, "UserId"));
        dispatch.addProperty("UserName", str(body, "UserName"));
        dispatch.addProperty("Notes", str(body, "Notes"));
        dispatch.addProperty("Observations", str(tr, "Observations"));
        JsonArray details = new JsonArray();
        for (int i = 0; i < sent.size(); i++) {
            JsonObject d = sent.get(i), line = lines.get(i);
            String ref = str(line, "Reference");
            JsonObject out = new JsonObject();
            out.addProperty("Reference", ref);
            out.addProperty("Quantity", picked(d));
            out.addProperty("Received", 0);
            JsonArray locations = new JsonArray();
            for (JsonObject t : pickedLocations(d)) {
                JsonObject loc = new JsonObject();
                loc.addProperty("LocationId", num(t, "LocationId"));
                loc.addProperty("Quantity", dbl(t, "PickedQuantity"));
                JsonArray lots = new JsonArray();
                for (JsonObject tl : objects(t.getAsJsonArray("LocationTransitLotDetails"))) {
                    if (dbl(tl, "PickedQuantity") <= 0) continue;
                    lots.add(lotQuantity(str(tl, "LotName"), dbl(tl, "PickedQuantity")));
                    s.addStock(wh, num(t, "LocationId"), ref, str(tl, "LotName"), -dbl(tl, "PickedQuantity"));
                }
                if (lots.isEmpty()) s.addStock(wh, num(t, "LocationId"), ref, "", -dbl(t, "PickedQuantity"));
                loc.add("Lots", lots);
                locations.add(loc);
            }
            out.add("Locations", locations);
            JsonArray serials = new JsonArray();
            for (JsonObject serial : selectedSerials(s, d, wh)) {
                serial.addProperty("WarehouseCode", "");
                serial.addProperty("TransferDispatchId", id);
                serials.add(str(serial, "SerialNumber"));
            }
            out.add("Serials", serials);
            details.add(out);
            line.addProperty("Dispatched", dbl(line, "Dispatched") + picked(d));
        }
        dispatch.add("Details", details);
        s.table("TransferDispatches").add(dispatch);
        JsonObject reply = ok();
        reply.addProperty("Message", "Despacho " + str(dispatch, "TransactionCode") + " registrado.");
        return reply;
    }

    /** What a sent line picked: its locations' sum when it has picks by location, else its own quantity. */
    private static double picked(JsonObject d) {
        double sum = 0;
        for (JsonObject t : pickedLocations(d)) sum += dbl(t, "PickedQuantity");
        return sum > 0 ? sum : dbl(d, "PickedQuantity");
    }

    private static List<JsonObject> pickedLocations(JsonObject d) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : objects(d.getAsJsonArray("LocationTransitDetails"))) {
            if (dbl(t, "PickedQuantity") > 0) out.add(t);
        }
        if (out.isEmpty() && dbl(d, "PickedQuantity") > 0) {
            JsonObject whole = new JsonObject();
            whole.addProperty("LocationId", 0);
            whole.addProperty("PickedQuantity", dbl(d, "PickedQuantity"));
            whole.add("LocationTransitLotDetails", d.has("TransferDispatchDetailLots") ? lotsAsTransit(d) : new JsonArray());
            out.add(whole);
        }
        return out;
    }

    /** A line picked without locations carries its lots as TransferDispatchDetailLots. */
    private static JsonArray lotsAsTransit(JsonObject d) {
        JsonArray out = new JsonArray();
        for (JsonObject lot : objects(d.getAsJsonArray("TransferDispatchDetailLots"))) {
            JsonObject tl = new JsonObject();
            tl.addProperty("LotName", str(lot, "LotCode"));
            tl.addProperty("PickedQuantity", dbl(lot, "ItemQuantity"));
            out.add(tl);
        }
        return out;
    }

    private static String checkPicked(Store s, String wh, JsonObject line, JsonObject d) {
        String ref = str(line, "Reference");
        JsonObject product = s.product(ref);
        double open = dbl(line, "Quantity") - dbl(line, "Dispatched");
        if (picked(d) > open) return "La cantidad de [" + ref + "] es mayor que la pendiente de la solicitud [" + open + "].";
        for (JsonObject t : pickedLocations(d)) {
            double lots = 0;
            for (JsonObject tl : objects(t.getAsJsonArray("LocationTransitLotDetails"))) {
                if (dbl(tl, "PickedQuantity") <= 0) continue;
                lots += dbl(tl, "PickedQuantity");
                if (dbl(tl, "PickedQuantity") > s.stock(wh, num(t, "LocationId"), ref, str(tl, "LotName"))) {
                    return "Existencia insuficiente de [" + ref + "] lote [" + str(tl, "LotName") + "].";
                }
            }
            if (dbl(t, "PickedQuantity") > s.stock(wh, num(t, "LocationId"), ref, null)) return "Existencia insuficiente de [" + ref + "] en la ubicación.";
            if (bool(product, "ControlLot") && lots != dbl(t, "PickedQuantity")) return "Los lotes de [" + ref + "] no suman la cantidad despachada.";
        }
        if (bool(product, "ControlSerial") && selectedSerials(s, d, wh).size() != picked(d)) {
            return "Los seriales de [" + ref + "] no suman la cantidad despachada.";
        }
        return null;
    }

    /** The seed's serial rows the line selected, found in that warehouse. */
    private static List<JsonObject> selectedSerials(Store s, JsonObject d, String wh) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sel : objects(d.getAsJsonArray("TransferDispatchDetailSerials"))) {
            if (!bool(sel, "isSelected")) continue;
            for (JsonObject serial : s.rows("Serials")) {
                if (str(serial, "SerialNumber").equalsIgnoreCase(str(sel, "SerialNumber")) && str(serial, "WarehouseCode").equalsIgnoreCase(wh)) out.add(serial);
            }
        }
        return out;
    }


    private static JsonObject lotQuantity(String lot, double quantity) {
        JsonObject o = new JsonObject();
        o.addProperty("Lot", lot);
        o.addProperty("Quantity", quantity);
        return o;
    }

    // ---- dispatches arriving and their reception ----

    private static JsonObject dispatchHeaders(Store s, Router.Req req) {
        if (s.user(req.intVar("userId")) == null) return error("Usuario no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject td : s.rows("TransferDispatches")) {
            if (s.sameCompany(req.var("company"), str(td, "CompanyCode")) && req.var("costCenter").equalsIgnoreCase(str(td, "CostCenterCode"))
                    && req.var("warehouse").equalsIgnoreCase(str(td, "DestinationWarehouseCode")) && open(td, "Received") > 0) out.add(header(s, td));
        }
        return list(out);
    }

    private static JsonObject header(Store s, JsonObject td) {
        JsonObject v = pick(td, "TransferDispatchId", "TransactionCode", "TransferRequestId", "TransferRequestCode", "CompanyCode", "CostCenterCode",
                "OriginWarehouseCode", "DestinationWarehouseCode", "TransferDispatchDate", "UserId", "UserName", "ReceptionId", "ReceptionCode");
        v.addProperty("OriginWarehouseName", str(s.warehouse(str(td, "CompanyCode"), str(td, "OriginWarehouseCode")), "Name"));
        v.addProperty("DestinationWarehouseName", str(s.warehouse(str(td, "CompanyCode"), str(td, "DestinationWarehouseCode")), "Name"));
        v.addProperty("Notes", str(td, "Notes"));
        v.addProperty("Observations", str(td, "Observations"));
        v.addProperty("ReceptionLocationId", num(td, "ReceptionLocationId"));
        v.addProperty("ReceptionLocationCode", str(s.location(num(td, "ReceptionLocationId")), "LocationCode"));
        v.addProperty("Status", open(td, "Received") > 0 ? "EN_TRANSITO" : "RECIBIDO");
        return v;
    }

    /**
     * The dispatch with its lines still to receive, each picked at the origin locations (and lots)
     * it left; its serials come unselected, for the receiver to confirm.
     */
    private static JsonObject dispatch(Store s, Router.Req req) {
        JsonObject td = s.first("TransferDispatches", "TransferDispatchId", req.intVar("dispatchId"));
        if (td == null || !s.sameCompany(req.var("company"), str(td, "CompanyCode"))) return error("Despacho no encontrado.");
        JsonObject v = header(s, td);
        JsonArray details = new JsonArray();
        List<JsonObject> lines = objects(td.getAsJsonArray("Details"));
        for (int i = 0; i < lines.size(); i++) {
            double open = dbl(lines.get(i), "Quantity") - dbl(lines.get(i), "Received");
            if (open > 0) details.add(dispatchLine(s, td, lines.get(i), i + 1, open));
        }
        v.add("TransferDispatchDetails", details);
        return ok(v);
    }

    private static JsonObject dispatchLine(Store s, JsonObject td, JsonObject line, int itemId, double open) {
        String ref = str(line, "Reference");
        Map<Integer, List<JsonObject>> stockByLocation = new LinkedHashMap<>();
        Map<Integer, Double> picked = new LinkedHashMap<>();
        Map<String, Double> pickedLots = new LinkedHashMap<>();
        List<JsonObject> locations = objects(line.getAsJsonArray("Locations"));
        if (locations.isEmpty()) locations = List.of(locationQuantity(0, dbl(line, "Quantity")));
        double left = open;
        for (JsonObject loc : locations) {
            double here = Math.min(left, dbl(loc, "Quantity"));
            left -= here;
            int locationId = num(loc, "LocationId");
            picked.merge(locationId, here, Double::sum);
            List<JsonObject> rows = stockByLocation.computeIfAbsent(locationId, k -> new ArrayList<>());
            List<JsonObject> lots = objects(loc.getAsJsonArray("Lots"));
            if (lots.isEmpty()) rows.add(lotQuantity("", here));
            for (JsonObject lot : lots) {
                rows.add(lotQuantity(str(lot, "Lot"), dbl(lot, "Quantity")));
                pickedLots.merge(locationId + "/" + str(lot, "Lot"), dbl(lot, "Quantity"), Double::sum);
            }
        }
        JsonObject v = lineView(s, td, str(td, "OriginWarehouseCode"), ref, itemId, open, stockByLocation, picked, pickedLots);
        v.addProperty("TransferDispatchId", num(td, "TransferDispatchId"));
        v.addProperty("TransferDispatchDetailId", itemId);
        v.addProperty("TransactionCode", str(td, "TransactionCode"));
        if (v.get("ControlSerial").getAsBoolean()) {
            JsonArray serials = new JsonArray();
            for (var number : line.has("Serials") ? line.getAsJsonArray("Serials") : new JsonArray()) {
                JsonObject serial = s.first("Serials", "SerialNumber", number.getAsString());
                if (serial == null || num(serial, "TransferDispatchId") != num(td, "TransferDispatchId")) continue;
                serials.add(serialView(s, td, serial, str(td, "TransferRequestCode"), itemId));
            }
            v.add("TransferDispatchDetailSerials", serials);
        }
        return v;
    }

    private static JsonObject locationQuantity(int locationId, double quantity) {
        JsonObject o = new JsonObject();
        o.addProperty("LocationId", locationId);
        o.addProperty("Quantity", quantity);
        return o;
    }

    /** Lines of a dispatch found for a reception: the same view as the dispatch read, by product. */
    private static JsonObject searchForReception(Store s, Router.Req req) {
        JsonObject product = s.productByCode(str(req.obj(), "ProductReference"));
        for (JsonObject td : s.rows("TransferDispatches")) {
            if (!s.sameCompany(str(req.obj(), "CompanyCode"), str(td, "CompanyCode")) || !str(td, "TransferRequestCode").equalsIgnoreCase(req.var("requestCode"))) continue;
            List<JsonObject> lines = objects(td.getAsJsonArray("Details"));
            for (int i = 0; product != null && i < lines.size(); i++) {
                double open = dbl(lines.get(i), "Quantity") - dbl(lines.get(i), "Received");
                if (str(lines.get(i), "Reference").equalsIgnoreCase(str(product, "Reference")) && open > 0) {
                    return ok(dispatchLine(s, td, lines.get(i), i + 1, open));
                }
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("ProductReference", "");
        return ok(none);
    }

    /**
     * Receives the sent lines at the destination: at the reception location when the destination
     * uses locations (a location of that warehouse is required), with their lots and serials. A
     * dispatch already received, or more than is in transit, is refused.
     */
    private static JsonObject insertReception(Store s, JsonObject body) {
        JsonObject td = s.first("TransferDispatches", "TransferDispatchId", num(body, "TransferDispatchId"));
        if (td == null || !s.sameCompany(str(body, "CompanyCode"), str(td, "CompanyCode"))) return error("Despacho no encontrado.");
        if (open(td, "Received") <= 0) return error("El despacho ya fue recibido.");
        String dest = str(td, "DestinationWarehouseCode");
        JsonObject destination = s.warehouse(str(td, "CompanyCode"), dest);
        JsonObject location = s.location(num(body, "ReceptionLocationId"));
        boolean useLocations = bool(destination, "UseLocations") && bool(s.company(str(td, "CompanyCode")), "UseLocations");
        if (useLocations && (location == null || !str(location, "WarehouseCode").equalsIgnoreCase(dest))) {
            return error("Seleccione una ubicación de recepción del almacén de destino.");
        }
        int locationId = useLocations ? num(location, "LocationId") : 0;
        List<JsonObject> lines = new ArrayList<>(), sent = new ArrayList<>();
        for (JsonObject d : objects(body.getAsJsonArray("TransferDispatchDetails"))) {
            JsonObject line = null;
            for (JsonObject l : objects(td.getAsJsonArray("Details"))) {
                if (str(l, "Reference").equalsIgnoreCase(str(d, "ProductReference"))) line = l;
            }
            double quantity = picked(d);
            if (line == null || quantity <= 0) continue;
            if (quantity > dbl(line, "Quantity") - dbl(line, "Received")) {
                return error("La cantidad recibida de [" + str(line, "Reference") + "] es mayor que la despachada.");
            }
            lines.add(line);
            sent.add(d);
        }
        if (sent.isEmpty()) return error("La recepción no tiene productos.");
        for (int i = 0; i < sent.size(); i++) {
            JsonObject d = sent.get(i), line = lines.get(i);
            String ref = str(line, "Reference");
            double quantity = picked(d);
            boolean lotsPut = false;
            for (JsonObject t : pickedLocations(d)) {
                for (JsonObject tl : objects(t.getAsJsonArray("LocationTransitLotDetails"))) {
                    if (dbl(tl, "PickedQuantity") <= 0) continue;
                    s.addStock(dest, locationId, ref, str(tl, "LotName"), dbl(tl, "PickedQuantity"));
                    lotsPut = true;
                }
            }
            if (!lotsPut) s.addStock(dest, locationId, ref, "", quantity);
            for (JsonObject sel : objects(d.getAsJsonArray("TransferDispatchDetailSerials"))) {
                JsonObject serial = s.first("Serials", "SerialNumber", str(sel, "SerialNumber"));
                if (serial == null || !bool(sel, "isSelected") || num(serial, "TransferDispatchId") != num(td, "TransferDispatchId")) continue;
                serial.addProperty("WarehouseCode", dest);
                serial.addProperty("LocationId", locationId);
                serial.remove("TransferDispatchId");
            }
            line.addProperty("Received", dbl(line, "Received") + quantity);
        }
        int receptionId = 0;
        for (JsonObject other : s.rows("TransferDispatches")) receptionId = Math.max(receptionId, num(other, "ReceptionId"));
        td.addProperty("ReceptionId", receptionId + 1);
        td.addProperty("ReceptionCode", "RT-" + (5000 + receptionId + 1));
        td.addProperty("ReceptionLocationId", locationId);
        td.addProperty("ReceptionUserId", num(body, "UserId"));
        JsonObject reply = ok();
        reply.addProperty("Message", "Recepción " + str(td, "ReceptionCode") + " registrada.");
        return reply;
    }

    // ---- assigned transfer-dispatch tasks ----


    private static JsonObject dispatchTask(Store s, int taskId) {
        JsonObject t = s.first("Tasks", "Id", taskId);
        return t != null && "TRANSFER_DISPATCH".equalsIgnoreCase(str(t, "TaskType")) ? t : null;
    }

    /**
     * Settles a transfer-dispatch task once every line is placed at staging: the task is completed,
     * a dispatch of the placed quantities (with their lots) leaves for the destination, and the
     * request of the same code counts them as dispatched.
     */
    private static JsonObject completeDispatchTask(Store s, JsonObject body) {
        JsonObject t = dispatchTask(s, num(body, "TaskId"));
        if (t == null) return error("Tarea de despacho de transferencia no encontrada.");
        if (V5TaskHandlers.status(t).equals("COMPLETADO") || V5TaskHandlers.status(t).equals("CANCELADO")) return error("La tarea ya fue cerrada.");
        JsonArray details = new JsonArray();
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            double placed = 0;
            Map<String, Double> lots = new LinkedHashMap<>();
            for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) {
                if ("PICKUP".equalsIgnoreCase(str(ex, "StepType"))) continue;
                placed += dbl(ex, "ProcessedQuantity");
                String lot = has(ex, "LotCode") ? str(ex, "LotCode") : str(d, "LotCode");
                if (!lot.isEmpty()) lots.merge(lot, dbl(ex, "ProcessedQuantity") * s.lineFactor(d), Double::sum);
            }
            if (placed < dbl(d, "ExpectedQuantity")) {
                return error("El producto [" + str(d, "ProductReference") + "] aún no está completo en pre-despacho.");
            }
            JsonObject line = new JsonObject();
            line.addProperty("Reference", str(d, "ProductReference"));
            line.addProperty("Quantity", placed * s.lineFactor(d));
            line.addProperty("Received", 0);
            JsonArray lotArray = new JsonArray();
            lots.forEach((lot, q) -> lotArray.add(lotQuantity(lot, q)));
            JsonObject whole = locationQuantity(0, placed * s.lineFactor(d));
            whole.add("Lots", lotArray);
            JsonArray locations = new JsonArray();
            locations.add(whole);
            line.add("Locations", locations);
            details.add(line);
        }
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) {
                if ("PICKUP".equalsIgnoreCase(str(ex, "StepType"))) continue;
                String lot = has(ex, "LotCode") ? str(ex, "LotCode") : str(d, "LotCode");
                s.addStock(str(t, "OriginWarehouseCode"), num(ex, "RealDestinationLocationId"), str(d, "ProductReference"), lot,
                        -dbl(ex, "ProcessedQuantity") * s.lineFactor(d));
            }
        }
        t.addProperty("Status", "COMPLETADO");
        t.addProperty("Notes", str(body, "Notes"));
        int id = s.nextId("TransferDispatches", "TransferDispatchId");
        JsonObject dispatch = new JsonObject();
        dispatch.addProperty("TransferDispatchId", id);
        dispatch.addProperty("TransactionCode", "TD-" + (4000 + id));
        dispatch.addProperty("TransferRequestCode", str(t, "DocNumber"));
        dispatch.addProperty("CompanyCode", str(t, "CompanyCode"));
        dispatch.addProperty("CostCenterCode", str(t, "CostCenterCode"));
        dispatch.addProperty("OriginWarehouseCode", str(t, "OriginWarehouseCode"));
        dispatch.addProperty("DestinationWarehouseCode", str(t, "DestinationWarehouseCode"));
        dispatch.addProperty("TransferDispatchDate", LocalDate.now().toString());
        dispatch.addProperty("UserId", num(body, "UserId"));
        dispatch.addProperty("UserName", str(body, "UserAlias"));
        dispatch.addProperty("Notes", str(body, "Notes"));
        dispatch.add("Details", details);
        JsonObject tr = request(s, str(t, "CompanyCode"), str(t, "DocNumber"));
        if (tr != null) {
            dispatch.addProperty("TransferRequestId", num(tr, "TransferRequestId"));
            for (JsonObject d : objects(details)) {
                for (JsonObject line : objects(tr.getAsJsonArray("Details"))) {
                    if (str(line, "Reference").equalsIgnoreCase(str(d, "Reference"))) line.addProperty("Dispatched", dbl(line, "Dispatched") + dbl(d, "Quantity"));
                }
            }
        }
        s.table("TransferDispatches").add(dispatch);
        JsonObject reply = ok();
        reply.addProperty("Message", "Despacho " + str(dispatch, "TransactionCode") + " asentado.");
        return reply;
    }

    /**
     * With TransferOriginAutoConfirm on in the task's warehouse, records the pickup of every line
     * still to pick from its origin location (or the location named), as far as stock there allows.
     */
    private static JsonObject autoConfirmOrigin(Store s, JsonObject body) {
        JsonObject t = dispatchTask(s, num(body, "TaskHeaderId"));
        if (t == null) return error("Tarea de despacho de transferencia no encontrada.");
        JsonObject wh = s.warehouse(str(t, "CompanyCode"), str(t, "OriginWarehouseCode"));
        if (wh == null || !bool(wh.getAsJsonObject("TaskSettings"), "TransferOriginAutoConfirm")) {
            return error("La auto-confirmación de origen no está habilitada en el almacén.");
        }
        JsonObject named = str(body, "OriginLocationCode").isEmpty() ? null
                : s.first("Locations", "LocationCode", str(body, "OriginLocationCode"));
        int nextExecution = V5TaskHandlers.nextExecutionId(s) - 1;
        List<JsonObject> pickups = new ArrayList<>();
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            double missing = dbl(d, "ExpectedQuantity") - V5TaskHandlers.executed(d, true);
            if (missing <= 0) continue;
            JsonObject ex = new JsonObject();
            ex.addProperty("Id", ++nextExecution);
            ex.addProperty("StepType", "PICKUP");
            ex.addProperty("ProcessedQuantity", missing);
            ex.addProperty("UserId", num(body, "UserId"));
            ex.addProperty("RealOriginLocationId", named != null ? num(named, "LocationId") : num(d, "OriginLocationId"));
            ex.addProperty("LotCode", str(d, "LotCode"));
            ex.addProperty("Date", V5TaskHandlers.now());
            if (s.stock(str(t, "OriginWarehouseCode"), num(ex, "RealOriginLocationId"), str(d, "ProductReference"), has(d, "LotCode") ? str(d, "LotCode") : null)
                    < missing * s.lineFactor(d)) {
                return error("Existencia insuficiente de [" + str(d, "ProductReference") + "] en la ubicación de origen.");
            }
            ex.add("Detail", d);
            pickups.add(ex);
        }
        for (JsonObject ex : pickups) {
            JsonObject d = ex.remove("Detail").getAsJsonObject();
            s.addStock(str(t, "OriginWarehouseCode"), num(ex, "RealOriginLocationId"), str(d, "ProductReference"), str(d, "LotCode"),
                    -dbl(ex, "ProcessedQuantity") * s.lineFactor(d));
            if (!d.has("Executions")) d.add("Executions", new JsonArray());
            d.getAsJsonArray("Executions").add(ex);
        }
        int lines = pickups.size();
        if (lines == 0) return error("La tarea no tiene productos pendientes de recoger.");
        JsonObject reply = ok();
        reply.addProperty("Message", lines + " línea(s) confirmadas en origen hacia tránsito.");
        return reply;
    }
}
