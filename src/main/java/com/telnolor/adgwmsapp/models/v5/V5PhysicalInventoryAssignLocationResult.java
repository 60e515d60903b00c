/*
 * Gson model of the reply to a location assignment, with a success flag and message plus the
 * location id, location code and product reference it concerns.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryAssignLocationResult implements Serializable {
    @SerializedName(value = "Success", alternate = "success") public boolean Success;
    @SerializedName(value = "Message", alternate = "message") public String Message;
    @SerializedName(value = "LocationId", alternate = "locationId") public int LocationId;
    @SerializedName(value = "LocationCode", alternate = "locationCode") public String LocationCode;
    /**
     * Also accepts keys named Reference or reference, so replies using either naming fill this
     * same field.
     */
    @SerializedName(value = "ProductReference", alternate = {"productReference", "Reference", "reference"}) public String ProductReference;
}
