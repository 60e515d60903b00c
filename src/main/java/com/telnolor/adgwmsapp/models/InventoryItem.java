/*
 * Stores inventory items in inventory_item, each tied to an inventory, a product reference and a
 * location id and name. write(JSONArray) sends each element through write(JSONObject), which
 * copies nine keys into a fresh row and saves it. Reads filter by inventory_code or by reference,
 * and deleteAll empties the table. Rows are only inserted or removed here, never modified.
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

@Table(name = "inventory_item")
public class InventoryItem extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "brand")
    @Expose
    public String Brand;

    /**
     * Not filled by write(JSONObject), so rows created from JSON hold null here.
     */
    @Column(name = "product_code")
    @Expose
    public String ProductCode;

    @Column(name = "total_quantity")
    @Expose
    public double TotalQuantity;

    @Column(name = "cost")
    @Expose
    public double Cost;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "location_name")
    @Expose
    public String LocationName;

    public static List<InventoryItem> readAll(){

        return new Select().from(InventoryItem.class).execute();
    }

    public static List<InventoryItem> readAll(String inventoryCode){

        return new Select().from(InventoryItem.class)
                .where("inventory_code = ?", inventoryCode)
                .execute();
    }

    /**
     * Filters by reference only; when the same reference exists at several locations or in several
     * inventories, one match comes back in no fixed order, or null when there is none.
     */
    public static InventoryItem read(String reference){

        return new Select().from(InventoryItem.class)
                .where("reference = ?", reference)
                .executeSingle();
    }

    public static InventoryItem read(){

        return new Select().from(InventoryItem.class).executeSingle();
    }

    /**
     * The try wraps the whole loop, so an element that cannot be fetched as an object stops the
     * rest; per-object errors are caught in write(JSONObject) and do not stop it.
     */
    public static void write(JSONArray inventoryItemJson) {

        if (inventoryItemJson != null) {
            try {
                for (int i = 0; i < inventoryItemJson.length(); i++) {

                    JSONObject inventoryItemJsonObject = inventoryItemJson.getJSONObject(i);
                    InventoryItem.write(inventoryItemJsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reading stops at the first missing or mistyped key, before save, so a partly built item is
     * never stored. LocationId goes through getInt, which truncates fractional numbers.
     */
    public static void write(JSONObject inventoryItemJson) {

        if (inventoryItemJson != null) {
            try {
                InventoryItem inventoryItem = new InventoryItem();

                inventoryItem.CompanyCode = inventoryItemJson.getString("CompanyCode");
                inventoryItem.InventoryCode = inventoryItemJson.getString("InventoryCode");
                inventoryItem.Reference = inventoryItemJson.getString("Reference");
                inventoryItem.Name = inventoryItemJson.getString("Name");
                inventoryItem.Brand = inventoryItemJson.getString("Brand");
                inventoryItem.TotalQuantity = inventoryItemJson.getDouble("TotalQuantity");
                inventoryItem.Cost = inventoryItemJson.getDouble("Cost");
                inventoryItem.LocationId = inventoryItemJson.getInt("LocationId");
                inventoryItem.LocationName = inventoryItemJson.getString("LocationName");
                inventoryItem.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll() {
        new Delete()
                .from(InventoryItem.class)
                .execute();
    }

}
