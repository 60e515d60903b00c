/*
 * Drives one put-away line end to end: the operator scans or types a destination location, scans
 * the expected product until the validated count equals the expected quantity (or types the count
 * when manual quantity is enabled), then confirms, after which the next pending line of the same
 * put-away opens in a fresh instance of this screen. Task data arrives as intent extras, and the
 * server work goes through static V5PutAwayApi calls whose results are read back from its static
 * fields inside the success callbacks. The flags locationReady and resolvedLocationId and the
 * count currentQuantity are shared by every handler, and updateValidationUI turns them into the
 * confirm button's state.
 */
package com.telnolor.adgwmsapp.activities.v5.putaway;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5PutAwayApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayDetail;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.repository.Repository;

/**
 * Pantalla para ejecutar una tarea puntual de Acomodo (Put-Away) en modo Avanzado (V5).
 * Reutilizable para los Escaneos de Ubicación y Producto.
 */
public class PutAwayActiveActivity extends BaseActivity {

    // --- Datos de la tarea ---
    private int     putAwayId;
    /**
     * If the intent carries no extras at all, these fields keep Java defaults (0, false, null)
     * rather than the fallbacks used in onCreate.
     */
    private int     detailId;
    private String  productReference;
    private String  productName;
    private double  quantity;
    private int     recommendedLocationId;
    private String  recommendedLocationName;
    private String  companyCode;
    private String  warehouseCode;
    private int     userId;
    private int     currentTask;
    private int     totalTasks;
    /**
     * One-based position of this line within the put-away; the progress bar counts the lines
     * before it as done.
     */
    private int     currentItem;
    private int     totalItems;

    // --- Views del header ---
    private TextView            tvToolbarTitle;
    private TextView            tvToolbarSubtitle;
    private TextView            tvProgressLabel;
    private LinearProgressIndicator progressBar;

    // --- Sección producto ---
    private TextView        tvProductSku;
    private TextView        tvProductName;

    // --- Sección ubicación ---
    private TextView        tvLocationCode;
    private TextView        tvLocationDescription;
    private TextView        tvRouteInstructions;
    private EditText        etLocationCode;
    private Button          btnSim;

    // --- Confirmar ---
    private Button          btnConfirm;
    private String          userAlias;

    // [AVANZADO]
    private LinearLayout sectionProductValidation;
    private EditText etProductRef;
    private TextView tvValidatedQuantity;
    private LinearLayout sectionQuantity;
    private ImageView btnApplyQuantity;
    private EditText etQuantity;
    
    /**
     * True only after a location lookup succeeds; a failed lookup of the recommended location sets
     * it back to false.
     */
    private boolean locationReady = false;
    /**
     * Location id sent on confirm; each successful lookup overwrites it with the server's id.
     */
    private int resolvedLocationId = 0;
    /**
     * Units validated so far, raised by one per matching product scan or replaced outright by a
     * manual entry.
     */
    private double currentQuantity = 0.0;
    private boolean allowManualQuantity;
    /**
     * Re-entry guard for the product field: setText in the watcher fires the watcher again
     * synchronously, and the flag stops that nested call from validating a second time.
     */
    private boolean scannerHandled = false;
    /**
     * Must run before populateData and setupListeners, which dereference every view assigned here.
     */
    private void bindViews() {
        tvToolbarTitle         = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle      = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel        = findViewById(R.id.tvProgressLabel);
        progressBar            = findViewById(R.id.progressBar);
        tvProductSku           = findViewById(R.id.tvProductSku);
        tvProductName          = findViewById(R.id.tvProductName);
        tvLocationCode         = findViewById(R.id.tvLocationCode);
        tvLocationDescription  = findViewById(R.id.tvLocationDescription);
        tvRouteInstructions    = findViewById(R.id.tvRouteInstructions);
        etLocationCode         = findViewById(R.id.etLocationCode);
        btnSim                 = findViewById(R.id.btnSim);
        btnConfirm             = findViewById(R.id.btnConfirm);
        
        // V5 Extensive 
        etProductRef           = findViewById(R.id.etProductRef);
        etQuantity             = findViewById(R.id.etQuantity);
        btnApplyQuantity       = findViewById(R.id.btnApplyQuantity);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        sectionQuantity        = findViewById(R.id.sectionQuantity);
        tvValidatedQuantity    = findViewById(R.id.tvValidatedQuantity);
    }

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_active);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            putAwayId              = extras.getInt("putAwayId", 0);
            detailId               = extras.getInt("detailId", 0);
            productReference       = extras.getString("productReference", "");
            productName            = extras.getString("productName", "");
            quantity               = extras.getDouble("quantity", 0);
            recommendedLocationId  = extras.getInt("recommendedLocationId", 0);
            recommendedLocationName= extras.getString("recommendedLocationName", "");
            companyCode            = extras.getString("companyCode", "");
            warehouseCode          = extras.getString("warehouseCode", "");
            userId                 = extras.getInt("userId", 0);
            currentTask            = extras.getInt("currentTask", 1);
            totalTasks             = extras.getInt("totalTasks", 1);
            currentItem            = extras.getInt("currentItem", 1);
            totalItems             = extras.getInt("totalItems", 1);
        }

        // The quantity section and the soft keyboard on the scan fields depend on this setting;
        // without it quantity can only be counted by scanning.
        Setting setting = Setting.read();
        allowManualQuantity = (setting != null && setting.SetQuantityOnClick);

        User user = User.readUser();
        // The confirm call sends this alias, falling back to the numeric user id as text when no
        // nickname is stored.
        userAlias = (user != null && user.Nickname != null) ? user.Nickname : String.valueOf(userId);

        bindViews();
        // populateData reads allowManualQuantity, so the setting must be read before it.
        populateData();
        setupListeners();

        // Cargar la ubicación recomendada por el servidor si llegó vía ID
        loadRecommendedLocation();

        etLocationCode.requestFocus();
    }

    // =========================================================================
    // DATOS INICIALES
    // =========================================================================

    private void populateData() {
        // Toolbar
        tvToolbarTitle.setText(getString(R.string.putaway_toolbar_task_label) + " " + currentTask + "/" + totalTasks);
        tvToolbarSubtitle.setText(getString(R.string.putaway_detail_title) + putAwayId);

        // Progress
        int progressPercent = totalItems > 0 ? (int) ((currentItem - 1) * 100.0 / totalItems) : 0;
        progressBar.setProgress(progressPercent);
        tvProgressLabel.setText((currentItem - 1) + " / " + totalItems + " ítems");

        // Producto
        tvProductSku.setText(productReference + " · " + (int) quantity + " " + getString(R.string.product_unit_hint_short));
        tvProductName.setText(productName);

        // Ubicación inicial
        String locDisplay = (recommendedLocationName != null && !recommendedLocationName.isEmpty())
                ? recommendedLocationName : getString(R.string.putaway_location_placeholder);
        tvLocationCode.setText(locDisplay);
        tvLocationDescription.setText(getString(R.string.putaway_location_subtitle));
        tvRouteInstructions.setText(getString(R.string.putaway_route_default));

        // V5 Extensive Setup
        sectionProductValidation.setVisibility(View.GONE);
        if (allowManualQuantity) {
            etLocationCode.setShowSoftInputOnFocus(true);
            etProductRef.setShowSoftInputOnFocus(true);
            sectionQuantity.setVisibility(View.VISIBLE);
        } else {
            etLocationCode.setShowSoftInputOnFocus(false);
            etProductRef.setShowSoftInputOnFocus(false);
            sectionQuantity.setVisibility(View.GONE);
        }
        
        // Starts with the confirm button disabled, since locationReady is false at this point.
        updateValidationUI();
    }

    /**
     * Carga la ubicación recomendada desde el servidor vía recommendedLocationId
     * para mostrar su código, descripción e instrucciones en la UI.
     */
    private void loadRecommendedLocation() {
        // Without a recommended id, the operator must scan a location before confirming.
        if (recommendedLocationId <= 0) return;

        Repository.showProgressDialog(getString(R.string.please_wait), getString(R.string.please_wait_message));

        // Pre-obtener el nombre de la ubicación recomendada para mostrarlo en la UI
        V5PutAwayApi.ScanLocation(companyCode, warehouseCode, String.valueOf(recommendedLocationId), () -> {
            Repository.hideProgressDialog();
            V5PutAwayLocation locSvc = V5PutAwayApi.scannedLocation;
            if (locSvc != null) {
                resolvedLocationId = locSvc.Id;
                locationReady = true;
                tvLocationCode.setText(locSvc.Code);
                tvLocationDescription.setText(locSvc.Description != null && !locSvc.Description.isEmpty()
                        ? locSvc.Description : getString(R.string.putaway_location_subtitle));
                tvRouteInstructions.setText(locSvc.Instructions != null && !locSvc.Instructions.isEmpty()
                        ? locSvc.Instructions
                        : getString(R.string.go_to_destination_location_hint) + " " + locSvc.Code);
                // Enables confirm without checking the quantity, so confirmAcomodo repeats that
                // check before submitting.
                btnConfirm.setEnabled(true);
                btnConfirm.setAlpha(1f);
            }
        }, () -> {
            Repository.hideProgressDialog();
            // Si falla, usar el ID que ya viene del detalle
            resolvedLocationId = recommendedLocationId;
            locationReady = false;
        });
    }

    // =========================================================================
    // LISTENERS
    // =========================================================================

    private void setupListeners() {

        findViewById(R.id.btnClose).setOnClickListener(v -> {
            finish();
        });

        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scanners that end their input with a newline trigger the lookup here; the
                // cleaned setText fires this watcher again, but the new text has no newline, so
                // the lookup runs once.
                if (s.toString().contains("\n")) {
                    etLocationCode.setText(s.toString().replace("\n", "").trim());
                    resolveLocation(etLocationCode.getText().toString().trim());
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Only a key event carrying Enter counts; IME actions with a null event fall through
            // and are not consumed.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                resolveLocation(etLocationCode.getText().toString().trim());
                return true;
            }
            return false;
        });

        btnSim.setOnClickListener(v -> {
            String code = etLocationCode.getText().toString().trim();
            if (!code.isEmpty()) resolveLocation(code);
            else Toast.makeText(this, "Escribe un código de ubicación.", Toast.LENGTH_SHORT).show();
        });

        btnConfirm.setOnClickListener(v -> confirmAcomodo());

        // Escucha cambios en etProductRef
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Strips the scanner's trailing newline and validates the result once; the flag is
                // reset synchronously, so it does not cover the asynchronous server call.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String formatted = s.toString().replace("\n", "").trim();
                    etProductRef.setText(formatted);
                    if (!formatted.isEmpty()) {
                        validateProduct(formatted);
                    }
                    scannerHandled = false;
                }
            }
        });

        // Escucha del ENTER de teclado físico
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_DOWN keeps the matching key-up from validating the same code a
            // second time.
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateProduct(etProductRef.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Cantidad manual (botón o acción DONE)
        if (btnApplyQuantity != null) {
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }
        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                // Only the Done action applies the typed quantity; other editor actions are left
                // to the default handling.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }
    }

    // =========================================================================
    // LÓGICA DE NEGOCIO
    // =========================================================================

    private void updateValidationUI() {
        // With quantity 5 and three matching scans this reads "Validados: 3 / 5" in the pending
        // color and leaves confirm disabled at half opacity.
        tvValidatedQuantity.setText("Validados: " + (int) currentQuantity + " / " + (int) quantity);
        // Exact double comparison; counts only move in whole steps or by typed values, so the
        // check passes once the count reaches the expected quantity.
        boolean qtyOk = currentQuantity == quantity;
        tvValidatedQuantity.setTextColor(getResources().getColor(qtyOk ? R.color.putaway_success : R.color.putaway_pending, getTheme()));
        
        // Confirm needs both a resolved location and the exact expected count.
        boolean canConfirm = locationReady && qtyOk;

        btnConfirm.setEnabled(canConfirm);
        btnConfirm.setAlpha(canConfirm ? 1f : 0.5f);
    }

    private void resolveLocation(String locationCode) {
        // Empty input makes no server call and leaves the current location state as it is.
        if (locationCode.isEmpty()) return;
        hideKeyboard();

        Repository.showProgressDialog(getString(R.string.please_wait), getString(R.string.please_wait_message));

        V5PutAwayApi.ScanLocation(companyCode, warehouseCode, locationCode, () -> {
            Repository.hideProgressDialog();
            // A null result leaves the previous location, flags and views unchanged apart from
            // closing the dialog.
            V5PutAwayLocation locSvc = V5PutAwayApi.scannedLocation;
            if (locSvc != null) {
                resolvedLocationId = locSvc.Id;
                locationReady = true;

                tvLocationCode.setText(locSvc.Code);
                tvLocationDescription.setText(locSvc.Description != null && !locSvc.Description.isEmpty()
                        ? locSvc.Description : getString(R.string.putaway_location_subtitle));
                tvRouteInstructions.setText(locSvc.Instructions != null && !locSvc.Instructions.isEmpty()
                        ? locSvc.Instructions
                        : getString(R.string.go_to_destination_location_hint) + " " + locSvc.Code);

                Toast.makeText(this, getString(R.string.putaway_scan_btn) + ": " + locSvc.Code, Toast.LENGTH_SHORT).show();
                // Reveals product scanning and moves focus to it, so the next scanner read goes to
                // the product field.
                sectionProductValidation.setVisibility(View.VISIBLE);
                updateValidationUI();
                etProductRef.requestFocus();
            }
        }, () -> {
            // A failed lookup only closes the dialog; any location resolved earlier stays in
            // force.
            Repository.hideProgressDialog();
        });
    }

    private void validateProduct(String scannedCode) {
        if(scannedCode.isEmpty()) return;
        hideKeyboard();
        Repository.showProgressDialog(getString(R.string.please_wait), "Validando producto...");
        
        V5PutAwayApi.ScanProduct(companyCode, warehouseCode, scannedCode, () -> {
            Repository.hideProgressDialog();
            // Clears the field on every outcome so the next scanner read starts from empty text.
            etProductRef.setText("");
            
            if (V5PutAwayApi.scannedProduct == null) {
                 etProductRef.requestFocus();
                 return;
            }
            
            String refLeida = V5PutAwayApi.scannedProduct.Reference;
            // Case-insensitive match against the line's reference; only a match changes the count.
            if (productReference.equalsIgnoreCase(refLeida)) {
                // Each scan adds exactly one unit: with quantity 5 and five already counted, a
                // sixth scan only shows the warning and leaves the count at 5.
                if ((currentQuantity + 1) > quantity) {
                    Toast.makeText(this, "La cantidad excederá lo esperado (" + (int)quantity + ").", Toast.LENGTH_SHORT).show();
                } else {
                    currentQuantity++;
                    updateValidationUI();
                    if(allowManualQuantity) {
                        // Mirrors the scanned count into the quantity box so a later manual edit
                        // starts from it.
                        etQuantity.setText(String.valueOf((int)currentQuantity));
                    }
                }
            } else {
                // A wrong product shows a long toast and leaves the count untouched.
                Toast.makeText(this, "¡Producto Incorrecto! Leíste: " + refLeida, Toast.LENGTH_LONG).show();
            }
            etProductRef.requestFocus();
        }, () -> {
            Repository.hideProgressDialog();
            etProductRef.setText("");
            etProductRef.requestFocus();
        });
    }

    private void applyManualQuantity() {
        // The typed value replaces the count instead of adding to it; "4" with an expected
        // quantity of 5 sets the count to 4, still short of confirmable.
        String qStr = etQuantity.getText().toString().trim();
        if(qStr.isEmpty()) return;
        hideKeyboard();
        try {
            double newQ = Double.parseDouble(qStr);
            // Zero or negative values flag the field; values above the expected quantity only show
            // a toast, and neither changes the count.
            if (newQ <= 0) { etQuantity.setError("Mayor a 0"); return; }
            if (newQ > quantity) { Toast.makeText(this, "Excede la cantidad esperada (" + (int)quantity + ")", Toast.LENGTH_SHORT).show(); return; }
            currentQuantity = newQ;
            updateValidationUI();
            etProductRef.requestFocus();
        } catch(NumberFormatException e) { etQuantity.setError("Inválido"); }
    }

    private void confirmAcomodo() {
        // Repeats the button's checks, because loading the recommended location can enable the
        // button without checking the count.
        if (!locationReady || resolvedLocationId <= 0 || currentQuantity != quantity) {
            Toast.makeText(this, "La ubicación y la cantidad exacta son requeridas.", Toast.LENGTH_LONG).show();
            return;
        }

        Repository.showProgressDialog(getString(R.string.please_wait), getString(R.string.please_wait_message));

        // Sends the expected quantity, which the check above makes equal to the validated count.
        V5PutAwayApi.ConfirmItem(detailId, putAwayId, productReference, quantity, resolvedLocationId,
                companyCode, warehouseCode, userAlias, () -> {
            Repository.hideProgressDialog();
            Toast.makeText(this, getString(R.string.finish) + "!", Toast.LENGTH_SHORT).show();
            loadNextPendingProduct();
        }, () -> Repository.hideProgressDialog());
    }

    private void loadNextPendingProduct() {
        Repository.showProgressDialog("Verificando", "Buscando siguiente tarea...");
        // Refreshes the put-away's lines from the server to find what remains after this
        // confirmation.
        V5PutAwayApi.GetDetails(putAwayId, () -> {
            Repository.hideProgressDialog();
            V5PutAwayDetail next = null;
            int done = 0;
            int total = 0;
            
            if (V5PutAwayApi.taskDetails != null) {
                total = V5PutAwayApi.taskDetails.size();
                for (V5PutAwayDetail d : V5PutAwayApi.taskDetails) {
                    // Lines in any status other than these two still count toward total but
                    // neither as done nor as next.
                    if ("COMPLETADO".equalsIgnoreCase(d.Status)) {
                        done++;
                    } else if ("PENDIENTE".equalsIgnoreCase(d.Status)) {
                        // Keeps the first pending line in list order.
                        if (next == null) next = d;
                    }
                }
            }
            
            if (next != null) {
                Intent intent = new Intent(this, PutAwayActiveActivity.class);
                intent.putExtra("putAwayId", putAwayId);
                intent.putExtra("detailId", next.Id);
                intent.putExtra("productReference", next.ProductReference);
                intent.putExtra("productName", next.ProductName);
                intent.putExtra("quantity", next.Quantity);
                intent.putExtra("recommendedLocationId", next.RecommendedDestinationLocationId);
                intent.putExtra("recommendedLocationName", next.RecommendedDestinationLocationName);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("userId", userId);
                intent.putExtra("currentTask", currentTask);
                intent.putExtra("totalTasks", totalTasks);
                // With 8 lines of which 3 are complete, the next screen gets currentItem 4 and
                // totalItems 8, so its bar shows 3 / 8, or 37 percent.
                intent.putExtra("currentItem", done + 1);
                intent.putExtra("totalItems", total);
                // Opens a new instance for the next line and finishes this one, so completed lines
                // do not stay on the back stack; currentTask and totalTasks pass through
                // unchanged.
                startActivity(intent);
                finish();
            } else {
               // No pending line left means the put-away is finished, so the screen closes after
               // the message.
               Toast.makeText(this, "¡Todos los ítems de este acomodo fueron completados!", Toast.LENGTH_LONG).show();
               finish();
            }
        }, () -> {
             Repository.hideProgressDialog();
             // A failed refresh also closes the screen, even though the item was already
             // confirmed.
             finish();
        });
    }
}
