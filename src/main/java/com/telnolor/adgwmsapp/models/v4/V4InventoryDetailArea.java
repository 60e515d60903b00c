/*
 * Stores per-area count lines for inventory details in the v4_inventory_detail_area table, one row
 * per company, inventory code, reference, user and area. Lookups take their keys from a
 * V2InventoryDetail or from another row. readQuantity totals the quantity across all areas for one
 * detail and user. The update methods overwrite the three quantity columns of a row found either
 * by ActiveAndroid's own Id or by detail_area_id. The write methods save rows one at a time and
 * print any exception instead of rethrowing it.
 */
package com.telnolor.adgwmsapp.models.v4;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v4_inventory_detail_area")
public class V4InventoryDetailArea extends Model implements Serializable {

    @Expose
    @Column(name = "detail_area_id")
    public int    DetailAreaId;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "inventory_code")
    public String InventoryCode;

    @Expose
    @Column(name = "reference")
    public String Reference;

    @Expose
    @Column(name = "item_id")
    public int    ItemId;

    @Expose
    @Column(name = "area_id")
    public int    AreaId;

    @Expose
    @Column(name = "quantity")
    public double Quantity;

    @Expose
    @Column(name = "package")
    public double Package;

    @Expose
    @Column(name = "unit_quantity")
    public double UnitQuantity;

    @Expose
    @Column(name = "box_quantity")
    public double BoxQuantity;

    @Expose
    @Column(name = "product_code")
    public String ProductCode;

    @Expose
    @Column(name = "user_id")
    public int UserId;

    @Expose
    @Column(name = "system")
    public String System;

    // ── Reads ─────────────────────────────────────────────────────────────────

    public static V4InventoryDetailArea read(V2InventoryDetail detail, int userId, int areaId) {
        // Company, inventory code and reference come from the detail, but user and area come from
        // the caller, so the same detail can be read for a user other than detail.UserId.
        return new Select().from(V4InventoryDetailArea.class).where("company_code = ? AND inventory_code = ? AND reference = ? AND user_id = ? AND area_id = ?",
                detail.CompanyCode, detail.InventoryCode, detail.Reference, userId, areaId).executeSingle();
    }

    /**
     * Builds the lookup from another object's keys, so an unsaved copy can find the stored row
     * with the same company, inventory, reference, user and area.
     */
    public static V4InventoryDetailArea read(V4InventoryDetailArea area) {
        return new Select().from(V4InventoryDetailArea.class).where("company_code = ? AND inventory_code = ? AND reference = ? AND user_id = ? AND area_id = ?",
                area.CompanyCode, area.InventoryCode, area.Reference, area.UserId, area.AreaId).executeSingle();
    }

    /**
     * Leaves out the area filter and uses detail.UserId, so it returns that user's rows across
     * every area.
     */
    public static List<V4InventoryDetailArea> read(V2InventoryDetail detail) {
        return new Select().from(V4InventoryDetailArea.class).where("company_code = ? AND inventory_code = ? AND reference = ? AND user_id = ?",
                detail.CompanyCode, detail.InventoryCode, detail.Reference, detail.UserId).execute();
    }

    /**
     * Uses the same filter as the three-argument read but returns every match instead of one.
     */
    public static List<V4InventoryDetailArea> readAll(V2InventoryDetail detail, int userId, int areaId) {
        return new Select().from(V4InventoryDetailArea.class).where("company_code = ? AND inventory_code = ? AND reference = ? AND user_id = ? AND area_id = ?",
                detail.CompanyCode, detail.InventoryCode, detail.Reference, userId, areaId).execute();
    }

    /**
     * Sums Quantity over the same rows read(detail) returns. For example, rows of 2.0 in one area
     * and 3.5 in another give 5.5, and no rows give 0.
     */
    public static double readQuantity(V2InventoryDetail detail) {
        double quantity = 0;

        List<V4InventoryDetailArea> details = new Select().from(V4InventoryDetailArea.class).where("company_code = ? AND inventory_code = ? AND reference = ? AND user_id = ?",
                detail.CompanyCode, detail.InventoryCode, detail.Reference, detail.UserId).execute();

        if (details != null && !details.isEmpty()) {
            for (V4InventoryDetailArea detailArea : details) {
                quantity += detailArea.Quantity;
            }
        }

        return quantity;
    }

    // ── Updates ───────────────────────────────────────────────────────────────

    public static void update(V4InventoryDetailArea area) {
        // Matches on the local primary key from getId, so the object must have been saved to or
        // loaded from this table; only quantity, unit_quantity and box_quantity change.
        new Update(V4InventoryDetailArea.class)
                .set("quantity = ?, unit_quantity = ?, box_quantity = ?", area.Quantity, area.UnitQuantity, area.BoxQuantity)
                .where("Id = ?", area.getId())
                .execute();
    }

    public static void updateById(V4InventoryDetailArea area) {
        // Changes the same columns as update but matches on the DetailAreaId field, so it can
        // reach a row even when this object was never saved locally.
        new Update(V4InventoryDetailArea.class)
                .set("quantity = ?, unit_quantity = ?, box_quantity = ?", area.Quantity, area.UnitQuantity, area.BoxQuantity)
                .where("detail_area_id = ?", area.DetailAreaId)
                .execute();
    }

    // ── Deletes and saves ─────────────────────────────────────────────────────

    public static void deleteAll() {
        new Delete().from(V4InventoryDetailArea.class).execute();
    }

    public static void delete(V4InventoryDetailArea area) {
        // Removes only the row with this object's local Id.
        new Delete().from(V4InventoryDetailArea.class).where("Id = ?", area.getId()).execute();
    }

    public static void write(ArrayList<V4InventoryDetailArea> areas) {
        // Each item goes through write(item), which catches its own failures, so a failing item is
        // printed and the remaining items are still saved.
        try {
            if (areas != null && !areas.isEmpty()) {
                for (V4InventoryDetailArea item : areas) {
                    write(item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null is skipped. A save failure is printed and swallowed, so the caller gets no sign that
     * the row was not stored.
     */
    public static void write(V4InventoryDetailArea area) {
        try {
            if (area != null) {
                area.save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
