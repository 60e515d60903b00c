/*
 * Lists the products of an inventory, numbered in display order, with either each product's total
 * quantity or its quantity at one selected location. The full list feeds the search, which matches
 * name, reference, brand or unit name without regard to case. The filtered list feeds rows,
 * counts, clicks and reordering, and set() or an empty query leave both fields on the same list.
 * setLocation() switches the quantity shown on every row, and changePosition() swaps two rows and
 * raises the public changedPosition flag. A click passes the product and its position to the
 * ActionCallback, and a long click stores the position for getPosition().
 */
package com.telnolor.adgwmsapp.adapters.v2.inventory;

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
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;

import java.util.ArrayList;
import java.util.Collections;

public class V2InventoryDetailAdapter extends RecyclerView.Adapter<V2InventoryDetailAdapter.ViewHolder> implements Filterable {
    private ArrayList<V2InventoryDetail> inventoryDetails = new ArrayList<>();
    private ArrayList<V2InventoryDetail> filteredInventoryDetails = new ArrayList<>();
    /**
     * Adapter position of the last long-clicked row; 0 until the first long click.
     */
    private int position;
    /**
     * Location whose quantity is shown; 0 means no location has been chosen and each row shows
     * TotalQuantity.
     */
    private int locationId;
    /**
     * Set to true by changePosition and never cleared in this class, so callers can tell that the
     * order was changed on screen.
     */
    public boolean changedPosition;

    public interface ActionCallback {
        void onEdit(V2InventoryDetail inventoryDetail, int position);
    }

    private final ActionCallback callback;

    public V2InventoryDetailAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inventory_detail_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // click item
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredInventoryDetails.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2InventoryDetail inventoryDetail = filteredInventoryDetails.get(position);
        // Numbering follows the shown order: the first row reads "1 - " plus the name, and the
        // numbers change after filtering or swapping.
        String productName = (position + 1) + " - " + inventoryDetail.Name;
        String quantity = String.valueOf(inventoryDetail.TotalQuantity);

        // Only a positive location id with a non-empty location list replaces TotalQuantity. The
        // loop does not stop at a match, so the last entry with that id wins: with locationId 5
        // and entries (3, 10) and (5, 4), the row shows "4".
        if (locationId > 0 && inventoryDetail.InventoryDetailLocations != null && !inventoryDetail.InventoryDetailLocations.isEmpty()) {
            for (V2InventoryDetailLocation inventoryDetailLocation: inventoryDetail.InventoryDetailLocations) {
                if (inventoryDetailLocation.LocationId == locationId) {
                    quantity = String.valueOf(inventoryDetailLocation.Quantity);
                }
            }
        }

        holder.product_name.setText(productName);
        holder.product_reference.setText(inventoryDetail.Reference);
        holder.product_unit.setText(inventoryDetail.UnitName);
        holder.product_quantity.setText(quantity);
        holder.product_brand.setText(inventoryDetail.Brand);
        // Visibility is set both ways because holders are reused. A blank or whitespace-only brand
        // hides the view, and any other brand shows it again.
        holder.product_brand.setVisibility((inventoryDetail.Brand).trim().isEmpty() ? View.GONE : View.VISIBLE);

        holder.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long click unconsumed, so other long-click handling on
            // the row still runs.
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredInventoryDetails.size();
    }

    public V2InventoryDetail get(int position) {
        return filteredInventoryDetails.get(position);
    }

    public void set(ArrayList<V2InventoryDetail> inventoryDetails) {
        this.inventoryDetails = inventoryDetails;
        this.filteredInventoryDetails = inventoryDetails;
        notifyDataSetChanged();
    }

    public void clear() {
        // The count is taken before clearing because the removal notice needs the old size. If the
        // filtered list is the full list, both become empty.
        int itemsDeleted = filteredInventoryDetails.size();
        filteredInventoryDetails.clear();
        notifyItemRangeRemoved(0, itemsDeleted);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void changePosition(int fromPosition, int toPosition){
        changedPosition = true;
        // Exchanges the two entries rather than shifting the rows between them: swapping 0 and 3
        // in [A, B, C, D] gives [D, B, C, A]. With no search active, the full list is the same
        // object and is reordered too.
        Collections.swap(filteredInventoryDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The full refresh after the move notice redraws every row, so each number prefix,
        // computed from its position in onBindViewHolder, matches the new order.
        notifyDataSetChanged();
    }

    public void setLocation(int locationId) {
        // Ids of 0 or less are ignored, so once a location is set, this method can only switch to
        // another positive id.
        if (locationId > 0) {
            this.locationId = locationId;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2InventoryDetail> resultList;

                if (charString.isEmpty()) {
                    resultList = inventoryDetails;
                } else {
                    ArrayList<V2InventoryDetail> filteredList = new ArrayList<>();

                    for (V2InventoryDetail inventoryDetail : inventoryDetails) {
                        // A product matches when the lowercased query appears in any of the four
                        // fields: "acme" matches a product whose brand is "ACME" even if its name
                        // does not contain it.
                        if (inventoryDetail.Name.toLowerCase().contains(charString) ||
                                inventoryDetail.Reference.toLowerCase().contains(charString) ||
                                inventoryDetail.Brand.toLowerCase().contains(charString) ||
                                inventoryDetail.UnitName.toLowerCase().contains(charString)) {
                            filteredList.add(inventoryDetail);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter calls publishResults on the main thread after performFiltering has
                // finished on a worker thread, so replacing the list and refreshing happen where
                // the view may change.
                filteredInventoryDetails = (ArrayList<V2InventoryDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name;
        TextView product_reference;
        TextView product_brand;
        TextView product_unit;
        TextView product_quantity;
        CardView cardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_brand = itemView.findViewById(R.id.product_brand);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
