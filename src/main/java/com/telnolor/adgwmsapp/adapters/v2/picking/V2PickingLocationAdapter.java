/*
 * Lists the locations of a picking line, showing each location code with the quantity picked
 * there, and passes a tapped row to the caller through ActionCallback. Like the other picking
 * adapters, it keeps a full list and a visible list. set() makes the two fields the same object.
 * The Filter from getFilter() either restores that state or replaces the visible list with matches
 * from the full one. Clicks, long presses, get() and changePosition() all index the visible list.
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

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2PickingLocationAdapter extends RecyclerView.Adapter<V2PickingLocationAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that every filter pass searches.
     */
    private ArrayList<V2LocationTransitDetail> locationTransitDetails = new ArrayList<>();
    /**
     * Visible list used for binding and clicks; it shares its object with the full list until a
     * non-empty query is published.
     */
    private ArrayList<V2LocationTransitDetail> filteredLocationTransitDetails = new ArrayList<>();

    private final ActionCallback callback;
    /**
     * Adapter position of the last long-pressed row, read back with getPosition().
     */
    private int position;
    /**
     * Raised by changePosition() and not cleared by this adapter.
     */
    public boolean changedPosition;

    public V2PickingLocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    public interface ActionCallback {
        void onEdit(V2LocationTransitDetail locationTransitDetail, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView location_text;
        TextView quantity_text;

        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            this.location_text = itemView.findViewById(R.id.location_text);
            this.quantity_text = itemView.findViewById(R.id.quantity_text);

            this.cardView = itemView.findViewById(R.id.cardView);
        }
    }

    @NonNull
    @Override
    public V2PickingLocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_location_v2, parent, false);
        ViewHolder viewHolder = new V2PickingLocationAdapter.ViewHolder(view);

        // The position is looked up at click time, so moved or recycled rows report the right
        // item; clicks while the position is NO_POSITION are ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationTransitDetails.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull V2PickingLocationAdapter.ViewHolder holder, final int position) {
        V2LocationTransitDetail locationTransitDetail = filteredLocationTransitDetails.get(position);

        // Leading and trailing whitespace is removed for display only; the stored code keeps it.
        holder.location_text.setText(locationTransitDetail.LocationCode.trim());
        // Converted to a string first, because setText given an int treats it as a resource id.
        holder.quantity_text.setText(String.valueOf(locationTransitDetail.PickedQuantity));

        // Records the row position; returning false leaves the long press free for other handlers
        // such as a context menu.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the visible list is null, for example after set(null).
        return this.filteredLocationTransitDetails != null ? filteredLocationTransitDetails.size() : 0;
    }

    public V2LocationTransitDetail get(int position) {
        return filteredLocationTransitDetails.get(position);
    }

    public void set(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        this.locationTransitDetails = locationTransitDetails;
        this.filteredLocationTransitDetails = this.locationTransitDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        this.locationTransitDetails.addAll(locationTransitDetails);
        // Identity check: with no filter active both fields are one list that already received the
        // items above; with a filter active the new items are appended unchecked against the
        // query.
        if (this.filteredLocationTransitDetails != this.locationTransitDetails) {
            this.filteredLocationTransitDetails.addAll(locationTransitDetails);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both the visible list and the full list.
     */
    public void clear() {
        // The size is read before clearing so the removal notice matches the rows on screen.
        int size = this.filteredLocationTransitDetails.size();
        this.filteredLocationTransitDetails.clear();
        this.locationTransitDetails.clear();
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

        // A swap, not a move: swapping 1 and 3 in [A, B, C, D] gives [A, D, C, B]; with no filter
        // active the full list changes too.
        Collections.swap(filteredLocationTransitDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationTransitDetail> results;

                if (charString.isEmpty()) {
                    // An empty query puts the full list object back as the visible list.
                    results = locationTransitDetails;
                } else {
                    ArrayList<V2LocationTransitDetail> filteredList = new ArrayList<>();

                    for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                        // Keeps a row when any of four fields contains the lowercased query:
                        // location code, reference, document code or product name; "a1" keeps a
                        // row whose reference is "A10".
                        if (locationTransitDetail.LocationCode.toLowerCase().contains(charString)
                                || locationTransitDetail.Reference.toLowerCase().contains(charString)
                                || locationTransitDetail.DocumentCode.toLowerCase().contains(charString)
                                || locationTransitDetail.ProductName.toLowerCase().contains(charString)) {
                            filteredList.add(locationTransitDetail);
                        }
                    }

                    results = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // Applied on the UI thread after filtering ran in the background, then every row
                // is rebound.
                filteredLocationTransitDetails = (ArrayList<V2LocationTransitDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
