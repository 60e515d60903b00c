/*
 * Stores inventory header rows locally and, on write, passes each header's detail lines to
 * V2InventoryDetail. write(list) calls write for each inventory, and that method saves the header
 * and then passes InventoryDetails to V2InventoryDetail.write. The two list fields have no
 * @Column, so every read here returns headers with those lists unfilled.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v2_inventory")
public class V2Inventory extends Model implements Serializable
{
    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "warehouse_name")
    @Expose
    public String WarehouseName;

    @Column(name = "date")
    @Expose
    public String Date;

    @Column(name = "inventory_type")
    @Expose
    public String InventoryType;

    @Column(name = "partial")
    @Expose
    public int Partial;

    @Column(name = "note_one")
    @Expose
    public String NoteOne;

    @Column(name = "note_two")
    @Expose
    public String NoteTwo;

    @Column(name = "by_location")
    @Expose
    public boolean ByLocation;

    /**
     * These lists are not table columns. They are filled only by JSON or by the caller. This class
     * writes InventoryDetails but never writes InventoryLocations.
     */
    @Expose
    public ArrayList<V2InventoryDetail> InventoryDetails;

    @Expose
    public ArrayList<V2InventoryLocation> InventoryLocations;

    public static List<V2Inventory> readAll()
    {
        return new Select()
                .from(V2Inventory.class)
                .execute();
    }

    public static List<V2Inventory> readAll(String company_code)
    {
        return new Select()
                .from(V2Inventory.class)
                .where("company_code = ?", company_code)
                .execute();
    }

    public static V2Inventory read(String company_code, String inventory_code)
    {
        return new Select()
                .from(V2Inventory.class)
                .where("company_code = ? AND inventory_code = ?", company_code, inventory_code)
                .executeSingle();
    }

    public static V2Inventory readSingle(String company_code)
    {
        // Returns only the first inventory found for the company, or null when the company has
        // none.
        return new Select()
                .from(V2Inventory.class)
                .where("company_code = ?", company_code)
                .executeSingle();
    }

    public static List<V2Inventory> read(String company_code, int limit, int offset)
    {
        // Pages through one company's inventories. For example, limit 20 with offset 40 yields
        // rows 41 to 60. No orderBy is given, so row order is whatever the database returns.
        return new Select()
                .from(V2Inventory.class)
                .where("company_code = ?", company_code)
                .limit(limit)
                .offset(offset)
                .execute();
    }

    public static void write(ArrayList<V2Inventory> inventories)
    {
        // The try also wraps the loop, so an exception stops the remaining items. Each single
        // write already catches its own errors, though.
        try
        {
            if (inventories == null || inventories.isEmpty()) return;

            for (V2Inventory inventory : inventories)
                write(inventory);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void write(V2Inventory inventory)
    {
        if (inventory == null) return;

        try
        {
            // The header is saved before its details. If the detail write fails, the header stays
            // stored without some or all of its lines.
            inventory.save();

            V2InventoryDetail.write(inventory.InventoryDetails);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void deleteAll()
    {
        // Removes headers only. Rows in the detail table are left as they are.
        new Delete().from(V2Inventory.class).execute();
    }
}
