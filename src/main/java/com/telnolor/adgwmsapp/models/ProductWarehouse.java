/*
 * Saves per-warehouse stock and shelf figures for products from JSON into the "product_warehouse"
 * table and reads them back. The JSONArray writer passes each element to the JSONObject writer,
 * which catches its own failures, so one bad element is skipped and the rest are still saved.
 * getTotal combines the shelf figures of one row.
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

@Table(name = "product_warehouse")
public class ProductWarehouse extends Model implements Serializable {
    @Column(name="company_code")
    @Expose
    public String CompanyCode;
    @Column(name="reference")
    @Expose
    public String Reference;
    @Column(name="warehouse_code")
    @Expose
    public String WarehouseCode;
    @Column(name="warehouse_name")
    @Expose public String WarehouseName;
    @Column(name="in_stock")
    @Expose
    public double InStock;
    @Column(name="reserved")
    @Expose public double Reserved;
    @Column(name="average_daily_sales")
    @Expose public double AverageDailySales;
    /**
     * Kept as the string the JSON gave, not parsed as a date.
     */
    @Column(name="entry_date")
    @Expose public String EntryDate;
    @Column(name="user_id")
    @Expose public int UserId;
    @Column(name="depth")
    @Expose public int Depth;
    @Column(name="face")
    @Expose public int Face;
    @Column(name="height")
    @Expose public int Height;
    @Column(name="display")
    @Expose public int Display;

    /**
     * All rows with no filter; Product.read attaches this whole list to the product it returns.
     */
    public static List<ProductWarehouse> readAll(){
        return new Select().from(ProductWarehouse.class).execute();
    }

    public static ProductWarehouse read(){
        return new Select().from(ProductWarehouse.class).executeSingle();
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
     * All thirteen keys must be present; a missing one throws before save, so no partial row is
     * stored.
     */
    public static void write(JSONObject object){
        if(object!=null){
            try {
                ProductWarehouse model = new ProductWarehouse();
                model.CompanyCode = object.getString("CompanyCode");
                model.Reference = object.getString("Reference");
                model.WarehouseCode = object.getString("WarehouseCode");
                model.WarehouseName = object.getString("WarehouseName");
                model.InStock = object.getDouble("InStock");
                model.Reserved = object.getDouble("Reserved");
                model.AverageDailySales = object.getDouble("AverageDailySales");
                model.EntryDate = object.getString("EntryDate");
                model.UserId = object.getInt("UserId");
                model.Depth = object.getInt("Depth");
                model.Face = object.getInt("Face");
                model.Height = object.getInt("Height");
                model.Display = object.getInt("Display");
                model.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll(){
        new Delete().from(ProductWarehouse.class).execute();
    }

    /**
     * Multiplies Depth, Face and Height and adds Display in int arithmetic, so a product above
     * Integer.MAX_VALUE wraps negative. For example, Depth 2, Face 3, Height 4 and Display 5 give
     * 2*3*4+5 = 29; any zero factor leaves only Display.
     */
    public int getTotal(){
        return (Depth*Face*Height)+Display;
    }
}
