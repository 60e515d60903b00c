/*
 * Feeds an AdapterView with invoice dispatch detail lines inflated from dialog_item_product. Each
 * line shows a numbered name, reference, unit, a picked/pending count and a progress colour. It
 * keeps its own reference to the list it hands to ArrayAdapter, and getCount, getItem and getView
 * all read that reference. Changes made to that list therefore show on the next refresh.
 */
package com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;

import java.util.ArrayList;
import java.util.List;

public class V3InvoiceDispatchDetailDialogAdapter extends ArrayAdapter<V3InvoiceDispatchDetail>
{
    private final Context context;

    private final List<V3InvoiceDispatchDetail> list;

    public V3InvoiceDispatchDetailDialogAdapter(Context context, ArrayList<V3InvoiceDispatchDetail> list)
    {
        super(context, 0, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public V3InvoiceDispatchDetail getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and every field and the card colour are rewritten
        // below, so nothing from the previous row stays visible.
        View listItem = convertView;

        if (listItem == null)
        {
            listItem = LayoutInflater.from(context).inflate(R.layout.dialog_item_product, parent, false);
        }

        V3InvoiceDispatchDetail invoiceDispatchDetail = list.get(position);

        // Position 0 is labelled "1 - ", so the numbering starts at one.
        String name = (position + 1) + " - " + invoiceDispatchDetail.ProductName;

        TextView product_name = listItem.findViewById(R.id.product_name);
        product_name.setText(name);

        TextView product_reference = listItem.findViewById(R.id.product_reference);
        product_reference.setText(invoiceDispatchDetail.ProductReference);

        TextView product_unit = listItem.findViewById(R.id.product_unit);
        product_unit.setText(invoiceDispatchDetail.UnitName);

        String quantity = invoiceDispatchDetail.PickedQuantity + " / " + invoiceDispatchDetail.PendingQuantity;

        TextView product_quantity = listItem.findViewById(R.id.product_quantity);
        product_quantity.setText(quantity);

        CardView cardView = listItem.findViewById(R.id.cardView);

        // A positive picked count equal to pending gives color_picked (5 / 5), a differing
        // positive count gives color_incomplete_picking (3 / 5), and zero or less gives
        // color_not_picked.
        if (invoiceDispatchDetail.PickedQuantity > 0)
        {
            cardView.setBackgroundColor(
                    ContextCompat.getColor(context, invoiceDispatchDetail.PickedQuantity == invoiceDispatchDetail.PendingQuantity ?
                            R.color.color_picked : R.color.color_incomplete_picking));
        }
        else
        {
            cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_not_picked));
        }

        return listItem;
    }
}
