/*
 * Maps a transfer request header (origin and destination warehouse, amounts, status and collection
 * flags) to an ActiveAndroid table. Static helpers read all rows or the first one, save lists or
 * single requests, and clear the table. Saves print and swallow their errors, so the bulk write
 * continues past a failed request. @Expose lists every column for a Gson instance that skips
 * unexposed fields.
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

@Table(name = "v2_transfer_request")
public class V2TransferRequest extends Model implements Serializable {

    @Expose
    @Column(name = "transfer_request_id")
    public int TransferRequestId;

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "cost_center_code")
    public String CostCenterCode;

    @Expose
    @Column(name = "transfer_request_code")
    public String TransferRequestCode;

    @Expose
    @Column(name = "transfer_request_date")
    public String TransferRequestDate;

    @Expose
    @Column(name = "event_id")
    public int EventId;

    @Expose
    @Column(name = "order_code")
    public String OrderCode;

    @Expose
    @Column(name = "transaction_code")
    public String TransactionCode;

    @Expose
    @Column(name = "destination_warehouse")
    public String DestinationWarehouse;

    @Expose
    @Column(name = "origin_warehouse")
    public String OriginWarehouse;

    @Expose
    @Column(name = "observations")
    public String Observations;

    @Expose
    @Column(name = "wholesale")
    public String Wholesale;

    @Expose
    @Column(name = "proforma")
    public String Proforma;

    @Expose
    @Column(name = "status")
    public String Status;

    @Expose
    @Column(name = "amount")
    public double Amount;

    @Expose
    @Column(name = "gross_amount")
    public double GrossAmount;

    @Expose
    @Column(name = "user_name")
    public String UserName;

    @Expose
    @Column(name = "confirmed")
    public boolean Confirmed;

    /**
     * Stored as the collecting column; it is kept alongside Collected and Confirmed as an
     * independent boolean.
     */
    @Expose
    @Column(name = "collecting")
    public boolean Collecting;

    @Expose
    @Column(name = "collected")
    public boolean Collected;

    /**
     * Returns every stored request, unfiltered.
     */
    public static List<V2TransferRequest> readAll() {
        return new Select().from(V2TransferRequest.class).execute();
    }

    /**
     * Returns the first row the query yields, or null on an empty table; with no ORDER BY, which
     * request comes first is not fixed.
     */
    public static V2TransferRequest read() {
        return new Select().from(V2TransferRequest.class).executeSingle();
    }

    /**
     * Null or empty lists are ignored, and each element goes through the single write, which
     * catches its own failure.
     */
    public static void write(ArrayList<V2TransferRequest> transferRequests) {
        try {
            if (transferRequests != null && !transferRequests.isEmpty()) {
                for (V2TransferRequest transferRequest : transferRequests) {
                    write(transferRequest);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null request is skipped. A save error is printed and not rethrown.
     */
    public static void write(V2TransferRequest transferRequest) {
        if (transferRequest != null) {
            try {
                transferRequest.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the whole table. Callers that replace the data call this before writing again.
     */
    public static void deleteAll() {
        new Delete().from(V2TransferRequest.class).execute();
    }
}
