/*
 * Stores one line of a warehouse task as an ActiveAndroid row in V5_task_detail and parses it from
 * JSON with Gson. A line covers the expected origin, the recommended and real destinations, the
 * product, lot and serial number, expected and processed quantities in two forms, unit data and
 * routing hints. Only fields marked @Column reach the table. The expiry, pallet, LPN,
 * scanned-unit, scanned-package, control-lot, document, notes and Executions fields exist only on
 * the parsed object. readAll returns a header's lines in visit order, write saves one line and
 * deleteAll clears the table.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Table(name = "V5_task_detail")
public class V5TaskDetail extends Model implements Serializable {

    public V5TaskDetail() {
        super();
    }

    /**
     * The server id lives in server_id because ActiveAndroid's Model keeps its own row id.
     */
    @Expose
    @Column(name = "server_id")
    @SerializedName("Id")
    public int Id;

    @Expose
    @Column(name = "task_header_id")
    @SerializedName("TaskHeaderId")
    public int TaskHeaderId;

    /**
     * The Java name differs from the JSON key: the payload's OriginLocationId lands here and in
     * the origin_location_expected_id column.
     */
    @Expose
    @Column(name = "origin_location_expected_id")
    @SerializedName("OriginLocationId")
    public int OriginLocationExpectedId;

    @Expose
    @Column(name = "origin_location_expected_name")
    @SerializedName("OriginLocationName")
    public String OriginLocationExpectedName;

    @Expose
    @Column(name = "origin_location_expected_description")
    @SerializedName("OriginLocationDescription")
    public String OriginLocationExpectedDescription;

    @Expose
    @Column(name = "real_destination_location_id")
    @SerializedName("RealDestinationLocationId")
    public int RealDestinationLocationId;

    @Expose
    @Column(name = "real_destination_location_name")
    @SerializedName("RealDestinationLocationName")
    public String RealDestinationLocationName;

    @Expose
    @Column(name = "lot_code")
    @SerializedName("LotCode")
    public String LotCode;

    @Expose
    @SerializedName(value = "ExpiryDate", alternate = {"expiry_date"})
    public String ExpiryDate;

    /**
     * A boxed Integer, so a missing pallet stays null rather than 0.
     */
    @Expose
    @SerializedName(value = "PalletId", alternate = {"pallet_id"})
    public Integer PalletId;

    @Expose
    @SerializedName(value = "LpnCode", alternate = {"lpn_code"})
    public String LpnCode;

    @Expose
    @SerializedName(value = "ScannedUnitId", alternate = {"scanned_unit_id"})
    public int ScannedUnitId;

    @Expose
    @SerializedName(value = "ScannedUnitName", alternate = {"scanned_unit_name"})
    public String ScannedUnitName;

    @Expose
    @Column(name = "product_reference")
    @SerializedName("ProductReference")
    public String ProductReference;

    @Expose
    @Column(name = "product_name")
    @SerializedName("ProductName")
    public String ProductName;

    @Expose
    @Column(name = "serial_number")
    @SerializedName("SerialNumber")
    public String SerialNumber;

    @Expose
    @Column(name = "status")
    @SerializedName("Status")
    public String Status;

    @Expose
    @Column(name = "expected_quantity")
    @SerializedName("ExpectedQuantity")
    public double ExpectedQuantity;

    /**
     * Accepts ExpectedBaseQuantity, ExpectedBaseQty or expected_base_qty, so a payload using any
     * of these spellings fills the expected_base_qty column.
     */
    @Expose
    @Column(name = "expected_base_qty")
    @SerializedName(value = "ExpectedBaseQuantity", alternate = {"ExpectedBaseQty", "expected_base_qty"})
    public double ExpectedBaseQuantity;

    @Expose
    @Column(name = "processed_quantity")
    @SerializedName("ProcessedQuantity")
    public double ProcessedQuantity;

    /**
     * Like the expected base quantity, it accepts three key spellings and is stored in
     * processed_base_qty.
     */
    @Expose
    @Column(name = "processed_base_qty")
    @SerializedName(value = "ProcessedBaseQuantity", alternate = {"ProcessedBaseQty", "processed_base_qty"})
    public double ProcessedBaseQuantity;

    @Expose
    @Column(name = "recommended_destination_location_id")
    @SerializedName("RecommendedDestinationLocationId")
    public int RecommendedDestinationLocationId;

    @Expose
    @Column(name = "recommended_destination_location_name")
    @SerializedName("RecommendedDestinationLocationName")
    public String RecommendedDestinationLocationName;

    @Expose
    @Column(name = "recommended_destination_location_description")
    @SerializedName("RecommendedDestinationLocationDescription")
    public String RecommendedDestinationLocationDescription;

    /**
     * IdUnit, ItemUnit and ItemReduce start as 1, "UND" and 1. A payload that omits them still
     * yields a unit id, a unit name and a non-zero value instead of 0, null and 0.
     */
    @Expose
    @Column(name = "id_unidad")
    @SerializedName(value = "IdUnit", alternate = {"id_unidad", "IdUnidad"})
    public int IdUnit = 1;

    @Expose
    @Column(name = "item_unidad")
    @SerializedName(value = "ItemUnit", alternate = {"item_unidad", "ItemUnidad"})
    public String ItemUnit = "UND";

    @Expose
    @Column(name = "item_rebajar")
    @SerializedName(value = "ItemReduce", alternate = {"item_rebajar", "ItemRebajar"})
    public double ItemReduce = 1;

    /**
     * Starts at 1 and has no column. A line loaded from the table therefore holds the initial 1,
     * not the value that was parsed.
     */
    @Expose
    @SerializedName(value = "ScannedEmpaque", alternate = {"scanned_empaque"})
    public double ScannedEmpaque = 1;

    /**
     * Defaults to 1, so lines without an order all tie at 1, and readAll then falls back to
     * server_id to order them.
     */
    @Expose
    @Column(name = "visit_order")
    @SerializedName(value = "VisitOrder", alternate = {"visit_order"})
    public int VisitOrder = 1;

    /**
     * Routing defaults: when the payload leaves these keys out, the line has a back exit,
     * direction "B" and is not a blind aisle. All three are stored as columns.
     */
    @Expose
    @Column(name = "has_back_exit")
    @SerializedName(value = "HasBackExit", alternate = {"has_back_exit"})
    public boolean HasBackExit = true;

    @Expose
    @Column(name = "traffic_direction")
    @SerializedName(value = "TrafficDirection", alternate = {"traffic_direction"})
    public String TrafficDirection = "B";

    @Expose
    @Column(name = "is_blind_aisle")
    @SerializedName(value = "IsBlindAisle", alternate = {"is_blind_aisle"})
    public boolean IsBlindAisle = false;

    @Expose
    @Column(name = "traffic_label")
    @SerializedName(value = "TrafficLabel", alternate = {"traffic_label"})
    public String TrafficLabel;

    /**
     * Parsed only, so rows loaded through readAll always hold false here.
     */
    @Expose
    @SerializedName(value = "ControlLot", alternate = {"control_lot"})
    public boolean ControlLot = false;

    /**
     * The invoice, packing-slip and notes fields start as empty strings when the payload omits
     * them. Having no columns, they keep those empty defaults on loaded rows.
     */
    @Expose
    @SerializedName(value = "InvoiceCode", alternate = {"invoice_code"})
    public String InvoiceCode = "";

    @Expose
    @SerializedName(value = "PackingSlipCode", alternate = {"packing_slip_code"})
    public String PackingSlipCode = "";

    @Expose
    @SerializedName(value = "ReceptionNotes", alternate = {"reception_notes"})
    public String ReceptionNotes = "";

    /**
     * A nested list parsed from Executions. It has no column, so it is null on loaded rows and
     * when the payload omits it.
     */
    @Expose
    @SerializedName("Executions")
    public List<V5TaskExecution> Executions;

    /**
     * Orders by visit_order, then by server_id to break ties. For example, rows (visit 2, id 5),
     * (1, 9) and (1, 3) come back as ids 3, 9, 5. A header with no stored lines gives an empty
     * list.
     */
    public static List<V5TaskDetail> readAll(int taskHeaderId) {
        return new Select()
                .from(V5TaskDetail.class)
                .where("task_header_id = ?", taskHeaderId)
                .orderBy("visit_order ASC, server_id ASC")
                .execute();
    }

    /**
     * A null detail is skipped. save() inserts a new row or updates one already saved, and any
     * exception is only printed, so the caller is not told of a failure.
     */
    public static void write(V5TaskDetail detail) {
        try {
            if (detail != null) detail.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the lines of every task header, not just one.
     */
    public static void deleteAll() {
        new Delete().from(V5TaskDetail.class).execute();
    }
}
