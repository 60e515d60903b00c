/*
 * Lists the serial numbers of a reception, one text per row, and lets the user filter them by
 * serial. The adapter has the same structure as the lot list: a full list and a displayed list.
 * set(), add() and clear() change them, the Filter swaps the displayed one, and a tap sends the
 * serial document to ActionCallback.onEdit. position is only stored and returned for callers.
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
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;

import java.util.ArrayList;

public class ReceptionSerialAdapter extends RecyclerView.Adapter<ReceptionSerialAdapter.ViewHolder> implements Filterable {
    /**
     * Stays at 0 unless a caller sets it; nothing in the adapter reads it.
     */
    private int position;
    private ArrayList<V2SerialDocument> serialDocuments = new ArrayList<>();
    /**
     * Indexed by adapter position. It is the same object as serialDocuments until a non-empty
     * query publishes a separate match list.
     */
    private ArrayList<V2SerialDocument> filteredSerialDocuments = new ArrayList<>();
    private final ActionCallback callback;

    public interface ActionCallback {
        void onEdit(V2SerialDocument v2SerialDocument);
    }

    public ReceptionSerialAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reception_serial, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // The click handler is created once per holder and gets the position from the holder on
        // each tap. This keeps it correct after filtering changes which item sits in that row.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredSerialDocuments.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2SerialDocument v2SerialDocument = filteredSerialDocuments.get(position);

        holder.serial_name_text.setText(v2SerialDocument.SerialNumber);
    }

    @Override
    public int getItemCount() {
        return filteredSerialDocuments.size();
    }

    public V2SerialDocument get(int position) {
        return filteredSerialDocuments.get(position);
    }

    /**
     * The size is taken first, because after clear() the notice would otherwise report zero
     * removed rows.
     */
    public void clear() {
        int count = this.filteredSerialDocuments.size();
        this.filteredSerialDocuments.clear();
        notifyItemRangeRemoved(0, count);
    }

    /**
     * The passed list is not copied; both fields refer to it.
     */
    public void set(ArrayList<V2SerialDocument> serialDocuments) {
        this.serialDocuments = serialDocuments;
        this.filteredSerialDocuments = serialDocuments;
        notifyDataSetChanged();
    }

    public void add(V2SerialDocument v2SerialDocument) {
        this.serialDocuments.add(v2SerialDocument);
        // The document is added to the displayed list only when that list is separate from the
        // full list. When they share one list, the first add is already visible, and adding again
        // would duplicate the row.
        if (this.filteredSerialDocuments != this.serialDocuments) {
            this.filteredSerialDocuments.add(v2SerialDocument);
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
        TextView serial_name_text;

        ViewHolder(View itemView) {
            super(itemView);
            serial_name_text = itemView.findViewById(R.id.serial_name_text);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Case-insensitive substring match on SerialNumber against the full list, so "ab"
                // finds "SN-AB12".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<V2SerialDocument> result;
                if (charString.isEmpty()) {
                    // For an empty query the full list itself becomes the result, so the two
                    // fields share one list again.
                    result = serialDocuments;
                } else {
                    ArrayList<V2SerialDocument> filteredList = new ArrayList<>();
                    for (V2SerialDocument document : serialDocuments) {
                        if (document.SerialNumber.toLowerCase().contains(charString)) {
                            filteredList.add(document);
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
                // Replaces the displayed list on the UI thread and refreshes every row, since any
                // number of rows can change.
                filteredSerialDocuments = (ArrayList<V2SerialDocument>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
