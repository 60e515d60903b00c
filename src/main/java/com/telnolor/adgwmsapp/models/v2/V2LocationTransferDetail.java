/*
 * Stores the product lines of a location transfer in their own table and attaches their lot and
 * serial records in memory. Each read helper loads the matching detail rows and then, per row,
 * fills LocationTransferDetailLots only when ControlLot is set and LocationTransferDetailSerials
 * only when ControlSerial is set. For products without that control, the list stays null. Rows are
 * identified by company, warehouse, product reference, product code and location id, and update,
 * delete and the lot lookups all use that same five-column key. Writing saves the detail first and
 * then its lots or serials, following the same flags.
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

@Table(name = "V2_location_transfer_detail")
public class V2LocationTransferDetail extends Model implements Serializable
{
    @Expose
    @Column(name = "product_code")
    public String ProductCode;

    @Expose
    @Column(name = "product_reference")
    public String ProductReference;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "item_name")
    public String ItemName;

    @Expose
    @Column(name = "transaction_code")
    public String TransactionCode;

    @Expose
    @Column ( name = "location_transfer_code")
    public String LocationTransferCode;

    @Expose
    @Column(name = "stock")
    public double Stock;

    @Expose
    @Column(name = "reserved")
    public double Reserved;

    @Expose
    @Column(name = "item_quantity")
    public double ItemQuantity;

    @Expose
    @Column(name = "item_cost")
    public double ItemCost;

    @Expose
    @Column(name = "item_reduce")
    public double ItemReduce;

    @Expose
    @Column(name = "item_net_cost")
    public double ItemNetCost;

    @Expose
    @Column(name = "item_unit")
    public String ItemUnit;

    @Expose
    @Column(name = "item_date")
    public String ItemDate;

    @Expose
    @Column(name = "item_id")
    public long ItemId;

    @Expose
    @Column(name = "unit_id")
    public int UnitId;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "cost_center_code")
    public String CostCenterCode;

    @Expose
    @Column(name = "control_serial")
    public boolean ControlSerial;

    @Expose
    @Column(name = "control_lot")
    public boolean ControlLot;

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "location_transfer_id")
    public int LocationTransferId;

    /**
     * This is not a column of this row. The read helpers fill it from the lot table, and write
     * saves its entries as separate lot rows.
     */
    @Expose
    public ArrayList<V2LocationTransferDetailLot> LocationTransferDetailLots;

    @Expose
    public ArrayList<V2LocationTransferDetailSerial> LocationTransferDetailSerials;

    public V2LocationTransferDetail()
    {
        super();
    }

    /**
     * Sums ItemQuantity over the loaded lots. A null or empty list yields 0, and lots of 2.5 and 3
     * give 5.5.
     */
    public double GetLotQuantity()
    {
        double quantity = 0;
        if ( this.LocationTransferDetailLots != null && !this.LocationTransferDetailLots.isEmpty() )
        {
            for ( V2LocationTransferDetailLot item : this.LocationTransferDetailLots )
                quantity += item.ItemQuantity;
        }
        return quantity;
    }

    /**
     * Counts one unit for each serial whose Available flag is false, so three serials with two
     * unavailable give 2. A null or empty list gives 0.
     */
    public double GetSerialQuantity()
    {
        double quantity = 0;
        if ( this.LocationTransferDetailSerials != null && !this.LocationTransferDetailSerials.isEmpty() )
        {
            for ( V2LocationTransferDetailSerial item : this.LocationTransferDetailSerials )
            {
                if ( !item.Available )
                    quantity += 1;
            }
        }
        return quantity;
    }

    /**
     * Returns Stock minus Reserved, so 12 and 5 give 7. Nothing clamps the result, so it is
     * negative when more is reserved than stocked.
     */
    public double GetAvailableQuantity()
    {
        return ( this.Stock - this.Reserved );
    }

    /**
     * Keeps only lots with a positive ItemQuantity, in list order. It requires
     * LocationTransferDetailLots to be non-null, since the list is iterated directly.
     */
    public ArrayList<V2LocationTransferDetailLot> GetLotsInProcess()
    {
        ArrayList<V2LocationTransferDetailLot> detailLots = new ArrayList<>();
        
        for ( V2LocationTransferDetailLot item : this.LocationTransferDetailLots )
        {
            if ( item.ItemQuantity > 0 )
                detailLots.add ( item );
        }

        return detailLots;
    }

    /**
     * Loads every detail row and attaches its lots and serials. This issues one extra query per
     * control flag set on each row.
     */
    public static List<V2LocationTransferDetail> readAll( )
    {
        List<V2LocationTransferDetail> items = new Select()
                .from( V2LocationTransferDetail.class )
                .execute();
        
        if ( items != null )
        {
            for ( V2LocationTransferDetail item : items )
            {
                if ( item.ControlLot )
                    item.LocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) V2LocationTransferDetailLot.readAll( item );
                if ( item.ControlSerial )
                    item.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAll( item );
            }
        }

        return items;
    }
    
    /**
     * Works like readAll, but limited to rows of one company, warehouse and location.
     */
    public static List<V2LocationTransferDetail> readAll( String companyCode, String warehouseCode, int locationId )
    {
        List<V2LocationTransferDetail> items = new Select()
                .from(V2LocationTransferDetail.class)
                .where("company_code = ? AND warehouse_code = ? AND location_id = ?", companyCode, warehouseCode, locationId )
                .execute();
        
        if ( items != null )
        {
            for ( V2LocationTransferDetail item : items )
            {
                if ( item.ControlLot )
                    item.LocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) V2LocationTransferDetailLot.readAll( item );
                if ( item.ControlSerial )
                    item.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAll( item );
            }
        }

        return items;
    }

    /**
     * Filters detail rows the same way, but lots come from readAllInProcess, so only lots with
     * item_quantity above zero are attached. Serials come from readAllSelected instead of readAll.
     */
    public static List<V2LocationTransferDetail> readAllInProcess( String companyCode, String warehouseCode, int locationId )
    {
        List<V2LocationTransferDetail> items = new Select()
                .from(V2LocationTransferDetail.class)
                .where("company_code = ? AND warehouse_code = ? AND location_id = ?", companyCode, warehouseCode, locationId )
                .execute();

        if ( items != null )
        {
            for ( V2LocationTransferDetail item : items )
            {
                if ( item.ControlLot )
                    item.LocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) V2LocationTransferDetailLot.readAllInProcess( item );
                if ( item.ControlSerial )
                    item.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAllSelected( item );
            }
        }

        return items;
    }

    /**
     * Takes the first detail row, with no filter or ordering, or null on an empty table. It then
     * loads that row's lots and serials by the row's own key.
     */
    public static V2LocationTransferDetail read( )
    {
        V2LocationTransferDetail item = new Select()
                .from( V2LocationTransferDetail.class )
                .executeSingle();
        
        if ( item != null )
        {
            if ( item.ControlLot )
                item.LocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) V2LocationTransferDetailLot.readAll( item );
            if ( item.ControlSerial )
                item.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAll( item );
        }
        
        return item;
    }

    /**
     * Looks up the stored row that shares the given detail's five-column key and returns it with
     * its lots and serials. It returns null when nothing matches, and the argument itself is left
     * untouched.
     */
    public static V2LocationTransferDetail read( V2LocationTransferDetail detail )
    {
        V2LocationTransferDetail item = new Select()
                .from( V2LocationTransferDetail.class )
                .where ( "company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ?",
                        detail.CompanyCode,
                        detail.WarehouseCode,
                        detail.ProductReference,
                        detail.ProductCode,
                        detail.LocationId )
                .executeSingle();

        if ( item != null )
        {
            if ( item.ControlLot )
                item.LocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) V2LocationTransferDetailLot.readAll( item );
            if ( item.ControlSerial )
                item.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAll( item );
        }

        return item;
    }

    /**
     * Sets only item_quantity, on every row matching the five-column key. Other fields of item are
     * not written, and its lots and serials are not updated here.
     */
    public static void update( V2LocationTransferDetail item )
    {
        new Update( V2LocationTransferDetail.class )
                .set ( "item_quantity = ?", item.ItemQuantity )
                .where( "company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ?",
                        item.CompanyCode,
                        item.WarehouseCode,
                        item.ProductReference,
                        item.ProductCode,
                        item.LocationId )
                .execute();
    }

    /**
     * Saves each item through the single-item write. A null or empty list does nothing.
     */
    public static void write( ArrayList<V2LocationTransferDetail> items )
    {
        try
        {
            if ( items != null && !items.isEmpty() )
            {
                for ( V2LocationTransferDetail item : items )
                    V2LocationTransferDetail.write( item );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public static void write( V2LocationTransferDetail item )
    {
        if ( item != null )
        {
            try
            {
                // The detail is saved before its children. If save throws, the catch below also
                // skips the lot and serial writes. A list held by an item whose control flag is
                // false is not written.
                item.save();
                if ( item.ControlLot )
                    V2LocationTransferDetailLot.write( item.LocationTransferDetailLots );
                if ( item.ControlSerial )
                    V2LocationTransferDetailSerial.write( item.LocationTransferDetailSerials );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    public static void deleteAll( )
    {
        new Delete()
                .from( V2LocationTransferDetail.class )
                .execute();
    }

    /**
     * Removes every row matching the item's five-column key. Its lot and serial rows are not
     * deleted here.
     */
    public static void delete( V2LocationTransferDetail item )
    {
        new Delete()
                .from(V2LocationTransferDetail.class)
                .where( "company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ?",
                        item.CompanyCode,
                        item.WarehouseCode,
                        item.ProductReference,
                        item.ProductCode,
                        item.LocationId )
                .execute();
    }
    
    /**
     * Returns the lots with Stock above Reserved, in list order. A lot with Stock 10 and Reserved
     * 10 is left out, while one with 10 and 4 is kept. A null lot list yields an empty result.
     */
    public ArrayList<V2LocationTransferDetailLot> getAvailableLots()
    {
        ArrayList<V2LocationTransferDetailLot> items = new ArrayList<>();
        
        if ( this.LocationTransferDetailLots != null )
        {
            for ( V2LocationTransferDetailLot item : this.LocationTransferDetailLots )
            {
                if ( ( item.Stock - item.Reserved ) > 0 )
                    items.add( item );
            }
        }
        return items;
    }
}
