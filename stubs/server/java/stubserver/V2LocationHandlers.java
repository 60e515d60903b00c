// Stand-in for the app's server: v2 location lookups and lot lookups (V2LocationApi, V2LotApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.dbl;
import static stubserver.Store.num;
import static stubserver.Store.pick;
import static stubserver.Store.str;

final class V2LocationHandlers {
    private V2LocationHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "v2/location/receptionist/{company}/{warehouse}", req -> receptionist(s, req, null));
        r.add("GET", "v2/location/receptionist/{company}/{warehouse}/{code}", req -> receptionist(s, req, req.var("code")));
        r.add("GET", "v2/location/{company}/{warehouse}/{code}", req -> {
            JsonObject l = s.warehouse(req.var("company"), req.var("warehouse")) != null ? s.location(req.var("warehouse"), req.var("code").trim()) : null;
            return ok(l != null ? view(s, l) : new JsonObject());
        });
        r.add("GET", "v2/lot/{company}/{reference}/{lot}", req -> lots(s, req));
    }

    /** The warehouse's reception locations, or the one with that code. */
    private static JsonObject receptionist(Store s, Router.Req req, String code) {
        JsonArray out = new JsonArray();
        for (JsonObject l : s.rows("Locations")) {
            if (s.sameCompany(req.var("company"), str(l, "CompanyCode")) && str(l, "WarehouseCode").equalsIgnoreCase(req.var("warehouse"))
                    && bool(l, "Receptionist") && (code == null || str(l, "LocationCode").equalsIgnoreCase(code.trim()))) out.add(view(s, l));
        }
        return list(out);
    }

    /** A location as V2Location reads it; ProductsQuantity counts the products with stock there. */
    static JsonObject view(Store s, JsonObject l) {
        JsonObject v = pick(l, "LocationId", "CompanyCode", "WarehouseCode", "LocationCode", "Description");
        for (String k : new String[]{"AisleId", "ShelfId", "LevelId", "PositionId", "EntryUserId"}) v.addProperty(k, num(l, k));
        v.addProperty("Date", str(l, "Date"));
        v.addProperty("Reserved", bool(l, "Reserved"));
        v.addProperty("Default", bool(l, "Default"));
        v.addProperty("Receptionist", bool(l, "Receptionist"));
        Set<String> products = new HashSet<>();
        for (JsonObject row : s.rows("Stock")) {
            if (num(row, "LocationId") == num(l, "LocationId") && str(row, "WarehouseCode").equalsIgnoreCase(str(l, "WarehouseCode"))
                    && dbl(row, "Quantity") > 0) products.add(str(row, "Reference").toUpperCase());
        }
        v.addProperty("ProductsQuantity", products.size());
        return v;
    }

    /** The product's lot with that code, with its stock in the company's warehouses. */
    private static JsonObject lots(Store s, Router.Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject lot : s.rows("Lots")) {
            if (!str(lot, "Reference").equalsIgnoreCase(req.var("reference")) || !str(lot, "Lot").equalsIgnoreCase(req.var("lot"))) continue;
            double stock = 0;
            for (JsonObject row : s.rows("Stock")) {
                JsonObject w = s.warehouse(req.var("company"), str(row, "WarehouseCode"));
                if (w != null && str(row, "Reference").equalsIgnoreCase(str(lot, "Reference")) && str(row, "Lot").equalsIgnoreCase(str(lot, "Lot"))) stock += dbl(row, "Quantity");
            }
            JsonObject v = pick(lot, "LotId", "Reference", "Lot", "ExpirationDate");
            v.addProperty("CompanyCode", str(s.company(req.var("company")), "CompanyCode"));
            v.addProperty("WarehouseCode", "");
            v.addProperty("Stock", stock);
            v.addProperty("Reserved", 0);
            out.add(v);
        }
        return list(out);
    }
}
