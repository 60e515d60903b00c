/*
 * Drives a RecyclerView of invoice dispatch detail lines. Each row shows a numbered product name,
 * reference, unit and a picked/pending count, and its card is tinted by picking progress. A full
 * list and a filtered list are kept: set() points both at the same list, the Filter rebuilds the
 * filtered one, and every position-based call works on the filtered list. A tap reports the line
 * through ActionCallback, while a long press only stores its position for getPosition().
 * changePosition swaps rows and raises the public changedPosition flag.
 */
package com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V3InvoiceDispatchDetailAdapter extends RecyclerView.Adapter<V3InvoiceDispatchDetailAdapter.ViewHolder> implements Filterable
{
    public interface ActionCallback
    {
        void onEdit(V3InvoiceDispatchDetail invoiceDispatchDetail, int position);
    }

    /**
     * Unfiltered source list; performFiltering searches only this one.
     */
    private ArrayList<V3InvoiceDispatchDetail> invoiceDispatchDetails = new ArrayList<>();

    /**
     * Rows are drawn from this list. After set() or an empty query it is the same object as
     * invoiceDispatchDetails, so a change to one shows in the other.
     */
    private ArrayList<V3InvoiceDispatchDetail> filteredInvoiceDispatchDetails = new ArrayList<>();

    private final ActionCallback callback;

    /**
     * Used only to resolve colour resources while binding.
     */
    private final Context context;

    /**
     * Last long-pressed adapter position; it stays 0 until a long press happens.
     */
    private int position;

    public boolean changedPosition;

    public V3InvoiceDispatchDetailAdapter(ActionCallback callback, Context context)
    {
        this.callback = callback;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invoice_dispatch_detail_v3,
                        parent, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        // The position is read when the click happens, so it stays right after moves; clicks
        // during a pending removal (NO_POSITION) are dropped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInvoiceDispatchDetails.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        V3InvoiceDispatchDetail invoiceDispatchDetail = filteredInvoiceDispatchDetails.get(position);

        // The number comes from the filtered position, so the same line can read "1 - " under one
        // query and "4 - " with no query.
        String name = (position + 1) + " - " + invoiceDispatchDetail.ProductName;

        holder.product_name.setText(name);
        holder.product_reference.setText(invoiceDispatchDetail.ProductReference);
        holder.product_unit.setText(invoiceDispatchDetail.UnitName);
        // Returning false keeps the long click unconsumed, so normal long-click handling such as a
        // context menu follows the stored position.
        holder.itemView.setOnLongClickListener(v -> {setPosition(holder.getAdapterPosition()); return false;});

        // For example, 3 picked of 5 pending reads "3 / 5".
        String quantity = invoiceDispatchDetail.PickedQuantity + " / " + invoiceDispatchDetail.PendingQuantity;

        holder.product_quantity.setText(quantity);

        // There are three states. A positive picked count equal to pending gives color_picked (5 /
        // 5). A positive count that differs gives color_incomplete_picking (3 / 5). Zero or less
        // gives color_not_picked (0 / 5, and also 0 / 0).
        if (invoiceDispatchDetail.PickedQuantity > 0)
        {
            holder.cardView.setBackgroundColor(
                    ContextCompat.getColor(context, invoiceDispatchDetail.PickedQuantity == invoiceDispatchDetail.PendingQuantity ?
                            R.color.color_picked : R.color.color_incomplete_picking));
        }
        else
        {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_not_picked));
        }
    }

    @Override
    public int getItemCount()
    {
        return filteredInvoiceDispatchDetails.size();
    }

    public ArrayList<V3InvoiceDispatchDetail> getAll()
    {
        return filteredInvoiceDispatchDetails;
    }

    public V3InvoiceDispatchDetail get(int position)
    {
        return filteredInvoiceDispatchDetails.get(position);
    }

    public void set(ArrayList<V3InvoiceDispatchDetail> invoiceDispatchDetails)
    {
        this.invoiceDispatchDetails = invoiceDispatchDetails;
        this.filteredInvoiceDispatchDetails = invoiceDispatchDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V3InvoiceDispatchDetail> invoiceDispatchDetails)
    {
        this.invoiceDispatchDetails.addAll(invoiceDispatchDetails);
        // Both fields may point to the same list after set() or an empty filter
        if (filteredInvoiceDispatchDetails != this.invoiceDispatchDetails)
        {
            // Appended lines go into the filtered view as they are, without being matched against
            // the current query.
            filteredInvoiceDispatchDetails.addAll(invoiceDispatchDetails);
        }
        notifyDataSetChanged();
    }

    public void clear()
    {
        // The size is taken before clearing so the removal range is right. When both fields share
        // one list, this also empties the unfiltered list.
        int size = filteredInvoiceDispatchDetails.size();

        filteredInvoiceDispatchDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public void changePosition(int one, int two)
    {
        changedPosition = true;
        // Both indexes are displayed positions in the filtered list, so the unfiltered order
        // changes only when the two fields share one list.
        Collections.swap(filteredInvoiceDispatchDetails, one, two);
        notifyItemMoved(one, two);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                // Matching ignores case on reference and name. DetailId is compared as its decimal
                // string, so "31" matches id 2310.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V3InvoiceDispatchDetail> result;

                if (charString.isEmpty())
                {
                    // An empty query hands back the full list itself, not a copy, which is why the
                    // two fields share one object afterwards.
                    result = invoiceDispatchDetails;
                }
                else
                {
                    ArrayList<V3InvoiceDispatchDetail> filteredList = new ArrayList<>();

                    for (V3InvoiceDispatchDetail invoiceDispatchDetail : invoiceDispatchDetails)
                    {
                        if (invoiceDispatchDetail.ProductReference.toLowerCase().contains(charString) ||
                                invoiceDispatchDetail.ProductName.toLowerCase().contains(charString) ||
                                String.valueOf(invoiceDispatchDetail.DetailId).contains(charString))
                        {
                            filteredList.add(invoiceDispatchDetail);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence s, FilterResults filterResults)
            {
                // Android's Filter calls this on the UI thread after performFiltering finishes on
                // a worker thread, so the list swap and redraw belong here.
                filteredInvoiceDispatchDetails = (ArrayList<V3InvoiceDispatchDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once when it is inflated, so binding only sets text and colour.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView product_name;
        TextView product_reference;
        TextView product_unit;
        TextView product_quantity;

        CardView cardView;

        ViewHolder(View itemView)
        {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
