package com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v3.V3Driver;

import java.util.ArrayList;

/**
 * Spinner adapter for drivers, drawn like V3CarrierAdapter on the same screen (same row layout,
 * code in brackets before the name); getItem returns the V3Driver itself.
 */
public class V3DriverAdapter extends ArrayAdapter<V3Driver> {

    public V3DriverAdapter(Context context, ArrayList<V3Driver> drivers) {
        // initView inflates its own row, so no resource is given to ArrayAdapter.
        super(context, 0, drivers);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_carrier, parent, false);
        }
        TextView nameText = convertView.findViewById(R.id.name_text);
        V3Driver driver = getItem(position);
        if (driver != null) {
            // Code "D1" and name "Juan" give "[D1] Juan"; a blank code shows the name alone.
            boolean hasCode = driver.DriverCode != null && !driver.DriverCode.trim().isEmpty();
            nameText.setText(hasCode ? "[" + driver.DriverCode + "] " + driver.DriverName : driver.DriverName);
        }
        return convertView;
    }
}
