/*
 * Presents a location entry in a modal bottom sheet with a description label, a location label, a
 * text field, a search button, a finish button and a cancel button. The caller can set the public
 * location field and registers a Runnable through SetData. onCreateView binds all seven widget
 * fields and then runs that Runnable, which is the earliest point where the views exist.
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
import com.telnolor.adgwmsapp.models.v2.V2Location;

public class BottomSheetVirtualLocation extends BottomSheetDialogFragment {

    /**
     * The stored reference is run on each view creation, not when it is set.
     */
    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public V2Location location;

    public TextView description_label;
    public TextView location_text;
    public EditText location_edittext;
    public ImageButton btnLocationSearch;
    public RelativeLayout location_layout;
    public ImageButton btnVirtualLocationFinish;
    public ImageButton btnCancel;

    public BottomSheetVirtualLocation() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_virtual_location, container, false);
        description_label = v.findViewById(R.id.description_label);
        location_text = v.findViewById(R.id.location_text);
        location_edittext = v.findViewById(R.id.location_edittext);
        btnLocationSearch = v.findViewById(R.id.btnLocationSearch);
        location_layout = v.findViewById(R.id.location_layout);
        btnVirtualLocationFinish = v.findViewById(R.id.btnVirtualLocationFinish);
        btnCancel = v.findViewById(R.id.btnCancel);

        // Runs after every widget is bound. Without a prior SetData call, the sheet shows the
        // plain layout.
        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
