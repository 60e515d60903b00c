/*
 * Keeps warehouse rows in a local ActiveAndroid table, where each row is identified in practice by
 * company code plus warehouse code. Static helpers read rows back by that pair, by company or by
 * flag. Lists of rows go through upsertWarehouses, which runs upsert on each item: upsert uses
 * read to find an existing row, then either updates its settings in place or saves a new row.
 * setActive calls setAllInactive before setting the flag, so after it runs only the matching rows
 * of that company have active = 1, and readActive finds them.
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

/**
 * Default and Active are int flags that the queries compare to 1. UseLocations is a boolean field
 * but upsert binds it as 1 or 0.
 */
@Table(name = "warehouse")
public class Warehouse extends Model implements Serializable
{
    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "user_id")
    @Expose
    public double UserId;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "default_warehouse")
    @Expose
    public int Default;

    @Column(name = "sales")
    @Expose
    public int Sales;

    @Column(name = "purchases")
    @Expose
    public int Purchases;

    @Column(name = "transfers")
    @Expose
    public int Transfers;

    @Column(name = "not_controlled")
    @Expose
    public int NotControlled;

    @Column(name = "use_locations")
    @Expose
    public boolean UseLocations;

    @Column(name = "active")
    @Expose
    public int Active;

    public static Warehouse readDefault()
    {
        // Searches across every company, so it returns the first row with the default flag in any
        // company, or null if there is none.
        return new Select()
                .from(Warehouse.class)
                .where("default_warehouse = ?", 1)
                .executeSingle();
    }

    public static Warehouse readDefault(String company_code)
    {
        return new Select()
                .from(Warehouse.class)
                .where("company_code = ? AND default_warehouse = ?", company_code, 1)
                .executeSingle();
    }

    public static Warehouse readActive(String company_code)
    {
        // Returns the row marked by setActive, or null when no warehouse of that company has been
        // activated or setAllInactive ran last.
        return new Select()
                .from(Warehouse.class)
                .where("company_code = ? AND active = ?", company_code, 1)
                .executeSingle();
    }

    public static Warehouse read(String company_code, String warehouse_code)
    {
        // upsert relies on this lookup: a non-null result means the pair already exists locally.
        return new Select()
                .from(Warehouse.class)
                .where("company_code = ? AND warehouse_code = ?", company_code, warehouse_code)
                .executeSingle();
    }

    public static List<Warehouse> readAll()
    {
        return new Select()
                .from(Warehouse.class)
                .execute();
    }

    public static List<Warehouse> readAll(String company_code)
    {
        return new Select()
                .from(Warehouse.class)
                .where("company_code = ?", company_code)
                .execute();
    }

    public static void writeWarehouses(ArrayList<Warehouse> warehouses)
    {
        // Unlike upsertWarehouses, this saves each object without looking for an existing row. New
        // objects are therefore inserted even when their company and warehouse code are already
        // stored.
        for (Warehouse warehouse : warehouses)
            warehouse.save();
    }

    public static void deleteAll()
    {
        new Delete().from(Warehouse.class).execute();
    }

    public static void setAllInactive(String company_code)
    {
        new Update(Warehouse.class).set("active = ?", 0).where("company_code = ?", company_code).execute();
    }

    public static void setActive(Warehouse warehouse)
    {
        // The clear must run before the set. In the reverse order the clear would also reset the
        // warehouse that was just activated.
        setAllInactive(warehouse.CompanyCode);
        new Update(Warehouse.class).set("active = ?", 1).where("company_code = ? AND warehouse_code = ?", warehouse.CompanyCode, warehouse.WarehouseCode).execute();
    }

    public static void upsertWarehouses(ArrayList<Warehouse> warehouses)
    {
        // A null or empty list does nothing, so callers can pass an unfilled response directly.
        if (warehouses == null || warehouses.isEmpty()) return;

        for (Warehouse warehouse : warehouses)
            upsert(warehouse);
    }

    public static void upsert(Warehouse warehouse)
    {
        Warehouse existingWarehouse = read(warehouse.CompanyCode, warehouse.WarehouseCode);

        // The update does not touch active or user_id. Refreshing a stored warehouse therefore
        // keeps its local active choice, while a new row takes whatever Active value the incoming
        // object holds.
        if (existingWarehouse != null)
            new Update(Warehouse.class)
                    .set("name = ?, default_warehouse = ?, sales = ?, purchases = ?, transfers = ?, not_controlled = ?, use_locations = ?",
                            warehouse.Name, warehouse.Default, warehouse.Sales, warehouse.Purchases, warehouse.Transfers, warehouse.NotControlled, (warehouse.UseLocations ? 1 : 0))
                    .where("company_code = ? AND warehouse_code = ?",
                            warehouse.CompanyCode, warehouse.WarehouseCode)
                    .execute();
        else
            warehouse.save();
    }
}
