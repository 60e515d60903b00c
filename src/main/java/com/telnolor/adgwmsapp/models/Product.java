/*
 * Stores products from JSON in the local ActiveAndroid "product" table and reads one back with its
 * child rows. The JSONArray writer hands each element to the JSONObject writer. That writer copies
 * each field, picks PriceToUse from the current user's PriceDefault and saves the product. It then
 * passes any nested ProductLocations, ProductWarehouses and ProductBarcodes arrays to those
 * models' writers. deleteAll clears only this table, and each child table has its own deleteAll.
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

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "product")
public class Product extends Model implements Serializable {
    @Column(name="company_code")
    @Expose public String CompanyCode;
    @Column(name="product_code")
    @Expose public String ProductCode;
    @Column(name="reference")
    @Expose public String Reference;
    @Column(name="name")
    @Expose public String Name;
    @Column(name="brand")
    @Expose public String Brand;
    @Column(name="usage")
    @Expose public String Usage;
    @Column(name="unit_id")
    @Expose public int UnitId;
    @Column(name="unit")
    @Expose public String Unit;
    @Column(name="barcode")
    @Expose public String Barcode;
    @Column(name="packaging")
    @Expose public double Packaging;
    @Column(name="wholesale")
    @Expose public int Wholesale;
    @Column(name="department_code")
    @Expose public String DepartmentCode;
    @Column(name="cost")
    @Expose public double Cost;
    @Column(name="price_one")
    @Expose public double PriceOne;
    @Column(name="price_two")
    @Expose public double PriceTwo;
    @Column(name="price_three")
    @Expose public double PriceThree;
    @Column(name="price_four")
    @Expose public double PriceFour;
    /**
     * Not read from JSON; write fills it from one of the four price columns according to the
     * user's PriceDefault.
     */
    @Column(name="price_to_use")
    @Expose public double PriceToUse;
    @Column(name="stock")
    @Expose public double Stock;
    @Column(name="tax")
    @Expose public String Tax;
    @Column(name="department_name")
    @Expose public String DepartmentName;
    @Column(name="subdepartment_code")
    @Expose public String SubdepartmentCode;
    @Column(name="subdepartment_name")
    @Expose public String SubdepartmentName;
    @Column(name="type_code")
    @Expose public String TypeCode;
    @Column(name="type_name")
    @Expose public String TypeName;
    @Column(name="family_code")
    @Expose public String FamilyCode;
    @Column(name="family_name")
    @Expose public String FamilyName;
    @Column(name="group_code")
    @Expose public String GroupCode;
    @Column(name="group_name")
    @Expose public String GroupName;
    @Column(name="tax_percentage")
    @Expose public double TaxPercentage;
    /**
     * These two lists have no Column annotation, so they are never stored with the product row;
     * only read fills them, and any other loaded or newly written product leaves them null.
     */
    @Expose public ArrayList<ProductWarehouse> ProductWarehouses;
    @Expose public ArrayList<ProductBarcode> ProductBarcodes;

    /**
     * Returns the first product row, or null when the table is empty; both lists get every row of
     * the warehouse and barcode tables, with no filter on Reference or product code.
     */
    public static Product read(){
        Product object = new Select().from(Product.class).executeSingle();
        if(object!=null){
            object.ProductWarehouses = (ArrayList) ProductWarehouse.readAll();
            object.ProductBarcodes = (ArrayList) ProductBarcode.readAll();
        }
        return object;
    }

    /**
     * A null array is ignored. Each element's own write call catches its failures, so a bad
     * product is skipped and the loop goes on; only a failure fetching an element, such as a
     * non-object entry, ends the loop early.
     */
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
     * Inserts a new row on each call; nothing checks for an existing row with the same
     * ProductCode, so writing the same object twice stores it twice. A missing key throws, the
     * catch prints the trace, and nothing of this product is saved.
     */
    public static void write(JSONObject object){
        if(object!=null){
            try {
                // The user is needed for the switch below; if it is null, reading PriceDefault
                // throws before save, so the product is not stored.
                User user = User.readUser();
                Product model = new Product();
                model.CompanyCode = object.getString("CompanyCode");
                model.ProductCode = object.getString("ProductCode");
                model.Reference = object.getString("Reference");
                model.Name = object.getString("Name");
                model.Brand = object.getString("Brand");
                model.Usage = object.getString("Usage");
                model.UnitId = object.getInt("UnitId");
                model.Unit = object.getString("Unit");
                model.Barcode = object.getString("Barcode");
                model.Packaging = object.getDouble("Packaging");
                model.Wholesale = object.getInt("Wholesale");
                model.DepartmentCode = object.getString("DepartmentCode");
                model.Cost = object.getDouble("Cost");
                model.PriceOne = object.getDouble("PriceOne");
                model.PriceTwo = object.getDouble("PriceTwo");
                model.PriceThree = object.getDouble("PriceThree");
                model.PriceFour = object.getDouble("PriceFour");
                model.Stock = object.getDouble("Stock");
                model.Tax = object.getString("Tax");
                model.DepartmentName = object.getString("DepartmentName");
                model.SubdepartmentCode = object.getString("SubdepartmentCode");
                model.SubdepartmentName = object.getString("SubdepartmentName");
                model.TypeCode = object.getString("TypeCode");
                model.TypeName = object.getString("TypeName");
                model.FamilyCode = object.getString("FamilyCode");
                model.FamilyName = object.getString("FamilyName");
                model.GroupCode = object.getString("GroupCode");
                model.GroupName = object.getString("GroupName");
                model.TaxPercentage = object.getDouble("TaxPercentage");
                // PriceDefault 1, 2 or 3 picks PriceOne, PriceTwo or PriceThree; any other value,
                // including 0 or 4, falls to PriceFour. For example, PriceDefault 2 with PriceTwo
                // 12.5 gives PriceToUse 12.5.
                switch (user.PriceDefault){
                    case 1: model.PriceToUse = model.PriceOne; break;
                    case 2: model.PriceToUse = model.PriceTwo; break;
                    case 3: model.PriceToUse = model.PriceThree; break;
                    default: model.PriceToUse = model.PriceFour;
                }
                // The product is saved before its children, so if reading a nested array below
                // throws, the product row stays stored and the later child arrays are skipped.
                model.save();
                // Each nested array is optional: a missing key or a JSON null value skips it.
                if(object.has("ProductLocations")&&!object.isNull("ProductLocations")){
                    JSONArray array = object.getJSONArray("ProductLocations");
                    ProductLocation.write(array);
                }
                if(object.has("ProductWarehouses")&&!object.isNull("ProductWarehouses")){
                    JSONArray array = object.getJSONArray("ProductWarehouses");
                    ProductWarehouse.write(array);
                }
                if(object.has("ProductBarcodes")&&!object.isNull("ProductBarcodes")){
                    JSONArray array = object.getJSONArray("ProductBarcodes");
                    ProductBarcode.write(array);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every product row but leaves location, warehouse and barcode rows in place.
     */
    public static void deleteAll(){
        new Delete().from(Product.class).execute();
    }
}
