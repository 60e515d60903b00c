/*
 * Stores the detail lines of picking orders in v2_picking_order_detail through ActiveAndroid. A
 * line belongs to an order when its company_code, cost_center_code, order_id and order_code equal
 * that order's. readAll(V2PickingOrder) runs that match, and V2PickingOrder attaches the result to
 * the orders it reads. Writes save each line on its own and swallow failures.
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

@Table(name = "v2_picking_order_detail")
public class V2PickingOrderDetail extends Model implements Serializable {

    @Expose
    @Column(name = "order_id")
    public int OrderId;

    @Expose
    @Column(name = "order_code")
    public String OrderCode;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "cost_center_code")
    public String CostCenterCode;

    @Expose
    @Column(name = "item_id")
    public int ItemId;

    @Expose
    @Column(name = "reference")
    public String Reference;

    @Expose
    @Column(name = "name")
    public String Name;

    @Expose
    @Column(name = "brand")
    public String Brand;

    @Expose
    @Column(name = "unit_id")
    public int UnitId;

    @Expose
    @Column(name = "unit")
    public String Unit;

    @Expose
    @Column(name = "order_quantity")
    public double OrderQuantity;

    @Expose
    @Column(name = "picked_quantity")
    public double PickedQuantity;

    @Expose
    @Column(name = "picked")
    public boolean Picked;

    @Expose
    @Column(name = "in_process")
    public boolean InProcess;

    /**
     * Returns every detail row of every order, with no filter.
     */
    public static List<V2PickingOrderDetail> readAll() {
        List<V2PickingOrderDetail> items = new Select()
                .from(V2PickingOrderDetail.class)
                .execute();
        return items;
    }

    /**
     * Returns the first row only, or null when the table is empty.
     */
    public static V2PickingOrderDetail read() {
        V2PickingOrderDetail item = new Select()
                .from(V2PickingOrderDetail.class)
                .executeSingle();
        return item;
    }

    public static List<V2PickingOrderDetail> readAll(V2PickingOrder pickingOrder) {
        // All four fields must match, so a line whose cost_center_code differs from the order's is
        // not returned even when the other three values agree.
        List<V2PickingOrderDetail> items = new Select()
                .from(V2PickingOrderDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND order_id = ? AND order_code = ?", pickingOrder.CompanyCode, pickingOrder.CostCenterCode, pickingOrder.OrderId, pickingOrder.OrderCode)
                .execute();
        return items;
    }

    /**
     * Removes detail rows only; the order rows stay.
     */
    public static void deleteAll() {
        new Delete()
                .from(V2PickingOrderDetail.class)
                .execute();
    }

    public static void delete(V2PickingOrderDetail item) {
        // Matches by the local row Id from getId(), not by ItemId.
        new Delete()
                .from(V2PickingOrderDetail.class)
                .where("Id = ?", item.getId())
                .execute();
    }

    /**
     * Null or empty input is ignored. Each line is saved separately with no wrapping transaction,
     * so a failure part way through leaves the earlier lines saved.
     */
    public static void write(ArrayList<V2PickingOrderDetail> pickingProductDetails) {
        try {
            if (pickingProductDetails != null && !pickingProductDetails.isEmpty()) {
                for (V2PickingOrderDetail pickingProductDetail : pickingProductDetails) {
                    write(pickingProductDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(V2PickingOrderDetail pickingProductDetail) {
        try {
            if (pickingProductDetail != null) {
                // Inserts when this object has no Id yet and otherwise updates the row with its
                // Id. Errors are printed and not rethrown.
                pickingProductDetail.save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
