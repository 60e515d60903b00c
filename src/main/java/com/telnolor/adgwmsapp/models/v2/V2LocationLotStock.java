package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "v2_location_lot_stock")
public class V2LocationLotStock extends Model implements Serializable {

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
    @Column(name = "lot_id")
    public int LotId;

    @Expose
    @Column(name = "lot_name")
    public String LotName;

    /**
     * Stored as text, so "lot_expiration_date ASC" is a string sort. It gives earliest-first only
     * when the dates are written in a sortable form such as yyyy-MM-dd.
     */
    @Expose
    @Column(name = "lot_expiration_date")
    public String LotExpirationDate;

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "location_code")
    public String LocationCode;

    /**
     * The walking or picking order used for the default sort.
     */
    @Expose
    @Column(name = "location_order")
    public int LocationOrder;

    public V2LocationLotStock() {
    }

    public static List<V2LocationLotStock> readAll() {
        return new Select().from(V2LocationLotStock.class)
                .orderBy("location_order ASC")
                .execute();
    }


    /**
     * Filters in Java after one unfiltered query, so company and warehouse are not checked. The
     * break keeps a row from being added twice when several picking products share a reference.
     * For example, rows A, B, C against products A and A give [A]. Query order is kept.
     */
    public static ArrayList<V2LocationLotStock> readAll(boolean pickupLotNextToExpire, ArrayList<V2PickingProduct> pickingProducts) {

        ArrayList<V2LocationLotStock> locationLotStocksFiltered = new ArrayList<>();

        String orderBy = pickupLotNextToExpire ? "lot_expiration_date ASC" : "location_order ASC";

        List<V2LocationLotStock> locationLotStocks = new Select().from(V2LocationLotStock.class)
                .orderBy(orderBy)
                .execute();

        for (V2LocationLotStock locationLotStock : locationLotStocks)
            for (V2PickingProduct pickingProduct : pickingProducts)
                if (locationLotStock.ProductReference.equals(pickingProduct.Reference)) {
                    locationLotStocksFiltered.add(locationLotStock);
                    break;
                }

        return locationLotStocksFiltered;
    }

    public static List<V2LocationLotStock> readAll(V2PickingProduct pickingProduct) {
        return new Select().from(V2LocationLotStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ?",
                        pickingProduct.CompanyCode, pickingProduct.WarehouseCode, pickingProduct.Reference)
                .orderBy("location_order ASC")
                .execute();
    }

    /**
     * Used by V2LocationStock to attach lots to one lot-controlled location stock row.
     */
    public static List<V2LocationLotStock> readAll(V2LocationStock locationStock, boolean pickupLotNextToExpire) {

        String orderBy = pickupLotNextToExpire ? "lot_expiration_date ASC" : "location_order ASC";

        return new Select().from(V2LocationLotStock.class)
                .where("company_code = ? AND warehouse_code = ? AND product_reference = ? AND location_id = ?",
                        locationStock.CompanyCode, locationStock.WarehouseCode, locationStock.ProductReference, locationStock.LocationId)
                .orderBy(orderBy)
                .execute();
    }

    /**
     * Returns the first row for the location, whatever its product or lot.
     */
    public static V2LocationLotStock read(int locationId) {
        return new Select().from(V2LocationLotStock.class)
                .where("location_id = ?", locationId)
                .executeSingle();
    }

    public static V2LocationLotStock read() {
        return new Select().from(V2LocationLotStock.class)
                .executeSingle();
    }


    public static void deleteAll() {
        new Delete().from(V2LocationLotStock.class).execute();
    }

    public static void write(ArrayList<V2LocationLotStock> locationLotStocks) {
        try {

            if (locationLotStocks != null && !locationLotStocks.isEmpty())
                for (V2LocationLotStock locationLotStock : locationLotStocks)
                    V2LocationLotStock.write(locationLotStock);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(V2LocationLotStock locationLotStock) {
        try {
            if (locationLotStock != null) locationLotStock.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A lot detail counts only when its location, reference and lot all match this row, and the
     * outer transit detail must also be at this location. For example, two matching details with 2
     * and 3 picked give 5.0, and a detail for another lot adds nothing.
     */
    public double GetPickedQuantity(V2PickingProduct pickingProduct) {

        double pickedQuantity = 0D;

        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails)
            for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails)
                if (locationTransitDetail.LocationId == LocationId)
                    for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails)
                        if (locationTransitLotDetail.LocationId == LocationId && locationTransitLotDetail.Reference.equals(ProductReference) && locationTransitLotDetail.LotId == LotId)
                            pickedQuantity += locationTransitLotDetail.PickedQuantity;

        return pickedQuantity;
    }

    /**
     * The same sum as the picking version, but read directly from the dispatch detail's transit
     * details with no picking-detail level between them.
     */
    public double GetPickedQuantity(V2TransferDispatchDetail transferDispatchDetail) {

        double pickedQuantity = 0D;

        for (V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails)
            if (locationTransitDetail.LocationId == LocationId)
                for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails)
                    if (locationTransitLotDetail.LocationId == LocationId && locationTransitLotDetail.Reference.equals(ProductReference) && locationTransitLotDetail.LotId == LotId)
                        pickedQuantity += locationTransitLotDetail.PickedQuantity;


        return pickedQuantity;
    }

}
