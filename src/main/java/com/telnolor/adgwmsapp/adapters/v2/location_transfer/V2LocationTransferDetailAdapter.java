/*
 * Shows the lines of a location transfer in a RecyclerView, with a text filter and row reordering.
 * set stores one list as both the source and the displayed list, and the filter replaces only the
 * displayed list. Binding, clicks, get and changePosition all read the displayed list, so every
 * index is a position in the filtered view. A tap passes the tapped line and its position to the
 * ActionCallback. A long press records that row's position for getPosition to return later.
 */
package com.telnolor.adgwmsapp.adapters.v2.location_transfer;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2LocationTransferDetailAdapter extends RecyclerView.Adapter<V2LocationTransferDetailAdapter.ViewHolder> implements Filterable {
    /**
     * Source list that the filter searches. After set it is the same object as the displayed list,
     * until a non-empty query builds a separate one.
     */
    private ArrayList<V2LocationTransferDetail> locationTransferDetails = new ArrayList<>();
    private ArrayList<V2LocationTransferDetail> filteredLocationTransferDetails = new ArrayList<>();
    /**
     * Set to true by changePosition and not cleared anywhere in this class, so callers can check
     * it to see whether rows were reordered.
     */
    public boolean changedPosition;
    private final ActionCallback callback;
    /**
     * Last long-pressed row, written by the long-click listener set in onBindViewHolder; it is 0
     * until the first long press.
     */
    private int position;

    public V2LocationTransferDetailAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location_transfer_detail, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // The listener is attached once per holder and reads the adapter position at click time,
        // so it stays correct after moves or filtering. NO_POSITION is skipped because it occurs
        // while the holder is not bound to a row.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationTransferDetails.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        V2LocationTransferDetail locationTransferDetail = filteredLocationTransferDetails.get(position);

        // The number is the 1-based position in the displayed list, not in the source list. For
        // example, position 0 with item name Bolt shows "1 - Bolt".
        String name = (position + 1) + " - " + locationTransferDetail.ItemName;
        String quantity = String.valueOf(locationTransferDetail.ItemQuantity);

        holder.product_name.setText(name);
        holder.product_reference.setText(locationTransferDetail.ProductReference);
        holder.product_unit.setText(locationTransferDetail.ItemUnit);
        holder.product_quantity.setText(quantity);

        // Returning false leaves the long press unconsumed, so the event can still be handled
        // elsewhere after the position is stored.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredLocationTransferDetails.size();
    }

    public V2LocationTransferDetail get(int position) {
        return filteredLocationTransferDetails.get(position);
    }

    /**
     * The same list object becomes both the source and the displayed list. Swaps and clears on the
     * displayed list therefore also change the source until a filter replaces the displayed list.
     */
    public void set(ArrayList<V2LocationTransferDetail> locationTransferDetails) {
        this.locationTransferDetails = locationTransferDetails;
        filteredLocationTransferDetails = locationTransferDetails;
        notifyDataSetChanged();
    }

    /**
     * The size is read before clearing because notifyItemRangeRemoved needs the count of removed
     * rows. When both fields share one list, this also empties the source.
     */
    public void clear() {
        final int size = filteredLocationTransferDetails.size();
        filteredLocationTransferDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name, product_reference, product_unit, product_quantity;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);

            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);

            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Swaps the two entries rather than shifting the rows between them. On [A, B, C], moving 0 to
     * 1 gives [B, A, C], but moving 0 to 2 gives [C, B, A] rather than [B, C, A].
     */
    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        Collections.swap(filteredLocationTransferDetails, fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
        // The full refresh after the move rebinds every row, so the 1-based numbers shown before
        // the names match their new order.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and publishResults runs on the main
        // thread, so only publishResults replaces the displayed list and notifies the
        // RecyclerView.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the whole source list. Otherwise a row is kept if its
                // lowercased name, reference or unit contains the lowercased query.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationTransferDetail> resultList;
                if (charString.isEmpty()) {
                    resultList = locationTransferDetails;
                } else {
                    ArrayList<V2LocationTransferDetail> filteredList = new ArrayList<>();
                    for (V2LocationTransferDetail locationTransferDetail : locationTransferDetails) {
                        // ItemName, ProductReference and ItemUnit are lowercased without null
                        // checks, so every line needs all three set before a non-empty query runs.
                        if (locationTransferDetail.ItemName.toLowerCase().contains(charString)
                                || locationTransferDetail.ProductReference.toLowerCase().contains(charString)
                                || locationTransferDetail.ItemUnit.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(locationTransferDetail);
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
                // The cast holds because performFiltering always stores an ArrayList. For an empty
                // query the source list object itself becomes the displayed list again.
                filteredLocationTransferDetails = (ArrayList<V2LocationTransferDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ActionCallback{
        void onEdit(V2LocationTransferDetail locationTransferDetail, int position);
    }
}
