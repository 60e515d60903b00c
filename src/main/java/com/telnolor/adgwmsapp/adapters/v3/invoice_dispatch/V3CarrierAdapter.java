/*
 * Turns V3Carrier items into spinner rows, using one layout for both the closed spinner and its
 * drop-down list. getView and getDropDownView both hand off to initView, which reuses a recycled
 * row when given one and writes the carrier's label into name_text.
 */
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
import com.telnolor.adgwmsapp.models.v3.V3Carrier;

import java.util.ArrayList;

public class V3CarrierAdapter extends ArrayAdapter<V3Carrier>
{
    public V3CarrierAdapter(Context context, ArrayList<V3Carrier> carriers)
    {
        // Passing 0 as the layout resource works because initView inflates spinner_item_carrier
        // itself instead of using ArrayAdapter's default row.
        super(context, 0, carriers);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent)
    {
        V3Carrier carrier = getItem(position);

        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.spinner_item_carrier, parent, false);
        }

        TextView name_text = (TextView) convertView.findViewById(R.id.name_text);

        if (carrier != null)
        {
            // A positive id becomes a bracketed prefix, so id 7 and name Acme give "[7] Acme". An
            // id of 0 or below shows the name alone.
            String name = carrier.CarrierId > 0 ? "[" + carrier.CarrierId + "] " + carrier.CarrierName : carrier.CarrierName;

            name_text.setText(name);
        }

        return convertView;
    }
}
