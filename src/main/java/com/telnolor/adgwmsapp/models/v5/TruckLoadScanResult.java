/*
 * Gson model of the server's reply to one truck-load scan. It carries a success flag and message,
 * the product and quantity scanned, running processed and expected totals for the item and for the
 * whole wave, and completion flags for both.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TruckLoadScanResult implements Serializable {
    @SerializedName("Success") public boolean Success;
    @SerializedName("Message") public String Message;
    @SerializedName("ProductReference") public String ProductReference;
    @SerializedName("ProductName") public String ProductName;
    @SerializedName("ScannedQuantity") public double ScannedQuantity;
    /**
     * The unit fields fall back to 1, "UND" and 1 when the reply leaves them out, so a failed scan
     * carrying only Success and Message still has non-null unit values.
     */
    @SerializedName("IdUnit") public int IdUnit = 1;
    @SerializedName("ItemUnit") public String ItemUnit = "UND";
    @SerializedName("ItemReduce") public double ItemReduce = 1;
    @SerializedName("ItemTotalProcessed") public double ItemTotalProcessed;
    @SerializedName("ItemTotalExpected") public double ItemTotalExpected;
    @SerializedName("IsItemComplete") public boolean IsItemComplete;
    @SerializedName("WaveTotalProcessed") public double WaveTotalProcessed;
    @SerializedName("WaveTotalExpected") public double WaveTotalExpected;
    @SerializedName("IsWaveComplete") public boolean IsWaveComplete;
}
