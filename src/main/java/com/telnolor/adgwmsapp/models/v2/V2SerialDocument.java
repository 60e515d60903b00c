/*
 * Keeps serial-number documents in a local ActiveAndroid table and looks them up by item, location
 * and serial number. The two write overloads turn JSON objects into new rows, reading all thirteen
 * stored fields. update changes only the serial number of an existing row. The delete methods
 * remove one row by Id or clear the table.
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

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "v2_serial_document")
public class V2SerialDocument extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "transaction_code")
    @Expose
    public String TransactionCode;

    @Column(name = "document_code")
    @Expose
    public String DocumentCode;

    @Column(name = "document_id")
    @Expose
    public int DocumentId;

    @Column(name = "date")
    @Expose
    public String Date;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "serial_id")
    @Expose
    public int SerialId;

    @Column(name = "serial_number")
    @Expose
    public String SerialNumber;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "notes")
    @Expose
    public String Notes;

    @Column(name = "item_id")
    @Expose
    public int ItemId;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    /**
     * Every stored serial document, in no ordering set here.
     */
    public static List<V2SerialDocument> readAll() {

        return new Select()
                .from(V2SerialDocument.class)
                .execute();
    }

    /**
     * Returns all serials recorded for the item across locations. An empty list is returned when
     * there are none.
     */
    public static List<V2SerialDocument> readAll(int itemId) {

        return new Select()
                .from(V2SerialDocument.class)
                .where("item_id = ?", itemId)
                .execute();
    }

    /**
     * Narrows the item's serials to a single location id.
     */
    public static List<V2SerialDocument> readAll(int itemId, int locationId) {

        return new Select()
                .from(V2SerialDocument.class)
                .where("item_id = ? AND location_id = ?", itemId, locationId)
                .execute();
    }

    /**
     * First row, or null when the table is empty.
     */
    public static V2SerialDocument read() {

        return new Select()
                .from(V2SerialDocument.class)
                .executeSingle();
    }

    public static V2SerialDocument read(String serialNumber, int itemId) {

        // String.valueOf keeps a null value matching the text 'null'
        return new Select()
                .from(V2SerialDocument.class)
                .where("serial_number = ? AND item_id = ?", String.valueOf(serialNumber), itemId)
                .executeSingle();
    }

    /**
     * Uses the same serial matching as the overload above, limited to one location. It returns the
     * first match, or null when none exists.
     */
    public static V2SerialDocument read(String serialNumber, int itemId, int locationId) {

        return new Select()
                .from(V2SerialDocument.class)
                .where("serial_number = ? AND item_id = ? AND location_id = ?",
                        String.valueOf(serialNumber), itemId, locationId)
                .executeSingle();
    }

    /**
     * Only serial_number is written, on the row with sd's Id. Changes made in memory to other
     * fields of sd are not saved.
     */
    public static void update(V2SerialDocument sd) {
        new Update(V2SerialDocument.class)
                .set("serial_number = ?",
                        sd.SerialNumber)
                .where("Id = ?", sd.getId()).execute();
    }

    /**
     * Builds one new row per array element. A missing key or a value of the wrong type throws
     * JSONException, which is caught and printed and stops the remaining elements. Elements saved
     * before that point stay in the table.
     */
    public static void write(JSONArray jsonArray) {

        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject document = jsonArray.getJSONObject(i);

                    V2SerialDocument dd = new V2SerialDocument();
                    dd.CompanyCode = document.getString("CompanyCode");
                    dd.CostCenterCode = document.getString("CostCenterCode");
                    dd.TransactionCode = document.getString("TransactionCode");
                    dd.DocumentCode = document.getString("DocumentCode");
                    dd.DocumentId = document.getInt("DocumentId");
                    dd.Date = document.getString("Date");
                    dd.Reference = document.getString("Reference");
                    dd.SerialId = document.getInt("SerialId");
                    dd.SerialNumber = document.getString("SerialNumber");
                    dd.WarehouseCode = document.getString("WarehouseCode");
                    dd.Notes = document.getString("Notes");
                    dd.ItemId = document.getInt("ItemId");
                    dd.LocationId = document.getInt("LocationId");
                    dd.save();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always creates a new row rather than updating a row with the same SerialId, so repeating the
     * call stores duplicates.
     */
    public static void write(JSONObject jsonObject) {

        try {
            if (jsonObject != null) {
                V2SerialDocument dd = new V2SerialDocument();
                dd.CompanyCode = jsonObject.getString("CompanyCode");
                dd.CostCenterCode = jsonObject.getString("CostCenterCode");
                dd.TransactionCode = jsonObject.getString("TransactionCode");
                dd.DocumentCode = jsonObject.getString("DocumentCode");
                dd.DocumentId = jsonObject.getInt("DocumentId");
                dd.Date = jsonObject.getString("Date");
                dd.Reference = jsonObject.getString("Reference");
                dd.SerialId = jsonObject.getInt("SerialId");
                dd.SerialNumber = jsonObject.getString("SerialNumber");
                dd.WarehouseCode = jsonObject.getString("WarehouseCode");
                dd.Notes = jsonObject.getString("Notes");
                dd.ItemId = jsonObject.getInt("ItemId");
                dd.LocationId = jsonObject.getInt("LocationId");
                dd.save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteAll() {
        new Delete().from(V2SerialDocument.class).execute();
    }

    /**
     * Deletes by the ActiveAndroid row Id, so the document must have been saved or loaded.
     */
    public static void delete(V2SerialDocument serialDocument) {
        new Delete().from(V2SerialDocument.class).where("Id = ?", serialDocument.getId()).execute();
    }
}
