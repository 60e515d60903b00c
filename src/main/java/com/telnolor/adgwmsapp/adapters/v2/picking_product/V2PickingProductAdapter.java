/*
 * Shows picking products as expandable cards, each with a row number, reference, unit, picked
 * versus ordered quantity and a status icon. Each bind builds a new V2PickingProductDetailAdapter
 * over the product's PickingProductDetails for the nested list, with this adapter as its callback.
 * It also sums PickedQuantity over every detail's transit entries to fill the quantity text and
 * choose the icon. The expanded state is stored on the product model, so it follows the product
 * through view recycling and filtering. A full list and a shown list are kept; taps report the
 * shown product to the ActionCallback, and long presses record its position.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_product;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class V2PickingProductAdapter extends RecyclerView.Adapter<V2PickingProductAdapter.ViewHolder> implements Filterable, V2PickingProductDetailAdapter.ActionCallback {
    private ArrayList<V2PickingProduct> pickingProducts = new ArrayList<>();
    /**
     * Rows now shown. getAll() returns this list itself, so callers see the filtered contents and
     * can change them.
     */
    private ArrayList<V2PickingProduct> filteredPickingProducts = new ArrayList<>();
    private int position;
    /**
     * Receives taps on product rows. Rows in the nested detail lists report to this adapter
     * instead.
     */
    private final ActionCallback callback;
    public boolean changedPosition;

    public V2PickingProductAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onEdit(V2PickingProductDetail pickingProductDetail, int position) {

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_product_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Reads the position at click time because the holder is reused for other products.
        // NO_POSITION is skipped so that get() is never called with -1.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingProducts.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2PickingProduct pickingProduct = filteredPickingProducts.get(position);

        // position + 1 is added as an int before the string join, so row 0 shows "1 - " followed
        // by the name.
        holder.product_name.setText(position + 1 + " - " + pickingProduct.Name);
        holder.product_reference.setText(pickingProduct.Reference);
        holder.product_unit.setText(pickingProduct.Unit);

        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });

        // Shows the bound model's expanded state.
        holder.childRecyclerView.setVisibility(pickingProduct.isExpanded ? View.VISIBLE : View.GONE);
        holder.expandedImageView.setImageResource(pickingProduct.isExpanded ? R.drawable.ic_arrow_drop_up_48 : R.drawable.ic_arrow_drop_down_48);

        // Reads isExpanded before flipping it, so both views are set to the opposite of the old
        // state. Because the flag lives on the model, a recycled holder that binds this product
        // again shows the same state.
        holder.expandedImageView.setOnClickListener(v -> {
            holder.childRecyclerView.setVisibility(pickingProduct.isExpanded ? View.GONE : View.VISIBLE);
            holder.expandedImageView.setImageResource(pickingProduct.isExpanded ? R.drawable.ic_arrow_drop_down_48 : R.drawable.ic_arrow_drop_up_48);
            pickingProduct.isExpanded = !pickingProduct.isExpanded;
        });

        // A new child adapter is made on every bind, so the nested rows always show the bound
        // product's details. set() hands it the product's list object itself.
        V2PickingProductDetailAdapter pickingProductDetailAdapter = new V2PickingProductDetailAdapter(this);
        holder.childRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.childRecyclerView.setHasFixedSize(true);
        holder.childRecyclerView.setAdapter(pickingProductDetailAdapter);
        pickingProductDetailAdapter.set(pickingProduct.PickingProductDetails);

        // Two running totals are kept: the double is for display, and the BigDecimal is for the
        // exact check below. With fractional quantities, doubles can drift: 0.1 + 0.2 gives
        // 0.30000000000000004, while the BigDecimal sum of the same values is 0.3.
        double pickedQuantity = 0;
        BigDecimal pickedTotal = BigDecimal.ZERO;
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                pickedQuantity += locationTransitDetail.PickedQuantity;
                pickedTotal = pickedTotal.add(BigDecimal.valueOf(locationTransitDetail.PickedQuantity));
            }
        }

        // The double sum prints with a decimal part. For example, entries of 2 and 3 show "5.0 / "
        // followed by Quantity.
        holder.product_quantity.setText(pickedQuantity + " / " + pickingProduct.Quantity);

        // The icon is hidden while nothing is picked. Green requires the decimal sum to equal
        // Quantity exactly; any partial or larger total shows amber.
        holder.pickingStatusImageView.setVisibility(pickedQuantity > 0 ? View.VISIBLE : View.INVISIBLE);
        // compareTo ignores scale, so a sum of 3.0 counts as equal to a Quantity of 3 and gives
        // the green icon.
        holder.pickingStatusImageView.setImageResource(pickedTotal.compareTo(BigDecimal.valueOf(pickingProduct.Quantity)) == 0 ? R.drawable.ic_api_green_24 : R.drawable.ic_api_amber_24);
    }

    @Override
    public int getItemCount() {
        return filteredPickingProducts.size();
    }

    public ArrayList<V2PickingProduct> getAll() {
        // Returns the shown list itself, not a copy. After a non-empty filter, it holds only the
        // matching products.
        return filteredPickingProducts;
    }

    public V2PickingProduct get(int position) {
        return filteredPickingProducts.get(position);
    }

    /**
     * Keeps the caller's list object in both fields without copying it, so later add() calls
     * append to the caller's list.
     */
    public void set(ArrayList<V2PickingProduct> pickingProducts) {
        this.pickingProducts = pickingProducts;
        this.filteredPickingProducts = pickingProducts;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingProduct> pickingProducts) {
        this.pickingProducts.addAll(pickingProducts);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredPickingProducts != this.pickingProducts) {
            this.filteredPickingProducts.addAll(pickingProducts);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // The size is taken before clearing so that the removal notice covers every shown row.
        // Only the shown list is emptied, which also empties the full list when both fields hold
        // the same object.
        int size = filteredPickingProducts.size();
        filteredPickingProducts.clear();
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
        // Swaps only the shown entries. For example, (1, 0) on [a, b] gives [b, a]. The full
        // redraw that follows refreshes row numbers, which depend on position.
        Collections.swap(filteredPickingProducts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public interface ActionCallback {
        void onEdit(V2PickingProduct pickingProduct, int position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread. Matching ignores case because the query and
                // each field are lowercased before the substring test.
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2PickingProduct> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so after publishing,
                    // both fields share it again.
                    result = pickingProducts;
                } else {
                    ArrayList<V2PickingProduct> filteredList = new ArrayList<>();
                    for (V2PickingProduct pickingProduct : pickingProducts) {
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
                // Runs on the main thread and replaces only the shown list reference. Expanded
                // flags stay on the models, so cards keep their state across filters.
                filteredPickingProducts = (ArrayList<V2PickingProduct>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView expandedImageView, pickingStatusImageView;
        TextView product_name, product_reference, product_unit, product_quantity;
        CardView cardView;
        RecyclerView childRecyclerView;

        /**
         * Each child view is looked up once, when the holder is created, so binds reuse these
         * references.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            expandedImageView = itemView.findViewById(R.id.expandedImageView);
            pickingStatusImageView = itemView.findViewById(R.id.pickingStatusImageView);
            cardView = itemView.findViewById(R.id.cardView);
            childRecyclerView = itemView.findViewById(R.id.childRecyclerView);
        }
    }
}
