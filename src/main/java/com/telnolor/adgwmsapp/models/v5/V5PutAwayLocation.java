/*
 * A plain Gson model of a put-away location: its id, code, description, aisle, shelf, level and
 * position codes, two flags and instructions text. No alternates are declared, so keys must match
 * these PascalCase names exactly.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PutAwayLocation implements Serializable {

    public V5PutAwayLocation() {
        super();
    }

    @SerializedName("Id")
    public int Id;

    @SerializedName("Code")
    public String Code;

    @SerializedName("Description")
    public String Description;

    @SerializedName("AisleCode")
    public String AisleCode;

    @SerializedName("ShelfCode")
    public String ShelfCode;

    @SerializedName("LevelCode")
    public String LevelCode;

    @SerializedName("PositionCode")
    public String PositionCode;

    @SerializedName("IsReceptora")
    public boolean IsReceptora;

    @SerializedName("IsPredespacho")
    public boolean IsPredespacho;

    @SerializedName("Instructions")
    public String Instructions;
}
