/*
 * Saves purchase orders from JSON into the "purchase_order" table and reads them back whole, by
 * page, by PurchaseOrderId, or as the first row. The JSONArray writer passes each element to the
 * JSONObject writer, which copies each field and inserts a new row; deleteAll empties the table.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "purchase_order")
public class PurchaseOrder extends Model implements Serializable {
    @Column(name="company_code")
    @Expose
    public String CompanyCode;

    /**
     * Taken from the JSON and used by read(int) as the lookup key; it is distinct from the row id
     * ActiveAndroid assigns.
     */
    @Column(name="purchase_order_id")
    @Expose public int PurchaseOrderId;

    @Column(name="purchase_order_code")
    @Expose public String PurchaseOrderCode;

    @Column(name="cost_center_code")
    @Expose public String CostCenterCode;

    @Column(name="supplier_code")
    @Expose public String SupplierCode;

    @Column(name="supplier_name")
    @Expose                    public String SupplierName;

    @Column(name="warehouse_code")
    @Expose                    public String WarehouseCode;

    /**
     * Date and DateAndTime are stored as the strings received, not parsed.
     */
    @Column(name="date")
    @Expose                    public String Date;

    @Column(name="note_one")
    @Expose                    public String NoteOne;

    @Column(name="note_two")
    @Expose                    public String NoteTwo;

    @Column(name="amount")
    @Expose                    public double Amount;

    @Column(name="user_name")
    @Expose                    public String UserName;

    @Column(name="date_and_time")
    @Expose                    public String DateAndTime;

    /**
     * Read with getBoolean during write, as is AtReception; a missing key throws and the order is
     * not saved.
     */
    @Column(name="received")
    @Expose  public boolean Received;

    @Column(name="status")
    @Expose  public String Status;

    @Column(name="products_quantity")
    @Expose public int ProductsQuantity;

    @Column(name="cost_center_name")
    @Expose public String CostCenterName;

    @Column(name="warehouse_name")
    @Expose public String WarehouseName;

    @Column(name="event_id")
    @Expose public int EventId;

    @Column(name="reception_user_id")
    @Expose public int ReceptionUserId;

    @Column(name="at_reception")
    @Expose public boolean AtReception;


    /**
     * Every row with no filter or order.
     */
    public static List<PurchaseOrder> readAll(){
        return new Select().from(PurchaseOrder.class).execute();
    }

    /**
     * Pages with SQL LIMIT and OFFSET and no ORDER BY, so row order is whatever SQLite returns.
     * For example, limit 20 and offset 40 skips 40 rows and returns up to the next 20; past the
     * end the list is empty.
     */
    public static List<PurchaseOrder> read(int limit, int offset){
        return new Select().from(PurchaseOrder.class).limit(limit).offset(offset).execute();
    }

    /**
     * Matches the purchase_order_id column; write never removes an earlier row with the same id,
     * so several rows can match and the first one returned wins; no match gives null.
     */
    public static PurchaseOrder read(int purchaseOrderId){
        return new Select().from(PurchaseOrder.class).where("purchase_order_id = ?",purchaseOrderId).executeSingle();
    }

    /**
     * First row of the table, or null when it is empty.
     */
    public static PurchaseOrder read(){
        return new Select().from(PurchaseOrder.class).executeSingle();
    }

    public static void write(JSONArray array){
        if(array!=null){
            try {
                for (int i=0;i<array.length();i++){
                    JSONObject object = array.getJSONObject(i);
                    write(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a new row on each call, so the same order written twice appears twice. Any missing
     * key or wrongly typed value throws before save; the catch prints the trace and this order is
     * skipped while the array loop continues.
     */
    public static void write(JSONObject object){
        if(object!=null){
            try {
                PurchaseOrder model = new PurchaseOrder();
                model.PurchaseOrderId = object.getInt("PurchaseOrderId");
                model.CompanyCode = object.getString("CompanyCode");
                model.PurchaseOrderCode = object.getString("PurchaseOrderCode");
                model.CostCenterCode = object.getString("CostCenterCode");
                model.SupplierCode = object.getString("SupplierCode");
                model.SupplierName = object.getString("SupplierName");
                model.WarehouseCode = object.getString("WarehouseCode");
                model.Date = object.getString("Date");
                model.NoteOne = object.getString("NoteOne");
                model.NoteTwo = object.getString("NoteTwo");
                model.Amount = object.getDouble("Amount");
                model.UserName = object.getString("UserName");
                model.DateAndTime = object.getString("DateAndTime");
                model.Status = object.getString("Status");
                model.ProductsQuantity = object.getInt("ProductsQuantity");
                model.CostCenterName = object.getString("CostCenterName");
                model.WarehouseName = object.getString("WarehouseName");
                model.EventId = object.getInt("EventId");
                model.ReceptionUserId = object.getInt("ReceptionUserId");
                model.AtReception = object.getBoolean("AtReception");
                model.Received = object.getBoolean("Received");
                model.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll(){
        new Delete().from(PurchaseOrder.class).execute();
    }
}
