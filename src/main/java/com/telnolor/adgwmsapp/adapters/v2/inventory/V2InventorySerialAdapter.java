/*
 * Lists the serial numbers of an inventory detail, one per row, and narrows them by a
 * case-insensitive substring of the serial number. The filter scans the full list, and rows,
 * counts and clicks read the filtered list. set() and an empty query leave both fields pointing to
 * one list object. A click passes only the serial to the ActionCallback, and add() appends one
 * serial at a time.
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
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailSerial;

import java.util.ArrayList;

public class V2InventorySerialAdapter extends RecyclerView.Adapter<V2InventorySerialAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that the filter scans; set() keeps the caller's list object rather than a copy.
     */
    private ArrayList<V2InventoryDetailSerial> inventoryDetailSerials = new ArrayList<>();
    /**
     * Rows on screen; either the same object as inventoryDetailSerials or a separate list built by
     * the filter.
     */
    private ArrayList<V2InventoryDetailSerial> filteredInventoryDetailSerials = new ArrayList<>();
    /**
     * Position a caller stores with setPosition and reads back with getPosition; 0 until set.
     */
    private int position;

    public interface ActionCallback {
        void onEdit(V2InventoryDetailSerial inventoryDetailSerial);
    }

    private final ActionCallback callback;

    public V2InventorySerialAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory_serial_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // click item
        view.setOnClickListener(v -> {
            // NO_POSITION is returned while the holder is not bound to a row, so the check keeps
            // get() from receiving -1.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventoryDetailSerials.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2InventoryDetailSerial inventoryDetailSerial = filteredInventoryDetailSerials.get(position);
        holder.serial_name_text.setText(inventoryDetailSerial.SerialNumber);
    }

    @Override
    public int getItemCount() {
        return filteredInventoryDetailSerials.size();
    }

    public V2InventoryDetailSerial get(int position) {
        return filteredInventoryDetailSerials.get(position);
    }

    public void clear() {
        // The size is read first because the removal notice needs the old count. If both fields
        // share one list, the full list is emptied too.
        int itemsDeleted = filteredInventoryDetailSerials.size();
        filteredInventoryDetailSerials.clear();
        notifyItemRangeRemoved(0, itemsDeleted);
    }

    public void set(ArrayList<V2InventoryDetailSerial> inventoryDetailSerials) {
        this.inventoryDetailSerials = inventoryDetailSerials;
        this.filteredInventoryDetailSerials = inventoryDetailSerials;
        notifyDataSetChanged();
    }

    public void add(V2InventoryDetailSerial inventoryDetailSerial) {
        // While a search is active, the serial is also appended to the shown list without being
        // checked against the query.
        inventoryDetailSerials.add(inventoryDetailSerial);
        // both fields may point to the same list
        if (filteredInventoryDetailSerials != inventoryDetailSerials) {
            filteredInventoryDetailSerials.add(inventoryDetailSerial);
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
                // The query and each serial number are lowercased, so "ab" matches "SN-AB-7".
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2InventoryDetailSerial> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so after publishing,
                    // both fields share it again.
                    result = inventoryDetailSerials;
                } else {
                    ArrayList<V2InventoryDetailSerial> filteredList = new ArrayList<>();

                    for (V2InventoryDetailSerial inventoryDetailSerial: inventoryDetailSerials) {
                        if (inventoryDetailSerial.SerialNumber.toLowerCase().contains(charString)) {
                            filteredList.add(inventoryDetailSerial);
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
                // publishResults runs on the main thread once performFiltering has finished on a
                // worker thread, so the swap and refresh happen where the view may change.
                filteredInventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView serial_name_text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            serial_name_text = itemView.findViewById(R.id.serial_name_text);
        }
    }
}
