/*
 * Drives a RecyclerView of invoice dispatches from two lists: the full list and the filtered list
 * the rows are drawn from. set() points both fields at the same list, and the Filter rebuilds the
 * filtered list from the full one. Every position-based method, such as get, getAll, the click
 * callback and swaps, works on the filtered list. A tap reports the item and its position through
 * ActionCallback. A long press only stores the position for a later getPosition() call.
 */
package com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;

import java.util.ArrayList;
import java.util.Collections;

public class V3InvoiceDispatchAdapter extends RecyclerView.Adapter<V3InvoiceDispatchAdapter.ViewHolder> implements Filterable
{
    public interface ActionCallback
    {
        void onEdit(V3InvoiceDispatch invoiceDispatch, int position);
    }

    /**
     * Unfiltered source list; performFiltering searches only this one.
     */
    private ArrayList<V3InvoiceDispatch> invoiceDispatches = new ArrayList<>();

    /**
     * Rows are drawn from this list. After set() or an empty query it is the same object as
     * invoiceDispatches, so a change to one shows in the other.
     */
    private ArrayList<V3InvoiceDispatch> filteredInvoiceDispatches = new ArrayList<>();

    private final ActionCallback callback;

    /**
     * Last long-pressed adapter position; it stays 0 until a long press happens.
     */
    private int position;

    public boolean changedPosition;

    public V3InvoiceDispatchAdapter(ActionCallback callback)
    {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invoice_dispatch_v3,
                        parent, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        // The holder's adapter position is read at click time rather than captured at bind, so it
        // stays correct after moves and removals. NO_POSITION, as during a pending removal, is
        // ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInvoiceDispatches.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        V3InvoiceDispatch invoiceDispatch = filteredInvoiceDispatches.get(position);

        // An empty CustomerCode shows the name alone; otherwise code C12 and name Acme become
        // "[C12] Acme".
        String customer = invoiceDispatch.CustomerCode.isEmpty() ? invoiceDispatch.CustomerName :
                "[" + invoiceDispatch.CustomerCode + "] " + invoiceDispatch.CustomerName;

        holder.invoice_code_text.setText(invoiceDispatch.InvoiceCode);
        holder.date_text.setText(invoiceDispatch.InvoiceDate);
        holder.customer_text.setText(customer);
        // Returning false leaves the long click unconsumed, so the view's normal long-click
        // handling, such as a context menu, still runs after the position is stored.
        holder.itemView.setOnLongClickListener(v -> {setPosition(holder.getAdapterPosition()); return false;});
    }

    @Override
    public int getItemCount()
    {
        return filteredInvoiceDispatches.size();
    }

    public V3InvoiceDispatch get(int position)
    {
        return filteredInvoiceDispatches.get(position);
    }

    public ArrayList<V3InvoiceDispatch> getAll()
    {
        return filteredInvoiceDispatches;
    }

    public void set(ArrayList<V3InvoiceDispatch> invoiceDispatches)
    {
        this.invoiceDispatches = invoiceDispatches;
        this.filteredInvoiceDispatches = invoiceDispatches;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V3InvoiceDispatch> invoiceDispatches)
    {
        this.invoiceDispatches.addAll(invoiceDispatches);
        // Both fields may point to the same list after set() or an empty filter
        if (filteredInvoiceDispatches != this.invoiceDispatches)
        {
            // Appended rows go into the filtered view as they are, without being matched against
            // the current query.
            filteredInvoiceDispatches.addAll(invoiceDispatches);
        }
        notifyDataSetChanged();
    }

    public void clear()
    {
        // The size is taken before clearing so notifyItemRangeRemoved can report how many rows
        // went away. When both fields share one list, this also empties the unfiltered list.
        int size = filteredInvoiceDispatches.size();

        filteredInvoiceDispatches.clear();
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
        // Both indexes are displayed positions in the filtered list. When the two lists are
        // distinct objects, the unfiltered order stays as it was.
        Collections.swap(filteredInvoiceDispatches, one, two);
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
                // Matching ignores case because the query and each text field are lowercased.
                // InvoiceId is compared as its decimal string, so the query "20" matches id 1205.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V3InvoiceDispatch> result;

                if (charString.isEmpty())
                {
                    // An empty query hands back the full list itself, not a copy, which is why the
                    // two fields share one object afterwards.
                    result = invoiceDispatches;
                }
                else
                {
                    ArrayList<V3InvoiceDispatch> filteredList = new ArrayList<>();

                    for (V3InvoiceDispatch invoiceDispatch : invoiceDispatches)
                    {
                        if (invoiceDispatch.InvoiceCode.toLowerCase().contains(charString) ||
                                String.valueOf(invoiceDispatch.InvoiceId).contains(charString) ||
                                invoiceDispatch.CustomerCode.toLowerCase().contains(charString) ||
                                invoiceDispatch.CustomerName.toLowerCase().contains(charString))
                        {
                            filteredList.add(invoiceDispatch);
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
                // Android's Filter runs performFiltering on a worker thread and this method on the
                // UI thread, so the list swap and redraw happen here.
                filteredInvoiceDispatches = (ArrayList<V3InvoiceDispatch>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView invoice_code_text;
        TextView date_text;
        TextView customer_text;

        CardView cardView;

        ViewHolder(View itemView)
        {
            super(itemView);
            invoice_code_text = itemView.findViewById(R.id.invoice_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            customer_text = itemView.findViewById(R.id.customer_text);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
