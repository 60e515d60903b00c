/*
 * Shows picking orders as a list of cards with checkboxes, so the user can select several orders
 * at once. The adapter keeps a full list and a visible list. set() makes both fields the same
 * object. The Filter from getFilter() either points the visible list back at the full one (empty
 * query) or replaces it with a new list of matches. Row clicks, get(), getChecked() and
 * changePosition() all work on the visible list, so what they return depends on the last published
 * filter. Each checkbox writes straight into its order's isSelected flag, which getChecked() reads
 * later.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking;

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

public class V2MultiPickingOrderAdapter extends RecyclerView.Adapter<V2MultiPickingOrderAdapter.ViewHolder> implements Filterable {
    /**
     * Full unfiltered list; both branches of the filter read from this one.
     */
    private ArrayList<V2PickingOrder> pickingOrders = new ArrayList<>();
    /**
     * Visible list that drives binding, the item count and clicks; it is either the same object as
     * pickingOrders or a separate list built by the filter.
     */
    private ArrayList<V2PickingOrder> filteredPickingOrders = new ArrayList<>();

    private final ActionCallback callback;
    /**
     * Adapter position of the last long-pressed row, kept for the caller to read back through
     * getPosition().
     */
    private int position;
    /**
     * Set to true by changePosition() and never reset here, so the caller can tell that the order
     * was rearranged.
     */
    public boolean changedPosition;

    public interface ActionCallback {
        void onEdit(V2PickingOrder pickingOrder, int position);
    }

    public V2MultiPickingOrderAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public V2MultiPickingOrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_picking_order_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // The listener is attached once per holder and looks up the position at click time, so it
        // stays correct after rows are recycled or moved; NO_POSITION (row being removed or data
        // not yet laid out) makes the click a no-op.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingOrders.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull V2MultiPickingOrderAdapter.ViewHolder holder, final int position) {
        V2PickingOrder pickingOrder = filteredPickingOrders.get(position);

        holder.order_code.setText(pickingOrder.OrderCode);
        holder.order_date.setText(pickingOrder.OrderDate);
        holder.customer_name.setText(pickingOrder.CustomerName);

        // Returning false leaves the long press unconsumed, so other long-press handling such as a
        // context menu still runs after the position is stored.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });

        // Detach the recycled listener so it doesn't update the previously bound order
        holder.authorizeCheckBox.setOnCheckedChangeListener(null);
        holder.authorizeCheckBox.setChecked(pickingOrder.isSelected);
        // The lambda captures this row's order object, so a toggle updates the order shown rather
        // than an index that may shift.
        holder.authorizeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pickingOrder.isSelected = isChecked;
        });
    }

    @Override
    public int getItemCount() {
        return filteredPickingOrders.size();
    }

    public V2PickingOrder get(int position) {
        return filteredPickingOrders.get(position);
    }

    /**
     * Returns the live visible list, not a copy, so changes made through it change the adapter's
     * data.
     */
    public ArrayList<V2PickingOrder> getAll() {
        return filteredPickingOrders;
    }

    /**
     * Keeps the caller's list object itself in both roles, so later changes the caller makes to
     * that list appear here.
     */
    public void set(ArrayList<V2PickingOrder> pickingOrders) {
        this.pickingOrders = pickingOrders;
        this.filteredPickingOrders = this.pickingOrders;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingOrder> pickingOrders) {
        this.pickingOrders.addAll(pickingOrders);
        // With no filter active the two fields are one list and the items were already added
        // above; adding again would show them twice. With a filter active, new items are appended
        // to the visible list as they are, without checking them against the query.
        if (this.filteredPickingOrders != this.pickingOrders) {
            this.filteredPickingOrders.addAll(pickingOrders);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both the visible list and the full list.
     */
    public void clear() {
        // The count is taken before clearing so the removal notice covers every visible row; if
        // both fields are the same list, the second clear has nothing left to remove.
        int size = this.filteredPickingOrders.size();
        this.filteredPickingOrders.clear();
        this.pickingOrders.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void changePosition(int fromPosition, int toPosition){
        this.changedPosition = true;

        // Swaps rather than moves: swapping 0 and 2 in [A, B, C] gives [C, B, A]. With no filter
        // active this also reorders the full list, because both fields are the same object.
        Collections.swap(filteredPickingOrders, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is case-insensitive because both the query and the fields are
                // lowercased, so "ab" keeps order code "AB-12".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2PickingOrder> result;
                if (charString.isEmpty()) {
                    // An empty query publishes the full list object itself, which restores the
                    // shared-list state that set() creates.
                    result = pickingOrders;
                } else {
                    ArrayList<V2PickingOrder> filteredList = new ArrayList<>();
                    for (V2PickingOrder pickingOrder : pickingOrders) {
                        if (pickingOrder.OrderCode.toLowerCase().contains(charString)
                                || pickingOrder.CustomerName.toLowerCase().contains(charString)) {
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
                // Runs on the UI thread after performFiltering has finished on a worker thread, so
                // the visible list is replaced on the same thread that binds from it.
                filteredPickingOrders = (ArrayList<V2PickingOrder>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_code;
        TextView order_date;
        TextView customer_name;

        MaterialCheckBox authorizeCheckBox;

        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            order_code = itemView.findViewById(R.id.order_code);
            order_date = itemView.findViewById(R.id.order_date);
            customer_name = itemView.findViewById(R.id.customer_name);

            authorizeCheckBox = itemView.findViewById(R.id.authorizeCheckBox);

            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    /**
     * Reads only the visible list, so selected orders hidden by the current filter are left out.
     */
    public ArrayList<V2PickingOrder> getChecked() {
        ArrayList<V2PickingOrder> pickingOrders = new ArrayList<>();

        for (V2PickingOrder pickingOrder : filteredPickingOrders) {
            if (pickingOrder.isSelected) {
                pickingOrders.add(pickingOrder);
            }
        }

        return pickingOrders;
    }
}
