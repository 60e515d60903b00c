/*
 * Keeps lot quantities by item and location in a local ActiveAndroid table, read mainly by item
 * id, lot name, expiration date and location. Unlike the sibling detail tables, most columns here
 * are named exactly like their fields, while lot_name and lot_expiration_date use underscores. The
 * raw where clauses must use these exact names. There is no update method: rows are added through
 * write and removed only all at once with deleteAll.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v2_inventory_detail_lot_location")
public class V2InventoryDetailLotLocation extends Model implements Serializable {

    @Column(name = "DetailLotLocationId")
    @Expose
    public int DetailLotLocationId;

    @Column(name = "CompanyCode")
    @Expose
    public String CompanyCode;

    @Column(name = "InventoryCode")
    @Expose
    public String InventoryCode;

    @Column(name = "Reference")
    @Expose
    public String Reference;

    @Column(name = "ItemId")
    @Expose
    public int ItemId;

    @Column(name = "LotId")
    @Expose
    public int LotId;

    @Column(name = "lot_name")
    @Expose
    public String LotName;

    @Column(name = "lot_expiration_date")
    @Expose
    public String LotExpirationDate;

    @Column(name = "LocationId")
    @Expose
    public int LocationId;

    @Column(name = "Quantity")
    @Expose
    public double Quantity;

    public static List<V2InventoryDetailLotLocation> readAll() {
        return new Select()
                .from(V2InventoryDetailLotLocation.class)
                .execute();
    }

    public static List<V2InventoryDetailLotLocation> readAll(int itemId) {
        return new Select()
                .from(V2InventoryDetailLotLocation.class)
                .where("ItemId = ?", itemId)
                .execute();
    }

    /**
     * With a location id above zero, returns only that location's rows for the reception lot's
     * item, lot and expiration date. With 0 or a negative id the location filter is dropped, and
     * rows from every location come back.
     */
    public static List<V2InventoryDetailLotLocation> readAll(V2ReceptionLot receptionLot) {
        if (receptionLot.LocationId > 0) {
            return new Select()
                    .from(V2InventoryDetailLotLocation.class)
                    .where("ItemId = ? AND lot_name = ? AND lot_expiration_date = ? AND LocationId = ?", receptionLot.ItemId, receptionLot.Lot, receptionLot.ExpirationDate, receptionLot.LocationId)
                    .execute();
        } else {
            return new Select()
                    .from(V2InventoryDetailLotLocation.class)
                    .where("ItemId = ? AND lot_name = ? AND lot_expiration_date = ?", receptionLot.ItemId, receptionLot.Lot, receptionLot.ExpirationDate)
                    .execute();
        }
    }

    /**
     * Returns the first row at the given location regardless of item or lot, or null when that
     * location has none.
     */
    public static V2InventoryDetailLotLocation read(int locationId) {
        return new Select()
                .from(V2InventoryDetailLotLocation.class)
                .where("LocationId = ?", locationId)
                .executeSingle();
    }

    /**
     * Returns the first row of the whole table, and null means the table is empty.
     */
    public static V2InventoryDetailLotLocation read() {
        return new Select()
                .from(V2InventoryDetailLotLocation.class)
                .executeSingle();
    }

    public static void deleteAll() {
        new Delete()
                .from(V2InventoryDetailLotLocation.class)
                .execute();
    }

    /**
     * Saves each element in turn through the single-object write. A null or empty list does
     * nothing.
     */
    public static void write(ArrayList<V2InventoryDetailLotLocation> inventoryDetailLotLocations) {
        try {
            if (inventoryDetailLotLocations != null && !inventoryDetailLotLocations.isEmpty()) {
                for (V2InventoryDetailLotLocation inventoryDetailLotLocation : inventoryDetailLotLocations)
                    write(inventoryDetailLotLocation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts or updates by row id and skips null. Errors are printed and not rethrown.
     */
    public static void write(V2InventoryDetailLotLocation inventoryDetailLotLocation) {
        if (inventoryDetailLotLocation != null) {
            try {
                inventoryDetailLotLocation.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
