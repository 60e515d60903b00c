/*
 * Shows a list of V5TaskDetail records in a RecyclerView, one row per record with product
 * reference and name, processed versus expected quantity, origin location and a colored status.
 * set keeps the caller's list itself rather than a copy and redraws every row. removeAt edits that
 * same list in place, so getList and getCompletedCount see the removal. Row taps go to whichever
 * listener setCallback last stored.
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

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;

import java.util.ArrayList;
import java.util.List;

public class V5TaskDetailAdapter extends RecyclerView.Adapter<V5TaskDetailAdapter.ViewHolder> {

    private final Context context;
    /**
     * Starts empty so every count is 0 before set is called; set may replace it with null, which
     * get, removeAt, getCompletedCount and getItemCount all treat as an empty list.
     */
    private List<V5TaskDetail> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(V5TaskDetail item);
    }

    public V5TaskDetailAdapter(Context context) {
        this.context = context;
    }

    public void setCallback(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void set(List<V5TaskDetail> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<V5TaskDetail> getList() {
        return items;
    }

    /**
     * Returns null, instead of throwing, for a position outside 0..size-1 or when no list is held.
     */
    public V5TaskDetail get(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Out-of-range positions are ignored; notifyItemRemoved lets only the removed row animate out
     * instead of rebinding the whole list.
     */
    public void removeAt(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Matching ignores case, so "completado" also counts; a null Status never matches because the
     * literal is the receiver of equalsIgnoreCase.
     */
    public int getCompletedCount() {
        int count = 0;
        if (items != null) {
            for (V5TaskDetail item : items) {
                if ("COMPLETADO".equalsIgnoreCase(item.Status))
                    count++;
            }
        }
        return count;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_task_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5TaskDetail item = items.get(position);

        holder.tvProductRef.setText(item.ProductReference != null ? item.ProductReference : "S/N");
        holder.tvProductName.setText(item.ProductName != null ? item.ProductName : "Sin nombre");

        // The int cast drops the fraction, so a processed 2.7 against an expected 5.0 is shown as
        // "2 / 5 ".
        String qtyExp = String.valueOf((int) item.ExpectedQuantity);
        String qtyProc = String.valueOf((int) item.ProcessedQuantity);
        holder.tvQuantity.setText(qtyProc + " / " + qtyExp + " ");

        // When no location name is present the numeric id is shown instead, so an id of 12 gives
        // "Loc: 12".
        String loc = item.OriginLocationExpectedName != null ? item.OriginLocationExpectedName
                : String.valueOf(item.OriginLocationExpectedId);
        holder.tvExpectedLocation.setText("Loc: " + loc);

        holder.tvStatus.setText(item.Status != null ? item.Status : "PENDIENTE");
        // The color is chosen from Status itself, not from the displayed text, so a null Status
        // reads "PENDIENTE" but gets the color of the final else branch.
        if ("PENDIENTE".equalsIgnoreCase(item.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#E65100"));
        } else if ("EN PROCESO".equalsIgnoreCase(item.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#1565C0"));
        } else if ("COMPLETADO".equalsIgnoreCase(item.Status)) {
            holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#757575"));
        }

        // The item bound here is captured in the lambda, while listener is read only at click
        // time, so a callback set after binding still receives taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvProductRef, tvProductName, tvQuantity, tvExpectedLocation, tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvProductRef = itemView.findViewById(R.id.tvProductRef);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvExpectedLocation = itemView.findViewById(R.id.tvExpectedLocation);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
