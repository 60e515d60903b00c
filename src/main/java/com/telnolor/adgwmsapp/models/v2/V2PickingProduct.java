/*
 * Stores a picking product as a row in the "v2_picking_product" table and holds its picking
 * details and per-location stock in memory beside it. The static read methods select rows, then
 * attach each product's details and location stocks through the V2PickingProductDetail and
 * V2LocationStock readers. The write methods save the row before handing both child lists to those
 * classes. Once both lists are loaded, the instance methods walk the same tree (product detail,
 * then transit detail, then lot detail, and stock with its lot stocks) to sum picked, ordered and
 * available quantities or to find lots.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.Company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Table(name = "v2_picking_product")
public class V2PickingProduct extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "warehouse_code")
    @Expose
    public String WarehouseCode;

    @Column(name="reference")
    @Expose
    public String Reference;

    @Column(name = "product_code")
    @Expose
    public String ProductCode;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "brand")
    @Expose
    public String Brand;

    @Column(name = "quantity")
    @Expose
    public double Quantity;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "unit")
    @Expose
    public String Unit;

    @Column(name = "control_lot")
    @Expose
    public boolean ControlLot;

    @Column(name = "control_serial")
    @Expose
    public boolean ControlSerial;

    @Column(name = "service_product")
    @Expose
    public boolean ServiceProduct;

    @Expose
    public int Status;

    /**
     * Derived by readAll(Company, V2PickingOrder) from the loaded transit details, not read from
     * the table.
     */
    @Expose
    public double PickedQuantity;

    @Expose
    public ArrayList<V2PickingProductDetail> PickingProductDetails;

    @Expose
    public ArrayList<V2LocationStock> LocationStocks;

    public boolean isExpanded;

    /**
     * Loads every row with no filter, then fills each product's two child lists. The company is
     * used only for the stock lookup.
     */
    public static ArrayList<V2PickingProduct> readAll(Company company){
        List<V2PickingProduct> products = new Select().from(V2PickingProduct.class).execute();
        for(V2PickingProduct product : products){
            product.PickingProductDetails = (ArrayList<V2PickingProductDetail>) V2PickingProductDetail.readAll(product);
            product.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company,product);
        }
        return (ArrayList<V2PickingProduct>) products;
    }
    /**
     * Returns the first row of the table, or null when it is empty. Unlike the other readers, it
     * leaves PickingProductDetails and LocationStocks unset.
     */
    public static V2PickingProduct read(){
        return new Select().from(V2PickingProduct.class)
                .executeSingle();
    }
    /**
     * Paged form of readAll(Company). For example, limit 20 with offset 40 yields rows 41 to 60 in
     * the select's order, each with its child lists loaded.
     */
    public static ArrayList<V2PickingProduct> readAll(Company company, int limit, int offset){
        List<V2PickingProduct> products = new Select().from(V2PickingProduct.class).limit(limit).offset(offset).execute();
        for(V2PickingProduct product : products){
            product.PickingProductDetails = (ArrayList<V2PickingProductDetail>) V2PickingProductDetail.readAll(product);
            product.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company,product);
        }
        return (ArrayList<V2PickingProduct>) products;
    }

    /**
     * Keeps only the products whose details match the given order, and fills PickedQuantity and
     * Status on each one before sorting.
     */
    public static ArrayList<V2PickingProduct> readAll(Company company, V2PickingOrder order){
        ArrayList<V2PickingProduct> pickingProductsSelected = new ArrayList<V2PickingProduct>();
        List<V2PickingProduct> products = new Select().from(V2PickingProduct.class).execute();
        for(V2PickingProduct product : products){
            product.PickingProductDetails = (ArrayList<V2PickingProductDetail>) V2PickingProductDetail.readAll(product, order);
            product.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company,product);
            product.PickedQuantity = product.GetPickedQuantity();
            // Status is 0 when nothing is picked, 2 when the picked total equals Quantity exactly,
            // and 1 otherwise. With Quantity 5: picked 0 gives 0, picked 3 gives 1, picked 5 gives
            // 2, and picked 6 gives 1 because it is not equal.
            product.Status = (product.PickedQuantity > 0) ? ((product.PickedQuantity == product.Quantity) ? 2 : 1) : 0;
            // The details were read for this order only, so an empty list means the product has no
            // line in it and is dropped.
            if(!product.PickingProductDetails.isEmpty()){
                pickingProductsSelected.add(product);
            }
        }
        // The sort compares Status as strings. For the single digits 0, 1 and 2 this matches
        // numeric order, so unpicked products come first and fully picked ones last.
        Collections.sort(pickingProductsSelected, (o1, o2) -> String.valueOf(o1.Status).compareTo(String.valueOf(o2.Status)));
        return pickingProductsSelected;
    }
    /**
     * Like readAll(Company, V2PickingOrder) but for several orders at once. It leaves
     * PickedQuantity and Status at their defaults and does not sort.
     */
    public static ArrayList<V2PickingProduct> readAllSelected(Company company, ArrayList<V2PickingOrder> orders){
        ArrayList<V2PickingProduct> pickingProductsSelected = new ArrayList<V2PickingProduct>();
        List<V2PickingProduct> products = new Select().from(V2PickingProduct.class).execute();
        for(V2PickingProduct product : products){
            product.PickingProductDetails = (ArrayList<V2PickingProductDetail>) V2PickingProductDetail.readAll(product, orders);
            product.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company,product);
            if(!product.PickingProductDetails.isEmpty()){
                pickingProductsSelected.add(product);
            }
        }
        return pickingProductsSelected;
    }
    /**
     * Finds the stored copy by company, cost center, warehouse and reference. The argument's Id
     * and ProductCode play no part in the match. The child lists are loaded only when a row is
     * found, and null is returned otherwise.
     */
    public static V2PickingProduct read(Company company, V2PickingProduct product){
        V2PickingProduct productSaved = new Select().from(V2PickingProduct.class)
                .where("company_code = ? AND cost_center_code = ? AND warehouse_code = ? AND reference = ?", product.CompanyCode,product.CostCenterCode, product.WarehouseCode, product.Reference)
                .executeSingle();
        if(productSaved != null){
            productSaved.PickingProductDetails = (ArrayList<V2PickingProductDetail>) V2PickingProductDetail.readAll(productSaved);
            productSaved.LocationStocks = (ArrayList<V2LocationStock>) V2LocationStock.readAll(company,productSaved);
        }
        return productSaved;
    }
    /**
     * Removes every row of this table. Only this table is touched.
     */
    public static void deleteAll(){
        new Delete().from(V2PickingProduct.class)
                .execute();
    }

    /**
     * Deletes by the row Id alone, so the product must have been saved or read first for getId()
     * to match.
     */
    public static void delete(V2PickingProduct product){
        new Delete().from(V2PickingProduct.class)
                .where("Id = ?", product.getId())
                .execute();
    }
    /**
     * A null or empty list is a no-op. write(V2PickingProduct) catches its own exceptions, so one
     * failing product does not stop the loop.
     */
    public static void write(ArrayList<V2PickingProduct> pickingProducts) {
        try{
            if(pickingProducts != null && !pickingProducts.isEmpty()){
                for(V2PickingProduct pickingProduct : pickingProducts){
                    write(pickingProduct);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The row is saved first. If save() throws, neither child list is written and the exception is
     * only printed.
     */
    public static void write(V2PickingProduct product) {
        if(product != null){
            try{
                product.save();
                V2PickingProductDetail.write(product.PickingProductDetails);
                V2LocationStock.write(product.LocationStocks);
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Sums PickedQuantity over every transit detail of every product detail, whatever the order or
     * location. For example, transit picks of 2 and 3 give 5. PickingProductDetails and each
     * LocationTransitDetails list must already be loaded.
     */
    public double GetPickedQuantity(){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                pickedQuantity += transitDetail.PickedQuantity;
            }
        }
        return pickedQuantity;
    }

    /**
     * Counts only transit details whose DocumentId equals the order's OrderId, and only inside
     * product details whose OrderId matches too.
     */
    public double GetPickedQuantity(V2PickingOrder order){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            if(pickingProductDetail.OrderId == order.OrderId){
                for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                    if(transitDetail.DocumentId == order.OrderId){
                        pickedQuantity += transitDetail.PickedQuantity;
                    }
                }
            }
        }
        return pickedQuantity;
    }

    /**
     * Lists "Reference (LocationCode)" for each transit detail with a positive pick that exceeds
     * the available stock at its location. For example, picked 4 against Stock 5 and Reserved 2 (3
     * available) is listed. Each transit detail is compared on its own, not added to others at the
     * same location.
     */
    public ArrayList<String> GetStockDifferences(){
        boolean isDifference;
        ArrayList<String> stockDifferenceList = new ArrayList<String>();
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.PickedQuantity > 0){
                    double stockQuantity = GetStockQuantity(transitDetail.LocationId);
                    isDifference = (transitDetail.PickedQuantity > stockQuantity);
                    if(isDifference){
                        stockDifferenceList.add(transitDetail.Reference + " (" + transitDetail.LocationCode + ")");
                    }
                }
            }
        }
        return stockDifferenceList;
    }
    /**
     * Same check as GetStockDifferences(), limited to product details and transit details that
     * belong to the given order.
     */
    public ArrayList<String> GetStockDifferences(V2PickingOrder order){
        boolean isDifference;
        ArrayList<String> stockDifferenceList = new ArrayList<String>();
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            if(pickingProductDetail.OrderId == order.OrderId){
                for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                    if(transitDetail.DocumentId == order.OrderId && transitDetail.PickedQuantity > 0){
                        double stockQuantity = GetStockQuantity(transitDetail.LocationId);
                        isDifference = (transitDetail.PickedQuantity > stockQuantity);
                        if(isDifference){
                            stockDifferenceList.add(transitDetail.Reference + " (" + transitDetail.LocationCode + ")");
                        }
                    }
                }
            }
        }
        return stockDifferenceList;
    }
    /**
     * Works at lot level. It reports "Reference (LocationCode)" of each lot detail of the order
     * whose picked quantity is above that lot's available stock at the transit detail's location.
     */
    public ArrayList<String> GetStockLotDifferences(V2PickingOrder order){
        boolean isDifference;
        ArrayList<String> stockDifferenceList = new ArrayList<String>();
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            if(pickingProductDetail.OrderId == order.OrderId){
                for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                    if(transitDetail.DocumentId == order.OrderId && transitDetail.PickedQuantity > 0){
                        for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                            if(transitDetail.DocumentId == order.OrderId && lotDetail.PickedQuantity > 0){
                                double stockLotQuantity = GetStockLotQuantity(transitDetail.LocationId, lotDetail.LotId);
                                // Each lot's picked quantity is compared with the available stock
                                // of that same lot at the location.
                                isDifference = (lotDetail.PickedQuantity > stockLotQuantity);
                                if(isDifference){
                                    stockDifferenceList.add(lotDetail.Reference + " (" + lotDetail.LocationCode + ")");
                                }
                            }
                        }
                    }
                }
            }
        }
        return stockDifferenceList;
    }

    /**
     * Despite the local variable's name, the total is of OrderQuantity, the quantity requested on
     * each transit detail.
     */
    public double GetOrdersQuantity(){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                pickedQuantity += transitDetail.OrderQuantity;
            }
        }
        return pickedQuantity;
    }
    /**
     * Picked total at one location across all orders. Added to GetPickedQuantityInOtherLocations
     * with the same id, it always equals GetPickedQuantity(), because the two filters split every
     * transit detail.
     */
    public double GetPickedQuantity(int locationId){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    pickedQuantity += transitDetail.PickedQuantity;
                }
            }
        }
        return pickedQuantity;
    }
    public double GetPickedQuantityInOtherLocations(int locationID){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId != locationID){
                    pickedQuantity += transitDetail.PickedQuantity;
                }
            }
        }
        return pickedQuantity;
    }
    /**
     * Available stock is Stock minus Reserved, summed over all locations without clamping. Stock 3
     * with Reserved 5 adds -2.
     */
    public double GetStockQuantity(){
        double stockQuantity = 0d;
        for(V2LocationStock locationStock : this.LocationStocks){
            stockQuantity += (locationStock.Stock - locationStock.Reserved);
        }
        return stockQuantity;
    }
    /**
     * Available stock at one location. If several stock entries share the id, they are all added.
     */
    public double GetStockQuantity(int locationId){
        double stockQuantity = 0d;
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId == locationId){
                stockQuantity += (locationStock.Stock - locationStock.Reserved);
            }
        }
        return stockQuantity;
    }
    /**
     * Available stock of one lot at a location. Lots are matched on their own LocationId as well
     * as the parent stock's location.
     */
    public double GetStockLotQuantity(int locationId, int lotId){
        double stockQuantity = 0d;
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId == locationId){
                for(V2LocationLotStock locationLotStock : locationStock.LocationLotStocks){
                    if(locationLotStock.LocationId == locationId && locationLotStock.LotId == lotId){
                        // For example, a lot with Stock 10 and Reserved 4 adds 6 to the total.
                        stockQuantity += (locationLotStock.Stock - locationLotStock.Reserved);
                    }
                }
            }
        }
        return stockQuantity;
    }
    /**
     * Complement of GetStockQuantity(int). For any id the two results add up to
     * GetStockQuantity().
     */
    public double GetStockQuantityInOtherLocations(int locationId){
        double stockQuantity = 0d;
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId != locationId){
                stockQuantity += (locationStock.Stock - locationStock.Reserved);
            }
        }
        return stockQuantity;
    }
    /**
     * Collects the lot details at the location that already have a positive pick. The list holds
     * the same objects as the product tree, so changes to them show in the product.
     */
    public ArrayList<V2LocationTransitLotDetail> GetLotsInProcess(int locationId){
        ArrayList<V2LocationTransitLotDetail> transitLotDetails = new ArrayList<V2LocationTransitLotDetail>();
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                        if(lotDetail.LocationId == locationId && lotDetail.PickedQuantity > 0){
                            transitLotDetails.add(lotDetail);
                        }
                    }
                }
            }
        }
        return transitLotDetails;
    }

    /**
     * Returns every lot stock under stock entries of the location. There is no filter on pick,
     * reservation or the lot's own LocationId.
     */
    public ArrayList<V2LocationLotStock> GetLocationLotsInProcess(int locationId){
        ArrayList<V2LocationLotStock> locationLotStockList = new ArrayList<V2LocationLotStock>();
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId == locationId){
                for(V2LocationLotStock locationLotStock : locationStock.LocationLotStocks){
                    locationLotStockList.add(locationLotStock);
                }
            }
        }
        return locationLotStockList;
    }
    /**
     * Returns the first lot detail at the location whose LotName equals lotName, or null if there
     * is none. A lot detail with a null LotName at that location throws before a match.
     */
    public V2LocationTransitLotDetail GetLot(int locationId, String lotName){
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    for(V2LocationTransitLotDetail valueTransitLotDetail : transitDetail.LocationTransitLotDetails){
                        if(valueTransitLotDetail.LocationId == locationId && valueTransitLotDetail.LotName.equals(lotName)){
                            return valueTransitLotDetail;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Stock-side twin of GetLot. It returns the first lot stock at the location with the given
     * LotName, or null.
     */
    public V2LocationLotStock GetLocationLotStock(int locationId, String lotName){
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId == locationId){
                for(V2LocationLotStock locationLotStock : locationStock.LocationLotStocks){
                    if(locationLotStock.LocationId == locationId && locationLotStock.LotName.equals(lotName)){
                        return locationLotStock;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Sums picked quantity over all lot details in the tree, regardless of order or location.
     */
    public double GetPickedLotQuantity(){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                    pickedQuantity += lotDetail.PickedQuantity;
                }
            }
        }
        return pickedQuantity;
    }
    /**
     * A lot detail counts only when its product detail, its transit detail and the lot itself all
     * carry the order's id.
     */
    public double GetPickedLotQuantity(V2PickingOrder order){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            if(pickingProductDetail.OrderId == order.OrderId){
                for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                    if(transitDetail.DocumentId == order.OrderId){
                        for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                            if(lotDetail.DocumentId == order.OrderId){
                                pickedQuantity += lotDetail.PickedQuantity;
                            }
                        }
                    }
                }
            }
        }
        return pickedQuantity;
    }
    /**
     * Both the transit detail and the lot detail must be at the location. A lot whose LocationId
     * differs from its parent transit detail is left out.
     */
    public double GetPickedLotQuantity(int locationId){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                        if(lotDetail.LocationId == locationId){
                            pickedQuantity += lotDetail.PickedQuantity;
                        }
                    }
                }
            }
        }
        return pickedQuantity;
    }

    /**
     * Narrows GetPickedLotQuantity(int) to one lot id, with the same double location check.
     */
    public double GetPickedLotQuantity(int locationId, int lotId){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                        if(lotDetail.LocationId == locationId && lotDetail.LotId == lotId){
                            pickedQuantity += lotDetail.PickedQuantity;
                        }
                    }
                }
            }
        }
        return pickedQuantity;
    }

    /**
     * True when any matching lot detail at the location has AssignedLotId above zero. The scan
     * does not stop at the first hit but gives the same answer.
     */
    public boolean isLotAssigned(int locationId, int lotId){
        boolean isLotAssigned = false;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationId){
                    for(V2LocationTransitLotDetail transitLotDetail : transitDetail.LocationTransitLotDetails){
                        if(transitLotDetail.LocationId == locationId && transitLotDetail.LotId == lotId){
                            if(transitLotDetail.AssignedLotId > 0){
                                isLotAssigned = true;
                            }
                        }
                    }
                }
            }
        }
        return isLotAssigned;
    }
    /**
     * Filters only on the lot detail's own LocationId, not the transit detail's. Its result added
     * to GetPickedLotQuantity(locationId) need not equal GetPickedLotQuantity() when the two ids
     * differ.
     */
    public double GetPickedLotQuantityInOtherLocations(int locationId){
        double pickedQuantity = 0d;
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                    if(lotDetail.LocationId != locationId){
                        pickedQuantity += lotDetail.PickedQuantity;
                    }
                }
            }
        }
        return pickedQuantity;
    }

    /**
     * Available stock of every lot at one location, summed.
     */
    public double GetLotStockQuantity(int locationId){
        double stockQuantity = 0d;
        for(V2LocationStock locationStock : this.LocationStocks){
            if(locationStock.LocationId == locationId){
                for(V2LocationLotStock locationLotStock : locationStock.LocationLotStocks){
                    if(locationLotStock.LocationId == locationId){
                        // The lot's own LocationId is checked again, so a lot stock filed under
                        // this location but carrying another id is skipped.
                        stockQuantity += (locationLotStock.Stock - locationLotStock.Reserved);
                    }
                }
            }
        }
        return stockQuantity;
    }

    /**
     * Zeroes the picked quantity of every lot detail matching the lot stock's location and lot,
     * across all orders. The change is in memory only, since nothing here calls write or save.
     */
    public void resetPickedLotQuantity(V2LocationLotStock locationLotStock){
        for(V2PickingProductDetail pickingProductDetail : this.PickingProductDetails){
            for(V2LocationTransitDetail transitDetail : pickingProductDetail.LocationTransitDetails){
                if(transitDetail.LocationId == locationLotStock.LocationId){
                    for(V2LocationTransitLotDetail lotDetail : transitDetail.LocationTransitLotDetails){
                        if(lotDetail.LocationId == locationLotStock.LocationId && lotDetail.LotId == locationLotStock.LotId){
                            lotDetail.PickedQuantity = 0d;
                        }
                    }
                }
            }
        }
    }
}
