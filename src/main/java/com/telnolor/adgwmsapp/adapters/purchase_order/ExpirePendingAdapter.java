/*
 * Lists reception lines that still need an expiry date and lets the user set one per line. At most
 * one row is expanded at a time, and expandedPosition tracks which. In the expanded part the user
 * picks a month and a year from dropdowns and confirms. Confirming stores the last day of that
 * month as the line's expiry through PurchaseOrderReceptionDetail.updateDateExpire, removes the
 * line from the list given to the constructor, and reports the remaining count to the listener.
 * The caller's list is therefore changed in place.
 */
package com.telnolor.adgwmsapp.adapters.purchase_order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExpirePendingAdapter extends RecyclerView.Adapter<ExpirePendingAdapter.ViewHolder> {

    /**
     * Adapter position of the single expanded row, or NO_POSITION when every row is collapsed.
     */
    private int expandedPosition = RecyclerView.NO_POSITION;
    /**
     * Kept as passed in. Confirming a date removes entries from this list.
     */
    private final ArrayList<PurchaseOrderReceptionDetail> items;
    private final OnExpireDateConfirmedListener listener;

    public interface OnExpireDateConfirmedListener {
        void onConfirmed(int remainingCount);
    }

    public ExpirePendingAdapter(ArrayList<PurchaseOrderReceptionDetail> items,
                                OnExpireDateConfirmedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_expire_pending, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PurchaseOrderReceptionDetail item = items.get(position);

        holder.txtProductName.setText(item.ProductName);
        holder.txtProductRef.setText(item.ProductReference);
        // %.0f rounds to no decimals, so a Quantity of 12.6 with Unit "kg" shows as "13 kg".
        holder.txtQuantity.setText(
                String.format(Locale.getDefault(), "%.0f %s",
                        item.Quantity, item.Unit));

        boolean isExpanded = (position == expandedPosition);

        // ---- Expand / collapse visual state ----
        holder.expandedGroup.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.imgChevron.setRotation(isExpanded ? 180f : 0f);

        // Clear dropdown values on rebind to avoid stale selections from recycled views
        holder.acMonth.setText("", false);
        holder.acYear.setText("", false);

        // ---- Toggle expand on row header click ----
        holder.rowHeader.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            int prev = expandedPosition;
            // Tapping the expanded row collapses it; tapping another row moves the expansion
            // there. The old row and the new row are both rebound so each redraws its state.
            // Rebinding also clears their dropdowns, so picks are lost when a row collapses or
            // reopens.
            expandedPosition = (expandedPosition == pos) ? RecyclerView.NO_POSITION : pos;

            if (prev != RecyclerView.NO_POSITION) notifyItemChanged(prev);
            if (expandedPosition != RecyclerView.NO_POSITION) notifyItemChanged(expandedPosition);
        });

        // ---- Confirm date button ----
        holder.btnConfirmDate.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            String month = holder.acMonth.getText().toString().trim();
            String year = holder.acYear.getText().toString().trim();

            // If either dropdown is left empty, the tap does nothing.
            if (month.isEmpty() || year.isEmpty()) return;

            // Convert month name to number (1-12)
            String[] monthsArray = holder.itemView.getResources().getStringArray(R.array.expire_months_array);
            List<String> monthsList = Arrays.asList(monthsArray);
            // The month text must equal an entry of expire_months_array exactly. indexOf returns
            // -1 for any other text, which becomes 0 and is rejected below. The second entry, for
            // example, gives 2.
            int monthNumber = monthsList.indexOf(month) + 1;

            if (monthNumber == 0) return;

            // Get last day of month
            Calendar cal = Calendar.getInstance();
            // The day is set to 1 before the year and month. Otherwise today's day, such as the
            // 31st, could roll a shorter month over into the next one when the Calendar computes
            // its fields.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Year text that is not a whole number makes parseInt throw NumberFormatException.
            cal.set(Calendar.YEAR, Integer.parseInt(year));
            cal.set(Calendar.MONTH, monthNumber - 1);
            // For month 2 this is 28, or 29 in a leap year; for month 4 it is 30.
            int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            // The year text is kept as typed, and the month and day are padded to two digits, so
            // month 4 gives "<year>-04-30".
            final String dateExpire = String.format(
                    Locale.getDefault(), "%s-%02d-%02d", year, monthNumber, lastDay);

            PurchaseOrderReceptionDetail confirmed = items.get(pos);
            // The stored record is updated first, then the in-memory item, and only then does the
            // item leave the list.
            PurchaseOrderReceptionDetail.updateDateExpire(confirmed.PurchaseOrderDetailId, dateExpire);
            confirmed.DateExpire = dateExpire;

            // Remove from list and animate
            items.remove(pos);
            // The confirm button sits in the expanded part, so the removed row is normally the
            // expanded one. Later rows shift up by one, so the stored index is reset instead of
            // kept.
            expandedPosition = RecyclerView.NO_POSITION;
            notifyItemRemoved(pos);

            // Notify how many remain
            int remaining = items.size();
            // remaining is 0 when the last line has just been confirmed.
            if (listener != null) listener.onConfirmed(remaining);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View rowHeader;
        TextView txtProductName;
        TextView txtProductRef;
        TextView txtQuantity;
        ImageView imgChevron;
        View expandedGroup;
        AutoCompleteTextView acMonth;
        AutoCompleteTextView acYear;
        MaterialButton btnConfirmDate;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowHeader = itemView.findViewById(R.id.rowHeader);
            txtProductName = itemView.findViewById(R.id.txtProductName);
            txtProductRef = itemView.findViewById(R.id.txtProductRef);
            txtQuantity = itemView.findViewById(R.id.txtQuantity);
            imgChevron = itemView.findViewById(R.id.imgChevron);
            expandedGroup = itemView.findViewById(R.id.expandedGroup);
            acMonth = itemView.findViewById(R.id.acMonth);
            acYear = itemView.findViewById(R.id.acYear);
            btnConfirmDate = itemView.findViewById(R.id.btnConfirmDate);

            // ---- Setup Dropdown Adapters ----
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                itemView.getContext(),
                android.R.layout.simple_list_item_1,
                itemView.getResources().getStringArray(R.array.expire_months_array)
            );
            acMonth.setAdapter(monthAdapter);

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            List<String> yearsList = new ArrayList<>();
            // Offers the current year and the nine after it, ten entries in all, fixed when the
            // holder is created.
            for (int i = currentYear; i < currentYear + 10; i++) {
                yearsList.add(String.valueOf(i));
            }
            ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(
                itemView.getContext(),
                android.R.layout.simple_list_item_1,
                yearsList
            );
            acYear.setAdapter(yearAdapter);
        }
    }
}
