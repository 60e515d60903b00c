/*
 * Lists the lots of an inventory detail with lot name, expiration date and quantity, and searches
 * them by lot name without regard to case. The filter scans the full list, while rows, counts and
 * clicks read the filtered list. set() and an empty query leave both fields pointing to the same
 * list. A click passes only the lot to the ActionCallback, without its position, and add() appends
 * a single lot at a time.
 */
package com.telnolor.adgwmsapp.adapters.v2.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;

import java.util.ArrayList;

public class V2InventoryLotAdapter extends RecyclerView.Adapter<V2InventoryLotAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that the filter scans; set() keeps the caller's list object rather than a copy.
     */
    private ArrayList<V2InventoryDetailLot> inventoryDetailLots = new ArrayList<>();
    /**
     * Rows on screen; either the same object as inventoryDetailLots or a separate list built by
     * the filter.
     */
    private ArrayList<V2InventoryDetailLot> filteredInventoryDetailLots = new ArrayList<>();
    /**
     * Position a caller stores with setPosition and reads back with getPosition; 0 until set.
     */
    private int position;

    public interface ActionCallback {
        void onEdit(V2InventoryDetailLot inventoryDetailLot);
    }

    private final ActionCallback callback;

    public V2InventoryLotAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory_lot, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // click item
        view.setOnClickListener(v -> {
            // NO_POSITION comes back while the holder is not bound to a row, so the check keeps
            // get() from receiving -1.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventoryDetailLots.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2InventoryDetailLot inventoryDetailLot = filteredInventoryDetailLots.get(position);
        holder.lot_name_text.setText(inventoryDetailLot.Lot);
        holder.expiration_date_text.setText(inventoryDetailLot.ExpirationDate);
        // String.valueOf turns the quantity into text; TextView.setText with an int argument would
        // look up a string resource instead.
        holder.quantity_text.setText(String.valueOf(inventoryDetailLot.Quantity));
    }

    @Override
    public int getItemCount() {
        return filteredInventoryDetailLots.size();
    }

    public V2InventoryDetailLot get(int position) {
        return filteredInventoryDetailLots.get(position);
    }

    public void clear() {
        // The old size is kept because the removal notice needs it after the list is empty. When
        // both fields share one list, the full list is emptied as well.
        int itemsDeleted = filteredInventoryDetailLots.size();
        filteredInventoryDetailLots.clear();
        notifyItemRangeRemoved(0, itemsDeleted);
    }

    public void set(ArrayList<V2InventoryDetailLot> inventoryDetailLots) {
        this.inventoryDetailLots = inventoryDetailLots;
        this.filteredInventoryDetailLots = inventoryDetailLots;
        notifyDataSetChanged();
    }

    public void add(V2InventoryDetailLot inventoryDetailLot) {
        // While a search is active, the lot is also appended to the shown list even if its name
        // does not match the query.
        inventoryDetailLots.add(inventoryDetailLot);
        // both fields may point to the same list
        if (filteredInventoryDetailLots != inventoryDetailLots) {
            filteredInventoryDetailLots.add(inventoryDetailLot);
        }
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lowercasing both sides makes the substring match ignore case: "l01" matches the
                // lot "LOT-L01".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2InventoryDetailLot> result;

                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so after publishing,
                    // both fields share it again.
                    result = inventoryDetailLots;
                } else {
                    ArrayList<V2InventoryDetailLot> filteredList = new ArrayList<>();

                    for (V2InventoryDetailLot inventoryDetailLot: inventoryDetailLots) {
                        if (inventoryDetailLot.Lot.toLowerCase().contains(charString)) {
                            filteredList.add(inventoryDetailLot);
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
                // publishResults runs on the main thread after performFiltering ran on a worker
                // thread, so the list swap and refresh happen where the RecyclerView may be
                // changed.
                filteredInventoryDetailLots = (ArrayList<V2InventoryDetailLot>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView lot_name_text;
        TextView expiration_date_text;
        TextView quantity_text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            lot_name_text = itemView.findViewById(R.id.lot_name_text);
            expiration_date_text = itemView.findViewById(R.id.expiration_date_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
        }
    }
}
