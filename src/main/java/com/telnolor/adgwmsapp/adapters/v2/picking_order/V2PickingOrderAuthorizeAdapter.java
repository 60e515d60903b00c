/*
 * Lists picking orders with a checkbox each, so the user can mark which ones are authorized for
 * invoicing, with a text filter and long-press position tracking. The checkbox writes straight
 * into each order's AuthorizeToInvoicing field, so the selection lives on the model objects and
 * survives scrolling, filtering and row recycling. getChecked then collects the marked orders from
 * the displayed list. pickingOrders holds everything loaded and filteredPickingOrders holds what
 * is shown. After set, or an empty filter query, both fields name the same list object.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;

import java.util.ArrayList;
import java.util.Collections;

public class V2PickingOrderAuthorizeAdapter extends RecyclerView.Adapter<V2PickingOrderAuthorizeAdapter.ViewHolder> implements Filterable {
    private ArrayList<V2PickingOrder> pickingOrders = new ArrayList<>();
    private ArrayList<V2PickingOrder> filteredPickingOrders = new ArrayList<>();
    private final ActionCallback callback;

    private int position;
    public boolean changedPosition;

    public V2PickingOrderAuthorizeAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the multi-select row layout, which carries the authorization checkbox.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_picking_order_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Attached once per holder, so the position is looked up at click time; a click that
        // yields NO_POSITION during a pending change is ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingOrders.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2PickingOrder pickingOrder = filteredPickingOrders.get(position);
        holder.order_code.setText(pickingOrder.OrderCode);
        holder.order_date.setText(pickingOrder.OrderDate);
        holder.customer_name.setText(pickingOrder.CustomerName);

        holder.itemView.setOnLongClickListener((view) -> {
            // The stored position is read later through getPosition; returning false leaves the
            // long press unconsumed.
            setPosition(holder.getAdapterPosition());
            return false;
        });

        // The previous binding's listener is detached before the state is set, so it can't write
        // this row's state into the order bound before it.
        holder.authorizeCheckBox.setOnCheckedChangeListener(null);
        // Shows the value stored on the order, so a recycled row shows this order's choice and not
        // the previous order's.
        holder.authorizeCheckBox.setChecked(pickingOrder.AuthorizeToInvoicing);
        // The lambda captures this bind's order, so a tap updates exactly the order currently
        // shown in the row.
        holder.authorizeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> pickingOrder.AuthorizeToInvoicing = isChecked);
    }

    @Override
    public int getItemCount() {
        return filteredPickingOrders.size();
    }

    public V2PickingOrder get(int position) {return filteredPickingOrders.get(position);}

    public void set(ArrayList<V2PickingOrder> allPickingOrder) {
        pickingOrders = allPickingOrder;
        // Both fields take the caller's list by reference, so ticking a box also changes objects
        // the caller holds.
        filteredPickingOrders = allPickingOrder;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingOrder> allPickingOrder) {
        pickingOrders.addAll(allPickingOrder);
        // Skipped when both fields share one list, or every added order would appear twice.
        if (filteredPickingOrders != pickingOrders) {
            filteredPickingOrders.addAll(allPickingOrder);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both the visible list and the full list.
     */
    public void clear() {
        // Read before clearing, since notifyItemRangeRemoved needs the old row count.
        int size = filteredPickingOrders.size();
        filteredPickingOrders.clear();
        pickingOrders.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        // Swaps only the displayed list; pickingOrders follows only while both fields are the same
        // object.
        Collections.swap(filteredPickingOrders, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Case-insensitive substring match on order code or customer name; the query "ped"
                // keeps an order coded "PED-7".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2PickingOrder> result;
                if (charString.isEmpty()) {
                    // An empty query reuses the full list, making both fields one object again.
                    result = pickingOrders;
                } else {
                    ArrayList<V2PickingOrder> filteredList = new ArrayList<>();
                    for (V2PickingOrder pickingOrder : pickingOrders) {
                        {
                            if (pickingOrder.OrderCode.toLowerCase().contains(charString) ||
                                    pickingOrder.CustomerName.toLowerCase().contains(charString))
                                filteredList.add(pickingOrder);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Called on the UI thread after performFiltering has finished on a worker thread.
                filteredPickingOrders = (ArrayList<V2PickingOrder>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Scans only the displayed list. With 10 orders loaded, 4 ticked, and a filter showing 6 of
     * them with 2 ticked, it returns those 2; ticked orders hidden by the filter are left out
     * until the filter is cleared.
     */
    public ArrayList<V2PickingOrder> getChecked() {
        ArrayList<V2PickingOrder> pickingOrders = new ArrayList<>();
        for(V2PickingOrder pickingOrder : filteredPickingOrders) {
            // Results keep the displayed order, including any swaps made by changePosition.
            if(pickingOrder.AuthorizeToInvoicing)
                pickingOrders.add(pickingOrder);
        }
        return pickingOrders;
    }

    public interface ActionCallback {
        void onEdit(V2PickingOrder pickingOrder, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_code, order_date, customer_name;
        MaterialCheckBox authorizeCheckBox;
        CardView cardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            order_code = itemView.findViewById(R.id.order_code);
            order_date = itemView.findViewById(R.id.order_date);
            customer_name = itemView.findViewById(R.id.customer_name);
            authorizeCheckBox = itemView.findViewById(R.id.authorizeCheckBox);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
