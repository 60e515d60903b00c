/*
 * Shows a product's per-warehouse stock figures in a RecyclerView and lets the user narrow the
 * rows with a text query. Two lists are kept: productWarehouses is the full set from set(), and
 * filteredProductWarehouses is what binding, taps and get() index into. The Filter builds the new
 * visible list in performFiltering, and publishResults swaps it in and rebinds. A tap on a row
 * passes the visible item at that position to the ActionCallback.
 */
package com.telnolor.adgwmsapp.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.ProductWarehouse;
import com.telnolor.adgwmsapp.utils.MathUtils;

import java.util.ArrayList;

public class ProductWarehouseAdapter extends RecyclerView.Adapter<ProductWarehouseAdapter.ViewHolder> implements Filterable {
    /**
     * Full source list that the filter searches; only set() replaces it.
     */
    private ArrayList<ProductWarehouse> productWarehouses = new ArrayList<>();
    /**
     * Visible list: every position-based lookup reads this one, so positions count filtered rows,
     * not the source order.
     */
    private ArrayList<ProductWarehouse> filteredProductWarehouses = new ArrayList<>();

    /**
     * Invoked on every row tap without a null check, so it must be non-null.
     */
    private final ActionCallback callback;

    public interface ActionCallback {
        void onEdit(ProductWarehouse productWarehouse);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView warehouse_name, available, average_text, depth_text, face_text,
                height_text, display_text, total_text;

        ViewHolder(View itemView) {
            super(itemView);

            warehouse_name = itemView.findViewById(R.id.warehouse_name);
            available = itemView.findViewById(R.id.available);
            average_text = itemView.findViewById(R.id.average_text);
            depth_text = itemView.findViewById(R.id.depth_text);
            face_text = itemView.findViewById(R.id.face_text);
            height_text = itemView.findViewById(R.id.height_text);
            display_text = itemView.findViewById(R.id.display_text);
            total_text = itemView.findViewById(R.id.total_text);
        }
    }

    public ProductWarehouseAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @NonNull
    @Override
    public ProductWarehouseAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_product_warehouse, parent, false);

        ProductWarehouseAdapter.ViewHolder viewHolder = new ProductWarehouseAdapter.ViewHolder(view);

        // Set once per holder rather than on each bind, so it reads the holder's current position
        // at tap time. NO_POSITION is skipped because it is returned while the holder is detached
        // or its data change is still pending.
        view.setOnClickListener(v -> {
            int position = viewHolder.getAbsoluteAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredProductWarehouses.get(position));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductWarehouseAdapter.ViewHolder holder, int position) {
        ProductWarehouse productWarehouse = filteredProductWarehouses.get(position);

        // Available quantity may be negative. For example, InStock 10 and Reserved 12 give -2,
        // which takes the negative colour below.
        double availableQty = productWarehouse.InStock - productWarehouse.Reserved;
        // For example, WarehouseCode "01" and WarehouseName "Central" display as "[01] Central".
        String warehouseName = "[" + productWarehouse.WarehouseCode + "] " + productWarehouse.WarehouseName;

        holder.warehouse_name.setText(warehouseName);
        holder.available.setText(MathUtils.round2Decimals(availableQty));
        holder.average_text.setText(MathUtils.round2Decimals(productWarehouse.AverageDailySales));

        // A colour is chosen by sign: one fixed colour above zero, another below zero, and the
        // theme's secondary_text at exactly zero. Every branch sets a colour because recycled
        // holders otherwise keep the previous row's colour.
        if (availableQty > 0) {
            holder.available.setTextColor(Color.parseColor("#43A047"));
        } else if (availableQty < 0) {
            holder.available.setTextColor(Color.parseColor("#B71C1C"));
        } else {
            holder.available.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.secondary_text));
        }

        // Average daily sales use the same sign rule as availability, but with their own colour
        // for positive values.
        if (productWarehouse.AverageDailySales > 0) {
            holder.average_text.setTextColor(Color.parseColor("#1565C0"));
        } else if (productWarehouse.AverageDailySales < 0) {
            holder.average_text.setTextColor(Color.parseColor("#B71C1C"));
        } else {
            holder.average_text.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.secondary_text));
        }

        holder.depth_text.setText(String.valueOf(productWarehouse.Depth));
        holder.face_text.setText(String.valueOf(productWarehouse.Face));
        holder.height_text.setText(String.valueOf(productWarehouse.Height));
        holder.display_text.setText(String.valueOf(productWarehouse.Display));
        holder.total_text.setText(String.valueOf(productWarehouse.getTotal()));
    }

    @Override
    public int getItemCount() {
        return filteredProductWarehouses.size();
    }

    public ProductWarehouse get(int position) {
        return filteredProductWarehouses.get(position);
    }

    /**
     * The same list object becomes both source and visible list, uncopied, until a filter
     * publishes a different list.
     */
    public void set(ArrayList<ProductWarehouse> productWarehouses) {
        this.productWarehouses = productWarehouses;
        this.filteredProductWarehouses = productWarehouses;

        notifyDataSetChanged();
    }

    /**
     * Empties the visible list in place and reports all its former rows as removed. While it is
     * still the same object as the source (after set() or an empty query), the source is emptied
     * too.
     */
    public void clear() {
        int size = filteredProductWarehouses.size();
        filteredProductWarehouses.clear();

        notifyItemRangeRemoved(0, size);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The lowercased query is matched with contains against lowercased fields, giving
                // a case-insensitive substring match. For example, "cen" matches WarehouseName
                // "Central".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<ProductWarehouse> result;

                // An empty query returns the source list object itself, so the visible list and
                // the source become the same object again.
                if (charString.isEmpty()) {
                    result = productWarehouses;
                } else {
                    ArrayList<ProductWarehouse> filteredList = new ArrayList<>();

                    for (ProductWarehouse productWarehouse : productWarehouses) {
                        // Reference is searched even though no row displays it, so a row can match
                        // on a value the user cannot see.
                        if (productWarehouse.WarehouseCode.toLowerCase().contains(charString) ||
                                productWarehouse.WarehouseName.toLowerCase().contains(charString) ||
                                productWarehouse.Reference.toLowerCase().contains(charString))
                        {
                            filteredList.add(productWarehouse);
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
                // performFiltering runs on a worker thread, and this runs on the UI thread. The
                // list is assigned here before the view is told to refresh.
                filteredProductWarehouses = (ArrayList<ProductWarehouse>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }
}
