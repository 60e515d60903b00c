// Stand-in for hanks PasscodeView, which no registry serves: a keypad view for a typed passcode.
package com.hanks.passcodeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Digits 0-9 and a delete key (listener: this view's onClick) add or remove one dot in the
 * layout_psd row; the numberOK key takes the typed digits and clears the row. layout_psd and
 * numberOK carry the app's ids of those names.
 */
public class PasscodeView extends LinearLayout implements View.OnClickListener {

    private final StringBuilder typed = new StringBuilder();
    private final LinearLayout layoutPsd;
    private final TextView deleteKey;

    public PasscodeView(Context context) {
        this(context, null);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        layoutPsd = new LinearLayout(context);
        layoutPsd.setId(appId("layout_psd"));
        layoutPsd.setGravity(Gravity.CENTER);
        addView(layoutPsd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView numberOK = new ImageView(context);
        numberOK.setId(appId("numberOK"));
        numberOK.setImageResource(android.R.drawable.ic_menu_send);
        // OK only clears the digits and dots here; nothing is checked and no listener is called,
        // unlike the library's view, which checks the code and reports the result.
        numberOK.setOnClickListener(v -> {
            typed.setLength(0);
            layoutPsd.removeAllViews();
        });
        deleteKey = key("\u2190");
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        LinearLayout row = null;
        for (int i = 0; i < 12; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View view = i < 9 ? key(digits[i]) : i == 9 ? deleteKey : i == 10 ? key("0") : numberOK;
            row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Always 4 here; the library's length can be set with setPasscodeLength.
     */
    public int getPasscodeLength() {
        return 4;
    }

    @Override
    public void onClick(View v) {
        if (v == deleteKey) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
                layoutPsd.removeViewAt(layoutPsd.getChildCount() - 1);
            }
        } else if (typed.length() < getPasscodeLength()) {
            typed.append(((TextView) v).getText());
            TextView dot = new TextView(getContext());
            dot.setText("\u25CF");
            dot.setTextSize(24);
            dot.setPadding(8, 8, 8, 8);
            layoutPsd.addView(dot);
        }
    }

    private TextView key(String text) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setTextSize(24);
        key.setGravity(Gravity.CENTER);
        key.setPadding(0, 24, 0, 24);
        key.setOnClickListener(this);
        return key;
    }

    private int appId(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
