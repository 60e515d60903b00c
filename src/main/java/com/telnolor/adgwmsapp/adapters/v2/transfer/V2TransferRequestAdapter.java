/*
 * Lists transfer requests in a RecyclerView, showing code, date and observations, and lets a text
 * filter narrow them by code or observations. It keeps a full list and a displayed list: set() and
 * an empty query make them the same object, while a non-empty query gives the displayed list its
 * own filtered copy. Taps report the displayed item and its position through the ActionCallback.
 * Long presses only store the position for getPosition().
 */
package com.telnolor.adgwmsapp.adapters.v2.transfer;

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
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;

import java.util.ArrayList;
import java.util.Collections;

public class V2TransferRequestAdapter extends RecyclerView.Adapter<V2TransferRequestAdapter.ViewHolder> implements Filterable {

    /**
     * Last long-pressed position; it stays 0 until a long press or a setPosition() call.
     */
    private int position;
    /**
     * Set to true by any changePosition() call and never reset in this class.
     */
    public boolean changedPosition;

    private ArrayList<V2TransferRequest> transferRequests = new ArrayList<>();
    private ArrayList<V2TransferRequest> filteredTransferRequests = new ArrayList<>();

    private final ActionCallback callback;

    public V2TransferRequestAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_transfer_request_v2, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // The position is read when the click happens because holders are reused; NO_POSITION is
        // skipped while the row is being laid out or removed.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredTransferRequests.get(adapterPosition), adapterPosition);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2TransferRequest transferRequest = filteredTransferRequests.get(position);

        holder.transfer_request_code_text.setText(transferRequest.TransferRequestCode);
        holder.date_text.setText(transferRequest.TransferRequestDate);
        holder.observations_text.setText(transferRequest.Observations);

        // Returning false leaves the long press unconsumed, so other long-click handling can still
        // run after the position is recorded.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredTransferRequests.size();
    }

    public V2TransferRequest get(int position) {
        return filteredTransferRequests.get(position);
    }

    /**
     * Returns the displayed list field itself, not a copy, so it reflects the active filter.
     */
    public ArrayList<V2TransferRequest> getAll() {
        return filteredTransferRequests;
    }

    public void set(ArrayList<V2TransferRequest> transferRequests) {
        this.transferRequests = transferRequests;
        this.filteredTransferRequests = transferRequests;
        notifyDataSetChanged();
    }

    /**
     * Appends to the full list, and mirrors the items into the displayed list only when it is a
     * separate filtered list. New items are shown even if they do not match the current query.
     */
    public void add(ArrayList<V2TransferRequest> transferRequests) {
        this.transferRequests.addAll(transferRequests);
        // After set() both fields may point to the same list
        if (this.filteredTransferRequests != this.transferRequests) {
            this.filteredTransferRequests.addAll(transferRequests);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the displayed list, which empties the full list too when both are shared. The
     * size is captured first so the removal range covers every former row.
     */
    public void clear() {
        int size = filteredTransferRequests.size();
        filteredTransferRequests.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Swaps within the displayed list, so the full list is reordered as well only while both are
     * the same object.
     */
    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        Collections.swap(filteredTransferRequests, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2TransferRequest> result;
                // An empty query returns the full list object, so publishing makes both fields
                // share it again.
                if (charString.isEmpty()) {
                    result = transferRequests;
                } else {
                    ArrayList<V2TransferRequest> filteredList = new ArrayList<>();
                    for (V2TransferRequest transferRequest : transferRequests) {
                        // The date is not searched. Example: the query "URGENT" is lowered to
                        // "urgent" and matches an Observations value of "Urgent delivery".
                        if (transferRequest.TransferRequestCode.toLowerCase().contains(charString)
                                || transferRequest.Observations.toLowerCase().contains(charString)) {
                            filteredList.add(transferRequest);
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
                // Swaps in the result list by reference, then rebinds all rows.
                filteredTransferRequests = (ArrayList<V2TransferRequest>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView transfer_request_code_text, date_text, observations_text;

        CardView cardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            transfer_request_code_text = itemView.findViewById(R.id.transfer_request_code_text);
            date_text = itemView.findViewById(R.id.date_text);
            observations_text = itemView.findViewById(R.id.observations_text);

            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    /**
     * Implemented by the host to handle a tapped request; position indexes the displayed list.
     */
    public interface ActionCallback {
        void onEdit(V2TransferRequest transferRequest, int position);
    }
}
