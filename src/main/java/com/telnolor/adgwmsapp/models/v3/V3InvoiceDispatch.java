/*
 * Maps an invoice dispatch header to an ActiveAndroid table. It holds an in-memory list of detail
 * lines that is saved with the header and loaded back only by the id lookup. Writing saves the
 * header and then its lines, and a failure is printed and rethrown. The picking checks scan the
 * loaded lines, so they depend on Details having been filled first.
 */
package com.telnolor.adgwmsapp.models.v3;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v3_invoice_dispatch")
public class V3InvoiceDispatch extends Model implements Serializable {

    @Column(name = "invoice_id")
    @Expose
    public int InvoiceId;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "invoice_code")
    @Expose
    public String InvoiceCode;

    @Column(name = "invoice_date")
    @Expose
    public String InvoiceDate;

    @Column(name = "customer_code")
    @Expose
    public String CustomerCode;

    @Column(name = "customer_name")
    @Expose
    public String CustomerName;

    @Column(name = "customer_city")
    @Expose
    public String CustomerCity;

    @Column(name = "customer_phone")
    @Expose
    public String CustomerPhone;

    @Column(name = "customer_address")
    @Expose
    public String CustomerAddress;

    @Column(name = "boxes")
    @Expose
    public int Boxes;

    @Column(name = "full_pickup")
    @Expose
    public int FullPickup;

    @Column(name = "notes")
    @Expose
    public String Notes;

    @Column(name = "carrier_id")
    @Expose
    public int CarrierId;

    @Column(name = "driver_code")
    @Expose
    public String DriverCode;

    @Column(name = "user_name")
    @Expose
    public String UserName;

    @Column(name = "user_alias")
    @Expose
    public String UserAlias;

    @Column(name = "sum_quantity")
    @Expose
    public int SumQuantity;

    @Column(name = "pending_items")
    @Expose
    public double PendingItems;

    /**
     * Not a column: it is filled only by read(int) or by deserialization, and every other read
     * leaves it null.
     */
    @Expose
    public ArrayList<V3InvoiceDispatchDetail> Details;

    public static List<V3InvoiceDispatch> readAll() {
        return new Select().from(V3InvoiceDispatch.class).execute();
    }

    /**
     * Lists the invoices of one company.
     */
    public static List<V3InvoiceDispatch> readAll(String companyCode) {
        return new Select().from(V3InvoiceDispatch.class).where("company_code = ?", companyCode).execute();
    }

    public static V3InvoiceDispatch read(String companyCode, String invoiceCode) {
        return new Select().from(V3InvoiceDispatch.class).where("company_code = ? AND invoice_code = ?", companyCode, invoiceCode).executeSingle();
    }

    /**
     * Details come from V3InvoiceDispatchDetail.readAll(int), which sets each line's pickingStatus
     * and sorts the lines by it.
     */
    public static V3InvoiceDispatch read(int invoiceId) {
        V3InvoiceDispatch invoiceDispatch = new Select().from(V3InvoiceDispatch.class).where("invoice_id = ?", invoiceId).executeSingle();
        if (invoiceDispatch != null) {
            invoiceDispatch.Details = V3InvoiceDispatchDetail.readAll(invoiceDispatch.InvoiceId);
        }
        return invoiceDispatch;
    }

    /**
     * Returns the first invoice of the company, or null; Details stays unloaded.
     */
    public static V3InvoiceDispatch readSingle(String companyCode) {
        return new Select().from(V3InvoiceDispatch.class).where("company_code = ?", companyCode).executeSingle();
    }

    /**
     * Pages the company's invoices. With no ORDER BY, page contents depend on the database's row
     * order. Example: limit 20 and offset 40 give the third page.
     */
    public static List<V3InvoiceDispatch> read(String companyCode, int limit, int offset) {
        return new Select().from(V3InvoiceDispatch.class)
                .where("company_code = ?", companyCode)
                .limit(limit)
                .offset(offset)
                .execute();
    }

    /**
     * The single write rethrows, so the first failing invoice is printed twice and ends the loop.
     * Later invoices are not saved, and the exception does not reach this method's caller.
     */
    public static void write(ArrayList<V3InvoiceDispatch> invoiceDispatches) {
        try {
            if (invoiceDispatches != null && !invoiceDispatches.isEmpty()) {
                for (V3InvoiceDispatch invoiceDispatch : invoiceDispatches) {
                    write(invoiceDispatch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The header is saved before its lines. If a save throws, the error is printed and rethrown.
     */
    public static void write(V3InvoiceDispatch invoiceDispatch) {
        if (invoiceDispatch != null) {
            try {
                invoiceDispatch.save();
                V3InvoiceDispatchDetail.write(invoiceDispatch.Details);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    public static void deleteAll() {
        new Delete().from(V3InvoiceDispatch.class).execute();
    }

    /**
     * Returns true as soon as any loaded line has a picked quantity above zero, and false when
     * Details is null or empty.
     */
    public boolean isPickingStarted() {
        if (Details != null && !Details.isEmpty()) {
            for (V3InvoiceDispatchDetail detail : Details) {
                if (detail.PickedQuantity > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares doubles exactly: pending 5 and picked 3 give false. With Details null or empty, no
     * line can fail the check, so the method returns true.
     */
    public boolean isFullPicked() {
        if (Details != null && !Details.isEmpty()) {
            for (V3InvoiceDispatchDetail detail : Details) {
                if (detail.PickedQuantity != detail.PendingQuantity) {
                    return false;
                }
            }
        }
        return true;
    }
}
