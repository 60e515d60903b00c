/*
 * Gson response for checking whether a ramp can start loading. It reports the ramp's identity, a
 * pre-assigned plate and whether a plate must be assigned, whether another user holds an active
 * session, and order, wave and quantity totals. Several fields accept two JSON names, so one class
 * can read either key spelling.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateRampForLoadingResponse implements Serializable {
    @SerializedName("RampLocationId")
    public int RampLocationId;
    /**
     * The short key RampCode is the primary name and RampLocationCode the alternate; the same
     * pattern holds for the name and pre-assigned plate fields.
     */
    @SerializedName(alternate = "RampLocationCode", value = "RampCode")
    public String RampLocationCode;
    @SerializedName(alternate = "RampLocationName", value = "RampName")
    public String RampLocationName;
    @SerializedName(alternate = "PreAssignedTruckPlate", value = "PreassignedTruckPlate")
    public String PreAssignedTruckPlate;
    @SerializedName("RequiresPlateAssignment")
    public boolean RequiresPlateAssignment;
    @SerializedName("HasActiveSessionOtherUser")
    public boolean HasActiveSessionOtherUser;
    @SerializedName("ActiveUserName")
    public String ActiveUserName;
    @SerializedName("TotalOrdersCount")
    public int TotalOrdersCount;
    /**
     * The JSON key TotalProcessedItems fills a field named for base quantity, so the JSON names
     * and the Java names differ here and in the next field.
     */
    @SerializedName("TotalProcessedItems")
    public double TotalProcessedBaseQuantity;
    @SerializedName(alternate = "TotalExpectedBaseQuantity", value = "TotalExpectedItems")
    public double TotalExpectedBaseQuantity;
    @SerializedName(alternate = "TotalWavesCount", value = "WaveCount")
    public int TotalWavesCount;

    /**
     * Starts empty so an omitted key yields an empty list, though an explicit JSON null still
     * replaces it with null.
     */
    @SerializedName(alternate = "ReadyWaveIds", value = "WaveIds")
    public List<Integer> ReadyWaveIds = new ArrayList<>();
    @SerializedName(alternate = "ReadyWaveCodes", value = "WaveCodes")
    public List<String> ReadyWaveCodes = new ArrayList<>();
}
