// Stand-in for the app's server: V5 task panel settings, assigned tasks, task details, scans, line progress and edits (api/v5/V5TaskApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

final class V5TaskHandlers {
    private V5TaskHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v5/task-panel/settings/{company}/{warehouse}", req -> settings(s, req));
        r.add("GET", "v5/task/assigned/{company}/{warehouse}/{userId}", req -> assigned(s, req));
        r.add("GET", "v5/task/details/{taskId}", req -> details(s, req));
        r.add("GET", "v5/task/validate-product/{taskId}/{code}", req -> validateProduct(s, req));
        r.add("GET", "v5/task/location/{company}/{warehouse}/{code}", req -> location(s, req));
        r.add("GET", "v5/task/origin/product/{company}/{warehouse}/{code}", req -> originProduct(s, req));
        r.add("PUT", "v5/task/detail/process", req -> process(s, req.obj()));
        r.add("POST", "v5/task/sync-progress", req -> syncProgress(s, req.obj()));
        r.add("POST", "v5/task/create", req -> create(s, req.obj()));
        r.add("POST", "v5/task/detail/add", req -> addDetail(s, req.obj()));
        r.add("PUT", "v5/task/detail/update", req -> updateDetail(s, req.obj()));
        r.add("DELETE", "v5/task/detail/delete/{id}", req -> deleteDetail(s, req.intVar("id")));
    }

    // ---- scans ----

    /** The task's first pending line of the product the code names, with the unit and package size of the code read. */
    private static JsonObject validateProduct(Store s, Router.Req req) {
        JsonObject t = s.first("Tasks", "Id", req.intVar("taskId"));
        if (t == null) return error("Tarea no encontrada.");
        String code = req.var("code").trim();
        JsonObject product = s.productByCode(code);
        if (product == null) return error("El código " + code + " no corresponde a ningún producto.");
        String blocked = lockedBy(s, t);
        if (blocked != null) return error(blocked);
        JsonObject line = null;
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (!str(d, "ProductReference").equalsIgnoreCase(str(product, "Reference"))) continue;
            JsonObject v = detailView(s, t, d);
            if (line == null || !"COMPLETADO".equals(str(v, "Status"))) line = v;
            if (!"COMPLETADO".equals(str(v, "Status"))) break;
        }
        if (line == null) return error("El producto " + str(product, "Reference") + " no pertenece a esta tarea.");
        JsonObject unit = s.barcodeUnit(product, code);
        if (unit == null) unit = baseUnit(product);
        line.addProperty("ScannedUnitId", num(unit, "UnitId"));
        line.addProperty("ScannedUnitName", str(unit, "UnitName"));
        line.addProperty("ScannedEmpaque", has(unit, "Factor") ? dbl(unit, "Factor") : 1);
        return ok(line);
    }

    private static JsonObject location(Store s, Router.Req req) {
        String warehouse = req.var("warehouse"), code = req.var("code").trim();
        JsonObject l = s.warehouse(req.var("company"), warehouse) != null ? s.location(warehouse, code) : null;
        if (l == null) return error("La ubicación " + code + " no existe en el almacén " + warehouse + ".");
        JsonObject v = new JsonObject();
        v.addProperty("Id", num(l, "LocationId"));
        v.addProperty("Code", str(l, "LocationCode"));
        v.add("Description", l.get("Description"));
        for (String k : new String[]{"AisleCode", "ShelfCode", "LevelCode", "PositionCode"}) v.addProperty(k, str(l, k));
        v.addProperty("IsReceptora", bool(l, "Receptionist"));
        v.addProperty("IsPredespacho", bool(l, "PreDispatch"));
        return ok(v);
    }

    /** A product by code with its stock in the warehouse; with isReceptionOnly, only what lies in its reception locations. */
    private static JsonObject originProduct(Store s, Router.Req req) {
        String warehouse = req.var("warehouse"), code = req.var("code").trim();
        JsonObject product = s.productByCode(code);
        if (product == null || s.warehouse(req.var("company"), warehouse) == null) return error("Producto " + code + " no encontrado.");
        boolean receptionOnly = "true".equalsIgnoreCase(req.query.get("isReceptionOnly"));
        double stock = 0;
        for (JsonObject row : s.rows("Stock")) {
            if (str(row, "WarehouseCode").equalsIgnoreCase(warehouse) && str(row, "Reference").equalsIgnoreCase(str(product, "Reference"))
                    && (!receptionOnly || bool(s.location(num(row, "LocationId")), "Receptionist"))) stock += dbl(row, "Quantity");
        }
        if (receptionOnly && stock <= 0) return error("El producto " + str(product, "Reference") + " no tiene existencia en recepción.");
        JsonObject unit = s.barcodeUnit(product, code);
        if (unit == null) unit = baseUnit(product);
        JsonObject v = pick(product, "ProductCode", "Name", "Reference", "Brand", "ControlLot", "ControlSerial");
        v.addProperty("UnitId", num(unit, "UnitId"));
        v.addProperty("Unit", str(unit, "UnitName"));
        v.addProperty("Stock", stock);
        return ok(v);
    }

    // ---- progress ----

    /**
     * One execution of a line. A pickup takes the goods from the real origin; a placement puts them
     * at the real destination (taking them from the origin when nothing was picked up first); an
     * origin of 0 is the line's own. A pickup may not pass what is expected, nor a placement what
     * was picked up (or expected), nor either what lies at the origin they take from.
     */
    private static JsonObject process(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskHeaderId"));
        if (t == null) return error("Tarea no encontrada.");
        if (!status(t).equals("PENDIENTE") && !status(t).equals("EN_PROCESO")) return error("La tarea ya está " + status(t) + ".");
        String blocked = lockedBy(s, t);
        if (blocked != null) return error(blocked);
        JsonObject d = detail(t, num(body, "Id"), str(body, "ProductReference"));
        if (d == null) return error("El producto " + str(body, "ProductReference") + " no pertenece a esta tarea.");
        double qty = dbl(body, "QuantityToProcess");
        if (qty <= 0) return error("La cantidad debe ser mayor a cero.");
        boolean pickup = "PICKUP".equalsIgnoreCase(str(body, "StepType"));
        double picked = executed(d, true), placed = executed(d, false);
        double limit = pickup || picked == 0 ? dbl(d, "ExpectedQuantity") : picked;
        double done = pickup ? picked : placed;
        if (done + qty > limit + 0.0001) {
            return error("La cantidad excede lo pendiente de " + str(d, "ProductReference") + ": quedan " + (limit - done) + ".");
        }
        double base = qty * s.lineFactor(d);
        String warehouse = taskWarehouse(t), lot = str(body, "LotCode").isEmpty() ? str(d, "LotCode") : str(body, "LotCode");
        int origin = num(body, "RealOriginLocationId") > 0 ? num(body, "RealOriginLocationId") : num(d, "OriginLocationId");
        int destination = num(body, "RealDestinationLocationId");
        boolean takes = pickup || (picked == 0 && origin > 0);
        String refusal = takes ? shortAt(s, warehouse, origin, str(d, "ProductReference"), lot, base) : null;
        if (refusal != null) return error(refusal);
        if (takes) s.addStock(warehouse, origin, str(d, "ProductReference"), lot, -base);
        String placedIn = "WAREHOUSE_TRANSFER".equalsIgnoreCase(str(t, "TaskType")) ? str(t, "DestinationWarehouseCode") : warehouse;
        if (!pickup) s.addStock(placedIn, destination, str(d, "ProductReference"), lot, base);

        JsonObject ex = execute(s, d, pickup ? "PICKUP" : str(body, "StepType").isEmpty() ? "PLACEMENT" : str(body, "StepType"), qty, num(body, "UserId"));
        for (String k : new String[]{"RealOriginLocationId", "RealDestinationLocationId", "ExpiryDate", "SerialNumber"}) {
            if (has(body, k)) ex.add(k, body.get(k));
        }
        ex.addProperty("LotCode", lot);
        if (!pickup && SELF_COMPLETING.contains(str(t, "TaskType").toUpperCase()) && allPlaced(s, t)) t.addProperty("Status", "COMPLETADO");
        return ok(detailView(s, t, d));
    }

    /** Types with no completion call of their own: placing the last line completes them. */
    private static final List<String> SELF_COMPLETING = List.of("PUTAWAY", "PICKING", "WAVE", "LOCATION_TRANSFER", "WAREHOUSE_TRANSFER", "REPLENISHMENT");

    private static boolean allPlaced(Store s, JsonObject t) {
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (!"COMPLETADO".equals(str(detailView(s, t, d), "Status"))) return false;
        }
        return true;
    }

    /** The running quantity of a purchase-order reception made outside the task, kept as the line's one SYNC execution. */
    private static JsonObject syncProgress(Store s, JsonObject body) {
        for (JsonObject t : s.rows("Tasks")) {
            if (!s.sameCompany(str(body, "CompanyCode"), str(t, "CompanyCode")) || !str(t, "DocNumber").equalsIgnoreCase(str(body, "DocNumber"))
                    || !str(t, "TaskType").equalsIgnoreCase(str(body, "TaskType")) || !taskWarehouse(t).equalsIgnoreCase(str(body, "WarehouseCode"))) continue;
            JsonObject d = detail(t, 0, str(body, "ProductReference"));
            if (d == null) continue;
            if (!has(d, "Executions")) d.add("Executions", new JsonArray());
            JsonArray executions = d.getAsJsonArray("Executions");
            for (int i = executions.size() - 1; i >= 0; i--) {
                if ("SYNC".equals(str(executions.get(i).getAsJsonObject(), "StepType"))) executions.remove(i);
            }
            execute(s, d, "SYNC", dbl(body, "NewProcessedQty"), 0).addProperty("RealDestinationLocationId", num(body, "LocationId"));
            return ok();
        }
        return error("No hay tarea para " + str(body, "DocNumber") + ".");
    }

    // ---- task and line edits ----

    private static JsonObject create(Store s, JsonObject body) {
        JsonObject t = pick(body, "TaskType", "CompanyCode", "OriginWarehouseCode", "DestinationWarehouseCode", "CreatedByUserId", "AssignedUserId", "CostCenterCode");
        int id = s.nextId("Tasks", "Id");
        t.addProperty("Id", id);
        t.addProperty("DocNumber", "T-" + id);
        t.addProperty("Date", now());
        t.add("Details", new JsonArray());
        for (JsonObject item : objects(body.getAsJsonArray("Details"))) {
            String refused = addLine(s, t, item);
            if (refused != null) return error(refused);
        }
        s.table("Tasks").add(t);
        return ok(taskView(s, t));
    }

    private static JsonObject addDetail(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskHeaderId"));
        if (t == null) return error("Tarea no encontrada.");
        if (!status(t).equals("PENDIENTE") && !status(t).equals("EN_PROCESO")) return error("La tarea ya está " + status(t) + ".");
        String refused = addLine(s, t, body);
        return refused != null ? error(refused) : ok();
    }

    private static String addLine(Store s, JsonObject t, JsonObject item) {
        JsonObject product = s.productByCode(str(item, "ProductReference"));
        if (product == null) return "El producto " + str(item, "ProductReference") + " no existe.";
        if (dbl(item, "ExpectedQuantity") <= 0) return "La cantidad debe ser mayor a cero.";
        int nextId = nextDetailId(s, "Tasks");
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) nextId = Math.max(nextId, num(d, "Id") + 1);
        JsonObject d = new JsonObject();
        d.addProperty("Id", nextId);
        d.addProperty("ProductReference", str(product, "Reference"));
        d.addProperty("IdUnit", num(baseUnit(product), "UnitId"));
        d.addProperty("ExpectedQuantity", dbl(item, "ExpectedQuantity"));
        if (num(item, "OriginLocationId") > 0) d.addProperty("OriginLocationId", num(item, "OriginLocationId"));
        if ("PUTAWAY".equalsIgnoreCase(str(t, "TaskType"))) {
            String company = str(t, "CompanyCode"), warehouse = taskWarehouse(t), ref = str(product, "Reference");
            if (!has(d, "OriginLocationId")) d.addProperty("OriginLocationId", PutAwayHandlers.bestLocation(s, company, warehouse, ref, true));
            d.addProperty("RecommendedDestinationLocationId", PutAwayHandlers.bestLocation(s, company, warehouse, ref, false));
        }
        t.getAsJsonArray("Details").add(d);
        return null;
    }

    private static JsonObject updateDetail(Store s, JsonObject body) {
        for (JsonObject t : s.rows("Tasks")) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
                if (num(d, "Id") != num(body, "Id")) continue;
                double processed = dbl(detailView(s, t, d), "ProcessedQuantity");
                if (dbl(body, "ExpectedQuantity") <= 0) return error("La cantidad debe ser mayor a cero.");
                if (dbl(body, "ExpectedQuantity") < processed) return error("La cantidad no puede ser menor a lo ya procesado (" + processed + ").");
                d.addProperty("ExpectedQuantity", dbl(body, "ExpectedQuantity"));
                return ok();
            }
        }
        return error("Ítem no encontrado.");
    }

    private static JsonObject deleteDetail(Store s, int id) {
        for (JsonObject t : s.rows("Tasks")) {
            JsonArray details = t.getAsJsonArray("Details");
            for (int i = 0; details != null && i < details.size(); i++) {
                JsonObject d = details.get(i).getAsJsonObject();
                if (num(d, "Id") != id) continue;
                if (!objects(d.getAsJsonArray("Executions")).isEmpty()) return error("El ítem ya tiene avance y no se puede eliminar.");
                details.remove(i);
                return ok();
            }
        }
        return error("Ítem no encontrado.");
    }

    // ---- shared ----

    /** The line with that id, or (id 0) the first line of that product still pending, else its last one. */
    private static JsonObject detail(JsonObject t, int id, String reference) {
        JsonObject found = null;
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (id > 0 ? num(d, "Id") == id : str(d, "ProductReference").equalsIgnoreCase(reference)) {
                found = d;
                if (id > 0 || objects(d.getAsJsonArray("Executions")).isEmpty()) break;
            }
        }
        return found;
    }

    /**
     * A message when the task's user has another task in process through his own executions, else
     * null (progress recorded for him by others, as a purchase-order reception's, does not hold
     * him). The waves loaded onto one truck plate together count as one task.
     */
    static String lockedBy(Store s, JsonObject t) {
        int user = num(t, "AssignedUserId");
        for (JsonObject other : s.rows("Tasks")) {
            boolean sameTruck = !str(t, "TruckPlate").isEmpty() && str(t, "TruckPlate").equalsIgnoreCase(str(other, "TruckPlate"));
            if (num(other, "Id") != num(t, "Id") && num(other, "AssignedUserId") == user && !sameTruck
                    && "EN_PROCESO".equals(status(other)) && executedBy(other, user)) {
                return "No puedes procesar lecturas en esta tarea: la tarea #" + num(other, "Id") + " (" + str(other, "TaskType") + ") está activa en curso.";
            }
        }
        return null;
    }

    /** A refusal when the location holds fewer than base units of the product and lot, else null. */
    static String shortAt(Store s, String warehouse, int locationId, String reference, String lot, double base) {
        double have = s.stock(warehouse, locationId, reference, lot);
        if (have >= base - 0.0001) return null;
        return "Existencia insuficiente de " + reference + " en " + str(s.location(locationId), "LocationCode") + ": hay " + have + ".";
    }

    private static boolean executedBy(JsonObject t, int userId) {
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) {
                if (num(ex, "UserId") == userId) return true;
            }
        }
        return false;
    }

    /** One more than the highest line Id of that table's documents (Tasks, PutAways). */
    static int nextDetailId(Store s, String table) {
        int max = 0;
        for (JsonObject t : s.rows(table)) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) max = Math.max(max, num(d, "Id"));
        }
        return max + 1;
    }

    /** A new execution of a task line, added to it: Id, step, quantity (in the line's unit), user and date. */
    static JsonObject execute(Store s, JsonObject line, String step, double quantity, int userId) {
        JsonObject ex = new JsonObject();
        ex.addProperty("Id", nextExecutionId(s));
        ex.addProperty("StepType", step);
        ex.addProperty("ProcessedQuantity", quantity);
        ex.addProperty("UserId", userId);
        ex.addProperty("Date", now());
        if (!has(line, "Executions")) line.add("Executions", new JsonArray());
        line.getAsJsonArray("Executions").add(ex);
        return ex;
    }

    /** Sum of a line's PICKUP executions (pickup true) or of the others. */
    static double executed(JsonObject line, boolean pickup) {
        double sum = 0;
        for (JsonObject ex : objects(line.getAsJsonArray("Executions"))) {
            if ("PICKUP".equalsIgnoreCase(str(ex, "StepType")) == pickup) sum += dbl(ex, "ProcessedQuantity");
        }
        return sum;
    }

    static int nextExecutionId(Store s) {
        int max = 0;
        for (JsonObject t : s.rows("Tasks")) {
            for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
                for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) max = Math.max(max, num(ex, "Id"));
            }
        }
        return max + 1;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    /** WarehouseSettings → V5TaskSettings; GlobalSettings → the app's Setting row (incl. Password). */
    private static JsonObject settings(Store s, Router.Req req) {
        JsonObject wh = s.warehouse(req.var("company"), req.var("warehouse"));
        if (wh == null) return error("Almacén no encontrado.");
        JsonObject ro = new JsonObject();
        ro.add("WarehouseSettings", wh.getAsJsonObject("TaskSettings").deepCopy());
        ro.add("GlobalSettings", s.setting());
        return ok(ro);
    }

    /** The user's tasks in that warehouse that are not completed or cancelled, most urgent first. */
    private static JsonObject assigned(Store s, Router.Req req) {
        String company = req.var("company"), warehouse = req.var("warehouse");
        int userId = req.intVar("userId");
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject t : s.rows("Tasks")) {
            String status = status(t);
            if (num(t, "AssignedUserId") == userId && s.sameCompany(company, str(t, "CompanyCode"))
                    && warehouse.equalsIgnoreCase(taskWarehouse(t))
                    && !status.equals("COMPLETADO") && !status.equals("CANCELADO")) tasks.add(t);
        }
        tasks.sort(Comparator.comparingInt((JsonObject t) -> -priority(t))
                .thenComparing(t -> str(t, "Date")).thenComparingInt(t -> num(t, "Id")));
        JsonArray out = new JsonArray();
        for (JsonObject t : tasks) out.add(taskView(s, t));
        return list(out);
    }

    private static JsonObject details(Store s, Router.Req req) {
        JsonObject t = s.first("Tasks", "Id", req.intVar("taskId"));
        if (t == null) return error("Tarea no encontrada.");
        return list(taskView(s, t).getAsJsonArray("Details"));
    }

    // ---- views with computed fields ----

    /** A transfer reception is worked in the destination warehouse; every other type in the origin. */
    static String taskWarehouse(JsonObject t) {
        return "TRANSFER_RECEPTION".equalsIgnoreCase(str(t, "TaskType")) ? str(t, "DestinationWarehouseCode") : str(t, "OriginWarehouseCode");
    }

    private static int priority(JsonObject t) {
        return has(t, "Priority") ? num(t, "Priority") : 2;
    }

    /** COMPLETADO/CANCELADO when set so; otherwise EN_PROCESO once any line has an execution, else PENDIENTE. */
    static String status(JsonObject t) {
        String stored = str(t, "Status").toUpperCase();
        if (stored.equals("COMPLETADO") || stored.equals("CANCELADO")) return stored;
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (!objects(d.getAsJsonArray("Executions")).isEmpty()) return "EN_PROCESO";
        }
        return "PENDIENTE";
    }

    static JsonObject taskView(Store s, JsonObject t) {
        JsonObject v = pick(t, "Id", "TaskType", "CompanyCode", "CostCenterCode", "DocNumber", "Date", "AssignedUserId", "Notes",
                "OriginWarehouseCode", "DestinationWarehouseCode", "RampLocationId", "UsePallets", "TruckPlate", "WaveId");
        v.addProperty("Priority", priority(t));
        v.addProperty("Status", status(t));
        JsonArray details = new JsonArray();
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) details.add(detailView(s, t, d));
        v.add("Details", details);
        return v;
    }

    /**
     * A detail line with its product name, unit and factor, base quantities, location codes, lot
     * expiry and the reception data kept on the task. Executions of step PICKUP count as picked;
     * all others as processed (placed), as the app counts them.
     */
    static JsonObject detailView(Store s, JsonObject t, JsonObject d) {
        JsonObject product = s.product(str(d, "ProductReference"));
        int idUnit = has(d, "IdUnit") ? num(d, "IdUnit") : 1;
        JsonObject unit = s.unit(product, idUnit);
        double reduce = unit != null ? dbl(unit, "Factor") : 1;
        double expected = dbl(d, "ExpectedQuantity"), picked = 0, placed = 0;
        JsonArray executions = new JsonArray();
        for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) {
            if ("PICKUP".equalsIgnoreCase(str(ex, "StepType"))) picked += dbl(ex, "ProcessedQuantity");
            else placed += dbl(ex, "ProcessedQuantity");
            JsonObject e = ex.deepCopy();
            e.addProperty("TaskDetailId", num(d, "Id"));
            executions.add(e);
        }
        JsonObject v = pick(d, "Id", "ProductReference", "ExpectedQuantity", "OriginLocationId", "RecommendedDestinationLocationId",
                "LotCode", "LpnCode", "PalletId");
        v.addProperty("TaskHeaderId", num(t, "Id"));
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("ControlLot", bool(product, "ControlLot"));
        v.addProperty("IdUnit", idUnit);
        v.addProperty("ItemUnit", unit != null ? str(unit, "UnitName") : "UND");
        v.addProperty("ItemReduce", reduce);
        v.addProperty("ExpectedBaseQuantity", expected * reduce);
        v.addProperty("ProcessedQuantity", placed);
        v.addProperty("ProcessedBaseQuantity", placed * reduce);
        v.addProperty("Status", expected > 0 && placed >= expected ? "COMPLETADO" : picked + placed > 0 ? "EN_PROCESO" : "PENDIENTE");
        JsonObject origin = s.location(num(d, "OriginLocationId"));
        if (origin != null) {
            v.addProperty("OriginLocationName", str(origin, "LocationCode"));
            v.addProperty("OriginLocationDescription", str(origin, "Description"));
        }
        JsonObject recommended = s.location(num(d, "RecommendedDestinationLocationId"));
        if (recommended != null) {
            v.addProperty("RecommendedDestinationLocationName", str(recommended, "LocationCode"));
            v.addProperty("RecommendedDestinationLocationDescription", str(recommended, "Description"));
        }
        String expiry = str(d, "ExpiryDate");
        if (expiry.isEmpty() && has(d, "LotCode")) {
            for (JsonObject lot : s.rows("Lots")) {
                if (str(lot, "Reference").equalsIgnoreCase(str(d, "ProductReference")) && str(lot, "Lot").equalsIgnoreCase(str(d, "LotCode"))) {
                    expiry = str(lot, "ExpirationDate");
                }
            }
        }
        if (!expiry.isEmpty()) v.addProperty("ExpiryDate", expiry);
        v.addProperty("InvoiceCode", str(t, "InvoiceCode"));
        v.addProperty("PackingSlipCode", str(t, "PackingSlipCode"));
        v.addProperty("ReceptionNotes", str(t, "ReceptionNotes"));
        v.add("Executions", executions);
        return v;
    }
}
