/*
 * Feeds a RecyclerView with Location rows, each showing the id and name joined by a dash plus the
 * product quantity, and narrows them by a name search. The full list lives in locations, while
 * every row, click and lookup reads filteredLocations. setLocations gives both fields the same
 * list, and the filter replaces only filteredLocations. A tap hands the tapped Location to the
 * ActionCallback, and a long press records its row index so a caller can read it later through
 * getPosition.
 */
package com.telnolor.adgwmsapp.adapters.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.Location;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> implements
        Filterable {
    /**
     * locations is the unfiltered source that every search runs over; filteredLocations is what is
     * displayed and indexed.
     */
    private ArrayList<Location> locations = new ArrayList<>();
    private ArrayList<Location> filteredLocations = new ArrayList<>();
    private int position;
    private final ActionCallback callback;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView location_name_text;
        TextView products_quantity_text;

        ViewHolder(View itemView) {
            super(itemView);
            location_name_text = itemView.findViewById(R.id.location_name_text);
            products_quantity_text = itemView.findViewById(R.id.products_quantity_text);
        }
    }

    public LocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per holder and reads the position only at click time,
        // because the holder is rebound to other rows; clicks that arrive while the position is
        // NO_POSITION, such as during removal or a pending layout, are dropped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocations.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Location location = filteredLocations.get(position);
        // For LocationId 12 and Name "Aisle B" the row reads "12 - Aisle B".
        String locationName = location.LocationId + " - " + location.Name;

        holder.location_name_text.setText(locationName);
        holder.products_quantity_text.setText(String.valueOf(location.ProductsQuantity));

        // Returning false leaves the long press unconsumed so it still reaches further handling;
        // the stored index refers to filteredLocations, which is what getLocation expects.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredLocations.size();
    }

    public Location getLocation(int position) {
        return filteredLocations.get(position);
    }

    public void clear() {
        int size = filteredLocations.size();
        // When no search is active, filteredLocations and locations are the same list object, so
        // this also empties the list that later searches run over.
        filteredLocations.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
        filteredLocations = locations;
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
                // Runs on the Filter's worker thread; an empty query hands back the full list
                // itself rather than a copy.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<Location> result;
                if (charString.isEmpty()) {
                    result = locations;
                } else {
                    ArrayList<Location> filteredList = new ArrayList<>();
                    for (Location row : locations) {

                        // Both the name and the query are lowercased before comparing.
                        if (row.Name.toLowerCase().contains(charString)) {
                            filteredList.add(row);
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
                // Applied on the main thread, after which every visible row is rebound from the
                // new list.
                filteredLocations = (ArrayList<Location>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ActionCallback {
        void onEdit(Location location);
    }
}
