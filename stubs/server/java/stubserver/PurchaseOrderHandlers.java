// Stand-in for the app's server: purchase orders and their receptions (api/purchase_order, V3PurchaseOrderEventApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

/**
 * PurchaseOrders rows hold Details (PurchaseOrderDetailId, Reference, UnitId, Quantity, Received);
 * PurchaseOrderEvents hold who receives an order; PurchaseOrderReceptions keep every finished
 * reception. A reception adds its quantities to the order lines' Received and to Stock (base
 * units), and its new lots and serials to Lots and Serials.
 */
final class PurchaseOrderHandlers {
    private PurchaseOrderHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "purchaseorder/{company}/{costCenter}/{warehouse}/{userId}/{limit}/{offset}", req -> page(s, req));
        r.add("GET", "purchaseorder/bydate/{company}/{costCenter}/{warehouse}/{userId}/{from}/{to}", req -> byDate(s, req));
        r.add("GET", "purchaseorder/{company}/{costCenter}/{warehouse}/{userId}/{criteria}", req -> byCriteria(s, req));
        r.add("GET", "purchaseorderreception/forreception/{purchaseOrderId}", req -> forReception(s, req));
        r.add("GET", "purchaseorderreception/{receptionId}", req -> reception(s, req));
        r.add("POST", "purchaseorderreception", req -> insertReception(s, req.obj()));
        r.add("PUT", "purchaseorderreception/{receptionId}", req -> updateReception(s, req));
        r.add("POST", "purchaseorderreceptiondetail/getdetailsbyorder/{purchaseOrderId}", req -> linesForProduct(s, req));
        r.add("POST", "purchaseorderreceptiondetail/getdetailbyorder/{purchaseOrderId}", req -> lineForProduct(s, req));
        r.add("POST", "v3/purchaseorderevent/insert", req -> insertEvent(s, req.obj()));
        r.add("PUT", "v3/purchaseorderevent/{eventId}", req -> updateEvent(s, req));
    }

    // ---- purchase order lists ----

    /** Open orders (a line not fully received) of that company, cost centre and warehouse, newest first. */
    private static List<JsonObject> openOrders(Store s, Router.Req req, Predicate<JsonObject> also) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject po : s.rows("PurchaseOrders")) {
            if (s.sameCompany(req.var("company"), str(po, "CompanyCode")) && req.var("costCenter").equalsIgnoreCase(str(po, "CostCenterCode"))
                    && req.var("warehouse").equalsIgnoreCase(str(po, "WarehouseCode")) && V2DashboardHandlers.openLines(po, "Received") > 0 && also.test(po)) found.add(po);
        }
        found.sort(Comparator.comparing((JsonObject po) -> str(po, "Date")).reversed().thenComparingInt(po -> num(po, "PurchaseOrderId")));
        return found;
    }

    private static JsonObject page(Store s, Router.Req req) {
        List<JsonObject> orders = openOrders(s, req, po -> true);
        int from = Math.max(0, req.intVar("offset")), to = Math.min(orders.size(), from + Math.max(0, req.intVar("limit")));
        return views(s, from < to ? orders.subList(from, to) : new ArrayList<>());
    }

    /** Dates are yyyy-MM-dd, so text order is date order; both ends are included. */
    private static JsonObject byDate(Store s, Router.Req req) {
        String from = req.var("from"), to = req.var("to");
        return views(s, openOrders(s, req, po -> str(po, "Date").compareTo(from) >= 0 && str(po, "Date").compareTo(to) <= 0));
    }

    /** The text found in the order code or the supplier's code or name, ignoring case. */
    private static JsonObject byCriteria(Store s, Router.Req req) {
        String text = req.var("criteria").trim().toLowerCase();
        if (text.isEmpty()) return error("Ingrese un criterio de búsqueda.");
        return views(s, openOrders(s, req, po -> (str(po, "PurchaseOrderCode") + "\n" + str(po, "SupplierCode") + "\n" + str(po, "SupplierName"))
                .toLowerCase().contains(text)));
    }

    private static JsonObject views(Store s, List<JsonObject> orders) {
        JsonArray out = new JsonArray();
        for (JsonObject po : orders) out.add(orderView(s, po));
        return list(out);
    }

    /** Every field PurchaseOrder.write reads; the event fields come from the order's latest event. */
    private static JsonObject orderView(Store s, JsonObject po) {
        JsonObject v = pick(po, "PurchaseOrderId", "CompanyCode", "PurchaseOrderCode", "CostCenterCode", "SupplierCode", "SupplierName",
                "WarehouseCode", "Date");
        v.addProperty("NoteOne", str(po, "NoteOne"));
        v.addProperty("NoteTwo", str(po, "NoteTwo"));
        v.addProperty("Amount", dbl(po, "Amount"));
        v.addProperty("UserName", str(po, "UserName"));
        v.addProperty("DateAndTime", has(po, "DateAndTime") ? str(po, "DateAndTime") : str(po, "Date") + " 00:00:00");
        v.addProperty("Status", status(po));
        v.addProperty("ProductsQuantity", objects(po.getAsJsonArray("Details")).size());
        JsonObject cc = null;
        for (JsonObject c : s.rows("CostCenters")) {
            if (s.sameCompany(str(po, "CompanyCode"), str(c, "CompanyCode")) && str(c, "CostCenterCode").equalsIgnoreCase(str(po, "CostCenterCode"))) cc = c;
        }
        v.addProperty("CostCenterName", str(cc, "Name"));
        v.addProperty("WarehouseName", str(s.warehouse(str(po, "CompanyCode"), str(po, "WarehouseCode")), "Name"));
        JsonObject event = event(s, num(po, "PurchaseOrderId"));
        v.addProperty("EventId", num(event, "EventId"));
        v.addProperty("ReceptionUserId", num(event, "ReceptionUserId"));
        v.addProperty("AtReception", bool(event, "AtReception"));
        v.addProperty("Received", bool(event, "Received"));
        return v;
    }

    /** P = pending (nothing received), R = partly received, C = completely received. */
    private static String status(JsonObject po) {
        int open = V2DashboardHandlers.openLines(po, "Received");
        boolean any = false;
        for (JsonObject d : objects(po.getAsJsonArray("Details"))) any |= dbl(d, "Received") > 0;
        return open == 0 ? "C" : any ? "R" : "P";
    }

    /** The order's latest event, or null. */
    private static JsonObject event(Store s, int purchaseOrderId) {
        JsonObject latest = null;
        for (JsonObject e : s.rows("PurchaseOrderEvents")) {
            if (num(e, "PurchaseOrderId") == purchaseOrderId && (latest == null || num(e, "EventId") > num(latest, "EventId"))) latest = e;
        }
        return latest;
    }

    // ---- a reception for an order ----

    /** The order as a new reception: header, one line per order line (Quantity 0) and empty lots, serials and locations. */
    private static JsonObject forReception(Store s, Router.Req req) {
        JsonObject po = s.first("PurchaseOrders", "PurchaseOrderId", req.intVar("purchaseOrderId"));
        if (po == null) return error("Orden de compra no encontrada.");
        JsonObject v = orderView(s, po);
        v.remove("NoteOne");
        v.remove("NoteTwo");
        v.remove("Amount");
        v.addProperty("PurchaseOrderReceptionId", 0);
        v.addProperty("PurchaseOrderReceptionCode", "");
        v.addProperty("Note", "");
        v.addProperty("InvoiceCode", "");
        v.addProperty("PackingSlipCode", "");
        JsonArray details = new JsonArray();
        for (JsonObject d : objects(po.getAsJsonArray("Details"))) details.add(lineView(s, po, d));
        v.add("Details", details);
        v.add("ReceptionLots", new JsonArray());
        v.add("LocationTransitDetails", new JsonArray());
        v.add("LocationTransitLotDetails", new JsonArray());
        v.add("SerialDocuments", new JsonArray());
        return ok(v);
    }

    /** An order line as PurchaseOrderReceptionDetail: product data, unit name and factor, ordered and received. */
    private static JsonObject lineView(Store s, JsonObject po, JsonObject d) {
        JsonObject product = s.product(str(d, "Reference"));
        JsonObject unit = s.unit(product, num(d, "UnitId"));
        JsonObject v = new JsonObject();
        v.addProperty("PurchaseOrderReceptionDetailId", 0);
        v.addProperty("PurchaseOrderReceptionId", 0);
        v.addProperty("CompanyCode", str(po, "CompanyCode"));
        v.addProperty("CostCenterCode", str(po, "CostCenterCode"));
        v.addProperty("PurchaseOrderReceptionCode", "");
        v.addProperty("PurchaseOrderDetailId", num(d, "PurchaseOrderDetailId"));
        v.addProperty("PurchaseOrderDetailPreviousId", 0);
        v.addProperty("ProductReference", str(d, "Reference"));
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("Brand", str(product, "Brand"));
        v.addProperty("Unit", unit != null ? str(unit, "UnitName") : "UND");
        v.addProperty("Reduce", unit != null ? dbl(unit, "Factor") : 1);
        v.addProperty("PurchaseOrderQuantity", dbl(d, "Quantity"));
        v.addProperty("Received", dbl(d, "Received"));
        v.addProperty("Quantity", 0);
        v.addProperty("Status", dbl(d, "Received") >= dbl(d, "Quantity") ? "C" : dbl(d, "Received") > 0 ? "R" : "P");
        v.addProperty("ControlLot", bool(product, "ControlLot"));
        v.addProperty("ControlSerial", bool(product, "ControlSerial"));
        v.addProperty("WeightyProduct", bool(product, "Weighty") ? 1 : 0);
        v.addProperty("ProductExpires", bool(product, "Expires"));
        v.addProperty("DateExpire", "");
        return v;
    }

    /** The order's lines of the scanned product, those with quantity pending first; empty when none. */
    private static List<JsonObject> matchingLines(Store s, Router.Req req, JsonObject[] order) {
        JsonObject po = s.first("PurchaseOrders", "PurchaseOrderId", req.intVar("purchaseOrderId"));
        order[0] = po;
        List<JsonObject> lines = new ArrayList<>();
        if (po == null) return lines;
        String text = str(req.obj(), "ProductReference").trim();
        for (JsonObject d : objects(po.getAsJsonArray("Details"))) {
            JsonObject product = s.product(str(d, "Reference"));
            if (product != null && product == s.productByCode(text)) lines.add(d);
        }
        lines.sort(Comparator.comparing((JsonObject d) -> dbl(d, "Received") >= dbl(d, "Quantity")));
        return lines;
    }

    private static JsonObject linesForProduct(Store s, Router.Req req) {
        JsonObject[] po = new JsonObject[1];
        List<JsonObject> lines = matchingLines(s, req, po);
        if (po[0] == null) return error("Orden de compra no encontrada.");
        JsonArray out = new JsonArray();
        for (JsonObject d : lines) out.add(lineView(s, po[0], d));
        return list(out);
    }

    /** The first matching line, or one with PurchaseOrderDetailId 0 when the product is not on the order. */
    private static JsonObject lineForProduct(Store s, Router.Req req) {
        JsonObject[] po = new JsonObject[1];
        List<JsonObject> lines = matchingLines(s, req, po);
        if (po[0] == null) return error("Orden de compra no encontrada.");
        if (lines.isEmpty()) {
            JsonObject none = new JsonObject();
            none.addProperty("PurchaseOrderDetailId", 0);
            return ok(none);
        }
        return ok(lineView(s, po[0], lines.get(0)));
    }

    // ---- finishing a reception ----

    /**
     * Checks every line against the order (quantity within pending, lots adding up to the
     * quantity, serials new and as many as the quantity), then stores the reception and applies
     * it to the order, stock, lots and serials.
     */
    private static JsonObject insertReception(Store s, JsonObject body) {
        JsonObject po = s.first("PurchaseOrders", "PurchaseOrderId", num(body, "PurchaseOrderId"));
        if (po == null) return error("Orden de compra no encontrada.");
        JsonObject wh = s.warehouse(str(po, "CompanyCode"), str(po, "WarehouseCode"));
        boolean byLocation = bool(s.company(str(po, "CompanyCode")), "UseLocations") && bool(wh, "UseLocations");
        List<JsonObject> lines = new ArrayList<>();
        Set<String> serialsSeen = new HashSet<>();
        for (JsonObject line : objects(body.getAsJsonArray("Details"))) {
            double quantity = dbl(line, "Quantity");
            if (quantity <= 0) continue;
            JsonObject d = orderLine(po, num(line, "PurchaseOrderDetailId"));
            if (d == null) return error("La línea [" + num(line, "PurchaseOrderDetailId") + "] no pertenece a la orden.");
            String reference = str(d, "Reference");
            double pending = dbl(d, "Quantity") - dbl(d, "Received");
            if (quantity > pending) {
                return error("P0001: La cantidad recibida [" + quantity + "] de [" + reference + "] es mayor que la pendiente [" + pending + "].");
            }
            JsonObject product = s.product(reference);
            if (bool(product, "ControlLot")) {
                double lots = 0;
                for (JsonObject lot : objects(line.getAsJsonArray("ReceptionLots"))) lots += dbl(lot, "ItemQuantity");
                if (lots != quantity) return error("Diferencia en lotes de [" + reference + "]: cantidad [" + quantity + "], lotes [" + lots + "].");
            }
            if (bool(product, "ControlSerial")) {
                List<JsonObject> serials = objects(line.getAsJsonArray("SerialDocuments"));
                if (serials.size() != quantity) return error("Diferencia en seriales de [" + reference + "]: cantidad [" + quantity + "], seriales [" + serials.size() + "].");
                for (JsonObject serial : serials) {
                    String number = str(serial, "SerialNumber");
                    if (!serialsSeen.add(reference + "\n" + number.toUpperCase()) || serialExists(s, reference, number)) {
                        return error("El serial [" + number + "] de [" + reference + "] ya existe.");
                    }
                }
            }
            lines.add(line);
        }
        if (lines.isEmpty()) return error("Recepción vacía: no se ha cargado ningún producto.");

        int id = s.nextId("PurchaseOrderReceptions", "PurchaseOrderReceptionId");
        JsonObject reception = pick(body, "PurchaseOrderId", "PurchaseOrderCode", "CompanyCode", "CostCenterCode", "WarehouseCode", "SupplierCode",
                "SupplierName", "Note", "Date", "DateAndTime", "UserName", "UserFullName", "Status", "InvoiceCode", "PackingSlipCode");
        reception.addProperty("PurchaseOrderReceptionId", id);
        reception.addProperty("PurchaseOrderReceptionCode", String.format("RC-%06d", id));
        reception.addProperty("UserId", num(body, "UserId"));
        JsonArray details = new JsonArray();
        for (JsonObject line : lines) {
            JsonObject d = orderLine(po, num(line, "PurchaseOrderDetailId"));
            double quantity = dbl(line, "Quantity");
            double factor = factor(s, d);
            d.addProperty("Received", dbl(d, "Received") + quantity);
            JsonObject stored = line.deepCopy();
            stored.addProperty("PurchaseOrderReceptionDetailId", details.size() + 1);
            stored.addProperty("PurchaseOrderReceptionId", id);
            details.add(stored);
            String reference = str(d, "Reference");
            String warehouse = str(po, "WarehouseCode");
            List<JsonObject> lots = objects(line.getAsJsonArray("ReceptionLots"));
            List<JsonObject> serials = objects(line.getAsJsonArray("SerialDocuments"));
            for (JsonObject lot : lots) {
                addLot(s, reference, str(lot, "Lot"), str(lot, "ExpirationDate"));
                s.addStock(warehouse, byLocation ? num(lot, "LocationId") : 0, reference, str(lot, "Lot"), dbl(lot, "ItemQuantity") * factor);
            }
            for (JsonObject serial : serials) {
                JsonObject row = new JsonObject();
                row.addProperty("Reference", reference);
                row.addProperty("SerialNumber", str(serial, "SerialNumber"));
                row.addProperty("WarehouseCode", warehouse);
                row.addProperty("LocationId", byLocation ? num(serial, "LocationId") : 0);
                s.table("Serials").add(row);
                s.addStock(warehouse, num(row, "LocationId"), reference, "", factor);
            }
            if (serials.isEmpty() && lots.isEmpty()) {
                // Without lots or serials, the stock goes where the line was counted.
                double placed = 0;
                if (byLocation) {
                    for (JsonObject t : objects(body.getAsJsonArray("LocationTransitDetails"))) {
                        if (num(t, "ItemId") == num(d, "PurchaseOrderDetailId") && dbl(t, "PickedQuantity") > 0) {
                            s.addStock(warehouse, num(t, "LocationId"), reference, "", dbl(t, "PickedQuantity") * factor);
                            placed += dbl(t, "PickedQuantity");
                        }
                    }
                }
                if (placed < quantity) s.addStock(warehouse, 0, reference, "", (quantity - placed) * factor);
            }
        }
        reception.add("Details", details);
        JsonArray transit = new JsonArray();
        for (JsonObject t : objects(body.getAsJsonArray("LocationTransitDetails"))) transit.add(t.deepCopy());
        reception.add("LocationTransitDetails", transit);
        s.table("PurchaseOrderReceptions").add(reception);
        return ok(pick(reception, "PurchaseOrderReceptionId", "PurchaseOrderReceptionCode", "PurchaseOrderId"));
    }

    private static JsonObject orderLine(JsonObject po, int detailId) {
        for (JsonObject d : objects(po.getAsJsonArray("Details"))) {
            if (num(d, "PurchaseOrderDetailId") == detailId) return d;
        }
        return null;
    }

    private static double factor(Store s, JsonObject orderLine) {
        JsonObject unit = s.unit(s.product(str(orderLine, "Reference")), num(orderLine, "UnitId"));
        return unit != null ? dbl(unit, "Factor") : 1;
    }

    private static boolean serialExists(Store s, String reference, String number) {
        for (JsonObject serial : s.rows("Serials")) {
            if (str(serial, "Reference").equalsIgnoreCase(reference) && str(serial, "SerialNumber").equalsIgnoreCase(number)) return true;
        }
        return false;
    }

    private static void addLot(Store s, String reference, String lot, String expiration) {
        for (JsonObject row : s.rows("Lots")) {
            if (str(row, "Reference").equalsIgnoreCase(reference) && str(row, "Lot").equalsIgnoreCase(lot)) return;
        }
        JsonObject row = new JsonObject();
        row.addProperty("LotId", s.nextId("Lots", "LotId"));
        row.addProperty("Reference", reference);
        row.addProperty("Lot", lot);
        row.addProperty("ExpirationDate", expiration);
        s.table("Lots").add(row);
    }

    /** A stored reception with its lines, their lots and the location quantities. */
    private static JsonObject reception(Store s, Router.Req req) {
        JsonObject reception = s.first("PurchaseOrderReceptions", "PurchaseOrderReceptionId", req.intVar("receptionId"));
        if (reception == null) return error("Recepción no encontrada.");
        JsonObject po = s.first("PurchaseOrders", "PurchaseOrderId", num(reception, "PurchaseOrderId"));
        JsonObject v = reception.deepCopy();
        JsonObject event = event(s, num(reception, "PurchaseOrderId"));
        v.addProperty("ProductsQuantity", v.getAsJsonArray("Details").size());
        v.addProperty("EventId", num(event, "EventId"));
        v.addProperty("ReceptionUserId", num(event, "ReceptionUserId"));
        v.addProperty("AtReception", bool(event, "AtReception"));
        v.addProperty("Received", bool(event, "Received"));
        JsonArray details = new JsonArray(), lots = new JsonArray();
        for (JsonObject line : objects(v.getAsJsonArray("Details"))) {
            JsonObject d = po != null ? orderLine(po, num(line, "PurchaseOrderDetailId")) : null;
            JsonObject view = d != null ? lineView(s, po, d) : new JsonObject();
            for (String key : new String[]{"PurchaseOrderReceptionDetailId", "PurchaseOrderReceptionId", "Quantity", "DateExpire"}) {
                if (has(line, key)) view.add(key, line.get(key));
            }
            view.addProperty("PurchaseOrderReceptionCode", str(v, "PurchaseOrderReceptionCode"));
            details.add(view);
            for (JsonElement lot : line.has("ReceptionLots") ? line.getAsJsonArray("ReceptionLots") : new JsonArray()) lots.add(lot);
        }
        v.add("Details", details);
        v.add("ReceptionLots", lots);
        return ok(v);
    }

    /** Header fields only; an unknown reception changes nothing. */
    private static JsonObject updateReception(Store s, Router.Req req) {
        JsonObject reception = s.first("PurchaseOrderReceptions", "PurchaseOrderReceptionId", req.intVar("receptionId"));
        JsonObject result = ok();
        if (reception != null) {
            JsonObject body = req.obj();
            for (String key : new String[]{"Note", "Date", "DateAndTime", "UserName", "Status", "InvoiceCode", "PackingSlipCode"}) {
                if (has(body, key)) reception.add(key, body.get(key));
            }
        }
        result.addProperty("AffectedRows", reception != null ? 1 : 0);
        return result;
    }

    // ---- events: who receives an order ----

    /**
     * Starts receiving an order, refused while another user is receiving it. The order's open
     * event (not yet received) takes the new values; otherwise a new event is added.
     */
    private static JsonObject insertEvent(Store s, JsonObject body) {
        int purchaseOrderId = num(body, "PurchaseOrderId");
        if (s.first("PurchaseOrders", "PurchaseOrderId", purchaseOrderId) == null) return error("Orden de compra no encontrada.");
        JsonObject current = event(s, purchaseOrderId);
        if (current != null && bool(current, "AtReception") && !bool(current, "Received") && num(current, "ReceptionUserId") != num(body, "ReceptionUserId")) {
            return error("La orden ya está siendo recibida por [" + str(current, "UserName") + "].");
        }
        JsonObject event = current != null && !bool(current, "Received") ? current : new JsonObject();
        if (event != current) {
            event.addProperty("EventId", s.nextId("PurchaseOrderEvents", "EventId"));
            event.addProperty("PurchaseOrderId", purchaseOrderId);
            s.table("PurchaseOrderEvents").add(event);
        }
        setEvent(event, body);
        return ok(event.deepCopy());
    }

    private static void setEvent(JsonObject event, JsonObject body) {
        for (String key : new String[]{"ReceptionUserId", "UserId", "UserName", "AtReception", "Received"}) {
            if (has(body, key)) event.add(key, body.get(key));
        }
    }

    private static JsonObject updateEvent(Store s, Router.Req req) {
        JsonObject event = s.first("PurchaseOrderEvents", "EventId", req.intVar("eventId"));
        JsonObject result = ok();
        if (event != null) setEvent(event, req.obj());
        result.addProperty("AffectedRows", event != null ? 1 : 0);
        return result;
    }
}
