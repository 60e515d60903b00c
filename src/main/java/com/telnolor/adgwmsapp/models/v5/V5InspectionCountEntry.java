/*
 * Gson model of one logged count entry in an inspection, with the unit and quantity entered, the
 * factor, the base quantity, and the operator, time and user behind the entry. Each key is read in
 * either PascalCase or camelCase and is written in PascalCase.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5InspectionCountEntry implements Serializable {
    @SerializedName(value = "BitacoraId", alternate = "bitacoraId") public long BitacoraId;
    @SerializedName(value = "UnitCode", alternate = "unitCode") public String UnitCode;
    @SerializedName(value = "InputQuantity", alternate = "inputQuantity") public double InputQuantity;
    /**
     * Defaults to 1.0 when the key is missing, so an absent factor reads as 1.0 instead of 0.
     */
    @SerializedName(value = "Factor", alternate = "factor") public double Factor = 1.0;
    @SerializedName(value = "BaseQuantity", alternate = "baseQuantity") public double BaseQuantity;
    @SerializedName(value = "OperatorName", alternate = "operatorName") public String OperatorName;
    @SerializedName(value = "OperatorLogin", alternate = "operatorLogin") public String OperatorLogin;
    @SerializedName(value = "EventTime", alternate = "eventTime") public String EventTime;
    @SerializedName(value = "UserId", alternate = "userId") public int UserId;
}
