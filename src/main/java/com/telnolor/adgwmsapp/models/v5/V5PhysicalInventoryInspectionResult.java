/*
 * Holds the outcome of inspecting one location during a physical inventory, as Gson parses it. It
 * carries a validity flag with a message, the location's identity, its aisle, rack, level and
 * position parts, its warehouse, totals for the location, and the list of items found there. Each
 * field accepts its PascalCase key or a camelCase alternate, and is written back under the
 * PascalCase name. Items starts as an empty ArrayList, so a response without an Items key gives
 * callers an empty list rather than null.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable, so the whole result can go through Java serialization, including the item list;
 * that succeeds only if V5PhysicalInventoryInspectionItem is serializable too.
 */
public class V5PhysicalInventoryInspectionResult implements Serializable {

    // ==========================
    // Datos de ubicación
    // ==========================

    @SerializedName(value = "IsValid", alternate = {"isValid"})
    public boolean IsValid;

    /**
     * Text that goes with IsValid. It stays null when the payload has no Message or message key.
     */
    @SerializedName(value = "Message", alternate = {"message"})
    public String Message;

    @SerializedName(value = "LocationId", alternate = {"locationId"})
    public int LocationId;

    @SerializedName(value = "LocationCode", alternate = {"locationCode"})
    public String LocationCode;

    @SerializedName(value = "Description", alternate = {"description"})
    public String Description;

    @SerializedName(value = "FormattedLocationDetail", alternate = {"formattedLocationDetail"})
    public String FormattedLocationDetail;

    @SerializedName(value = "Aisle", alternate = {"aisle"})
    public String Aisle;

    @SerializedName(value = "Rack", alternate = {"rack"})
    public String Rack;

    @SerializedName(value = "Level", alternate = {"level"})
    public String Level;

    @SerializedName(value = "Position", alternate = {"position"})
    public String Position;

    @SerializedName(value = "WarehouseCode", alternate = {"warehouseCode"})
    public String WarehouseCode;

    @SerializedName(value = "WarehouseName", alternate = {"warehouseName"})
    public String WarehouseName;

    // ==========================
    // Datos generales
    // ==========================

    @SerializedName(value = "TotalUnits", alternate = {"totalUnits"})
    public double TotalUnits;

    /**
     * TotalUnits and TotalRemainingUnits are doubles, so fractional unit counts survive parsing.
     * TotalProducts and TotalBoxes are ints, and Gson rejects a fractional JSON number for them.
     */
    @SerializedName(value = "TotalRemainingUnits", alternate = {"totalRemainingUnits"})
    public double TotalRemainingUnits;

    @SerializedName(value = "TotalProducts", alternate = {"totalProducts"})
    public int TotalProducts;

    @SerializedName(value = "TotalBoxes", alternate = {"totalBoxes"})
    public int TotalBoxes;

    // ==========================
    // Items de la ubicación
    // ==========================

    @SerializedName(value = "Items", alternate = {"items"})
    public List<V5PhysicalInventoryInspectionItem> Items = new ArrayList<>();

}
