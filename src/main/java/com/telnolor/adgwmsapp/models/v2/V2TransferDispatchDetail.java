/*
 * Stores one product line of a transfer dispatch as an ActiveAndroid row, plus four in-memory
 * child lists (transit details, location stocks, lots, serials) that are not columns. The filtered
 * read methods load rows, attach transit details and stocks, build lots and load serials for lot-
 * or serial-controlled items, recompute picked quantities from the transit data and set
 * pickingStatus; the list readers then sort by that status. The Get and is helpers sum or search
 * these child lists, so the lists must be loaded before they are called. write saves the row and
 * passes the child lists to their own classes' write methods.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Warehouse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Table(name = "v2_transfer_dispatch_detail")
public class V2TransferDispatchDetail extends Model implements Serializable
{
    public boolean isExpanded;

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;
    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;
    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;
    @Column(name = "transfer_request_code")
    @Expose
    public String TransferRequestCode;
    @Column(name = "transfer_dispatch_id")
    @Expose
    public int TransferDispatchId;
    @Column(name = "transfer_dispatch_detail_id")
    @Expose
    public int TransferDispatchDetailId;
    /**
     * Declared as a double, unlike the int id columns around it.
     */
    @Column(name = "transfer_request_detail_id")
    @Expose
    public double TransferRequestDetailId;
    @Column(name = "transfer_request_status")
    @Expose
    public String TransferRequestStatus;
    @Column(name = "transfer_request_quantity")
    @Expose
    public double TransferRequestQuantity;
    /**
     * Holds the stored value until a read method overwrites it with the sum over
     * LocationTransitDetails, which happens only when both company and warehouse use locations.
     */
    @Column(name = "picked_quantity")
    @Expose
    public double PickedQuantity;
    @Column(name = "item_reduce")
    @Expose
    public double ItemReduce;
    /**
     * Recomputed from the per-lot transit entries by the read methods when ControlLot is set;
     * otherwise the stored value is kept.
     */
    @Column(name = "picked_lot_quantity")
    @Expose
    public double PickedLotQuantity;
    @Column(name = "unit_id")
    @Expose
    public int UnitId;
    @Column(name = "item_cost")
    @Expose
    public double ItemCost;
    @Column(name = "item_net_cost")
    @Expose
    public double ItemNetCost;
    @Column(name = "product_reference")
    @Expose
    public String ProductReference;
    @Column(name = "item_name")
    @Expose
    public String ItemName;
    @Column(name = "item_unit")
    @Expose
    public String ItemUnit;
    @Column(name = "item_status")
    @Expose
    public String ItemStatus;
    @Column(name = "item_date")
    @Expose
    public String ItemDate;

    @Column(name = "control_serial")
    @Expose
    public boolean ControlSerial;
    @Column(name = "control_lot")
    @Expose
    public boolean ControlLot;
    @Column(name = "service_product")
    @Expose
    public boolean ServiceProduct;
    @Column(name = "confirmed")
    @Expose
    public boolean Confirmed;
    @Column(name = "weighty_product")
    @Expose
    public int WeightyProduct;
    @Column(name = "picked_date_time")
    @Expose
    public String PickedDateTime;
    @Column(name = "received_lot_quantity")
    @Expose
    public double ReceivedLotQuantity;
    @Column(name = "received_quantity")
    @Expose
    public double ReceivedQuantity;
    @Column(name = "transaction_code")
    @Expose
    public String TransactionCode;
    // 0 = nothing picked, 1 = partially picked, 2 = picked quantity equals requested quantity
    public int pickingStatus;

    @Expose
    public ArrayList<V2LocationTransitDetail> LocationTransitDetails;
    @Expose
    public ArrayList<V2LocationStock> LocationStocks;
    @Expose
    public ArrayList<V2TransferDispatchDetailLot> TransferDispatchDetailLots;
    @Expose
    public ArrayList<V2TransferDispatchDetailSerial> TransferDispatchDetailSerials;

    public V2TransferDispatchDetail() {
        super();
    }

    /**
     * Returns every stored row without loading the child lists or computing pickingStatus, so the
     * Get helpers cannot be used on these results before the lists are filled.
     */
    public static List<V2TransferDispatchDetail> readAll() {
        return new Select().from(V2TransferDispatchDetail.class).execute();
    }

    /**
     * Returns the first row the query yields, or null when the table is empty, again with no child
     * lists attached.
     */
    public static V2TransferDispatchDetail read() {
        return (V2TransferDispatchDetail) new Select().from(V2TransferDispatchDetail.class).executeSingle();
    }

    /**
     * The query filters only on the request's company, cost center and request code; company and
     * warehouse are used only to decide whether PickedQuantity is recomputed from locations.
     */
    public static ArrayList<V2TransferDispatchDetail> readAll(Company company, Warehouse warehouse, V2TransferRequest v2TransferRequest) {

        List<V2TransferDispatchDetail> transfersDispatchDetails = new Select().from(V2TransferDispatchDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND transfer_request_code = ?",
                        v2TransferRequest.CompanyCode, v2TransferRequest.CostCenterCode,
                        v2TransferRequest.TransferRequestCode)
                .execute();

        for (V2TransferDispatchDetail v2TransferDispatchDetail: transfersDispatchDetails) {

            // Transit details must be loaded first, because setLots and the picked-quantity sums
            // below all iterate over them.
            v2TransferDispatchDetail.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readForDispatch(v2TransferDispatchDetail);
            v2TransferDispatchDetail.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company, v2TransferDispatchDetail);

            if (v2TransferDispatchDetail.ControlLot) {
                v2TransferDispatchDetail.setLots();
            }

            if (v2TransferDispatchDetail.ControlSerial) {
                v2TransferDispatchDetail.TransferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll(v2TransferDispatchDetail);
            }

            // Only with locations enabled on both company and warehouse does the transit-detail
            // sum replace the stored PickedQuantity; otherwise the column value drives the status
            // below.
            if (company.UseLocations && warehouse.UseLocations) {
                v2TransferDispatchDetail.PickedQuantity = v2TransferDispatchDetail.GetPickedQuantity();
            }

            if (v2TransferDispatchDetail.ControlLot) {
                v2TransferDispatchDetail.PickedLotQuantity = v2TransferDispatchDetail.GetPickedLotQuantity();
            }

            // For example, requested 10 and picked 10 gives 2, picked 4 gives 1, and picked 0
            // gives 0. A line with 0 requested and 0 picked gets 2, because the equality test
            // comes first.
            if (v2TransferDispatchDetail.PickedQuantity == v2TransferDispatchDetail.TransferRequestQuantity) {
                v2TransferDispatchDetail.pickingStatus = 2;
            } else if (v2TransferDispatchDetail.PickedQuantity > 0) {
                v2TransferDispatchDetail.pickingStatus = 1;
            } else {
                v2TransferDispatchDetail.pickingStatus = 0;
            }

        }

        // Sorts ascending by pickingStatus, so unpicked lines come first, then partial ones, then
        // complete ones; Collections.sort is stable, so lines with equal status keep the query
        // order.
        Collections.sort(transfersDispatchDetails, Comparator);

        return (ArrayList<V2TransferDispatchDetail>) transfersDispatchDetails;
    }

    /**
     * Same loading steps as the request-based readAll, but rows are selected by the dispatch's
     * company, cost center and TransferDispatchId.
     */
    public static ArrayList<V2TransferDispatchDetail> readAll(Company company, Warehouse warehouse, V2TransferDispatch v2TransferDispatch) {

        List<V2TransferDispatchDetail> v2TransferDispatchDetails = new Select().from(V2TransferDispatchDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND transfer_dispatch_id = ?",
                        v2TransferDispatch.CompanyCode, v2TransferDispatch.CostCenterCode,
                        v2TransferDispatch.TransferDispatchId)
                .execute();

        for (V2TransferDispatchDetail v2TransferDispatchDetail: v2TransferDispatchDetails) {

            v2TransferDispatchDetail.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readForDispatch(v2TransferDispatchDetail);
            v2TransferDispatchDetail.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company, v2TransferDispatchDetail);

            if (v2TransferDispatchDetail.ControlLot) {
                v2TransferDispatchDetail.setLots();
            }

            if (v2TransferDispatchDetail.ControlSerial) {
                v2TransferDispatchDetail.TransferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll(v2TransferDispatchDetail);
            }

            if (company.UseLocations && warehouse.UseLocations) {
                v2TransferDispatchDetail.PickedQuantity = v2TransferDispatchDetail.GetPickedQuantity();
            }

            if (v2TransferDispatchDetail.ControlLot) {
                v2TransferDispatchDetail.PickedLotQuantity = v2TransferDispatchDetail.GetPickedLotQuantity();
            }

            if (v2TransferDispatchDetail.PickedQuantity == v2TransferDispatchDetail.TransferRequestQuantity) {
                v2TransferDispatchDetail.pickingStatus = 2;
            } else if (v2TransferDispatchDetail.PickedQuantity > 0) {
                v2TransferDispatchDetail.pickingStatus = 1;
            } else {
                v2TransferDispatchDetail.pickingStatus = 0;
            }

        }

        Collections.sort(v2TransferDispatchDetails, Comparator);

        return (ArrayList<V2TransferDispatchDetail>) v2TransferDispatchDetails;
    }

    /**
     * Looks up the stored row that matches the given detail on company, cost center, warehouse,
     * request code and product reference, then enriches it the same way readAll does. Returns null
     * when no row matches, and the given object itself is left unchanged.
     */
    public static V2TransferDispatchDetail read(Company company, Warehouse warehouse, V2TransferDispatchDetail v2TransferDispatchDetail) {
        V2TransferDispatchDetail v2TransferDispatchDetailSaved = (V2TransferDispatchDetail) new Select().from(V2TransferDispatchDetail.class)
                .where("company_code = ? AND cost_center_code = ? AND warehouse_code = ? AND transfer_request_code = ? AND product_reference = ?",
                        v2TransferDispatchDetail.CompanyCode, v2TransferDispatchDetail.CostCenterCode,
                        v2TransferDispatchDetail.WarehouseCode, v2TransferDispatchDetail.TransferRequestCode,
                        v2TransferDispatchDetail.ProductReference)
                .executeSingle();

        // The child lists and status are filled only when a row was found, so a null result comes
        // back with nothing loaded.
        if (v2TransferDispatchDetailSaved != null) {

            v2TransferDispatchDetailSaved.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readForDispatch(v2TransferDispatchDetailSaved);
            v2TransferDispatchDetailSaved.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company, v2TransferDispatchDetailSaved);

            if (v2TransferDispatchDetailSaved.ControlLot) {
                v2TransferDispatchDetailSaved.setLots();
            }

            if (v2TransferDispatchDetailSaved.ControlSerial) {
                v2TransferDispatchDetailSaved.TransferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll(v2TransferDispatchDetailSaved);
            }

            if (company.UseLocations && warehouse.UseLocations) {
                v2TransferDispatchDetailSaved.PickedQuantity = v2TransferDispatchDetailSaved.GetPickedQuantity();
            }

            if (v2TransferDispatchDetailSaved.ControlLot) {
                v2TransferDispatchDetailSaved.PickedLotQuantity = v2TransferDispatchDetailSaved.GetPickedLotQuantity();
            }

            if (v2TransferDispatchDetailSaved.PickedQuantity == v2TransferDispatchDetailSaved.TransferRequestQuantity) {
                v2TransferDispatchDetailSaved.pickingStatus = 2;
            } else if (v2TransferDispatchDetailSaved.PickedQuantity > 0) {
                v2TransferDispatchDetailSaved.pickingStatus = 1;
            } else {
                v2TransferDispatchDetailSaved.pickingStatus = 0;
            }

        }

        return v2TransferDispatchDetailSaved;
    }

    /**
     * Removes only this table's rows; the lot, serial, transit and stock tables are not touched
     * here.
     */
    public static void deleteAll() {
        new Delete().from(V2TransferDispatchDetail.class).execute();
    }

    /**
     * Deletes by the ActiveAndroid row Id, so the object must have been saved or loaded for getId
     * to identify its row.
     */
    public static void delete(V2TransferDispatchDetail transfersDispatchDetail) {
        new Delete().from(V2TransferDispatchDetail.class).where("Id = ?", transfersDispatchDetail.getId()).execute();
    }

    /**
     * A null or empty list is a no-op. Each element goes through the single-item write, which
     * catches its own exceptions, so one failing element does not stop the rest.
     */
    public static void write(ArrayList<V2TransferDispatchDetail> transfersDispatchDetails) {
        try {
            if (transfersDispatchDetails != null && !transfersDispatchDetails.isEmpty()) {
                for (V2TransferDispatchDetail transfersDispatchDetail : transfersDispatchDetails) {
                    write(transfersDispatchDetail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves this row first, then passes the transit details, location stocks and serials to their
     * classes' write methods. Any exception is printed and swallowed, so callers get no failure
     * signal, and a failure partway leaves the earlier saves in place.
     */
    public static void write(V2TransferDispatchDetail transfersDispatchDetail) {
        if (transfersDispatchDetail != null) {
            try {
                transfersDispatchDetail.save();

                V2LocationTransitDetail.write(transfersDispatchDetail.LocationTransitDetails);
                V2LocationStock.write(transfersDispatchDetail.LocationStocks);

                V2TransferDispatchDetailSerial.write(transfersDispatchDetail.TransferDispatchDetailSerials);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Orders by pickingStatus alone; since statuses are 0 to 2, the subtraction is always in the
     * range -2 to 2.
     */
    public static Comparator<V2TransferDispatchDetail> Comparator = (s1, s2) -> {

        int detail1 = s1.pickingStatus;
        int detail2 = s2.pickingStatus;

        return detail1-detail2;
    };

    /**
     * Sums PickedQuantity over all transit details regardless of location; the read methods use
     * the result to replace the stored PickedQuantity.
     */
    public double GetPickedQuantity() {

        double pickedQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            pickedQuantity += locationTransitDetail.PickedQuantity;
        }

        return pickedQuantity;
    }

    /**
     * Adds up only the transit details whose LocationId equals the argument, and returns 0 when
     * there are none.
     */
    public double GetPickedQuantity(int locationId) {

        double pickedQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId == locationId) {
                pickedQuantity += locationTransitDetail.PickedQuantity;
            }
        }

        return pickedQuantity;
    }

    /**
     * Available stock per location is Stock minus Reserved, summed over matching entries; for
     * example, Stock 10 with Reserved 3 gives 7.
     */
    public double GetStockQuantity(int locationId) {

        double stockQuantity = 0;

        for (V2LocationStock locationStock: LocationStocks) {
            if (locationStock.LocationId == locationId) {
                stockQuantity += (locationStock.Stock - locationStock.Reserved);
            }
        }

        return stockQuantity;
    }

    /**
     * Sums PickedQuantity of the transit details at every location other than the given one.
     */
    public double GetPickedQuantityInOtherLocations(int locationId) {

        double pickedQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId != locationId) {
                pickedQuantity += locationTransitDetail.PickedQuantity;
            }
        }

        return pickedQuantity;
    }

    /**
     * The location filter is applied to each lot entry's own LocationId, not to its parent transit
     * detail's LocationId, and the lots at every other location are summed.
     */
    public double GetPickedLotQuantityInOtherLocations(int locationId) {

        double pickedQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                if (locationTransitLotDetail.LocationId != locationId) {
                    pickedQuantity += locationTransitLotDetail.PickedQuantity;
                }
            }
        }

        return pickedQuantity;
    }

    /**
     * Zeroes the picked quantity of every lot entry matching the stock's location and lot, in
     * memory only; nothing is saved until write is called.
     */
    public void resetPickedLotQuantity(V2LocationLotStock v2LocationLotStock) {

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId == v2LocationLotStock.LocationId) {
                for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                    if (locationTransitLotDetail.LocationId == v2LocationLotStock.LocationId && locationTransitLotDetail.LotId == v2LocationLotStock.LotId) {
                        locationTransitLotDetail.PickedQuantity = 0;
                    }
                }
            }
        }

    }

    /**
     * Sums every lot entry across all transit details; the read methods store this in
     * PickedLotQuantity for lot-controlled items.
     */
    public double GetPickedLotQuantity() {

        double pickedLotQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                pickedLotQuantity += locationTransitLotDetail.PickedQuantity;
            }
        }

        return pickedLotQuantity;

    }

    /**
     * Both the transit detail and its lot entries must match the location for a quantity to be
     * counted.
     */
    public double GetPickedLotQuantity(int locationId) {

        double pickedLotQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId == locationId) {
                for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                    if (locationTransitLotDetail.LocationId == locationId) {
                        pickedLotQuantity += locationTransitLotDetail.PickedQuantity;
                    }
                }
            }
        }

        return pickedLotQuantity;

    }

    /**
     * Counts serials that are selected and carry a non-empty request code, and returns the count
     * as a double to match the other quantity getters.
     */
    public double GetPickedSerialQuantity() {

        double pickedSerialQuantity = 0;

        for (V2TransferDispatchDetailSerial transferDispatchDetailSerial: TransferDispatchDetailSerials) {
            if (!transferDispatchDetailSerial.TransferRequestCode.isEmpty() && transferDispatchDetailSerial.isSelected) {
                pickedSerialQuantity = pickedSerialQuantity + 1;
            }
        }

        return pickedSerialQuantity;
    }

    /**
     * Same count as above, limited to serials whose LocationId equals the argument.
     */
    public double GetPickedSerialQuantity(int locationId) {

        double pickedSerialQuantity = 0;

        for (V2TransferDispatchDetailSerial transferDispatchDetailSerial: TransferDispatchDetailSerials) {
            if ((transferDispatchDetailSerial.LocationId == locationId) && !transferDispatchDetailSerial.TransferRequestCode.isEmpty() && transferDispatchDetailSerial.isSelected) {
                pickedSerialQuantity = pickedSerialQuantity + 1;
            }
        }

        return pickedSerialQuantity;
    }

    /**
     * Returns the first lot stock at the location whose LotName equals lotName, or null when none
     * matches.
     */
    public V2LocationLotStock GetLocationLotStock(int locationId, String lotName) {

        for (V2LocationStock locationStock: LocationStocks) {
            if (locationStock.LocationId == locationId) {
                for (V2LocationLotStock locationLotStock: locationStock.LocationLotStocks) {
                    if (locationLotStock.LocationId == locationId && locationLotStock.LotName.equals(lotName)) {
                        return locationLotStock;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list holding every lot stock at the location, or an empty list when there are
     * none; the entries are the same objects held in LocationStocks.
     */
    public ArrayList<V2LocationLotStock> GetLocationLotsInProcess(int locationId) {

        ArrayList<V2LocationLotStock> locationLotStocksInProcess = new ArrayList<>();

        for (V2LocationStock locationStock: LocationStocks) {
            if (locationStock.LocationId == locationId) {
                for (V2LocationLotStock locationLotStock: locationStock.LocationLotStocks) {
                    if (locationLotStock.LocationId == locationId) {
                        locationLotStocksInProcess.add(locationLotStock);
                    }
                }
            }
        }

        return locationLotStocksInProcess;
    }

    /**
     * Sums the picked quantity for one lot at one location; for example, entries of 2 and 3 for
     * the same lot and location give 5.
     */
    public double GetPickedLotQuantity(int locationId, int lotId) {

        double pickedQuantity = 0;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId == locationId) {
                for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                    if (locationTransitLotDetail.LocationId == locationId && locationTransitLotDetail.LotId == lotId) {
                        pickedQuantity += locationTransitLotDetail.PickedQuantity;
                    }
                }
            }
        }
        return pickedQuantity;
    }

    /**
     * Keeps scanning after a match and returns true if any matching lot entry has AssignedLotId
     * greater than 0.
     */
    public boolean isLotAssigned(int locationId, int lotId) {

        boolean assigned = false;

        for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
            if (locationTransitDetail.LocationId == locationId) {
                for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {
                    if (locationTransitLotDetail.LocationId == locationId && locationTransitLotDetail.LotId == lotId) {
                        if (locationTransitLotDetail.AssignedLotId > 0) {
                            assigned = true;
                        }
                    }
                }
            }
        }

        return assigned;
    }

    /**
     * Rebuilds TransferDispatchDetailLots from scratch on each call, merging the picked lot
     * entries of all locations into one lot line per LotId and expiration date. It does nothing
     * unless ControlLot is set, and it needs LocationTransitDetails to be loaded.
     */
    public void setLots() {

        if (ControlLot) {

            TransferDispatchDetailLots = new ArrayList<>();

            for (V2LocationTransitDetail locationTransitDetail: LocationTransitDetails) {
                for (V2LocationTransitLotDetail locationTransitLotDetail: locationTransitDetail.LocationTransitLotDetails) {

                    // Entries with nothing picked are skipped, so a lot appears in the result only
                    // if some location picked a positive quantity of it.
                    if (locationTransitLotDetail.PickedQuantity > 0) {

                        boolean added = false;

                        for (V2TransferDispatchDetailLot transferDispatchDetailLot : TransferDispatchDetailLots) {

                            // For example, LotId 7 with the same expiration date picked as 3 at
                            // one location and 2 at another merges into one line with ItemQuantity
                            // 5; the same LotId with a different date gets its own line.
                            if (transferDispatchDetailLot.LotId == locationTransitLotDetail.LotId &&
                                    transferDispatchDetailLot.ExpirationDate.equals(locationTransitLotDetail.LotExpirationDate)) {

                                transferDispatchDetailLot.ItemQuantity += locationTransitLotDetail.PickedQuantity;
                                added = true;
                            }
                        }

                        // New lot lines are added only when no existing line matched, so each
                        // LotId and date pair has at most one line; its Status is copied from this
                        // detail's ItemStatus.
                        if (!added) {

                            V2TransferDispatchDetailLot transferDispatchDetailLot = new V2TransferDispatchDetailLot();
                            transferDispatchDetailLot.ProductReference = locationTransitLotDetail.Reference;
                            transferDispatchDetailLot.LotCode = locationTransitLotDetail.LotName;
                            transferDispatchDetailLot.ExpirationDate = locationTransitLotDetail.LotExpirationDate;
                            transferDispatchDetailLot.ItemQuantity = locationTransitLotDetail.PickedQuantity;
                            transferDispatchDetailLot.LotId = locationTransitLotDetail.LotId;
                            transferDispatchDetailLot.Status = ItemStatus;
                            transferDispatchDetailLot.WarehouseCode = locationTransitLotDetail.WarehouseCode;

                            TransferDispatchDetailLots.add(transferDispatchDetailLot);
                        }
                    }
                }
            }
        }
    }

}
