package com.telnolor.adgwmsapp.adapters.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.telnolor.adgwmsapp.models.InventorySerial;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Multi-select list of serials for the inventory serials dialog. Each row is a check box bound
 * to the serial's isSelected flag, so the selection lives in the InventorySerial objects and
 * survives filtering. The search text narrows the rows by serial number.
 */
public class SearchSerialAdapter extends BaseAdapter implements Filterable {

    public interface Listener {
        void onItemsSelected(ArrayList<InventorySerial> items);
    }

    /** Called by the screen when the dialog closes, with the list whose flags were edited. */
    public Listener listener;

    private final ArrayList<InventorySerial> serials;
    private ArrayList<InventorySerial> shown;
    private String query = "";

    public SearchSerialAdapter(Context context, ArrayList<InventorySerial> serials, Listener listener) {
        this.listener = listener;
        this.serials = serials != null ? serials : new ArrayList<>();
        this.shown = new ArrayList<>(this.serials);
    }

    /**
     * Adds a serial typed in the dialog. It goes into the list given to the constructor, so the
     * list the screen later hands to the listener contains it too.
     */
    public void addItem(InventorySerial serial) {
        serials.add(serial);
        shown = select(serials, query);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public InventorySerial getItem(int position) {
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
        InventorySerial serial = getItem(position);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(serial.SerialNumber);
        checkBox.setChecked(serial.isSelected);
        checkBox.setOnCheckedChangeListener((button, checked) -> serial.isSelected = checked);
        return row;
    }

    private static ArrayList<InventorySerial> select(ArrayList<InventorySerial> all, String query) {
        ArrayList<InventorySerial> result = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (InventorySerial serial : new ArrayList<>(all)) {
            if (q.isEmpty() || (serial.SerialNumber != null && serial.SerialNumber.toLowerCase(Locale.ROOT).contains(q))) {
                result.add(serial);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<InventorySerial> result = select(serials, constraint != null ? constraint.toString() : "");
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = constraint != null ? constraint.toString() : "";
                shown = (ArrayList<InventorySerial>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
