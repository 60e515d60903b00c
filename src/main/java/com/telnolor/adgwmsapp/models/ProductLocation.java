/*
 * Saves product location rows from JSON into the "product_location" table and reads them back.
 * Both writers insert a new row per JSON object with the same eight fields, but the JSONArray
 * writer builds its rows inline instead of calling the JSONObject writer. Product.write passes a
 * product's nested ProductLocations array here.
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

@Table(name = "product_location")
public class ProductLocation extends Model implements Serializable {
    /**
     * Copied from the JSON; the row's own ActiveAndroid id is separate from it.
     */
    @Column(name="product_location_id")
    @Expose
    public int ProductLocationId;
    @Column(name="company_code")
    @Expose
    public String CompanyCode;
    @Column(name="location_id")
    @Expose
    public int LocationId;
    @Column(name="name")
    @Expose public String Name;
    @Column(name="reference")
    @Expose public String Reference;
    @Column(name="warehouse_code")
    @Expose public String WarehouseCode;
    @Column(name="location_number")
    @Expose public int LocationNumber;
    @Column(name="product_name")
    @Expose public String ProductName;


    public static List<ProductLocation> readAll(){
        return new Select().from(ProductLocation.class).execute();
    }

    public static ProductLocation read(){
        return new Select().from(ProductLocation.class).executeSingle();
    }

    /**
     * One try wraps the whole loop, so the first element with a missing key or a non-number id
     * stops it: earlier elements stay saved and the rest are dropped. For example, if the third of
     * five elements lacks WarehouseCode, the first two are saved and the last three are not.
     */
    public static void write(JSONArray array){
        if(array!=null){
            try {
                for (int i=0;i<array.length();i++){
                    JSONObject object = array.getJSONObject(i);
                    ProductLocation model = new ProductLocation();
                    model.CompanyCode = object.getString("CompanyCode");
                    model.Reference = object.getString("Reference");
                    model.LocationId = object.getInt("LocationId");
                    model.ProductLocationId = object.getInt("ProductLocationId");
                    model.Name = object.getString("Name");
                    model.WarehouseCode = object.getString("WarehouseCode");
                    model.ProductName = object.getString("ProductName");
                    model.LocationNumber = object.getInt("LocationNumber");
                    model.save();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the same fields as the array writer for a single object; here a failure loses only
     * this one row.
     */
    public static void write(JSONObject object){
        if(object!=null){
            try {
                ProductLocation model = new ProductLocation();
                model.CompanyCode = object.getString("CompanyCode");
                model.Reference = object.getString("Reference");
                model.LocationId = object.getInt("LocationId");
                model.ProductLocationId = object.getInt("ProductLocationId");
                model.Name = object.getString("Name");
                model.WarehouseCode = object.getString("WarehouseCode");
                model.ProductName = object.getString("ProductName");
                model.LocationNumber = object.getInt("LocationNumber");
                model.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears every location row; Product.deleteAll leaves them untouched.
     */
    public static void deleteAll(){
        new Delete().from(ProductLocation.class).execute();
    }
}
