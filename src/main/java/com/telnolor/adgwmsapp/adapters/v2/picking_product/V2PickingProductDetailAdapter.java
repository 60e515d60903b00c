/*
 * Shows the order lines of one picking product: the order code, the picked quantity summed from
 * transit entries against the ordered quantity, and the location codes one per line. It keeps the
 * full list, the shown list and the last published filter query. The saved query lets add() append
 * only matching new details to a separately filtered shown list, so the shown rows keep following
 * the active query. Taps go to the ActionCallback with the shown item and its position, and long
 * presses record the position.
 */
package com.telnolor.adgwmsapp.adapters.v2.picking_product;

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
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;

import java.util.ArrayList;
import java.util.Collections;

public class V2PickingProductDetailAdapter extends RecyclerView.Adapter<V2PickingProductDetailAdapter.ViewHolder> implements Filterable {
    private ArrayList<V2PickingProductDetail> pickingProductDetails = new ArrayList<>();
    private ArrayList<V2PickingProductDetail> filteredPickingProductDetails = new ArrayList<>();
    /**
     * Lowercased query from the last published filter. add() tests new items against it while a
     * separate filtered list is shown.
     */
    private String filterQuery = "";
    private int position;
    private final ActionCallback callback;
    public boolean changedPosition;

    public V2PickingProductDetailAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_picking_product_detail_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredPickingProductDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V2PickingProductDetail pickingProductDetail = filteredPickingProductDetails.get(position);
        // One pass sums PickedQuantity and collects the location codes. For example, entries (A1,
        // 2) and (B2, 3) give "5.0 / " followed by OrderQuantity, and the text "A1\nB2".
        double pickedQuantity = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
            pickedQuantity += locationTransitDetail.PickedQuantity;
            stringBuilder.append(locationTransitDetail.LocationCode).append("\n");
        }

        holder.order_code.setText(pickingProductDetail.OrderCode);
        holder.product_quantity.setText(pickedQuantity + " / " + pickingProductDetail.OrderQuantity);
        holder.locations_text.setText(stringBuilder.toString().trim());

        // Returning false leaves the long press unconsumed. The listener only records which row
        // was pressed, and that value may be NO_POSITION.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 instead of throwing when set() was given null.
        return filteredPickingProductDetails != null ? filteredPickingProductDetails.size() : 0;
    }

    public V2PickingProductDetail get(int position) {
        return filteredPickingProductDetails.get(position);
    }

    /**
     * Stores the caller's list in both fields without copying it. filterQuery is left as it is,
     * but while the fields share one list, add() skips the query check.
     */
    public void set(ArrayList<V2PickingProductDetail> pickingProductDetails) {
        this.pickingProductDetails = pickingProductDetails;
        this.filteredPickingProductDetails = pickingProductDetails;
        notifyDataSetChanged();
    }

    public void add(ArrayList<V2PickingProductDetail> pickingProductDetails) {
        this.pickingProductDetails.addAll(pickingProductDetails);
        // Both fields may point to the same list after set() or an empty filter
        if (this.filteredPickingProductDetails != this.pickingProductDetails) {
            // With a separate filtered list shown, each new item is appended to it only if it
            // matches the saved query. For example, with the query "bolt", a detail named "Hex
            // Bolt" is shown and one named "Nut" is not, though both go into the full list.
            for (V2PickingProductDetail pickingProductDetail : pickingProductDetails) {
                if (matches(pickingProductDetail, filterQuery)) {
                    this.filteredPickingProductDetails.add(pickingProductDetail);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both the displayed list and the full list.
     */
    public void clear() {
        // The size is taken before clearing so that the removal notice covers every row that was
        // shown.
        int size = filteredPickingProductDetails.size();
        filteredPickingProductDetails.clear();
        pickingProductDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Applies the same test as performFiltering: the lowercased query must be a substring of the
     * lowercased Name, Reference, Brand or Unit. All four fields must be non-null.
     */
    private static boolean matches(V2PickingProductDetail pickingProduct, String charString) {
        return pickingProduct.Name.toLowerCase().contains(charString) || pickingProduct.Reference.toLowerCase().contains(charString) || pickingProduct.Brand.toLowerCase().contains(charString) || pickingProduct.Unit.toLowerCase().contains(charString);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void changePosition(int fromPosition, int toPosition) {
        changedPosition = true;
        // Swaps entries in the shown list only. The full list changes too only when both fields
        // hold the same object.
        Collections.swap(filteredPickingProductDetails, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public interface ActionCallback {
        void onEdit(V2PickingProductDetail pickingProductDetail, int position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread. The query is lowercased here, and matching
                // also lowercases each field, so case is ignored.
                String charString = charSequence.toString().toLowerCase();

                ArrayList<V2PickingProductDetail> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so after publishing,
                    // add() again appends to a single shared list.
                    result = pickingProductDetails;
                } else {
                    ArrayList<V2PickingProductDetail> filteredList = new ArrayList<>();
                    for (V2PickingProductDetail pickingProduct : pickingProductDetails) {
                        if (pickingProduct.Name.toLowerCase().contains(charString) || pickingProduct.Reference.toLowerCase().contains(charString) || pickingProduct.Brand.toLowerCase().contains(charString) || pickingProduct.Unit.toLowerCase().contains(charString)) {
                            filteredList.add(pickingProduct);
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
                filteredPickingProductDetails = (ArrayList<V2PickingProductDetail>) filterResults.values;
                // The query is saved together with the published list so that add() filters new
                // items the same way. It is lowercased to match how performFiltering compared
                // items.
                filterQuery = charSequence != null ? charSequence.toString().toLowerCase() : "";
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_code, product_quantity, locations_text;
        CardView cardView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            order_code = itemView.findViewById(R.id.order_code);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            locations_text = itemView.findViewById(R.id.locations_text);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
