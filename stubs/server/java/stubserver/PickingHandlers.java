// Stand-in for the app's server: sales-order picking, single and multi-order (V2PickingOrderApi, V2PickingProductApi) and picking tasks.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.baseUnit;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.str;

/**
 * "PickingOrders" rows keep, on each line of Details, the quantities picked per location in
 * "Picks" [{LocationId, Quantity, Lots: {lotId: quantity}}] and their sum in "Picked". An order
 * leaves the lists once "Authorized"; authorising takes the picked goods out of "Stock" (and, if
 * asked, puts them in the user's picking location). Stock another open order has picked is
 * reported as reserved.
 */
final class PickingHandlers {
    private static final double EPS = 0.0001;

    private PickingHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v2/pickingorder/{company}/{costCenter}/{userId}", req -> orders(s, req, null));
        r.add("GET", "v2/pickingorder/{company}/{costCenter}/{userId}/{orderCode}", req -> orders(s, req, req.var("orderCode")));
        r.add("GET", "v2/pickingorder/assign/{company}/{costCenter}/{orderCode}/{userId}", req -> assign(s, req));
        r.add("POST", "v2/pickingorder/authorize", req -> authorize(s, req.obj()));
        r.add("POST", "v2/pickingorder/multiauthorize", req -> multiAuthorize(s, req));
        r.add("POST", "v2/pickingorder/cancel", req -> cancel(s, req.obj()));
        r.add("GET", "v2/pickingproduct/{company}/{costCenter}/{warehouse}/{userId}", req -> products(s, req, null));
        r.add("GET", "v2/pickingproduct/{company}/{costCenter}/{warehouse}/{userId}/{orderCode}", req -> products(s, req, req.var("orderCode")));
        r.add("POST", "v2/pickingproduct/search/{userId}/{locationId}", req -> search(s, req, null));
        r.add("POST", "v2/pickingproduct/search/{userId}/{locationId}/{orderCode}", req -> search(s, req, req.var("orderCode")));
        r.add("POST", "v2/pickingproduct/upsert", req -> upsert(s, req.obj()));
        r.add("POST", "v5/task/picking/auto-confirm-ramp", req -> autoConfirmRamp(s, req.obj()));
    }

    // ---- picking orders ----

    /** Open (not authorised) orders of the company and cost centre, or the one named. */
    private static JsonObject orders(Store s, Router.Req req, String orderCode) {
        JsonArray out = new JsonArray();
        for (JsonObject o : s.rows("PickingOrders")) {
            if (s.sameCompany(req.var("company"), str(o, "CompanyCode")) && req.var("costCenter").equalsIgnoreCase(str(o, "CostCenterCode"))
                    && !bool(o, "Authorized") && (orderCode == null || orderCode.equalsIgnoreCase(str(o, "OrderCode")))) out.add(orderView(s, o));
        }
        return list(out);
    }

    private static JsonObject orderView(Store s, JsonObject o) {
        JsonObject v = Store.pick(o, "OrderId", "OrderCode", "CompanyCode", "OrderDate", "AssignedUser", "WarehouseCode", "CostCenterCode", "CustomerName");
        JsonObject user = s.user(num(o, "AssignedUser"));
        v.addProperty("AssignedUserName", str(user, "Name"));
        JsonArray details = new JsonArray();
        double ordered = 0, picked = 0;
        boolean complete = true;
        for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
            JsonObject product = s.product(str(line, "Reference"));
            double done = picked(line);
            JsonObject d = lineView(o, line, product, baseUnit(product), str(o, "CompanyCode"), str(o, "CostCenterCode"), str(o, "WarehouseCode"));
            d.addProperty("Picked", done >= dbl(line, "Quantity") - EPS);
            d.addProperty("InProcess", done > 0 && done < dbl(line, "Quantity") - EPS);
            details.add(d);
            ordered += dbl(line, "Quantity");
            picked += done;
            complete &= done >= dbl(line, "Quantity") - EPS;
        }
        v.addProperty("InProcess", picked > 0 && !complete);
        v.addProperty("Picked", picked > 0 && complete && ordered > 0);
        v.add("PickingOrderDetails", details);
        return v;
    }

    /** What an order's line and a product's line per order both show. */
    private static JsonObject lineView(JsonObject o, JsonObject line, JsonObject product, JsonObject unit, String company, String cc, String wh) {
        JsonObject d = new JsonObject();
        d.addProperty("CompanyCode", company);
        d.addProperty("CostCenterCode", cc);
        d.addProperty("WarehouseCode", wh);
        d.addProperty("OrderId", num(o, "OrderId"));
        d.addProperty("OrderCode", str(o, "OrderCode"));
        d.addProperty("ItemId", itemId(o, line));
        d.addProperty("Reference", str(line, "Reference"));
        d.addProperty("Name", str(product, "Name"));
        d.addProperty("Brand", str(product, "Brand"));
        d.addProperty("UnitId", num(unit, "UnitId"));
        d.addProperty("Unit", str(unit, "UnitName"));
        d.addProperty("OrderQuantity", dbl(line, "Quantity"));
        d.addProperty("PickedQuantity", picked(line));
        return d;
    }

    /** A free order is taken by the user; one held by another user is refused. */
    private static JsonObject assign(Store s, Router.Req req) {
        JsonObject o = order(s, req.var("company"), req.var("orderCode"));
        if (o == null || bool(o, "Authorized")) return error("Pedido [" + req.var("orderCode") + "] no encontrado.");
        int userId = req.intVar("userId"), holder = num(o, "AssignedUser");
        if (holder != 0 && holder != userId) {
            JsonObject reply = ok();
            reply.addProperty("Warning", true);
            reply.addProperty("MessageTitle", "Pedido ya asignado!");
            reply.addProperty("Message", "El pedido ya fue asignado al usuario [" + str(s.user(holder), "Name") + "].");
            return reply;
        }
        o.addProperty("AssignedUser", userId);
        return ok();
    }

    /** The picks are dropped and the order is released. */
    private static JsonObject cancel(Store s, JsonObject body) {
        JsonObject o = orderById(s, str(body, "CompanyCode"), num(body, "OrderId"));
        if (o == null || bool(o, "Authorized")) return error("Pedido [" + str(body, "OrderCode") + "] no disponible para cancelar.");
        for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
            line.add("Picks", new JsonArray());
            line.addProperty("Picked", 0);
        }
        o.addProperty("AssignedUser", 0);
        return ok();
    }

    private static JsonObject authorize(Store s, JsonObject body) {
        String refusal = authorizeOrder(s, body);
        return refusal == null ? ok() : error(refusal);
    }

    /**
     * Authorises each order sent that can be. The reply is a bare JSON array of the orders
     * authorised (empty means none was), since the app sends a JSON array request.
     */
    private static JsonObject multiAuthorize(Store s, Router.Req req) {
        JsonArray done = new JsonArray();
        if (req.body != null && req.body.isJsonArray()) {
            for (JsonElement e : req.body.getAsJsonArray()) {
                JsonObject body = e.getAsJsonObject();
                if (authorizeOrder(s, body) == null) done.add(body);
            }
        }
        return Router.bare(done);
    }

    /** Takes the picked goods out of stock and closes the order; the refusal text, or null. */
    private static String authorizeOrder(Store s, JsonObject body) {
        JsonObject o = orderById(s, str(body, "CompanyCode"), num(body, "OrderId"));
        if (o == null) return "Pedido [" + str(body, "OrderCode") + "] no encontrado.";
        if (bool(o, "Authorized")) return "El pedido [" + str(o, "OrderCode") + "] ya fue autorizado.";
        String wh = str(o, "WarehouseCode");
        List<Object[]> moves = new ArrayList<>();
        for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
            String ref = str(line, "Reference");
            for (JsonObject pick : objects(line.getAsJsonArray("Picks"))) {
                int loc = num(pick, "LocationId");
                JsonObject lots = pick.getAsJsonObject("Lots");
                if (bool(s.product(ref), "ControlLot") && lots != null && !lots.entrySet().isEmpty()) {
                    for (Map.Entry<String, JsonElement> lot : lots.entrySet()) {
                        moves.add(new Object[]{loc, ref, lotName(s, Integer.parseInt(lot.getKey())), lot.getValue().getAsDouble()});
                    }
                } else if (dbl(pick, "Quantity") > 0) {
                    moves.add(new Object[]{loc, ref, "", dbl(pick, "Quantity")});
                }
            }
        }
        if (moves.isEmpty()) return "El pedido [" + str(o, "OrderCode") + "] no tiene productos recogidos.";
        for (Object[] m : moves) {
            double have = s.stock(wh, (int) m[0], (String) m[1], (String) m[2]);
            if ((double) m[3] > have + EPS) {
                return "Existencia insuficiente de [" + m[1] + "] en la ubicación [" + str(s.location((int) m[0]), "LocationCode") + "]: " + have + ".";
            }
        }
        int pickingLocation = bool(body, "TransferToPickingLocation") ? num(body, "PickingLocation") : 0;
        for (Object[] m : moves) {
            s.addStock(wh, (int) m[0], (String) m[1], (String) m[2], -(double) m[3]);
            if (pickingLocation > 0) s.addStock(wh, pickingLocation, (String) m[1], (String) m[2], (double) m[3]);
        }
        o.addProperty("Authorized", true);
        o.addProperty("AuthorizeToInvoicing", bool(body, "AuthorizeToInvoicing"));
        o.addProperty("PickingLocation", pickingLocation);
        return null;
    }

    // ---- picking products ----

    /** The products of the order named, or of the open orders the user holds or nobody holds. */
    private static JsonObject products(Store s, Router.Req req, String orderCode) {
        String wh = req.var("warehouse");
        List<JsonObject> scope = scope(s, req.var("company"), req.var("costCenter"), wh, req.intVar("userId"), orderCode);
        Map<String, JsonObject> refs = new LinkedHashMap<>();
        for (JsonObject o : scope) {
            for (JsonObject line : objects(o.getAsJsonArray("Details"))) refs.putIfAbsent(str(line, "Reference").toUpperCase(), s.product(str(line, "Reference")));
        }
        JsonArray out = new JsonArray();
        for (JsonObject product : refs.values()) {
            if (product != null) out.add(productView(s, product, scope, req.var("costCenter"), wh, 0));
        }
        return list(out);
    }

    /**
     * The scanned code (reference, product code or barcode) among the orders in scope, with its
     * stock at the location only. Where quantities are not typed (SetQuantityOnClick off) the scan
     * picks one unit there, where the product lies, for the first line still short.
     */
    private static JsonObject search(Store s, Router.Req req, String orderCode) {
        JsonObject body = req.obj();
        String wh = str(body, "WarehouseCode"), cc = str(body, "CostCenterCode");
        int locationId = req.intVar("locationId");
        List<JsonObject> scope = scope(s, str(body, "CompanyCode"), cc, wh, req.intVar("userId"), orderCode);
        JsonObject product = s.productByCode(str(body, "Reference"));
        List<JsonObject[]> lines = product == null ? new ArrayList<>() : lines(scope, str(product, "Reference"));
        if (lines.isEmpty()) {
            JsonObject none = new JsonObject();
            none.addProperty("Reference", "");
            return ok(none);
        }
        String ref = str(product, "Reference");
        if (!bool(s.db.getAsJsonObject("Setting"), "SetQuantityOnClick") && s.stock(wh, locationId, ref, null) > 0) {
            double free = s.stock(wh, locationId, ref, null) - reserved(s, scope, wh, locationId, ref, -1);
            double pickedHere = 0;
            for (JsonObject[] l : lines) pickedHere += pickedAt(l[1], locationId);
            JsonObject[] target = null;
            for (JsonObject[] l : lines) {
                if (target == null && picked(l[1]) < dbl(l[1], "Quantity") - EPS) target = l;
            }
            if (target == null) return error("P0001: El producto [" + ref + "] ya tiene recogida toda la cantidad del pedido.");
            if (pickedHere + 1 > free + EPS) return error("P0001: El producto [" + ref + "] no tiene más existencia disponible en esta ubicación.");
            setPick(target[1], locationId, pickedAt(target[1], locationId) + 1, null);
        }
        return ok(productView(s, product, scope, cc, wh, locationId));
    }

    /**
     * Sets the picked quantity of each line at each location (and per lot) to what the app sends.
     * Above the line's ordered quantity, or above the stock free at a location, is refused (P0001).
     */
    private static JsonObject upsert(Store s, JsonObject body) {
        String wh = str(body, "WarehouseCode"), ref = str(body, "Reference");
        List<Object[]> changes = new ArrayList<>();
        for (JsonObject d : objects(body.getAsJsonArray("PickingProductDetails"))) {
            for (JsonObject t : objects(d.getAsJsonArray("LocationTransitDetails"))) {
                JsonObject o = orderById(s, str(t, "CompanyCode"), num(t, "DocumentId"));
                JsonObject line = o == null || bool(o, "Authorized") ? null : lineByItem(o, num(t, "ItemId"));
                if (line == null) return error("Línea [" + num(t, "ItemId") + "] del pedido [" + str(t, "DocumentCode") + "] no disponible.");
                JsonObject lots = new JsonObject();
                for (JsonObject lot : objects(t.getAsJsonArray("LocationTransitLotDetails"))) {
                    if (dbl(lot, "PickedQuantity") > 0) lots.addProperty(String.valueOf(num(lot, "LotId")), dbl(lot, "PickedQuantity"));
                }
                changes.add(new Object[]{o, line, num(t, "LocationId"), dbl(t, "PickedQuantity"), lots});
            }
        }
        Map<JsonObject, JsonArray> before = new IdentityHashMap<>();
        for (Object[] c : changes) {
            JsonObject line = (JsonObject) c[1];
            before.putIfAbsent(line, picks(line).deepCopy());
            setPick(line, (int) c[2], (double) c[3], (JsonObject) c[4]);
        }
        String refusal = null;
        for (Object[] c : changes) {
            JsonObject o = (JsonObject) c[0], line = (JsonObject) c[1];
            int loc = (int) c[2];
            if (refusal == null && picked(line) > dbl(line, "Quantity") + EPS) {
                refusal = "P0001: La cantidad recogida [" + picked(line) + "] de [" + ref + "] es mayor que la cantidad del pedido [" + str(o, "OrderCode") + "] [" + dbl(line, "Quantity") + "].";
            }
            double taken = reserved(s, new ArrayList<>(), wh, loc, ref, -1);
            if (refusal == null && taken > s.stock(wh, loc, ref, null) + EPS) {
                refusal = "P0001: La cantidad recogida de [" + ref + "] es mayor que la existencia en la ubicación [" + str(s.location(loc), "LocationCode") + "].";
            }
        }
        if (refusal != null) {
            before.forEach((line, picks) -> {
                line.add("Picks", picks);
                line.addProperty("Picked", picked(line));
            });
            return error(refusal);
        }
        JsonObject reply = ok();
        reply.addProperty("AffectedRows", changes.size());
        return reply;
    }

    /** Open orders of the company, cost centre and warehouse: the one named, else the user's and the free ones. */
    private static List<JsonObject> scope(Store s, String company, String cc, String wh, int userId, String orderCode) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.rows("PickingOrders")) {
            if (!s.sameCompany(company, str(o, "CompanyCode")) || !cc.equalsIgnoreCase(str(o, "CostCenterCode"))
                    || !wh.equalsIgnoreCase(str(o, "WarehouseCode")) || bool(o, "Authorized")) continue;
            if (orderCode != null ? orderCode.equalsIgnoreCase(str(o, "OrderCode")) : (num(o, "AssignedUser") == 0 || num(o, "AssignedUser") == userId)) out.add(o);
        }
        return out;
    }

    /** The product with its lines in the orders of scope, their picks per stocked location, and that stock. */
    private static JsonObject productView(Store s, JsonObject product, List<JsonObject> scope, String cc, String wh, int onlyLocation) {
        String ref = str(product, "Reference"), company = companyOf(s, scope);
        JsonObject unit = baseUnit(product);
        boolean lot = bool(product, "ControlLot");
        JsonObject p = new JsonObject();
        p.addProperty("CompanyCode", company);
        p.addProperty("CostCenterCode", cc);
        p.addProperty("WarehouseCode", wh);
        p.addProperty("Reference", ref);
        p.addProperty("ProductCode", str(product, "ProductCode"));
        p.addProperty("Name", str(product, "Name"));
        p.addProperty("Brand", str(product, "Brand"));
        p.addProperty("UnitId", num(unit, "UnitId"));
        p.addProperty("Unit", str(unit, "UnitName"));
        p.addProperty("ControlLot", lot);
        p.addProperty("ControlSerial", bool(product, "ControlSerial"));
        p.addProperty("ServiceProduct", false);
        Map<Integer, Map<String, Double>> stock = stockByLocation(s, wh, ref);
        double quantity = 0;
        JsonArray details = new JsonArray();
        for (JsonObject[] l : lines(scope, ref)) {
            JsonObject o = l[0], line = l[1];
            JsonObject d = lineView(o, line, product, unit, company, cc, wh);
            d.addProperty("ProductCode", str(product, "ProductCode"));
            d.addProperty("PickedLotQuantity", pickedLots(line));
            d.addProperty("ControlLot", lot);
            d.addProperty("ControlSerial", bool(product, "ControlSerial"));
            d.addProperty("ServiceProduct", false);
            JsonArray transits = new JsonArray();
            for (Map.Entry<Integer, Map<String, Double>> at : stock.entrySet()) {
                int loc = at.getKey();
                JsonObject t = transitBase(s, o, line, company, cc, wh, ref, loc);
                t.addProperty("OrderQuantity", dbl(line, "Quantity"));
                t.addProperty("PickedQuantity", pickedAt(line, loc));
                t.addProperty("ReceivedQuantity", 0);
                t.addProperty("ProductName", str(product, "Name"));
                t.addProperty("Stock", total(at.getValue()));
                t.addProperty("Reserved", reserved(s, scope, wh, loc, ref, -1));
                JsonArray lots = new JsonArray();
                if (lot) {
                    for (Map.Entry<String, Double> ls : at.getValue().entrySet()) {
                        JsonObject lotRow = lotRow(s, ref, ls.getKey());
                        JsonObject ld = transitBase(s, o, line, company, cc, wh, ref, loc);
                        ld.addProperty("LotId", num(lotRow, "LotId"));
                        ld.addProperty("LotName", ls.getKey());
                        ld.addProperty("LotExpirationDate", str(lotRow, "ExpirationDate"));
                        ld.addProperty("PickedQuantity", pickedLotAt(line, loc, num(lotRow, "LotId")));
                        ld.addProperty("Reserved", reserved(s, scope, wh, loc, ref, num(lotRow, "LotId")));
                        ld.addProperty("ProductName", str(product, "Name"));
                        ld.addProperty("Stock", ls.getValue());
                        ld.addProperty("OrderQuantity", dbl(line, "Quantity"));
                        ld.addProperty("AssignedLot", 0);
                        ld.addProperty("AssignedLotId", 0);
                        lots.add(ld);
                    }
                }
                t.add("LocationTransitLotDetails", lots);
                transits.add(t);
            }
            d.add("LocationTransitDetails", transits);
            details.add(d);
            quantity += dbl(line, "Quantity");
        }
        p.addProperty("Quantity", quantity);
        p.add("PickingProductDetails", details);
        JsonArray stocks = new JsonArray();
        for (Map.Entry<Integer, Map<String, Double>> at : stock.entrySet()) {
            int loc = at.getKey();
            if (onlyLocation > 0 && loc != onlyLocation) continue;
            JsonObject ls = new JsonObject();
            ls.addProperty("CompanyCode", company);
            ls.addProperty("WarehouseCode", wh);
            ls.addProperty("ProductReference", ref);
            ls.addProperty("Stock", total(at.getValue()));
            ls.addProperty("Reserved", reserved(s, scope, wh, loc, ref, -1));
            ls.addProperty("LocationId", loc);
            ls.addProperty("LocationCode", str(s.location(loc), "LocationCode"));
            ls.addProperty("LocationOrder", loc);
            ls.addProperty("ServiceProduct", false);
            ls.addProperty("ControlLot", lot);
            ls.addProperty("ControlSerial", bool(product, "ControlSerial"));
            JsonArray lotStocks = new JsonArray();
            if (lot) {
                for (Map.Entry<String, Double> e : at.getValue().entrySet()) {
                    JsonObject lotRow = lotRow(s, ref, e.getKey());
                    JsonObject l = new JsonObject();
                    l.addProperty("CompanyCode", company);
                    l.addProperty("WarehouseCode", wh);
                    l.addProperty("ProductReference", ref);
                    l.addProperty("Stock", e.getValue());
                    l.addProperty("Reserved", reserved(s, scope, wh, loc, ref, num(lotRow, "LotId")));
                    l.addProperty("LotId", num(lotRow, "LotId"));
                    l.addProperty("LotName", e.getKey());
                    l.addProperty("LotExpirationDate", str(lotRow, "ExpirationDate"));
                    l.addProperty("LocationId", loc);
                    l.addProperty("LocationCode", str(s.location(loc), "LocationCode"));
                    l.addProperty("LocationOrder", loc);
                    lotStocks.add(l);
                }
            }
            ls.add("LocationLotStocks", lotStocks);
            stocks.add(ls);
        }
        p.add("LocationStocks", stocks);
        return p;
    }

    /** The keys every transit row and lot row of a line carries ("+" marks a picking document). */
    private static JsonObject transitBase(Store s, JsonObject o, JsonObject line, String company, String cc, String wh, String ref, int loc) {
        JsonObject t = new JsonObject();
        t.addProperty("CompanyCode", company);
        t.addProperty("TransactionCode", "+");
        t.addProperty("DocumentCode", str(o, "OrderCode"));
        t.addProperty("CostCenterCode", cc);
        t.addProperty("DocumentId", num(o, "OrderId"));
        t.addProperty("ItemId", itemId(o, line));
        t.addProperty("WarehouseCode", wh);
        t.addProperty("LocationId", loc);
        t.addProperty("LocationCode", str(s.location(loc), "LocationCode"));
        t.addProperty("Reference", ref);
        t.addProperty("LocationOrder", loc);
        return t;
    }

    // ---- picking task: phase 2 at once ----

    /**
     * Places at the ramp, in one go, all that phase 1 picked and is not yet placed, and completes
     * the task. The ramp must be a pre-dispatch location and the task's own ramp; every line must
     * be fully picked first.
     */
    private static JsonObject autoConfirmRamp(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskHeaderId"));
        if (t == null || !"PICKING".equalsIgnoreCase(str(t, "TaskType"))) return error("Tarea de picking no encontrada.");
        String status = V5TaskHandlers.status(t);
        if (status.equals("COMPLETADO") || status.equals("CANCELADO")) return error("La tarea ya está " + status.toLowerCase() + ".");
        JsonObject ramp = s.location(str(t, "OriginWarehouseCode"), str(body, "RampLocationCode"));
        if (ramp == null || !bool(ramp, "PreDispatch")) return error("La ubicación [" + str(body, "RampLocationCode") + "] no es una rampa de predespacho.");
        if (num(t, "RampLocationId") > 0 && num(ramp, "LocationId") != num(t, "RampLocationId")) {
            return error("La rampa [" + str(ramp, "LocationCode") + "] no es la asignada a la tarea.");
        }
        List<JsonObject> details = objects(t.getAsJsonArray("Details"));
        for (JsonObject d : details) {
            if (V5TaskHandlers.executed(d, true) < dbl(d, "ExpectedQuantity") - EPS) return error("Aún hay productos pendientes de recolectar en la tarea.");
        }
        int placedLines = 0;
        for (JsonObject d : details) {
            double pending = V5TaskHandlers.executed(d, true) - V5TaskHandlers.executed(d, false);
            if (pending <= EPS) continue;
            JsonObject ex = V5TaskHandlers.execute(s, d, "PLACEMENT", pending, num(body, "UserId"));
            ex.addProperty("RealDestinationLocationId", num(ramp, "LocationId"));
            if (has(d, "LotCode")) ex.addProperty("LotCode", str(d, "LotCode"));
            s.addStock(str(t, "OriginWarehouseCode"), num(ramp, "LocationId"), str(d, "ProductReference"), str(d, "LotCode"), pending * s.lineFactor(d));
            placedLines++;
        }
        t.addProperty("Status", "COMPLETADO");
        JsonObject reply = ok();
        reply.addProperty("Message", "Entrega en rampa " + str(ramp, "LocationCode") + " confirmada: " + placedLines + " línea(s).");
        return reply;
    }

    // ---- lookups and quantities ----

    private static JsonObject order(Store s, String company, String orderCode) {
        for (JsonObject o : s.rows("PickingOrders")) {
            if (s.sameCompany(company, str(o, "CompanyCode")) && orderCode.equalsIgnoreCase(str(o, "OrderCode"))) return o;
        }
        return null;
    }

    private static JsonObject orderById(Store s, String company, int orderId) {
        for (JsonObject o : s.rows("PickingOrders")) {
            if (num(o, "OrderId") == orderId && (company.isEmpty() || s.sameCompany(company, str(o, "CompanyCode")))) return o;
        }
        return null;
    }

    private static String companyOf(Store s, List<JsonObject> scope) {
        return scope.isEmpty() ? "" : str(s.company(str(scope.get(0), "CompanyCode")), "CompanyCatalogCode");
    }

    /** A line's id: the order id times 100 plus its position (orders keep fewer than 100 lines). */
    private static int itemId(JsonObject o, JsonObject line) {
        int position = 0;
        while (o.getAsJsonArray("Details").get(position) != line) position++;
        return num(o, "OrderId") * 100 + position + 1;
    }

    private static JsonObject lineByItem(JsonObject o, int itemId) {
        for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
            if (itemId(o, line) == itemId) return line;
        }
        return null;
    }

    /** [order, line] pairs of that reference in the orders given, by order. */
    private static List<JsonObject[]> lines(List<JsonObject> orders, String ref) {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject o : orders) {
            for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
                if (str(line, "Reference").equalsIgnoreCase(ref)) out.add(new JsonObject[]{o, line});
            }
        }
        return out;
    }

    private static JsonObject lotRow(Store s, String ref, String lot) {
        for (JsonObject l : s.rows("Lots")) {
            if (str(l, "Reference").equalsIgnoreCase(ref) && str(l, "Lot").equalsIgnoreCase(lot)) return l;
        }
        return new JsonObject();
    }

    private static String lotName(Store s, int lotId) {
        return str(s.first("Lots", "LotId", lotId), "Lot");
    }

    private static JsonArray picks(JsonObject line) {
        if (!line.has("Picks")) line.add("Picks", new JsonArray());
        return line.getAsJsonArray("Picks");
    }

    /** Replaces the line's pick at a location (lots too when given) and keeps "Picked" as their sum. */
    private static void setPick(JsonObject line, int loc, double quantity, JsonObject lots) {
        JsonObject pick = null;
        for (JsonObject p : objects(picks(line))) {
            if (num(p, "LocationId") == loc) pick = p;
        }
        if (pick == null) {
            pick = new JsonObject();
            pick.addProperty("LocationId", loc);
            pick.add("Lots", new JsonObject());
            picks(line).add(pick);
        }
        pick.addProperty("Quantity", quantity);
        if (lots != null) pick.add("Lots", lots);
        line.addProperty("Picked", picked(line));
    }

    private static double picked(JsonObject line) {
        double sum = 0;
        for (JsonObject p : objects(picks(line))) sum += dbl(p, "Quantity");
        return sum;
    }

    private static double pickedAt(JsonObject line, int loc) {
        for (JsonObject p : objects(picks(line))) {
            if (num(p, "LocationId") == loc) return dbl(p, "Quantity");
        }
        return 0;
    }

    private static double pickedLotAt(JsonObject line, int loc, int lotId) {
        for (JsonObject p : objects(picks(line))) {
            JsonObject lots = p.getAsJsonObject("Lots");
            if (num(p, "LocationId") == loc && lots != null) return dbl(lots, String.valueOf(lotId));
        }
        return 0;
    }

    private static double pickedLots(JsonObject line) {
        double sum = 0;
        for (JsonObject p : objects(picks(line))) {
            JsonObject lots = p.getAsJsonObject("Lots");
            if (lots != null) for (Map.Entry<String, JsonElement> e : lots.entrySet()) sum += e.getValue().getAsDouble();
        }
        return sum;
    }

    /** What open orders outside scope have picked of the product at that location (of that lot when lotId >= 0). */
    private static double reserved(Store s, List<JsonObject> scope, String wh, int loc, String ref, int lotId) {
        double sum = 0;
        for (JsonObject o : s.rows("PickingOrders")) {
            if (scope.stream().anyMatch(x -> x == o) || bool(o, "Authorized") || !wh.equalsIgnoreCase(str(o, "WarehouseCode"))) continue;
            for (JsonObject line : objects(o.getAsJsonArray("Details"))) {
                if (str(line, "Reference").equalsIgnoreCase(ref)) sum += lotId >= 0 ? pickedLotAt(line, loc, lotId) : pickedAt(line, loc);
            }
        }
        return sum;
    }

    /** Stock of the product per location of the warehouse, split by lot ("" without lot); locations with none left out. */
    private static Map<Integer, Map<String, Double>> stockByLocation(Store s, String wh, String ref) {
        Map<Integer, Map<String, Double>> out = new LinkedHashMap<>();
        List<JsonObject> rows = s.rows("Stock");
        rows.sort((a, b) -> Integer.compare(num(a, "LocationId"), num(b, "LocationId")));
        for (JsonObject row : rows) {
            if (row.has("WarehouseCode") && str(row, "WarehouseCode").equalsIgnoreCase(wh) && str(row, "Reference").equalsIgnoreCase(ref) && dbl(row, "Quantity") > 0) {
                out.computeIfAbsent(num(row, "LocationId"), k -> new LinkedHashMap<>()).merge(str(row, "Lot"), dbl(row, "Quantity"), Double::sum);
            }
        }
        return out;
    }

    private static double total(Map<String, Double> byLot) {
        return byLot.values().stream().mapToDouble(Double::doubleValue).sum();
    }
}
