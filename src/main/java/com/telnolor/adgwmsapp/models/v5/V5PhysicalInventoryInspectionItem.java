/*
 * Gson model of one product in an inspection view. It holds the base unit, the counted quantity,
 * the box factor and box unit name, and the split into full boxes and remaining units as the
 * server sends it. It also holds the V5InspectionCountEntry rows behind the count.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class V5PhysicalInventoryInspectionItem implements Serializable {
    @SerializedName(value = "ProductReference", alternate = "productReference") public String ProductReference;
    @SerializedName(value = "ProductName", alternate = "productName") public String ProductName;
    @SerializedName(value = "BaseUnitCode", alternate = "baseUnitCode") public String BaseUnitCode;
    @SerializedName(value = "CountedQuantity", alternate = "countedQuantity") public double CountedQuantity;
    /**
     * Defaults to 1.0 instead of 0 when the key is missing.
     */
    @SerializedName(value = "BoxFactor", alternate = "boxFactor") public double BoxFactor = 1.0;
    @SerializedName(value = "BoxUnitName", alternate = "boxUnitName") public String BoxUnitName;
    @SerializedName(value = "FullBoxes", alternate = "fullBoxes") public int FullBoxes;
    @SerializedName(value = "RemainingUnits", alternate = "remainingUnits") public double RemainingUnits;
    /**
     * Starts as an empty list, so an item without a Breakdowns key still has a list to iterate.
     */
    @SerializedName(value = "Breakdowns", alternate = "breakdowns") public List<V5InspectionCountEntry> Breakdowns = new ArrayList<>();
}
