/*
 * Shows transfer dispatch details in a modal bottom sheet, with next location, product, location
 * and lot labels, and a location entry with its search button and layout. The widgets are public
 * for the calling screen to fill. The Runnable given to SetData is stored and run at the end of
 * onCreateView, once every field refers to its inflated view.
 */
package com.telnolor.adgwmsapp.bottom_sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telnolor.adgwmsapp.R;

/**
 * Showed as modal overlay.
 */
public class BottomSheetTransferDispatch extends BottomSheetDialogFragment {

    /**
     * Because the reference is kept, the callback runs again on every onCreateView call, for
     * example after the view is recreated.
     */
    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView next_location_text;
    public TextView product_text;
    public TextView location_text;
    public TextView lot_text;
    public EditText location_edittext;
    public ImageButton btnLocationSearch;
    public RelativeLayout location_layout;

    public BottomSheetTransferDispatch() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_transfer_dispatch, container, false);

        next_location_text = v.findViewById(R.id.next_location_text);
        product_text = v.findViewById(R.id.product_text);
        location_text = v.findViewById(R.id.location_text);
        lot_text = v.findViewById(R.id.lot_text);
        location_edittext = v.findViewById(R.id.location_edittext);
        btnLocationSearch = v.findViewById(R.id.btnLocationSearch);
        location_layout = v.findViewById(R.id.location_layout);

        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
