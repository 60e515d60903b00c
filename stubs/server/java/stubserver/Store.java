// Stand-in for the app's server: the in-memory state loaded from seed.json, with lookups and JSON helpers shared by the handlers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The seed's top-level arrays are the tables (Users, Warehouses, Tasks...). Handlers read and
 * change the JsonObjects in place; the Router runs one action at a time while holding this object.
 */
final class Store {
    final JsonObject db;
    /** http://127.0.0.1:port of the running server, set once it is bound. */
    String address = "";

    Store(JsonObject db) {
        this.db = db;
    }

    /**
     * Seed file: system property wms.seed if set, else stubs/server/seed.json under the working
     * directory or one of its parents, else the class-path resource /stubserver/seed.json.
     */
    static Store load() {
        try {
            String prop = System.getProperty("wms.seed");
            if (prop != null) return withAreas(Paths.get(prop));
            for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
                Path seed = dir.resolve("stubs/server/seed.json");
                if (Files.isRegularFile(seed)) return withAreas(seed);
            }
            try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
                if (in == null) throw new IllegalStateException("seed.json not found (set -Dwms.seed=path)");
                return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The seed plus each seed-*.json beside it (one file an area): their arrays are appended to the
     * seed's tables of the same name, their objects' fields added to the seed's objects.
     */
    private static Store withAreas(Path seed) throws IOException {
        JsonObject db = parse(Files.readString(seed));
        List<Path> areas = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(seed.toAbsolutePath().getParent(), "seed-*.json")) {
            dir.forEach(areas::add);
        }
        Collections.sort(areas);
        for (Path area : areas) {
            for (Map.Entry<String, JsonElement> e : parse(Files.readString(area)).entrySet()) {
                JsonElement into = db.get(e.getKey());
                if (into == null) db.add(e.getKey(), e.getValue());
                else if (into.isJsonArray()) into.getAsJsonArray().addAll(e.getValue().getAsJsonArray());
                else if (into.isJsonObject()) e.getValue().getAsJsonObject().entrySet().forEach(f -> into.getAsJsonObject().add(f.getKey(), f.getValue()));
            }
        }
        return new Store(db);
    }

    private static JsonObject parse(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    // ---- tables and lookups ----

    /** The Setting row as the app stores it; an UpdateUrl given as a path is made an address on this server. */
    JsonObject setting() {
        JsonObject setting = db.getAsJsonObject("Setting").deepCopy();
        if (str(setting, "UpdateUrl").startsWith("/")) setting.addProperty("UpdateUrl", address + str(setting, "UpdateUrl"));
        return setting;
    }

    List<JsonObject> rows(String table) {
        return objects(db.getAsJsonArray(table));
    }

    /** The table's live array, made empty if the seed has none. */
    JsonArray table(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }

    /** One more than the highest value of that field in the table. */
    int nextId(String table, String field) {
        int max = 0;
        for (JsonObject row : rows(table)) max = Math.max(max, num(row, field));
        return max + 1;
    }

    JsonObject first(String table, String field, Object value) {
        for (JsonObject row : rows(table)) {
            if (str(row, field).equalsIgnoreCase(String.valueOf(value))) return row;
        }
        return null;
    }

    JsonObject company(String code) {
        for (JsonObject c : rows("Companies")) {
            if (str(c, "CompanyCode").equalsIgnoreCase(code) || str(c, "CompanyCatalogCode").equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    /** The app names a company by CompanyCode or by CompanyCatalogCode; rows hold CompanyCode. */
    boolean sameCompany(String requested, String rowCompanyCode) {
        JsonObject c = company(requested);
        return c != null && str(c, "CompanyCode").equalsIgnoreCase(rowCompanyCode);
    }

    JsonObject warehouse(String company, String code) {
        for (JsonObject w : rows("Warehouses")) {
            if (sameCompany(company, str(w, "CompanyCode")) && str(w, "WarehouseCode").equalsIgnoreCase(code)) return w;
        }
        return null;
    }

    JsonObject user(int userId) {
        return first("Users", "UserId", userId);
    }

    JsonObject product(String reference) {
        return first("Products", "Reference", reference);
    }

    /** The product whose Reference, ProductCode or one of whose Barcodes is the code, or null. */
    JsonObject productByCode(String code) {
        for (JsonObject p : rows("Products")) {
            if (str(p, "Reference").equalsIgnoreCase(code) || str(p, "ProductCode").equalsIgnoreCase(code) || barcodeUnit(p, code) != null) return p;
        }
        return null;
    }

    /** The unit a barcode of the product stands for, or null when the code is not one of its barcodes. */
    JsonObject barcodeUnit(JsonObject product, String code) {
        for (JsonObject b : objects(product.getAsJsonArray("Barcodes"))) {
            if (str(b, "Barcode").equalsIgnoreCase(code)) return unit(product, num(b, "UnitId"));
        }
        return null;
    }

    /** The location of that warehouse whose LocationCode is the code, or whose LocationId it is. */
    JsonObject location(String warehouse, String codeOrId) {
        for (JsonObject l : rows("Locations")) {
            if (str(l, "WarehouseCode").equalsIgnoreCase(warehouse)
                    && (str(l, "LocationCode").equalsIgnoreCase(codeOrId) || str(l, "LocationId").equals(codeOrId))) return l;
        }
        return null;
    }

    /** Base stock of a product in one location, of one lot or (lot null) of all. */
    double stock(String warehouse, int locationId, String reference, String lot) {
        double quantity = 0;
        for (JsonObject row : rows("Stock")) {
            if (str(row, "WarehouseCode").equalsIgnoreCase(warehouse) && num(row, "LocationId") == locationId
                    && str(row, "Reference").equalsIgnoreCase(reference) && (lot == null || str(row, "Lot").equalsIgnoreCase(lot))) quantity += dbl(row, "Quantity");
        }
        return quantity;
    }

    /** Adds delta (base units, may be negative) to the stock of a product and lot in a location. */
    void addStock(String warehouse, int locationId, String reference, String lot, double delta) {
        for (JsonObject row : rows("Stock")) {
            if (str(row, "WarehouseCode").equalsIgnoreCase(warehouse) && num(row, "LocationId") == locationId
                    && str(row, "Reference").equalsIgnoreCase(reference) && str(row, "Lot").equalsIgnoreCase(lot == null ? "" : lot)) {
                row.addProperty("Quantity", dbl(row, "Quantity") + delta);
                return;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("WarehouseCode", warehouse);
        row.addProperty("LocationId", locationId);
        row.addProperty("Reference", reference);
        row.addProperty("Lot", lot == null ? "" : lot);
        row.addProperty("Quantity", delta);
        table("Stock").add(row);
    }

    JsonObject location(int locationId) {
        return locationId > 0 ? first("Locations", "LocationId", locationId) : null;
    }

    /** The base units in one unit of a task line (its IdUnit, 1 when unset). */
    double lineFactor(JsonObject line) {
        JsonObject unit = unit(product(str(line, "ProductReference")), has(line, "IdUnit") ? num(line, "IdUnit") : 1);
        return unit != null ? dbl(unit, "Factor") : 1;
    }

    /** The product's unit of factor 1, else its first unit; null without a product or units. */
    static JsonObject baseUnit(JsonObject product) {
        List<JsonObject> units = product == null ? new ArrayList<>() : objects(product.getAsJsonArray("Units"));
        for (JsonObject u : units) {
            if (dbl(u, "Factor") == 1) return u;
        }
        return units.isEmpty() ? null : units.get(0);
    }

    /** The product's unit with that id, or null. */
    JsonObject unit(JsonObject product, int unitId) {
        if (product == null) return null;
        for (JsonObject u : objects(product.getAsJsonArray("Units"))) {
            if (num(u, "UnitId") == unitId) return u;
        }
        return null;
    }

    // ---- JSON helpers ----

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) list.add(e.getAsJsonObject());
        }
        return list;
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : "";
    }

    static int num(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : 0;
    }

    static double dbl(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsDouble() : 0;
    }

    static boolean bool(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }

    /** A new object with the listed keys of src that are present. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (has(src, k)) o.add(k, src.get(k).deepCopy());
        }
        return o;
    }

    static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
