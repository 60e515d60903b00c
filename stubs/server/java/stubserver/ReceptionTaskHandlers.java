// Stand-in for the app's server: reception and transfer-reception tasks and pallets (V5TaskApi reception calls, V5PalletApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.str;

final class ReceptionTaskHandlers {
    private static final String ON_RAMP = "EN_RAMPA", DISMANTLED = "DESARMADO";

    private ReceptionTaskHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("POST", "v5/task/reception/metadata", req -> metadata(s, req.obj()));
        r.add("POST", "v5/task/reception/complete", req -> complete(s, req.obj(), "RECEPTION", "DestinationLocationId"));
        r.add("POST", "v5/task/transfer-reception/complete", req -> complete(s, req.obj(), "TRANSFER_RECEPTION", "ReceptionLocationId"));
        r.add("POST", "v5/task/pallet/create", req -> createPallet(s, req.obj()));
        r.add("GET", "v5/task/pallet/list/{taskId}", req -> pallets(s, req.intVar("taskId")));
        r.add("POST", "v5/task/pallet/update-qty", req -> updateQuantity(s, req.obj()));
        r.add("POST", "v5/task/pallet/reprint/{palletId}", req -> reprint(s, req.intVar("palletId")));
        r.add("POST", "v5/task/pallet/dismantle/{palletId}", req -> dismantle(s, req.intVar("palletId")));
    }

    // ---- reception documents and completion ----

    /** Invoice, packing slip and notes kept on the task; the details read them back. */
    private static JsonObject metadata(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskId"));
        String refusal = openTaskRefusal(t);
        if (refusal != null) return error(refusal);
        t.addProperty("InvoiceCode", str(body, "InvoiceCode"));
        t.addProperty("PackingSlipCode", str(body, "PackingSlipCode"));
        t.addProperty("ReceptionNotes", str(body, "Notes"));
        return ok();
    }

    /**
     * Settles a reception of the given type: refused when nothing was received; otherwise the task
     * is completed with its documents, so it leaves the assigned list. The goods entered the stock
     * of the reception location with each placement.
     */
    private static JsonObject complete(Store s, JsonObject body, String type, String locationField) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskId"));
        String refusal = openTaskRefusal(t);
        if (refusal != null) return error(refusal);
        if (!type.equalsIgnoreCase(str(t, "TaskType"))) return error("La tarea #" + num(t, "Id") + " no es de tipo " + type + ".");
        double received = 0;
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) received += V5TaskHandlers.executed(d, false);
        if (received <= 0) return error("No se ha recibido ningún producto en la tarea #" + num(t, "Id") + ".");
        if (body.has("InvoiceCode")) t.addProperty("InvoiceCode", str(body, "InvoiceCode"));
        if (body.has("PackingSlipCode")) t.addProperty("PackingSlipCode", str(body, "PackingSlipCode"));
        t.addProperty("ReceptionNotes", str(body, "Notes"));
        t.addProperty("Status", "COMPLETADO");
        t.addProperty("CompletedByUserId", num(body, "UserId"));
        t.addProperty("CompletedAt", V5TaskHandlers.now());
        t.addProperty("ReceptionLocationId", num(body, locationField));
        return ok();
    }

    // ---- pallets ----

    /**
     * Builds a pallet on the reception location for part of a detail's pending quantity: it is
     * recorded as a placement of that detail (its goods enter that location's stock), labelled with
     * the pre-printed LPN or a new one. Refused, like other readings, while the user has another
     * task in process.
     */
    private static JsonObject createPallet(Store s, JsonObject body) {
        JsonObject t = s.first("Tasks", "Id", num(body, "TaskHeaderId"));
        String refusal = openTaskRefusal(t);
        if (refusal == null) refusal = V5TaskHandlers.lockedBy(s, t);
        if (refusal != null) return error(refusal);
        JsonObject d = detail(t, num(body, "TaskDetailId"));
        if (d == null) return error("El renglón no pertenece a la tarea #" + num(t, "Id") + ".");
        double quantity = dbl(body, "Quantity"), pending = dbl(d, "ExpectedQuantity") - V5TaskHandlers.executed(d, false);
        if (quantity <= 0) return error("La cantidad del palet debe ser mayor a 0.");
        if (quantity > pending + 0.0001) return error("La cantidad (" + quantity + ") supera el pendiente (" + pending + ") de " + str(d, "ProductReference") + ".");
        JsonObject product = s.product(str(d, "ProductReference"));
        String lot = str(body, "LotCode").isEmpty() ? str(d, "LotCode") : str(body, "LotCode"), expiry = str(body, "ExpiryDate");
        if (bool(product, "ControlLot") && (lot.isEmpty() || expiry.isEmpty())) return error("El producto controla lote: indique lote y vencimiento.");
        String lpn = str(body, "PrePrintedLpnCode").trim();
        if (!lpn.isEmpty() && s.first("Pallets", "LpnCode", lpn) != null) return error("La etiqueta " + lpn + " ya está vinculada a otro palet.");

        int palletId = s.nextId("Pallets", "Id");
        if (lpn.isEmpty()) lpn = String.format("LPN-%06d", palletId);
        JsonObject ex = V5TaskHandlers.execute(s, d, "PLACEMENT", quantity, num(body, "UserId"));
        ex.addProperty("PalletId", palletId);
        ex.addProperty("RealDestinationLocationId", num(body, "OriginLocationId"));
        ex.addProperty("LotCode", lot);
        ex.addProperty("ExpiryDate", expiry);
        s.addStock(V5TaskHandlers.taskWarehouse(t), num(body, "OriginLocationId"), str(d, "ProductReference"), lot, quantity * s.lineFactor(d));

        JsonObject pallet = new JsonObject();
        pallet.addProperty("Id", palletId);
        pallet.addProperty("TaskHeaderId", num(t, "Id"));
        pallet.addProperty("TaskDetailId", num(d, "Id"));
        pallet.addProperty("LpnCode", lpn);
        pallet.addProperty("Quantity", quantity);
        pallet.addProperty("LotCode", lot);
        pallet.addProperty("ExpiryDate", expiry);
        pallet.addProperty("LocationId", num(body, "OriginLocationId"));
        pallet.addProperty("Status", ON_RAMP);
        pallet.addProperty("CreatedByUserId", num(body, "UserId"));
        pallet.addProperty("Prints", bool(body, "PrintLabel") ? 1 : 0);
        s.table("Pallets").add(pallet);

        JsonObject ro = new JsonObject();
        ro.add("Pallet", palletView(s, pallet));
        ro.addProperty("PrintedSuccessfully", bool(body, "PrintLabel"));
        ro.addProperty("PrintMessage", "");
        ro.addProperty("DetailProcessedQuantity", V5TaskHandlers.executed(d, false));
        ro.addProperty("DetailRemainingQuantity", dbl(d, "ExpectedQuantity") - V5TaskHandlers.executed(d, false));
        return ok(ro);
    }

    private static JsonObject pallets(Store s, int taskId) {
        JsonArray out = new JsonArray();
        for (JsonObject p : s.rows("Pallets")) {
            if (num(p, "TaskHeaderId") == taskId && !DISMANTLED.equals(str(p, "Status"))) out.add(palletView(s, p));
        }
        return list(out);
    }

    /** A pallet still on the ramp takes a new quantity above 0 within its detail's expected one. */
    private static JsonObject updateQuantity(Store s, JsonObject body) {
        JsonObject p = s.first("Pallets", "Id", num(body, "PalletId"));
        String refusal = onRampRefusal(s, p);
        if (refusal != null) return error(refusal);
        double quantity = dbl(body, "NewQuantity");
        if (quantity <= 0) return error("La cantidad debe ser mayor a 0. Para quitar el palet use Desarmar.");
        JsonObject d = palletDetail(s, p);
        JsonObject ex = palletExecution(d, p);
        double others = V5TaskHandlers.executed(d, false) - dbl(ex, "ProcessedQuantity");
        if (others + quantity > dbl(d, "ExpectedQuantity") + 0.0001) {
            return error("La cantidad (" + quantity + ") supera lo esperado de " + str(d, "ProductReference") + " (" + (dbl(d, "ExpectedQuantity") - others) + " disponible).");
        }
        moveStock(s, p, quantity - dbl(p, "Quantity"));
        p.addProperty("Quantity", quantity);
        if (ex != null) ex.addProperty("ProcessedQuantity", quantity);
        return ok();
    }

    private static JsonObject reprint(Store s, int palletId) {
        JsonObject p = s.first("Pallets", "Id", palletId);
        if (p == null || DISMANTLED.equals(str(p, "Status"))) return error("Palet no encontrado.");
        p.addProperty("Prints", num(p, "Prints") + 1);
        return ok();
    }

    /** A pallet still on the ramp is undone: its placement is removed, so its quantity is pending again. */
    private static JsonObject dismantle(Store s, int palletId) {
        JsonObject p = s.first("Pallets", "Id", palletId);
        String refusal = onRampRefusal(s, p);
        if (refusal != null) return error(refusal);
        JsonObject d = palletDetail(s, p);
        JsonObject ex = palletExecution(d, p);
        if (ex != null) executions(d).remove(ex);
        moveStock(s, p, -dbl(p, "Quantity"));
        p.addProperty("Status", DISMANTLED);
        return ok();
    }

    /** Changes the stock of the pallet's location by a quantity of the pallet's unit. */
    private static void moveStock(Store s, JsonObject p, double quantity) {
        JsonObject t = s.first("Tasks", "Id", num(p, "TaskHeaderId"));
        JsonObject d = detail(t, num(p, "TaskDetailId"));
        s.addStock(V5TaskHandlers.taskWarehouse(t), num(p, "LocationId"), str(d, "ProductReference"), str(p, "LotCode"), quantity * s.lineFactor(d));
    }

    /** With the product's name and unit, and where stock of the product already lies in the warehouse. */
    private static JsonObject palletView(Store s, JsonObject p) {
        JsonObject v = Store.pick(p, "Id", "TaskHeaderId", "TaskDetailId", "LpnCode", "Quantity", "LotCode", "ExpiryDate", "Status");
        JsonObject t = s.first("Tasks", "Id", num(p, "TaskHeaderId"));
        JsonObject d = detail(t, num(p, "TaskDetailId"));
        JsonObject product = s.product(str(d, "ProductReference"));
        JsonObject unit = s.unit(product, has(d, "IdUnit") ? num(d, "IdUnit") : 1);
        v.addProperty("ProductReference", str(d, "ProductReference"));
        v.addProperty("ProductName", str(product, "Name"));
        v.addProperty("ItemUnit", unit != null ? str(unit, "UnitName") : "UND");
        String warehouse = V5TaskHandlers.taskWarehouse(t);
        for (JsonObject stock : s.rows("Stock")) {
            JsonObject location = s.location(num(stock, "LocationId"));
            if (location != null && str(stock, "WarehouseCode").equalsIgnoreCase(warehouse) && dbl(stock, "Quantity") > 0
                    && str(stock, "Reference").equalsIgnoreCase(str(d, "ProductReference"))
                    && !bool(location, "Receptionist") && !bool(location, "PreDispatch")) {
                v.addProperty("RecommendedLocationCode", str(location, "LocationCode"));
                break;
            }
        }
        return v;
    }

    // ---- lookups ----

    private static String openTaskRefusal(JsonObject t) {
        if (t == null) return "Tarea no encontrada.";
        String status = V5TaskHandlers.status(t);
        if (status.equals("COMPLETADO") || status.equals("CANCELADO")) return "La tarea #" + num(t, "Id") + " ya está " + status.toLowerCase() + ".";
        return null;
    }

    private static String onRampRefusal(Store s, JsonObject p) {
        if (p == null || DISMANTLED.equals(str(p, "Status"))) return "Palet no encontrado.";
        if (!ON_RAMP.equals(str(p, "Status"))) return "El palet " + str(p, "LpnCode") + " ya salió de la rampa (" + str(p, "Status") + ").";
        return openTaskRefusal(s.first("Tasks", "Id", num(p, "TaskHeaderId")));
    }

    private static JsonObject detail(JsonObject t, int detailId) {
        if (t == null) return null;
        for (JsonObject d : objects(t.getAsJsonArray("Details"))) {
            if (num(d, "Id") == detailId) return d;
        }
        return null;
    }

    private static JsonObject palletDetail(Store s, JsonObject p) {
        return detail(s.first("Tasks", "Id", num(p, "TaskHeaderId")), num(p, "TaskDetailId"));
    }

    private static JsonObject palletExecution(JsonObject d, JsonObject p) {
        for (JsonObject ex : objects(d.getAsJsonArray("Executions"))) {
            if (num(ex, "PalletId") == num(p, "Id")) return ex;
        }
        return null;
    }

    private static JsonArray executions(JsonObject d) {
        if (!d.has("Executions")) d.add("Executions", new JsonArray());
        return d.getAsJsonArray("Executions");
    }

}
