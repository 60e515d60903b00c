/*
 * Represents a product looked up for physical-inventory counting, as Gson parses it. Alternate
 * keys let several payload styles fill the same fields. Besides name, codes, unit, brand, package,
 * cost and lot and serial controls, it carries the product's default location and the quantity
 * counted at the current location. It also carries the unit and factor of the scanned barcode.
 * getDisplayReference and hasDefaultLocation derive a display code and a yes/no from these fields.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryProduct implements Serializable {

    /**
     * Also filled from 'id' or 'Id', so a payload whose only identifier is a generic id ends up
     * here.
     */
    @SerializedName(value = "ItemId", alternate = {"itemId", "id", "Id"})
    public int ItemId;

    /**
     * Also taken from 'description' or 'Description'. If a payload has both a name key and a
     * description key, whichever Gson reads last wins.
     */
    @SerializedName(value = "Name", alternate = {"name", "prod_nombre", "ProductName", "productName", "description", "Description"})
    public String Name;

    @SerializedName(value = "Reference", alternate = {"reference", "prod_referencia", "ProductReference", "productReference"})
    public String Reference;

    @SerializedName(value = "ProductCode", alternate = {"productCode", "prod_codigo", "Code", "code"})
    public String ProductCode;

    @SerializedName(value = "UnitName", alternate = {"unitName", "unit", "Unit", "unidad"})
    public String UnitName;

    @SerializedName(value = "UnitId", alternate = {"unitId", "id_unidad"})
    public int UnitId;

    @SerializedName(value = "Brand", alternate = {"brand", "prod_marca"})
    public String Brand;

    @SerializedName(value = "Package", alternate = {"package", "paquete"})
    public double Package;

    @SerializedName(value = "LastCost", alternate = {"lastCost", "costo"})
    public double LastCost;

    @SerializedName(value = "ControlLot", alternate = {"controlLot", "control_lote"})
    public boolean ControlLot;

    @SerializedName(value = "ControlSerial", alternate = {"controlSerial", "control_serial"})
    public boolean ControlSerial;

    /**
     * A boxed Integer, so an absent or null default location stays null instead of becoming 0;
     * hasDefaultLocation handles both null and 0.
     */
    @SerializedName(value = "DefaultLocationId", alternate = {"defaultLocationId"})
    public Integer DefaultLocationId;

    @SerializedName(value = "DefaultLocationCode", alternate = {"defaultLocationCode"})
    public String DefaultLocationCode;

    /**
     * Also read from 'CountedQty'. It stays 0 when the payload omits it.
     */
    @SerializedName(value = "CurrentLocationCountedQty", alternate = {"currentLocationCountedQty", "CountedQty"})
    public double CurrentLocationCountedQty;

    @SerializedName(value = "IsCurrentLocationDefault", alternate = {"isCurrentLocationDefault"})
    public boolean IsCurrentLocationDefault;

    @SerializedName(value = "CurrentLocationRequiresForklift", alternate = {"currentLocationRequiresForklift"})
    public boolean CurrentLocationRequiresForklift;

    @SerializedName(value = "AllowChangeDefaultLocation", alternate = {"allowChangeDefaultLocation"})
    public boolean AllowChangeDefaultLocation;

    @SerializedName(value = "BaseUnitCode", alternate = {"baseUnitCode"})
    public String BaseUnitCode;

    /**
     * Boxed so that null can stand for no unit identified from the scanned barcode.
     */
    @SerializedName(value = "ScannedBarcodeUnitId", alternate = {"scannedBarcodeUnitId"})
    public Integer ScannedBarcodeUnitId;

    @SerializedName(value = "ScannedBarcodeUnitCode", alternate = {"scannedBarcodeUnitCode"})
    public String ScannedBarcodeUnitCode;

    @SerializedName(value = "ScannedBarcodeUnitName", alternate = {"scannedBarcodeUnitName"})
    public String ScannedBarcodeUnitName;

    /**
     * Starts at 1, so a payload without this key yields a factor of 1 rather than 0.
     */
    @SerializedName(value = "ScannedBarcodeFactor", alternate = {"scannedBarcodeFactor"})
    public double ScannedBarcodeFactor = 1;

    @SerializedName(value = "AllowSecondaryUnits", alternate = {"allowSecondaryUnits"})
    public boolean AllowSecondaryUnits;

    public String getDisplayReference() {
        // Reference wins when it has non-blank text, and values are returned trimmed. For example,
        // Reference " " with ProductCode " P-10 " gives "P-10".
        if (Reference != null && !Reference.trim().isEmpty())
            return Reference.trim();

        if (ProductCode != null && !ProductCode.trim().isEmpty())
            return ProductCode.trim();

        // Returned when both fields are null or blank, so the method never returns null.
        return "";
    }

    public boolean hasDefaultLocation() {
        // True only for a positive id; null, 0 and negative values all count as no default
        // location.
        return DefaultLocationId != null && DefaultLocationId > 0;
    }
}
