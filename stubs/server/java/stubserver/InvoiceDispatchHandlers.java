// Stand-in for the app's server: invoice dispatch (V3InvoiceDispatchApi, V3InvoiceDispatchDetailApi) and truck loading (V5TaskApi truck-load calls).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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

final class InvoiceDispatchHandlers {
    private static final double EPS = 0.0001;

    private InvoiceDispatchHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v3/invoicedispatch/{userId}/{invoiceId}", req -> invoice(s, req));
        r.add("POST", "v3/invoicedispatchdetail/search", req -> searchLines(s, req.obj()));
        r.add("POST", "v3/invoicedispatch/insert", req -> insertDispatch(s, req.obj()));
        r.add("POST", "v5/task/truck-load/validate-ramp", req -> validateRamp(s, req.obj()));
        r.add("POST", "v5/task/truck-load/claim-with-plate", req -> claim(s, req.obj()));
        r.add("POST", "v5/task/truck-load/scan", req -> scan(s, req.obj()));
        r.add("POST", "v5/task/truck-load/complete", req -> complete(s, req.obj()));
        r.add("POST", "v5/task/truck-load/auto-confirm", req -> autoConfirm(s, req.obj()));
    }

    // ---- invoice dispatch ----

    /**
     * The invoice with its lines still pending. An unknown number comes back without an object
     * (the app shows its "not found" view); an invoice with nothing left to dispatch is refused.
     */
    private static JsonObject invoice(Store s, Router.Req req) {
        if (s.user(req.intVar("userId")) == null) return error("Usuario no encontrado.");
        JsonObject inv = s.first("Invoices", "InvoiceId", req.intVar("invoiceId"));
        if (inv == null) {
            JsonObject reply = ok();
            reply.addProperty("Message", "Factura no encontrada.");
            return reply;
        }
        JsonObject v = pick(inv, "InvoiceId", "CompanyCode", "CostCenterCode", "InvoiceCode", "InvoiceDate", "CustomerCode",
                "CustomerName", "CustomerCity", "CustomerPhone", "CustomerAddress", "FullPickup", "SumQuantity");
        JsonArray lines = new JsonArray();
        double pendingItems = 0;
        for (JsonObject d : objects(inv.getAsJsonArray("Details"))) {
            if (pending(d) <= EPS) continue;
            lines.add(lineView(s, inv, d));
            pendingItems += pending(d);
        }
        if (lines.isEmpty()) return error("La factura " + str(inv, "InvoiceCode") + " ya fue despachada.");
        v.addProperty("PendingItems", pendingItems);
        v.add("Details", lines);
        return ok(v);
    }

    private static double pending(JsonObject line) {
        return dbl(line, "Quantity") - dbl(line, "DispatchQuantity") - dbl(line, "ReturnedQuantity");
    }

    private static JsonObject lineView(Store s, JsonObject inv, JsonObject d) {
        JsonObject product = s.product(str(d, "ProductReference"));
        JsonObject unit = s.unit(product, num(d, "UnitId"));
        JsonObject v = pick(inv, "InvoiceId", "CompanyCode", "CostCenterCode", "InvoiceCode", "WarehouseCode");
        pick(d, "DetailId", "ProductReference", "UnitId", "Quantity", "DispatchQuantity", "ReturnedQuantity", "WeightyProduct",
                "ReferenceBonification", "DetailIdBonification").entrySet().forEach(e -> v.add(e.getKey(), e.getValue()));
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("UnitName", unit != null ? str(unit, "UnitName") : "UND");
        v.addProperty("PendingQuantity", pending(d));
        v.addProperty("PickedQuantity", 0);
        return v;
    }

    /** The invoice's pending lines of the product named by reference, product code or barcode. */
    private static JsonObject searchLines(Store s, JsonObject body) {
        JsonObject inv = s.first("Invoices", "InvoiceId", num(body, "InvoiceId"));
        if (inv == null || !s.sameCompany(str(body, "CompanyCode"), str(inv, "CompanyCode"))) return error("Factura no encontrada.");
        JsonObject product = s.productByCode(str(body, "ProductReference").trim());
        JsonArray found = new JsonArray();
        for (JsonObject d : objects(inv.getAsJsonArray("Details"))) {
            if (product != null && str(d, "ProductReference").equalsIgnoreCase(str(product, "Reference")) && pending(d) > EPS) {
                JsonObject v = pick(inv, "CompanyCode", "InvoiceId");
                v.addProperty("DetailId", num(d, "DetailId"));
                v.addProperty("PendingQuantity", pending(d));
                found.add(v);
            }
        }
        return list(found);
    }

    /**
     * Stores the dispatch with the picked lines and counts them as dispatched on the invoice.
     * Refused when nothing is picked, a line takes more than is pending, a full-pickup invoice is
     * incomplete, or the carrier or driver is unknown.
     */
    private static JsonObject insertDispatch(Store s, JsonObject body) {
        JsonObject inv = s.first("Invoices", "InvoiceId", num(body, "InvoiceId"));
        if (inv == null) return error("Factura no encontrada.");
        int carrierId = num(body, "CarrierId");
        if (carrierId > 0 && s.first("Carriers", "CarrierId", carrierId) == null) return error("Transportista no encontrado.");
        String driverCode = str(body, "DriverCode");
        if (!driverCode.isEmpty() && s.first("Drivers", "DriverCode", driverCode) == null) return error("Chofer no encontrado.");

        Map<JsonObject, Double> picked = new LinkedHashMap<>();
        for (JsonObject sent : objects(body.getAsJsonArray("Details"))) {
            JsonObject line = null;
            for (JsonObject d : objects(inv.getAsJsonArray("Details"))) {
                if (num(d, "DetailId") == num(sent, "DetailId")) line = d;
            }
            if (line == null) return error("Línea " + num(sent, "DetailId") + " no pertenece a la factura.");
            double qty = dbl(sent, "PickedQuantity");
            if (qty > pending(line) + EPS) {
                return error("Cantidad mayor! " + str(line, "ProductReference") + ": " + qty + " supera lo pendiente (" + pending(line) + ").");
            }
            if (qty > 0) picked.put(line, qty);
        }
        if (picked.isEmpty()) return error("Sin productos! No hay productos cargados para despachar.");
        if (num(inv, "FullPickup") == 1) {
            for (JsonObject d : objects(inv.getAsJsonArray("Details"))) {
                if (pending(d) - picked.getOrDefault(d, 0d) > EPS) return error("La factura exige despacho completo.");
            }
        }

        JsonArray lines = new JsonArray();
        for (Map.Entry<JsonObject, Double> e : picked.entrySet()) {
            JsonObject d = e.getKey();
            d.addProperty("DispatchQuantity", dbl(d, "DispatchQuantity") + e.getValue());
            JsonObject l = new JsonObject();
            l.addProperty("DetailId", num(d, "DetailId"));
            l.addProperty("ProductReference", str(d, "ProductReference"));
            l.addProperty("Quantity", e.getValue());
            lines.add(l);
        }
        JsonObject dispatch = pick(body, "InvoiceId", "CarrierId", "DriverCode", "Boxes", "Notes", "UserAlias", "UserName");
        dispatch.addProperty("DispatchId", s.nextId("InvoiceDispatches", "DispatchId"));
        dispatch.addProperty("Date", V5TaskHandlers.now());
        dispatch.add("Lines", lines);
        s.table("InvoiceDispatches").add(dispatch);
        JsonObject reply = ok();
        reply.addProperty("Message", "Despacho de la factura " + str(inv, "InvoiceCode") + " registrado.");
        return reply;
    }

    // ---- truck loading: a wave is an open TRUCK_LOAD (or CARGA_CAMION) task ----

    private static boolean isOpenWave(JsonObject t) {
        String type = str(t, "TaskType").toUpperCase(Locale.ROOT);
        String status = V5TaskHandlers.status(t);
        return (type.equals("TRUCK_LOAD") || type.equals("CARGA_CAMION")) && !status.equals("COMPLETADO") && !status.equals("CANCELADO");
    }

    /** The open waves with these wave ids, in the order of the table. */
    private static List<JsonObject> waves(Store s, Set<Integer> waveIds) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : s.rows("Tasks")) {
            if (isOpenWave(t) && waveIds.contains(num(t, "WaveId"))) found.add(t);
        }
        return found;
    }

    /** WaveId of the body plus its ConsolidatedWaveIds (or WaveIds). */
    private static Set<Integer> waveIds(JsonObject body) {
        Set<Integer> ids = new HashSet<>();
        if (num(body, "WaveId") > 0) ids.add(num(body, "WaveId"));
        for (String key : new String[]{"ConsolidatedWaveIds", "WaveIds"}) {
            if (has(body, key)) {
                for (JsonElement e : body.getAsJsonArray(key)) ids.add(e.getAsInt());
            }
        }
        return ids;
    }

    private static double reduce(Store s, JsonObject line) {
        return s.lineFactor(line) > 0 ? s.lineFactor(line) : 1;
    }

    private static double expectedBase(Store s, JsonObject line) {
        return dbl(line, "ExpectedQuantity") * reduce(s, line);
    }

    private static double loadedBase(Store s, JsonObject line) {
        double base = 0;
        for (JsonObject ex : objects(line.getAsJsonArray("Executions"))) {
            if (!"PICKUP".equalsIgnoreCase(str(ex, "StepType"))) {
                base += has(ex, "BaseQuantity") ? dbl(ex, "BaseQuantity") : dbl(ex, "ProcessedQuantity") * reduce(s, line);
            }
        }
        return base;
    }

    /** Records base units loaded onto a line as a LOAD execution. */
    private static void load(Store s, JsonObject line, double base, int userId, String plate) {
        JsonObject ex = V5TaskHandlers.execute(s, line, "LOAD", base / reduce(s, line), userId);
        ex.addProperty("BaseQuantity", base);
        ex.addProperty("TruckPlate", plate);
    }

    /** The lines of the waves gathered by product, in the order they first appear. */
    private static Map<String, List<JsonObject>> linesByProduct(List<JsonObject> waves) {
        Map<String, List<JsonObject>> byProduct = new LinkedHashMap<>();
        for (JsonObject t : waves) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
                byProduct.computeIfAbsent(str(d, "ProductReference").toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(d);
            }
        }
        return byProduct;
    }

    /** A truck-load item: one product over every line of the waves, in base units. */
    private static JsonObject itemView(Store s, List<JsonObject> lines) {
        JsonObject first = lines.get(0);
        JsonObject product = s.product(str(first, "ProductReference"));
        int idUnit = has(first, "IdUnit") ? num(first, "IdUnit") : 1;
        JsonObject unit = s.unit(product, idUnit);
        double reduce = reduce(s, first), expected = 0, loaded = 0;
        for (JsonObject d : lines) {
            expected += expectedBase(s, d);
            loaded += loadedBase(s, d);
        }
        JsonObject v = new JsonObject();
        v.addProperty("DetailId", num(first, "Id"));
        v.addProperty("ProductReference", str(product, "Reference").isEmpty() ? str(first, "ProductReference") : str(product, "Reference"));
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("ExpectedQuantity", expected / reduce);
        v.addProperty("ProcessedQuantity", loaded / reduce);
        v.addProperty("ExpectedBaseQuantity", expected);
        v.addProperty("ProcessedBaseQuantity", loaded);
        v.addProperty("IdUnit", idUnit);
        v.addProperty("ItemUnit", unit != null ? str(unit, "UnitName") : "UND");
        v.addProperty("ItemReduce", reduce);
        v.addProperty("IsComplete", loaded >= expected - EPS);
        return v;
    }

    private static double[] totals(Store s, List<JsonObject> waves) {
        double expected = 0, loaded = 0;
        for (JsonObject t : waves) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
                expected += expectedBase(s, d);
                loaded += loadedBase(s, d);
            }
        }
        return new double[]{expected, loaded};
    }

    /**
     * The waves waiting at a dispatch ramp that are free or already the user's, with the plate
     * they were given (if any) and what they hold.
     */
    private static JsonObject validateRamp(Store s, JsonObject body) {
        String code = str(body, "RampBarcodeOrCode").trim();
        String warehouse = str(body, "WarehouseCode");
        JsonObject ramp = s.warehouse(str(body, "CompanyCode"), warehouse) != null ? s.location(warehouse, code) : null;
        if (ramp == null) return error("La ubicación " + code + " no existe en esta bodega.");
        if (!bool(ramp, "PreDispatch")) return error("La ubicación " + code + " no es una rampa de despacho.");
        int userId = num(body, "UserId");
        List<JsonObject> ready = new ArrayList<>();
        for (JsonObject t : s.rows("Tasks")) {
            int assigned = num(t, "AssignedUserId");
            if (isOpenWave(t) && num(t, "RampLocationId") == num(ramp, "LocationId") && (assigned == 0 || assigned == userId)) ready.add(t);
        }
        if (ready.isEmpty()) return error("No hay olas listas para cargar en la rampa " + str(ramp, "LocationCode") + ".");
        String plate = "";
        JsonArray ids = new JsonArray(), codes = new JsonArray();
        for (JsonObject t : ready) {
            if (plate.isEmpty()) plate = str(t, "TruckPlate");
            ids.add(num(t, "WaveId"));
            codes.add(str(t, "DocNumber"));
        }
        double[] totals = totals(s, ready);
        JsonObject v = new JsonObject();
        v.addProperty("RampLocationId", num(ramp, "LocationId"));
        v.addProperty("RampCode", str(ramp, "LocationCode"));
        v.addProperty("RampName", str(ramp, "Description"));
        v.addProperty("PreassignedTruckPlate", plate);
        v.addProperty("RequiresPlateAssignment", plate.isEmpty());
        v.addProperty("TotalExpectedItems", totals[0]);
        v.addProperty("TotalProcessedItems", totals[1]);
        v.addProperty("WaveCount", ready.size());
        v.add("WaveIds", ids);
        v.add("WaveCodes", codes);
        return ok(v);
    }

    /** Binds the ramp's waves to the truck and the user; a plate other than the one assigned is refused. */
    private static JsonObject claim(Store s, JsonObject body) {
        String plate = str(body, "TruckPlate").trim().toUpperCase(Locale.ROOT);
        int userId = num(body, "UserId");
        if (plate.isEmpty()) return error("Debe indicar la placa del camión.");
        List<JsonObject> waves = new ArrayList<>();
        for (JsonObject t : waves(s, waveIds(body))) {
            if (num(t, "RampLocationId") == num(body, "RampLocationId")) waves.add(t);
        }
        if (waves.isEmpty()) return error("No hay olas listas para cargar en esta rampa.");
        for (JsonObject t : waves) {
            String assignedPlate = str(t, "TruckPlate");
            if (!assignedPlate.isEmpty() && !assignedPlate.equalsIgnoreCase(plate)) {
                return error("La placa " + plate + " no coincide con el camión asignado a la ola " + str(t, "DocNumber") + " (" + assignedPlate + ").");
            }
            int assigned = num(t, "AssignedUserId");
            if (assigned != 0 && assigned != userId) return error("La ola " + str(t, "DocNumber") + " está asignada a otro usuario.");
        }
        for (JsonObject t : waves) {
            t.addProperty("TruckPlate", plate);
            t.addProperty("AssignedUserId", userId);
        }
        return ok(session(s, waves, plate));
    }

    private static JsonObject session(Store s, List<JsonObject> waves, String plate) {
        JsonObject main = waves.get(0);
        JsonObject ramp = s.location(num(main, "RampLocationId"));
        JsonObject user = s.user(num(main, "AssignedUserId"));
        JsonArray ids = new JsonArray(), codes = new JsonArray(), items = new JsonArray();
        for (JsonObject t : waves) {
            ids.add(num(t, "WaveId"));
            codes.add(str(t, "DocNumber"));
        }
        for (List<JsonObject> lines : linesByProduct(waves).values()) items.add(itemView(s, lines));
        double[] totals = totals(s, waves);
        JsonObject v = new JsonObject();
        v.addProperty("TaskHeaderId", num(main, "Id"));
        v.addProperty("RampLocationId", num(main, "RampLocationId"));
        v.addProperty("RampLocationName", str(ramp, "Description"));
        v.addProperty("WaveId", num(main, "WaveId"));
        v.addProperty("WaveCode", str(main, "DocNumber"));
        v.addProperty("AssignedUserId", num(main, "AssignedUserId"));
        v.addProperty("AssignedUserName", str(user, "Name"));
        v.addProperty("IsClaimed", true);
        v.addProperty("TruckPlate", plate);
        v.add("ConsolidatedWaveIds", ids);
        v.add("ConsolidatedWaveCodes", codes);
        v.addProperty("Status", V5TaskHandlers.status(main));
        v.add("Items", items);
        v.addProperty("TotalExpectedBaseQuantity", totals[0]);
        v.addProperty("TotalProcessedBaseQuantity", totals[1]);
        v.addProperty("TotalItemsCount", items.size());
        return v;
    }

    /** The waves of a loading request, refused unless the user claimed them for that truck. */
    private static String checkSession(List<JsonObject> waves, String plate, int userId) {
        if (waves.isEmpty()) return "No hay una carga abierta para esta ola.";
        for (JsonObject t : waves) {
            if (num(t, "AssignedUserId") != userId) return "La ola " + str(t, "DocNumber") + " no está asignada a este usuario.";
            if (plate != null && !str(t, "TruckPlate").equalsIgnoreCase(plate.trim())) {
                return "La ola " + str(t, "DocNumber") + " no está vinculada al camión " + plate.trim() + ".";
            }
        }
        return null;
    }

    /**
     * Loads a product onto the truck: BaseQuantity when sent, else Quantity in the scanned unit.
     * Refused for a product not in the waves, one already complete, or more than is pending.
     */
    private static JsonObject scan(Store s, JsonObject body) {
        List<JsonObject> waves = waves(s, waveIds(body));
        int userId = num(body, "UserId");
        String refused = checkSession(waves, str(body, "TruckPlate"), userId);
        if (refused != null) return error(refused);
        String code = str(body, "BarcodeOrReference").trim();
        JsonObject product = s.productByCode(code);
        List<JsonObject> lines = product == null ? null : linesByProduct(waves).get(str(product, "Reference").toUpperCase(Locale.ROOT));
        if (lines == null) return error("El código " + code + " no pertenece a las olas en carga.");

        double base = dbl(body, "BaseQuantity");
        if (base <= 0) {
            JsonObject unit = has(body, "ScannedUnitId") ? s.unit(product, num(body, "ScannedUnitId")) : s.barcodeUnit(product, code);
            base = (dbl(body, "Quantity") > 0 ? dbl(body, "Quantity") : 1) * (unit != null ? dbl(unit, "Factor") : 1);
        }
        JsonObject item = itemView(s, lines);
        double pending = dbl(item, "ExpectedBaseQuantity") - dbl(item, "ProcessedBaseQuantity");
        if (pending <= EPS) return error("Producto Completado: " + str(item, "ProductReference") + " ya está cargado por completo.");
        if (base > pending + EPS) return error("Cantidad Excedida: " + base + " UND supera lo pendiente (" + pending + " UND).");

        double left = base;
        for (JsonObject d : lines) {
            double take = Math.min(left, expectedBase(s, d) - loadedBase(s, d));
            if (take > EPS) {
                load(s, d, take, userId, str(body, "TruckPlate").trim());
                left -= take;
            }
        }
        item = itemView(s, lines);
        double[] totals = totals(s, waves);
        JsonObject v = pick(item, "ProductReference", "ProductName", "IdUnit", "ItemUnit", "ItemReduce");
        v.addProperty("Success", true);
        v.addProperty("ScannedQuantity", base);
        v.addProperty("ItemTotalProcessed", dbl(item, "ProcessedBaseQuantity"));
        v.addProperty("ItemTotalExpected", dbl(item, "ExpectedBaseQuantity"));
        v.addProperty("IsItemComplete", bool(item, "IsComplete"));
        v.addProperty("WaveTotalProcessed", totals[1]);
        v.addProperty("WaveTotalExpected", totals[0]);
        v.addProperty("IsWaveComplete", totals[1] >= totals[0] - EPS);
        return ok(v);
    }

    private static JsonObject finish(Store s, List<JsonObject> waves, int userId, String message) {
        double[] totals = totals(s, waves);
        for (JsonObject t : waves) {
            t.addProperty("Status", "COMPLETADO");
            t.addProperty("CompletedByUserId", userId);
            t.addProperty("CompletedDate", V5TaskHandlers.now());
        }
        JsonObject reply = ok();
        reply.addProperty("Message", message + ": " + Math.round(totals[1]) + " UND en el camión " + str(waves.get(0), "TruckPlate") + ".");
        return reply;
    }

    /** Completes the waves of the loading; refused while any product is still to be loaded. */
    private static JsonObject complete(Store s, JsonObject body) {
        List<JsonObject> waves = waves(s, waveIds(body));
        int userId = num(body, "UserId");
        String refused = checkSession(waves, null, userId);
        if (refused != null) return error(refused);
        double[] totals = totals(s, waves);
        if (totals[1] < totals[0] - EPS) return error("Carga incompleta: faltan " + Math.round(totals[0] - totals[1]) + " UND por cargar.");
        return finish(s, waves, userId, "Carga finalizada");
    }

    /**
     * Where the warehouse allows bulk confirmation, loads everything pending on the truck's open
     * waves at that ramp and completes them.
     */
    private static JsonObject autoConfirm(Store s, JsonObject body) {
        Set<Integer> ids = new HashSet<>();
        ids.add(num(body, "WaveId"));
        List<JsonObject> main = waves(s, ids);
        int userId = num(body, "UserId");
        String refused = checkSession(main, null, userId);
        if (refused != null) return error(refused);
        String plateOrRamp = str(body, "TruckPlateOrRampCode").trim();
        JsonObject ramp = s.location(num(main.get(0), "RampLocationId"));
        if (!plateOrRamp.equalsIgnoreCase(str(main.get(0), "TruckPlate")) && !plateOrRamp.equalsIgnoreCase(str(ramp, "LocationCode"))) {
            return error("La ola " + str(main.get(0), "DocNumber") + " no está vinculada a " + plateOrRamp + ".");
        }
        JsonObject wh = s.warehouse(str(main.get(0), "CompanyCode"), str(main.get(0), "OriginWarehouseCode"));
        if (wh == null || !bool(wh.getAsJsonObject("TaskSettings"), "DispatchBulkAutoConfirm")) {
            return error("La bodega no permite la confirmación masiva de carga.");
        }
        String plate = str(main.get(0), "TruckPlate");
        List<JsonObject> waves = new ArrayList<>();
        for (JsonObject t : s.rows("Tasks")) {
            if (isOpenWave(t) && num(t, "AssignedUserId") == userId && str(t, "TruckPlate").equalsIgnoreCase(plate)
                    && num(t, "RampLocationId") == num(main.get(0), "RampLocationId")) waves.add(t);
        }
        for (JsonObject t : waves) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
                double pending = expectedBase(s, d) - loadedBase(s, d);
                if (pending > EPS) load(s, d, pending, userId, plate);
            }
        }
        return finish(s, waves, userId, "Carga masiva confirmada");
    }
}
