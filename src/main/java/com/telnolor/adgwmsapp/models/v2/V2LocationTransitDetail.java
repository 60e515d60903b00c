/*
 * Keeps picking and dispatch progress per item and warehouse location in a local ActiveAndroid
 * table. Each row can carry a list of V2LocationTransitLotDetail rows that is not a column and is
 * handled through that class. Rows come in from server JSON or from model lists, are listed in
 * location_order, and have picked_quantity changed in place as goods are taken. Picking rows are
 * matched with transaction code "+" and dispatch rows with "T". The reads taking a picking,
 * transit or dispatch detail fill the lot list, and only write(V2LocationTransitDetail) stores it.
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

@Table(name = "v2_location_transit_detail")
public class V2LocationTransitDetail extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "transaction_code")
    @Expose
    public String TransactionCode;

    @Column(name = "document_code")
    @Expose
    public String DocumentCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "document_id")
    @Expose
    public int DocumentId;

    @Column(name = "item_id")
    @Expose
    public int ItemId;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name = "location_id")
    @Expose
    public int LocationId;

    @Column(name = "location_code")
    @Expose
    public String LocationCode;

    /**
     * Neither JSON write sets this, so rows stored that way keep 0 here.
     */
    @Column(name = "order_quantity")
    @Expose
    public double OrderQuantity;

    /**
     * Summed by readQuantity and rewritten by the update methods; the filtered reads compare order
     * progress held in other classes, not this value.
     */
    @Column(name = "picked_quantity")
    @Expose
    public double PickedQuantity;

    @Column(name = "received_quantity")
    @Expose
    public double ReceivedQuantity;

    @Column(name = "product_name")
    @Expose
    public String ProductName;

    /**
     * Compared with equals in both filtered readAll methods, so it must be non-null in every
     * stored row they scan; also a match column for the dispatch updates.
     */
    @Column(name = "reference")
    @Expose
    public String Reference;

    /**
     * Sort key for the list reads, so locations come back in this sequence; the bare orderBy sorts
     * ascending by SQL default.
     */
    @Column(name = "location_order")
    @Expose
    public int LocationOrder;

    @Column(name = "stock")
    @Expose
    public double Stock;

    @Column(name = "reserved")
    @Expose
    public double Reserved;

    @Expose
    public ArrayList<V2LocationTransitLotDetail> LocationTransitLotDetails;

    // Services

    public static List<V2LocationTransitDetail> readAll(ArrayList<V2PickingProduct> pickingProducts) {
        // Keeps rows, in location_order, whose Reference matches a picking product that still has
        // a detail with picked below ordered. Example: product "A" with details 5/5 and 2/4 keeps
        // every "A" row, since the second detail is short; with only 5/5 the rows are dropped.
        ArrayList<V2LocationTransitDetail> locationTransitDetailsFiltered = new ArrayList<>();
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .orderBy("location_order ASC")
                .execute();
        for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
            pickingLoop:
            for (V2PickingProduct pickingProduct : pickingProducts) {
                for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
                    if (pickingProductDetail.PickedQuantity < pickingProductDetail.OrderQuantity
                            && locationTransitDetail.Reference.equals(pickingProduct.Reference)) {
                        locationTransitDetailsFiltered.add(locationTransitDetail);
                        // Leaves both inner loops at the first match, so a row is added once even
                        // if several products or details qualify.
                        break pickingLoop;
                    }
                }
            }
        }
        return locationTransitDetailsFiltered;
    }
    
    /**
     * Same filter for transfer dispatch: a row stays when any dispatch detail with its product
     * reference still has PickedQuantity below TransferRequestQuantity. For example, 3 of 10 keeps
     * the row and 10 of 10 does not.
     */
    public static List<V2LocationTransitDetail> readAllForTransferDispatch(ArrayList<V2TransferDispatchDetail> transferDispatchDetails) {
        ArrayList<V2LocationTransitDetail> locationTransitDetailsFiltered = new ArrayList<>();
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .orderBy("location_order ASC")
                .execute();
        for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
            for (V2TransferDispatchDetail transferDispatchDetail : transferDispatchDetails) {
                if (transferDispatchDetail.PickedQuantity < transferDispatchDetail.TransferRequestQuantity
                        && locationTransitDetail.Reference.equals(transferDispatchDetail.ProductReference)) {
                    locationTransitDetailsFiltered.add(locationTransitDetail);
                    // Only one loop runs over dispatch details, so this plain break is enough to
                    // add each row at most once.
                    break;
                }
            }
        }
        return locationTransitDetailsFiltered;
    }

    /**
     * Every row, sorted by location_order.
     */
    public static List<V2LocationTransitDetail> readAll() {
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .orderBy("location_order")
                .execute();
        return locationTransitDetails;
    }

    /**
     * Rows at one location, in location_order.
     */
    public static List<V2LocationTransitDetail> readAll(int locationId) {
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .where("location_id = ?", locationId)
                .orderBy("location_order")
                .execute();
        return locationTransitDetails;
    }

    /**
     * All rows for an item across every location, unsorted.
     */
    public static List<V2LocationTransitDetail> read(int itemId) {
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .where("item_id = ?", itemId)
                .execute();
        return locationTransitDetails;
    }
    
    /**
     * Dispatch rows are found by transaction code "T" with the transfer request code as
     * document_code, and each gets its lots from readAllForDispatch. That result must be an
     * ArrayList at runtime, or the cast throws ClassCastException.
     */
    public static List<V2LocationTransitDetail> readForDispatch(V2TransferDispatchDetail transferDispatchDetail) {
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? "
                        + "AND cost_center_code = ? AND reference = ? AND warehouse_code = ?",
                transferDispatchDetail.CompanyCode, "T", transferDispatchDetail.TransferRequestCode,
                transferDispatchDetail.CostCenterCode, transferDispatchDetail.ProductReference, transferDispatchDetail.WarehouseCode)
                .execute();
        for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
            locationTransitDetail.LocationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAllForDispatch(locationTransitDetail);
        }
        return locationTransitDetails;
    }

    /**
     * Adds PickedQuantity over all rows of the item, e.g. rows with 2 and 3.5 give 5.5; no rows
     * give 0.
     */
    public static double readQuantity(int itemId) {
        double quantity = 0;
        List<V2LocationTransitDetail> locationTransitDetails = new Select()
                .from(V2LocationTransitDetail.class)
                .where("item_id = ?", itemId)
                .execute();
        if (locationTransitDetails != null && !locationTransitDetails.isEmpty()) {
            for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                quantity += locationTransitDetail.PickedQuantity;
            }
        }
        return quantity;
    }

    /**
     * First row for the item at the location, or null; no lots are attached.
     */
    public static V2LocationTransitDetail read(int itemId, int locationId) {
        V2LocationTransitDetail locationTransitDetail = new Select().from(V2LocationTransitDetail.class)
                .where("item_id = ? AND location_id = ?", itemId, locationId)
                .executeSingle();
        return locationTransitDetail;
    }

    /**
     * Any one row or null, unfiltered and unsorted.
     */
    public static V2LocationTransitDetail read() {
        V2LocationTransitDetail locationTransitDetail = new Select().from(V2LocationTransitDetail.class)
                .executeSingle();
        return locationTransitDetail;
    }

    /**
     * Picking rows use transaction code "+" with the order code and order id as document keys;
     * lots are attached to each row through readAll.
     */
    public static List<V2LocationTransitDetail> read(V2PickingProductDetail pickingProductDetail) {
        List<V2LocationTransitDetail> locationTransitDetails = new Select().from(V2LocationTransitDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? AND cost_center_code = ? AND document_id = ? AND item_id = ? "
                        + "AND warehouse_code = ?",
                pickingProductDetail.CompanyCode, "+", pickingProductDetail.OrderCode, pickingProductDetail.CostCenterCode, pickingProductDetail.OrderId,
                pickingProductDetail.ItemId, pickingProductDetail.WarehouseCode)
                .execute();
        for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
            locationTransitDetail.LocationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAll(locationTransitDetail);
        }
        return locationTransitDetails;
    }

    /**
     * Re-reads the stored row that matches the given one's identity columns and location. It
     * forces transaction code "+" whatever the row's own TransactionCode holds. Lots are attached
     * only when a row is found, and null is returned otherwise.
     */
    public static V2LocationTransitDetail read(V2LocationTransitDetail locationTransitDetail) {
        V2LocationTransitDetail locationTransitDetailTmp = new Select().from(V2LocationTransitDetail.class)
                .where("company_code = ? AND transaction_code = ? AND document_code = ? AND cost_center_code = ? AND document_id = ? AND item_id = ? "
                        + "AND warehouse_code = ? AND location_id = ?",
                locationTransitDetail.CompanyCode, "+", locationTransitDetail.DocumentCode, locationTransitDetail.CostCenterCode, locationTransitDetail.DocumentId,
                locationTransitDetail.ItemId, locationTransitDetail.WarehouseCode, locationTransitDetail.LocationId)
                .executeSingle();
        if (locationTransitDetailTmp != null) {
            locationTransitDetailTmp.LocationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAll(locationTransitDetailTmp);
        }
        return locationTransitDetailTmp;
    }

    /**
     * Saves rows only, not their lot lists. Unlike write(ArrayList), one failing save ends the
     * loop: earlier rows stay saved and later ones are skipped.
     */
    public static void writeLocationTransitDetails(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        try {
            if (locationTransitDetails != null && !locationTransitDetails.isEmpty()) {
                for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                    locationTransitDetail.save();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a row from each object, copying ten fields; LocationCode, Reference, ProductName,
     * LocationOrder, Stock, OrderQuantity and ReceivedQuantity keep Java defaults. A missing key
     * throws JSONException, which ends the loop, so rows before it remain saved and rows after it
     * are skipped.
     */
    public static void write(JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    V2LocationTransitDetail locationTransitDetail = new V2LocationTransitDetail();
                    locationTransitDetail.CompanyCode = jsonObject.getString("CompanyCode");
                    locationTransitDetail.TransactionCode = jsonObject.getString("TransactionCode");
                    locationTransitDetail.DocumentCode = jsonObject.getString("DocumentCode");
                    locationTransitDetail.CostCenterCode = jsonObject.getString("CostCenterCode");
                    locationTransitDetail.DocumentId = jsonObject.getInt("DocumentId");
                    locationTransitDetail.ItemId = jsonObject.getInt("ItemId");
                    locationTransitDetail.WarehouseCode = jsonObject.getString("WarehouseCode");
                    locationTransitDetail.LocationId = jsonObject.getInt("LocationId");
                    locationTransitDetail.PickedQuantity = jsonObject.getDouble("PickedQuantity");
                    locationTransitDetail.Reserved = jsonObject.getDouble("Reserved");
                    locationTransitDetail.save();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Single-object form of the same mapping; a missing key means nothing is saved and the error
     * is only printed.
     */
    public static void write(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                V2LocationTransitDetail locationTransitDetail = new V2LocationTransitDetail();
                locationTransitDetail.CompanyCode = jsonObject.getString("CompanyCode");
                locationTransitDetail.TransactionCode = jsonObject.getString("TransactionCode");
                locationTransitDetail.DocumentCode = jsonObject.getString("DocumentCode");
                locationTransitDetail.CostCenterCode = jsonObject.getString("CostCenterCode");
                locationTransitDetail.DocumentId = jsonObject.getInt("DocumentId");
                locationTransitDetail.ItemId = jsonObject.getInt("ItemId");
                locationTransitDetail.WarehouseCode = jsonObject.getString("WarehouseCode");
                locationTransitDetail.LocationId = jsonObject.getInt("LocationId");
                locationTransitDetail.PickedQuantity = jsonObject.getDouble("PickedQuantity");
                locationTransitDetail.Reserved = jsonObject.getDouble("Reserved");
                locationTransitDetail.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears every row of this table; lot rows are not touched here.
     */
    public static void deleteAll() {
        new Delete().from(V2LocationTransitDetail.class).execute();
    }

    /**
     * Sets picked_quantity on every row with this item and location, whatever the company or
     * document; the two ints are concatenated into the clause rather than bound.
     */
    public static void update(V2LocationTransitDetail locationTransitDetail) {
        new Update(V2LocationTransitDetail.class)
                .set("picked_quantity = ?", locationTransitDetail.PickedQuantity)
                .where("item_id = " + locationTransitDetail.ItemId + " AND location_id = " + locationTransitDetail.LocationId)
                .execute();
    }
    
    /**
     * Writes the in-memory PickedQuantity to rows matched by company, cost center, code "T",
     * reference and location. document_code is not part of the match, so rows from different
     * transfer requests for the same product and location all change.
     */
    public static void updateForDispatch(V2LocationTransitDetail locationTransitDetail) {
        // String values are bound as arguments; String.valueOf keeps a null field matching 'null' as before
        new Update(V2LocationTransitDetail.class)
                .set("picked_quantity = ?", locationTransitDetail.PickedQuantity)
                .where("company_code = ?"
                        + " AND cost_center_code = ?"
                        + " AND transaction_code = 'T' AND reference = ?"
                        + " AND location_id = " + locationTransitDetail.LocationId,
                String.valueOf(locationTransitDetail.CompanyCode), String.valueOf(locationTransitDetail.CostCenterCode),
                String.valueOf(locationTransitDetail.Reference))
                .execute();
    }
    
    /**
     * Adds one in SQL instead of writing the object's value, so repeated calls count up from what
     * is stored, e.g. 4 becomes 5. The object's own PickedQuantity is left unchanged.
     */
    public static void updateOneForDispatch(V2LocationTransitDetail locationTransitDetail) {
        new Update(V2LocationTransitDetail.class)
                .set("picked_quantity = picked_quantity + 1")
                .where("company_code = ?"
                        + " AND cost_center_code = ?"
                        + " AND transaction_code = 'T' AND reference = ?"
                        + " AND location_id = " + locationTransitDetail.LocationId,
                String.valueOf(locationTransitDetail.CompanyCode), String.valueOf(locationTransitDetail.CostCenterCode),
                String.valueOf(locationTransitDetail.Reference))
                .execute();
    }

    /**
     * Deletes by item and location alone, the same match as update; lot rows are not removed here.
     */
    public static void delete(V2LocationTransitDetail locationTransitDetail) {
        new Delete()
                .from(V2LocationTransitDetail.class)
                .where("item_id = " + locationTransitDetail.ItemId + " AND location_id = " + locationTransitDetail.LocationId)
                .execute();
    }

    /**
     * Each element goes through write(single), which catches its own errors, so one failing row
     * does not stop the rest; a null or empty list does nothing.
     */
    public static void write(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        try {
            if (locationTransitDetails != null && !locationTransitDetails.isEmpty()) {
                for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                    write(locationTransitDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the row first, then its lot list; if save throws, the lots are not written.
     */
    public static void write(V2LocationTransitDetail locationTransitDetail) {
        if (locationTransitDetail != null) {
            try {
                locationTransitDetail.save();
                V2LocationTransitLotDetail.write(locationTransitDetail.LocationTransitLotDetails);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
