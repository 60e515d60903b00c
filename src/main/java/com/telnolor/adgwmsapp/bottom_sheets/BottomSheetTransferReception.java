/*
 * Shows a single location label, entry field, search button and layout for transfer reception in a
 * modal bottom sheet. onCreateView inflates the layout, binds the four public fields, and then
 * runs the callback stored through SetData. That callback is where the caller can work with the
 * bound views.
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
public class BottomSheetTransferReception extends BottomSheetDialogFragment {

    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView location_text;
    public EditText location_edittext;
    public ImageButton btnLocationSearch;
    public RelativeLayout location_layout;

    public BottomSheetTransferReception() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_transfer_reception, container, false);

        location_text = v.findViewById(R.id.location_text);
        location_edittext = v.findViewById(R.id.location_edittext);
        btnLocationSearch = v.findViewById(R.id.btnLocationSearch);
        location_layout = v.findViewById(R.id.location_layout);

        // Nothing runs here unless SetData was called first. The fields are bound either way, so
        // the caller can still reach them afterwards.
        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
