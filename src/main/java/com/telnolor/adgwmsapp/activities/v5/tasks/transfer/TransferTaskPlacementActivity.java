/*
 * Drives the placement step of a transfer task: the worker scans a destination location when the
 * destination warehouse uses locations, then scans product references one at a time. Each scan is
 * posted as a placement of quantity one, or the worker taps a row to send a typed quantity.
 * onCreate reads task, company, user and warehouse codes from the intent extras, binds views and
 * listeners, then fetches the task details. currentDestinationLocationId is the state that ties
 * the steps together: resolveDestination sets it from the server lookup, and both placement paths
 * refuse to post while it is zero and locations are in use. After each successful placement the
 * details are reloaded, and updateProgress redraws the ring and returns to the dashboard once
 * every item is completed.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5TaskDetailAdapter;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

/**
 * Placement view for V5 Transfer Tasks.
 * Allows the worker to scan the destination location and confirm each product
 * in transit as it is placed.
 */
public class TransferTaskPlacementActivity extends BaseActivity {

    // Views
    private EditText etDestinationLocation;
    private EditText etProductConfirm;
    private TextView tvProgressLabel;
    private TextView tvOriginWarehouse;
    private TextView tvDestinationWarehouse;
    private CircularProgressIndicator circularProgress;
    private Button btnFinishTask;
    private RecyclerView recyclerViewTransit;

    // Destination Location Card
    private View containerDestinationLocation;
    private View spacerDestinationLocation;
    private View layoutLocationDetail;
    private TextView tvLocationDescription;
    private TextView tvAisle;
    private TextView tvShelf;
    private TextView tvLevel;

    /**
     * Quick-quantity panel, made visible only by tapping a row in manual-quantity mode; etQuantity
     * and btnApply inside it feed applyQuantityChange.
     */
    private View layoutQuickQty;
    private EditText etQuantity;
    private Button btnApply;

    // Data
    private int taskId;
    /**
     * Sent with every placement request, and used as the alias text when no stored user is found.
     */
    private int userId;
    private String companyCode;
    private String originWarehouseCode;
    private String destinationWarehouseCode;
    /**
     * Nickname of the stored user, or userId as text when no user is stored; sent with each
     * placement.
     */
    private String userAlias;
    private Warehouse destinationWarehouse;
    private Warehouse originWarehouse;
    private V5TaskDetailAdapter adapter;
    /**
     * Copied once in onCreate from the stored setting, so a setting change only takes effect when
     * the screen is reopened.
     */
    private boolean allowManualQuantity = false;
    /**
     * Row chosen for the quick-quantity panel; cleared only after a successful apply, so a failed
     * request keeps it for a retry.
     */
    private V5TaskDetail selectedDetail;

    // The current destination location scanned by the worker
    private int currentDestinationLocationId = 0;

    // Guards against double-firing when both TextWatcher and setOnEditorActionListener
    // trigger for the same barcode scan.
    private boolean scannerHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_task_placement);

        // Missing extras leave taskId and userId at 0 and the codes at empty strings.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            companyCode = extras.getString("companyCode", "");
            userId = extras.getInt("userId", 0);
            originWarehouseCode = extras.getString("originWarehouseCode", "");
            destinationWarehouseCode = extras.getString("destinationWarehouseCode", "");
        }

        User u = User.readUser();
        userAlias = (u != null) ? u.Nickname : String.valueOf(userId);

        Setting setting = Setting.read();
        allowManualQuantity = (setting != null && setting.SetQuantityOnClick);

        // bindViews must run first, because setupRecyclerView and setupListeners attach to the
        // views it assigns.
        bindViews();
        setupRecyclerView();
        setupListeners();

        // Load origin/destination warehouse names
        if (!originWarehouseCode.isEmpty()) {
            // The warehouse is looked up locally by company and code; if nothing is found, the
            // label keeps its layout text.
            originWarehouse = Warehouse.read(companyCode, originWarehouseCode);
            if (originWarehouse != null) {
                tvOriginWarehouse.setText(originWarehouse.WarehouseCode + " - " + originWarehouse.Name);
            }
        }
        // refreshLocationVisibility runs only when a destination code was passed; otherwise the
        // location card keeps its layout visibility and destinationWarehouse stays null, which
        // makes both placement paths skip the location check.
        if (!destinationWarehouseCode.isEmpty()) {
            destinationWarehouse = Warehouse.read(companyCode, destinationWarehouseCode);
            if (destinationWarehouse != null) {
                tvDestinationWarehouse.setText(destinationWarehouse.WarehouseCode + " - " + destinationWarehouse.Name);
            }
            refreshLocationVisibility();
        }

        // The first fetch of details fills the list and the progress ring; later fetches happen
        // after each successful placement.
        loadTransitDetails();
    }

    private void bindViews() {
        etDestinationLocation = findViewById(R.id.etDestinationLocation);
        etProductConfirm      = findViewById(R.id.etProductConfirm);
        tvProgressLabel       = findViewById(R.id.tvProgressLabel);
        tvOriginWarehouse     = findViewById(R.id.tvOriginWarehouse);
        tvDestinationWarehouse = findViewById(R.id.tvDestinationWarehouse);
        circularProgress      = findViewById(R.id.circularProgress);
        btnFinishTask         = findViewById(R.id.btnFinishTask);
        recyclerViewTransit   = findViewById(R.id.recyclerViewTransit);

        // Destination Location Card
        containerDestinationLocation = findViewById(R.id.containerDestinationLocation);
        spacerDestinationLocation    = findViewById(R.id.spacerDestinationLocation);
        layoutLocationDetail         = findViewById(R.id.layoutLocationDetail);
        tvLocationDescription        = findViewById(R.id.tvLocationDescription);
        tvAisle                      = findViewById(R.id.tvAisle);
        tvShelf                      = findViewById(R.id.tvShelf);
        tvLevel                      = findViewById(R.id.tvLevel);

        layoutQuickQty = findViewById(R.id.layoutQuickQty);
        etQuantity     = findViewById(R.id.etQuantity);
        btnApply       = findViewById(R.id.btnApply);

        // Tapping anywhere on the toolbar closes the screen without any result.
        findViewById(R.id.toolbar).setOnClickListener(v -> finish());
    }

    /**
     * Show or hide the Destination Location card based on whether the destination warehouse
     * uses locations. Sets initial focus on the appropriate field.
     */
    private void refreshLocationVisibility() {
        // With no warehouse record, the card and the focus stay as the layout set them.
        if (destinationWarehouse == null) return;
        int v = destinationWarehouse.UseLocations ? View.VISIBLE : View.GONE;
        containerDestinationLocation.setVisibility(v);
        spacerDestinationLocation.setVisibility(v);
        // In a warehouse without locations, the id is forced to 0, and 0 is what placement
        // requests then send as the destination location.
        if (!destinationWarehouse.UseLocations) {
            // Focus goes directly to product scan
            currentDestinationLocationId = 0;
            layoutLocationDetail.setVisibility(View.GONE);
            etProductConfirm.requestFocus();
        } else {
            etDestinationLocation.requestFocus();
        }
    }

    private void setupRecyclerView() {
        adapter = new V5TaskDetailAdapter(this);
        // Rows act on a tap only in manual-quantity mode and only while not "COMPLETADO"; in any
        // other case the tap is ignored and selectedDetail keeps its last value.
        adapter.setCallback(detail -> {
            // Only show the qty panel when in manual-quantity mode and the item isn't completed
            if (allowManualQuantity && !"COMPLETADO".equalsIgnoreCase(detail.Status)) {
                this.selectedDetail = detail;
                // The expected quantity is truncated to an int for display, so an expected 4.5 is
                // shown as 4.
                etQuantity.setText(String.valueOf((int) detail.ExpectedQuantity));
                layoutQuickQty.setVisibility(View.VISIBLE);
                etQuantity.requestFocus();
            }
        });
        recyclerViewTransit.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewTransit.setAdapter(adapter);
    }

    private void setupListeners() {
        // ── Destination Location scan ────────────────────────────────────────────
        // Handler 1: onChanged – fires when an external HID scanner appends \n to the text
        etDestinationLocation.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // A scanner that ends the code with a newline triggers the lookup here.
            // resolveDestination then rewrites the field with the newline removed, so this watcher
            // fires again but finds no newline and stops.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains("\n")) {
                    String code = s.toString().replace("\n", "").trim();
                    resolveDestination(code);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Handler 2: keyboard ENTER / hardware ENTER key
        etDestinationLocation.setOnEditorActionListener((v, actionId, event) -> {
            // Soft-keyboard DONE or NEXT, or a hardware ENTER key-down, submits the typed code;
            // returning true consumes the event so focus does not move on its own.
            boolean isEnter = (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN));
            if (isEnter) {
                resolveDestination(etDestinationLocation.getText().toString().trim());
                return true;
            }
            return false;
        });

        // ── Product scan ─────────────────────────────────────────────────────────
        // Handler 1: onChanged – covers HID scanners that append \n
        etProductConfirm.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // The setText call below re-enters this method while scannerHandled is true, so the
            // nested call does nothing. The rewritten text also has no newline left to match.
            @Override public void afterTextChanged(Editable s) {
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String ref = s.toString().replace("\n", "").trim();
                    etProductConfirm.setText(ref);
                    if (!ref.isEmpty()) processPlacement(ref);
                    // Reset right after processing, so the next scan is accepted; the flag only
                    // blocks handling that happens during the synchronous calls above.
                    scannerHandled = false;
                }
            }
        });
        // Handler 2: keyboard ENTER action
        etProductConfirm.setOnEditorActionListener((v, actionId, event) -> {
            boolean isEnter = (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN));
            if (isEnter) {
                // Shares the flag with the watcher, so an ENTER that arrives while the watcher is
                // mid-processing is swallowed but still consumed.
                if (!scannerHandled) {
                    scannerHandled = true;
                    processPlacement(etProductConfirm.getText().toString().trim());
                    scannerHandled = false;
                }
                return true;
            }
            return false;
        });

        btnApply.setOnClickListener(v -> applyQuantityChange());
        btnFinishTask.setOnClickListener(v -> finish());
    }

    /**
     * Validates the scanned destination location code against the server.
     */
    private void resolveDestination(String code) {
        // An empty code, for example a bare newline from the scanner, is ignored without any
        // request.
        if (code.isEmpty()) return;

        // Puts the cleaned code back in the field before the request, so the newline from the scan
        // does not stay visible.
        etDestinationLocation.setText(code);

        Repository.showProgressDialog("Validando...", "Buscando ubicación de destino.");
        V5TaskApi.ScanLocation(companyCode, destinationWarehouseCode, code,
                () -> {
                    Repository.hideProgressDialog();
                    // The success callback receives no argument; the lookup result is read from a
                    // static field on V5TaskApi, and null means the code was not found.
                    V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                    if (loc != null) {
                        // Storing the id unlocks product placement, and focus moves to the product
                        // field so the next scan goes there.
                        currentDestinationLocationId = loc.Id;
                        etDestinationLocation.setText(loc.Code);

                        // Render location detail card
                        tvLocationDescription.setText(loc.Description);
                        // Each of the aisle, shelf and level labels shows "-" when the server
                        // returns no code for it.
                        tvAisle.setText("P: " + (loc.AisleCode != null ? loc.AisleCode : "-"));
                        tvShelf.setText("E: " + (loc.ShelfCode != null ? loc.ShelfCode : "-"));
                        tvLevel.setText("N: " + (loc.LevelCode != null ? loc.LevelCode : "-"));
                        layoutLocationDetail.setVisibility(View.VISIBLE);

                        etProductConfirm.requestFocus();
                    } else {
                        // Scanned code is not a known location — clear field, show error, focus stays here
                        currentDestinationLocationId = 0;
                        // A failed lookup resets the id to 0, so products cannot be placed against
                        // a location scanned earlier.
                        etDestinationLocation.setText("");
                        layoutLocationDetail.setVisibility(View.GONE);
                        ShowDialog.Alert("Ubicación No Encontrada",
                            "La ubicación '" + code + "' no existe en el almacén de destino.", true,
                            () -> etDestinationLocation.requestFocus());
                    }
                },
                 () -> {
                    // A network failure resets the same state as an unknown code, so a retry
                    // always starts from an empty location field.
                    Repository.hideProgressDialog();
                    currentDestinationLocationId = 0;
                    etDestinationLocation.setText("");
                    layoutLocationDetail.setVisibility(View.GONE);
                    ShowDialog.Alert("Error de Red", "Error de red al validar la ubicación.", true,
                        () -> etDestinationLocation.requestFocus());
                }
        );
    }

    /**
     * Processes the scanned product reference.
     * Finds the matching transit item by reference in the local adapter list
     * and submits it to the backend as a placement.
     */
    private void processPlacement(String productRef) {
        // An empty reference is ignored, which also covers ENTER on an empty field.
        if (productRef.isEmpty()) return;

        // The location is required only when the destination warehouse is known and uses
        // locations.
        boolean useLoc = (destinationWarehouse != null && destinationWarehouse.UseLocations);
        if (useLoc && currentDestinationLocationId == 0) {
            Toast.makeText(this, "Escanee primero la ubicación de destino.", Toast.LENGTH_SHORT).show();
            etDestinationLocation.requestFocus();
            return;
        }

        // Find the first matching pending item by product reference
        V5TaskDetail target = null;
        // Matching ignores case and skips completed rows. If the same reference appears on several
        // pending rows, the first one in list order receives the placement.
        for (V5TaskDetail d : adapter.getList()) {
            if (productRef.equalsIgnoreCase(d.ProductReference)
                    && !"COMPLETADO".equalsIgnoreCase(d.Status)) {
                target = d;
                break;
            }
        }

        // No pending row matched, so the field is cleared and nothing is sent.
        if (target == null) {
            etProductConfirm.setText("");
            ShowDialog.Alert("Producto No Encontrado",
                "El producto '" + productRef + "' no está en tránsito o ya fue completado.", true,
                () -> etProductConfirm.requestFocus());
            return;
        }

        Repository.showProgressDialog("Procesando...", "Registrando colocación.");
        // Each scan places exactly one unit; larger amounts go through the quick-quantity panel.
        final double qty = 1.0;
        V5TaskApi.ProcessDetail(
                target.Id,
                taskId,
                target.ProductReference,
                qty,
                target.OriginLocationExpectedId,
                currentDestinationLocationId,
                "", "",
                companyCode,
                destinationWarehouseCode,
                userAlias,
                userId,
                () -> {
                    Repository.hideProgressDialog();
                    etProductConfirm.setText("");
                    // Reloading from the server, not editing the row locally, is what updates
                    // statuses and may finish the task through updateProgress.
                    loadTransitDetails();
                },
                () -> {
                    // On failure the list is not reloaded, so the row keeps its last known state
                    // and the worker can rescan.
                    Repository.hideProgressDialog();
                    etProductConfirm.setText("");
                    etProductConfirm.requestFocus();
                });
    }

    /**
     * Applies a manual quantity change from the quick-qty panel.
     */
    private void applyQuantityChange() {
        // Without a tapped row, the Apply button does nothing.
        if (selectedDetail == null) return;

        boolean useLoc = (destinationWarehouse != null && destinationWarehouse.UseLocations);
        // Hides the panel but keeps selectedDetail, so a later Apply reuses the same row once a
        // location has been scanned.
        if (useLoc && currentDestinationLocationId == 0) {
            Toast.makeText(this, "Escanee primero la ubicación de destino.", Toast.LENGTH_SHORT).show();
            layoutQuickQty.setVisibility(View.GONE);
            etDestinationLocation.requestFocus();
            return;
        }

        try {
            // Non-numeric or empty input throws here and is caught below, which shows the
            // invalid-number toast without sending anything.
            double newQty = Double.parseDouble(etQuantity.getText().toString());
            double alreadyProcessed = selectedDetail.ProcessedQuantity;
            double remaining = selectedDetail.ExpectedQuantity - alreadyProcessed;

            // The entered number is the new running total, not an increment. With expected 10 and
            // processed 3, entering 3 or less is rejected.
            if (newQty <= alreadyProcessed) {
                Toast.makeText(this,
                    "La cantidad debe ser mayor a la ya procesada (" + (int)alreadyProcessed + ").",
                    Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the difference is sent, capped at what remains: entering 7 sends 4, and
            // entering 15 gives 12, which is capped to 7.
            double diff = newQty - alreadyProcessed;
            if (diff > remaining) diff = remaining;

            Repository.showProgressDialog("Procesando...", "Registrando lote.");
            V5TaskApi.ProcessDetail(
                    selectedDetail.Id,
                    taskId,
                    selectedDetail.ProductReference,
                    diff,
                    selectedDetail.OriginLocationExpectedId,
                    currentDestinationLocationId,
                    "", "",
                    companyCode,
                    destinationWarehouseCode,
                    userAlias,
                    userId,
                    () -> {
                        Repository.hideProgressDialog();
                        layoutQuickQty.setVisibility(View.GONE);
                        this.selectedDetail = null;
                        loadTransitDetails();
                    },
                    () -> Repository.hideProgressDialog());

        } catch (Exception e) {
            Toast.makeText(this, "Ingrese un número válido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the latest task details from the server and refreshes the adapter + progress ring.
     */
    private void loadTransitDetails() {
        // The failure callback is null, so a failed fetch leaves the list and the ring as they
        // were.
        V5TaskApi.GetDetails(taskId,
                () -> {
                    List<V5TaskDetail> details = V5TaskApi.taskDetails;
                    if (details != null) {
                        // A null list is skipped, so the adapter keeps its previous rows and the
                        // ring is not recalculated.
                        adapter.set(details);
                        updateProgress(details);
                    }
                },
                null);
    }

    private void updateProgress(List<V5TaskDetail> details) {
        int total = details.size();
        int completed = 0;
        for (V5TaskDetail d : details) {
            if ("COMPLETADO".equalsIgnoreCase(d.Status)) completed++;
        }
        // Integer division rounds down: 2 of 3 completed gives 66, and an empty list gives 0
        // instead of dividing by zero.
        int pct = total > 0 ? (completed * 100 / total) : 0;
        tvProgressLabel.setText(completed + " / " + total + " ítems ubicados");
        circularProgress.setProgress(pct);

        // An empty list never counts as finished, because 0 == 0 would otherwise close the screen
        // immediately.
        boolean allDone = (completed == total && total > 0);
        btnFinishTask.setEnabled(allDone);
        // The button is dimmed while disabled, because enabled state alone may not look different
        // enough on the device.
        btnFinishTask.setAlpha(btnFinishTask.isEnabled() ? 1.0f : 0.6f);

        // Finishing happens automatically on the reload that completes the last item, so the
        // button is mainly a manual exit.
        if (allDone) {
            // Return to the dashboard once every item is placed
            autoFinish();
        } else {
            etProductConfirm.requestFocus();
        }
    }

    /**
     * Notifies the user and goes back to the dashboard.
     */
    private void autoFinish() {
        Toast.makeText(this, getString(R.string.v5_transfer_completed_success), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, V5DashboardTaskActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing dashboard instance and removes the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing this screen explicitly as well keeps it from staying in the back stack if no
        // dashboard instance was below it.
        finish();
    }
}
