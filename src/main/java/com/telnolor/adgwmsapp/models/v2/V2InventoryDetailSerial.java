/*
 * Records the serial numbers counted for an inventory detail at a location, in a local
 * ActiveAndroid table linked to the detail by company code, inventory code and reference. Lookups
 * find one serial within a detail, optionally at one location, or list a detail's serials overall
 * or per location. Updates and single deletes go by local row id, while delete(detail) removes all
 * of a detail's serials. write saves rows one at a time and prints any failure.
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

@Table(name = "v2_inventory_detail_serial")
public class V2InventoryDetailSerial extends Model implements Serializable {
    @Column(name = "detail_serial_id")
    @Expose
    public int DetailSerialId;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "serial_number")
    @Expose
    public String SerialNumber;

    public static List<V2InventoryDetailSerial> readAll() {
        return new Select()
                .from(V2InventoryDetailSerial.class)
                .execute();
    }

    /**
     * Returns the first row with this serial number for the detail at the given location, or null
     * when the serial is not recorded there.
     */
    public static V2InventoryDetailSerial read(String serialNumber, V2InventoryDetail inventoryDetail, int locationId) {
        return new Select()
                .from(V2InventoryDetailSerial.class)
                .where("serial_number = ? AND company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", serialNumber, inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .executeSingle();
    }

    /**
     * Performs the same check across all of the detail's locations, so a serial recorded at any
     * location is found.
     */
    public static V2InventoryDetailSerial read(String serialNumber, V2InventoryDetail inventoryDetail) {
        return new Select()
                .from(V2InventoryDetailSerial.class)
                .where("serial_number = ? AND company_code = ? AND inventory_code = ? AND reference = ?", serialNumber, inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .executeSingle();
    }

    /**
     * Changes only the serial number text of the row with this local Id. The location and key
     * fields stay as stored.
     */
    public static void update(V2InventoryDetailSerial inventoryDetailSerial) {
        new Update(V2InventoryDetailSerial.class)
                .set("serial_number = ?", inventoryDetailSerial.SerialNumber)
                .where("Id = ?", inventoryDetailSerial.getId())
                .execute();
    }

    public static List<V2InventoryDetailSerial> readAll(V2InventoryDetail inventoryDetail) {
        return new Select()
                .from(V2InventoryDetailSerial.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();
    }

    /**
     * Returns the detail's serials at one location, and the list size gives the count there.
     */
    public static List<V2InventoryDetailSerial> readAll(V2InventoryDetail inventoryDetail, int locationId) {
        return new Select()
                .from(V2InventoryDetailSerial.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ? AND location_id = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference, locationId)
                .execute();
    }

    public static void deleteAll() {
        new Delete()
                .from(V2InventoryDetailSerial.class)
                .execute();
    }

    public static void delete(V2InventoryDetailSerial inventoryDetailSerial) {
        new Delete()
                .from(V2InventoryDetailSerial.class)
                .where("Id = ?", inventoryDetailSerial.getId())
                .execute();
    }

    /**
     * Clears every serial of the detail at all locations, matched on the three key fields.
     */
    public static void delete(V2InventoryDetail inventoryDetail) {
        new Delete()
                .from(V2InventoryDetailSerial.class)
                .where("company_code = ? AND inventory_code = ? AND reference = ?", inventoryDetail.CompanyCode, inventoryDetail.InventoryCode, inventoryDetail.Reference)
                .execute();
    }

    /**
     * A null or empty list does nothing. Otherwise each element goes through the single-object
     * write.
     */
    public static void write(ArrayList<V2InventoryDetailSerial> inventoryDetailSerials) {
        try {
            if (inventoryDetailSerials != null && !inventoryDetailSerials.isEmpty()) {
                for (V2InventoryDetailSerial inventoryDetailSerial : inventoryDetailSerials)
                    write(inventoryDetailSerial);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * save inserts or updates by row id. A null argument is skipped and exceptions are only
     * printed.
     */
    public static void write(V2InventoryDetailSerial inventoryDetailSerial) {
        if (inventoryDetailSerial !=null) {
            try {
                inventoryDetailSerial.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
