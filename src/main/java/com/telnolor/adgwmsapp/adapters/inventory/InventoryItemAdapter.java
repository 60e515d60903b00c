/*
 * Lists the items of an inventory count with a text filter, a location filter, tap-to-edit and a
 * stored long-press position. set() copies the incoming items into one list that serves as both
 * source and visible list. setLocations() stores a copy of the location list, whose isSelected
 * flags decide which items survive filtering. The Filter first matches the query text, then
 * narrows the result through getOnlySelectedLocations, and publishResults swaps in the visible
 * list. Location selections take effect only on the next filter run, since setLocations() triggers
 * no refresh.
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
import com.telnolor.adgwmsapp.models.InventoryItem;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.utils.MathUtils;

import java.util.ArrayList;

public class InventoryItemAdapter extends RecyclerView.Adapter<InventoryItemAdapter.ViewHolder> implements Filterable {
    /**
     * Position in the visible list of the last long-pressed row, or 0 before any long press; it is
     * not adjusted when the list changes.
     */
    private int position;
    /**
     * The isSelected flags here are read at filter time, so flags changed on these objects before
     * filtering are honoured.
     */
    private ArrayList<Location> locations = new ArrayList<>();
    private ArrayList<InventoryItem> inventoryItems = new ArrayList<>();
    private ArrayList<InventoryItem> filteredInventoryItems = new ArrayList<>();

    private final ActionCallback callback;

    public interface ActionCallback {
        void onEdit(InventoryItem inventoryItem);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView reference_text, location_label, location_text, quantity_text, product_name_text, brand_text, cost_text;

        ViewHolder(View itemView) {
            super(itemView);

            reference_text = itemView.findViewById(R.id.reference_text);
            location_label = itemView.findViewById(R.id.location_label);
            location_text = itemView.findViewById(R.id.location_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
            product_name_text = itemView.findViewById(R.id.product_name_text);
            brand_text = itemView.findViewById(R.id.brand_text);
            cost_text = itemView.findViewById(R.id.cost_text);
        }
    }

    public InventoryItemAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventoryItems.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InventoryItem inventoryItem = filteredInventoryItems.get(position);

        holder.reference_text.setText(inventoryItem.Reference);
        holder.location_text.setText(!inventoryItem.LocationName.isEmpty() ? inventoryItem.LocationName : "");
        holder.quantity_text.setText(MathUtils.round2Decimals(inventoryItem.TotalQuantity));
        // An empty LocationName hides both the label and the value, so rows without a location
        // drop that line entirely.
        holder.location_label.setVisibility(inventoryItem.LocationName.isEmpty() ? View.GONE : View.VISIBLE);
        holder.location_text.setVisibility(!inventoryItem.LocationName.isEmpty() ? View.VISIBLE : View.GONE);
        holder.location_text.setText(!inventoryItem.LocationName.isEmpty() ? inventoryItem.LocationName : "");
        holder.product_name_text.setText(inventoryItem.Name);
        holder.brand_text.setText(inventoryItem.Brand);
        holder.cost_text.setText(MathUtils.round2Decimals(inventoryItem.Cost));

        // Replaced on every bind and stores the holder's position when pressed. Returning false
        // lets the view's own long-click handling, such as a context menu, still run.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());

            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredInventoryItems.size();
    }

    public InventoryItem get(int position) {
        return filteredInventoryItems.get(position);
    }

    /**
     * Empties the visible list in place and reports all its former rows as removed. After set() or
     * an empty query, this list is also the source.
     */
    public void clear() {
        int size = filteredInventoryItems.size();
        filteredInventoryItems.clear();

        notifyItemRangeRemoved(0, size);
    }

    /**
     * The argument is copied first, so clear() below empties only the adapter's previous list,
     * never the caller's. Later changes to the caller's list do not reach the adapter.
     */
    public void set(ArrayList<InventoryItem> inventoryItems) {
        ArrayList<InventoryItem> items = new ArrayList<>(inventoryItems);

        clear();

        this.inventoryItems = items;
        this.filteredInventoryItems = items;

        notifyDataSetChanged();
    }

    public void setLocations(ArrayList<Location> locations) {
        // Shallow copy: the caller's list is not cleared on the next call, but the Location
        // objects are shared, so their isSelected flags stay linked to the caller's.
        ArrayList<Location> items = new ArrayList<>(locations);

        this.locations.clear();
        this.locations = items;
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
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<InventoryItem> result;

                // An empty query still passes through the location narrowing below, so a location
                // selection alone can shorten the list.
                if (charString.isEmpty()) {
                    result = inventoryItems;
                } else {
                    ArrayList<InventoryItem> filteredList = new ArrayList<>();

                    for (InventoryItem inventoryItem : inventoryItems) {
                        if (inventoryItem.InventoryCode.toLowerCase().contains(charString) ||
                                inventoryItem.Brand.toLowerCase().contains(charString) ||
                                inventoryItem.Reference.toLowerCase().contains(charString) ||
                                inventoryItem.Name.toLowerCase().contains(charString) ||
                                inventoryItem.LocationName.toLowerCase().contains(charString) ||
                                inventoryItem.CompanyCode.toLowerCase().contains(charString)) {
                            filteredList.add(inventoryItem);
                        }
                    }

                    result = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                // Location narrowing runs after the text match and only on its result.
                filterResults.values = getOnlySelectedLocations(result);

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                filteredInventoryItems = (ArrayList<InventoryItem>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps items whose LocationId equals that of a selected location. If none is selected, or no
     * item falls in a selected location, the input list is returned unchanged. Example: locations
     * 1 (selected) and 2 (not) with items at 1, 2, 1 give the two items at 1. Items located only
     * at 2 come back in full.
     */
    public ArrayList<InventoryItem> getOnlySelectedLocations(ArrayList<InventoryItem> inventoryItems) {
        ArrayList<InventoryItem> itemsInLocation = new ArrayList<>();

        if (locations != null && !locations.isEmpty() && hasSelectedLocations(locations)) {
            for (InventoryItem inventoryItem : inventoryItems) {
                boolean inLocation = false;

                for (Location location : locations) {
                    if (inventoryItem.LocationId == location.LocationId  && location.isSelected) {
                        inLocation = true;

                        break;
                    }
                }

                if (inLocation) {
                    itemsInLocation.add(inventoryItem);
                }
            }

            // When the selection matches nothing, the text-filtered list is kept instead of an
            // empty one.
            if (!itemsInLocation.isEmpty()) {
                inventoryItems = itemsInLocation;
            }
        }

        return inventoryItems;
    }

    /**
     * True as soon as one location has isSelected set; false for an empty list.
     */
    public boolean hasSelectedLocations(ArrayList<Location> locations) {
        for (Location location : locations) {
            if (location.isSelected) {
                return true;
            }
        }

        return false;
    }
}
