// Stand-in for the app's server: order packing (api/order).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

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

final class OrderHandlers {
    private OrderHandlers() {
    }

    static void register(Router r, Store s) {
        for (JsonObject o : s.rows("Orders")) {
            if (has(o, "DaysAgo")) o.addProperty("Date", LocalDate.now().minusDays(num(o, "DaysAgo")).toString());
        }
        r.add("GET", "order/{company}/{costCenter}/{packer}/{from}/{to}", req -> byDate(s, req));
        r.add("GET", "order/{company}/{costCenter}/{packer}/{code}", req -> byCode(s, req));
        r.add("GET", "order/{id}", req -> byId(s, req.intVar("id")));
        r.add("PUT", "order/updatestatus/{id}", req -> updateStatus(s, req.intVar("id"), req.obj()));
        r.add("PUT", "order/cancel/{id}", req -> cancel(s, req.intVar("id")));
        r.add("PUT", "orderdetail/updatebysearch/{id}", req -> loadByCode(s, req.obj()));
        r.add("PUT", "orderdetail/{id}", req -> setLoaded(s, req.intVar("id"), req.obj()));
    }

    // ---- orders ----

    /** The packer's orders (unassigned or assigned to that packer code) dated within the range. */
    private static JsonObject byDate(Store s, Router.Req req) {
        String from = req.var("from"), to = req.var("to"), packer = req.var("packer");
        JsonArray found = new JsonArray();
        for (JsonObject o : s.rows("Orders")) {
            String date = str(o, "Date");
            String assigned = str(o, "AssignedUser");
            if (inCostCenter(s, o, req) && date.compareTo(from) >= 0 && date.compareTo(to) <= 0
                    && (assigned.isEmpty() || assigned.equalsIgnoreCase(packer))) found.add(header(o));
        }
        return list(found);
    }

    /** The order with that code, whoever it is assigned to: the app decides whether it may be opened. */
    private static JsonObject byCode(Store s, Router.Req req) {
        JsonArray found = new JsonArray();
        for (JsonObject o : s.rows("Orders")) {
            if (inCostCenter(s, o, req) && str(o, "OrderCode").equalsIgnoreCase(req.var("code").trim())) found.add(header(o));
        }
        return list(found);
    }

    private static boolean inCostCenter(Store s, JsonObject order, Router.Req req) {
        return s.sameCompany(req.var("company"), str(order, "CompanyCode")) && str(order, "CostCenterCode").equalsIgnoreCase(req.var("costCenter"));
    }

    private static JsonObject byId(Store s, int id) {
        JsonObject o = s.first("Orders", "OrderId", id);
        if (o == null) {
            JsonObject none = new JsonObject();
            none.addProperty("OrderId", 0);
            return ok(none);
        }
        JsonObject v = header(o);
        JsonArray details = new JsonArray();
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) details.add(detail(s, o, line));
        v.add("Details", details);
        return ok(v);
    }

    /** The order as the app stores it, with its line count, total items and status label. */
    private static JsonObject header(JsonObject o) {
        JsonObject v = pick(o, "CompanyCode", "CostCenterCode", "OrderCode", "OrderId", "CustomerCode", "CustomerName", "Date",
                "SellerCode", "SellerName", "OrderStatus", "MobileStatus", "MobileUserId", "BoxQuantity", "AssignedUser", "Destination",
                "AuthorizeToInvoicing");
        double items = 0;
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) items += dbl(line, "Quantity");
        v.addProperty("ProductsQuantity", o.getAsJsonArray("Lines").size());
        v.addProperty("TotalItems", (int) items);
        String status = "*".equals(str(o, "OrderStatus")) ? "CANCELADO" : "FAC".equalsIgnoreCase(str(o, "Destination")) ? "FACTURACION"
                : num(o, "MobileStatus") == 3 ? "EMPACADO" : num(o, "MobileStatus") > 0 ? "EN PROCESO" : "PENDIENTE";
        v.addProperty("Status", status);
        return v;
    }

    /**
     * Claims (MobileStatus 1), raises the box count, or finishes (3, when every line is loaded);
     * finishing with AuthorizeToInvoicing sends the order to invoicing. Refused for a cancelled or
     * invoiced order, one assigned to another packer or packed by another user, an empty last box,
     * or unloaded lines.
     */
    private static JsonObject updateStatus(Store s, int id, JsonObject body) {
        JsonObject o = s.first("Orders", "OrderId", id);
        if (o == null) return refused("No encontrado", "Pedido no encontrado.");
        String refusal = closed(o);
        if (refusal != null) return refused("Pedido cerrado", refusal);
        int userId = num(body, "MobileUserId"), status = num(body, "MobileStatus"), boxes = num(body, "BoxQuantity");
        JsonObject user = s.user(userId);
        if (user == null) return refused("Usuario", "Usuario no encontrado.");
        String assigned = str(o, "AssignedUser");
        if (!assigned.isEmpty() && !assigned.equalsIgnoreCase(str(user, "PackerCode"))) return refused("Pedido asignado", "Este pedido ya fue asignado.");
        if (num(o, "MobileStatus") != 0 && num(o, "MobileUserId") != userId) return refused("Pedido en proceso", "Este pedido está siendo procesado.");
        if (boxes > num(o, "BoxQuantity") && num(o, "BoxQuantity") > 0 && lineInBox(o, num(o, "BoxQuantity")) == null) {
            return refused("Caja vacía", "El bulto [ " + num(o, "BoxQuantity") + " ] no tiene mercancías.");
        }
        if (status == 3) {
            for (JsonObject line : objects(o.getAsJsonArray("Lines"))) {
                if (dbl(line, "LoadedQuantity") < dbl(line, "Quantity")) return refused("Pedido incompleto", "Falta cargar " + str(line, "Reference") + ".");
            }
            if (bool(body, "AuthorizeToInvoicing")) o.addProperty("Destination", "FAC");
            o.addProperty("AuthorizeToInvoicing", bool(body, "AuthorizeToInvoicing"));
        }
        o.addProperty("MobileStatus", status);
        o.addProperty("MobileUserId", userId);
        o.addProperty("BoxQuantity", Math.max(boxes, 1));
        return affected(null);
    }

    /** Gives up the packing: the order is free again, with nothing loaded. Refused once it is packed or closed. */
    private static JsonObject cancel(Store s, int id) {
        JsonObject o = s.first("Orders", "OrderId", id);
        if (o == null) return error("Pedido no encontrado.");
        String refusal = closed(o);
        if (refusal == null && num(o, "MobileStatus") == 3) refusal = "Este pedido ya ha sido procesado.";
        if (refusal != null) return error(refusal);
        o.addProperty("MobileStatus", 0);
        o.addProperty("MobileUserId", 0);
        o.addProperty("BoxQuantity", 0);
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) {
            line.addProperty("LoadedQuantity", 0);
            line.addProperty("BoxNumber", 0);
        }
        return affected(null);
    }

    private static String closed(JsonObject o) {
        if ("*".equals(str(o, "OrderStatus"))) return "Este pedido ha sido cancelado.";
        if ("FAC".equalsIgnoreCase(str(o, "Destination"))) return "Este pedido ya fue autorizado para facturación.";
        return null;
    }

    // ---- lines ----

    /**
     * One more unit of the product read (reference, product code or barcode) into the given box, on
     * the first line of that product still short of its quantity. DetailId 0 when the order has no
     * such product; refused when every line of it is complete or the order is not being packed.
     */
    private static JsonObject loadByCode(Store s, JsonObject body) {
        JsonObject o = order(s, body);
        if (o == null) return error("Pedido no encontrado.");
        if (num(o, "MobileStatus") != 1) return error("El pedido " + str(o, "OrderCode") + " no está en proceso de empaque.");
        JsonObject product = s.productByCode(str(body, "ProductReference").trim());
        JsonObject match = null;
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) {
            if (product == null || !str(line, "Reference").equalsIgnoreCase(str(product, "Reference"))) continue;
            if (match == null || dbl(match, "LoadedQuantity") >= dbl(match, "Quantity")) match = line;
        }
        if (match == null) {
            JsonObject none = new JsonObject();
            for (String k : new String[]{"DetailId", "LoadedQuantity", "Loaded", "BoxNumber"}) none.addProperty(k, 0);
            return ok(none);
        }
        if (dbl(match, "LoadedQuantity") + 1 > dbl(match, "Quantity")) {
            return error("Cantidad mayor: " + str(match, "Reference") + " ya tiene " + num(match, "LoadedQuantity") + " de " + num(match, "Quantity") + " cargados.");
        }
        return load(o, match, num(match, "LoadedQuantity") + 1, num(body, "BoxNumber"));
    }

    /** Sets a line's loaded quantity and box; refused above the ordered quantity or below zero. */
    private static JsonObject setLoaded(Store s, int detailId, JsonObject body) {
        JsonObject o = order(s, body);
        JsonObject line = o == null ? null : lineById(o, detailId);
        if (line == null) return error("Detalle no encontrado.");
        if (num(o, "MobileStatus") != 1) return error("El pedido " + str(o, "OrderCode") + " no está en proceso de empaque.");
        int quantity = num(body, "LoadedQuantity");
        if (quantity < 0 || quantity > dbl(line, "Quantity")) return error("Cantidad mayor: " + quantity + " > " + num(line, "Quantity") + ".");
        return load(o, line, quantity, num(body, "BoxNumber"));
    }

    private static JsonObject load(JsonObject o, JsonObject line, int quantity, int box) {
        if (box < 1 || box > num(o, "BoxQuantity")) return error("El bulto " + box + " no existe en el pedido.");
        line.addProperty("LoadedQuantity", quantity);
        line.addProperty("BoxNumber", box);
        JsonObject v = pick(line, "DetailId", "LoadedQuantity", "BoxNumber");
        v.addProperty("Loaded", loaded(line));
        return affected(v);
    }

    private static JsonObject order(Store s, JsonObject body) {
        for (JsonObject o : s.rows("Orders")) {
            if (s.sameCompany(str(body, "CompanyCode"), str(o, "CompanyCode")) && str(o, "CostCenterCode").equalsIgnoreCase(str(body, "CostCenterCode"))
                    && str(o, "OrderCode").equalsIgnoreCase(str(body, "OrderCode"))) return o;
        }
        return null;
    }

    private static JsonObject lineById(JsonObject o, int detailId) {
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) {
            if (num(line, "DetailId") == detailId) return line;
        }
        return null;
    }

    private static JsonObject lineInBox(JsonObject o, int box) {
        for (JsonObject line : objects(o.getAsJsonArray("Lines"))) {
            if (num(line, "BoxNumber") == box && num(line, "LoadedQuantity") > 0) return line;
        }
        return null;
    }

    private static int loaded(JsonObject line) {
        return dbl(line, "LoadedQuantity") >= dbl(line, "Quantity") ? 1 : 0;
    }

    /** A line as OrderDetail reads it: product data, unit, and the first two locations holding the product. */
    private static JsonObject detail(Store s, JsonObject o, JsonObject line) {
        JsonObject product = s.product(str(line, "Reference"));
        JsonObject unit = baseUnit(product);
        JsonObject d = pick(o, "CompanyCode", "CostCenterCode", "OrderCode", "WarehouseCode");
        d.addProperty("DetailId", num(line, "DetailId"));
        d.addProperty("ProductCode", str(product, "ProductCode"));
        d.addProperty("ProductReference", str(line, "Reference"));
        d.addProperty("ItemQuantity", dbl(line, "Quantity"));
        d.addProperty("ProductName", str(product, "Name"));
        d.addProperty("Brand", str(product, "Brand"));
        d.addProperty("Unit", str(unit, "UnitName"));
        d.addProperty("UnitId", num(unit, "UnitId"));
        d.addProperty("LoadedQuantity", num(line, "LoadedQuantity"));
        d.addProperty("Loaded", loaded(line));
        d.addProperty("BoxNumber", num(line, "BoxNumber"));
        d.addProperty("LotControlled", bool(product, "ControlLot") ? 1 : 0);
        d.addProperty("Service", 0);
        String[] locations = {"", ""};
        int n = 0;
        for (JsonObject stock : s.rows("Stock")) {
            JsonObject location = s.location(num(stock, "LocationId"));
            if (n < 2 && location != null && str(stock, "WarehouseCode").equalsIgnoreCase(str(o, "WarehouseCode"))
                    && str(stock, "Reference").equalsIgnoreCase(str(line, "Reference")) && dbl(stock, "Quantity") > 0) {
                locations[n++] = str(location, "LocationCode");
            }
        }
        d.addProperty("LocationOne", locations[0]);
        d.addProperty("LocationTwo", locations[1]);
        return d;
    }

    // ---- replies ----

    private static JsonObject affected(JsonObject returned) {
        JsonObject r = returned == null ? ok() : ok(returned);
        r.addProperty("AffectedRows", 1);
        return r;
    }

    /** UpdateStatus shows MessageTitle over Message. */
    private static JsonObject refused(String title, String message) {
        JsonObject r = error(message);
        r.addProperty("MessageTitle", title);
        return r;
    }
}
