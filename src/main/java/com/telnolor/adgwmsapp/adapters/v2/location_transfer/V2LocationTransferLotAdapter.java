/*
 * Shows the lots of a location transfer line, each with its name, expiry, quantity and available
 * stock, and filters them by lot name. set makes one list both the source and the displayed list.
 * add appends to the source, and also to the displayed list when a filter has made that a separate
 * list. Binding, get and the click handler read the displayed list, and a tap passes the tapped
 * lot to the ActionCallback. The position field is only stored by setPosition and returned by
 * getPosition.
 */
package com.telnolor.adgwmsapp.adapters.v2.location_transfer;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;

import java.util.ArrayList;

public class V2LocationTransferLotAdapter extends RecyclerView.Adapter<V2LocationTransferLotAdapter.ViewHolder> implements Filterable {
    /**
     * Source list that the filter searches and that add appends to. After set it is the same
     * object as the displayed list.
     */
    private ArrayList<V2LocationTransferDetailLot> locationTransferDetailLots = new ArrayList<>();
    private ArrayList<V2LocationTransferDetailLot> filteredLocationTransferDetailLots = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Changed only through setPosition and read through getPosition; nothing in this class writes
     * it otherwise.
     */
    private int position;

    public V2LocationTransferLotAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location_transfer_lot, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // The position is read when the click happens, so it matches the current filtered order.
        // NO_POSITION is skipped because the holder is then not bound to a row.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationTransferDetailLots.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        V2LocationTransferDetailLot locationTransferDetailLot = filteredLocationTransferDetailLots.get(position);

        // Available stock is worked out at bind time as Stock minus Reserved. For example, Stock
        // 10 and Reserved 3 give 7 after the label.
        String availableStr = "Disponible: " + (locationTransferDetailLot.Stock - locationTransferDetailLot.Reserved);
        // The expiration date is appended after the label as it is, using the string form of
        // LotExpirationDate with no extra formatting.
        String expirationDate = "Venc. " + locationTransferDetailLot.LotExpirationDate;

        holder.lot_name_text.setText(locationTransferDetailLot.Lot);
        holder.expiration_date_text.setText(expirationDate);
        holder.quantity_text.setText(String.valueOf(locationTransferDetailLot.ItemQuantity));
        holder.available_text.setText(availableStr);
    }

    @Override
    public int getItemCount() {
        return filteredLocationTransferDetailLots.size();
    }

    public V2LocationTransferDetailLot get(int position) {
        return filteredLocationTransferDetailLots.get(position);
    }

    /**
     * The count is taken before clearing because notifyItemRangeRemoved needs it. When both fields
     * share one list, the source is emptied too.
     */
    public void clear() {
        final int size = filteredLocationTransferDetailLots.size();
        filteredLocationTransferDetailLots.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Source and displayed fields point to the same list object, so add and clear act on both
     * until a filter result replaces the displayed list.
     */
    public void set(ArrayList<V2LocationTransferDetailLot> locationTransferDetailLots) {
        this.locationTransferDetailLots = locationTransferDetailLots;
        filteredLocationTransferDetailLots = locationTransferDetailLots;
        notifyDataSetChanged();
    }

    /**
     * When both fields share one list, appending to the source is enough, and the identity check
     * stops the lot from being added to it twice. When a filter result is shown, the lot is added
     * there too, even if it does not match the current query.
     */
    public void add(V2LocationTransferDetailLot locationTransferDetailLot) {
        locationTransferDetailLots.add(locationTransferDetailLot);
        if (filteredLocationTransferDetailLots != locationTransferDetailLots) {
            filteredLocationTransferDetailLots.add(locationTransferDetailLot);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView lot_name_text, expiration_date_text, quantity_text, available_text;
        CardView cardView;
        RelativeLayout content_layout;

        ViewHolder(View itemView) {
            super(itemView);

            lot_name_text = itemView.findViewById(R.id.lot_name_text);
            expiration_date_text = itemView.findViewById(R.id.expiration_date_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
            available_text = itemView.findViewById(R.id.available_text);

            cardView = itemView.findViewById(R.id.cardView);
            content_layout = itemView.findViewById(R.id.content_layout);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and publishResults on the main
        // thread, so the displayed list is replaced only on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the whole source list. Otherwise only lots whose
                // lowercased name contains the lowercased query are kept.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2LocationTransferDetailLot> result;
                if (charString.isEmpty()) {
                    result = locationTransferDetailLots;
                } else {
                    ArrayList<V2LocationTransferDetailLot> filteredList = new ArrayList<>();
                    for (V2LocationTransferDetailLot locationTransferDetailLot : locationTransferDetailLots) {
                        // Lot is lowercased without a null check, so every lot needs a name before
                        // a non-empty query runs.
                        if (locationTransferDetailLot.Lot.toLowerCase().contains(charString)) {
                            filteredList.add(locationTransferDetailLot);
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
                // For an empty query this puts the source list object back as the displayed list,
                // so both fields share one list again.
                filteredLocationTransferDetailLots = (ArrayList<V2LocationTransferDetailLot>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ActionCallback{
        void onEdit(V2LocationTransferDetailLot locationTransferDetailLot);
    }
}
