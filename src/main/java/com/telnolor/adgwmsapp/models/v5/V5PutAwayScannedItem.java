/*
 * A display row for a scanned put-away product, filled from a V5PutAwayProduct.
 */
package com.telnolor.adgwmsapp.models.v5;

import java.io.Serializable;

public class V5PutAwayScannedItem implements Serializable {

    public String Reference;
    public String Name;
    public String Brand;
    public String Unit;
    public double Quantity;
    public double Stock;

    /**
     * Copies only reference, name, brand, unit and stock, and starts Quantity at 1. A null product
     * throws NullPointerException.
     */
    public V5PutAwayScannedItem(V5PutAwayProduct p) {
        super();
        Reference = p.Reference;
        Name = p.Name;
        Brand = p.Brand;
        Unit = p.Unit;
        Stock = p.Stock;
        Quantity = 1;
    }
}
