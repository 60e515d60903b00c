/*
 * Lists the products of a picking order, with an expandable nested list of locations under each
 * product. Each row shows the name numbered by position, the reference, the unit, picked versus
 * required quantity, and a card color for picking progress. Each bind builds a new
 * V2PickingLocationAdapter for the row's child RecyclerView and fills it from the first product
 * detail's location entries, while the picked total sums every location of every detail. The
 * expand state is kept on the product in isExpanded, so it survives recycling. pickingProducts
 * holds all loaded products and filteredPickingProducts holds what is shown; set, or an empty
 * filter query, makes them one list object.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_order;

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
import com.telnolor.adgwmsapp.adapters.v2.picking.V2PickingLocationAdapter;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements both child-adapter callback interfaces so it can serve as the callback for nested
 * lists; both handlers below are empty.
 */
public class V2PickingOrderDetailAdapter extends RecyclerView.Adapter<V2PickingOrderDetailAdapter.ViewHolder> implements Filterable, V2PickingOrderDetailLocationAdapter.ActionCallback, V2PickingLocationAdapter.ActionCallback {
    private ArrayList<V2PickingProduct> pickingProducts = new ArrayList<>();
    private ArrayList<V2PickingProduct> filteredPickingProducts = new ArrayList<>();
    /**
     * Used only to resolve the card background colors.
     */
    private final Context context;
    private final ActionCallback callback;
    private int position;
    public boolean changedPosition;

    public V2PickingOrderDetailAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @NonNull
    @Override
    public V2PickingOrderDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_order_detail_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The NO_POSITION check drops taps that arrive while the holder is being removed or
        // rebound.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingProducts.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull V2PickingOrderDetailAdapter.ViewHolder holder, int position) {

        V2PickingProduct pickingProduct = filteredPickingProducts.get(position);
        // The number is the 1-based displayed position, so it follows filtering and swaps; the
        // first match of a filter is always labeled 1.
        String product_name = "" + (position + 1) + " - " + pickingProduct.Name;
        holder.product_name.setText(product_name);
        holder.product_reference.setText(pickingProduct.Reference);
        holder.product_unit.setText(pickingProduct.Unit);
        holder.itemView.setOnLongClickListener((view) -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });

        // Visibility and arrow come from the stored flag, so a recycled row shows this product's
        // state rather than the previous product's.
        holder.childRecyclerView.setVisibility(pickingProduct.isExpanded ? View.VISIBLE : View.GONE);
        holder.expandedImageView.setImageResource(pickingProduct.isExpanded ? R.drawable.ic_arrow_drop_up_48 : R.drawable.ic_arrow_drop_down_48);

        // The views are set to the opposite of the current flag before the flag flips, so the row
        // changes without a rebind; the flag then records the new state for the next bind.
        holder.expandedImageView.setOnClickListener((view) -> {

            holder.childRecyclerView.setVisibility(pickingProduct.isExpanded ? View.GONE : View.VISIBLE);
            holder.expandedImageView.setImageResource(pickingProduct.isExpanded ? R.drawable.ic_arrow_drop_down_48 : R.drawable.ic_arrow_drop_up_48);

            pickingProduct.isExpanded = !pickingProduct.isExpanded;
        });

        // A fresh child adapter is made on every bind with this adapter as its callback, so events
        // from the nested list reach the empty onEdit handlers here.
        var locationDetailAdapter =  new V2PickingLocationAdapter(this);
        holder.childRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        // setHasFixedSize tells the child RecyclerView that its own size does not change with its
        // adapter's contents.
        holder.childRecyclerView.setHasFixedSize(true);
        holder.childRecyclerView.setAdapter(locationDetailAdapter);

        // Requires PickingProductDetails to have at least one entry; only that first detail's
        // location entries are listed, even when the product has more details.
        locationDetailAdapter.set(pickingProduct.PickingProductDetails.get(0).LocationTransitDetails);

        // Total picked across every location of every detail
        var pickedQty = 0.0;
        BigDecimal pickedTotal = BigDecimal.ZERO;
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                pickedQty += locationTransitDetail.PickedQuantity;
                // BigDecimal.valueOf goes through each double's shortest decimal string, so 0.1
                // and 0.2 sum to exactly 0.3 here, while the double sum is 0.30000000000000004.
                pickedTotal = pickedTotal.add(BigDecimal.valueOf(locationTransitDetail.PickedQuantity));
            }
        }
        // Shows the summed location quantity, then the required Quantity, then the product's own
        // PickedQuantity field in parentheses; with locations picked at 1.0 and 2.0 the text
        // starts "3.0 / ".
        var product_quantity = pickedQty + " / " + pickingProduct.Quantity + " (" + pickingProduct.PickedQuantity + ")";
        holder.product_quantity.setText(product_quantity);

        // There are three states: nothing picked, a total equal to Quantity, or any other positive
        // total, including one above Quantity.
        if (pickedQty > 0) {
            // compareTo ignores scale, so a total of 5.0 counts as equal to a Quantity of 5; a
            // total of 4.5 or 5.5 gets the incomplete color.
            holder.cardView.setBackgroundColor(pickedTotal.compareTo(BigDecimal.valueOf(pickingProduct.Quantity)) == 0
                                                   ? ContextCompat.getColor(context, R.color.color_picked)
                                                   : ContextCompat.getColor(context, R.color.color_incomplete_picking));
        } else {
            // A total of 0 or less uses the not-picked color.
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_not_picked));
        }
    }

    /**
     * Callback from a nested adapter; it is empty, so the event is ignored.
     */
    @Override
    public void onEdit(V2LocationTransitDetail locationTransitDetail, int position) {

    }

    /**
     * Also empty, so this nested event has no effect either.
     */
    @Override
    public void onEdit(V2PickingProductDetail pickingProductDetail, int position) {

    }


    @Override
    public int getItemCount() {
        return filteredPickingProducts.size();
    }

    /**
     * Returns the displayed list itself, so a caller's edits to it bypass notifications.
     */
    public ArrayList<V2PickingProduct> getAll() {
        return filteredPickingProducts;
    }

    public V2PickingProduct get(int position) {return filteredPickingProducts.get(position);}

    /**
     * Stores the caller's list by reference in both fields.
     */
    public void set(ArrayList<V2PickingProduct> pickingProducts) {
        this.pickingProducts = pickingProducts;
        filteredPickingProducts = pickingProducts;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingProduct> pickingProducts) {
        this.pickingProducts.addAll(pickingProducts);
        // Skipped when both fields share one list, which would otherwise receive every product
        // twice.
        if (filteredPickingProducts != this.pickingProducts) {
            filteredPickingProducts.addAll(pickingProducts);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both the visible list and the full list.
     */
    public void clear() {
        // Taken before clearing because the removal notice needs the previous row count.
        int size = filteredPickingProducts.size();
        filteredPickingProducts.clear();
        pickingProducts.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        // Swaps within the displayed list; the number labels of both rows change, and the full
        // refresh below redraws them.
        Collections.swap(filteredPickingProducts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2PickingProduct> result;
                if (charString.isEmpty()) {
                    result = pickingProducts;
                } else {
                    ArrayList<V2PickingProduct> filteredList = new ArrayList<>();
                    for (V2PickingProduct pickingProduct : pickingProducts) {
                        {
                            // Matches a lowercase substring of name, reference, brand or unit;
                            // "kg" keeps every product whose unit is "KG".
                            if (pickingProduct.Name.toLowerCase().contains(charString) ||
                                    pickingProduct.Reference.toLowerCase().contains(charString) ||
                                    pickingProduct.Brand.toLowerCase().contains(charString) ||
                                    pickingProduct.Unit.toLowerCase().contains(charString))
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
                // Runs on the UI thread once the background filtering has produced its list.
                filteredPickingProducts = (ArrayList<V2PickingProduct>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The position passed is an index into the displayed list, not the full list.
     */
    public interface ActionCallback {
        void onEdit(V2PickingProduct pickingProduct, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name, product_reference, product_unit, product_quantity;
        ImageView expandedImageView;
        CardView cardView;
        RecyclerView childRecyclerView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            expandedImageView = itemView.findViewById(R.id.expandedImageView);
            cardView = itemView.findViewById(R.id.cardView);
            childRecyclerView = itemView.findViewById(R.id.childRecyclerView);
        }
    }

}
