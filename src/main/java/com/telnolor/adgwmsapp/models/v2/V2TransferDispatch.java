/*
 * Stores transfer dispatch headers in a local ActiveAndroid table. write saves each header and
 * then passes its detail list to V2TransferDispatchDetail.write. Reads return headers only,
 * without details or the other fields that have no column. The delete methods remove one header by
 * Id or clear the table.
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

@Table(name = "v2_transfer_dispatch")
public class V2TransferDispatch extends Model implements Serializable {

    /**
     * Column names here repeat the Java field names, unlike the snake_case columns of the other v2
     * tables. Queries against this table must use these names.
     */
    @Column(name = "CompanyCode")
    @Expose
    public String CompanyCode;

    @Column(name = "CostCenterCode")
    @Expose
    public String CostCenterCode;

    @Column(name = "OriginWarehouseCode")
    @Expose
    public String OriginWarehouseCode;

    @Column(name = "OriginWarehouseName")
    @Expose
    public String OriginWarehouseName;

    @Column(name = "DestinationWarehouseCode")
    @Expose
    public String DestinationWarehouseCode;

    @Column(name = "DestinationWarehouseName")
    @Expose
    public String DestinationWarehouseName;

    @Column(name = "Amount")
    @Expose
    public double Amount;

    @Column(name = "GrossAmount")
    @Expose
    public double GrossAmount;

    @Column(name = "Notes")
    @Expose
    public String Notes;

    @Column(name = "Observations")
    @Expose
    public String Observations;

    @Column(name = "TransactionCode")
    @Expose
    public String TransactionCode;

    @Column(name = "TransferRequestId")
    @Expose
    public int TransferRequestId;

    @Column(name = "TransferRequestCode")
    @Expose
    public String TransferRequestCode;

    @Column(name = "TransferRequestStatus")
    @Expose
    public String TransferRequestStatus;

    @Column(name = "TransferDispatchDate")
    @Expose
    public String TransferDispatchDate;

    @Column(name = "Status")
    @Expose
    public String Status;

    @Column(name = "TransferDispatchId")
    @Expose
    public int TransferDispatchId;

    @Column(name = "UserId")
    @Expose
    public int UserId;

    @Column(name = "UserAlias")
    @Expose
    public String UserAlias;

    @Column(name = "UserName")
    @Expose
    public String UserName;

    @Column(name = "ReceptionLocationId")
    @Expose
    public int ReceptionLocationId;

    @Column(name = "ReceptionLocationCode")
    @Expose
    public String ReceptionLocationCode;

    @Column(name = "ReceptionId")
    @Expose
    public int ReceptionId;

    @Column(name = "ReceptionCode")
    @Expose
    public String ReceptionCode;

    @Expose
    public boolean TransferToPickingLocation;

    @Expose
    public int PickingLocation;

    @Expose
    public ArrayList<V2TransferDispatchDetail> TransferDispatchDetails;

    /**
     * First stored header, or null when the table is empty.
     */
    public static V2TransferDispatch read() {

        return new Select()
                .from(V2TransferDispatch.class)
                .executeSingle();
    }

    /**
     * Returns headers only, and TransferDispatchDetails stays unset on each one.
     */
    public static List<V2TransferDispatch> readAllHeader() {

        return new Select()
                .from(V2TransferDispatch.class)
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(V2TransferDispatch.class).execute();
    }

    public static void delete(V2TransferDispatch order) {
        new Delete().from(V2TransferDispatch.class).where("Id = ?", order.getId()).execute();
    }

    /**
     * Each header goes through the single-header write, which catches its own exceptions, so one
     * failure does not stop the rest. A null or empty list writes nothing.
     */
    public static void write(ArrayList<V2TransferDispatch> list) {
        try {
            if (list != null && !list.isEmpty()) {
                for (V2TransferDispatch dispatch : list) {
                    write(dispatch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The header is saved before its details are passed on. Exceptions are printed and not
     * rethrown, so a failed save is silent to the caller.
     */
    public static void write(V2TransferDispatch dispatch) {
        try {
            if (dispatch != null) {
                dispatch.save();

                V2TransferDispatchDetail.write(dispatch.TransferDispatchDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
