package com.telnolor.adgwmsapp.adapters;

import android.content.Context;

import com.telnolor.adgwmsapp.models.CostCenter;

import java.util.List;

/**
 * Spinner adapter that shows each CostCenter by its Name.
 */
public class CostCenterAdapter extends LabelSpinnerAdapter<CostCenter> {

    public CostCenterAdapter(Context context, List<CostCenter> costCenters) {
        super(context, costCenters);
    }

    @Override
    protected String label(CostCenter item) {
        return item.Name;
    }
}
