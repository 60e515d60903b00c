/*
 * Shows inventory records as RecyclerView rows and narrows them by a case-insensitive search on
 * the inventory code. Two lists are kept: the full list that the search scans and the filtered
 * list that every row, count, click and get() reads. set() and an empty query make both fields
 * refer to one list object. A click on a row passes the record and its position to the
 * ActionCallback, while a long click only stores the position for later reading through
 * getPosition().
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
import com.telnolor.adgwmsapp.models.v2.V2Inventory;

import java.util.ArrayList;

public class V2InventoryAdapter extends RecyclerView.Adapter<V2InventoryAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that the filter scans; set() stores the caller's list object itself rather than a
     * copy, so later changes to that list show up here.
     */
    private ArrayList<V2Inventory> inventories = new ArrayList<>();
    /**
     * Rows on screen; either the same object as inventories or a separate list built by the
     * filter.
     */
    private ArrayList<V2Inventory> filteredInventories = new ArrayList<>();
    /**
     * Adapter position of the last long-clicked row; it stays 0 until the first long click.
     */
    private int position;

    public interface ActionCallback {
        void onEdit(V2Inventory inventory, int position);
    }

    private final ActionCallback callback;

    public V2InventoryAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // click item
        view.setOnClickListener(v -> {
            // getAdapterPosition returns NO_POSITION while the holder is not tied to a row, for
            // example during a pending data change, so the check keeps get() from receiving -1.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventories.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2Inventory v2Inventory = filteredInventories.get(position);
        holder.inventory_code_text.setText(v2Inventory.InventoryCode);
        holder.date_text.setText(v2Inventory.Date);
        // Type "2" shows "Registro"; any other value shows "Referencia".
        holder.type_text.setText(v2Inventory.InventoryType.equals("2") ? "Registro" : "Referencia");
        // Partial 1 shows "Parcial"; any other value, such as 0, shows "Total".
        holder.partial_text.setText(v2Inventory.Partial == 1 ? "Parcial" : "Total");
        String warehouse = v2Inventory.WarehouseCode + " - " + v2Inventory.WarehouseName;
        holder.warehouse_text.setText(warehouse);

        holder.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long click unconsumed, so the view's other long-click
            // handling still runs after the position is recorded.
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredInventories.size();
    }

    public V2Inventory get(int position) {
        return filteredInventories.get(position);
    }

    public void clear() {
        // The size is read before clearing because the removal notice needs the old count: 5 rows
        // are reported as 5 removals starting at index 0.
        int itemsDeleted = filteredInventories.size();
        // When the filtered list is the same object as inventories, this empties the full list as
        // well.
        filteredInventories.clear();
        notifyItemRangeRemoved(0, itemsDeleted);
    }

    public void set(ArrayList<V2Inventory> inventories) {
        this.inventories = inventories;
        this.filteredInventories = inventories;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2Inventory> inventories) {
        // While a search is active, the new records are also appended to the shown list without
        // being checked against the query.
        this.inventories.addAll(inventories);
        // both fields may point to the same list
        if (filteredInventories != this.inventories) {
            filteredInventories.addAll(inventories);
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
                // Both the query and each code are lowercased, so the match ignores case: "AB"
                // matches the code "inv-ab01".
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2Inventory> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so after publishing,
                    // both fields share one list again.
                    result = inventories;
                } else {
                    ArrayList<V2Inventory> filteredList = new ArrayList<>();

                    for (V2Inventory inventory : inventories) {
                        if (inventory.InventoryCode.toLowerCase().contains(charString)) {
                            filteredList.add(inventory);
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
                // Filter calls publishResults on the main thread after performFiltering has run on
                // a worker thread, so the field swap and refresh happen where the RecyclerView may
                // be updated.
                filteredInventories = (ArrayList<V2Inventory>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView inventory_code_text;
        TextView date_text;
        TextView type_text;
        TextView partial_text;
        TextView warehouse_text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            inventory_code_text = itemView.findViewById(R.id.inventory_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            type_text = itemView.findViewById(R.id.type_text);
            partial_text = itemView.findViewById(R.id.partial_text);
            warehouse_text = itemView.findViewById(R.id.warehouse_text);
        }
    }
}
