/*
 * A plain Gson model of a put-away product: unit, codes, name, brand, stock and lot and serial
 * control flags. Keys must match exactly. V5PutAwayScannedItem is built from it.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PutAwayProduct implements Serializable {

    public V5PutAwayProduct() {
        super();
    }

    @SerializedName("UnitId")
    public int UnitId;

    @SerializedName("ProductCode")
    public String ProductCode;

    @SerializedName("Name")
    public String Name;

    @SerializedName("Reference")
    public String Reference;

    @SerializedName("Unit")
    public String Unit;

    @SerializedName("Brand")
    public String Brand;

    @SerializedName("Stock")
    public double Stock;

    @SerializedName("ControlLot")
    public boolean ControlLot;

    @SerializedName("ControlSerial")
    public boolean ControlSerial;
}
