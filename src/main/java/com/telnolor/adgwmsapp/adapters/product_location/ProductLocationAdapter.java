/*
 * Shows product locations in a RecyclerView, one row per location with a numbered label and its
 * name, and hands a tapped row's item to ActionCallback.onEdit. set() installs a list that is both
 * the source the filter searches and the rows shown. getFilter() narrows the shown rows by a text
 * query, and publishResults swaps the result in. Click handling, get() and binding all index the
 * shown list, not the full one.
 */
package com.telnolor.adgwmsapp.adapters.product_location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.ProductLocation;

import java.util.ArrayList;

public class ProductLocationAdapter extends RecyclerView.Adapter<ProductLocationAdapter.ViewHolder> implements Filterable {

    /**
     * Source the filter searches. After set() or an empty-query filter it is the same list object
     * as filteredProductLocations, so a change through one field shows in the other.
     */
    private ArrayList<ProductLocation> productLocations = new ArrayList<>();
    /**
     * Rows currently on screen; every position-based method indexes this list.
     */
    private ArrayList<ProductLocation> filteredProductLocations = new ArrayList<>();
    public interface ActionCallback {
        void onEdit(ProductLocation productLocation);
    }
    private final ActionCallback callback;

    public ProductLocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_location, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per holder and reads the position at click time, so a
        // recycled holder reports whichever item it shows now. NO_POSITION occurs while an update
        // is still pending and is ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredProductLocations.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductLocationAdapter.ViewHolder holder, int position) {
        ProductLocation productLocation = filteredProductLocations.get(position);
        // A LocationNumber of 3 gives the label "Ubicación 3".
        String label = "Ubicación " + productLocation.LocationNumber;
        holder.location_label.setText(label);
        holder.location_name.setText(productLocation.Name);
    }

    @Override
    public int getItemCount() {
        return filteredProductLocations.size();
    }

    /**
     * The position is in the shown list, so after filtering it can differ from the item's index in
     * the full list.
     */
    public ProductLocation get(int position) {
        return filteredProductLocations.get(position);
    }

    public void set(ArrayList<ProductLocation> productLocations) {
        this.productLocations = productLocations;
        // Both fields share one list object here, so an empty query later shows exactly this list
        // again.
        this.filteredProductLocations = productLocations;
        notifyDataSetChanged();
    }

    public void clear() {
        int size = this.filteredProductLocations.size();
        // While the shown list is still the one from set() or an empty query, this also empties
        // the full list. A later empty query then shows nothing until set() runs again.
        this.filteredProductLocations.clear();
        // The size is read before clearing because the removal notice needs the old count.
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query shows the full list. Otherwise a row is kept when its lowercased
                // Name or Reference contains the lowercased query.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<ProductLocation> result;
                if (charString.isEmpty()) {
                    result = productLocations;
                } else {
                    ArrayList<ProductLocation> filteredList = new ArrayList<>();
                    for (ProductLocation productLocation : productLocations) {
                        if (productLocation.Name.toLowerCase().contains(charString)
                                || productLocation.Reference.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(productLocation);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering has run on a worker thread. The
                // whole list is replaced, so a full data-set notice is sent rather than per-item
                // notices.
                filteredProductLocations = (ArrayList<ProductLocation>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView location_label;
        TextView location_name;

        ViewHolder(View itemView) {
            super(itemView);
            location_label = itemView.findViewById(R.id.location_label);
            location_name = itemView.findViewById(R.id.location_name);
        }
    }
}
