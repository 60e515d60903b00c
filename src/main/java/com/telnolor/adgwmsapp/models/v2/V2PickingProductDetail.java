/*
 * Stores picking product detail rows in a local ActiveAndroid table and rebuilds them together
 * with their location transit details. The filtered readAll overloads match rows on a product's
 * company, cost center, warehouse, reference and product code, optionally narrowed to one or more
 * order ids. They then attach each row's transit details through V2LocationTransitDetail.read, one
 * query per row. Writing goes the other way: the row is saved, then its transit detail list is
 * handed to V2LocationTransitDetail.write. GetPickedLotQuantity works on the attached lists, so it
 * needs a row loaded through a filtered readAll or filled by the caller.
 */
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

@Table(name = "v2_picking_product_detail")
public class V2PickingProductDetail extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;
    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;
    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;
    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "order_id")
    @Expose
    public int OrderId;
    @Column(name = "order_code")
    @Expose
    public String OrderCode;

    @Column(name = "item_id")
    @Expose
    public int ItemId;
    @Column(name = "name")
    @Expose
    public String Name;
    @Column(name = "product_code")
    @Expose
    public String ProductCode;
    @Column(name = "brand")
    @Expose
    public String Brand;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;
    @Column(name = "unit")
    @Expose
    public String Unit;

    @Column(name = "order_quantity")
    @Expose
    public double OrderQuantity;
    @Column(name = "picked_lot_quantity")
    @Expose
    public double PickedLotQuantity;
    @Column(name = "picked_quantity")
    @Expose
    public double PickedQuantity;

    @Column(name = "control_lot")
    @Expose
    public boolean ControlLot;
    @Column(name = "control_serial")
    @Expose
    public boolean ControlSerial;
    @Column(name = "service_product")
    @Expose
    public boolean ServiceProduct;

    @Expose
    public ArrayList<V2LocationTransitDetail> LocationTransitDetails;

    /**
     * Returns the first row of the table, or null when the table is empty, without its transit
     * details.
     */
    public static V2PickingProductDetail read() {

        return new Select().from(V2PickingProductDetail.class)
                .executeSingle();
    }

    public static List<V2PickingProductDetail> readAll() {

        return new Select().from(V2PickingProductDetail.class)
                .execute();
    }


    /**
     * Matches on all five key fields of the product, so a row that differs in any one of them,
     * such as the warehouse, is not returned. Each matching row then costs one more query to load
     * its transit details.
     */
    public static List<V2PickingProductDetail> readAll(V2PickingProduct product) {

        List<V2PickingProductDetail> list = new Select().from(V2PickingProductDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND warehouse_code = ? AND reference = ? AND product_code = ?",
                        product.CompanyCode,
                        product.CostCenterCode,
                        product.WarehouseCode,
                        product.Reference,
                        product.ProductCode)
                .execute();

        for (V2PickingProductDetail productFromDb : list) {
            productFromDb.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.read(productFromDb);
        }
        return list;
    }

    /**
     * Same match as the overload above, narrowed to the single order whose OrderId is given.
     */
    public static List<V2PickingProductDetail> readAll(V2PickingProduct product, V2PickingOrder order) {

        List<V2PickingProductDetail> list1 = new Select().from(V2PickingProductDetail.class).execute();

        List<V2PickingProductDetail> list = new Select().from(V2PickingProductDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND warehouse_code = ? AND reference = ? AND product_code = ? AND order_id = ?",
                        product.CompanyCode,
                        product.CostCenterCode,
                        product.WarehouseCode,
                        product.Reference,
                        product.ProductCode,
                        order.OrderId
                )
                .execute();

        for (V2PickingProductDetail productFromDb : list) {
            productFromDb.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.read(productFromDb);
        }
        return list;
    }

    /**
     * Runs one query per order and joins the results. A null or empty order list returns an empty
     * list, and an order that appears twice adds its rows twice. Transit details are attached only
     * after every order's rows are gathered.
     */
    public static List<V2PickingProductDetail> readAll(V2PickingProduct p, ArrayList<V2PickingOrder> orders) {

        ArrayList<V2PickingProductDetail> totalList = new ArrayList<V2PickingProductDetail>();

        if (orders != null && !orders.isEmpty()) {
            for (V2PickingOrder o : orders) {
                totalList.addAll(
                        new Select().from(V2PickingProductDetail.class)
                                .where("company_code = ? AND cost_center_code = ? AND warehouse_code = ? AND reference = ? AND product_code = ? AND order_id = ?",
                                        p.CompanyCode,
                                        p.CostCenterCode,
                                        p.WarehouseCode,
                                        p.Reference,
                                        p.ProductCode,
                                        o.OrderId
                                )
                                .execute()
                );
            }
        }


        for (V2PickingProductDetail product : totalList) {
            product.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.read(product);
        }

        return totalList;
    }


    public static void deleteAll() {
        new Delete().from(V2PickingProductDetail.class).execute();
    }

    /**
     * Deletes by the ActiveAndroid row Id, so the argument must be a row that was saved or loaded
     * from the table.
     */
    public static void delete(V2PickingProductDetail product) {
        new Delete().from(V2PickingProductDetail.class).where("Id = ?", product.getId()).execute();
    }

    /**
     * Each element goes through the single-row write, which catches its own exceptions, so a
     * failing element is printed and the loop moves on to the next one. A null or empty list
     * writes nothing.
     */
    public static void write(ArrayList<V2PickingProductDetail> productDetails) {
        try {
            if (productDetails != null && !productDetails.isEmpty()) {
                for (V2PickingProductDetail productDetail : productDetails) {
                    write(productDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The row is saved before its transit detail list is written. Any exception is printed and
     * swallowed, so callers get no signal that a save failed.
     */
    public static void write(V2PickingProductDetail productDetail) {
        try {
            if (productDetail != null) {
                productDetail.save();

                V2LocationTransitDetail.write(productDetail.LocationTransitDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Grouping by order_id yields one row per distinct order id, so the size counts orders rather
     * than detail rows. For rows with order ids 5, 5 and 7 it returns 2, and an empty table
     * returns 0.
     */
    public static int getOrderQuantity() {
        List<V2PickingProductDetail> list = new Select().distinct().from(V2PickingProductDetail.class).groupBy("order_id").execute();

        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Adds the PickedQuantity of lots whose LocationId equals locationId, looking only inside
     * transit details with that same LocationId. For location 3 holding lots of 2.0 and 1.5 at
     * location 3 the result is 3.5. A location with no transit detail gives 0.
     */
    public double GetPickedLotQuantity(int locationId) {
        double result = 0;

        for (V2LocationTransitDetail location : this.LocationTransitDetails) {
            if (location.LocationId == locationId) {
                for (V2LocationTransitLotDetail lot : location.LocationTransitLotDetails) {
                    if (lot.LocationId == locationId) {
                        result += lot.PickedQuantity;
                    }
                }
            }
        }

        return result;
    }
}
