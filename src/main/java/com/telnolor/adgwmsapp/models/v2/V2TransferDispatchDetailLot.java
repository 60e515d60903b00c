/*
 * Stores one lot line of a transfer dispatch detail as an ActiveAndroid row, with static helpers
 * to read all rows or the first one, delete all rows or one by Id, and save one lot or a list of
 * them. The dispatch detail's setLots builds these objects in memory by merging picked lot
 * entries, and their quantity is held in ItemQuantity.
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

@Table(name = "v2_transfer_dispatch_detail_lot")
public class V2TransferDispatchDetailLot extends Model implements Serializable
{

    @Column(name = "transfer_dispatch_detail_lot_id")
    @Expose
    public int TransferDispatchDetailLotId;
    @Column(name = "transfer_dispatch_id")
    @Expose
    public int TransferDispatchId;
    @Column(name = "transfer_dispatch_detail_id")
    @Expose
    public int TransferDispatchDetailId;
    @Column(name = "product_reference")
    @Expose
    public String ProductReference;
    @Column(name = "lot_code")
    @Expose
    public String LotCode;
    @Column(name = "expiration_date")
    @Expose
    public String ExpirationDate;
    @Column(name = "item_quantity")
    @Expose
    public double ItemQuantity;
    @Column(name = "item_received")
    @Expose
    public double ItemReceived;
    @Column(name = "lot_id")
    @Expose
    public int LotId;
    @Column(name = "status")
    @Expose
    public String Status;
    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    public V2TransferDispatchDetailLot() {
        super();
    }

    public static List<V2TransferDispatchDetailLot> readAll() {
        return new Select().from(V2TransferDispatchDetailLot.class).execute();
    }

    /**
     * Returns the first row the query yields, or null when the table is empty.
     */
    public static V2TransferDispatchDetailLot read() {
        return (V2TransferDispatchDetailLot) new Select().from(V2TransferDispatchDetailLot.class).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(V2TransferDispatchDetailLot.class).execute();
    }

    /**
     * Deletes the row whose ActiveAndroid Id matches the given object's getId, so it must refer to
     * a stored row.
     */
    public static void delete(V2TransferDispatchDetailLot transfersDispatchDetailLot) {
        new Delete().from(V2TransferDispatchDetailLot.class).where("Id = ?", transfersDispatchDetailLot.getId()).execute();
    }

    /**
     * A null or empty list is a no-op; each element is saved through the single-item write, which
     * catches its own errors.
     */
    public static void write(ArrayList<V2TransferDispatchDetailLot> transferDispatchDetailLots) {
        try {
            if (transferDispatchDetailLots != null && !transferDispatchDetailLots.isEmpty()) {
                for (V2TransferDispatchDetailLot transfersDispatchDetail : transferDispatchDetailLots) {
                    write(transfersDispatchDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null argument is ignored, and a failed save is only printed, so callers cannot tell
     * whether the row was stored.
     */
    public static void write(V2TransferDispatchDetailLot transferDispatchDetailLot) {
        if (transferDispatchDetailLot != null) {
            try {
                transferDispatchDetailLot.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
