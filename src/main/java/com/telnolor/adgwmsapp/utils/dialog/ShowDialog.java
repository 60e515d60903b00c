/*
 * Builds and shows modal dialogs over the activity returned by getActivity(). They cover plain
 * messages, two- and three-button confirmations, text entry with an optional expiry month and
 * year, a full-screen image, and expiry-date entry for purchase order reception details. Each
 * method inflates a layout, fills in its texts, builds an AlertDialog without a title, shows it
 * and wires buttons that run the caller's Runnable and then dismiss. Only Success, Error and Alert
 * keep their dialog in the shared static field, so opening one of them closes the previous one.
 * The others use local dialogs that closeDialog cannot reach. Edit dialogs return their result by
 * writing editedText and editedDateExpire before the positive Runnable runs, so callbacks read
 * those fields.
 */
package com.telnolor.adgwmsapp.utils.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.adapters.purchase_order.ExpirePendingAdapter;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ShowDialog extends Repository {

    /**
     * Holds the dialog last opened by Success, Error or Alert; closeDialog dismisses it. No other
     * method assigns it, and it is not cleared after a dismiss.
     */
    static Dialog dialog;
    /**
     * Trimmed text from the last Yes press in any Edit overload. It is written before the
     * emptiness check, so a blank entry sets it to "" without running the callback. Cancelling
     * leaves it unchanged, and it is null until the first Yes.
     */
    public static String editedText;
    /**
     * Written only by the ten-argument Edit. On each non-blank Yes it is reset to "" and then set
     * to year-month-lastDay when a month and year were picked. It therefore keeps no date from an
     * earlier dialog.
     */
    public static String editedDateExpire = "";

    /**
     * Shows a one-button message with the dialog_success layout through the shared static dialog.
     * Back or a touch outside also closes it, because it is cancelable.
     */
    public static void Success(String tittle, String message) {
        // Passing parent_layout as root with attachToRoot false lets the root supply layout params
        // for the inflated view without adding the view to the activity's hierarchy.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_success, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        // Makes long messages scrollable inside the fixed message area instead of being cut off.
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnOk = view.findViewById(R.id.btnOk);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        // Dismisses any earlier Success, Error or Alert dialog before the field is overwritten;
        // otherwise the earlier one would stay on screen with no reference left for closeDialog.
        closeDialog();
        dialog = builder.create();
        // Window features must be requested before the dialog's content is installed, which
        // happens on show(), so this call has to come before dialog.show().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // The lambda reads the static field at click time. Because opening another shared dialog
        // first dismisses this one, the field normally still refers to this dialog when OK is
        // pressed.
        btnOk.setOnClickListener(view1 -> {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as Success with the dialog_failed layout: it closes the previous shared dialog,
     * shows a cancelable one-button message and dismisses on OK.
     */
    public static void Error(String tittle, String message) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_failed, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnOk = view.findViewById(R.id.btnOk);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        closeDialog();
        dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnOk.setOnClickListener(view1 -> {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Convenience overload with no dismiss callback.
     */
    public static void Alert(String tittle, String message,boolean sound) {
        Alert(tittle, message, sound, null);
    }

    /**
     * Shows a one-button message with the dialog_alert_new layout through the shared static
     * dialog, optionally plays a notification sound, and runs onDismiss when the dialog closes.
     */
    public static void Alert(String tittle, String message, boolean sound, Runnable onDismiss) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert_new, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnOk = view.findViewById(R.id.btnOk);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        closeDialog();
        dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The listener fires on every dismissal: OK, back or outside touch (the dialog is
        // cancelable), and also when a later Success, Error or Alert calls closeDialog. onDismiss
        // must tolerate each of those paths.
        if (onDismiss != null) {
            dialog.setOnDismissListener(dialogInterface -> onDismiss.run());
        }
        dialog.show();
        btnOk.setOnClickListener(view1 -> {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });

        // Played after show(), so the sound accompanies the visible dialog.
        if(sound) Sound.notification();
    }

    /**
     * Non-cancelable one-button dialog with a caller-chosen button label. It uses a local dialog,
     * so it neither closes nor is closed by the shared Success/Error/Alert dialog.
     */
    public static void AlertWithAction(String tittle, String message, String button_message, Runnable runnable) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnOk = view.findViewById(R.id.btnOk);

        btnOk.setText(button_message);
        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        // This local shadows the static field. closeDialog will not dismiss it, and the button
        // lambda captures this instance.
        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnOk.setOnClickListener(view1 -> {
            // The action runs before dismiss, so code inside the runnable still sees this dialog
            // as showing.
            if (runnable!=null) { runnable.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    // Dialog Question Style
    public static void YesNo(String tittle, String message, Runnable runnable) {
        // Non-cancelable Yes/No question: Yes runs runnable and then dismisses, and No only
        // dismisses. With cancel disabled, one of the two buttons is the only way to close it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_question, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            if (runnable!=null) { runnable.run(); }
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Like the three-argument YesNo, but No runs runnableNegative before dismissing. Either
     * Runnable may be null, in which case that button only closes the dialog.
     */
    public static void YesNo(String tittle, String message, Runnable runnablePositive, Runnable runnableNegative){
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_question, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            if (runnablePositive!=null) { runnablePositive.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (runnableNegative!=null) { runnableNegative.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Same behaviour as the three-argument YesNo, with the icon drawable resource id placed in
     * imgIcon before the texts are set.
     */
    public static void YesNo(String tittle, String message, Runnable runnable, int icon) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_question, getActivity().findViewById(R.id.parent_layout), false);
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        imgIcon.setImageResource(icon);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            if (runnable!=null) { runnable.run(); }
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    // Dialog Yes, No or Cancel Style
    public static void YesNoNeutral(String tittle, String message, Runnable runnablePositive, Runnable runnableNegative, Runnable runnableNeutral){
        // Non-cancelable question with three layout buttons. Each button runs its own Runnable if
        // it is non-null and then dismisses.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_yes_no_neutral, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancel);

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            if (runnablePositive!=null) { runnablePositive.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (runnableNegative!=null) { runnableNegative.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(view1 -> {
            if (runnableNeutral!=null) { runnableNeutral.run(); }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the builder's standard buttons instead of buttons from the layout. The framework
     * dismisses the dialog after any of them is clicked, so no explicit dismiss is needed.
     * runnablePositive is run by the "Eliminar" neutral button and runnableNeutral by the "Editar"
     * positive button.
     */
    public static void DeleteEditCancel(String tittle, String message, int icon, Runnable runnablePositive, Runnable runnableNeutral){
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_edit_cancel, getActivity().findViewById(R.id.parent_layout), false);
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        imgIcon.setImageResource(icon);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());

        titleTxt.setText(tittle);
        messageTxt.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The empty handler makes "Cancelar" only close the dialog.
        builder.setNegativeButton("Cancelar", (dialogInterface, i) -> {

        });
        builder.setPositiveButton("Editar", (dialogInterface, i) -> {
            if (runnableNeutral!=null) { runnableNeutral.run(); }
        });
        builder.setNeutralButton("Eliminar", (dialogInterface, i) -> {
            if (runnablePositive!=null) { runnablePositive.run(); }
        });
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Text-entry dialog with Yes/No. Yes stores the trimmed text in editedText and, if it is
     * non-empty, runs runnable and closes; No only closes. initialText must be non-null because
     * isEmpty is called on it.
     */
    public static void Edit(String tittle, String message, String secondMessage, Runnable runnable, String initialText, int maxLength, boolean numeric) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        TextView secondMessageTxt = view.findViewById(R.id.secondMessageTxt);
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);
        EditText editText = view.findViewById(R.id.editText);

        if (!initialText.isEmpty()) {
            editText.setText(initialText);
            // Preselecting the initial text means the first keystroke replaces it instead of
            // appending to it.
            editText.selectAll(); // para que se seleccione todo el contenido
        }

        // A maxLength of zero or less leaves the field without a length limit. A positive value
        // caps typed and pasted input; for example, 4 accepts "1234" and drops a fifth character.
        if (maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(FilterArray);
        }

        // setRawInputType changes only the keyboard the field asks for (digits and decimal point).
        // It does not install a digit-only key listener, so the resulting text is not guaranteed
        // to be numeric.
        if(numeric){
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        titleTxt.setText(tittle);
        messageTxt.setText(message);
        secondMessageTxt.setText(secondMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Asks for the soft keyboard to be visible as soon as the dialog opens, so the user can
        // type without tapping the field first.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            // Trimming means "  12 " is stored as "12", and an all-space entry becomes "" and is
            // rejected below.
            editedText = editText.getText().toString().trim();
            // With blank input the dialog stays open and nothing runs. Because cancel is disabled,
            // the user must type something or press No.
            if (!editedText.isEmpty()) {
                if (runnable != null) {
                    runnable.run();
                }
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Same as the seven-argument Edit, except that No runs runnableNegative before dismissing.
     */
    public static void Edit(String tittle, String message, String secondMessage, Runnable runnable, Runnable runnableNegative, String initialText, int maxLength, boolean numeric) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        TextView secondMessageTxt = view.findViewById(R.id.secondMessageTxt);
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);
        EditText editText = view.findViewById(R.id.editText);

        if (!initialText.isEmpty()) {
            editText.setText(initialText);
            editText.selectAll(); // para que se seleccione todo el contenido
        }

        if (maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(FilterArray);
        }

        if(numeric){
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        titleTxt.setText(tittle);
        messageTxt.setText(message);
        secondMessageTxt.setText(secondMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        btnYes.setOnClickListener(view1 -> {
            editedText = editText.getText().toString().trim();
            if (!editedText.isEmpty()) {
                if (runnable != null) {
                    runnable.run();
                }
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (runnableNegative != null) {
                runnableNegative.run();
            }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Extends the eight-argument Edit with an optional expiry month and year section. When
     * requiresExpireDate is true, Yes also builds editedDateExpire as the last day of the chosen
     * month before runnable runs.
     */
    public static void Edit(String tittle, String message, String secondMessage,
                            Runnable runnable, Runnable runnableNegative,
                            String initialText, int maxLength, boolean numeric,
                            boolean requiresExpireDate, String currentDateExpire) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, getActivity().findViewById(R.id.parent_layout), false);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        TextView secondMessageTxt = view.findViewById(R.id.secondMessageTxt);
        MaterialButton btnYes = view.findViewById(R.id.btnYes);
        MaterialButton btnNo = view.findViewById(R.id.btnNo);
        EditText editText = view.findViewById(R.id.editText);

        // Expire date views
        View expireDateGroup = view.findViewById(R.id.expireDateGroup);
        // Month and year are picked from dropdown lists, but AutoCompleteTextView also accepts
        // typed text, which the Yes handler checks against the month list.
        AutoCompleteTextView acEditMonth = view.findViewById(R.id.acEditMonth);
        AutoCompleteTextView acEditYear = view.findViewById(R.id.acEditYear);

        if (!initialText.isEmpty()) {
            editText.setText(initialText);
            editText.selectAll();
        }

        if (maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(FilterArray);
        }

        if(numeric){
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        titleTxt.setText(tittle);
        messageTxt.setText(message);
        secondMessageTxt.setText(secondMessage);

        // Expire date section logic
        if (requiresExpireDate) {
            expireDateGroup.setVisibility(View.VISIBLE);

            // The position of each entry in this resource array is treated as its month number:
            // index 0 is month 1. The array must therefore list months in calendar order.
            String[] months = getActivity().getResources().getStringArray(R.array.expire_months_array);
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    months
            );
            acEditMonth.setAdapter(monthAdapter);

            // Offers ten years starting at the current one: if the current year is Y, the list
            // holds Y through Y+9. Past years are not listed.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            List<String> years = new ArrayList<>();
            for (int i = currentYear; i < currentYear + 10; i++) {
                years.add(String.valueOf(i));
            }
            ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    years
            );
            acEditYear.setAdapter(yearAdapter);

            // Prefills from a string split on "-", with the year first and the month number
            // second. For a value shaped year-04-day, parts[1] is "04" and becomes index 3, the
            // fourth month entry.
            if (currentDateExpire != null && !currentDateExpire.isEmpty()) {
                String[] parts = currentDateExpire.split("-");
                if (parts.length >= 2) {
                    try {
                        // Subtracts one because months is zero-based while the stored month number
                        // starts at 1.
                        int monthNum = Integer.parseInt(parts[1]) - 1;
                        // A month number outside 1..months.length leaves the month field empty,
                        // but the year below is still filled in.
                        if (monthNum >= 0 && monthNum < months.length) {
                            acEditMonth.setText(months[monthNum], false);
                        }
                        // The false argument sets the text without running the dropdown filter, so
                        // the suggestion list does not pop open during prefill. The year is used
                        // even if it lies outside the ten offered years.
                        acEditYear.setText(parts[0], false);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else {
            // GONE removes the section from layout, so the dialog takes no space for it when no
            // date is needed.
            expireDateGroup.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // Yes handler. It reads the text, builds the expiry date if requested, publishes both
        // static fields and only then runs the callback and closes.
        btnYes.setOnClickListener(view1 -> {
            editedText = editText.getText().toString().trim();
            if (!editedText.isEmpty()) {
                // Build the expire date as the last day of the selected month
                editedDateExpire = "";
                // editedDateExpire stays "" when the section is hidden, when either field is
                // blank, or when the month text matches no array entry.
                if (requiresExpireDate) {
                    String selectedMonth = acEditMonth.getText().toString().trim();
                    String selectedYear = acEditYear.getText().toString().trim();
                    if (!selectedMonth.isEmpty() && !selectedYear.isEmpty()) {
                        List<String> monthsList = Arrays.asList(
                                getActivity().getResources().getStringArray(R.array.expire_months_array)
                        );
                        // indexOf returns -1 for typed text not in the list, which gives 0 and
                        // skips date building. The list is built from a fresh resource read, so
                        // matching is by string equality with the array entries.
                        int monthNum = monthsList.indexOf(selectedMonth) + 1;
                        if (monthNum > 0) {
                            Calendar cal = Calendar.getInstance();
                            // Setting the day to 1 before changing year and month stops the
                            // lenient Calendar rolling over. For example, on the 31st, moving to a
                            // 30-day month would otherwise land in the following month.
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            // selectedYear must parse as an integer here. Only the prefill parse
                            // above sits inside a try block.
                            cal.set(Calendar.YEAR, Integer.parseInt(selectedYear));
                            cal.set(Calendar.MONTH, monthNum - 1);
                            // getActualMaximum gives the length of the chosen month in the chosen
                            // year, so February yields 29 in a leap year and 28 otherwise.
                            int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            // The year text is used as typed, and month and day are zero-padded.
                            // For example, year text "Y", month 2 and lastDay 28 produce
                            // "Y-02-28".
                            editedDateExpire = String.format(Locale.getDefault(),
                                    "%s-%02d-%02d", selectedYear, monthNum, lastDay);
                        }
                    }
                }

                // Runs only after editedText and editedDateExpire are both set, so the callback
                // can read them directly.
                if (runnable != null) {
                    runnable.run();
                }
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });

        btnNo.setOnClickListener(view1 -> {
            if (runnableNegative != null) {
                runnableNegative.run();
            }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the bitmap in a plain Dialog whose window background is transparent, so only the image
     * is visible. The Dialog keeps its default cancelable behaviour, so back or an outside touch
     * closes it.
     */
    public static void showImage(Bitmap photo){
        Dialog builder = new Dialog(getActivity());
        // requestWindowFeature must run before addContentView below, because features cannot be
        // requested after content exists.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setOnDismissListener(dialogInterface -> {
        });
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(photo);
        // The view is sized to match the window in both directions, and the ImageView's default
        // scaling fits the bitmap inside it.
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.show();
    }

    /**
     * Lists reception details that still need an expiry date in a RecyclerView. The pending count
     * and footer text are refreshed each time the adapter reports a new remaining count, and
     * onDateAssigned runs after each such report. Close and the footer button both just dismiss.
     */
    public static void showExpireRequired(List<PurchaseOrderReceptionDetail> purchaseOrderDetails, Runnable onDateAssigned) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_expire_pending, getActivity().findViewById(R.id.parent_layout), false);

        ImageView btnClose = view.findViewById(R.id.btnClose);
        View pendingGroup = view.findViewById(R.id.pendingGroup);
        View emptyStateGroup = view.findViewById(R.id.emptyStateGroup);
        TextView txtPendingCount = view.findViewById(R.id.txtPendingCount);
        RecyclerView rvPendingItems = view.findViewById(R.id.rvPendingItems);
        MaterialButton btnFooterAction = view.findViewById(R.id.btnFooterAction);

        // A shallow copy: the adapter gets its own list object, while the detail objects inside
        // are the same ones the caller holds.
        ArrayList<PurchaseOrderReceptionDetail> pendingItems = new ArrayList<>(purchaseOrderDetails);

        rvPendingItems.setLayoutManager(new LinearLayoutManager(getActivity()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape and corners show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeps the soft keyboard visible while the dialog is open.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // Update counter and button text based on state
        updateExpireDialogState(pendingItems.size(), pendingGroup, emptyStateGroup, txtPendingCount, btnFooterAction);

        // Create adapter with callback
        ExpirePendingAdapter adapter = new ExpirePendingAdapter(pendingItems, remaining -> {
            // The UI is refreshed before onDateAssigned runs, so the count and footer text are
            // already current when the caller's code executes.
            updateExpireDialogState(remaining, pendingGroup, emptyStateGroup, txtPendingCount, btnFooterAction);
            if (onDateAssigned != null) {
                onDateAssigned.run();
            }
        });
        rvPendingItems.setAdapter(adapter);

        // Closing does not run onDateAssigned, so the caller learns about progress only through
        // the adapter callback.
        btnClose.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        // The footer reads as accept or close depending on the remaining count, but it dismisses
        // the same way in both states.
        btnFooterAction.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for one detail's expiry month and year. Confirm saves the last day of that month
     * through updateDateExpire, copies it to the object, closes the dialog and then runs
     * onDateAssigned. Cancel only closes.
     */
    public static void showExpireQuickEntry(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, Runnable onDateAssigned) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_expire_quick_entry, getActivity().findViewById(R.id.parent_layout), false);

        TextView txtQuickProductName = view.findViewById(R.id.txtQuickProductName);
        AutoCompleteTextView acQuickMonth = view.findViewById(R.id.acQuickMonth);
        AutoCompleteTextView acQuickYear = view.findViewById(R.id.acQuickYear);
        MaterialButton btnQuickConfirm = view.findViewById(R.id.btnQuickConfirm);
        MaterialButton btnQuickCancel = view.findViewById(R.id.btnQuickCancel);

        // Labels the dialog with the product reference and name, joined by " - ".
        txtQuickProductName.setText(purchaseOrderReceptionDetail.ProductReference + " - " + purchaseOrderReceptionDetail.ProductName);

        // The same array instance backs the dropdown and the index lookup in the confirm handler,
        // so a month's position in it is its month number minus one.
        String[] months = getActivity().getResources().getStringArray(R.array.expire_months_array);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                months
        );
        acQuickMonth.setAdapter(monthAdapter);

        // Ten selectable years, starting with the current one.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        for (int i = currentYear; i < currentYear + 10; i++) {
            years.add(String.valueOf(i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                years
        );
        acQuickYear.setAdapter(yearAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        btnQuickConfirm.setOnClickListener(v -> {
            String selectedMonth = acQuickMonth.getText().toString().trim();
            String selectedYear = acQuickYear.getText().toString().trim();

            // A blank field opens the shared Alert with a sound and keeps this dialog open.
            // Because this dialog is local, the Alert's closeDialog call does not dismiss it.
            if (selectedMonth.isEmpty() || selectedYear.isEmpty()) {
                Alert("Datos inválidos", "Debe seleccionar mes y año de vencimiento.", true);
                return;
            }

            List<String> monthsList = Arrays.asList(months);
            // Typed text that matches no month gives indexOf -1, so monthNum becomes 0.
            int monthNum = monthsList.indexOf(selectedMonth) + 1;

            // For an unmatched month the press is ignored silently: nothing is saved and the
            // dialog stays open.
            if (monthNum <= 0) {
                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // The year must be numeric; no try block surrounds this parse.
            cal.set(Calendar.YEAR, Integer.parseInt(selectedYear));
            cal.set(Calendar.MONTH, monthNum - 1);
            // Same computation as in Edit: with the day set to 1 first, getActualMaximum returns
            // the month's real length, for example 30 for month 4.
            int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            String dateExpire = String.format(Locale.getDefault(), "%s-%02d-%02d", selectedYear, monthNum, lastDay);

            // The date is stored by PurchaseOrderDetailId and then written to the in-memory
            // object, so the caller sees the new DateExpire when onDateAssigned runs.
            PurchaseOrderReceptionDetail.updateDateExpire(purchaseOrderReceptionDetail.PurchaseOrderDetailId, dateExpire);
            purchaseOrderReceptionDetail.DateExpire = dateExpire;

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Runs after dismiss, so the caller can open another dialog without this one still
            // being on screen.
            if (onDateAssigned != null) {
                onDateAssigned.run();
            }
        });

        btnQuickCancel.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows remaining in the counter and switches between the pending list and the empty state.
     * For example, 3 shows "3", keeps the list visible and labels the footer close; 0 hides the
     * list, shows the empty state and labels it accept.
     */
    private static void updateExpireDialogState(int remaining, View pendingGroup, View emptyStateGroup,
                                                 TextView txtPendingCount, MaterialButton btnFooterAction) {
        txtPendingCount.setText(String.valueOf(remaining));

        if (remaining == 0) {
            pendingGroup.setVisibility(View.GONE);
            emptyStateGroup.setVisibility(View.VISIBLE);
            btnFooterAction.setText(R.string.expire_btn_accept);
        } else {
            pendingGroup.setVisibility(View.VISIBLE);
            emptyStateGroup.setVisibility(View.GONE);
            btnFooterAction.setText(R.string.expire_btn_close);
        }
    }

    /**
     * Dismisses only the dialog held in the static field, that is, the last one from Success,
     * Error or Alert. Local dialogs from the other methods are unaffected. It does nothing if
     * nothing was ever shown or that dialog is already closed.
     */
    public static void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
