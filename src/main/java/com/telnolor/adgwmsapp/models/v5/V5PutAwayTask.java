/*
 * Stores a put-away task header both as an ActiveAndroid row in V5_putaway_task and as a Gson
 * object with the same fields. The static helpers read every stored task, save one task, or delete
 * them all.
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

@Table(name = "V5_putaway_task")
public class V5PutAwayTask extends Model implements Serializable {

    public V5PutAwayTask() {
        super();
    }

    /**
     * The server id lives in server_id, apart from ActiveAndroid's own row id.
     */
    @Expose
    @Column(name = "server_id")
    @SerializedName("Id")
    public int Id;

    @Expose
    @Column(name = "company_code")
    @SerializedName("CompanyCode")
    public String CompanyCode;

    @Expose
    @Column(name = "warehouse_code")
    @SerializedName("WarehouseCode")
    public String WarehouseCode;

    @Expose
    @Column(name = "cost_center_code")
    @SerializedName("CostCenterCode")
    public String CostCenterCode;

    @Expose
    @Column(name = "date")
    @SerializedName("Date")
    public String Date;

    @Expose
    @Column(name = "status")
    @SerializedName("Status")
    public String Status;

    @Expose
    @Column(name = "user_id")
    @SerializedName("UserId")
    public int UserId;

    /**
     * Applies no filter or ordering, so the tasks of every user and warehouse come back together
     * in table order.
     */
    public static List<V5PutAwayTask> readAll() {
        return new Select()
                .from(V5PutAwayTask.class)
                .execute();
    }

    public static void write(V5PutAwayTask task) {
        try {
            // A null task is skipped. save() inserts or updates the row, and any error is only
            // printed, so a failed write goes unnoticed by the caller.
            if (task != null) task.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears every task but leaves V5PutAwayDetail rows in place.
     */
    public static void deleteAll() {
        new Delete().from(V5PutAwayTask.class).execute();
    }
}
