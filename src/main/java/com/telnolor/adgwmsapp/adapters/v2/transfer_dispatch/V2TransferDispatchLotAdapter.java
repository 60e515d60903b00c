/*
 * Lists the lot stocks at a location for one transfer dispatch detail and filters the rows by lot
 * name. Each row shows the lot name, its expiry date, the quantity already picked and the quantity
 * still free to take. set supplies both the lot list and the detail that picked quantities are
 * measured against, so it must run before rows are bound. The full list and the shown list are one
 * object after set or an empty query, and separate objects while a non-empty query is showing. A
 * tap passes the tapped lot to ActionCallback.
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;

import java.util.ArrayList;

public class V2TransferDispatchLotAdapter extends RecyclerView.Adapter<V2TransferDispatchLotAdapter.ViewHolder> implements Filterable {

    /**
     * Every row passes this detail to GetPickedQuantity; each set call replaces it.
     */
    private V2TransferDispatchDetail transferDispatchDetail;
    private ArrayList<V2LocationLotStock> locationLotStocks = new ArrayList<>();
    private ArrayList<V2LocationLotStock> filteredLocationLotStocks = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Index kept for callers through getPosition and setPosition. Nothing in this class writes it,
     * so it is zero unless a caller sets it.
     */
    private int position;

    public V2TransferDispatchLotAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer_dispatch_lot, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The position is read at tap time, and a NO_POSITION tap during a data change is skipped
        // so get is never called with an out-of-range index.
        view.setOnClickListener(view1 -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(this.filteredLocationLotStocks.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final V2TransferDispatchLotAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        V2LocationLotStock locationLotStock = this.filteredLocationLotStocks.get(position);
        // Example: Stock 10, Reserved 3 and a picked quantity of 2.0 give an available value of
        // 7.0, the text "Disponible: 5.0", and "2.0" in the quantity field. The shown value drops
        // below zero when the picked quantity is larger than the free stock.
        double quantity = locationLotStock.GetPickedQuantity(transferDispatchDetail);
        double availableQuantity = locationLotStock.Stock - locationLotStock.Reserved;
        String availableQuantityStr = "Disponible: " + (availableQuantity - quantity);
        holder.lot_name_text.setText(locationLotStock.LotName);
        holder.expiration_date_text.setText(locationLotStock.LotExpirationDate);
        holder.quantity_text.setText(String.valueOf(quantity));
        holder.available_quantity_text.setText(availableQuantityStr);
    }

    @Override
    public int getItemCount() {
        return this.filteredLocationLotStocks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView lot_name_text;
        TextView expiration_date_text;
        TextView quantity_text;
        TextView available_quantity_text;

        ViewHolder(View itemView) {
            super(itemView);
            lot_name_text = itemView.findViewById(R.id.lot_name_text);
            expiration_date_text = itemView.findViewById(R.id.expiration_date_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
            available_quantity_text = itemView.findViewById(R.id.available_quantity_text);
        }
    }

    public V2LocationLotStock get(int position) {
        return this.filteredLocationLotStocks.get(position);
    }

    public interface ActionCallback {
        void onEdit(V2LocationLotStock locationLotStock);
    }

    public void clear() {
        // Only the shown list is cleared. When it is the same object as the full list, this
        // empties both. When a filter result is showing, the full list keeps its items and an
        // empty query brings them back.
        int size = this.filteredLocationLotStocks.size();
        this.filteredLocationLotStocks.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void set(ArrayList<V2LocationLotStock> locationLotStocks, V2TransferDispatchDetail transferDispatchDetail){
        this.transferDispatchDetail = transferDispatchDetail;
        this.locationLotStocks = locationLotStocks;
        // Both fields share the caller's list, and notifyDataSetChanged then rebinds every row
        // against the new detail.
        this.filteredLocationLotStocks = locationLotStocks;
        this.notifyDataSetChanged();
    }


    public void add(V2LocationLotStock locationLotStock) {
        this.locationLotStocks.add(locationLotStock);
        // This compares references. When the lists are one object, a single add already reaches
        // the shown list. While filtering, the new lot is added to the shown rows whether or not
        // its name matches.
        if (this.filteredLocationLotStocks != this.locationLotStocks) {
            this.filteredLocationLotStocks.add(locationLotStock);
        }
        this.notifyDataSetChanged();
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationLotStock> resultList;
                // An empty query hands back the full list object itself, which links the two
                // fields again once it is published.
                if (charString.isEmpty()) {
                    resultList = locationLotStocks;
                } else {
                    ArrayList<V2LocationLotStock> filteredList = new ArrayList<>();
                    for (V2LocationLotStock locationLotStock : locationLotStocks) {
                        // Both sides are lowercased and only LotName is searched, so the query
                        // "l0" matches the lot "L001".
                        if (locationLotStock.LotName.toLowerCase().contains(charString)) {
                            filteredList.add(locationLotStock);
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
                // Runs on the main thread; the result replaces the shown list and all rows are
                // rebound.
                filteredLocationLotStocks = (ArrayList<V2LocationLotStock>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
