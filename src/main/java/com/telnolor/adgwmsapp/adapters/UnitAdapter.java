package com.telnolor.adgwmsapp.adapters;

import android.content.Context;

import com.telnolor.adgwmsapp.models.Unit;

import java.util.List;

/**
 * Spinner adapter that shows each Unit by its UnitName.
 */
public class UnitAdapter extends LabelSpinnerAdapter<Unit> {

    public UnitAdapter(Context context, List<Unit> units) {
        super(context, units);
    }

    @Override
    protected String label(Unit item) {
        return item.UnitName;
    }
}
