/*
 * Lists the lot stocks at a location for one picking product and tints the rows that already have
 * picks. Each row shows the lot name, the expiry, the quantity picked from that lot and how much
 * is still available. set() supplies both the lot list and the product, and onBindViewHolder
 * passes that product to GetPickedQuantity to work out each row's picked amount. The Filter from
 * getFilter() narrows the visible list by lot name only. A tapped lot is passed to
 * ActionCallback.onEdit without its position.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;

import java.util.ArrayList;

public class V2PickingLotAdapter extends RecyclerView.Adapter<V2PickingLotAdapter.ViewHolder> implements Filterable {
    private ArrayList<V2LocationLotStock> locationLotStocks = new ArrayList<>();
    private ArrayList<V2LocationLotStock> filteredLocationLotStocks = new ArrayList<>();
    /**
     * Product whose picks are counted per lot while binding; null until set() is first called.
     */
    private V2PickingProduct pickingProduct;

    private final ActionCallback callback;
    /**
     * Row position that callers store and read back through setPosition() and getPosition().
     */
    private int position;

    public interface ActionCallback {
        void onEdit(V2LocationLotStock locationLotStock);
    }

    public V2PickingLotAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView lot_name_text;
        TextView expiration_date_text;
        TextView quantity_text;
        TextView available_quantity_text;

        RelativeLayout content_layout;

        ViewHolder(View itemView) {
            super(itemView);
            this.lot_name_text = itemView.findViewById(R.id.lot_name_text);
            this.expiration_date_text = itemView.findViewById(R.id.expiration_date_text);
            this.quantity_text = itemView.findViewById(R.id.quantity_text);
            this.available_quantity_text = itemView.findViewById(R.id.available_quantity_text);

            this.content_layout = itemView.findViewById(R.id.content_layout);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_lot, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // The position is read at click time, so recycled rows pass the lot they show now;
        // NO_POSITION clicks are dropped.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationLotStocks.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        V2LocationLotStock locationLotStock = filteredLocationLotStocks.get(position);
        // The picked amount depends on the product given to the last set(), so a different product
        // changes every row on the next bind.
        double quantity = locationLotStock.GetPickedQuantity(this.pickingProduct);
        // Free stock before picking: Stock 10 with Reserved 3 gives 7.
        double availableQuantity = locationLotStock.Stock - locationLotStock.Reserved;
        // Subtracts what is already picked, so 7 free with 2 picked reads "Disponible: 5.0"; the
        // value is a double, hence the decimal.
        String availableText = "Disponible: " + (availableQuantity - quantity);

        // The colour is set on every bind, whether the row is picked or not, so a recycled row
        // never keeps the green of the lot it showed before.
        holder.content_layout.setBackgroundColor(Color.parseColor(quantity > 0 ? "#E8F5E9" : "#FFFFFF"));
        holder.lot_name_text.setText(locationLotStock.LotName);
        holder.expiration_date_text.setText(locationLotStock.LotExpirationDate);
        // Shown as a double, so a quantity of 2 appears as "2.0".
        holder.quantity_text.setText(String.valueOf(quantity));
        holder.available_quantity_text.setText(availableText);
    }

    @Override
    public int getItemCount() {
        return filteredLocationLotStocks.size();
    }

    public V2LocationLotStock get(int position) {
        return filteredLocationLotStocks.get(position);
    }

    public void clear() {
        // The size is captured before clearing so the removal notice covers every row that was
        // visible.
        int size = this.filteredLocationLotStocks.size();
        this.filteredLocationLotStocks.clear();
        this.locationLotStocks.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * The product and the list are replaced together, so the bound quantities are worked out
     * against the product passed with the current lots; the list object is kept, not copied.
     */
    public void set(ArrayList<V2LocationLotStock> locationLotStocks, V2PickingProduct pickingProduct) {
        this.pickingProduct = pickingProduct;
        this.locationLotStocks = locationLotStocks;
        this.filteredLocationLotStocks = this.locationLotStocks;
        notifyDataSetChanged();
    }

    public void add(V2LocationLotStock locationLotStock) {
        this.locationLotStocks.add(locationLotStock);
        // Identity check: with no filter active both fields are one list that already holds the
        // lot; with a filter active the lot is added to the visible list without matching its name
        // against the query.
        if (this.filteredLocationLotStocks != this.locationLotStocks) {
            this.filteredLocationLotStocks.add(locationLotStock);
        }
        notifyDataSetChanged();
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2LocationLotStock> result;
                if (charString.isEmpty()) {
                    // An empty query restores the full list object as the visible list.
                    result = locationLotStocks;
                } else {
                    ArrayList<V2LocationLotStock> filteredList = new ArrayList<>();

                    for (V2LocationLotStock locationLotStock : locationLotStocks) {
                        // Only the lot name is searched, case-insensitively, so "ab" keeps lot
                        // "AB-3".
                        if (locationLotStock.LotName.toLowerCase().contains(charString)) {
                            filteredList.add(locationLotStock);
                        }
                    }
                    result = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // Replaces the visible list on the UI thread and rebinds every row.
                filteredLocationLotStocks = (ArrayList<V2LocationLotStock>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
