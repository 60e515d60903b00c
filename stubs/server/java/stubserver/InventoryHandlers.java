// Stand-in for the app's server: inventory counts (V5InventoryPhysicalApi, api/v2/inventory, api/inventory).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Router.error;
import static stubserver.Router.list;
import static stubserver.Router.ok;
import static stubserver.Store.bool;
import static stubserver.Store.baseUnit;
import static stubserver.Store.dbl;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.objects;
import static stubserver.Store.pick;
import static stubserver.Store.str;

/**
 * Inventories live in the "Inventories" table; each one keeps its readings in "Counts" (one row a
 * reading: CountId, LocationId, Reference, UserId, UnitCode, Factor, InputQuantity and Quantity in
 * base units). Seeded readings without CountId are readings the V5 screens edit as a whole. The
 * product's default location (picking face) per warehouse is kept in "DefaultLocations".
 */
final class InventoryHandlers {
    private static final String V5 = "v5/inventory-physical/";
    private static final String OPEN = "ABIERTO";

    private InventoryHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", V5 + "open/{c}/{w}", req -> openInventories(s, req));
        r.add("GET", V5 + "validate-location/{c}/{w}/{userId}/{inv}/{loc}", req -> validateLocation(s, req));
        r.add("GET", V5 + "search-product/{c}/{w}/{inv}/{locationId}/{code}", req -> searchProduct(s, req));
        r.add("POST", V5 + "save-count", req -> saveCount(s, req.obj()));
        r.add("POST", V5 + "assign-default-location", req -> assignDefaultLocation(s, req.obj()));
        r.add("GET", V5 + "inspect-location/{c}/{w}/{inv}/{loc}", req -> inspectLocation(s, req));
        r.add("POST", V5 + "count-bitacora-group/edit", req -> editGroup(s, req.obj(), false));
        r.add("POST", V5 + "count-bitacora-group/delete", req -> editGroup(s, req.obj(), true));
        r.add("DELETE", V5 + "count-item/{c}/{w}/{inv}/{loc}/{userId}/{ref}", req -> deleteCountItem(s, req));

        r.add("GET", "v2/inventory/bydate/{c}/{w}/{userId}/{from}/{to}", req -> v2List(s, req, req.var("from"), req.var("to"), null));
        r.add("GET", "v2/inventory/search/{c}/{w}/{userId}/{criteria}", req -> v2List(s, req, null, null, req.var("criteria")));
        r.add("GET", "v2/inventory/withoutdetails/{userId}/{c}/{w}/{inv}", req -> v2Inventory(s, req));
        r.add("GET", "v2/inventory/{c}/{w}/{userId}/{limit}/{offset}", req -> v2List(s, req, null, null, null));
        r.add("GET", "v2/inventorylocation/{c}/{w}/{userId}/{inv}/{loc}", req -> v2Location(s, req));
        r.add("POST", "v2/inventorydetail/search/{userId}/{w}/{locationId}", req -> v2Search(s, req));
        r.add("POST", "v2/inventorydetail/{locationId}", req -> v2Insert(s, req));
        r.add("PUT", "v2/inventorydetail/{itemId}", req -> v2Update(s, req));
        r.add("DELETE", "v2/inventorydetail/delete/{itemId}/{locationId}", req -> v2Delete(s, req));
        r.add("POST", "v2/inventorydetaillot/insert", req -> v2LotOrSerial(s, req.obj(), 0, "Lots"));
        r.add("PUT", "v2/inventorydetaillot/update/{id}", req -> v2LotOrSerial(s, req.obj(), req.intVar("id"), "Lots"));
        r.add("DELETE", "v2/inventorydetaillot/delete/{id}", req -> v2RemoveLotOrSerial(s, req.intVar("id"), "Lots"));
        r.add("POST", "v2/inventorydetailserial/insert", req -> v2LotOrSerial(s, req.obj(), 0, "Serials"));
        r.add("PUT", "v2/inventorydetailserial/update/{id}", req -> v2LotOrSerial(s, req.obj(), req.intVar("id"), "Serials"));
        r.add("DELETE", "v2/inventorydetailserial/delete/{id}", req -> v2RemoveLotOrSerial(s, req.intVar("id"), "Serials"));

        r.add("GET", "inventory/{c}", req -> v1List(s, req.var("c"), null, null));
        r.add("GET", "inventory/{c}/{w}/{inv}", req -> v1List(s, req.var("c"), req.var("w"), req.var("inv")));
        r.add("POST", "inventory", req -> v1Create(s, req.obj()));
        r.add("GET", "inventoryitem/{c}/{inv}", req -> v1Items(s, req));
        r.add("POST", "inventorydetail/find", req -> v1Find(s, req.obj()));
        r.add("POST", "inventorydetail", req -> v1Save(s, req.obj()));
    }

    // ---- lookups ----

    private static JsonObject inventory(Store s, String company, String warehouse, String code) {
        for (JsonObject inv : s.rows("Inventories")) {
            if (s.sameCompany(company, str(inv, "CompanyCode")) && str(inv, "InventoryCode").equalsIgnoreCase(code)
                    && (warehouse == null || str(inv, "WarehouseCode").equalsIgnoreCase(warehouse))) return inv;
        }
        return null;
    }

    private static boolean isOpen(JsonObject inv) {
        return OPEN.equalsIgnoreCase(str(inv, "Status"));
    }

    /** A location of that warehouse named by its id. */
    private static JsonObject locationIn(Store s, String warehouse, int locationId) {
        JsonObject l = s.location(locationId);
        return l != null && str(l, "WarehouseCode").equalsIgnoreCase(warehouse) ? l : null;
    }

    /** The unit with the largest factor above 1, or null. */
    private static JsonObject boxUnit(JsonObject product) {
        JsonObject box = null;
        for (JsonObject u : objects(product == null ? null : product.getAsJsonArray("Units"))) {
            if (dbl(u, "Factor") > 1 && (box == null || dbl(u, "Factor") > dbl(box, "Factor"))) box = u;
        }
        return box;
    }

    private static String baseUnitName(JsonObject product) {
        JsonObject u = product == null ? null : baseUnit(product);
        return u != null ? str(u, "UnitName") : "UND";
    }

    private static JsonObject defaultLocation(Store s, String company, String warehouse, String reference) {
        for (JsonObject d : s.rows("DefaultLocations")) {
            if (s.sameCompany(company, str(d, "CompanyCode")) && str(d, "WarehouseCode").equalsIgnoreCase(warehouse)
                    && str(d, "Reference").equalsIgnoreCase(reference)) return d;
        }
        return null;
    }

    private static List<JsonObject> counts(JsonObject inv) {
        if (!inv.has("Counts")) inv.add("Counts", new JsonArray());
        return objects(inv.getAsJsonArray("Counts"));
    }

    /** Base quantity of the inventory's readings of that product (any when null) at that location (any when 0). */
    private static double counted(JsonObject inv, String reference, int locationId) {
        double total = 0;
        for (JsonObject c : counts(inv)) {
            if ((reference == null || str(c, "Reference").equalsIgnoreCase(reference))
                    && (locationId == 0 || num(c, "LocationId") == locationId)) total += dbl(c, "Quantity");
        }
        return total;
    }

    private static String unitCode(JsonObject count, JsonObject product) {
        return has(count, "UnitCode") ? str(count, "UnitCode") : baseUnitName(product);
    }

    private static double factor(JsonObject count) {
        return has(count, "Factor") && dbl(count, "Factor") > 0 ? dbl(count, "Factor") : 1;
    }

    private static double inputQuantity(JsonObject count) {
        return has(count, "InputQuantity") ? dbl(count, "InputQuantity") : dbl(count, "Quantity");
    }

    /** A new reading in the unit it was taken in; Quantity is its base quantity. */
    private static JsonObject reading(JsonObject inv, int locationId, String reference, int userId, String unitCode,
                                      double factor, double input) {
        int id = 0;
        for (JsonObject c : counts(inv)) id = Math.max(id, num(c, "CountId"));
        JsonObject c = new JsonObject();
        c.addProperty("CountId", id + 1);
        c.addProperty("LocationId", locationId);
        c.addProperty("Reference", reference);
        c.addProperty("UserId", userId);
        c.addProperty("UnitCode", unitCode);
        c.addProperty("Factor", factor);
        c.addProperty("InputQuantity", input);
        c.addProperty("Quantity", input * factor);
        c.addProperty("EventTime", V5TaskHandlers.now());
        inv.getAsJsonArray("Counts").add(c);
        return c;
    }

    private static void removeCounts(JsonObject inv, List<JsonObject> gone) {
        JsonArray all = inv.getAsJsonArray("Counts");
        for (JsonObject c : gone) all.remove(c);
    }

    // ---- V5 physical inventory ----

    /** Open inventories of that warehouse with their totals so far. */
    private static JsonObject openInventories(Store s, Router.Req req) {
        String company = req.var("c"), warehouse = req.var("w");
        JsonObject wh = s.warehouse(company, warehouse);
        if (wh == null) return error("Almacén no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject inv : s.rows("Inventories")) {
            if (!s.sameCompany(company, str(inv, "CompanyCode")) || !warehouse.equalsIgnoreCase(str(inv, "WarehouseCode")) || !isOpen(inv)) continue;
            JsonObject o = pick(inv, "InventoryCode", "Date", "WarehouseCode", "InventoryType", "Status", "Partial", "ByLocation",
                    "NoteOne", "NoteTwo", "CompanyCode", "AllowChangeDefaultLocation");
            o.addProperty("WarehouseName", str(wh, "Name"));
            Set<Integer> locations = new HashSet<>();
            Set<String> products = new HashSet<>();
            Set<Integer> operators = new HashSet<>();
            for (JsonObject c : counts(inv)) {
                locations.add(num(c, "LocationId"));
                products.add(str(c, "Reference").toUpperCase());
                operators.add(num(c, "UserId"));
            }
            o.addProperty("TotalCountedLocations", locations.size());
            o.addProperty("TotalProducts", products.size());
            o.addProperty("TotalUnits", counted(inv, null, 0));
            o.addProperty("TotalOperators", operators.size());
            out.add(o);
        }
        return list(out);
    }

    private static JsonObject locationView(Store s, JsonObject l) {
        JsonObject o = pick(l, "LocationId", "LocationCode", "Description", "WarehouseCode");
        o.addProperty("Aisle", str(l, "AisleCode"));
        o.addProperty("Rack", str(l, "ShelfCode"));
        o.addProperty("Level", str(l, "LevelCode"));
        o.addProperty("Position", str(l, "PositionCode"));
        JsonObject wh = s.warehouse(str(l, "CompanyCode"), str(l, "WarehouseCode"));
        o.addProperty("WarehouseName", str(wh, "Name"));
        o.addProperty("FormattedLocationDetail", str(l, "Description"));
        return o;
    }

    /** IsValid only for a location of that warehouse while the inventory is open. */
    private static JsonObject validateLocation(Store s, Router.Req req) {
        String company = req.var("c"), warehouse = req.var("w"), code = req.var("loc");
        JsonObject inv = inventory(s, company, warehouse, req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado en el almacén " + warehouse + ".");
        if (!isOpen(inv)) return error("El inventario " + req.var("inv") + " no está abierto.");
        JsonObject l = s.location(warehouse, code.trim());
        if (l == null) {
            JsonObject o = new JsonObject();
            o.addProperty("IsValid", false);
            o.addProperty("LocationCode", code);
            o.addProperty("Message", "La ubicación " + code + " no existe en el almacén " + warehouse + ".");
            return ok(o);
        }
        int locationId = num(l, "LocationId");
        Set<String> products = new HashSet<>();
        boolean mine = false;
        for (JsonObject c : counts(inv)) {
            if (num(c, "LocationId") != locationId) continue;
            products.add(str(c, "Reference").toUpperCase());
            mine |= num(c, "UserId") == req.intVar("userId");
        }
        JsonObject o = locationView(s, l);
        o.addProperty("AlreadyCountedInThisLocation", mine);
        o.addProperty("TotalProductsCounted", products.size());
        o.addProperty("IsValid", true);
        o.addProperty("Message", "");
        return ok(o);
    }

    /** The product a code names, the unit of the scanned code, what this location has counted and its default location. */
    private static JsonObject searchProduct(Store s, Router.Req req) {
        String company = req.var("c"), warehouse = req.var("w");
        JsonObject inv = inventory(s, company, warehouse, req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        int locationId = req.intVar("locationId");
        JsonObject l = locationIn(s, warehouse, locationId);
        if (l == null) return error("Ubicación no válida para el almacén " + warehouse + ".");
        String code = req.var("code").trim();
        JsonObject p = s.productByCode(code);
        if (p == null) return error("El producto " + code + " no existe.");
        JsonObject scanned = s.barcodeUnit(p, code), base = baseUnit(p);
        if (scanned == null) scanned = base;
        String reference = str(p, "Reference");
        JsonObject o = pick(p, "Reference", "ProductCode", "Name", "Brand", "ControlLot", "ControlSerial");
        o.addProperty("UnitName", baseUnitName(p));
        o.addProperty("UnitId", num(base, "UnitId"));
        o.addProperty("BaseUnitCode", baseUnitName(p));
        o.addProperty("AllowSecondaryUnits", boxUnit(p) != null);
        if (scanned != null) {
            o.addProperty("ScannedBarcodeUnitId", num(scanned, "UnitId"));
            o.addProperty("ScannedBarcodeUnitCode", str(scanned, "UnitName"));
            o.addProperty("ScannedBarcodeUnitName", str(scanned, "UnitName"));
            o.addProperty("ScannedBarcodeFactor", dbl(scanned, "Factor"));
        }
        o.addProperty("CurrentLocationCountedQty", counted(inv, reference, locationId));
        JsonObject d = defaultLocation(s, company, warehouse, reference);
        JsonObject dl = d != null ? s.location(num(d, "LocationId")) : null;
        if (dl != null) {
            o.addProperty("DefaultLocationId", num(dl, "LocationId"));
            o.addProperty("DefaultLocationCode", str(dl, "LocationCode"));
        }
        o.addProperty("IsCurrentLocationDefault", dl != null && num(dl, "LocationId") == locationId);
        o.addProperty("CurrentLocationRequiresForklift", bool(l, "RequiresForklift"));
        o.addProperty("AllowChangeDefaultLocation", bool(inv, "AllowChangeDefaultLocation"));
        return ok(o);
    }

    /**
     * Adds a reading (SumToQuantity) or replaces that operator's readings of the product at the
     * location with one (a zero only in a partial inventory). Answers the location's total.
     */
    private static JsonObject saveCount(Store s, JsonObject b) {
        String company = str(b, "CompanyCode"), warehouse = str(b, "WarehouseCode");
        JsonObject inv = inventory(s, company, warehouse, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + str(b, "InventoryCode") + " no está abierto.");
        int locationId = num(b, "LocationId");
        JsonObject l = locationIn(s, warehouse, locationId);
        if (l == null) return error("Ubicación no válida para el almacén " + warehouse + ".");
        JsonObject p = s.product(str(b, "ProductReference"));
        if (p == null) return error("El producto " + str(b, "ProductReference") + " no existe.");
        double qty = has(b, "UnitQuantity") ? dbl(b, "UnitQuantity") : dbl(b, "Quantity");
        boolean sum = bool(b, "SumToQuantity");
        if (qty < 0) return error("La cantidad no puede ser negativa.");
        if (sum && qty == 0) return error("Para sumar debe indicar una cantidad mayor a cero.");
        if (!sum && qty == 0 && num(inv, "Partial") != 1) return error("Solo un inventario parcial admite un conteo en cero.");
        String reference = str(p, "Reference");
        int userId = num(b, "UserId");
        if (!sum) {
            List<JsonObject> old = new ArrayList<>();
            for (JsonObject c : counts(inv)) {
                if (num(c, "LocationId") == locationId && num(c, "UserId") == userId && str(c, "Reference").equalsIgnoreCase(reference)) old.add(c);
            }
            removeCounts(inv, old);
        }
        double factor = dbl(b, "UnitFactor") > 0 ? dbl(b, "UnitFactor") : 1;
        String unit = str(b, "UnitCode").isEmpty() ? baseUnitName(p) : str(b, "UnitCode");
        JsonObject c = reading(inv, locationId, reference, userId, unit, factor, qty);
        if (num(b, "ScannedUnitId") > 0) c.addProperty("ScannedUnitId", num(b, "ScannedUnitId"));
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        o.addProperty("Message", "Conteo guardado.");
        o.addProperty("ProductReference", reference);
        o.addProperty("LocationId", locationId);
        o.addProperty("LocationCode", str(l, "LocationCode"));
        o.addProperty("TotalLocationQuantity", counted(inv, reference, locationId));
        o.addProperty("TotalInventoryQuantity", counted(inv, reference, 0));
        return ok(o);
    }

    /** Makes the location the product's default in that warehouse; changing another default needs the inventory to allow it. */
    private static JsonObject assignDefaultLocation(Store s, JsonObject b) {
        String company = str(b, "CompanyCode"), warehouse = str(b, "WarehouseCode");
        JsonObject inv = inventory(s, company, warehouse, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        JsonObject l = locationIn(s, warehouse, num(b, "LocationId"));
        if (l == null) return error("Ubicación no válida para el almacén " + warehouse + ".");
        JsonObject p = s.product(str(b, "ProductReference"));
        if (p == null) return error("El producto " + str(b, "ProductReference") + " no existe.");
        JsonObject d = defaultLocation(s, company, warehouse, str(p, "Reference"));
        if (d != null && num(d, "LocationId") != num(l, "LocationId") && !bool(inv, "AllowChangeDefaultLocation")) {
            return error("El inventario " + str(inv, "InventoryCode") + " no permite cambiar la ubicación por defecto.");
        }
        if (d == null) {
            d = new JsonObject();
            d.addProperty("CompanyCode", str(inv, "CompanyCode"));
            d.addProperty("WarehouseCode", str(inv, "WarehouseCode"));
            d.addProperty("Reference", str(p, "Reference"));
            s.table("DefaultLocations").add(d);
        }
        d.addProperty("LocationId", num(l, "LocationId"));
        d.addProperty("UserId", num(b, "UserId"));
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        o.addProperty("Message", "Ubicación por defecto asignada.");
        o.addProperty("LocationId", num(l, "LocationId"));
        o.addProperty("LocationCode", str(l, "LocationCode"));
        o.addProperty("ProductReference", str(p, "Reference"));
        return ok(o);
    }

    /** The location's counts per product, each broken down per operator and unit. */
    private static JsonObject inspectLocation(Store s, Router.Req req) {
        String company = req.var("c"), warehouse = req.var("w"), code = req.var("loc");
        JsonObject inv = inventory(s, company, warehouse, req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        JsonObject l = s.location(warehouse, code.trim());
        if (l == null) {
            JsonObject o = new JsonObject();
            o.addProperty("IsValid", false);
            o.addProperty("Message", "La ubicación " + code + " no existe en el almacén " + warehouse + ".");
            return ok(o);
        }
        int locationId = num(l, "LocationId");
        Map<String, List<JsonObject>> byProduct = new LinkedHashMap<>();
        for (JsonObject c : counts(inv)) {
            if (num(c, "LocationId") == locationId) byProduct.computeIfAbsent(str(c, "Reference").toUpperCase(), k -> new ArrayList<>()).add(c);
        }
        JsonObject o = locationView(s, l);
        JsonArray items = new JsonArray();
        double totalUnits = 0, totalRemaining = 0;
        int totalBoxes = 0;
        for (List<JsonObject> readings : byProduct.values()) {
            JsonObject p = s.product(str(readings.get(0), "Reference"));
            JsonObject box = boxUnit(p);
            double qty = 0;
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject c : readings) {
                qty += dbl(c, "Quantity");
                String key = num(c, "UserId") + "|" + unitCode(c, p).toUpperCase() + "|" + factor(c);
                JsonObject g = groups.get(key);
                if (g == null) {
                    JsonObject user = s.user(num(c, "UserId"));
                    g = new JsonObject();
                    g.addProperty("BitacoraId", 0);
                    g.addProperty("UnitCode", unitCode(c, p));
                    g.addProperty("InputQuantity", 0);
                    g.addProperty("Factor", factor(c));
                    g.addProperty("BaseQuantity", 0);
                    g.addProperty("OperatorName", str(user, "Name"));
                    g.addProperty("OperatorLogin", str(user, "Nickname"));
                    g.addProperty("UserId", num(c, "UserId"));
                    groups.put(key, g);
                }
                g.addProperty("BitacoraId", Math.max(num(g, "BitacoraId"), num(c, "CountId")));
                g.addProperty("InputQuantity", dbl(g, "InputQuantity") + inputQuantity(c));
                g.addProperty("BaseQuantity", dbl(g, "BaseQuantity") + dbl(c, "Quantity"));
                if (str(c, "EventTime").compareTo(str(g, "EventTime")) > 0) g.addProperty("EventTime", str(c, "EventTime"));
            }
            double boxFactor = box != null ? dbl(box, "Factor") : 1;
            int fullBoxes = (int) Math.floor(qty / boxFactor);
            JsonObject item = new JsonObject();
            item.addProperty("ProductReference", str(p, "Reference"));
            item.addProperty("ProductName", str(p, "Name"));
            item.addProperty("BaseUnitCode", baseUnitName(p));
            item.addProperty("CountedQuantity", qty);
            item.addProperty("BoxFactor", boxFactor);
            item.addProperty("BoxUnitName", box != null ? str(box, "UnitName") : baseUnitName(p));
            item.addProperty("FullBoxes", fullBoxes);
            item.addProperty("RemainingUnits", qty - fullBoxes * boxFactor);
            JsonArray breakdowns = new JsonArray();
            groups.values().forEach(breakdowns::add);
            item.add("Breakdowns", breakdowns);
            items.add(item);
            totalUnits += qty;
            totalBoxes += fullBoxes;
            totalRemaining += qty - fullBoxes * boxFactor;
        }
        o.addProperty("TotalUnits", totalUnits);
        o.addProperty("TotalRemainingUnits", totalRemaining);
        o.addProperty("TotalProducts", items.size());
        o.addProperty("TotalBoxes", totalBoxes);
        o.add("Items", items);
        o.addProperty("IsValid", true);
        o.addProperty("Message", "");
        return ok(o);
    }

    /** Readings of one operator's product at a location in one unit and factor: replaced by one reading (edit) or removed (delete). */
    private static JsonObject editGroup(Store s, JsonObject b, boolean delete) {
        String company = str(b, "CompanyCode"), warehouse = str(b, "WarehouseCode");
        JsonObject inv = inventory(s, company, warehouse, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + str(b, "InventoryCode") + " no está abierto.");
        double newQty = dbl(b, "NewInputQuantity");
        if (!delete && newQty <= 0) return error("La nueva cantidad debe ser mayor a cero.");
        JsonObject p = s.product(str(b, "ProductReference"));
        if (p == null) return error("El producto " + str(b, "ProductReference") + " no existe.");
        double factor = dbl(b, "Factor") > 0 ? dbl(b, "Factor") : 1;
        List<JsonObject> group = new ArrayList<>();
        for (JsonObject c : counts(inv)) {
            if (num(c, "LocationId") == num(b, "LocationId") && num(c, "UserId") == num(b, "UserId")
                    && str(c, "Reference").equalsIgnoreCase(str(b, "ProductReference"))
                    && unitCode(c, p).equalsIgnoreCase(str(b, "UnitCode")) && factor(c) == factor) group.add(c);
        }
        if (group.isEmpty()) return error("No hay lecturas de ese operador para el producto en la ubicación.");
        removeCounts(inv, group);
        if (!delete) reading(inv, num(b, "LocationId"), str(p, "Reference"), num(b, "UserId"), str(b, "UnitCode"), factor, newQty);
        return ok();
    }

    /** Removes every reading of one operator's product at a location. */
    private static JsonObject deleteCountItem(Store s, Router.Req req) {
        JsonObject inv = inventory(s, req.var("c"), req.var("w"), req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + req.var("inv") + " no está abierto.");
        List<JsonObject> gone = new ArrayList<>();
        for (JsonObject c : counts(inv)) {
            if (num(c, "LocationId") == req.intVar("loc") && num(c, "UserId") == req.intVar("userId")
                    && str(c, "Reference").equalsIgnoreCase(req.var("ref"))) gone.add(c);
        }
        if (gone.isEmpty()) return error("No hay conteo de ese operador para el producto en la ubicación.");
        removeCounts(inv, gone);
        return ok();
    }

    // ---- v2 counting: "Details" of an inventory, one line a product (ItemId) with its quantity
    // per location ("Locations", location 0 when the warehouse has none) and per area, its lots
    // and its serials ----

    private static List<JsonObject> details(JsonObject inv) {
        if (!inv.has("Details")) inv.add("Details", new JsonArray());
        return objects(inv.getAsJsonArray("Details"));
    }

    private static List<JsonObject> part(JsonObject line, String key) {
        if (!line.has(key)) line.add(key, new JsonArray());
        return objects(line.getAsJsonArray(key));
    }

    /** One more than the highest id of that field in the given part of any inventory line. */
    private static int nextLineId(Store s, String key, String field) {
        int max = 0;
        for (JsonObject inv : s.rows("Inventories")) {
            for (JsonObject line : details(inv)) {
                if (key == null) max = Math.max(max, num(line, field));
                else for (JsonObject o : part(line, key)) max = Math.max(max, num(o, field));
            }
        }
        return max + 1;
    }

    private static JsonObject line(JsonObject inv, String reference) {
        for (JsonObject line : details(inv)) {
            if (str(line, "Reference").equalsIgnoreCase(reference)) return line;
        }
        return null;
    }

    /** The inventory and line holding that id in the given part (null key: the line's ItemId). */
    private static JsonObject[] owner(Store s, String key, String field, int id) {
        for (JsonObject inv : s.rows("Inventories")) {
            for (JsonObject line : details(inv)) {
                if (key == null && num(line, field) == id) return new JsonObject[] {inv, line, line};
                if (key != null) for (JsonObject o : part(line, key)) if (num(o, field) == id) return new JsonObject[] {inv, line, o};
            }
        }
        return null;
    }

    private static double lineTotal(JsonObject line) {
        double total = 0;
        for (JsonObject l : part(line, "Locations")) total += dbl(l, "Quantity");
        return total;
    }

    /** Sets the line's quantity at a location; the difference is counted for the area. */
    private static void setQuantity(Store s, JsonObject line, int locationId, double quantity, int areaId, int userId) {
        JsonObject at = null;
        for (JsonObject l : part(line, "Locations")) if (num(l, "LocationId") == locationId) at = l;
        if (at == null) {
            at = new JsonObject();
            at.addProperty("DetailLocationId", nextLineId(s, "Locations", "DetailLocationId"));
            at.addProperty("LocationId", locationId);
            line.getAsJsonArray("Locations").add(at);
        }
        double delta = quantity - dbl(at, "Quantity");
        at.addProperty("Quantity", quantity);
        JsonObject area = null;
        for (JsonObject a : part(line, "Areas")) if (num(a, "AreaId") == areaId && num(a, "UserId") == userId) area = a;
        if (area == null) {
            area = new JsonObject();
            area.addProperty("DetailAreaId", nextLineId(s, "Areas", "DetailAreaId"));
            area.addProperty("AreaId", areaId);
            area.addProperty("UserId", userId);
            line.getAsJsonArray("Areas").add(area);
        }
        area.addProperty("Quantity", dbl(area, "Quantity") + delta);
        line.addProperty("AreaId", areaId);
        line.addProperty("UserId", userId);
    }

    private static JsonObject v2Header(Store s, JsonObject inv) {
        JsonObject o = pick(inv, "CompanyCode", "InventoryCode", "WarehouseCode", "Date", "InventoryType", "Partial", "NoteOne", "NoteTwo", "ByLocation");
        o.addProperty("WarehouseName", str(s.warehouse(str(inv, "CompanyCode"), str(inv, "WarehouseCode")), "Name"));
        return o;
    }

    /** The line as V2InventoryDetail, with the product's data, units, stock and its parts. */
    private static JsonObject lineView(Store s, JsonObject inv, JsonObject line, JsonObject product) {
        String company = str(inv, "CompanyCode"), code = str(inv, "InventoryCode"), reference = str(product, "Reference");
        JsonObject o = pick(product, "Reference", "ProductCode", "Name", "Brand", "ControlLot", "ControlSerial");
        o.addProperty("CompanyCode", company);
        o.addProperty("InventoryCode", code);
        JsonObject base = baseUnit(product), box = boxUnit(product);
        o.addProperty("UnitId", num(base, "UnitId"));
        o.addProperty("UnitName", baseUnitName(product));
        o.addProperty("Package", box != null ? dbl(box, "Factor") : 1);
        double stock = 0;
        for (JsonObject st : s.rows("Stock")) {
            if (str(st, "WarehouseCode").equalsIgnoreCase(str(inv, "WarehouseCode")) && str(st, "Reference").equalsIgnoreCase(reference)) stock += dbl(st, "Quantity");
        }
        o.addProperty("Existence", stock);
        JsonArray units = new JsonArray();
        for (JsonObject u : objects(product.getAsJsonArray("Units"))) {
            JsonObject unit = pick(u, "UnitId", "UnitName", "Factor");
            unit.addProperty("CompanyCode", company);
            unit.addProperty("Reference", reference);
            units.add(unit);
        }
        o.add("Units", units);
        JsonArray locations = new JsonArray(), lots = new JsonArray(), serials = new JsonArray(), areas = new JsonArray();
        double total = 0;
        if (line != null) {
            o.addProperty("ItemId", num(line, "ItemId"));
            o.addProperty("AreaId", num(line, "AreaId"));
            o.addProperty("UserId", num(line, "UserId"));
            total = lineTotal(line);
            for (JsonObject l : part(line, "Locations")) {
                JsonObject v = pick(l, "DetailLocationId", "LocationId", "Quantity");
                v.addProperty("CompanyCode", company);
                v.addProperty("InventoryCode", code);
                v.addProperty("Reference", reference);
                v.addProperty("ItemId", num(line, "ItemId"));
                v.addProperty("UnitQuantity", dbl(l, "Quantity"));
                v.addProperty("Package", box != null ? dbl(box, "Factor") : 1);
                locations.add(v);
            }
            for (JsonObject a : part(line, "Areas")) {
                JsonObject v = pick(a, "DetailAreaId", "AreaId", "UserId", "Quantity");
                v.addProperty("CompanyCode", company);
                v.addProperty("InventoryCode", code);
                v.addProperty("Reference", reference);
                v.addProperty("ItemId", num(line, "ItemId"));
                v.addProperty("UnitQuantity", dbl(a, "Quantity"));
                areas.add(v);
            }
            for (JsonObject l : part(line, "Lots")) lots.add(lotOrSerialView(inv, line, l));
            for (JsonObject l : part(line, "Serials")) serials.add(lotOrSerialView(inv, line, l));
        }
        o.addProperty("TotalQuantity", total);
        o.addProperty("UnitQuantity", total);
        o.add("InventoryDetailLocations", locations);
        o.add("InventoryDetailLots", lots);
        o.add("InventoryDetailSerials", serials);
        o.add("InventoryDetailAreas", areas);
        return o;
    }

    private static JsonObject lotOrSerialView(JsonObject inv, JsonObject line, JsonObject part) {
        JsonObject v = part.deepCopy();
        v.addProperty("CompanyCode", str(inv, "CompanyCode"));
        v.addProperty("InventoryCode", str(inv, "InventoryCode"));
        v.addProperty("Reference", str(line, "Reference"));
        return v;
    }

    /** Open inventories of the warehouse by date (newest first), in pages, or between two dates, or matching a text. */
    private static JsonObject v2List(Store s, Router.Req req, String from, String to, String criteria) {
        String company = req.var("c"), warehouse = req.var("w");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject inv : s.rows("Inventories")) {
            if (!s.sameCompany(company, str(inv, "CompanyCode")) || !warehouse.equalsIgnoreCase(str(inv, "WarehouseCode")) || !isOpen(inv)) continue;
            String date = str(inv, "Date");
            if (from != null && (date.compareTo(from) < 0 || date.substring(0, Math.min(10, date.length())).compareTo(to) > 0)) continue;
            if (criteria != null && !(str(inv, "InventoryCode") + " " + str(inv, "NoteOne") + " " + str(inv, "NoteTwo")).toUpperCase().contains(criteria.toUpperCase())) continue;
            found.add(inv);
        }
        found.sort((a, b) -> str(b, "Date").compareTo(str(a, "Date")));
        int offset = req.vars.containsKey("offset") ? req.intVar("offset") : 0;
        int limit = req.vars.containsKey("limit") ? req.intVar("limit") : found.size();
        JsonArray out = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) out.add(v2Header(s, found.get(i)));
        return list(out);
    }

    /** The header with every counted line and the warehouse's locations. */
    private static JsonObject v2Inventory(Store s, Router.Req req) {
        JsonObject inv = inventory(s, req.var("c"), req.var("w"), req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        JsonObject o = v2Header(s, inv);
        JsonArray lines = new JsonArray();
        for (JsonObject line : details(inv)) lines.add(lineView(s, inv, line, s.product(str(line, "Reference"))));
        o.add("InventoryDetails", lines);
        return ok(o);
    }

    /** A location of the inventory's warehouse; LocationId 0 when it has none of that code. */
    private static JsonObject v2Location(Store s, Router.Req req) {
        String company = req.var("c"), warehouse = req.var("w");
        JsonObject inv = inventory(s, company, warehouse, req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        JsonObject l = s.location(warehouse, req.var("loc").trim());
        JsonObject o = new JsonObject();
        o.addProperty("LocationId", 0);
        if (l == null) return ok(o);
        o = pick(l, "LocationId", "LocationCode", "Description", "WarehouseCode", "Receptionist");
        o.addProperty("CompanyCode", str(inv, "CompanyCode"));
        o.addProperty("InventoryCode", str(inv, "InventoryCode"));
        o.addProperty("UserId", req.intVar("userId"));
        o.addProperty("DefaultLocation", false);
        int products = 0;
        for (JsonObject line : details(inv)) {
            for (JsonObject at : part(line, "Locations")) if (num(at, "LocationId") == num(l, "LocationId")) products++;
        }
        o.addProperty("ProductsQuantity", products);
        return ok(o);
    }

    private static boolean quantityOnClick(Store s) {
        return bool(s.db.getAsJsonObject("Setting"), "SetQuantityOnClick");
    }

    /**
     * The product a code names, as a line of the inventory (ItemId 0 when not counted yet); a
     * Reference of "" when no product has that code. Without manual quantities (Setting
     * SetQuantityOnClick off) each scan of a product without lots or serials adds 1 at the location.
     */
    private static JsonObject v2Search(Store s, Router.Req req) {
        JsonObject b = req.obj();
        JsonObject inv = inventory(s, str(b, "CompanyCode"), req.var("w"), str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + str(b, "InventoryCode") + " no está abierto.");
        JsonObject p = s.productByCode(str(b, "Reference").trim());
        if (p == null) {
            JsonObject none = new JsonObject();
            none.addProperty("Reference", "");
            return ok(none);
        }
        JsonObject line = line(inv, str(p, "Reference"));
        if (!quantityOnClick(s) && !bool(p, "ControlLot") && !bool(p, "ControlSerial")) {
            if (line == null) line = newLine(s, inv, p);
            int locationId = req.intVar("locationId");
            double at = 0;
            for (JsonObject l : part(line, "Locations")) if (num(l, "LocationId") == locationId) at = dbl(l, "Quantity");
            setQuantity(s, line, locationId, at + 1, num(b, "AreaId"), req.intVar("userId"));
        }
        return ok(lineView(s, inv, line, p));
    }

    private static JsonObject newLine(Store s, JsonObject inv, JsonObject product) {
        JsonObject line = new JsonObject();
        line.addProperty("ItemId", nextLineId(s, null, "ItemId"));
        line.addProperty("Reference", str(product, "Reference"));
        inv.getAsJsonArray("Details").add(line);
        return line;
    }

    /** A zero is a count only in a partial inventory; a negative never. */
    private static String refusal(JsonObject inv, double quantity) {
        if (quantity < 0) return "P0001: la cantidad no puede ser negativa.";
        if (quantity == 0 && num(inv, "Partial") != 1) return "P0001: solo un inventario parcial admite cantidad cero.";
        return null;
    }

    /** Counts a product not yet in the inventory at the location. */
    private static JsonObject v2Insert(Store s, Router.Req req) {
        JsonObject b = req.obj();
        JsonObject inv = inventory(s, str(b, "CompanyCode"), null, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + str(b, "InventoryCode") + " no está abierto.");
        JsonObject p = s.product(str(b, "Reference"));
        if (p == null) return error("El producto " + str(b, "Reference") + " no existe.");
        int locationId = req.intVar("locationId");
        if (locationId > 0 && locationIn(s, str(inv, "WarehouseCode"), locationId) == null) return error("Ubicación no válida para el inventario.");
        double quantity = dbl(b, "TotalQuantity");
        String refused = refusal(inv, quantity);
        if (refused != null) return error(refused);
        JsonObject line = line(inv, str(p, "Reference"));
        if (line == null) line = newLine(s, inv, p);
        setQuantity(s, line, locationId, quantity, num(b, "AreaId"), num(b, "UserId"));
        return ok(lineView(s, inv, line, p));
    }

    /**
     * The line's new quantities: per location as the app lists them in InventoryDetailLocations,
     * or TotalQuantity when it lists none (an inventory without locations).
     */
    private static JsonObject v2Update(Store s, Router.Req req) {
        JsonObject b = req.obj();
        JsonObject[] at = owner(s, null, "ItemId", req.intVar("itemId"));
        if (at == null) return error("Línea de inventario " + req.var("itemId") + " no encontrada.");
        JsonObject inv = at[0], line = at[1];
        if (!isOpen(inv)) return error("El inventario " + str(inv, "InventoryCode") + " no está abierto.");
        List<JsonObject> locations = objects(b.has("InventoryDetailLocations") && b.get("InventoryDetailLocations").isJsonArray()
                ? b.getAsJsonArray("InventoryDetailLocations") : null);
        if (locations.isEmpty()) {
            JsonObject whole = new JsonObject();
            whole.addProperty("LocationId", 0);
            whole.addProperty("Quantity", dbl(b, "TotalQuantity"));
            locations.add(whole);
        }
        for (JsonObject l : locations) {
            String refused = refusal(inv, dbl(l, "Quantity"));
            if (refused != null) return error(refused);
        }
        for (JsonObject l : locations) setQuantity(s, line, num(l, "LocationId"), dbl(l, "Quantity"), num(b, "AreaId"), num(b, "UserId"));
        JsonObject r = ok();
        r.addProperty("AffectedRows", locations.size());
        return r;
    }

    /** Removes the line's count at a location (with its lots and serials there), or the whole line for location 0 or its last location. */
    private static JsonObject v2Delete(Store s, Router.Req req) {
        JsonObject[] at = owner(s, null, "ItemId", req.intVar("itemId"));
        if (at == null) return error("Línea de inventario " + req.var("itemId") + " no encontrada.");
        JsonObject inv = at[0], line = at[1];
        if (!isOpen(inv)) return error("El inventario " + str(inv, "InventoryCode") + " no está abierto.");
        int locationId = req.intVar("locationId");
        int affected = 0;
        for (String key : new String[] {"Locations", "Lots", "Serials"}) {
            List<JsonObject> rows = part(line, key);
            JsonArray all = line.getAsJsonArray(key);
            for (JsonObject o : rows) {
                if (locationId == 0 || num(o, "LocationId") == locationId) {
                    all.remove(o);
                    affected++;
                }
            }
        }
        if (locationId == 0 || part(line, "Locations").isEmpty()) {
            inv.getAsJsonArray("Details").remove(line);
            affected++;
        }
        JsonObject r = ok();
        r.addProperty("AffectedRows", affected);
        return r;
    }

    /**
     * Inserts (id 0) or updates a lot or serial of the product's line. A lot is the same lot twice
     * when name, expiry and location match; a serial may be counted once in the inventory. A lot
     * known to the catalog (Lots) keeps its LotId.
     */
    private static JsonObject v2LotOrSerial(Store s, JsonObject b, int id, String key) {
        boolean lots = key.equals("Lots");
        String idField = lots ? "DetailLotId" : "DetailSerialId";
        JsonObject inv, line, row = null;
        if (id > 0) {
            JsonObject[] at = owner(s, key, idField, id);
            if (at == null) return error((lots ? "Lote " : "Serial ") + id + " no encontrado.");
            inv = at[0];
            line = at[1];
            row = at[2];
        } else {
            inv = inventory(s, str(b, "CompanyCode"), null, str(b, "InventoryCode"));
            if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
            JsonObject p = s.product(str(b, "Reference"));
            if (p == null) return error("El producto " + str(b, "Reference") + " no existe.");
            line = line(inv, str(p, "Reference"));
            if (line == null) line = newLine(s, inv, p);
        }
        if (!isOpen(inv)) return error("El inventario " + str(inv, "InventoryCode") + " no está abierto.");
        if (lots && dbl(b, "Quantity") <= 0) return error("La cantidad del lote debe ser mayor a cero.");
        String name = str(b, lots ? "Lot" : "SerialNumber").trim().toUpperCase();
        if (name.isEmpty()) return error(lots ? "Indique el lote." : "Indique el serial.");
        for (JsonObject l : details(inv)) {
            for (JsonObject o : part(l, key)) {
                boolean same = lots ? l == line && str(o, "Lot").equalsIgnoreCase(name) && str(o, "ExpirationDate").equals(str(b, "ExpirationDate"))
                        && num(o, "LocationId") == num(b, "LocationId") : str(o, "SerialNumber").equalsIgnoreCase(name);
                if (same && o != row) return error((lots ? "El lote " : "El serial ") + name + " ya existe en el inventario.");
            }
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty(idField, nextLineId(s, key, idField));
            line.getAsJsonArray(key).add(row);
        }
        row.addProperty("LocationId", num(b, "LocationId"));
        if (lots) {
            JsonObject known = null;
            for (JsonObject lot : s.rows("Lots")) {
                if (str(lot, "Reference").equalsIgnoreCase(str(line, "Reference")) && str(lot, "Lot").equalsIgnoreCase(name)) known = lot;
            }
            row.addProperty("LotId", num(known, "LotId"));
            row.addProperty("Lot", name);
            row.addProperty("ExpirationDate", str(b, "ExpirationDate"));
            row.addProperty("Quantity", dbl(b, "Quantity"));
        } else {
            row.addProperty("SerialNumber", name);
        }
        if (id == 0) return ok(lotOrSerialView(inv, line, row));
        JsonObject r = ok();
        r.addProperty("AffectedRows", 1);
        return r;
    }

    private static JsonObject v2RemoveLotOrSerial(Store s, int id, String key) {
        JsonObject[] at = owner(s, key, key.equals("Lots") ? "DetailLotId" : "DetailSerialId", id);
        if (at == null) return error("Registro " + id + " no encontrado.");
        if (!isOpen(at[0])) return error("El inventario " + str(at[0], "InventoryCode") + " no está abierto.");
        at[1].getAsJsonArray(key).remove(at[2]);
        JsonObject r = ok();
        r.addProperty("AffectedRows", 1);
        return r;
    }

    // ---- v1 inventory screens: headers, and counts kept in the same lines as the v2 counting ----

    private static JsonObject v1Header(Store s, JsonObject inv) {
        JsonObject o = pick(inv, "CompanyCode", "InventoryCode", "WarehouseCode", "NoteOne", "NoteTwo", "InventoryType", "Status", "Partial");
        o.addProperty("InventoryDate", str(inv, "Date"));
        o.addProperty("InventoryDateTime", str(inv, "Date"));
        o.addProperty("WarehouseName", str(s.warehouse(str(inv, "CompanyCode"), str(inv, "WarehouseCode")), "Name"));
        o.addProperty("ByLocation", bool(inv, "ByLocation") ? 1 : 0);
        return o;
    }

    /** The company's inventories, or the one with that warehouse and code. */
    private static JsonObject v1List(Store s, String company, String warehouse, String code) {
        JsonArray out = new JsonArray();
        for (JsonObject inv : s.rows("Inventories")) {
            if (!s.sameCompany(company, str(inv, "CompanyCode"))) continue;
            if (code != null && (!str(inv, "WarehouseCode").equalsIgnoreCase(warehouse) || !str(inv, "InventoryCode").equalsIgnoreCase(code))) continue;
            out.add(v1Header(s, inv));
        }
        return list(out);
    }

    /** A new open inventory of a warehouse of the company; its code follows the highest INV number. */
    private static JsonObject v1Create(Store s, JsonObject b) {
        JsonObject c = s.company(str(b, "CompanyCode"));
        if (c == null) return error("Compañía " + str(b, "CompanyCode") + " no encontrada.");
        if (s.warehouse(str(b, "CompanyCode"), str(b, "WarehouseCode")) == null) return error("Almacén " + str(b, "WarehouseCode") + " no encontrado.");
        if (str(b, "InventoryDate").isEmpty()) return error("Indique la fecha del inventario.");
        int last = 0;
        for (JsonObject inv : s.rows("Inventories")) {
            String code = str(inv, "InventoryCode");
            if (code.matches("INV-\\d+")) last = Math.max(last, Integer.parseInt(code.substring(4)));
        }
        JsonObject inv = new JsonObject();
        inv.addProperty("InventoryCode", String.format("INV-%03d", last + 1));
        inv.addProperty("CompanyCode", str(c, "CompanyCode"));
        inv.addProperty("WarehouseCode", str(b, "WarehouseCode"));
        inv.addProperty("Date", str(b, "InventoryDate"));
        inv.addProperty("InventoryType", str(b, "InventoryType"));
        inv.addProperty("Status", OPEN);
        inv.addProperty("ByLocation", num(b, "ByLocation") == 1);
        inv.addProperty("Partial", num(b, "Partial"));
        inv.addProperty("NoteOne", str(b, "NoteOne"));
        inv.addProperty("NoteTwo", str(b, "NoteTwo"));
        inv.add("Counts", new JsonArray());
        inv.add("Details", new JsonArray());
        s.table("Inventories").add(inv);
        return ok(v1Header(s, inv));
    }

    /** One item a counted product and location, with the location's code as its name. */
    private static JsonObject v1Items(Store s, Router.Req req) {
        JsonObject inv = inventory(s, req.var("c"), null, req.var("inv"));
        if (inv == null) return error("Inventario " + req.var("inv") + " no encontrado.");
        JsonArray out = new JsonArray();
        for (JsonObject line : details(inv)) {
            JsonObject p = s.product(str(line, "Reference"));
            for (JsonObject at : part(line, "Locations")) {
                JsonObject o = pick(p, "Reference", "Name", "Brand", "ProductCode");
                o.addProperty("CompanyCode", str(inv, "CompanyCode"));
                o.addProperty("InventoryCode", str(inv, "InventoryCode"));
                o.addProperty("TotalQuantity", dbl(at, "Quantity"));
                o.addProperty("Cost", dbl(line, "Cost"));
                o.addProperty("LocationId", num(at, "LocationId"));
                o.addProperty("LocationName", str(s.location(num(at, "LocationId")), "LocationCode"));
                out.add(o);
            }
        }
        return list(out);
    }

    /**
     * The product with what is counted at the location, its units, the lots of the product (stock
     * in the warehouse and quantity counted here) and its serials (counted ones carry the code).
     */
    private static JsonObject v1Find(Store s, JsonObject b) {
        JsonObject inv = inventory(s, str(b, "CompanyCode"), null, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        JsonObject p = s.productByCode(str(b, "Reference").trim());
        if (p == null) return error("El producto " + str(b, "Reference") + " no existe.");
        String company = str(inv, "CompanyCode"), code = str(inv, "InventoryCode"), warehouse = str(inv, "WarehouseCode"), reference = str(p, "Reference");
        int locationId = num(b, "LocationId");
        JsonObject line = line(inv, reference);
        JsonObject view = lineView(s, inv, line, p);
        double here = 0;
        for (JsonObject at : line == null ? new ArrayList<JsonObject>() : part(line, "Locations")) if (num(at, "LocationId") == locationId) here = dbl(at, "Quantity");
        JsonObject o = pick(view, "CompanyCode", "InventoryCode", "Reference", "ProductCode", "Name", "Brand", "UnitId", "UnitName", "Package", "Existence");
        o.addProperty("WarehouseCode", warehouse);
        o.addProperty("LocationId", locationId);
        o.addProperty("Cost", dbl(line, "Cost"));
        o.addProperty("TotalQuantity", here);
        o.addProperty("UnitQuantity", here);
        o.addProperty("BoxQuantity", 0);
        o.addProperty("ClassificationCode", str(p, "ClassificationCode"));
        o.addProperty("SubclassificationCode", str(p, "SubclassificationCode"));
        o.addProperty("LotControlled", bool(p, "ControlLot") ? 1 : 0);
        o.addProperty("SerialControlled", bool(p, "ControlSerial") ? 1 : 0);
        JsonArray units = view.getAsJsonArray("Units");
        for (JsonObject u : objects(units)) {
            u.addProperty("SumSubtraction", "x");
            u.addProperty("Fractionated", 0);
        }
        o.add("Units", units);
        JsonArray lots = new JsonArray();
        List<JsonObject> counted = line == null ? new ArrayList<>() : part(line, "Lots");
        Set<String> listed = new HashSet<>();
        for (JsonObject lot : s.rows("Lots")) {
            if (!str(lot, "Reference").equalsIgnoreCase(reference)) continue;
            JsonObject mine = null;
            for (JsonObject c : counted) if (num(c, "LocationId") == locationId && str(c, "Lot").equalsIgnoreCase(str(lot, "Lot"))) mine = c;
            double stock = 0;
            for (JsonObject st : s.rows("Stock")) {
                if (str(st, "WarehouseCode").equalsIgnoreCase(warehouse) && str(st, "Reference").equalsIgnoreCase(reference) && str(st, "Lot").equalsIgnoreCase(str(lot, "Lot"))) stock += dbl(st, "Quantity");
            }
            lots.add(v1Lot(company, code, warehouse, reference, locationId, num(lot, "LotId"), str(lot, "Lot"), str(lot, "ExpirationDate"), stock, mine));
            listed.add(str(lot, "Lot").toUpperCase());
        }
        for (JsonObject c : counted) {
            if (num(c, "LocationId") == locationId && listed.add(str(c, "Lot").toUpperCase())) {
                lots.add(v1Lot(company, code, warehouse, reference, locationId, num(c, "LotId"), str(c, "Lot"), str(c, "ExpirationDate"), 0, c));
            }
        }
        o.add("InventoryLots", lots);
        JsonArray serials = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonObject c : line == null ? new ArrayList<JsonObject>() : part(line, "Serials")) {
            if (num(c, "LocationId") != locationId || !seen.add(str(c, "SerialNumber").toUpperCase())) continue;
            serials.add(v1Serial(company, code, warehouse, reference, locationId, num(c, "DetailSerialId"), str(c, "SerialNumber")));
        }
        for (JsonObject sn : s.rows("Serials")) {
            if (str(sn, "Reference").equalsIgnoreCase(reference) && str(sn, "WarehouseCode").equalsIgnoreCase(warehouse) && seen.add(str(sn, "SerialNumber").toUpperCase())) {
                serials.add(v1Serial(company, "", warehouse, reference, num(sn, "LocationId"), 0, str(sn, "SerialNumber")));
            }
        }
        o.add("InventorySerials", serials);
        return ok(o);
    }

    private static JsonObject v1Lot(String company, String code, String warehouse, String reference, int locationId, int lotId, String lot,
                                    String expiry, double stock, JsonObject counted) {
        JsonObject o = new JsonObject();
        o.addProperty("CompanyCode", company);
        o.addProperty("InventoryCode", counted != null ? code : "");
        o.addProperty("WarehouseCode", warehouse);
        o.addProperty("Reference", reference);
        o.addProperty("LotId", lotId);
        o.addProperty("LotDetailId", num(counted, "DetailLotId"));
        o.addProperty("Name", lot);
        o.addProperty("ExpirationDate", expiry);
        o.addProperty("LocationId", locationId);
        o.addProperty("WarehouseExistence", stock);
        o.addProperty("WarehouseReserved", 0);
        o.addProperty("InventoryQuantity", dbl(counted, "Quantity"));
        return o;
    }

    private static JsonObject v1Serial(String company, String code, String warehouse, String reference, int locationId, int id, String serial) {
        JsonObject o = new JsonObject();
        o.addProperty("CompanyCode", company);
        o.addProperty("InventoryCode", code);
        o.addProperty("WarehouseCode", warehouse);
        o.addProperty("Reference", reference);
        o.addProperty("SerialId", 0);
        o.addProperty("SerialDetailId", id);
        o.addProperty("SerialNumber", serial);
        o.addProperty("LocationId", locationId);
        o.addProperty("Available", 1);
        o.addProperty("Reserved", 0);
        return o;
    }

    /**
     * The product's count at the location (a by-location inventory needs one), with the lots
     * given a quantity and the selected serials there replacing the earlier ones.
     */
    private static JsonObject v1Save(Store s, JsonObject b) {
        JsonObject inv = inventory(s, str(b, "CompanyCode"), null, str(b, "InventoryCode"));
        if (inv == null) return error("Inventario " + str(b, "InventoryCode") + " no encontrado.");
        if (!isOpen(inv)) return error("El inventario " + str(b, "InventoryCode") + " no está abierto.");
        JsonObject p = s.product(str(b, "Reference"));
        if (p == null) return error("El producto " + str(b, "Reference") + " no existe.");
        int locationId = num(b, "LocationId");
        if (bool(inv, "ByLocation") && locationIn(s, str(inv, "WarehouseCode"), locationId) == null) return error("Seleccione una ubicación del almacén del inventario.");
        String refused = refusal(inv, dbl(b, "TotalQuantity"));
        if (refused != null) return error(refused);
        JsonObject line = line(inv, str(p, "Reference"));
        if (line == null) line = newLine(s, inv, p);
        setQuantity(s, line, locationId, dbl(b, "TotalQuantity"), 0, 0);
        line.addProperty("Cost", dbl(b, "Cost"));
        for (String key : new String[] {"Lots", "Serials"}) {
            List<JsonObject> rows = part(line, key);
            JsonArray all = line.getAsJsonArray(key);
            for (JsonObject o : rows) if (num(o, "LocationId") == locationId) all.remove(o);
        }
        for (JsonObject lot : objects(b.getAsJsonArray("InventoryLots"))) {
            if (dbl(lot, "InventoryQuantity") <= 0) continue;
            JsonObject row = new JsonObject();
            row.addProperty("DetailLotId", nextLineId(s, "Lots", "DetailLotId"));
            row.addProperty("LocationId", locationId);
            row.addProperty("LotId", num(lot, "LotId"));
            row.addProperty("Lot", str(lot, "Name").toUpperCase());
            row.addProperty("ExpirationDate", str(lot, "ExpirationDate"));
            row.addProperty("Quantity", dbl(lot, "InventoryQuantity"));
            line.getAsJsonArray("Lots").add(row);
        }
        for (JsonObject serial : objects(b.getAsJsonArray("InventorySerials"))) {
            if (!bool(serial, "isSelected")) continue;
            JsonObject row = new JsonObject();
            row.addProperty("DetailSerialId", nextLineId(s, "Serials", "DetailSerialId"));
            row.addProperty("LocationId", locationId);
            row.addProperty("SerialNumber", str(serial, "SerialNumber").toUpperCase());
            line.getAsJsonArray("Serials").add(row);
        }
        JsonObject r = ok();
        r.addProperty("AffectedRows", 1);
        return r;
    }
}
