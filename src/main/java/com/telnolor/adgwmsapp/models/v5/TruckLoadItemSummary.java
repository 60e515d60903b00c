/*
 * Gson model of one truck-load line, with expected and processed quantities both in the line's
 * unit and in base units, the unit id, name and ItemReduce, and a completion flag.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TruckLoadItemSummary implements Serializable {
    @SerializedName("DetailId") public int DetailId;
    @SerializedName("ProductReference") public String ProductReference;
    @SerializedName("ProductName") public String ProductName;
    @SerializedName("ExpectedQuantity") public double ExpectedQuantity;
    @SerializedName("ProcessedQuantity") public double ProcessedQuantity;
    @SerializedName("ExpectedBaseQuantity") public double ExpectedBaseQuantity;
    @SerializedName("ProcessedBaseQuantity") public double ProcessedBaseQuantity;
    /**
     * Defaults to 1 when the response omits IdUnit, while ItemReduce has no initializer and stays
     * 0 in that case.
     */
    @SerializedName("IdUnit") public int IdUnit = 1;
    @SerializedName("ItemUnit") public String ItemUnit;
    @SerializedName("ItemReduce") public double ItemReduce;
    @SerializedName("IsComplete") public boolean IsComplete;
}
