package com.telnolor.adgwmsapp.adapters.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.telnolor.adgwmsapp.models.Location;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Multi-select list of locations for the location filter dialog. Each row is a check box bound
 * to the location's isSelected flag, so the selection lives in the Location objects themselves
 * and survives filtering. The search text narrows the rows by name.
 */
public class SearchLocationAdapter extends BaseAdapter implements Filterable {

    public interface Listener {
        void onItemsSelected(ArrayList<Location> items);
    }

    /** Called by the screen when the dialog closes, with the list whose flags were edited. */
    public Listener listener;

    private ArrayList<Location> locations;
    private ArrayList<Location> shown;
    private String query = "";

    public SearchLocationAdapter(Context context, ArrayList<Location> locations, Listener listener) {
        this.listener = listener;
        this.locations = locations != null ? locations : new ArrayList<>();
        this.shown = new ArrayList<>(this.locations);
    }

    /** Replaces the list (or redraws it after its flags changed), keeping the current search. */
    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations != null ? locations : new ArrayList<>();
        shown = select(this.locations, query);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Location getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The check box sits inside a plain FrameLayout: a checkable row root would have its
        // state overwritten by the ListView's own choice mode.
        FrameLayout row = (FrameLayout) convertView;
        if (row == null) {
            row = new FrameLayout(parent.getContext());
            row.addView(new CheckBox(parent.getContext()));
        }
        CheckBox checkBox = (CheckBox) row.getChildAt(0);
        Location location = getItem(position);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(location.Name);
        checkBox.setChecked(location.isSelected);
        checkBox.setOnCheckedChangeListener((button, checked) -> location.isSelected = checked);
        return row;
    }

    private static ArrayList<Location> select(ArrayList<Location> all, String query) {
        ArrayList<Location> result = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Location location : new ArrayList<>(all)) {
            if (q.isEmpty() || (location.Name != null && location.Name.toLowerCase(Locale.ROOT).contains(q))) {
                result.add(location);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Location> result = select(locations, constraint != null ? constraint.toString() : "");
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = constraint != null ? constraint.toString() : "";
                shown = (ArrayList<Location>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
