/*
 * Shows inventory header details in a modal bottom sheet whose widgets are exposed as public
 * fields for the caller to fill. The caller registers a Runnable with SetData before the sheet is
 * shown. onCreateView inflates the layout, binds every public field, and only then runs that
 * Runnable, so the callback can write into the newly bound views.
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
public class BottomSheetInventory extends BottomSheetDialogFragment {

    /**
     * The callback is kept until view creation. It is not run when SetData is called.
     */
    private Runnable runnableSetData;
    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView inventory_code_text;
    public TextView date_text;
    public TextView type_text;
    public TextView partial_text;
    public TextView location_text;
    public EditText location_edittext;
    public ImageButton btnLocationSearch;
    public RelativeLayout location_layout;

    public BottomSheetInventory() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_inventory, container, false);

        inventory_code_text = v.findViewById(R.id.inventory_code_text);
        date_text = v.findViewById(R.id.date_text);
        type_text = v.findViewById(R.id.type_text);
        partial_text = v.findViewById(R.id.partial_text);
        location_text = v.findViewById(R.id.location_text);
        location_edittext = v.findViewById(R.id.location_edittext);
        btnLocationSearch = v.findViewById(R.id.btnLocationSearch);
        location_layout = v.findViewById(R.id.location_layout);

        // Runs after every field is bound. If SetData was never called, the views keep their
        // layout defaults.
        if (runnableSetData != null) runnableSetData.run();

        return v;
    }
}
