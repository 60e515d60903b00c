/*
 * Lists physical inventory inspection items, each with its counted quantity in the base unit and
 * an optional expandable breakdown of count entries per operator. The adapter owns the set of
 * expanded keys and passes it with itself into ViewHolder.bind. The toggle's click handler flips a
 * key there and asks the adapter to rebind that one row. setItems empties the set. Breakdown rows
 * are rebuilt inside a container on each bind, and their edit and delete buttons forward the item
 * and entry to OnBreakdownActionListener.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5InspectionCountEntry;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryInspectionItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All per-row logic lives in ViewHolder.bind; the adapter only stores data, expansion state and
 * the action listener.
 */
public class V5InventoryInspectionAdapter extends RecyclerView.Adapter<V5InventoryInspectionAdapter.ViewHolder> {

    private List<V5PhysicalInventoryInspectionItem> items = new ArrayList<>();
    /**
     * Shared with every holder and changed from their click handlers; keys have the form
     * reference_position.
     */
    private final Set<String> expandedRefs = new HashSet<>(); // Para almacenar cuáles están abiertos
    /**
     * Groups thousands and keeps at most two decimals, using the default locale's symbols; for
     * example, 1234.5 shows as "1,234.5" and 3.0 as "3".
     */
    private static final DecimalFormat QTY_FMT = new DecimalFormat("#,##0.##");
    /**
     * Passed into bind and captured by the row button handlers there, so a listener set later
     * applies only to rows bound afterwards.
     */
    private OnBreakdownActionListener actionListener;

    public interface OnBreakdownActionListener {
        void onEditEntry(V5PhysicalInventoryInspectionItem item, V5InspectionCountEntry entry);
        void onDeleteEntry(V5PhysicalInventoryInspectionItem item, V5InspectionCountEntry entry);
    }

    public void setOnBreakdownActionListener(OnBreakdownActionListener listener) {
        this.actionListener = listener;
    }

    public void setItems(List<V5PhysicalInventoryInspectionItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        // Keys include adapter positions, which may point at different items after a refresh, so
        // expansion is reset.
        this.expandedRefs.clear(); // Contraer todo al refrescar datos
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_v5_inventory_inspection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5PhysicalInventoryInspectionItem item = items.get(position);
        // Hands the holder the shared expansion set and this adapter so its toggle can trigger a
        // rebind of just its row.
        holder.bind(item, expandedRefs, this, actionListener);
    }

    @Override
    public int getItemCount() {
        // Safe without a null check because setItems never stores null.
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvItemDescription;
        private final TextView tvItemReference;
        private final TextView tvItemCountQty;
        private final TextView tvItemCountUnit;

        private final LinearLayout layoutBreakdownToggle;
        private final TextView tvBreakdownToggleLabel;
        private final ImageView ivBreakdownChevron;
        private final LinearLayout layoutBreakdownContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItemDescription = itemView.findViewById(R.id.tvItemDescription);
            tvItemReference = itemView.findViewById(R.id.tvItemReference);
            tvItemCountQty = itemView.findViewById(R.id.tvItemCountQty);
            tvItemCountUnit = itemView.findViewById(R.id.tvItemCountUnit);

            layoutBreakdownToggle = itemView.findViewById(R.id.layoutBreakdownToggle);
            tvBreakdownToggleLabel = itemView.findViewById(R.id.tvBreakdownToggleLabel);
            ivBreakdownChevron = itemView.findViewById(R.id.ivBreakdownChevron);
            layoutBreakdownContainer = itemView.findViewById(R.id.layoutBreakdownContainer);
        }

        public void bind(V5PhysicalInventoryInspectionItem item, Set<String> expandedRefs, V5InventoryInspectionAdapter adapter, OnBreakdownActionListener actionListener) {
            // Uses the trimmed product name when it is non-blank, otherwise the reference,
            // otherwise an empty string.
            String desc = (item.ProductName != null && !item.ProductName.trim().isEmpty()) ? item.ProductName.trim()
                    : (item.ProductReference != null ? item.ProductReference.trim() : "");
            String refCode = item.ProductReference != null ? item.ProductReference.trim() : "";
            // Falls back to UND when no base unit is given; breakdown rows use the same unit.
            String baseUnit = (item.BaseUnitCode != null && !item.BaseUnitCode.trim().isEmpty()) ? item.BaseUnitCode.trim() : "UND";

            tvItemDescription.setText(desc);
            tvItemReference.setText("Ref. " + refCode);
            tvItemCountQty.setText(QTY_FMT.format(item.CountedQuantity));
            tvItemCountUnit.setText(baseUnit);

            List<V5InspectionCountEntry> breakdowns = item.Breakdowns != null ? item.Breakdowns : new ArrayList<>();

            // With no entries, both the toggle and the container are hidden and cleared, so a
            // recycled holder drops rows left from an earlier item.
            if (breakdowns.isEmpty()) {
                layoutBreakdownToggle.setVisibility(View.GONE);
                layoutBreakdownContainer.setVisibility(View.GONE);
                layoutBreakdownContainer.removeAllViews();
                return;
            }

            layoutBreakdownToggle.setVisibility(View.VISIBLE);
            int totalCounts = breakdowns.size();
            tvBreakdownToggleLabel.setText("Desglose por conteo (" + totalCounts + ")");

            // Clave única para el item usando su posición en el adaptador
            String uniqueKey = refCode + "_" + getAdapterPosition();
            boolean isExpanded = expandedRefs.contains(uniqueKey);


            // The chevron points the other way when expanded.
            ivBreakdownChevron.setRotation(isExpanded ? 180f : 0f);

            // Manejar click para contraer o expandir
            layoutBreakdownToggle.setOnClickListener(v -> {
                if (expandedRefs.contains(uniqueKey)) {
                    expandedRefs.remove(uniqueKey);
                } else {
                    expandedRefs.add(uniqueKey);
                }
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(pos);
                }
            });

            // Collapsed rows keep no child views, so expanding always starts from an empty
            // container.
            if (!isExpanded) {
                layoutBreakdownContainer.setVisibility(View.GONE);
                layoutBreakdownContainer.removeAllViews();
                return;
            }

            // Renderizar las filas de desglose si está expandido
            layoutBreakdownContainer.setVisibility(View.VISIBLE);
            // Clearing before adding stops rows from being duplicated when the same holder is
            // rebound.
            layoutBreakdownContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

            // Cantidades totales para porcentaje de barras de progreso
            double totalCountedQty = item.CountedQuantity > 0 ? item.CountedQuantity : 1.0;

            // Colores de las barras de progreso, asignados por turno
            int[] progressColors = {
                    Color.parseColor("#13365A"),
                    Color.parseColor("#10806A"),
                    Color.parseColor("#2563EB"),
                    Color.parseColor("#D97706")
            };

            for (int i = 0; i < breakdowns.size(); i++) {
                V5InspectionCountEntry entry = breakdowns.get(i);
                View row = inflater.inflate(R.layout.item_v5_inspection_breakdown_row, layoutBreakdownContainer, false);

                TextView tvOpName = row.findViewById(R.id.tvEntryOperatorName);
                TextView tvOpLogin = row.findViewById(R.id.tvEntryOperatorLogin);
                TextView tvBaseQty = row.findViewById(R.id.tvEntryBaseQty);
                TextView tvDetail = row.findViewById(R.id.tvEntryDetail);
                ImageButton btnEdit = row.findViewById(R.id.btnEditEntry);
                ImageButton btnDelete = row.findViewById(R.id.btnDeleteEntry);
                ProgressBar progress = row.findViewById(R.id.progressEntryShare);

                String opName = (entry.OperatorName != null && !entry.OperatorName.trim().isEmpty())
                        ? entry.OperatorName.trim() : "Usuario #" + entry.UserId;
                tvOpName.setText(opName);

                if (entry.OperatorLogin != null && !entry.OperatorLogin.trim().isEmpty()) {
                    tvOpLogin.setVisibility(View.VISIBLE);
                    tvOpLogin.setText("@" + entry.OperatorLogin.trim());
                } else {
                    tvOpLogin.setVisibility(View.GONE);
                }

                tvBaseQty.setText(QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit);

                String inputUom = (entry.UnitCode != null && !entry.UnitCode.trim().isEmpty()) ? entry.UnitCode.trim() : baseUnit;
                // A factor above 1.0001 shows the conversion, for example "2 BOX × 12 = 24 UND"; a
                // factor at or below that shows only the entered quantity and unit, which absorbs
                // rounding around 1.
                if (entry.Factor > 1.0001) {
                    tvDetail.setText(QTY_FMT.format(entry.InputQuantity) + " " + inputUom +
                            " × " + QTY_FMT.format(entry.Factor) + " = " + QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit);
                } else {
                    tvDetail.setText(QTY_FMT.format(entry.InputQuantity) + " " + inputUom);
                }

                // Listeners para las acciones de editar y eliminar
                if (btnEdit != null) {
                    btnEdit.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onEditEntry(item, entry);
                        }
                    });
                }
                if (btnDelete != null) {
                    btnDelete.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onDeleteEntry(item, entry);
                        }
                    });
                }

                // The bar is the entry's share of the total count; for example, 50 of 200 gives
                // 25. Any positive share below 3 is raised to 3 so it stays visible: 2 of 200
                // gives 1, shown as 3. Zero stays 0, and shares over the total cap at 100.
                int percent = (int) Math.round((entry.BaseQuantity / totalCountedQty) * 100.0);
                if (percent < 3 && entry.BaseQuantity > 0) percent = 3;
                if (percent > 100) percent = 100;

                progress.setProgress(percent);
                int progressColor = progressColors[i % progressColors.length];
                progress.setProgressTintList(ColorStateList.valueOf(progressColor));

                // The row is added only after all of its fields and handlers are set.
                layoutBreakdownContainer.addView(row);
            }
        }
    }
}
