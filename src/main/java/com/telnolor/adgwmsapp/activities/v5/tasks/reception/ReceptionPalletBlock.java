/*
 * Runs the palletizing and lot/expiry section of a reception screen. It looks up its views in the
 * host Activity once, then decides what to show from three things: the tagging method in
 * V5TaskApi.taskSettings, the pre-printed checkbox, and whether the current detail is validated
 * with quantity still pending. The Activity must call show() whenever the detail, validation or
 * quantities change; only a new detail or a fresh validation clears the fields and reloads the
 * pallet counts. Each apply sends one V5PalletApi.CreatePallet call, updates the local counters
 * and reports back through Host. The busy flag blocks a second submit while a call is running.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.reception;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.api.v5.V5PalletApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.v5.V5Pallet;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bloque de paletización de la recepción.
 *
 * Según el método de etiquetado: PRE_PRINTED muestra el campo de QR del sticker
 * y vincula la etiqueta pre-impresa; ON_DEMAND crea e imprime desde la app;
 * HYBRID deja elegir al operario con la casilla.
 *
 * La activity crea el bloque y llama show(detail, ...) al validar el producto.
 */
public class ReceptionPalletBlock {

    /**
     * Message kinds used by showMessage to pick colours; any value other than MSG_ERROR or
     * MSG_WARN gets the MSG_OK colours.
     */
    private static final int MSG_OK = 0, MSG_ERROR = 1, MSG_WARN = 2;

    /**
     * Supplies the identifiers sent with every pallet API call and receives the results.
     * onPalletCreated gets the processed quantity the server returned for the detail.
     * onPalletCountChanged fires after the local increment and again after each successful reload.
     */
    public interface Host {
        int getTaskId();
        int getUserId();
        String getCompanyCode();
        String getWarehouseCode();
        int getReceptionLocationId();
        void onPalletCreated(int detailId, double processedQty);
        void onPalletCountChanged(int totalPallets);
    }

    private final Activity act;
    private final Host host;
    /**
     * When false, applyPallet and refreshPallets return immediately and the quantity-entry action
     * is not consumed, so only the lot/expiry fields can appear.
     */
    private final boolean usePallets;   // false: sin paletización (solo lote/vencimiento)

    /**
     * Views are resolved once through findViewById and may be null if the layout lacks an id, so
     * most uses below check for null first.
     */
    private final View root, layoutStats, layoutHeader, layoutQtyHeader, layoutQty, layoutQr, layoutLot;
    /**
     * btnFillAll is a plain TextView styled as a chip in the constructor, not a Button.
     */
    private final TextView tvMessage, tvStats, tvTitle, tvLblQr, tvLblLot, tvLblExp, tvLblQty, tvHelp, btnFillAll;
    private final CheckBox chkPre;
    private final EditText etQr, etLot, etExp, etQty;
    private final Button btnApply;

    /** Memoria por SKU de la última cantidad de palet, para sugerirla en el siguiente. */
    private final Map<Integer, Double> lastQtyByDetailId = new HashMap<>();

    /**
     * detail, validated and expected hold the last values passed to show(). received is also
     * overwritten by the server's processed quantity after a pallet is created.
     */
    private V5TaskDetail detail;
    private boolean validated;
    private double received, expected;
    private int totalPallets = 0;   // todos los palets de la tarea
    private int detailPallets = 0;  // palets del producto actual
    /**
     * True from the moment CreatePallet is sent until either callback runs; it disables the apply
     * button and makes applyPallet return.
     */
    private boolean busy = false;

    /** Detalle para el que el bloque ya se inicializó. */
    private int shownDetailId = -1;

    /**
     * The Activity's layout must already be set, because every view is fetched here. The closing
     * render() hides the block, since detail is still null at that point.
     */
    public ReceptionPalletBlock(Activity act, Host host, boolean usePallets) {
        this.act = act;
        this.host = host;
        this.usePallets = usePallets;

        root = act.findViewById(R.id.sectionPalletBlock);
        tvMessage = (TextView) act.findViewById(R.id.tvPalletMessage);
        tvStats = (TextView) act.findViewById(R.id.tvPalletStats);
        tvTitle = (TextView) act.findViewById(R.id.tvPalletTitle);
        tvLblQr = (TextView) act.findViewById(R.id.tvLblQr);
        tvLblLot = (TextView) act.findViewById(R.id.tvLblLot);
        tvLblExp = (TextView) act.findViewById(R.id.tvLblExp);
        tvLblQty = (TextView) act.findViewById(R.id.tvLblQty);
        tvHelp = (TextView) act.findViewById(R.id.tvPalletHelp);
        btnFillAll = (TextView) act.findViewById(R.id.btnPalletFillAll);
        layoutStats = act.findViewById(R.id.layoutPalletStats);
        layoutHeader = act.findViewById(R.id.layoutPalletHeader);
        layoutQr = act.findViewById(R.id.layoutPreprintedQr);
        layoutLot = act.findViewById(R.id.layoutLotExpiry);
        layoutQtyHeader = act.findViewById(R.id.layoutPalletQtyHeader);
        layoutQty = act.findViewById(R.id.layoutPalletQty);
        chkPre = (CheckBox) act.findViewById(R.id.chkUsePreprinted);
        etQr = (EditText) act.findViewById(R.id.etPreprintedQr);
        etLot = (EditText) act.findViewById(R.id.etLotCode);
        etExp = (EditText) act.findViewById(R.id.etExpiryDate);
        etQty = (EditText) act.findViewById(R.id.etPalletQty);
        btnApply = (Button) act.findViewById(R.id.btnApplyPallet);

        if (btnFillAll != null)
            styleChip(btnFillAll, Color.parseColor("#EFF6FF"), Color.parseColor("#93C5FD"), Color.parseColor("#1D4ED8"));

        setupListeners();
        render();
    }

    // ==================== Configuración del cliente ====================

    /** Método de etiquetado según TaskSettings; HYBRID si no hay configuración. */
    private String taggingMethod() {
        // A missing settings object or method means HYBRID. The value is trimmed and upper-cased
        // with Locale.ROOT, so " preprinted " becomes PREPRINTED and maps to PRE_PRINTED.
        String m = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.PalletTaggingMethod != null)
                ? V5TaskApi.taskSettings.PalletTaggingMethod.trim().toUpperCase(Locale.ROOT) : "HYBRID";
        if ("PRE_PRINTED".equals(m) || "PREPRINTED".equals(m)) return "PRE_PRINTED";
        if ("ON_DEMAND".equals(m) || "ONDEMAND".equals(m)) return "ON_DEMAND";
        // BOTH, HYBRID, empty text and any unrecognised value all end up as HYBRID.
        if ("BOTH".equals(m) || "HYBRID".equals(m) || m.isEmpty()) return "HYBRID";
        return "HYBRID";
    }

    /** La activity lo llama tras (re)cargar TaskSettings para aplicar el método nuevo. */
    public void refreshSettings() {
        render();
    }

    /** ¿Se vincula etiqueta pre-impresa (vs crear+imprimir in situ)? En HYBRID el
     *  operario elige con el checkbox. */
    private boolean preprintedMode() {
        String m = taggingMethod();
        if ("PRE_PRINTED".equals(m)) return true;
        if ("ON_DEMAND".equals(m)) return false;
        return chkPre != null && chkPre.isChecked();   // HYBRID: elige por palet
    }

    private void setupListeners() {
        // Switching modes clears any scanned QR, because a code only matters for pre-printed
        // linking. render() then shows or hides the QR field and relabels the apply button.
        if (chkPre != null) chkPre.setOnCheckedChangeListener((b, checked) -> {
            if (etQr != null) etQr.setText("");
            render();
            if (checked && etQr != null) etQr.requestFocus();
        });

        // QR: el \n final del escáner pasa al siguiente campo; también la acción del teclado.
        if (etQr != null) {
            etQr.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // Handles scanners that append a newline, e.g. "ABC\n" becomes "ABC". The
                    // setText call fires this watcher again, but the second pass finds no newline
                    // and only refreshes the button.
                    if (s != null && s.toString().contains("\n")) {
                        etQr.setText(s.toString().replace("\n", "").trim());
                        etQr.setSelection(etQr.getText().length());
                        moveFocusAfterQr();
                    } else updateApplyButton();
                }
            });
            // Keyboard Done/Next or an Enter key-down also moves on from the QR field. The key
            // listener below covers hardware Enter keys that do not arrive as editor actions.
            etQr.setOnEditorActionListener((v, id, ev) -> {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT
                        || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER && ev.getAction() == KeyEvent.ACTION_DOWN)) {
                    moveFocusAfterQr();
                    return true;
                }
                return false;
            });
            etQr.setOnKeyListener((v, keyCode, ev) -> {
                if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    moveFocusAfterQr();
                    return true;
                }
                return false;
            });
        }

        // Vencimiento: máscara dd/mm/aaaa.
        if (etExp != null) etExp.addTextChangedListener(new TextWatcher() {
            // setText inside afterTextChanged re-enters this watcher; the flag makes that nested
            // call return without reformatting.
            private boolean formatting = false;
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                // Keeps only digits, capped at 8, and inserts slashes before the 3rd and 5th
                // digit. For example, typing "31122025" becomes "31/12/2025", and "3112" becomes
                // "31/12".
                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.length() > 8) digits = digits.substring(0, 8);
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 2 || i == 4) out.append('/');
                    out.append(digits.charAt(i));
                }
                // Text is rewritten only when the mask changes it, and the cursor is then placed
                // at the end.
                if (!out.toString().equals(s.toString())) {
                    etExp.setText(out.toString());
                    etExp.setSelection(out.length());
                }
                formatting = false;
            }
        });

        // Acción del teclado en lote → vencimiento.
        if (etLot != null) etLot.setOnEditorActionListener((v, id, ev) -> {
            if (etExp != null) etExp.requestFocus();
            return true;
        });

        // Acción del teclado en cantidad → aplicar el palet.
        if (etQty != null) etQty.setOnEditorActionListener((v, id, ev) -> {
            // Without pallets it returns false, leaving the keyboard's default action in place.
            if (usePallets) { applyPallet(); return true; }
            return false;
        });

        // Fills the quantity with everything pending. For example, expected 40 and received 25
        // gives "15"; it does nothing when nothing is pending.
        if (btnFillAll != null) btnFillAll.setOnClickListener(v -> {
            double p = pending();
            if (p > 0 && etQty != null) {
                etQty.setText(fmt(p));
                etQty.requestFocus();
                etQty.setSelection(etQty.getText().length());
            }
        });
        if (btnApply != null) btnApply.setOnClickListener(v -> applyPallet());
    }

    /** Tras el QR: salta a lote/vencimiento si aplica; si no, directo a cantidad. */
    private void moveFocusAfterQr() {
        // The lot layout is visible only for details that control lots (see render), so the QR
        // step skips straight to quantity otherwise.
        if (layoutLot != null && layoutLot.getVisibility() == View.VISIBLE && etLot != null)
            etLot.requestFocus();
        else if (etQty != null)
            etQty.requestFocus();
    }

    // ==================== Ciclo de vida ====================

    /**
     * Muestra el bloque para el detalle. Si cambia el detalle o pasa a validado,
     * limpia los campos y recarga los palets.
     */
    public void show(V5TaskDetail d, boolean isValidated, double receivedQty, double expectedQty) {
        // The old validated value is read before it is reassigned, so a false→true transition
        // counts as a change. A repeat call for the same, already-validated detail keeps what the
        // operator has typed. shownDetailId starts at -1, so the first non-null detail always
        // counts as changed.
        boolean changed = d == null || d.Id != shownDetailId || !validated && isValidated;
        detail = d;
        validated = isValidated;
        received = receivedQty;
        expected = expectedQty;

        if (changed) {
            shownDetailId = d != null ? d.Id : -1;
            if (etLot != null) etLot.setText("");
            if (etExp != null) etExp.setText("");
            if (etQr != null) etQr.setText("");
            // Runs after the fields above are assigned, so the suggestion uses the new detail's
            // pending quantity and remembered amount.
            applySuggestedQty();
            clearMessage();
            // Zeroed until refreshPallets answers, so the header never shows the previous detail's
            // pallet count.
            detailPallets = 0;
            if (d != null && usePallets) refreshPallets();
        }
        render();
    }

    private double pending() {
        // Clamped at zero, so over-receiving shows 0 pending instead of a negative number.
        return Math.max(0, expected - received);
    }

    private void applySuggestedQty() {
        if (etQty == null) return;
        double p = pending();
        if (p <= 0 || detail == null) {
            etQty.setText("");
            return;
        }
        // Keyed by detail Id. For example, last pallet 20 with 15 pending suggests 15; with no
        // memory the field is left empty.
        Double last = lastQtyByDetailId.get(detail.Id);
        // Sugiere la cantidad del palet anterior, acotada a lo pendiente.
        if (last != null && last > 0) {
            etQty.setText(fmt(Math.min(last, p)));
            etQty.setSelection(etQty.getText().length());
        } else {
            etQty.setText("");
        }
    }

    /**
     * Enfoca el siguiente campo operativo vacío (QR, lote, vencimiento o cantidad).
     */
    public boolean requestPreferredFocus() {
        // The 0.0001 margin, used throughout, treats tiny floating-point leftovers as nothing
        // pending.
        if (root == null || root.getVisibility() != View.VISIBLE || detail == null || !validated || pending() <= 0.0001)
            return false;

        // Priority is the empty QR (pre-printed only), then the empty lot, then the empty expiry,
        // then quantity. Quantity is chosen even when it already holds a value.
        EditText target = null;
        if (usePallets && preprintedMode() && layoutQr != null && layoutQr.getVisibility() == View.VISIBLE
                && etQr != null && etQr.getText().toString().trim().isEmpty()) {
            target = etQr;
        } else if (layoutLot != null && layoutLot.getVisibility() == View.VISIBLE && etLot != null
                && etLot.getText().toString().trim().isEmpty()) {
            target = etLot;
        } else if (layoutLot != null && layoutLot.getVisibility() == View.VISIBLE && etExp != null
                && etExp.getText().toString().trim().isEmpty()) {
            target = etExp;
        } else if (usePallets && layoutQty != null && layoutQty.getVisibility() == View.VISIBLE && etQty != null) {
            target = etQty;
        }
        if (target == null) return false;

        focusEditText(act, target);
        return true;
    }

    /** Enfoca el campo y lleva el cursor al final; se repite tras 100 ms para cubrir cambios de visibilidad. */
    public static void focusEditText(final Activity activity, final EditText target) {
        if (activity == null || target == null) return;
        // Checked inside the runnable because it runs later, when the Activity may already be
        // closing.
        Runnable apply = () -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            target.requestFocus();
            if (target.getText() != null) target.setSelection(target.getText().length());
        };
        // The first post runs after pending layout work. The delayed copy repeats it after 100 ms,
        // in case a visibility change in between stole focus.
        target.post(apply);
        target.postDelayed(apply, 100);
    }

    /** Cuenta las referencias con cantidad pendiente. */
    public static int countPendingSkus(List<V5TaskDetail> details, Map<Integer, Double> receivedMap) {
        if (details == null || details.isEmpty()) return 0;
        int count = 0;
        for (V5TaskDetail d : details) {
            // Details missing from the map count as 0 received. With the margin, expected 10 and
            // received 9.99995 is not counted as pending.
            double rec = receivedMap != null && receivedMap.get(d.Id) != null ? receivedMap.get(d.Id) : 0;
            if (rec < d.ExpectedQuantity - 0.0001) count++;
        }
        return count;
    }

    /**
     * Oculta el escaneo de producto mientras el producto validado tiene pendiente de
     * paletizar; el botón de cambiar producto solo aparece si hay más de una referencia pendiente.
     */
    public static void syncProductScanControls(View layoutProductScan,
                                               TextView btnChangeProduct,
                                               boolean usePallets,
                                               boolean productValidated,
                                               double pendingQty,
                                               int pendingSkuCount) {
        // Product scanning is hidden only while a validated product still has quantity to
        // palletize. Change-product appears only in that state, and only when another reference is
        // also pending.
        boolean hideScan = usePallets && productValidated && pendingQty > 0.0001;
        setVisible(layoutProductScan, !hideScan);
        setVisible(btnChangeProduct, hideScan && pendingSkuCount > 1);
    }

    public static void styleChip(TextView tv, int bgColor, int strokeColor, int textColor) {
        if (tv == null) return;
        // Stroke width and corner radius are given in pixels, as GradientDrawable expects.
        GradientDrawable g = new GradientDrawable();
        g.setColor(bgColor);
        g.setStroke(2, strokeColor);
        g.setCornerRadius(24);
        tv.setBackground(g);
        tv.setTextColor(textColor);
    }

    // ==================== Render ====================

    private void render() {
        if (root == null) return;
        // A detail counts only once validated; an unvalidated detail shows nothing but a possible
        // message.
        boolean hasDetail = detail != null && validated;
        boolean hasPending = pending() > 0.0001;
        boolean showPallet = usePallets && hasDetail && hasPending;
        // Solo lote/vencimiento si la referencia controla lote.
        boolean showLot = hasDetail && detail.ControlLot && hasPending;
        // A visible message keeps the section on screen even when no fields apply, so errors stay
        // readable after the quantity is fully received.
        boolean msg = tvMessage != null && tvMessage.getVisibility() == View.VISIBLE;

        root.setVisibility(showPallet || showLot || msg ? View.VISIBLE : View.GONE);

        boolean pre = preprintedMode();
        String taggingMethod = taggingMethod();

        setVisible(layoutStats, showPallet);
        setVisible(layoutHeader, showPallet);
        setVisible(layoutQtyHeader, showPallet);
        setVisible(layoutQty, showPallet);
        setVisible(tvHelp, showPallet);
        // The checkbox appears only in HYBRID mode; in the fixed modes preprintedMode ignores it.
        setVisible(chkPre, showPallet && "HYBRID".equals(taggingMethod)); // casilla solo en HYBRID
        setVisible(layoutQr, showPallet && pre);
        setVisible(layoutLot, showLot);

        // Encabezado: número del siguiente palet, palets del producto, paletizado y pendiente.
        if (showPallet) {
            // The number is counted across the whole task, not per product: with 3 pallets in the
            // task the title reads #4.
            if (tvTitle != null) tvTitle.setText("📦 Palet #" + (totalPallets + 1));
            if (tvStats != null)
                tvStats.setText("📦 Palets: " + detailPallets
                        + "   •   Paletizado: " + fmt(received)
                        + "   •   Pendiente: " + fmt(pending()));
            if (btnFillAll != null) {
                btnFillAll.setVisibility(hasPending ? View.VISIBLE : View.GONE);
                btnFillAll.setText("Todo (" + fmt(pending()) + ")");
            }
        }

        // Numeración de pasos según los campos visibles.
        int step = 1;
        // Steps are numbered by which fields are visible. Pre-printed with lot gives 1 QR, 2 LOTE,
        // 3 CANTIDAD; on-demand without lot gives 1 CANTIDAD. The lot label is unnumbered when no
        // pallet section shows.
        if (tvLblQr != null && showPallet && pre) tvLblQr.setText(step++ + " · ESCANEAR QR DEL STICKER");
        if (tvLblLot != null && showLot) tvLblLot.setText((usePallets && showPallet ? (step++) + " · " : "") + "LOTE *");
        if (tvLblExp != null && showLot) tvLblExp.setText("VENCIMIENTO *");
        if (tvLblQty != null && showPallet) tvLblQty.setText(step++ + " · CANTIDAD DE ESTE PALET");

        updateApplyButton();
    }

    private void updateApplyButton() {
        if (btnApply == null) return;
        boolean pre = preprintedMode();
        btnApply.setText(busy ? "PROCESANDO..."
                : (pre ? "🏷️ VINCULAR PALET" : "🖨️ APLICAR E IMPRIMIR"));
        // In pre-printed mode the button stays disabled until a QR is present. A disabled button
        // is drawn at half opacity.
        boolean enabled = !busy && (!pre || (etQr != null && !etQr.getText().toString().trim().isEmpty()));
        btnApply.setEnabled(enabled);
        btnApply.setAlpha(enabled ? 1f : 0.5f);
    }

    private static void setVisible(View v, boolean visible) {
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static String fmt(double d) {
        // Whole values print without decimals, others with two decimals and a dot separator: 12.0
        // gives "12", 2.5 gives "2.50".
        return d == (long) d ? String.valueOf((long) d) : String.format(Locale.US, "%.2f", d);
    }

    // ==================== Mensajes ====================

    /** Muestra un error inline. */
    public void showError(String text) {
        showMessage("❌ " + text, MSG_ERROR);
    }

    private void showMessage(String text, int type) {
        if (tvMessage == null) return;
        int bg, fg, stroke;
        if (type == MSG_ERROR)      { bg = 0xFFFEE2E2; fg = 0xFF991B1B; stroke = 0xFFFCA5A5; }
        else if (type == MSG_WARN)  { bg = 0xFFFEF3C7; fg = 0xFF92400E; stroke = 0xFFFCD34D; }
        else                        { bg = 0xFFDCFCE7; fg = 0xFF166534; stroke = 0xFF86EFAC; }
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setStroke(2, stroke);
        g.setCornerRadius(24);
        tvMessage.setBackground(g);
        tvMessage.setTextColor(fg);
        tvMessage.setText(text);
        tvMessage.setVisibility(View.VISIBLE);
        // Forces the section visible even if render had hidden it. Later renders keep it visible
        // while the message view is showing.
        if (root != null) root.setVisibility(View.VISIBLE);
    }

    /**
     * Does not re-render, so the section stays visible until the next render() decides again.
     */
    public void clearMessage() {
        if (tvMessage != null) tvMessage.setVisibility(View.GONE);
    }

    // ==================== Lote / vencimiento ====================

    public boolean requiresLot() {
        return detail != null && detail.ControlLot;
    }

    public String getLotCode() {
        return etLot != null ? etLot.getText().toString().trim() : "";
    }

    /**
     * Returns "" unless the field holds a complete, real date.
     */
    public String getExpiryIso() {
        String ddMMyyyy = etExp != null ? etExp.getText().toString().trim() : "";
        return toIso(ddMMyyyy);
    }

    private static String toIso(String ddMMyyyy) {
        // Requires exactly 10 characters, i.e. a finished mask. Non-lenient parsing rejects dates
        // such as 31/02/2025, while 31/12/2025 returns "2025-12-31".
        if (ddMMyyyy == null || ddMMyyyy.length() != 10) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            in.setLenient(false);
            Date d = in.parse(ddMMyyyy);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /** Devuelve true si el lote y el vencimiento son válidos o no se requieren. */
    public boolean validateLot() {
        // Checks the lot first, then the expiry. Each failure shows its own error and focuses the
        // offending field, so callers only need the boolean.
        if (!requiresLot()) return true;
        if (getLotCode().isEmpty()) {
            showError("Este producto controla lote. Indique el Lote.");
            if (etLot != null) etLot.requestFocus();
            return false;
        }
        if (getExpiryIso().isEmpty()) {
            showError("Indique una fecha de vencimiento válida (dd/mm/aaaa).");
            if (etExp != null) etExp.requestFocus();
            return false;
        }
        return true;
    }

    // ==================== Datos y acciones de palet ====================

    /** Carga los palets de la tarea y actualiza los contadores. */
    public void refreshPallets() {
        if (!usePallets) return;
        // On success, both counters are replaced with the server's figures; on error they keep
        // their previous values.
        V5PalletApi.GetPallets(host.getTaskId(), new V5PalletApi.Callback<List<V5Pallet>>() {
            @Override
            public void onSuccess(List<V5Pallet> list, String message) {
                // Pallets are matched against whichever detail is current when the response
                // arrives, not when the request was sent.
                totalPallets = list.size();
                int mine = 0;
                if (detail != null)
                    for (V5Pallet p : list) if (p.TaskDetailId == detail.Id) mine++;
                detailPallets = mine;
                host.onPalletCountChanged(totalPallets);
                render();
            }

            @Override
            public void onError(String message) {
                // Se ignora: los contadores se mantienen como estaban.
            }
        });
    }

    /** Crea el palet con la cantidad, vinculando la etiqueta o imprimiendo,
     *  según el método configurado. */
    private void applyPallet() {
        // The busy check stops a double tap from creating two pallets while the first request is
        // in flight.
        if (!usePallets || busy) return;
        clearMessage();

        if (detail == null || !validated) {
            showError("Escanee primero el producto para verificarlo.");
            return;
        }
        double qty;
        try {
            // Empty or non-numeric text ends up in the catch and shows the quantity error. A comma
            // decimal such as "2,5" also fails to parse.
            qty = Double.parseDouble(etQty.getText().toString().trim());
        } catch (Exception e) {
            showError("Ingrese la cantidad del palet.");
            return;
        }
        if (qty <= 0) {
            showError("Ingrese una cantidad mayor a 0.");
            return;
        }
        // The small margin lets a quantity equal to the pending amount pass despite floating-point
        // rounding.
        if (qty > pending() + 0.0001) {
            showError("La cantidad (" + fmt(qty) + ") supera el pendiente (" + fmt(pending()) + ").");
            return;
        }

        // The mode is read once and captured, so the callback reports the mode used for the
        // request even if the checkbox changes meanwhile.
        boolean pre = preprintedMode();
        String qr = etQr != null ? etQr.getText().toString().trim() : "";
        if (pre && qr.isEmpty()) {
            showError("Escanee el QR del sticker del palet.");
            if (etQr != null) etQr.requestFocus();
            return;
        }

        // Runs after the quantity and QR checks, so quantity errors are shown before lot errors.
        if (!validateLot()) return;

        busy = true;
        updateApplyButton();
        // Captured so the callback can tell whether the operator switched to another detail while
        // the request was pending.
        final int sentDetailId = detail.Id;

        V5PalletApi.CreatePallet(
                host.getTaskId(), detail.Id, host.getCompanyCode(), host.getWarehouseCode(),
                detail.ProductReference, qty, detail.IdUnit, detail.ItemReduce, getLotCode(),
                getExpiryIso(), host.getReceptionLocationId(), pre ? qr : "", !pre,
                host.getUserId(), new V5PalletApi.Callback<V5PalletApi.CreateResult>() {
                    @Override
                    public void onSuccess(V5PalletApi.CreateResult r, String message) {
                        busy = false;
                        // The LPN is empty when the response carries no pallet, and the message is
                        // still shown.
                        String lpn = r.Pallet != null ? r.Pallet.LpnCode : "";
                        if (pre) {
                            showMessage("✅ " + lpn + " · " + fmt(qty) + " vinculado", MSG_OK);
                        } else if (r.PrintedSuccessfully) {
                            showMessage("✅ " + lpn + " · " + fmt(qty) + " impreso", MSG_OK);
                        } else {
                            showMessage("⚠️ " + lpn + " creado, pero NO se imprimió: " + r.PrintMessage
                                    + ". Reimprima desde 📦 Palets.", MSG_WARN);
                        }

                        // received and detailPallets change only if the same detail is still
                        // shown. lastQtyByDetailId and the Host are always told about the detail
                        // that was sent.
                        if (detail != null && detail.Id == sentDetailId) received = r.DetailProcessedQuantity;
                        if (etQr != null) etQr.setText("");
                        lastQtyByDetailId.put(sentDetailId, qty);
                        // The local increment updates the title at once; refreshPallets below then
                        // replaces it with the server's count.
                        totalPallets++;
                        if (detail != null && detail.Id == sentDetailId) detailPallets++;
                        // Must follow the received update so the suggestion uses the new pending
                        // amount. For example, expected 40 with a 15 pallet leaves 25 pending and
                        // suggests 15 again.
                        applySuggestedQty();
                        host.onPalletCreated(sentDetailId, r.DetailProcessedQuantity);
                        host.onPalletCountChanged(totalPallets);
                        render();
                        refreshPallets();
                        // Focus moves back to the first empty field only while more quantity
                        // remains.
                        if (validated && pending() > 0.0001) requestPreferredFocus();
                    }

                    @Override
                    public void onError(String message) {
                        // The typed quantity, QR and lot are left in place so the operator can
                        // retry after reading the error.
                        busy = false;
                        showError(message);
                        updateApplyButton();
                    }
                });
    }
}
