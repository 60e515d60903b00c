/*
 * Runs the placement half of a location transfer on a scanner-driven screen. onCreate gathers
 * task, product and origin data from intent extras and fills any gaps from a serialized task
 * header. It then binds views, wires listeners and draws the task card, in that order. A
 * destination code arrives by button, IME action or a scanner's trailing newline; it is checked
 * against the origin, looked up locally and then through V2LocationApi, and once resolved it locks
 * that field and reveals the product section. The first matching product scan only marks the
 * product verified; later scans add itemReduce to currentPlacedQuantity, while manual entry
 * replaces it. Reaching targetQuantity, or pressing complete, sends one
 * CompleteInternalTransferTask request guarded by isCompleting, and success closes the screen.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer;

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

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

/**
 * LocationTransferPlacementActivity:
 * Placement phase of a Location Transfer task.
 * Step 1: Scan and validate destination location.
 * Step 2: Scan and validate the physical product to relocate.
 * Step 3: Complete relocation or enter quantity manually if allowed by settings.
 */
public class LocationTransferPlacementActivity extends BaseActivity {

    // UI Headers
    private TextView tvToolbarTitle, tvToolbarSubtitle;
    private TextView tvTaskProgressTitle;
    /**
     * updatePlacementProgress writes the same percentage here and to the placement bar, so the
     * header and the product section always agree.
     */
    private LinearProgressIndicator pbTaskGlobalProgress;

    // Task Info Card
    private TextView tvProductName, tvProductSku, tvUnitBadge, tvLotBadge;
    private TextView tvOriginLocation, tvQuantityRequired;

    // Step 1: Destination Location
    private TextView tvDestinationLocationName, tvDestinationBadge;
    private EditText etDestinationLocationCode;
    private Button btnValidateDestination;

    // Step 2: Product Placement Section (initially hidden)
    private LinearLayout sectionProductPlacement;
    private LinearLayout layoutManualPlacement;
    private TextView tvPlacementProductSku, tvPlacementProgressLabel;
    private LinearProgressIndicator progressBarPlacement;
    private EditText etProductRef, etPlacementQuantity;
    private Button btnScanProduct, btnApplyPlacementQuantity, btnCompletePlacement;

    // Context variables
    private V5TaskHeader taskHeader = null;
    /**
     * Filled in onCreate from the extras. A zero or empty value means "not supplied" and lets the
     * task header fill it in.
     */
    private int taskId = 0;
    private int userId = 0;
    private String companyCode = "";
    private String warehouseCode = "";
    /**
     * Kept as "0001" when neither the camelCase nor the PascalCase extra is present; the header
     * does not override it.
     */
    private String costCenterCode = "0001";
    private String productReference = "";
    private String productCode = "";
    private String productName = "";
    private String itemUnit = "UND";
    private String lotCode = "";
    /**
     * Amount added per product scan after the first one; a value of zero or below is treated as 1
     * when scanning.
     */
    private double itemReduce = 1;
    /**
     * Upper bound for currentPlacedQuantity and the goal that triggers auto-completion. If it
     * stays 0, progress shows 0% and the second product scan caps the quantity at 0, which already
     * meets the target and completes.
     */
    private double targetQuantity = 0;
    private int originLocationId = 0;
    private String originLocationCode = "";

    // State variables
    private V2Location destinationLocation = null;
    /**
     * Starts as the sum of already recorded non-pickup executions. Scans add to it, manual entry
     * replaces it, and both clamp it to targetQuantity.
     */
    private double currentPlacedQuantity = 0;
    private boolean allowManualQuantity = false;
    /**
     * One flag shared by both text watchers. It is set when newline-terminated text is processed
     * and cleared as soon as the field's text no longer ends in a newline, for example after the
     * processing code calls setText. This stops the same scan from being handled twice while the
     * watcher refires.
     */
    private boolean scannerHandled = false;
    /**
     * True from the moment a completion request is sent until its error callback fires. While set,
     * scans, manual entry and further completion attempts return early.
     */
    private boolean isCompleting = false;
    /**
     * Set by the first matching product scan and only ever set to true, so it stays verified for
     * the life of the activity.
     */
    private boolean productValidated = false;

    /**
     * Forcefully focuses the product reference/barcode field and sets the text cursor to the end.
     */
    private void forceFocusProduct() {
        if (etProductRef != null) {
            // post queues the focus change behind the pending visibility and text updates, so it
            // runs after the product section is shown. Moving the cursor to the end makes the next
            // scanned characters append rather than insert mid-text.
            etProductRef.post(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            });
            // Repeat after a short delay so the focus stays on the product field
            etProductRef.postDelayed(() -> {
                 etProductRef.requestFocus();
                 if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                 }
            }, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer_placement);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each value tries the camelCase key first and uses the alternate key as the fallback,
            // then a final default. For example, an intent carrying only "TASK_ID"=42 gives 42,
            // and one with neither key gives 0.
            taskId = extras.getInt("taskId", extras.getInt("TASK_ID", 0));
            companyCode = extras.getString("companyCode", extras.getString("CompanyCode", ""));
            warehouseCode = extras.getString("warehouseCode", extras.getString("WarehouseCode", ""));
            costCenterCode = extras.getString("costCenterCode", extras.getString("CostCenterCode", "0001"));
            userId = extras.getInt("userId", extras.getInt("UserId", 0));
            productReference = extras.getString("productReference", "");
            productCode = extras.getString("productCode", "");
            productName = extras.getString("productName", "");
            itemUnit = extras.getString("itemUnit", "UND");
            itemReduce = extras.getDouble("itemReduce", 1.0);
            targetQuantity = extras.getDouble("quantity", 0);
            originLocationId = extras.getInt("originLocationId", 0);
            originLocationCode = extras.getString("originLocationCode", "");
            lotCode = extras.getString("lotCode", "");

            // Fill missing values from the task header passed in the extras
            if (extras.containsKey("TASK_HEADER")) {
                taskHeader = (V5TaskHeader) extras.getSerializable("TASK_HEADER");
                if (taskHeader != null) {
                    if (taskId <= 0) taskId = taskHeader.Id;
                    if (companyCode == null || companyCode.isEmpty()) companyCode = taskHeader.CompanyCode;
                    if (warehouseCode == null || warehouseCode.isEmpty()) {
                        // The origin warehouse is preferred; the destination warehouse is used
                        // only when the origin one is null.
                        warehouseCode = taskHeader.OriginWarehouseCode != null ? taskHeader.OriginWarehouseCode : taskHeader.DestinationWarehouseCode;
                    }
                    if (userId <= 0) userId = taskHeader.AssignedUserId;

                    if (taskHeader.Details != null && !taskHeader.Details.isEmpty()) {
                        // Only the first detail of the header is read; any other details are
                        // ignored on this screen.
                        V5TaskDetail detail = taskHeader.Details.get(0);

                        if (productReference == null || productReference.isEmpty()) {
                            productReference = detail.ProductReference != null ? detail.ProductReference : "";
                        }
                        if (productName == null || productName.isEmpty()) {
                            productName = detail.ProductName != null ? detail.ProductName : "";
                        }
                        // The unit is replaced whenever it still equals "UND", so even an explicit
                        // "UND" extra gives way to a non-null unit on the detail.
                        if ((itemUnit == null || itemUnit.equals("UND")) && detail.ItemUnit != null) {
                            itemUnit = detail.ItemUnit;
                        }
                        if (targetQuantity <= 0) {
                            targetQuantity = detail.ExpectedQuantity;
                        }
                        if (originLocationId <= 0) {
                            originLocationId = detail.OriginLocationExpectedId;
                        }
                        if (originLocationCode == null || originLocationCode.isEmpty()) {
                            originLocationCode = detail.OriginLocationExpectedName != null ? detail.OriginLocationExpectedName : "";
                        }
                        if (lotCode == null || lotCode.isEmpty()) {
                            lotCode = detail.LotCode != null ? detail.LotCode : "";
                        }

                        // Calculate initial placed quantity by totaling all non-pickup executions
                        if (detail.Executions != null && !detail.Executions.isEmpty()) {
                            // Example: executions PICKUP 10, PLACE 4, PLACE 2 give placed = 6. An
                            // execution whose StepType is null also counts, because
                            // equalsIgnoreCase(null) is false.
                            double placed = 0;
                            for (V5TaskExecution ex : detail.Executions) {
                                if (ex != null && !"PICKUP".equalsIgnoreCase(ex.StepType)) {
                                    placed += ex.ProcessedQuantity;
                                }
                            }
                            currentPlacedQuantity = placed;
                        }
                    }
                }
            }
        }

        // Load local parameters settings
        Setting setting = Setting.read();
        // Read before bindViews, because bindViews uses this flag to decide whether the manual
        // quantity panel starts visible.
        allowManualQuantity = (setting != null && setting.SetQuantityOnClick);

        // Views must be bound before setupListeners and populateData, since both dereference the
        // bound fields.
        bindViews();
        setupListeners();
        populateData();

        // Fetch task settings from the server
        if (companyCode != null && !companyCode.isEmpty() && warehouseCode != null && !warehouseCode.isEmpty()) {
            // Sent only when both company and warehouse codes are known; nothing in this activity
            // reads a result from it.
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        // The destination field starts with focus because a destination must be validated before
        // any product scan is accepted.
        if (etDestinationLocationCode != null) {
            etDestinationLocationCode.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-trigger focus when activity resumes so scanner input lands in the active field
        if (destinationLocation == null && etDestinationLocationCode != null) {
            etDestinationLocationCode.postDelayed(() -> {
                etDestinationLocationCode.requestFocus();
                etDestinationLocationCode.requestFocusFromTouch();
            }, 100);
        } else if (destinationLocation != null && etProductRef != null) {
            etProductRef.postDelayed(() -> {
                etProductRef.requestFocus();
                etProductRef.requestFocusFromTouch();
            }, 100);
        }
    }

    /**
     * The manual panel is only shown here, never hidden; processProductConfirmationScan later
     * rereads the setting and may show or hide it.
     */
    private void bindViews() {
        // Headers
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        // Task Details
        tvProductName = findViewById(R.id.tvProductName);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvUnitBadge = findViewById(R.id.tvUnitBadge);
        tvLotBadge = findViewById(R.id.tvLotBadge);
        tvOriginLocation = findViewById(R.id.tvOriginLocation);
        tvQuantityRequired = findViewById(R.id.tvQuantityRequired);

        // Destination Block
        tvDestinationLocationName = findViewById(R.id.tvDestinationLocationName);
        tvDestinationBadge = findViewById(R.id.tvDestinationBadge);
        etDestinationLocationCode = findViewById(R.id.etDestinationLocationCode);
        btnValidateDestination = findViewById(R.id.btnValidateDestination);

        // Product Block
        sectionProductPlacement = findViewById(R.id.sectionProductPlacement);
        layoutManualPlacement = findViewById(R.id.layoutManualPlacement);
        tvPlacementProductSku = findViewById(R.id.tvPlacementProductSku);
        tvPlacementProgressLabel = findViewById(R.id.tvPlacementProgressLabel);
        progressBarPlacement = findViewById(R.id.progressBarPlacement);
        etProductRef = findViewById(R.id.etProductRef);
        btnScanProduct = findViewById(R.id.btnScanProduct);
        etPlacementQuantity = findViewById(R.id.etPlacementQuantity);
        btnApplyPlacementQuantity = findViewById(R.id.btnApplyPlacementQuantity);
        btnCompletePlacement = findViewById(R.id.btnCompletePlacement);

        // Show manual entry panel if configured in settings
        if (allowManualPlacementQuantityVisible() && layoutManualPlacement != null) {
            layoutManualPlacement.setVisibility(View.VISIBLE);
        }

        // Close Toolbar button click
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private boolean allowManualPlacementQuantityVisible() {
        return allowManualQuantity;
    }

    private void populateData() {
        // Toolbar title
        if (taskId > 0) {
            tvToolbarTitle.setText("📦 FASE 2: Acomodo (Tarea #" + taskId + ")");
        }

        // Task Info card
        tvProductName.setText(productName != null && !productName.isEmpty() ? productName : productReference);
        if (tvProductSku != null) {
            tvProductSku.setText(productReference);
            tvProductSku.setTextColor(Color.parseColor("#64748B"));
        }
        if (tvPlacementProductSku != null) {
            tvPlacementProductSku.setText(productReference);
            tvPlacementProductSku.setTextColor(Color.parseColor("#64748B"));
        }
        tvUnitBadge.setText(itemUnit != null ? itemUnit : "UND");

        if (lotCode != null && !lotCode.trim().isEmpty()) {
            tvLotBadge.setVisibility(View.VISIBLE);
            tvLotBadge.setText("Lote: " + lotCode);
        } else {
            tvLotBadge.setVisibility(View.GONE);
        }

        // Resolve origin location code from the local database if the passed code is empty
        if ((originLocationCode == null || originLocationCode.isEmpty()) && originLocationId > 0) {
            try {
                V2Location loc = V2Location.read(originLocationId);
                if (loc != null && loc.LocationCode != null) {
                    originLocationCode = loc.LocationCode;
                }
            } catch (Exception ignored) {}
        }

        tvOriginLocation.setText("📍 Origen: " + (originLocationCode != null && !originLocationCode.isEmpty() ? originLocationCode : "-"));
        // Printed as a raw double, e.g. "5.0 UND".
        tvQuantityRequired.setText(targetQuantity + " " + itemUnit);

        updatePlacementProgress();
    }

    private void setupListeners() {
        // Destination validation logic
        btnValidateDestination.setOnClickListener(v -> {
            String code = etDestinationLocationCode.getText().toString().trim();
            processDestinationLocationScan(code);
        });

        etDestinationLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Handles IME Done or Go, or a hardware Enter on key-down only, so a single press is
            // not processed twice. Returning true consumes the event so the default editor action
            // does not also run.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
               (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String code = etDestinationLocationCode.getText().toString().trim();
                processDestinationLocationScan(code);
                return true;
            }
            return false;
        });

        etDestinationLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                String text = s.toString();
                // Trigger auto-validation when hardware scanner sends newline chars
                if (text.endsWith("\n") || text.endsWith("\r")) {
                    if (!scannerHandled) {
                        scannerHandled = true;
                        processDestinationLocationScan(text.trim());
                    }
                } else {
                    scannerHandled = false;
                }
            }
        });

        // Product physical scanner confirmation logic
        btnScanProduct.setOnClickListener(v -> {
            String code = etProductRef.getText().toString().trim();
            processProductConfirmationScan(code);
        });

        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
               (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String code = etProductRef.getText().toString().trim();
                processProductConfirmationScan(code);
                return true;
            }
            return false;
        });

        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                String text = s.toString();
                // Same newline-triggered path as the destination field. Here processing clears the
                // field with setText(""), which re-enters this watcher with empty text and resets
                // the flag for the next scan.
                if (text.endsWith("\n") || text.endsWith("\r")) {
                    if (!scannerHandled) {
                        scannerHandled = true;
                        processProductConfirmationScan(text.trim());
                    }
                } else {
                    scannerHandled = false;
                }
            }
        });

        // Direct manual placed quantity adjustment
        btnApplyPlacementQuantity.setOnClickListener(v -> applyManualPlacementQuantity());
        if (etPlacementQuantity != null) {
            etPlacementQuantity.setOnEditorActionListener((v, actionId, event) -> {
                // Unlike the scan fields, this also accepts IME_ACTION_UNSPECIFIED, so an Enter
                // that reports no specific action still applies the quantity.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                   actionId == EditorInfo.IME_ACTION_GO ||
                  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualPlacementQuantity();
                    return true;
                }
                return false;
            });
        }

        // Saving relocation behavior
        btnCompletePlacement.setOnClickListener(v -> completeInternalTransfer());
    }

    /**
     * Process scanned destination location barcode.
     */
    private void processDestinationLocationScan(String barcode) {
        // Unlike product scans, an empty destination is reported to the user rather than ignored.
        if (barcode == null || barcode.trim().isEmpty()) {
            ShowDialog.Alert("Ubicación Requerida", "Por favor ingrese o escanee la ubicación de destino.", true);
            return;
        }

        // Uppercased once here, so the origin comparison, the local read and the server query all
        // use the same form.
        String cleanBarcode = barcode.trim().toUpperCase();

        // Verification: Destination must not equal origin location
        if (originLocationCode != null && cleanBarcode.equalsIgnoreCase(originLocationCode.trim())) {
            Sound.notification();
            ShowDialog.Alert("Ubicación Inválida", "La ubicación de destino debe ser diferente a la ubicación de origen (" + originLocationCode + ").", true);
            return;
        }

        // Query local DB first
        Repository.showProgressDialog("Validando...", "Consultando ubicación destino.");
        // Tries the local store first and calls the server only on a miss. The progress dialog is
        // hidden on every path before the result is shown.
        V2Location loc = V2Location.read(companyCode, warehouseCode, cleanBarcode);
        if (loc != null) {
            Repository.hideProgressDialog();
            onDestinationLocationResolved(loc);
        } else {
            // Query the server
            V2LocationApi.Get(companyCode, warehouseCode, cleanBarcode,
                   () -> {
                       Repository.hideProgressDialog();
                       // After a successful server call the keyed local read is retried. If it
                       // still misses, the no-argument read is tried before reporting the location
                       // as not found.
                       V2Location apiLoc = V2Location.read(companyCode, warehouseCode, cleanBarcode);
                       if (apiLoc == null) apiLoc = V2Location.read();
                       if (apiLoc != null) {
                           onDestinationLocationResolved(apiLoc);
                       } else {
                           Sound.notification();
                           ShowDialog.Error("Ubicación No Encontrada", "La ubicación '" + cleanBarcode + "' no existe en este almacén.");
                       }
                   },
                   () -> {
                       Repository.hideProgressDialog();
                       Sound.notification();
                       ShowDialog.Error("Error", "No se pudo validar la ubicación destino.");
                   });
        }
    }

    private void onDestinationLocationResolved(V2Location loc) {
        // Locks the destination field and button so it cannot be changed afterwards. Setting the
        // field to LocationCode also refires the text watcher without a newline, which clears
        // scannerHandled.
        this.destinationLocation = loc;
        Sound.notification();

        tvDestinationLocationName.setText("📍 Destino: " + loc.LocationCode);
        tvDestinationBadge.setText("Validada");
        tvDestinationBadge.setTextColor(getResources().getColor(R.color.green));
        etDestinationLocationCode.setText(loc.LocationCode);
        etDestinationLocationCode.setEnabled(false);
        btnValidateDestination.setEnabled(false);

        // Open product physical scan section
        sectionProductPlacement.setVisibility(View.VISIBLE);
        btnCompletePlacement.setVisibility(View.VISIBLE);

        forceFocusProduct();
    }

    /**
     * Process scanned physical product reference code.
     */
    private void processProductConfirmationScan(String scannedCode) {
        // Blank product input is ignored silently, with no dialog.
        if (scannedCode == null || scannedCode.trim().isEmpty()) return;

        if (destinationLocation == null || destinationLocation.LocationId <= 0) {
            ShowDialog.Alert("Destino Requerido", "Primero debe validar la ubicación de destino.", true);
            return;
        }

        // Checked after the destination test, so once a completion request is in flight, further
        // scans change nothing.
        if (isCompleting) return;

        String cleanCode = scannedCode.trim();
        // Validate scanned code against the task's expected product
        if (!cleanCode.equalsIgnoreCase(productReference) && !cleanCode.equalsIgnoreCase(productCode)) {
            etProductRef.setText("");
            ShowDialog.Alert("Producto Incorrecto",
                "El producto escaneado no coincide con el producto requerido (" + productReference + ").",
                true, () -> forceFocusProduct());
            return;
        }

        // ── PRIMERA VEZ: Validación de producto ──────────────────────────────
        // Solo confirma que el producto es correcto. NO acumula cantidad.
        // La cantidad se ingresa manualmente después o desde la segunda validación.
        if (!productValidated) {
            productValidated = true;
            Sound.notification();

            if (tvProductSku != null) {
                tvProductSku.setText(productReference + " ✓ Verificado");
                tvProductSku.setTextColor(Color.parseColor("#16A34A"));
            }
            if (tvPlacementProductSku != null) {
                tvPlacementProductSku.setText(productReference + " ✓ Verificado");
                tvPlacementProductSku.setTextColor(Color.parseColor("#16A34A"));
            }

            // Mostrar entrada manual, pre-cargada con la cantidad restante por depositar
            Setting setting = Setting.read();
            allowManualQuantity = (setting != null && setting.SetQuantityOnClick);
            if (allowManualQuantity) {
                layoutManualPlacement.setVisibility(View.VISIBLE);
                // Example: target 10 and placed 3 give pending 7, shown as "7"; a pending of 2.5
                // is shown as "2.5". This value is not clamped, so it can be negative if placed
                // already exceeds target.
                double pending = targetQuantity - currentPlacedQuantity;
                // Format: remove .0 for whole numbers
                String pendingStr = (pending == (long) pending)
                    ? String.valueOf((long) pending)
                    : String.valueOf(pending);
                if (etPlacementQuantity != null) {
                    etPlacementQuantity.setText(pendingStr);
                    // Selecting all lets the operator type over the prefilled value directly.
                    etPlacementQuantity.selectAll();
                    etPlacementQuantity.setHint("Cantidad (" + itemUnit + ")");
                }

                FancyToast.makeText(this,
                    "✓ Producto verificado (" + productReference + "). Confirme cantidad o siga escaneando.",
                    FancyToast.LENGTH_LONG, FancyToast.INFO, false).show();
            } else {
                layoutManualPlacement.setVisibility(View.GONE);
                FancyToast.makeText(this,
                    "✓ Producto verificado (" + productReference + "). Escanee las unidades a colocar.",
                    FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
            }

            etProductRef.setText("");
            forceFocusProduct();
            return;
        }

        // ── SEGUNDA VEZ EN ADELANTE: Escaneo de cantidad acumulada ────────────
        double step = itemReduce > 0 ? itemReduce : 1;
        double newQty = currentPlacedQuantity + step;
        if (newQty > targetQuantity) newQty = targetQuantity;
        currentPlacedQuantity = newQty;

        Sound.notification();
        updatePlacementProgress();

        // Actualizar campo de cantidad manual SOLO si NO tiene el foco del usuario
        Setting setting = Setting.read();
        allowManualQuantity = (setting != null && setting.SetQuantityOnClick);
        // The prefilled pending value is refreshed only when the quantity field lacks focus, so a
        // number the operator is typing is not overwritten.
        if (allowManualQuantity && etPlacementQuantity != null && !etPlacementQuantity.hasFocus()) {
            // Clamped at zero, so the field never shows a negative remainder.
            double pending = Math.max(0.0, targetQuantity - currentPlacedQuantity);
            String pendingStr = (pending == (long) pending)
                ? String.valueOf((long) pending)
                : String.valueOf(pending);
            etPlacementQuantity.setText(pendingStr);
            etPlacementQuantity.selectAll();
        }

        etProductRef.setText("");
        forceFocusProduct();

        // Auto-completar si se alcanzó la cantidad objetivo
        if (currentPlacedQuantity >= targetQuantity) {
            completeInternalTransfer();
        }
    }

    /**
     * Quantity applies only after a destination is set and the product has been verified; it is
     * ignored while completion is in flight.
     */
    private void applyManualPlacementQuantity() {
        if (destinationLocation == null) return;
        if (isCompleting) return;

        // La cantidad manual solo se acepta después de validar el producto
        if (!productValidated) {
            Toast.makeText(this, "Escanee y valide primero el producto físico a colocar.", Toast.LENGTH_SHORT).show();
            forceFocusProduct();
            return;
        }

        String quantityText = etPlacementQuantity.getText().toString().trim();
        if (quantityText.isEmpty()) return;

        try {
            // A non-numeric entry throws here and is caught below, which shows a format error and
            // leaves the quantity unchanged.
            double val = Double.parseDouble(quantityText);
            if (val <= 0) {
                ShowDialog.Alert("Cantidad Inválida", "La cantidad debe ser mayor a 0.", true);
                return;
            }
            // Values above the target are clamped to it, e.g. 15 for a target of 12 becomes 12,
            // which also triggers completion.
            if (val > targetQuantity) val = targetQuantity;

            // El valor ingresado manualmente reemplaza currentPlacedQuantity (no acumula)
            currentPlacedQuantity = val;

            Sound.notification();
            updatePlacementProgress();
            forceFocusProduct();

            // Completar automáticamente si se completó la cantidad objetivo
            if (currentPlacedQuantity >= targetQuantity) {
                completeInternalTransfer();
            }
        } catch (Exception e) {
            ShowDialog.Error("Error", "Formato de cantidad inválido.");
        }
    }

    private void updatePlacementProgress() {
        // Shows raw doubles, e.g. "3.0 / 12.0 UND".
        tvPlacementProgressLabel.setText(currentPlacedQuantity + " / " + targetQuantity + " " + itemUnit);
        int pct = 0;
        if (targetQuantity > 0) {
            // Example: 7 of 12 gives 58.33, which rounds to 58. With a target of 0 the division is
            // skipped and the value stays 0; Math.min below keeps the bars at 100 or less.
            pct = (int) Math.round((currentPlacedQuantity / targetQuantity) * 100);
        }
        progressBarPlacement.setProgress(Math.min(100, pct));
        pbTaskGlobalProgress.setProgress(Math.min(100, pct));
        tvTaskProgressTitle.setText("📊 Progreso: " + pct + "%");
    }

    /**
     * Reached by the complete button or by auto-completion from a scan or manual entry. It can
     * therefore be sent before the target is met.
     */
    private void completeInternalTransfer() {
        if (isCompleting) return;
        if (destinationLocation == null || destinationLocation.LocationId <= 0) {
            ShowDialog.Alert("Destino Requerido", "Debe validar la ubicación destino.", true);
            return;
        }

        // Set before the request is sent, so repeated taps and auto-completion from later scans
        // return at the first check.
        isCompleting = true;
        Repository.showProgressDialog("Asentando en ERP...", "Completando reubicación y generando movimientos contables.");

        int destId = destinationLocation.LocationId;
        String destCode = destinationLocation.LocationCode;
        User user = User.readUser();
        // The stored user's name is preferred, with "WMS_OPERATOR" sent when there is no user or
        // the name is null.
        final String userAlias = (user != null && user.Name != null) ? user.Name : "WMS_OPERATOR";
        final String completionNote = "Reubicación Interna V5 Completada en " + destCode;

        V5TaskApi.CompleteInternalTransferTask(taskId, destId, destCode, companyCode, warehouseCode, costCenterCode, userId, userAlias, completionNote, new V5TaskApi.SimpleTaskCallback() {
            @Override
            public void onSuccess(String message) {
                // isCompleting stays true on success, since the screen finishes and no further
                // input should be accepted.
                Repository.hideProgressDialog();
                Sound.notification();
                FancyToast.makeText(LocationTransferPlacementActivity.this, "Reubicación completada exitosamente.", FancyToast.LENGTH_LONG, FancyToast.SUCCESS, false).show();

                // Close this screen
                finish();
            }

            @Override
            public void onError(String message) {
                Repository.hideProgressDialog();
                // Cleared only on error, so the operator can retry by scanning, applying a
                // quantity or pressing complete again.
                isCompleting = false;
                Sound.notification();
                ShowDialog.Error("Error al Completar Tarea", message);
            }
        });
    }
}
