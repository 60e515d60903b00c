/*
 * Lists transfer dispatches, with each row showing its number, request code, date and origin and
 * destination warehouses, and offers a text search over request code and observations. The full
 * list and the shown list are separate fields, but set() and an empty search make them one object,
 * and add() checks for this so rows are not added twice. Row taps go to the ActionCallback with
 * the shown position, long presses store that position for getPosition(), and changePosition()
 * reorders the shown rows by swapping two of them. The search uses Android's Filter, which
 * computes results off the main thread and publishes them on it.
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch;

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
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;

import java.util.ArrayList;
import java.util.Collections;

public class V2TransferDispatchAdapter extends RecyclerView.Adapter<V2TransferDispatchAdapter.ViewHolder> implements Filterable {

    /**
     * Full list of dispatches; the search always starts from this one.
     */
    private ArrayList<V2TransferDispatch> transferDispatches = new ArrayList<>();
    /**
     * Rows on screen; every position passed in or out of this adapter is an index into this list.
     */
    private ArrayList<V2TransferDispatch> filteredTransferDispatches = new ArrayList<>();
    private final ActionCallback callback;
    /**
     * Last long-pressed shown position, or 0 if there has been no long press yet.
     */
    private int position;
    /**
     * Becomes true on the first swap; no code in this class clears it.
     */
    public boolean changedPosition;

    public V2TransferDispatchAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transfer_dispatch_v2, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The position is read when the click happens, because the holder may have moved since it
        // was bound; clicks on a row that is being removed report NO_POSITION and are ignored.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredTransferDispatches.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2TransferDispatch transferDispatch = this.filteredTransferDispatches.get(position);

        // Each label is a fixed prefix joined to the model value; a null value is printed as the
        // text "null".
        String transferDispatchId = "No. " + transferDispatch.TransferDispatchId;
        String transferRequestCode = "Solicitud: " + transferDispatch.TransferRequestCode;
        // The code is bracketed ahead of the name: code "01" and name "Central" give "Origen: [01]
        // Central".
        String origin_warehouse = "Origen: ["+ transferDispatch.OriginWarehouseCode + "] " + transferDispatch.OriginWarehouseName;
        String destination_warehouse = "Destino: ["+ transferDispatch.DestinationWarehouseCode + "] " + transferDispatch.DestinationWarehouseName;

        holder.transfer_dispatch_id_text.setText(transferDispatchId);
        holder.transfer_request_code_text.setText(transferRequestCode);
        // The date is shown exactly as the model holds it, with no parsing or formatting.
        holder.date_text.setText(transferDispatch.TransferDispatchDate);
        holder.origin_warehouse_text.setText(origin_warehouse);
        holder.destination_warehouse_text.setText(destination_warehouse);

        // Returning false stores the position without consuming the long press, so the view's own
        // long-click handling still follows.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // The shown list is assumed non-null here, unlike the location adapter's count.
        return filteredTransferDispatches.size();
    }

    public V2TransferDispatch get(int position) {
        return this.filteredTransferDispatches.get(position);
    }

    /**
     * Returns the live shown list, not a copy; changing it alters the rows without telling the
     * RecyclerView.
     */
    public ArrayList<V2TransferDispatch> getAll() {
        return this.filteredTransferDispatches;
    }

    /**
     * Stores the caller's list by reference for both fields, so add() and clear() later modify
     * that same list.
     */
    public void set(ArrayList<V2TransferDispatch> transferDispatches) {
        this.transferDispatches = transferDispatches;
        this.filteredTransferDispatches = transferDispatches;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2TransferDispatch> transferDispatches) {
        this.transferDispatches.addAll(transferDispatches);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredTransferDispatches != this.transferDispatches) {
            this.filteredTransferDispatches.addAll(transferDispatches);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // The count is taken before clearing, since afterwards it is 0; 7 shown rows give
        // notifyItemRangeRemoved(0, 7).
        int size = filteredTransferDispatches.size();
        filteredTransferDispatches.clear();
        transferDispatches.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() { return this.position; }

    public void setPosition(int position) { this.position = position; }

    public void changePosition(int fromPosition, int toPosition) {
        this.changedPosition = true;
        // Only the shown list is swapped; with no search active it is the full list too, so the
        // full order follows.
        Collections.swap(filteredTransferDispatches, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lowercasing both sides makes the match ignore case.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2TransferDispatch> result;
                if (charString.isEmpty()) {
                    // Passing the full list itself back makes the shown field alias it after
                    // publishResults.
                    result = transferDispatches;
                } else {
                    ArrayList<V2TransferDispatch> filteredList = new ArrayList<>();
                    for (V2TransferDispatch transferDispatch : transferDispatches) {
                        // Keeps a dispatch if either field contains the text anywhere: "abc"
                        // matches request code "TR-ABC1". Both fields must be non-null.
                        if (transferDispatch.TransferRequestCode.toLowerCase().contains(charString) ||
                            transferDispatch.Observations.toLowerCase().contains(charString)) {
                            filteredList.add(transferDispatch);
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
                // Runs on the main thread once the worker-thread filtering finishes; the whole
                // shown list is replaced and all rows are redrawn.
                filteredTransferDispatches = (ArrayList<V2TransferDispatch>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the row's views once per inflated layout so each bind only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView transfer_dispatch_id_text, transfer_request_code_text, date_text, origin_warehouse_text, destination_warehouse_text;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            transfer_dispatch_id_text = itemView.findViewById(R.id.transfer_dispatch_id_text);
            transfer_request_code_text = itemView.findViewById(R.id.transfer_request_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            origin_warehouse_text = itemView.findViewById(R.id.origin_warehouse_text);
            destination_warehouse_text = itemView.findViewById(R.id.destination_warehouse_text);
            cardView = itemView.findViewById(R.id.cardView);
        }

    }

    /**
     * Receives the tapped dispatch and its index in the shown list.
     */
    public interface ActionCallback {
        void onEdit(V2TransferDispatch transferDispatch, int position);
    }
}
