/*
 * Presents a modal bottom sheet for choosing an origin and a destination location, each with its
 * own label, text entry, search button and container layout. Widgets are public fields so the
 * calling screen can read and wire them. The Runnable passed to SetData is stored and run at the
 * end of onCreateView, after all eight fields are bound. That is the point where the caller can
 * set text and attach listeners to real views.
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
public class BottomSheetLocationTransfer extends BottomSheetDialogFragment {

    /**
     * Stays null until SetData is called. SetData must come before view creation, because the
     * callback runs only from onCreateView.
     */
    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView origin_location_text;
    public TextView destination_location_text;
    public EditText origin_location_edittext;
    public EditText destination_location_edittext;
    public ImageButton btnOriginLocationSearch;
    public ImageButton btnDestinationLocationSearch;
    public RelativeLayout origin_location_layout;
    public RelativeLayout destination_location_layout;

    public BottomSheetLocationTransfer() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_location_transfer, container, false);

        origin_location_text = v.findViewById(R.id.origin_location_text);
        destination_location_text = v.findViewById(R.id.destination_location_text);
        origin_location_edittext = v.findViewById(R.id.origin_location_edittext);
        destination_location_edittext = v.findViewById(R.id.destination_location_edittext);
        btnOriginLocationSearch = v.findViewById(R.id.btnOriginLocationSearch);
        btnDestinationLocationSearch = v.findViewById(R.id.btnDestinationLocationSearch);
        origin_location_layout = v.findViewById(R.id.origin_location_layout);
        destination_location_layout = v.findViewById(R.id.destination_location_layout);

        // Skipped when no callback was registered. The sheet then shows the inflated layout
        // unchanged.
        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
