/*
 * Persists location transfer headers in a local table through ActiveAndroid, with each field
 * marked for Gson through @Expose. The static helpers can read every stored header, read one, save
 * one, or clear the table. None of them read or write detail rows, which live in their own table.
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

@Table( name = "V2_location_transfer" )
public class V2LocationTransfer extends Model implements Serializable
{
    @Expose
    @Column ( name = "location_transfer_id")
    public int LocationTransferId;

    @Expose
    @Column ( name = "location_transfer_code")
    public String LocationTransferCode;

    @Expose
    @Column ( name = "warehouse_code" )
    public String WarehouseCode;

    @Expose
    @Column ( name = "user_name" )
    public String UserName;

    @Expose
    @Column ( name = "user_alias" )
    public String UserAlias;

    @Expose
    @Column ( name = "transaction_code" )
    public String TransactionCode;

    @Expose
    @Column ( name = "cost_center_code" )
    public String CostCenterCode;

    @Expose
    @Column ( name = "company_code" )
    public String CompanyCode;

    @Expose
    @Column ( name = "location_id" )
    public int LocationId;

    @Expose
    @Column ( name = "observations" )
    public String Observations;

    @Expose
    @Column ( name = "date" )
    public String Date;

    /**
     * This is not a column, so ActiveAndroid neither stores nor loads it. After read or readAll it
     * stays null unless the caller fills it.
     */
    @Expose
    public ArrayList<V2LocationTransferDetail> LocationTransferDetails;

    public V2LocationTransfer()
    {
        super();
    }

    public static List<V2LocationTransfer> readAll( )
    {
        return new Select()
                .from( V2LocationTransfer.class )
                .execute();
    }

    /**
     * Returns the first row the query yields, with no filter or ordering, or null when the table
     * is empty.
     */
    public static V2LocationTransfer read( )
    {
        return new Select()
                .from( V2LocationTransfer.class )
                .executeSingle();
    }

    /**
     * A null item is ignored. A failing save is only printed, so the caller gets no signal that
     * the row was not written.
     */
    public static void write( V2LocationTransfer item )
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

    public static void deleteAll( )
    {
        new Delete()
                .from( V2LocationTransfer.class )
                .execute();
    }
}
