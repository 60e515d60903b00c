/*
 * Stores serial-number rows for location transfer detail lines in a local ActiveAndroid table, and
 * Gson carries the same fields through the @Expose marks. Lookups, selection updates and deletes
 * are keyed on company, warehouse, product reference and location. These keys come from a
 * V2LocationTransferDetail or from the row itself, with serial_number or serial_id narrowing the
 * match to one serial. The is_selected flag is set through update and read back by
 * readAllSelected, so a selection must be written before it can be listed. Write failures are
 * printed and swallowed, so callers never see them.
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

@Table(name = "V2_location_transfer_detail_serial")
public class V2LocationTransferDetailSerial extends Model implements Serializable {

    /**
     * Serial key that update and delete match on, together with the four location key columns; the
     * row Id that Model keeps is not used by those methods.
     */
    @Column(name = "location_transfer_detail_serial_id")
    @Expose
    public int LocationTransferDetailSerialId;

    @Column(name = "location_transfer_code")
    @Expose
    public String LocationTransferCode;

    @Column(name = "location_transfer_id")
    @Expose
    public int LocationTransferId;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "date")
    @Expose
    public String Date;

    @Column(name = "transaction_code")
    @Expose
    public String TransactionCode;

    @Column(name = "product_reference")
    @Expose
    public String ProductReference;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "serial_id")
    @Expose
    public int SerialId;

    @Column(name = "serial_number")
    @Expose
    public String SerialNumber;

    /**
     * Written as 1 or 0 by update, in the same statement as is_selected.
     */
    @Column(name = "available")
    @Expose
    public boolean Available;

    /**
     * Filter column for readAllSelected; update sets it directly in the table without touching any
     * loaded object.
     */
    @Column(name = "is_selected")
    @Expose
    public boolean isSelected;

    @Column(name = "reserved")
    @Expose
    public boolean Reserved;

    // Services

    public static List<V2LocationTransferDetailSerial> readAll() {
        // Returns every serial row in the table with no filter or ordering; an empty table gives
        // an empty list.
        List<V2LocationTransferDetailSerial> locationTransferDetailSerials = new Select()
                .from(V2LocationTransferDetailSerial.class).execute();
        return locationTransferDetailSerials;
    }

    /**
     * Returns one row with no filter or ordering, or null when the table is empty; which row comes
     * back is left to SQLite.
     */
    public static V2LocationTransferDetailSerial read() {
        V2LocationTransferDetailSerial locationTransferDetailSerial = new Select()
                .from(V2LocationTransferDetailSerial.class).executeSingle();
        return locationTransferDetailSerial;
    }

    /**
     * Finds the serial whose serial_number equals criteria within the detail's company, warehouse,
     * product and location. executeSingle gives the first match or null, so a number not stored
     * there yields null.
     */
    public static V2LocationTransferDetailSerial read(V2LocationTransferDetail locationTransferDetail, String criteria) {
        V2LocationTransferDetailSerial locationTransferDetailSerial = new Select()
                .from(V2LocationTransferDetailSerial.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ? AND serial_number = ?",
                locationTransferDetail.CompanyCode, locationTransferDetail.WarehouseCode,
                locationTransferDetail.ProductReference, locationTransferDetail.LocationId, criteria)
                .executeSingle();
        return locationTransferDetailSerial;
    }
    
    /**
     * Lists every serial stored for the detail's product at its location, whatever their selection
     * or availability.
     */
    public static List<V2LocationTransferDetailSerial> readAll(V2LocationTransferDetail locationTransferDetail) {
        List<V2LocationTransferDetailSerial> locationTransferDetailSerials = new Select()
                .from(V2LocationTransferDetailSerial.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ?",
                locationTransferDetail.CompanyCode, locationTransferDetail.WarehouseCode,
                locationTransferDetail.ProductReference, locationTransferDetail.LocationId)
                .execute();
        return locationTransferDetailSerials;
    }

    /**
     * The bare is_selected term is true for any nonzero value, so rows that update wrote with 1
     * are returned and rows with 0 are not.
     */
    public static List<V2LocationTransferDetailSerial> readAllSelected(V2LocationTransferDetail locationTransferDetail) {
        List<V2LocationTransferDetailSerial> locationTransferDetailSerials = new Select()
                .from(V2LocationTransferDetailSerial.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ? AND is_selected",
                locationTransferDetail.CompanyCode, locationTransferDetail.WarehouseCode,
                locationTransferDetail.ProductReference, locationTransferDetail.LocationId)
                .execute();
        return locationTransferDetailSerials;
    }

    /**
     * The booleans are bound as 1 or 0 to match how the columns hold them. Rows are matched by the
     * four detail keys plus serial_id, not by the model Id, so every row sharing that serial gets
     * the new flags. The passed object's own fields stay as they were, so re-read to see the
     * change.
     */
    public static void update(V2LocationTransferDetailSerial locationTransferDetailSerial, boolean isAvailable, boolean isSelected) {
        new Update(V2LocationTransferDetailSerial.class)
                .set("available = ?, is_selected = ?", (isAvailable) ? 1 : 0, (isSelected) ? 1 : 0)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ? AND serial_id = ?",
                locationTransferDetailSerial.CompanyCode, locationTransferDetailSerial.WarehouseCode,
                locationTransferDetailSerial.ProductReference, locationTransferDetailSerial.LocationId,
                locationTransferDetailSerial.SerialId)
                .execute();
    }

    /**
     * Each element goes through write(single), which catches its own failure, so one bad row does
     * not stop the rest; a null or empty list does nothing.
     */
    public static void write(ArrayList<V2LocationTransferDetailSerial> locationTransferDetailSerials) {
        try {
            if (locationTransferDetailSerials != null && !locationTransferDetailSerials.isEmpty()) {
                for (V2LocationTransferDetailSerial locationTransferDetailSerial : locationTransferDetailSerials) {
                    write(locationTransferDetailSerial);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null argument is ignored; a save error is printed and dropped, leaving the caller no sign
     * that the row was not stored.
     */
    public static void write(V2LocationTransferDetailSerial locationTransferDetailSerial) {
        if (locationTransferDetailSerial != null) {
            try {
                locationTransferDetailSerial.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the whole table, for all companies and warehouses.
     */
    public static void deleteAll() {
        new Delete().from(V2LocationTransferDetailSerial.class).execute();
    }

    /**
     * Removes rows by the same five-column key as update, so every copy of one serial at one
     * location goes together.
     */
    public static void delete(V2LocationTransferDetailSerial locationTransferDetailSerial) {
        new Delete()
                .from(V2LocationTransferDetailSerial.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ? AND serial_id = ?",
                locationTransferDetailSerial.CompanyCode, locationTransferDetailSerial.WarehouseCode,
                locationTransferDetailSerial.ProductReference, locationTransferDetailSerial.LocationId,
                locationTransferDetailSerial.SerialId).execute();
    }
}
