/*
 * Shows a layout with a title, a message and an optional cancel button inside an AlertDialog that
 * is rebuilt on every show, reusing one view inflated in the constructor. The title and message
 * are written straight into the view. The cancelable and touch-outside flags are stored on the
 * instance and are applied when show() builds the dialog. The show overloads set these values and
 * then delegate to show(). dismiss() also detaches the view, so the next show() can attach it to a
 * fresh dialog.
 */
package com.telnolor.adgwmsapp.utils.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.repository.Repository;

public class CustomProgressBarSpinner extends Repository {

    AlertDialog alertDialog;
    View view;
    MaterialButton cancelBtn;

    TextView titleText, messageTxt;
    boolean cancelable;
    boolean canceledOnTouchOutside;

    public CustomProgressBarSpinner() {
        // Inflates without attaching the view, so a dialog can host it; the inherited
        // getActivity() must return an activity at construction time.
        view = getActivity().getLayoutInflater().inflate(R.layout.custom_progress_bar_spinner, getActivity().findViewById(R.id.parent_layout), false);
        titleText = view.findViewById(R.id.titleText);
        messageTxt = view.findViewById(R.id.messageTxt);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setVisibility(View.GONE);
        this.cancelable = true;
        // By default the back key can cancel the dialog, but taps outside it cannot.
        this.canceledOnTouchOutside = false;
    }

    public void show() {
        // Closes the previous dialog and frees the shared view from its old parent before the
        // builder attaches it again.
        dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(cancelable);

        alertDialog = builder.create();
        // Applied to the created dialog before show(), so the flag is already in effect when the
        // dialog appears.
        alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        alertDialog.show();
    }

    public void show(String title, String message) {
        if (titleText != null)
            titleText.setText(title);

        if (messageTxt != null)
            messageTxt.setText(message);

        show();
    }

    public void show(String title, String message, boolean cancelable) {
        if (titleText != null)
            titleText.setText(title);

        if (messageTxt != null)
            messageTxt.setText(message);

        this.cancelable = cancelable;

        show();
    }

    public void show(String title, String message, boolean cancelable, boolean canceledOnTouchOutside) {
        if (titleText != null)
            titleText.setText(title);

        if (messageTxt != null)
            messageTxt.setText(message);

        this.cancelable = cancelable;
        // Both flags persist on the instance, so later plain show() calls reuse them.
        this.canceledOnTouchOutside = canceledOnTouchOutside;

        show();
    }

    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Limpiar la vista para evitar reutilizar una vista ya en uso
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setMessage(String message) {
        if (messageTxt != null)
            messageTxt.setText(message);
    }

    public void setTitle(String title) {
        if (titleText != null)
            titleText.setText(title);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        // Only read by show(), so the change affects the next dialog that is built.
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public boolean isShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    public void setNegativeButton(Runnable runnable) {
        if (cancelBtn == null) return;

        cancelBtn.setVisibility(View.VISIBLE);
        // Unlike the horizontal variant, the click only runs the callback; the dialog stays open
        // unless the callback dismisses it.
        cancelBtn.setOnClickListener((e) -> {
            if (runnable != null) runnable.run();
        });
    }

}
