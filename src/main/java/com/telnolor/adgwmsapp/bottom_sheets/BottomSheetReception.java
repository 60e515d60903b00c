/*
 * Shows reception details (order, date and supplier) together with a location label, entry field,
 * search button and layout, in a modal bottom sheet. The views are public fields written by the
 * calling screen. onCreateView inflates and binds them, then runs the Runnable stored by SetData,
 * so any text or listener set inside it lands on the newly bound widgets.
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
public class BottomSheetReception extends BottomSheetDialogFragment {

    /**
     * Must be set before the sheet creates its view. Setting it afterwards has no effect until the
     * view is created again.
     */
    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView order_text;
    public TextView date_text;
    public TextView supplier_text;
    public TextView location_text;
    public EditText location_edittext;
    public ImageButton btnLocationSearch;
    public RelativeLayout location_layout;

    public BottomSheetReception() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_reception, container, false);

        order_text = v.findViewById(R.id.order_text);
        date_text = v.findViewById(R.id.date_text);
        supplier_text = v.findViewById(R.id.supplier_text);
        location_text = v.findViewById(R.id.location_text);
        location_edittext = v.findViewById(R.id.location_edittext);
        btnLocationSearch = v.findViewById(R.id.btnLocationSearch);
        location_layout = v.findViewById(R.id.location_layout);

        // When no callback is stored, the fields are still bound and the layout shows its
        // defaults.
        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
