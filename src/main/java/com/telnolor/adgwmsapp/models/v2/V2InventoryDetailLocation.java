/*
 * Stores the counted quantities for an inventory detail line at each location, as rows in a local
 * SQLite table through ActiveAndroid. Every filtered query links a row to its detail by three
 * fields: company code, inventory code and reference. It adds the location id when only one
 * location is wanted. Reads return rows or null, and readQuantity totals them across locations.
 * The two update methods write the quantity columns back, keyed either by the local row id or by
 * the detail_location_id value, while write saves objects one at a time and prints any failure
 * instead of throwing it.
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

/**
 * Each public field is one table column, and its Expose annotation makes it take part in Gson
 * serialization when exposure filtering is used. The raw where and set clauses below name these
 * column strings directly, so renaming a column means changing those queries too.
 */
@Table(name = "v2_inventory_detail_location")
public class V2InventoryDetailLocation extends Model implements Serializable {
    @Column(name = "detail_location_id")
    @Expose
    public int DetailLocationId;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "item_id")
    @Expose
    public int ItemId;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "unit_quantity")
    @Expose
    public double UnitQuantity;

    @Column(name = "package")
    @Expose
    public double Package;

    @Column(name = "box_quantity")
    @Expose
    public double BoxQuantity;

    @Column(name = "quantity")
    @Expose
    public double Quantity;

    @Column(name = "user_quantity")
    @Expose
    public double UserQuantity;

    /**
     * SQLite keeps this flag as an integer, which is why both update methods bind it as 1 or 0.
     */
    @Column(name = "sum_to_quantity")
    @Expose
    public boolean SumToQuantity;

    public static List<V2InventoryDetailLocation> readAll() {
        return new Select()
                .from(V2InventoryDetailLocation.class)
                .execute();
    }

    /**
     * Returns the first row for the detail's key at this location, or null if there is none.
     * readAll with the same arguments returns every such row instead.
     */
    public static V2InventoryDetailLocation read(V2InventoryDetail inventoryDetail, int locationId) {
        return new Select()
                .from(V2InventoryDetailLocation.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .executeSingle();
    }

    /**
     * Looks up the stored row with the same key fields and location as the given object and
     * ignores that object's own row id. It can therefore find the existing row for an unsaved
     * copy.
     */
    public static V2InventoryDetailLocation read(V2InventoryDetailLocation inventoryDetailLocation) {
        return new Select()
                .from(V2InventoryDetailLocation.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetailLocation.CompanyCode, inventoryDetailLocation.InventoryCode, inventoryDetailLocation.Reference, inventoryDetailLocation.LocationId)
                .executeSingle();
    }

    public static List<V2InventoryDetailLocation> read(V2InventoryDetail inventoryDetail) {
        return new Select()
                .from(V2InventoryDetailLocation.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();
    }

    public static List<V2InventoryDetailLocation> readAll(V2InventoryDetail inventoryDetail, int locationId) {
        return new Select()
                .from(V2InventoryDetailLocation.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .execute();
    }

    /**
     * Adds up Quantity over every location row of the detail. For rows holding 2.5 and 4 the
     * result is 6.5, and with no rows it stays 0.
     */
    public static double readQuantity(V2InventoryDetail inventoryDetail) {
        double quantity = 0;

        List<V2InventoryDetailLocation> inventoryDetailLocations = new Select()
                .from(V2InventoryDetailLocation.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();

        if (inventoryDetailLocations != null && !inventoryDetailLocations.isEmpty())
            for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetailLocations)
                quantity += inventoryDetailLocation.Quantity;

        return quantity;
    }

    /**
     * Rewrites only the five quantity-related columns of the row whose local ActiveAndroid Id
     * equals this object's, and leaves its key fields as stored. The row id comes from an earlier
     * save or load.
     */
    public static void update(V2InventoryDetailLocation inventoryDetailLocation) {
        new Update(V2InventoryDetailLocation.class)
                .set("quantity = ?, unit_quantity = ?, box_quantity = ?, sum_to_quantity = ?, user_quantity = ?", inventoryDetailLocation.Quantity, inventoryDetailLocation.UnitQuantity, inventoryDetailLocation.BoxQuantity, inventoryDetailLocation.SumToQuantity ? 1 : 0, inventoryDetailLocation.UserQuantity)
                .where("Id = ?", inventoryDetailLocation.getId())
                .execute();
    }

    /**
     * Sets the same columns as update but matches on detail_location_id. Every local row carrying
     * that value changes, whether or not this object was itself saved locally.
     */
    public static void updateById(V2InventoryDetailLocation inventoryDetailLocation) {
        new Update(V2InventoryDetailLocation.class)
                .set("quantity = ?, unit_quantity = ?, box_quantity = ?, sum_to_quantity = ?, user_quantity = ?", inventoryDetailLocation.Quantity, inventoryDetailLocation.UnitQuantity, inventoryDetailLocation.BoxQuantity, inventoryDetailLocation.SumToQuantity ? 1 : 0, inventoryDetailLocation.UserQuantity)
                .where("detail_location_id = ?", inventoryDetailLocation.DetailLocationId)
                .execute();
    }

    public static void deleteAll() {
        new Delete()
                .from(V2InventoryDetailLocation.class)
                .execute();
    }

    public static void delete(V2InventoryDetailLocation inventoryDetailLocation) {
        new Delete()
                .from(V2InventoryDetailLocation.class)
                .where("Id = ?", inventoryDetailLocation.getId())
                .execute();
    }

    /**
     * Saves each element in order through the single-object write, and a null or empty list does
     * nothing. Because that write catches its own save errors, one failing element does not stop
     * the rest.
     */
    public static void write(ArrayList<V2InventoryDetailLocation> inventoryDetailLocations) {
        try {
            if (inventoryDetailLocations != null && !inventoryDetailLocations.isEmpty()) {
                for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetailLocations)
                    write(inventoryDetailLocation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ActiveAndroid's save inserts when the object has no row id and otherwise updates that row. A
     * null argument is ignored and exceptions are only printed, so callers get no signal that a
     * save failed.
     */
    public static void write(V2InventoryDetailLocation inventoryDetailLocation) {
        if (inventoryDetailLocation != null) {
            try {
                inventoryDetailLocation.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
