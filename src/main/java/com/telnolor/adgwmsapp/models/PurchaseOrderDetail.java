/*
 * Keeps purchase order lines in a local SQLite table through ActiveAndroid and reads them back.
 * Lines arrive as JSON through the array or single-object write, which copies each named key into
 * a new row. Reads filter by order or by line id, and one variant puts a chosen line at the head
 * of the list. deleteAll empties the table, and update writes back only the received quantity for
 * one line id.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "purchase_order_detail")
public class PurchaseOrderDetail extends Model implements Serializable {

    /**
     * Server-side line id, separate from the row id that ActiveAndroid keeps in Model; read and
     * update match on this column, not on the row id.
     */
    @Column(name = "purchase_order_detail_id") @Expose public int PurchaseOrderDetailId;
    @Column(name = "company_code") @Expose public String CompanyCode;
    @Column(name = "purchase_order_code") @Expose public String PurchaseOrderCode;
    @Column(name = "cost_center_code") @Expose public String CostCenterCode;
    @Column(name = "reference") @Expose public String Reference;
    @Column(name = "quantity") @Expose public double Quantity;
    @Column(name = "received") @Expose public double Received;
    @Column(name = "date") @Expose public String Date;
    @Column(name = "name") @Expose public String Name;
    @Column(name = "brand") @Expose public String Brand;
    @Column(name = "unit") @Expose public String Unit;
    @Column(name = "unit_id") @Expose public int UnitId;
    @Column(name = "reduce") @Expose public double Reduce;
    @Column(name = "status") @Expose public String Status;
    /**
     * Links the line to its order; both filtered readAll overloads match on this column.
     */
    @Column(name = "purchase_order_id") @Expose public int PurchaseOrderId;


    public static List<PurchaseOrderDetail> readAll() {
        return new Select()
                .from(PurchaseOrderDetail.class)
                .execute();
    }

    /**
     * Returns the lines of one order in whatever order SQLite yields them, since no ORDER BY is
     * given.
     */
    public static List<PurchaseOrderDetail> readAll(int purchase_order_id) {
        return new Select()
                .from(PurchaseOrderDetail.class)
                .where("purchase_order_id = ?", purchase_order_id)
                .execute();
    }

    public static List<PurchaseOrderDetail> readAll(int purchase_order_id, int current_purchase_order_detail_id) {
        if (current_purchase_order_detail_id > 0) {
            // The current detail comes first, the rest follow by id
            return new Select()
                    .from(PurchaseOrderDetail.class)
                    .where("purchase_order_id = ?", purchase_order_id)
                    .orderBy("CASE WHEN purchase_order_detail_id = "+current_purchase_order_detail_id+" THEN 0 ELSE 1 END ASC, purchase_order_detail_id ASC")
                    .execute();
        }
        return readAll(purchase_order_id);
    }

    /**
     * Returns the first row with that line id, or null when none matches.
     */
    public static PurchaseOrderDetail read(int purchase_order_detail_id) {
        return new Select()
                .from(PurchaseOrderDetail.class)
                .where("purchase_order_detail_id = ?", purchase_order_detail_id)
                .executeSingle();
    }

    /**
     * Has no filter or ORDER BY, so which row comes back is up to SQLite; it is null on an empty
     * table.
     */
    public static PurchaseOrderDetail read() {
        return new Select()
                .from(PurchaseOrderDetail.class)
                .executeSingle();
    }

    public static void write(JSONArray details) {
        if(details != null) {
            try {
                // Each element goes through the single-object write, which catches its own errors,
                // so a bad line is skipped and the loop goes on; only a non-object element makes
                // getJSONObject throw, which ends the loop and drops the rest.
                for (int i = 0; i < details.length(); i++) {
                    JSONObject detail = details.getJSONObject(i);
                    write(detail);
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public static void write(JSONObject detail) {
        if(detail != null) {
            try {
                // A fresh model has no row id, so save inserts a new row rather than updating one
                // with the same PurchaseOrderDetailId; writing the same line twice stores it twice
                // unless deleteAll runs first.
                PurchaseOrderDetail element = new PurchaseOrderDetail();
                // Each get throws when its key is missing or can't be converted, so a line lacking
                // any key is never saved; the exception is printed and swallowed.
                element.PurchaseOrderDetailId = detail.getInt("PurchaseOrderDetailId");
                element.PurchaseOrderId = detail.getInt("PurchaseOrderId");
                element.CompanyCode = detail.getString("CompanyCode");
                element.PurchaseOrderCode = detail.getString("PurchaseOrderCode");
                element.CostCenterCode = detail.getString("CostCenterCode");
                element.Reference = detail.getString("Reference");
                element.Quantity = detail.getDouble("Quantity");
                element.Date = detail.getString("Date");
                element.Received = detail.getDouble("Received");
                element.Name = detail.getString("Name");
                element.Brand = detail.getString("Brand");
                element.Unit = detail.getString("Unit");
                element.UnitId = detail.getInt("UnitId");
                element.Reduce = detail.getDouble("Reduce");
                element.Status = detail.getString("Status");
                element.save();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public static void deleteAll() {
        new Delete().from(PurchaseOrderDetail.class).execute();
    }

    /**
     * Persists only the received quantity, matched on the server line id, so other fields changed
     * on the object stay as stored; every row carrying that id is changed.
     */
    public static void update(PurchaseOrderDetail detail) {
        new Update(PurchaseOrderDetail.class)
                .set("received = ?", detail.Received)
                .where("purchase_order_detail_id = ?", detail.PurchaseOrderDetailId)
                .execute();
    }
}
