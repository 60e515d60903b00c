// Stand-in for the app's server: location transfers (V2LocationTransferApi, V2LocationTransferDetailApi, V5TaskApi internal transfers).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Router.error;
import static stubserver.Router.ok;
import static stubserver.Store.baseUnit;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

final class LocationTransferHandlers {
    private LocationTransferHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("POST", "v2/locationtransferdetail/search", req -> search(s, req.obj()));
        r.add("POST", "v2/locationtransfer/insert", req -> insert(s, req.obj()));
        r.add("GET", "v5/task/transfer/product-stock/{company}/{warehouse}/{locationId}/{code}", req -> productStock(s, req));
        r.add("POST", "v5/task/transfer/create-internal", req -> createInternal(s, req.obj()));
        r.add("POST", "v5/task/transfer/complete-internal", req -> completeInternal(s, req.obj()));
    }

    /** The stock rows of a product's lots in one location that still hold something. */
    private static Map<String, Double> lots(Store s, String warehouse, int locationId, String reference) {
        Map<String, Double> lots = new HashMap<>();
        for (JsonObject row : s.rows("Stock")) {
            if (str(row, "WarehouseCode").equalsIgnoreCase(warehouse) && num(row, "LocationId") == locationId
                    && str(row, "Reference").equalsIgnoreCase(reference) && !str(row, "Lot").isEmpty() && dbl(row, "Quantity") > 0) {
                lots.merge(str(row, "Lot"), dbl(row, "Quantity"), Double::sum);
            }
        }
        return lots;
    }

    private static String expiry(Store s, String reference, String lot) {
        for (JsonObject l : s.rows("Lots")) {
            if (str(l, "Reference").equalsIgnoreCase(reference) && str(l, "Lot").equalsIgnoreCase(lot)) return str(l, "ExpirationDate");
        }
        return "";
    }

    // ---- v2 ----

    /** A product at a location with its stock, lots and serials there; an empty ProductCode when the code names no product. */
    private static JsonObject search(Store s, JsonObject body) {
        JsonObject product = s.productByCode(str(body, "ProductReference").trim());
        if (product == null) {
            JsonObject none = new JsonObject();
            none.addProperty("ProductCode", "");
            return ok(none);
        }
        String warehouse = str(body, "WarehouseCode"), reference = str(product, "Reference"), company = str(body, "CompanyCode");
        int locationId = num(body, "LocationId");
        JsonObject d = line(product, company, warehouse, locationId), unit = baseUnit(product);
        d.addProperty("ItemName", str(product, "Name"));
        d.addProperty("Stock", s.stock(warehouse, locationId, reference, null));
        d.addProperty("ItemUnit", str(unit, "UnitName"));
        d.addProperty("UnitId", num(unit, "UnitId"));
        d.addProperty("ControlLot", bool(product, "ControlLot"));
        d.addProperty("ControlSerial", bool(product, "ControlSerial"));
        JsonArray lots = new JsonArray();
        for (Map.Entry<String, Double> e : lots(s, warehouse, locationId, reference).entrySet()) {
            JsonObject l = line(product, company, warehouse, locationId);
            l.addProperty("Lot", e.getKey());
            l.addProperty("LotExpirationDate", expiry(s, reference, e.getKey()));
            l.addProperty("Stock", e.getValue());
            l.addProperty("UnitId", str(unit, "UnitId"));
            lots.add(l);
        }
        d.add("LocationTransferDetailLots", lots);
        JsonArray serials = new JsonArray();
        int serialId = 0;
        for (JsonObject serial : s.rows("Serials")) {
            serialId++;
            if (!str(serial, "Reference").equalsIgnoreCase(reference) || !str(serial, "WarehouseCode").equalsIgnoreCase(warehouse)
                    || num(serial, "LocationId") != locationId) continue;
            JsonObject v = pick(serial, "SerialNumber", "WarehouseCode", "LocationId");
            v.addProperty("SerialId", serialId);
            v.addProperty("ProductReference", reference);
            v.addProperty("CompanyCode", company);
            v.addProperty("Available", true);
            v.addProperty("Reserved", false);
            serials.add(v);
        }
        d.add("LocationTransferDetailSerials", serials);
        return ok(d);
    }

    private static JsonObject line(JsonObject product, String company, String warehouse, int locationId) {
        JsonObject d = pick(product, "ProductCode");
        d.addProperty("ProductReference", str(product, "Reference"));
        d.addProperty("CompanyCode", company);
        d.addProperty("WarehouseCode", warehouse);
        d.addProperty("LocationId", locationId);
        d.addProperty("Reserved", 0);
        d.addProperty("ItemQuantity", 0);
        d.addProperty("ItemReduce", dbl(baseUnit(product), "Factor"));
        return d;
    }

    /**
     * The exit half (TransactionCode 9) takes its lines from its location, the entry half (8) puts
     * them in its own; lots move by lot, serials change location. Refused as a whole when the two
     * locations are the same or the origin lacks the stock.
     */
    private static JsonObject insert(Store s, JsonObject body) {
        JsonObject exit = null, entry = null;
        for (JsonObject half : objects(body.getAsJsonArray("LocationTransfers"))) {
            if ("9".equals(str(half, "TransactionCode"))) exit = half;
            else if ("8".equals(str(half, "TransactionCode"))) entry = half;
        }
        if (exit == null || entry == null) return error("La transferencia necesita salida y entrada.");
        if (num(exit, "LocationId") == num(entry, "LocationId")) return error("Las ubicaciones de origen y destino coinciden.");
        String warehouse = str(exit, "WarehouseCode");
        for (JsonObject d : objects(exit.getAsJsonArray("LocationTransferDetails"))) {
            for (JsonObject[] part : parts(d)) {
                String lot = part[0] == null ? null : str(part[0], "Lot");
                double have = s.stock(warehouse, num(exit, "LocationId"), str(d, "ProductReference"), lot);
                if (dbl(part[1], "ItemQuantity") > have + 0.0001) {
                    return error("Existencia insuficiente de " + str(d, "ProductReference") + (lot != null ? " lote " + lot : "") + ": hay " + have + ".");
                }
            }
        }
        for (JsonObject half : new JsonObject[]{exit, entry}) {
            double sign = half == exit ? -1 : 1;
            for (JsonObject d : objects(half.getAsJsonArray("LocationTransferDetails"))) {
                for (JsonObject[] part : parts(d)) {
                    s.addStock(warehouse, num(half, "LocationId"), str(d, "ProductReference"), part[0] == null ? "" : str(part[0], "Lot"), sign * dbl(part[1], "ItemQuantity"));
                }
                if (half != entry) continue;
                for (JsonObject serial : objects(d.getAsJsonArray("LocationTransferDetailSerials"))) {
                    if (has(serial, "isSelected") && !bool(serial, "isSelected")) continue;
                    JsonObject row = s.first("Serials", "SerialNumber", str(serial, "SerialNumber"));
                    if (row != null) row.addProperty("LocationId", num(entry, "LocationId"));
                }
            }
        }
        JsonObject transfer = body.deepCopy();
        transfer.addProperty("LocationTransferId", s.nextId("LocationTransfers", "LocationTransferId"));
        s.table("LocationTransfers").add(transfer);
        return ok();
    }

    /** A line's quantities: {lot, lot} for each lot with a quantity, else {null, line}. */
    private static Iterable<JsonObject[]> parts(JsonObject d) {
        List<JsonObject[]> parts = new ArrayList<>();
        for (JsonObject lot : objects(d.getAsJsonArray("LocationTransferDetailLots"))) {
            if (dbl(lot, "ItemQuantity") > 0) parts.add(new JsonObject[]{lot, lot});
        }
        if (parts.isEmpty()) parts.add(new JsonObject[]{null, d});
        return parts;
    }

    // ---- V5 internal transfers ----

    /** A product's stock in one location (base units), in the unit of the code read, with its lots there. */
    private static JsonObject productStock(Store s, Router.Req req) {
        String warehouse = req.var("warehouse"), code = req.var("code").trim();
        JsonObject location = s.location(req.intVar("locationId"));
        if (location == null || !str(location, "WarehouseCode").equalsIgnoreCase(warehouse)) return error("Ubicación no encontrada.");
        JsonObject product = s.productByCode(code);
        if (product == null) return error("El código " + code + " no corresponde a ningún producto.");
        String reference = str(product, "Reference");
        JsonObject unit = s.barcodeUnit(product, code);
        if (unit == null) unit = baseUnit(product);
        double total = s.stock(warehouse, num(location, "LocationId"), reference, null);
        JsonObject v = pick(product, "ProductCode", "ControlLot", "ControlSerial");
        v.addProperty("LocationId", num(location, "LocationId"));
        v.addProperty("LocationCode", str(location, "LocationCode"));
        v.addProperty("WarehouseCode", warehouse);
        v.addProperty("CompanyCode", str(location, "CompanyCode"));
        v.addProperty("ProductReference", reference);
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("UnitId", num(unit, "UnitId"));
        v.addProperty("ItemUnit", str(unit, "UnitName"));
        v.addProperty("ItemReduce", dbl(unit, "Factor"));
        v.addProperty("TotalPhysicalStock", total);
        v.addProperty("ReservedStock", 0);
        v.addProperty("StockAvailable", total);
        JsonArray lots = new JsonArray();
        for (Map.Entry<String, Double> e : lots(s, warehouse, num(location, "LocationId"), reference).entrySet()) {
            JsonObject l = new JsonObject();
            l.addProperty("Lot", e.getKey());
            l.addProperty("ItemQuantity", e.getValue());
            lots.add(l);
        }
        v.add("AvailableLots", lots);
        return ok(v);
    }

    /** An INTERNAL_TRANSFER task for the user whose lines are already picked up from the origin (the stock leaves it). */
    private static JsonObject createInternal(Store s, JsonObject body) {
        String warehouse = str(body, "WarehouseCode");
        JsonObject origin = s.location(num(body, "OriginLocationId"));
        if (origin == null || !str(origin, "WarehouseCode").equalsIgnoreCase(warehouse)) return error("Ubicación de origen no encontrada.");
        if (objects(body.getAsJsonArray("Items")).isEmpty()) return error("La reubicación no tiene productos.");
        for (JsonObject item : objects(body.getAsJsonArray("Items"))) {
            String lot = str(item, "LotCode");
            double have = s.stock(warehouse, num(origin, "LocationId"), str(item, "ProductReference"), lot.isEmpty() ? null : lot);
            if (dbl(item, "Quantity") <= 0) return error("La cantidad debe ser mayor a cero.");
            if (dbl(item, "Quantity") > have + 0.0001) return error("Stock insuficiente de " + str(item, "ProductReference") + " en " + str(origin, "LocationCode") + ": hay " + have + ".");
        }
        int id = s.nextId("Tasks", "Id");
        JsonObject t = pick(body, "CompanyCode", "CostCenterCode", "Notes");
        t.addProperty("Id", id);
        t.addProperty("TaskType", "INTERNAL_TRANSFER");
        t.addProperty("OriginWarehouseCode", warehouse);
        t.addProperty("DestinationWarehouseCode", warehouse);
        t.addProperty("DocNumber", "RI-" + id);
        t.addProperty("Date", V5TaskHandlers.now());
        t.addProperty("AssignedUserId", num(body, "UserId"));
        t.addProperty("CreatedByUserId", num(body, "UserId"));
        JsonArray details = new JsonArray();
        t.add("Details", details);
        s.table("Tasks").add(t);
        for (JsonObject item : objects(body.getAsJsonArray("Items"))) {
            JsonObject d = new JsonObject();
            d.addProperty("Id", V5TaskHandlers.nextDetailId(s, "Tasks"));
            d.addProperty("ProductReference", str(item, "ProductReference"));
            d.addProperty("IdUnit", num(baseUnit(s.product(str(item, "ProductReference"))), "UnitId"));
            d.addProperty("ExpectedQuantity", dbl(item, "Quantity"));
            d.addProperty("OriginLocationId", num(origin, "LocationId"));
            d.addProperty("LotCode", str(item, "LotCode"));
            details.add(d);
            JsonObject pickup = V5TaskHandlers.execute(s, d, "PICKUP", dbl(item, "Quantity"), num(body, "UserId"));
            pickup.addProperty("RealOriginLocationId", num(origin, "LocationId"));
            pickup.addProperty("LotCode", str(item, "LotCode"));
            s.addStock(warehouse, num(origin, "LocationId"), str(item, "ProductReference"), str(item, "LotCode"), -dbl(item, "Quantity"));
        }
        return ok(V5TaskHandlers.taskView(s, t));
    }

    /**
     * Places what each line still holds (what was picked up, or else what is expected, taken from
     * its origin) at the destination and completes the task. The destination may not be an origin.
     */
    private static JsonObject completeInternal(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskId"));
        if (t == null) return error("Tarea no encontrada.");
        String status = V5TaskHandlers.status(t);
        if (!status.equals("PENDIENTE") && !status.equals("EN_PROCESO")) return error("La tarea ya está " + status + ".");
        String warehouse = V5TaskHandlers.taskWarehouse(t);
        JsonObject destination = s.location(num(body, "DestinationLocationId"));
        if (destination == null || !str(destination, "WarehouseCode").equalsIgnoreCase(warehouse)) return error("Ubicación de destino no encontrada.");
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (num(d, "OriginLocationId") == num(destination, "LocationId")) return error("La ubicación de destino debe ser diferente a la de origen.");
        }
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            double picked = V5TaskHandlers.executed(d, true), placed = V5TaskHandlers.executed(d, false);
            double qty = (picked > 0 ? picked : dbl(d, "ExpectedQuantity")) - placed;
            if (qty <= 0) continue;
            double base = qty * s.lineFactor(d);
            if (picked == 0) s.addStock(warehouse, num(d, "OriginLocationId"), str(d, "ProductReference"), str(d, "LotCode"), -base);
            s.addStock(warehouse, num(destination, "LocationId"), str(d, "ProductReference"), str(d, "LotCode"), base);
            JsonObject ex = V5TaskHandlers.execute(s, d, "PLACEMENT", qty, num(body, "UserId"));
            ex.addProperty("RealDestinationLocationId", num(destination, "LocationId"));
            ex.addProperty("LotCode", str(d, "LotCode"));
        }
        t.addProperty("Status", "COMPLETADO");
        return ok();
    }
}
