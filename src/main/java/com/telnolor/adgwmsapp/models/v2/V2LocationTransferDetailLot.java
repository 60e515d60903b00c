/*
 * Persists the lot-level lines of a location transfer detail, one row per lot of a product at a
 * location, and offers queries keyed on the owning detail. Lookups match the detail's company,
 * warehouse, product reference, product code and location id. They can be narrowed further by lot
 * code or by a positive item_quantity, while update and delete narrow that key by lot_id instead.
 * V2LocationTransferDetail calls readAll(detail) and readAllInProcess(detail) to fill its lot
 * list, and write(list) to save it.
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

@Table(name = "V2_location_transfer_detail_lot")
public class V2LocationTransferDetailLot extends Model implements Serializable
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
    public String UnitId;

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

    @Expose
    @Column(name = "lot")
    public String Lot;

    @Expose
    @Column ( name = "location_transfer_detail_lot_id")
    public int LocationTransferDetailLotId;

    @Expose
    @Column(name = "lot_expiration_date")
    public String LotExpirationDate;

    @Expose
    @Column(name = "lot_id")
    public int LotId;

    public V2LocationTransferDetailLot()
    {
        super();
    }

    /**
     * Returns Stock minus Reserved, so 8 and 3 give 5, and the result is not clamped at zero.
     * V2LocationTransferDetail.getAvailableLots uses the same difference to decide which lots it
     * keeps.
     */
    public double GetAvailableQuantity()
    {
        return ( this.Stock - this.Reserved );
    }

    /**
     * Returns every lot row of every detail, with no filter.
     */
    public static List<V2LocationTransferDetailLot> readAll( )
    {
        return new Select()
                .from( V2LocationTransferDetailLot.class )
                .execute();
    }

    /**
     * Returns the first lot row, with no filter or ordering, or null on an empty table.
     */
    public static V2LocationTransferDetailLot read( )
    {
        return new Select()
                .from( V2LocationTransferDetailLot.class )
                .executeSingle();
    }

    /**
     * Finds a lot of the given detail by its lot code. If several rows match, only the first is
     * returned, and null comes back when none does.
     */
    public static V2LocationTransferDetailLot read( V2LocationTransferDetail detail, String lotCode )
    {
        return new Select()
                .from( V2LocationTransferDetailLot.class )
                .where ( "company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ? AND lot = ?",
                        detail.CompanyCode,
                        detail.WarehouseCode,
                        detail.ProductReference,
                        detail.ProductCode,
                        detail.LocationId,
                        lotCode )
                .executeSingle();
    }

    /**
     * Returns all lots of the given detail, matched on its five-column key, regardless of quantity
     * or stock.
     */
    public static List<V2LocationTransferDetailLot> readAll( V2LocationTransferDetail detail )
    {
        return new Select()
                .from(V2LocationTransferDetailLot.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ?",
                        detail.CompanyCode,
                        detail.WarehouseCode,
                        detail.ProductReference,
                        detail.ProductCode,
                        detail.LocationId )
                .execute();
    }

    /**
     * Uses the same key as readAll(detail) plus item_quantity above zero, so lots at 0 or below
     * are excluded. This matches the in-memory filter of GetLotsInProcess.
     */
    public static List<V2LocationTransferDetailLot> readAllInProcess( V2LocationTransferDetail detail )
    {
        return new Select()
                .from(V2LocationTransferDetailLot.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ? AND item_quantity > ?",
                        detail.CompanyCode,
                        detail.WarehouseCode,
                        detail.ProductReference,
                        detail.ProductCode,
                        detail.LocationId,
                        0 )
                .execute();
    }

    /**
     * Writes only item_quantity, to every row matching the detail key and this item's LotId. Other
     * changed fields of the item are not stored.
     */
    public static void update( V2LocationTransferDetailLot item )
    {
        new Update( V2LocationTransferDetailLot.class )
                .set ( "item_quantity = ?", item.ItemQuantity )
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ? AND lot_id = ?",
                        item.CompanyCode,
                        item.WarehouseCode,
                        item.ProductReference,
                        item.ProductCode,
                        item.LocationId,
                        item.LotId )
                .execute();
    }

    /**
     * Delegates each entry to the single-item write. A null or empty list does nothing.
     */
    public static void write( ArrayList<V2LocationTransferDetailLot> items )
    {
        try
        {
            if ( items != null && !items.isEmpty() )
            {
                for ( V2LocationTransferDetailLot item : items )
                    write( item );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null item is ignored. A failing save is printed and swallowed, so the caller cannot tell
     * that the lot was not stored.
     */
    public static void write( V2LocationTransferDetailLot item )
    {
        if ( item != null )
        {
            try
            {
                item.save();
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the whole lot table, across all details.
     */
    public static void deleteAll( )
    {
        new Delete()
                .from( V2LocationTransferDetailLot.class )
                .execute();
    }

    /**
     * Deletes the rows that match the detail key and this item's LotId, not the row's own model
     * id.
     */
    public static void delete( V2LocationTransferDetailLot item )
    {
        new Delete()
                .from(V2LocationTransferDetailLot.class)
                .where( "company_code = ? AND warehouse_code = ? AND product_reference = ? AND product_code = ? AND location_id = ? AND lot_id = ?",
                        item.CompanyCode,
                        item.WarehouseCode,
                        item.ProductReference,
                        item.ProductCode,
                        item.LocationId,
                        item.LotId )
                .execute();
    }
}
