package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "v2_location")
public class V2Location extends Model implements Serializable {

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "aisle_id")
    public int AisleId;

    @Expose
    @Column(name = "shelf_id")
    public int ShelfId;

    @Expose
    @Column(name = "level_id")
    public int LevelId;

    @Expose
    @Column(name = "position_id")
    public int PositionId;

    @Expose
    @Column(name = "description")
    public String Description;

    @Expose
    @Column(name = "date")
    public String Date;

    @Expose
    @Column(name = "entry_user_id")
    public int EntryUserId;

    @Expose
    @Column(name = "reserved")
    public boolean Reserved;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "location_code")
    public String LocationCode;

    @Expose
    @Column(name = "default_location")
    public boolean DefaultLocation;

    @Expose
    @Column(name = "receptionist")
    public boolean Receptionist;

    @Expose
    @Column(name = "products_quantity")
    public int ProductsQuantity;

    /**
     * The JSON upserts never set this flag. Only setCurrent changes it in storage.
     */
    @Expose
    @Column(name = "is_selected")
    public boolean isSelected;

    public V2Location() {
    }

    public static List<V2Location> readAll() {
        return new Select().from(V2Location.class).execute();
    }

    /**
     * Returns receptionist rows from all companies and warehouses.
     */
    public static List<V2Location> readAllReceptionist() {
        return new Select().from(V2Location.class).where("receptionist = ?", true).execute();
    }

    public static V2Location read(int locationId) {
        return (V2Location) new Select().from(V2Location.class)
                .where("location_id = ?", locationId)
                .executeSingle();
    }


    public static V2Location read(String companyCode, String warehouseCode, String locationCode) {
        return (V2Location) new Select().from(V2Location.class)
                .where("company_code = ? AND warehouse_code = ? AND location_code = ?",
                        companyCode, warehouseCode, locationCode).executeSingle();
    }


    /**
     * setCurrent clears the flag across all companies, so at most one company can have a selected
     * row. For any other company this returns null.
     */
    public static V2Location readCurrent(String companyCode) {
        return (V2Location) new Select().from(V2Location.class)
                .where("company_code = ? AND is_selected = ?",
                        companyCode, true).executeSingle();
    }

    /**
     * Has no filter or order, so it returns whichever row the query yields first, or null if the
     * table is empty.
     */
    public static V2Location read() {
        return (V2Location) new Select().from(V2Location.class)
                .executeSingle();
    }

    /**
     * Default locations sort first, then by code. For example, with rows A and B where B is
     * default, B is returned; if neither is default, A is returned.
     */
    public static V2Location readRecepcionist(String companyCode) {
        return (V2Location) new Select()
                .from(V2Location.class)
                .where("company_code = ? AND receptionist = ?",
                        companyCode, true)
                .orderBy("default_location DESC, location_code ASC")
                .executeSingle();
    }


    /**
     * Matches on the local row Id, so the location must already be stored. Every other row is
     * unselected first, so readCurrent finds this one.
     */
    public static void setCurrent(V2Location location) {
        new Update(V2Location.class).set("is_selected = ?", false).execute();
        new Update(V2Location.class)
                .set("is_selected = ?", true)
                .where("Id = ?", location.getId())
                .execute();
    }

    /**
     * getInt, getString and getBoolean throw on a missing or mistyped key. The catch sits outside
     * the loop, so the first bad element stops the rest. Elements before it stay saved.
     */
    public static void upsert(JSONArray jsonArray) {

        if (jsonArray != null) {

            try {
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    V2Location location = new V2Location();
                    location.LocationId = jsonObject.getInt("LocationId");
                    location.CompanyCode = jsonObject.getString("CompanyCode");
                    location.AisleId = jsonObject.getInt("AisleId");
                    location.ShelfId = jsonObject.getInt("ShelfId");
                    location.LevelId = jsonObject.getInt("LevelId");
                    location.PositionId = jsonObject.getInt("PositionId");
                    location.Description = jsonObject.getString("Description");
                    location.Date = jsonObject.getString("Date");
                    location.EntryUserId = jsonObject.getInt("EntryUserId");
                    location.Reserved = jsonObject.getBoolean("Reserved");
                    location.WarehouseCode = jsonObject.getString("WarehouseCode");
                    location.LocationCode = jsonObject.getString("LocationCode");
                    // The server key is "Default", not "DefaultLocation".
                    location.DefaultLocation = jsonObject.getBoolean("Default");
                    location.Receptionist = jsonObject.getBoolean("Receptionist");
                    location.ProductsQuantity = jsonObject.getInt("ProductsQuantity");
                    // Objects with LocationId 0 or below are skipped by upsert(V2Location).
                    V2Location.upsert(location);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps the same keys as the array version. If any key fails, the stack trace is printed and
     * nothing is saved.
     */
    public static void upsert(JSONObject jsonObject) {

        if (jsonObject != null) {

            try {

                V2Location location = new V2Location();
                location.LocationId = jsonObject.getInt("LocationId");
                location.CompanyCode = jsonObject.getString("CompanyCode");
                location.AisleId = jsonObject.getInt("AisleId");
                location.ShelfId = jsonObject.getInt("ShelfId");
                location.LevelId = jsonObject.getInt("LevelId");
                location.PositionId = jsonObject.getInt("PositionId");
                location.Description = jsonObject.getString("Description");
                location.Date = jsonObject.getString("Date");
                location.EntryUserId = jsonObject.getInt("EntryUserId");
                location.Reserved = jsonObject.getBoolean("Reserved");
                location.WarehouseCode = jsonObject.getString("WarehouseCode");
                location.LocationCode = jsonObject.getString("LocationCode");
                location.DefaultLocation = jsonObject.getBoolean("Default");
                location.Receptionist = jsonObject.getBoolean("Receptionist");
                location.ProductsQuantity = jsonObject.getInt("ProductsQuantity");
                V2Location.upsert(location);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves only a positive LocationId. It does not check for an existing row with that id, so
     * repeated calls can store duplicates.
     */
    public static void write(V2Location location) {
        if (location != null && location.LocationId > 0) {
            location.save();
        }
    }

    /**
     * Existence is checked by LocationId. For a known id only location_code is rewritten; for
     * example, an incoming row 7 with a new Description and code keeps the old Description and
     * gets the new code. Unknown ids are inserted whole.
     */
    public static void upsert(V2Location location) {
        if (location != null && location.LocationId > 0) {
            V2Location locationSaved = V2Location.read(location.LocationId);
            if (locationSaved != null) {
                V2Location.update(location);
            } else {
                location.save();
            }
        }
    }


    public static void deleteAll() {
        new Delete().from(V2Location.class).execute();
    }

    /**
     * The placeholder has LocationId 0 at index 0, so callers can tell "nothing chosen" from a
     * real location. It is never saved.
     */
    public static ArrayList<V2Location> readAllForSpinner() {
        V2Location location = new V2Location();
        location.LocationId = 0;
        location.LocationCode = "[Seleccione una ubicación]";

        ArrayList<V2Location> locations = (ArrayList<V2Location>) V2Location.readAll();
        locations.add(0, location);

        return locations;
    }

    /**
     * Changes location_code on every row with this LocationId and leaves all other columns as they
     * were.
     */
    public static void update(V2Location location) {

        new Update(V2Location.class)
                .set("location_code = ?", location.LocationCode)
                .where("location_id = ?", location.LocationId)
                .execute();
    }
}
