/*
 * Lists the serial numbers of a transfer dispatch detail as cards and filters them by serial
 * number. Each card is coloured by whether its TransferRequestCode is empty. The full list and the
 * shown list are one object after set or an empty query, and separate objects while a non-empty
 * query is showing. get, taps and row binding all index the shown list, and a tap hands the tapped
 * serial to ActionCallback.
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetailSerial;

import java.util.ArrayList;

public class V2TransferDispatchSerialAdapter extends RecyclerView.Adapter<V2TransferDispatchSerialAdapter.ViewHolder> implements Filterable {

    private ArrayList<V2TransferDispatchDetailSerial> transferDispatchDetailSerials = new ArrayList<>();
    private ArrayList<V2TransferDispatchDetailSerial> filteredTransferDispatchDetailSerials = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Index exposed through getPosition and setPosition. Only callers set it, so it stays zero
     * until one does.
     */
    private int position;

    public V2TransferDispatchSerialAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer_dispatch_serial, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The position is read at tap time so a recycled view reports its current row.
        // NO_POSITION, returned during a data change, is skipped.
        view.setOnClickListener(view1 -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(this.filteredTransferDispatchDetailSerials.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final V2TransferDispatchSerialAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        V2TransferDispatchDetailSerial transferDispatchDetailSerial = this.filteredTransferDispatchDetailSerials.get(position);
        holder.serial_name_text.setText(transferDispatchDetailSerial.SerialNumber);
        String colorHex;
        // An empty code gives a white card and any other value gives a green one. The colour is
        // set on every bind, so a recycled green card turns white again when it is bound to a
        // serial without a code.
        if (transferDispatchDetailSerial.TransferRequestCode.isEmpty()) {
            colorHex = "#FFFFFF"; //white
        } else {
            colorHex = "#00E676"; //green
        }
        // parseColor reads the #RRGGBB strings chosen above.
        holder.cardView.setCardBackgroundColor(Color.parseColor(colorHex));
    }

    @Override
    public int getItemCount() {
        return this.filteredTransferDispatchDetailSerials.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView serial_name_text;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            serial_name_text = itemView.findViewById(R.id.serial_name_text);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    public V2TransferDispatchDetailSerial get(int position) {
        return this.filteredTransferDispatchDetailSerials.get(position);
    }

    public interface ActionCallback {
        void onEdit(V2TransferDispatchDetailSerial transferDispatchDetailSerial);
    }

    public void clear() {
        // Only the shown list is cleared. That also empties the full list when both fields are one
        // object. While a filter result is showing, the full list keeps its serials and an empty
        // query restores them.
        int size = this.filteredTransferDispatchDetailSerials.size();
        this.filteredTransferDispatchDetailSerials.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void set(ArrayList<V2TransferDispatchDetailSerial> transferDispatchDetailSerials){
        this.transferDispatchDetailSerials = transferDispatchDetailSerials;
        // Both fields share the caller's list, so the shown rows follow it directly until a filter
        // result replaces the shown list.
        this.filteredTransferDispatchDetailSerials = transferDispatchDetailSerials;
        this.notifyDataSetChanged();
    }

    public void add(V2TransferDispatchDetailSerial transferDispatchDetailSerial){
        this.transferDispatchDetailSerials.add(transferDispatchDetailSerial);
        // This compares references: when the lists are one object, one add already updates the
        // shown rows. While filtering, the serial is added to the shown rows even if it does not
        // match the query.
        if (this.filteredTransferDispatchDetailSerials != this.transferDispatchDetailSerials) {
            this.filteredTransferDispatchDetailSerials.add(transferDispatchDetailSerial);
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
                ArrayList<V2TransferDispatchDetailSerial> resultList;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so publishing it makes
                    // the two fields one object again.
                    resultList = transferDispatchDetailSerials;
                } else {
                    ArrayList<V2TransferDispatchDetailSerial> filteredList = new ArrayList<>();
                    for (V2TransferDispatchDetailSerial transferDispatchDetailSerial : transferDispatchDetailSerials) {
                        // Matching is a case-insensitive substring test on SerialNumber alone, so
                        // the query "ab1" keeps the serial "XAB12".
                        if (transferDispatchDetailSerial.SerialNumber.toLowerCase().contains(charString)) {
                            filteredList.add(transferDispatchDetailSerial);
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
                // Runs on the main thread; the filtered list becomes the shown list and every card
                // is rebound.
                filteredTransferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
