/*
 * Gson model returned when a truck-loading task starts. It describes the task, the ramp location,
 * the wave and any waves consolidated into it, the assigned user and claim state, and the truck
 * plate. It also holds each line as a TruckLoadItemSummary, plus expected and processed
 * base-quantity totals and an item count.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TruckLoadInitResponse implements Serializable {
    @SerializedName("TaskHeaderId") public int TaskHeaderId;
    @SerializedName("RampLocationId") public int RampLocationId;
    @SerializedName("RampLocationName") public String RampLocationName;
    @SerializedName("WaveId") public int WaveId;
    @SerializedName("WaveCode") public String WaveCode;
    /**
     * This is a boxed Integer, so an unassigned task can arrive as null; unboxing it into an int
     * without a check would throw.
     */
    @SerializedName("AssignedUserId") public Integer AssignedUserId;
    @SerializedName("AssignedUserName") public String AssignedUserName;
    @SerializedName("IsClaimed") public boolean IsClaimed;
    @SerializedName("TruckPlate") public String TruckPlate;
    /**
     * The lists default to empty, so a response that leaves out these keys can still be iterated.
     */
    @SerializedName("ConsolidatedWaveIds") public List<Integer> ConsolidatedWaveIds = new ArrayList<>();
    @SerializedName("ConsolidatedWaveCodes") public List<String> ConsolidatedWaveCodes = new ArrayList<>();
    @SerializedName("Status") public String Status;
    @SerializedName("Items") public List<TruckLoadItemSummary> Items = new ArrayList<>();
    @SerializedName("TotalExpectedBaseQuantity") public double TotalExpectedBaseQuantity;
    @SerializedName("TotalProcessedBaseQuantity") public double TotalProcessedBaseQuantity;
    @SerializedName("TotalItemsCount") public int TotalItemsCount;
}
