/*
 * Feeds a RecyclerView with the lines of one order, each card showing a numbered product name,
 * reference, brand, unit, loaded versus ordered quantity, and optionally a box number and a
 * location. Card color follows picking progress, with a service flag and a manually moved top row
 * also taking part. orderDetails is the full list and filteredOrderDetails the shown one; set
 * gives both the same list, the filter replaces only the shown one, and changePosition swaps items
 * inside it. Taps report the line and its shown index to the ActionCallback; long presses store
 * that index for getPosition.
 */
package com.telnolor.adgwmsapp.adapters.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.OrderDetail;

import java.util.ArrayList;
import java.util.Collections;

public class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailAdapter.ViewHolder> implements Filterable {
    private final ActionCallback callback;
    private final Context context;
    private ArrayList<OrderDetail> orderDetails = new ArrayList<>();
    private ArrayList<OrderDetail> filteredOrderDetails = new ArrayList<>();
    private int position;
    /**
     * Set to true by changePosition and read while binding to color row 0; nothing in this adapter
     * sets it back to false, though being public it can be reset from outside.
     */
    public boolean changedPosition;

    public OrderDetailAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_detail, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The index passed along is within filteredOrderDetails, so it can differ from the
                // full-list index while a search is active.
                callback.onEdit(filteredOrderDetails.get(adapterPosition), adapterPosition);
            }
        });
        return viewHolder;
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        @ColorInt int color = ContextCompat.getColor(context, R.color.color_not_picked);

        OrderDetail orderDetail = filteredOrderDetails.get(position);
        // Numbering comes from the bound position, so it counts rows as currently shown and the
        // first search match is always "1 - ..."; LoadedQuantity 2 and ItemQuantity 5 give the
        // quantity text "2 / 5".
        String name = (position + 1) + " - " + orderDetail.ProductName,
                box_number = "",
                location_name = "",
                quantity = (orderDetail.LoadedQuantity + " / " + orderDetail.ItemQuantity);

        // A box number of zero or below leaves the label empty, which hides its view further down.
        if (orderDetail.BoxNumber > 0) {
            box_number = "Bulto: " + orderDetail.BoxNumber;
        }

        // LocationOne wins when both are set; with both empty the location view is hidden.
        if (!orderDetail.LocationOne.isEmpty()) {
            location_name = "Ubicación 1: " + orderDetail.LocationOne;
        } else if (!orderDetail.LocationTwo.isEmpty()) {
            location_name = "Ubicación 2: " + orderDetail.LocationTwo;
        }

        // The first matching rule wins: service lines get the grey resource whatever their
        // quantity, then a full load, then the moved top row, then over-picking, then partial
        // picking, and nothing loaded keeps color_not_picked. With ItemQuantity 3, loading 3 gives
        // color_picked even at row 0, while 5 gives the red resource and 1
        // color_incomplete_picking unless the row sits at position 0 after a move, where both get
        // the blue resource.
        if (orderDetail.Service == 1) {
            color = ContextCompat.getColor(context, R.color.grey);
        } else if (orderDetail.LoadedQuantity == orderDetail.ItemQuantity) {
            color = ContextCompat.getColor(context, R.color.color_picked);
        } else if (changedPosition && position == 0) {
            color = ContextCompat.getColor(context, R.color.blue);
        } else if (orderDetail.LoadedQuantity > orderDetail.ItemQuantity) {
            color = ContextCompat.getColor(context, R.color.red);
        } else if (orderDetail.LoadedQuantity > 0) {
            color = ContextCompat.getColor(context, R.color.color_incomplete_picking);
        }

        holder.product_name.setText(name);
        holder.product_reference.setText(orderDetail.ProductReference);
        holder.product_brand.setText(orderDetail.Brand);
        holder.product_unit.setText(orderDetail.Unit);
        holder.product_quantity.setText(quantity);
        holder.box_number.setText(box_number);
        holder.location_name.setText(location_name);
        // Visibility is set on every bind because holders are reused, so a label hidden for one
        // row has to be shown again for the next.
        holder.box_number.setVisibility(box_number.isEmpty() ? View.GONE : View.VISIBLE);
        holder.location_name.setVisibility(location_name.isEmpty() ? View.GONE : View.VISIBLE);
        holder.cardView.setCardBackgroundColor(color);

        // The press is not consumed, so after the shown index is stored it goes on to other
        // handlers.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredOrderDetails.size();
    }

    public OrderDetail get(int position) {
        return filteredOrderDetails.get(position);
    }

    public void set(ArrayList<OrderDetail> orderDetails) {
        this.orderDetails = orderDetails;
        filteredOrderDetails = orderDetails;
        notifyDataSetChanged();
    }

    public void clear() {
        int size = filteredOrderDetails.size();
        // With no search active this is the same list object as orderDetails, so the full list is
        // emptied too.
        filteredOrderDetails.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Swaps rather than shifts: changePosition(4, 0) exchanges the fifth and first items and
     * leaves the rows between them untouched. When no search is active the shown list is
     * orderDetails itself, so the full list is reordered as well. The full rebind after
     * notifyItemMoved refreshes every row's number and lets the new row 0 take the blue resource.
     */
    public void changePosition(int source, int target) {
        changedPosition = true;
        Collections.swap(filteredOrderDetails, source, target);
        notifyItemMoved(source, target);
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Performed on the Filter's worker thread; an empty query hands back orderDetails
                // itself instead of a filtered copy.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<OrderDetail> results;
                if (charString.isEmpty()) {
                    results = orderDetails;
                } else {
                    ArrayList<OrderDetail> filteredList = new ArrayList<>();
                    for (OrderDetail row : orderDetails) {
                        // Compares the lowercased query against the lowercased name, reference,
                        // brand, unit and product code.
                        if (row.ProductName.toLowerCase().contains(charString) ||
                                row.ProductReference.toLowerCase().contains(charString) ||
                                row.Brand.toLowerCase().contains(charString) ||
                                row.Unit.toLowerCase().contains(charString) ||
                                row.ProductCode.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(row);
                        }
                    }
                    results = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Applied on the main thread; rebinding renumbers rows from 1 within the new list.
                filteredOrderDetails = (ArrayList<OrderDetail>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView product_name;
        TextView product_reference;
        TextView product_brand;
        TextView product_unit;
        TextView product_quantity;
        TextView location_name;
        TextView box_number;
        CardView cardView;

        /**
         * Views are looked up once per holder, so binding only has to set text, visibility and
         * color.
         */
        ViewHolder(View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            product_reference = itemView.findViewById(R.id.product_reference);
            product_brand = itemView.findViewById(R.id.product_brand);
            product_unit = itemView.findViewById(R.id.product_unit);
            product_quantity = itemView.findViewById(R.id.product_quantity);
            location_name = itemView.findViewById(R.id.location_name);
            box_number = itemView.findViewById(R.id.box_number);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    public interface ActionCallback {
        void onEdit(OrderDetail orderDetail, int position);
    }
}
