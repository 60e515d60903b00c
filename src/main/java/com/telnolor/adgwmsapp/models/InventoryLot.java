/*
 * Tracks lots in inventory_lot. Each row combines data loaded from JSON, such as lot and
 * lot-detail ids, reference, expiration date and warehouse quantities, with columns filled in
 * later. write(JSONArray) feeds write(JSONObject), which inserts new rows; both update methods
 * rewrite inventory code, location and the two quantities on rows matched by lot_id together with
 * lot_detail_id. isSelected and ItemQuantity are never read from JSON, so new rows start at false
 * and 0.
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

@Table(name = "inventory_lot")
public class InventoryLot extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    /**
     * Together with LotDetailId, forms the key that both update methods match on; neither id alone
     * selects the rows there.
     */
    @Column(name = "lot_id")
    @Expose
    public int LotId;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "expiration_date")
    @Expose
    public String ExpirationDate;

    @Column(name = "warehouse_existence")
    @Expose
    public double WarehouseExistence;

    @Column(name = "warehouse_reserved")
    @Expose
    public double WarehouseReserved;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "lot_detail_id")
    @Expose
    public int LotDetailId;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "inventory_quantity")
    @Expose
    public double InventoryQuantity;

    /**
     * Not set by write or by either update method here, so new rows keep false.
     */
    @Column(name = "is_selected")
    @Expose
    public boolean isSelected;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    /**
     * Not part of the JSON mapping; it starts at 0 and changes only through update.
     */
    @Column(name = "item_quantity")
    @Expose
    public double ItemQuantity;

    public static List<InventoryLot> readAll(){

        return new Select().from(InventoryLot.class).execute();
    }

    public static List<InventoryLot> readAll(String inventoryCode){

        return new Select().from(InventoryLot.class)
                .where("inventory_code = ?", inventoryCode)
                .execute();
    }

    /**
     * Matches reference only, so when several lots share a reference it returns one of them in no
     * set order, or null.
     */
    public static InventoryLot read(String reference){

        return new Select().from(InventoryLot.class)
                .where("reference = ?", reference)
                .executeSingle();
    }

    public static InventoryLot read(){

        return new Select().from(InventoryLot.class).executeSingle();
    }

    public static void write(JSONArray inventoryLotsJson) {

        if (inventoryLotsJson != null) {
            try {
                for (int i = 0; i < inventoryLotsJson.length(); i++) {

                    JSONObject inventoryLotsJsonObject = inventoryLotsJson.getJSONObject(i);
                    InventoryLot.write(inventoryLotsJsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies twelve keys; the first missing or mistyped one throws before save, so the whole row
     * is skipped and the error printed. The InventoryQuantity read here can later be overwritten
     * by update.
     */
    public static void write(JSONObject inventoryLotJson) {

        if (inventoryLotJson != null) {
            try {
                InventoryLot inventoryLot = new InventoryLot();

                inventoryLot.LotId = inventoryLotJson.getInt("LotId");
                inventoryLot.CompanyCode = inventoryLotJson.getString("CompanyCode");
                inventoryLot.Reference = inventoryLotJson.getString("Reference");
                inventoryLot.Name = inventoryLotJson.getString("Name");
                inventoryLot.ExpirationDate = inventoryLotJson.getString("ExpirationDate");
                inventoryLot.WarehouseExistence = inventoryLotJson.getDouble("WarehouseExistence");
                inventoryLot.WarehouseReserved = inventoryLotJson.getDouble("WarehouseReserved");
                inventoryLot.WarehouseCode = inventoryLotJson.getString("WarehouseCode");
                inventoryLot.LotDetailId = inventoryLotJson.getInt("LotDetailId");
                inventoryLot.InventoryCode = inventoryLotJson.getString("InventoryCode");
                inventoryLot.InventoryQuantity = inventoryLotJson.getDouble("InventoryQuantity");
                inventoryLot.LocationId = inventoryLotJson.getInt("LocationId");
                inventoryLot.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll() {
        new Delete()
                .from(InventoryLot.class)
                .execute();
    }

    /**
     * Writes the object's inventory code, location and both quantities into every stored row with
     * the same lot_id and lot_detail_id, instead of saving by Id. With lot 7 and detail 3, all
     * rows holding 7 and 3 change; if none match, nothing is inserted.
     */
    public static void update(InventoryLot inventoryLot){

        new Update(InventoryLot.class)
                .set("inventory_code = ?, location_id = ?, inventory_quantity = ?, item_quantity = ?", inventoryLot.InventoryCode, inventoryLot.LocationId, inventoryLot.InventoryQuantity, inventoryLot.ItemQuantity)
                .where("lot_id = ? AND lot_detail_id = ?", inventoryLot.LotId, inventoryLot.LotDetailId)
                .execute();
    }

    /**
     * Runs the same update once per element, each as a separate statement; a null list throws and
     * an empty one changes nothing.
     */
    public static void update(ArrayList<InventoryLot> inventoryLotArrayList){
        for(InventoryLot inventoryLot : inventoryLotArrayList){
            new Update(InventoryLot.class)
                    .set("inventory_code = ?, location_id = ?, inventory_quantity = ?, item_quantity = ?", inventoryLot.InventoryCode, inventoryLot.LocationId, inventoryLot.InventoryQuantity, inventoryLot.ItemQuantity)
                    .where("lot_id = ? AND lot_detail_id = ?", inventoryLot.LotId, inventoryLot.LotDetailId)
                    .execute();
        }
    }
}
