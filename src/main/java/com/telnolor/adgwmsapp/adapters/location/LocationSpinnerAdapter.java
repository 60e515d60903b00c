package com.telnolor.adgwmsapp.adapters.location;

import android.content.Context;

import com.telnolor.adgwmsapp.adapters.LabelSpinnerAdapter;
import com.telnolor.adgwmsapp.models.Location;

import java.util.List;

/**
 * Spinner adapter that shows each Location by its Name.
 */
public class LocationSpinnerAdapter extends LabelSpinnerAdapter<Location> {

    public LocationSpinnerAdapter(Context context, List<Location> locations) {
        super(context, locations);
    }

    @Override
    protected String label(Location item) {
        return item.Name;
    }
}
