/*
 * Drives the execution of one task detail in three stages. A scanned location code is resolved
 * through V5TaskApi.ScanLocation into a destination id, each matching product scan then adds one
 * unit to processedQuantity, and the confirm button is enabled only when the location is resolved
 * and processedQuantity equals requiredQuantity. Confirming sends ProcessDetail, after which
 * loadNextPendingOrFinish reloads the task's details and either relaunches this same activity for
 * the first pending detail or finishes. The fields locationReady, resolvedDestinationLocationId
 * and processedQuantity carry state between the scan handlers, updateValidationUI and
 * processTaskDetail, and API results are read from static fields on V5TaskApi inside the success
 * callbacks.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;

/**
 * Execution screen for a single V5 Task Detail (Item).
 *   Step 1 → Scan destination location code → validates via scan-location endpoint
 *   Step 2 → Scan SKU/product reference (repeat for each unit until Required reached)
 *   Step 3 → All scanned units match Required qty → confirm button completes the detail
 *
 * After processing, automatically loads the next pending item or finishes the activity.
 */
public class TaskExecutionActivity extends BaseActivity {

    // ── Context from intent ───────────────────────────────────────────────────
    private int taskId;
    /**
     * Defaults to PUTAWAY; it is shown in the title and forwarded unchanged to the next item's
     * screen.
     */
    private String taskType;
    private int detailId;
    private String productReference;
    private String productName;
    /**
     * Filled from the expectedQuantity extra and compared against processedQuantity to gate
     * confirmation.
     */
    private double requiredQuantity;
    private String originLocationExpectedName;

    private String companyCode;
    private String warehouseCode;
    private String costCenterCode;
    private int userId;
    /**
     * A 1-based position of this item within the task; together with totalItems it drives the
     * progress bar.
     */
    private int currentItem;
    private int totalItems;
    /**
     * Sent with ProcessDetail as the executing user's alias.
     */
    private String userAlias;

    // ── State ─────────────────────────────────────────────────────────────────
    private int resolvedDestinationLocationId = 0;
    /**
     * Becomes true only after a scan returns a non-null location and is not cleared when a later
     * scan fails, so the last resolved destination stays in use.
     */
    private boolean locationReady = false;
    /**
     * Shared by both product-field listeners; it is held true while they call setText or
     * validateProduct, so the text changes those calls cause do not re-run validation.
     */
    private boolean scannerHandled = false;

    // ── UI ────────────────────────────────────────────────────────────────────
    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private TextView tvProgressLabel;
    private LinearProgressIndicator progressBar;

    private TextView tvProductSku;
    private TextView tvProductName;
    private TextView tvExpectedLocation;

    private TextInputEditText etLocationCode;
    private Button btnSimLocation;

    // Product validation section
    private TextInputEditText etProductRef;

    private LinearLayout sectionProductValidation;

    private Button btnConfirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_execution);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            taskType = extras.getString("taskType", "PUTAWAY");
            detailId = extras.getInt("detailId", 0);
            productReference = extras.getString("productReference", "");
            productName = extras.getString("productName", "");
            requiredQuantity = extras.getDouble("expectedQuantity", 0);
            // Seeds the count from the extra, so a detail that was partly processed resumes at its
            // stored quantity; the field's 0.0 initializer runs at construction, before onCreate.
            processedQuantity = extras.getDouble("processedQuantity", 0);
            originLocationExpectedName = extras.getString("originLocationExpectedName", "");

            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
            // Defaults to 1 so that, without extras, the progress shows zero completed items.
            currentItem = extras.getInt("currentItem", 1);
            totalItems = extras.getInt("totalItems", 1);
        }

        User user = User.readUser();
        // Falls back to the numeric user id as text when no stored user or nickname is available.
        userAlias = user != null && user.Nickname != null
                ? user.Nickname
                : String.valueOf(userId);

        bindViews();
        populateData();
        setupListeners();

        // Auto-focus the location scan input
        etLocationCode.requestFocus();
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        progressBar = findViewById(R.id.progressBar);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);
        tvExpectedLocation = findViewById(R.id.tvExpectedLocation);
        etLocationCode = findViewById(R.id.etLocationCode);
        btnSimLocation = findViewById(R.id.btnSimLocation);
        etProductRef = findViewById(R.id.etProductRef);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        btnConfirm = findViewById(R.id.btnConfirm);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void populateData() {
        tvToolbarTitle.setText("Ejecución: " + taskType);
        tvToolbarSubtitle.setText("Tarea #" + taskId + " | Ítem ID: " + detailId);

        // Progress
        int pct = totalItems > 0 ? (int) (((currentItem - 1) * 100.0) / totalItems) : 0;
        progressBar.setProgress(pct);
        tvProgressLabel.setText((currentItem - 1) + " / " + totalItems + " ítems completados");

        // Product info
        tvProductSku.setText(productReference + " · " + (int) requiredQuantity + " UND");
        tvProductName.setText(productName);

        // Suggested location
        String hintLoc = (originLocationExpectedName != null && !originLocationExpectedName.isEmpty())
                ? originLocationExpectedName
                : "N/A";
        tvExpectedLocation.setText("Sugerida: " + hintLoc);

        // Hide product validation section until location is resolved
        sectionProductValidation.setVisibility(View.GONE);

        // Update buttons
        updateValidationUI();
    }

    private void setupListeners() {
        // Location field: auto-submit when the scanner appends a newline
        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A scanner ending its code with a newline triggers resolution. The setText below
                // re-enters this method, but the new text has no newline, so it resolves only
                // once.
                if (s.toString().contains("\n")) {
                    etLocationCode.setText(s.toString().replace("\n", "").trim());
                    resolveLocation(etLocationCode.getText().toString().trim());
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Only ACTION_DOWN resolves, but both down and up Enter events are consumed so the
            // release does not trigger another action. Soft-keyboard actions with a null event
            // fall through and return false.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    resolveLocation(etLocationCode.getText().toString().trim());
                }
                return true;
            }
            return false;
        });

        // Simulate location
        btnSimLocation.setOnClickListener(v -> {
            // Lets the code be typed and submitted by hand; an empty field shows a toast instead
            // of calling the API.
            String code = etLocationCode.getText().toString().trim();
            if (!code.isEmpty()) {
                resolveLocation(code);
            } else {
                Toast.makeText(this, "Código vacío", Toast.LENGTH_SHORT).show();
            }
        });

        // Product reference field: watch for scanner TextWatcher trigger
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Skips the nested calls caused by the setText below and by validateProduct
                // clearing the field.
                if (scannerHandled) return;
                String current = s.toString();
                if (current.contains("\n")) {
                    scannerHandled = true;
                    String clean = current.replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        validateProduct(clean);
                    }
                    scannerHandled = false;
                }
            }
        });
        // Also handle HID scanners that fire KeyEvent.KEYCODE_ENTER instead of a trailing \n
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            // Uses the same guard, so one Enter press validates only once even if clearing the
            // field fires the text watcher.
            if (scannerHandled) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateProduct(etProductRef.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Confirm button
        btnConfirm.setOnClickListener(v -> processTaskDetail());
    }

    // ── Location resolution ───────────────────────────────────────────────────

    private void resolveLocation(String locationCode) {
        // Empty input is ignored without showing a dialog or calling the API.
        if (locationCode.isEmpty()) return;
        hideKeyboard();
        Repository.showProgressDialog("Validando", "Verificando ubicación de destino...");

        V5TaskApi.ScanLocation(companyCode, warehouseCode, locationCode,
                () -> {
                    Repository.hideProgressDialog();
                    // The result is read from the static V5TaskApi.scannedLocation. When it is
                    // null the dialog closes and no state changes, so the user stays at the
                    // location step.
                    V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                    if (loc != null) {
                        resolvedDestinationLocationId = loc.Id;
                        locationReady = true;
                        Toast.makeText(this, "Destino validado: " + loc.Code, Toast.LENGTH_SHORT).show();
                        // Reveal product validation section, focus product field
                        sectionProductValidation.setVisibility(View.VISIBLE);
                        updateValidationUI();
                        etProductRef.requestFocus();
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    // Keep focus on location input
                    etLocationCode.requestFocus();
                }
        );
    }

    // ── Product validation ────────────────────────────────────────────────────

    private double processedQuantity =0.0;

    private void validateProduct(String scannedCode) {
        if (scannedCode.isEmpty()) return;
        hideKeyboard();

        // Check product reference
        String refExpected = this.productReference;
        // The match ignores case, so "abc-1" is accepted for a reference "ABC-1".
        boolean refMatch = refExpected.equalsIgnoreCase(scannedCode);

        if (refMatch) {
            // Each scan adds exactly one unit and is refused if it would pass the requirement;
            // with required 3 and processed 3, 3 + 1 > 3 shows the toast and the count stays 3.
            if (processedQuantity + 1 > requiredQuantity) {
                // Reached limit
                Toast.makeText(this, "Excede la cantidad esperada", Toast.LENGTH_SHORT).show();
            } else {
                processedQuantity += 1;
                updateValidationUI();
            }
        } else {
            Toast.makeText(this, "Producto Incorrecto. Se leyó: " + scannedCode, Toast.LENGTH_LONG).show();
        }

        // The field is cleared after every scan, whether it matched or not, so the next scan
        // starts from empty text.
        etProductRef.setText("");
        etProductRef.requestFocus();
    }

    private void updateValidationUI() {
        // The label is looked up on each call instead of being bound in bindViews.
        TextView tvValidatedQuantity = findViewById(R.id.tvValidatedQuantity);
        tvValidatedQuantity.setText("Validados: " + (int) processedQuantity + " / " + (int) requiredQuantity);

        // Confirm needs an exact match, so it stays disabled until the count reaches the
        // requirement and is never enabled early.
        boolean qtyOk = processedQuantity == requiredQuantity;

        boolean enabled = locationReady && qtyOk;

        btnConfirm.setEnabled(enabled);
        btnConfirm.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // ── Process detail ─────────────────────────────────────────────────────────

    private void processTaskDetail() {
        // Repeats the enablement checks and also requires a positive destination id, so a click
        // that arrives while the state is incomplete sends nothing.
        if (!locationReady || resolvedDestinationLocationId <= 0 || processedQuantity != requiredQuantity) return;

        Repository.showProgressDialog("Procesando", "Confirmando ejecución del ítem...");

        // PLACEMENT step: no origin location (0), lot or serial.
        V5TaskApi.ProcessDetail(detailId, taskId, productReference, processedQuantity, 0,
                resolvedDestinationLocationId, "", "", companyCode, warehouseCode, userAlias, userId,
                () -> {
                    // Success → load next actual item or finish
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Ítem completado con éxito.", Toast.LENGTH_SHORT).show();
                    loadNextPendingOrFinish();
                },
                () -> Repository.hideProgressDialog()
        );
    }

    /**
     * Reloads all details of the task and walks them in list order. Completed details are counted,
     * and the first pending one becomes the next item, while any other status only adds to the
     * total. For example, statuses COMPLETADO, COMPLETADO, PENDIENTE, PENDIENTE give completed 2,
     * total 4, the third detail as next, and currentItem 3.
     */
    private void loadNextPendingOrFinish() {
        Repository.showProgressDialog("Verificando", "Buscando siguiente ítem...");
        V5TaskApi.GetDetails(taskId,
                () -> {
                    Repository.hideProgressDialog();
                    V5TaskDetail nextDetail = null;
                    int completed = 0;
                    int total = 0;

                    if (V5TaskApi.taskDetails != null) {
                        total = V5TaskApi.taskDetails.size();
                        for (V5TaskDetail d : V5TaskApi.taskDetails) {
                            if ("COMPLETADO".equalsIgnoreCase(d.Status)) {
                                completed++;
                            } else if ("PENDIENTE".equalsIgnoreCase(d.Status)) {
                                if (nextDetail == null) {
                                    nextDetail = d;
                                }
                            }
                        }
                    }

                    if (nextDetail != null) {
                        // Loop back to self with new item
                        Intent intent = new Intent(this, TaskExecutionActivity.class);
                        intent.putExtra("taskId", taskId);
                        intent.putExtra("taskType", taskType);
                        intent.putExtra("detailId", nextDetail.Id);
                        intent.putExtra("productReference", nextDetail.ProductReference);
                        intent.putExtra("productName", nextDetail.ProductName);
                        intent.putExtra("expectedQuantity", nextDetail.ExpectedQuantity);
                        // The next screen starts its count from this stored value instead of from
                        // zero.
                        intent.putExtra("processedQuantity", nextDetail.ProcessedQuantity);
                        intent.putExtra("originLocationExpectedId", nextDetail.OriginLocationExpectedId);
                        intent.putExtra("originLocationExpectedName", nextDetail.OriginLocationExpectedName);
                        intent.putExtra("companyCode", companyCode);
                        intent.putExtra("warehouseCode", warehouseCode);
                        intent.putExtra("costCenterCode", costCenterCode);
                        intent.putExtra("userId", userId);
                        // The position is derived from the completed count rather than incremented
                        // from this screen's currentItem.
                        intent.putExtra("currentItem", completed + 1);
                        intent.putExtra("totalItems", total);
                        startActivity(intent);
                        finish(); // finish current Activity
                    } else {
                        Toast.makeText(this, "¡La tarea está completamente ejecutada!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    // If the detail list cannot be loaded, the screen simply closes instead of
                    // advancing.
                    finish(); // fallback finish
                }
        );
    }
}
