/*
 * Shows transfer dispatch detail lines in a RecyclerView. Each row shows a number, the reference,
 * the unit, the picked and requested quantities, a colour for picking progress and a nested list
 * of location transit details that can be collapsed. Two list fields back it: the full list given
 * to set() and add(), and the displayed list that binding, clicks, filtering, clear() and
 * changePosition() use. set() makes both fields the same list object, and an empty filter query
 * makes them share again, so changes made to the displayed list can also reach the full list. Taps
 * go to the ActionCallback with the displayed item and its position, while long presses only store
 * the position for getPosition().
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch.V2TransferDispatchDetailLocationAdapter;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2TransferReceptionDetailAdapter extends RecyclerView.Adapter<V2TransferReceptionDetailAdapter.ViewHolder>
        implements Filterable, V2TransferDispatchDetailLocationAdapter.ActionCallback {

    /**
     * Last long-pressed adapter position, written by the long-click listener; it keeps its
     * previous value (0 at first) until another long press or a setPosition() call.
     */
    private int position;
    /**
     * Set to true by changePosition() and never reset inside this class.
     */
    public boolean changedPosition;

    /**
     * Full list that filtering searches; the displayed list below is either this same object or a
     * separate filtered list.
     */
    private ArrayList<V2TransferDispatchDetail> transfersDispatchDetails = new ArrayList<>();
    private ArrayList<V2TransferDispatchDetail> filteredTransfersDispatchDetails = new ArrayList<>();

    private final ActionCallback callback;

    private final Context context;

    public V2TransferReceptionDetailAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_transfer_reception_detail_v2, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // The position is read when the click happens, not when the holder is created, because the
        // holder is reused for other rows; NO_POSITION is skipped while the row has no valid
        // position during layout changes.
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
        V2TransferDispatchDetail transfersDispatchDetail = filteredTransfersDispatchDetails.get(position);

        // The prefix is the 1-based displayed position, e.g. position 0 shows "1 - " before the
        // item name, so the label changes when rows are moved or filtered.
        holder.product_name.setText((position + 1) + " - " + transfersDispatchDetail.ItemName);

        holder.product_reference.setText(transfersDispatchDetail.ProductReference);
        holder.product_unit.setText(transfersDispatchDetail.ItemUnit);

        // Returning false leaves the long press unconsumed, so other long-click handling, such as
        // a context menu, can still run after the position is stored.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });

        holder.cardViewChildRecyclerView.setVisibility(transfersDispatchDetail.isExpanded ? View.VISIBLE : View.GONE);
        holder.expandedImageView.setImageResource(transfersDispatchDetail.isExpanded ? R.drawable.ic_arrow_drop_up_48 : R.drawable.ic_arrow_drop_down_48);

        // The listener captures this row's item and reads isExpanded before flipping it: a
        // collapsed row (false) is made visible and gets the up arrow, then the flag becomes true.
        // The flag lives on the item, so the state survives rebinding.
        holder.expandedImageView.setOnClickListener(v -> {
            holder.cardViewChildRecyclerView.setVisibility(transfersDispatchDetail.isExpanded ? View.GONE : View.VISIBLE);

            holder.expandedImageView.setImageResource(transfersDispatchDetail.isExpanded ? R.drawable.ic_arrow_drop_down_48 : R.drawable.ic_arrow_drop_up_48);

            transfersDispatchDetail.isExpanded = !transfersDispatchDetail.isExpanded;
        });

        // A new child adapter is built on every bind, with this adapter as its callback, whose
        // onEdit does nothing.
        V2TransferDispatchDetailLocationAdapter transferDispatchDetailLocationAdapter = new V2TransferDispatchDetailLocationAdapter(this);
        holder.childRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.childRecyclerView.setHasFixedSize(true);
        holder.childRecyclerView.setAdapter(transferDispatchDetailLocationAdapter);
        transferDispatchDetailLocationAdapter.set(transfersDispatchDetail.LocationTransitDetails);

        holder.product_quantity.setText(transfersDispatchDetail.PickedQuantity + " / " + transfersDispatchDetail.TransferRequestQuantity);

        // Example: 3 / 5 picked gives the incomplete colour, 5 / 5 gives the picked colour, and 0
        // / 5 falls to the else branch with the not-picked colour, as does any picked quantity of
        // 0 or below.
        if (transfersDispatchDetail.PickedQuantity > 0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context, (transfersDispatchDetail.PickedQuantity == transfersDispatchDetail.TransferRequestQuantity ? R.color.color_picked : R.color.color_incomplete_picking)));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_not_picked));
        }
    }

    @Override
    public int getItemCount() {
        return filteredTransfersDispatchDetails.size();
    }

    /**
     * Returns the displayed list field itself, so it reflects the current filter, and changes a
     * caller makes to it reach the adapter without any notify call.
     */
    public ArrayList<V2TransferDispatchDetail> getAll() {
        return filteredTransfersDispatchDetails;
    }

    public V2TransferDispatchDetail get(int position) {
        return filteredTransfersDispatchDetails.get(position);
    }

    public void set(ArrayList<V2TransferDispatchDetail> transfersDispatchDetails) {
        this.transfersDispatchDetails = transfersDispatchDetails;
        this.filteredTransfersDispatchDetails = transfersDispatchDetails;
        notifyDataSetChanged();
    }

    /**
     * Appends to the full list, and to the displayed list only when it is a separate filtered
     * list, so shared items are not added twice. New items are not checked against the current
     * query.
     */
    public void add(ArrayList<V2TransferDispatchDetail> transfersDispatchDetails) {
        this.transfersDispatchDetails.addAll(transfersDispatchDetails);
        // After set() both fields may point to the same list
        if (this.filteredTransfersDispatchDetails != this.transfersDispatchDetails) {
            this.filteredTransfersDispatchDetails.addAll(transfersDispatchDetails);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the displayed list is cleared. When it is shared with the full list, both become empty;
     * otherwise a later empty query brings the rows back. The size is read before clearing so the
     * removal range covers every former row.
     */
    public void clear() {
        int size = filteredTransfersDispatchDetails.size();
        filteredTransfersDispatchDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Swaps within the displayed list, which also reorders the full list when both are the same
     * object. The full rebind after notifyItemMoved refreshes the 1-based number labels of the
     * moved rows.
     */
    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        Collections.swap(filteredTransfersDispatchDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Under Android's Filter, performFiltering runs on a worker thread and publishResults runs
        // on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2TransferDispatchDetail> result;
                // An empty query returns the full list object itself, so the two fields share one
                // list again after publishing.
                if (charString.isEmpty()) {
                    result = transfersDispatchDetails;
                } else {
                    ArrayList<V2TransferDispatchDetail> filteredList = new ArrayList<>();
                    for (V2TransferDispatchDetail transfersDispatchDetail : transfersDispatchDetails) {
                        // Case-insensitive substring match on name, reference or unit; e.g. the
                        // query "BOX" is lowered to "box" and matches a unit of "Box".
                        if (transfersDispatchDetail.ItemName.toLowerCase().contains(charString)
                                || transfersDispatchDetail.ProductReference.toLowerCase().contains(charString)
                                || transfersDispatchDetail.ItemUnit.toLowerCase().contains(charString)) {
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
                // Replaces the displayed list reference rather than copying into the existing
                // list.
                filteredTransfersDispatchDetails = (ArrayList<V2TransferDispatchDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Required by the child location adapter's callback; taps on location rows have no effect
     * here.
     */
    @Override
    public void onEdit(V2LocationTransitDetail locationTransitDetail, int position) {

    }

    /**
     * Holds the row's views, looked up once per inflated layout, so binding does not search the
     * view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView product_name, product_reference, product_unit, product_quantity;

        ImageView expandedImageView;

        CardView cardView, cardViewChildRecyclerView;

        RecyclerView childRecyclerView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);

            expandedImageView = itemView.findViewById(R.id.expandedImageView);

            cardView = itemView.findViewById(R.id.cardView);
            cardViewChildRecyclerView = itemView.findViewById(R.id.cardViewChildRecyclerView);

            childRecyclerView = itemView.findViewById(R.id.childRecyclerView);
        }
    }

    /**
     * Implemented by the host to handle a tapped row; position is the index in the displayed,
     * possibly filtered, list.
     */
    public interface ActionCallback {
        void onEdit(V2TransferDispatchDetail transferDispatchDetail, int position);
    }
}
