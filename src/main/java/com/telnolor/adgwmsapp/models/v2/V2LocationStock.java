package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.Company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v2_location_stock")
public class V2LocationStock extends Model implements Serializable {

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "product_reference")
    public String ProductReference;

    @Expose
    @Column(name = "stock")
    public double Stock;

    @Expose
    @Column(name = "reserved")
    public double Reserved;

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "location_code")
    public String LocationCode;

    @Expose
    @Column(name = "location_order")
    public int LocationOrder;

    @Expose
    @Column(name = "service_product")
    public boolean ServiceProduct;

    @Expose
    @Column(name = "control_lot")
    public boolean ControlLot;

    @Expose
    @Column(name = "control_serial")
    public boolean ControlSerial;

    @Expose
    public ArrayList<V2LocationLotStock> LocationLotStocks;

    public V2LocationStock() {
    }

    /**
     * The flag changes only the order of the attached lots. Location rows are always sorted by
     * location_order.
     */
    public static List<V2LocationStock> readAll(boolean pickupLotNextToExpire) {

        List<V2LocationStock> locationStocks = new Select().from(V2LocationStock.class)
                .orderBy("location_order ASC")
                .execute();

        for (V2LocationStock locationStock : locationStocks)
            if (locationStock.ControlLot)
                locationStock.LocationLotStocks = (ArrayList<V2LocationLotStock>) V2LocationLotStock.readAll(locationStock, pickupLotNextToExpire);

        return locationStocks;
    }

    /**
     * The company filter uses company.CompanyCatalogCode rather than the picking product's own
     * CompanyCode. Lots are attached in location order, never by expiration.
     */
    public static List<V2LocationStock> readAll(Company company, V2PickingProduct pickingProduct) {

        List<V2LocationStock> locationStocks = new Select().from(V2LocationStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ?",
                        company.CompanyCatalogCode, pickingProduct.WarehouseCode, pickingProduct.Reference)
                .orderBy("location_order ASC")
                .execute();

        for (V2LocationStock locationStock : locationStocks)
            if (locationStock.ControlLot)
                locationStock.LocationLotStocks = (ArrayList<V2LocationLotStock>) V2LocationLotStock.readAll(locationStock, false);

        return locationStocks;
    }

    /**
     * Same as the picking version, with the warehouse and product taken from the transfer dispatch
     * detail.
     */
    public static List<V2LocationStock> readAll(Company company, V2TransferDispatchDetail transferDispatchDetail) {

        List<V2LocationStock> locationStocks = new Select().from(V2LocationStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ?",
                        company.CompanyCatalogCode, transferDispatchDetail.WarehouseCode, transferDispatchDetail.ProductReference)
                .orderBy("location_order ASC").execute();

        for (V2LocationStock locationStock : locationStocks)
            if (locationStock.ControlLot)
                locationStock.LocationLotStocks = (ArrayList<V2LocationLotStock>) V2LocationLotStock.readAll(locationStock, false);

        return locationStocks;
    }

    /**
     * Returns at most one row and leaves LocationLotStocks unset.
     */
    public static V2LocationStock read(Company company, V2PickingProduct pickingProduct, int locationId) {
        return new Select()
                .from(V2LocationStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ?",
                        company.CompanyCatalogCode, pickingProduct.WarehouseCode, pickingProduct.Reference, locationId).executeSingle();
    }

    public static V2LocationStock read(Company company, V2TransferDispatchDetail transferDispatchDetail, int locationId) {
        return new Select()
                .from(V2LocationStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ?",
                        company.CompanyCatalogCode, transferDispatchDetail.WarehouseCode, transferDispatchDetail.ProductReference, locationId).executeSingle();
    }

    public static V2LocationStock read(int locationId) {
        return (V2LocationStock) new Select().from(V2LocationStock.class)
                .where("location_id = ?", locationId)
                .executeSingle();
    }

    /**
     * Ignores warehouse and product, so it returns the first row at that code for the company.
     */
    public static V2LocationStock read(Company company, String locationCode) {
        return (V2LocationStock) new Select().from(V2LocationStock.class)
                .where("company_code = ? AND location_code = ?",
                        company.CompanyCatalogCode, locationCode)
                .executeSingle();
    }

    public static V2LocationStock read() {
        return (V2LocationStock) new Select().from(V2LocationStock.class)
                .executeSingle();
    }

    /**
     * Lot rows are in their own table and stay until V2LocationLotStock.deleteAll runs.
     */
    public static void deleteAll() {
        new Delete().from(V2LocationStock.class).execute();
    }

    public static void write(ArrayList<V2LocationStock> locationStocks) {
        try {

            if (locationStocks != null && !locationStocks.isEmpty())
                for (V2LocationStock locationStock : locationStocks)
                    V2LocationStock.write(locationStock);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(V2LocationStock locationStock) {
        try {

            if (locationStock != null) {
                // The parent is saved before its lots. A later lot failure is caught in
                // V2LocationLotStock.write and leaves the saved parent in place.
                locationStock.save();
                // A null or empty lot list writes nothing.
                V2LocationLotStock.write(locationStock.LocationLotStocks);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
