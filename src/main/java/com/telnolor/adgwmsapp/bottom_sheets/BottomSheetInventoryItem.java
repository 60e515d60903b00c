/*
 * Displays one inventory item's details in a modal bottom sheet. The caller passes the item with
 * setItem before the view is created. onCreateView inflates the layout, looks up six text views,
 * and copies the item's name, reference, brand, location, cost and total quantity into them. The
 * two numbers are formatted through MathUtils.round2Decimals.
 */
package com.telnolor.adgwmsapp.bottom_sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.InventoryItem;
import com.telnolor.adgwmsapp.utils.MathUtils;

/**
 * Showed as modal overlay.
 */
public class BottomSheetInventoryItem extends BottomSheetDialogFragment {

    /**
     * Read only inside onCreateView, so setItem must run before the sheet's view is created to
     * have any effect. A later call does not refresh texts already shown.
     */
    private InventoryItem inventoryItem;
    public void setItem(InventoryItem item) { this.inventoryItem = item; }

    public BottomSheetInventoryItem() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_inventory_item, container, false);

        TextView product_name_text = v.findViewById(R.id.product_name_text);
        TextView product_reference_text = v.findViewById(R.id.product_reference_text);
        TextView product_brand_text = v.findViewById(R.id.product_brand_text);
        TextView product_location_text = v.findViewById(R.id.product_location_text);
        TextView product_cost_text = v.findViewById(R.id.product_cost_text);
        TextView product_quantity_text = v.findViewById(R.id.product_quantity_text);

        // With no item set, the sheet still opens, and every field keeps the layout's own text.
        if (inventoryItem == null) return v;

        product_name_text.setText(inventoryItem.Name);
        product_reference_text.setText(inventoryItem.Reference);
        product_brand_text.setText(inventoryItem.Brand);
        product_location_text.setText(inventoryItem.LocationName);
        product_cost_text.setText(MathUtils.round2Decimals(inventoryItem.Cost));
        product_quantity_text.setText(MathUtils.round2Decimals(inventoryItem.TotalQuantity));

        return v;
    }
}
