/*
 * Mirrors inventory headers into the inventory table. write(JSONArray) hands each element to
 * write(JSONObject), which maps each key onto a new row and saves it; rows can be looked up by
 * inventory_code, fetched all at once, or cleared with deleteAll. Nothing here merges with stored
 * rows, so writing the same JSON twice stores it twice unless deleteAll runs in between.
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

@Table(name = "inventory")
public class Inventory extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "inventory_date")
    @Expose
    public String InventoryDate;

    @Column(name = "note_one")
    @Expose
    public String NoteOne;

    @Column(name = "note_two")
    @Expose
    public String NoteTwo;

    @Column(name = "inventory_type")
    @Expose
    public String InventoryType;

    @Column(name = "status")
    @Expose
    public String Status;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "warehouse_name")
    @Expose
    public String WarehouseName;

    @Column(name = "partial")
    @Expose
    public int Partial;

    @Column(name = "inventory_date_time")
    @Expose
    public String InventoryDateTime;

    @Column(name = "by_location")
    @Expose
    public int ByLocation;

    public static List<Inventory> readAll(){

        return new Select().from(Inventory.class).execute();
    }

    /**
     * Returns the first row with this code, or null; duplicate rows from repeated writes are not
     * told apart.
     */
    public static Inventory read(String inventoryCode){

        return new Select().from(Inventory.class)
                .where("inventory_code = ?", inventoryCode)
                .executeSingle();
    }

    /**
     * Returns whichever row SQLite yields first, with no ordering, or null when the table is
     * empty.
     */
    public static Inventory read(){

        return new Select().from(Inventory.class).executeSingle();
    }

    /**
     * Passes each element on. A non-object element throws inside this try and stops the loop, with
     * earlier rows already saved; errors inside one element are caught by write(JSONObject), so
     * the loop continues past them.
     */
    public static void write(JSONArray inventoryJson) {

        if (inventoryJson != null) {
            try {
                for (int i = 0; i < inventoryJson.length(); i++) {

                    JSONObject inventoryJsonObject = inventoryJson.getJSONObject(i);
                    Inventory.write(inventoryJsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every listed key must be present with a convertible value. The first getter that fails
     * throws, the partly filled object is never saved, and the error is only printed. A null
     * object is ignored.
     */
    public static void write(JSONObject inventoryJson) {

        if (inventoryJson != null) {
            try {
                    Inventory inventory = new Inventory();

                    inventory.CompanyCode = inventoryJson.getString("CompanyCode");
                    inventory.InventoryCode = inventoryJson.getString("InventoryCode");
                    inventory.InventoryDate = inventoryJson.getString("InventoryDate");
                    inventory.NoteOne = inventoryJson.getString("NoteOne");
                    inventory.NoteTwo = inventoryJson.getString("NoteTwo");
                    inventory.InventoryType = inventoryJson.getString("InventoryType");
                    inventory.Status = inventoryJson.getString("Status");
                    inventory.WarehouseCode = inventoryJson.getString("WarehouseCode");
                    inventory.WarehouseName = inventoryJson.getString("WarehouseName");
                    inventory.Partial = inventoryJson.getInt("Partial");
                    inventory.InventoryDateTime = inventoryJson.getString("InventoryDateTime");
                    inventory.ByLocation = inventoryJson.getInt("ByLocation");
                    inventory.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every stored header; calling it before write keeps repeated writes of the same data
     * from piling up duplicates.
     */
    public static void deleteAll() {
        new Delete()
                .from(Inventory.class)
                .execute();
    }
}
