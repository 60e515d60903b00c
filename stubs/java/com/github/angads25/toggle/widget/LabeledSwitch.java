// Stand-in for the angads25 toggle library's LabeledSwitch, which no registry serves: a drawn ON/OFF switch.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

/**
 * Starts off and reads no XML attributes; a click flips it.
 */
public class LabeledSwitch extends ToggleableView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (72 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    /**
     * Knob and text jump straight to the new side, with fixed ON and OFF labels, unlike the
     * library's switch, which slides its knob and takes custom labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float radius = getHeight() / 2f;
        track.set(0, 0, width, getHeight());
        paint.setColor(isOn ? Color.rgb(0x00, 0x96, 0x88) : Color.LTGRAY);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isOn ? width - radius : radius, radius, radius * 0.8f, paint);
        paint.setColor(isOn ? Color.WHITE : Color.DKGRAY);
        paint.setTextSize(radius * 0.7f);
        float textY = radius - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(isOn ? "ON" : "OFF", isOn ? (width - radius) / 2 : (width + radius) / 2, textY, paint);
    }
}
