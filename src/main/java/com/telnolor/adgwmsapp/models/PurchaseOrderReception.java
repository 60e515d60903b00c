/*
 * Keeps purchase order receptions, the header of a receipt against an order, in a local SQLite
 * table through ActiveAndroid. JSON from the array or single-object write becomes one new row per
 * reception, and reads return rows by reception id, by order id, or without a filter. The list
 * fields for details, transit details, lots and serial documents are carried only on the in-memory
 * object and never reach this table. update rewrites most of the header columns for rows matched
 * by order id, and deleteAll clears the table.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "purchase_order_reception")
public class PurchaseOrderReception extends Model implements Serializable {

    @Column(name = "purchase_order_reception_id") @Expose public int PurchaseOrderReceptionId;
    @Column(name = "company_code") @Expose public String CompanyCode;
    @Column(name = "cost_center_code") @Expose public String CostCenterCode;
    @Column(name = "purchase_order_reception_code") @Expose public String PurchaseOrderReceptionCode;
    @Column(name = "purchase_order_id") @Expose public int PurchaseOrderId;
    @Column(name = "purchase_order_code") @Expose public String PurchaseOrderCode;
    @Column(name = "note") @Expose public String Note;
    @Column(name = "date") @Expose public String Date;
    @Column(name = "warehouse_code") @Expose public String WarehouseCode;
    @Column(name = "date_and_time") @Expose public String DateAndTime;
    @Column(name = "user_name") @Expose public String UserName;
    @Column(name = "user_full_name") @Expose public String UserFullName;
    /**
     * Held as a double although the JSON write never sets it, so it stays 0 until update stores a
     * value.
     */
    @Column(name = "user_id") @Expose public double UserId;
    @Column(name = "status") @Expose public String Status;
    @Column(name = "supplier_code") @Expose public String SupplierCode;
    @Column(name = "supplier_name") @Expose public String SupplierName;
    @Column(name = "products_quantity") @Expose public int ProductsQuantity;
    @Column(name = "invoice_code") @Expose public String InvoiceCode;
    @Column(name = "packing_slip_code") @Expose public String PackingSlipCode;
    @Column(name = "event_id") @Expose public int EventId;
    @Column(name = "reception_user_id") @Expose public int ReceptionUserId;
    @Column(name = "at_reception") @Expose public boolean AtReception;
    @Column(name = "received") @Expose public boolean Received;
    @Expose public ArrayList<PurchaseOrderReceptionDetail> Details;
    @Expose public ArrayList<V2LocationTransitDetail> LocationTransitDetails;
    @Expose public ArrayList<V2LocationTransitLotDetail> LocationTransitLotDetails;
    @Expose public ArrayList<V2SerialDocument> SerialDocuments;
    @Expose public ArrayList<V2ReceptionLot> ReceptionLots;

    public static List<PurchaseOrderReception> readAll() {
        return new Select()
                .from(PurchaseOrderReception.class)
                .execute();
    }

    /**
     * Returns the first row whose server reception id matches, or null when none does.
     */
    public static PurchaseOrderReception read(int purchase_order_reception_id) {
        return new Select()
                .from(PurchaseOrderReception.class)
                .where("purchase_order_reception_id = ?", purchase_order_reception_id)
                .executeSingle();
    }

    /**
     * Looks up by order rather than by reception id; if an order has several receptions, only the
     * first row SQLite returns comes back, or null when there are none.
     */
    public static PurchaseOrderReception readByOrder(int purchase_order_id) {
        return new Select()
                .from(PurchaseOrderReception.class)
                .where("purchase_order_id = ?", purchase_order_id)
                .executeSingle();
    }

    /**
     * Has no filter or ORDER BY, so any stored reception may come back, or null on an empty table.
     */
    public static PurchaseOrderReception read() {
        return new Select()
                .from(PurchaseOrderReception.class)
                .executeSingle();
    }

    public static void write(JSONArray receptions) {
        if(receptions != null) {
            try {
                // A malformed reception is skipped inside the single-object write; only a
                // non-object element ends the loop early and drops the remaining entries.
                for (int i = 0; i < receptions.length(); i++) {
                    JSONObject reception = receptions.getJSONObject(i);
                    write(reception);
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public static void write(JSONObject reception) {
        if(reception != null) {
            try {
                // Always inserts a new row, because the model starts with no row id. UserFullName
                // and UserId are not read from the JSON, so they stay null and 0 until update sets
                // them.
                PurchaseOrderReception element = new PurchaseOrderReception();
                // Any missing or unconvertible key throws here or below, and the whole reception
                // is then skipped with only a printed stack trace.
                element.PurchaseOrderReceptionId = reception.getInt("PurchaseOrderReceptionId");
                element.PurchaseOrderId = reception.getInt("PurchaseOrderId");
                element.PurchaseOrderCode = reception.getString("PurchaseOrderCode");
                element.CompanyCode = reception.getString("CompanyCode");
                element.CostCenterCode = reception.getString("CostCenterCode");
                element.PurchaseOrderReceptionCode = reception.getString("PurchaseOrderReceptionCode");
                element.Note = reception.getString("Note");
                element.Date = reception.getString("Date");
                element.WarehouseCode = reception.getString("WarehouseCode");
                element.DateAndTime = reception.getString("DateAndTime");
                element.UserName = reception.getString("UserName");
                element.Status = reception.getString("Status");
                element.SupplierCode = reception.getString("SupplierCode");
                element.SupplierName = reception.getString("SupplierName");
                element.ProductsQuantity = reception.getInt("ProductsQuantity");
                element.InvoiceCode = reception.getString("InvoiceCode");
                element.PackingSlipCode = reception.getString("PackingSlipCode");
                element.EventId = reception.getInt("EventId");
                element.ReceptionUserId = reception.getInt("ReceptionUserId");
                // getBoolean accepts JSON true or false and the strings "true" or "false"; any
                // other value throws and skips this reception.
                element.AtReception = reception.getBoolean("AtReception");
                element.Received = reception.getBoolean("Received");
                element.save();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Clears every reception row; without this, writing the same receptions again adds duplicate
     * rows.
     */
    public static void deleteAll() {
        new Delete().from(PurchaseOrderReception.class).execute();
    }

    public static void update(PurchaseOrderReception reception) {
        // Matches on PurchaseOrderId, not on the reception's own id, so every reception row of
        // that order gets these values. Company, cost center, warehouse and the order and
        // reception codes are left as stored. The sixteen values must stay in the same order as
        // the sixteen placeholders, and the two flags go in as 1 or 0 because SQLite stores
        // booleans as integers.
        new Update(PurchaseOrderReception.class)
                .set("note = ?, date = ?, date_and_time = ?, user_name = ?, user_full_name = ?, user_id = ?, status = ?, supplier_code = ?, supplier_name = ?, products_quantity = ?, invoice_code = ?, packing_slip_code = ?, event_id = ?, reception_user_id = ?, at_reception = ?, received = ?",
                        reception.Note, reception.Date, reception.DateAndTime, reception.UserName, reception.UserFullName,
                        reception.UserId, reception.Status, reception.SupplierCode, reception.SupplierName,
                        reception.ProductsQuantity, reception.InvoiceCode, reception.PackingSlipCode, reception.EventId, reception.ReceptionUserId,  reception.AtReception ? 1 : 0,  reception.Received ? 1 : 0)
                .where("purchase_order_id = ?", reception.PurchaseOrderId)
                .execute();
    }
}
