/*
 * Gson model of the reply to a count, with a success flag and message, the product and location
 * involved, and the totals reported for that location and for the whole inventory.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryCountResult implements Serializable {
    @SerializedName(value = "Success", alternate = "success") public boolean Success;
    @SerializedName(value = "Message", alternate = "message") public String Message;
    @SerializedName(value = "ProductReference", alternate = {"productReference", "Reference", "reference"}) public String ProductReference;
    @SerializedName(value = "LocationId", alternate = "locationId") public int LocationId;
    @SerializedName(value = "LocationCode", alternate = "locationCode") public String LocationCode;

    /**
     * Also filled from a plain Quantity key, so a reply that gives only Quantity still sets the
     * location total; TotalInventoryQuantity stays 0 when its keys are absent.
     */
    @SerializedName(value = "TotalLocationQuantity", alternate = {"totalLocationQuantity", "Quantity"}) public double TotalLocationQuantity;
    @SerializedName(value = "TotalInventoryQuantity", alternate = {"totalInventoryQuantity"}) public double TotalInventoryQuantity;
}
