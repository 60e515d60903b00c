/*
 * Collects a typed quantity, and optionally a month and year, in a modal bottom sheet that opens
 * fully expanded with the keyboard up. onCreateView inflates the layout and binds the title and
 * message texts, the quantity input, the expireDateGroup view with its month and year pickers, and
 * the cancel, confirm and close controls. It then runs the callback registered through SetData so
 * the caller can fill texts, show or hide fields and attach listeners. onStart afterwards adjusts
 * the window, expands the sheet and moves focus to the first usable input.
 */
package com.telnolor.adgwmsapp.bottom_sheets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telnolor.adgwmsapp.R;

public class BottomSheetManualQuantity extends BottomSheetDialogFragment {
    /**
     * Set through SetData and run once per view creation, after every widget field is bound.
     */
    private Runnable runnableSetData;

    public BottomSheetManualQuantity() {}

    public void SetData(Runnable callback) {
        this.runnableSetData = callback;
    }

    public TextView titleTxt;
    public TextView messageTxt;
    public TextView secondMessageTxt;
    public TextInputLayout tilQuantity;
    public TextInputEditText quantityEditText;
    public View expireDateGroup;
    public AutoCompleteTextView acMonth;
    public AutoCompleteTextView acYear;
    public MaterialButton btnCancel;
    public MaterialButton btnConfirm;
    public ImageView btnClose;

    @Override
    public int getTheme() {
        // Applies the app's own bottom sheet dialog style to this fragment instead of the default
        // theme.
        return R.style.Theme_AdgWmsApp_BottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_manual_quantity, container, false);

        titleTxt = v.findViewById(R.id.titleTxt);
        messageTxt = v.findViewById(R.id.messageTxt);
        secondMessageTxt = v.findViewById(R.id.secondMessageTxt);
        tilQuantity = v.findViewById(R.id.tilQuantity);
        quantityEditText = v.findViewById(R.id.quantityEditText);
        expireDateGroup = v.findViewById(R.id.expireDateGroup);
        acMonth = v.findViewById(R.id.acMonth);
        acYear = v.findViewById(R.id.acYear);
        btnCancel = v.findViewById(R.id.btnCancel);
        btnConfirm = v.findViewById(R.id.btnConfirm);
        btnClose = v.findViewById(R.id.btnClose);

        // Runs before onStart, so whatever the callback does to quantityEditText's enabled state
        // decides where onStart puts the focus.
        if (runnableSetData != null) runnableSetData.run();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            // Keeps the soft keyboard shown and lets the window resize around it, so the content
            // shrinks above the keyboard rather than being covered.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (getDialog() instanceof BottomSheetDialog) {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            // Looks up the Material library's sheet container. If it is not found, the sheet keeps
            // its default peek behavior.
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // With the collapsed state skipped, a downward drag from expanded dismisses the
                // sheet instead of stopping at peek height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        // If quantityEditText is missing or disabled, focus goes to acMonth and no keyboard
        // request is made here.
        if (quantityEditText != null && quantityEditText.isEnabled()) {
            quantityEditText.requestFocus();
            // Posting defers showSoftInput until after the focus change, once the field is
            // attached to the window. requireContext throws if the fragment is detached before the
            // posted code runs.
            quantityEditText.post(() -> {
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(quantityEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else if (acMonth != null) {
            acMonth.requestFocus();
        }
    }
}
