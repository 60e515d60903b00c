// Stand-in for the app's server: put-away (V5PutAwayApi, V5TaskApi put-away calls).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
 * Two kinds of put-away: PUTAWAY tasks (rows of "Tasks", worked through the common task
 * endpoints; here only the dock auto-confirmation) and the older put-aways of "PutAways", each
 * with Details moved from a receiving location to a rack. A put-away detail is PENDIENTE until
 * it is confirmed at a location (RealDestinationLocationId), which moves its stock there.
 */
final class PutAwayHandlers {
    private PutAwayHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("POST", "v5/task/putaway/auto-confirm-dock", req -> autoConfirmDock(s, req.obj()));
        r.add("GET", "v5/putaway/pending/{company}/{warehouse}/{userId}", req -> pending(s, req));
        r.add("GET", "v5/putaway/details/{id}", req -> details(s, req.intVar("id")));
        r.add("POST", "v5/putaway/create", req -> create(s, req.obj()));
        r.add("POST", "v5/putaway/detail/add/{company}/{warehouse}", req -> addDetail(s, req));
        r.add("DELETE", "v5/putaway/detail/delete/{id}", req -> deleteDetail(s, req.intVar("id")));
        r.add("GET", "v5/putaway/reception/product/{company}/{warehouse}/{code}", req -> receptionProduct(s, req));
        r.add("GET", "v5/putaway/location/{company}/{warehouse}/{code}", req -> location(s, req));
        r.add("PUT", "v5/putaway/confirm-item", req -> confirmItem(s, req));
    }

    // ---- PUTAWAY task: phase 1 confirmed at once ----

    /**
     * Records, for every line of the task, a PICKUP of what is still to pick at its receiving
     * location, and takes those goods from its stock. A scanned code, when sent, must be that
     * location.
     */
    private static JsonObject autoConfirmDock(Store s, JsonObject body) {
        JsonObject task = s.first("Tasks", "Id", num(body, "TaskHeaderId"));
        if (task == null || !"PUTAWAY".equalsIgnoreCase(str(task, "TaskType"))) return error("Tarea de PutAway no encontrada.");
        String status = V5TaskHandlers.status(task);
        if (status.equals("COMPLETADO") || status.equals("CANCELADO")) return error("La tarea ya está " + status + ".");
        String blocked = V5TaskHandlers.lockedBy(s, task);
        if (blocked != null) return error(blocked);
        String scanned = str(body, "ScannedLocationCode").trim();
        for (JsonObject d : objects(task.getAsJsonArray("Details"))) {
            JsonObject dock = s.location(num(d, "OriginLocationId"));
            if (!scanned.isEmpty() && (dock == null || !str(dock, "LocationCode").equalsIgnoreCase(scanned))) {
                return error("La ubicación '" + scanned + "' no es la ubicación receptora de la tarea.");
            }
            double pending = dbl(d, "ExpectedQuantity") - V5TaskHandlers.executed(d, true);
            String refusal = V5TaskHandlers.shortAt(s, V5TaskHandlers.taskWarehouse(task), num(d, "OriginLocationId"), str(d, "ProductReference"), str(d, "LotCode"), pending * s.lineFactor(d));
            if (refusal != null) return error(refusal);
        }
        int lines = 0;
        double units = 0;
        for (JsonObject d : objects(task.getAsJsonArray("Details"))) {
            double pending = dbl(d, "ExpectedQuantity") - V5TaskHandlers.executed(d, true);
            if (pending <= 0) continue;
            JsonObject ex = V5TaskHandlers.execute(s, d, "PICKUP", pending, num(body, "UserId"));
            ex.addProperty("RealOriginLocationId", num(d, "OriginLocationId"));
            if (has(d, "LotCode")) ex.addProperty("LotCode", str(d, "LotCode"));
            s.addStock(V5TaskHandlers.taskWarehouse(task), num(d, "OriginLocationId"), str(d, "ProductReference"), str(d, "LotCode"), -pending * s.lineFactor(d));
            lines++;
            units += pending;
        }
        if (lines == 0) return error("La recogida en muelle de esta tarea ya estaba confirmada.");
        JsonObject reply = ok();
        reply.addProperty("Message", "Recogida en muelle confirmada: " + lines + " ítem(s), " + fmt(units) + " unidades.");
        return reply;
    }

    // ---- older put-aways ----

    /** The user's put-aways in that warehouse that still have a line to place, in the order they were made. */
    private static JsonObject pending(Store s, Router.Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject p : s.rows("PutAways")) {
            if (s.sameCompany(req.var("company"), str(p, "CompanyCode")) && str(p, "WarehouseCode").equalsIgnoreCase(req.var("warehouse"))
                    && num(p, "UserId") == req.intVar("userId") && !"COMPLETADO".equals(status(p))) {
                JsonObject v = pick(p, "Id", "CompanyCode", "WarehouseCode", "CostCenterCode", "Date", "UserId");
                v.addProperty("Status", status(p));
                out.add(v);
            }
        }
        return list(out);
    }

    private static JsonObject details(Store s, int putAwayId) {
        JsonObject p = s.first("PutAways", "Id", putAwayId);
        if (p == null) return error("Acomodo #" + putAwayId + " no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject d : objects(p.getAsJsonArray("Details"))) out.add(detailView(s, p, d));
        return list(out);
    }

    private static JsonObject create(Store s, JsonObject body) {
        String company = str(body, "CompanyCode"), warehouse = str(body, "WarehouseCode");
        if (s.warehouse(company, warehouse) == null) return error("Almacén no encontrado.");
        JsonArray items = body.has("Details") ? body.getAsJsonArray("Details") : new JsonArray();
        if (items.isEmpty()) return error("Debe agregar al menos un producto.");
        JsonObject p = new JsonObject();
        p.addProperty("Id", s.nextId("PutAways", "Id"));
        p.addProperty("CompanyCode", s.company(company) != null ? str(s.company(company), "CompanyCode") : company);
        p.addProperty("WarehouseCode", warehouse);
        p.addProperty("CostCenterCode", str(body, "CostCenterCode"));
        p.addProperty("UserId", num(body, "UserId"));
        p.addProperty("Date", V5TaskHandlers.now());
        p.add("Details", new JsonArray());
        JsonArray table = s.table("PutAways");
        table.add(p);
        for (JsonObject item : objects(items)) {
            String refusal = addLine(s, p, str(item, "ProductReference"), dbl(item, "Quantity"));
            if (refusal != null) {
                table.remove(table.size() - 1);
                return error(refusal);
            }
        }
        JsonObject ro = pick(p, "Id", "CompanyCode", "WarehouseCode", "CostCenterCode", "Date", "UserId");
        ro.addProperty("Status", status(p));
        return ok(ro);
    }

    private static JsonObject addDetail(Store s, Router.Req req) {
        JsonObject body = req.obj();
        JsonObject p = s.first("PutAways", "Id", num(body, "PutAwayId"));
        if (p == null || !s.sameCompany(req.var("company"), str(p, "CompanyCode")) || !str(p, "WarehouseCode").equalsIgnoreCase(req.var("warehouse"))) {
            return error("Acomodo no encontrado en este almacén.");
        }
        if ("COMPLETADO".equals(status(p))) return error("El acomodo #" + num(p, "Id") + " ya está completado.");
        String refusal = addLine(s, p, str(body, "ProductReference"), dbl(body, "Quantity"));
        return refusal != null ? error(refusal) : ok();
    }

    /**
     * Appends a line taken from the receiving location that holds most of the product, with the
     * rack already holding most of it (or the first storage location) as the recommendation.
     * Returns the refusal, or null.
     */
    private static String addLine(Store s, JsonObject p, String code, double quantity) {
        JsonObject product = s.productByCode(code.trim());
        if (product == null) return "Producto '" + code + "' no encontrado.";
        String ref = str(product, "Reference");
        if (quantity <= 0) return "La cantidad de " + ref + " debe ser mayor a cero.";
        String warehouse = str(p, "WarehouseCode");
        double available = receptionAvailable(s, str(p, "CompanyCode"), warehouse, ref);
        if (quantity > available) return "Stock insuficiente en recepción para " + ref + ". Disponible: " + fmt(available) + ".";
        JsonObject d = new JsonObject();
        d.addProperty("Id", V5TaskHandlers.nextDetailId(s, "PutAways"));
        d.addProperty("ProductReference", ref);
        d.addProperty("Quantity", quantity);
        d.addProperty("OriginLocationId", bestLocation(s, str(p, "CompanyCode"), warehouse, ref, true));
        d.addProperty("RecommendedDestinationLocationId", bestLocation(s, str(p, "CompanyCode"), warehouse, ref, false));
        p.getAsJsonArray("Details").add(d);
        return null;
    }

    private static JsonObject deleteDetail(Store s, int detailId) {
        for (JsonObject p : s.rows("PutAways")) {
            JsonArray lines = p.getAsJsonArray("Details");
            for (int i = 0; i < lines.size(); i++) {
                JsonObject d = lines.get(i).getAsJsonObject();
                if (num(d, "Id") != detailId) continue;
                if (num(d, "RealDestinationLocationId") > 0) return error("El ítem ya fue acomodado y no se puede eliminar.");
                lines.remove(i);
                return ok();
            }
        }
        return error("Ítem no encontrado.");
    }

    /** The product named by reference or barcode, with what its receiving locations still hold free. */
    private static JsonObject receptionProduct(Store s, Router.Req req) {
        JsonObject product = s.productByCode(req.var("code").trim());
        if (product == null) return error("El código '" + req.var("code") + "' no corresponde a ningún producto.");
        JsonObject v = pick(product, "Reference", "ProductCode", "Name", "Brand", "ControlLot", "ControlSerial");
        JsonObject unit = baseUnit(product);
        v.addProperty("UnitId", unit != null ? num(unit, "UnitId") : 1);
        v.addProperty("Unit", unit != null ? str(unit, "UnitName") : "UND");
        v.addProperty("Stock", receptionAvailable(s, req.var("company"), req.var("warehouse"), str(product, "Reference")));
        return ok(v);
    }

    private static JsonObject location(Store s, Router.Req req) {
        JsonObject loc = s.warehouse(req.var("company"), req.var("warehouse")) != null ? s.location(req.var("warehouse"), req.var("code").trim()) : null;
        if (loc == null) return error("La ubicación '" + req.var("code") + "' no existe en este almacén.");
        return ok(locationView(loc));
    }

    /** Places one line whole at the scanned location and moves its stock there from reception. */
    private static JsonObject confirmItem(Store s, Router.Req req) {
        JsonObject body = req.obj();
        JsonObject p = s.first("PutAways", "Id", num(body, "PutAwayId"));
        JsonObject d = null;
        for (JsonObject line : objects(p != null ? p.getAsJsonArray("Details") : null)) {
            if (num(line, "Id") == num(body, "Id")) d = line;
        }
        if (d == null) return error("Ítem del acomodo no encontrado.");
        if (num(d, "RealDestinationLocationId") > 0) return error("El ítem ya fue acomodado.");
        if (!str(d, "ProductReference").equalsIgnoreCase(str(body, "ProductReference"))) return error("El producto no corresponde al ítem.");
        if (Math.abs(dbl(body, "Quantity") - dbl(d, "Quantity")) > 0.0001) {
            return error("La cantidad debe ser la del ítem (" + fmt(dbl(d, "Quantity")) + ").");
        }
        JsonObject dest = s.location(num(body, "RealDestinationLocationId"));
        if (dest == null || !s.sameCompany(str(p, "CompanyCode"), str(dest, "CompanyCode"))
                || !str(dest, "WarehouseCode").equalsIgnoreCase(str(p, "WarehouseCode"))) {
            return error("Ubicación destino no encontrada en este almacén.");
        }
        if (bool(dest, "Receptionist")) return error("No se puede acomodar en una ubicación receptora.");
        String warehouse = str(p, "WarehouseCode"), ref = str(d, "ProductReference");
        if (s.stock(warehouse, num(d, "OriginLocationId"), ref, "") < dbl(d, "Quantity")) return error("Stock insuficiente en recepción para " + ref + ".");
        s.addStock(warehouse, num(d, "OriginLocationId"), ref, "", -dbl(d, "Quantity"));
        s.addStock(warehouse, num(dest, "LocationId"), ref, "", dbl(d, "Quantity"));
        d.addProperty("RealDestinationLocationId", num(dest, "LocationId"));
        d.addProperty("ConfirmedBy", req.query.getOrDefault("user", ""));
        d.addProperty("ConfirmedDate", V5TaskHandlers.now());
        return ok();
    }

    // ---- views and lookups ----

    /** COMPLETADO when every line is placed, EN_PROCESO when some are, else PENDIENTE. */
    private static String status(JsonObject p) {
        int placed = 0, lines = 0;
        for (JsonObject d : objects(p.getAsJsonArray("Details"))) {
            lines++;
            if (num(d, "RealDestinationLocationId") > 0) placed++;
        }
        return lines > 0 && placed == lines ? "COMPLETADO" : placed > 0 ? "EN_PROCESO" : "PENDIENTE";
    }

    private static JsonObject detailView(Store s, JsonObject p, JsonObject d) {
        JsonObject v = pick(d, "Id", "ProductReference", "Quantity", "OriginLocationId", "RecommendedDestinationLocationId", "RealDestinationLocationId");
        v.addProperty("PutAwayId", num(p, "Id"));
        v.addProperty("ProductName", str(s.product(str(d, "ProductReference")), "Name"));
        v.addProperty("Status", num(d, "RealDestinationLocationId") > 0 ? "COMPLETADO" : "PENDIENTE");
        JsonObject recommended = s.location(num(d, "RecommendedDestinationLocationId"));
        if (recommended != null) v.addProperty("RecommendedDestinationLocationName", str(recommended, "LocationCode"));
        JsonObject real = s.location(num(d, "RealDestinationLocationId"));
        if (real != null) v.addProperty("RealDestinationLocationName", str(real, "LocationCode"));
        return v;
    }

    private static JsonObject locationView(JsonObject loc) {
        JsonObject v = pick(loc, "Description", "AisleCode", "ShelfCode", "LevelCode", "PositionCode");
        v.addProperty("Id", num(loc, "LocationId"));
        v.addProperty("Code", str(loc, "LocationCode"));
        v.addProperty("IsReceptora", bool(loc, "Receptionist"));
        v.addProperty("IsPredespacho", bool(loc, "PreDispatch"));
        return v;
    }

    /** Stock at the warehouse's receiving locations less what unplaced put-away lines already take. */
    private static double receptionAvailable(Store s, String company, String warehouse, String ref) {
        double sum = 0;
        for (JsonObject l : s.rows("Locations")) {
            if (bool(l, "Receptionist") && s.sameCompany(company, str(l, "CompanyCode")) && str(l, "WarehouseCode").equalsIgnoreCase(warehouse)) {
                sum += s.stock(warehouse, num(l, "LocationId"), ref, "");
            }
        }
        for (JsonObject p : s.rows("PutAways")) {
            if (!str(p, "WarehouseCode").equalsIgnoreCase(warehouse)) continue;
            for (JsonObject d : objects(p.getAsJsonArray("Details"))) {
                if (num(d, "RealDestinationLocationId") == 0 && str(d, "ProductReference").equalsIgnoreCase(ref)) sum -= dbl(d, "Quantity");
            }
        }
        return Math.max(0, sum);
    }

    /**
     * Among receiving locations (reception) or storage locations (neither receiving nor
     * pre-dispatch), the one holding most of the product; for storage, the first one if none does.
     */
    static int bestLocation(Store s, String company, String warehouse, String ref, boolean reception) {
        int best = 0;
        double most = -1;
        for (JsonObject l : s.rows("Locations")) {
            if (!s.sameCompany(company, str(l, "CompanyCode")) || !str(l, "WarehouseCode").equalsIgnoreCase(warehouse)) continue;
            if (reception != bool(l, "Receptionist") || (!reception && bool(l, "PreDispatch"))) continue;
            double qty = s.stock(warehouse, num(l, "LocationId"), ref, "");
            if (qty > most) {
                most = qty;
                best = num(l, "LocationId");
            }
        }
        return best;
    }

    private static String fmt(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }
}
