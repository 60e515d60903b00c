/*
 * Stores inventory locations in the ActiveAndroid table v2_inventory_location and offers static
 * queries, a "current" marker, bulk writes and a full wipe. Lookups by inventory take the
 * warehouse and inventory codes from a V2Inventory and add the company code. The current marker is
 * an int column: removeCurrent sets it to 0 on every row, then setCurrent sets it to 1 on the
 * matching rows, and readCurrent looks for 1. The write methods catch and print exceptions instead
 * of passing them to the caller.
 */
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

@Table(name = "v2_inventory_location")
public class V2InventoryLocation extends Model implements Serializable {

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
    @Column(name = "user_id")
    public int UserId;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "inventory_code")
    public String InventoryCode;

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
     * 1 marks a row picked by setCurrent and 0 marks any other row. It is an int, so the queries
     * compare it with 1 rather than true.
     */
    @Expose
    @Column(name = "current")
    public int Current;

    public V2InventoryLocation() {
    }

    public static List<V2InventoryLocation> readAll() {
        return new Select().from(V2InventoryLocation.class).execute();
    }

    /**
     * executeSingle returns the first matching row, or null when no row matches.
     */
    public static V2InventoryLocation read(int locationId) {
        return (V2InventoryLocation) new Select()
                .from(V2InventoryLocation.class).where("location_id = ?", locationId)
                .executeSingle();
    }


    public static V2InventoryLocation read(String companyCode, String locationCode) {
        return (V2InventoryLocation) new Select()
                .from(V2InventoryLocation.class)
                .where("company_code = ? AND location_code = ?", companyCode, locationCode).executeSingle();
    }

    /**
     * The bare "default_location" term is true for any non-zero stored flag. If several rows are
     * flagged, only the first is returned.
     */
    public static V2InventoryLocation readDefault(String companyCode, V2Inventory v2Inventory) {
        return (V2InventoryLocation) new Select()
                .from(V2InventoryLocation.class)
                .where("default_location AND company_code = ? AND warehouse_code = ? AND inventory_code = ?",
                        companyCode, v2Inventory.WarehouseCode, v2Inventory.InventoryCode)
                .executeSingle();
    }

    public static V2InventoryLocation read(String companyCode, V2Inventory v2Inventory) {
        return (V2InventoryLocation) new Select()
                .from(V2InventoryLocation.class)
                .where("company_code = ? AND warehouse_code = ? AND inventory_code = ?",
                        companyCode, v2Inventory.WarehouseCode, v2Inventory.InventoryCode).executeSingle();
    }


    /**
     * Clears the marker for every company, warehouse and inventory, not only for one scope.
     */
    public static void removeCurrent() {
        new Update(V2InventoryLocation.class).set("current = ?", 0).execute();
    }


    public static void setCurrent(String companyCode, V2InventoryLocation inventoryLocation) {
        // Clearing first means that afterwards only rows matching this company and LocationId
        // carry 1. If several rows share that pair, all of them are marked.
        removeCurrent();
        new Update(V2InventoryLocation.class)
                .set("current = ?", 1)
                .where("company_code = ? AND location_id = ?",
                        companyCode, inventoryLocation.LocationId).execute();
    }

    /**
     * A current row in another warehouse or inventory does not match, so the result is null in
     * that case.
     */
    public static V2InventoryLocation readCurrent(String companyCode, V2Inventory v2Inventory) {
        return (V2InventoryLocation) new Select()
                .from(V2InventoryLocation.class)
                .where("current = ? AND company_code = ? AND warehouse_code = ? AND inventory_code = ?",
                        1, companyCode, v2Inventory.WarehouseCode, v2Inventory.InventoryCode)
                .executeSingle();
    }


    public static void write(ArrayList<V2InventoryLocation> inventoryLocations) {
        try {

            // A null or empty list does nothing. Each item's save failure is caught inside
            // write(single), so the loop goes on to the next item.
            if (inventoryLocations != null && !inventoryLocations.isEmpty())
                for (V2InventoryLocation inventoryLocation : inventoryLocations)
                    V2InventoryLocation.write(inventoryLocation);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(V2InventoryLocation inventoryLocation) {
        try {
            // save() inserts an object that has no row Id yet. There is no lookup by LocationId,
            // so a new object with an existing LocationId becomes a second row.
            if (inventoryLocation != null) inventoryLocation.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every row, including the current and default markers.
     */
    public static void deleteAll() {
        new Delete().from(V2InventoryLocation.class).execute();
    }
}
