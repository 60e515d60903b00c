// Stand-in for the app's server: the older dashboard's counters and catalogs (api/v2/settings/V2DashboardDataApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import static stubserver.Router.error;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.str;

final class V2DashboardHandlers {
    private V2DashboardHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v2/dashboarddata/{company}/{costCenter}/{warehouse}/{userId}", req -> dashboard(s, req));
    }

    /**
     * Counters of open documents in that company and warehouse: purchase orders (same cost
     * centre) and incoming transfer dispatches with lines not yet received, picking orders (same
     * cost centre, unassigned or assigned to the user) with lines not yet picked, open inventories,
     * and transfer requests leaving the warehouse with lines not yet dispatched.
     */
    private static JsonObject dashboard(Store s, Router.Req req) {
        String company = req.var("company"), costCenter = req.var("costCenter"), warehouse = req.var("warehouse");
        int userId = req.intVar("userId");
        JsonObject user = s.user(userId);
        if (user == null) return error("Usuario no encontrado.");
        if (s.warehouse(company, warehouse) == null) return error("Almacén no encontrado.");

        int receptions = 0, receptionProducts = 0, pickingOrders = 0, pickingProducts = 0;
        int inventories = 0, transferRequests = 0, transferDispatches = 0;
        for (JsonObject po : s.rows("PurchaseOrders")) {
            if (!s.sameCompany(company, str(po, "CompanyCode")) || !costCenter.equalsIgnoreCase(str(po, "CostCenterCode"))
                    || !warehouse.equalsIgnoreCase(str(po, "WarehouseCode"))) continue;
            int open = openLines(po, "Received");
            if (open > 0) {
                receptions++;
                receptionProducts += open;
            }
        }
        for (JsonObject o : s.rows("PickingOrders")) {
            if (!s.sameCompany(company, str(o, "CompanyCode")) || !costCenter.equalsIgnoreCase(str(o, "CostCenterCode"))
                    || !warehouse.equalsIgnoreCase(str(o, "WarehouseCode"))) continue;
            int assigned = num(o, "AssignedUser");
            int open = openLines(o, "Picked");
            if ((assigned == 0 || assigned == userId) && open > 0 && !bool(o, "Authorized")) {
                pickingOrders++;
                pickingProducts += open;
            }
        }
        Set<String> inventoryProducts = new HashSet<>();
        for (JsonObject inv : s.rows("Inventories")) {
            if (s.sameCompany(company, str(inv, "CompanyCode")) && warehouse.equalsIgnoreCase(str(inv, "WarehouseCode"))
                    && "ABIERTO".equalsIgnoreCase(str(inv, "Status"))) {
                inventories++;
                for (JsonObject c : objects(inv.getAsJsonArray("Counts"))) {
                    inventoryProducts.add(str(inv, "InventoryCode") + "/" + str(c, "Reference"));
                }
            }
        }
        for (JsonObject tr : s.rows("TransferRequests")) {
            if (s.sameCompany(company, str(tr, "CompanyCode")) && warehouse.equalsIgnoreCase(str(tr, "OriginWarehouse"))
                    && openLines(tr, "Dispatched") > 0) transferRequests++;
        }
        for (JsonObject td : s.rows("TransferDispatches")) {
            if (s.sameCompany(company, str(td, "CompanyCode")) && costCenter.equalsIgnoreCase(str(td, "CostCenterCode"))
                    && warehouse.equalsIgnoreCase(str(td, "DestinationWarehouseCode"))
                    && openLines(td, "Received") > 0) transferDispatches++;
        }

        JsonObject ro = new JsonObject();
        ro.addProperty("Receptions", receptions);
        ro.addProperty("ReceptionProducts", receptionProducts);
        ro.addProperty("PickingOrders", pickingOrders);
        ro.addProperty("PickingProducts", pickingProducts);
        ro.addProperty("Inventories", inventories);
        ro.addProperty("InventoryProducts", inventoryProducts.size());
        ro.addProperty("TransferRequests", transferRequests);
        ro.addProperty("TransferDispatches", transferDispatches);
        SettingsHandlers.addCatalogs(s, user, company, ro);
        JsonArray areas = new JsonArray();
        for (JsonObject a : s.rows("Areas")) {
            if (s.sameCompany(company, str(a, "CompanyCode")) && warehouse.equalsIgnoreCase(str(a, "WarehouseCode"))) areas.add(a.deepCopy());
        }
        ro.add("Areas", areas);
        return ok(ro);
    }

    /** Lines whose done quantity (doneKey) is still below Quantity. */
    static int openLines(JsonObject doc, String doneKey) {
        int open = 0;
        for (JsonObject line : objects(doc.getAsJsonArray("Details"))) {
            if (dbl(line, doneKey) < dbl(line, "Quantity")) open++;
        }
        return open;
    }
}
