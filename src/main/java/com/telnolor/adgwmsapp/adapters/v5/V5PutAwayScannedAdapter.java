/*
 * Keeps the growing list of items scanned during put-away: the caller can find, add, count up and
 * remove them, and one row can be manually selected. All edits go through the adapter's own list
 * and fire the narrowest matching notification. selectedIndex keeps pointing at the same item when
 * rows before it are removed. Row taps and remove-button taps report only a position, which suits
 * the position-based methods such as setSelectedIndex, removeAt and setQuantityAt.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayScannedItem;

import java.util.ArrayList;
import java.util.List;

public class V5PutAwayScannedAdapter extends RecyclerView.Adapter<V5PutAwayScannedAdapter.ViewHolder> {

    public interface OnRemoveCallback {
        void onRemove(int position);
    }

    public interface OnItemClickCallback {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<V5PutAwayScannedItem> items = new ArrayList<>();
    private OnRemoveCallback removeCallback;
    private OnItemClickCallback itemClickCallback;
    /**
     * Index of the highlighted row, or -1 for none; onBindViewHolder paints the matching row with
     * the accent background.
     */
    private int selectedIndex = -1;

    public V5PutAwayScannedAdapter(Context context) {
        this.context = context;
    }

    public void setRemoveCallback(OnRemoveCallback cb) {
        this.removeCallback = cb;
    }

    public void setItemClickCallback(OnItemClickCallback cb) {
        this.itemClickCallback = cb;
    }

    /**
     * Returns a new list, so adding or removing in the result leaves the adapter's rows untouched.
     * The item objects in it are the same ones the adapter holds, so editing an item does reach
     * the adapter.
     */
    public List<V5PutAwayScannedItem> getAll() {
        return new ArrayList<>(items);
    }

    /**
     * Compares references ignoring case and returns the index of the first match, or -1 when none
     * matches.
     */
    public int findByReference(String reference) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).Reference.equalsIgnoreCase(reference)) {
                return i;
            }
        }
        return -1;
    }

    public void addItem(V5PutAwayScannedItem item) {
        items.add(item);
        // The new item goes last, so its position is size-1 after the add.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * There is no bounds check here: position must be a valid index or List.get throws. The same
     * holds for addQuantityAt and setQuantityAt.
     */
    public void incrementAt(int position) {
        items.get(position).Quantity += 1;
        notifyItemChanged(position);
    }

    public void setSelectedIndex(int index) {
        // Both the old and the new row are redrawn so the highlight moves. Indices outside the
        // list, such as -1, are stored but redraw nothing, which is how selection is cleared.
        int prev = selectedIndex;
        selectedIndex = index;
        if (prev >= 0 && prev < items.size()) {
            notifyItemChanged(prev);
        }
        if (index >= 0 && index < items.size()) {
            notifyItemChanged(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void addQuantityAt(int position, double amount) {
        items.get(position).Quantity += amount;
        notifyItemChanged(position);
    }

    public void setQuantityAt(int position, double qty) {
        items.get(position).Quantity = qty;
        notifyItemChanged(position);
    }

    public void removeAt(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            // Keeps the selection on the same item: removing the selected row clears it, and
            // removing a row above it shifts it down. For example, with row 3 selected, removing
            // row 1 makes row 2 the selected one.
            if (selectedIndex == position) {
                selectedIndex = -1;
            } else if (selectedIndex > position) {
                selectedIndex--;
            }
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        items.clear();
        // The selection is reset along with the list, so an old index can't highlight a later row.
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_putaway_scanned, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5PutAwayScannedItem item = items.get(position);
        holder.tvRef.setText(item.Reference != null ? item.Reference : "");
        holder.tvName.setText(item.Name != null ? item.Name : "");
        // Quantity is a double, and the cast drops any fractional part, so 2.5 shows as "2 uds.".
        holder.tvQty.setText((int) item.Quantity + " uds.");

        // An empty or null brand shows N/A, and the unit below follows the same rule.
        holder.tvBrand.setText(item.Brand != null && !item.Brand.isEmpty() ? item.Brand : "N/A");
        holder.tvUnit.setText(item.Unit != null && !item.Unit.isEmpty() ? item.Unit : "N/A");

        // Zero or negative stock reads "Sin stock" in the pending color. Positive stock is shown
        // as a whole number in the success color.
        if (item.Stock <= 0) {
            holder.tvStock.setText("Sin stock");
            holder.tvStock.setTextColor(context.getResources().getColor(R.color.putaway_pending, context.getTheme()));
        } else {
            holder.tvStock.setText("Stock: " + (int) item.Stock);
            holder.tvStock.setTextColor(context.getResources().getColor(R.color.putaway_success, context.getTheme()));
        }

        // Manual selection
        boolean isSelected = (position == selectedIndex);
        // Rows that aren't selected are set to transparent explicitly, so a recycled view doesn't
        // keep an earlier highlight.
        int bgColor = isSelected
                ? context.getResources().getColor(R.color.putaway_accent_bg, context.getTheme())
                : context.getResources().getColor(android.R.color.transparent, context.getTheme());
        holder.itemView.setBackgroundColor(bgColor);

        // The position is read at click time, not bind time, so it stays right after inserts and
        // removals. It can be RecyclerView.NO_POSITION (-1) while a change is pending; such clicks
        // are ignored, so neither callback receives it.
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (itemClickCallback != null && adapterPosition != RecyclerView.NO_POSITION) {
                itemClickCallback.onItemClick(adapterPosition);
            }
        });

        holder.btnRemove.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (removeCallback != null && adapterPosition != RecyclerView.NO_POSITION) {
                removeCallback.onRemove(adapterPosition);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRef;
        TextView tvName;
        TextView tvQty;
        TextView tvBrand;
        TextView tvUnit;
        TextView tvStock;
        ImageView btnRemove;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRef = itemView.findViewById(R.id.tvItemRef);
            tvName = itemView.findViewById(R.id.tvItemName);
            tvQty = itemView.findViewById(R.id.tvItemQty);
            tvBrand = itemView.findViewById(R.id.tvItemBrand);
            tvUnit = itemView.findViewById(R.id.tvItemUnit);
            tvStock = itemView.findViewById(R.id.tvItemStock);
            btnRemove = itemView.findViewById(R.id.btnRemoveItem);
        }
    }
}
