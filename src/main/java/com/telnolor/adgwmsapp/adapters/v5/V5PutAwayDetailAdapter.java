/*
 * Lists the detail lines of one put-away task and lets the user act on the lines still pending.
 * set copies the given lines into the adapter's own list, removeAt and clear edit that list with
 * matching change notifications, and get and getCompletedCount read it. onBindViewHolder picks
 * colors, button visibility and row transparency from whether a line's status is PENDIENTE. The
 * Acomodar button passes the bound line to the ActionCallback given through setCallback.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayDetail;

import java.util.ArrayList;
import java.util.List;

public class V5PutAwayDetailAdapter extends RecyclerView.Adapter<V5PutAwayDetailAdapter.ViewHolder> {

    public interface ActionCallback {
        void onAcomodar(V5PutAwayDetail detail);
    }

    private final Context context;
    /**
     * Owned by the adapter: set copies the caller's entries in, so later changes to the caller's
     * list don't reach the rows until set is called again.
     */
    private final List<V5PutAwayDetail> details = new ArrayList<>();
    private ActionCallback callback;

    public V5PutAwayDetailAdapter(Context context) {
        this.context = context;
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public void set(List<V5PutAwayDetail> data) {
        details.clear();
        if (data != null) {
            details.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        details.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing for a position outside 0..size-1, such as
     * RecyclerView.NO_POSITION.
     */
    public V5PutAwayDetail get(int position) {
        return (position >= 0 && position < details.size()) ? details.get(position) : null;
    }

    /**
     * Out-of-range positions are ignored. A valid one removes only that row, and the rows below
     * shift up one place.
     */
    public void removeAt(int position) {
        if (position >= 0 && position < details.size()) {
            details.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    /**
     * Matches COMPLETADO ignoring case. A null status is not counted, since equalsIgnoreCase
     * returns false for null.
     */
    public int getCompletedCount() {
        int count = 0;
        for (V5PutAwayDetail d : details) {
            if ("COMPLETADO".equalsIgnoreCase(d.Status)) {
                count++;
            }
        }
        return count;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_putaway_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5PutAwayDetail d = details.get(position);
        holder.productRef.setText(d.ProductReference != null ? d.ProductReference : "");
        holder.productName.setText(d.ProductName != null ? d.ProductName : "");
        // %s prints Quantity in its own string form, with no rounding or fixed decimals.
        holder.quantity.setText(String.format("%s uds.", d.Quantity));
        // Without a destination name, the row falls back to the location id; for example, id 17
        // shows "ID: 17".
        holder.locationCode.setText(d.RecommendedDestinationLocationName != null ? d.RecommendedDestinationLocationName : "ID: " + d.RecommendedDestinationLocationId);
        holder.statusChip.setText(d.Status != null ? d.Status : "");

        // Status chip color
        boolean isPending = "PENDIENTE".equalsIgnoreCase(d.Status);
        // Only a PENDIENTE status, in any case, counts as pending. Every other status, null
        // included, gets the success colors, a hidden button and 0.6 alpha.
        int statusBg = context.getResources().getColor(
                isPending ? R.color.putaway_pending_bg : R.color.putaway_success_bg, context.getTheme());
        int statusText = context.getResources().getColor(
                isPending ? R.color.putaway_pending : R.color.putaway_success, context.getTheme());
        holder.statusChip.setBackgroundColor(statusBg);
        holder.statusChip.setTextColor(statusText);

        // Mostrar botón "Acomodar" solo si PENDIENTE
        holder.btnAcomodar.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Completados → gris suave
        holder.itemView.setAlpha(isPending ? 1.0f : 0.6f);

        // The lambda captures the line bound here and is replaced on each bind, so a recycled row
        // hands the callback the line it shows. With no callback set, the tap does nothing.
        holder.btnAcomodar.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAcomodar(d);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView productRef;
        TextView productName;
        TextView quantity;
        TextView locationCode;
        TextView statusChip;
        TextView btnAcomodar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            productRef = itemView.findViewById(R.id.product_ref_text);
            productName = itemView.findViewById(R.id.product_name_text);
            quantity = itemView.findViewById(R.id.quantity_text);
            locationCode = itemView.findViewById(R.id.location_code_text);
            statusChip = itemView.findViewById(R.id.status_chip);
            btnAcomodar = itemView.findViewById(R.id.btn_acomodar);
        }
    }
}
