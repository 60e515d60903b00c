/*
 * Runs one warehouse reception task on a scanning screen. It loads the task's lines and the
 * warehouse settings, then gets the receiving location confirmed, either by a scan or by a start
 * button when ReceptionDockAutoConfirm is on. It then checks each scanned product against the task
 * lines, registers received quantities as PLACEMENT executions or through the pallet block, and
 * completes the task with invoice, packing slip and notes. Per-line totals live in
 * receivedQuantitiesMap keyed by detail Id; they are rebuilt from the server on each load and
 * updated locally after each successful registration. locationReady must be set before product
 * scans or manual quantities are accepted, and finishing is refused until at least one unit has
 * been received.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.reception;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V5TaskApi calls take a success and a failure callback; the success callbacks here read their
 * results from V5TaskApi static fields (taskDetails, scannedLocation, validatedDetail,
 * taskSettings) rather than from callback parameters.
 */
public class ReceptionTaskActivity extends BaseActivity {

    // Toolbar & headers
    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private TextView tvTaskProgressTitle;
    /**
     * Receives a 0–100 percentage computed by updateOverallTaskProgress across all task lines.
     */
    private LinearProgressIndicator pbTaskGlobalProgress;

    // Instructions & location card
    private View layoutInstructions;
    private TextView tvRouteInstructions;
    private TextView tvRecommendedLocation;
    private TextView tvLocationDescription;

    // Inputs & toggles
    private View layoutLocationInputRow;
    private EditText etLocationCode;
    private Button btnValidateLocation;
    /**
     * Visible only when the warehouse setting ReceptionDockAutoConfirm is on and the reception has
     * not been started yet; it starts reception without scanning the location code.
     */
    private Button btnStartReception;

    // Current product card
    private LinearLayout sectionProductValidation;
    private TextView tvProductName;
    private TextView tvProductSku;
    private TextView tvProgressLabel;
    private LinearProgressIndicator progressBar;
    /**
     * layoutProductScan and btnChangeProduct are shown or hidden by
     * ReceptionPalletBlock.syncProductScanControls from updateItemValidationUI, not directly here.
     */
    private View layoutProductScan;
    private TextView btnChangeProduct;

    // Inputs for products & quantity
    private EditText etProductRef;
    private Button btnScanProduct;
    private LinearLayout sectionQuantity;
    private EditText etQuantity;
    private Button btnApplyQuantity;

    // Pallet tracking block (delegated to ReceptionPalletBlock)
    private ReceptionPalletBlock palletBlock;
    private TextView btnViewPallets;
    private TextView btnEditMetadata;

    // Finish button
    private Button btnFinishReception;
    private ImageButton btnClose;

    // State Variables
    private int taskId;
    /**
     * When true, quantities are registered by pallet creation inside palletBlock:
     * applyManualQuantity returns at once, the one-unit-per-scan path is skipped and the quantity
     * section stays hidden.
     */
    private boolean usePallets = false;
    /**
     * Set just before ReceptionPalletsActivity is launched so onResume reloads task state once on
     * return, and not on every resume.
     */
    private boolean openedPalletList = false;
    private String docNumber = "";
    private String companyCode = "";
    private String warehouseCode = "";
    private String costCenterCode = "";
    private String taskType = "RECEPTION";
    private String originWarehouseCode = "";
    /**
     * 0 until read from the extras; falls back to the stored user's id when the extras give 0.
     */
    private int userId;
    
    /**
     * 0 means no reception location yet. It is filled from the first line with a positive
     * recommended destination, from a location scan, or by startReceptionWithoutLocationQr, and is
     * sent with every PLACEMENT and with the final completion.
     */
    private int resolvedReceptionLocationId = 0;
    /**
     * Default "REC" stays when no line names a recommended destination; otherwise the last
     * non-empty name in the detail list wins.
     */
    private String expectedLocationName = "REC";
    /**
     * Gates product scans, manual quantities and which field focusCurrentInput targets; it is set
     * by a valid location scan, by the start button, or on reopening an auto-confirm task that
     * already received goods.
     */
    private boolean locationReady = false;
    /**
     * Blocks a second product scan or quantity while ValidateProduct or ProcessDetail is pending;
     * each result or rejection path clears it again.
     */
    private boolean isProcessingScan = false;
    /**
     * Shared by both scan fields: it makes the nested afterTextChanged caused by setText(clean),
     * and key events during handling, return without validating twice.
     */
    private boolean scannerHandled = false;

    /**
     * Re-read from Setting.read() before each use; together with ReceptionSuggestQtyAutoConfirm it
     * decides whether the quantity section is offered.
     */
    private boolean allowManualQuantity = false;
    /**
     * True after a scanned product matched a task line. Without pallets, a further scan of that
     * same line (lastValidatedDetailId) registers one unit directly.
     */
    private boolean productValidated = false;
    /**
     * Detail Id that productValidated refers to; 0 when no line is validated.
     */
    private int lastValidatedDetailId = 0;

    private String currentInvoice = "";
    private String currentPackingSlip = "";
    private String currentNotes = "";
    /**
     * Makes the documents dialog open automatically at most once per activity instance.
     */
    private boolean initialMetadataPromptShown = false;
    /**
     * Lets the first line's invoice, packing slip and notes seed the dialog only on the first
     * successful load, so later reloads keep the operator's edits.
     */
    private boolean metadataLoadedFromServer = false;

    // Task & Product details
    private List<V5TaskDetail> taskDetailsList;
    /**
     * A missing key is read as 0 everywhere; values are totals per line, not increments.
     */
    private Map<Integer, Double> receivedQuantitiesMap = new HashMap<>();
    /**
     * Line in focus on the product card; currentItemReceived and currentItemExpected below mirror
     * its totals and drive its progress bar and label.
     */
    private V5TaskDetail currentScannedDetail = null;
    private double currentItemReceived = 0;
    private double currentItemExpected = 0;

    
    /**
     * Reads settings and intent extras, starts a settings fetch, then builds the screen. bindViews
     * must run before setupListeners and loadTaskState because both use the bound views and
     * palletBlock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_task);

        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra is read under its capitalized key, with the camelCase key as the default;
            // an intent carrying only "taskId"=7 yields 7, and neither key yields 0.
            taskId = extras.getInt("TASK_ID", extras.getInt("taskId", 0));
            usePallets = extras.getBoolean("UsePallets", extras.getBoolean("usePallets", false));
            docNumber = extras.getString("DocNumber", extras.getString("docNumber", ""));
            taskType = extras.getString("TaskType", extras.getString("taskType", "RECEPTION"));
            companyCode = extras.getString("CompanyCode", extras.getString("companyCode", ""));
            warehouseCode = extras.getString("WarehouseCode", extras.getString("warehouseCode", ""));
            originWarehouseCode = extras.getString("OriginWarehouseCode", extras.getString("originWarehouseCode", ""));
            costCenterCode = extras.getString("CostCenterCode", extras.getString("costCenterCode", ""));
            userId = extras.getInt("UserId", extras.getInt("userId", 0));

            // Only applied when extras exist; with no extras at all userId stays 0.
            if (userId == 0 && User.readUser() != null) {
                userId = User.readUser().UserId;
            }
        }

        if (!companyCode.isEmpty() && !warehouseCode.isEmpty()) {
            // The success callback touches palletBlock, which bindViews creates later, so it
            // checks both that palletBlock exists and that the activity is still alive; no failure
            // callback is given.
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, () -> {
                if (!isFinishing() && !isDestroyed() && palletBlock != null) {
                    palletBlock.refreshSettings();
                }
            }, null);
        }

        bindViews();
        setupListeners();
        // loadTaskState loads asynchronously, so focusCurrentInput here runs with locationReady
        // still false and targets the location field.
        loadTaskState();
        focusCurrentInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag is cleared before reloading, so only the first resume after the pallet list
        // refetches.
        if (openedPalletList) {
            openedPalletList = false;
            loadTaskState();
        }
        focusCurrentInput();
    }

    /**
     * Before the location is ready it always focuses the location field. Afterwards it focuses the
     * product field, unless the pallet block claims focus for a product still being palletized.
     */
    public void focusCurrentInput() {
        if (isFinishing() || isDestroyed()) return;
        if (!locationReady) {
            ReceptionPalletBlock.focusEditText(this, etLocationCode);
        } else {
            // productReady is false only when pallets are used, the product is validated, a
            // current line exists, that line is short by more than 0.0001, and
            // palletBlock.requestPreferredFocus() returns true. The call only happens when the
            // first four hold, thanks to short-circuiting. Example: expected 10 with 9.99995
            // received is not below 9.9999, so it counts as complete and the product field gets
            // focus.
            boolean productReady = !usePallets
                    || !productValidated
                    || currentScannedDetail == null
                    || !(currentItemReceived < currentItemExpected - 0.0001)
                    || (palletBlock == null || !palletBlock.requestPreferredFocus());
            // Focus is skipped while the product section is hidden, as it is before the location
            // is confirmed.
            if (productReady
                    && sectionProductValidation != null
                    && sectionProductValidation.getVisibility() == View.VISIBLE) {
                ReceptionPalletBlock.focusEditText(this, etProductRef);
            }
        }
    }

    /**
     * Looks up every view, then builds the pallet block and hides the product and quantity
     * sections until a location is confirmed.
     */
    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        layoutInstructions = findViewById(R.id.layoutInstructions);
        tvRouteInstructions = findViewById(R.id.tvRouteInstructions);
        tvRecommendedLocation = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);

        layoutLocationInputRow = findViewById(R.id.layoutLocationInputRow);
        etLocationCode = findViewById(R.id.etLocationCode);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnStartReception = findViewById(R.id.btnStartReception);

        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        tvProductName = findViewById(R.id.tvProductName);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        progressBar = findViewById(R.id.progressBar);

        layoutProductScan = findViewById(R.id.layoutProductScan);
        btnChangeProduct = findViewById(R.id.btnChangeProduct);

        etProductRef = findViewById(R.id.etProductRef);
        btnScanProduct = findViewById(R.id.btnScanProduct);

        sectionQuantity = findViewById(R.id.sectionQuantity);
        etQuantity = findViewById(R.id.etQuantity);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        btnFinishReception = findViewById(R.id.btnFinishReception);
        btnClose = findViewById(R.id.btnClose);

        // Runs after btnChangeProduct and tvToolbarSubtitle are bound, since setupPalletBlock
        // styles and labels them.
        setupPalletBlock();
        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
    }

    private void setupPalletBlock() {
        btnEditMetadata = findViewById(R.id.btnEditMetadata);
        if (btnEditMetadata != null) {
            // Edit mode: not the finishing action and not the initial prompt, so the cancel button
            // reads "CERRAR".
            btnEditMetadata.setOnClickListener(v -> showReceptionDocsDialog(false, false));
        }
        btnViewPallets = findViewById(R.id.btnViewPallets);
        if (btnViewPallets != null) {
            btnViewPallets.setVisibility(usePallets ? View.VISIBLE : View.GONE);
            btnViewPallets.setOnClickListener(v -> {
                // Set before startActivity so onResume knows to reload received quantities when
                // this screen comes back.
                openedPalletList = true;
                Intent intent = new Intent(this, ReceptionPalletsActivity.class);
                intent.putExtra("TASK_ID", taskId);
                intent.putExtra("UserId", userId);
                intent.putExtra("DocNumber", docNumber);
                startActivity(intent);
            });
        }

        // Host getters are read at call time, so the pallet block always sees the current
        // resolvedReceptionLocationId and userId.
        palletBlock = new ReceptionPalletBlock(this, new ReceptionPalletBlock.Host() {
            @Override public int getTaskId() { return taskId; }
            @Override public int getUserId() { return userId; }
            @Override public String getCompanyCode() { return companyCode; }
            @Override public String getWarehouseCode() { return warehouseCode; }
            @Override public int getReceptionLocationId() { return resolvedReceptionLocationId; }

            @Override
            public void onPalletCreated(int detailId, double processedQty) {
                receivedQuantitiesMap.put(detailId, processedQty);
                boolean completedCurrent = false;
                if (currentScannedDetail != null && currentScannedDetail.Id == detailId) {
                    currentItemReceived = processedQty;
                    // Exact comparison, unlike the 0.0001 tolerance used in focusCurrentInput.
                    completedCurrent = currentItemReceived >= currentItemExpected;
                }
                if (completedCurrent) {
                    productValidated = false;
                    lastValidatedDetailId = 0;
                    if (ReceptionPalletBlock.countPendingSkus(taskDetailsList, receivedQuantitiesMap) > 1) {
                        currentScannedDetail = null;
                        currentItemReceived = 0;
                        currentItemExpected = 0;
                    }
                    checkSinglePendingProductAutoPreload();
                }
                updateItemValidationUI();
                updateOverallTaskProgress();
                checkIfAllCompleted();
                // Focus is moved only when a line completed, so a partial pallet leaves focus
                // where the pallet block put it.
                if (completedCurrent) focusCurrentInput();
            }

            @Override
            public void onPalletCountChanged(int totalPallets) {
                if (btnViewPallets != null) {
                    // Label shows the count the pallet block reports.
                    btnViewPallets.setText("📦 Palets (" + totalPallets + ")");
                }
            }
        }, usePallets);

        if (btnChangeProduct != null) {
            // Three colours passed to styleChip for the change-product chip.
            ReceptionPalletBlock.styleChip(btnChangeProduct,
                    Color.parseColor("#E0F2FE"),
                    Color.parseColor("#7DD3FC"),
                    Color.parseColor("#0369A1"));
            btnChangeProduct.setOnClickListener(v -> switchProductScanMode());
        }

        if (tvToolbarSubtitle != null) {
            // Subtitle reflects the pallet mode chosen at launch; it does not change afterwards.
            tvToolbarSubtitle.setText(usePallets ? "Recepción · Con palets" : "Recepción directa");
        }
    }

    /**
     * Drops only the validation, keeping currentScannedDetail and its totals on the card; the next
     * scan goes through the full product check again.
     */
    private void switchProductScanMode() {
        productValidated = false;
        lastValidatedDetailId = 0;
        if (etProductRef != null) etProductRef.setText("");
        updateItemValidationUI();
        focusCurrentInput();
    }

    /**
     * Wires buttons and the scanner-friendly inputs; each scan field reacts to a newline in its
     * text, to a hardware ENTER and to IME actions.
     */
    private void setupListeners() {
        if (btnClose != null) btnClose.setOnClickListener(v -> onBackPressed());
        if (btnValidateLocation != null) btnValidateLocation.setOnClickListener(v -> validateLocationInput());
        if (btnStartReception != null) btnStartReception.setOnClickListener(v -> startReceptionWithoutLocationQr());

        // Scanner input: a trailing newline triggers validation
        if (etLocationCode != null) {
            // Example: a scanner types "A-01\n"; the newline is stripped, the field is set to
            // "A-01" and validateLocationInput runs. The nested watcher call from setText returns
            // early because scannerHandled is true.
            etLocationCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    if (scannerHandled) return;
                    if (s != null && s.toString().contains("\n")) {
                        scannerHandled = true;
                        String clean = s.toString().replace("\n", "").trim();
                        etLocationCode.setText(clean);
                        if (!clean.isEmpty()) validateLocationInput();
                        scannerHandled = false;
                    }
                }
            });
            // Consumes only ENTER key-down; any other key, or a key arriving while a scan is being
            // handled, is left to normal processing.
            etLocationCode.setOnKeyListener((v, keyCode, event) -> {
                if (scannerHandled) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    scannerHandled = true;
                    validateLocationInput();
                    scannerHandled = false;
                    return true;
                }
                return false;
            });
            // Accepts DONE, NEXT and SEARCH soft-keyboard actions as well as ENTER key-down.
            etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    validateLocationInput();
                    return true;
                }
                return false;
            });
        }

        if (btnScanProduct != null) btnScanProduct.setOnClickListener(v -> processProductScan());
        if (btnApplyQuantity != null) btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        if (etQuantity != null) {
            // Keyboard confirmation of the quantity behaves like pressing the apply button.
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        // Scanner input: same pattern as etLocationCode
        if (etProductRef != null) {
            etProductRef.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    if (scannerHandled) return;
                    if (s != null && s.toString().contains("\n")) {
                        scannerHandled = true;
                        String clean = s.toString().replace("\n", "").trim();
                        etProductRef.setText(clean);
                        // Blank scans stop here; processProductScan also ignores empty input on
                        // its own.
                        if (!clean.isEmpty()) processProductScan();
                        scannerHandled = false;
                    }
                }
            });
            etProductRef.setOnKeyListener((v, keyCode, event) -> {
                if (scannerHandled) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    scannerHandled = true;
                    processProductScan();
                    scannerHandled = false;
                    return true;
                }
                return false;
            });
            // Same IME handling as the location field, feeding processProductScan.
            etProductRef.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    processProductScan();
                    return true;
                }
                return false;
            });
        }


        // The finish dialog opens only after a received-quantity check in
        // showFinishReceptionDialog.
        if (btnFinishReception != null) btnFinishReception.setOnClickListener(v -> showFinishReceptionDialog());
    }

    /**
     * Settings are fetched only when none are cached. Both success and failure continue to
     * fetchDetailsAndRender, so a failed fetch just leaves the auto-confirm and suggest-quantity
     * flags reading false.
     */
    private void loadTaskState() {
        // Fetch settings first if they weren't preloaded
        if (V5TaskApi.taskSettings == null && companyCode != null && warehouseCode != null && !companyCode.isEmpty() && !warehouseCode.isEmpty()) {
            Repository.showProgressDialog("Cargando configuración...", "Consultando reglas del almacén.");
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, this::fetchDetailsAndRender, this::fetchDetailsAndRender);
        } else {
            fetchDetailsAndRender();
        }
    }

    /**
     * Rebuilds all task state from the server, then picks the screen layout: auto-confirm start or
     * resume, or manual location scanning with a one-time documents prompt.
     */
    private void fetchDetailsAndRender() {
        Repository.showProgressDialog("Cargando recepción...", "Consultando ítems de la orden de compra.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            taskDetailsList = V5TaskApi.taskDetails;
            // No lines: only a toast is shown, and the sections keep whatever visibility they
            // already had.
            if (taskDetailsList == null || taskDetailsList.isEmpty()) {
                Toast.makeText(this, "No se encontraron ítems para esta tarea.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Totals are recomputed from scratch, counting only PLACEMENT executions. Example:
            // PLACEMENT 5, PLACEMENT 3 and a 6 of another step type give 8 received.
            receivedQuantitiesMap.clear();
            double totalReceived = 0;
            for (V5TaskDetail d : taskDetailsList) {
                double received = 0;
                if (d.Executions != null) {
                    for (V5TaskExecution ex : d.Executions) {
                        if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                            received += ex.ProcessedQuantity;
                        }
                    }
                }
                receivedQuantitiesMap.put(d.Id, received);
                totalReceived += received;

                // Capture recommended location if set
                if (resolvedReceptionLocationId == 0 && d.RecommendedDestinationLocationId > 0) {
                    resolvedReceptionLocationId = d.RecommendedDestinationLocationId;
                }
                if (d.RecommendedDestinationLocationName != null && !d.RecommendedDestinationLocationName.isEmpty()) {
                    expectedLocationName = d.RecommendedDestinationLocationName;
                }
            }

            if (tvToolbarTitle != null) {
                // Uses the order number when one was passed in, otherwise the task id.
                tvToolbarTitle.setText("📥 " + (!docNumber.isEmpty() ? "OC " + docNumber : "Tarea #" + taskId));
            }
            
            if (tvRecommendedLocation != null) {
                tvRecommendedLocation.setText(expectedLocationName);
            }

            // Fetch location details from server to display real name, description and instructions
            fetchInitialLocationDetails(expectedLocationName);

            // Runs before the current product is refreshed; it uses only the map and the detail
            // list.
            updateOverallTaskProgress();
            // Refresh the values of the product currently being received
            if (currentScannedDetail != null) {
                for (V5TaskDetail d : taskDetailsList) {
                    if (d.Id == currentScannedDetail.Id) {
                        currentScannedDetail = d;
                        Double receivedBoxed = receivedQuantitiesMap.get(d.Id);
                        currentItemReceived = receivedBoxed != null ? receivedBoxed : 0;
                        currentItemExpected = d.ExpectedQuantity;
                        // Validation is restored only for the line validated last and only while
                        // it is still short; otherwise productValidated keeps its current value.
                        if (currentItemReceived < currentItemExpected && lastValidatedDetailId == d.Id) {
                            productValidated = true;
                        }
                        break;
                    }
                }
                updateItemValidationUI();
            }
            if (palletBlock != null) {
                palletBlock.refreshPallets();
            }

            // May replace currentScannedDetail when exactly one line is still short.
            checkSinglePendingProductAutoPreload();
            if (!metadataLoadedFromServer) {
                // Cargamos los datos de documento del primer detalle de la tarea (si existen)
                V5TaskDetail firstDet = taskDetailsList.get(0);
                currentInvoice = firstDet.InvoiceCode != null ? firstDet.InvoiceCode.trim() : "";
                currentPackingSlip = firstDet.PackingSlipCode != null ? firstDet.PackingSlipCode.trim() : "";
                currentNotes = firstDet.ReceptionNotes != null ? firstDet.ReceptionNotes.trim() : "";
                // Marked even when all three values are empty, so the first line is read only
                // once.
                metadataLoadedFromServer = true;
                updateMetadataChipLabel();
            }

            // With auto-confirm the location input row is never shown; reception starts through
            // btnStartReception or resumes directly.
            boolean isReceptionAutoConfirm = V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionDockAutoConfirm;
            if (isReceptionAutoConfirm) {
                if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
                
                // Anything already received means the reception was started before, so the start
                // step is skipped on reopen once a reception location id is known.
                boolean hasStartedReception = (totalReceived > 0 || locationReady) && resolvedReceptionLocationId > 0;
                // Resuming skips the documents prompt by marking it shown, and opens the product
                // section straight away.
                if (hasStartedReception) {
                    locationReady = true;
                    if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
                    if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                    if (btnFinishReception != null) {
                        btnFinishReception.setVisibility(View.VISIBLE);
                    }
                    if (tvLocationDescription != null) {
                        tvLocationDescription.setText("✅ Ubicación confirmada");
                        tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
                    }
                    initialMetadataPromptShown = true;
                    focusCurrentInput();
                } else {
                    // Not started yet: only the start button is offered, and products cannot be
                    // scanned.
                    if (btnStartReception != null) btnStartReception.setVisibility(View.VISIBLE);
                    if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                    if (btnFinishReception != null) btnFinishReception.setVisibility(View.GONE);
                }
            } else {
                // Manual mode: the operator must scan the location; the documents dialog opens on
                // the first load only.
                if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.VISIBLE);
                if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
                
                if (!initialMetadataPromptShown) {
                    initialMetadataPromptShown = true;
                    // Initial-entry mode labels the cancel button "OMITIR".
                    showReceptionDocsDialog(false, true);
                } else {
                    focusCurrentInput();
                }
            }
        }, () -> {
            // Only a toast is shown; the screen keeps its previous state.
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error al cargar detalles de la recepción.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Display only: the looked-up location fills the card, but neither resolvedReceptionLocationId
     * nor locationReady is changed.
     */
    private void fetchInitialLocationDetails(String locCode) {
        // Empty or null input falls back to the "REC" code.
        String finalLocCode = locCode == null || locCode.isEmpty() ? "REC" : locCode;
        V5TaskApi.ScanLocation(companyCode, warehouseCode, finalLocCode, () -> {
            V5PutAwayLocation loc = V5TaskApi.scannedLocation;
            if (loc != null) {
                displayLocationInfo(loc);
            }
        }, () -> {
            // Si el código no existe, mantenemos la etiqueta local
        });
    }

    /**
     * Fills the location card; colours and the "Validada" prefix depend on whether the location is
     * already confirmed.
     */
    private void displayLocationInfo(V5PutAwayLocation loc) {
        if (loc == null) return;

        if (tvRecommendedLocation != null) {
            tvRecommendedLocation.setText(loc.Code);
            if (locationReady) {
                tvRecommendedLocation.setTextColor(getResources().getColor(R.color.reception_primary, getTheme()));
            }
        }

        if (tvLocationDescription != null) {
            // A missing description gets a generic reception label.
            String desc = (loc.Description != null && !loc.Description.isEmpty()) ? loc.Description : "Ubicación de Recepción";
            if (locationReady) {
                tvLocationDescription.setText("✅ Validada: " + desc);
                tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
            } else {
                tvLocationDescription.setText(desc);
                tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_text_secondary, getTheme()));
            }
        }

        if (tvRouteInstructions != null) {
            if (loc.Instructions != null && !loc.Instructions.isEmpty()) {
                tvRouteInstructions.setText(loc.Instructions);
            } else {
                // Without server instructions, a generic instruction naming the location code is
                // shown.
                tvRouteInstructions.setText("Diríjase a " + loc.Code + " para validar la descarga de la mercancía.");
            }
        }
    }

    /**
     * Sums expected and received quantities over all lines. Example: lines of 10 and 30 with 10
     * and 5 received give 15 / 40, and 37.5 is truncated to 37%. Over-receipt is capped at 100,
     * and quantities are shown truncated to whole numbers.
     */
    private void updateOverallTaskProgress() {
        if (taskDetailsList == null || taskDetailsList.isEmpty()) return;

        double totalReceived = 0;
        double totalExpected = 0;
        for (V5TaskDetail d : taskDetailsList) {
            totalExpected += d.ExpectedQuantity;
            Double rec = receivedQuantitiesMap.get(d.Id);
            totalReceived += (rec != null ? rec : 0);
        }

        int percent = totalExpected > 0 ? (int) Math.min(100, (totalReceived * 100 / totalExpected)) : 0;
        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso: " + (int)totalReceived + " / " + (int)totalExpected + " (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(percent);
        }

        if (btnFinishReception != null) {
            // Finish stays disabled and dimmed until something has been received on any line.
            btnFinishReception.setEnabled(totalReceived > 0);
            btnFinishReception.setAlpha(totalReceived > 0 ? 1.0f : 0.5f);
        }
    }

    /**
     * Counts the lines still short. With exactly one, it becomes the current product without being
     * marked validated, so the operator still scans to verify it. With several and no current
     * product, the card prompts for any scan; with none it does nothing.
     */
    private void checkSinglePendingProductAutoPreload() {
        if (taskDetailsList == null || taskDetailsList.isEmpty()) return;

        int pendingCount = 0;
        V5TaskDetail pendingItem = null;
        double pendingRec = 0;

        for (V5TaskDetail d : taskDetailsList) {
            Double rec = receivedQuantitiesMap.get(d.Id);
            double recVal = rec != null ? rec : 0;
            // A line is pending while received is strictly below expected; a line with 0 expected
            // is never pending.
            if (recVal < d.ExpectedQuantity) {
                pendingCount++;
                pendingItem = d;
                pendingRec = recVal;
            }
        }

        if (pendingCount == 1 && pendingItem != null) {
            // Auto-select the single pending product
            currentScannedDetail = pendingItem;
            Double rec = receivedQuantitiesMap.get(pendingItem.Id);
            currentItemReceived = rec != null ? rec : pendingRec;
            currentItemExpected = pendingItem.ExpectedQuantity;

            if (tvProductName != null) {
                tvProductName.setText(pendingItem.ProductName != null ? pendingItem.ProductName : "");
            }
            updateItemValidationUI();
        } else if (pendingCount > 1) {
            if (currentScannedDetail == null) {
                // Reset UI if no product is scanned yet
                if (tvProductName != null) tvProductName.setText("Escanee cualquier producto: " + pendingCount + " pendientes");
                // Product card counters are cleared only when no product is current; an existing
                // selection is kept.
                if (tvProgressLabel != null) tvProgressLabel.setText("0 / 0");
                if (progressBar != null) progressBar.setProgress(0);
            }
        }
    }

    /**
     * Start button path. If no location id is known it resolves expectedLocationName (or "REC")
     * through ScanLocation and accepts it only with a positive Id, then calls
     * completeStartReceptionWithoutQr.
     */
    private void startReceptionWithoutLocationQr() {
        // When the lock helper reports the task blocked, nothing starts; its callback here does
        // nothing.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> {})) {
            return;
        }
        // An id already taken from the task lines needs no server lookup.
        if (resolvedReceptionLocationId > 0) {
            completeStartReceptionWithoutQr();
            return;
        }
        // Resolve the expected reception location code, defaulting to "REC"
        String locQuery = (expectedLocationName != null && !expectedLocationName.trim().isEmpty())
                ? expectedLocationName.trim() : "REC";

        Repository.showProgressDialog("Iniciando recepción...", "Confirmando ubicación receptora.");
        V5TaskApi.ScanLocation(companyCode, warehouseCode, locQuery, () -> {
            Repository.hideProgressDialog();
            V5PutAwayLocation loc = V5TaskApi.scannedLocation;
            if (loc == null || loc.Id <= 0) {
                ShowDialog.Alert("Ubicación no encontrada",
                        "No se pudo resolver la ubicación receptora (" + locQuery + ").", true, null);
                return;
            }
            resolvedReceptionLocationId = loc.Id;
            completeStartReceptionWithoutQr();
        }, () -> {
            Repository.hideProgressDialog();
            ShowDialog.Alert("Error de Red", "No se pudo confirmar la ubicación receptora.", true, null);
        });
    }

    /**
     * Marks the location ready and switches to the product stage. On the first pass the documents
     * dialog opens instead of focusing the product field.
     */
    private void completeStartReceptionWithoutQr() {
        locationReady = true;
        if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
        if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
        if (tvLocationDescription != null) {
            tvLocationDescription.setText("✅ Ubicación confirmada");
            tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
        }
        if (tvRecommendedLocation != null) {
            tvRecommendedLocation.setTextColor(getResources().getColor(R.color.reception_primary, getTheme()));
        }
        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
        if (btnFinishReception != null) btnFinishReception.setVisibility(View.VISIBLE);
        if (!initialMetadataPromptShown) {
            initialMetadataPromptShown = true;
            showReceptionDocsDialog(false, true);
        } else {
            // Preload runs here only when the documents dialog is skipped; after the dialog, focus
            // is restored without a preload.
            checkSinglePendingProductAutoPreload();
            focusCurrentInput();
        }
    }

    /**
     * Accepts whatever location ScanLocation returns for the typed or scanned code. It is not
     * compared with expectedLocationName, and the result replaces resolvedReceptionLocationId.
     */
    private void validateLocationInput() {
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> focusCurrentInput())) {
            // A blocked task also clears the typed code so the next scan starts clean.
            if (etLocationCode != null) etLocationCode.setText("");
            return;
        }
        if (etLocationCode == null) return;
        String locationCode = etLocationCode.getText().toString().trim();
        if (locationCode.isEmpty()) {
            Toast.makeText(this, "Por favor ingrese o escanee la ubicación de recepción.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }

        Repository.showProgressDialog("Validando ubicación...", "Verificando ubicación de recepción.");
        V5TaskApi.ScanLocation(companyCode, warehouseCode, locationCode, () -> {
            Repository.hideProgressDialog();
            V5PutAwayLocation loc = V5TaskApi.scannedLocation;
            // A null location after a successful call is treated as invalid and the field is
            // cleared.
            if (loc != null) {
                resolvedReceptionLocationId = loc.Id;
                locationReady = true;

                displayLocationInfo(loc);

                // Show product scan block
                if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                // Runs after locationReady is set, so a single remaining line is preloaded before
                // focus moves.
                checkSinglePendingProductAutoPreload();
                focusCurrentInput();
                Toast.makeText(this, "Ubicación de recepción confirmada. Puede escanear productos.", Toast.LENGTH_SHORT).show();
            } else {
                if (etLocationCode != null) etLocationCode.setText("");
                ShowDialog.Alert("Ubicación Inválida", "La ubicación no es válida o no existe en este almacén.", true, () -> {
                    focusCurrentInput();
                });
            }
        }, () -> {
            Repository.hideProgressDialog();
            if (etLocationCode != null) etLocationCode.setText("");
            ShowDialog.Alert("Error de Red", "Ubicación no encontrada o error de red.", true, () -> {
                focusCurrentInput();
            });
        });
    }

    /**
     * Checks the task lock, the in-flight flag and the location, then asks the server which
     * product the code belongs to and matches it to a task line by reference. A repeat scan of a
     * validated line without pallets registers one unit (CASE 1); any other match validates the
     * line and offers a quantity (CASE 2).
     */
    private void processProductScan() {
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> focusCurrentInput())) {
            if (etProductRef != null) etProductRef.setText("");
            return;
        }
        // Checked after the lock dialog, so a blocked task still clears the field even during a
        // pending scan.
        if (isProcessingScan) return;

        if (!locationReady) {
            Toast.makeText(this, "Debe validar primero la ubicación de recepción.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }
        if (etProductRef == null) return;
        String scanInput = etProductRef.getText().toString().trim();
        if (scanInput.isEmpty()) return;
        
        // Set before the request; every outcome of the callbacks below clears it, directly or
        // through sendReceptionExecution.
        isProcessingScan = true;
        hideKeyboard();

        Repository.showProgressDialog(getString(R.string.please_wait), "Validando producto...");
        V5TaskApi.ValidateProduct(taskId, scanInput, () -> {
            Repository.hideProgressDialog();
            // The field is cleared before any checks, so every outcome leaves it ready for the
            // next scan.
            if (etProductRef != null) etProductRef.setText(""); // clear for next scan
            V5TaskDetail validated = V5TaskApi.validatedDetail;
            if (validated == null) {
                isProcessingScan = false;
                if (etProductRef != null) etProductRef.setText("");
                ShowDialog.Alert("Producto No Encontrado", "El código leído '" + scanInput + "' no corresponde a ningún producto.", true, () -> {
                    focusCurrentInput();
                });
                return;
            }

            // Search which matching detail is in this task
            V5TaskDetail matchedDetail = null;
            if (taskDetailsList != null) {
                // References are compared case-insensitively. The first matching line still short
                // wins; if all matching lines are complete, the last one is kept. Example: two
                // lines for the same reference at 10/10 and 3/5 select the second.
                for (V5TaskDetail d : taskDetailsList) {
                    if (validated.ProductReference != null && validated.ProductReference.equalsIgnoreCase(d.ProductReference)) {
                        Double rec = receivedQuantitiesMap.get(d.Id);
                        double alreadyRec = (rec != null ? rec : 0);
                        if (alreadyRec < d.ExpectedQuantity) {
                            matchedDetail = d;
                            break;
                        }
                        // Store partial matching detail
                        matchedDetail = d;
                    }
                }
            }

            if (matchedDetail == null) {
                isProcessingScan = false;
                if (etProductRef != null) etProductRef.setText("");
                ShowDialog.Alert("Producto Incorrecto", "El producto leído (" + validated.ProductReference + ") no pertenece a esta tarea.", true, () -> {
                    focusCurrentInput();
                });
                return;
            }

            // Read from the map rather than the card, so it reflects the matched line even when
            // another line was current.
            Double rec = receivedQuantitiesMap.get(matchedDetail.Id);
            double alreadyRec = (rec != null ? rec : 0);

            // CASE 1: Product already validated on the SAME item -> direct increment
            if (productValidated && lastValidatedDetailId == matchedDetail.Id && !usePallets) {
                // Validate quantity
                if (alreadyRec + 1.0 > matchedDetail.ExpectedQuantity) {
                    isProcessingScan = false;
                    if (etProductRef != null) etProductRef.setText("");
                    ShowDialog.Alert("Cantidad Excedida", "El ítem " + matchedDetail.ProductReference + " ya completó la cantidad esperada (" + (int) matchedDetail.ExpectedQuantity + ").", true, () -> {
                        focusCurrentInput();
                    });
                    return;
                }
                
                // Direct send
                currentScannedDetail = matchedDetail;
                currentItemReceived = alreadyRec;
                currentItemExpected = matchedDetail.ExpectedQuantity;
                if (tvProductName != null) {
                    tvProductName.setText(matchedDetail.ProductName != null ? matchedDetail.ProductName : "");
                }

                if (palletBlock != null) {
                    // Shows the pallet block for the matched line so its lot fields apply to it
                    // before validateLot runs; when validateLot returns false nothing is sent.
                    palletBlock.show(matchedDetail, true, alreadyRec, matchedDetail.ExpectedQuantity);
                    if (!palletBlock.validateLot()) {
                        isProcessingScan = false;
                        return;
                    }
                }
                // isProcessingScan stays true here; sendReceptionExecution's callbacks clear it.
                sendReceptionExecution(1.0);
                return;
            }

            // CASE 2: Product detected & requires quantity confirmation or manual quantity selection
            productValidated = true;
            lastValidatedDetailId = matchedDetail.Id;

            currentScannedDetail = matchedDetail;
            currentItemReceived = alreadyRec;
            currentItemExpected = matchedDetail.ExpectedQuantity;

            Sound.notification();

            if (tvProductName != null) {
                tvProductName.setText(matchedDetail.ProductName != null ? matchedDetail.ProductName : matchedDetail.ProductReference);
            }

            updateItemValidationUI();

            // Settings are re-read on each scan, so a change to SetQuantityOnClick applies without
            // reopening the task.
            Setting setting = Setting.read();
            allowManualQuantity = setting != null && setting.SetQuantityOnClick;

            boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;
            
            // The quantity section is offered only without pallets and when either setting asks
            // for it; otherwise the operator keeps scanning units or builds a pallet.
            if (suggestQty && !usePallets) {
                if (sectionQuantity != null) {
                    sectionQuantity.setVisibility(View.VISIBLE);

                    // Pre-fill quantity with pending amount
                    double pending = Math.max(0, currentItemExpected - currentItemReceived);
                    // Whole numbers drop the decimal: 12.0 becomes "12", while 2.5 stays "2.5".
                    String pendingStr = pending == (long) pending ? String.valueOf((long) pending) : String.valueOf(pending);
                    if (etQuantity != null) {
                        etQuantity.setText(pendingStr);
                        // Selected so a typed value replaces the suggestion.
                        etQuantity.selectAll();
                        etQuantity.setHint("Cantidad");
                    }
                }
                Toast.makeText(this, "✓ Producto verificado (" + matchedDetail.ProductReference + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                Toast.makeText(this, usePallets
                                ? "✓ Producto verificado (" + matchedDetail.ProductReference + "). Arme el palet."
                                : "✓ Producto verificado (" + matchedDetail.ProductReference + "). Escanee las unidades a recibir.",
                        Toast.LENGTH_SHORT).show();
            }
            focusCurrentInput();
            isProcessingScan = false;
        }, () -> {
            // On a failed request the field is cleared and no validation state changes.
            isProcessingScan = false;
            Repository.hideProgressDialog();
            if (etProductRef != null) etProductRef.setText("");
            focusCurrentInput();
        });
    }

    /**
     * Registers qtyToProcess units for currentScannedDetail as a PLACEMENT at the reception
     * location, then updates local totals. Callers set isProcessingScan first, and each outcome
     * clears it.
     */
    private void sendReceptionExecution(double qtyToProcess) {
        if (currentScannedDetail == null) {
            isProcessingScan = false;
            focusCurrentInput();
            return;
        }

        Repository.showProgressDialog("Registrando...", "Contando ítem recibido.");
        User user = User.readUser();
        // Alias order: nickname, then name, then the literal "OPERATOR".
        String userAlias = "OPERATOR";
        if (user != null) {
            if (user.Nickname != null) userAlias = user.Nickname;
            else if (user.Name != null) userAlias = user.Name;
        }
        // Lot and expiry are sent only when the pallet block requires a lot; otherwise both are
        // empty strings.
        String lotToSend = palletBlock != null && palletBlock.requiresLot() ? palletBlock.getLotCode() : "";
        String expiryToSend = palletBlock != null && palletBlock.requiresLot() ? palletBlock.getExpiryIso() : "";
        // "PLACEMENT" is the step type fetchDetailsAndRender sums, so a later reload reproduces
        // this local total.
        V5TaskApi.ProcessDetail(
                currentScannedDetail.Id, 
                taskId, 
                currentScannedDetail.ProductReference, 
                qtyToProcess, 
                0,
                resolvedReceptionLocationId, 
                lotToSend, 
                expiryToSend, 
                "",
                "PLACEMENT",
                companyCode, 
                warehouseCode, 
                userAlias, 
                userId, 
                () -> {
                    Repository.hideProgressDialog();
                    isProcessingScan = false;
                    
                    // Update values
                    currentItemReceived += qtyToProcess;
                    receivedQuantitiesMap.put(currentScannedDetail.Id, currentItemReceived);
                    
                    updateItemValidationUI();
                    updateOverallTaskProgress();
                    // Runs before the branch below, so when this unit completes the line and
                    // exactly one other line is short, the branch and the toast below use that
                    // other line's numbers.
                    checkSinglePendingProductAutoPreload(); // Auto switch for the next remaining pending item

                    Setting setting = Setting.read();
                    allowManualQuantity = setting != null && setting.SetQuantityOnClick;

                    boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;
                    // Three outcomes: still short with a suggested quantity refills the pending
                    // amount; complete hides the section and clears validation; still short
                    // without suggestion keeps validation, so the next scan of the same product
                    // counts another unit.
                    if (suggestQty && currentItemReceived < currentItemExpected) {
                        if (sectionQuantity != null) sectionQuantity.setVisibility(View.VISIBLE);
                        
                        // Update pre-filled quantity text
                        double pending = currentItemExpected - currentItemReceived;
                        String pendingStr = pending == (long) pending ? String.valueOf((long) pending) : String.valueOf(pending);
                        if (etQuantity != null) {
                            etQuantity.setText(pendingStr);
                            etQuantity.selectAll();
                        }
                    } else if (currentItemReceived >= currentItemExpected) {
                        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                        productValidated = false;
                        lastValidatedDetailId = 0;
                    }
                    
                    if (etProductRef != null) etProductRef.setText("");
                    focusCurrentInput();

                    // Counts are truncated to whole numbers in the toast.
                    Toast.makeText(this, "Recibido: " + (int) currentItemReceived + " / " + (int) currentItemExpected, Toast.LENGTH_SHORT).show();
                    // Only announces completion; finishing still goes through the finish button.
                    checkIfAllCompleted();
                }, 
                () -> {
                    // On failure local totals stay unchanged; the operator can scan again.
                    Repository.hideProgressDialog();
                    isProcessingScan = false;
                    focusCurrentInput();
                    Toast.makeText(this, "Error al registrar producto recibido.", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Pushes the current line and validation state to the pallet block and the product card, and
     * decides the quantity section's visibility and prefill.
     */
    private void updateItemValidationUI() {
        if (palletBlock != null) {
            palletBlock.show(currentScannedDetail, productValidated, currentItemReceived, currentItemExpected);
        }
        if (tvProgressLabel != null) {
            tvProgressLabel.setText((int) currentItemReceived + " / " + (int) currentItemExpected);
        }
        if (tvProductSku != null) {
            if (currentScannedDetail != null) {
                if (productValidated) {
                    tvProductSku.setText(currentScannedDetail.ProductReference + " ✓ Verificado");
                    tvProductSku.setTextColor(Color.parseColor("#16A34A")); // Green color
                } else {
                    tvProductSku.setText(currentScannedDetail.ProductReference);
                    tvProductSku.setTextColor(Color.parseColor("#64748B"));
                }
            } else {
                tvProductSku.setText("-");
                tvProductSku.setTextColor(Color.parseColor("#64748B"));
            }
        }

        // Example: 3 of 8 received gives 37.5, shown as 37%; 0 expected gives 0.
        int itemPercent = currentItemExpected > 0 ? (int) Math.min(100, (currentItemReceived * 100 / currentItemExpected)) : 0;
        if (progressBar != null) {
            progressBar.setProgress(itemPercent);
        }

        int pendingSkus = ReceptionPalletBlock.countPendingSkus(taskDetailsList, receivedQuantitiesMap);
        double remaining = Math.max(0, currentItemExpected - currentItemReceived);
        ReceptionPalletBlock.syncProductScanControls(layoutProductScan, btnChangeProduct,
                usePallets, productValidated, remaining, pendingSkus);

        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;
        boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;
        if (sectionQuantity != null) {
            // The quantity section needs no pallets, a suggest setting, a current line and a
            // validated product; any one missing hides it.
            sectionQuantity.setVisibility(usePallets || !suggestQty || currentScannedDetail == null || !productValidated
                    ? View.GONE : View.VISIBLE);
        }
        // Prefill is skipped while the field has focus so it does not overwrite what the operator
        // is typing.
        if (suggestQty && currentScannedDetail != null && productValidated && etQuantity != null
                && !etQuantity.hasFocus()) {
            double pending = currentItemExpected - currentItemReceived;
            if (pending > 0) {
                etQuantity.setText(pending == (long) pending ? String.valueOf((long) pending) : String.valueOf(pending));
            } else {
                // Nothing pending leaves the field empty rather than showing 0.
                etQuantity.setText("");
            }
        }
    }

    /**
     * Guard order matters: in-flight work, pallet mode, location, then validated product are
     * checked before the typed quantity is parsed.
     */
    private void applyManualQuantity() {
        if (isProcessingScan) return;
        // Pallet mode registers quantities only through the pallet block.
        if (usePallets) return; 

        if (!locationReady) {
            Toast.makeText(this, "Debe validar primero la ubicación de recepción.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }

        if (!productValidated || currentScannedDetail == null) {
            Toast.makeText(this, "Escanee y valide primero el producto a recibir.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }

        if (etQuantity == null) return;
        String strQty = etQuantity.getText().toString().trim();
        if (strQty.isEmpty()) {
            Toast.makeText(this, "Ingrese una cantidad válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            double qty = Double.parseDouble(strQty);
            if (qty <= 0) {
                Toast.makeText(this, "La cantidad debe ser mayor a 0.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Pending is computed from the map for the current line. Example: expected 10 with 7
            // received and 5 typed gives pending 3, so the excess alert is shown and nothing is
            // sent.
            Double rec = receivedQuantitiesMap.get(currentScannedDetail.Id);
            double alreadyRec = (rec != null ? rec : 0);
            double pending = currentScannedDetail.ExpectedQuantity - alreadyRec;

            if (qty > pending) {
                ShowDialog.Alert("Cantidad Excedida", "La cantidad ingresada (" + qty + ") supera la cantidad pendiente (" + pending + ").", true);
                return;
            }

            // A failed lot check returns without setting isProcessingScan, so the operator can
            // correct the lot and retry.
            if (palletBlock != null && !palletBlock.validateLot()) {
                return;
            }

            hideKeyboard();
            // Set only after all checks pass, just before the request.
            isProcessingScan = true;
            sendReceptionExecution(qty);

        } catch (NumberFormatException e) {
            // Non-numeric text shows a toast; nothing else changes.
            Toast.makeText(this, "Formato de cantidad inválido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the completion toast only when no line is short; with an empty list the loop finds
     * nothing short, so the toast is shown.
     */
    private void checkIfAllCompleted() {
        if (taskDetailsList == null) return;

        boolean allDone = true;
        for (V5TaskDetail d : taskDetailsList) {
            Double rec = receivedQuantitiesMap.get(d.Id);
            double alreadyRec = (rec != null ? rec : 0);
            if (alreadyRec < d.ExpectedQuantity) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            Toast.makeText(this, "🎉 ¡Todos los productos han sido recibidos! Puede finalizar la orden.", Toast.LENGTH_LONG).show();
        }
    }

    /** Refleja si la orden ya tiene factura/conduce cargados. */
    private void updateMetadataChipLabel() {
        if (btnEditMetadata == null) return;
        boolean hasFac = currentInvoice != null && !currentInvoice.isEmpty();
        boolean hasCond = currentPackingSlip != null && !currentPackingSlip.isEmpty();
        // Only invoice and packing slip affect the label; notes alone leave the "+ Fac/Cond" text.
        if (!hasFac && !hasCond) {
            btnEditMetadata.setText("📄 + Fac/Cond");
        } else {
            btnEditMetadata.setText("📄 Fac/Cond ✓ ✎");
        }
    }

    /** Vuelve el foco a donde corresponda tras cerrar el diálogo de documentos. */
    private void focusAfterDocsDialog() {
        // Before a location is ready it focuses the location field; after that it defers to
        // focusCurrentInput.
        if (!locationReady && etLocationCode != null) {
            ReceptionPalletBlock.focusEditText(this, etLocationCode);
        } else {
            focusCurrentInput();
        }
    }

    private void showFinishReceptionDialog() {
        // Controlar que no puedan asentar sin recibir nada
        double totalReceived = 0;
        if (taskDetailsList != null) {
            for (V5TaskDetail d : taskDetailsList) {
                Double rec = receivedQuantitiesMap.get(d.Id);
                totalReceived += (rec != null ? rec : 0);
            }
        }

        if (totalReceived <= 0) {
            Toast.makeText(this, "⚠️ No ha recibido ningún producto. Debe escanear al menos un producto antes de finalizar la recepción.", Toast.LENGTH_LONG).show();
            focusCurrentInput();
            return;
        }

        // Finish mode: confirming the dialog completes the reception.
        showReceptionDocsDialog(true, false);
    }

    /**
     * Diálogo unificado de Factura / Nro. Conduce / Comentarios.
     * - isFinishMode = true: acción final de la orden ("Finalizar Recepción", asienta la recepción).
     * - isFinishMode = false: edición opcional desde la orden (guarda/omite y deja seguir recibiendo).
     * - isInitialEntry = true: primera apertura al entrar a la orden (sugiere omitir en vez de cerrar).
     */
    private void showReceptionDocsDialog(boolean isFinishMode, boolean isInitialEntry) {
        // Inflated with no parent; the dialog is not cancelable, so only its two buttons close it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_finish_reception_v5, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create();

        TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextView tvSubtitle = dialogView.findViewById(R.id.tvDialogSubtitle);
        TextInputEditText etInvoice = dialogView.findViewById(R.id.etInvoice);
        TextInputEditText etPackingSlip = dialogView.findViewById(R.id.etPackingSlip);
        TextInputEditText etNotes = dialogView.findViewById(R.id.etNotes);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirmFinish = dialogView.findViewById(R.id.btnConfirmFinish);

        if (tvTitle != null) {
            tvTitle.setText(isFinishMode ? "📋 Finalizar Recepción" : "📄 Datos de la Recepción");
        }
        if (tvSubtitle != null) {
            tvSubtitle.setText(isFinishMode
                    ? "Confirme los comprobantes para registrar formalmente la entrada en el almacén:"
                    : "Opcional: registre Factura, Conduce o Notas para tenerlos disponibles en los palets:");
        }

        // Fields start from the stored values, so edits persist across openings of the dialog.
        if (etInvoice != null) etInvoice.setText(currentInvoice);
        if (etPackingSlip != null) etPackingSlip.setText(currentPackingSlip);
        if (etNotes != null) etNotes.setText(currentNotes);

        if (btnCancel != null) {
            btnCancel.setText(isFinishMode ? "CANCELAR" : (isInitialEntry ? "OMITIR" : "CERRAR"));
            // Cancel discards the typed values, since they are copied into state only on confirm.
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                focusAfterDocsDialog();
            });
        }

        if (btnConfirmFinish != null) {
            btnConfirmFinish.setText(isFinishMode ? "CONFIRMAR" : "GUARDAR");
            btnConfirmFinish.setOnClickListener(v -> {
                String invoice = etInvoice != null ? etInvoice.getText().toString().trim() : "";
                String packingSlip = etPackingSlip != null ? etPackingSlip.getText().toString().trim() : "";
                String notes = etNotes != null ? etNotes.getText().toString().trim() : "";

                // Finish mode stores the values and passes them directly to the completion
                // request; no separate metadata save is made.
                if (isFinishMode) {
                    // Asienta la recepción formalmente
                    currentInvoice = invoice;
                    currentPackingSlip = packingSlip;
                    currentNotes = notes;
                    updateMetadataChipLabel();
                    dialog.dismiss();
                    executeCompleteReception(invoice, packingSlip, notes);
                } else {
                    // Edición opcional desde la orden: guarda solo si hubo cambios
                    boolean changed = !(invoice.equals(currentInvoice)
                            && packingSlip.equals(currentPackingSlip)
                            && notes.equals(currentNotes));
                    // Local values are updated before the save and kept even if the save fails.
                    currentInvoice = invoice;
                    currentPackingSlip = packingSlip;
                    currentNotes = notes;
                    updateMetadataChipLabel();
                    dialog.dismiss();
                    if (!changed) {
                        focusAfterDocsDialog();
                        return;
                    }
                    Repository.showProgressDialog("Guardando datos...", "Registrando comprobantes de la recepción.");
                    V5TaskApi.SaveReceptionMetadata(taskId, invoice, packingSlip, notes, userId, () -> {
                        Repository.hideProgressDialog();
                        Toast.makeText(this, "📄 Comprobantes guardados.", Toast.LENGTH_SHORT).show();
                        focusAfterDocsDialog();
                    }, () -> {
                        Repository.hideProgressDialog();
                        focusAfterDocsDialog();
                    });
                }
            });
        }

        dialog.show();
    }

    /**
     * Completes the task on the server with the documents, cost centre and reception location.
     * Success closes the screen; failure keeps it open with the stored documents, so confirming
     * again resends them.
     */
    private void executeCompleteReception(String invoice, String packingSlip, String notes) {
        Repository.showProgressDialog("Finalizando recepción...", "Asentando entrada formal en el almacén.");
        User user = User.readUser();
        String userAlias = "OPERATOR";
        if (user != null) {
            // Same alias order as sendReceptionExecution: nickname, name, then "OPERATOR".
            if (user.Nickname != null) userAlias = user.Nickname;
            else if (user.Name != null) userAlias = user.Name;
        }

        V5TaskApi.CompleteReceptionTask(
                taskId, 
                companyCode, 
                warehouseCode, 
                costCenterCode, 
                invoice, 
                packingSlip, 
                notes, 
                resolvedReceptionLocationId, 
                userId, 
                userAlias, 
                () -> {
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "✅ Recepción completada y asentada exitosamente.", Toast.LENGTH_LONG).show();
                    // Success closes this screen.
                    finish();
                }, 
                () -> {
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Error al asentar la recepción en el sistema.", Toast.LENGTH_LONG).show();
                    // After a failure the operator stays on the task and can try to finish again.
                    focusCurrentInput();
                }
        );
    }
}
