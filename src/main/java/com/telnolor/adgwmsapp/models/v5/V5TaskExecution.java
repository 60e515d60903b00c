/*
 * Gson data model for one recorded execution step of a task detail. It carries the user, the
 * pallet, the real origin and destination locations, the processed quantity, lot, serial and
 * expiry data, a date string and a step type, and it has no behaviour of its own.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5TaskExecution implements Serializable {
    @Expose
    @SerializedName("Id")
    public int Id;
    @Expose
    @SerializedName("TaskDetailId")
    public int TaskDetailId;
    @Expose
    @SerializedName("UserId")
    public int UserId;
    /**
     * Boxed Integer, unlike the other ids, so a missing or null pallet stays null rather than
     * turning into 0.
     */
    @Expose
    @SerializedName("PalletId")
    public Integer PalletId;

    @Expose
    @SerializedName("RealOriginLocationId")
    public int RealOriginLocationId;
    @Expose
    @SerializedName("RealDestinationLocationId")
    public int RealDestinationLocationId;

    @Expose
    @SerializedName("ProcessedQuantity")
    public double ProcessedQuantity;

    @Expose
    @SerializedName("LotCode")
    public String LotCode;
    @Expose
    @SerializedName("SerialNumber")
    public String SerialNumber;
    @Expose
    @SerializedName("ExpiryDate")
    public String ExpiryDate;

    @Expose
    @SerializedName("Date")
    public String Date;
    @Expose
    @SerializedName("StepType")
    public String StepType;
}
