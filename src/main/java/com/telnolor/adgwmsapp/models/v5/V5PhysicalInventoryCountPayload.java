/*
 * Gson request body that records a physical-inventory count of a product at a location for a
 * company, warehouse, inventory code and user. It carries the quantity, the scanned unit with its
 * quantity, code and factor, an optional lot and expiration date, a box quantity and the
 * SumToQuantity flag.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryCountPayload implements Serializable {
    @SerializedName(value = "CompanyCode", alternate = "companyCode") public String CompanyCode;
    @SerializedName(value = "WarehouseCode", alternate = "warehouseCode") public String WarehouseCode;
    @SerializedName(value = "InventoryCode", alternate = "inventoryCode") public String InventoryCode;
    @SerializedName(value = "ProductReference", alternate = "productReference") public String ProductReference;
    @SerializedName(value = "LocationId", alternate = "locationId") public int LocationId;
    @SerializedName(value = "Quantity", alternate = "quantity") public double Quantity;
    /**
     * This is a boxed Integer so the scanned unit can stay null, and Gson leaves null fields out
     * by default, so the key is then not sent.
     */
    @SerializedName(value = "ScannedUnitId", alternate = "scannedUnitId") public Integer ScannedUnitId;
    @SerializedName(value = "UnitQuantity", alternate = "unitQuantity") public double UnitQuantity;
    @SerializedName(value = "UnitCode", alternate = "unitCode") public String UnitCode;
    /**
     * These defaults fill the body when a caller sets nothing: a factor of 1.0, lot and expiration
     * sent as empty strings instead of being left out, and a box quantity of 0.
     */
    @SerializedName(value = "UnitFactor", alternate = "unitFactor") public double UnitFactor = 1.0;
    @SerializedName(value = "LotCode", alternate = "lotCode") public String LotCode = "";
    @SerializedName(value = "ExpirationDate", alternate = "expirationDate") public String ExpirationDate = "";
    @SerializedName(value = "BoxQuantity", alternate = "boxQuantity") public double BoxQuantity = 0;
    /**
     * It is false unless a caller sets it to true, so the summing behavior it selects has to be
     * requested explicitly.
     */
    @SerializedName(value = "SumToQuantity", alternate = "sumToQuantity") public boolean SumToQuantity;
    @SerializedName(value = "UserId", alternate = "userId") public int UserId;
}
