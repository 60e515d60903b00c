/*
 * Shows picking orders in a RecyclerView as cards with code, date, customer, an assignee line and
 * a delivery marker, and lets a text filter narrow the list. Two lists are kept: pickingOrders
 * holds everything loaded, and filteredPickingOrders holds what is displayed. Every position used
 * by binding, clicks, get and swaps indexes the displayed list. After set, or a filter with an
 * empty query, both fields point to the same list object, so a change through one is seen through
 * the other. A tap reports the order and its displayed position to the ActionCallback, while a
 * long press only records the position.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;

import java.util.ArrayList;
import java.util.Collections;

public class V2PickingOrderAdapter extends RecyclerView.Adapter<V2PickingOrderAdapter.ViewHolder> implements Filterable {
    /**
     * Full loaded list; filtering always starts from this one, never from the displayed list.
     */
    private ArrayList<V2PickingOrder> pickingOrders = new ArrayList<>();
    /**
     * The list actually shown; it is either the same object as pickingOrders or a new list built
     * by the filter.
     */
    private ArrayList<V2PickingOrder> filteredPickingOrders = new ArrayList<>();
    private final ActionCallback callback;

    /**
     * Adapter position of the last long-pressed row, written by the listener set in
     * onBindViewHolder and read through getPosition.
     */
    private int position;
    /**
     * Set to true by changePosition and never cleared in this class; callers read it to learn that
     * rows were reordered.
     */
    public boolean changedPosition;

    public V2PickingOrderAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public V2PickingOrderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_order_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per holder rather than on every bind, so it looks up the
        // current position at click time instead of capturing one.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            // NO_POSITION comes back when the holder was removed or its data changed and is not
            // laid out yet; such a click is dropped.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingOrders.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull V2PickingOrderAdapter.ViewHolder holder, int position) {
        V2PickingOrder pickingOrder = filteredPickingOrders.get(position);
        var assigned_to = "Asignado a: " + pickingOrder.AssignedUserName;
        holder.order_code.setText(pickingOrder.OrderCode);
        holder.order_date.setText(pickingOrder.OrderDate);
        holder.customer_name.setText(pickingOrder.CustomerName);
        holder.assigned_user_text.setText(assigned_to);
        // An AssignedUser of 0 hides the whole assignee row, although its text was already set
        // above.
        holder.assigned_user_layout.setVisibility(pickingOrder.AssignedUser == 0 ? View.GONE : View.VISIBLE);
        holder.delivery_image.setVisibility(pickingOrder.Delivery ? View.VISIBLE : View.GONE);

        // Returning false leaves the long press unconsumed, so the view's normal long-press
        // handling still runs after the position is stored.
        holder.itemView.setOnLongClickListener((view) -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredPickingOrders.size();
    }

    public V2PickingOrder get(int position) {return filteredPickingOrders.get(position);}

    /**
     * Returns the displayed list itself, not a copy, so a caller's changes to it alter the
     * adapter's data without any notify call.
     */
    public ArrayList<V2PickingOrder> getAll() {
        return filteredPickingOrders;
    }

    /**
     * Stores the caller's list by reference in both fields, so the adapter and the caller share it
     * and later add calls grow that same list.
     */
    public void set(ArrayList<V2PickingOrder> allPickingOrder) {
        pickingOrders = allPickingOrder;
        filteredPickingOrders = allPickingOrder;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingOrder> allPickingOrder) {
        pickingOrders.addAll(allPickingOrder);
        // When both fields reference one list, adding to the second would insert each order twice;
        // adding 3 orders to a shared list of 5 must give 8, not 11.
        if (filteredPickingOrders != pickingOrders) {
            // While a filter result is shown, new orders are appended to it without being tested
            // against the query.
            filteredPickingOrders.addAll(allPickingOrder);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both the visible list and the full list.
     */
    public void clear() {
        // The count is read before clearing because notifyItemRangeRemoved needs the number of
        // rows that were on screen.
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
        // Only the displayed list is swapped; pickingOrders changes too only when both fields
        // share one list.
        Collections.swap(filteredPickingOrders, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // the displayed list is only replaced on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query and the fields are lowercased, so matching is a case-insensitive
                // substring test; "ab" matches OrderCode "XAB-12" or customer "Tabor".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2PickingOrder> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, which makes both fields alias
                    // one list again.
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
                filteredPickingOrders = (ArrayList<V2PickingOrder>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Receives the tapped order and its position in the displayed list, which differs from its
     * index in the full list while a filter is active.
     */
    public interface ActionCallback {
        void onEdit(V2PickingOrder pickingOrder, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_code, order_date, customer_name, assigned_user_text;
        CardView cardView;
        RelativeLayout assigned_user_layout;
        ImageView delivery_image;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            order_code = itemView.findViewById(R.id.order_code);
            order_date = itemView.findViewById(R.id.order_date);
            customer_name = itemView.findViewById(R.id.customer_name);
            assigned_user_text = itemView.findViewById(R.id.assigned_user_text);
            cardView = itemView.findViewById(R.id.cardView);
            assigned_user_layout = itemView.findViewById(R.id.assigned_user_layout);
            delivery_image = itemView.findViewById(R.id.delivery_image);
        }
    }
}
