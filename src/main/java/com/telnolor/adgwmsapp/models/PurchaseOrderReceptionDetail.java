/*
 * Stores purchase order reception lines in a local ActiveAndroid table and serves them to
 * reception screens. Rows come in through the JSON writers or by saving objects that are already
 * built. They are read back through several filtered queries and changed in place by Update
 * statements keyed by purchase_order_detail_id rather than by the Model row id. Every list reader
 * except the expiry one derives the in-memory pickingStatus from Quantity against
 * PurchaseOrderQuantity and then sorts with the shared Comparator, so callers see untouched lines
 * first, then partial ones, then complete ones.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "SameParameterValue", "StringConcatenationInLoop"})
@Table( name = "purchase_order_reception_detail")
public class PurchaseOrderReceptionDetail extends Model implements Serializable {
    @Column( name = "purchase_order_reception_detail_id")
    @Expose
    public int PurchaseOrderReceptionDetailId;
    @Column( name = "purchase_order_reception_id")
    @Expose
    public int PurchaseOrderReceptionId;
    @Column( name = "company_code")
    @Expose
    public String CompanyCode;
    @Column( name = "cost_center_code")
    @Expose
    public String CostCenterCode;
    // Stored in column purchase_order_code, but write(JSONObject) reads it from the JSON key
    // PurchaseOrderReceptionCode.
    @Column( name = "purchase_order_code")
    @Expose
    public String PurchaseOrderReceptionCode;
    @Column( name = "product_reference")
    @Expose
    public String ProductReference;
    @Column( name = "quantity")
    @Expose
    public double Quantity;
    @Column( name = "reduce")
    @Expose
    public double Reduce;
    @Column( name = "status")
    @Expose
    public String Status;
    // Has no @Column or @Expose, so it is not stored in the table; the list readers recompute it
    // on each read as 0 (quantity zero or less), 1 (some quantity, not equal to the order
    // quantity) or 2 (exactly equal).
    public int pickingStatus;
    @Column( name = "purchase_order_detail_id")
    @Expose
    public int PurchaseOrderDetailId;
    @Column( name = "product_name")
    @Expose
    public String ProductName;
    @Column( name = "purchase_order_quantity")
    @Expose
    public double PurchaseOrderQuantity;
    @Column( name = "received")
    @Expose
    public double Received;
    @Column( name = "brand")
    @Expose
    public String Brand;
    @Column( name = "unit")
    @Expose
    public String Unit;
    @Column( name = "control_lot")
    @Expose
    public boolean ControlLot;
    @Column( name = "control_serial")
    @Expose
    public boolean ControlSerial;
    @Column( name = "weighty_product")
    @Expose
    public int WeightyProduct;

    @Column( name = "product_expires")
    @Expose
    public boolean ProductExpires;

    @Column( name = "date_expire")
    @Expose
    public String DateExpire = "";

    // Neither list has a @Column, so they live only on the object and are not stored in this
    // table.
    @Expose public ArrayList<V2ReceptionLot> ReceptionLots;
    @Expose public ArrayList<V2SerialDocument> SerialDocuments;

    // Set in the table only by update(), which copies it from the API detail; write(JSONObject)
    // leaves it at 0.
    @Column( name = "purchase_order_detail_previous_id")
    @Expose
    public int PurchaseOrderDetailPreviousId;

    // Sorts ascending by pickingStatus, so 0 comes before 1 and 1 before 2. The subtraction cannot
    // overflow because the values stay between 0 and 2. Collections.sort is stable, so lines with
    // equal status keep the order the query returned.
    public static Comparator<PurchaseOrderReceptionDetail> Comparator = (s1, s2) -> {
        int detail1 = s1.pickingStatus;
        int detail2 = s2.pickingStatus;
        return detail1 - detail2;
    };

    // Loads every row with no SQL ordering, then assigns status and sorts. For example, 5 of 5
    // gives status 2, 3 of 5 gives 1 and 0 of 5 gives 0. A Quantity above the order quantity, such
    // as 6 of 5, also gives 1, because only exact equality yields 2.
    public static ArrayList<PurchaseOrderReceptionDetail> readAll() {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails = new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .execute();

        for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails) {
            // Exact double comparison, so 4.999 against 5.0 gives status 1, not 2.
            if (purchaseOrderReceptionDetail.Quantity == purchaseOrderReceptionDetail.PurchaseOrderQuantity) {
                purchaseOrderReceptionDetail.pickingStatus = 2;
                continue;
            }

            if (purchaseOrderReceptionDetail.Quantity > 0) {
                purchaseOrderReceptionDetail.pickingStatus = 1;
                continue;
            }

            purchaseOrderReceptionDetail.pickingStatus = 0;
        }

        // Aqui ordena los elementos
        Collections.sort(purchaseOrderReceptionDetails, Comparator);

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }

    // Same status and sort as readAll, but the SQL keeps only rows with quantity above zero, so
    // these rows get status 1 or 2.
    public static ArrayList<PurchaseOrderReceptionDetail> readAllLoaded() {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails = new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .where("quantity > ?", 0)
                .execute();

        for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails) {
            if (purchaseOrderReceptionDetail.Quantity == purchaseOrderReceptionDetail.PurchaseOrderQuantity) {
                purchaseOrderReceptionDetail.pickingStatus = 2;
                continue;
            }

            if (purchaseOrderReceptionDetail.Quantity > 0) {
                purchaseOrderReceptionDetail.pickingStatus = 1;
                continue;
            }

            purchaseOrderReceptionDetail.pickingStatus = 0;
        }

        // Aqui ordena los elementos
        Collections.sort(purchaseOrderReceptionDetails, Comparator);

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }
    // Keeps rows whose quantity is below the order quantity, so no row reaches status 2. Rows at
    // zero or less (status 0) sort ahead of partial ones (status 1).
    public static ArrayList<PurchaseOrderReceptionDetail> readAllLoadedIncompleted() {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails = new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .where("quantity < purchase_order_quantity")
                .execute();

        for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails) {
            if (purchaseOrderReceptionDetail.Quantity == purchaseOrderReceptionDetail.PurchaseOrderQuantity) {
                purchaseOrderReceptionDetail.pickingStatus = 2;
                continue;
            }

            if (purchaseOrderReceptionDetail.Quantity > 0) {
                purchaseOrderReceptionDetail.pickingStatus = 1;
                continue;
            }

            purchaseOrderReceptionDetail.pickingStatus = 0;
        }

        // Aqui ordena los elementos
        Collections.sort(purchaseOrderReceptionDetails, Comparator);

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }

    // With a positive id, the SQL puts the matching detail first and the rest by
    // purchase_order_detail_id, and then the stable status sort regroups them. For example, ids 3,
    // 7 and 9 with 7 requested and statuses 0, 1 and 0 come from SQL as 7, 3, 9 and end as 3, 9,
    // 7. The requested line leads only within its own status group. An id of zero or less falls
    // back to readAll.
    public static ArrayList<PurchaseOrderReceptionDetail> readAllForReception(int orderByDetailId) {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails;
        if (orderByDetailId > 0) {
            // orderByDetailId is an int, so only digits reach the ORDER BY text. The CASE gives
            // the matching row key 0 and every other row key 1.
            purchaseOrderReceptionDetails = new Select()
                    .from(PurchaseOrderReceptionDetail.class)
                    .orderBy("CASE WHEN purchase_order_detail_id = " + orderByDetailId + " THEN 0 ELSE 1 END ASC, purchase_order_detail_id ASC")
                    .execute();

            for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails) {
                if (purchaseOrderReceptionDetail.Quantity == purchaseOrderReceptionDetail.PurchaseOrderQuantity) {
                    purchaseOrderReceptionDetail.pickingStatus = 2;
                    continue;
                }

                if (purchaseOrderReceptionDetail.Quantity > 0) {
                    purchaseOrderReceptionDetail.pickingStatus = 1;
                    continue;
                }

                purchaseOrderReceptionDetail.pickingStatus = 0;
            }

            // Aqui ordena los elementos
            Collections.sort(purchaseOrderReceptionDetails, Comparator);
        } else {
            purchaseOrderReceptionDetails = readAll();
        }

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }

    // Like readAllLoadedIncompleted, but rows come from SQL ordered by purchase_order_detail_id,
    // and the stable sort keeps that order within each status group.
    public static ArrayList<PurchaseOrderReceptionDetail> readAllForReceptionIncompleted() {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails;
        purchaseOrderReceptionDetails = new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .where("quantity < purchase_order_quantity")
                .orderBy("purchase_order_detail_id ASC")
                .execute();

        for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails) {
            if (purchaseOrderReceptionDetail.Quantity == purchaseOrderReceptionDetail.PurchaseOrderQuantity) {
                purchaseOrderReceptionDetail.pickingStatus = 2;
                continue;
            }

            if (purchaseOrderReceptionDetail.Quantity > 0) {
                purchaseOrderReceptionDetail.pickingStatus = 1;
                continue;
            }

            purchaseOrderReceptionDetail.pickingStatus = 0;
        }

        // Aqui ordena los elementos
        Collections.sort(purchaseOrderReceptionDetails, Comparator);

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }

    // Looks up by order detail id, not by the Model id. If several rows share that id, only one is
    // returned.
    public static PurchaseOrderReceptionDetail readByOrder (int purchaseOrderDetailId) {
        return new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .where("purchase_order_detail_id = ?", purchaseOrderDetailId)
                .executeSingle();
    }

    // Null or empty input does nothing. An exception in any save() ends the loop and is only
    // printed, so earlier objects stay saved and later ones are skipped.
    public static void writePurchaseOrderReceptionDetails(ArrayList<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails) {
        try {
            if (purchaseOrderReceptionDetails == null || purchaseOrderReceptionDetails.isEmpty())
                return;

            for (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail : purchaseOrderReceptionDetails)
                purchaseOrderReceptionDetail.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // An element that is not a JSON object makes getJSONObject throw and ends the loop for the
    // rest. Errors inside one object are caught by write(JSONObject) and skip only that entry.
    public static void write(JSONArray jsonArray) {
        if (jsonArray == null)
            return;

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PurchaseOrderReceptionDetail.write(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Builds a new row on each call, so writing the same JSON twice stores two rows. Every key
    // read here is required: a missing or wrongly typed one throws before save(), and nothing is
    // stored for that object. Lots, serials and PurchaseOrderDetailPreviousId are not read and
    // keep their defaults.
    public static void write(JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        try {
            PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = new PurchaseOrderReceptionDetail();
            purchaseOrderReceptionDetail.PurchaseOrderReceptionDetailId = jsonObject.getInt("PurchaseOrderReceptionDetailId");
            purchaseOrderReceptionDetail.PurchaseOrderReceptionId = jsonObject.getInt("PurchaseOrderReceptionId");
            purchaseOrderReceptionDetail.CompanyCode = jsonObject.getString("CompanyCode");
            purchaseOrderReceptionDetail.CostCenterCode = jsonObject.getString("CostCenterCode");
            purchaseOrderReceptionDetail.PurchaseOrderReceptionCode = jsonObject.getString("PurchaseOrderReceptionCode");
            purchaseOrderReceptionDetail.ProductReference = jsonObject.getString("ProductReference");
            purchaseOrderReceptionDetail.Quantity = jsonObject.getDouble("Quantity");
            purchaseOrderReceptionDetail.Reduce = jsonObject.getDouble("Reduce");
            purchaseOrderReceptionDetail.Status = jsonObject.getString("Status");
            purchaseOrderReceptionDetail.PurchaseOrderDetailId = jsonObject.getInt("PurchaseOrderDetailId");
            purchaseOrderReceptionDetail.ProductName = jsonObject.getString("ProductName");
            purchaseOrderReceptionDetail.PurchaseOrderQuantity = jsonObject.getDouble("PurchaseOrderQuantity");
            purchaseOrderReceptionDetail.Received = jsonObject.getDouble("Received");
            purchaseOrderReceptionDetail.Brand = jsonObject.getString("Brand");
            purchaseOrderReceptionDetail.Unit = jsonObject.getString("Unit");
            purchaseOrderReceptionDetail.ControlLot = jsonObject.getBoolean("ControlLot");
            purchaseOrderReceptionDetail.ControlSerial = jsonObject.getBoolean("ControlSerial");
            purchaseOrderReceptionDetail.WeightyProduct = jsonObject.getInt("WeightyProduct");
            purchaseOrderReceptionDetail.ProductExpires = jsonObject.getBoolean("ProductExpires");
            purchaseOrderReceptionDetail.DateExpire = jsonObject.getString("DateExpire");
            purchaseOrderReceptionDetail.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteAll() {
        new Delete().from(PurchaseOrderReceptionDetail.class).execute();
    }

    // Deletes by PurchaseOrderDetailId, so every row sharing that detail id is removed, not only
    // the passed object's row.
    public static void delete (PurchaseOrderReceptionDetail purchaseOrderReceptionDetail) {
        new Delete().from(PurchaseOrderReceptionDetail.class)
                .where("purchase_order_detail_id = ?", purchaseOrderReceptionDetail.PurchaseOrderDetailId)
                .execute();
    }

    // Writes only the object's in-memory Quantity, onto all rows with its PurchaseOrderDetailId;
    // other changed fields on the object are not stored.
    public static void updateQuantityByOrder(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail) {
        new Update(PurchaseOrderReceptionDetail.class).set("quantity = ?", purchaseOrderReceptionDetail.Quantity).where("purchase_order_detail_id = ?", purchaseOrderReceptionDetail.PurchaseOrderDetailId).execute();
    }

    // Matches rows by currentId and overwrites them with fields from apiDetail, including
    // purchase_order_detail_id itself, so afterwards the row is found by
    // apiDetail.PurchaseOrderDetailId. Quantity and date_expire keep their stored values. The
    // boolean is written as 1 or 0, which is what the product_expires = ? filter with 1 below
    // compares against.
    public static void update(int currentId, PurchaseOrderReceptionDetail apiDetail) {
        new Update(PurchaseOrderReceptionDetail.class)
                .set("status = ?, purchase_order_quantity = ?, received = ?, purchase_order_detail_id = ?, purchase_order_detail_previous_id = ?, product_expires = ?",
                        apiDetail.Status,
                        apiDetail.PurchaseOrderQuantity, apiDetail.Received,
                        apiDetail.PurchaseOrderDetailId, apiDetail.PurchaseOrderDetailPreviousId,
                        apiDetail.ProductExpires ? 1 : 0)
                .where("purchase_order_detail_id = ?", currentId).execute();
    }

    // Selects lines whose product expires, that have some quantity, and whose expiry date is null
    // or empty. No status is computed and no status sort is done, so rows stay ordered by
    // purchase_order_detail_id and pickingStatus stays 0.
    public static ArrayList<PurchaseOrderReceptionDetail> readAllForReceptionExpireRequired() {

        List<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails;
        purchaseOrderReceptionDetails = new Select()
                .from(PurchaseOrderReceptionDetail.class)
                .where("product_expires = ? AND (date_expire IS NULL OR date_expire = ?) AND quantity > ?", 1, "", 0.0)
                .orderBy("purchase_order_detail_id ASC")
                .execute();

        return (ArrayList<PurchaseOrderReceptionDetail>) purchaseOrderReceptionDetails;
    }

    // Sets date_expire on every row with that detail id. Any non-empty value drops those rows from
    // readAllForReceptionExpireRequired.
    public static void updateDateExpire(int currentId, String dateExpire) {
        new Update(PurchaseOrderReceptionDetail.class).set("date_expire = ?", dateExpire).where("purchase_order_detail_id = ?", currentId).execute();
    }
}
