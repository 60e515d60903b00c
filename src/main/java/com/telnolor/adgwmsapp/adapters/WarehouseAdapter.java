package com.telnolor.adgwmsapp.adapters;

import android.content.Context;

import com.telnolor.adgwmsapp.models.Warehouse;

import java.util.List;

/**
 * Spinner adapter that shows each Warehouse by its Name.
 */
public class WarehouseAdapter extends LabelSpinnerAdapter<Warehouse> {

    public WarehouseAdapter(Context context, List<Warehouse> warehouses) {
        super(context, warehouses);
    }

    @Override
    protected String label(Warehouse item) {
        return item.Name;
    }
}
