/*
 * Summarises an open physical inventory as Gson parses it from the service. It accepts English,
 * camelCase and column-style keys for the inventory's code, date, warehouse, type, status, flags
 * and notes, plus counters for locations, products, units and operators. getDisplayNotes turns the
 * three note fields into one label: it tries Notes, then NoteOne, then NoteTwo, and falls back to
 * a fixed title.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class V5PhysicalInventoryOpen implements Serializable {

    // ==========================
    // Identificación del inventario
    // ==========================

    @SerializedName(value = "InventoryCode", alternate = {"inventoryCode", "fisi_codigo", "Code"})
    public String InventoryCode;

    @SerializedName(value = "Date", alternate = {"date", "fisi_fecha"})
    public String Date;

    @SerializedName(value = "WarehouseCode", alternate = {"warehouseCode", "fisi_almacen", "alma_codigo"})
    public String WarehouseCode;

    @SerializedName(value = "WarehouseName", alternate = {"warehouseName", "alma_nombre", "Warehouse"})
    public String WarehouseName;

    @SerializedName(value = "InventoryType", alternate = {"inventoryType", "fisi_tipo"})
    public String InventoryType;

    @SerializedName(value = "Status", alternate = {"status", "fisi_cierre"})
    public String Status;

    /**
     * An int rather than a boolean, so the number sent as 'fisi_parcial' is kept as is.
     */
    @SerializedName(value = "Partial", alternate = {"partial", "fisi_parcial"})
    public int Partial;

    @SerializedName(value = "ByLocation", alternate = {"byLocation", "fisi_porubicacion"})
    public boolean ByLocation;

    @SerializedName(value = "NoteOne", alternate = {"noteOne", "fisi_nota1"})
    public String NoteOne;

    @SerializedName(value = "NoteTwo", alternate = {"noteTwo", "fisi_nota2"})
    public String NoteTwo;

    // ==========================
    // Información operativa
    // ==========================

    @SerializedName(value = "CompanyCode", alternate = {"companyCode", "cia_codigo"})
    public String CompanyCode;

    /**
     * Parsed as a JSON boolean, so the 'fisi_permitir_cambio_picking_face' value must arrive as
     * true or false for Gson to accept it.
     */
    @SerializedName(value = "AllowChangeDefaultLocation", alternate = {"allowChangeDefaultLocation", "fisi_permitir_cambio_picking_face"})
    public boolean AllowChangeDefaultLocation;

    // ==========================
    // Datos de apoyo / UI
    // ==========================

    @SerializedName(value = "TotalCountedLocations", alternate = {"totalCountedLocations"})
    public int TotalCountedLocations;

    @SerializedName(value = "TotalProducts", alternate = {"totalProducts"})
    public int TotalProducts;

    @SerializedName(value = "TotalUnits", alternate = {"totalUnits"})
    public double TotalUnits;

    @SerializedName(value = "TotalOperators", alternate = {"totalOperators"})
    public int TotalOperators;

    public String getDisplayNotes() {
        // Each candidate is trimmed before the emptiness check, so whitespace-only text is
        // skipped. For example, Notes "  " with NoteOne " Zona A " returns "Zona A".
        if (Notes != null && !Notes.trim().isEmpty())
            return Notes.trim();

        if (NoteOne != null && !NoteOne.trim().isEmpty())
            return NoteOne.trim();

        if (NoteTwo != null && !NoteTwo.trim().isEmpty())
            return NoteTwo.trim();

        // Reached only when all three notes are null or blank, so the method never returns null.
        return "Inventario Físico";
    }

    /**
     * Declared after the method but parsed like the other fields. It takes precedence over NoteOne
     * and NoteTwo in getDisplayNotes.
     */
    @SerializedName(value = "Notes", alternate = {"notes"})
    public String Notes;
}
