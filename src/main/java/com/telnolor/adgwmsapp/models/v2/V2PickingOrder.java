/*
 * Stores picking orders in the local v2_picking_order table through ActiveAndroid and keeps each
 * order's detail lines with it. Every read except the no-argument read() loads the matching rows
 * from V2PickingOrderDetail into PickingOrderDetails. write saves the order row and then its
 * details, so one call stores the whole order. Details are tied to an order by field values, not
 * by a foreign key, so the order fields used in that match must be set before reading or writing.
 * The in_process, picked and is_selected flags drive the filtered reads.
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

@Table(name = "v2_picking_order")
public class V2PickingOrder extends Model implements Serializable {

    @Column(name = "order_id")
    @Expose
    public int OrderId;

    @Column(name = "order_code")
    @Expose
    public String OrderCode;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "order_date")
    @Expose
    public String OrderDate;

    @Column(name = "assigned_user")
    @Expose
    public int AssignedUser;

    @Column(name = "assigned_user_name")
    @Expose
    public String AssignedUserName;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "customer_name")
    @Expose
    public String CustomerName;

    @Column(name = "in_process")
    @Expose
    public boolean InProcess;

    @Column(name = "picked")
    @Expose
    public boolean Picked;

    @Column(name = "delivery")
    @Expose
    public boolean Delivery;

    @Column(name = "transfer_to_picking_location")
    @Expose
    public boolean TransferToPickingLocation;

    @Column(name = "authorize_to_invoicing")
    @Expose
    public boolean AuthorizeToInvoicing;

    @Column(name = "picking_location")
    @Expose
    public int PickingLocation;

    //region IsSelected
    @Column(name = "is_selected")
    @Expose
    public boolean isSelected;
    //endregion

    //region IsExpanded
    public boolean isExpanded;
    //endregion

    public static V2PickingOrder read() {
        // Returns the first row the query yields, with no filter or sort, or null when the table
        // is empty. PickingOrderDetails is left unset here.
        return new Select()
                .from(V2PickingOrder.class)
                .executeSingle();
    }

    public static ArrayList<V2PickingOrder> readAll(int userId) {
        // The sort key puts the given user's orders first (1), then orders assigned to other users
        // (2), then unassigned ones where assigned_user is 0 (3), and breaks ties by
        // assigned_user. Example with userId 5 and rows assigned to 0, 3 and 5: the keys are 3, 2
        // and 1, so the result order is 5, 3, 0.
        List<V2PickingOrder> items = new Select()
                .from(V2PickingOrder.class)
                .orderBy("CASE WHEN assigned_user = " + userId + " THEN 1 WHEN assigned_user != " + userId + " AND assigned_user != 0 THEN 2 WHEN assigned_user = 0 THEN 3 ELSE 4 END, assigned_user")
                .execute();
        for (V2PickingOrder order : items) {
            // This runs one extra query per order to load its details, so N orders cost N+1
            // queries in all.
            order.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(order);
        }
        return (ArrayList<V2PickingOrder>) items;
    }

    public static V2PickingOrder read(String company, int orderId) {
        V2PickingOrder item = new Select()
                .from(V2PickingOrder.class)
                .where("company_code = ? AND order_id = ?", company, orderId)
                .executeSingle();
        // When no row matches, the result is null, detail loading is skipped and callers get null
        // back.
        if (item != null) {
            item.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(item);
        }
        return item;
    }

    public static V2PickingOrder readByOrderCode(String company, String orderCode) {
        V2PickingOrder item = new Select()
                .from(V2PickingOrder.class)
                .where("company_code = ? AND order_code = ?", company, orderCode)
                .executeSingle();
        if (item != null) {
            item.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(item);
        }
        return item;
    }

    public static ArrayList<V2PickingOrder> readAllInProcess() {
        // The bare column name is the whole condition, so SQLite keeps the rows whose in_process
        // value is stored as nonzero, that is, true.
        List<V2PickingOrder> items = new Select()
                .from(V2PickingOrder.class)
                .where("in_process")
                .execute();
        for (V2PickingOrder order : items) {
            order.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(order);
        }
        return (ArrayList<V2PickingOrder>) items;
    }

    public static ArrayList<V2PickingOrder> readAllPicked() {
        // This follows the same pattern as readAllInProcess but filters on the picked flag.
        List<V2PickingOrder> items = new Select()
                .from(V2PickingOrder.class)
                .where("picked")
                .execute();
        for (V2PickingOrder order : items) {
            order.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(order);
        }
        return (ArrayList<V2PickingOrder>) items;
    }

    public static ArrayList<V2PickingOrder> readAllSelected() {
        List<V2PickingOrder> items = new Select()
                .from(V2PickingOrder.class)
                .where("is_selected")
                .execute();
        for (V2PickingOrder order : items) {
            order.PickingOrderDetails = (ArrayList<V2PickingOrderDetail>) V2PickingOrderDetail.readAll(order);
        }
        return (ArrayList<V2PickingOrder>) items;
    }

    /**
     * Clears only the order table. Detail rows stay until V2PickingOrderDetail.deleteAll is
     * called.
     */
    public static void deleteAll() {
        new Delete()
                .from(V2PickingOrder.class)
                .execute();
    }

    public static void delete(V2PickingOrder item) {
        // Matches the local row Id from Model.getId(), not OrderId. The order's detail rows are
        // not removed.
        new Delete()
                .from(V2PickingOrder.class)
                .where("Id = ?", item.getId())
                .execute();
    }

    /**
     * A null or empty list does nothing. Each element goes through write(V2PickingOrder), which
     * catches its own exceptions, so a failing order is printed and the loop moves on to the next
     * one.
     */
    public static void write(ArrayList<V2PickingOrder> pickingOrders) {
        try {
            if (pickingOrders != null && !pickingOrders.isEmpty()) {
                for (V2PickingOrder pickingOrder : pickingOrders) {
                    write(pickingOrder);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(V2PickingOrder pickingOrder) {
        try {
            if (pickingOrder != null) {
                // save() inserts when this object has no Id yet and otherwise updates the row with
                // that Id.
                pickingOrder.save();
                // Details are saved after the order, and a null list is skipped inside
                // V2PickingOrderDetail.write. Any exception is printed and swallowed, so callers
                // get no signal that the write failed.
                V2PickingOrderDetail.write(pickingOrder.PickingOrderDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setSelected(V2PickingOrder pickingOrder) {
        // Matches on company_code and order_id, so only this company's order changes. Only
        // is_selected is written; other changed fields are not saved.
        new Update(V2PickingOrder.class)
                .set("is_selected = ?", pickingOrder.isSelected ? 1 : 0)
                .where("company_code = ? AND order_id = ?", pickingOrder.CompanyCode, pickingOrder.OrderId)
                .execute();
    }

    /**
     * This is not a column. The read methods fill it, and write saves its items as rows of the
     * detail table, never in the order table itself.
     */
    @Expose
    public ArrayList<V2PickingOrderDetail> PickingOrderDetails;

}
