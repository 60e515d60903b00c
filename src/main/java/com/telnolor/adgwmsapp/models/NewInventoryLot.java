/*
 * Plain serializable holder for one lot entry of an inventory line, with quantities as doubles and
 * no database table behind it.
 */
package com.telnolor.adgwmsapp.models;

import java.io.Serializable;

public class NewInventoryLot implements Serializable {
    public String CompanyCode;
    public String InventoryCode;
    public int LotDetailId;
    public int LotId;
    public String Name;
    public int LocationId;
    public String WarehouseCode;
    public String ExpirationDate;
    public double ItemQuantity;
    public double WarehouseExistence;
    public double WarehouseReserved;
    public double InventoryQuantity;
    public String Reference;
    public boolean isSelected;
}
