package com.telnolor.adgwmsapp.adapters.location;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telnolor.adgwmsapp.models.Location;

import java.util.List;

/**
 * Spinner adapter that shows each Location by its Name; getItem returns the Location itself.
 */
public class LocationSpinnerAdapter extends ArrayAdapter<Location> {

    public LocationSpinnerAdapter(Context context, List<Location> locations) {
        super(context, android.R.layout.simple_spinner_item, locations);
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
        Location item = getItem(position);
        ((TextView) view).setText(item != null ? item.Name : "");
        return view;
    }
}
