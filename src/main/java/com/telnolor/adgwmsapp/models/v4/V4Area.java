/*
 * Caches warehouse areas in the local v4_area table through ActiveAndroid and marks the current
 * one with the active column, 1 for active and 0 otherwise. Reads find rows by area_id, by company
 * and warehouse, or by the active flag. New rows are added with save. Through upsert, an existing
 * row is first matched on area_id, and only its name is refreshed. setActive depends on
 * setAllInactive running first, so that only rows with the chosen area_id keep active = 1.
 */
package com.telnolor.adgwmsapp.models.v4;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v4_area")
public class V4Area extends Model implements Serializable {

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "area_id")
    public int AreaId;

    @Expose
    @Column(name = "area_name")
    public String AreaName;

    @Expose
    @Column(name = "active")
    public int Active;

    /**
     * Returns one row with this area_id, or null when there is none; upsert uses that null to
     * choose between insert and update.
     */
    public static V4Area read(int areaId) {
        return new Select()
                .from(V4Area.class)
                .where("area_id = ?", areaId)
                .executeSingle();
    }

    public static List<V4Area> readAll() {
        return new Select()
                .from(V4Area.class)
                .orderBy("area_name ASC")
                .execute();
    }

    public static List<V4Area> readAll(String companyCode, String warehouseCode) {
        return new Select()
                .from(V4Area.class)
                .where("company_code = ? AND warehouse_code = ?",
                        companyCode, warehouseCode)
                .orderBy("area_name ASC")
                .execute();
    }

    /**
     * Returns one row flagged active, or null if none is flagged; after setActive only rows
     * sharing the chosen area_id carry the flag.
     */
    public static V4Area readActive() {
        return new Select()
                .from(V4Area.class)
                .where("active = ?", 1)
                .executeSingle();
    }

    /**
     * Calls save on each element. An object already saved rewrites its own row, and a new object
     * inserts a row even if another row has the same area_id.
     */
    public static void write(ArrayList<V4Area> areas) {
        for (V4Area area : areas) {
            area.save();
        }
    }

    public static void deleteAll() {
        new Delete().from(V4Area.class).execute();
    }

    /**
     * A null or empty list is skipped instead of failing.
     */
    public static void upsertAreas(ArrayList<V4Area> areas) {
        if (areas != null && !areas.isEmpty()) {
            for (V4Area area : areas) {
                upsert(area);
            }
        }
    }

    /**
     * A matching row only receives the new area name; its company, warehouse and active values
     * stay as stored. For example, upserting area 5 named "Dock" over a stored area 5 named "Yard"
     * renames the row and keeps its active flag.
     */
    public static void upsert(V4Area a) {
        V4Area area = read(a.AreaId);
        if (area != null) {
            new Update(V4Area.class)
                    .set("area_name = ?", a.AreaName)
                    .where("area_id = ?", a.AreaId)
                    .execute();
        } else {
            a.save();
        }
    }

    /**
     * Marks all areas as inactive.
     * Use this before setting a single active area to ensure only one is active.
     */
    public static void setAllInactive() {
        // There is no where clause, so every row in the table is cleared, across all companies and
        // warehouses.
        new Update(V4Area.class)
                .set("active = ?", 0)
                .execute();
    }

    /**
     * Sets the given area as active.
     * This will also set all other areas as inactive.
     *
     * @param area The area to mark as active
     */
    public static void setActive(V4Area area) {
        // Deactivate all areas first
        setAllInactive();

        // Activate the selected one
        new Update(V4Area.class)
                .set("active = ?", 1)
                .where("area_id = ?", area.AreaId)
                .execute();
    }
}
