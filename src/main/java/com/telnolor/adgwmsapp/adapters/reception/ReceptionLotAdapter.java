/*
 * Lists reception lots with their lot name, expiration date and item quantity, and lets the user
 * narrow them by lot name. set() gives both the full and the displayed list, and add() appends to
 * them. The Filter replaces the displayed list with the matches, or with the full list when the
 * query is empty. Tapping a row passes that lot to ActionCallback.onEdit. The stored position is
 * only changed by setPosition.
 */
package com.telnolor.adgwmsapp.adapters.reception;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;

import java.util.ArrayList;

public class ReceptionLotAdapter extends RecyclerView.Adapter<ReceptionLotAdapter.ViewHolder> implements Filterable {
    /**
     * A value that callers keep here through setPosition and read with getPosition; the adapter
     * never changes it itself.
     */
    private int position;
    private ArrayList<V2ReceptionLot> receptionLots = new ArrayList<>();
    /**
     * The rows on screen, indexed by adapter position. It is either the same object as
     * receptionLots or a separate list of filter matches.
     */
    private ArrayList<V2ReceptionLot> filteredReceptionLots = new ArrayList<>();
    private final ActionCallback callback;

    public interface ActionCallback {
        void onEdit(V2ReceptionLot v2ReceptionLot);
    }

    public ReceptionLotAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reception_lot, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The position is looked up at tap time, and taps on a row with no position are dropped,
        // so the index always refers to the current displayed list.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredReceptionLots.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2ReceptionLot v2ReceptionLot = filteredReceptionLots.get(position);

        holder.lot_name_text.setText(v2ReceptionLot.Lot);
        holder.expiration_date_text.setText(v2ReceptionLot.ExpirationDate);
        // ItemQuantity is converted with String.valueOf, so the numeric overload of setText, which
        // takes a resource id, is never called.
        holder.quantity_text.setText(String.valueOf(v2ReceptionLot.ItemQuantity));
    }

    @Override
    public int getItemCount() {
        return filteredReceptionLots.size();
    }

    public V2ReceptionLot get(int position) {
        return filteredReceptionLots.get(position);
    }

    /**
     * Counts the rows before clearing so the removal notice covers all of them. When the two
     * fields share one list, the full list is emptied as well.
     */
    public void clear() {
        int count = this.filteredReceptionLots.size();
        this.filteredReceptionLots.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void set(ArrayList<V2ReceptionLot> receptionLots) {
        this.receptionLots = receptionLots;
        // Both fields point at the passed list, which the adapter then uses directly.
        this.filteredReceptionLots = receptionLots;
        notifyDataSetChanged();
    }

    public void add(V2ReceptionLot v2ReceptionLot) {
        this.receptionLots.add(v2ReceptionLot);
        // When no filter is active, the two fields are the same list, and the first add already
        // shows the lot. Adding it again here would show it twice; the identity check avoids this.
        if (this.filteredReceptionLots != this.receptionLots) {
            this.filteredReceptionLots.add(v2ReceptionLot);
        }
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView lot_name_text;
        TextView expiration_date_text;
        TextView quantity_text;

        ViewHolder(View itemView) {
            super(itemView);
            lot_name_text = itemView.findViewById(R.id.lot_name_text);
            expiration_date_text = itemView.findViewById(R.id.expiration_date_text);
            quantity_text = itemView.findViewById(R.id.quantity_text);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The match is a lowercase substring on the lot name only, so "a7" finds "LA7-01".
                // Each query searches the full list, not the previous result.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2ReceptionLot> result;
                if (charString.isEmpty()) {
                    // An empty query hands back the full list object, which makes the displayed
                    // and full lists the same object again.
                    result = receptionLots;
                } else {
                    ArrayList<V2ReceptionLot> filteredList = new ArrayList<>();
                    for (V2ReceptionLot lot : receptionLots) {
                        if (lot.Lot.toLowerCase().contains(charString)) {
                            filteredList.add(lot);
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
                // Runs on the UI thread after performFiltering and then redraws every row.
                filteredReceptionLots = (ArrayList<V2ReceptionLot>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
