/*
 * Shows the lines of a purchase order reception as cards. Each card has a running number, the
 * product data, a "counted / still pending" quantity, a background colour for progress and an
 * optional expiry chip. The adapter keeps the full list and the list on screen; set() fills both,
 * and getFilter() swaps in a subset or the full list again. Tapping a card sends that line to
 * ActionCallback.onEdit. A long press only stores the row in position, which callers read back
 * later. setChangedPosition and changePosition turn on a blue highlight for the first row, and
 * changePosition also reorders rows.
 */
package com.telnolor.adgwmsapp.adapters.purchase_order;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter de RecyclerView para la vista {@link R.layout#list_item_purchase_order_reception_detail}
 */

public class PurchaseOrderReceptionDetailAdapter extends RecyclerView.Adapter<PurchaseOrderReceptionDetailAdapter.ViewHolder> implements Filterable {
    /**
     * The full list is what the filter always searches, so each query starts from every line. The
     * filtered list is what the RecyclerView shows, and every adapter position indexes it.
     */
    private ArrayList<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails = new ArrayList<>();
    private ArrayList<PurchaseOrderReceptionDetail> filteredPurchaseOrderReceptionDetails = new ArrayList<>();
    private final ActionCallback callback;
    private final Context context;
    /**
     * Adapter position of the last long-pressed row. Only setPosition writes it; it starts at 0
     * until a long press happens.
     */
    private int position;
    /**
     * When false, every row hides its expiry chip, even for products that expire.
     */
    private boolean showExpireBadge;

    public PurchaseOrderReceptionDetailAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @NonNull
    @Override
    public PurchaseOrderReceptionDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_purchase_order_reception_detail, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is set once per holder, so it asks for the adapter position at tap time
        // rather than keeping the one from bind, which goes stale after moves or filtering.
        view.setOnClickListener(view1 -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            // NO_POSITION occurs when the row was removed or a layout update is pending; in that
            // case the tap is ignored.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPurchaseOrderReceptionDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Grey "not picked" is the fallback colour when none of the conditions below match, which
        // includes a Quantity of 0.
        int color = ContextCompat.getColor(context, R.color.color_not_picked);
        PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = filteredPurchaseOrderReceptionDetails.get(position);
        // The number is the position in the filtered list plus one, so the first visible row reads
        // "1 - name" and numbering starts again after each filter.
        String productName = (position + 1) + " - " + purchaseOrderReceptionDetail.ProductName;
        // The right-hand figure is what is still pending: ordered quantity minus already received.
        // With 10 ordered and 4 received it shows "Quantity / 6".
        String productQuantity = purchaseOrderReceptionDetail.Quantity + " / " + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);
        // The checks run in order, so the first match wins. With 6 pending: Quantity 6 is soft
        // green; otherwise a moved first row is blue; then 8 is red (over-count); then 3 is
        // incomplete yellow; 0 keeps the grey default.
        if(purchaseOrderReceptionDetail.Quantity == (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received))
            color = ContextCompat.getColor(context, R.color.color_picked_soft);
        else if(changedPosition && position ==0)
            color = ContextCompat.getColor(context, R.color.blue);
        else if(purchaseOrderReceptionDetail.Quantity > (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received))
            color = ContextCompat.getColor(context, R.color.red);
        else if(purchaseOrderReceptionDetail.Quantity > 0)
            color = ContextCompat.getColor(context, R.color.color_incomplete_picking_soft);

        holder.product_name.setText(productName);
        holder.product_reference.setText(purchaseOrderReceptionDetail.ProductReference);
        holder.product_brand.setText(purchaseOrderReceptionDetail.Brand);
        holder.product_unit.setText(purchaseOrderReceptionDetail.Unit);
        holder.product_quantity.setText(productQuantity);
        holder.cardView.setCardBackgroundColor(color);

        // The chip appears only when the flag is on and the product expires. It says whether an
        // expiry date is assigned, where a null or empty DateExpire counts as no date. The outline
        // reuses the text colour.
        if (showExpireBadge && purchaseOrderReceptionDetail.ProductExpires) {
            boolean hasDate = purchaseOrderReceptionDetail.DateExpire != null && !purchaseOrderReceptionDetail.DateExpire.isEmpty();
            holder.chipExpireBadge.setVisibility(View.VISIBLE);
            holder.chipExpireBadge.setText(hasDate ? R.string.expire_badge_assigned : R.string.expire_badge_no_date);
            int textColor = ContextCompat.getColor(context, hasDate ? R.color.putaway_success : R.color.putaway_pending);
            int bgColor = ContextCompat.getColor(context, hasDate ? R.color.putaway_success_bg : R.color.putaway_pending_bg);
            holder.chipExpireBadge.setTextColor(textColor);
            holder.chipExpireBadge.setChipBackgroundColor(ColorStateList.valueOf(bgColor));
            holder.chipExpireBadge.setChipStrokeColor(ColorStateList.valueOf(textColor));
        } else {
            // Holders are recycled, so the chip must be hidden explicitly, or a row could keep the
            // chip from an earlier item.
            holder.chipExpireBadge.setVisibility(View.GONE);
        }

        // The position is read when the press happens, not at bind time. Returning false leaves
        // the long press unconsumed, so other handlers such as a context menu still get it.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredPurchaseOrderReceptionDetails.size();
    }

    public PurchaseOrderReceptionDetail get(int position) {
        return filteredPurchaseOrderReceptionDetails.get(position);
    }

    /**
     * Both fields end up pointing at the same list object. Until a filter publishes a new list,
     * changes made through clear() or changePosition() also affect the list the filter searches.
     */
    public void set(ArrayList<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails) {
        this.purchaseOrderReceptionDetails = purchaseOrderReceptionDetails;
        this.filteredPurchaseOrderReceptionDetails = purchaseOrderReceptionDetails;
        notifyDataSetChanged();
    }

    public void setChangedPosition(boolean value) {
        this.changedPosition = value;
        notifyDataSetChanged();
    }

    public void setShowExpireBadge(boolean value) {
        this.showExpireBadge = value;
        notifyDataSetChanged();
    }

    public void clear() {
        int count = this.filteredPurchaseOrderReceptionDetails.size();
        this.filteredPurchaseOrderReceptionDetails.clear();
        // The count is taken before clearing, so the removal notice covers every row that was on
        // screen.
        notifyItemRangeRemoved(0, count);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Once true, it stays true until setChangedPosition(false). While it is true, row 0 is painted
     * blue unless its quantity exactly matches what is pending.
     */
    public boolean changedPosition;

    public void changePosition(int from, int to) {
        changedPosition = true;
        // The swap acts on the displayed list, which is the full list itself when no filter is
        // active.
        Collections.swap(this.filteredPurchaseOrderReceptionDetails, from, to);
        notifyItemMoved(from, to);
        // The full refresh comes after the move notice so that every row is bound again. The "n -
        // name" numbers and the blue row-0 highlight depend on position and would stay stale after
        // a move notice alone.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name;
        TextView product_reference;
        TextView product_brand;
        TextView product_unit;
        TextView product_quantity;
        CardView cardView;
        Chip chipExpireBadge;

        ViewHolder(View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_brand = itemView.findViewById(R.id.product_brand);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            cardView = itemView.findViewById(R.id.cardView);
            chipExpireBadge = itemView.findViewById(R.id.chipExpireBadge);
        }
    }

    /**
     * A new Filter is made on each call. performFiltering runs on a worker thread and
     * publishResults on the UI thread, so the displayed list is only replaced on the UI thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query is lowercased with the default locale and matched as a substring
                // against the lowercased name, reference, brand and unit. For example, "ab"
                // matches the reference "XAB-1".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<PurchaseOrderReceptionDetail> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy, so both fields
                    // point at the same list again after publishing.
                    result = purchaseOrderReceptionDetails;
                } else {
                    ArrayList<PurchaseOrderReceptionDetail> filteredList = new ArrayList<>();
                    for (PurchaseOrderReceptionDetail receptionDetail : purchaseOrderReceptionDetails) {
                        if (receptionDetail.ProductName.toLowerCase().contains(charString)
                                || receptionDetail.ProductReference.toLowerCase().contains(charString)
                                || receptionDetail.Brand.toLowerCase().contains(charString)
                                || receptionDetail.Unit.toLowerCase().contains(charString)) {
                            filteredList.add(receptionDetail);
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
                filteredPurchaseOrderReceptionDetails = (ArrayList<PurchaseOrderReceptionDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Gets the tapped line and its position in the displayed list, which can differ from its index
     * in the full list while a filter is active.
     */
    public interface ActionCallback {
        void onEdit(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int position);
    }
}
