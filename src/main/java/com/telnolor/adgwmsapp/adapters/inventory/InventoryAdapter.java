/*
 * Lists inventory records in a RecyclerView with a text filter, tap-to-edit, and a stored position
 * for the last long-pressed row. The full list from set() is kept beside a visible list. Binding,
 * taps, get() and the filter result all use the visible list. A long press stores the row's
 * position through setPosition, and the caller can read it back with getPosition once the press
 * has been handled.
 */
package com.telnolor.adgwmsapp.adapters.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.Inventory;

import java.util.ArrayList;

public class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.ViewHolder> implements Filterable {
    /**
     * Position in the visible list of the last long-pressed row, or 0 before any long press. It is
     * not reset when the list changes, so after filtering or set() it can name a different row or
     * no row.
     */
    private int position;
    private ArrayList<Inventory> inventories = new ArrayList<>();
    private ArrayList<Inventory> filteredInventories = new ArrayList<>();

    private final ActionCallback callback;

    public interface ActionCallback {
        void onEdit(Inventory inventory);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView inventory_code_text, date_text, warehouse_text, type_text, partial_text, by_location_text;

        ViewHolder(View itemView) {
            super(itemView);

            inventory_code_text = itemView.findViewById(R.id.inventory_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            warehouse_text = itemView.findViewById(R.id.warehouse_text);
            type_text = itemView.findViewById(R.id.type_text);
            partial_text = itemView.findViewById(R.id.partial_text);
            by_location_text = itemView.findViewById(R.id.by_location_text);
        }
    }

    public InventoryAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        // Reads the holder's position at tap time and ignores NO_POSITION, which is returned while
        // the holder is detached or a data change is pending.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventories.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Inventory inventory = filteredInventories.get(position);

        String warehouse = inventory.WarehouseCode + " - " + inventory.WarehouseName;

        holder.inventory_code_text.setText(inventory.InventoryCode);
        holder.date_text.setText(inventory.InventoryDate);
        holder.warehouse_text.setText(warehouse);
        // Only InventoryType "2" shows "Registro"; any other value, including an empty one, shows
        // "Referencia".
        holder.type_text.setText(inventory.InventoryType.equals("2") ? "Registro" : "Referencia");
        // Partial and ByLocation are compared with 1. Any other value shows "Total" or hides the
        // by-location label, and GONE collapses the label's space instead of leaving a gap.
        holder.partial_text.setText(inventory.Partial == 1 ? "Parcial" : "Total");
        holder.by_location_text.setVisibility(inventory.ByLocation == 1 ? View.VISIBLE : View.GONE);

        // Replaced on every bind and reads the holder's position when pressed. Returning false
        // leaves the long press unconsumed, so the view's own long-click handling, such as a
        // context menu, still runs after the position is stored.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());

            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredInventories.size();
    }

    public Inventory get(int position) {
        return filteredInventories.get(position);
    }

    /**
     * Empties the visible list in place. After set() or an empty query, that is also the source
     * list.
     */
    public void clear() {
        int size = filteredInventories.size();
        filteredInventories.clear();

        notifyItemRangeRemoved(0, size);
    }

    /**
     * The caller's list is kept uncopied as both source and visible list, so later changes to it
     * show up here on the next rebind.
     */
    public void set(ArrayList<Inventory> inventories) {
        this.inventories = inventories;
        this.filteredInventories = inventories;

        notifyDataSetChanged();
    }

    public int getPosition(){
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
                // The match is a case-insensitive substring over six fields, including CompanyCode
                // and InventoryType, which rows do not show verbatim. For example, the query "2"
                // matches every inventory of type "2", plus any whose code or date contains a 2.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<Inventory> result;

                // An empty query restores the source list object itself as the visible list.
                if (charString.isEmpty()) {
                    result = inventories;
                } else {
                    ArrayList<Inventory> filteredList = new ArrayList<>();

                    for (Inventory inventory : inventories) {
                        if (inventory.InventoryCode.toLowerCase().contains(charString) ||
                                inventory.WarehouseCode.toLowerCase().contains(charString) ||
                                inventory.WarehouseName.toLowerCase().contains(charString) ||
                                inventory.InventoryDate.toLowerCase().contains(charString) ||
                                inventory.InventoryType.toLowerCase().contains(charString) ||
                                inventory.CompanyCode.toLowerCase().contains(charString)) {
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
                filteredInventories = (ArrayList<Inventory>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }
}
