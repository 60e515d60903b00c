/*
 * Maps invoice dispatch lines to an ActiveAndroid table. Lookups include a by-invoice read that
 * derives a transient picking status for each line and sorts the lines by it, and a read that
 * returns a line together with its bonification lines. Writes save line by line and rethrow the
 * first failure so the header write can stop.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Table(name = "v3_invoice_dispatch_detail")
public class V3InvoiceDispatchDetail extends Model implements Serializable {

    @Column(name = "detail_id")
    @Expose
    public int DetailId;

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

    @Column(name = "product_reference")
    @Expose
    public String ProductReference;

    @Column(name = "product_name")
    @Expose
    public String ProductName;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "unit_name")
    @Expose
    public String UnitName;

    @Column(name = "quantity")
    @Expose
    public double Quantity;

    @Column(name = "dispatch_quantity")
    @Expose
    public double DispatchQuantity;

    @Column(name = "returned_quantity")
    @Expose
    public double ReturnedQuantity;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "weighty_product")
    @Expose
    public int WeightyProduct;

    @Column(name = "reference_bonification")
    @Expose
    public String ReferenceBonification;

    /**
     * Holds the detail_id of the line this bonification line belongs to, as matched by
     * readAll(V3InvoiceDispatchDetail).
     */
    @Column(name = "detail_id_bonification")
    @Expose
    public int DetailIdBonification;

    @Column(name = "pending_quantity")
    @Expose
    public double PendingQuantity;

    @Column(name = "picked_quantity")
    @Expose
    public double PickedQuantity;

    /**
     * Not a column: it is set only by readAll(int) and stays 0 for lines from other reads.
     */
    public int pickingStatus; // 0 = No iniciado, 1 = Iniciado, 2 = Completado

    /**
     * Sorts by ascending status, 0 then 1 then 2. Because statuses are 0 to 2, the subtraction
     * stays small.
     */
    public static Comparator<V3InvoiceDispatchDetail> Comparator = (s1, s2) -> {
        int detail1 = s1.pickingStatus;
        int detail2 = s2.pickingStatus;
        return detail1 - detail2;
    };

    public static List<V3InvoiceDispatchDetail> readAll() {
        return new Select().from(V3InvoiceDispatchDetail.class).execute();
    }

    /**
     * Matches lines by company and invoice code, and leaves pickingStatus unset.
     */
    public static List<V3InvoiceDispatchDetail> readAll(String companyCode, String invoiceCode) {
        return new Select().from(V3InvoiceDispatchDetail.class).where("company_code = ? AND invoice_code = ?", companyCode, invoiceCode).execute();
    }

    /**
     * The cast assumes the query returns an ArrayList. Collections.sort is stable, so lines with
     * equal status keep their query order.
     */
    public static ArrayList<V3InvoiceDispatchDetail> readAll(int invoiceId) {
        List<V3InvoiceDispatchDetail> details = new Select().from(V3InvoiceDispatchDetail.class).where("invoice_id = ?", invoiceId).execute();

        if (details != null && !details.isEmpty()) {
            for (V3InvoiceDispatchDetail detail : details) {
                // Equality is checked first, so pending 0 with picked 0 counts as complete (2).
                // Pending 4 with picked 1 gives 1, and pending 4 with picked 0 gives 0.
                if (detail.PickedQuantity == detail.PendingQuantity) {
                    detail.pickingStatus = 2;
                } else if (detail.PickedQuantity > 0) {
                    detail.pickingStatus = 1;
                } else {
                    detail.pickingStatus = 0;
                }
            }

            Collections.sort(details, Comparator);
        }

        return (ArrayList<V3InvoiceDispatchDetail>) details;
    }

    public static V3InvoiceDispatchDetail read(String companyCode, int invoiceId, int detailId) {
        return new Select().from(V3InvoiceDispatchDetail.class).where("company_code = ? AND invoice_id = ? AND detail_id = ?", companyCode, invoiceId, detailId).executeSingle();
    }

    /**
     * Returns the line whose detail_id matches, plus every bonification line in the same invoice
     * that points to it and has the same product and unit.
     */
    public static ArrayList<V3InvoiceDispatchDetail> readAll(V3InvoiceDispatchDetail detail) {
        List<V3InvoiceDispatchDetail> details = new Select().from(V3InvoiceDispatchDetail.class).where("company_code = ? AND invoice_id = ? AND (detail_id = ? OR (detail_id_bonification = ? AND product_reference = ? AND unit_id = ?))", detail.CompanyCode, detail.InvoiceId, detail.DetailId, detail.DetailId, detail.ProductReference, detail.UnitId).execute();
        return (ArrayList<V3InvoiceDispatchDetail>) details;
    }

    /**
     * Null or empty input is ignored. A line's save failure is printed and rethrown to the
     * caller, which stops the loop.
     */
    public static void write(ArrayList<V3InvoiceDispatchDetail> invoiceDispatchDetails) {
        try {
            if (invoiceDispatchDetails != null && !invoiceDispatchDetails.isEmpty()) {
                for (V3InvoiceDispatchDetail invoiceDispatchDetail : invoiceDispatchDetails) {
                    write(invoiceDispatchDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Null is skipped. A save error is printed and rethrown to the caller.
     */
    public static void write(V3InvoiceDispatchDetail invoiceDispatchDetail) {
        if (invoiceDispatchDetail != null) {
            try {
                invoiceDispatchDetail.save();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Deletes every line of every invoice.
     */
    public static void deleteAll() {
        new Delete().from(V3InvoiceDispatchDetail.class).execute();
    }
}
