// Stand-in for the app's server: products, barcodes, facings, units and locations (api/product, api/location, UnitApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

final class ProductHandlers {
    private ProductHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "unit/get", req -> units(s, str(s.rows("Companies").get(0), "CompanyCode"), null));
        r.add("GET", "unit/get/{company}/{reference}", req -> units(s, req.var("company"), req.var("reference")));
    }

    // ---- units ----

    /** The units of one product (every product when reference is null); "x" multiplies by Factor to base units. */
    private static JsonObject units(Store s, String company, String reference) {
        if (s.company(company) == null) return error("Compañía no encontrada.");
        JsonArray out = new JsonArray();
        for (JsonObject p : s.rows("Products")) {
            if (reference != null && !str(p, "Reference").equalsIgnoreCase(reference)) continue;
            for (JsonObject u : objects(p.getAsJsonArray("Units"))) out.add(unitView(s, company, p, u));
        }
        return list(out);
    }

    static JsonObject unitView(Store s, String company, JsonObject product, JsonObject unit) {
        JsonObject o = pick(unit, "UnitId", "UnitName", "Factor");
        o.addProperty("CompanyCode", str(s.company(company), "CompanyCode"));
        o.addProperty("Reference", str(product, "Reference"));
        o.addProperty("SumSubtraction", has(unit, "SumSubtraction") ? str(unit, "SumSubtraction") : "x");
        o.addProperty("Fractionated", num(unit, "Fractionated"));
        return o;
    }
}
