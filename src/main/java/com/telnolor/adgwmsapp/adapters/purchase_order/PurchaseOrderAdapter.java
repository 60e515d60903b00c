/*
 * Shows purchase orders in a RecyclerView with code, date, supplier, product count, cost center
 * and warehouse, and passes a tapped order to ActionCallback.onEdit. set() replaces the data and
 * add() appends more orders to it. getFilter() narrows the shown rows by a text query, and
 * publishResults installs the result. A long press stores the row's position for getPosition().
 * Every position, whether from a click, get() or binding, indexes the filtered list rather than
 * the full one.
 */
package com.telnolor.adgwmsapp.adapters.purchase_order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.PurchaseOrder;

import java.util.ArrayList;

public class PurchaseOrderAdapter extends RecyclerView.Adapter<PurchaseOrderAdapter.ViewHolder> implements Filterable {

    /**
     * Filter source and the target of add(). After set() or an empty-query filter it is the same
     * list object as filteredPurchaseOrders.
     */
    private ArrayList<PurchaseOrder> purchaseOrders = new ArrayList<>();
    /**
     * Rows on screen; getItemCount, get and binding all use this list.
     */
    private ArrayList<PurchaseOrder> filteredPurchaseOrders = new ArrayList<>();

    public interface ActionCallback {
        void onEdit(PurchaseOrder purchaseOrder);
    }

    private final ActionCallback callback;
    /**
     * Last long-pressed row in the shown list, and 0 before any long press. Filtering, clear() and
     * add() leave it unchanged.
     */
    private int position;

    public PurchaseOrderAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_purchase_order, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // Attached once per holder and reads the position at click time, so it reports the order
        // the holder shows now. NO_POSITION during a pending update is ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPurchaseOrders.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PurchaseOrderAdapter.ViewHolder holder, int position) {
        PurchaseOrder purchase_order = filteredPurchaseOrders.get(position);
        // With SupplierCode "P01" and SupplierName "Norte" the line reads "P01 - Norte". The cost
        // center and warehouse lines put the code in brackets before the name.
        String supplier = purchase_order.SupplierCode + " - " + purchase_order.SupplierName;
        String cost_center = "Centro: [" + purchase_order.CostCenterCode + "] " + purchase_order.CostCenterName;
        String warehouse = "Almacén: [" + purchase_order.WarehouseCode + "] " + purchase_order.WarehouseName;
        holder.purchase_order_code_text.setText(purchase_order.PurchaseOrderCode);
        holder.date_text.setText(purchase_order.Date);
        holder.supplier_text.setText(supplier);
        holder.products_quantity_text.setText(String.valueOf(purchase_order.ProductsQuantity));
        holder.cost_center_text.setText(cost_center);
        holder.warehouse_text.setText(warehouse);

        // Replaced on every bind, and the position is read at press time. Returning false leaves
        // the long click unconsumed, so other long-click handling on the view still runs.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredPurchaseOrders.size();
    }

    public PurchaseOrder get(int position) {
        return filteredPurchaseOrders.get(position);
    }

    public void clear() {
        int size = this.filteredPurchaseOrders.size();
        // When both fields share one list, this also empties purchaseOrders, so a later add()
        // starts from empty.
        this.filteredPurchaseOrders.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void set(ArrayList<PurchaseOrder> purchaseOrders) {
        this.purchaseOrders = purchaseOrders;
        // Both fields now refer to the caller's list object, so add() and clear() change that
        // list.
        this.filteredPurchaseOrders = purchaseOrders;
        notifyDataSetChanged();
    }

    public void add(ArrayList<PurchaseOrder> purchaseOrders) {
        this.purchaseOrders.addAll(purchaseOrders);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredPurchaseOrders != this.purchaseOrders) {
            // While a non-empty query's list is shown, the new orders are appended to it
            // unfiltered. They are matched against the query only when the filter runs again.
            this.filteredPurchaseOrders.addAll(purchaseOrders);
        }
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // A row matches when the lowercased query is a substring of its code, supplier
                // code, supplier name or UserName. UserName is searched even though no row
                // displays it. An empty query returns the full list object itself.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<PurchaseOrder> result;
                if (charString.isEmpty()) {
                    result = purchaseOrders;
                } else {
                    ArrayList<PurchaseOrder> filteredList = new ArrayList<>();
                    for (PurchaseOrder purchaseOrder : purchaseOrders) {
                        if (purchaseOrder.PurchaseOrderCode.toLowerCase().contains(charString)
                                || purchaseOrder.SupplierCode.toLowerCase().contains(charString)
                                || purchaseOrder.SupplierName.toLowerCase().contains(charString)
                                || purchaseOrder.UserName.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(purchaseOrder);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering has run on a worker thread. The shown list
                // is swapped whole, so a full data-set notice follows.
                filteredPurchaseOrders = (ArrayList<PurchaseOrder>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView purchase_order_code_text;
        TextView date_text;
        TextView supplier_text;
        TextView products_quantity_text;
        TextView cost_center_text;
        TextView warehouse_text;

        ViewHolder(View itemView) {
            super(itemView);
            purchase_order_code_text = itemView.findViewById(R.id.purchase_order_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            supplier_text = itemView.findViewById(R.id.supplier_text);
            products_quantity_text = itemView.findViewById(R.id.products_quantity_text);
            cost_center_text = itemView.findViewById(R.id.cost_center_text);
            warehouse_text = itemView.findViewById(R.id.warehouse_text);
        }
    }
}
