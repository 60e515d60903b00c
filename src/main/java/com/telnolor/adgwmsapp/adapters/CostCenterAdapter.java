package com.telnolor.adgwmsapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telnolor.adgwmsapp.models.CostCenter;

import java.util.List;

/**
 * Spinner adapter that shows each CostCenter by its Name; getItem returns the CostCenter itself.
 */
public class CostCenterAdapter extends ArrayAdapter<CostCenter> {

    public CostCenterAdapter(Context context, List<CostCenter> costCenters) {
        super(context, android.R.layout.simple_spinner_item, costCenters);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return setLabel(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return setLabel(super.getDropDownView(position, convertView, parent), position);
    }

    private View setLabel(View view, int position) {
        CostCenter item = getItem(position);
        ((TextView) view).setText(item != null ? item.Name : "");
        return view;
    }
}
