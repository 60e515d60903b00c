// Stand-in for the app's server: host test and login (api/settings/HostApi, UserApi), plus the user's catalogs that login and the dashboard both send.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.Router.ok;
import static stubserver.Store.has;
import static stubserver.Store.num;
import static stubserver.Store.pick;
import static stubserver.Store.sha256Hex;
import static stubserver.Store.str;

final class SettingsHandlers {
    private SettingsHandlers() {
    }

    static void register(Router r, Store s) {
        r.add("GET", "host", req -> ok());
        r.add("POST", "login", req -> login(s, req.obj()));
    }

    /** Password arrives as the lower-case hex SHA-256 of what was typed; the seed keeps it plain. */
    private static JsonObject login(Store s, JsonObject body) {
        String password = str(body, "Password");
        JsonObject user = s.first("Users", "Nickname", str(body, "Nickname").trim());
        JsonObject ro = new JsonObject();
        if (user == null || !sha256Hex(str(user, "Password")).equalsIgnoreCase(password)) {
            // UserApi shows "Usuario y/o contraseña incorrectos." when User.UserId is not above 0.
            JsonObject none = new JsonObject();
            none.addProperty("UserId", 0);
            ro.add("User", none);
            JsonObject reply = ok(ro);
            reply.addProperty("Message", "Usuario y/o contraseña incorrectos.");
            return reply;
        }
        JsonObject u = pick(user, "UserId", "Nickname", "Name", "PackerCode", "PackerName", "SellerCode",
                "PriceDefault", "PrinterModel", "BluetoothAddress");
        u.addProperty("Password", password);
        ro.add("User", u);
        addCatalogs(s, user, null, ro);
        return ok(ro);
    }

    /**
     * Companies, Warehouses, CostCenters, Setting, Permissions, Carriers and Drivers of the user,
     * limited to one company when company is not null.
     */
    static void addCatalogs(Store s, JsonObject user, String company, JsonObject ro) {
        int userId = num(user, "UserId");
        JsonArray companies = new JsonArray();
        for (JsonObject c : s.rows("Companies")) {
            if (company == null || s.sameCompany(company, str(c, "CompanyCode"))) {
                companies.add(pick(c, "CompanyCode", "CompanyCatalogCode", "CompanyCxcCode", "Name", "UseLocations"));
            }
        }
        JsonArray warehouses = new JsonArray();
        for (JsonObject w : s.rows("Warehouses")) {
            if (inCompany(s, company, w) && listed(user, "Warehouses", str(w, "WarehouseCode"))) {
                JsonObject o = pick(w, "CompanyCode", "WarehouseCode", "Name", "Sales", "Purchases", "Transfers", "NotControlled", "UseLocations");
                o.addProperty("UserId", userId);
                o.addProperty("Default", str(user, "DefaultWarehouse").equals(str(w, "WarehouseCode")) ? 1 : 0);
                warehouses.add(o);
            }
        }
        JsonArray costCenters = new JsonArray();
        for (JsonObject c : s.rows("CostCenters")) {
            if (inCompany(s, company, c) && listed(user, "CostCenters", str(c, "CostCenterCode"))) {
                JsonObject o = pick(c, "CompanyCode", "CostCenterCode", "Name");
                o.addProperty("UserId", userId);
                o.addProperty("Default", str(user, "DefaultCostCenter").equals(str(c, "CostCenterCode")) ? 1 : 0);
                costCenters.add(o);
            }
        }
        JsonObject permissions = pick(user.getAsJsonObject("Permissions"), "Reception", "InventoryCounting", "Picking",
                "TransferReception", "WarehouseTransfer", "PickingLocation");
        permissions.addProperty("UserId", userId);
        JsonObject pickingLocation = s.location(num(permissions, "PickingLocation"));
        permissions.addProperty("PickingLocationCode", str(pickingLocation, "LocationCode"));
        JsonArray drivers = new JsonArray();
        for (JsonObject d : s.rows("Drivers")) {
            if (inCompany(s, company, d)) drivers.add(d.deepCopy());
        }
        ro.add("Companies", companies);
        ro.add("Warehouses", warehouses);
        ro.add("CostCenters", costCenters);
        ro.add("Setting", s.setting());
        ro.add("Permissions", permissions);
        ro.add("Carriers", s.db.getAsJsonArray("Carriers").deepCopy());
        ro.add("Drivers", drivers);
    }

    private static boolean inCompany(Store s, String company, JsonObject row) {
        return company == null || s.sameCompany(company, str(row, "CompanyCode"));
    }

    private static boolean listed(JsonObject user, String key, String code) {
        if (!has(user, key)) return false;
        for (JsonElement e : user.getAsJsonArray(key)) {
            if (e.getAsString().equalsIgnoreCase(code)) return true;
        }
        return false;
    }
}
