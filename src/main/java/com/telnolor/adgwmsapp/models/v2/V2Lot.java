/*
 * Keeps lot master rows in a local ActiveAndroid table, each holding lot name, expiration text,
 * stock and reserved quantity per company, reference and warehouse. Lists are saved row by row
 * through write. Lookups filter by company, reference and lot name, and rows are removed one at a
 * time by row Id or all at once.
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

@Table(name = "v2_lot")
public class V2Lot extends Model implements Serializable {
    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "lot_id")
    @Expose
    public int LotId;

    @Column(name = "lot")
    @Expose
    public String Lot;

    @Column(name = "expiration_date")
    @Expose
    public String ExpirationDate;

    @Column(name = "stock")
    @Expose
    public double Stock;

    @Column(name = "reserved")
    @Expose
    public double Reserved;

    public static List<V2Lot> readAll() {
        return new Select()
                .from(V2Lot.class)
                .execute();
    }

    /**
     * Warehouse is not part of the filter, so a lot name held in several warehouses returns one
     * row per warehouse.
     */
    public static List<V2Lot> readAll(String companyCode, String reference, String lot) {
        return new Select()
                .from(V2Lot.class)
                .where("company_code = ? AND reference = ? AND lot = ?",
                        companyCode,
                        reference,
                        lot)
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(V2Lot.class).execute();
    }

    /**
     * Matches on ActiveAndroid's row Id, so the lot passed in must have been loaded from or saved
     * to this table.
     */
    public static void delete(V2Lot lot) {
        new Delete().from(V2Lot.class)
                .where("Id = ?", lot.getId())
                .execute();
    }

    /**
     * A null or empty list does nothing, and a failing save is caught inside write(V2Lot), so the
     * remaining lots are still written.
     */
    public static void write(ArrayList<V2Lot> lots) {
        try {
            if (lots != null && !lots.isEmpty()) {
                for (V2Lot lot : lots) {
                    write(lot);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * save inserts a new instance and updates the row behind one loaded from the table.
     */
    public static void write(V2Lot lot) {
        if (lot != null) {
            try {
                lot.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
