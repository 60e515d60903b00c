/*
 * Drives the destination-side receipt of a warehouse transfer task: it loads the task's detail
 * lines, confirms a reception location, then lets the operator validate products by scanning their
 * reference and record received quantities until the task is completed on the server. Location
 * readiness gates product scanning, and a validated product gates quantity entry, so
 * locationReady, productValidated and currentScannedDetail decide what each input does. Without
 * pallets, quantities go straight to the detail-processing call; with pallets,
 * ReceptionPalletBlock records them and reports back through host callbacks. receivedQuantitiesMap
 * holds the per-line received totals that every progress, pending and completion check reads.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.transfer;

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
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionPalletBlock;
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionPalletsActivity;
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
 * The flows below pass state through the shared fields declared here rather than through
 * parameters, so what a handler does depends on the flags left by whichever handler ran before it.
 */
public class TransferReceptionTaskActivity extends BaseActivity {
    /**
     * Task identifier sent with every detail, pallet and completion call; taken from the launching
     * intent and left at 0 when the intent carries no extras.
     */
    private int taskId;
    /**
     * Operator id, from the intent or, when that yields 0, from the stored user; sent with each
     * processing and completion call and passed to the pallet block and pallet list.
     */
    private int userId;
    /**
     * Selects pallet mode: when true, quantities are recorded only by building pallets in
     * ReceptionPalletBlock, and the direct-record paths refuse with a message.
     */
    private boolean usePallets = false;
    private String docNumber = "";
    private String companyCode = "";
    private String warehouseCode = "";
    private String originWarehouseCode = "";
    /**
     * Destination warehouse; defaults to warehouseCode when the intent lacks it, and is the
     * warehouse used for location validation, item processing and completion.
     */
    private String destinationWarehouseCode = "";
    private String costCenterCode = "";

    // Ubicación de recepción: el ID interno se resuelve a partir del código
    // recomendado o escaneado.
    private int resolvedReceptionLocationId = 0;
    /**
     * Location code shown on screen and used as the lookup query when the reception starts without
     * a scan; replaced by the first non-empty recommended location name found in the task details,
     * but only while the location is not yet ready.
     */
    private String expectedLocationName = "REC";
    /**
     * Set once the reception location is confirmed by scan, by the start button, or by
     * auto-confirm when quantities already exist; until then product scans and quantity entry are
     * rejected and focus stays on the location field.
     */
    private boolean locationReady = false;

    // UI Views
    private TextView tvToolbarTitle, tvToolbarSubtitle;
    private TextView tvTaskProgressTitle, tvRecommendedLocation, tvLocationDescription, tvRouteInstructions;
    private View layoutInstructions;
    private EditText etLocationCode; // Input validación de ubicación receptora
    private View layoutProductScan;
    private TextView btnChangeProduct;
    private EditText etProductRef; // Input validación de producto ítem actual
    private View layoutLocationInputRow;
    private Button btnValidateLocation, btnStartReception, btnScanProduct, btnFinishReception;
    private ImageButton btnClose;

    private TextView tvProductSku, tvProductName, tvProgressLabel;
    private LinearProgressIndicator progressBar;
    private LinearProgressIndicator pbTaskGlobalProgress;

    // Sección de validación de producto y cantidad
    private LinearLayout sectionProductValidation;
    private LinearLayout sectionQuantity;
    private EditText etQuantity;
    private Button btnApplyQuantity;

    // Bloque compartido de palets (Modo Con Palets)
    private ReceptionPalletBlock palletBlock;
    private TextView btnViewPallets;
    /**
     * Set just before opening the pallet list so onResume knows to reload task state instead of
     * only restoring focus.
     */
    private boolean openedPalletList = false;

    /**
     * Detail lines last returned by the server; null until the first successful load, which is why
     * every loop over it is guarded.
     */
    private List<V5TaskDetail> taskDetailsList;
    /**
     * Re-entrancy guard for product scans and quantity submissions; it must be cleared on each
     * exit path, including both API callbacks, or every later scan is silently ignored.
     */
    private boolean isProcessingScan = false;
    /**
     * Debounce shared by the location and product fields: the editor action and the newline
     * watcher can both fire for one scan, and this flag lets only the first through within 300 ms.
     */
    private boolean scannerHandled = false;
    /**
     * Mirrors the SetQuantityOnClick user setting; it is re-read from Setting before each use, so
     * a changed setting applies without restarting the screen.
     */
    private boolean allowManualQuantity = false;
    /**
     * True after the operator scans the current product's reference; cleared when its line is
     * completed or the product is switched, so the next product must be scanned again before units
     * are counted.
     */
    private boolean productValidated = false;
    /**
     * Detail id of the validated product, 0 when none; a second scan matching this id records one
     * unit instead of validating again.
     */
    private int lastValidatedDetailId = 0;

    /**
     * Received quantity per detail id. Rebuilt from the server's executions on every load, then
     * updated locally after each successful record or pallet callback, so it can run ahead of the
     * server until the next reload. A missing key is read as 0 everywhere.
     */
    private Map<Integer, Double> receivedQuantitiesMap = new HashMap<>();


    // Item actual seleccionado
    private V5TaskDetail currentScannedDetail = null;
    /**
     * Received and expected quantity of currentScannedDetail; both stay 0 when no product is
     * selected, which makes the item progress show 0 / 0 and pending 0.
     */
    private double currentItemReceived = 0;
    private double currentItemExpected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_reception_task);

        // SetQuantityOnClick is read here for the first render; later methods read it again before
        // using it.
        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra is looked up under its capitalized key first and falls back to the
            // lower-camel key, so callers using either spelling work; for example TASK_ID wins
            // over taskId when both are present.
            taskId = extras.getInt("TASK_ID", extras.getInt("taskId", 0));
            usePallets = extras.getBoolean("UsePallets", extras.getBoolean("usePallets", false));
            docNumber = extras.getString("DocNumber", extras.getString("docNumber", ""));
            companyCode = extras.getString("CompanyCode", extras.getString("companyCode", ""));
            warehouseCode = extras.getString("WarehouseCode", extras.getString("warehouseCode", ""));
            originWarehouseCode = extras.getString("OriginWarehouseCode", extras.getString("originWarehouseCode", ""));
            // The destination falls back to warehouseCode, so with only WarehouseCode supplied
            // both fields end up holding the same value.
            destinationWarehouseCode = extras.getString("DestinationWarehouseCode", extras.getString("destinationWarehouseCode", warehouseCode));
            costCenterCode = extras.getString("CostCenterCode", extras.getString("costCenterCode", ""));
            userId = extras.getInt("UserId", extras.getInt("userId", 0));

            // A zero user id from the intent is replaced by the stored user's id, when a user is
            // stored.
            if (userId == 0 && User.readUser() != null) {
                userId = User.readUser().UserId;
            }
        }

        // Obtener reglas del almacén destino (o del almacén genérico si no hay destino)
        // y refrescar el bloque de palets al recibirlas.
        String targetWh = (destinationWarehouseCode != null && !destinationWarehouseCode.isEmpty())
                ? destinationWarehouseCode : warehouseCode;
        // Skipped when either code is empty; loadTaskState then finds no settings and goes
        // straight to the details.
        if (companyCode != null && !companyCode.isEmpty() && targetWh != null && !targetWh.isEmpty()) {
            V5TaskApi.GetTaskSettings(companyCode, targetWh, () -> {
                // The request is sent before bindViews creates palletBlock and may answer after
                // the screen has closed, hence the lifecycle and null guards before refreshing the
                // block.
                if (isFinishing() || isDestroyed() || palletBlock == null) return;
                palletBlock.refreshSettings();
            }, null);
        }

        // Order matters: views must be bound before listeners attach to them, and loadTaskState's
        // callbacks write into those views.
        bindViews();
        setupListeners();
        loadTaskState();

        // On creation locationReady is still false, so this puts focus on the location field.
        focusCurrentInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the pallet list reloads everything, because pallets built or removed
        // there change received quantities; loadTaskState refocuses when it finishes. Any other
        // resume only restores focus.
        if (openedPalletList) {
            // Volvimos de la lista de palets: re-consulta y redibuja.
            openedPalletList = false;
            loadTaskState();
        } else {
            focusCurrentInput();
        }
    }

    /**
     * Focus goes to the first input the operator still needs: the location field until
     * locationReady, then the pallet block while a validated product in pallet mode still has
     * quantity pending, otherwise the product field when its section is visible or absent from the
     * layout.
     */
    public void focusCurrentInput() {
        if (isFinishing() || isDestroyed()) return;
        // While the location is unconfirmed its field always takes focus, whatever the product
        // state.
        if (!locationReady) {
            ReceptionPalletBlock.focusEditText(this, etLocationCode);
        } else if (usePallets && productValidated && currentScannedDetail != null
                && currentItemReceived < currentItemExpected - 0.0001 && palletBlock != null
                && palletBlock.requestPreferredFocus()) {
            // En modo palet, mientras quede cantidad por etiquetar, el bloque de palets
            // toma el foco.
        } else if (sectionProductValidation == null || sectionProductValidation.getVisibility() == View.VISIBLE) {
            // Reached when the location is ready and the pallet branch did not apply or
            // requestPreferredFocus returned false; that branch's body is empty, so focus there
            // depends entirely on the call, and its 0.0001 margin treats, for example, 9.99995
            // received of 10 as complete.
            ReceptionPalletBlock.focusEditText(this, etProductRef);
        }
    }

    /**
     * Any view missing from the layout stays null, which is why every later use of these fields is
     * null-checked.
     */
    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);
        tvRecommendedLocation = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);
        tvRouteInstructions = findViewById(R.id.tvRouteInstructions);
        layoutInstructions = findViewById(R.id.layoutInstructions);
        etLocationCode = findViewById(R.id.etLocationCode);

        layoutProductScan = findViewById(R.id.layoutProductScan);
        btnChangeProduct = findViewById(R.id.btnChangeProduct);
        etProductRef = findViewById(R.id.etProductRef);

        layoutLocationInputRow = findViewById(R.id.layoutLocationInputRow);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnStartReception = findViewById(R.id.btnStartReception);
        btnScanProduct = findViewById(R.id.btnScanProduct);
        btnFinishReception = findViewById(R.id.btnFinishReception);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        sectionQuantity = findViewById(R.id.sectionQuantity);
        etQuantity = findViewById(R.id.etQuantity);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        progressBar = findViewById(R.id.progressBar);

        btnClose = findViewById(R.id.btnClose);

        // Runs after the finds above because setupPalletBlock reads btnChangeProduct and
        // tvToolbarSubtitle.
        setupPalletBlock();

        if (sectionQuantity != null) {
            sectionQuantity.setVisibility(View.GONE); // Oculta hasta que se valide el producto
        }

        if (tvToolbarTitle != null) {
            tvToolbarTitle.setText("Recepción de Transferencia");
        }
    }

    /** Cablea el bloque compartido de palets, el acceso a la lista de palets y el
     *  chip para cambiar de producto. */
    private void setupPalletBlock() {
        // Entrada a la lista de palets.
        btnViewPallets = findViewById(R.id.btnViewPallets);
        // The pallet list entry is shown only in pallet mode.
        if (btnViewPallets != null) {
            btnViewPallets.setVisibility(usePallets ? View.VISIBLE : View.GONE);
            btnViewPallets.setOnClickListener(v -> {
                // Flag set before launching so that onResume reloads task state on return.
                openedPalletList = true;
                Intent intent = new Intent(TransferReceptionTaskActivity.this, ReceptionPalletsActivity.class);
                intent.putExtra("TASK_ID", taskId);
                intent.putExtra("UserId", userId);
                intent.putExtra("DocNumber", docNumber);
                startActivity(intent);
            });
        }

        // Bloque compartido de palets: la UI vive en el layout de esta pantalla.
        palletBlock = new ReceptionPalletBlock(this, new ReceptionPalletBlock.Host() {
            @Override public int getTaskId() { return taskId; }
            @Override public int getUserId() { return userId; }
            @Override public String getCompanyCode() { return companyCode; }
            @Override public String getWarehouseCode() {
                // Same destination-or-default warehouse choice as in onCreate and loadTaskState.
                return (destinationWarehouseCode != null && !destinationWarehouseCode.isEmpty())
                        ? destinationWarehouseCode : warehouseCode;
            }
            // Still 0 until a location is resolved by recommendation, scan or the start button.
            @Override public int getReceptionLocationId() { return resolvedReceptionLocationId; }
            @Override public void onPalletCreated(int detailId, double processedQty) {
                // Reflejar localmente la cantidad procesada informada por el bloque de palets.
                receivedQuantitiesMap.put(detailId, processedQty);
                if (currentScannedDetail != null && currentScannedDetail.Id == detailId) {
                    currentItemReceived = processedQty;
                }
                // Only completing the currently selected line triggers the reset below; reports
                // for other lines just update the map, progress and completion message.
                boolean completedCurrent = currentScannedDetail != null && currentScannedDetail.Id == detailId
                        && currentItemReceived >= currentItemExpected;
                if (completedCurrent) {
                    // Se completó el renglón en curso: el siguiente producto debe validarse de nuevo.
                    productValidated = false;
                    lastValidatedDetailId = 0;
                    // Con más de un SKU pendiente, el operador elige el siguiente escaneándolo.
                    if (ReceptionPalletBlock.countPendingSkus(taskDetailsList, receivedQuantitiesMap) > 1) {
                        currentScannedDetail = null;
                        currentItemReceived = 0;
                        currentItemExpected = 0;
                    }
                    // Con un solo SKU restante, se precarga automáticamente.
                    checkSinglePendingProductAutoPreload();
                }
                updateItemValidationUI();
                updateGlobalTaskProgress();
                checkIfAllCompleted();
                // Refocus only after a completion, so an ordinary pallet report does not pull
                // focus away from the pallet block's own inputs.
                if (completedCurrent) {
                    focusCurrentInput();
                }
            }
            @Override public void onPalletCountChanged(int totalPallets) {
                // Keeps the pallet list button label in step with the block's pallet count.
                if (btnViewPallets != null) btnViewPallets.setText("📦 Palets (" + totalPallets + ")");
            }
        }, usePallets);

        // Chip para cambiar de producto durante el escaneo.
        if (btnChangeProduct != null) {
            ReceptionPalletBlock.styleChip(btnChangeProduct, Color.parseColor("#E0F2FE"),
                    Color.parseColor("#7DD3FC"), Color.parseColor("#0369A1"));
            btnChangeProduct.setOnClickListener(v -> switchProductScanMode());
        }

        if (tvToolbarSubtitle != null) {
            // This subtitle only lasts until fetchDetailsAndRender overwrites it with the document
            // number and origin warehouse.
            tvToolbarSubtitle.setText(usePallets ? "📦 Con palets · arme y etiquete" : "📥 Directa · sin palets");
        }
    }

    /** Quita la validación del producto actual y vuelve al campo de producto para
     *  escanear otro. */
    private void switchProductScanMode() {
        // Only the validation is dropped; currentScannedDetail and its quantities remain, so the
        // progress display keeps the last product until another one is scanned.
        productValidated = false;
        lastValidatedDetailId = 0;
        if (etProductRef != null) etProductRef.setText("");
        updateItemValidationUI();
        focusCurrentInput();
    }

    private void setupListeners() {
        if (btnClose != null) {
            // Closing finishes the activity without completing the task; quantities already
            // recorded on the server stay recorded.
            btnClose.setOnClickListener(v -> finish());
        }

        if (btnValidateLocation != null) {
            btnValidateLocation.setOnClickListener(v -> handleLocationValidation());
        }
        if (btnStartReception != null) {
            btnStartReception.setOnClickListener(v -> startReceptionWithoutLocationQr());
        }

        if (btnScanProduct != null) {
            btnScanProduct.setOnClickListener(v -> handleProductScan());
        }

        if (btnApplyQuantity != null) {
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }

        if (etQuantity != null) {
            // Done, Next, Search or a hardware Enter key-down all submit the quantity; returning
            // true consumes the event so the keyboard takes no further action.
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        if (sectionProductValidation != null) {
            // Tapping the product validation area opens the quantity dialog for the selected
            // product.
            sectionProductValidation.setOnClickListener(v -> handleManualQuantityConfirmation());
        }

        if (btnFinishReception != null) {
            btnFinishReception.setOnClickListener(v -> showFinishReceptionDialog());
        }

        if (etLocationCode != null) {
            // Unlike the quantity field, the location field accepts Done, Search or Enter key-down
            // but not Next.
            etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // The debounce flag is checked and set before validating and cleared 300 ms
                    // later, so an editor action and a newline arriving for the same scan trigger
                    // a single validation.
                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleLocationValidation();
                        etLocationCode.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });
            etLocationCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Scanners that end input with a newline instead of an editor action are
                    // handled here. setText with the cleaned text fires this watcher again, but
                    // that text has no newline so it stops there; for example " REC01\n" becomes
                    // "REC01".
                    if (s != null && s.toString().contains("\n")) {
                        String clean = s.toString().replace("\n", "").trim();
                        etLocationCode.setText(clean);
                        if (!scannerHandled) {
                            scannerHandled = true;
                            handleLocationValidation();
                            etLocationCode.postDelayed(() -> scannerHandled = false, 300);
                        }
                    }
                }
            });
        }

        // The product field uses the same editor-action and newline handling, and the same shared
        // debounce flag, as the location field.
        if (etProductRef != null) {
            etProductRef.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleProductScan();
                        etProductRef.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });
            etProductRef.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null && s.toString().contains("\n")) {
                        String clean = s.toString().replace("\n", "").trim();
                        etProductRef.setText(clean);
                        if (!scannerHandled) {
                            scannerHandled = true;
                            handleProductScan();
                            etProductRef.postDelayed(() -> scannerHandled = false, 300);
                        }
                    }
                }
            });
        }
    }

    /**
     * Settings live in a static field on V5TaskApi, so they may already be present from onCreate's
     * request or an earlier screen; they are fetched first only when absent.
     */
    private void loadTaskState() {
        // Si aún no hay reglas del almacén, se consultan antes de cargar los renglones.
        String targetWh = (destinationWarehouseCode != null && !destinationWarehouseCode.isEmpty())
                ? destinationWarehouseCode : warehouseCode;
        if (V5TaskApi.taskSettings == null && companyCode != null && targetWh != null
                && !companyCode.isEmpty() && !targetWh.isEmpty()) {
            Repository.showProgressDialog("Cargando configuración...", "Consultando reglas del almacén.");
            // The same method is passed as success and failure callback, so details always load;
            // if settings are still null afterwards, the auto-confirm and quantity-suggestion
            // checks treat them as off.
            V5TaskApi.GetTaskSettings(companyCode, targetWh,
                    this::fetchDetailsAndRender, this::fetchDetailsAndRender);
        } else {
            fetchDetailsAndRender();
        }
    }

    private void fetchDetailsAndRender() {
        // Reloads the task's lines and rebuilds all derived state from them; runs on first load,
        // after settings arrive, and on return from the pallet list.
        Repository.showProgressDialog("Cargando recepción...", "Consultando los renglones del despacho en tránsito.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            // Reads the list the API leaves in its static field after a successful call.
            taskDetailsList = V5TaskApi.taskDetails;

            // The map is cleared and refilled from server data, discarding local totals; a line's
            // received quantity is the sum of its executions' processed quantities, so executions
            // of 4 and 6 give 10.
            receivedQuantitiesMap.clear();
            int foundRecLocId = 0;
            String foundRecLocCode = "REC";
            double totalReceived = 0;
            if (taskDetailsList != null) {
                for (V5TaskDetail d : taskDetailsList) {
                    double qty = 0.0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            qty += ex.ProcessedQuantity;
                        }
                    }
                    receivedQuantitiesMap.put(d.Id, qty);
                    totalReceived += qty;

                    // Tomar la primera ubicación receptora recomendada por el backend
                    if (foundRecLocId == 0) {
                        if (d.RecommendedDestinationLocationId > 0) {
                            foundRecLocId = d.RecommendedDestinationLocationId;
                            if (d.RecommendedDestinationLocationName != null && !d.RecommendedDestinationLocationName.isEmpty()) {
                                foundRecLocCode = d.RecommendedDestinationLocationName;
                            }
                        }
                    }
                }
            }

            // A location already confirmed keeps its resolved id and name on reload, so returning
            // from the pallet list cannot swap a scanned location for the recommendation.
            if (foundRecLocId > 0 && !locationReady) {
                resolvedReceptionLocationId = foundRecLocId;
                expectedLocationName = foundRecLocCode;
            }

            if (tvRecommendedLocation != null) {
                tvRecommendedLocation.setText(expectedLocationName);
            }
            if (tvLocationDescription != null) {
                tvLocationDescription.setText("Recepción (" + destinationWarehouseCode + ")");
            }
            if (tvToolbarSubtitle != null) {
                tvToolbarSubtitle.setText("Despacho #" + docNumber + " (Origen: " + originWarehouseCode + ")");
            }

            // Progress, auto-preload and the completion check run after the map is rebuilt, since
            // all three read it.
            updateGlobalTaskProgress();
            checkSinglePendingProductAutoPreload();
            checkIfAllCompleted();

            // Con ReceptionDockAutoConfirm no se escanea la ubicación: se confirma con el
            // botón de inicio o queda lista si ya hay cantidades recibidas.
            boolean isReceptionAutoConfirm = V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionDockAutoConfirm;
            // With auto-confirm the scan row is hidden. If anything was already received, as when
            // reopening a partly received task, the reception counts as started and the location
            // ready; otherwise the start button must be pressed first.
            if (isReceptionAutoConfirm) {
                if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
                if (totalReceived > 0 || locationReady) {
                    // Recepción ya iniciada -> ubicación lista.
                    locationReady = true;
                    if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
                    if (tvLocationDescription != null) {
                        tvLocationDescription.setText("✅ Ubicación confirmada (" + destinationWarehouseCode + ")");
                        tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
                    }
                    if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                    if (btnFinishReception != null) btnFinishReception.setVisibility(View.VISIBLE);
                } else {
                    // Primer inicio: pedir confirmación explícita con el botón de inicio.
                    if (btnStartReception != null) btnStartReception.setVisibility(View.VISIBLE);
                    if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                    if (btnFinishReception != null) btnFinishReception.setVisibility(View.GONE);
                }
            } else {
                // Without auto-confirm the location must be scanned, so the scan row shows and the
                // start button stays hidden.
                if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.VISIBLE);
                if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
            }

            focusCurrentInput();
        }, () -> {
            // On failure the previous list and map are left as they were, since the map is only
            // cleared in the success path.
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error al cargar los renglones de la transferencia.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
        });
    }

    /**
     * Si la transferencia tiene un solo renglón pendiente, lo fija como producto actual
     * y muestra su referencia, nombre y progreso. Con varios pendientes y ninguno
     * seleccionado, pide escanear un producto.
     */
    private void checkSinglePendingProductAutoPreload() {
        if (taskDetailsList == null || taskDetailsList.isEmpty()) return;

        V5TaskDetail singlePending = null;
        int pendingCount = 0;

        // A line is pending while its received quantity is below expected; the loop keeps the last
        // pending line it sees, which is the answer only when exactly one is pending.
        for (V5TaskDetail d : taskDetailsList) {
            Double rec = receivedQuantitiesMap.get(d.Id);
            double recQty = rec != null ? rec : 0.0;
            if (recQty < d.ExpectedQuantity) {
                pendingCount++;
                singlePending = d;
            }
        }

        // Example: lines expecting 10 and 5 with 10 and 2 received give one pending line, the
        // second, which becomes current with 2 received of 5.
        if (pendingCount == 1 && singlePending != null) {
            // Único renglón pendiente -> queda como producto actual.
            currentScannedDetail = singlePending;
            Double singleRec = receivedQuantitiesMap.get(singlePending.Id);
            currentItemReceived = singleRec != null ? singleRec : 0.0;
            currentItemExpected = singlePending.ExpectedQuantity;

            if (tvProductSku != null) {
                tvProductSku.setText(singlePending.ProductReference);
                tvProductSku.setTextColor(Color.parseColor("#64748B"));
            }
            if (tvProductName != null) {
                tvProductName.setText(singlePending.ProductName != null ? singlePending.ProductName : singlePending.ProductReference);
            }
            updateItemValidationUI();

            // The validation section is shown only once the location is ready; before that the
            // preload just fills the labels.
            if (sectionProductValidation != null && locationReady) {
                sectionProductValidation.setVisibility(View.VISIBLE);
            }
            if (tvToolbarSubtitle != null) {
                tvToolbarSubtitle.setText("Despacho #" + docNumber + " • " + singlePending.ProductReference);
            }
        } else if (pendingCount > 1 && currentScannedDetail == null) {
            // With several lines pending and nothing selected, a prompt with the pending count
            // replaces the product name and item progress resets; with no pending lines nothing
            // changes at all.
            if (tvProductName != null) {
                tvProductName.setText("Escanee cualquier producto: " + pendingCount + " pendientes");
            }
            if (tvProgressLabel != null) {
                tvProgressLabel.setText("0 / 0");
            }
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
        }
    }

    private void updateGlobalTaskProgress() {
        if (taskDetailsList == null || taskDetailsList.isEmpty()) return;
        double totalExpected = 0;
        double totalReceived = 0;
        for (V5TaskDetail d : taskDetailsList) {
            totalExpected += d.ExpectedQuantity;
            Double rec = receivedQuantitiesMap.get(d.Id);
            totalReceived += (rec != null ? rec : 0.0);
        }
        // Percent is received over expected across all lines, truncated and capped at 100; for
        // example 6 of 15 gives 40, and over-receipt never shows above 100. A zero expected total
        // gives 0 instead of dividing by zero.
        int percent = totalExpected > 0 ? (int) Math.min(100.0, (totalReceived * 100.0) / totalExpected) : 0;
        if (tvTaskProgressTitle != null) {
            // Quantities are cast to int for display, so 2.5 received shows as 2.
            tvTaskProgressTitle.setText("📊 Progreso: " + (int)totalReceived + " / " + (int)totalExpected + " (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(percent);
        }
    }

    // -------------------------------------------------------------------------
    // Reception dock location (start without scan / scanned location validation)
    // -------------------------------------------------------------------------
    private void startReceptionWithoutLocationQr() {
        // When checkAndShowInsideTaskBlocked returns true the start is abandoned; the empty
        // callback means nothing runs after its dialog.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> {})) return;
        // An id already known from the recommended location is used directly, with no lookup.
        if (resolvedReceptionLocationId > 0) {
            completeStartReceptionWithoutQr();
            return;
        }

        // Otherwise the expected location name, or REC when blank, is looked up in the destination
        // warehouse to obtain its id.
        String wh = (destinationWarehouseCode != null && !destinationWarehouseCode.isEmpty()) ? destinationWarehouseCode : warehouseCode;
        String locQuery = (expectedLocationName != null && !expectedLocationName.trim().isEmpty())
                ? expectedLocationName.trim() : "REC";
        Repository.showProgressDialog("Iniciando recepción...", "Confirmando bahía receptora.");
        V5TaskApi.ScanLocation(
            companyCode,
            wh,
            locQuery,
            () -> {
                Repository.hideProgressDialog();
                V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                // A missing location or an id of 0 leaves the reception unstarted, with the start
                // button still available to retry.
                if (loc != null && loc.Id > 0) {
                    resolvedReceptionLocationId = loc.Id;
                    completeStartReceptionWithoutQr();
                } else {
                    ShowDialog.Alert("Ubicación no encontrada", "No se pudo resolver la ubicación receptora (" + locQuery + ").", true, null);
                }
            },
            () -> {
                Repository.hideProgressDialog();
                ShowDialog.Alert("Error de Red", "No se pudo confirmar la ubicación receptora.", true, null);
            }
        );
    }

    /**
     * Shared end of both start paths: marks the location ready and shows the same confirmed state
     * fetchDetailsAndRender shows for an already started auto-confirm reception, then tries to
     * preload a lone pending product.
     */
    private void completeStartReceptionWithoutQr() {
        locationReady = true;
        if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
        if (btnStartReception != null) btnStartReception.setVisibility(View.GONE);
        if (tvLocationDescription != null) {
            tvLocationDescription.setText("✅ Ubicación confirmada (" + destinationWarehouseCode + ")");
            tvLocationDescription.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
        }
        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
        if (btnFinishReception != null) btnFinishReception.setVisibility(View.VISIBLE);
        checkSinglePendingProductAutoPreload();
        focusCurrentInput();
    }

    private void handleLocationValidation() {
        String scannedCode = etLocationCode != null ? etLocationCode.getText().toString().trim() : "";
        // An empty field only prompts and refocuses; nothing is sent.
        if (scannedCode.isEmpty()) {
            Toast.makeText(this, "Escanee la ubicación receptora", Toast.LENGTH_SHORT).show();
            if (etLocationCode != null) {
                etLocationCode.setText("");
                etLocationCode.requestFocus();
            }
            focusCurrentInput();
            return;
        }

        // Validar la ubicación escaneada en el almacén destino
        Repository.showProgressDialog("Validando ubicación...", "Verificando bahía receptora.");
        // The scanned code is looked up in destinationWarehouseCode as it stands.
        V5TaskApi.ScanLocation(
            companyCode,
            destinationWarehouseCode,
            scannedCode,
            () -> {
                Repository.hideProgressDialog();
                V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                if (loc != null && loc.Id > 0) {
                    // The resolved id replaces any recommended one, and the field and button are
                    // then disabled; nothing in this screen enables them again.
                    resolvedReceptionLocationId = loc.Id;
                    locationReady = true;
                    if (etLocationCode != null) {
                        // The field is filled with the code returned by the lookup rather than the
                        // raw scanned text.
                        etLocationCode.setText(loc.Code);
                        etLocationCode.setEnabled(false);
                    }
                    if (btnValidateLocation != null) {
                        btnValidateLocation.setEnabled(false);
                        btnValidateLocation.setText("✓ Validada");
                    }
                    if (sectionProductValidation != null) {
                        sectionProductValidation.setVisibility(View.VISIBLE);
                    }
                    checkSinglePendingProductAutoPreload();
                    Toast.makeText(this, "✅ Ubicación receptora confirmada. Proceda a escanear los productos.", Toast.LENGTH_SHORT).show();
                } else {
                    // An invalid or failed lookup clears the field so the next scan starts empty,
                    // and the alert refocuses it when closed.
                    if (etLocationCode != null) etLocationCode.setText("");
                    ShowDialog.Alert("Ubicación Inválida", "La ubicación receptora no es válida en este almacén.", true, () -> focusCurrentInput());
                }
            },
            () -> {
                Repository.hideProgressDialog();
                if (etLocationCode != null) etLocationCode.setText("");
                ShowDialog.Alert("Error de Red", "Error de comunicación al validar ubicación.", true, () -> focusCurrentInput());
            }
        );
    }

    // -------------------------------------------------------------------------
    // Handle Item Validation (product reference or numeric quantity)
    // -------------------------------------------------------------------------
    private void handleProductScan() {
        // Ignored while a previous scan or submission is still being processed.
        if (isProcessingScan) return;
        if (!locationReady) {
            Toast.makeText(this, "⚠️ Primero debe validar la ubicación receptora.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }

        String rawCode = etProductRef != null ? etProductRef.getText().toString().trim() : "";
        // An empty submission with a product selected opens the quantity dialog instead, so Enter
        // on a blank field acts as a quantity shortcut.
        if (rawCode.isEmpty()) {
            // Campo vacío: con un producto seleccionado se pide la cantidad manualmente
            if (currentScannedDetail != null) {
                handleManualQuantityConfirmation();
            } else {
                Toast.makeText(this, "Escanee el código de un producto", Toast.LENGTH_SHORT).show();
                focusCurrentInput();
            }
            return;
        }

        isProcessingScan = true;

        // Buscar el renglón por referencia de producto
        V5TaskDetail matchedDetail = null;
        // Matching is case-insensitive and takes the first line with that reference; input is
        // checked as a product before being read as a number, so a numeric reference always
        // selects its product.
        if (taskDetailsList != null) {
            for (V5TaskDetail d : taskDetailsList) {
                if (d.ProductReference != null && d.ProductReference.equalsIgnoreCase(rawCode)) {
                    matchedDetail = d;
                    break;
                }
            }
        }

        if (matchedDetail != null) {
            // Es un ítem válido: pasar al procesamiento directo
            processProductScanDirect(matchedDetail);
        } else {
            // Si no coincide el producto, ¿es un ingreso numérico de cantidad manual?
            try {
                // A non-matching positive number is taken as a quantity for the selected product:
                // with 10 expected and 7 received, 5 is rejected as over the 3 pending while 3 is
                // recorded.
                double numQty = Double.parseDouble(rawCode);
                if (numQty > 0 && currentScannedDetail != null) {
                    // The guard is released before the checks so their early returns do not leave
                    // scanning blocked, then taken again just before recording.
                    isProcessingScan = false;
                    // Aplicar la cantidad directamente al producto actual seleccionado
                    Double currentRec = receivedQuantitiesMap.get(currentScannedDetail.Id);
                    double alreadyRec = currentRec != null ? currentRec : 0.0;
                    double remaining = currentScannedDetail.ExpectedQuantity - alreadyRec;

                    if (numQty > remaining) {
                        if (etProductRef != null) etProductRef.setText("");
                        ShowDialog.Alert("Cantidad Excedida", "La cantidad ingresada (" + (int)numQty + ") supera la pendiente (" + (int)remaining + ").", true, () -> focusCurrentInput());
                        return;
                    }
                    // Stops here in pallet mode or when the lot check fails.
                    if (!canRecordDirectQuantity(alreadyRec)) return;
                    isProcessingScan = true;
                    executeProcessItem(currentScannedDetail, numQty);
                    return;
                }
            } catch (NumberFormatException e) {
                // No es numérico
            }

            // Non-numeric input, zero or negative numbers, or a number with no product selected
            // all end in the wrong-product alert.
            isProcessingScan = false;
            if (etProductRef != null) etProductRef.setText("");
            ShowDialog.Alert("Producto Incorrecto", "El producto '" + rawCode + "' no pertenece a este despacho.", true, () -> focusCurrentInput());
        }
    }

    // -------------------------------------------------------------------------
    // Confirmación manual de cantidad mediante diálogo
    // -------------------------------------------------------------------------
    private void handleManualQuantityConfirmation() {
        if (!locationReady) {
            Toast.makeText(this, "⚠️ Primero debe validar la ubicación receptora.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }
        if (currentScannedDetail == null) {
            Toast.makeText(this, "Escanee un producto para seleccionarlo.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return;
        }

        // Remaining is computed from the map rather than currentItemReceived, so it matches the
        // loaded or last recorded total for this line.
        Double currentRec = receivedQuantitiesMap.get(currentScannedDetail.Id);
        double alreadyRec = currentRec != null ? currentRec : 0.0;
        double remaining = currentScannedDetail.ExpectedQuantity - alreadyRec;

        if (remaining <= 0) {
            Toast.makeText(this, "Ya ha completado la recepción de este producto.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Abrir un cuadro de texto para que el operador ingrese la cantidad exacta recibida
        final EditText input = new EditText(this);
        // The dialog pre-fills the remaining quantity cast to int, so 2.5 pending is offered as 2,
        // though decimals may be typed.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("Cantidad (Pendiente: " + (int)remaining + ")");
        input.setText(String.valueOf((int)remaining));
        input.setSelectAllOnFocus(true);

        new AlertDialog.Builder(this)
                .setTitle("Confirmar Cantidad Recibida")
                .setMessage("Ingrese la cantidad recibida para " + currentScannedDetail.ProductReference + ":")
                .setView(input)
                .setPositiveButton("Confirmar", (dlg, which) -> {
                    // Builder buttons close the dialog when pressed, so a value failing a check
                    // only shows a toast and the operator must reopen the dialog to try again.
                    String s = input.getText().toString().trim();
                    try {
                        double qty = Double.parseDouble(s);
                        if (qty <= 0) {
                            Toast.makeText(this, "La cantidad debe ser mayor a 0", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (qty > remaining) {
                            Toast.makeText(this, "No puede recibir más de la cantidad pendiente (" + (int)remaining + ")", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The pallet-mode and lot checks run only after the quantity itself
                        // passes, immediately before recording.
                        if (!canRecordDirectQuantity(alreadyRec)) return;
                        executeProcessItem(currentScannedDetail, qty);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Cantidad inválida", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Pallet mode records through pallets only; lot rules apply before any direct record. */
    private boolean canRecordDirectQuantity(double alreadyRec) {
        if (usePallets) {
            Toast.makeText(this, "En modo palet, registre la cantidad armando un palet.", Toast.LENGTH_SHORT).show();
            focusCurrentInput();
            return false;
        }
        if (palletBlock != null) {
            // The block is shown for the selected product as validated before validateLot is
            // called; every caller has already ensured currentScannedDetail is non-null.
            palletBlock.show(currentScannedDetail, true, alreadyRec, currentScannedDetail.ExpectedQuantity);
            if (!palletBlock.validateLot()) return false;
        }
        return true;
    }

    private void processProductScanDirect(V5TaskDetail detail) {
        // The map supplies the line's received total, so switching between products restores each
        // one's own progress.
        Double currentRec = receivedQuantitiesMap.get(detail.Id);
        double alreadyRec = currentRec != null ? currentRec : 0.0;

        // Mismo producto ya validado (sin palets): cada escaneo registra una unidad
        // mientras quede cantidad pendiente.
        if (productValidated && lastValidatedDetailId == detail.Id && !usePallets) {
            currentScannedDetail = detail;
            currentItemReceived = alreadyRec;
            currentItemExpected = detail.ExpectedQuantity;

            if (tvProductSku != null) tvProductSku.setText("REF: " + detail.ProductReference);
            if (tvProductName != null) tvProductName.setText(detail.ProductName != null ? detail.ProductName : detail.ProductReference);

            // A completed line refuses further units and releases the scan guard.
            if (currentItemReceived >= currentItemExpected) {
                isProcessingScan = false;
                updateItemValidationUI();
                Toast.makeText(this, "⚠️ El ítem " + detail.ProductReference + " ya completó la cantidad requerida.", Toast.LENGTH_SHORT).show();
                if (etProductRef != null) etProductRef.setText("");
                focusCurrentInput();
                return;
            }

            // Validar el lote si el producto lo exige antes de registrar.
            if (palletBlock != null) {
                palletBlock.show(detail, true, alreadyRec, detail.ExpectedQuantity);
                if (!palletBlock.validateLot()) { isProcessingScan = false; return; }
            }
            // The guard stays set here; executeProcessItem's callbacks release it.
            executeProcessItem(detail, 1.0);
            return;
        }

        // Si es un producto nuevo, lo seteamos como verificado primero
        productValidated = true;
        lastValidatedDetailId = detail.Id;
        currentScannedDetail = detail;
        currentItemReceived = alreadyRec;
        currentItemExpected = detail.ExpectedQuantity;

        // 🔊 Sonido de producto verificado.
        Sound.notification();

        if (tvProductSku != null) {
            tvProductSku.setText(detail.ProductReference + " ✓ Verificado");
            tvProductSku.setTextColor(Color.parseColor("#16A34A")); // Verde
        }
        if (tvProductName != null) {
            tvProductName.setText(detail.ProductName != null ? detail.ProductName : detail.ProductReference);
        }

        // Refrescar estado visual (bloque de palets, progreso e ingreso manual)
        updateItemValidationUI();

        // Mostrar la sección de cantidad si el usuario tiene SetQuantityOnClick
        // o el almacén tiene ReceptionSuggestQtyAutoConfirm.
        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;
        // The quantity section appears when the warehouse suggests quantities or the user setting
        // allows manual entry, and only outside pallet mode.
        boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;

        if (suggestQty && !usePallets) {
            if (sectionQuantity != null) {
                sectionQuantity.setVisibility(View.VISIBLE);
                // Pending is clamped at 0 and written without a decimal part when whole: 3.0 shows
                // as 3, 2.5 as 2.5.
                double pending = Math.max(0, currentItemExpected - currentItemReceived);
                String pendingStr = (pending == (long) pending) ? String.valueOf((long) pending) : String.valueOf(pending);
                if (etQuantity != null) {
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                    etQuantity.setHint("Cantidad");
                }
            }
            Toast.makeText(this, "✓ Producto verificado (" + detail.ProductReference + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
        } else {
            if (sectionQuantity != null) {
                sectionQuantity.setVisibility(View.GONE);
            }
            String msg = usePallets
                ? "✓ Producto verificado (" + detail.ProductReference + "). Arme el palet."
                : "✓ Producto verificado (" + detail.ProductReference + "). Escanee las unidades a recibir.";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        // Limpiar campo y volver a enfocar para el siguiente SKU o cantidad
        if (etProductRef != null) etProductRef.setText("");
        focusCurrentInput();
        // Released last so a scan arriving while this method runs is still ignored.
        isProcessingScan = false; // Liberar bloqueo
    }

    private void executeProcessItem(V5TaskDetail detail, double quantityToAdd) {
        Repository.showProgressDialog("Registrando...", "Contabilizando producto recibido.");

        User user = User.readUser();
        // The alias falls back to the numeric user id when no nickname is stored.
        String userAlias = (user != null && user.Nickname != null) ? user.Nickname : String.valueOf(userId);

        // Lote y vencimiento solo se envían si el producto exige lote
        String lotToSend = (palletBlock != null && palletBlock.requiresLot()) ? palletBlock.getLotCode() : "";
        String expiryToSend = (palletBlock != null && palletBlock.requiresLot()) ? palletBlock.getExpiryIso() : "";

        // The line id, product reference and quantity are sent with pallet id 0 and the resolved
        // reception location id, in the destination warehouse.
        V5TaskApi.ProcessDetail(
            detail.Id,
            taskId,
            detail.ProductReference,
            quantityToAdd,
            0, // Sin palet
            resolvedReceptionLocationId,
            lotToSend,
            expiryToSend,
            "",
            "PLACEMENT",
            companyCode,
            destinationWarehouseCode,
            userAlias,
            userId,
            () -> {
                Repository.hideProgressDialog();
                isProcessingScan = false;

                // Acumular localmente lo recibido del renglón
                currentItemReceived += quantityToAdd;
                receivedQuantitiesMap.put(detail.Id, currentItemReceived);
                // Reaching the expected quantity drops the validation, so the next product must be
                // scanned.
                if (currentItemReceived >= currentItemExpected) {
                    productValidated = false;
                    lastValidatedDetailId = 0;
                }

                updateItemValidationUI();
                updateGlobalTaskProgress();
                // A completed line may leave a single pending one, which is then preloaded.
                checkSinglePendingProductAutoPreload();

                // Sugerir la cantidad pendiente si el ingreso de cantidad está habilitado
                Setting setting = Setting.read();
                allowManualQuantity = setting != null && setting.SetQuantityOnClick;
                boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;

                // The suggestion is refreshed only while the same validated product still has
                // quantity pending; once the line is complete the section is hidden and validation
                // released.
                if (suggestQty && !usePallets && productValidated && currentItemReceived < currentItemExpected) {
                    if (sectionQuantity != null) {
                        sectionQuantity.setVisibility(View.VISIBLE);
                    }
                    double pending = currentItemExpected - currentItemReceived;
                    String pendingStr = (pending == (long) pending) ? String.valueOf((long) pending) : String.valueOf(pending);
                    if (etQuantity != null) {
                        etQuantity.setText(pendingStr);
                        etQuantity.selectAll();
                    }
                } else if (currentItemReceived >= currentItemExpected) {
                    if (sectionQuantity != null) {
                        sectionQuantity.setVisibility(View.GONE);
                    }
                    productValidated = false; // Liberar validación
                    lastValidatedDetailId = 0;
                }

                if (etProductRef != null) {
                    etProductRef.setText("");
                }
                focusCurrentInput();

                // The toast shows quantities cast to whole numbers.
                Toast.makeText(this, "Recibido: " + (int)currentItemReceived + " / " + (int)currentItemExpected, Toast.LENGTH_SHORT).show();
                checkIfAllCompleted();
            },
            () -> {
                // On failure nothing local changes, so the same quantity can be submitted again.
                Repository.hideProgressDialog();
                isProcessingScan = false;
                focusCurrentInput();
                Toast.makeText(this, "Error al registrar producto recibido.", Toast.LENGTH_SHORT).show();
            }
        );
    }

    /**
     * Redraws the current-item view from the shared fields and is called after every change to
     * them; apart from refreshing allowManualQuantity it only touches views and the pallet block.
     */
    private void updateItemValidationUI() {
        // Bloque de palets según el estado del producto en curso.
        if (palletBlock != null) palletBlock.show(currentScannedDetail, productValidated, currentItemReceived, currentItemExpected);

        if (tvProgressLabel != null) {
            tvProgressLabel.setText((int)currentItemReceived + " / " + (int)currentItemExpected);
        }

        if (tvProductSku != null) {
            if (currentScannedDetail != null) {
                if (productValidated) {
                    tvProductSku.setText(currentScannedDetail.ProductReference + " ✓ Verificado");
                    tvProductSku.setTextColor(Color.parseColor("#16A34A"));
                } else {
                    tvProductSku.setText(currentScannedDetail.ProductReference);
                    tvProductSku.setTextColor(Color.parseColor("#64748B"));
                }
            } else {
                tvProductSku.setText("-");
                tvProductSku.setTextColor(Color.parseColor("#64748B"));
            }
        }

        // Actualizar progreso del producto seleccionado
        int itemPercent = currentItemExpected > 0 ? (int) Math.min(100.0, (currentItemReceived * 100.0) / currentItemExpected) : 0;
        // Item percent is computed like the global one: truncated, capped at 100, and 0 when
        // nothing is expected.
        if (progressBar != null) {
            progressBar.setProgress(itemPercent);
        }

        // Controles de escaneo de producto según el modo, la cantidad pendiente y los SKU pendientes.
        double qtyPending = Math.max(0, currentItemExpected - currentItemReceived);
        // Product scan controls depend on mode, validation, pending quantity and the number of
        // pending SKUs; ReceptionPalletBlock decides what they show.
        ReceptionPalletBlock.syncProductScanControls(layoutProductScan, btnChangeProduct, usePallets,
                productValidated, qtyPending, ReceptionPalletBlock.countPendingSkus(taskDetailsList, receivedQuantitiesMap));

        // Mostrar u ocultar la sección de cantidad y sugerir lo pendiente
        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;
        boolean suggestQty = (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.ReceptionSuggestQtyAutoConfirm) || allowManualQuantity;

        if (sectionQuantity != null) {
            // The quantity section is visible only with quantity suggestion on, a validated
            // selected product, and pallet mode off.
            sectionQuantity.setVisibility((!suggestQty || currentScannedDetail == null || !productValidated || usePallets) ? View.GONE : View.VISIBLE);
        }

        // The suggestion is not written while the field has focus, so a quantity being typed is
        // not overwritten.
        if (suggestQty && currentScannedDetail != null && productValidated && !usePallets && etQuantity != null && !etQuantity.hasFocus()) {
            double pending = currentItemExpected - currentItemReceived;
            if (pending > 0) {
                String pendingStr = (pending == (long) pending) ? String.valueOf((long) pending) : String.valueOf(pending);
                etQuantity.setText(pendingStr);
            } else {
                etQuantity.setText("");
            }
        }
    }

    private void applyManualQuantity() {
        // Submits the quantity field for the validated product; unlike the dialog path it requires
        // productValidated, not just a selection.
        if (isProcessingScan) return;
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

            // Example: 12 expected with 4 received leaves 8 pending, so 8 is accepted and 8.5 is
            // rejected.
            Double rec = receivedQuantitiesMap.get(currentScannedDetail.Id);
            double alreadyRec = rec != null ? rec : 0.0;
            double pending = currentScannedDetail.ExpectedQuantity - alreadyRec;

            if (qty > pending) {
                ShowDialog.Alert("Cantidad Excedida", "La cantidad ingresada (" + qty + ") supera la cantidad pendiente (" + pending + ").", true);
                return;
            }

            // Validar el lote si el producto lo exige.
            if (palletBlock != null) {
                palletBlock.show(currentScannedDetail, true, alreadyRec, currentScannedDetail.ExpectedQuantity);
                // On a failed lot check nothing is recorded and the guard stays released.
                if (!palletBlock.validateLot()) { isProcessingScan = false; return; }
            }

            // Ocultar teclado al confirmar
            hideKeyboard();

            // The guard is set just before recording and released by executeProcessItem's
            // callbacks.
            isProcessingScan = true;
            executeProcessItem(currentScannedDetail, qty);

        } catch (NumberFormatException e) {
            Toast.makeText(this, "Formato de cantidad inválido.", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIfAllCompleted() {
        if (taskDetailsList == null) return;

        // Stops at the first line still short of its expected quantity; an empty list counts as
        // done. It only shows a message, and repeats it each time it runs while all lines are
        // complete.
        boolean allDone = true;
        for (V5TaskDetail d : taskDetailsList) {
            Double rec = receivedQuantitiesMap.get(d.Id);
            double alreadyRec = rec != null ? rec : 0.0;
            if (alreadyRec < d.ExpectedQuantity) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            Toast.makeText(this, "🎉 ¡Todos los productos han sido recibidos! Puede finalizar la recepción.", Toast.LENGTH_LONG).show();
        }
    }

    private void showFinishReceptionDialog() {
        // Validar que tengamos al menos 1 producto recibido
        double totalReceived = 0.0;
        // Finishing needs a positive received total across all lines; a partly received transfer
        // may still be finished.
        if (taskDetailsList != null) {
            for (V5TaskDetail d : taskDetailsList) {
                Double rec = receivedQuantitiesMap.get(d.Id);
                totalReceived += (rec != null ? rec : 0.0);
            }
        }

        if (totalReceived <= 0) {
            Toast.makeText(this, "⚠️ No ha recibido ningún producto. Debe escanear al menos un producto antes de finalizar.", Toast.LENGTH_LONG).show();
            focusCurrentInput();
            return;
        }

        // Inflar diálogo de finalización de recepción
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_finish_reception_v5, null);
        // Not cancelable, so the dialog closes only through its Cancel or Confirm buttons.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        TextInputEditText etInvoice = dialogView.findViewById(R.id.etInvoice);
        TextInputEditText etPackingSlip = dialogView.findViewById(R.id.etPackingSlip);
        TextInputEditText etNotes = dialogView.findViewById(R.id.etNotes);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirmFinish = dialogView.findViewById(R.id.btnConfirmFinish);

        // Ocultar campos de factura/albarán
        if (etInvoice != null) etInvoice.setVisibility(View.GONE);
        // Only notes are collected for a transfer reception; the invoice and packing slip inputs
        // are hidden.
        if (etPackingSlip != null) etPackingSlip.setVisibility(View.GONE);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnConfirmFinish != null) {
            btnConfirmFinish.setOnClickListener(v -> {
                String notes = etNotes != null ? etNotes.getText().toString().trim() : "";
                // The dialog closes before the request, and the progress dialog covers the wait.
                dialog.dismiss();
                executeCompleteTransferReception(notes);
            });
        }

        dialog.show();
    }

    private void executeCompleteTransferReception(String notes) {
        Repository.showProgressDialog("Finalizando recepción...", "Asentando transferencia formal en el almacén.");

        User user = User.readUser();
        // The alias prefers the nickname, then the name, then OPERATOR.
        String userAlias = "OPERATOR";
        if (user != null) {
            if (user.Nickname != null) userAlias = user.Nickname;
            else if (user.Name != null) userAlias = user.Name;
        }

        // Origin and destination warehouses, cost center, notes and the resolved reception
        // location are sent with the task id and user.
        V5TaskApi.CompleteTransferReceptionTask(
            taskId,
            companyCode,
            originWarehouseCode,
            destinationWarehouseCode,
            costCenterCode,
            notes,
            resolvedReceptionLocationId,
            userId,
            userAlias,
            () -> {
                Repository.hideProgressDialog();
                Toast.makeText(this, "✅ Recepción de transferencia completada y asentada exitosamente.", Toast.LENGTH_LONG).show();
                // Success closes the screen; on failure it stays open with all state intact so
                // finishing can be tried again.
                finish();
            },
            () -> {
                Repository.hideProgressDialog();
                Toast.makeText(this, "Error al asentar la recepción de transferencia en el sistema.", Toast.LENGTH_LONG).show();
                focusCurrentInput();
            }
        );
    }
}
