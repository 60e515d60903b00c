/*
 * Stores one put-away line both as an ActiveAndroid row in table V5_putaway_detail and as a Gson
 * object, mapping each field to a column and a JSON key. readAll loads the stored lines of one
 * put-away by its putaway_id, write saves a single line, and deleteAll empties the table.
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

@Table(name = "V5_putaway_detail")
public class V5PutAwayDetail extends Model implements Serializable {

    public V5PutAwayDetail() {
        super();
    }

    /**
     * The server's Id is kept in column server_id, separate from the row id that ActiveAndroid's
     * Model manages.
     */
    @Expose
    @Column(name = "server_id")
    @SerializedName("Id")
    public int Id;

    @Expose
    @Column(name = "putaway_id")
    @SerializedName("PutAwayId")
    public int PutAwayId;

    @Expose
    @Column(name = "product_reference")
    @SerializedName("ProductReference")
    public String ProductReference;

    @Expose
    @Column(name = "product_name")
    @SerializedName("ProductName")
    public String ProductName;

    @Expose
    @Column(name = "quantity")
    @SerializedName("Quantity")
    public double Quantity;

    @Expose
    @Column(name = "origin_location_id")
    @SerializedName("OriginLocationId")
    public int OriginLocationId;

    @Expose
    @Column(name = "status")
    @SerializedName("Status")
    public String Status;

    @Expose
    @Column(name = "recommended_destination_location_id")
    @SerializedName("RecommendedDestinationLocationId")
    public int RecommendedDestinationLocationId;

    @Expose
    @Column(name = "recommended_destination_location_name")
    @SerializedName("RecommendedDestinationLocationName")
    public String RecommendedDestinationLocationName;

    @Expose
    @Column(name = "real_destination_location_id")
    @SerializedName("RealDestinationLocationId")
    public int RealDestinationLocationId;

    @Expose
    @Column(name = "real_destination_location_name")
    @SerializedName("RealDestinationLocationName")
    public String RealDestinationLocationName;

    /**
     * Filters on the putaway_id column, and a put-away with no stored lines yields an empty list.
     * No ORDER BY is set, so the order is whatever SQLite returns.
     */
    public static List<V5PutAwayDetail> readAll(int putAwayId) {
        return new Select()
                .from(V5PutAwayDetail.class)
                .where("putaway_id = ?", putAwayId)
                .execute();
    }

    /**
     * save() inserts a new row, or updates the row this object was saved or loaded from. A null
     * item is ignored.
     */
    public static void write(V5PutAwayDetail item) {
        try {
            if (item != null) item.save();
        } catch (Exception ex) {
            // Failures are only printed, so the caller cannot tell whether the line was stored.
            ex.printStackTrace();
        }
    }

    /**
     * Removes every put-away line, whatever its put-away id.
     */
    public static void deleteAll() {
        new Delete().from(V5PutAwayDetail.class).execute();
    }
}
