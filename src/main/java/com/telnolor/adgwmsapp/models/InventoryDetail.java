/*
 * Holds the product lines of inventories in inventory_detail, one row per JSON object, each tagged
 * with company, inventory and warehouse codes and carrying quantities, cost, and lot and serial
 * control flags. write(JSONArray) passes each element to write(JSONObject), which copies twenty
 * keys into a new row and saves it. Reads filter by inventory_code or by reference, and deleteAll
 * wipes the table; stored rows are only added or removed here, never updated.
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

@Table(name = "inventory_detail")
public class InventoryDetail extends Model implements Serializable {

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

    @Column(name = "classification_code")
    @Expose
    public String ClassificationCode;

    @Column(name = "subclassification_code")
    @Expose
    public String SubclassificationCode;

    @Column(name = "total_quantity")
    @Expose
    public double TotalQuantity;

    @Column(name = "cost")
    @Expose
    public double Cost;

    @Column(name = "product_code")
    @Expose
    public String ProductCode;

    @Column(name = "box_quantity")
    @Expose
    public double BoxQuantity;

    @Column(name = "unit_quantity")
    @Expose
    public double UnitQuantity;

    @Column(name = "package")
    @Expose
    public double Package;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "unit_name")
    @Expose
    public String UnitName;

    @Column(name = "existence")
    @Expose
    public double Existence;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "lot_controlled")
    @Expose
    public int LotControlled;

    @Column(name = "serial_controlled")
    @Expose
    public int SerialControlled;



    public static List<InventoryDetail> readAll(){

        return new Select().from(InventoryDetail.class).execute();
    }

    /**
     * Returns every line of one inventory, in no set order; an unknown code gives an empty list.
     */
    public static List<InventoryDetail> readAll(String inventoryCode){

        return new Select().from(InventoryDetail.class)
                .where("inventory_code = ?", inventoryCode)
                .execute();
    }

    /**
     * Matches on reference alone, across every inventory and warehouse, and returns the first hit
     * or null; when one reference appears in several inventories, which row comes back is not
     * fixed.
     */
    public static InventoryDetail read(String reference){

        return new Select().from(InventoryDetail.class)
                .where("reference = ?", reference)
                .executeSingle();
    }

    /**
     * Returns any single row, or null when the table is empty.
     */
    public static InventoryDetail read(){

        return new Select().from(InventoryDetail.class).executeSingle();
    }

    /**
     * A failure to fetch an element ends the loop, and the rows saved before it stay. Failures
     * while parsing an element are handled inside write(JSONObject), so the loop continues after
     * them.
     */
    public static void write(JSONArray inventoryDetailJson) {

        if (inventoryDetailJson != null) {
            try {
                for (int i = 0; i < inventoryDetailJson.length(); i++) {

                    JSONObject inventoryDetailJsonObject = inventoryDetailJson.getJSONObject(i);
                    InventoryDetail.write(inventoryDetailJsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The getters run in order, so the first missing key or unconvertible value aborts before save
     * and nothing from this object is stored. getDouble and getInt also accept numeric strings, so
     * "2.5" works for BoxQuantity, and getInt truncates a fractional value, so 3.9 becomes 3.
     */
    public static void write(JSONObject inventoryDetailJson) {

        if (inventoryDetailJson != null) {
            try {
                InventoryDetail inventoryDetail = new InventoryDetail();

                inventoryDetail.CompanyCode = inventoryDetailJson.getString("CompanyCode");
                inventoryDetail.InventoryCode = inventoryDetailJson.getString("InventoryCode");
                inventoryDetail.Reference = inventoryDetailJson.getString("Reference");
                inventoryDetail.Name = inventoryDetailJson.getString("Name");
                inventoryDetail.Brand = inventoryDetailJson.getString("Brand");
                inventoryDetail.ClassificationCode = inventoryDetailJson.getString("ClassificationCode");
                inventoryDetail.SubclassificationCode = inventoryDetailJson.getString("SubclassificationCode");
                inventoryDetail.TotalQuantity = inventoryDetailJson.getDouble("TotalQuantity");
                inventoryDetail.Cost = inventoryDetailJson.getDouble("Cost");
                inventoryDetail.ProductCode = inventoryDetailJson.getString("ProductCode");
                inventoryDetail.BoxQuantity = inventoryDetailJson.getDouble("BoxQuantity");
                inventoryDetail.UnitQuantity = inventoryDetailJson.getDouble("UnitQuantity");
                inventoryDetail.Package = inventoryDetailJson.getDouble("Package");
                inventoryDetail.LocationId = inventoryDetailJson.getInt("LocationId");
                inventoryDetail.UnitId = inventoryDetailJson.getInt("UnitId");
                inventoryDetail.UnitName = inventoryDetailJson.getString("UnitName");
                inventoryDetail.Existence = inventoryDetailJson.getDouble("Existence");
                inventoryDetail.WarehouseCode = inventoryDetailJson.getString("WarehouseCode");
                inventoryDetail.LotControlled = inventoryDetailJson.getInt("LotControlled");
                inventoryDetail.SerialControlled = inventoryDetailJson.getInt("SerialControlled");
                inventoryDetail.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the lines of all inventories at once; no method here removes the lines of a single
     * inventory.
     */
    public static void deleteAll() {
        new Delete()
                .from(InventoryDetail.class)
                .execute();
    }

}
