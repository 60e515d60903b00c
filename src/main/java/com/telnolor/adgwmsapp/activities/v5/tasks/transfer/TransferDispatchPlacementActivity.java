/*
 * Drives the dispatch step of a warehouse transfer task: the operator confirms a staging location,
 * then scans products and records quantities placed there until every task line is full. Task
 * lines are fetched through V5TaskApi and read back from its static taskDetails list. The activity
 * keeps its own per-line tally of placed quantities in placedQuantitiesMap, seeded from PLACEMENT
 * executions and raised after each successful server call. Product scans and quantity entry are
 * refused until a location scan succeeds. When every line reaches its expected quantity, a
 * non-cancellable dialog offers to close the dispatch on the server, and a successful close
 * finishes the activity.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.transfer;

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

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state lives in these fields and in V5TaskApi's static results, so handlers must run on
 * the UI thread in the order the callbacks arrive.
 */
public class TransferDispatchPlacementActivity extends BaseActivity {

    private TextView tvToolbarTitle, tvToolbarSubtitle;
    private TextView tvProgressLabel, tvProductSku, tvProductName;
    private TextView tvRecommendedLocation, tvLocationDescription;
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;
    private EditText etLocationCode, etProductRef;
    private LinearLayout sectionProductValidation;
    private LinearProgressIndicator progressBar;
    private Button btnConfirm;
    private Button btnValidateLocation;
    private Button btnScanProduct;

    private int taskId;
    private String companyCode;
    private String warehouseCode;
    private String originWarehouseCode;
    private String destinationWarehouseCode;
    private String costCenterCode;
    private int userId;

    /**
     * Location id sent with every placement; it may hold the recommended id from loading before
     * any scan, and a successful scan replaces it.
     */
    private int resolvedStagingLocationId = 0;
    /**
     * Gate for product scans, manual confirmation and the pending-count subtitle; only a
     * successful location scan sets it to true.
     */
    private boolean stagingLocationValidated = false;

    /**
     * Shared by both input fields, so an editor action and a newline from the same scanner burst
     * trigger only one handler within a 300 ms window.
     */
    private boolean scannerHandled = false;
    /**
     * Line that manual confirmation and empty product scans act on; set by a matching scan or by
     * the single-pending preload.
     */
    private V5TaskDetail currentScannedDetail = null;
    /**
     * Maps task detail id to the quantity placed so far; lines with no entry count as zero
     * everywhere it is read.
     */
    private Map<Integer, Double> placedQuantitiesMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch_placement);

        // With no extras the numeric fields keep their default 0 and the string fields stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            // Origin warehouse falls back to the working warehouse code when the extra is absent.
            originWarehouseCode = extras.getString("originWarehouseCode", warehouseCode);
            destinationWarehouseCode = extras.getString("destinationWarehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
        }

        bindViews();
        setupListeners();
        loadPlacementState();
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);

        tvRecommendedLocation = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);

        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);
        etLocationCode = findViewById(R.id.etLocationCode);
        etProductRef = findViewById(R.id.etProductRef);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        progressBar = findViewById(R.id.progressBar);

        btnConfirm = findViewById(R.id.btnConfirm);

        btnValidateLocation = findViewById(R.id.btnValidateLocation);

        btnScanProduct = findViewById(R.id.btnScanProduct);

        // Close just ends the activity; placements already sent to the server are not undone.
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void setupListeners() {
        // Staging location scan keyboard listener
        if (etLocationCode != null) {
            // Scanners may end input with Enter, Search or Done; every one of them counts as a
            // submit, and true consumes the event so no extra newline reaches the field.
            etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleStagingLocationScan();
                        // Release the debounce 300 ms later, posted on the field so it runs on the
                        // UI thread.
                        etLocationCode.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });

            // Some scanners type a newline into the text instead of firing an editor action; that
            // case is caught here.
            etLocationCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Setting the cleaned text calls this watcher again, but the new text has no
                    // newline, so it does not recurse.
                    if (s != null && s.toString().contains("\n")) {
                        String clean = s.toString().replace("\n", "").trim();
                        etLocationCode.setText(clean);
                        if (!scannerHandled) {
                            scannerHandled = true;
                            handleStagingLocationScan();
                            etLocationCode.postDelayed(() -> scannerHandled = false, 300);
                        }
                    }
                }
            });
        }

        // Manual location validation button
        if (btnValidateLocation != null) {
            // The button skips the debounce, so repeated taps each start a separate location
            // lookup.
            btnValidateLocation.setOnClickListener(v -> {
                handleStagingLocationScan();
            });
        }

        // Product scan keyboard listener
        if (etProductRef != null) {
            // Same submit rules as the location field, sharing the same debounce flag.
            etProductRef.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleProductScan();
                        etProductRef.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });

            // Newline-terminated product scans are stripped and submitted once, as for the
            // location field.
            etProductRef.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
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

        // Scan product button
        if (btnScanProduct != null) {
            btnScanProduct.setOnClickListener(v -> {
                handleProductScan();
            });
        }

        // Manual confirm button click
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                handleManualPlacementConfirmation();
            });
        }
    }

    /**
     * Runs once from onCreate; it rebuilds the placed tally from server executions and does not
     * touch stagingLocationValidated.
     */
    private void loadPlacementState() {
        if (tvToolbarTitle != null) {
            tvToolbarTitle.setText("Despacho Transf. #" + taskId);
        }
        if (tvToolbarSubtitle != null) {
            tvToolbarSubtitle.setText("Depósito en Muelle");
        }

        Repository.showProgressDialog("Cargando estado...", "Consultando detalles de la tarea.");
        // On success the details are read from V5TaskApi.taskDetails, not from a callback
        // argument.
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();

            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            // Cleared first so a reload never adds to stale totals.
            placedQuantitiesMap.clear();
            int suggestedStagingId = 0;
            String suggestedStagingName = "";
            String suggestedStagingDesc = "";

            if (details != null) {
                for (V5TaskDetail d : details) {
                    double placed = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            // Only PLACEMENT executions count; for example executions of 2 and 3
                            // PLACEMENT plus 4 of another step type give a placed value of 5.
                            if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                                placed += ex.ProcessedQuantity;
                            }
                        }
                    }
                    placedQuantitiesMap.put(d.Id, placed);

                    // The first line with a positive recommended location wins; later lines'
                    // recommendations are ignored.
                    if (suggestedStagingId == 0 && d.RecommendedDestinationLocationId > 0) {
                        suggestedStagingId = d.RecommendedDestinationLocationId;
                        suggestedStagingName = d.RecommendedDestinationLocationName;
                        suggestedStagingDesc = d.RecommendedDestinationLocationDescription;
                    }
                }
            }

            // Display suggested staging location
            if (suggestedStagingId > 0) {
                // Preloads the target id so it is filled even before a scan, but scanning is still
                // needed to unlock products.
                resolvedStagingLocationId = suggestedStagingId;
                if (tvRecommendedLocation != null) {
                    tvRecommendedLocation.setText(suggestedStagingName);
                }
                if (tvLocationDescription != null) {
                    tvLocationDescription.setText(suggestedStagingDesc);
                }
            } else {
                if (tvRecommendedLocation != null) {
                    tvRecommendedLocation.setText("STAGING / MUELLE DE SALIDA");
                }
                if (tvLocationDescription != null) {
                    tvLocationDescription.setText("Escanee la bahía para habilitar la entrega");
                }
            }

            // checkTaskCompletionState also refreshes overall progress and may show the closing
            // dialog right away if the task is already fully placed.
            updateOverallTaskProgress();
            checkTaskCompletionState();

            // Always true on first load, so focus goes to the location field.
            if (!stagingLocationValidated) {
                if (etLocationCode != null) {
                    etLocationCode.requestFocus();
                }
            } else {
                forceFocusProduct();
            }
        }, () -> {
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error al cargar los detalles de la tarea", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Looks the typed code up in the working warehouse, and on success locks the location inputs
     * and opens the product section.
     */
    private void handleStagingLocationScan() {
        String scannedCode = etLocationCode.getText().toString().trim();
        if (scannedCode.isEmpty()) {
            Toast.makeText(this, "Por favor ingrese o escanee el código de ubicación Pre-despacho", Toast.LENGTH_SHORT).show();
            return;
        }

        Repository.showProgressDialog("Validando ubicación...", "Consultando catálogo de ubicaciones.");
        // The lookup result is read from the static V5TaskApi.scannedLocation after the success
        // callback.
        V5TaskApi.ScanLocation(companyCode, warehouseCode, scannedCode, () -> {
            Repository.hideProgressDialog();
            // A missing result or an id of 0 or less is treated as not found.
            if (V5TaskApi.scannedLocation != null && V5TaskApi.scannedLocation.Id > 0) {
                resolvedStagingLocationId = V5TaskApi.scannedLocation.Id;
                stagingLocationValidated = true;

                // Lock location fields
                etLocationCode.setEnabled(false);
                // Once validated the location cannot be changed on this screen except by reopening
                // it.
                btnValidateLocation.setEnabled(false);
                btnValidateLocation.setText("✓ Validada");

                // Show product validation section
                if (sectionProductValidation != null) {
                    sectionProductValidation.setVisibility(View.VISIBLE);
                }

                if (tvToolbarSubtitle != null) {
                    tvToolbarSubtitle.setText("Ubicación Pre-despacho: " + V5TaskApi.scannedLocation.Code);
                }

                // Preloads the product if only one line is left, then focus moves to the product
                // field.
                checkSinglePendingProductAutoPreload();
                forceFocusProduct();

                Toast.makeText(this, "Ubicación Pre-despacho confirmada. Proceda a colocar los productos.", Toast.LENGTH_SHORT).show();
            } else {
                // A failed scan also revokes any earlier validation and clears the input for a
                // rescan.
                stagingLocationValidated = false;
                etLocationCode.setText("");
                ShowDialog.Alert("Ubicación No Encontrada",
                        "La ubicación no fue encontrada en este almacén.",
                        true,
                        () -> etLocationCode.requestFocus());
            }
        }, () -> {
            Repository.hideProgressDialog();
            stagingLocationValidated = false;
            etLocationCode.setText("");
            ShowDialog.Alert("Error de Red", "Error al validar la ubicación.", true, () -> etLocationCode.requestFocus());
        });
    }

    /**
     * Matches the scanned reference to an unfinished task line and places one unit of it.
     */
    private void handleProductScan() {
        if (!stagingLocationValidated) {
            Toast.makeText(this, "Debe validar primero la ubicación de Pre-despacho / Staging", Toast.LENGTH_SHORT).show();
            if (etLocationCode != null) {
                etLocationCode.requestFocus();
            }
            return;
        }

        String scannedProduct = etProductRef.getText().toString().trim();
        // An empty submit repeats one unit on the current line, which lets the operator place
        // units one at a time without rescanning.
        if (scannedProduct.isEmpty()) {
            if (currentScannedDetail != null) {
                processSingleItemPlacement(currentScannedDetail, 1);
            } else {
                Toast.makeText(this, "Escanee el código de barras o referencia del producto", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) {
            return;
        }

        V5TaskDetail targetDetail = null;
        for (V5TaskDetail d : details) {
            // Read from the local tally, not the server, so it reflects placements made in this
            // session.
            double placed = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
            // Completed lines are skipped, so with two lines of the same reference, the first
            // unfinished one receives the unit.
            if (placed < d.ExpectedQuantity) {
                if (d.ProductReference != null && d.ProductReference.equalsIgnoreCase(scannedProduct)) {
                    targetDetail = d;
                    break;
                }
            }
        }

        if (targetDetail != null) {
            currentScannedDetail = targetDetail;
            processSingleItemPlacement(targetDetail, 1);
        } else {
            // Clearing the field lets the next scan start fresh after the alert.
            etProductRef.setText("");
            ShowDialog.Alert("Producto Incorrecto",
                    "El producto " + scannedProduct + " no coincide con la tarea o ya fue colocado.",
                    true,
                    () -> forceFocusProduct());
        }
    }

    /**
     * Lets the operator enter a quantity for the current line instead of scanning units one by
     * one.
     */
    private void handleManualPlacementConfirmation() {
        if (!stagingLocationValidated) {
            Toast.makeText(this, "Debe validar primero la ubicación de Pre-despacho", Toast.LENGTH_SHORT).show();
            if (etLocationCode != null) {
                etLocationCode.requestFocus();
            }
            return;
        }
        if (currentScannedDetail == null) {
            Toast.makeText(this, "Escanee un producto primero para seleccionarlo", Toast.LENGTH_SHORT).show();
            return;
        }

        // Remaining is expected minus placed; for example expected 10 and placed 4 leaves 6.
        double placed = placedQuantitiesMap.containsKey(currentScannedDetail.Id) ? placedQuantitiesMap.get(currentScannedDetail.Id) : 0;
        double remaining = currentScannedDetail.ExpectedQuantity - placed;

        if (remaining <= 0) {
            Toast.makeText(this, "Ya ha completado la entrega de este producto", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show numeric dialog for quantity input
        final EditText input = new EditText(this);
        // Decimal input is allowed, although the prefilled value and hint show remaining cut down
        // to a whole number.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("Cantidad (Pendiente: " + (int) remaining + ")");
        // Prefills the whole remaining quantity and selects it, so confirming at once places
        // everything left.
        input.setText(String.valueOf((int) remaining));
        input.setSelectAllOnFocus(true);

        new AlertDialog.Builder(this)
                .setTitle("Confirmar Cantidad a Colocar")
                .setMessage("Ingrese la cantidad entregada en Pre-despacho para " + currentScannedDetail.ProductReference + ":")
                .setView(input)
                .setPositiveButton("Confirmar", (dialog, which) -> {
                    String s = input.getText().toString().trim();
                    try {
                        double qty = Double.parseDouble(s);
                        if (qty <= 0) {
                            Toast.makeText(this, "La cantidad debe ser mayor a 0", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Checked against remaining as computed when the dialog opened;
                        // processSingleItemPlacement checks again with the current tally.
                        if (qty > remaining) {
                            ShowDialog.Alert("Cantidad Excedida",
                                    "No puede colocar más de la cantidad requerida (" + (int) remaining + ")",
                                    true);
                            return;
                        }
                        processSingleItemPlacement(currentScannedDetail, qty);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Cantidad inválida", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Sends one placement to the server, then bumps the local tally and refreshes the line and
     * task progress; the tally changes only on success.
     */
    private void processSingleItemPlacement(V5TaskDetail detail, double qty) {
        double alreadyPlaced = placedQuantitiesMap.containsKey(detail.Id) ? placedQuantitiesMap.get(detail.Id) : 0;
        double remaining = detail.ExpectedQuantity - alreadyPlaced;

        // With expected 10 and placed 10, remaining is 0, so even a single-unit scan is rejected
        // here.
        if (qty > remaining) {
            ShowDialog.Alert("Cantidad Excedida", "La cantidad supera el requerimiento pendiente.", true);
            return;
        }

        Repository.showProgressDialog("Registrando colocación...", "Actualizando inventario en Pre-despacho.");

        User user = User.readUser();
        // The alias is the user's nickname, or the numeric user id as text when no nickname is
        // available.
        String userAlias = (user != null && user.Nickname != null) ? user.Nickname : String.valueOf(userId);

        // Process detail with current selected staging location id
        V5TaskApi.ProcessDetail(detail.Id, taskId, detail.ProductReference, qty, 0, resolvedStagingLocationId, "", "", "PLACEMENT", companyCode, warehouseCode, userAlias, userId, () -> {
            Repository.hideProgressDialog();

            // alreadyPlaced was captured before the call, so the tally becomes that value plus
            // qty, e.g. 4 + 1 = 5.
            double newPlaced = alreadyPlaced + qty;
            placedQuantitiesMap.put(detail.Id, newPlaced);

            if (tvProductSku != null) {
                tvProductSku.setText(detail.ProductReference + " ✓ Verificado");
                tvProductSku.setTextColor(android.graphics.Color.parseColor("#16A34A"));
            }
            if (tvProductName != null) {
                tvProductName.setText(detail.ProductName);
            }
            if (tvProgressLabel != null) {
                tvProgressLabel.setText(((int) newPlaced) + " / " + (int) detail.ExpectedQuantity);
            }
            if (progressBar != null) {
                // Item percent truncates toward zero: 5 of 12 gives 41.
                int itemPercent = detail.ExpectedQuantity > 0 ? (int) ((newPlaced / detail.ExpectedQuantity) * 100) : 0;
                progressBar.setProgress(itemPercent);
            }

            etProductRef.setText("");
            Toast.makeText(this, "Colocado en Pre-despacho: " + (int) newPlaced + " / " + (int) detail.ExpectedQuantity, Toast.LENGTH_SHORT).show();

            // Recomputes progress, may preload the last pending line, and may show the closing
            // dialog.
            checkTaskCompletionState();
            forceFocusProduct();
        }, () -> {
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error al registrar la colocación en el servidor.", Toast.LENGTH_SHORT).show();
            forceFocusProduct();
        });
    }

    /**
     * Sums expected and placed over all lines to show an overall figure; it returns early when
     * there are no details.
     */
    private void updateOverallTaskProgress() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) {
            return;
        }

        double totalExpectedSum = 0;
        double totalPlacedSum = 0;

        for (V5TaskDetail d : details) {
            totalExpectedSum += d.ExpectedQuantity;
            double p = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
            totalPlacedSum += p;
        }

        // For 7 placed of 12 expected, 58.33 truncates to 58; zero total expected shows 0.
        int percent = totalExpectedSum > 0 ? (int) ((totalPlacedSum / totalExpectedSum) * 100) : 0;
        // Capped because a line's tally can exceed its expected quantity after server-side
        // executions.
        if (percent > 100) percent = 100;

        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso: " + (int) totalPlacedSum + " / " + (int) totalExpectedSum + " (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(percent);
        }
    }

    /**
     * Must run after every tally change; it refreshes progress and preload before deciding whether
     * the task is done.
     */
    private void checkTaskCompletionState() {
        updateOverallTaskProgress();
        checkSinglePendingProductAutoPreload();

        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        // A task counts as complete only when every line has placed at least its expected
        // quantity; an empty list returns before this point.
        boolean allCompleted = true;
        for (V5TaskDetail d : details) {
            double placed = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
            if (placed < d.ExpectedQuantity) {
                allCompleted = false;
                break;
            }
        }

        // The dialog cannot be cancelled and has only the closing action, so the operator must
        // close the dispatch or leave the screen.
        if (allCompleted) {
            new AlertDialog.Builder(this)
                    .setTitle("🎉 ¡Despacho Recolectado!")
                    .setMessage("Todos los productos han sido recogidos y colocados en la ubicación de pre-despacho.\n\n¿Desea asentar el despacho de transferencia en el sistema?")
                    .setCancelable(false)
                    .setPositiveButton("Asentar Despacho", (dialog, which) -> {
                        executeCompleteTransferDispatch();
                    })
                    .show();
        }
    }

    /**
     * When exactly one line is unfinished, selects it as current and shows it, so confirming needs
     * no scan.
     */
    private void checkSinglePendingProductAutoPreload() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        V5TaskDetail singlePending = null;
        int pendingCount = 0;
        for (V5TaskDetail d : details) {
            double placed = placedQuantitiesMap.containsKey(d.Id) ? placedQuantitiesMap.get(d.Id) : 0;
            if (placed < d.ExpectedQuantity) {
                pendingCount++;
                singlePending = d;
            }
        }

        // With zero pending nothing changes; with two or more the current selection is kept.
        if (pendingCount == 1 && singlePending != null) {
            currentScannedDetail = singlePending;
            double alreadyPlaced = placedQuantitiesMap.containsKey(singlePending.Id) ? placedQuantitiesMap.get(singlePending.Id) : 0;

            if (tvProductSku != null) {
                tvProductSku.setText(singlePending.ProductReference);
                tvProductSku.setTextColor(android.graphics.Color.parseColor("#64748B"));
            }
            if (tvProductName != null) {
                tvProductName.setText(singlePending.ProductName != null && !singlePending.ProductName.isEmpty() ? singlePending.ProductName : singlePending.ProductReference);
            }
            if (tvProgressLabel != null) {
                tvProgressLabel.setText(((int) alreadyPlaced) + " / " + (int) singlePending.ExpectedQuantity);
            }
            if (progressBar != null) {
                int percent = singlePending.ExpectedQuantity > 0 ? (int) ((alreadyPlaced / singlePending.ExpectedQuantity) * 100) : 0;
                progressBar.setProgress(percent);
            }
            if (tvToolbarSubtitle != null) {
                tvToolbarSubtitle.setText("Último producto pendiente: " + singlePending.ProductReference);
            }
        } else if (pendingCount > 1 && tvToolbarSubtitle != null) {
            if (stagingLocationValidated) {
                tvToolbarSubtitle.setText("Escanee cualquier producto para colocarlo (" + pendingCount + " pendientes)");
            }
        }
    }

    /**
     * Closes the transfer dispatch on the server using the origin, destination and cost center
     * passed in through the intent extras.
     */
    private void executeCompleteTransferDispatch() {
        Repository.showProgressDialog("Finalizando despacho...", "Asentando despacho de transferencia formal en el sistema.");
        User user = User.readUser();
        // The alias falls back from nickname to name to the fixed "OPERATOR" when no user is
        // stored.
        String userAlias = "OPERATOR";
        if (user != null) {
            if (user.Nickname != null) userAlias = user.Nickname;
            else if (user.Name != null) userAlias = user.Name;
        }

        // Only success finishes the activity; on failure the screen stays open, but the closing
        // dialog is already dismissed and reappears only on the next completion check.
        V5TaskApi.CompleteTransferDispatchTask(taskId, companyCode, originWarehouseCode, destinationWarehouseCode, costCenterCode, "Despacho completado desde WMS V5", false, 0, userId, userAlias, () -> {
            Repository.hideProgressDialog();
            Toast.makeText(this, "✅ Despacho de transferencia asentado exitosamente.", Toast.LENGTH_LONG).show();
            finish();
        }, () -> {
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error al asentar el despacho de transferencia.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Focus is posted so it runs after the current event, such as the dialog closing or a text
     * reset, and the cursor goes to the end of any text.
     */
    private void forceFocusProduct() {
        if (etProductRef != null) {
            etProductRef.post(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            });
        }
    }
}
