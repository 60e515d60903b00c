/*
 * Serializable holder with the same field names and types as InventorySerial, but not persisted.
 */
package com.telnolor.adgwmsapp.models;

import java.io.Serializable;

public class NewInventorySerial implements Serializable {
    public String CompanyCode;
    public String InventoryCode;
    public int SerialDetailId;
    public int SerialId;
    public String SerialNumber;
    public int LocationId;
    public String WarehouseCode;
    public int Available;
    public int Reserved;
    public String Reference;
    public boolean isSelected;
}
