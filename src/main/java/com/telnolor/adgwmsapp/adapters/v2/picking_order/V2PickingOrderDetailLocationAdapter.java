/*
 * Shows a filterable list of picking product details in a RecyclerView, with each row listing the
 * location codes of that detail's transit entries, one per line. Two lists are kept: the full list
 * given to set() and the list now shown, which the filter replaces. Positions, binds, get() and
 * taps all index the shown list. A tap sends the shown item and its position to the
 * ActionCallback, while a long press only records the position for getPosition(). clear() and
 * changePosition act on the shown list only, which is also the full list whenever both fields hold
 * the same object.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_order;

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
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2PickingOrderDetailLocationAdapter extends RecyclerView.Adapter<V2PickingOrderDetailLocationAdapter.ViewHolder> implements Filterable {
    private ArrayList<V2PickingProductDetail> pickingProductDetails = new ArrayList<>();
    /**
     * Rows on screen. Every position given to onBindViewHolder, get and the click callback indexes
     * this list, not the full one.
     */
    private ArrayList<V2PickingProductDetail> filteredPickingProductDetails = new ArrayList<>();
    /**
     * The last row that was long-pressed, stored by the row's long-click listener. It can hold
     * RecyclerView.NO_POSITION (-1) if the press comes while the row is not bound to a position.
     */
    private int position;
    private final ActionCallback callback;
    /**
     * Set to true by changePosition so that callers can tell the order was rearranged.
     */
    public boolean changedPosition;

    public V2PickingOrderDetailLocationAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_order_detail_locations_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once for each created view, not on each bind, so it reads the
        // holder's position at click time. NO_POSITION is skipped so that get() is never called
        // with -1.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingProductDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2PickingProductDetail pickingProductDetail = filteredPickingProductDetails.get(position);

        StringBuilder stringBuilder = new StringBuilder();
        // Builds one line for each transit entry. For example, codes A1 and B2 give "A1\nB2\n",
        // and trim() below drops the final newline.
        for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
            stringBuilder.append(locationTransitDetail.LocationCode).append("\n");
        }

        holder.locations_text.setText(stringBuilder.toString().trim());

        // Returning false leaves the long press unconsumed, so any other long-click handling on
        // the row still runs. The listener only records which row was pressed.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 instead of throwing when set() was given null.
        return filteredPickingProductDetails != null ? filteredPickingProductDetails.size() : 0;
    }

    public V2PickingProductDetail get(int position) {
        return filteredPickingProductDetails.get(position);
    }

    /**
     * Stores the caller's list object itself in both fields, without copying it, so later add()
     * calls grow the caller's list. It then asks for every row to be redrawn.
     */
    public void set(ArrayList<V2PickingProductDetail> pickingProductDetails) {
        this.pickingProductDetails = pickingProductDetails;
        this.filteredPickingProductDetails = pickingProductDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingProductDetail> pickingProductDetails) {
        this.pickingProductDetails.addAll(pickingProductDetails);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredPickingProductDetails != this.pickingProductDetails) {
            this.filteredPickingProductDetails.addAll(pickingProductDetails);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // The size is taken before clearing so that the removal notice covers every row that was
        // shown. Only the shown list is emptied, which also empties the full list when both fields
        // hold the same object.
        int size = filteredPickingProductDetails.size();
        filteredPickingProductDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Swaps the two entries in the shown list only. For example, (0, 2) on [a, b, c] gives [c, b,
     * a]. The notifyDataSetChanged after notifyItemMoved redraws every row, so row contents follow
     * the new order.
     */
    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        Collections.swap(filteredPickingProductDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public interface ActionCallback {
        void onEdit(V2PickingProductDetail pickingProductDetail, int position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread. The query is lowercased once and each field
                // is lowercased per item, so matching ignores case; for example, "BOX" matches a
                // Unit of "box".
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2PickingProductDetail> result;
                // An empty query returns the full list object itself, not a copy, so after
                // publishing, both fields share it again.
                if (charString.isEmpty()) {
                    result = pickingProductDetails;
                } else {
                    ArrayList<V2PickingProductDetail> filteredList = new ArrayList<>();
                    for (V2PickingProductDetail pickingProduct : pickingProductDetails) {
                        // An item is kept if any of Name, Reference, Brand or Unit contains the
                        // query. All four are dereferenced, so each must be non-null.
                        if (pickingProduct.Name.toLowerCase().contains(charString) || pickingProduct.Reference.toLowerCase().contains(charString) || pickingProduct.Brand.toLowerCase().contains(charString) || pickingProduct.Unit.toLowerCase().contains(charString)) {
                            filteredList.add(pickingProduct);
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
                // Runs on the main thread and replaces only the shown list reference. The full
                // list is left as it is.
                filteredPickingProductDetails = (ArrayList<V2PickingProductDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView locations_text;
        CardView cardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            locations_text = itemView.findViewById(R.id.locations_text);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
