/*
 * Shows a list of open physical inventories in a RecyclerView, one card per
 * V5PhysicalInventoryOpen. setItems swaps in a new list and redraws every row. onCreateViewHolder
 * inflates the row layout, and onBindViewHolder passes the item and the shared click listener to
 * ViewHolder.bind. bind fills the five text fields and wires the row tap back to that listener.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryOpen;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para la lista de inventarios físicos disponibles.
 */
public class V5InventoryOpenAdapter extends RecyclerView.Adapter<V5InventoryOpenAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(V5PhysicalInventoryOpen item);
    }

    /**
     * Holds the caller's list itself, not a copy. setItems replaces it and never leaves it null,
     * so getItemCount and onBindViewHolder need no null check.
     */
    private List<V5PhysicalInventoryOpen> items = new ArrayList<>();
    private final OnItemClickListener listener;

    public V5InventoryOpenAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<V5PhysicalInventoryOpen> newItems) {
        // A null argument becomes an empty list, so the screen shows zero rows instead of failing
        // in getItemCount.
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_v5_inventory_open, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5PhysicalInventoryOpen item = items.get(position);
        holder.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvInventoryCode;
        private final TextView tvInventoryDate;
        private final TextView tvInventoryNotes;
        private final TextView tvWarehouseName;
        private final TextView tvCountStats;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInventoryCode = itemView.findViewById(R.id.tvInventoryCode);
            tvInventoryDate = itemView.findViewById(R.id.tvInventoryDate);
            tvInventoryNotes = itemView.findViewById(R.id.tvInventoryNotes);
            tvWarehouseName = itemView.findViewById(R.id.tvWarehouseName);
            tvCountStats = itemView.findViewById(R.id.tvCountStats);
        }

        /**
         * Trims code and date and shows blanks for nulls. The code always carries its prefix, so a
         * null code reads "Inv: #".
         */
        public void bind(@NonNull V5PhysicalInventoryOpen item, OnItemClickListener listener) {
            String invCode = item.InventoryCode != null ? item.InventoryCode.trim() : "";
            tvInventoryCode.setText("Inv: #" + invCode);
            tvInventoryDate.setText(item.Date != null ? item.Date.trim() : "");
            
            // Descripción / notas
            tvInventoryNotes.setText(item.getDisplayNotes());
            
            // Nombre de Almacén
            String wh = "";
            // The warehouse name wins when it has visible text. A blank or null name falls back to
            // the trimmed code, and with both null the label reads just "Almacén: ".
            if (item.WarehouseName != null && !item.WarehouseName.trim().isEmpty()) {
                wh = item.WarehouseName.trim();
            } else if (item.WarehouseCode != null) {
                wh = item.WarehouseCode.trim();
            }
            tvWarehouseName.setText("Almacén: " + wh);
            
            // Stats de conteos
            if (item.TotalCountedLocations > 0 || item.TotalUnits > 0) {
                tvCountStats.setVisibility(View.VISIBLE);
                // The cast to long prints units as a whole number with no decimal part.
                tvCountStats.setText("Ubicaciones: " + item.TotalCountedLocations + " • Unidades: " + (long) item.TotalUnits);
            } else {
                tvCountStats.setVisibility(View.VISIBLE);
                // With no counted locations and no units, the row shows the status instead, or
                // ABIERTO when the status is null. The view is made visible in both branches, so a
                // recycled row shows its text either way.
                tvCountStats.setText(item.Status != null ? item.Status : "ABIERTO");
            }

            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows. With a null listener, taps do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
