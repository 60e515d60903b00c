/*
 * Holds lot rows for an inventory detail in a local ActiveAndroid table, each with a lot name,
 * expiration date, location and quantity. As in the sibling detail tables, company code, inventory
 * code and reference link a row to its detail. Queries narrow this further by location id or by
 * lot name and expiration date. readQuantity totals quantities for a detail overall or at one
 * location, and update rewrites the lot fields of a row found by its local id. delete(detail)
 * clears all lots of a detail, while write saves objects one by one and only prints errors.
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
 * The where clauses below use the column strings verbatim, so changing one requires changing those
 * queries.
 */
@Table(name = "v2_inventory_detail_lot")
public class V2InventoryDetailLot extends Model implements Serializable {

    @Column(name = "detail_lot_id")
    @Expose
    public int DetailLotId;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "lot_id")
    @Expose
    public int LotId;

    @Column(name = "lot")
    @Expose
    public String Lot;

    /**
     * The expiration date is stored and compared as text, so lookups match only the exact same
     * string format.
     */
    @Column(name = "expiration_date")
    @Expose
    public String ExpirationDate;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "quantity")
    @Expose
    public double Quantity;

    public static List<V2InventoryDetailLot> readAll() {
        return new Select()
                .from(V2InventoryDetailLot.class)
                .execute();
    }

    /**
     * Returns every lot row of the detail, across all its locations.
     */
    public static List<V2InventoryDetailLot> readAll(V2InventoryDetail inventoryDetail) {
        return new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();
    }

    public static List<V2InventoryDetailLot> readAll(V2InventoryDetail inventoryDetail, int locationId) {
        return new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .execute();
    }

    /**
     * Finds the first row with this company, lot name, expiration date and reference, or returns
     * null when nothing matches. Inventory code is not part of the match, so a row from another
     * inventory with the same values can be returned.
     */
    public static V2InventoryDetailLot read(String companyCode, String lotName, String expirationDate, String reference) {
        return new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND lot = ? AND expiration_date = ? AND reference = ?", companyCode, lotName, expirationDate, reference)
                .executeSingle();
    }

    /**
     * Performs the same lookup narrowed to one location, which tells apart the same lot held at
     * different places.
     */
    public static V2InventoryDetailLot read(String companyCode, String lotName, String expirationDate, String reference, int locationId) {
        return new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND lot = ? AND expiration_date = ? AND reference = ? AND location_id = ?", companyCode, lotName, expirationDate, reference, locationId)
                .executeSingle();
    }

    /**
     * Sums Quantity over all lot rows of the detail. For example, lots of 3 and 7 give 10, and no
     * rows give 0.
     */
    public static double readQuantity(V2InventoryDetail inventoryDetail) {
        double quantity = 0;

        List<V2InventoryDetailLot> inventoryDetailLots = new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();

        for (V2InventoryDetailLot inventoryDetailLot : inventoryDetailLots)
            quantity += inventoryDetailLot.Quantity;

        return quantity;
    }

    /**
     * Computes the same sum restricted to one location. Because each row has exactly one
     * location_id, the per-location totals of a detail add up to the overall readQuantity.
     */
    public static double readQuantity(V2InventoryDetail inventoryDetail, int locationId) {
        double quantity = 0;

        List<V2InventoryDetailLot> inventoryDetailLots = new Select()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .execute();

        for (V2InventoryDetailLot inventoryDetailLot : inventoryDetailLots)
            quantity += inventoryDetailLot.Quantity;

        return quantity;
    }

    /**
     * Changes the quantity, lot name and expiration date of the row with this object's local Id.
     * The key fields and location stay as stored.
     */
    public static void update(V2InventoryDetailLot inventoryDetailLot) {
        new Update(V2InventoryDetailLot.class)
                .set("quantity = ?, lot = ?, expiration_date = ?", inventoryDetailLot.Quantity, inventoryDetailLot.Lot, inventoryDetailLot.ExpirationDate)
                .where("Id = ?", inventoryDetailLot.getId())
                .execute();
    }

    public static void deleteAll() {
        new Delete()
                .from(V2InventoryDetailLot.class)
                .execute();
    }

    public static void delete(V2InventoryDetailLot inventoryDetailLot) {
        new Delete()
                .from(V2InventoryDetailLot.class)
                .where("Id = ?", inventoryDetailLot.getId())
                .execute();
    }

    /**
     * Deletes every lot row of the detail at all locations, matched on the three key fields.
     */
    public static void delete(V2InventoryDetail inventoryDetail) {
        new Delete()
                .from(V2InventoryDetailLot.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();
    }

    /**
     * A null or empty list is skipped. Each element goes through the single-object write, which
     * handles its own errors.
     */
    public static void write(ArrayList<V2InventoryDetailLot> inventoryDetailLots) {
        try {
            if (inventoryDetailLots != null && !inventoryDetailLots.isEmpty()) {
                for (V2InventoryDetailLot inventoryDetailLot : inventoryDetailLots)
                    write(inventoryDetailLot);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * save inserts a new row, or updates the row with this object's id. Failures are printed and
     * dropped.
     */
    public static void write(V2InventoryDetailLot inventoryDetailLot) {
        if (inventoryDetailLot !=null) {
            try {
                inventoryDetailLot.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
