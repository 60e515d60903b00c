/*
 * Gson request body that assigns a product reference to a location for a company, warehouse,
 * inventory code and user. It is written with the PascalCase keys; the camelCase alternates only
 * apply when the same class is read back from JSON.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryAssignLocationPayload implements Serializable {
    @SerializedName(value = "CompanyCode", alternate = "companyCode") public String CompanyCode;
    @SerializedName(value = "WarehouseCode", alternate = "warehouseCode") public String WarehouseCode;
    @SerializedName(value = "InventoryCode", alternate = "inventoryCode") public String InventoryCode;
    @SerializedName(value = "ProductReference", alternate = "productReference") public String ProductReference;
    @SerializedName(value = "LocationId", alternate = "locationId") public int LocationId;
    @SerializedName(value = "UserId", alternate = "userId") public int UserId;
}
