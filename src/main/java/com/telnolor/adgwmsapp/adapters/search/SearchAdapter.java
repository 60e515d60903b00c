package com.telnolor.adgwmsapp.adapters.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Multi-select list for the search dialogs. The selection lives in the items themselves (their
 * isSelected flag), so it survives filtering; the search text narrows the rows by each item's
 * name. A row is a check box bound to that flag, unless a subclass draws its own.
 */
public abstract class SearchAdapter<T> extends BaseAdapter implements Filterable {

    public interface Listener<T> {
        void onItemsSelected(ArrayList<T> items);
    }

    /** Called by the screen when the dialog is accepted, with the list whose flags were edited. */
    public Listener<T> listener;

    protected ArrayList<T> items;
    private ArrayList<T> shown;
    private String query = "";

    protected SearchAdapter(ArrayList<T> items, Listener<T> listener) {
        this.listener = listener;
        this.items = items != null ? items : new ArrayList<>();
        this.shown = new ArrayList<>(this.items);
    }

    /** The text a row is searched by and shows. */
    protected abstract String name(T item);

    protected abstract boolean isSelected(T item);

    protected abstract void setSelected(T item, boolean selected);

    /** Shows the items again under the current search, after the list changed. */
    protected void refresh() {
        shown = select(query);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The check box sits inside a plain FrameLayout: a checkable row root would have its state
     * overwritten by the ListView's own choice mode.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row = (FrameLayout) convertView;
        if (row == null) {
            row = new FrameLayout(parent.getContext());
            row.addView(new CheckBox(parent.getContext()));
        }
        CheckBox checkBox = (CheckBox) row.getChildAt(0);
        T item = getItem(position);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(name(item));
        checkBox.setChecked(isSelected(item));
        checkBox.setOnCheckedChangeListener((button, checked) -> setSelected(item, checked));
        return row;
    }

    private ArrayList<T> select(String query) {
        ArrayList<T> result = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (T item : new ArrayList<>(items)) {
            String name = name(item);
            if (q.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(q))) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<T> result = select(constraint != null ? constraint.toString() : "");
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = constraint != null ? constraint.toString() : "";
                shown = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
