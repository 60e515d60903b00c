/*
 * Extends the library passcode view so that, after each key press is handled, it presses its own
 * OK key once the row of entered digits reaches the passcode length.
 */
package com.telnolor.adgwmsapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hanks.passcodeview.PasscodeView;
import com.telnolor.adgwmsapp.R;

public class PasscodeViewUtil  extends PasscodeView {
    public PasscodeViewUtil(Context context) {
        super(context);
    }

    public PasscodeViewUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The library's click handling runs first, so the child count checked below is read after
        // it.
        super.onClick(v);
        // Each child is compared as one entered digit: with a passcode length of 4, the fourth
        // digit triggers OK.
        ViewGroup layout_psd = findViewById(R.id.layout_psd);
        // Submit automatically once enough digits have been entered
        if (layout_psd.getChildCount() >= getPasscodeLength()) {
            ImageView numberOK = findViewById(R.id.numberOK);
            // OK is disabled before the simulated click so it cannot be tapped again by hand.
            numberOK.setEnabled(false);
            numberOK.performClick();
        }
    }
}
