/*
 * Gson model of one product's stock at one location. It holds the location and product identity,
 * the unit and cost, physical, reserved and available stock, and the lots and serials available
 * when lot or serial control applies. The fields have no @Expose, so a Gson built to require that
 * annotation would skip every one of them.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailSerial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationProductStock implements Serializable {
    @SerializedName("LocationId") public int LocationId;
    @SerializedName("LocationCode") public String LocationCode;
    @SerializedName("WarehouseCode") public String WarehouseCode;
    @SerializedName("CompanyCode") public String CompanyCode;

    @SerializedName("ProductReference") public String ProductReference;
    @SerializedName("ProductCode") public String ProductCode;
    @SerializedName("ProductName") public String ProductName;
    @SerializedName("UnitId") public int UnitId;
    @SerializedName("ItemUnit") public String ItemUnit;
    @SerializedName("ItemCost") public double ItemCost;
    /**
     * The default of 1 stays when the response omits ItemReduce, because Gson keeps initializer
     * values from the no-argument constructor for absent keys.
     */
    @SerializedName("ItemReduce") public double ItemReduce = 1;

    @SerializedName("TotalPhysicalStock") public double TotalPhysicalStock;
    @SerializedName("ReservedStock") public double ReservedStock;
    @SerializedName("StockAvailable") public double StockAvailable;

    @SerializedName("ControlLot") public boolean ControlLot;
    @SerializedName("ControlSerial") public boolean ControlSerial;

    /**
     * Both lists start empty, so a response without these keys still gives loops an empty list
     * instead of null.
     */
    @SerializedName("AvailableLots") public List<V2LocationTransferDetailLot> AvailableLots = new ArrayList<>();
    @SerializedName("AvailableSerials") public List<V2LocationTransferDetailSerial> AvailableSerials = new ArrayList<>();
}
