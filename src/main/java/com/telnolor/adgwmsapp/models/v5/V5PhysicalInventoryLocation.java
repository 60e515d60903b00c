/*
 * Describes one location returned by the physical-inventory service, as Gson parses it. Many
 * alternate keys let English, camelCase, Spanish and column-style payloads fill the same fields.
 * Besides its id, code and description, it holds the aisle, rack, level and position parts and the
 * warehouse. It also carries whether the location is assigned to the user, whether it was already
 * counted and how many products were counted, plus a validity flag and message.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryLocation implements Serializable {

    // ==========================
    // Identificación ubicación
    // ==========================

    @SerializedName(value = "LocationId", alternate = {"locationId", "id", "Id"})
    public int LocationId;

    /**
     * Also read from 'codigo', 'Code' or 'code'. If a payload carries more than one of these keys,
     * Gson keeps the one it reads last.
     */
    @SerializedName(value = "LocationCode", alternate = {"locationCode", "codigo", "Code", "code"})
    public String LocationCode;

    @SerializedName(value = "Description", alternate = {"description", "descripcion", "Descripcion"})
    public String Description;

    @SerializedName(value = "FormattedLocationDetail", alternate = {"formattedLocationDetail"})
    public String FormattedLocationDetail;

    // ==========================
    // Descomposición lógica
    // ==========================

    @SerializedName(value = "Aisle", alternate = {"aisle", "pasillo", "Pasillo"})
    public String Aisle;

    @SerializedName(value = "Rack", alternate = {"rack", "estante", "Estante"})
    public String Rack;

    @SerializedName(value = "Level", alternate = {"level", "nivel", "Nivel"})
    public String Level;

    @SerializedName(value = "Position", alternate = {"position", "posicion", "Posicion"})
    public String Position;

    // ==========================
    // Almacén
    // ==========================

    @SerializedName(value = "WarehouseCode", alternate = {"warehouseCode", "fisi_almacen", "alma_codigo"})
    public String WarehouseCode;

    /**
     * Also maps from 'Warehouse', so that key must hold a string for parsing to succeed.
     */
    @SerializedName(value = "WarehouseName", alternate = {"warehouseName", "alma_nombre", "Warehouse"})
    public String WarehouseName;

    // ==========================
    // Estado y operador
    // ==========================

    @SerializedName(value = "IsAssignedToUser", alternate = {"isAssignedToUser", "is_assigned", "IsAssigned"})
    public boolean IsAssignedToUser;

    /**
     * Like the other booleans, it is false when none of its keys is present, so an absent flag
     * reads as not already counted.
     */
    @SerializedName(value = "AlreadyCountedInThisLocation", alternate = {"alreadyCountedInThisLocation", "alreadyCounted"})
    public boolean AlreadyCountedInThisLocation;

    /**
     * A whole number that stays 0 when neither key is sent.
     */
    @SerializedName(value = "TotalProductsCounted", alternate = {"totalProductsCounted", "counted_products_count"})
    public int TotalProductsCounted;

    // ==========================
    // Validación
    // ==========================

    @SerializedName(value = "IsValid", alternate = {"isValid", "Valid", "valid"})
    public boolean IsValid;

    /**
     * Also read from the Spanish 'Mensaje' key. It is the text that accompanies the IsValid
     * result.
     */
    @SerializedName(value = "Message", alternate = {"message", "Mensaje"})
    public String Message;
}
