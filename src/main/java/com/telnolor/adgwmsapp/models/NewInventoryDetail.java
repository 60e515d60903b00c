/*
 * Serializable holder for one product line of an inventory, not backed by a database table,
 * carrying its lot and serial entries.
 */
package com.telnolor.adgwmsapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class NewInventoryDetail implements Serializable {
    public String Brand;
    public String ClassificationCode;
    public String CompanyCode;
    public double BoxQuantity;
    public double Cost;
    public double Existence;
    public int LotControlled;
    public int SerialControlled;
    public String InventoryCode;
    public int LocationId;
    public String WarehouseCode;
    public double Package;
    public String ProductCode;
    public String Reference;
    public String Name;
    public double TotalQuantity;
    public int UnitId;
    public String UnitName;
    public double UnitQuantity;
    public String SubclassificationCode;

    /**
     * Neither list is created here, so both are null until assigned.
     */
    public ArrayList<NewInventoryLot> InventoryLots;
    public ArrayList<NewInventorySerial> InventorySerials;
}
