/*
 * Shows a list of location transit details in a RecyclerView, one row per item with its location
 * code, and narrows the list by a text query. Two list fields are kept: the full list and the list
 * drawn on screen. set makes both fields point at one list, and an empty query puts them back on
 * that one list, while a non-empty query swaps in a new, separate list for the screen. Every
 * position handed out by taps, get and changePosition indexes the on-screen list. A tap reports
 * the row through ActionCallback, and a long press stores its position for getPosition.
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2TransferDispatchDetailLocationAdapter extends RecyclerView.Adapter<V2TransferDispatchDetailLocationAdapter.ViewHolder> implements Filterable {

    /**
     * Only changePosition writes this, and only to true, so it stays true after the first swap
     * until a caller resets it.
     */
    public boolean changedPosition;
    private ArrayList<V2LocationTransitDetail> locationTransitDetails = new ArrayList<>();
    /**
     * Rows are drawn from this list. It is either the same object as the full list or a filter
     * result holding a subset of that list's items.
     */
    private ArrayList<V2LocationTransitDetail> filteredLocationTransitDetails = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Row index stored on the last long press; it is zero until one happens.
     */
    private int position;

    public V2TransferDispatchDetailLocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer_dispatch_detail_locations_v2, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per created view and reads the holder's position at tap
        // time, so it stays correct after the view is rebound to another row.
        view.setOnClickListener(view1 -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            // NO_POSITION comes back while the row is being removed or the data is changing, and
            // indexing the list with it would throw.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(this.filteredLocationTransitDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        V2LocationTransitDetail locationTransitDetail = this.filteredLocationTransitDetails.get(position);
        holder.locations_text.setText(locationTransitDetail.LocationCode);
        // Returning false leaves the long press unconsumed, so other long-click handling on the
        // view, such as a context menu, still runs after the position is stored.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getAdapterPosition()); //sets item position on long click
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // A null list, which set accepts, counts as zero rows instead of throwing.
        return this.filteredLocationTransitDetails != null ? this.filteredLocationTransitDetails.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView locations_text;

        ViewHolder(View itemView) {
            super(itemView);
            locations_text = itemView.findViewById(R.id.locations_text);
        }
    }

    public V2LocationTransitDetail get(int position){
        return this.filteredLocationTransitDetails.get(position);
    }

    public void set(ArrayList<V2LocationTransitDetail> locationTransitDetails){
        this.locationTransitDetails = locationTransitDetails;
        // Both fields share the caller's list, so later add, clear or changePosition calls change
        // the full list and the shown list alike.
        this.filteredLocationTransitDetails = locationTransitDetails;
        this.notifyDataSetChanged();
    }

    public void add(ArrayList<V2LocationTransitDetail> locationTransitDetails) {
        this.locationTransitDetails.addAll(locationTransitDetails);
        // This compares references, not contents. When both fields are one object, one addAll
        // already updates the shown list, and a second would double every item. While a filter is
        // active, new items go to the end of the shown list even if they do not match the query.
        if (this.filteredLocationTransitDetails != this.locationTransitDetails) {
            this.filteredLocationTransitDetails.addAll(locationTransitDetails);
        }
        this.notifyDataSetChanged();
    }

    public void clear() {
        // The size is read before clearing so that the removal notice covers every row that was on
        // screen.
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

    public void changePosition(int from_position, int to_position) {
        changedPosition = true;
        // Only the shown list is swapped. While a filter result is showing, the full list keeps
        // its order, and an empty query later brings that order back. Example: swapping 0 and 2 in
        // [A, B, C] gives [C, B, A].
        Collections.swap(filteredLocationTransitDetails, from_position, to_position);
        notifyItemMoved(from_position, to_position);
        notifyDataSetChanged();
    }

    public interface ActionCallback {
        void onEdit(V2LocationTransitDetail model, int position);

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // performFiltering runs on a worker thread. The query and every searched field are
                // lowercased, so matching ignores case. Example: the query "A-01" becomes "a-01"
                // and matches a row whose LocationCode is "A-01-02".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationTransitDetail> result;
                if (charString.isEmpty()) {
                    // This returns the full list itself, not a copy, so after publishing the two
                    // fields are one object again.
                    result = locationTransitDetails;
                } else {
                    ArrayList<V2LocationTransitDetail> filteredList = new ArrayList<>();
                    for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                        // A row is kept if any one of the four fields contains the query.
                        if (locationTransitDetail.LocationCode.toLowerCase().contains(charString) ||
                                locationTransitDetail.Reference.toLowerCase().contains(charString) ||
                                locationTransitDetail.ProductName.toLowerCase().contains(charString) ||
                                locationTransitDetail.DocumentCode.toLowerCase().contains(charString)) {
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
                // publishResults runs on the main thread, where the shown list is replaced and
                // every row is rebound.
                filteredLocationTransitDetails = (ArrayList<V2LocationTransitDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
