/*
 * Saves barcode rows from JSON into the "product_barcode" table, inserting one new row per JSON
 * object, and reads them back either all at once or as the first row. The JSONArray writer passes
 * each element to the JSONObject writer, and deleteAll empties the table.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "product_barcode")
public class ProductBarcode extends Model implements Serializable {
    @Column(name="company_code")
    @Expose
    public String CompanyCode;
    @Column(name="reference")
    @Expose
    public String Reference;
    @Column(name="barcode")
    @Expose
    public String Barcode;
    @Column(name="unit_id")
    @Expose
    public int UnitId;
    @Column(name="unit_name")
    @Expose public String UnitName;

    /**
     * Returns every row with no filter or order; Product.read attaches this whole list to the
     * product it returns.
     */
    public static List<ProductBarcode> readAll(){
        return new Select().from(ProductBarcode.class).execute();
    }

    /**
     * First row, or null when the table is empty.
     */
    public static ProductBarcode read(){
        return new Select().from(ProductBarcode.class).executeSingle();
    }

    public static void write(JSONArray array){
        if(array!=null){
            try {
                for (int i=0;i<array.length();i++){
                    JSONObject object = array.getJSONObject(i);
                    write(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All five keys must be present; a missing one or a UnitId that is not a number throws, the
     * trace is printed, and this barcode is skipped while the array loop goes on.
     */
    public static void write(JSONObject object){
        if(object!=null){
            try {
                ProductBarcode model = new ProductBarcode();
                model.CompanyCode = object.getString("CompanyCode");
                model.Reference = object.getString("Reference");
                model.Barcode = object.getString("Barcode");
                model.UnitId = object.getInt("UnitId");
                model.UnitName = object.getString("UnitName");
                model.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll(){
        new Delete().from(ProductBarcode.class).execute();
    }
}
