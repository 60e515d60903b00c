/*
 * Renders assigned warehouse task headers as RecyclerView cards showing a type label and icon, the
 * priority, a progress percentage and a lock state. Progress is summed from the task's details and
 * executions. When those give no expected quantity, it falls back to local transit rows queried by
 * document code during binding. The lock state comes from scanning the whole list for the primary
 * active task, so each card's look depends on the other items. set() replaces the list and redraws
 * every card, and taps reach the listener given to setCallback.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.material.card.MaterialCardView;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose cards all share one list-wide computation: the active task found by
 * TaskLockDialogHelper decides whether each card looks active, blocked or normal.
 */
public class V5AssignedTaskAdapter extends RecyclerView.Adapter<V5AssignedTaskAdapter.ViewHolder> {

    /**
     * Receives the header bound to the tapped card, exactly as it was when the card was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(V5TaskHeader item);
    }

    /**
     * Never null after set(), because a null argument is replaced by an empty list.
     */
    private List<V5TaskHeader> items = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Used both to inflate rows and to read screen density for stroke widths.
     */
    private final Context context;

    public V5AssignedTaskAdapter(Context context) {
        this.context = context;
    }

    public void setCallback(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so changes the caller makes later
     * appear only after another notify.
     */
    public void set(List<V5TaskHeader> newItems) {
        this.items = newItems != null ? newItems : new ArrayList<>();
        // A full refresh is needed because adding or changing one task can change which task is
        // active, and that restyles every other card.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_v5_assigned_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5TaskHeader task = items.get(position);
        if (task == null) return;

        // Upper-casing and trimming let " picking" and "PICKING" hit the same case below; a null
        // type becomes empty and falls to the default branch with a blank label.
        String taskType = task.TaskType != null ? task.TaskType.toUpperCase().trim() : "";
        boolean isPhysicalInventory = "INVENTORY_COUNT".equals(taskType) || "PHYSICAL_INVENTORY".equals(taskType);

        // Si es inventario físico -> Ocultar el número de tarea
        if (isPhysicalInventory) {
            holder.tvTaskId.setVisibility(View.GONE);
        } else {
            holder.tvTaskId.setVisibility(View.VISIBLE);
            holder.tvTaskId.setText("Tarea #" + task.Id);
        }
        holder.tvDocNumber.setText(task.DocNumber != null && !task.DocNumber.isEmpty() ? "#" + task.DocNumber : "N/A");

        // 2. Tipo de Tarea
        switch (taskType) {
            case "RECEPTION":
                holder.tvTaskType.setText("📥 RECEPCIÓN DE COMPRAS");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_purchase_order_black);
                break;
            case "PICKING":
            case "PICKING_ORDER":
            case "WAVE":
            case "OLA":
                holder.tvTaskType.setText("🛒 PICKING DE PEDIDOS");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_orders);
                break;
            case "INVENTORY_COUNT":
            case "PHYSICAL_INVENTORY":
                holder.tvTaskType.setText("📋 INVENTARIO FÍSICO");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_view_list_24);
                break;
            case "PUTAWAY":
                holder.tvTaskType.setText("📦 UBICACIÓN (PUTAWAY)");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_warehouse_black_24);
                break;
            case "WAREHOUSE_TRANSFER":
                holder.tvTaskType.setText("🔄 TRANSFERENCIA DE ALMACÉN");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_move_up_black_24);
                break;
            case "TRANSFER_RECEPTION":
                holder.tvTaskType.setText("📥 RECEPCIÓN DE TRANSFERENCIA");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_purchase_order_black);
                break;
            case "TRANSFER_DISPATCH":
                holder.tvTaskType.setText("📤 DESPACHO DE TRANSFERENCIA");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_move_up_black_24);
                break;
            case "LOCATION_TRANSFER":
            case "INTERNAL_TRANSFER":
                holder.tvTaskType.setText("🔄 REUBICACIÓN DE UBICACIÓN");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_move_up_black_24);
                break;
            case "CARGA_CAMION":
            case "TRUCK_LOAD":
                holder.tvTaskType.setText("🚛 CARGA A CAMIÓN");
                holder.imgTaskIcon.setImageResource(R.drawable.ic_local_shipping_24);
                break;
            // Unknown types show their normalized code as the label, with the orders icon.
            default:
                holder.tvTaskType.setText(taskType);
                holder.imgTaskIcon.setImageResource(R.drawable.ic_orders);
                break;
        }

        // Colores de Prioridad
        switch (task.Priority) {
            // Priority 1 shows the low label, 3 the high label and 4 the urgent label; 0, 2 and
            // any other value show the normal label.
            case 1:
                holder.tvTaskPriority.setText("BAJA 🟢");
                holder.tvTaskPriority.setBackgroundColor(Color.parseColor("#16A34A"));
                break;
            case 3:
                holder.tvTaskPriority.setText("ALTA 🔴");
                holder.tvTaskPriority.setBackgroundColor(Color.parseColor("#EA580C"));
                break;
            case 4:
                holder.tvTaskPriority.setText("URGENTE ⚠️");
                holder.tvTaskPriority.setBackgroundColor(Color.parseColor("#DC2626"));
                break;
            default:
                holder.tvTaskPriority.setText("NORMAL 🟡");
                holder.tvTaskPriority.setBackgroundColor(Color.parseColor("#D97706"));
                break;
        }

        // ============================================================
        // 3.2. CÁLCULO DEL PROGRESO GLOBAL A PARTIR DE LOS DETALLES
        // ============================================================
        double totalExpectedRamQty = 0.0;
        // Totals run across all details; truck-load tasks never add to the picked total and use
        // only expected and placed amounts.
        double totalPickedRamQty = 0.0;
        double totalPlacedRamQty = 0.0;

        boolean isTruckLoad = "CARGA_CAMION".equalsIgnoreCase(taskType) || "TRUCK_LOAD".equalsIgnoreCase(taskType);

        if (task.Details != null && !task.Details.isEmpty()) {
            for (V5TaskDetail d : task.Details) {
                if (d != null) {
                    if (isTruckLoad) {
                        // Base quantity wins when positive, otherwise ExpectedQuantity is used;
                        // for example ExpectedBaseQuantity 0 and ExpectedQuantity 12 gives a
                        // target of 12.
                        double targetQty = (d.ExpectedBaseQuantity > 0.0) ? d.ExpectedBaseQuantity : d.ExpectedQuantity;
                        double loadedQty = d.ProcessedBaseQuantity;

                        totalExpectedRamQty += targetQty;
                        totalPlacedRamQty += loadedQty;
                    } else {
                        // Each execution whose StepType is PICKUP (any case) counts as picked, and
                        // every other step counts as placed; a detail with no executions counts
                        // its own ProcessedQuantity as placed.
                        double detExpected = d.ExpectedQuantity;
                        double detPicked = 0.0;
                        double detPlaced = 0.0;

                        if (d.Executions != null && !d.Executions.isEmpty()) {
                            for (V5TaskExecution ex : d.Executions) {
                                if (ex != null) {
                                    if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                        detPicked += ex.ProcessedQuantity;
                                    } else {
                                        detPlaced += ex.ProcessedQuantity;
                                    }
                                }
                            }
                        } else {
                            detPlaced += d.ProcessedQuantity;
                        }

                        totalExpectedRamQty += detExpected;
                        totalPickedRamQty += detPicked;
                        totalPlacedRamQty += detPlaced;
                    }
                }
            }
        }

        // Si no hay cantidades esperadas, usar el tránsito local del documento
        if (totalExpectedRamQty == 0.0 && task.DocNumber != null && !task.DocNumber.isEmpty()) {
            try {
                // Runs only when the details gave zero expected quantity and a document number
                // exists; OrderQuantity adds to expected and PickedQuantity adds to placed. A
                // failing query leaves the totals unchanged.
                List<V2LocationTransitDetail> localTransit = new Select()
                        .from(V2LocationTransitDetail.class)
                        .where("document_code = ?", task.DocNumber)
                        .execute();

                if (localTransit != null && !localTransit.isEmpty()) {
                    for (V2LocationTransitDetail ltd : localTransit) {
                        if (ltd != null) {
                            totalExpectedRamQty += ltd.OrderQuantity;
                            totalPlacedRamQty += ltd.PickedQuantity;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Stays 0 whenever nothing is expected, so a task with no quantities shows 0% unless its
        // status marks it completed.
        int realPct = 0;
        if (totalExpectedRamQty > 0) {
            // For these two-step types, progress is the average of pick and place, each capped at
            // 100. For example, expected 10, picked 10 and placed 4 gives (100 + 40) / 2 = 70.
            // Totals from the transit fallback add nothing to picked, so such tasks reach at most
            // 50 here.
            if ("PUTAWAY".equalsIgnoreCase(taskType) || "PICKING".equalsIgnoreCase(taskType) || "PICKING_ORDER".equalsIgnoreCase(taskType) || "WAVE".equalsIgnoreCase(taskType) || "OLA".equalsIgnoreCase(taskType) || "TRANSFER_DISPATCH".equalsIgnoreCase(taskType) || "LOCATION_TRANSFER".equalsIgnoreCase(taskType) || "INTERNAL_TRANSFER".equalsIgnoreCase(taskType)) {
                double pickPct = Math.min(100.0, (totalPickedRamQty / totalExpectedRamQty) * 100.0);
                double placePct = Math.min(100.0, (totalPlacedRamQty / totalExpectedRamQty) * 100.0);
                realPct = (int) Math.round((pickPct + placePct) / 2.0);
            } else {
                // Single-step types, truck load among them, use placed over expected, rounded and
                // capped. For example, 7.5 of 10 gives 75, and 12 of 10 gives 100.
                realPct = (int) Math.min(100.0, Math.round((totalPlacedRamQty / totalExpectedRamQty) * 100.0));
            }
        }


        // 3.4. Actualización del progreso en la tarjeta (ProgressBar + Texto de Porcentaje)
        String statusStr = task.Status != null ? task.Status.toUpperCase().trim() : "PENDIENTE";
        // A null status becomes PENDIENTE; both English and Spanish codes are matched after
        // upper-casing.
        boolean isInProgress = "IN_PROGRESS".equals(statusStr) || "INICIADO".equals(statusStr) || "PARCIAL".equals(statusStr) || "EN_PROCESO".equals(statusStr);
        boolean isCompleted = "COMPLETED".equals(statusStr) || "COMPLETADO".equals(statusStr);

        if (isCompleted) {
            // Completion overrides the computed quantities, so the card shows 100% even if the
            // details disagree.
            realPct = 100;
        }

        holder.tvProgressPct.setText(realPct + "%");
        holder.pbTaskProgress.setProgress(realPct);
        // 3.5. Lógica de Bloqueo Dinámico
        V5TaskHeader activeTask = findActiveTaskInList();
        // Tasks are matched by Id only; when no task is active, both flags are false and the card
        // takes the normal styling.
        boolean isThisTaskActive = (activeTask != null && activeTask.Id == task.Id);
        boolean hasAnotherTaskActive = (activeTask != null && activeTask.Id != task.Id);

        // Calcular valores en píxeles (px) para los bordes
        int strokeWidth2dp = (int) (2 * context.getResources().getDisplayMetrics().density);
        int strokeWidth1dp = (int) (1 * context.getResources().getDisplayMetrics().density);

        if (isThisTaskActive) {
            holder.cardTaskItem.setStrokeColor(Color.parseColor("#16A34A")); // Verde (Activa)
            holder.cardTaskItem.setStrokeWidth(strokeWidth2dp);
            holder.cardTaskItem.setAlpha(1.0f);
            holder.tvTaskStatus.setText("Estado: EN PROCESO ⏳");
            holder.tvTaskStatus.setTextColor(Color.parseColor("#16A34A"));
        } else if (hasAnotherTaskActive) {
            holder.cardTaskItem.setStrokeColor(Color.parseColor("#CBD5E1")); // Gris (Bloqueada)
            holder.cardTaskItem.setStrokeWidth(strokeWidth1dp);
            holder.cardTaskItem.setAlpha(0.65f);
            holder.tvTaskStatus.setText("Estado: 🔒 En espera (" + statusStr + ")");
            holder.tvTaskStatus.setTextColor(Color.parseColor("#64748B"));
        } else {
            holder.cardTaskItem.setStrokeColor(Color.parseColor("#E2E8F0")); // Gris (Normal)
            holder.cardTaskItem.setStrokeWidth(strokeWidth1dp);
            holder.cardTaskItem.setAlpha(1.0f);

            // With no active task, the status text depends only on this task's own status code.
            if (isCompleted) {
                holder.tvTaskStatus.setText("Estado: COMPLETADO ✅");
                holder.tvTaskStatus.setTextColor(Color.parseColor("#16A34A"));
            } else if (isInProgress) {
                holder.tvTaskStatus.setText("Estado: EN PROCESO ⏳");
                holder.tvTaskStatus.setTextColor(Color.parseColor("#16A34A"));
            } else {
                holder.tvTaskStatus.setText("Estado: " + statusStr);
                holder.tvTaskStatus.setTextColor(Color.parseColor("#475569"));
            }
        }

        // The wave line is shown only for a positive WaveId; zero or negative hides it.
        if (task.WaveId > 0) {
            holder.tvWaveRampInfo.setVisibility(View.VISIBLE);
            holder.tvWaveRampInfo.setText("🌊 Ola #" + task.WaveId);
        } else {
            holder.tvWaveRampInfo.setVisibility(View.GONE);
        }

        // The listener field is read at click time, so a callback set after binding still receives
        // taps.
        holder.cardTaskItem.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(task);
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Delegates to TaskLockDialogHelper over the current list.
     */
    private V5TaskHeader findActiveTaskInList() {
        return TaskLockDialogHelper.findPrimaryActiveTask(items);
    }

    /**
     * Looks up every view once per inflated row so rebinding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardTaskItem;
        ImageView imgTaskIcon;
        TextView tvTaskType, tvTaskPriority, tvDocNumber, tvTaskId, tvWaveRampInfo, tvTaskStatus, tvProgressPct;
        ProgressBar pbTaskProgress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardTaskItem = itemView.findViewById(R.id.card_task_item);
            imgTaskIcon = itemView.findViewById(R.id.img_task_icon);
            tvTaskType = itemView.findViewById(R.id.tv_task_type);
            tvTaskPriority = itemView.findViewById(R.id.tv_task_priority);
            tvDocNumber = itemView.findViewById(R.id.tv_doc_number);
            tvTaskId = itemView.findViewById(R.id.tv_task_id);
            tvWaveRampInfo = itemView.findViewById(R.id.tv_wave_ramp_info);
            tvTaskStatus = itemView.findViewById(R.id.tv_task_status);
            tvProgressPct = itemView.findViewById(R.id.tv_progress_pct);
            pbTaskProgress = itemView.findViewById(R.id.pb_task_progress);
        }
    }
}
