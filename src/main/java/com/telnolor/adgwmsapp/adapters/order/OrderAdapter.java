/*
 * Feeds a RecyclerView with Order cards showing code, date, customer and seller, colors each card
 * by the order's MobileStatus and assigned user, and narrows the list by a text search. orders
 * keeps the full set and filteredOrders the shown one; set gives both the same list, and the
 * filter swaps only filteredOrders. Taps pass the tapped Order to the ActionCallback, and long
 * presses store the row index for getPosition. The Context is used only while coloring, to read
 * the logged-in user through LoginManager.
 */
package com.telnolor.adgwmsapp.adapters.order;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.Order;
import com.telnolor.adgwmsapp.utils.LoginManager;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> implements
        Filterable {
    private final ActionCallback callback;
    private final Context context;
    private ArrayList<Order> orders = new ArrayList<>();
    private ArrayList<Order> filteredOrders = new ArrayList<>();
    private int position;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView code_text;
        TextView date_text;
        TextView customer_text;
        TextView seller_text;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            code_text = itemView.findViewById(R.id.code_text);
            date_text = itemView.findViewById(R.id.date_text);
            customer_text = itemView.findViewById(R.id.customer_text);
            seller_text = itemView.findViewById(R.id.seller_text);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    public OrderAdapter(ActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Position is read at click time because recycled holders move between rows, and the Order
        // comes from filteredOrders so it matches what is on screen even while a search is active.
        view.setOnClickListener(v -> {
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callback.onEdit(filteredOrders.get(adapterPosition));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Color rules in order: MobileStatus 1 or 2 gets one fixed color and 3 another, whoever
        // the user is; any other status is highlighted only when the order is assigned to the
        // logged-in user, and otherwise keeps this default.
        String color = "#FFFFFF";
        Order order = filteredOrders.get(position);
        if (order.MobileStatus == 1 || order.MobileStatus == 2) {
            color = "#2196F3";
        } else if (order.MobileStatus == 3) {
            color = "#00E676";
        } else {
            // String.matches treats PackerCode as a regular expression that must match the whole
            // AssignedUser, so "P1" matches "P1" but not "P12"; a new LoginManager is built on
            // each bind of such a row to read the current user.
            if (order.AssignedUser.matches(new LoginManager(context).getUser().PackerCode)) {
                color = "#FF9800";
            }
        }

        // For CustomerCode "C07" and CustomerName "Store A" this gives "C07 - Store A"; the seller
        // label is built the same way.
        String customerName = order.CustomerCode + " - " + order.CustomerName;
        String sellerName = order.SellerCode + " - " + order.SellerName;

        holder.code_text.setText(order.OrderCode);
        holder.date_text.setText(order.Date);
        holder.customer_text.setText(customerName);
        holder.seller_text.setText(sellerName);
        holder.cardView.setCardBackgroundColor(Color.parseColor(color));

        // The press is not consumed, so after the index is stored it goes on to other handlers.
        holder.itemView.setOnLongClickListener(v -> {
            setPosition(holder.getAdapterPosition());
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filteredOrders.size();
    }

    public Order get(int position) {
        return filteredOrders.get(position);
    }

    public void clear() {
        int size = filteredOrders.size();
        // With no search active this is the same list object as orders, so the full list is
        // emptied as well.
        filteredOrders.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void set(ArrayList<Order> orders) {
        this.orders = orders;
        filteredOrders = orders;
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Performed on the Filter's worker thread; an empty query hands back orders itself
                // instead of a filtered copy.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<Order> result;
                if (charString.isEmpty()) {
                    result = orders;
                } else {
                    ArrayList<Order> filteredList = new ArrayList<>();
                    for (Order row : orders) {
                        // A row matches when the lowercased customer name, order code or customer
                        // code contains the lowercased query.
                        if (row.CustomerName.toLowerCase().contains(charString) ||
                                row.OrderCode.toLowerCase().contains(charString) ||
                                row.CustomerCode.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(row);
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
                // performFiltering only stores ArrayList<Order> values, which is what this
                // unchecked cast relies on; the whole list is then rebound on the main thread.
                filteredOrders = (ArrayList<Order>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ActionCallback {
        void onEdit(Order order);
    }
}
