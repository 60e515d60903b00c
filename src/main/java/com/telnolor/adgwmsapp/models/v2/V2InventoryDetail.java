/*
 * Stores inventory count lines and builds each one together with its child collections: units,
 * locations, serials, lots and areas. On the write path the line is saved, then each child list is
 * written through its own class. The loading reads query lines and then fill those in-memory lists
 * from the child tables, one query per child type per line. Child lists carry no @Column, so they
 * hold data only after one of these loading reads or after JSON. The update methods change only
 * total_quantity, unit_quantity, system and area_id, matching either the local Id or item_id.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v4.V4InventoryDetailArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v2_inventory_detail")
public class V2InventoryDetail extends Model implements Serializable
{
    @Column(name = "inventory_code")
    @Expose
    public String InventoryCode;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "item_id")
    @Expose
    public int ItemId;

    @Column(name = "product_code")
    @Expose
    public String ProductCode;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "unit_name")
    @Expose
    public String UnitName;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "brand")
    @Expose
    public String Brand;

    @Column(name = "cost")
    @Expose
    public double Cost;

    @Column(name = "existence")
    @Expose
    public double Existence;

    @Column(name = "total_quantity")
    @Expose
    public double TotalQuantity;

    @Column(name = "unit_quantity")
    @Expose
    public double UnitQuantity;

    @Column(name = "user_quantity")
    @Expose
    public double UserQuantity;

    @Column(name = "classification_code")
    @Expose
    public String ClassificationCode;

    @Column(name = "subclassification_code")
    @Expose
    public String SubclassificationCode;

    @Column(name = "package")
    @Expose
    public double Package;

    @Column(name = "system")
    @Expose
    public String System;

    @Column(name = "area_id")
    @Expose
    public int AreaId;

    @Column(name = "user_id")
    @Expose
    public int UserId;

    @Column(name = "box_quantity")
    @Expose
    public double BoxQuantity;

    @Column(name = "control_lot")
    @Expose
    public boolean ControlLot;

    @Column(name = "control_serial")
    @Expose
    public boolean ControlSerial;

    @Column(name = "sum_to_quantity")
    @Expose
    public boolean SumToQuantity;

    /**
     * Not stored as a column. SetUser copies the user's id into UserId so that it is persisted.
     */
    @Expose
    public User User;

    @Expose
    public ArrayList<Unit> Units;

    @Expose
    public ArrayList<V2InventoryDetailLocation> InventoryDetailLocations;

    @Expose
    public ArrayList<V2InventoryDetailSerial> InventoryDetailSerials;

    @Expose
    public ArrayList<V2InventoryDetailLot> InventoryDetailLots;

    @Expose
    public ArrayList<V4InventoryDetailArea> InventoryDetailAreas;

    public static List<V2InventoryDetail> readAll()
    {
        return new Select()
                .from(V2InventoryDetail.class)
                .execute();
    }

    public static List<V2InventoryDetail> readAllLoaded()
    {
        // Returns only lines whose total_quantity is above zero. A line at exactly 0 is left out.
        // No child lists are loaded.
        return new Select()
                .from(V2InventoryDetail.class)
                .where("total_quantity > ?", 0)
                .execute();
    }

    public static List<V2InventoryDetail> readAll(String inventory_code)
    {
        // Filters on inventory code alone, so lines from different companies that share an
        // inventory code are returned together. Results come highest local Id first.
        return new Select()
                .from(V2InventoryDetail.class)
                .where("inventory_code = ?", inventory_code)
                .orderBy("Id DESC")
                .execute();
    }

    public static List<V2InventoryDetail> readAll(String company_code, String inventory_code)
    {
        return new Select()
                .from(V2InventoryDetail.class)
                .where("company_code = ? AND inventory_code = ?", company_code, inventory_code)
                .orderBy("Id DESC")
                .execute();
    }

    public static List<V2InventoryDetail> readAll(V2Inventory inventory)
    {
        // Same query as the company plus code overload. The loop then attaches all five child
        // collections to each line.
        List<V2InventoryDetail> inventoryDetails = new Select()
                .from(V2InventoryDetail.class)
                .where("company_code = ? AND inventory_code = ?", inventory.CompanyCode, inventory.InventoryCode)
                .orderBy("Id DESC")
                .execute();

        for (V2InventoryDetail inventoryDetail : inventoryDetails)
        {
            inventoryDetail.Units = (ArrayList<Unit>) Unit.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
            inventoryDetail.InventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) V2InventoryDetailSerial.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailAreas = (ArrayList<V4InventoryDetailArea>) V4InventoryDetailArea.read(inventoryDetail);
        }

        return inventoryDetails;
    }

    /**
     * With location_id above 0, each line gets only its locations at that id, and lines with no
     * such location are dropped. With 0 or below, every line is kept with all of its locations.
     * Areas are not loaded on either path.
     */
    public static ArrayList<V2InventoryDetail> readAll(V2Inventory inventory, int location_id)
    {
        ArrayList<V2InventoryDetail> inventoryDetailsInLocation = new ArrayList<V2InventoryDetail>();

        List<V2InventoryDetail> inventoryDetails = new Select()
                .from(V2InventoryDetail.class)
                .where("company_code = ? AND inventory_code = ?", inventory.CompanyCode, inventory.InventoryCode)
                .orderBy("Id DESC")
                .execute();

        for (V2InventoryDetail inventoryDetail : inventoryDetails)
        {
            inventoryDetail.Units = (ArrayList<Unit>) Unit.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLocations = ( location_id > 0 ? (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.readAll(inventoryDetail, location_id) : (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail));
            inventoryDetail.InventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) V2InventoryDetailSerial.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail);

            // Example: location_id 5 on a line whose locations read back empty excludes that line.
            // The same line with location_id 0 is included.
            if (location_id <= 0 || !inventoryDetail.InventoryDetailLocations.isEmpty())
                inventoryDetailsInLocation.add(inventoryDetail);
        }

        return inventoryDetailsInLocation;
    }

    public static V2InventoryDetail read(V2InventoryDetail inventoryDetailSearch)
    {
        // Both the stored and the searched reference are trimmed, so " A1 " matches "A1". The
        // search object's Reference must be non-null, because trim() is called on it. Areas are
        // not loaded here.
        V2InventoryDetail inventoryDetail = new Select()
                .from(V2InventoryDetail.class)
                .where("company_code = ? AND inventory_code = ? AND trim(reference) = ?", inventoryDetailSearch.CompanyCode, inventoryDetailSearch.InventoryCode, inventoryDetailSearch.Reference.trim())
                .executeSingle();

        if (inventoryDetail != null)
        {
            inventoryDetail.Units = (ArrayList<Unit>) Unit.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
            inventoryDetail.InventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) V2InventoryDetailSerial.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail);
        }

        return inventoryDetail;
    }

    public static V2InventoryDetail read(int item_id)
    {
        // Matches on item_id alone across every company and inventory, and returns the first hit
        // with its children, areas included.
        V2InventoryDetail inventoryDetail = new Select()
                .from(V2InventoryDetail.class)
                .where("item_id = ?", item_id)
                .executeSingle();

        if (inventoryDetail != null)
        {
            inventoryDetail.Units = (ArrayList<Unit>) Unit.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
            inventoryDetail.InventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) V2InventoryDetailSerial.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail);
            inventoryDetail.InventoryDetailAreas = (ArrayList<V4InventoryDetailArea>) V4InventoryDetailArea.read(inventoryDetail);
        }

        return inventoryDetail;
    }

    public static V2InventoryDetail read()
    {
        // Returns the first stored line without any child collections, or null if the table is
        // empty.
        return new Select()
                .from(V2InventoryDetail.class)
                .executeSingle();
    }

    public static void deleteAll()
    {
        new Delete().from(V2InventoryDetail.class).execute();
    }

    public static void delete(V2InventoryDetail inventoryDetailDelete)
    {
        // Removes only the line row. Its units, locations, serials, lots and areas stay in their
        // own tables.
        new Delete().from(V2InventoryDetail.class).where("Id = ?", inventoryDetailDelete.getId()).execute();
    }

    public static void update(V2InventoryDetail inventoryDetailUpdate)
    {
        // Matches the local Id, so the object must come from the database or have been saved. All
        // other columns keep their stored values.
        new Update(V2InventoryDetail.class)
                .set("total_quantity = ?, unit_quantity = ?, system = ?, area_id = ?",
                        inventoryDetailUpdate.TotalQuantity,
                        inventoryDetailUpdate.UnitQuantity,
                        inventoryDetailUpdate.System,
                        inventoryDetailUpdate.AreaId)
                .where("Id = ?", inventoryDetailUpdate.getId())
                .execute();
    }

    public static void updateById(V2InventoryDetail inventoryDetailUpdate)
    {
        // Despite its name, this matches item_id rather than the local Id. Every line with that
        // item_id gets the same four values.
        new Update(V2InventoryDetail.class)
                .set("total_quantity = ?, unit_quantity = ?, system = ?, area_id = ?",
                        inventoryDetailUpdate.TotalQuantity,
                        inventoryDetailUpdate.UnitQuantity,
                        inventoryDetailUpdate.System,
                        inventoryDetailUpdate.AreaId)
                .where("item_id = ?", inventoryDetailUpdate.ItemId)
                .execute();
    }

    public static void write(ArrayList<V2InventoryDetail> inventoryDetails)
    {
        try
        {
            // A null or empty list returns without doing anything. The return sits inside the try,
            // so it cannot throw.
            if (inventoryDetails == null || inventoryDetails.isEmpty()) return;

            for (V2InventoryDetail inventoryDetail : inventoryDetails)
                write(inventoryDetail);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void write(V2InventoryDetail inventoryDetail)
    {
        if (inventoryDetail == null) return;

        try
        {
            // The line is saved before its children. An exception in any child write skips the
            // child writes that follow it and is only printed, while the already-saved rows
            // remain.
            inventoryDetail.save();

            Unit.write(inventoryDetail.Units);
            V2InventoryDetailSerial.write(inventoryDetail.InventoryDetailSerials);
            V2InventoryDetailLocation.write(inventoryDetail.InventoryDetailLocations);
            V2InventoryDetailLot.write(inventoryDetail.InventoryDetailLots);
            V4InventoryDetailArea.write(inventoryDetail.InventoryDetailAreas);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The user object is kept only in memory. Its UserId goes into the user_id column. Passing
     * null throws when UserId is read.
     */
    public void SetUser(User user)
    {
        this.User = user;

        this.UserId = user.UserId;
    }
}
