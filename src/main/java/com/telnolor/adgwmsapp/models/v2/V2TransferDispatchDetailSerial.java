/*
 * Maps one serial-numbered unit of a transfer dispatch line to an ActiveAndroid table and adds
 * static helpers to query, update, delete and save rows. Most lookups take a
 * V2TransferDispatchDetail and match on its company code and product reference, plus its transfer
 * request code or a location id. The update helper writes availability and selection flags back by
 * a five-column key. The write helpers save rows one at a time and print any failure instead of
 * passing it on. @Expose makes each column visible to a Gson instance that skips unexposed fields.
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

@Table(name = "v2_transfer_dispatch_detail_serial")
public class V2TransferDispatchDetailSerial extends Model implements Serializable {

    @Expose
    @Column(name = "transfer_dispatch_detail_serial_id")
    public int TransferDispatchDetailSerialId;

    @Expose
    @Column(name = "transfer_dispatch_id")
    public int TransferDispatchId;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "cost_center_code")
    public String CostCenterCode;

    @Expose
    @Column(name = "transfer_request_code")
    public String TransferRequestCode;

    @Expose
    @Column(name = "transfer_dispatch_date")
    public String TransferDispatchDate;

    @Expose
    @Column(name = "product_reference")
    public String ProductReference;

    @Expose
    @Column(name = "serial_id")
    public int SerialId;

    @Expose
    @Column(name = "serial_number")
    public String SerialNumber;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "item_id")
    public int ItemId;

    @Expose
    @Column(name = "item_status")
    public String ItemStatus;

    @Expose
    @Column(name = "serial_reserved")
    public boolean SerialReserved;

    @Expose
    @Column(name = "serial_available")
    public boolean SerialAvailable;

    /**
     * Stored as the is_selected column; update writes it as 1 or 0.
     */
    @Expose
    @Column(name = "is_selected")
    public boolean isSelected;

    /**
     * Returns every row, unfiltered.
     */
    public static List<V2TransferDispatchDetailSerial> readAll() {
        return new Select().from(V2TransferDispatchDetailSerial.class).execute();
    }

    /**
     * Returns the first row the query yields, or null when the table is empty; with no ORDER BY,
     * which row comes first is not fixed.
     */
    public static V2TransferDispatchDetailSerial read() {
        return new Select().from(V2TransferDispatchDetailSerial.class).executeSingle();
    }

    /**
     * Booleans are passed as 1 or 0 because SQLite keeps them as integers. The row's transfer
     * request code is also overwritten with the object's value. The WHERE clause ignores
     * serial_number and the old transfer_request_code, so every row sharing company, warehouse,
     * product, location and serial id is changed together.
     */
    public static void update(V2TransferDispatchDetailSerial transferDispatchDetailSerial, boolean available, boolean isSelected) {
        new Update(V2TransferDispatchDetailSerial.class)
                .set("serial_available = ?, is_selected = ?, transfer_request_code = ?",  available ? 1 : 0, isSelected ? 1 : 0, transferDispatchDetailSerial.TransferRequestCode)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ? AND serial_id = ?", transferDispatchDetailSerial.CompanyCode,  transferDispatchDetailSerial.WarehouseCode,  transferDispatchDetailSerial.ProductReference, transferDispatchDetailSerial.LocationId, transferDispatchDetailSerial.SerialId)
                .execute();
    }

    /**
     * Finds one serial by its number within the detail's company, product and transfer request,
     * limited to a single location; executeSingle gives the first match or null.
     */
    public static V2TransferDispatchDetailSerial read(String serialNumber, V2TransferDispatchDetail transferDispatchDetail, int locationId) {
        return new Select().from(V2TransferDispatchDetailSerial.class).where("serial_number = ? AND company_code = ? AND product_reference = ? AND transfer_request_code = ? AND location_id = ?", serialNumber, transferDispatchDetail.CompanyCode, transferDispatchDetail.ProductReference, transferDispatchDetail.TransferRequestCode, locationId).executeSingle();
    }

    /**
     * Same match as the overload above but without the location, so a serial held at any location
     * is found.
     */
    public static V2TransferDispatchDetailSerial read(String serialNumber, V2TransferDispatchDetail transferDispatchDetail) {
        return new Select().from(V2TransferDispatchDetailSerial.class).where("serial_number = ? AND company_code = ? AND product_reference = ? AND transfer_request_code = ?", serialNumber, transferDispatchDetail.CompanyCode, transferDispatchDetail.ProductReference, transferDispatchDetail.TransferRequestCode).executeSingle();
    }

    /**
     * Filters by company, product and location only, not by transfer request, so serials belonging
     * to other requests for the same product are included.
     */
    public static List<V2TransferDispatchDetailSerial> readAll(V2TransferDispatchDetail transferDispatchDetail, int locationId) {
        return new Select().from(V2TransferDispatchDetailSerial.class).where("company_code = ? AND product_reference = ? AND location_id = ?", transferDispatchDetail.CompanyCode, transferDispatchDetail.ProductReference, locationId).execute();
    }

    /**
     * Filters by the detail's transfer request but across all locations.
     */
    public static List<V2TransferDispatchDetailSerial> readAll(V2TransferDispatchDetail transferDispatchDetail) {
        return new Select().from(V2TransferDispatchDetailSerial.class).where("company_code = ? AND product_reference = ? AND transfer_request_code = ?", transferDispatchDetail.CompanyCode, transferDispatchDetail.ProductReference, transferDispatchDetail.TransferRequestCode).execute();
    }

    public static void deleteAll() {
        new Delete().from(V2TransferDispatchDetailSerial.class).execute();
    }

    /**
     * Deletes by ActiveAndroid's local Id, so it only affects a row this object was loaded from or
     * saved as.
     */
    public static void delete(V2TransferDispatchDetailSerial transferDispatchDetailSerial) {
        new Delete().from(V2TransferDispatchDetailSerial.class).where("Id = ?", transferDispatchDetailSerial.getId()).execute();
    }

    /**
     * Null or empty input does nothing. Each single write already catches its own save errors, so
     * one failed row does not stop the rest.
     */
    public static void write(ArrayList<V2TransferDispatchDetailSerial> transferDispatchDetailSerials) {
        try {
            if (transferDispatchDetailSerials != null && !transferDispatchDetailSerials.isEmpty()) {
                for (V2TransferDispatchDetailSerial transferDispatchDetailSerial : transferDispatchDetailSerials) {
                    write(transferDispatchDetailSerial);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * save() inserts or updates by local Id. A failure is printed and swallowed, so the caller
     * cannot tell that the row was not stored; null is ignored.
     */
    public static void write(V2TransferDispatchDetailSerial transferDispatchDetailSerial) {
        if (transferDispatchDetailSerial != null) {
            try {
                transferDispatchDetailSerial.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
