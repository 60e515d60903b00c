/*
 * Stores serial-numbered inventory items in the inventory_serial SQLite table through
 * ActiveAndroid, with static helpers to query, load from JSON, clear and update rows. JSON arrays
 * pass through write(JSONArray) into write(JSONObject), which inserts one new row per object, so
 * loading the same data twice without deleteAll() in between leaves duplicate rows. The update
 * methods match rows by serial_id and serial_number and change only their inventory code and
 * location.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "inventory_serial")
public class InventorySerial extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "serial_id")
    @Expose
    public int SerialId;

    @Column(name = "serial_number")
    @Expose
    public String SerialNumber;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "available")
    @Expose
    public int Available;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "reserved")
    @Expose
    public int Reserved;

    @Column(name = "serial_detail_id")
    @Expose
    public int SerialDetailId;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    /**
     * write() never reads this flag from JSON, so inserted rows store false until the field is set
     * and saved elsewhere.
     */
    @Column(name = "is_selected")
    @Expose
    public boolean isSelected;


    public static List<InventorySerial> readAll() {
        return new Select()
                .from(InventorySerial.class)
                .execute();
    }


    /**
     * The operation argument is compared against the inventory_code column.
     */
    public static List<InventorySerial> readAll(String operation) {
        return new Select()
                .from(InventorySerial.class)
                .where("inventory_code = ?", operation)
                .execute();
    }


    /**
     * Returns the first row whose reference matches, or null when none does; no ordering is given,
     * so with duplicate references the query does not fix which row comes back.
     */
    public static InventorySerial read(String reference) {
        return new Select()
                .from(InventorySerial.class)
                .where("reference = ?", reference)
                .executeSingle();
    }


    public static InventorySerial read() {
        return new Select()
                .from(InventorySerial.class)
                .executeSingle();
    }


    public static void write(JSONArray array) {
        if (array != null) {
            try {
                // Each element goes through write(JSONObject), which catches its own errors, so a
                // bad object is just skipped; the outer catch only fires when getJSONObject fails
                // on a non-object element, which ends the loop and keeps the rows saved before it.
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
                // A fresh model has no Id, so save() inserts a new row rather than updating an
                // existing row with the same SerialId.
                InventorySerial serial = new InventorySerial();
                // Every key is read with a strict getter, so a missing or mistyped key throws
                // before save() and nothing is stored for this object.
                serial.CompanyCode = obj.getString("CompanyCode");
                serial.SerialId = obj.getInt("SerialId");
                serial.SerialNumber = obj.getString("SerialNumber");
                serial.Reference = obj.getString("Reference");
                serial.Available  = obj.getInt("Available");
                serial.WarehouseCode = obj.getString("WarehouseCode");
                serial.Reserved  = obj.getInt("Reserved");
                serial.SerialDetailId  = obj.getInt("SerialDetailId");
                serial.InventoryCode = obj.getString("InventoryCode");
                serial.LocationId  = obj.getInt("LocationId");
                serial.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void deleteAll() {
        new Delete()
                .from(InventorySerial.class)
                .execute();
    }


    public static void update(InventorySerial serial) {
        // Changes every row matching both keys, so duplicated serials all move together; other
        // columns and the passed object itself are left as they are.
        new Update(InventorySerial.class)
                .set("inventory_code = ?, location_id = ?", serial.InventoryCode, serial.LocationId)
                .where("serial_id = ? AND serial_number = ?", serial.SerialId, serial.SerialNumber)
                .execute();
    }


    public static void update(ArrayList<InventorySerial> list) {
        // Runs one UPDATE per element with the same matching rule as update(InventorySerial); an
        // empty list does nothing and a null list throws NullPointerException.
        for (InventorySerial serial : list) {
            new Update(InventorySerial.class)
                    .set("inventory_code = ?, location_id = ?", serial.InventoryCode, serial.LocationId)
                    .where("serial_id = ? AND serial_number = ?", serial.SerialId, serial.SerialNumber)
                    .execute();
        }
    }

}
