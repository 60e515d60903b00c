package com.telnolor.adgwmsapp.adapters.search;

import android.content.Context;

import com.telnolor.adgwmsapp.models.Location;

import java.util.ArrayList;

/** Multi-select list of locations for the location filter dialog, by name. */
public class SearchLocationAdapter extends SearchAdapter<Location> {

    public SearchLocationAdapter(Context context, ArrayList<Location> locations, Listener<Location> listener) {
        super(locations, listener);
    }

    /** Replaces the list (or redraws it after its flags changed), keeping the current search. */
    public void setLocations(ArrayList<Location> locations) {
        items = locations != null ? locations : new ArrayList<>();
        refresh();
    }

    @Override
    protected String name(Location location) {
        return location.Name;
    }

    @Override
    protected boolean isSelected(Location location) {
        return location.isSelected;
    }

    @Override
    protected void setSelected(Location location, boolean selected) {
        location.isSelected = selected;
    }
}
