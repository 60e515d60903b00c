/*
 * Gson model of one pallet in a task, linked to its task header and task detail and identified by
 * LpnCode. It carries product, quantity and unit, lot and expiry, status, and the recommended
 * location code. Every field has @Expose and names its JSON key, so a Gson set to require @Expose
 * still reads and writes all of them.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5Pallet implements Serializable {

    @Expose
    @SerializedName("Id")
    public int Id;

    @Expose
    @SerializedName("TaskHeaderId")
    public int TaskHeaderId;

    @Expose
    @SerializedName("TaskDetailId")
    public int TaskDetailId;

    @Expose
    @SerializedName("LpnCode")
    public String LpnCode;

    @Expose
    @SerializedName("ProductReference")
    public String ProductReference;

    @Expose
    @SerializedName("ProductName")
    public String ProductName;

    @Expose
    @SerializedName("Quantity")
    public double Quantity;

    @Expose
    @SerializedName("ItemUnit")
    public String ItemUnit;

    @Expose
    @SerializedName("LotCode")
    public String LotCode;

    /**
     * Kept as a raw string with no date parsing here, so its format is whatever the server sends.
     */
    @Expose
    @SerializedName("ExpiryDate")
    public String ExpiryDate;

    @Expose
    @SerializedName("Status")
    public String Status;

    @Expose
    @SerializedName("RecommendedLocationCode")
    public String RecommendedLocationCode;
}
