/*
 * Lets the user count one product inside a stocktake. The stocktake header is read from local
 * storage using the code passed in the launching intent, and locations are fetched when the
 * stocktake counts by location. A product is then looked up by a reference that is typed, ended
 * with a newline, or scanned with the camera. InventoryDetailApi.Get receives loadInventoryDetail,
 * which reads the detail back with InventoryDetail.read() and fills the product panel. The entered
 * quantity, converted through the chosen unit, is added to or subtracted from the stored unit
 * quantity. Lot and serial dialogs store their selections in the lot and serial fields, which
 * SaveInventoryDetail copies into the request for InventoryDetailApi.Insert.
 */
package com.telnolor.adgwmsapp.activities.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.UnitAdapter;
import com.telnolor.adgwmsapp.adapters.location.LocationSpinnerAdapter;
import com.telnolor.adgwmsapp.adapters.search.SearchLotAdapter;
import com.telnolor.adgwmsapp.adapters.search.SearchSerialAdapter;
import com.telnolor.adgwmsapp.api.inventory.InventoryDetailApi;
import com.telnolor.adgwmsapp.api.location.LocationApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetProductInfo;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Inventory;
import com.telnolor.adgwmsapp.models.InventoryDetail;
import com.telnolor.adgwmsapp.models.InventoryLot;
import com.telnolor.adgwmsapp.models.InventorySerial;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.NewInventoryDetail;
import com.telnolor.adgwmsapp.models.NewInventoryLot;
import com.telnolor.adgwmsapp.models.NewInventorySerial;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InventoryDetailActivity extends BaseActivity {

    /**
     * LoadInventory fills the header labels (code, date, warehouse, partial, type, by-location),
     * setInventoryDetail fills the product labels, and the quantity listeners recompute
     * total_quantity_text.
     */
    private TextView
            inventory_code_text,
            date_text,
            warehouse_text,
            partial_text,
            type_text,
            by_location_text,
            product_name,
            product_reference,
            total_quantity_text;
    /**
     * costEditText is parsed by getSelectedCost only at save time. quantityEditText holds an
     * amount in the unit chosen in unit_spinner, not in base units.
     */
    private EditText searchEditText, quantityEditText, costEditText;
    private Spinner location_spinner, unit_spinner;
    /**
     * When on, the entered quantity is added to the stored UnitQuantity; when off, it is
     * subtracted. This is read by the quantity watcher, the toggle listener and getTotalQuantity.
     */
    private LabeledSwitch qtySwitch;
    private LinearProgressIndicator progressBar;

    /**
     * Stays null until LoadInventory's posted callback finds a record. getInventoryDetailFromApi
     * returns early while it is null.
     */
    private Inventory inventory;
    /**
     * Static, so it belongs to the class rather than one activity instance. Only
     * loadInventoryDetail sets it, clearInventoryDetail nulls it, and SaveInventoryDetail reads it
     * through the class name.
     */
    private static InventoryDetail inventoryDetail;
    /**
     * Comes from the "InventoryCode" intent extra, trimmed, or "" when the extra is absent. It is
     * sent with every lookup.
     */
    private String inventoryCode;
    /**
     * inventoryLots is the list last written by setLots and copied into the save request.
     * listArrayLots is the filtered list shown in the lot dialog.
     */
    private ArrayList<InventoryLot> inventoryLots, listArrayLots;
    /**
     * inventorySerials is reloaded from storage each time showSerialsDialog opens and is replaced
     * by setSerials. getSelectedSerialsQuantity counts from it. listArraySerials backs the serial
     * dialog's adapter.
     */
    private ArrayList<InventorySerial> inventorySerials, listArraySerials;

    //SEARCH ADAPTERS
    private SearchLotAdapter searchLotAdapter;
    private SearchSerialAdapter searchSerialAdapter;

    //CAMERA
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Gate that lets only the first detection after openCameraScanner start a search. The detector
     * keeps delivering results frame after frame, so it is cleared before the UI work is posted.
     */
    private boolean detect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_detail);

        cameraView = findViewById(R.id.surface_view);
        ImageButton
                btnBack = findViewById(R.id.btnBack),
                btnSearch = findViewById(R.id.btnSearch),
                btnCamera = findViewById(R.id.btnCamera),
                btnCloseCameraView = findViewById(R.id.btnCloseCameraView),
                btnProductInfo = findViewById(R.id.btnProductInfo);
        Button
                btnSave = findViewById(R.id.btnSave),
                btnDetails = findViewById(R.id.btnDetails);

        inventory_code_text = findViewById(R.id.inventory_code_text);
        date_text = findViewById(R.id.date_text);
        warehouse_text = findViewById(R.id.warehouse_text);
        partial_text = findViewById(R.id.partial_text);
        type_text = findViewById(R.id.type_text);
        by_location_text = findViewById(R.id.by_location_text);
        progressBar = findViewById(R.id.progressBar);
        searchEditText = findViewById(R.id.searchEditText);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        total_quantity_text = findViewById(R.id.total_quantity_text);
        location_spinner = findViewById(R.id.location_spinner);
        unit_spinner = findViewById(R.id.unit_spinner);
        costEditText = findViewById(R.id.costEditText);
        quantityEditText = findViewById(R.id.quantityEditText);
        qtySwitch = findViewById(R.id.qtySwitch);

        // Goes through the onBackPressed override, which reopens the item list with the stocktake
        // code.
        btnBack.setOnClickListener(view -> onBackPressed());
        btnSearch.setOnClickListener(view -> getInventoryDetailFromApi(searchEditText.getText().toString().trim()));
        btnCamera.setOnClickListener(view -> openCameraScanner());
        btnCloseCameraView.setOnClickListener(view -> showCameraView(false));
        btnSave.setOnClickListener(view -> checkBeforeSave());
        btnDetails.setOnClickListener(view -> showDetails());
        btnProductInfo.setOnClickListener(view -> showBottomSheet());

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A newline at the end of the text counts as Enter. For example, "ABC123\n" is
                // reset to "ABC123" and looked up. The setText call fires this watcher again, but
                // the last character is then '3', so no second lookup runs. selectAll lets the
                // next scan overwrite the old reference.
                if (editable.length() > 0) {
                    CharSequence charSequence = editable.subSequence(editable.length() - 1, editable.length());
                    if (charSequence.toString().equalsIgnoreCase("\n")) {
                        searchEditText.setText(editable.toString().trim());
                        getInventoryDetailFromApi(searchEditText.getText().toString().trim());
                        searchEditText.selectAll();
                    }
                }
            }
        });

        quantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes only when a product is loaded and the unit adapter has items, because
                // getSelectedUnitQuantity reads the unit adapter without a null check. Example:
                // UnitQuantity 10 and an entry of 2 in a unit with Factor 12 and "x" gives 24, so
                // the total shown is 34 with the switch on or -14 with it off.
                if (inventoryDetail != null && unit_spinner != null && unit_spinner.getAdapter() != null && unit_spinner.getAdapter().getCount() > 0) {
                    if (qtySwitch.isOn()) {
                        total_quantity_text.setText(String.valueOf(inventoryDetail.UnitQuantity + getSelectedUnitQuantity()));
                    } else {
                        total_quantity_text.setText(String.valueOf(inventoryDetail.UnitQuantity - getSelectedUnitQuantity()));
                    }
                }
            }
        });

        unit_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Switching units clears the quantity so an amount typed for the old unit is not
                // reused. Decimal input is allowed only when the unit has Fractionated == 1.
                quantityEditText.setText("");
                Unit unit = (Unit) unit_spinner.getAdapter().getItem(unit_spinner.getSelectedItemPosition());
                if (unit != null) {
                    if (unit.Fractionated == 1) {
                        quantityEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        quantityEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        location_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A detail belongs to one location, so a new location discards the shown product
                // and repeats the lookup for the current reference, if there is one.
                clearInventoryDetail();
                if (!searchEditText.getText().toString().trim().isEmpty()) {
                    getInventoryDetailFromApi(searchEditText.getText().toString().trim());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Applies the same add-or-subtract formula as the quantity watcher when the direction
        // flips.
        qtySwitch.setOnToggledListener((toggleableView, isOn) -> {
            if (isOn) {
                total_quantity_text.setText(String.valueOf(inventoryDetail.UnitQuantity + getSelectedUnitQuantity()));
            } else {
                total_quantity_text.setText(String.valueOf(inventoryDetail.UnitQuantity - getSelectedUnitQuantity()));
            }
        });

        Bundle bundle = getIntent().getExtras();
        inventoryCode = (bundle != null && bundle.containsKey("InventoryCode")) ? bundle.getString("InventoryCode", "").trim() : "";

        // Hides the product panel and footer before the stocktake header has loaded.
        clearInventoryDetail();
        LoadInventory();

        if (!searchEditText.getText().toString().trim().isEmpty()) {
            getInventoryDetailFromApi(searchEditText.getText().toString().trim());
        }

    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        // Prefers the code from the loaded stocktake and falls back to the intent's code when the
        // load found nothing.
        bundle.putString("InventoryCode",inventory != null ? inventory.InventoryCode : inventoryCode);
        openActivity(InventoryItemListActivity.class,true,bundle);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showBottomSheet() {
        // Does nothing until a product has been looked up.
        if (inventoryDetail == null) {
            return;
        }
        BottomSheetProductInfo bottomSheetProductInfo = new BottomSheetProductInfo();
        bottomSheetProductInfo.setItem(inventoryDetail);
        bottomSheetProductInfo.show(getSupportFragmentManager(), bottomSheetProductInfo.getTag());

    }

    /**
     * Reads the stocktake on a background thread, then updates the header on the main thread. A
     * null result leaves the header empty and inventory null. Partial == 1 shows "Parcial" and any
     * other value shows "Total". InventoryType "2" shows "Registro" and any other value shows
     * "Referencia".
     */
    private void LoadInventory() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            //Background work here
            Inventory inventory_loaded = Inventory.read(inventoryCode);

            handler.post(() -> {

                //UI Thread work here
                if (inventory_loaded != null) {
                    inventory = inventory_loaded;

                    String warehouse = inventory.WarehouseCode + " - " + inventory.WarehouseName;
                    inventory_code_text.setText(inventory.InventoryCode);
                    date_text.setText(inventory.InventoryDate);
                    warehouse_text.setText(warehouse);
                    partial_text.setText(inventory.Partial == 1 ? "Parcial" : "Total");
                    type_text.setText(inventory.InventoryType.equals("2") ? "Registro" : "Referencia");
                    by_location_text.setVisibility(inventory.ByLocation == 1 ? View.VISIBLE : View.INVISIBLE);

                    // Only stocktakes counted by location load locations. The others hide the
                    // selector, so getSelectedLocationId returns 0 for them.
                    if (inventory.ByLocation == 1) {
                        GetLocationsFromApi();
                    } else {
                        findViewById(R.id.location_layout).setVisibility(View.GONE);
                    }

                }

            });
        });

    }

    /**
     * Clears the previous product first so a stale detail cannot be saved under a new reference.
     * For by-location stocktakes it returns without a message until LoadLocations has set the
     * spinner adapter. That location check runs before the empty-reference alert and the
     * null-inventory return.
     */
    private void getInventoryDetailFromApi(String reference) {

        clearInventoryDetail();

        Location location = null;

        if (inventory != null) {
            if (inventory.ByLocation == 1) {
                if (location_spinner.getAdapter() == null) {
                    return;
                }
                location = (Location) location_spinner.getAdapter().getItem(location_spinner.getSelectedItemPosition());
            }
        }

        if (reference.trim().isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
            return;
        }

        if (inventory == null) {
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Copied into an effectively final local so the background lambda can capture it. It stays
        // null when the stocktake is not counted by location, and then LocationId is not set on
        // the request.
        Location finalLocation = location;

        executor.execute(() -> {

            NewInventoryDetail newInventoryDetail = new NewInventoryDetail();
            // Company.readActive() is called on the background thread, along with the other
            // request setup.
            newInventoryDetail.CompanyCode = Company.readActive().CompanyCode;
            // The reference is upper-cased before sending, so "abc" and "ABC" look up the same
            // product.
            newInventoryDetail.Reference = reference.toUpperCase();
            newInventoryDetail.InventoryCode = inventoryCode;
            newInventoryDetail.WarehouseCode = inventory.WarehouseCode;

            if (finalLocation != null) {
                newInventoryDetail.LocationId = finalLocation.LocationId;
            }

            // Get receives loadInventoryDetail and a not-found handler. The not-found handler
            // clears the panel, hides progress and shows the product-not-found alert.
            // runnableNegative covers the not-connected case with a warning toast.
            Runnable
                    runnable = this::loadInventoryDetail,
                    runnableProgress = () -> {
                        clearInventoryDetail();
                        hideProgressBar();
                        ShowDialog.Alert(getActivity().getString(R.string.product_not_found_tittle), getActivity().getString(R.string.product_not_found_message), true);
                    },
                    runnableApi = () -> InventoryDetailApi.Get(newInventoryDetail, runnable, runnableProgress),
                    runnableNegative = () -> {
                        hideProgressBar();
                        FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                    };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // Posted after the connectivity call returns, whatever the lookup's outcome.
            handler.post(() -> setResult(RESULT_OK));

        });

    }

    /**
     * Reads the looked-up detail off the main thread. A null result clears the panel and stops the
     * progress bar. Otherwise the result is stored in the static field and shown.
     */
    private void loadInventoryDetail() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            //Background work here
            InventoryDetail inventoryDetail_loaded = InventoryDetail.read();

            handler.post(() -> {

                //UI Thread work here
                if (inventoryDetail_loaded == null) {
                    clearInventoryDetail();
                    hideProgressBar();
                } else {
                    inventoryDetail = inventoryDetail_loaded;
                    setInventoryDetail();
                }

            });
        });

    }

    private void setInventoryDetail() {

        if (inventoryDetail == null) {
            return;
        }

        // Shows the panels that clearInventoryDetail hid with INVISIBLE.
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.footer).setVisibility(View.VISIBLE);

        String
                product_reference_aux = inventoryDetail.ProductCode + " / REF: " + inventoryDetail.Reference;

        product_name.setText(inventoryDetail.Name);
        product_reference.setText(product_reference_aux);
        costEditText.setText(MathUtils.round2Decimals(inventoryDetail.Cost));
        // Starts by showing TotalQuantity rounded to two decimals. The quantity listeners later
        // replace it with UnitQuantity plus or minus the entry.
        total_quantity_text.setText(MathUtils.round2Decimals(inventoryDetail.TotalQuantity));
        // A new UnitAdapter built from Unit.readAll() replaces the unit list each time a product
        // is shown.
        setUnits((ArrayList<Unit>) Unit.readAll());

        hideProgressBar();

    }

    private void setUnits(ArrayList<Unit> units) {
        UnitAdapter unitAdapter = new UnitAdapter(getActivity(), units);
        unit_spinner.setAdapter(unitAdapter);
    }

    /**
     * Resets the screen before each lookup and after each successful save. Nulling the lot and
     * serial lists stops the previous product's selections from going out with the next save.
     */
    private void clearInventoryDetail() {
        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.footer).setVisibility(View.INVISIBLE);
        product_name.setText("");
        product_reference.setText("");
        costEditText.setText("");
        // The quantity is cleared while inventoryDetail is still set, so the quantity watcher may
        // write a total. The next line then blanks that total, which is why the order matters.
        quantityEditText.setText("");
        total_quantity_text.setText("");
        inventoryDetail = null;
        inventoryLots = null;
        inventorySerials = null;
        // Returns focus to the search box so the next typed or scanned reference lands there.
        searchEditText.requestFocus();

    }

    /**
     * Requests the locations for the active company and the warehouse returned by
     * Warehouse.readActive for the company's catalog code. LoadLocations is passed as the success
     * callback, and the second callback only hides the progress bar.
     */
    private void GetLocationsFromApi() {

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            Runnable
                    runnable = this::LoadLocations,
                    runnableProgress = this::hideProgressBar,
                    runnableApi = () -> LocationApi.GetAll(Company.readActive().CompanyCode, Warehouse.readActive(Company.readActive().CompanyCatalogCode).WarehouseCode, runnable, runnableProgress),
                    runnableNegative = () -> {
                        hideProgressBar();
                        FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                    };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));

        });

    }

    /**
     * Reads the stored locations off the main thread and binds them to the spinner. From then on,
     * lookups for by-location stocktakes are no longer skipped.
     */
    private void LoadLocations() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            //Background work here
            ArrayList<Location> locations = (ArrayList<Location>) Location.readAll();

            handler.post(() -> {

                //UI Thread work here
                LocationSpinnerAdapter locationSpinnerAdapter = new LocationSpinnerAdapter(getActivity(), locations);
                location_spinner.setAdapter(locationSpinnerAdapter);
                hideProgressBar();

            });
        });

    }

    /**
     * SHOW DATA
     * *******************************************************************************************
     */
    private void showCameraView(boolean show) {
        if (show) {
            findViewById(R.id.camera_view_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.product_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.camera_view_layout).setVisibility(View.GONE);
            findViewById(R.id.product_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-arms detect so each tap allows one scan. Any previous camera source and detector are
     * released before new ones are built, so a second tap does not leave the earlier ones open.
     */
    private void openCameraScanner() {
        detect = true;

        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }

        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .build();

        // The detector can report that it is not operational. In that case the preview is kept
        // hidden and an error dialog is shown instead of starting the camera.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }

        showCameraView(true);

        // Asks the camera for a 1600x1024 preview with autofocus.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .setAutoFocusEnabled(true)
                .build();

        // The camera starts only once the preview surface exists and stops when the surface is
        // destroyed. If starting throws IOException, the preview is hidden again.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ex) {
                    showCameraView(false);
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first entry of the detection array (valueAt(0)) is used. The UI work is
                // posted to searchEditText because these callbacks are not guaranteed to arrive on
                // the main thread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0 && detect) {
                    detect = false;
                    searchEditText.post(() -> {

                        searchEditText.setText(barcodes.valueAt(0).displayValue.trim());
                        getInventoryDetailFromApi(searchEditText.getText().toString().trim());
                        showCameraView(false);

                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the camera source and detector if a scan was ever opened. Both stay null
        // otherwise.
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    /**
     * Returns 0 when the cost field is empty or not a number. For example, "12.5" gives 12.5 and
     * "" gives 0.
     */
    private double getSelectedCost() {

        double cost = 0;
        try {
            cost = Double.parseDouble(costEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        return cost;
    }

    /**
     * Converts the typed amount into base units. With "x" the amount is multiplied by Factor, so 3
     * with Factor 12 gives 36. With "/" it is divided, so 3 with Factor 4 gives 0.75. Any other
     * SumSubtraction leaves the amount as typed. Empty or invalid text counts as 0. The unit
     * spinner must already have an adapter.
     */
    private double getSelectedUnitQuantity() {

        double quantity = 0;
        Unit unit = (Unit) unit_spinner.getAdapter().getItem(unit_spinner.getSelectedItemPosition());
        if (unit == null) {
            return quantity;
        }

        try {
            quantity = Double.parseDouble(quantityEditText.getText().toString());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        if (unit.SumSubtraction.equals("x")) {
            quantity = quantity * unit.Factor;
        } else if (unit.SumSubtraction.equals("/")) {
            quantity = quantity / unit.Factor;
        }

        return quantity;
    }

    /**
     * Returns 0 when the stocktake is not counted by location or no location is selected. save
     * treats 0 as "no location chosen".
     */
    private int getSelectedLocationId() {

        int location_id = 0;

        if (inventory.ByLocation == 1) {
            Location location = (Location) location_spinner.getAdapter().getItem(location_spinner.getSelectedItemPosition());
            if (location != null) {
                location_id = location.LocationId;
            }
        }

        return location_id;

    }

    /**
     * New count = stored UnitQuantity plus or minus the converted entry, depending on the switch.
     * inventoryDetail must be loaded.
     */
    private double getTotalQuantity() {
        return qtySwitch.isOn() ? inventoryDetail.UnitQuantity + getSelectedUnitQuantity() : inventoryDetail.UnitQuantity - getSelectedUnitQuantity();
    }

    /**
     * Lot control takes precedence: a product flagged for both lots and serials opens only the lot
     * dialog. A product with neither flag opens nothing.
     */
    private void showDetails() {
        if (inventoryDetail.LotControlled == 1) {
            showLots();
        } else if (inventoryDetail.SerialControlled == 1) {
            showSerialsDialog(getActivity(), inventoryDetail, getTotalQuantity());
        }
    }

    private void showLots() {

        // The dialog is only worth opening when stored lots exist for the product; otherwise an
        // alert names the reference.
        if (InventoryLot.readAll().isEmpty()) {
            ShowDialog.Alert("Sin lotes!", "No se encontraron lotes para el producto [" + inventoryDetail.Reference + "].", true);
        } else {
            showLotsDialog(getActivity(), inventoryDetail, getTotalQuantity());
        }

    }

    /**
     * The inventoryDetail parameter hides the static field of the same name inside this method.
     * The header shows three counts: the total, the lot quantity already placed at the detail's
     * location, and what is left. Example: total 10 with lots at that location holding 4 and 3
     * gives selected 7 and difference 3.
     */
    public void showLotsDialog(Activity activity, InventoryDetail inventoryDetail, double total_quantity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(inventoryDetail.ProductCode + " - " + inventoryDetail.Name);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_detail_lots, activity.findViewById(R.id.parent_layout), false);
        builder.setView(view);

        TextView
                itemQuantityTextView = view.findViewById(R.id.itemQuantityTextView),
                qtySelectedTextView = view.findViewById(R.id.qtySelectedTextView),
                qtyDifferenceTextView = view.findViewById(R.id.qtyDifferenceTextView);
        EditText alertSearchEditText = view.findViewById(R.id.alertSearchEditText);
        ListView alertSearchListView = view.findViewById(R.id.alertSearchListView);
        alertSearchListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        alertSearchListView.setFastScrollEnabled(false);
        alertSearchListView.setItemsCanFocus(true);

        if (!InventoryLot.readAll().isEmpty()) {

            ArrayList<InventoryLot> inventoryLots = (ArrayList<InventoryLot>) InventoryLot.readAll();
            double selected_quantity = 0;

            for (InventoryLot lot : inventoryLots) {
                if (lot.LocationId == inventoryDetail.LocationId) {
                    selected_quantity += lot.InventoryQuantity;
                }
            }

            itemQuantityTextView.setText(String.valueOf(total_quantity));
            qtyDifferenceTextView.setText(String.valueOf(total_quantity - selected_quantity));
            qtySelectedTextView.setText(String.valueOf(selected_quantity));

            listArrayLots = new ArrayList<>();

            // Lots already counted in this stocktake (non-empty InventoryCode and quantity > 0)
            // are listed pre-selected with their counted quantity. Other lots are listed
            // unselected only if existence minus reserved is positive. Example: existence 5 with 5
            // reserved means the lot is left out.
            for (InventoryLot inventoryLotAux : inventoryLots) {

                if (!inventoryLotAux.InventoryCode.isEmpty() && inventoryLotAux.InventoryQuantity > 0) {
                    inventoryLotAux.isSelected = true;
                    inventoryLotAux.ItemQuantity = inventoryLotAux.InventoryQuantity;
                    listArrayLots.add(inventoryLotAux);
                } else if ((inventoryLotAux.WarehouseExistence - inventoryLotAux.WarehouseReserved) > 0) {
                    inventoryLotAux.isSelected = false;
                    inventoryLotAux.ItemQuantity = 0;
                    listArrayLots.add(inventoryLotAux);
                }

            }

            // The adapter's callback persists the lot choices through setLots. The search box
            // filters the list by the typed text.
            searchLotAdapter = new SearchLotAdapter(activity, listArrayLots, items -> setLots(inventoryDetail, items));
            alertSearchListView.setAdapter(searchLotAdapter);

            alertSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    searchLotAdapter.getFilter().filter(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }

        builder.setPositiveButton("Aceptar", (dialog, id) -> {

            // Accepting passes the whole listArrayLots to the same callback, so setLots stores
            // every listed lot, selected or not.
            if (inventoryDetail.LotControlled == 1 && searchLotAdapter != null && listArrayLots != null) {

                searchLotAdapter.listener.onItemsSelected(listArrayLots);

            }

            dialog.cancel();
        });

        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());

        builder.show();

    }

    /**
     * Selected lots are tagged with the detail's stocktake code and location, and their counted
     * quantity is taken from ItemQuantity. Unselected lots are zeroed. The result is written to
     * storage and kept for SaveInventoryDetail.
     */
    private void setLots(InventoryDetail inventoryDetail, ArrayList<InventoryLot> inventoryLots) {

        for (InventoryLot inventoryLot : inventoryLots) {
            if (inventoryLot.isSelected) {
                inventoryLot.InventoryCode = inventoryDetail.InventoryCode;
                inventoryLot.LocationId = inventoryDetail.LocationId;
                inventoryLot.InventoryQuantity = inventoryLot.ItemQuantity;
            } else {
                inventoryLot.ItemQuantity = 0;
                inventoryLot.InventoryQuantity = 0;
            }
        }

        InventoryLot.update(inventoryLots);
        this.inventoryLots = inventoryLots;

    }

    /**
     * The serial list is reloaded from storage on every open. Each serial is listed and is
     * pre-selected when it carries a stocktake code. The selected count is the number of serials
     * whose LocationId matches the detail's.
     */
    public void showSerialsDialog(Activity activity, InventoryDetail inventoryDetail, double total_quantity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(inventoryDetail.ProductCode + " - " + inventoryDetail.Name);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_detail_serials, activity.findViewById(R.id.parent_layout), false);
        builder.setView(view);

        TextView
                itemQuantityTextView = view.findViewById(R.id.itemQuantityTextView),
                qtySelectedTextView = view.findViewById(R.id.qtySelectedTextView),
                qtyDifferenceTextView = view.findViewById(R.id.qtyDifferenceTextView);
        EditText alertSearchEditText = view.findViewById(R.id.alertSearchEditText);
        ListView alertSearchListView = view.findViewById(R.id.alertSearchListView);
        ImageButton btnAddSerial = view.findViewById(R.id.btnAddSerial);

        alertSearchListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        alertSearchListView.setFastScrollEnabled(false);
        alertSearchListView.setItemsCanFocus(true);

        inventorySerials = (ArrayList<InventorySerial>) InventorySerial.readAll();
        double selected_quantity = 0;
        listArraySerials = new ArrayList<>();

        for (InventorySerial inventorySerialAux : inventorySerials) {

            if (inventorySerialAux.LocationId == inventoryDetail.LocationId) {
                selected_quantity++;
            }

            inventorySerialAux.isSelected = !inventorySerialAux.InventoryCode.isEmpty();
            listArraySerials.add(inventorySerialAux);

        }

        itemQuantityTextView.setText(String.valueOf(total_quantity));
        qtyDifferenceTextView.setText(String.valueOf(total_quantity - selected_quantity));
        qtySelectedTextView.setText(String.valueOf(selected_quantity));

        searchSerialAdapter = new SearchSerialAdapter(activity, listArraySerials, items -> setSerials(inventoryDetail, items));
        alertSearchListView.setAdapter(searchSerialAdapter);

        alertSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchSerialAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A non-empty serial is rejected when the same SerialNumber, compared case-sensitively, is
        // already in inventorySerials. Otherwise it is saved pre-selected under this stocktake and
        // location, shown in the list, and the input is cleared.
        btnAddSerial.setOnClickListener(view1 -> {

            if (!alertSearchEditText.getText().toString().trim().isEmpty()) {
                String serial = alertSearchEditText.getText().toString().trim();

                if (checkIfSerialExist(inventorySerials, serial)) {
                    Toast.makeText(activity, "El serial ya existe!", Toast.LENGTH_SHORT).show();
                } else {
                    InventorySerial newSerial = new InventorySerial();
                    newSerial.CompanyCode = inventoryDetail.CompanyCode;
                    newSerial.SerialNumber = serial;
                    newSerial.Reference = inventoryDetail.Reference;
                    newSerial.Available = 1;
                    newSerial.WarehouseCode = inventoryDetail.WarehouseCode;
                    newSerial.InventoryCode = inventoryDetail.InventoryCode;
                    newSerial.LocationId = inventoryDetail.LocationId;
                    newSerial.isSelected = true;
                    newSerial.save();

                    searchSerialAdapter.addItem(newSerial);
                    inventorySerials.add(newSerial);
                    alertSearchEditText.setText("");

                }

            }
        });

        // Stores the choices through setSerials, then counts the selected serials. If the count
        // does not equal the total, a new dialog and an alert are shown, because this dialog
        // closes on the button press anyway. Example: a total of 3.0 with 2 selected reopens the
        // dialog.
        builder.setPositiveButton("Aceptar", (dialog, id) -> {

            if (inventoryDetail.SerialControlled == 1 && searchSerialAdapter != null && listArraySerials != null) {

                searchSerialAdapter.listener.onItemsSelected(listArraySerials);

                int items_selected = 0;

                for (InventorySerial inventorySerial : listArraySerials){
                    if (inventorySerial.isSelected){
                        items_selected++;
                    }
                }

                if (items_selected != total_quantity){
                    showSerialsDialog(activity, inventoryDetail, total_quantity);
                    ShowDialog.Alert("Diferencia en seriales!", "Existe una diferencia entre la cantidad del producto y la cantidad de seriales seleccionados.", true);
                }else {
                    dialog.cancel();
                }

            }else {
                dialog.cancel();
            }

        });

        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());

        builder.show();

    }

    /**
     * Unselected serials get an empty stocktake code and location 0. showSerialsDialog later reads
     * the empty code as "not selected". The list is then stored and kept for the save.
     */
    private void setSerials(InventoryDetail inventoryDetail, ArrayList<InventorySerial> inventorySerials) {

        for (InventorySerial inventorySerial : inventorySerials) {
            inventorySerial.InventoryCode = inventorySerial.isSelected ? inventoryDetail.InventoryCode : "";
            inventorySerial.LocationId = inventorySerial.isSelected ? inventoryDetail.LocationId : 0;
        }

        InventorySerial.update(inventorySerials);
        this.inventorySerials = inventorySerials;

    }

    /**
     * A serial-controlled product with a positive total must have exactly that many selected
     * serials. If not, the serial dialog opens instead of saving. A total of 0 or less skips the
     * check. Example: total 5 with 5 selected saves; total 5 with 4 selected reopens the dialog.
     */
    private void checkBeforeSave() {

        if (inventoryDetail.SerialControlled == 1){

            double total_quantity = getTotalQuantity();

            if (total_quantity != getSelectedSerialsQuantity() && total_quantity > 0){

                showSerialsDialog(getActivity(), inventoryDetail, total_quantity);

            }else {
                save();
            }


        }else {
            save();
        }

    }

    /**
     * Returns 0 when the list is null, which is the case before the serial dialog has been opened
     * for the current product.
     */
    public int getSelectedSerialsQuantity() {

        int quantity = 0;

        if (inventorySerials != null && !inventorySerials.isEmpty()){
            for (InventorySerial inventorySerial : inventorySerials){
                if (inventorySerial.isSelected){
                    quantity++;
                }
            }
        }

        return quantity;

    }

    private void save() {

        if (inventoryDetail == null) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), "Favor revisar los datos especificados.", true);
            return;
        }

        // The total is computed before the detail's fields are overwritten and is passed on
        // unchanged to SaveInventoryDetail.
        double total_quantity = getTotalQuantity();

        inventoryDetail.InventoryCode = inventory.InventoryCode;
        inventoryDetail.Cost = getSelectedCost();
        inventoryDetail.LocationId = getSelectedLocationId();

        if (inventory.ByLocation == 1) {
            if (inventoryDetail.LocationId == 0) {
                ShowDialog.Alert(getString(R.string.select_location_tittle), getString(R.string.select_location_message), true);
                return;
            }
        }

        Runnable runnable = () -> SaveInventoryDetail(total_quantity);

        // When Partial == 2 and the product is lot-controlled, the summed InventoryQuantity of
        // every stored lot must exactly equal the total. Example: total 10 with lots of 6 and 4
        // saves; lots of 6 and 3 show the lot-difference alert with 10.0 and 9.0.
        if ((inventory.Partial == 2 && inventoryDetail.LotControlled == 1)) {

            double lots_quantity = 0;
            ArrayList<InventoryLot> inventoryLots = (ArrayList<InventoryLot>) InventoryLot.readAll();

            if (!inventoryLots.isEmpty()){
                for (InventoryLot inventoryLot : inventoryLots){
                    lots_quantity += inventoryLot.InventoryQuantity;
                }
            }

            if (total_quantity != lots_quantity){
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad del producto [" + total_quantity + "] y la cantidad en lotes [" + lots_quantity + "].", true);
            }else {
                runnable.run();
            }

        } else {
            runnable.run();
        }

    }

    /**
     * Returns false for a null or empty list. Otherwise it scans in order and stops at the first
     * exact match.
     */
    private boolean checkIfSerialExist(ArrayList<InventorySerial> inventorySerials, String serial) {

        if (inventorySerials == null || inventorySerials.isEmpty()) {
            return false;
        }
        for (InventorySerial inventorySerialAux : inventorySerials) {
            if (inventorySerialAux.SerialNumber.equals(serial)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the static detail and the lot and serial lists into locals on the main thread. The
     * background lambda works only from these locals.
     */
    private void SaveInventoryDetail(double total_quantity) {
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        InventoryDetail inventoryDetail = InventoryDetailActivity.inventoryDetail;
        ArrayList<InventoryLot> inventoryLots = this.inventoryLots;
        ArrayList<InventorySerial> inventorySerials = this.inventorySerials;

        executor.execute(() -> {

            // The new total replaces both quantities. Example: stored 10 plus an entry of 2 saves
            // 12.
            inventoryDetail.UnitQuantity = total_quantity;
            inventoryDetail.TotalQuantity = inventoryDetail.UnitQuantity;

            NewInventoryDetail newInventoryDetail = new NewInventoryDetail();
            newInventoryDetail.CompanyCode = inventoryDetail.CompanyCode;
            newInventoryDetail.InventoryCode = inventoryDetail.InventoryCode;
            newInventoryDetail.Reference = inventoryDetail.Reference;
            newInventoryDetail.Name = inventoryDetail.Name;
            newInventoryDetail.Brand = inventoryDetail.Brand;
            newInventoryDetail.ClassificationCode = inventoryDetail.ClassificationCode;
            newInventoryDetail.SubclassificationCode = inventoryDetail.SubclassificationCode;
            newInventoryDetail.TotalQuantity = inventoryDetail.TotalQuantity;
            newInventoryDetail.Cost = inventoryDetail.Cost;
            newInventoryDetail.ProductCode = inventoryDetail.ProductCode;
            newInventoryDetail.BoxQuantity = inventoryDetail.BoxQuantity;
            newInventoryDetail.UnitQuantity = inventoryDetail.UnitQuantity;
            newInventoryDetail.Package = inventoryDetail.Package;
            newInventoryDetail.LocationId = inventoryDetail.LocationId;
            newInventoryDetail.UnitId = inventoryDetail.UnitId;
            newInventoryDetail.UnitName = inventoryDetail.UnitName;
            newInventoryDetail.Existence = inventoryDetail.Existence;
            newInventoryDetail.WarehouseCode = inventoryDetail.WarehouseCode;
            newInventoryDetail.LotControlled = inventoryDetail.LotControlled;
            newInventoryDetail.SerialControlled = inventoryDetail.SerialControlled;
            // Both lists are created empty even when no lots or serials were chosen, so the
            // request carries empty lists rather than nulls.
            newInventoryDetail.InventoryLots = new ArrayList<>();
            newInventoryDetail.InventorySerials = new ArrayList<>();

            if (inventoryLots != null) {
                for (InventoryLot inventoryLot : inventoryLots) {
                    NewInventoryLot newInventoryLot = new NewInventoryLot();
                    newInventoryLot.LotId = inventoryLot.LotId;
                    newInventoryLot.CompanyCode = inventoryLot.CompanyCode;
                    newInventoryLot.Reference = inventoryLot.Reference;
                    newInventoryLot.Name = inventoryLot.Name;
                    newInventoryLot.ExpirationDate = inventoryLot.ExpirationDate;
                    newInventoryLot.WarehouseExistence = inventoryLot.WarehouseExistence;
                    newInventoryLot.WarehouseReserved = inventoryLot.WarehouseReserved;
                    newInventoryLot.WarehouseCode = inventoryLot.WarehouseCode;
                    newInventoryLot.LotDetailId = inventoryLot.LotDetailId;
                    newInventoryLot.InventoryCode = inventoryLot.InventoryCode;
                    newInventoryLot.InventoryQuantity = inventoryLot.InventoryQuantity;
                    newInventoryLot.LocationId = inventoryLot.LocationId;
                    newInventoryLot.ItemQuantity = inventoryLot.ItemQuantity;
                    newInventoryLot.isSelected = inventoryLot.isSelected;
                    newInventoryDetail.InventoryLots.add(newInventoryLot);
                }
            }

            if (inventorySerials != null) {
                for (InventorySerial inventorySerial : inventorySerials) {
                    NewInventorySerial newInventorySerial = new NewInventorySerial();
                    newInventorySerial.CompanyCode = inventorySerial.CompanyCode;
                    newInventorySerial.SerialId = inventorySerial.SerialId;
                    newInventorySerial.SerialNumber = inventorySerial.SerialNumber;
                    newInventorySerial.Reference = inventorySerial.Reference;
                    newInventorySerial.Available = inventorySerial.Available;
                    newInventorySerial.WarehouseCode = inventorySerial.WarehouseCode;
                    newInventorySerial.Reserved = inventorySerial.Reserved;
                    newInventorySerial.SerialDetailId = inventorySerial.SerialDetailId;
                    newInventorySerial.InventoryCode = inventorySerial.InventoryCode;
                    newInventorySerial.LocationId = inventorySerial.LocationId;
                    newInventorySerial.isSelected = inventorySerial.isSelected;
                    newInventoryDetail.InventorySerials.add(newInventorySerial);
                }
            }

            // After a successful insert the screen is cleared for the next product. The other
            // callback only hides the progress bar, and the not-connected case shows a warning
            // toast.
            Runnable
                    runnable = () -> {
                        hideProgressBar();
                        clearInventoryDetail();
                    },
                    runnableProgress = this::hideProgressBar,
                    runnableApi = () -> InventoryDetailApi.Insert(newInventoryDetail, runnable, runnableProgress),
                    runnableNegative = () -> {
                        hideProgressBar();
                        FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                    };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {

                //UI Thread work here
                setResult(RESULT_OK);

            });
        });
    }

}
