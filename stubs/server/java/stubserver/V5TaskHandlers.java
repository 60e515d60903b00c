// Stand-in for the app's server: V5 task panel settings, assigned tasks and task details (api/v5/V5TaskApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

final class V5TaskHandlers {
    private V5TaskHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v5/task-panel/settings/{company}/{warehouse}", req -> settings(s, req));
        r.add("GET", "v5/task/assigned/{company}/{warehouse}/{userId}", req -> assigned(s, req));
        r.add("GET", "v5/task/details/{taskId}", req -> details(s, req));
    }

    /** WarehouseSettings → V5TaskSettings; GlobalSettings → the app's Setting row (incl. Password). */
    private static JsonObject settings(Store s, Router.Req req) {
        JsonObject wh = s.warehouse(req.var("company"), req.var("warehouse"));
        if (wh == null) return error("Almacén no encontrado.");
        JsonObject ro = new JsonObject();
        ro.add("WarehouseSettings", wh.getAsJsonObject("TaskSettings").deepCopy());
        ro.add("GlobalSettings", s.db.getAsJsonObject("Setting").deepCopy());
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
