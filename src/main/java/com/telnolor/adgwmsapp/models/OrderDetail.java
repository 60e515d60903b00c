/*
 * Persists order line items in the order_detail table through ActiveAndroid, with queries that
 * sort by location_one then location_two, both descending, and checks over one order's lines.
 * isBoxEmpty() and hasNotLoadedDetails() tie lines to an Order by company, cost center and order
 * code. Lines come in as JSON through write() and are inserted as new rows; loading progress
 * (loaded quantity, loaded flag, box number) is written back by update(), keyed on detail_id
 * alone.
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

@Table(name = "order_detail")
public class OrderDetail extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "order_code")
    @Expose
    public String OrderCode;

    @Column(name = "detail_id")
    @Expose
    public int DetailId;

    @Column(name = "product_code")
    @Expose
    public String ProductCode;

    @Column(name = "product_reference")
    @Expose
    public String ProductReference;

    @Column(name = "item_quantity")
    @Expose
    public double ItemQuantity;

    @Column(name = "product_name")
    @Expose
    public String ProductName;

    @Column(name = "brand")
    @Expose
    public String Brand;

    @Column(name = "unit")
    @Expose
    public String Unit;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "loaded_quantity")
    @Expose
    public int LoadedQuantity;

    @Column(name = "loaded")
    @Expose
    public int Loaded;

    @Column(name = "box_number")
    @Expose
    public int BoxNumber;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "lot_controlled")
    @Expose
    public int LotControlled;

    @Column(name = "service")
    @Expose
    public int Service;

    @Column(name = "location_one")
    @Expose
    public String LocationOne;

    @Column(name = "location_two")
    @Expose
    public String LocationTwo;


    /**
     * The location columns hold strings, so SQLite compares them as text; in descending order "9"
     * comes before "10".
     */
    public static List<OrderDetail> readAll() {
        return new Select()
                .from(OrderDetail.class)
                .orderBy("location_one DESC, location_two DESC")
                .execute();
    }


    /**
     * Returns all lines with the chosen detail first, followed by the usual location order.
     */
    public static List<OrderDetail> readAll(int detailId) {

        // For detailId 7 the CASE gives the row with detail_id 7 key 0 and every other row key 1,
        // so it sorts first; zero or negative values skip the CASE and return readAll().
        if (detailId > 0) {
            return new Select()
                    .from(OrderDetail.class)
                    .orderBy("CASE WHEN detail_id = " + detailId + " THEN 0 ELSE 1 END ASC, location_one DESC, location_two DESC")
                    .execute();
        }
        else {
            return readAll();
        }
    }


    /**
     * Filters on order_code only, not on company or cost center, so equal codes from different
     * companies are returned together.
     */
    public static List<OrderDetail> readAll(String OrderCode) {
        return new Select()
                .from(OrderDetail.class)
                .where("order_code = ?", OrderCode)
                .orderBy("location_one DESC, location_two DESC")
                .execute();
    }


    /**
     * Returns the first row with that detail_id, or null when there is none.
     */
    public static OrderDetail read(int detailId) {
        return new Select()
                .from(OrderDetail.class)
                .where("detail_id = ?", detailId)
                .executeSingle();
    }


    public static OrderDetail read() {
        return new Select()
                .from(OrderDetail.class)
                .executeSingle();
    }


    /**
     * True when no line of this order has box_number equal to order.BoxQuantity; with BoxQuantity
     * 3 and lines only in boxes 1 and 2 it returns true.
     */
    public static boolean isBoxEmpty(Order order) {
        List<OrderDetail> details = new Select()
                .from(OrderDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND order_code = ? AND box_number = ?",
                        order.CompanyCode, order.CostCenterCode, order.OrderCode, order.BoxQuantity)
                .execute();

        return details.isEmpty();
    }


    public static void write(JSONArray array) {
        if (array != null) {
            try {
                // write(JSONObject) catches its own errors, so a bad object is skipped; only a
                // non-object element reaches the outer catch and stops the remaining elements.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    write(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void write(JSONObject obj) {
        if (obj != null) {
            try {
                // A fresh model has no Id, so save() inserts a new row even if this DetailId is
                // already stored.
                OrderDetail detail = new OrderDetail();
                detail.CompanyCode = obj.getString("CompanyCode");
                detail.CostCenterCode = obj.getString("CostCenterCode");
                detail.OrderCode = obj.getString("OrderCode");
                detail.DetailId = obj.getInt("DetailId");
                detail.ProductCode = obj.getString("ProductCode");
                detail.ProductReference = obj.getString("ProductReference");
                detail.ItemQuantity = obj.getDouble("ItemQuantity");
                detail.ProductName = obj.getString("ProductName");
                detail.Brand = obj.getString("Brand");
                detail.Unit = obj.getString("Unit");
                detail.UnitId = obj.getInt("UnitId");
                // getInt converts a numeric value to int, so a fractional LoadedQuantity loses its
                // decimals, unlike ItemQuantity, which is read with getDouble.
                detail.LoadedQuantity = obj.getInt("LoadedQuantity");
                detail.Loaded = obj.getInt("Loaded");
                detail.BoxNumber = obj.getInt("BoxNumber");
                detail.WarehouseCode = obj.getString("WarehouseCode");
                detail.LotControlled = obj.getInt("LotControlled");
                detail.Service = obj.getInt("Service");
                detail.LocationOne = obj.getString("LocationOne");
                detail.LocationTwo = obj.getString("LocationTwo");
                detail.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void deleteAll() {
        new Delete()
                .from(OrderDetail.class)
                .execute();
    }


    /**
     * Writes the three progress columns on every row with that detail_id, whatever order it
     * belongs to; other fields of the object are not written.
     */
    public static void update(OrderDetail detail) {
        new Update(OrderDetail.class)
                .set("loaded_quantity = ?, loaded = ?, box_number = ?", detail.LoadedQuantity, detail.Loaded, detail.BoxNumber)
                .where("detail_id = ?", detail.DetailId)
                .execute();
    }


    public static boolean hasNotLoadedDetails(Order order) {

        // Only lines with loaded exactly 0 match, so any nonzero value counts as loaded; the
        // method returns true when at least one such line exists.
        List<OrderDetail> details = new Select()
                .from(OrderDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND order_code = ? AND loaded = ?",
                        order.CompanyCode, order.CostCenterCode, order.OrderCode, 0)
                .execute();

        return !details.isEmpty();

    }

}
