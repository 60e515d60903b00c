/*
 * Displays the brand, last cost and existence of one inventory detail in a modal bottom sheet. The
 * detail set through setItem is read once in onCreateView, where the two numbers are formatted
 * with MathUtils.round2Decimals before being shown.
 */
package com.telnolor.adgwmsapp.bottom_sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.InventoryDetail;
import com.telnolor.adgwmsapp.utils.MathUtils;

/**
 * Showed as modal overlay.
 */
public class BottomSheetProductInfo extends BottomSheetDialogFragment {

    private InventoryDetail inventoryDetail;
    /**
     * Has to be called before the view is created. A later call does not refresh texts already
     * shown.
     */
    public void setItem(InventoryDetail item) { this.inventoryDetail = item; }

    public BottomSheetProductInfo() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_product_info, container, false);

        TextView brand_text = v.findViewById(R.id.brand_text);
        TextView last_cost_text = v.findViewById(R.id.last_cost_text);
        TextView existence_text = v.findViewById(R.id.existence_text);

        // Without a detail, the three text views keep their layout values and the sheet still
        // opens.
        if (inventoryDetail == null) return v;

        brand_text.setText(inventoryDetail.Brand);
        last_cost_text.setText(MathUtils.round2Decimals(inventoryDetail.Cost));
        existence_text.setText(MathUtils.round2Decimals(inventoryDetail.Existence));

        return v;
    }
}
