/*
 * Stores per-lot, per-location picking rows for transit documents in a local ActiveAndroid table
 * and serves them to the picking, dispatch and reception flows. Rows come in two ways: from server
 * JSON through write(JSONArray) and write(JSONObject), which fill only the key and quantity
 * columns, or from already built instances through the list write. deleteAll clears the table
 * before a reload. Lookups filter by item, lot, location or the full document key of a transit
 * detail. The two filter methods load the whole table and keep only rows whose reference still has
 * quantity pending, and the update methods then overwrite picked quantities in place.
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

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "v2_location_transit_lot_detail")
public class V2LocationTransitLotDetail extends Model implements Serializable {
    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    /**
     * Queries compare this column with "+" for picking lookups and with "T" for dispatch lookups
     * and updates, so its value decides which group of queries can see a row.
     */
    @Expose
    @Column(name = "transaction_code")
    public String TransactionCode;

    @Expose
    @Column(name = "document_code")
    public String DocumentCode;

    @Expose
    @Column(name = "cost_center_code")
    public String CostCenterCode;

    @Expose
    @Column(name = "document_id")
    public int DocumentId;

    @Expose
    @Column(name = "item_id")
    public int ItemId;

    @Expose
    @Column(name = "warehouse_code")
    public String WarehouseCode;

    @Expose
    @Column(name = "location_id")
    public int LocationId;

    @Expose
    @Column(name = "lot_id")
    public int LotId;

    @Expose
    @Column(name = "lot_name")
    public String LotName;

    /**
     * The value is kept as text, so ordering by it is a string sort; next-to-expire ordering works
     * only if the format sorts chronologically as text.
     */
    @Expose
    @Column(name = "lot_expiration_date")
    public String LotExpirationDate;

    /**
     * Overwritten by update and updateForDispatch, set to 0 by resetPickedQuantity, and used as
     * the first sort key, descending, in readAll(V2LocationTransitDetail).
     */
    @Expose
    @Column(name = "picked_quantity")
    public double PickedQuantity;

    @Expose
    @Column(name = "reserved")
    public double Reserved;

    @Expose
    @Column(name = "reference")
    public String Reference;

    /**
     * write(JSONObject) never sets this field or any field below it, so rows loaded from JSON keep
     * the Java defaults of 0 or null here.
     */
    @Expose
    @Column(name = "received_quantity")
    public double ReceivedQuantity;

    // DETALLE
    @Expose
    @Column(name = "product_name")
    public String ProductName;

    @Expose
    @Column(name = "location_code")
    public String LocationCode;

    @Expose
    @Column(name = "stock")
    public double Stock;

    @Expose
    @Column(name = "order_quantity")
    public double OrderQuantity;

    /**
     * Sort key for readLots, readAllForDispatch, readAll(V2LocationLotStock), and for the two
     * filter methods when next-to-expire picking is off.
     */
    @Expose
    @Column(name = "location_order")
    public int LocationOrder;

    /**
     * First ascending sort key in both filter methods, so rows with a lower value, such as 0, come
     * before rows with 1 whichever second key is used.
     */
    @Expose
    @Column(name = "assigned_lot")
    public int AssignedLot;

    @Expose
    @Column(name = "assigned_lot_id")
    public int AssignedLotId;

    /**
     * Returns every row with no ordering.
     */
    public static List<V2LocationTransitLotDetail> readAll() {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .execute();
    }

    /**
     * Returns rows for one item across all locations, lots and documents.
     */
    public static List<V2LocationTransitLotDetail> readAll(int itemId) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("item_id = ?", itemId)
                .execute();
    }

    /**
     * Matches a reception lot by item, lot name and expiration text. The location joins the filter
     * only when LocationId > 0, so a LocationId of 0 returns that lot at every location.
     */
    public static List<V2LocationTransitLotDetail> readAll(V2ReceptionLot receptionLot) {
        if (receptionLot.LocationId > 0) {
            return new Select()
                    .from(V2LocationTransitLotDetail.class)
                    .where("item_id = ? AND lot_name = ? AND lot_expiration_date = ? AND location_id = ?",
                            receptionLot.ItemId,
                            receptionLot.Lot,
                            receptionLot.ExpirationDate,
                            receptionLot.LocationId)
                    .execute();
        } else {
            return new Select()
                    .from(V2LocationTransitLotDetail.class)
                    .where("item_id = ? AND lot_name = ? AND lot_expiration_date = ?",
                            receptionLot.ItemId,
                            receptionLot.Lot,
                            receptionLot.ExpirationDate)
                    .execute();
        }
    }

    /**
     * executeSingle returns the first match or null. When several lots share the location, only
     * one comes back, and which one is not fixed because there is no ORDER BY.
     */
    public static V2LocationTransitLotDetail read(int locationId) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("location_id = ?", locationId)
                .executeSingle();
    }

    /**
     * Returns the first row of the table, or null when the table is empty.
     */
    public static V2LocationTransitLotDetail read() {
        return (V2LocationTransitLotDetail) new Select()
                .from(V2LocationTransitLotDetail.class)
                .executeSingle();
    }

    /**
     * Matches all nine key columns of the detail, but uses "+" for transaction code instead of the
     * detail's own value. Lots with the highest picked quantity come first, and ties are ordered
     * by expiration text.
     */
    public static List<V2LocationTransitLotDetail> readAll(V2LocationTransitDetail locationTransitDetail) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? AND cost_center_code = ? AND document_id = ? AND item_id = ? AND warehouse_code = ? AND location_id = ? AND reference = ?",
                        locationTransitDetail.CompanyCode,
                        "+",
                        locationTransitDetail.DocumentCode,
                        locationTransitDetail.CostCenterCode,
                        locationTransitDetail.DocumentId,
                        locationTransitDetail.ItemId,
                        locationTransitDetail.WarehouseCode,
                        locationTransitDetail.LocationId,
                        locationTransitDetail.Reference)
                .orderBy("picked_quantity desc, lot_expiration_date")
                .execute();
    }

    /**
     * Uses the same filter as readAll(V2LocationTransitDetail) but orders by location_order, so
     * lots follow the location sequence rather than the picked amount.
     */
    public static List<V2LocationTransitLotDetail> readLots(V2LocationTransitDetail locationTransitDetail) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? AND cost_center_code = ? AND document_id = ? AND item_id = ? AND warehouse_code = ? AND location_id = ? AND reference = ?",
                        locationTransitDetail.CompanyCode,
                        "+",
                        locationTransitDetail.DocumentCode,
                        locationTransitDetail.CostCenterCode,
                        locationTransitDetail.DocumentId,
                        locationTransitDetail.ItemId,
                        locationTransitDetail.WarehouseCode,
                        locationTransitDetail.LocationId,
                        locationTransitDetail.Reference)
                .orderBy("location_order")
                .execute();
    }

    /**
     * Leaves out document_id and item_id, so this returns "T" rows for every document id and item
     * under the document code at that location whose reference matches.
     */
    public static List<V2LocationTransitLotDetail> readAllForDispatch(V2LocationTransitDetail locationTransitDetail) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? AND cost_center_code = ? AND warehouse_code = ? AND location_id = ? AND reference = ?",
                        locationTransitDetail.CompanyCode,
                        "T",
                        locationTransitDetail.DocumentCode,
                        locationTransitDetail.CostCenterCode,
                        locationTransitDetail.WarehouseCode,
                        locationTransitDetail.LocationId,
                        locationTransitDetail.Reference)
                .orderBy("location_order")
                .execute();
    }

    /**
     * Selects rows for the stock entry's company, product reference, warehouse and location across
     * all lots, documents and transaction codes.
     */
    public static List<V2LocationTransitLotDetail> readAll(V2LocationLotStock locationLotStock) {
        return new Select()
                .from(V2LocationTransitLotDetail.class)
                .where("company_code = ? AND reference = ? AND warehouse_code = ? AND location_id = ?",
                        locationLotStock.CompanyCode,
                        locationLotStock.ProductReference,
                        locationLotStock.WarehouseCode,
                        locationLotStock.LocationId)
                .orderBy("location_order")
                .execute();
    }

    /**
     * Loads the whole table in SQL order, then keeps a row when some picking product has the same
     * reference and at least one of that product's details is still pending. The kept list
     * preserves the SQL order.
     */
    public static List<V2LocationTransitLotDetail> readAll(boolean pickupLotNextToExpire, ArrayList<V2PickingProduct> pickingProducts) {
        ArrayList<V2LocationTransitLotDetail> locationTransitLotDetailsFiltered = new ArrayList<>();

        String orderBy;
        if (pickupLotNextToExpire) {
            orderBy = "assigned_lot ASC, lot_expiration_date ASC";
        } else {
            orderBy = "assigned_lot ASC, location_order ASC";
        }

        List<V2LocationTransitLotDetail> locationTransitLotDetails = new Select()
                .from(V2LocationTransitLotDetail.class)
                .orderBy(orderBy)
                .execute();

        for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitLotDetails) {
            pickingProductLoop:
            for (V2PickingProduct pickingProduct: pickingProducts) {
                for (V2PickingProductDetail pickingProductDetail: pickingProduct.PickingProductDetails) {
                    // A detail is pending while it is short of its order, or while part of the
                    // picked amount has no lot yet. For example, order 10, picked 10 and
                    // lot-picked 6 is pending because 6 < 10, while 10, 10, 10 is not.
                    if (
                            pickingProductDetail.PickedQuantity < pickingProductDetail.OrderQuantity ||
                            pickingProductDetail.PickedLotQuantity < pickingProductDetail.PickedQuantity
                    ) {
                        if (locationTransitLotDetail.Reference.equals(pickingProduct.Reference)) {
                            locationTransitLotDetailsFiltered.add(locationTransitLotDetail);
                            // This break leaves the picking-product loop, so each row is added
                            // at most once.
                            break pickingProductLoop;
                        }
                    }
                }
            }
        }

        return locationTransitLotDetailsFiltered;
    }

    /**
     * Works like readAll(boolean, ArrayList), but each transfer dispatch detail is checked on its
     * own, with TransferRequestQuantity as the target quantity and ProductReference as the match
     * key.
     */
    public static List<V2LocationTransitLotDetail> readAllForTransferDispatch(boolean pickupLotNextToExpire, ArrayList<V2TransferDispatchDetail> transferDispatchDetails) {
        ArrayList<V2LocationTransitLotDetail> locationTransitLotDetailsFiltered = new ArrayList<>();

        String orderBy;
        if (pickupLotNextToExpire) {
            orderBy = "assigned_lot ASC, lot_expiration_date ASC";
        } else {
            orderBy = "assigned_lot ASC, location_order ASC";
        }

        List<V2LocationTransitLotDetail> locationTransitLotDetails = new Select()
                .from(V2LocationTransitLotDetail.class)
                .orderBy(orderBy)
                .execute();

        for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitLotDetails) {
            for (V2TransferDispatchDetail transferDispatchDetail: transferDispatchDetails) {
                    if (
                            transferDispatchDetail.PickedQuantity < transferDispatchDetail.TransferRequestQuantity ||
                            transferDispatchDetail.PickedLotQuantity < transferDispatchDetail.PickedQuantity
                    ) {
                        if (locationTransitLotDetail.Reference.equals(transferDispatchDetail.ProductReference)) {
                            locationTransitLotDetailsFiltered.add(locationTransitLotDetail);
                            // This break exits the only inner loop, so each row is added at most
                            // once.
                            break;
                        }
                    }
            }
        }

        return locationTransitLotDetailsFiltered;
    }

    /**
     * The catch sits outside the loop, so if getJSONObject fails, the remaining elements are
     * skipped. Failures inside write(JSONObject) are caught there, and the loop goes on.
     */
    public static void write(JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    write(jsonObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new instance and inserts it. A missing key or a wrong type makes getString, getInt
     * or getDouble throw, the exception is caught, and that object is not saved. There is no
     * duplicate check, so writing the same object twice stores two rows.
     */
    public static void write(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                V2LocationTransitLotDetail locationTransitDetail = new V2LocationTransitLotDetail();
                locationTransitDetail.CompanyCode = jsonObject.getString("CompanyCode");
                locationTransitDetail.TransactionCode = jsonObject.getString("TransactionCode");
                locationTransitDetail.DocumentCode = jsonObject.getString("DocumentCode");
                locationTransitDetail.CostCenterCode = jsonObject.getString("CostCenterCode");
                locationTransitDetail.DocumentId = jsonObject.getInt("DocumentId");
                locationTransitDetail.ItemId = jsonObject.getInt("ItemId");
                locationTransitDetail.WarehouseCode = jsonObject.getString("WarehouseCode");
                locationTransitDetail.LocationId = jsonObject.getInt("LocationId");
                locationTransitDetail.LotId = jsonObject.getInt("LotId");
                locationTransitDetail.LotName = jsonObject.getString("LotName");
                locationTransitDetail.LotExpirationDate = jsonObject.getString("LotExpirationDate");
                locationTransitDetail.PickedQuantity = jsonObject.getDouble("PickedQuantity");
                locationTransitDetail.Reserved = jsonObject.getDouble("Reserved");
                locationTransitDetail.Reference = jsonObject.getString("Reference");
                locationTransitDetail.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes every row. A reload from JSON should run this first, because write(JSONObject) only
     * inserts.
     */
    public static void deleteAll() {
        new Delete().from(V2LocationTransitLotDetail.class).execute();
    }

    /**
     * A null or empty list does nothing. Failures in a single save are caught inside
     * write(V2LocationTransitLotDetail), so the loop continues.
     */
    public static void write(ArrayList<V2LocationTransitLotDetail> locationTransitLotDetails) {
        try {
            if (locationTransitLotDetails != null && !locationTransitLotDetails.isEmpty()) {
                for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitLotDetails) {
                    write(locationTransitLotDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ActiveAndroid's save inserts an instance that has no Id yet and updates the existing row for
     * one loaded from the table.
     */
    public static void write(V2LocationTransitLotDetail locationTransitLotDetail) {
        if (locationTransitLotDetail != null) {
            try {
                locationTransitLotDetail.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets picked_quantity on every row with this item, location and lot, whatever the company,
     * document or transaction code. The same lot at the same location therefore gets the value in
     * every document.
     */
    public static void update(V2LocationTransitLotDetail locationTransitLotDetail) {
        new Update(V2LocationTransitLotDetail.class)
                .set("picked_quantity = ?", locationTransitLotDetail.PickedQuantity)
                .where("item_id = ? AND location_id = ? AND lot_id = ?",
                        locationTransitLotDetail.ItemId,
                        locationTransitLotDetail.LocationId,
                        locationTransitLotDetail.LotId)
                .execute();
    }

    /**
     * Applies only to "T" rows and leaves item_id out of the filter, so every item sharing this
     * document code, location and lot gets the same picked quantity.
     */
    public static void updateForDispatch(V2LocationTransitLotDetail locationTransitLotDetail) {
        new Update(V2LocationTransitLotDetail.class)
                .set("picked_quantity = ?", locationTransitLotDetail.PickedQuantity)
                .where("company_code = ? AND cost_center_code = ? AND transaction_code = ? AND document_code = ? AND location_id = ? AND lot_id = ?",
                        locationTransitLotDetail.CompanyCode,
                        locationTransitLotDetail.CostCenterCode,
                        "T",
                        locationTransitLotDetail.DocumentCode,
                        locationTransitLotDetail.LocationId,
                        locationTransitLotDetail.LotId)
                .execute();
    }

    /**
     * Zeroes picked quantity for this lot at the stock entry's location, across all documents and
     * transaction codes.
     */
    public static void resetPickedQuantity(V2LocationLotStock locationLotStock) {
        new Update(V2LocationTransitLotDetail.class)
                .set("picked_quantity = ?", 0)
                .where("company_code = ? AND reference = ? AND lot_id = ? AND warehouse_code = ? AND location_id = ?",
                        locationLotStock.CompanyCode,
                        locationLotStock.ProductReference,
                        locationLotStock.LotId,
                        locationLotStock.WarehouseCode,
                        locationLotStock.LocationId)
                .execute();
    }
}
