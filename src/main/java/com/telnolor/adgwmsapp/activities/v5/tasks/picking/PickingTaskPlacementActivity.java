/*
 * Runs the ramp phase of a picking task, in which picked goods are placed on a staging
 * (predespacho) location, product by product. onCreate reads the intent extras, binds views and
 * loads the task details through V5TaskApi.GetDetails. The placed quantities already recorded on
 * the server are rebuilt into placedQuantitiesMap. The operator must validate a ramp location
 * first. After that, each product scan or manual quantity is resolved to a task detail, written to
 * the local map and sent to the server with ProcessDetail; if the server rejects it, the sent
 * amount is taken back off. State is shared through V5TaskApi's static fields (taskDetails,
 * scannedLocation, validatedDetail, taskSettings). Once no detail has anything left to place,
 * checkTaskCompletionState closes the screen.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.picking;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickingTaskPlacementActivity extends BaseActivity {

    /**
     * Task whose details are loaded; it is also sent with every validation, placement and
     * auto-confirm request.
     */
    private int taskId;
    private String taskType = "PICKING";
    private String companyCode;
    private String warehouseCode;
    private String originWarehouseCode = "";
    private String destinationWarehouseCode = "";
    private String costCenterCode = "";
    /**
     * Sent as the acting user with each placement and auto-confirm; its string form is used as the
     * alias when no local user is stored.
     */
    private int userId;
    /**
     * When above zero, the scanned ramp must have exactly this Id; zero accepts any location
     * flagged as predespacho.
     */
    private int rampLocationId = 0; // Rampa del picking
    /**
     * Only changes the toolbar title; zero shows the generic phase title.
     */
    private int waveId = 0;         // Ola de picking

    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private TextView tvProgressLabel;
    private TextView tvProductSku;
    private TextView tvProductName;
    private TextView tvRecommendedLocation;
    private TextView tvLocationDescription;
    private TextView tvPlacementInstruction;
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;

    private EditText etLocationCode;
    private EditText etProductRef;
    private Button btnValidateLocation;
    private Button btnScanProduct;
    private LinearProgressIndicator progressBar;
    private Button btnConfirm;
    private LinearLayout sectionQuantity;
    private EditText etQuantity;
    private Button btnApplyQuantity;
    private LinearLayout sectionProductValidation;

    /**
     * Set only after a scanned ramp passes every check; it becomes the destination location of
     * every placement sent.
     */
    private int resolvedStagingLocationId = 0; // Resolved staging/predespacho location ID
    /**
     * Gates product scanning, manual quantities and what the confirm button does; it is never
     * reset once set.
     */
    private boolean stagingLocationValidated = false;
    /**
     * True once the current detail has been verified by a first scan. Only while it is true do
     * further scans of the same detail add quantity; it is cleared when the detail completes or
     * the display is cleared.
     */
    private boolean currentDetailScannedPhysically = false;
    /**
     * Re-entry guard. setText inside a text watcher fires the watcher again, and a scanner can
     * deliver both a trailing newline and an Enter key, so handlers do nothing while another one
     * is running synchronously.
     */
    private boolean scannerHandled = false;
    private V5TaskDetail currentScannedDetail = null;
    /**
     * Maps detail Id to the quantity placed, in the detail's commercial unit (the unit of
     * ExpectedQuantity, where base units = commercial × ItemReduce). It is rebuilt from the server
     * on load and updated locally before each server call.
     */
    private Map<Integer, Double> placedQuantitiesMap = new HashMap<>();
    /**
     * Makes the finish sequence run at most once, even if several success callbacks and the
     * confirm button all reach completion.
     */
    private boolean isFinishingAuto = false;
    /**
     * Base units per unit of the last code scanned. The manual quantity field is read and
     * pre-filled in this unit.
     */
    private double lastScannedFactor = 1.0;
    private String lastScannedUnitLabel = "UND";

    /**
     * Focus is requested twice, on the next frame and again after 100 ms, so the product field
     * regains focus even after a dialog, toast or setText has moved it. The cursor goes to the end
     * so scanner input appends.
     */
    private void forceFocusProduct() {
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
     * Rounds to four decimals, prints whole values with no decimal part and strips trailing zeros
     * otherwise. For example, 2.99999 becomes "3", and 1.2500 becomes "1.25". The BigDecimal is
     * built from the string form so binary floating-point digits do not show.
     */
    private String formatQty(double value) {
        double rounded = Math.round(value * 10000d) / 10000d;
        if (Math.abs(rounded - Math.round(rounded)) < 0.0001) {
            return String.valueOf(Math.round(rounded));
        }
        return new java.math.BigDecimal(String.valueOf(rounded)).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns how many base units one unit of unitId holds for this detail's product. It first
     * checks the local Unit table by trimmed, upper-cased reference and unit id. If there is no
     * row, the factor is not positive or the query throws, it uses ItemReduce when unitId is the
     * detail's own unit. Otherwise it returns 1. Example: unit 5 with ItemReduce 12 and no Unit
     * row gives 12.
     */
    private double resolveUnitFactor(V5TaskDetail d, int unitId) {
        if (d != null && unitId > 0 && d.ProductReference != null && !d.ProductReference.trim().isEmpty()) {
            try {
                Unit u = new Select()
                        .from(Unit.class)
                        .where("UPPER(TRIM(reference)) = ? AND unit_id = ?", d.ProductReference.trim().toUpperCase(), unitId)
                        .executeSingle();
                if (u != null && u.Factor > 0) return u.Factor;
            } catch (Exception ignored) {}
        }

        if (d != null && d.IdUnit > 0 && unitId == d.IdUnit && d.ItemReduce > 0) return d.ItemReduce;
        return 1.0;
    }

    /**
     * Splits a base quantity into full packs of size reduce plus loose units. For example, base 30
     * with reduce 12 and unit "CJ" gives floor(30.0001/12)=2 packs and 6 left, so "2 CJ + 6 UND";
     * base 24 gives "2 CJ"; base 5 has no full pack and gives "5 UND". The 0.0001 nudge keeps
     * values like 23.99999 from losing a pack.
     */
    private String formatHumanQty(double baseQty, String unit, double reduce) {
        String u = (unit != null && !unit.isEmpty()) ? unit : "UND";
        if (reduce <= 1) return formatQty(baseQty) + " " + u;
        long fullBoxes = (long) Math.floor((baseQty + 0.0001) / reduce);
        double remUnits = Math.max(0, baseQty - (fullBoxes * reduce));
        if (fullBoxes <= 0) return formatQty(baseQty) + " UND";
        if (remUnits < 0.0001) return fullBoxes + " " + u;
        return fullBoxes + " " + u + " + " + formatQty(remUnits) + " UND";
    }

    /**
     * Uses ExpectedBaseQuantity when positive, otherwise ExpectedQuantity × ItemReduce, and shows
     * it in packs plus units when ItemReduce is above 1.
     */
    private String formatRequired(V5TaskDetail d) {
        if (d == null) return "0 UND";
        String unit = (d.ItemUnit != null && !d.ItemUnit.isEmpty()) ? d.ItemUnit : "UND";
        if (d.ItemReduce > 1) {
            double base = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * d.ItemReduce);
            return formatHumanQty(base, unit, d.ItemReduce);
        }
        return formatQty(d.ExpectedQuantity) + " " + unit;
    }

    /**
     * current is in commercial units and is converted to base units. When the whole expected
     * amount is smaller than one pack, both sides are shown in plain units: ItemReduce 12,
     * expected base 6, current 0.25 gives "3 / 6 UND".
     */
    private String formatProgress(double current, V5TaskDetail d) {
        if (d == null) return "0 / 0";
        String unit = (d.ItemUnit != null && !d.ItemUnit.isEmpty()) ? d.ItemUnit : "UND";
        if (d.ItemReduce > 1) {
            double curBase = current * d.ItemReduce;
            double totBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * d.ItemReduce);
            if (totBase < d.ItemReduce - 0.0001) {
                return formatQty(curBase) + " / " + formatQty(totBase) + " UND";
            }
            return formatHumanQty(curBase, unit, d.ItemReduce) + " / " + formatHumanQty(totBase, unit, d.ItemReduce);
        }
        return formatQty(current) + " / " + formatQty(d.ExpectedQuantity) + " " + unit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before listeners are attached, and loading comes last because its
        // callback writes to those views. originWarehouseCode falls back to warehouseCode when the
        // extra is absent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_task_placement);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            taskType = extras.getString("taskType", "PICKING");
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            originWarehouseCode = extras.getString("originWarehouseCode", warehouseCode);
            destinationWarehouseCode = extras.getString("destinationWarehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
            rampLocationId = extras.getInt("rampLocationId", 0);
            waveId = extras.getInt("waveId", 0);
        }

        bindViews();
        setupListeners();
        loadPlacementState();
    }

    /**
     * Only looks up views. The quantity section starts hidden and is shown only after a verified
     * product scan when the SetQuantityOnClick setting is on.
     */
    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);
        tvRecommendedLocation = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);

        // Barra de progreso global de tarea
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);
        tvPlacementInstruction = findViewById(R.id.tvPlacementInstruction);
        etLocationCode = findViewById(R.id.etLocationCode);
        etProductRef = findViewById(R.id.etProductRef);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);

        progressBar = findViewById(R.id.progressBar);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnScanProduct = findViewById(R.id.btnScanProduct);

        sectionQuantity = findViewById(R.id.sectionQuantity);
        etQuantity = findViewById(R.id.etQuantity);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        Setting.read();
        if (sectionQuantity != null) {
            sectionQuantity.setVisibility(View.GONE);
        }

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    /**
     * Each input field accepts three paths that all call the same handler: a text watcher for a
     * newline appended by a keyboard-wedge scanner, a key listener for Enter, and editor actions
     * from the soft keyboard.
     */
    private void setupListeners() {
        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The newline is removed and the text re-set; that setText re-enters this watcher,
                // which the flag set here turns into a no-op.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etLocationCode.setText(clean);
                    if (!clean.isEmpty()) {
                        validateStagingLocation();
                    }
                    scannerHandled = false;
                }
            }
        });
        etLocationCode.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN counts, so the key-up of the same Enter does not validate a second
            // time.
            if (!scannerHandled && event.getAction() == android.view.KeyEvent.ACTION_DOWN && (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                scannerHandled = true;
                validateStagingLocation();
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Besides Done and Next, an unspecified action id and a raw Enter-down event also
            // trigger validation.
            if (!scannerHandled && (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
                    || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
                    || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && event.getAction() == android.view.KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                validateStagingLocation();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same newline handling as the location field, routed to product resolution.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        onProductBarcodeScanned();
                    }
                    scannerHandled = false;
                }
            }
        });
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            if (!scannerHandled && event.getAction() == android.view.KeyEvent.ACTION_DOWN && (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                scannerHandled = true;
                onProductBarcodeScanned();
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            if (!scannerHandled && (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
                    || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
                    || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && event.getAction() == android.view.KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                onProductBarcodeScanned();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        if (btnValidateLocation != null) {
            btnValidateLocation.setOnClickListener(v -> validateStagingLocation());
        }

        if (btnScanProduct != null) {
            btnScanProduct.setOnClickListener(v -> onProductBarcodeScanned());
        }

        if (btnApplyQuantity != null) {
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }

        if (etQuantity != null) {
            // The quantity field applies on Done, Go or Enter-down. It has no scannerHandled guard
            // because no scanner path writes to it.
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                        || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // Before a ramp is validated, the button validates whatever code is typed.
                // Afterwards it runs the completion check, which either finishes the task or
                // reports how many products are pending.
                if (!stagingLocationValidated) {
                    validateStagingLocation();
                } else {
                    checkTaskCompletionState();
                }
            });
        }
    }

    /**
     * A detail is pending while its placed quantity is strictly below ExpectedQuantity, with a
     * missing entry counting as 0. Because there is no tolerance here, the placement paths snap a
     * nearly complete detail to exactly ExpectedQuantity. Returns an empty list when no details
     * are loaded.
     */
    private List<V5TaskDetail> getPendingDetails() {
        List<V5TaskDetail> pending = new ArrayList<>();
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details != null) {
            for (V5TaskDetail d : details) {
                double placed = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
                if (placed < d.ExpectedQuantity) {
                    pending.add(d);
                }
            }
        }
        return pending;
    }

    private void displayProduct(V5TaskDetail detail, boolean isLastPending) {
        if (detail == null) return;
        // Makes this the current detail, which applyManualQuantity and later scans compare
        // against.
        currentScannedDetail = detail;
        double placed = placedQuantitiesMap.containsKey(detail.Id) ? placedQuantitiesMap.get(detail.Id) : 0;

        if (tvProductSku != null) {
            if (currentDetailScannedPhysically && currentScannedDetail != null && currentScannedDetail.Id == detail.Id) {
                tvProductSku.setText(detail.ProductReference + " ✓ Verificado");
                tvProductSku.setTextColor(android.graphics.Color.parseColor("#16A34A"));
            } else {
                tvProductSku.setText(detail.ProductReference);
                tvProductSku.setTextColor(android.graphics.Color.parseColor("#64748B"));
            }
        }
        if (tvProductName != null) tvProductName.setText(detail.ProductName);
        if (tvProgressLabel != null) tvProgressLabel.setText(formatProgress(placed, detail));

        // Integer percent of the detail's own quantity: 3 placed of 4 gives 75.
        int percent = detail.ExpectedQuantity > 0 ? (int) ((placed / detail.ExpectedQuantity) * 100) : 0;
        if (progressBar != null) progressBar.setProgress(percent);

        if (isLastPending) {
            if (tvToolbarSubtitle != null) tvToolbarSubtitle.setText("Último producto pendiente: " + detail.ProductReference);
            if (tvPlacementInstruction != null) tvPlacementInstruction.setText("Último ítem pendiente. Escanee para completar.");
        } else {
            if (tvToolbarSubtitle != null) tvToolbarSubtitle.setText("Producto actual: " + detail.ProductReference);
            if (tvPlacementInstruction != null) tvPlacementInstruction.setText("Puede continuar o escanear otro producto.");
        }
    }

    /**
     * Used when more than one detail is pending. It unsets the current product and its verified
     * flag, so the next scan of any product starts with a verification scan.
     */
    private void clearProductDisplay(int remainingCount) {
        currentScannedDetail = null;
        currentDetailScannedPhysically = false;
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

        if (tvProductSku != null) {
            tvProductSku.setText("ESPERANDO LECTURA...");
            tvProductSku.setTextColor(android.graphics.Color.parseColor("#64748B"));
        }
        if (tvProductName != null) tvProductName.setText("Escanee libremente cualquier producto");
        if (tvProgressLabel != null) tvProgressLabel.setText("Pendientes: " + remainingCount);
        if (progressBar != null) progressBar.setProgress(0);

        if (tvToolbarSubtitle != null) tvToolbarSubtitle.setText("Quedan " + remainingCount + " productos pendientes");
        if (tvPlacementInstruction != null) tvPlacementInstruction.setText("Escanee libremente cualquier producto.");

        if (etProductRef != null) etProductRef.setText("");
        forceFocusProduct();
    }

    /**
     * One pending detail is shown directly as the last one. With several, the waiting screen shows
     * the count. With none, the display is left unchanged.
     */
    private void updateProductDisplayState() {
        List<V5TaskDetail> pending = getPendingDetails();
        int pendingCount = pending.size();
        if (pendingCount == 1) {
            displayProduct(pending.get(0), true);
        } else if (pendingCount > 1) {
            clearProductDisplay(pendingCount);
        }
    }

    private void loadPlacementState() {
        // Load task settings in the background (auto-confirm, etc)
        if (companyCode != null && warehouseCode != null && !companyCode.isEmpty() && !warehouseCode.isEmpty()) {
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        Repository.showProgressDialog("Cargando...", "Obteniendo estado de entrega en Staging.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            // Placed quantities are rebuilt only from executions whose step type is PLACEMENT, so
            // earlier picking steps do not count toward the ramp.
            placedQuantitiesMap.clear();
            String targetStagingName = "RAMPA STAGING";

            if (details != null) {
                for (V5TaskDetail d : details) {
                    double placed = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                                placed += ex.ProcessedQuantity;
                            }
                        }
                    }
                    placedQuantitiesMap.put(d.Id, placed);

                    // The ramp name shown is the one from the last detail that has a positive
                    // recommended destination and a non-empty name; otherwise the default label
                    // stays.
                    if (d.RecommendedDestinationLocationId > 0) {
                        targetStagingName = (d.RecommendedDestinationLocationName != null && !d.RecommendedDestinationLocationName.isEmpty()) ? d.RecommendedDestinationLocationName : targetStagingName;
                    }
                }
            }

            if (waveId > 0) {
                tvToolbarTitle.setText("📦 Ola #" + waveId + " - Rampa");
            } else {
                tvToolbarTitle.setText("📦 FASE 2: Rampa");
            }
            tvToolbarSubtitle.setText("Tarea #" + taskId + ": lleve la mercancía a la rampa");
            tvRecommendedLocation.setText(targetStagingName);
            tvLocationDescription.setText("Diríjase a la rampa y escanee el código.");

            // Product validation stays hidden until a ramp is validated, and focus goes to the
            // ramp field.
            if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            currentDetailScannedPhysically = false;

            etLocationCode.requestFocus();
            updateOverallTaskProgress();
            // If every detail is already fully placed on the server, this finishes the screen
            // right away. Otherwise nothing shows yet, because no ramp has been validated.
            checkTaskCompletionState();
        }, () -> {
            Repository.hideProgressDialog();
            Sound.notification();
            Toast.makeText(PickingTaskPlacementActivity.this, "Error de red al cargar detalles.", Toast.LENGTH_SHORT).show();
        });
    }

    private void validateStagingLocation() {
        // An empty code returns without a request.
        String code = etLocationCode.getText().toString().trim();
        if (code.isEmpty()) return;

        Repository.showProgressDialog("Validando Rampa...", "Verificando ubicación de predespacho.");
        V5TaskApi.ScanLocation(companyCode, warehouseCode, code, () -> {
            Repository.hideProgressDialog();
            if (V5TaskApi.scannedLocation != null) {
                // Three rejections each clear the field and refocus it after the alert: a location
                // that is not predespacho, a ramp different from the assigned one, and a code the
                // server does not know.
                if (!V5TaskApi.scannedLocation.IsPredespacho) {
                    etLocationCode.setText("");
                    ShowDialog.Alert("Ubicación No Válida",
                            "La ubicación escaneada (" + V5TaskApi.scannedLocation.Code + ") NO es una rampa o área de predespacho.",
                            true, () -> etLocationCode.requestFocus());
                    return;
                }

                if (rampLocationId > 0 && V5TaskApi.scannedLocation.Id != rampLocationId) {
                    etLocationCode.setText("");
                    ShowDialog.Alert("Rampa Incorrecta", "La rampa escaneada no coincide con la rampa asignada a esta ola.",
                            true, () -> etLocationCode.requestFocus());
                    return;
                }

                // The location Id and the validated flag are set only after both checks pass.
                resolvedStagingLocationId = V5TaskApi.scannedLocation.Id;
                stagingLocationValidated = true;

                if (tvLocationDescription != null) {
                    tvLocationDescription.setText("✓ Rampa Staging Validada (" + V5TaskApi.scannedLocation.Code + ")");
                    tvLocationDescription.setTextColor(android.graphics.Color.parseColor("#16A34A"));
                }

                // With auto-confirm enabled, the server is asked to complete the whole ramp
                // delivery using the scanned code. Success closes the screen. An error shows a
                // dialog, and in both cases this method returns before the product section is
                // revealed.
                if (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.PickingRampAutoConfirm) {
                    Repository.showProgressDialog("Auto-Confirmando...", "Depositando mercancía en rampa y finalizando tarea...");
                    V5TaskApi.AutoConfirmPickingRamp(taskId, V5TaskApi.scannedLocation.Code, userId, new V5TaskApi.SimpleTaskCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Repository.hideProgressDialog();
                            Sound.notification();
                            Toast.makeText(PickingTaskPlacementActivity.this, (message != null && !message.isEmpty()) ? message : "¡Entrega en rampa auto-confirmada con éxito!", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Repository.hideProgressDialog();
                            Sound.notification();
                            ShowDialog.Error("Error al auto-confirmar rampa", errorMsg);
                        }
                    });
                    return;
                }

                // In the manual path, a fresh product verification is required and the product
                // section is revealed.
                currentDetailScannedPhysically = false;
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

                Sound.notification();
                Toast.makeText(PickingTaskPlacementActivity.this, "Rampa Staging Confirmada: " + V5TaskApi.scannedLocation.Code, Toast.LENGTH_SHORT).show();

                if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                updateProductDisplayState();
                forceFocusProduct();
            } else {
                etLocationCode.setText("");
                ShowDialog.Alert("Rampa No Encontrada",
                        "La rampa escaneada '" + code + "' no existe o es inválida.", true, () -> etLocationCode.requestFocus());
            }
        }, () -> {
            Repository.hideProgressDialog();
            etLocationCode.setText("");
            ShowDialog.Alert("Error de Red", "Error de red al validar Rampa.", true, () -> etLocationCode.requestFocus());
        });
    }

    /**
     * Result of resolving a scanned code. A null detail means no match. baseUnitsToAdd is the
     * scanned unit's factor, commercialUnitsToAdd is that factor divided by ItemReduce, and
     * isPackage marks factors above 1.
     */
    private static class PlacementScanResult {
        V5TaskDetail detail = null;
        boolean isPackage = false;
        double commercialUnitsToAdd = 0;
        double baseUnitsToAdd = 0;
        String unitLabel = "UND";
    }

    /**
     * Tries three local sources in order and returns on the first match. Returns an empty result
     * for a blank code or no details.
     */
    private PlacementScanResult resolvePlacementScan(String scannedCode, List<V5TaskDetail> details) {
        PlacementScanResult res = new PlacementScanResult();
        if (scannedCode == null || scannedCode.trim().isEmpty() || details == null || details.isEmpty()) return res;
        String cleanScan = scannedCode.trim();

        // 1. Local SKU
        for (V5TaskDetail d : details) {
            // A direct reference match counts as one base unit; with ItemReduce 12 that is 1/12 ≈
            // 0.0833 commercial units.
            if (cleanScan.equalsIgnoreCase(d.ProductReference)) {
                res.detail = d;
                double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
                res.isPackage = false;
                res.baseUnitsToAdd = 1.0;
                res.commercialUnitsToAdd = reduce > 0 ? (1.0 / reduce) : 1.0;
                res.unitLabel = "UND";
                return res;
            }
        }

        // 2. Local ProductBarcode
        try {
            // A barcode table row maps the code to a reference and a unit id. The factor comes
            // from resolveUnitFactor: a 12-unit box on a detail with ItemReduce 12 adds 1
            // commercial unit, and on a detail with ItemReduce 1 it adds 12.
            List<ProductBarcode> pbList = new Select()
                    .from(ProductBarcode.class)
                    .where("barcode = ?", cleanScan)
                    .execute();
            if (pbList != null && !pbList.isEmpty()) {
                for (ProductBarcode pb : pbList) {
                    if (pb.Reference == null) continue;
                    for (V5TaskDetail d : details) {
                        if (pb.Reference.equalsIgnoreCase(d.ProductReference)) {
                            res.detail = d;
                            double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
                            double factor = resolveUnitFactor(d, pb.UnitId);
                            res.isPackage = factor > 1;
                            res.baseUnitsToAdd = factor;
                            res.commercialUnitsToAdd = reduce > 0 ? (factor / reduce) : factor;
                            // The label is the barcode's unit name, else the detail's unit when
                            // the unit ids match, else a pack or unit label depending on the
                            // factor.
                            if (pb.UnitName != null && !pb.UnitName.trim().isEmpty()) {
                                res.unitLabel = pb.UnitName.trim();
                            } else if (d.IdUnit > 0 && pb.UnitId == d.IdUnit && d.ItemUnit != null && !d.ItemUnit.isEmpty()) {
                                res.unitLabel = d.ItemUnit;
                            } else {
                                res.unitLabel = factor > 1 ? "CAJA" : "UND";
                            }
                            return res;
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        // 3. Local Product.Barcode
        try {
            // A match on the product's own barcode counts as a single base unit, like a reference
            // match.
            Product p = new Select()
                    .from(Product.class)
                    .where("barcode = ?", cleanScan)
                    .executeSingle();
            if (p != null && p.Reference != null) {
                for (V5TaskDetail d : details) {
                    if (p.Reference.equalsIgnoreCase(d.ProductReference)) {
                        res.detail = d;
                        double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
                        res.isPackage = false;
                        res.baseUnitsToAdd = 1.0;
                        res.commercialUnitsToAdd = reduce > 0 ? (1.0 / reduce) : 1.0;
                        res.unitLabel = "UND";
                        return res;
                    }
                }
            }
        } catch (Exception ignore) {}

        return res;
    }

    private void onProductBarcodeScanned() {
        // Products can only be scanned after a ramp is validated; otherwise focus returns to the
        // ramp field.
        if (!stagingLocationValidated) {
            Toast.makeText(PickingTaskPlacementActivity.this, "Por favor escanee primero la Rampa Staging.", Toast.LENGTH_LONG).show();
            etLocationCode.requestFocus();
            return;
        }

        String refRead = etProductRef.getText().toString().trim();
        if (refRead.isEmpty()) {
            forceFocusProduct();
            return;
        }

        // The detail list is captured before the asynchronous call, and the online callback
        // matches against this same list.
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        PlacementScanResult scanRes = resolvePlacementScan(refRead, details);

        if (scanRes.detail != null) {
            processPlacementItem(scanRes);
        } else {
            Repository.showProgressDialog("Validando...", "Consultando código en el sistema...");
            // If no local match is found, the server resolves the code. Its validatedDetail is
            // matched to a task detail by trimmed reference. The factor is the server's
            // ScannedEmpaque when positive, otherwise resolveUnitFactor on ScannedUnitId. No match
            // and a network error both end in the same "wrong product" alert.
            V5TaskApi.ValidateProduct(taskId, refRead, () -> {
                Repository.hideProgressDialog();
                V5TaskDetail validated = V5TaskApi.validatedDetail;
                if (validated != null && validated.ProductReference != null && details != null) {
                    for (V5TaskDetail d : details) {
                        if (validated.ProductReference.trim().equalsIgnoreCase(d.ProductReference.trim())) {
                            PlacementScanResult onlineRes = new PlacementScanResult();
                            onlineRes.detail = d;
                            double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
                            double scannedFactor = (validated.ScannedEmpaque > 0) ? validated.ScannedEmpaque : resolveUnitFactor(d, validated.ScannedUnitId);
                            onlineRes.isPackage = scannedFactor > 1;
                            onlineRes.baseUnitsToAdd = scannedFactor;
                            onlineRes.commercialUnitsToAdd = reduce > 0 ? (scannedFactor / reduce) : scannedFactor;
                            if (validated.ScannedUnitName != null && !validated.ScannedUnitName.trim().isEmpty()) {
                                onlineRes.unitLabel = validated.ScannedUnitName.trim();
                            } else if (d.IdUnit > 0 && validated.ScannedUnitId == d.IdUnit && d.ItemUnit != null && !d.ItemUnit.isEmpty()) {
                                onlineRes.unitLabel = d.ItemUnit;
                            } else {
                                onlineRes.unitLabel = scannedFactor > 1 ? "CAJA" : "UND";
                            }
                            processPlacementItem(onlineRes);
                            return;
                        }
                    }
                }
                etProductRef.setText("");
                ShowDialog.Alert("Producto Incorrecto",
                        "El producto/código (" + refRead + ") no pertenece a esta Ola / Tarea de Picking.", true, () -> forceFocusProduct());
            }, () -> {
                Repository.hideProgressDialog();
                etProductRef.setText("");
                ShowDialog.Alert("Producto Incorrecto",
                        "El producto/código (" + refRead + ") no pertenece a esta Ola / Tarea de Picking.", true, () -> forceFocusProduct());
            });
        }
    }

    /**
     * Works in two modes. If this detail is already verified, the scan adds quantity. Otherwise
     * the scan only verifies the product and adds nothing, so the first scan of a product never
     * counts. The last factor and unit label are updated on every scan for use by manual
     * quantities.
     */
    private void processPlacementItem(PlacementScanResult scanRes) {
        V5TaskDetail matchedDetail = scanRes.detail;
        double alreadyPlaced = placedQuantitiesMap.containsKey(matchedDetail.Id) ? placedQuantitiesMap.get(matchedDetail.Id) : 0;
        double reduce = matchedDetail.ItemReduce > 0 ? matchedDetail.ItemReduce : 1.0;
        lastScannedFactor = scanRes.baseUnitsToAdd > 0 ? scanRes.baseUnitsToAdd : 1.0;
        lastScannedUnitLabel = (scanRes.unitLabel != null && !scanRes.unitLabel.isEmpty()) ? scanRes.unitLabel : "UND";

        if (currentDetailScannedPhysically && currentScannedDetail != null && currentScannedDetail.Id == matchedDetail.Id) {
            double newPlaced = alreadyPlaced + scanRes.commercialUnitsToAdd;
            // The tolerance is 0.001 base units expressed in commercial units, at least 0.0001.
            // ItemReduce 12 gives 0.0001; ItemReduce 0.5 gives 0.002.
            double commTolerance = reduce > 0 ? Math.max(0.0001, 0.001 / reduce) : 0.0001;
            // When the scan would overshoot, a package larger than what remains is offered as a
            // partial placement of just the remainder. Example: expected 1 box of 12, 0.5 placed,
            // box scanned gives 1.5 > 1. That leaves pendingComm 0.5 and pendingBase 6 < 12, so
            // the dialog asks to apply 6 units, and confirming commits exactly 1. Any other
            // overshoot records nothing and shows an alert.
            if (newPlaced > matchedDetail.ExpectedQuantity + commTolerance) {
                double pendingComm = Math.max(0, matchedDetail.ExpectedQuantity - alreadyPlaced);
                double pendingBase = pendingComm * reduce;
                if (scanRes.isPackage && pendingBase > 0.0001 && pendingBase < scanRes.baseUnitsToAdd - 0.0001) {
                    String unitLower = scanRes.unitLabel != null ? scanRes.unitLabel.trim().toLowerCase() : "caja";
                    String pendingBaseStr = formatQty(pendingBase);
                    String dlgTitle = "Colocación " + formatQty(pendingComm) + " " + unitLower + " = " + pendingBaseStr + " Unidades.";
                    String pkgMsg = "El código de barra leído corresponde a la " + unitLower + ", ¿me confirmas que estás tomando las " + pendingBaseStr + " unidades que corresponden?";
                    etProductRef.setText("");
                    Sound.notification();
                    new AlertDialog.Builder(this)
                            .setTitle(dlgTitle)
                            .setMessage(pkgMsg)
                            .setCancelable(false)
                            .setPositiveButton("Sí, aplicar", (dialog, which) -> {
                                commitPlacementScan(matchedDetail, scanRes, alreadyPlaced, reduce, commTolerance, matchedDetail.ExpectedQuantity, pendingComm, pendingBase);
                            })
                            .setNegativeButton("Cancelar", (dialog, which) -> {
                                forceFocusProduct();
                            })
                            .show();
                } else {
                    etProductRef.setText("");
                    ShowDialog.Alert("Cantidad Excedida", "La cantidad leída superaría lo requerido para " + matchedDetail.ProductReference + " (" + formatRequired(matchedDetail) + ").", true, () -> forceFocusProduct());
                }
                return;
            }
            double qtyToSend = scanRes.commercialUnitsToAdd;
            // A result within tolerance of the expected amount is snapped. Only the exact
            // remainder is sent, and placed is set to ExpectedQuantity, so the strict check in
            // getPendingDetails drops the detail. Example: 11/12 placed plus 1/12 gives about
            // 0.99999, which becomes 1.
            if (newPlaced >= matchedDetail.ExpectedQuantity - commTolerance) {
                qtyToSend = Math.max(0.0001, matchedDetail.ExpectedQuantity - alreadyPlaced);
                newPlaced = matchedDetail.ExpectedQuantity;
            }
            commitPlacementScan(matchedDetail, scanRes, alreadyPlaced, reduce, commTolerance, newPlaced, qtyToSend, scanRes.baseUnitsToAdd);
        } else {
            // Verification mode marks the detail current and verified without changing its placed
            // quantity.
            currentScannedDetail = matchedDetail;
            currentDetailScannedPhysically = true;
            Sound.notification();
            etProductRef.setText("");
            displayProduct(matchedDetail, getPendingDetails().size() == 1);
            Setting setting = Setting.read();
            if (setting != null && setting.SetQuantityOnClick) {
                if (sectionQuantity != null) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                    // The quantity is pre-filled as the remainder in the scanned unit. If less
                    // than one scanned unit remains, it falls back to single units. For example,
                    // 0.5 box left with ItemReduce 12 is 6 base units, which is below a 12-unit
                    // box, so "6" is shown with the unit label UND.
                    double remComm = Math.max(0, matchedDetail.ExpectedQuantity - alreadyPlaced);
                    double remBase = remComm * reduce;
                    if (remBase < (lastScannedFactor - 0.0001)) {
                        lastScannedFactor = 1.0;
                        lastScannedUnitLabel = "UND";
                    }
                    double remScanned = remBase / lastScannedFactor;
                    String pendingStr = formatQty(remScanned);
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                    etQuantity.setHint("Cantidad (" + lastScannedUnitLabel + ")");
                }
                Toast.makeText(PickingTaskPlacementActivity.this, "✓ Producto verificado (" + matchedDetail.ProductReference + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                Toast.makeText(PickingTaskPlacementActivity.this, "✓ Producto verificado (" + matchedDetail.ProductReference + "). Escanee las unidades a colocar.", Toast.LENGTH_SHORT).show();
            }
            forceFocusProduct();
        }
    }

    private void commitPlacementScan(V5TaskDetail matchedDetail, PlacementScanResult scanRes, double alreadyPlaced, double reduce, double commTolerance, double newPlaced, double qtyToSend, double baseAdded) {
        // The local count is written before the server call is made; the error callback takes
        // the sent quantity back off it, and completion is checked only once the server answers.
        placedQuantitiesMap.put(matchedDetail.Id, newPlaced);
        updateOverallTaskProgress();
        Sound.notification();
        etProductRef.setText("");
        forceFocusProduct();
        // While the detail is still short, the quantity field is pre-filled with the remainder in
        // the last scanned unit, as in verification mode. Otherwise the section is hidden.
        Setting setting = Setting.read();
        if (setting != null && setting.SetQuantityOnClick && newPlaced < matchedDetail.ExpectedQuantity - commTolerance) {
            if (sectionQuantity != null) {
                sectionQuantity.setVisibility(View.VISIBLE);
                double remComm = Math.max(0, matchedDetail.ExpectedQuantity - newPlaced);
                double remBase = remComm * reduce;
                if (remBase < (lastScannedFactor - 0.0001)) {
                    lastScannedFactor = 1.0;
                    lastScannedUnitLabel = "UND";
                }
                double remScanned = remBase / lastScannedFactor;
                String pendingStr = formatQty(remScanned);
                etQuantity.setText(pendingStr);
                etQuantity.selectAll();
                etQuantity.setHint("Restante: " + pendingStr + " " + lastScannedUnitLabel);
            }
        } else {
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
        }

        // The Id is copied out for the error callback, which subtracts the sent amount from this
        // entry.
        int matchedDetailId = matchedDetail.Id;
        User user = User.readUser();
        // The user's nickname is used as the alias, or userId as text when no user is stored.
        String userAlias = user != null ? user.Nickname : String.valueOf(userId);
        // Sent from the detail's expected origin location to the validated ramp with step type
        // PLACEMENT, the step type that loadPlacementState sums on reload.
        V5TaskApi.ProcessDetail(
                matchedDetailId,
                taskId,
                matchedDetail.ProductReference,
                qtyToSend,
                matchedDetail.OriginLocationExpectedId, // Origin location (Bin picado)
                resolvedStagingLocationId, // Rampa destino
                "",
                "",
                "PLACEMENT",
                companyCode,
                warehouseCode,
                userAlias,
                userId,
                () -> {
                    String feedback;
                    // "+1 <unit>" is shown only when a whole package was applied. A partial
                    // package, such as the 6 of 12 case, and single units are reported in UND, for
                    // example "Colocada +6 UND".
                    if (scanRes.isPackage && Math.abs(baseAdded - scanRes.baseUnitsToAdd) < 0.0001) {
                        feedback = "Colocada +1 " + scanRes.unitLabel + " (" + formatProgress(newPlaced, matchedDetail) + ")";
                    } else {
                        feedback = "Colocada +" + formatQty(baseAdded) + " UND (" + formatProgress(newPlaced, matchedDetail) + ")";
                    }
                    Toast.makeText(PickingTaskPlacementActivity.this, feedback, Toast.LENGTH_SHORT).show();
                    if (getPendingDetails().isEmpty()) checkTaskCompletionState();
                },
                () -> {
                    Sound.notification();
                    // The sent quantity is subtracted, never going below 0. Because a snapped
                    // placement sends exactly the remainder, this returns the entry to its earlier
                    // value.
                    placedQuantitiesMap.put(matchedDetailId, Math.max(0, placedQuantitiesMap.get(matchedDetailId) - qtyToSend));
                    updateOverallTaskProgress();
                    // The display is refreshed only when no product is in the middle of
                    // verification, so the detail the operator is working on stays on screen.
                    if (!currentDetailScannedPhysically) updateProductDisplayState();
                    Toast.makeText(PickingTaskPlacementActivity.this, "Error al registrar acomodo de " + matchedDetail.ProductReference, Toast.LENGTH_LONG).show();
                }
        );
        // Pending is read right after the local update, without waiting for ProcessDetail to
        // answer. When nothing remains, the completion path runs once the server confirms.
        List<V5TaskDetail> pending = getPendingDetails();
        int pendingCount = pending.size();
        // With nothing pending, the finished detail stays shown while the success callback runs
        // the completion path. A detail that just completed while others remain drops its
        // verification and moves on to the last remaining detail or to the waiting screen. A
        // detail still short stays shown.
        if (pendingCount == 0) {
            displayProduct(matchedDetail, false);
        } else {
            if (newPlaced >= matchedDetail.ExpectedQuantity - 0.0001) {
                currentDetailScannedPhysically = false;
                Toast.makeText(PickingTaskPlacementActivity.this, "✓ " + matchedDetail.ProductReference + " COMPLETADO al 100% en Rampa.", Toast.LENGTH_SHORT).show();
                if (pendingCount == 1) {
                    displayProduct(pending.get(0), true);
                } else {
                    clearProductDisplay(pendingCount);
                }
            } else {
                displayProduct(matchedDetail, pendingCount == 1);
            }
        }
    }

    /**
     * Places a typed quantity for the verified current detail. The number is read in the last
     * scanned unit, not necessarily the commercial one.
     */
    private void applyManualQuantity() {
        if (!stagingLocationValidated) {
            ShowDialog.Alert("Rampa Requerida", "Por favor escanee y valide primero la Rampa Staging.", true, () -> etLocationCode.requestFocus());
            return;
        }
        // A product must have been verified by a scan before any manual quantity is accepted.
        if (currentScannedDetail == null || !currentDetailScannedPhysically) {
            ShowDialog.Alert("Producto Requerido", "Debe escanear el código de barras del producto a colocar antes de ingresar cantidad manual.", true, () -> forceFocusProduct());
            return;
        }
        String qStr = etQuantity != null ? etQuantity.getText().toString().trim() : "";
        if (qStr.isEmpty()) {
            Toast.makeText(PickingTaskPlacementActivity.this, "Digite la cantidad a colocar.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            double qty = Double.parseDouble(qStr);
            if (qty <= 0) {
                Toast.makeText(PickingTaskPlacementActivity.this, "La cantidad debe ser mayor a cero.", Toast.LENGTH_SHORT).show();
                return;
            }

            double reduce = currentScannedDetail.ItemReduce > 0 ? currentScannedDetail.ItemReduce : 1.0;
            // The typed amount is converted through the last scanned factor. With ItemReduce 12
            // and a last scanned box of 12, typing 2 gives 24 base units, which is 2 commercial
            // units. With a single-unit scan, typing 6 gives 6 base units, which is 0.5.
            double factorToUse = lastScannedFactor > 0 ? lastScannedFactor : reduce;
            String unitToUse = (lastScannedUnitLabel != null && !lastScannedUnitLabel.isEmpty()) ? lastScannedUnitLabel
                    : (currentScannedDetail.ItemUnit != null && !currentScannedDetail.ItemUnit.isEmpty() ? currentScannedDetail.ItemUnit : "UND");
            double baseQtyToAdd = qty * factorToUse;
            double commToAdd = reduce > 0 ? (baseQtyToAdd / reduce) : baseQtyToAdd;
            double alreadyPlaced = placedQuantitiesMap.containsKey(currentScannedDetail.Id) ? placedQuantitiesMap.get(currentScannedDetail.Id) : 0;
            double newPlaced = alreadyPlaced + commToAdd;
            double commTolerance = reduce > 0 ? Math.max(0.0001, 0.001 / reduce) : 0.0001;
            // An overshoot beyond tolerance records nothing and reports the remainder in the same
            // unit the operator typed.
            if (newPlaced > currentScannedDetail.ExpectedQuantity + commTolerance) {
                Sound.notification();
                double remBase = Math.max(0, (currentScannedDetail.ExpectedQuantity - alreadyPlaced) * reduce);
                double remInUnit = remBase / factorToUse;
                ShowDialog.Alert("Cantidad Excedida", "La cantidad (" + formatQty(qty) + " " + unitToUse + ") excede el saldo restante en rampa (" + formatQty(remInUnit) + " " + unitToUse + ").", true);
                return;
            }

            double commToSend = commToAdd;
            // Same snapping as the scan path, so a full detail drops out of the pending list.
            if (newPlaced >= currentScannedDetail.ExpectedQuantity - commTolerance) {
                commToSend = Math.max(0.0001, currentScannedDetail.ExpectedQuantity - alreadyPlaced);
                newPlaced = currentScannedDetail.ExpectedQuantity;
            }

            placedQuantitiesMap.put(currentScannedDetail.Id, newPlaced);
            updateOverallTaskProgress();
            Sound.notification();
            etQuantity.setText("");

            // A completed detail loses its verified flag and the quantity section is hidden.
            // Otherwise the field is refilled with the new remainder.
            if (newPlaced >= currentScannedDetail.ExpectedQuantity - commTolerance) {
                currentDetailScannedPhysically = false;
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            } else {
                double remBase = Math.max(0, (currentScannedDetail.ExpectedQuantity - newPlaced) * reduce);
                double remScanned = remBase / factorToUse;
                String pendingStr = formatQty(remScanned);
                etQuantity.setText(pendingStr);
                etQuantity.selectAll();
                etQuantity.setHint("Restante: " + pendingStr + " " + unitToUse);
            }

            // Copies are taken for the callbacks because currentScannedDetail may point at another
            // detail by the time the server answers.
            int detailId = currentScannedDetail.Id;
            V5TaskDetail detailRef = currentScannedDetail;
            double finalPlaced = newPlaced;
            double finalCommToSend = commToSend;

            User user = User.readUser();
            String userAlias = user != null ? user.Nickname : String.valueOf(userId);

            V5TaskApi.ProcessDetail(
                    detailId,
                    taskId,
                    detailRef.ProductReference,
                    commToSend,
                    detailRef.OriginLocationExpectedId, // Origin location (Bin picado)
                    resolvedStagingLocationId,
                    "",
                    "",
                    "PLACEMENT",
                    companyCode,
                    warehouseCode,
                    userAlias,
                    userId,
                    () -> {
                        Toast.makeText(PickingTaskPlacementActivity.this, "Colocado +" + formatQty(qty) + " " + unitToUse + " en Rampa (" + formatProgress(finalPlaced, detailRef) + ")", Toast.LENGTH_SHORT).show();
                        // Completion runs only once the server has confirmed the placement and
                        // nothing remains pending.
                        if (getPendingDetails().isEmpty()) checkTaskCompletionState();
                    },
                    () -> {
                        Sound.notification();
                        // On failure, the sent commercial quantity is taken back off this detail's
                        // entry, never going below 0.
                        placedQuantitiesMap.put(detailId, Math.max(0, placedQuantitiesMap.get(detailId) - finalCommToSend));
                        updateOverallTaskProgress();
                        if (!currentDetailScannedPhysically) updateProductDisplayState();
                        Toast.makeText(PickingTaskPlacementActivity.this, "Error al registrar colocación.", Toast.LENGTH_LONG).show();
                    }
            );
            forceFocusProduct();

            // Same display logic as after a scanned placement; it reads pending right after the
            // local update.
            List<V5TaskDetail> pending = getPendingDetails();
            if (pending.isEmpty()) {
                displayProduct(currentScannedDetail, false);
            } else {
                if (newPlaced >= currentScannedDetail.ExpectedQuantity - 0.0001) {
                    currentDetailScannedPhysically = false;
                    Toast.makeText(PickingTaskPlacementActivity.this, "✓ " + currentScannedDetail.ProductReference + " COMPLETADO al 100% en Rampa.", Toast.LENGTH_SHORT).show();
                    if (pending.size() == 1) {
                        displayProduct(pending.get(0), true);
                    } else {
                        clearProductDisplay(pending.size());
                    }
                } else {
                    displayProduct(currentScannedDetail, pending.size() == 1);
                }
            }
        } catch (NumberFormatException e) {
            Toast.makeText(PickingTaskPlacementActivity.this, "Cantidad no válida.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sums ExpectedQuantity and the placed values over all details. The percent is truncated and
     * capped at 100, and the label shows the sums cut to integers: 2.5 placed of 4 shows "2 / 4
     * (62%)". Returns without change when no details are loaded.
     */
    private void updateOverallTaskProgress() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        double totalExpectedSum = 0;
        double totalPlacedSum = 0;

        for (V5TaskDetail d : details) {
            totalExpectedSum += d.ExpectedQuantity;
            double p = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
            totalPlacedSum += p;
        }

        int percent = totalExpectedSum > 0 ? (int) ((totalPlacedSum / totalExpectedSum) * 100) : 0;
        if (percent > 100) percent = 100;

        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso Rampa: " + (int) totalPlacedSum + " / " + (int) totalExpectedSum + " (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(percent);
        }
    }

    /**
     * Refreshes the overall progress first. When nothing is pending, it disables the confirm
     * button and finishes after 700 ms, unless the screen is already finishing or destroyed; the
     * flag stops a second run. When items remain, it reports the count and refreshes the display,
     * but only once a ramp is validated.
     */
    private void checkTaskCompletionState() {
        updateOverallTaskProgress();
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        List<V5TaskDetail> pending = getPendingDetails();
        if (pending.isEmpty()) {
            // Several success callbacks can reach this point for the same completion; only the
            // first one schedules finish.
            if (isFinishingAuto) return;
            isFinishingAuto = true;
            Sound.notification();
            Toast.makeText(PickingTaskPlacementActivity.this, "🎉 ¡Rampa completada al 100%! Finalizando tarea...", Toast.LENGTH_LONG).show();

            if (btnConfirm != null) {
                btnConfirm.setEnabled(false);
                btnConfirm.setText("✓ TAREA COMPLETADA");
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            }, 700);
        } else if (btnConfirm != null && stagingLocationValidated) {
            Toast.makeText(PickingTaskPlacementActivity.this, "Aún quedan " + pending.size() + " producto(s) pendientes por entregar en rampa.", Toast.LENGTH_SHORT).show();
            updateProductDisplayState();
        }
    }
}
