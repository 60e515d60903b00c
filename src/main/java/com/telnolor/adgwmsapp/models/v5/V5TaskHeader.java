/*
 * Task header that Gson reads from and writes to JSON and that ActiveAndroid persists in the
 * V5_task_header table. Only fields with a @Column annotation are stored locally. Notes,
 * UsePallets and the Details list travel through JSON only, so a header loaded back from the
 * database has them at their defaults. The static helpers read, save and clear the whole table
 * with no filtering.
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

@Table(name = "V5_task_header")
public class V5TaskHeader extends Model implements Serializable {
    /**
     * The server's id is kept in server_id because ActiveAndroid's Model keeps its own local row
     * id, so the two must not be confused when looking up saved headers.
     */
    @Column(name = "server_id")
    @Expose
    @SerializedName("Id")
    public int Id;

    @Column(name = "company_code")
    @Expose
    @SerializedName("CompanyCode")
    public String CompanyCode;
    @Column(name = "cost_center_code")
    @Expose
    @SerializedName("CostCenterCode")
    public String CostCenterCode;
    @Column(name = "doc_number")
    @Expose
    @SerializedName("DocNumber")
    public String DocNumber;
    @Column(name = "date")
    @Expose
    @SerializedName("Date")
    public String Date;
    @Column(name = "assigned_user_id")
    @Expose
    @SerializedName("AssignedUserId")
    public int AssignedUserId;
    @Column(name = "order_id")
    @Expose
    @SerializedName("OrderId")
    public int OrderId;
    @Expose
    @SerializedName("Notes")
    public String Notes;
    @Column(name = "task_type")
    @Expose
    @SerializedName("TaskType")
    public String TaskType;
    @Column(name = "status")
    @Expose
    @SerializedName("Status")
    public String Status;
    @Column(name = "created_by_user_id")
    @Expose
    @SerializedName("CreatedByUserId")
    public int CreatedByUserId;

    @Column(name = "origin_warehouse_code")
    @Expose
    @SerializedName("OriginWarehouseCode")
    public String OriginWarehouseCode;
    @Column(name = "destination_warehouse_code")
    @Expose
    @SerializedName("DestinationWarehouseCode")
    public String DestinationWarehouseCode;

    /**
     * The alternate name lets the same field parse from both PascalCase and snake_case JSON; this
     * also applies to UsePallets, TruckPlate and WaveId.
     */
    @Column(name = "ramp_location_id")
    @Expose
    @SerializedName(alternate = "ramp_location_id", value = "RampLocationId")
    public int RampLocationId;

    /**
     * Not persisted; it stays false unless the JSON supplies it.
     */
    @Expose
    @SerializedName(alternate = "use_pallets", value = "UsePallets")
    public boolean UsePallets = false;

    @Column(name = "truck_plate")
    @Expose
    @SerializedName(alternate = "truck_plate", value = "TruckPlate")
    public String TruckPlate;

    @Column(name = "wave_id")
    @Expose
    @SerializedName(alternate = "wave_id", value = "WaveId")
    public int WaveId;

    /**
     * Defaults to 2 whenever the JSON omits the key.
     */
    @Column(name = "priority")
    @Expose
    @SerializedName("Priority")
    public int Priority = 2;

    /**
     * Held only in memory and in JSON, so headers returned by readAll have a null Details list.
     */
    @Expose
    @SerializedName("Details")
    public List<V5TaskDetail> Details;

    /**
     * Returns every stored header, unordered and unfiltered; an empty table gives an empty list.
     */
    public static List<V5TaskHeader> readAll() {
        return new Select().from(V5TaskHeader.class).execute();
    }

    /**
     * A null item is ignored, and a failing save is only printed, so callers get no signal that
     * the row was not written.
     */
    public static void write(V5TaskHeader item) {
        if (item != null) {
            try {
                item.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes every header row at once; details are not touched here.
     */
    public static void deleteAll() {
        new Delete().from(V5TaskHeader.class).execute();
    }
}
