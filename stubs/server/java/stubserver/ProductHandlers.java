// Stand-in for the app's server: products, barcodes, facings, units and locations (api/product, api/location, UnitApi).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.baseUnit;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

/**
 * Tables used besides the seed's Products, Warehouses, Locations and Stock (see seed-products.json):
 * ProductInfo (prices and classification by Reference), Facings (PCA per company, warehouse and
 * reference) and ProductLocations (a product's slot 1 or 2 location in a warehouse). Locations the
 * app creates carry only a name, so they have no warehouse and are listed in every warehouse.
 */
final class ProductHandlers {
    private ProductHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "unit/get", req -> units(s, str(s.rows("Companies").get(0), "CompanyCode"), null));
        r.add("GET", "unit/get/{company}/{reference}", req -> units(s, req.var("company"), req.var("reference")));
        r.add("POST", "product/getwithstock", req -> withStock(s, req.obj()));
        r.add("GET", "v4/productbarcode/get/{company}/{reference}", req -> barcodes(s, req.var("company"), req.var("reference")));
        r.add("POST", "v4/productbarcode/insert", req -> insertBarcode(s, req.obj()));
        r.add("POST", "v4/productbarcode/delete", req -> deleteBarcode(s, req.obj()));
        r.add("POST", "pca/upsert", req -> upsertFacings(s, req.obj()));
        r.add("GET", "location/{company}/{warehouse}", req -> locations(s, req.var("company"), req.var("warehouse")));
        r.add("GET", "location/{company}/{warehouse}/{name}", req -> locationByName(s, req.var("company"), req.var("warehouse"), req.var("name")));
        r.add("POST", "location", req -> insertLocation(s, req.obj()));
        r.add("PUT", "location/{id}", req -> renameLocation(s, req.intVar("id"), req.obj()));
        r.add("DELETE", "location/{id}", req -> deleteLocation(s, req.intVar("id")));
        r.add("GET", "productlocation/{company}/{warehouse}/{locationId}", req -> productLocations(s, req.var("company"), req.var("warehouse"), req.intVar("locationId")));
        r.add("POST", "productlocation/bynumber", req -> assignProduct(s, req.obj()));
        r.add("DELETE", "productlocation/{id}", req -> removeProduct(s, req.intVar("id")));
    }

    private static JsonObject affected(int rows) {
        JsonObject reply = ok();
        reply.addProperty("AffectedRows", rows);
        return reply;
    }

    /** The product whose Reference, ProductCode or one of whose barcodes is the code, or null. */
    private static JsonObject productByCode(Store s, String code) {
        for (JsonObject p : s.rows("Products")) {
            if (str(p, "Reference").equalsIgnoreCase(code) || str(p, "ProductCode").equalsIgnoreCase(code)) return p;
            for (JsonObject b : objects(p.getAsJsonArray("Barcodes"))) {
                if (str(b, "Barcode").equalsIgnoreCase(code)) return p;
            }
        }
        return null;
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

    // ---- product with stock ----

    /** An unknown code answers a product with an empty ProductCode, which the app shows as not found. */
    private static JsonObject withStock(Store s, JsonObject body) {
        JsonObject company = s.company(str(body, "CompanyCode"));
        if (company == null) return error("Compañía no encontrada.");
        JsonObject p = productByCode(s, str(body, "Criteria").trim());
        JsonObject o = new JsonObject();
        if (p == null) {
            o.addProperty("ProductCode", "");
            return ok(o);
        }
        String companyCode = str(company, "CompanyCode"), reference = str(p, "Reference");
        JsonObject info = s.first("ProductInfo", "Reference", reference);
        JsonObject unit = baseUnit(p);
        o.addProperty("CompanyCode", companyCode);
        o.add("ProductCode", p.get("ProductCode"));
        o.addProperty("Reference", reference);
        o.add("Name", p.get("Name"));
        o.addProperty("Brand", str(p, "Brand"));
        o.addProperty("UnitId", num(unit, "UnitId"));
        o.addProperty("Unit", str(unit, "UnitName"));
        o.addProperty("Barcode", str(p, "ProductCode"));
        for (String k : new String[]{"Usage", "Tax", "DepartmentCode", "DepartmentName", "SubdepartmentCode", "SubdepartmentName",
                "TypeCode", "TypeName", "FamilyCode", "FamilyName", "GroupCode", "GroupName"}) o.addProperty(k, str(info, k));
        for (String k : new String[]{"Packaging", "Cost", "PriceOne", "PriceTwo", "PriceThree", "PriceFour", "TaxPercentage"}) o.addProperty(k, dbl(info, k));
        o.addProperty("Wholesale", num(info, "Wholesale"));
        JsonObject user = s.user(num(body, "UserId"));
        JsonArray warehouses = new JsonArray();
        double total = 0;
        for (JsonObject w : s.rows("Warehouses")) {
            if (!str(w, "CompanyCode").equals(companyCode) || !userHas(user, str(w, "WarehouseCode"))) continue;
            JsonObject pw = warehouseView(s, companyCode, w, reference);
            total += dbl(pw, "InStock");
            warehouses.add(pw);
        }
        o.addProperty("Stock", total);
        o.add("ProductWarehouses", warehouses);
        JsonArray barcodes = new JsonArray();
        for (JsonObject b : objects(p.getAsJsonArray("Barcodes"))) barcodes.add(barcodeView(s, companyCode, p, b));
        o.add("ProductBarcodes", barcodes);
        JsonArray places = new JsonArray();
        for (JsonObject pl : s.rows("ProductLocations")) {
            if (str(pl, "CompanyCode").equals(companyCode) && str(pl, "Reference").equalsIgnoreCase(reference)) places.add(productLocationView(s, pl));
        }
        o.add("ProductLocations", places);
        return ok(o);
    }

    private static boolean userHas(JsonObject user, String warehouse) {
        if (user == null || !has(user, "Warehouses")) return false;
        for (int i = 0; i < user.getAsJsonArray("Warehouses").size(); i++) {
            if (user.getAsJsonArray("Warehouses").get(i).getAsString().equalsIgnoreCase(warehouse)) return true;
        }
        return false;
    }

    /** InStock sums the Stock rows; Reserved is what open picking orders of the warehouse still have to pick. */
    private static JsonObject warehouseView(Store s, String company, JsonObject w, String reference) {
        String code = str(w, "WarehouseCode");
        double inStock = 0, reserved = 0;
        for (JsonObject st : s.rows("Stock")) {
            if (str(st, "WarehouseCode").equals(code) && str(st, "Reference").equalsIgnoreCase(reference)) inStock += dbl(st, "Quantity");
        }
        for (JsonObject order : s.rows("PickingOrders")) {
            if (!str(order, "WarehouseCode").equals(code)) continue;
            for (JsonObject d : objects(order.getAsJsonArray("Details"))) {
                if (str(d, "Reference").equalsIgnoreCase(reference)) reserved += Math.max(0, dbl(d, "Quantity") - dbl(d, "Picked"));
            }
        }
        JsonObject f = facings(s, company, code, reference);
        JsonObject o = new JsonObject();
        o.addProperty("CompanyCode", company);
        o.addProperty("Reference", reference);
        o.addProperty("WarehouseCode", code);
        o.addProperty("WarehouseName", str(w, "Name"));
        o.addProperty("InStock", inStock);
        o.addProperty("Reserved", reserved);
        o.addProperty("AverageDailySales", 0);
        o.addProperty("EntryDate", str(f, "EntryDate"));
        o.addProperty("UserId", num(f, "UserId"));
        for (String k : new String[]{"Depth", "Face", "Height", "Display"}) o.addProperty(k, num(f, k));
        return o;
    }

    private static JsonObject facings(Store s, String company, String warehouse, String reference) {
        for (JsonObject f : s.rows("Facings")) {
            if (str(f, "CompanyCode").equals(company) && str(f, "WarehouseCode").equalsIgnoreCase(warehouse)
                    && str(f, "Reference").equalsIgnoreCase(reference)) return f;
        }
        return null;
    }

    // ---- barcodes ----

    private static JsonObject barcodeView(Store s, String company, JsonObject product, JsonObject barcode) {
        JsonObject o = pick(barcode, "Barcode", "UnitId");
        o.addProperty("CompanyCode", company);
        o.addProperty("Reference", str(product, "Reference"));
        o.addProperty("UnitName", str(s.unit(product, num(barcode, "UnitId")), "UnitName"));
        return o;
    }

    private static JsonObject barcodes(Store s, String company, String reference) {
        JsonObject c = s.company(company), p = s.product(reference);
        if (c == null || p == null) return error("Producto no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject b : objects(p.getAsJsonArray("Barcodes"))) out.add(barcodeView(s, str(c, "CompanyCode"), p, b));
        return list(out);
    }

    /** A barcode names one product: a code of this product gets the new unit, one of another product is refused. */
    private static JsonObject insertBarcode(Store s, JsonObject body) {
        JsonObject p = s.product(str(body, "Reference"));
        String code = str(body, "Barcode").trim();
        if (p == null) return error("Producto no encontrado.");
        if (code.isEmpty()) return error("Debe ingresar un código de barras.");
        if (s.unit(p, num(body, "UnitId")) == null) return error("La unidad no pertenece al producto.");
        JsonObject owner = productByCode(s, code);
        if (owner != null && owner != p) return error("El código [" + code + "] ya pertenece al producto [" + str(owner, "Reference") + "].");
        for (JsonObject b : objects(p.getAsJsonArray("Barcodes"))) {
            if (str(b, "Barcode").equalsIgnoreCase(code)) {
                b.addProperty("UnitId", num(body, "UnitId"));
                return ok();
            }
        }
        JsonObject b = new JsonObject();
        b.addProperty("Barcode", code);
        b.addProperty("UnitId", num(body, "UnitId"));
        p.getAsJsonArray("Barcodes").add(b);
        return ok();
    }

    private static JsonObject deleteBarcode(Store s, JsonObject body) {
        JsonObject p = s.product(str(body, "Reference"));
        if (p == null) return error("Producto no encontrado.");
        for (Iterator<JsonElement> it = p.getAsJsonArray("Barcodes").iterator(); it.hasNext(); ) {
            if (str(it.next().getAsJsonObject(), "Barcode").equalsIgnoreCase(str(body, "Barcode"))) {
                it.remove();
                return ok();
            }
        }
        return error("Código de barras no encontrado.");
    }

    // ---- facings (PCA) ----

    private static JsonObject upsertFacings(Store s, JsonObject body) {
        JsonObject c = s.company(str(body, "CompanyCode")), p = s.product(str(body, "Reference"));
        JsonObject w = s.warehouse(str(body, "CompanyCode"), str(body, "WarehouseCode"));
        if (c == null || p == null || w == null) return error("Producto o almacén no encontrado.");
        for (String k : new String[]{"Depth", "Face", "Height", "Display"}) {
            if (num(body, k) < 0) return error("Los valores del PCA no pueden ser negativos.");
        }
        JsonObject f = facings(s, str(c, "CompanyCode"), str(w, "WarehouseCode"), str(p, "Reference"));
        if (f == null) {
            f = pick(body, "WarehouseCode");
            f.addProperty("CompanyCode", str(c, "CompanyCode"));
            f.addProperty("Reference", str(p, "Reference"));
            s.table("Facings").add(f);
        }
        for (String k : new String[]{"Depth", "Face", "Height", "Display", "UserId"}) f.addProperty(k, num(body, k));
        f.addProperty("EntryDate", V5TaskHandlers.now());
        return ok();
    }

    // ---- locations ----

    /** The warehouse's locations and those without a warehouse (made by the app, which sends only a name). */
    private static boolean inWarehouse(Store s, JsonObject location, String company, String warehouse) {
        if (!has(location, "WarehouseCode")) return true;
        return s.sameCompany(company, str(location, "CompanyCode")) && str(location, "WarehouseCode").equalsIgnoreCase(warehouse);
    }

    private static JsonObject locationView(Store s, JsonObject location, String company, String warehouse) {
        int id = num(location, "LocationId"), count = 0;
        for (JsonObject pl : s.rows("ProductLocations")) {
            if (num(pl, "LocationId") == id && s.sameCompany(company, str(pl, "CompanyCode"))
                    && str(pl, "WarehouseCode").equalsIgnoreCase(warehouse)) count++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("LocationId", id);
        o.addProperty("Name", str(location, "LocationCode"));
        o.addProperty("ProductsQuantity", count);
        return o;
    }

    private static JsonObject locations(Store s, String company, String warehouse) {
        if (s.warehouse(company, warehouse) == null) return error("Almacén no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject l : s.rows("Locations")) {
            if (inWarehouse(s, l, company, warehouse)) out.add(locationView(s, l, company, warehouse));
        }
        return list(out);
    }

    /** An unknown name answers LocationId 0, which the app shows as not found. */
    private static JsonObject locationByName(Store s, String company, String warehouse, String name) {
        for (JsonObject l : s.rows("Locations")) {
            if (str(l, "LocationCode").equalsIgnoreCase(name.trim()) && inWarehouse(s, l, company, warehouse)) {
                return ok(locationView(s, l, company, warehouse));
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("LocationId", 0);
        return ok(none);
    }

    private static JsonObject named(Store s, String name, int exceptId) {
        for (JsonObject l : s.rows("Locations")) {
            if (num(l, "LocationId") != exceptId && str(l, "LocationCode").equalsIgnoreCase(name)) return l;
        }
        return null;
    }

    private static JsonObject insertLocation(Store s, JsonObject body) {
        String name = str(body, "Name").trim();
        if (name.isEmpty()) return error("Ingrese el nombre de la ubicación.");
        if (named(s, name, 0) != null) return error("La ubicación [" + name + "] ya existe.");
        JsonObject l = new JsonObject();
        l.addProperty("LocationId", s.nextId("Locations", "LocationId"));
        l.addProperty("LocationCode", name);
        l.addProperty("Description", name);
        s.table("Locations").add(l);
        JsonObject o = pick(l, "LocationId");
        o.addProperty("Name", name);
        o.addProperty("ProductsQuantity", 0);
        return ok(o);
    }

    private static JsonObject renameLocation(Store s, int id, JsonObject body) {
        JsonObject l = s.location(id);
        String name = str(body, "Name").trim();
        if (l == null) return affected(0);
        if (name.isEmpty()) return error("Ingrese el nombre de la ubicación.");
        if (named(s, name, id) != null) return error("La ubicación [" + name + "] ya existe.");
        l.addProperty("LocationCode", name);
        return affected(1);
    }

    /** A location that still holds stock stays; its product assignments go with it. */
    private static JsonObject deleteLocation(Store s, int id) {
        JsonObject l = s.location(id);
        if (l == null) return affected(0);
        for (JsonObject st : s.rows("Stock")) {
            if (num(st, "LocationId") == id && dbl(st, "Quantity") > 0) {
                return error("La ubicación [" + str(l, "LocationCode") + "] tiene existencias y no se puede eliminar.");
            }
        }
        s.table("Locations").remove(l);
        s.table("ProductLocations").asList().removeIf(pl -> num(pl.getAsJsonObject(), "LocationId") == id);
        return affected(1);
    }

    // ---- products at a location ----

    private static JsonObject productLocationView(Store s, JsonObject pl) {
        JsonObject o = pick(pl, "ProductLocationId", "CompanyCode", "Reference", "LocationId", "WarehouseCode", "LocationNumber");
        o.addProperty("Name", str(s.location(num(pl, "LocationId")), "LocationCode"));
        o.addProperty("ProductName", str(s.product(str(pl, "Reference")), "Name"));
        return o;
    }

    private static JsonObject productLocations(Store s, String company, String warehouse, int locationId) {
        JsonArray out = new JsonArray();
        for (JsonObject pl : s.rows("ProductLocations")) {
            if (num(pl, "LocationId") == locationId && s.sameCompany(company, str(pl, "CompanyCode"))
                    && str(pl, "WarehouseCode").equalsIgnoreCase(warehouse)) out.add(productLocationView(s, pl));
        }
        return list(out);
    }

    /**
     * A product has one location per slot (1 or 2) in a warehouse: assigning a slot again moves it.
     * An unknown product answers an empty Reference, which the app shows as not found.
     */
    private static JsonObject assignProduct(Store s, JsonObject body) {
        String company = str(body, "CompanyCode"), warehouse = str(body, "WarehouseCode");
        int slot = num(body, "LocationNumber");
        JsonObject l = s.location(num(body, "LocationId"));
        if (s.warehouse(company, warehouse) == null || l == null || !inWarehouse(s, l, company, warehouse)) {
            return error("Ubicación no encontrada en el almacén.");
        }
        if (slot != 1 && slot != 2) return error("La ubicación del producto debe ser 1 o 2.");
        JsonObject p = productByCode(s, str(body, "Reference").trim());
        if (p == null) {
            JsonObject none = new JsonObject();
            none.addProperty("Reference", "");
            return ok(none);
        }
        String companyCode = str(s.company(company), "CompanyCode");
        JsonObject row = null;
        for (JsonObject pl : s.rows("ProductLocations")) {
            if (str(pl, "CompanyCode").equals(companyCode) && str(pl, "WarehouseCode").equalsIgnoreCase(warehouse)
                    && str(pl, "Reference").equals(str(p, "Reference")) && num(pl, "LocationNumber") == slot) row = pl;
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("ProductLocationId", s.nextId("ProductLocations", "ProductLocationId"));
            row.addProperty("CompanyCode", companyCode);
            row.addProperty("WarehouseCode", str(s.warehouse(company, warehouse), "WarehouseCode"));
            row.addProperty("Reference", str(p, "Reference"));
            row.addProperty("LocationNumber", slot);
            s.table("ProductLocations").add(row);
        }
        row.addProperty("LocationId", num(l, "LocationId"));
        return ok(productLocationView(s, row));
    }

    private static JsonObject removeProduct(Store s, int id) {
        JsonObject pl = s.first("ProductLocations", "ProductLocationId", id);
        if (pl == null) return affected(0);
        s.table("ProductLocations").remove(pl);
        return affected(1);
    }
}
