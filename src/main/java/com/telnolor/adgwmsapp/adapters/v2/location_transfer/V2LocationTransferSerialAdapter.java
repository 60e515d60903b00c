/*
 * Shows the serial numbers of a location transfer line and filters them by serial number. set
 * makes one list both the source and the displayed list. add appends to the source, and also to
 * the displayed list when a filter has made that a separate list. Binding, get and the click
 * handler read the displayed list, and a tap passes the tapped serial to the ActionCallback. The
 * position field is only stored by setPosition and returned by getPosition.
 */
package com.telnolor.adgwmsapp.adapters.v2.location_transfer;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailSerial;

import java.util.ArrayList;

public class V2LocationTransferSerialAdapter extends RecyclerView.Adapter<V2LocationTransferSerialAdapter.ViewHolder> implements Filterable {
    /**
     * Source list that the filter searches and that add appends to. After set it is the same
     * object as the displayed list.
     */
    private ArrayList<V2LocationTransferDetailSerial> locationTransferDetailSerials = new ArrayList<>();
    private ArrayList<V2LocationTransferDetailSerial> filteredLocationTransferDetailSerials = new ArrayList<>();
    private final ActionCallback callback;
    private int position;

    public V2LocationTransferSerialAdapter(ActionCallback callback){
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location_transfer_serial, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // The adapter position is read when the click happens, so it follows filtering.
        // NO_POSITION is skipped while the holder is not bound to a row.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredLocationTransferDetailSerials.get(adapterPosition));
            }
        });

        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        V2LocationTransferDetailSerial locationTransferDetailSerial = filteredLocationTransferDetailSerials.get(position);

        holder.serial_name_text.setText(locationTransferDetailSerial.SerialNumber);
    }

    @Override
    public int getItemCount() {
        return filteredLocationTransferDetailSerials.size();
    }

    public V2LocationTransferDetailSerial get(int position) {
        return filteredLocationTransferDetailSerials.get(position);
    }

    /**
     * The size is captured before clearing for notifyItemRangeRemoved. When both fields share one
     * list, the source is emptied too.
     */
    public void clear() {
        final int size = filteredLocationTransferDetailSerials.size();
        filteredLocationTransferDetailSerials.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Both fields take the same list object, so add and clear act on the source as well until a
     * filter replaces the displayed list.
     */
    public void set(ArrayList<V2LocationTransferDetailSerial> locationTransferDetailSerials) {
        this.locationTransferDetailSerials = locationTransferDetailSerials;
        filteredLocationTransferDetailSerials = locationTransferDetailSerials;
        notifyDataSetChanged();
    }

    /**
     * The identity check stops the serial from being appended twice when both fields share one
     * list. When a filter result is shown, the serial is added there even if it does not match the
     * query.
     */
    public void add(V2LocationTransferDetailSerial locationTransferDetailSerial) {
        locationTransferDetailSerials.add(locationTransferDetailSerial);
        if (filteredLocationTransferDetailSerials != locationTransferDetailSerials) {
            filteredLocationTransferDetailSerials.add(locationTransferDetailSerial);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView serial_name_text;

        ViewHolder(View itemView) {
            super(itemView);

            serial_name_text = itemView.findViewById(R.id.serial_name_text);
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
        // Filtering runs on the Filter's worker thread, and publishing runs on the main thread,
        // where the displayed list is swapped and rows are refreshed.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the whole source list. Otherwise only serials whose
                // lowercased number contains the lowercased query are kept.
                String charString = charSequence.toString().toLowerCase();
                final ArrayList<V2LocationTransferDetailSerial> result;
                if (charString.isEmpty()) {
                    result = locationTransferDetailSerials;
                } else {
                    ArrayList<V2LocationTransferDetailSerial> filteredList = new ArrayList<>();
                    for (V2LocationTransferDetailSerial locationTransferDetailSerial : locationTransferDetailSerials) {
                        // SerialNumber is lowercased without a null check, so every serial needs a
                        // number before a non-empty query runs. For example, the query "ab" keeps
                        // "XAB12".
                        if (locationTransferDetailSerial.SerialNumber.toLowerCase().contains(charString)) {
                            filteredList.add(locationTransferDetailSerial);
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
                // An empty query puts the source list object back here, so later add calls again
                // append only once, to the shared list.
                filteredLocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ActionCallback{
        void onEdit(V2LocationTransferDetailSerial locationTransferDetailSerial);
    }
}
