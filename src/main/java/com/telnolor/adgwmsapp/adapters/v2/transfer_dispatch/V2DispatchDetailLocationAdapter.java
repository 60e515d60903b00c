/*
 * Shows the picked quantity at each location for one item in a scrolling list, and lets the list
 * be narrowed by a text search. Two lists are kept: the full list from set() or add(), and the
 * shown list, which the filter replaces and which every position refers to. After set() or an
 * empty search both fields point at the same list, so a change made through one shows in the
 * other. A tap reports the tapped entry and its shown position to the ActionCallback given at
 * construction, and a long press only records that position for getPosition().
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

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

public class V2DispatchDetailLocationAdapter extends RecyclerView.Adapter<V2DispatchDetailLocationAdapter.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered list; performFiltering always searches this one.
     */
    private ArrayList<V2LocationTransitDetail> locationTransitDetails = new ArrayList<>();
    /**
     * List being shown; binding, clicks, get() and swaps all index into this one, not the full
     * list.
     */
    private ArrayList<V2LocationTransitDetail> filteredLocationTransitDetails = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Shown position of the last long-pressed row, stored by the listener set in onBindViewHolder;
     * it stays 0 until a long press happens.
     */
    private int position;
    /**
     * Set by changePosition(); nothing in this class sets it back to false.
     */
    public boolean changedPosition;

    public V2DispatchDetailLocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dispatch_detail_location_v2, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per view holder, so it asks for the current position at
        // click time instead of keeping the bound one. NO_POSITION appears while a row is being
        // removed or just after the data was reset, and such clicks are dropped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationTransitDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2LocationTransitDetail location = this.filteredLocationTransitDetails.get(position);

        // Surrounding whitespace is removed from the code before display; LocationCode must not be
        // null here.
        holder.location_text.setText(location.LocationCode.trim());
        holder.quantity_text.setText(String.valueOf(location.PickedQuantity));

        // Returning false leaves the long press unconsumed, so the view's own long-click handling
        // still runs after the position is stored.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredLocationTransitDetails != null ? filteredLocationTransitDetails.size() : 0;
    }

    public V2LocationTransitDetail get(int position) {
        return this.filteredLocationTransitDetails.get(position);
    }

    /**
     * Keeps the caller's list object itself, not a copy, as both the full and the shown list, so
     * later add() or clear() calls change the caller's list too.
     */
    public void set(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        this.locationTransitDetails = locationTransitDetails;
        this.filteredLocationTransitDetails = locationTransitDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        this.locationTransitDetails.addAll(locationTransitDetails);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredLocationTransitDetails != this.locationTransitDetails) {
            this.filteredLocationTransitDetails.addAll(locationTransitDetails);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // The size is read before clearing, because afterwards it is 0 and the removal notice
        // would cover no rows; with 4 shown rows this sends notifyItemRangeRemoved(0, 4).
        int size = filteredLocationTransitDetails.size();
        filteredLocationTransitDetails.clear();
        locationTransitDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() { return this.position; }

    public void setPosition(int position) { this.position = position; }

    public void changePosition(int fromPosition, int toPosition) {
        this.changedPosition = true;
        // Swaps only in the shown list. With no active search that is the same object as the full
        // list, so the full order changes as well; under a search the full list keeps its order.
        Collections.swap(filteredLocationTransitDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Both the search text and each field are lowercased, so matching ignores case:
                // "b-01" finds LocationCode "B-01A".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationTransitDetail> result;
                if (charString.isEmpty()) {
                    // Returns the full list object itself, which is how the two fields come to
                    // share one list after publishResults.
                    result = locationTransitDetails;
                } else {
                    ArrayList<V2LocationTransitDetail> filteredList = new ArrayList<>();
                    for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                        // A row is kept if any of these four fields contains the text anywhere;
                        // each of the four fields must be non-null.
                        if (locationTransitDetail.LocationCode.toLowerCase().contains(charString) ||
                            locationTransitDetail.Reference.toLowerCase().contains(charString) ||
                            locationTransitDetail.DocumentCode.toLowerCase().contains(charString) ||
                            locationTransitDetail.ProductName.toLowerCase().contains(charString)) {
                            filteredList.add(locationTransitDetail);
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
                // Filter runs performFiltering on a worker thread and this method on the main
                // thread; the shown list is replaced whole and every row is redrawn.
                filteredLocationTransitDetails = (ArrayList<V2LocationTransitDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView location_text, quantity_text;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            location_text = itemView.findViewById(R.id.location_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
            cardView = itemView.findViewById(R.id.cardView);
        }

    }

    /**
     * Receives the tapped entry and its index in the shown list, which can differ from its index
     * in the full list while a search is active.
     */
    public interface ActionCallback {
        void onEdit(V2LocationTransitDetail locationTransitDetail, int position);
    }
}
