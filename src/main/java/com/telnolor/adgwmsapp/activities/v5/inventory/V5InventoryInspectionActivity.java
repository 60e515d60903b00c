/*
 * Lets an operator look up one storage location within a physical inventory count, list the
 * readings counted there, and correct or delete individual readings. A location code arrives by
 * typing, by the keyboard's search or enter action, or by a camera scan, and each of these ends in
 * inspectLocation. That method calls the inventory API and renders the result the API leaves in
 * V5InventoryPhysicalApi.lastInspectionResult. renderInspectionResult records currentLocationId
 * and currentLocationCode, and the edit and delete dialogs send these with each request. After a
 * successful edit or delete, refreshCurrentLocation re-queries the same location so the list and
 * totals show the server's state again.
 */
package com.telnolor.adgwmsapp.activities.v5.inventory;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5InventoryInspectionAdapter;
import com.telnolor.adgwmsapp.api.v5.V5InventoryPhysicalApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5InspectionCountEntry;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryCountPayload;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryInspectionItem;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryInspectionResult;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.BarcodeScanner;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class V5InventoryInspectionActivity extends BaseActivity {

    private TextView        tvInspectionSubtitle;
    private ImageButton     btnClose;
    private EditText        etLocationCode;
    private ImageButton     btnSearchLocation;

    private LinearLayout    cardLocationSummary;
    private TextView        tvInspLocationCode;
    private TextView        tvInspTotalProducts;
    private TextView        tvInspTotalSummary;

    private RecyclerView    rvInspectionItems;
    private LinearLayout    layoutEmptyState;
    private TextView        tvEmptyMessage;

    private V5InventoryInspectionAdapter adapter;
    private BarcodeScanner barcodeScanner;

    /**
     * Context codes default to empty strings so extractIntentData can test them with isEmpty
     * without null checks; they are sent with every API call from this screen.
     */
    private String companyCode = "";
    private String warehouseCode = "";
    private String warehouseName = "";
    private String inventoryCode = "";

    /**
     * Zero means no location is loaded; renderInspectionResult sets it and clearResults resets it,
     * and every edit or delete request sends it, so dialogs act on the location rendered last.
     */
    private int     currentLocationId   = 0;
    private String  currentLocationCode = "";
    /**
     * Logged-in user sent as the acting user on edits and deletes, distinct from entry.UserId, the
     * operator who made the reading; stays 0 when no user is stored.
     */
    private int     currentUserId       = 0;

    /**
     * Set just before the lookup request and cleared in both its callbacks; while true,
     * inspectLocation and startLocationQrScan return at once, so repeated Enter presses or scans
     * do not start overlapping lookups.
     */
    private boolean isQuerying = false;

    /**
     * Shared quantity format with grouping and at most two fraction digits, using the default
     * locale's symbols; for example 1234.567 formats as 1,234.57 where the locale groups with
     * commas.
     */
    private static final DecimalFormat QTY_FMT = new DecimalFormat("#,##0.##");
    /**
     * Request code matched in onRequestPermissionsResult so a granted camera permission resumes
     * the scan.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 205;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_inventory_inspection);

        // Created up front; startLocationQrScan rebuilds it if it is ever null.
        barcodeScanner = new BarcodeScanner(this);

        // Order matters: bindViews writes inventoryCode into the subtitle, so extras must be read
        // first, and setupListeners needs the views bound before attaching to them.
        extractIntentData();
        bindViews();
        setupListeners();

        // Auto focus en el campo de ubicación
        etLocationCode.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes context from the launching intent, then fills gaps from stored records. Company comes
     * from the stored Company; warehouse from the company's active warehouse, else the default
     * one. warehouseName is only filled if it came in empty. inventoryCode has no fallback and
     * stays empty when not passed.
     */
    private void extractIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            warehouseName = extras.getString("warehouseName", "");
            inventoryCode = extras.getString("inventoryCode", "");
        }

        if (companyCode.isEmpty()) {
            Company company = Company.read();
            if (company != null) {
                companyCode = company.CompanyCode;
            }
        }
        if (warehouseCode.isEmpty()) {
            // Without a company code the active warehouse cannot be looked up, so the default
            // warehouse is read directly.
            Warehouse warehouse = !companyCode.isEmpty()
                    ? Warehouse.readActive(companyCode)
                    : Warehouse.readDefault();
            // Covers a company with no active warehouse by falling back to the default.
            if (warehouse == null) {
                warehouse = Warehouse.readDefault();
            }
            if (warehouse != null) {
                warehouseCode = warehouse.WarehouseCode;
                if (warehouseName.isEmpty()) {
                    warehouseName = warehouse.Name;
                }
            }
        }

        User u = User.readUser();
        if (u != null) {
            currentUserId = u.UserId;
        }
    }

    private void bindViews() {
        tvInspectionSubtitle   = findViewById(R.id.tvInspectionSubtitle);
        btnClose               = findViewById(R.id.btnClose);
        etLocationCode         = findViewById(R.id.etLocationCode);
        btnSearchLocation      = findViewById(R.id.btnSearchLocation);
        cardLocationSummary    = findViewById(R.id.cardLocationSummary);
        tvInspLocationCode     = findViewById(R.id.tvInspLocationCode);
        tvInspTotalProducts    = findViewById(R.id.tvInspTotalProducts);
        tvInspTotalSummary     = findViewById(R.id.tvInspTotalSummary);
        rvInspectionItems      = findViewById(R.id.rvInspectionItems);
        layoutEmptyState       = findViewById(R.id.layoutEmptyState);
        tvEmptyMessage         = findViewById(R.id.tvEmptyMessage);

        // With no inventory code passed this reads "Inv: # • Inspección".
        tvInspectionSubtitle.setText("Inv: #" + inventoryCode + " • Inspección");

        rvInspectionItems.setLayoutManager(new LinearLayoutManager(this));
        adapter = new V5InventoryInspectionAdapter();
        // Each row's edit or delete action passes both the product item and the single count entry
        // chosen, which the dialogs need for names, units and the request keys.
        adapter.setOnBreakdownActionListener(new V5InventoryInspectionAdapter.OnBreakdownActionListener() {
            @Override
            public void onEditEntry(V5PhysicalInventoryInspectionItem item, V5InspectionCountEntry entry) {
                showEditCountDialog(item, entry);
            }

            @Override
            public void onDeleteEntry(V5PhysicalInventoryInspectionItem item, V5InspectionCountEntry entry) {
                showDeleteCountDialog(item, entry);
            }
        });
        rvInspectionItems.setAdapter(adapter);
    }

    private void setupListeners() {
        btnClose.setOnClickListener(v -> finish());

        // The same button does two things: with text in the field it looks that code up, with an
        // empty field it opens the camera scanner.
        btnSearchLocation.setOnClickListener(v -> {
            String typed = etLocationCode.getText() != null ? etLocationCode.getText().toString().trim() : "";
            if (!typed.isEmpty()) {
                inspectLocation(typed);
            } else {
                startLocationQrScan();
            }
        });

        // Capturar ENTER físico o botón "Buscar" del teclado
        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the Search and Done IME actions and a hardware Enter on key down only, so
            // one physical press does not fire twice (down and up). Returning true consumes the
            // event. An empty field here reaches inspectLocation's alert rather than the scanner.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String typed = etLocationCode.getText() != null ? etLocationCode.getText().toString().trim() : "";
                inspectLocation(typed);
                return true;
            }
            return false;
        });
    }

    private void startLocationQrScan() {
        if (isQuerying) return;

        // Without camera permission it asks and returns; the permission callback calls this method
        // again once granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        if (barcodeScanner == null) {
            barcodeScanner = new BarcodeScanner(this);
        }

        // A blank scan is ignored; otherwise the code is trimmed and upper-cased, shown in the
        // field and looked up.
        barcodeScanner.scan(() -> {
            String code = barcodeScanner.GetBarcode();
            if (code != null && !code.trim().isEmpty()) {
                String clean = code.trim().toUpperCase();
                etLocationCode.setText(clean);
                inspectLocation(clean);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array means the request was interrupted, so it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationQrScan();
            } else {
                Toast.makeText(this, "Permiso de cámara requerido para escanear ubicación", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rejects empty input with an alert, then shows a progress dialog and queries the location.
     * Both callbacks clear isQuerying and hide progress before touching the screen, so a failed
     * request never leaves the lookup locked.
     */
    private void inspectLocation(String locCode) {
        if (isQuerying) return;
        if (locCode == null || locCode.trim().isEmpty()) {
            ShowDialog.Alert("Inspección", "Debe escanear o escribir una ubicación.", true);
            etLocationCode.requestFocus();
            return;
        }

        String cleanLoc = locCode.trim();
        isQuerying = true;
        Repository.showProgressDialog("Inspeccionando", "Consultando ubicación " + cleanLoc + "...");

        V5InventoryPhysicalApi.InspectLocation(companyCode, warehouseCode, inventoryCode, cleanLoc,
                () -> {
                    isQuerying = false;
                    Repository.hideProgressDialog();
                    // The success callback receives no argument; the result is read from the API's
                    // static field, so it must be set before this callback runs.
                    V5PhysicalInventoryInspectionResult res = V5InventoryPhysicalApi.lastInspectionResult;
                    renderInspectionResult(res);
                    // Selecting the previous code lets the next scan or typed code replace it
                    // directly.
                    etLocationCode.selectAll();
                    etLocationCode.requestFocus();
                },
                () -> {
                    isQuerying = false;
                    Repository.hideProgressDialog();
                    // On failure the screen and the stored location are cleared, so edit and
                    // delete have no location until a lookup succeeds.
                    clearResults("No se pudo consultar la ubicación [" + cleanLoc + "].");
                    etLocationCode.selectAll();
                    etLocationCode.requestFocus();
                });
    }

    /**
     * No-op when no location is loaded; otherwise it runs the whole lookup again, including its
     * progress dialog and the isQuerying guard.
     */
    private void refreshCurrentLocation() {
        if (currentLocationCode == null || currentLocationCode.trim().isEmpty()) {
            return;
        }
        inspectLocation(currentLocationCode);
    }

    /**
     * An invalid or null result clears the screen; a valid one stores the location, fills the
     * summary card and shows either the list or the empty state.
     */
    private void renderInspectionResult(V5PhysicalInventoryInspectionResult res) {
        if (res == null || !res.IsValid) {
            clearResults("Ubicación no válida o sin datos.");
            return;
        }

        currentLocationId = res.LocationId;
        // The code returned by the server, not the typed text, is kept, so refreshes query the
        // location as the server names it.
        currentLocationCode = res.LocationCode != null ? res.LocationCode.trim() : "";

        // Pintar cabecera de resumen
        cardLocationSummary.setVisibility(View.VISIBLE);
        tvInspLocationCode.setText(currentLocationCode);
        // Singular only for exactly 1: 0 gives "0 productos", 3 gives "3 productos".
        tvInspTotalProducts.setText(res.TotalProducts == 1 ? "1 producto" : res.TotalProducts + " productos");
        // For example TotalUnits 12.5 shows "12.5 UND"; the suffix is always UND here, whatever
        // the products' base units.
        tvInspTotalSummary.setText(QTY_FMT.format(res.TotalUnits) + " UND");

        // Validar productos leídos en esta ubicación
        if (res.Items == null || res.Items.isEmpty()) {
            rvInspectionItems.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
            tvEmptyMessage.setText("Sin conteos registrados en esta ubicación para el inventario #" + inventoryCode + ".");
            // An empty list is set so rows from a previous location do not stay in the adapter.
            adapter.setItems(new ArrayList<>());
        } else {
            layoutEmptyState.setVisibility(View.GONE);
            rvInspectionItems.setVisibility(View.VISIBLE);
            adapter.setItems(res.Items);
        }
    }

    /**
     * Resets location state and hides both the summary and the list, leaving only the message.
     */
    private void clearResults(String emptyMsg) {
        currentLocationId = 0;
        currentLocationCode = "";

        cardLocationSummary.setVisibility(View.GONE);
        rvInspectionItems.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.VISIBLE);
        tvEmptyMessage.setText(emptyMsg);
        adapter.setItems(new ArrayList<>());
    }

    /**
     * Shows a dialog to change one reading's quantity in its counted unit, with a live preview in
     * the base unit. On save it dismisses the dialog, sends the change, and on success re-queries
     * the location.
     */
    private void showEditCountDialog(final V5PhysicalInventoryInspectionItem item, final V5InspectionCountEntry entry) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inspection_edit_count);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvProd = dialog.findViewById(R.id.tvEditProductName);
        TextView tvOp = dialog.findViewById(R.id.tvEditOperator);
        TextView tvUnitPill = dialog.findViewById(R.id.tvEditUnitPill);
        EditText etNewQty = dialog.findViewById(R.id.etEditNewQuantity);
        TextView tvUnitSuffix = dialog.findViewById(R.id.tvEditUnitSuffix);
        TextView tvPreview = dialog.findViewById(R.id.tvEditPreviewEquivalence);
        TextView tvPrevDetail = dialog.findViewById(R.id.tvEditPreviousDetail);
        MaterialButton btnMinus = dialog.findViewById(R.id.btnEditMinus);
        MaterialButton btnPlus = dialog.findViewById(R.id.btnEditPlus);
        MaterialButton btnCancel = dialog.findViewById(R.id.btnEditCancel);
        MaterialButton btnSave = dialog.findViewById(R.id.btnEditSave);

        String prodName = (item.ProductName != null && !item.ProductName.isEmpty()) ? item.ProductName : item.ProductReference;
        String baseUnit = (item.BaseUnitCode != null && !item.BaseUnitCode.isEmpty()) ? item.BaseUnitCode : "UND";
        // Missing values fall back step by step: entry unit to the product's base unit, then to
        // "UND".
        String unitCode = (entry.UnitCode != null && !entry.UnitCode.isEmpty()) ? entry.UnitCode : baseUnit;
        // A zero or negative factor is treated as 1, so previews and requests never scale by it.
        double factor = entry.Factor > 0 ? entry.Factor : 1.0;

        String opLabel = ((entry.OperatorName != null && !entry.OperatorName.isEmpty()) ? entry.OperatorName : ("Usuario #" + entry.UserId)) + (entry.OperatorLogin != null && !entry.OperatorLogin.isEmpty() ? (" (@" + entry.OperatorLogin + ")") : "");

        tvProd.setText(prodName);
        tvOp.setText(opLabel);
        // Factors within 0.0001 of 1 count as base units; for example unit CJ with factor 12 over
        // UND shows "Unidad: CJ (×12 UND)".
        tvUnitPill.setText(factor > 1.0001 ? "Unidad: " + unitCode + " (×" + QTY_FMT.format(factor) + " " + baseUnit + ")" : "Unidad: " + unitCode);
        tvUnitSuffix.setText(unitCode);

        // Grouping commas are stripped so the text can be parsed back with Double.parseDouble;
        // 1500 formats as "1,500" and is shown as "1500".
        String initialQtyStr = QTY_FMT.format(entry.InputQuantity).replace(",", "");
        etNewQty.setText(initialQtyStr);
        etNewQty.setSelection(initialQtyStr.length());

        // The preview starts from the stored base quantity and is recomputed on every keystroke.
        tvPreview.setText(QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit);
        tvPrevDetail.setText(factor > 1.0001 ? "Anterior: " + QTY_FMT.format(entry.InputQuantity) + " " + unitCode + " (" + QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit + ")" : "Anterior: " + QTY_FMT.format(entry.InputQuantity) + " " + unitCode);

        etNewQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or unparseable text counts as 0. The product is rounded to four decimals
                // before formatting; for example 2.5 with factor 12 gives 30 and shows "30 UND".
                double val = 0;
                try {
                    if (s != null && !s.toString().trim().isEmpty()) {
                        val = Double.parseDouble(s.toString().trim());
                    }
                } catch (Exception ignored) {
                }
                double eq = Math.round((val * factor) * 10000.0) / 10000.0;
                tvPreview.setText(QTY_FMT.format(eq) + " " + baseUnit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnMinus.setOnClickListener(v -> {
            double curr = 0;
            try {
                String raw = etNewQty.getText() != null ? etNewQty.getText().toString().trim() : "";
                if (!raw.isEmpty()) {
                    curr = Double.parseDouble(raw);
                }
            } catch (Exception ignored) {
            }
            // Never goes below 1: 3 becomes 2, 1.5 becomes 1, and empty or unparseable text
            // becomes 1.
            double next = Math.max(1.0, curr - 1.0);
            String txt = QTY_FMT.format(next).replace(",", "");
            etNewQty.setText(txt);
            etNewQty.setSelection(txt.length());
        });

        btnPlus.setOnClickListener(v -> {
            double curr = 0;
            try {
                String raw = etNewQty.getText() != null ? etNewQty.getText().toString().trim() : "";
                if (!raw.isEmpty()) {
                    curr = Double.parseDouble(raw);
                }
            } catch (Exception ignored) {
            }
            // Empty or unparseable text counts as 0, so the first press gives 1; fractions are
            // kept, 2.5 becomes 3.5.
            double next = curr + 1.0;
            String txt = QTY_FMT.format(next).replace(",", "");
            etNewQty.setText(txt);
            etNewQty.setSelection(txt.length());
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            String raw = etNewQty.getText() != null ? etNewQty.getText().toString().trim() : "";
            double newQty = 0;
            try {
                if (!raw.isEmpty()) {
                    newQty = Double.parseDouble(raw);
                }
            } catch (Exception ignored) {
            }
            // Zero, negative, empty and unparseable input all fail here; the dialog stays open
            // with the field error.
            if (newQty <= 0) {
                etNewQty.setError("Ingrese una cantidad mayor a 0");
                return;
            }
            // The dialog closes before the request, so on failure only the progress dialog is
            // hidden and the typed value is gone.
            dialog.dismiss();
            Repository.showProgressDialog("Actualizando", "Guardando corrección...");

            // Readings with a BitacoraId go through the grouped edit, keyed by location, operator,
            // product, unit and factor, with the new quantity in the entry's unit.
            if (entry.BitacoraId > 0) {
                V5InventoryPhysicalApi.EditBitacoraGroup(companyCode, warehouseCode, inventoryCode,
                        currentLocationId, entry.UserId, item.ProductReference, unitCode, factor, newQty, currentUserId,
                        () -> {
                            Repository.hideProgressDialog();
                            Toast.makeText(this, "Conteo actualizado", Toast.LENGTH_SHORT).show();
                            // Reloading the location after success brings the list, totals and
                            // BitacoraIds back in line with the server.
                            refreshCurrentLocation();
                        }, () -> Repository.hideProgressDialog());
            } else {
                // Other readings are saved again as a count payload for the reading's operator,
                // quantity newQty, base unit with factor 1, no boxes and SumToQuantity false.
                V5PhysicalInventoryCountPayload payload = new V5PhysicalInventoryCountPayload();
                payload.CompanyCode = companyCode;
                payload.WarehouseCode = warehouseCode;
                payload.InventoryCode = inventoryCode;
                payload.UserId = entry.UserId;
                payload.LocationId = currentLocationId;
                payload.ProductReference = item.ProductReference;
                payload.Quantity = newQty;
                payload.UnitQuantity = newQty;
                payload.UnitCode = baseUnit;
                payload.UnitFactor = 1.0;
                payload.BoxQuantity = 0.0;
                payload.SumToQuantity = false;
                V5InventoryPhysicalApi.SaveCount(payload,
                        () -> {
                            Repository.hideProgressDialog();
                            Toast.makeText(this, "Conteo actualizado", Toast.LENGTH_SHORT).show();
                            refreshCurrentLocation();
                        }, () -> Repository.hideProgressDialog());
            }
        });

        dialog.show();
    }

    /**
     * Confirms removal of one reading, showing what will be subtracted, then calls the matching
     * delete request and re-queries the location on success.
     */
    private void showDeleteCountDialog(final V5PhysicalInventoryInspectionItem item, final V5InspectionCountEntry entry) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inspection_delete_count);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvProd = dialog.findViewById(R.id.tvDeleteProductName);
        TextView tvOp = dialog.findViewById(R.id.tvDeleteOperator);
        TextView tvDetail = dialog.findViewById(R.id.tvDeleteReadingDetail);
        TextView tvWarning = dialog.findViewById(R.id.tvDeleteWarningMessage);
        MaterialButton btnCancel = dialog.findViewById(R.id.btnDeleteCancel);
        MaterialButton btnConfirm = dialog.findViewById(R.id.btnDeleteConfirm);

        String prodName = item.ProductName != null && !item.ProductName.isEmpty() ? item.ProductName : item.ProductReference;
        String baseUnit = item.BaseUnitCode != null && !item.BaseUnitCode.isEmpty() ? item.BaseUnitCode : "UND";
        String unitCode = entry.UnitCode != null && !entry.UnitCode.isEmpty() ? entry.UnitCode : baseUnit;
        double factor = entry.Factor > 0 ? entry.Factor : 1.0;
        String opLabel = (entry.OperatorName != null && !entry.OperatorName.isEmpty() ? entry.OperatorName : "Usuario #" + entry.UserId) + (entry.OperatorLogin != null && !entry.OperatorLogin.isEmpty() ? " (@" + entry.OperatorLogin + ")" : "");

        tvProd.setText(prodName);
        tvOp.setText(opLabel);
        // For a packed unit the detail shows the conversion, for example "2 CJ × 12 = 24 UND";
        // otherwise only quantity and unit.
        tvDetail.setText(factor > 1.0001 ? QTY_FMT.format(entry.InputQuantity) + " " + unitCode + " × " + QTY_FMT.format(factor) + " = " + QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit : QTY_FMT.format(entry.InputQuantity) + " " + unitCode);
        // The warning always states the amount in base units, from the entry's BaseQuantity.
        tvWarning.setText("Se descontarán " + QTY_FMT.format(entry.BaseQuantity) + " " + baseUnit + " del total contado en esta ubicación.");

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            // As in the edit dialog, the dialog closes before the request and a failure only hides
            // the progress dialog.
            dialog.dismiss();
            Repository.showProgressDialog("Eliminando", "Actualizando conteo...");
            // Same split as editing: grouped readings are deleted by unit and factor as well,
            // while other readings are deleted by location, operator and product alone.
            if (entry.BitacoraId > 0) {
                V5InventoryPhysicalApi.DeleteBitacoraGroup(companyCode, warehouseCode, inventoryCode,
                        currentLocationId, entry.UserId, item.ProductReference, unitCode, factor, currentUserId,
                        () -> {
                            Repository.hideProgressDialog();
                            Toast.makeText(this, "Lectura eliminada", Toast.LENGTH_SHORT).show();
                            refreshCurrentLocation();
                        }, () -> Repository.hideProgressDialog());
            } else {
                V5InventoryPhysicalApi.DeleteCountItem(companyCode, warehouseCode, inventoryCode,
                        currentLocationId, entry.UserId, item.ProductReference, currentUserId,
                        () -> {
                            Repository.hideProgressDialog();
                            Toast.makeText(this, "Lectura eliminada", Toast.LENGTH_SHORT).show();
                            refreshCurrentLocation();
                        }, () -> Repository.hideProgressDialog());
            }
        });

        dialog.show();
    }

}
