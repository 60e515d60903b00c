package com.telnolor.adgwmsapp.adapters.v4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telnolor.adgwmsapp.models.v4.V4Area;

import java.util.List;

/**
 * Spinner adapter that shows each V4Area by its AreaName; getItem returns the V4Area itself.
 */
public class V4AreaAdapter extends ArrayAdapter<V4Area> {

    public V4AreaAdapter(Context context, List<V4Area> areas) {
        super(context, android.R.layout.simple_spinner_item, areas);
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
        V4Area item = getItem(position);
        ((TextView) view).setText(item != null ? item.AreaName : "");
        return view;
    }
}
