/*
 * Keeps reception lot rows in a local ActiveAndroid table and offers lookups by item, location,
 * lot and expiration date. The readQuantity overloads run the same queries as readAll and add up
 * ItemQuantity. Rows come in either as JSON from write, which always inserts new rows, or as ready
 * objects through writeReceptionLots. The update overloads rewrite only quantity, lot and
 * expiration date on a row chosen by Id. The delete methods remove rows by Id or clear the table.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "v2_reception_lot")
public class V2ReceptionLot extends Model implements Serializable {

    @Column(name = "document_id")
    @Expose
    public int DocumentId;

    @Column(name = "item_id")
    @Expose
    public int ItemId;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "lot")
    @Expose
    public String Lot;

    @Column(name = "expiration_date")
    @Expose
    public String ExpirationDate;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "item_quantity")
    @Expose
    public int ItemQuantity;

    @Column(name = "lot_id")
    @Expose
    public int LotId;

    @Column(name = "reception_lot_id")
    @Expose
    public int ReceptionLotId;

    /**
     * Not a column, so it is neither stored nor filled by any read in this class.
     */
    @Expose
    public ArrayList<V2LocationTransitLotDetail> LocationTransitLotDetails;

    public static List<V2ReceptionLot> readAll() {

        return new Select()
                .from(V2ReceptionLot.class)
                .execute();
    }

    /**
     * Returns every lot row for the item across all locations. An empty list, not null, is
     * returned when nothing matches.
     */
    public static List<V2ReceptionLot> readAll(int itemId) {

        return new Select()
                .from(V2ReceptionLot.class)
                .where("item_id = ?", itemId)
                .execute();
    }

    /**
     * Narrows the item's rows to one location id.
     */
    public static List<V2ReceptionLot> readAll(int itemId, int locationId) {

        return new Select()
                .from(V2ReceptionLot.class)
                .where("item_id = ? AND location_id = ?", itemId, locationId)
                .execute();
    }

    /**
     * Sums ItemQuantity over all of the item's rows in every location. Rows of 4 and 6 give 10,
     * and no rows give 0.
     */
    public static int readQuantity(int itemId) {

        int quantity = 0;

        List<V2ReceptionLot> list = new Select()
                .from(V2ReceptionLot.class)
                .where("item_id = ?", itemId)
                .execute();

        for (V2ReceptionLot sd : list) {
            quantity += sd.ItemQuantity;
        }

        return quantity;
    }

    /**
     * Same sum restricted to one location: rows of 4 at location 1 and 6 at location 2 give 4 for
     * location 1.
     */
    public static int readQuantity(int itemId, int locationId) {

        int quantity = 0;

        List<V2ReceptionLot> list = new Select()
                .from(V2ReceptionLot.class)
                .where("item_id = ? AND location_id = ?", itemId, locationId)
                .execute();

        for (V2ReceptionLot sd : list) {
            quantity += sd.ItemQuantity;
        }

        return quantity;
    }

    /**
     * First row of the table, or null when it is empty.
     */
    public static V2ReceptionLot read() {

        return new Select()
                .from(V2ReceptionLot.class)
                .executeSingle();
    }

    public static V2ReceptionLot read(String lot, String expirationDate, int itemId) {

        // String.valueOf keeps a null value matching the text 'null'
        return new Select()
                .from(V2ReceptionLot.class)
                .where("lot = ? AND expiration_date = ? AND item_id = ?",
                        String.valueOf(lot), String.valueOf(expirationDate), itemId)
                .executeSingle();
    }

    /**
     * Uses the same String.valueOf handling as the overload above plus a location filter. It
     * returns the first match, or null when none exists.
     */
    public static V2ReceptionLot read(String lot, String expirationDate, int itemId, int locationId) {

        return new Select()
                .from(V2ReceptionLot.class)
                .where("lot = ? AND expiration_date = ? AND item_id = ? AND location_id = ?",
                        String.valueOf(lot), String.valueOf(expirationDate), itemId, locationId)
                .executeSingle();
    }

    /**
     * The target row is picked by rl's own Id. Document, item, location and lot ids keep their
     * stored values.
     */
    public static void update(V2ReceptionLot rl) {
        new Update(V2ReceptionLot.class)
                .set("item_quantity = ?, lot = ?, expiration_date = ?",
                        rl.ItemQuantity,
                        rl.Lot,
                        rl.ExpirationDate)
                .where("Id = ?", rl.getId()).execute();
    }

    /**
     * The same three values are written to the row with the given id, so values held by one object
     * can be copied onto a different stored row.
     */
    public static void update(V2ReceptionLot rl, long id) {
        new Update(V2ReceptionLot.class)
                .set("item_quantity = ?, lot = ?, expiration_date = ?",
                        rl.ItemQuantity,
                        rl.Lot,
                        rl.ExpirationDate)
                .where("Id = ?", id).execute();
    }

    /**
     * The try wraps the whole loop, so the first save that throws stops the remaining elements.
     * Rows saved before it stay in the table.
     */
    public static void writeReceptionLots(ArrayList<V2ReceptionLot> list) {
        try {
            if (list != null && !list.isEmpty()) {
                for (V2ReceptionLot rl : list) {
                    rl.save();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each array element becomes a new row, and fields not read here, such as LocationId, keep
     * their Java defaults. A missing key or wrong type makes org.json throw JSONException, which
     * ends the loop. Elements already saved are kept.
     */
    public static void write(JSONArray jsonArray) {

        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject document = jsonArray.getJSONObject(i);

                    V2ReceptionLot dd = new V2ReceptionLot();
                    dd.DocumentId = document.getInt("DocumentId");
                    dd.ItemId = document.getInt("ItemId");
                    dd.Reference = document.getString("Reference");
                    dd.Lot = document.getString("Lot");
                    dd.ExpirationDate = document.getString("ExpirationDate");
                    dd.ItemQuantity = document.getInt("ItemQuantity");
                    dd.LotId = document.getInt("LotId");
                    dd.ReceptionLotId = document.getInt("ReceptionLotId");
                    dd.save();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always inserts a new row and never looks for an existing one with the same lot, so writing
     * the same object twice leaves two rows.
     */
    public static void write(JSONObject jsonObject) {

        try {
            if (jsonObject != null) {
                V2ReceptionLot rl = new V2ReceptionLot();
                rl.DocumentId = jsonObject.getInt("DocumentId");
                rl.ItemId = jsonObject.getInt("ItemId");
                rl.Reference = jsonObject.getString("Reference");
                rl.Lot = jsonObject.getString("Lot");
                rl.ExpirationDate = jsonObject.getString("ExpirationDate");
                rl.ItemQuantity = jsonObject.getInt("ItemQuantity");
                rl.LotId = jsonObject.getInt("LotId");
                rl.ReceptionLotId = jsonObject.getInt("ReceptionLotId");
                rl.save();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteAll() {
        new Delete().from(V2ReceptionLot.class).execute();
    }

    /**
     * Deletes by the ActiveAndroid row Id, so rl must have been saved or loaded.
     */
    public static void delete(V2ReceptionLot rl) {
        new Delete().from(V2ReceptionLot.class).where("Id = ?", rl.getId()).execute();
    }


}
