/*
 * Runs the pickup step of a warehouse transfer: the user picks a destination warehouse, scans an
 * origin location if the origin warehouse uses locations, then scans products that are added to a
 * transfer task through V5TaskApi. Intent extras decide between a new task (taskId 0) and editing
 * an existing one, and a new task is only created on the first product scan. Scanner input is
 * detected by a newline in the text fields and keyboard input by the IME action, and both paths
 * end in resolveLocation or resolveProduct. API results come back through success and failure
 * callbacks and are read from V5TaskApi's static fields, with loadTaskDetails refreshing the list
 * and the placement button after each change.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5TaskDetailAdapter;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Primer paso de WAREHOUSE_TRANSFER.
 * Responsable de la captura de origen (opcional ubicación), almacén destino
 * y recolección de productos.
 */
public class TransferTaskPickupActivity extends BaseActivity {

    private TextView tvToolbarTitle, tvToolbarSubtitle, tvOriginWarehouseLabel;
    private AutoCompleteTextView acDestinationWarehouse;
    private View layoutWarehouseConfig, layoutQuickQty, containerLocation, spacerLocation;
    private EditText etLocation, etProduct, etQuantity;
    private TextView tvLocationDescription, tvAisle, tvShelf, tvLevel;
    private View layoutLocationDetail;
    private Button btnApply, btnGoPlacement;
    private RecyclerView recyclerView;

    private V5TaskDetailAdapter adapter;
    private V5TaskDetail selectedDetail;

    /**
     * Zero means no task exists yet; it is replaced by the created header's Id on the first
     * product scan, which switches resolveProduct from creating to adding.
     */
    private int taskId = 0;
    private String companyCode;
    private String costCenterCode;
    private int userId;

    /**
     * Warehouse codes from the intent in edit mode; loadWarehouses uses them to preselect both
     * warehouses, and they are overwritten with the created header's codes after a new task is
     * made.
     */
    private String originWarehouseCodeHeader;
    private String destinationWarehouseCodeHeader;

    private Warehouse originWarehouse;
    private Warehouse destinationWarehouse;
    private List<Warehouse> warehouseList;

    /**
     * Id of the last resolved origin location, or 0 when none is resolved or the warehouse does
     * not use locations; it is both sent with new details and part of the duplicate-detail match.
     */
    private int currentOriginLocationId = 0;
    /**
     * Re-entry guard: setting the product text from inside its own watcher fires the watcher
     * again, and the flag keeps that nested call from resolving a second time.
     */
    private boolean scannerHandled = false;
    private boolean allowManualQuantity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_task_pickup);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            taskId = b.getInt("taskId", 0);
            companyCode = b.getString("companyCode", "");
            costCenterCode = b.getString("costCenterCode", "");
            userId = b.getInt("userId", 0);
            originWarehouseCodeHeader = b.getString("originWarehouseCode", "");
            destinationWarehouseCodeHeader = b.getString("destinationWarehouseCode", "");
        }

        Setting config = Setting.read();
        // A missing setting counts as false, in which case tapping a detail row does nothing.
        allowManualQuantity = config != null && config.SetQuantityOnClick;

        bindViews();
        setupRecyclerView();
        setupListeners();
        loadWarehouses();

        if (taskId == 0) {
            tvToolbarSubtitle.setText(getString(R.string.v5_transfer_pickup_subtitle_new));
        } else {
            tvToolbarTitle.setText(getString(R.string.v5_transfer_pickup_prefix) + taskId);
            tvToolbarSubtitle.setText(getString(R.string.v5_transfer_pickup_subtitle_edit));
            // Edit mode loads the existing details at once; a new task has nothing to load until a
            // product is added.
            loadTaskDetails();
        }

        // Empties the shared detail list that addOrUpdateProductToTask scans when deciding between
        // updating and adding a row.
        V5TaskApi.taskDetails = new ArrayList<>();
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvOriginWarehouseLabel = findViewById(R.id.tvOriginWarehouseLabel);

        acDestinationWarehouse = findViewById(R.id.acDestinationWarehouse);
        layoutWarehouseConfig = findViewById(R.id.layoutWarehouseConfig);
        layoutQuickQty = findViewById(R.id.layoutQuickQty);
        containerLocation = findViewById(R.id.containerLocation);
        spacerLocation = findViewById(R.id.spacerLocation);

        layoutLocationDetail = findViewById(R.id.layoutLocationDetail);
        etLocation = findViewById(R.id.etLocation);
        etProduct = findViewById(R.id.etProduct);
        etQuantity = findViewById(R.id.etQuantity);

        tvLocationDescription = findViewById(R.id.tvLocationDescription);
        tvAisle = findViewById(R.id.tvAisle);
        tvShelf = findViewById(R.id.tvShelf);
        tvLevel = findViewById(R.id.tvLevel);

        btnGoPlacement = findViewById(R.id.btnGoPlacement);
        btnApply = findViewById(R.id.btnApply);
        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.toolbar).setOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        adapter = new V5TaskDetailAdapter(this);
        adapter.setCallback(item -> {
            if (allowManualQuantity) {
                // Remembered for applyQuantityChange, which sends the edited quantity for this row
                // and clears it again on success.
                selectedDetail = item;
                // Whole quantities are shown without decimals, while fractional ones keep their fraction.
                etQuantity.setText(item.ExpectedQuantity == Math.floor(item.ExpectedQuantity) ? String.valueOf((long) item.ExpectedQuantity) : String.valueOf(item.ExpectedQuantity));
                layoutQuickQty.setVisibility(View.VISIBLE);
                etQuantity.requestFocus();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadWarehouses() {
        // Edit mode with a header code uses that warehouse as origin; a new task, or a header
        // without a code, falls back to the company's active warehouse.
        if (taskId != 0 && originWarehouseCodeHeader != null && !originWarehouseCodeHeader.isEmpty()) {
            this.originWarehouse = Warehouse.read(companyCode, originWarehouseCodeHeader);
        } else {
            this.originWarehouse = Warehouse.readActive(companyCode);
        }

        if (originWarehouse != null) {
            tvOriginWarehouseLabel.setText(originWarehouse.WarehouseCode + " - " + originWarehouse.Name);
            // Only runs when an origin was found, so with no origin the location container keeps
            // its layout visibility.
            refreshLocationVisibility();
        }

        warehouseList = Warehouse.readAll(companyCode);
        if (warehouseList == null) warehouseList = new ArrayList<>();

        List<String> names = new ArrayList<>();
        for (Warehouse w : warehouseList) names.add(w.WarehouseCode + " - " + w.Name);

        ArrayAdapter<String> whAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        acDestinationWarehouse.setAdapter(whAdapter);

        // Preselects the destination only in edit mode; if no warehouse matches the header code,
        // destinationWarehouse stays null and validateWarehouses blocks scanning until one is
        // picked.
        if (taskId != 0 && destinationWarehouseCodeHeader != null && !destinationWarehouseCodeHeader.isEmpty()) {
            for (Warehouse w : warehouseList) {
                if (w.WarehouseCode.equals(destinationWarehouseCodeHeader)) {
                    this.destinationWarehouse = w;
                    // The false argument sets the text without filtering, so the suggestion
                    // dropdown does not open on its own.
                    acDestinationWarehouse.setText(w.WarehouseCode + " - " + w.Name, false);
                    break;
                }
            }
        }

        acDestinationWarehouse.setOnItemClickListener((parent, view, position, id) -> {
            String selected = (String) parent.getItemAtPosition(position);
            for (Warehouse w : warehouseList) {
                // Matches on the full "CODE - Name" label text built for the dropdown.
                if (selected.equals(w.WarehouseCode + " - " + w.Name)) {
                    // Picking a destination moves focus to the first scan field: location when the
                    // origin uses locations, product otherwise.
                    destinationWarehouse = w;
                    if (originWarehouse != null) {
                        if (originWarehouse.UseLocations) etLocation.requestFocus();
                        else etProduct.requestFocus();
                    }
                    break;
                }
            }
        });
    }

    /**
     * Shows or hides the location inputs for the current origin; hiding them also resets the
     * location id to 0 so products are added without a location.
     */
    private void refreshLocationVisibility() {
        if (originWarehouse != null) {
            int visibility = originWarehouse.UseLocations ? View.VISIBLE : View.GONE;
            containerLocation.setVisibility(visibility);
            spacerLocation.setVisibility(visibility);
            if (!originWarehouse.UseLocations) {
                currentOriginLocationId = 0;
                layoutLocationDetail.setVisibility(View.GONE);
                etProduct.requestFocus();
            } else {
                etLocation.requestFocus();
            }
        }
    }

    private void setupListeners() {
        // Location scanner — \n trigger
        etLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scanners end their input with a newline, so its presence marks a finished scan;
                // the code is passed on without the newline.
                if (s.toString().contains("\n")) {
                    resolveLocation(s.toString().replace("\n", "").trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Location manual — IME ENTER
        etLocation.setOnEditorActionListener((v, actionId, event) -> {
            // Unlike the product field, NEXT is accepted here too, so moving on from the location
            // field also resolves it.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                resolveLocation(etLocation.getText().toString().trim());
                return true;
            }
            return false;
        });

        // Product scanner — \n trigger
        etProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reacting in afterTextChanged lets the text be replaced; the cleaned code has no
                // newline, so the nested watcher call would not match anyway, and the flag blocks
                // it regardless.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProduct.setText(clean);
                    if (!clean.isEmpty()) resolveProduct(clean);
                    scannerHandled = false;
                }
            }
        });

        // Product manual — IME ENTER
        etProduct.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Skips a keyboard submit that arrives while a scanner-triggered resolve is still
                // on the stack.
                if (!scannerHandled) {
                    scannerHandled = true;
                    resolveProduct(etProduct.getText().toString().trim());
                    scannerHandled = false;
                }
                return true;
            }
            return false;
        });

        btnApply.setOnClickListener(v -> applyQuantityChange());
        btnGoPlacement.setOnClickListener(v -> openPlacement());
    }

    private void resolveLocation(String code) {
        if (code.isEmpty()) return;
        // Both warehouses must be valid before a location is looked up, since the lookup is scoped
        // to the origin warehouse.
        if (!validateWarehouses()) return;

        // Writing the cleaned code back removes the scanner newline; the new text has none, so the
        // location watcher does not fire again.
        etLocation.setText(code);
        String whCode = originWarehouse.WarehouseCode;

        Repository.showProgressDialog("Validando...", "Buscando ubicación de origen.");
        V5TaskApi.ScanLocation(companyCode, whCode, code,
                () -> {
                    Repository.hideProgressDialog();
                    // A null result on the success path means the code does not exist in the
                    // origin warehouse, and the field is cleared for a rescan.
                    V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                    if (loc != null) {
                        currentOriginLocationId = loc.Id;
                        etLocation.setText(loc.Code);
                        tvLocationDescription.setText(loc.Description);
                        // Missing aisle, shelf or level codes show as "-", e.g. a location with
                        // only an aisle "A1" shows "P: A1", "E: -", "N: -".
                        tvAisle.setText("P: " + (loc.AisleCode != null ? loc.AisleCode : "-"));
                        tvShelf.setText("E: " + (loc.ShelfCode != null ? loc.ShelfCode : "-"));
                        tvLevel.setText("N: " + (loc.LevelCode != null ? loc.LevelCode : "-"));
                        layoutLocationDetail.setVisibility(View.VISIBLE);
                        etProduct.requestFocus();
                    } else {
                        currentOriginLocationId = 0;
                        etLocation.setText("");
                        layoutLocationDetail.setVisibility(View.GONE);
                        ShowDialog.Alert("Ubicación No Encontrada", "La ubicación '" + code + "' no existe en el almacén de origen.", true, () -> etLocation.requestFocus());
                    }
                },
                () -> {
                    // A network failure resets the location state the same way as a not-found
                    // result, so a stale location id is never kept.
                    Repository.hideProgressDialog();
                    currentOriginLocationId = 0;
                    etLocation.setText("");
                    layoutLocationDetail.setVisibility(View.GONE);
                    ShowDialog.Alert("Error de Red", "Error de red al validar la ubicación.", true, () -> etLocation.requestFocus());
                });
    }

    private void resolveProduct(String code) {
        if (code.isEmpty()) return;
        boolean needsLocation = originWarehouse != null && originWarehouse.UseLocations;
        // With locations in use, a product cannot be added until a location has resolved to a
        // non-zero id.
        if (needsLocation && currentOriginLocationId == 0) {
            Toast.makeText(this, "Escanee primero la ubicación de origen.", Toast.LENGTH_SHORT).show();
            etLocation.requestFocus();
            return;
        }

        if (taskId == 0) {
            createTaskAndAddProduct(code);
        } else {
            addOrUpdateProductToTask(code);
        }
    }

    private void createTaskAndAddProduct(final String productRef) {
        if (!validateWarehouses()) return;
        Repository.showProgressDialog("Iniciando...", "Creando tarea.");
        // The task header is created with both warehouse codes and an empty detail list; the
        // product is added only after the header comes back.
        V5TaskApi.Create("WAREHOUSE_TRANSFER", userId, userId, companyCode,
                originWarehouse.WarehouseCode, destinationWarehouse.WarehouseCode,
                costCenterCode, new ArrayList<>(),
                () -> {
                    // On success the progress dialog stays open, because addOrUpdateProductToTask
                    // hides it in its own callbacks; a null header or a failure hides it here.
                    if (V5TaskApi.createdTaskHeader != null) {
                        taskId = V5TaskApi.createdTaskHeader.Id;
                        originWarehouseCodeHeader = V5TaskApi.createdTaskHeader.OriginWarehouseCode;
                        destinationWarehouseCodeHeader = V5TaskApi.createdTaskHeader.DestinationWarehouseCode;
                        tvToolbarTitle.setText(getString(R.string.v5_transfer_pickup_prefix) + taskId);
                        addOrUpdateProductToTask(productRef);
                    } else Repository.hideProgressDialog();
                },
                () -> Repository.hideProgressDialog());
    }

    private void addOrUpdateProductToTask(final String productRef) {
        V5TaskDetail existing = null;
        if (V5TaskApi.taskDetails != null) {
            for (V5TaskDetail d : V5TaskApi.taskDetails) {
                // A row counts as the same only for the same task, the same product reference
                // ignoring case, and the same origin location, so one product picked from two
                // locations becomes two rows.
                if (d.TaskHeaderId == taskId && d.ProductReference.equalsIgnoreCase(productRef) && d.OriginLocationExpectedId == currentOriginLocationId) {
                    existing = d;
                    break;
                }
            }
        }

        if (existing != null) {
            // Each repeat scan adds one unit, e.g. a row expecting 3 is updated to 4.
            double newQty = existing.ExpectedQuantity + 1.0;
            V5TaskApi.UpdateDetail(existing.Id, newQty,
                    () -> {
                        Repository.hideProgressDialog();
                        etProduct.setText("");
                        loadTaskDetails();
                        etProduct.requestFocus();
                    },
                    () -> {
                        Repository.hideProgressDialog();
                        etProduct.setText("");
                        etProduct.requestFocus();
                    });
        } else {
            // A new row always starts at quantity 1.0 with the current origin location id, which
            // is 0 when no location is used.
            V5TaskApi.AddDetail(taskId, productRef, 1.0, currentOriginLocationId,
                    () -> {
                        Repository.hideProgressDialog();
                        etProduct.setText("");
                        loadTaskDetails();
                        etProduct.requestFocus();
                    },
                    () -> {
                        Repository.hideProgressDialog();
                        etProduct.setText("");
                        // An add failure is reported as an unknown or rejected product, and the
                        // dialog returns focus to the product field.
                        ShowDialog.Alert("Producto No Encontrado", "El producto '" + productRef + "' no pudo ser agregado o no existe.", true, () -> etProduct.requestFocus());
                    });
        }
    }

    private void applyQuantityChange() {
        // Only acts after a row was tapped with manual quantity enabled, since that is the only
        // place selectedDetail is set.
        if (selectedDetail == null) return;
        try {
            // Any text that does not parse, including an empty field, lands in the catch; e.g.
            // "abc" shows the number message, while "0" or "-2" parse and are refused as invalid
            // quantities.
            double qty = Double.parseDouble(etQuantity.getText().toString());
            if (qty <= 0) {
                Toast.makeText(this, "Cantidad inválida.", Toast.LENGTH_SHORT).show();
                return;
            }
            Repository.showProgressDialog("Actualizando...", "Sincronizando cantidad.");
            V5TaskApi.UpdateDetail(selectedDetail.Id, qty,
                    () -> {
                        Repository.hideProgressDialog();
                        // On success the quick-quantity panel closes and the list reloads so the
                        // row shows the new value; on failure the panel stays open with the typed
                        // amount.
                        layoutQuickQty.setVisibility(View.GONE);
                        selectedDetail = null;
                        loadTaskDetails();
                        etProduct.requestFocus();
                    },
                    () -> Repository.hideProgressDialog());
        } catch (Exception e) {
            Toast.makeText(this, "Ingrese un número válido.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadTaskDetails() {
        // The failure callback is null, so a failed load leaves the list and button as they were.
        V5TaskApi.GetDetails(taskId, () -> {
            if (V5TaskApi.taskDetails != null) {
                adapter.set(V5TaskApi.taskDetails);
                // Placement is enabled only when the task has at least one detail, and the
                // disabled button is dimmed to 0.6 opacity.
                btnGoPlacement.setEnabled(!V5TaskApi.taskDetails.isEmpty());
                btnGoPlacement.setAlpha(btnGoPlacement.isEnabled() ? 1.0f : 0.6f);
            }
        }, null);
    }

    private boolean validateWarehouses() {
        // A missing origin also shows the destination message, since only the destination is
        // chosen on this screen.
        if (originWarehouse == null || destinationWarehouse == null) {
            Toast.makeText(this, "Seleccione almacén de destino.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Equal codes are refused because a transfer must move stock between two different
        // warehouses.
        if (originWarehouse.WarehouseCode.equals(destinationWarehouse.WarehouseCode)) {
            Toast.makeText(this, "El almacén de destino debe ser diferente.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void openPlacement() {
        // Passes the task id and both warehouse codes from the current warehouse objects to the
        // placement step.
        Intent i = new Intent(this, TransferTaskPlacementActivity.class);
        i.putExtra("taskId", taskId);
        i.putExtra("companyCode", companyCode);
        i.putExtra("userId", userId);
        i.putExtra("originWarehouseCode", originWarehouse.WarehouseCode);
        i.putExtra("destinationWarehouseCode", destinationWarehouse.WarehouseCode);
        startActivity(i);
    }
}
