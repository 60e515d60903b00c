/*
 * Stores per-user feature flags and a picking location id in a local ActiveAndroid table, and
 * attaches the matching V2Location object on read. The read methods fill PickingTransferLocation
 * from V2Location using the stored PickingLocation id. write upserts that location before saving
 * the row, so later reads can find it, and update rewrites only the five feature flags for a user.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

@Table(name = "v2_permissions")
public class V2Permissions extends Model implements Serializable {
    @Expose
    @Column(name = "user_id")
    public int UserId;

    @Expose
    @Column(name = "reception")
    public boolean Reception;

    @Expose
    @Column(name = "inventory_counting")
    public boolean InventoryCounting;

    @Expose
    @Column(name = "picking")
    public boolean Picking;

    @Expose
    @Column(name = "transfer_reception")
    public boolean TransferReception;

    @Expose
    @Column(name = "warehouse_transfer")
    public boolean WarehouseTransfer;

    /**
     * The id passed to V2Location.read. The single-row read methods treat 0 or less as no location
     * and leave PickingTransferLocation unset.
     */
    @Expose
    @Column(name = "picking_location")
    public int PickingLocation;

    @Expose
    @Column(name = "picking_location_code")
    public String PickingLocationCode;

    @Expose
    public V2Location PickingTransferLocation;

    /**
     * Calls V2Location.read for every row, including rows whose PickingLocation is 0 or below,
     * which the single-row reads skip.
     */
    public static List<V2Permissions> readAll() {
        List<V2Permissions> permissionsList = new Select()
                .from(V2Permissions.class)
                .execute();

        if (permissionsList != null && !permissionsList.isEmpty()) {
            for (V2Permissions permissions: permissionsList) {
                permissions.PickingTransferLocation = V2Location.read(permissions.PickingLocation);
            }
        }

        return permissionsList;
    }

    /**
     * executeSingle returns the first row for the user, or null. A null result is returned without
     * a location lookup.
     */
    public static V2Permissions read(int userId) {
        V2Permissions permissions = new Select()
                .from(V2Permissions.class)
                .where("user_id = ?", userId)
                .executeSingle();
        if (permissions != null && permissions.PickingLocation > 0) {
            permissions.PickingTransferLocation = V2Location.read(permissions.PickingLocation);
        }
        return permissions;
    }

    /**
     * Returns the first row of the table whatever its user, or null when the table is empty.
     */
    public static V2Permissions read() {
        V2Permissions permissions = (V2Permissions) new Select()
                .from(V2Permissions.class)
                .executeSingle();
        if (permissions != null && permissions.PickingLocation > 0) {
            permissions.PickingTransferLocation = V2Location.read(permissions.PickingLocation);
        }
        return permissions;
    }

    /**
     * PickingLocation is not copied from the attached location here, so callers must set it to
     * that location's id for the read methods to attach it again. The argument must be non-null,
     * because its field is read before anything else.
     */
    public static void write(V2Permissions permissions) {
        if (permissions.PickingTransferLocation != null && permissions.PickingTransferLocation.LocationId > 0) {
            V2Location.upsert(permissions.PickingTransferLocation);
        }
        permissions.save();
    }

    public static void deleteAll() {
        new Delete().from(V2Permissions.class).execute();
    }

    /**
     * Writes the booleans as 1 or 0 for SQLite's integer storage. The picking location columns are
     * left untouched, and every row with this user id is updated.
     */
    public static void update(V2Permissions permissions) {
        new Update(V2Permissions.class)
                .set("reception = ?, inventory_counting = ?, picking = ?, transfer_reception = ?, warehouse_transfer = ?",
                        permissions.Reception ? 1 : 0,
                        permissions.InventoryCounting ? 1 : 0,
                        permissions.Picking ? 1 : 0,
                        permissions.TransferReception ? 1 : 0,
                        permissions.WarehouseTransfer ? 1 : 0)
                .where("user_id = ?", permissions.UserId)
                .execute();
    }
}
