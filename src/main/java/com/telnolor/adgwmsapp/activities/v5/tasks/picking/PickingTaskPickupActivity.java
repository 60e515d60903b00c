/*
 * Drives the first picking phase for one task detail: the operator scans the origin location, then
 * the product barcode, then adds quantity by repeated scans or a typed amount until the expected
 * base quantity is reached. Quantities are tracked twice, in the item's own unit and in base
 * units, linked by itemReduce. Each accepted increment is sent to the server as a PICKUP
 * execution. A location must be confirmed before product scans are accepted, and the first
 * matching product scan only validates the product without counting it. When the detail is
 * complete, the task details are fetched again and the activity relaunches itself for the next
 * incomplete detail or opens PickingTaskPlacementActivity.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.picking;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;

import java.util.List;

public class PickingTaskPickupActivity extends BaseActivity {

    /**
     * The task and detail ids identify the record that sendPickupExecution reports against; userId
     * is the alias sent when no stored user is found.
     */
    private int taskId, detailId, userId;
    /**
     * companyCode and warehouseCode are passed to API calls; the remaining codes and taskType are
     * only forwarded to the next activity's extras.
     */
    private String taskType, companyCode, warehouseCode, originWarehouseCode, destinationWarehouseCode, costCenterCode;
    private String productReference, productName;
    /**
     * Both values are in the item's own unit (itemUnit), not base units; currentPickedQuantity is
     * what the exit prompt, the progress bar and the server deltas read.
     */
    private double expectedQuantity, currentPickedQuantity = 0;
    private String idUnit = "", itemUnit = "UND";
    /**
     * itemReduce is the number of base units per item unit: with itemReduce 12, an expected
     * quantity of 2 is 24 base units. The base quantities come from the extras and are derived in
     * onCreate when missing.
     */
    private double itemReduce = 1.0, expectedBaseQuantity = 0, processedBaseQuantity = 0;
    /**
     * Running total in base units; every completion check compares it with expectedBaseQuantity
     * using a small tolerance.
     */
    private double currentPickedBaseQuantity = 0;
    /**
     * resolvedOriginLocationId is set by a successful location scan and takes precedence over
     * originLocationId when an execution is sent; rampLocationId and waveId are only shown or
     * forwarded.
     */
    private int originLocationId = 0, resolvedOriginLocationId = 0, rampLocationId = 0, waveId = 0;
    private String originLocationName, originLocationDescription;
    /**
     * One-based position of this detail among totalItems details, used for the global progress bar
     * and the subtitle.
     */
    private int currentItem, totalItems;
    /**
     * Base units per unit of the most recently matched barcode, and that unit's label;
     * applyManualQuantity multiplies typed quantities by this factor.
     */
    private double lastScannedFactor = 1.0;
    private String lastScannedUnitLabel = "UND";

    private TextView tvToolbarTitle, tvToolbarSubtitle, tvProgressLabel, tvProductSku, tvProductName, tvOriginLocationName, tvOriginLocationDescription;
    private TextView tvPreviewProductInfo, tvPreviewQtyRequired, tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress, progressBar;
    private EditText etOriginLocationCode, etProductRef, etQuantity;
    private LinearLayout sectionProductValidation, sectionQuantity;
    private Button btnConfirm, btnValidateLocation, btnScanProduct, btnApplyQuantity;

    /**
     * locationReady gates product scans, productValidated is set by the first matching scan, and
     * scannerHandled blocks a listener from reacting again while a validation it started is still
     * running.
     */
    private boolean locationReady = false, productValidated = false, scannerHandled = false;
    /**
     * Set once, so checkNextPickupStep fetches and navigates at most once even if both the confirm
     * button and a completing save call it.
     */
    private boolean nextStepStarted = false;

    /**
     * Dispara un foco y selección forzada de texto en el campo de producto
     * para asegurar que el cursor no se pierda.
     */
    private void forceFocusProduct() {
        // Focus is requested twice, right after the current message and again 100 ms later; each
        // time the cursor moves to the end of the text, so new input goes after what is already
        // there.
        if (etProductRef != null) {
            etProductRef.post(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            });
            etProductRef.postDelayed(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            }, 100);
        }
    }

    /**
     * Rounds to four decimals, prints whole numbers without a decimal point and otherwise drops
     * trailing zeros: 3.00001 becomes "3" and 1.23456 becomes "1.2346". The BigDecimal is built
     * from the string form, so no binary fraction digits are printed.
     */
    private String formatQty(double value) {
        double scaled = Math.round(value * 10000.0) / 10000.0;
        if (Math.abs(scaled - Math.round(scaled)) < 0.0001) {
            return String.valueOf(Math.round(scaled));
        }
        return new java.math.BigDecimal(String.valueOf(scaled)).stripTrailingZeros().toPlainString();
    }

    /**
     * Splits a base quantity into whole packages of reduce units plus loose units: with reduce 12
     * and label CAJA, 25 gives "2 CAJA + 1 UND", 24 gives "2 CAJA", and 5 gives "5 UND".
     */
    private String formatHumanQty(double baseQty, String unit, double reduce) {
        String u = unit != null && !unit.isEmpty() ? unit : "UND";
        if (reduce <= 1.0) {
            return formatQty(baseQty) + " " + u;
        }
        // The 0.0001 nudge keeps a value such as 23.99999 from flooring to one package fewer.
        long fullBoxes = (long) Math.floor((baseQty + 0.0001) / reduce);
        double remUnits = Math.max(0.0, baseQty - (fullBoxes * reduce));
        // Below one full package, the whole amount is reported as loose units rather than as zero
        // packages.
        if (fullBoxes <= 0) {
            return formatQty(baseQty) + " UND";
        }
        if (remUnits < 0.0001) {
            return fullBoxes + " " + u;
        } else {
            return fullBoxes + " " + u + " + " + formatQty(remUnits) + " UND";
        }
    }

    /**
     * Shows the required amount in packages and loose units when the item unit holds more than one
     * base unit. A base quantity of zero is rebuilt from qty times reduce, so qty 2 with reduce 12
     * and label CAJA prints "2 CAJA".
     */
    private String formatRequiredDisplay(double qty, String unit, double reduce, double baseQty) {
        String u = unit != null && !unit.isEmpty() ? unit : "UND";
        if (reduce > 1.0) {
            double base = baseQty > 0 ? baseQty : (qty * reduce);
            return formatHumanQty(base, u, reduce);
        }
        return formatQty(qty) + " " + u;
    }

    /**
     * Builds the "current / total" label. For packaged items the parameters are only fallbacks,
     * because the base-unit fields are read directly when positive. If the total is smaller than
     * one package, both sides are shown in loose units: reduce 12 with 3 of 6 base units picked
     * gives "3 / 6 UND".
     */
    private String formatProgressDisplay(double current, double total, String unit, double reduce) {
        String u = unit != null && !unit.isEmpty() ? unit : "UND";
        if (reduce > 1.0) {
            double curBase = currentPickedBaseQuantity > 0 ? currentPickedBaseQuantity : (current * reduce);
            double totBase = expectedBaseQuantity > 0 ? expectedBaseQuantity : (total * reduce);
            if (totBase < (reduce - 0.0001)) {
                return formatQty(curBase) + " / " + formatQty(totBase) + " UND";
            }
            return formatHumanQty(curBase, u, reduce) + " / " + formatHumanQty(totBase, u, reduce);
        }
        return formatQty(current) + " / " + formatQty(total) + " " + u;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_task_pickup);

        // Every value comes from the launching intent, including the one built by
        // checkNextPickupStep; without extras, all fields keep their declared defaults.
        Bundle extras = getIntent().getExtras();
        double alreadyPicked = 0;
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            detailId = extras.getInt("detailId", 0);
            taskType = extras.getString("taskType", "PICKING");
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            // The origin warehouse defaults to the warehouse code read just above, so
            // warehouseCode must be assigned first.
            originWarehouseCode = extras.getString("originWarehouseCode", warehouseCode);
            destinationWarehouseCode = extras.getString("destinationWarehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
            productReference = extras.getString("productReference", "");
            productName = extras.getString("productName", "");
            expectedQuantity = extras.getDouble("expectedQuantity", 0);
            alreadyPicked = extras.getDouble("alreadyPicked", 0);
            // The unit id arrives as an int and is kept as text, so a missing value becomes "0".
            idUnit = String.valueOf(extras.getInt("idUnit", 0));
            itemUnit = extras.getString("itemUnit", "UND");
            itemReduce = extras.getDouble("itemReduce", 1.0);
            expectedBaseQuantity = extras.getDouble("expectedBaseQuantity", 0);
            processedBaseQuantity = extras.getDouble("processedBaseQuantity", 0);
            rampLocationId = extras.getInt("rampLocationId", 0);
            waveId = extras.getInt("waveId", 0);
            originLocationId = extras.getInt("originLocationId", 0);
            originLocationName = extras.getString("originLocationName", "");
            originLocationDescription = extras.getString("originLocationDescription", "");
            currentItem = extras.getInt("currentItem", 1);
            totalItems = extras.getInt("totalItems", 1);
        }

        // When the extras give no package factor, the local Unit table is asked for this product's
        // factor in its own unit. A factor above 1 replaces itemReduce; lookup or parse errors
        // leave it unchanged.
        if (itemReduce <= 1.0 && idUnit != null && !idUnit.trim().isEmpty()) {
            try {
                int targetUnit = Integer.parseInt(idUnit.trim());
                double localFactor = resolveUnitFactor(productReference, targetUnit, targetUnit);
                if (localFactor > 1.0) {
                    itemReduce = localFactor;
                }
            } catch (Exception ignored) {
            }
        }
        // A zero or negative factor would break the divisions by itemReduce below, so it is reset
        // to 1.
        if (itemReduce <= 0.0) {
            itemReduce = 1.0;
        }
        // Manual quantities start in the item's own unit until a barcode of another unit is
        // matched.
        lastScannedFactor = itemReduce;
        lastScannedUnitLabel = (itemUnit != null && !itemUnit.isEmpty()) ? itemUnit : "UND";

        // Missing base quantities are derived and rounded to four decimals: expectedQuantity 2
        // with itemReduce 12 gives 24. A positive processedBaseQuantity wins over alreadyPicked,
        // so 18 processed base units become 1.5 picked items.
        if (expectedBaseQuantity <= 0) expectedBaseQuantity = Math.round(expectedQuantity * itemReduce * 10000.0) / 10000.0;
        if (processedBaseQuantity > 0) {
            currentPickedBaseQuantity = Math.round(processedBaseQuantity * 10000.0) / 10000.0;
            currentPickedQuantity = currentPickedBaseQuantity / itemReduce;
        } else {
            currentPickedQuantity = alreadyPicked;
            currentPickedBaseQuantity = Math.round((itemReduce * alreadyPicked) * 10000.0) / 10000.0;
        }

        // Sincronizar todas las configuraciones del servidor
        if (companyCode != null && warehouseCode != null && !companyCode.isEmpty() && !warehouseCode.isEmpty()) {
            // Passed no callbacks, so nothing on this screen reacts to the result; the request is
            // only made when both codes are non-empty.
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        // Views must be bound before populateData and setupListeners, which dereference them.
        bindViews();
        populateData();
        setupListeners();

        // Si la ubicación ya está validada se enfoca el producto; si no, la lectura de ubicación.
        if (locationReady) {
            forceFocusProduct();
        } else if (etOriginLocationCode != null) {
            etOriginLocationCode.post(() -> etOriginLocationCode.requestFocus());
        }
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);
        tvOriginLocationName = findViewById(R.id.tvRecommendedLocation);
        tvOriginLocationDescription = findViewById(R.id.tvLocationDescription);
        tvPreviewProductInfo = findViewById(R.id.tvPreviewProductInfo);
        tvPreviewQtyRequired = findViewById(R.id.tvPreviewQtyRequired);
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        etOriginLocationCode = findViewById(R.id.etLocationCode);
        etProductRef = findViewById(R.id.etProductRef);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        progressBar = findViewById(R.id.progressBar);
        btnConfirm = findViewById(R.id.btnConfirm);

        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnScanProduct = findViewById(R.id.btnScanProduct);

        sectionQuantity = findViewById(R.id.sectionQuantity);
        etQuantity = findViewById(R.id.etQuantity);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        // The returned setting is not kept here; processMatchedScan and applyMatchedPickupScan
        // read the settings again on every scan.
        Setting.read();

        // The manual quantity section stays hidden until a product is validated with
        // SetQuantityOnClick enabled.
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

        // The close button and the back button share confirmExitIfNeeded.
        findViewById(R.id.btnClose).setOnClickListener(v -> confirmExitIfNeeded());
    }

    @Override
    public void onBackPressed() {
        confirmExitIfNeeded();
    }

    private void confirmExitIfNeeded() {
        // Asks for confirmation only when a picked quantity exists, including one carried over
        // from the extras; otherwise it closes at once. Leaving does not undo executions already
        // sent.
        if (currentPickedQuantity > 0) {
            Sound.notification();
            new AlertDialog.Builder(this)
                    .setTitle("¿Desea salir de la recolección?")
                    .setMessage("Tiene unidades recolectadas en proceso. ¿Está seguro de salir?")
                    .setPositiveButton("Salir", (dialog, which) -> finish())
                    .setNegativeButton("Continuar", null)
                    .show();
        } else {
            finish();
        }
    }

    private void populateData() {
        // Fills the header and the global progress from currentItem and totalItems, then the
        // product, requirement and location texts.
        if (waveId > 0) {
            tvToolbarTitle.setText("🌊 Ola #" + waveId + " - Recolección");
        } else {
            tvToolbarTitle.setText("🌊 Ola: Recolección");
        }
        if (tvToolbarSubtitle != null) {
            tvToolbarSubtitle.setText("Tarea #" + taskId + ": Ítem " + currentItem + " de " + totalItems);
        }

        // Items before the current one count as complete: for item 3 of 5 the title shows 2 of 5
        // and 40%. updateProgress at the end recomputes this, adding the current item's fraction.
        int currentIndex = currentItem - 1;
        int completedCount = Math.max(0, currentIndex);
        int globalPercent = totalItems > 0 ? (int) ((double) completedCount / totalItems * 100.0) : 0;

        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso Fase 1: " + completedCount + " de " + totalItems + " Ítems (" + globalPercent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(globalPercent);
        }

        tvProductSku.setText(productReference);
        tvProductName.setText(productName);

        if (tvPreviewProductInfo != null) {
            tvPreviewProductInfo.setText(productName);
        }
        if (tvPreviewQtyRequired != null) {
            tvPreviewQtyRequired.setText("A recoger: " + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity));
        }

        // Falls back to the placeholder "ORIGEN" when no expected location name was passed.
        String displayLocation = originLocationName != null && !originLocationName.isEmpty() ? originLocationName : "ORIGEN";
        tvOriginLocationName.setText(displayLocation);

        // The confirmed text relies on the last scanned location held statically by V5TaskApi,
        // which is only used when locationReady is set.
        if (locationReady && V5TaskApi.scannedLocation != null) {
            tvOriginLocationDescription.setText("✓ Ubicación Confirmada (" + V5TaskApi.scannedLocation.Code + ")");
            tvOriginLocationDescription.setTextColor(Color.parseColor("#16A34A"));
        } else {
            if (originLocationDescription != null && !originLocationDescription.trim().isEmpty()) {
                tvOriginLocationDescription.setText(originLocationDescription.trim());
                tvOriginLocationDescription.setTextColor(Color.parseColor("#64748B"));
            } else {
                tvOriginLocationDescription.setText("ℹ Diríjase a la posición y escanee el código para validar");
                tvOriginLocationDescription.setTextColor(Color.parseColor("#64748B"));
            }
        }

        updateProgress();
    }

    private void setupListeners() {
        // Catches scanners that put a newline into the text: the newline is stripped, the cleaned
        // code is written back and then validated. scannerHandled is raised before setText because
        // that write fires this watcher again.
        etOriginLocationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etOriginLocationCode.setText(clean);
                    if (!clean.isEmpty()) {
                        validateOriginLocation();
                    }
                    scannerHandled = false;
                }
            }
        });
        // The hardware Enter key triggers the same validation. The flag is raised only for the
        // duration of the call, so it blocks nested triggers while validation runs, not separate
        // later events.
        etOriginLocationCode.setOnKeyListener((v, keyCode, event) -> {
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateOriginLocation();
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etOriginLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_UNSPECIFIED is accepted too, so keyboards that send no specific action
            // still submit the code.
            if (!scannerHandled && (actionId == EditorInfo.IME_ACTION_DONE ||
                                            actionId == EditorInfo.IME_ACTION_NEXT ||
                                            actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                validateOriginLocation();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Applies the same newline handling as the location field, feeding validateProduct
        // instead.
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        validateProduct();
                    }
                    scannerHandled = false;
                }
            }
        });

        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateProduct();
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            if (!scannerHandled && (actionId == EditorInfo.IME_ACTION_DONE ||
                                            actionId == EditorInfo.IME_ACTION_NEXT ||
                                            actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                validateProduct();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // The buttons run the same validation as scans. The manual quantity can be applied with
        // its button or with Done, Go or Enter on the quantity field.
        if (btnValidateLocation != null) btnValidateLocation.setOnClickListener(v -> validateOriginLocation());
        if (btnScanProduct != null) btnScanProduct.setOnClickListener(v -> validateProduct());
        if (btnApplyQuantity != null) btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        if (btnConfirm != null) {
            // Checks in order: a confirmed location, then a validated product or some quantity
            // already picked, then the full base quantity within 0.0001. A quantity carried over
            // from the extras lets the product check pass without a new scan.
            btnConfirm.setOnClickListener(v -> {
                if (!locationReady) {
                    ShowDialog.Alert("Ubicación Requerida", "Por favor escanee primero la Ubicación Origen.", true, () -> {
                        etOriginLocationCode.requestFocus();
                    });
                    return;
                }
                if (!productValidated && currentPickedQuantity <= 0) {
                    ShowDialog.Alert("Producto Requerido", "Debe escanear el código de barras del producto para validar la recolección.", true, () -> {
                        forceFocusProduct();
                    });
                    return;
                }

                if (currentPickedBaseQuantity < expectedBaseQuantity - 0.0001) {
                    ShowDialog.Alert("Recolección Incompleta", "Aún falta por recolectar (" + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce) + "). Escanee el producto.", true, () -> {
                        forceFocusProduct();
                    });
                    return;
                }

                // Moves on without sending anything, because each increment was already sent when
                // it was applied.
                checkNextPickupStep();
            });
        }
    }

    private void validateOriginLocation() {
        // A lock reported by TaskLockDialogHelper clears the input and stops before any server
        // call.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> etOriginLocationCode.requestFocus())) {
            etOriginLocationCode.setText("");
            return;
        }
        String code = etOriginLocationCode.getText().toString().trim();
        // An empty code does nothing, not even an error dialog.
        if (code.isEmpty()) return;

        Repository.showProgressDialog("Validando...", "Verificando ubicación origen.");
        // The first callback handles a completed request, whether or not a location was found; the
        // second handles a network failure. Both hide the progress dialog first.
        V5TaskApi.ScanLocation(companyCode, warehouseCode, code, () -> {
            Repository.hideProgressDialog();
            if (V5TaskApi.scannedLocation != null) {
                // En la Fase 1 (Recolección Origen) no se permite recolectar
                // desde ubicaciones de tipo RECEPTORA o PREDESPACHO
                if (V5TaskApi.scannedLocation.IsPredespacho || V5TaskApi.scannedLocation.IsReceptora) {
                    etOriginLocationCode.setText("");
                    ShowDialog.Alert("Ubicación No Permitida", "No está permitido recolectar stock (Fase 1) desde una ubicación de predespacho o recepción.", true, () -> {
                        etOriginLocationCode.requestFocus();
                    });
                    return;
                }

                String expectedLocName = originLocationName != null ? originLocationName.trim() : "";
                String scannedLocCode = V5TaskApi.scannedLocation.Code != null ? V5TaskApi.scannedLocation.Code.trim() : "";

                // A location is rejected only if an expected name exists, the scanned code differs
                // from it ignoring case, an expected id above 0 exists, and the scanned id also
                // differs. So a matching id accepts a differing code, and with no expected id any
                // allowed location is accepted.
                if (!expectedLocName.isEmpty() && !scannedLocCode.equalsIgnoreCase(expectedLocName)) {
                    if (originLocationId > 0 && V5TaskApi.scannedLocation.Id != originLocationId) {
                        etOriginLocationCode.setText("");
                        ShowDialog.Alert("Ubicación Incorrecta", "La ubicación leída (" + scannedLocCode + ") no coincide con la ubicación requerida (" + expectedLocName + ").", true, () -> {
                            etOriginLocationCode.requestFocus();
                        });
                        return;
                    }
                }

                // The scanned id is stored for sendPickupExecution. Product validation is reset,
                // so every new location scan needs a fresh product scan before quantities count.
                resolvedOriginLocationId = V5TaskApi.scannedLocation.Id;
                locationReady = true;
                productValidated = false;
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

                if (tvOriginLocationDescription != null) {
                    tvOriginLocationDescription.setText("✓ Ubicación Confirmada (" + V5TaskApi.scannedLocation.Code + ")");
                    tvOriginLocationDescription.setTextColor(Color.parseColor("#16A34A"));
                }
                Sound.notification();
                sectionProductValidation.setVisibility(View.VISIBLE);
                forceFocusProduct();
                Toast.makeText(this, "Ubicación Origen confirmada: " + V5TaskApi.scannedLocation.Code, Toast.LENGTH_SHORT).show();
            } else {
                etOriginLocationCode.setText("");
                ShowDialog.Alert("Ubicación No Encontrada", "La ubicación '" + code + "' no existe o es inválida.", true, () -> {
                    etOriginLocationCode.requestFocus();
                });
            }
        }, () -> {
            Repository.hideProgressDialog();
            etOriginLocationCode.setText("");
            ShowDialog.Alert("Error de Red", "Error de red al validar la ubicación.", true, () -> {
                etOriginLocationCode.requestFocus();
            });
        });
    }

    /**
     * Returns base units per unit for a product and unit id. It first uses a positive Factor from
     * the local Unit row, matched by trimmed, upper-cased reference; failing that, itemReduce when
     * the unit is the detail's own unit; otherwise 1. Query errors fall through to these
     * fallbacks.
     */
    private double resolveUnitFactor(String prodRef, int unitId, int targetIdUnit) {
        if (unitId > 0 && prodRef != null && !prodRef.trim().isEmpty()) {
            try {
                Unit u = new Select()
                        .from(Unit.class)
                        .where("UPPER(TRIM(reference)) = ? AND unit_id = ?", prodRef.trim().toUpperCase(), unitId)
                        .executeSingle();
                if (u != null && u.Factor > 0) {
                    return u.Factor;
                }
            } catch (Exception ignored) {
            }
        }
        // itemReduce is used only for the detail's own unit; any other unit without a local row
        // counts as a single base unit.
        if (targetIdUnit > 0 && unitId == targetIdUnit && itemReduce > 0) {
            return itemReduce;
        }
        return 1.0;
    }

    /**
     * Outcome of matching a scanned code: baseUnitsToAdd is in base units and commercialUnitsToAdd
     * in the item's unit, so a 12-unit box scanned for an item with itemReduce 12 gives 12 and 1.
     */
    private static class ScanMatchResult {
        boolean isMatch = false;
        boolean isPackageUnit = false;
        double baseUnitsToAdd = 0.0;
        double commercialUnitsToAdd = 0.0;
        String unitLabel = "UND";
    }

    /**
     * Tries offline matches in order and returns the first hit: the product reference itself as
     * one base unit, then ProductBarcode rows, then the barcode on the Product record. A result
     * with isMatch false makes validateProduct ask the server.
     */
    private ScanMatchResult resolveBarcodeScan(String scannedCode) {
        ScanMatchResult res = new ScanMatchResult();
        if (scannedCode == null || scannedCode.trim().isEmpty() || productReference == null) return res;
        String cleanScan = scannedCode.trim();

        // An unparseable unit id leaves 0, which disables the own-unit fallbacks.
        int targetIdUnit = 0;
        try {
            targetIdUnit = Integer.parseInt(idUnit);
        } catch (Exception ignored) {
        }

        if (cleanScan.equalsIgnoreCase(productReference.trim())) {
            res.isMatch = true;
            res.isPackageUnit = false;
            res.baseUnitsToAdd = 1.0;
            res.commercialUnitsToAdd = itemReduce > 0 ? (1.0 / itemReduce) : 1.0;
            res.unitLabel = "UND";
            return res;
        }

        // Rows are first looked up by exact barcode. If none match, all rows for this product are
        // loaded, and the loop below compares barcodes ignoring case and surrounding spaces, which
        // the exact query does not.
        try {
            List<ProductBarcode> pbList = new Select()
                    .from(ProductBarcode.class)
                    .where("barcode = ?", cleanScan)
                    .execute();
            if (pbList == null || pbList.isEmpty()) {
                pbList = new Select()
                        .from(ProductBarcode.class)
                        .where("reference = ?", productReference.trim())
                        .execute();
            }
            if (pbList != null && !pbList.isEmpty()) {
                for (ProductBarcode pb : pbList) {
                    if (pb.Barcode != null && pb.Barcode.trim().equalsIgnoreCase(cleanScan)) {
                        // A barcode belonging to another product is skipped; a row with no
                        // reference is accepted.
                        if (pb.Reference != null && !pb.Reference.trim().equalsIgnoreCase(productReference.trim())) {
                            continue;
                        }
                        res.isMatch = true;
                        // The factor comes from the barcode's unit. The label prefers the row's
                        // unit name, then the item unit when it is the detail's own unit, and
                        // otherwise CAJA or UND by factor.
                        double factor = resolveUnitFactor(productReference, pb.UnitId, targetIdUnit);
                        res.isPackageUnit = factor > 1.0;
                        res.baseUnitsToAdd = factor;
                        res.commercialUnitsToAdd = itemReduce > 0 ? (factor / itemReduce) : factor;
                        if (pb.UnitName != null && !pb.UnitName.trim().isEmpty()) {
                            res.unitLabel = pb.UnitName.trim();
                        } else if (targetIdUnit > 0 && pb.UnitId == targetIdUnit && itemUnit != null && !itemUnit.isEmpty()) {
                            res.unitLabel = itemUnit;
                        } else {
                            res.unitLabel = factor > 1.0 ? "CAJA" : "UND";
                        }

                        return res;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when no barcode row matched or the query failed. A product barcode counts as one
        // base unit, but only if it belongs to this reference.
        try {
            Product p = new Select().from(Product.class).where("barcode = ?", cleanScan).executeSingle();
            if (p != null && p.Reference != null && p.Reference.trim().equalsIgnoreCase(productReference.trim())) {
                res.isMatch = true;
                res.isPackageUnit = false;
                res.baseUnitsToAdd = 1.0;
                res.commercialUnitsToAdd = itemReduce > 0 ? (1.0 / itemReduce) : 1.0;
                res.unitLabel = "UND";
                return res;
            }
        } catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Requires no task lock and a confirmed location, then matches offline and asks the server
     * only when that fails.
     */
    private void validateProduct() {
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, this::forceFocusProduct)) {
            etProductRef.setText("");
            return;
        }
        if (!locationReady) {
            Toast.makeText(this, "Por favor escanee primero la Ubicación Origen.", Toast.LENGTH_LONG).show();
            etOriginLocationCode.requestFocus();
            return;
        }
        String ref = etProductRef.getText().toString().trim();
        if (ref.isEmpty()) {
            forceFocusProduct();
            return;
        }

        ScanMatchResult match = resolveBarcodeScan(ref);
        if (match.isMatch) {
            processMatchedScan(match);
        } else {
            Repository.showProgressDialog("Validando...", "Consultando código en el sistema...");
            // The server's validated detail must name this same product. Its package size
            // ScannedEmpaque is used when positive; otherwise the local factor for the scanned
            // unit id is used, with the same label rules as the offline match.
            V5TaskApi.ValidateProduct(taskId, ref, () -> {
                Repository.hideProgressDialog();
                V5TaskDetail validated = V5TaskApi.validatedDetail;
                if (validated != null && validated.ProductReference != null && validated.ProductReference.trim().equalsIgnoreCase(productReference.trim())) {
                    ScanMatchResult onlineMatch = new ScanMatchResult();
                    onlineMatch.isMatch = true;

                    int targetIdUnit = 0;
                    try {
                        targetIdUnit = Integer.parseInt(idUnit);
                    } catch (Exception ignored) {
                    }

                    double scannedFactor = validated.ScannedEmpaque > 0 ? validated.ScannedEmpaque : resolveUnitFactor(productReference, validated.ScannedUnitId, targetIdUnit);
                    onlineMatch.isPackageUnit = scannedFactor > 1.0;
                    onlineMatch.baseUnitsToAdd = scannedFactor;
                    onlineMatch.commercialUnitsToAdd = itemReduce > 0 ? (scannedFactor / itemReduce) : scannedFactor;
                    if (validated.ScannedUnitName != null && !validated.ScannedUnitName.trim().isEmpty()) {
                        onlineMatch.unitLabel = validated.ScannedUnitName.trim();
                    } else if (targetIdUnit > 0 && validated.ScannedUnitId == targetIdUnit && itemUnit != null && !itemUnit.isEmpty()) {
                        onlineMatch.unitLabel = itemUnit;
                    } else {
                        onlineMatch.unitLabel = scannedFactor > 1.0 ? "CAJA" : "UND";
                    }
                    processMatchedScan(onlineMatch);
                } else {
                    etProductRef.setText("");
                    ShowDialog.Alert("Producto Incorrecto", "El código leído (" + ref + ") no coincide con " + productReference + ".", true, () -> {
                        forceFocusProduct();
                    });
                }
            }, () -> {
                // A network failure is reported as a wrong product, with the same message as a
                // mismatch.
                Repository.hideProgressDialog();
                etProductRef.setText("");
                ShowDialog.Alert("Producto Incorrecto", "El código leído (" + ref + ") no coincide con " + productReference + ".", true, () -> {
                    forceFocusProduct();
                });
            });
        }
    }

    /**
     * The scanned unit is remembered first, so later typed quantities use it. The first match
     * after a location scan only marks the product verified and adds nothing; counting starts with
     * the next scan.
     */
    private void processMatchedScan(ScanMatchResult match) {
        lastScannedFactor = match.baseUnitsToAdd > 0.0 ? match.baseUnitsToAdd : 1.0;
        lastScannedUnitLabel = match.unitLabel != null && !match.unitLabel.isEmpty() ? match.unitLabel : "UND";
        if (!productValidated) {
            productValidated = true;
            Sound.notification();
            etProductRef.setText("");
            if (tvProductSku != null) {
                tvProductSku.setText(productReference + " ✓ Verificado");
                tvProductSku.setTextColor(Color.parseColor("#16A34A"));
            }

            Setting setting = Setting.read();
            // With SetQuantityOnClick, the quantity section opens prefilled with the pending
            // amount in the scanned unit. If less than one scanned unit remains, it falls back to
            // base units: expected 30, picked 24 and factor 12 leave 6, which is prefilled as 6 in
            // UND.
            if (setting != null && setting.SetQuantityOnClick) {
                if (sectionQuantity != null) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                    double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPickedBaseQuantity);
                    if (pendingBase < lastScannedFactor - 0.0001) {
                        lastScannedFactor = 1.0;
                        lastScannedUnitLabel = "UND";
                    }
                    double pendingScanned = pendingBase / lastScannedFactor;
                    String pendingStr = formatQty(pendingScanned);
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                    etQuantity.setHint("Cantidad (" + lastScannedUnitLabel + ")");
                }
                Toast.makeText(this, "✓ Producto verificado (" + productReference + " - " + lastScannedUnitLabel + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Escanee las unidades a recolectar.", Toast.LENGTH_SHORT).show();
            }
            forceFocusProduct();
            return;
        }

        // A scan that would exceed the expected base quantity is never added in full.
        if (currentPickedBaseQuantity + match.baseUnitsToAdd > expectedBaseQuantity + 0.0001) {
            double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPickedBaseQuantity);
            // A package larger than what is left can still be accepted after confirmation, adding
            // only the remainder: with 6 units pending, a 12-unit box and itemReduce 12, the
            // dialog offers 6 units, shown as 0.5 of the box.
            if (match.isPackageUnit && pendingBase > 0.0001 && pendingBase < match.baseUnitsToAdd - 0.0001) {
                double pendingComm = itemReduce > 0 ? (pendingBase / itemReduce) : pendingBase;
                String unitLower = match.unitLabel != null ? match.unitLabel.trim().toLowerCase() : "caja";
                String pendingBaseStr = formatQty(pendingBase);
                String dlgTitle = "Recogida " + formatQty(pendingComm) + " " + unitLower + " = " + pendingBaseStr + " Unidades.";
                String pkgMsg = "El código de barra leído corresponde a la " + unitLower + ", ¿me confirmas que estás tomando las " + pendingBaseStr + " unidades que corresponden?";

                etProductRef.setText("");
                Sound.notification();
                new AlertDialog.Builder(this)
                        .setTitle(dlgTitle)
                        .setMessage(pkgMsg)
                        .setCancelable(false)
                        .setPositiveButton("Sí, aplicar", (dialog, which) -> applyMatchedPickupScan(match, pendingBase))
                        .setNegativeButton("Cancelar", (dialog, which) -> forceFocusProduct())
                        .show();
                return;
            }
            // Otherwise, including any scan when nothing is pending, the scan is refused and the
            // remaining balance is shown.
            String pendingStr = itemReduce > 1.0 ? (formatQty(pendingBase) + " UND") : (formatQty(pendingBase) + " " + itemUnit);
            String msg = "La cantidad escaneada (" + (match.isPackageUnit ? ("1 " + match.unitLabel + " [" + formatQty(match.baseUnitsToAdd) + " UND]") : "1 UND") + ") excede el saldo restante (" + pendingStr + ").";
            etProductRef.setText("");
            ShowDialog.Alert("Cantidad Excedida", msg, true, () -> {
                forceFocusProduct();
            });
            return;
        }

        applyMatchedPickupScan(match, match.baseUnitsToAdd);
    }

    /**
     * Adds baseToAdd to the running base total and snaps both totals to the expected values once
     * they are within 0.0001, so float drift cannot leave 23.9999 of 24 open.
     */
    private void applyMatchedPickupScan(ScanMatchResult match, double baseToAdd) {
        double prevPickedQuantity = currentPickedQuantity;
        currentPickedBaseQuantity += baseToAdd;

        if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
            currentPickedBaseQuantity = expectedBaseQuantity;
            currentPickedQuantity = expectedQuantity;
        } else {
            // Below the target, the item quantity is recomputed from base units: 18 base units
            // with itemReduce 12 give 1.5.
            currentPickedQuantity = currentPickedBaseQuantity / itemReduce;
        }

        Sound.notification();
        updateProgress();
        etProductRef.setText("");
        forceFocusProduct();

        Setting setting = Setting.read();
        // While something is still pending and SetQuantityOnClick is on, the field is refilled
        // with the remainder in the last scanned unit, dropping to base units when less than one
        // such unit remains.
        if (setting != null && setting.SetQuantityOnClick && currentPickedBaseQuantity < expectedBaseQuantity - 0.0001) {
            if (sectionQuantity != null) {
                sectionQuantity.setVisibility(View.VISIBLE);
                double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPickedBaseQuantity);
                if (pendingBase < lastScannedFactor - 0.0001) {
                    lastScannedFactor = 1.0;
                    lastScannedUnitLabel = "UND";
                }
                double pendingScanned = pendingBase / lastScannedFactor;
                String pendingStr = formatQty(pendingScanned);
                etQuantity.setText(pendingStr);
                etQuantity.selectAll();
                etQuantity.setHint("Restante: " + pendingStr + " " + lastScannedUnitLabel);
            }
        } else {
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
        }

        String feedbackMsg;
        // A whole package gives "+1 <unit> (n UND)"; a single unit, or a partial package accepted
        // through the dialog, reports base units and the new progress.
        if (baseToAdd > 1.0 && (Math.abs(baseToAdd - match.baseUnitsToAdd) < 0.0001)) {
            feedbackMsg = "✓ +1 " + match.unitLabel + " (" + formatQty(baseToAdd) + " UND)";
        } else {
            feedbackMsg = "✓ +" + formatQty(baseToAdd) + " UND (" + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce) + ")";
        }
        Toast.makeText(this, feedbackMsg, Toast.LENGTH_SHORT).show();

        // The server receives the delta in the item's unit. On completion it receives
        // expectedQuantity minus the previous picked quantity, at least 0.0001, so the sent deltas
        // add up to exactly the expected quantity: expected 2 with 1.5 already picked sends 0.5.
        double commToAdd = itemReduce > 0 ? (baseToAdd / itemReduce) : baseToAdd;
        double qtyToSend = commToAdd;
        if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
            qtyToSend = Math.max(0.0001, expectedQuantity - prevPickedQuantity);
        }
        sendPickupExecution(qtyToSend);
    }

    /**
     * Typed quantities are in the last scanned unit: 2 with factor 12 adds 24 base units. The
     * location and product must be validated first.
     */
    private void applyManualQuantity() {
        if (!locationReady) {
            ShowDialog.Alert("Ubicación Requerida", "Por favor escanee y valide primero la Ubicación Origen.", true, () -> {
                etOriginLocationCode.requestFocus();
            });
            return;
        }
        if (!productValidated) {
            ShowDialog.Alert("Producto Requerido", "Debe escanear el código de barras del producto físico al menos una vez para validarlo.", true, () -> {
                forceFocusProduct();
            });
            return;
        }

        String qStr = etQuantity != null ? etQuantity.getText().toString().trim() : "";
        if (qStr.isEmpty()) {
            Toast.makeText(this, "Digite la cantidad a recolectar.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            double qty = Double.parseDouble(qStr);
            if (qty <= 0.0) {
                Toast.makeText(this, "La cantidad debe ser mayor a cero.", Toast.LENGTH_SHORT).show();
                return;
            }

            double factorToUse = lastScannedFactor > 0.0 ? lastScannedFactor : itemReduce;
            String unitToUse = lastScannedUnitLabel != null && !lastScannedUnitLabel.isEmpty() ? lastScannedUnitLabel : itemUnit;
            double baseQtyToAdd = qty * factorToUse;

            // The overflow tolerance scales with the factor, with a floor of 0.001: factor 12
            // gives 0.0012 and factor 100 gives 0.01.
            double manualTolerance = Math.max(0.001, factorToUse * 0.0001);
            if (currentPickedBaseQuantity + baseQtyToAdd > expectedBaseQuantity + manualTolerance) {
                Sound.notification();
                double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPickedBaseQuantity);
                double pendingInUnit = pendingBase / factorToUse;
                ShowDialog.Alert("Cantidad Excedida",
                        "La cantidad ingresada (" + formatQty(qty) + " " + unitToUse + ") excede el pendiente (" + formatQty(pendingInUnit) + " " + unitToUse + " / " + formatQty(pendingBase) + " UND).", true);
                return;
            }

            double prevPickedQuantity = currentPickedQuantity;
            currentPickedBaseQuantity += baseQtyToAdd;
            double commQtyToSend;
            // Completion uses the same tolerance, snapping totals to the expected values and
            // sending the remaining item-unit difference, as applyMatchedPickupScan does.
            if (currentPickedBaseQuantity >= expectedBaseQuantity - manualTolerance) {
                currentPickedBaseQuantity = expectedBaseQuantity;
                currentPickedQuantity = expectedQuantity;
                commQtyToSend = Math.max(0.0001, expectedQuantity - prevPickedQuantity);
            } else {
                currentPickedQuantity = currentPickedBaseQuantity / itemReduce;
                commQtyToSend = itemReduce > 0 ? (baseQtyToAdd / itemReduce) : baseQtyToAdd;
            }

            Sound.notification();
            updateProgress();
            etQuantity.setText("");
            // After a snap the totals are equal, so the section hides; otherwise it is refilled
            // with the pending amount in the typed unit.
            if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            } else {
                double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPickedBaseQuantity);
                double pendingScanned = pendingBase / factorToUse;
                String pendingStr = formatQty(pendingScanned);
                etQuantity.setText(pendingStr);
                etQuantity.selectAll();
                etQuantity.setHint("Restante: " + pendingStr + " " + unitToUse);
            }

            Toast.makeText(this, "✓ Agregado +" + formatQty(qty) + " " + unitToUse + " manual (" + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce) + ")", Toast.LENGTH_SHORT).show();
            // The save is sent after the local totals and the screen are updated;
            // sendPickupExecution rolls them back if the save fails.
            sendPickupExecution(commQtyToSend);
            forceFocusProduct();

        } catch (NumberFormatException e) {
            Toast.makeText(this, "Cantidad no válida.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The detail bar uses item-unit quantities, so 1.5 of 2 is 75%. The global bar counts earlier
     * items as done plus this item's fraction, capped at 100: item 3 of 5 half picked gives (2 +
     * 0.5) / 5 = 50%, while the title still shows 2 completed items.
     */
    private void updateProgress() {
        tvProgressLabel.setText(formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce));
        int percent = expectedQuantity > 0 ? (int) ((currentPickedQuantity / expectedQuantity) * 100) : 0;
        progressBar.setProgress(percent);

        if (tvPreviewQtyRequired != null) {
            tvPreviewQtyRequired.setText("A recoger: " + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity));
        }

        double completedItemsBefore = Math.max(0, currentItem - 1);
        double currentItemFraction = expectedQuantity > 0 ? (currentPickedQuantity / expectedQuantity) : 0.0;
        if (currentItemFraction > 1.0) currentItemFraction = 1.0;
        double totalCompletedItemsEquivalent = completedItemsBefore + currentItemFraction;
        int globalPercent = totalItems > 0 ? (int) (totalCompletedItemsEquivalent / totalItems * 100.0) : 0;
        if (globalPercent > 100) globalPercent = 100;

        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso Fase 1: " + (int) completedItemsBefore + " de " + totalItems + " Ítems (" + globalPercent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setMax(100);
            pbTaskGlobalProgress.setProgress(globalPercent);
        }
    }

    /**
     * Sends one PICKUP execution of quantity in the item unit, from the scanned location when one
     * was resolved and otherwise from the expected origin. The user alias is the stored nickname
     * or the numeric user id.
     */
    private void sendPickupExecution(double quantity) {
        User user = User.readUser();
        String userAlias = user != null ? user.Nickname : String.valueOf(userId);

        V5TaskApi.ProcessDetail(detailId, taskId, productReference, quantity,
                resolvedOriginLocationId > 0 ? resolvedOriginLocationId : originLocationId, 0, "", "", "PICKUP",
                companyCode, warehouseCode, userAlias, userId, () -> {
                    // A successful save that completes the base quantity moves on automatically,
                    // without the confirm button.
                    Toast.makeText(this, "Recolectado (" + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce) + ")", Toast.LENGTH_SHORT).show();
                    if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
                        checkNextPickupStep();
                    }
                }, () -> {
                    // On failure, the local totals are rolled back by the same amount, converted
                    // to base units with itemReduce and floored at 0, and the bars are redrawn.
                    currentPickedQuantity = Math.max(0.0, currentPickedQuantity - quantity);
                    currentPickedBaseQuantity = Math.max(0.0, Math.round((currentPickedBaseQuantity - quantity * itemReduce) * 10000.0) / 10000.0);
                    updateProgress();
                    Sound.notification();
                    Toast.makeText(this, "Error al guardar recolección.", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Reloads all details of the task to choose the next screen; a network failure just closes
     * this activity.
     */
    private void checkNextPickupStep() {
        if (nextStepStarted) return;
        nextStepStarted = true;
        Repository.showProgressDialog("Procesando...", "Verificando siguiente paso de recolección.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            V5TaskDetail nextPickup = null;
            double nextPicked = 0;

            int completed = 0;
            if (details != null) {
                // A detail's picked amount is the sum of its PICKUP executions; for this detail,
                // the local total is used if it is higher.
                for (V5TaskDetail d : details) {
                    double picked = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                picked += ex.ProcessedQuantity;
                            }
                        }
                    }
                    if (d.Id == detailId) {
                        picked = Math.max(picked, currentPickedQuantity);
                    }
                    // Details are compared in item units against ExpectedQuantity. The first
                    // incomplete one in list order becomes the next pickup, and every complete one
                    // is counted wherever it sits in the list.
                    if (picked >= d.ExpectedQuantity) {
                        completed++;
                    } else if (nextPickup == null) {
                        nextPickup = d;
                        nextPicked = picked;
                    }
                }
            }

            // The same activity is relaunched with the next detail's data, its already-picked
            // amount and currentItem set to completed + 1. This one then finishes, so back does
            // not return to it.
            if (nextPickup != null) {
                Intent intent = new Intent(this, PickingTaskPickupActivity.class);
                intent.putExtra("taskId", taskId);
                intent.putExtra("detailId", nextPickup.Id);
                intent.putExtra("taskType", taskType);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("originWarehouseCode", originWarehouseCode);
                intent.putExtra("destinationWarehouseCode", destinationWarehouseCode);
                intent.putExtra("costCenterCode", costCenterCode);
                intent.putExtra("userId", userId);
                intent.putExtra("productReference", nextPickup.ProductReference);
                intent.putExtra("productName", nextPickup.ProductName);
                intent.putExtra("alreadyPicked", nextPicked);
                intent.putExtra("expectedQuantity", nextPickup.ExpectedQuantity);
                intent.putExtra("idUnit", nextPickup.IdUnit);
                intent.putExtra("itemUnit", nextPickup.ItemUnit != null ? nextPickup.ItemUnit : "UND");
                intent.putExtra("itemReduce", nextPickup.ItemReduce > 0 ? nextPickup.ItemReduce : 1.0);
                intent.putExtra("expectedBaseQuantity", nextPickup.ExpectedBaseQuantity);
                intent.putExtra("processedBaseQuantity", nextPickup.ProcessedBaseQuantity);

                intent.putExtra("rampLocationId", rampLocationId);
                intent.putExtra("waveId", waveId);
                intent.putExtra("originLocationId", nextPickup.OriginLocationExpectedId);
                intent.putExtra("originLocationName", nextPickup.OriginLocationExpectedName);
                intent.putExtra("originLocationDescription", nextPickup.OriginLocationExpectedDescription);
                intent.putExtra("currentItem", completed + 1);
                intent.putExtra("totalItems", details != null ? details.size() : 1);
                startActivity(intent);
                finish();
            } else {
                // With no incomplete detail left, the task moves to PickingTaskPlacementActivity
                // with only the task-level extras.
                Sound.notification();
                Toast.makeText(this, "¡Recolección completada! Dirigiéndose a Rampa Staging...", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, PickingTaskPlacementActivity.class);
                intent.putExtra("taskId", taskId);
                intent.putExtra("taskType", taskType);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("originWarehouseCode", originWarehouseCode);
                intent.putExtra("destinationWarehouseCode", destinationWarehouseCode);
                intent.putExtra("costCenterCode", costCenterCode);
                intent.putExtra("userId", userId);
                intent.putExtra("rampLocationId", rampLocationId);
                intent.putExtra("waveId", waveId);
                startActivity(intent);
                finish();
            }
        }, () -> {
            Repository.hideProgressDialog();
            finish();
        });
    }
}
