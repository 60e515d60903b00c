/*
 * Shows one product's barcodes and lets the user add or delete them, with each barcode tied to a
 * unit of measure. onCreate wires the views, reads the product from the intent extras and starts
 * two fetches: the product's barcodes and its units. The callbacks of both fetches, on success or
 * failure, reload from local storage into the recycler adapter and the unit spinner. A barcode can
 * be typed and ended with a newline, entered with the add button or read by the camera scanner.
 * Each of these paths ends in addNewBarcode, which validates the input, sends a create request and
 * reloads the list.
 */
package com.telnolor.adgwmsapp.activities.product;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.ProductBarcodeAdapter;
import com.telnolor.adgwmsapp.api.product.ProductBarcodeApi;
import com.telnolor.adgwmsapp.api.unit.UnitApi;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductBarcodeActivity extends BaseActivity {
    private RecyclerView barcodesRecycler;
    private ProductBarcodeAdapter barcodeAdapter;
    private Product product;
    private Toolbar toolbar;
    private TextView name_text;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set true when the scanner opens and cleared on the first detection. The detector keeps
     * delivering frames, so this gate lets at most one barcode per scanner session reach the UI.
     */
    private boolean detect;
    private ProgressBar progressBar;
    private Spinner unitSpinner;
    private EditText barcodeInput;
    private Button addBarcodeButton;
    private ArrayAdapter<String> unitAdapter;
    /**
     * Kept in the same order as the spinner entries built by setupUnitSpinner, so the spinner's
     * selected position is used directly as an index into this list.
     */
    private List<Unit> units = new ArrayList<>();
    /**
     * Kept so that openCameraScanner can remove the previous session's callback before adding a
     * new one. Without this, each reopen would register another callback on the same surface
     * holder.
     */
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Back presses go through closeActivity instead of a plain finish, so the product screen is
     * reopened with the search criteria.
     */
    private final OnBackPressedCallback onBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    closeActivity();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_barcode);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        this.cameraView = findViewById(R.id.surface_view);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationOnClickListener(view -> closeActivity());

        ImageButton btnCamera = findViewById(R.id.btnCamera);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);
        // Both image buttons use this activity as their click listener, and onClick tells them
        // apart by view id.
        btnCamera.setOnClickListener(this);
        btnCloseCameraView.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        name_text = findViewById(R.id.name_text);

        barcodesRecycler = findViewById(R.id.barcodes_recycler);
        unitSpinner = findViewById(R.id.unit_spinner);
        barcodeInput = findViewById(R.id.barcode_input);
        addBarcodeButton = findViewById(R.id.add_barcode_button);

        // Supports input that arrives with a trailing Enter, such as a keyboard-wedge scanner. The
        // setText call inside afterTextChanged runs this watcher again, but the trimmed text no
        // longer ends in a newline. The later setText("") has length 0, so neither call loops.
        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && (s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))) {
                    barcodeInput.setText(s.toString().trim());
                    addNewBarcode();
                    barcodeInput.setText("");
                }
            }
        });

        // The adapter must exist before SetProduct, because SetProduct can reach loadFromDatabase,
        // which writes into barcodeAdapter. loadUnits runs after SetProduct because it passes the
        // product field.
        setupRecyclerView();
        setupSwipeToDelete();
        setupAddButton();

        SetProduct();
        loadUnits();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();

        if (id == R.id.btnCamera) {
            openCameraScanner();
        } else if (id == R.id.btnCloseCameraView) {
            showCameraView(false);
        }
    }

    /**
     * Reopens ProductActivity with "criteria" set to the product reference, or to an empty string
     * when no product was loaded.
     */
    private void closeActivity() {
        Bundle args = new Bundle();
        args.putString("criteria", product != null ? product.Reference : "");

        openActivity(ProductActivity.class, true, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_barcode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setupRecyclerView() {
        barcodesRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no items; loadFromDatabase fills it after each fetch.
        barcodeAdapter = new ProductBarcodeAdapter(null);
        barcodesRecycler.setAdapter(barcodeAdapter);
    }

    private void setupSwipeToDelete() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured at swipe time. If the user answers No,
                // notifyItemChanged redraws the row that was swiped off screen back in place.
                int position = viewHolder.getAdapterPosition();
                ProductBarcode barcode = barcodeAdapter.getItem(position);

                ShowDialog.YesNo("¿Eliminar código de barras?",
                        "¿Está seguro de eliminar el código " + barcode.Barcode + "?",
                        () -> deleteBarcode(barcode, position),
                        () -> barcodeAdapter.notifyItemChanged(position));
            }
        });

        itemTouchHelper.attachToRecyclerView(barcodesRecycler);
    }

    private void setupAddButton() {
        addBarcodeButton.setOnClickListener(v -> addNewBarcode());
    }

    /**
     * Both callbacks read the locally stored units. The spinner therefore shows whatever is
     * stored, even when the request fails.
     */
    private void loadUnits() {
        UnitApi.Get(
                product,
                () -> {
                    units = Unit.readAll();
                    setupUnitSpinner();
                },
                () -> {
                    units = Unit.readAll();
                    setupUnitSpinner();
                }
        );
    }

    /**
     * Rebuilds the adapter on every call, adding names in the iteration order of units so that
     * spinner positions match list indexes.
     */
    private void setupUnitSpinner() {
        List<String> unitNames = new ArrayList<>();
        for (Unit unit : units) {
            unitNames.add(unit.UnitName);
        }

        unitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
    }

    /**
     * Runs its checks in order: empty text, no unit selected, same barcode with the same unit, no
     * product. Each failed check shows a dialog and returns before any request is sent.
     */
    private void addNewBarcode() {
        String barcode = barcodeInput.getText() != null ? barcodeInput.getText().toString().trim() : "";

        if (barcode.isEmpty()) {
            ShowDialog.Error("Error", "Debe ingresar un código de barras");
            return;
        }

        // The units.isEmpty check also keeps the units.get call below from failing when the
        // spinner has no entries.
        if (unitSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION || units.isEmpty()) {
            ShowDialog.Error("Error", "Debe seleccionar una unidad");
            return;
        }

        Unit selectedUnit = units.get(unitSpinner.getSelectedItemPosition());
        ProductBarcode existingBarcode = findBarcodeInList(barcode);

        // A barcode already listed under a different unit is still sent as a create, and only the
        // message changes. Example: "ABC" is listed with UnitId 1 and unit 2 is selected, so the
        // request goes out and the dialog says "actualizado" instead of "agregado".
        if (existingBarcode != null) {
            if (existingBarcode.UnitId == selectedUnit.UnitId) {
                ShowDialog.Alert("Advertencia", "Este código de barras ya existe con la misma unidad", true);
                return;
            }
        }

        if (product == null) {
            ShowDialog.Error("Error", "No se ha cargado ningún producto");
            return;
        }

        ProductBarcode newBarcode = new ProductBarcode();
        newBarcode.CompanyCode = product.CompanyCode;
        newBarcode.Reference = product.Reference;
        newBarcode.Barcode = barcode;
        newBarcode.UnitId = selectedUnit.UnitId;

        showProgressBar();

        String action = existingBarcode != null ? "actualizado" : "agregado";

        // On success the list is reloaded, and loadFromDatabase hides the progress bar. On failure
        // only the progress bar is hidden, and the typed text stays in the field.
        ProductBarcodeApi.Create(
                newBarcode,
                () -> {
                    barcodeInput.setText("");
                    ShowDialog.Success("Éxito", "Código de barras " + action + " correctamente");
                    loadProductBarcodes();
                },
                this::hideProgressBar
        );
    }

    /**
     * Scans the adapter's current items in order and returns the first one whose Barcode equals
     * the input exactly, case-sensitive. Returns null when nothing matches or the list is empty.
     */
    private ProductBarcode findBarcodeInList(String barcode) {
        if (barcodeAdapter == null || barcodeAdapter.getItemCount() == 0) {
            return null;
        }

        for (int i = 0; i < barcodeAdapter.getItemCount(); i++) {
            ProductBarcode item = barcodeAdapter.getItem(i);
            if (item != null && item.Barcode.equals(barcode)) {
                return item;
            }
        }

        return null;
    }

    /**
     * On success the whole list is reloaded rather than the row removed locally. On failure the
     * swiped row is redrawn and the progress bar hidden.
     */
    private void deleteBarcode(ProductBarcode barcode, int position) {
        showProgressBar();

        ProductBarcodeApi.Delete(
                barcode,
                () -> {
                    ShowDialog.Success("Éxito", "Código de barras eliminado correctamente");
                    loadProductBarcodes();
                },
                () -> {
                    barcodeAdapter.notifyItemChanged(position);
                    hideProgressBar();
                }
        );
    }

    /**
     * Reads the serializable "product" extra. If it is null, the method returns before
     * loadProductBarcodes, which dereferences product, so the list stays empty and addNewBarcode
     * later refuses to add.
     */
    private void SetProduct() {
        this.product = (Product) this.getIntent().getExtras().getSerializable("product");

        if (this.product == null) {
            return;
        }

        String productTitle = "REF: " + this.product.Reference;
        String productName = "[" + this.product.ProductCode + "] " + this.product.Name;

        this.toolbar.setTitle(productTitle);
        this.name_text.setText(productName);

        loadProductBarcodes();
    }

    private void loadProductBarcodes() {
        showProgressBar();

        String companyCode = this.product.CompanyCode;
        String reference = this.product.Reference;

        // Both callbacks are loadFromDatabase, so the list reflects local storage whether or not
        // the fetch succeeded.
        ProductBarcodeApi.Get(
                companyCode,
                reference,
                this::loadFromDatabase,
                this::loadFromDatabase
        );
    }

    /**
     * A null or empty result clears the adapter, so stale rows from an earlier product or load do
     * not remain.
     */
    private void loadFromDatabase() {
        List<ProductBarcode> barcodes = ProductBarcode.readAll();

        if (barcodes != null && !barcodes.isEmpty()) {
            barcodeAdapter.set(barcodes);
        } else {
            barcodeAdapter.clear();
        }

        hideProgressBar();
    }

    /**
     * Switches between the camera layout and the content layout, keeping exactly one of them
     * visible.
     */
    private void showCameraView(boolean show) {
        if (show) {
            findViewById(R.id.camera_view_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.content_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.camera_view_layout).setVisibility(View.GONE);
            findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tears down any previous session first by removing the surface callback and releasing the
     * camera source and the detector. Only then does it build a new detector. If the detector is
     * not operational, the content view stays shown and an error dialog appears.
     */
    private void openCameraScanner() {
        detect = true;
        if (surfaceCallback != null) {
            cameraView.getHolder().removeCallback(surfaceCallback);
            surfaceCallback = null;
        }
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        this.barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .build();

        if(!barcodeDetector.isOperational()){
            showCameraView(false);
            ShowDialog.Alert(
                    getString(R.string.unexpected_error_tittle),
                    getString(R.string.camera_error_message),
                    true);

            return;
        }

        showCameraView(true);
        // The camera source is started when the surface is created and stopped when it is
        // destroyed, so the preview follows the camera layout's visibility.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .build();

        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    cameraSource.start(cameraView.getHolder());
                }catch (IOException ex){
                    showCameraView(false);
                    ShowDialog.Alert(
                            getString(R.string.unexpected_error_tittle),
                            getString(R.string.camera_error_message),
                            true);
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int i, int i1, int i2) {}

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                cameraSource.stop();
            }
        };
        cameraView.getHolder().addCallback(surfaceCallback);

        // Mobile Vision delivers detections off the main thread, so the result is posted to
        // barcodeInput to run on the UI thread. Only the first detected item is used. The trimmed
        // value is submitted through the same addNewBarcode path as typed input.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}

            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if(barcodes.size() != 0 && detect){
                    detect = false;

                    barcodeInput.post(() -> {
                        barcodeInput.setText(barcodes.valueAt(0).displayValue.trim());
                        addNewBarcode();
                        showCameraView(false);
                    });
                }
            }
        });
    }

    /**
     * Frees the camera and detector resources if a scanner session was ever opened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cameraSource != null) {
            cameraSource.release();
        }

        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }
}
