/*
 * Keeps warehouse locations in the location table via ActiveAndroid and supplies a list for a
 * selection spinner. JSON from the server is inserted by the write methods as one new row per
 * object, so deleteAll() is what clears the table before a reload. readAllForSpinner() builds on
 * readAll() by prepending an unsaved placeholder entry.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "location")
public class Location extends Model implements Serializable {

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "products_quantity")
    @Expose
    public int ProductsQuantity;

    @Column(name = "is_selected")
    @Expose
    public boolean isSelected;


    public static List<Location> readAll() {
        return new Select().from(Location.class).execute();
    }


    /**
     * Returns the first row with that location_id, or null when there is none.
     */
    public static Location read(int locationId) {
        return new Select().from(Location.class).where("location_id = ?", locationId).executeSingle();
    }


    public static Location read() {
        return new Select().from(Location.class).executeSingle();
    }


    public static void write(JSONArray array) {
        if (array != null) {
            try {
                // Parsing is inline here, so unlike write(JSONObject) one bad element throws to
                // the outer catch and skips every element after it, while rows saved before it
                // remain.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    Location location = new Location();
                    location.LocationId = obj.getInt("LocationId");
                    location.Name = obj.getString("Name");
                    location.ProductsQuantity = obj.getInt("ProductsQuantity");
                    location.save();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void write(JSONObject obj) {
        if (obj != null) {
            try {
                // A new model has no Id, so save() inserts; a missing LocationId, Name or
                // ProductsQuantity key throws first and nothing is stored.
                Location location = new Location();
                location.LocationId = obj.getInt("LocationId");
                location.Name = obj.getString("Name");
                location.ProductsQuantity = obj.getInt("ProductsQuantity");
                location.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void deleteAll() {
        new Delete()
                .from(Location.class)
                .execute();
    }


    public static ArrayList<Location> readAllForSpinner() {
        // The placeholder is never saved, so it appears only in this list; with three stored
        // locations the result has four items, the placeholder at index 0 with LocationId 0.
        Location defaultLocation = new Location();
        defaultLocation.LocationId = 0;
        defaultLocation.Name = "[Seleccione una ubicación]";

        // The cast requires the query result to be an ArrayList, which is then modified in place
        // by the insert at index 0.
        ArrayList<Location> locations = (ArrayList<Location>) readAll();
        locations.add(0, defaultLocation);

        return locations;
    }

}
