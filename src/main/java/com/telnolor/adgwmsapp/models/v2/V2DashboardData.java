/*
 * Stores snapshots of dashboard counters (receptions, picking, inventories, transfers) as rows in
 * a local table. write saves one object, read returns the first row and readAll returns every row.
 * write never clears earlier rows, so keeping exactly one snapshot needs deleteAll before each
 * write.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

@Table(name = "v2_dashboard_data")
public class V2DashboardData extends Model implements Serializable
{
    @Column(name = "receptions")
    @Expose
    public int Receptions;

    @Column(name = "reception_products")
    @Expose
    public int ReceptionProducts;

    @Column(name = "picking_orders")
    @Expose
    public int PickingOrders;

    @Column(name = "picking_products")
    @Expose
    public int PickingProducts;

    @Column(name = "inventories")
    @Expose
    public int Inventories;

    @Column(name = "inventory_products")
    @Expose
    public int InventoryProducts;

    @Column(name = "transfer_requests")
    @Expose
    public int TransferRequests;

    @Column(name = "transfer_dispatches")
    @Expose
    public int TransferDispatches;

    public static List<V2DashboardData> readAll()
    {
        return new Select()
                .from(V2DashboardData.class)
                .execute();
    }

    public static V2DashboardData read()
    {
        // With several saved rows, this returns whichever row the query yields first, and null if
        // the table is empty.
        return new Select()
                .from(V2DashboardData.class)
                .executeSingle();
    }

    public static void write(V2DashboardData dashboardData)
    {
        // A null argument is ignored. Save failures are printed and swallowed, so the caller gets
        // no signal that nothing was stored.
        if (dashboardData == null) return;

        try
        {
            dashboardData.save();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void deleteAll()
    {
        new Delete().from(V2DashboardData.class).execute();
    }
}
