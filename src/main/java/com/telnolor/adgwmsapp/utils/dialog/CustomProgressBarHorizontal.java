/*
 * Shows a horizontal progress layout inside an AlertDialog that is rebuilt on every show, reusing
 * one view inflated in the constructor. Because the view is reused, message and progress values
 * set before or between shows carry over into the next dialog. setMax and setProgress update the
 * bar, then refresh the "progress/max" label, which in turn refreshes the percent label. The
 * cancelable flag is stored on the instance and is only applied when show builds the next dialog.
 */
package com.telnolor.adgwmsapp.utils.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.repository.Repository;

public class CustomProgressBarHorizontal extends Repository {

    AlertDialog alertDialog;
    View view;
    ProgressBar progressBar;
    TextView messageTxt, progressPercentTxt, progressValueTxt;
    MaterialButton cancelBtn;
    boolean cancelable;

    public CustomProgressBarHorizontal() {
        // Inflates against parent_layout only for layout params and does not attach the view, so a
        // dialog can host it later; the inherited getActivity() must return a live activity when
        // this object is constructed.
        view = getActivity().getLayoutInflater().inflate(R.layout.custom_progress_bar_horizontal, getActivity().findViewById(R.id.parent_layout), false);
        progressBar = view.findViewById(R.id.progressBar);
        messageTxt = view.findViewById(R.id.messageTxt);
        progressPercentTxt = view.findViewById(R.id.progressPercentTxt);
        progressValueTxt = view.findViewById(R.id.progressValueTxt);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        // The cancel button stays hidden until setNegativeButton supplies a handler.
        cancelBtn.setVisibility(View.GONE);
        this.cancelable = true;
    }

    public void show() {
        // Closes any dialog that is still showing before building a new one, so repeated calls
        // don't stack dialogs.
        dismiss();

        // The reused view can still be attached to an earlier dialog's content, and a view that
        // has a parent cannot be set on a new dialog, so it is detached first.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(cancelable);

        alertDialog = builder.create();
        alertDialog.show();
    }

    public void show(String message) {
        if (messageTxt != null)
            messageTxt.setText(message);

        show();
    }

    public void show(String message, boolean cancelable) {
        if (messageTxt != null)
            messageTxt.setText(message);

        // Stored before show() so that show() passes it to the new builder; it also stays in
        // effect for later plain show() calls.
        this.cancelable = cancelable;

        show();
    }

    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void setMessage(String message) {
        if (messageTxt != null)
            messageTxt.setText(message);
    }

    public void setCancelable(boolean cancelable) {
        // Only takes effect at the next show; an open dialog keeps its current setting.
        this.cancelable = cancelable;
    }

    public boolean isShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    public void setNegativeButton(Runnable runnable) {
        if (cancelBtn == null) return;

        cancelBtn.setVisibility(View.VISIBLE);
        // A click runs the callback first and then closes the dialog.
        cancelBtn.setOnClickListener((e) -> {
            if (runnable != null) runnable.run();
            dismiss();
        });
    }

    public void setMax(int max) {
        if (progressBar == null) return;

        progressBar.setMax(max);
        setProgressValueText();
    }

    public void setProgress(int value) {
        if (progressBar == null) return;

        progressBar.setProgress(value);
        setProgressValueText();
    }

    private void setProgressValueText() {
        if (progressValueTxt == null) return;

        int max = 0;
        int progress = 0;

        if (progressBar != null) max = progressBar.getMax();
        if (progressBar != null) progress = progressBar.getProgress();

        // For example, progress 2 with max 3 gives "2/3".
        String progressValue = progress + "/" + max;

        progressValueTxt.setText(progressValue);

        setProgressPercentText();
    }

    private void setProgressPercentText() {
        if (progressPercentTxt == null) return;

        int max = 0;
        int progress = 0;
        int progressPercent = 0;

        if (progressBar != null) max = progressBar.getMax();
        if (progressBar != null) progress = progressBar.getProgress();

        // Integer division truncates, so progress 2 of max 3 gives 200 / 3 = 66%. A max of 0
        // leaves the value at 0% and avoids dividing by zero.
        if (max > 0) progressPercent = (progress * 100) / max;

        String progressPercentString = progressPercent + "%";

        progressPercentTxt.setText(progressPercentString);
    }


}
