package com.telnolor.adgwmsapp.adapters.search;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnolor.adgwmsapp.models.InventoryLot;
import com.telnolor.adgwmsapp.utils.MathUtils;

import java.util.ArrayList;

/**
 * Multi-select list of lots for the inventory lots dialog, by lot name. Each row has a check box
 * bound to the lot's isSelected flag and a quantity field bound to its ItemQuantity (editable
 * while the lot is selected).
 */
public class SearchLotAdapter extends SearchAdapter<InventoryLot> {

    public SearchLotAdapter(Context context, ArrayList<InventoryLot> lots, Listener<InventoryLot> listener) {
        super(lots, listener);
    }

    @Override
    protected String name(InventoryLot lot) {
        return lot.Name;
    }

    @Override
    protected boolean isSelected(InventoryLot lot) {
        return lot.isSelected;
    }

    @Override
    protected void setSelected(InventoryLot lot, boolean selected) {
        lot.isSelected = selected;
    }

    private static class Row {
        CheckBox check;
        EditText quantity;
        TextWatcher watcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        if (convertView == null) {
            Context context = parent.getContext();
            // A plain LinearLayout root: a checkable root would have its state overwritten by the
            // ListView's own choice mode.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            row = new Row();
            row.check = new CheckBox(context);
            row.quantity = new EditText(context);
            row.quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            row.quantity.setHint("Cant.");
            int width = (int) (96 * context.getResources().getDisplayMetrics().density);
            layout.addView(row.check, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.addView(row.quantity, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (Row) convertView.getTag();
        }

        InventoryLot lot = getItem(position);
        // Listeners of the row's previous lot are detached before the new values are set.
        row.check.setOnCheckedChangeListener(null);
        if (row.watcher != null) row.quantity.removeTextChangedListener(row.watcher);

        row.check.setText(lot.Name + "\nVence: " + (lot.ExpirationDate != null ? lot.ExpirationDate : "")
                + " | Disp.: " + MathUtils.convertStrModulo(lot.WarehouseExistence - lot.WarehouseReserved));
        row.check.setChecked(lot.isSelected);
        row.quantity.setText(lot.ItemQuantity > 0 ? MathUtils.convertStrModulo(lot.ItemQuantity) : "");
        row.quantity.setEnabled(lot.isSelected);

        final Row bound = row;
        row.check.setOnCheckedChangeListener((button, checked) -> {
            lot.isSelected = checked;
            bound.quantity.setEnabled(checked);
        });
        row.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or unreadable text counts as 0.
                lot.ItemQuantity = MathUtils.roundStringToDouble(s.toString().trim(), 0);
            }
        };
        row.quantity.addTextChangedListener(row.watcher);
        return convertView;
    }
}
