/*
 * Plain serializable holder for an inventory header's fields, not backed by a database table.
 */
package com.telnolor.adgwmsapp.models;

import java.io.Serializable;

public class NewInventory implements Serializable {
    public String CompanyCode;
    public String InventoryCode;
    public int ByLocation;
    public String InventoryType;
    public String InventoryDate;
    public String InventoryDateTime;
    public String WarehouseCode;
    public String WarehouseName;
    public String Status;
    public int Partial;
    public String NoteOne;
    public String NoteTwo;
}
