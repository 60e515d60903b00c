/*
 * Runs the pickup half of an internal location transfer in four steps: validate an origin
 * location, scan a product to load its stock at that location, build up a quantity, then confirm
 * to create a task on the server. Validation is tried first against the local store and then
 * through V2LocationApi. Product stock comes from V5TaskApi. The fields originLocation,
 * currentProductStock and currentQuantity hold the state between steps: each step checks the
 * earlier ones before it proceeds. A successful confirm passes everything to
 * LocationTransferPlacementActivity and closes this screen.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;
import com.telnolor.adgwmsapp.models.v5.LocationProductStock;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationTransferPickupActivity extends BaseActivity {

    // State
    private Company company;
    private Warehouse warehouse;
    private CostCenter costCenter;
    private User user;

    /**
     * Empty until onCreate resolves the active company, and left empty if there is none;
     * GetTaskSettings is skipped while this or warehouseCode is empty.
     */
    private String companyCode = "";
    private String warehouseCode = "";
    /**
     * Fallback sent to the task API when no active cost center exists; onCreate overwrites it with
     * the same literal in that case.
     */
    private String costCenterCode = "0001";
    private int userId = 0;

    /**
     * Null until a location is resolved; a non-null value moves focus handling in onResume to the
     * product field, and a positive LocationId is required by both processProductScan and
     * confirmAndCreateTask.
     */
    private V2Location originLocation = null;
    /**
     * Set only by onProductStockLoaded and never cleared here; while set, a scan that matches its
     * reference or code adds to the count instead of querying the server.
     */
    private LocationProductStock currentProductStock = null;
    /**
     * Null when the product is not lot-controlled or has no lots listed, which sends an empty
     * LotCode on confirm.
     */
    private V2LocationTransferDetailLot selectedLot = null;
    /**
     * Units counted for pickup, reset to 0 for each newly loaded product that has stock; both the
     * scan path and the manual path keep it at or below StockAvailable.
     */
    private double currentQuantity = 0.0;
    /**
     * Re-read from Setting on every product load and on every matching scan, so a changed setting
     * takes effect at the next scan.
     */
    private boolean allowManualQuantity = false;

    // UI Views
    private TextView tvToolbarTitle, tvToolbarSubtitle, tvTaskProgressTitle, tvOriginLocationName;
    private TextView tvLocationBadge, tvOriginLocationDescription, tvProductName, tvProductSku, tvUnitBadge, tvStockAvailable, tvProgressLabel;
    private EditText etOriginLocationCode, etProductRef, etQuantity;
    private Spinner spinnerLot;
    private Button btnValidateLocation, btnScanProduct, btnConfirm, btnApplyQuantity;
    private LinearLayout sectionProductValidation, layoutStockAvailable, layoutLotSelector, sectionQuantity;
    private com.google.android.material.progressindicator.LinearProgressIndicator progressBar, pbTaskGlobalProgress;
    
    /**
     * Shared by both text watchers, it stops a single scanner line-end from being processed twice;
     * it is cleared as soon as the field text no longer ends with a line break.
     */
    private boolean scannerHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer_pickup);

        company = Company.readActive();
        // Prefers CompanyCatalogCode and uses CompanyCode only when the catalog code is null; the
        // warehouse lookup below keys on the catalog code, while the cost center lookup keys on
        // CompanyCode.
        companyCode = company != null ? (company.CompanyCatalogCode != null ? company.CompanyCatalogCode : company.CompanyCode) : "";
        warehouse = Warehouse.readActive(company != null ? company.CompanyCatalogCode : "");
        warehouseCode = warehouse != null ? warehouse.WarehouseCode : "";
        costCenter = CostCenter.readActive(company != null ? company.CompanyCode : "");
        costCenterCode = costCenter != null ? costCenter.CostCenterCode : "0001";
        user = User.readUser();
        userId = user != null ? user.UserId : 0;

        Setting setting = Setting.read();
        // A missing Setting row counts as false, meaning scan-only counting.
        allowManualQuantity = (setting != null) && setting.SetQuantityOnClick;

        if (companyCode != null && !companyCode.isEmpty() && warehouseCode != null && !warehouseCode.isEmpty()) {
            // The two trailing callback arguments are null, so nothing on this screen waits for or
            // reads this result.
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        // Must run before setupListeners, which dereferences the bound buttons and fields without
        // null checks.
        bindViews();
        setupListeners();

        if (etOriginLocationCode != null) {
            etOriginLocationCode.requestFocus();
        }
    }

    /**
     * Re-focus the active input each time this Activity returns to the foreground,
     * so scanned barcodes land in the right field.
     *
     * Workflow:
     *   Step 1 (origin not yet validated) → focus etOriginLocationCode
     *   Step 2 (origin validated)         → focus etProductRef
     */
    @Override
    protected void onResume() {
        // Each delayed request runs 100 ms after resume, once the window is back in front;
        // whichever step is active decides which field receives scanner input.
        super.onResume();
        if (originLocation == null && etOriginLocationCode != null) {
            etOriginLocationCode.postDelayed(() -> {
                etOriginLocationCode.requestFocus();
                etOriginLocationCode.requestFocusFromTouch();
            }, 100);
        } else if (originLocation != null && etProductRef != null) {
            etProductRef.postDelayed(() -> {
                etProductRef.requestFocus();
                etProductRef.requestFocusFromTouch();
            }, 100);
        }
    }

    /**
     * Looks up every view from the layout; the unit badge starts hidden and is shown only after a
     * product is loaded.
     */
    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        tvOriginLocationName = findViewById(R.id.tvOriginLocationName);
        tvLocationBadge = findViewById(R.id.tvLocationBadge);
        tvOriginLocationDescription = findViewById(R.id.tvOriginLocationDescription);
        etOriginLocationCode = findViewById(R.id.etOriginLocationCode);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);

        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        layoutStockAvailable = findViewById(R.id.layoutStockAvailable);
        layoutLotSelector = findViewById(R.id.layoutLotSelector);

        tvProductName = findViewById(R.id.tvProductName);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvUnitBadge = findViewById(R.id.tvUnitBadge);
        if (tvUnitBadge != null) {
            tvUnitBadge.setVisibility(View.GONE);
        }

        tvStockAvailable = findViewById(R.id.tvStockAvailable);
        spinnerLot = findViewById(R.id.spinnerLot);
        etProductRef = findViewById(R.id.etProductRef);
        btnScanProduct = findViewById(R.id.btnScanProduct);

        sectionQuantity = findViewById(R.id.sectionQuantity);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        progressBar = findViewById(R.id.progressBar);
        etQuantity = findViewById(R.id.etQuantity);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        btnConfirm = findViewById(R.id.btnConfirm);

        // Closes the form without confirming.
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    /**
     * Each scan field takes input three ways: its button, an IME action or hardware Enter, and a
     * text watcher for scanners that type a trailing line break into the text.
     */
    private void setupListeners() {
        // Listener 1: Origin Location
        btnValidateLocation.setOnClickListener(v -> processOriginLocationScan(etOriginLocationCode.getText().toString().trim()));
        // Returning true consumes the action, so the same Enter is not also handled by the view.
        etOriginLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                processOriginLocationScan(etOriginLocationCode.getText().toString().trim());
                return true;
            }
            return false;
        });

        // Catches scanners that append "\n" or "\r" to the text instead of sending a key event;
        // trim() removes that terminator before processing.
        etOriginLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                String code = s.toString();
                if ((code.endsWith("\n") || code.endsWith("\r"))){
                    if (!scannerHandled) {
                        scannerHandled = true;
                        processOriginLocationScan(code.trim());
                    }
                    return;
                }
                // Reached after any edit that does not end in a line break, including the setText
                // in onOriginLocationResolved, which re-arms the guard for the next scan.
                scannerHandled = false;
            }
        });

        // Listener 2: Product
        btnScanProduct.setOnClickListener(v -> processProductScan(etProductRef.getText().toString().trim()));
        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                processProductScan(etProductRef.getText().toString().trim());
                return true;
            }
            return false;
        });

        // Same scanner pattern as the origin field; processProductScan clears this field on its
        // counting and over-stock paths, and that empty text re-arms scannerHandled through this
        // watcher.
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                String code = s.toString();
                if ((code.endsWith("\n") || code.endsWith("\r"))){
                    if (!scannerHandled) {
                        scannerHandled = true;
                        processProductScan(code.trim());
                    }
                    return;
                }
                scannerHandled = false;
            }
        });

        // Listener 3: Manual Quantity — accepts IME_ACTION_DONE / IME_ACTION_UNSPECIFIED / IME_ACTION_GO / Enter key
        btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        if (etQuantity != null) {
            // Unlike the scan fields, this one also accepts IME_ACTION_UNSPECIFIED, so both Enter
            // and the keyboard action button apply the typed quantity.
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        // Listener 4: Confirm
        btnConfirm.setOnClickListener(v -> confirmAndCreateTask());
    }

    /**
     * Blank input shows an alert before any progress dialog opens; every later exit path (local
     * hit, API success, API error) hides the dialog it shows.
     */
    private void processOriginLocationScan(String barcode) {
        if (barcode == null || barcode.trim().isEmpty()) {
            ShowDialog.Alert("Ubicación Requerida", "Por favor ingrese o escanee la ubicación de origen.", true);
            return;
        }

        // Upper-cased before lookup, so a scan of "a-01\n" is looked up as "A-01".
        String scannedUpper = barcode.trim().toUpperCase();
        Repository.showProgressDialog("Validando...", "Consultando ubicación origen.");

        // A local hit skips the network entirely.
        V2Location loc = V2Location.read(companyCode, warehouseCode, scannedUpper);
        if (loc != null) {
            Repository.hideProgressDialog();
            onOriginLocationResolved(loc);
            return;
        }

        // After the API call, the location is read back from the local store rather than taken
        // from the response.
        V2LocationApi.Get(companyCode, warehouseCode, scannedUpper, () -> {
            Repository.hideProgressDialog();
            V2Location apiLoc = V2Location.read(companyCode, warehouseCode, scannedUpper);
            // If the keyed read still misses, the record from the argument-less read is accepted
            // instead.
            if (apiLoc == null) apiLoc = V2Location.read();
            if (apiLoc != null) {
                onOriginLocationResolved(apiLoc);
            } else {
                Sound.notification();
                ShowDialog.Error("Ubicación No Encontrada", "La ubicación '" + scannedUpper + "' no existe en este almacén.");
            }
        }, () -> {
            Repository.hideProgressDialog();
            Sound.notification();
            ShowDialog.Error("Error", "No se pudo validar la ubicación origen.");
        });
    }

    /**
     * Locks the origin field and its button, so the origin cannot be changed on this screen once
     * resolved; writing LocationCode back replaces any scanner terminator left in the text.
     */
    private void onOriginLocationResolved(V2Location loc) {
        originLocation = loc;
        Sound.notification();

        tvOriginLocationName.setText("📍 Origen: " + loc.LocationCode);
        tvLocationBadge.setText("Validada");
        tvLocationBadge.setTextColor(getResources().getColor(R.color.green));
        etOriginLocationCode.setText(loc.LocationCode);
        etOriginLocationCode.setEnabled(false);
        btnValidateLocation.setEnabled(false);

        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
        focusProductInput();
    }

    /**
     * Focuses and positions the cursor at the end of the product EditText.
     * Uses post() and a delayed repeat so focus persists after UI transitions.
     */
    private void focusProductInput() {
        // The immediate post and the 100 ms repeat both move the cursor to the end, so a following
        // scan appends to whatever text remains.
        if (etProductRef == null) return;
        etProductRef.post(() -> {
            etProductRef.requestFocus();
            if (etProductRef.getText() != null) {
                etProductRef.setSelection(etProductRef.getText().length());
            }
        });
        // Redundant focus after animation frame
        etProductRef.postDelayed(() -> {
            etProductRef.requestFocus();
            if (etProductRef.getText() != null) {
                etProductRef.setSelection(etProductRef.getText().length());
            }
        }, 100);
    }

    private void processProductScan(String scannedCode) {
        // Blank scans are ignored silently, unlike the origin field, which alerts.
        if (scannedCode == null || scannedCode.trim().isEmpty()) return;
        // A LocationId of zero or less is treated the same as no validated origin.
        if (originLocation == null || originLocation.LocationId <= 0) {
            ShowDialog.Alert("Ubicación Requerida", "Primero debe validar la ubicación de origen.", true);
            return;
        }
        scannedCode = scannedCode.trim();

        // Si el código escaneado coincide con el producto ya verificado, no se consulta
        // la API: se suma un paso (ItemReduce, o 1 si no está definido).
        // Solo se valida contra el servidor cuando el código es diferente al actual.
        if (currentProductStock != null && isScannedCodeMatch(scannedCode, currentProductStock)) {
            // ItemReduce of 0 or less counts as 1: with ItemReduce 0, count 3 and StockAvailable
            // 4, a scan gives 4, and the next would give 5 and be rejected.
            double step = currentProductStock.ItemReduce > 0 ? currentProductStock.ItemReduce : 1.0;
            double newQty = currentQuantity + step;
            // On rejection the count is left unchanged; the callback returns focus to the product
            // field once the dialog is dismissed.
            if (newQty > currentProductStock.StockAvailable) {
                etProductRef.setText("");
                ShowDialog.Alert("Stock Insuficiente",
                        "La cantidad ingresada supera el stock disponible (" + currentProductStock.StockAvailable + " " + currentProductStock.ItemUnit + ").",
                        true,
                        () -> focusProductInput());
                return;
            }
            currentQuantity = newQty;
            Sound.notification();
            updateQuantityDisplay();
            // The line above writes the new count into etQuantity, and this block then overwrites
            // it with the remainder: stock 10 and count 3 prefill "7", while 2.5 left shows "2.5".
            Setting setting = Setting.read();
            allowManualQuantity = (setting != null) && setting.SetQuantityOnClick;
            if (allowManualQuantity && etQuantity != null && !etQuantity.hasFocus()) {
                double pending = Math.max(0.0, currentProductStock.StockAvailable - currentQuantity);
                String pendingStr = (pending == (long) pending) ? String.valueOf((long) pending) : String.valueOf(pending);
                etQuantity.setText(pendingStr);
                etQuantity.selectAll();
            }
            // Clearing the field readies it for the next scan and re-arms scannerHandled through
            // the watcher.
            etProductRef.setText("");
            focusProductInput();
            return;
        }

        // Código distinto al actual → llamada normal para verificar existencia y obtener stock
        Repository.showProgressDialog("Consultando...", "Verificando existencia y stock en ubicación.");
        V5TaskApi.GetProductStockInLocation(companyCode, warehouseCode, originLocation.LocationId, scannedCode,
                new V5TaskApi.ProductStockCallback() {
                    @Override
                    public void onSuccess(LocationProductStock productStock) {
                        Repository.hideProgressDialog();
                        // A null stock on success is reported the same way as an unknown code.
                        if (productStock == null) {
                            Sound.notification();
                            ShowDialog.Error("Producto No Encontrado", "El código escaneado no corresponde a ningún producto.");
                            return;
                        }
                        onProductStockLoaded(productStock);
                    }

                    @Override
                    public void onError(String message) {
                        Repository.hideProgressDialog();
                        Sound.notification();
                        ShowDialog.Error("Sin Stock o No Encontrado", message);
                    }
                });
    }

    /**
     * The match is case-insensitive against either the reference or the code; a null field on the
     * stock simply fails to match.
     */
    private boolean isScannedCodeMatch(String code, LocationProductStock stock) {
        if (stock == null) return false;
        return code.equalsIgnoreCase(stock.ProductReference) || code.equalsIgnoreCase(stock.ProductCode);
    }

    private void onProductStockLoaded(LocationProductStock stock) {
        currentProductStock = stock;
        Sound.notification();

        tvProductName.setText(stock.ProductName != null ? stock.ProductName : "Sin descripción");
        if (tvProductSku != null) {
            tvProductSku.setText(stock.ProductReference + " ✓ Verificado");
            tvProductSku.setTextColor(Color.parseColor("#16A34A")); // verde
        }
        tvUnitBadge.setText(stock.ItemUnit != null ? stock.ItemUnit : "UND");
        tvUnitBadge.setVisibility(View.VISIBLE);
        layoutStockAvailable.setVisibility(View.VISIBLE);
        tvStockAvailable.setText("🟢 DISPONIBLE: " + stock.StockAvailable + " " + stock.ItemUnit);

        // The lot selector appears only when ControlLot is true and at least one lot is listed;
        // spinner positions line up with AvailableLots because the labels are built in list order.
        if (stock.ControlLot && stock.AvailableLots != null && !stock.AvailableLots.isEmpty()) {
            layoutLotSelector.setVisibility(View.VISIBLE);
            List<String> lotLabels = new ArrayList<>();
            for (V2LocationTransferDetailLot l : stock.AvailableLots) {
                lotLabels.add(l.Lot + " (Disp: " + l.ItemQuantity + " " + stock.ItemUnit + ")");
            }
            ArrayAdapter<String> lotAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, lotLabels);
            spinnerLot.setAdapter(lotAdapter);
            spinnerLot.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    selectedLot = stock.AvailableLots.get(position);
                }
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
            // Preselects the first lot so that selectedLot is set even if no selection event ever
            // fires.
            selectedLot = stock.AvailableLots.get(0);
        } else {
            layoutLotSelector.setVisibility(View.GONE);
            selectedLot = null;
        }

        // Hides quantity and confirm so a product with no stock cannot be confirmed;
        // currentProductStock is still set, so rescanning the same code takes the counting path
        // and is rejected as over stock.
        if (stock.StockAvailable <= 0) {
            Sound.notification();
            FancyToast.makeText(this, "El producto no tiene stock disponible en esta ubicación.",
                    FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
            sectionQuantity.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.GONE);
            return;
        }

        // The count starts at 0 for each newly loaded product. It is shown before the prefill
        // below, so the prefill is not overwritten with 0.
        currentQuantity = 0.0;
        updateQuantityDisplay();

        // SetQuantityOnClick from the Setting table:
        // When true  → operator types/selects the quantity before confirming.
        // When false → each scan adds one step, no manual quantity field shown.
        Setting setting = Setting.read();
        allowManualQuantity = (setting != null) && setting.SetQuantityOnClick;

        // In manual mode the prefilled figure becomes currentQuantity only once applied by button
        // or IME action; confirming before that fails the zero-quantity check.
        if (allowManualQuantity) {
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.VISIBLE);
            // Pre-load full stock as default so the user just confirms or edits. selectAll()
            // lets the user replace the value in one go.
            if (etQuantity != null) {
                // Whole values drop the ".0" left by the double: 12.0 becomes "12", while 12.5
                // stays "12.5".
                String prefill = (stock.StockAvailable == (long) stock.StockAvailable)
                        ? String.valueOf((long) stock.StockAvailable)
                        : String.valueOf(stock.StockAvailable);
                etQuantity.setText(prefill);
                etQuantity.selectAll();
                etQuantity.setHint("Cantidad (" + stock.ItemUnit + ")");
            }
            FancyToast.makeText(this, "✓ Producto verificado (" + stock.ProductReference +
                    "). Confirme cantidad o siga escaneando.", FancyToast.LENGTH_LONG, FancyToast.INFO, false).show();
        } else {
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            FancyToast.makeText(this, "✓ Producto verificado (" + stock.ProductReference +
                    "). Escanee las unidades a reubicar.", FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
        }
        // Confirm is shown only on this path, after a product with positive stock has been loaded.
        btnConfirm.setVisibility(View.VISIBLE);

        // Clears the scanned code, which also re-arms scannerHandled for the next scan.
        etProductRef.setText("");
        focusProductInput();
    }

    /**
     * Refreshes both progress bars, the progress label and the toolbar title from currentQuantity;
     * nothing happens until a product is loaded.
     */
    private void updateQuantityDisplay() {
        if (currentProductStock == null) return;
        tvProgressLabel.setText(currentQuantity + " / " + currentProductStock.StockAvailable + " " + currentProductStock.ItemUnit);
        // Percent is rounded and capped at 100, for example 3 of 8 gives 37.5 and then 38; zero
        // stock yields 0 instead of dividing by zero.
        int pct = currentProductStock.StockAvailable > 0
                ? (int) Math.round((currentQuantity / currentProductStock.StockAvailable) * 100)
                : 0;
        progressBar.setProgress(Math.min(100, pct));
        pbTaskGlobalProgress.setProgress(Math.min(100, pct));
        tvTaskProgressTitle.setText("📊 Progreso Recogida: " + currentQuantity + " " + currentProductStock.ItemUnit);
        // Skipped while the quantity field has focus, so a value the operator is typing is not
        // overwritten.
        if (etQuantity != null && !etQuantity.hasFocus()) {
            etQuantity.setText(String.valueOf(currentQuantity));
        }
    }

    /**
     * Parses etQuantity and overrides currentQuantity. Called both from the apply
     * button and from the IME action on etQuantity.
     */
    private void applyManualQuantity() {
        // Does nothing until a product is loaded or while the field is blank.
        if (currentProductStock == null) return;
        String quantityText = etQuantity.getText().toString().trim();
        if (quantityText.isEmpty()) return;

        try {
            // Sets the count outright rather than adding to it: with stock 10, entering "4" makes
            // the count 4 whatever was scanned, while "12" is rejected.
            double val = Double.parseDouble(quantityText);
            if (val <= 0) {
                ShowDialog.Alert("Cantidad Inválida", "La cantidad a extraer debe ser mayor a 0.", true);
                return;
            }
            if (val > currentProductStock.StockAvailable) {
                Sound.notification();
                ShowDialog.Alert("Stock Insuficiente",
                        "La cantidad ingresada (" + val + ") supera el stock disponible (" + currentProductStock.StockAvailable + " " + currentProductStock.ItemUnit + ").",
                        true);
                return;
            }
            currentQuantity = val;
            Sound.notification();
            updateQuantityDisplay();
            FancyToast.makeText(this, "Cantidad establecida: " + currentQuantity + " " + currentProductStock.ItemUnit,
                    FancyToast.LENGTH_SHORT, FancyToast.SUCCESS, false).show();
            focusProductInput();
        } catch (Exception e) {
            ShowDialog.Error("Error", "Formato de cantidad inválido.");
        }
    }

    private void confirmAndCreateTask() {
        // Repeats the step checks, because the confirm button is a separate entry point from the
        // scan fields.
        if (originLocation == null || originLocation.LocationId <= 0) {
            ShowDialog.Alert("Ubicación Requerida", "Debe validar la ubicación origen.", true);
            return;
        }
        if (currentProductStock == null || currentQuantity <= 0) {
            ShowDialog.Alert("Producto Requerido", "Debe seleccionar un producto y especificar la cantidad a reubicar.", true);
            return;
        }

        // Every exit below (success, API error, thrown exception) hides this dialog.
        Repository.showProgressDialog("Iniciando Reubicación...", "Creando tarea V5 y registrando recogida.");

        try {
            // The request carries a single item, the product currently loaded; LotCode is empty
            // without a lot, and SerialNumber is always empty.
            List<JSONObject> items = new ArrayList<>();
            JSONObject itemObj = new JSONObject();
            itemObj.put("ProductReference", currentProductStock.ProductReference);
            itemObj.put("Quantity", currentQuantity);
            itemObj.put("IdUnit", currentProductStock.UnitId);
            itemObj.put("ItemReduce", currentProductStock.ItemReduce);
            itemObj.put("LotCode", selectedLot != null ? selectedLot.Lot : "");
            itemObj.put("SerialNumber", "");
            items.add(itemObj);

            // The task description embeds the product reference after a fixed prefix.
            V5TaskApi.CreateInternalTransferTask(
                    companyCode, warehouseCode, costCenterCode, userId,
                    originLocation.LocationId, originLocation.LocationCode,
                    "Reubicación Interna V5 - " + currentProductStock.ProductReference,
                    items, new V5TaskApi.CreateInternalTransferCallback() {
                        @Override
                        public void onSuccess(V5TaskHeader createdTask) {
                            Repository.hideProgressDialog();
                            // A null task or an Id of zero or less counts as failure, and the
                            // operator stays on this screen to retry.
                            if (createdTask != null && createdTask.Id > 0) {
                                Sound.notification();
                                FancyToast.makeText(LocationTransferPickupActivity.this,
                                        "Recogida confirmada. Tarea #" + createdTask.Id + " iniciada.",
                                        FancyToast.LENGTH_SHORT, FancyToast.SUCCESS, false).show();

                                // Extras use these literal key names, so any reader must use the
                                // same strings; they carry the whole pickup context, including the
                                // counted quantity and lot.
                                Intent intent = new Intent(LocationTransferPickupActivity.this, LocationTransferPlacementActivity.class);
                                intent.putExtra("taskId", createdTask.Id);
                                intent.putExtra("companyCode", companyCode);
                                intent.putExtra("warehouseCode", warehouseCode);
                                intent.putExtra("costCenterCode", costCenterCode);
                                intent.putExtra("userId", userId);
                                intent.putExtra("productReference", currentProductStock.ProductReference);
                                intent.putExtra("productCode", currentProductStock.ProductCode);
                                intent.putExtra("productName", currentProductStock.ProductName);
                                intent.putExtra("itemUnit", currentProductStock.ItemUnit);
                                intent.putExtra("itemReduce", currentProductStock.ItemReduce);
                                intent.putExtra("quantity", currentQuantity);
                                intent.putExtra("originLocationId", originLocation.LocationId);
                                intent.putExtra("originLocationCode", originLocation.LocationCode);
                                intent.putExtra("lotCode", selectedLot != null ? selectedLot.Lot : "");

                                startActivity(intent);
                                // Closing this screen means Back from placement does not return to
                                // a pickup that is already confirmed.
                                finish();
                            } else {
                                Sound.notification();
                                ShowDialog.Error("Error", "No se pudo obtener el ID de la tarea creada.");
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Repository.hideProgressDialog();
                            Sound.notification();
                            ShowDialog.Error("Error al Iniciar Tarea", message);
                        }
                    });
        } catch (Exception ex) {
            Repository.hideProgressDialog();
            ex.printStackTrace();
            ShowDialog.Error("Error", "Error al estructurar solicitud: " + ex.getMessage());
        }
    }
}
