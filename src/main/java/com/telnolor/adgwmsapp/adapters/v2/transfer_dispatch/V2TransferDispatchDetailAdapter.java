/*
 * Lists the items of a transfer dispatch, each row showing a running number, name, reference, unit
 * and picked-versus-requested quantity, coloured by picking progress, with an expandable nested
 * list of the locations the item was picked from. Each bind builds a fresh
 * V2DispatchDetailLocationAdapter over the item's own LocationTransitDetails list and passes this
 * adapter as its callback, so location taps arrive at onEdit here. Expansion state lives in the
 * model's isExpanded flag rather than in the view holder, so a recycled row shows the right state
 * when rebound. A full list and a shown list are kept, and search, taps, long presses and swaps
 * all work on the shown list.
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2TransferDispatchDetailAdapter extends RecyclerView.Adapter<V2TransferDispatchDetailAdapter.ViewHolder> implements Filterable, V2DispatchDetailLocationAdapter.ActionCallback {
    /**
     * Full list of items; the search always filters from this one.
     */
    private ArrayList<V2TransferDispatchDetail> transfersDispatchDetails = new ArrayList<>();
    /**
     * Rows on screen; positions everywhere in this adapter index into this list.
     */
    private ArrayList<V2TransferDispatchDetail> filteredTransfersDispatchDetails = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Shown position of the last long-pressed row, 0 before any long press.
     */
    private int position;
    /**
     * Turned on by changePosition(); this class never clears it.
     */
    public boolean changedPosition;
    /**
     * Used only to resolve the background colour resources in onBindViewHolder.
     */
    private final Context context;

    public V2TransferDispatchDetailAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer_dispatch_detail_v2, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The position is looked up at click time, since the holder may have moved since binding,
        // and NO_POSITION clicks on rows being removed are skipped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredTransfersDispatchDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2TransferDispatchDetail transferDispatchDetail = this.filteredTransfersDispatchDetails.get(position);

        // Numbering is counted from 1. The addition happens before the text join, so position 0
        // shows "1 - " followed by ItemName.
        String product_name = position + 1 + " - " + transferDispatchDetail.ItemName;
        holder.product_name.setText(product_name);
        holder.product_reference.setText(transferDispatchDetail.ProductReference);
        holder.product_unit.setText(transferDispatchDetail.ItemUnit);

        // Returning false records the position but leaves the long press unconsumed, so the view's
        // own long-click handling still runs.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });

        // Restores the nested list's visibility and arrow from the model flag, so a recycled
        // holder does not keep the previous item's state.
        holder.relativeLayoutChild.setVisibility(transferDispatchDetail.isExpanded ? View.VISIBLE : View.GONE);
        holder.expandedImageView.setImageResource(transferDispatchDetail.isExpanded ? R.drawable.ic_arrow_drop_up_48 : R.drawable.ic_arrow_drop_down_48);

        // Toggles the nested list of locations
        holder.expandedImageView.setOnClickListener(v -> {
            // The flag is read before it is flipped, so the view is set to the opposite of the
            // current state. If isExpanded is true, the child layout is hidden, the down arrow is
            // shown, and the flag becomes false.
            holder.relativeLayoutChild.setVisibility(transferDispatchDetail.isExpanded ? View.GONE : View.VISIBLE);
            holder.expandedImageView.setImageResource(transferDispatchDetail.isExpanded ? R.drawable.ic_arrow_drop_down_48 : R.drawable.ic_arrow_drop_up_48);
            transferDispatchDetail.isExpanded = !transferDispatchDetail.isExpanded;
        });

        // A new nested adapter is made on every bind, so a recycled row never shows the locations
        // of the item it held before.
        V2DispatchDetailLocationAdapter adapter = new V2DispatchDetailLocationAdapter(this);
        holder.childRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.childRecyclerView.setHasFixedSize(true);
        holder.childRecyclerView.setAdapter(adapter);
        // Hands the model's own list to the nested adapter by reference, so both show and change
        // the same list.
        adapter.set(transferDispatchDetail.LocationTransitDetails);

        // Shown as picked over requested, for example "3 / 5".
        String pickedQuantity = transferDispatchDetail.PickedQuantity + " / " + transferDispatchDetail.TransferRequestQuantity;
        holder.product_quantity.setText(pickedQuantity);

        // Three colours: a picked quantity above 0 that equals the request, as in 5 / 5, uses
        // color_picked. Any other quantity above 0, as in 3 / 5, uses color_incomplete_picking,
        // and 0 or below uses color_not_picked.
        if (transferDispatchDetail.PickedQuantity > 0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(this.context, transferDispatchDetail.PickedQuantity == transferDispatchDetail.TransferRequestQuantity ? R.color.color_picked : R.color.color_incomplete_picking));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_not_picked));
        }
    }

    @Override
    public int getItemCount() { return filteredTransfersDispatchDetails.size(); }

    /**
     * Returns the live shown list, not a copy.
     */
    public ArrayList<V2TransferDispatchDetail> getAll() {
        return this.filteredTransfersDispatchDetails;
    }

    public V2TransferDispatchDetail get(int position) {
        return this.filteredTransfersDispatchDetails.get(position);
    }

    /**
     * Keeps the caller's list by reference as both the full and the shown list.
     */
    public void set(ArrayList<V2TransferDispatchDetail> transfersDispatchDetails) {
        this.transfersDispatchDetails = transfersDispatchDetails;
        this.filteredTransfersDispatchDetails = transfersDispatchDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2TransferDispatchDetail> transfersDispatchDetails) {
        this.transfersDispatchDetails.addAll(transfersDispatchDetails);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredTransfersDispatchDetails != this.transfersDispatchDetails) {
            this.filteredTransfersDispatchDetails.addAll(transfersDispatchDetails);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // The count is read first because it is 0 after clearing. Only the shown list is emptied,
        // which also empties the full list when the two are the same object, as after set() or an
        // empty search.
        int size = filteredTransfersDispatchDetails.size();
        filteredTransfersDispatchDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() { return this.position; }

    public void setPosition(int position) { this.position = position; }

    public void changePosition(int fromPosition, int toPosition) {
        this.changedPosition = true;
        // Only the shown list is swapped; it is the full list too unless a search is active.
        Collections.swap(filteredTransfersDispatchDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lowercasing the text and each field makes the match ignore case.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2TransferDispatchDetail> result;
                if (charString.isEmpty()) {
                    // Returning the full list object makes the shown field share it once the
                    // results are published.
                    result = transfersDispatchDetails;
                } else {
                    ArrayList<V2TransferDispatchDetail> filteredList = new ArrayList<>();
                    for (V2TransferDispatchDetail transfersDispatchDetail : transfersDispatchDetails) {
                        // Keeps an item if its name, reference or unit contains the text anywhere;
                        // all three must be non-null.
                        if (transfersDispatchDetail.ItemName.toLowerCase().contains(charString) ||
                            transfersDispatchDetail.ProductReference.toLowerCase().contains(charString) ||
                            transfersDispatchDetail.ItemUnit.toLowerCase().contains(charString)) {
                            filteredList.add(transfersDispatchDetail);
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
                // Called on the main thread after filtering on a worker thread; the shown list is
                // replaced whole and every row is redrawn.
                filteredTransfersDispatchDetails = (ArrayList<V2TransferDispatchDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Serves as the callback for every nested location adapter built in onBindViewHolder.
     */
    @Override
    public void onEdit(V2LocationTransitDetail locationTransitDetail, int position) {

    }

    /**
     * Looks up the row's views, including the nested list and its container, once per inflated
     * layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name, product_reference, product_unit, product_quantity;
        ImageView expandedImageView;
        CardView cardView;
        RelativeLayout relativeLayoutChild;
        RecyclerView childRecyclerView;

        ViewHolder(View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            expandedImageView = itemView.findViewById(R.id.expandedImageView);
            cardView = itemView.findViewById(R.id.cardView);
            relativeLayoutChild = itemView.findViewById(R.id.relativeLayoutChild);
            childRecyclerView = itemView.findViewById(R.id.childRecyclerView);
        }

    }

    /**
     * Receives the tapped item and its index in the shown list, which can differ from its
     * full-list index during a search.
     */
    public interface ActionCallback {
        void onEdit(V2TransferDispatchDetail transfersDispatchDetail, int position);
    }
}
