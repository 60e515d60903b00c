/*
 * Lists product locations with product name, reference and a numbered location label, and hands
 * the tapped item to ActionCallback.onEdit. set() installs a list that is both the filter source
 * and the shown rows. getFilter() narrows the shown rows by a query over Name, Reference and
 * ProductName. A long press records the row's position in the position field, which getPosition()
 * returns later. All indices refer to the shown list.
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

public class ProductLocationNewAdapter extends RecyclerView.Adapter<ProductLocationNewAdapter.ViewHolder> implements Filterable {

    /**
     * Source the filter searches. After set() or an empty-query filter it is the same list object
     * as filteredProductLocations.
     */
    private ArrayList<ProductLocation> productLocations = new ArrayList<>();
    /**
     * Rows on screen; click handling, get() and binding all index this list.
     */
    private ArrayList<ProductLocation> filteredProductLocations = new ArrayList<>();
    public interface ActionCallback {
        void onEdit(ProductLocation productLocation);
    }
    private final ActionCallback callback;
    /**
     * Last long-pressed row in the shown list, and 0 until any long press. Filtering and clear()
     * do not update it, so afterwards it can point at another item or past the end.
     */
    private int position;

    public ProductLocationNewAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_location_new, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // Attached once per holder. The position is read at click time, and clicks that arrive
        // while the position is unknown (NO_POSITION) are dropped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredProductLocations.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductLocationNewAdapter.ViewHolder holder, int position) {
        ProductLocation productLocation = filteredProductLocations.get(position);
        // A LocationNumber of 7 gives the label "Ubicación 7".
        String locationNumber = "Ubicación " + productLocation.LocationNumber;
        holder.product_name.setText(productLocation.ProductName);
        holder.product_reference.setText(productLocation.Reference);
        holder.location_number.setText(locationNumber);
        // A new listener is set on every bind, replacing the one from the holder's previous item.
        // The position is read at press time and can be NO_POSITION (-1) during a pending update.
        // Returning false leaves the long click unconsumed, so other long-click handling on the
        // view still runs.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredProductLocations.size();
    }

    public ProductLocation get(int position) {
        return filteredProductLocations.get(position);
    }

    public void set(ArrayList<ProductLocation> productLocations) {
        this.productLocations = productLocations;
        // Both fields share one list object from here on, until a non-empty query replaces the
        // shown list.
        this.filteredProductLocations = productLocations;
        notifyDataSetChanged();
    }

    public void clear() {
        int size = this.filteredProductLocations.size();
        // When the shown list is the same object as productLocations, this empties the filter
        // source too.
        this.filteredProductLocations.clear();
        notifyItemRangeRemoved(0, size);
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
                // A row is kept when the lowercased query is a substring of its lowercased Name,
                // Reference or ProductName. For example, the query "ca" keeps a row whose
                // ProductName is "Cable". Name is searched even though the row does not display
                // it. An empty query returns the full list object itself.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<ProductLocation> shown;
                if (charString.isEmpty()) {
                    shown = productLocations;
                } else {
                    ArrayList<ProductLocation> filteredList = new ArrayList<>();
                    for (ProductLocation productLocation : productLocations) {
                        if (productLocation.Name.toLowerCase().contains(charString)
                                || productLocation.Reference.toLowerCase().contains(charString)
                                || productLocation.ProductName.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(productLocation);
                        }
                    }
                    shown = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering has run on a worker thread, and replaces
                // the shown list wholesale.
                filteredProductLocations = (ArrayList<ProductLocation>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name;
        TextView product_reference;
        TextView location_number;

        ViewHolder(View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            location_number = itemView.findViewById(R.id.location_number);
        }
    }
}
