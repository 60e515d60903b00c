/*
 * Renders the general task list, where a row can stand for picking, reception, transfer,
 * truck-load, inventory or put-away work. onBindViewHolder normalizes the task type by
 * upper-casing and trimming it. It uses that type to choose the id text, the type chip label and
 * the origin line, and colors the status text by a fixed set of status names. set replaces the
 * whole list, and row taps go to the listener given through setCallback.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;

import java.util.ArrayList;
import java.util.List;

public class V5TaskAdapter extends RecyclerView.Adapter<V5TaskAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(V5TaskHeader task);
    }

    private final Context context;
    /**
     * Holds the list passed to set itself, not a copy, and may become null; getItemCount treats
     * null as zero rows.
     */
    private List<V5TaskHeader> items = new ArrayList<>();
    private OnItemClickListener listener;

    public V5TaskAdapter(Context context) {
        this.context = context;
    }

    public void setCallback(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void set(List<V5TaskHeader> items) {
        // Keeps the caller's list itself, so changes the caller makes to it later show up on the
        // next redraw. Passing null gives an empty list view.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5TaskHeader task = items.get(position);

        // Normalizar tipo para comparaciones independientemente de minúsculas o espacios
        String ttNorm = task.TaskType != null ? task.TaskType.toUpperCase().trim() : "";
        // Both INVENTORY_COUNT and PHYSICAL_INVENTORY count as a physical inventory; for example,
        // " inventory_count " normalizes to INVENTORY_COUNT and matches.
        boolean isPhysicalInventory = "INVENTORY_COUNT".equals(ttNorm) || "PHYSICAL_INVENTORY".equals(ttNorm);

        // Configurar ID / Número de Tarea con directiva de inventario
        if (isPhysicalInventory && task.DocNumber != null && !task.DocNumber.isEmpty()) {
            // Inventory rows show the document number when one is present. Every other case,
            // including an inventory with an empty number, falls back to the task id.
            holder.tvTaskId.setText("Inventario #" + task.DocNumber);
        } else {
            holder.tvTaskId.setText("#" + task.Id);
        }

        // Configurar Chip de Tipo con emojis y descripciones elegantes
        if (task.TaskType != null) {
            // Several type names map to one label; for example, WAVE, OLA, PICKING and
            // PICKING_ORDER all show Picking. An unknown type shows the raw TaskType string, not
            // the normalized one.
            switch (task.TaskType.toUpperCase().trim()) {
                case "WAVE":
                case "PICKING_ORDER":
                case "PICKING":
                case "OLA":
                    holder.chipTaskType.setText("🛒 Picking");
                    break;
                case "RECEPTION":
                    holder.chipTaskType.setText("📥 Recepción");
                    break;
                case "TRANSFER_RECEPTION":
                    holder.chipTaskType.setText("📥 Recep. Transf.");
                    break;
                case "TRANSFER_DISPATCH":
                    holder.chipTaskType.setText("📤 Despacho Transf.");
                    break;
                case "WAREHOUSE_TRANSFER":
                    holder.chipTaskType.setText("🔄 Transferencia");
                    break;
                case "INVENTORY_COUNT":
                case "PHYSICAL_INVENTORY":
                    holder.chipTaskType.setText("📋 Inventario Físico");
                    break;
                case "CARGA_CAMION":
                case "TRUCK_LOAD":
                    holder.chipTaskType.setText("🚛 Carga Camión");
                    break;
                case "INTERNAL_TRANSFER":
                case "LOCATION_TRANSFER":
                    holder.chipTaskType.setText("🔄 Reubicación");
                    break;
                case "PUTAWAY":
                    holder.chipTaskType.setText("📦 PutAway");
                    break;
                default:
                    holder.chipTaskType.setText(task.TaskType);
                    break;
            }
        } else {
            // A null type shows the generic label TAREA.
            holder.chipTaskType.setText("TAREA");
        }

        // Configurar metadatos / fecha (formato amigable)
        holder.tvDate.setText(task.Date != null ? "Creado: " + task.Date.replace("T", " ") : "Fecha desconocida");

        // Configurar procedencia / descripción complementaria
        if (isPhysicalInventory && task.Notes != null && !task.Notes.isEmpty()) {
            // For inventories with notes, the origin reads warehouse then notes; for example, code
            // 01 and notes Zona A give "Almacén 01 • Zona A". A null code leaves the warehouse
            // part blank.
            holder.tvOrigin.setText("Almacén " + (task.OriginWarehouseCode != null ? task.OriginWarehouseCode : "") + " • " + task.Notes);
        } else {
            // In every other case, a null warehouse code clears the line entirely.
            holder.tvOrigin.setText(task.OriginWarehouseCode != null ? "Almacén " + task.OriginWarehouseCode : "");
        }

        // Configurar estado dinámico (colores y formato)
        holder.tvStatus.setText(task.Status != null ? task.Status : "PENDIENTE");
        // Status names are compared ignoring case. A null status shows the text PENDIENTE but
        // matches none of these names, so it takes the grey default color.
        if ("ABIERTO".equalsIgnoreCase(task.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#059669")); // Verde esmeralda elegante
        } else if ("PENDIENTE".equalsIgnoreCase(task.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#E65100")); // Naranja ámbar oscuro
        } else if ("EN PROCESO".equalsIgnoreCase(task.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#1565C0")); // Azul cobalto
        } else if ("COMPLETADO".equalsIgnoreCase(task.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#2E7D32")); // Verde botella
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#757575")); // Gris premium
        }

        // Eventos de clic
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(task);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns zero when set was given null, so no row is ever bound against a null list.
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTaskId;
        Chip chipTaskType;
        TextView tvDate;
        TextView tvOrigin;
        TextView tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTaskId = itemView.findViewById(R.id.tvTaskId);
            chipTaskType = itemView.findViewById(R.id.chipTaskType);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvOrigin = itemView.findViewById(R.id.tvOrigin);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
