/*
 * Persists sales orders in the orders table through ActiveAndroid and derives a numeric status
 * code from an order's text fields. Orders arrive as JSON, pass from write(JSONArray) to
 * write(JSONObject) and are inserted as new rows; reads return a row by order_id or the first row.
 * CurrentBox is not part of the JSON and changes only through updateCurrentBox(), which writes the
 * database directly by order_id.
 */
package com.telnolor.adgwmsapp.models;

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

@Table(name = "orders")
public class Order extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "order_code")
    @Expose
    public String OrderCode;

    @Column(name = "order_id")
    @Expose
    public int OrderId;

    @Column(name = "customer_code")
    @Expose
    public String CustomerCode;

    @Column(name = "customer_name")
    @Expose
    public String CustomerName;

    @Column(name = "date")
    @Expose
    public String Date;

    @Column(name = "seller_code")
    @Expose
    public String SellerCode;

    @Column(name = "seller_name")
    @Expose
    public String SellerName;

    @Column(name = "order_status")
    @Expose
    public String OrderStatus;

    @Column(name = "status")
    @Expose
    public String Status;

    @Column(name = "mobile_status")
    @Expose
    public int MobileStatus;

    @Column(name = "mobile_user_id")
    @Expose
    public int MobileUserId;

    @Column(name = "box_quantity")
    @Expose
    public int BoxQuantity;

    @Column(name = "assigned_user")
    @Expose
    public String AssignedUser;

    @Column(name = "destination")
    @Expose
    public String Destination;

    @Column(name = "products_quantity")
    @Expose
    public int ProductsQuantity;

    @Column(name = "total_items")
    @Expose
    public int TotalItems;

    @Column(name = "authorize_to_invoicing")
    @Expose
    public boolean AuthorizeToInvoicing;

    /**
     * write() does not set this, so newly inserted orders store 0 until updateCurrentBox() runs.
     */
    @Column(name = "current_box")
    @Expose
    public int CurrentBox;


    public static List<Order> readAll() {
        return new Select()
                .from(Order.class)
                .execute();
    }


    /**
     * Returns the first row with that order_id, or null when there is none.
     */
    public static Order read(int orderId) {
        return new Select()
                .from(Order.class)
                .where("order_id = ?", orderId)
                .executeSingle();
    }


    public static Order read() {
        return new Select()
                .from(Order.class)
                .executeSingle();
    }


    /**
     * Maps text to a code: "*" gives 3; an empty OrderStatus gives 1 for Destination "ALM", 2 for
     * "FAC" and 0 for any other destination; any other OrderStatus gives 0. For example
     * OrderStatus "" with Destination "FAC" returns 2.
     */
    public int GetOrderStatus() {
        int orderStatus = 0;

        // OrderStatus must be non-null, and Destination too when OrderStatus is empty, because
        // equals is called on them and a null throws NullPointerException.
        if (OrderStatus.equals("*")) {
            orderStatus = 3;
        }
        else if (OrderStatus.isEmpty()) {
            if (Destination.equals("ALM")) {
                orderStatus = 1;
            }
            else if (Destination.equals("FAC")) {
                orderStatus = 2;
            }
        }

        return orderStatus;
    }


    public static void write(JSONArray array) {
        if (array != null) {
            try {
                // write(JSONObject) catches its own errors, so a bad object is skipped; only a
                // non-object element reaches this catch and stops the remaining elements.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    write(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void write(JSONObject obj) {
        if (obj != null) {
            try {
                // A fresh model has no Id, so save() inserts a new row even if one with this
                // OrderId already exists.
                Order order = new Order();
                order.CompanyCode = obj.getString("CompanyCode");
                order.CostCenterCode = obj.getString("CostCenterCode");
                order.OrderCode = obj.getString("OrderCode");
                order.OrderId = obj.getInt("OrderId");
                order.CustomerCode = obj.getString("CustomerCode");
                order.CustomerName = obj.getString("CustomerName");
                order.Date = obj.getString("Date");
                order.SellerCode = obj.getString("SellerCode");
                order.SellerName = obj.getString("SellerName");
                order.OrderStatus = obj.getString("OrderStatus");
                order.Status = obj.getString("Status");
                order.MobileStatus = obj.getInt("MobileStatus");
                order.MobileUserId = obj.getInt("MobileUserId");
                order.BoxQuantity = obj.getInt("BoxQuantity");
                order.AssignedUser = obj.getString("AssignedUser");
                order.Destination = obj.getString("Destination");
                order.ProductsQuantity = obj.getInt("ProductsQuantity");
                order.TotalItems = obj.getInt("TotalItems");
                // Any missing key among these throws before save(), so no partial order is stored.
                order.AuthorizeToInvoicing = obj.getBoolean("AuthorizeToInvoicing");
                order.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void deleteAll() {
        new Delete()
                .from(Order.class)
                .execute();
    }


    /**
     * Only the database changes, on every row with that order_id; the CurrentBox field of the
     * passed Order keeps its old value.
     */
    public static void updateCurrentBox(Order order, int currentBox) {
        new Update(Order.class)
                .set("current_box = ?", currentBox)
                .where("order_id = ?", order.OrderId)
                .execute();
    }

}
