/*
 * Looks up one product by code and shows its details and per-warehouse stock. A lookup can start
 * from a code typed and ended with a newline, the search button, the camera scanner, the
 * "criteria" extra, or text still in the box on resume. Each goes to getProductFromApi, which
 * calls ProductApi.GetWithStock; on success loadProduct reads the result with Product.read, stores
 * it in product, fills the labels, then the warehouse list. The product field gates label printing
 * and barcode editing, and clearProduct nulls it when nothing is found. Camera scanning builds a
 * fresh Mobile Vision detector and camera source on each open and releases them on reopen and in
 * onDestroy.
 */
package com.telnolor.adgwmsapp.activities.product;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.ProductWarehouseAdapter;
import com.telnolor.adgwmsapp.api.product.ProductApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductWarehouse;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.printer.PrinterRepository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductActivity extends BaseActivity implements ProductWarehouseAdapter.ActionCallback {
    private LinearProgressIndicator progressBar;
    private EditText searchEditText;
    private TextView product_name, product_reference, product_brand, product_unit, product_price, product_packaging, product_classification;

    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Kept so the next openCameraScanner can remove it from the holder before adding a new one;
     * otherwise each open would leave one more callback attached.
     */
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * One-shot gate for the scanner: set true when the camera opens and cleared on the first
     * detection, so a barcode held in view triggers a single lookup.
     */
    private boolean detect;

    private ProductWarehouseAdapter productWarehouseAdapter;
    /**
     * Last product loaded; null means nothing is shown, and printLabel and editProduct then do
     * nothing.
     */
    private Product product;

    /**
     * Registered in onCreate through the dispatcher; back goes to the dashboard instead of
     * finishing here.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            openDashboardActivity(true);
        }
    };

    //ACTIVITY METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        cameraView = findViewById(R.id.surface_view);
        progressBar = findViewById(R.id.progressBar);
        searchEditText = findViewById(R.id.searchEditText);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_brand = findViewById(R.id.product_brand);
        product_unit = findViewById(R.id.product_unit);
        product_price = findViewById(R.id.product_price);
        product_packaging = findViewById(R.id.product_packaging);
        product_classification = findViewById(R.id.product_classification);

        //BUTTON ACTIONS
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        ImageButton btnCamera = findViewById(R.id.btnCamera);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);
        ImageButton btnGoToSearchList = findViewById(R.id.btnGoToSearchList);
        ImageButton btnPrintLabel = findViewById(R.id.btnPrintLabel);
        ImageButton btnBarcodes = findViewById(R.id.btnBarcodes);
        btnBack.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnCloseCameraView.setOnClickListener(this);
        btnGoToSearchList.setOnClickListener(this);
        btnPrintLabel.setOnClickListener(this);
        btnBarcodes.setOnClickListener(this);

        //TEXT CHANGED
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the last character is a newline. The first setText re-enters this
                // watcher with trimmed text that no longer ends in a newline, and setText("")
                // re-enters with empty text, so neither re-entry searches again. The box is left
                // empty afterwards.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    searchEditText.setText(s.toString().trim());
                    getProductFromApi(searchEditText.getText().toString().trim());
                    searchEditText.setText("");
                }
            }
        });

        //PRODUCT WAREHOUSES
        productWarehouseAdapter = new ProductWarehouseAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(productWarehouseAdapter);

        //CLEAR PRODUCT
        clearProduct();

        //BUNDLE DATA
        String criteria = "";
        // A "criteria" extra starts a lookup at once; it is not copied into the search box, so
        // onResume will not repeat it.
        if (getIntent().getExtras() != null)
            criteria = getIntent().getExtras().getString("criteria", "");
        if (!criteria.trim().isEmpty())
            getProductFromApi(criteria);
    }

    /**
     * Refreshes the shown product on return from another screen, but only while the box still
     * holds text, such as a code set by the scanner or searched with the button. Codes entered
     * with a newline were already cleared from the box.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //REFRESH PRODUCT
        if (!searchEditText.getText().toString().trim().isEmpty())
            getProductFromApi(searchEditText.getText().toString().trim());
    }

    //BUTTONS
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack)
            openDashboardActivity(true);
        else if (view.getId() == R.id.btnSearch)
            getProductFromApi(searchEditText.getText().toString().trim());
        else if (view.getId() == R.id.btnCamera)
            openCameraScanner();
        else if (view.getId() == R.id.btnCloseCameraView)
            showCameraView(false);
        else if (view.getId() == R.id.btnPrintLabel)
            printLabel();
        else if (view.getId() == R.id.btnBarcodes)
            editProduct();
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    //PRODUCT METHODS
    private void clearProduct() {
        // Hides the content layout and drops product; only the first four labels are blanked, and
        // the others stay hidden with the layout until setProduct overwrites them.
        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);
        product_name.setText("");
        product_reference.setText("");
        product_brand.setText("");
        product_unit.setText("");
        product = null;
        searchEditText.requestFocus();
    }

    private void setProduct() {
        if (product == null)
            return;

        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);

        // For ProductCode "P1" and Reference "R9" the reference line reads "P1 / REF: R9";
        // department code "D2" with name "Tools" gives "D2 (Tools)".
        String reference = product.ProductCode + " / REF: " + product.Reference;
        String department = product.DepartmentCode + " (" + product.DepartmentName + ")";
        product_name.setText(product.Name);
        product_reference.setText(reference);
        product_brand.setText(product.Brand);
        product_unit.setText(product.Unit);
        product_price.setText(MathUtils.round2Decimals(product.PriceToUse));
        product_packaging.setText(String.valueOf(product.Packaging));
        product_classification.setText(department);
    }

    /**
     * Blank criteria stop with an alert before any sound or progress bar. Otherwise the criteria
     * is upper-cased before it is sent. The API failure callback only hides the bar, leaving any
     * previously shown product on screen. As in the other loaders, a per-call executor runs one
     * task and is shut down right away.
     */
    private void getProductFromApi(String criteria) {
        if (criteria.trim().isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
            return;
        }

        //SOUND
        Sound.notification();

        //UI
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::loadProduct;
            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> ProductApi.GetWithStock(
                    Company.readActive().CompanyCode,
                    criteria.toUpperCase(),
                    runnable,
                    runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Product.read runs off the main thread and the view update is posted back; a null result is
     * treated as not found and clears the screen.
     */
    private void loadProduct() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Product product_loaded = Product.read();

            handler.post(() -> {
                if (product_loaded == null) {
                    //NOT FOUND
                    clearProduct();
                    hideProgressBar();
                } else {
                    product = product_loaded;
                    setProduct();
                    loadProductWarehouses();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Both branches clear first, so a product without warehouses shows an empty list rather than
     * the previous product's rows. Hiding the bar here ends the success path started in
     * getProductFromApi.
     */
    private void loadProductWarehouses() {
        if (product.ProductWarehouses != null && !product.ProductWarehouses.isEmpty()) {
            productWarehouseAdapter.clear();
            productWarehouseAdapter.set(product.ProductWarehouses);
        } else {
            productWarehouseAdapter.clear();
        }

        hideProgressBar();
    }

    //CAMERA METHODS
    private void showCameraView(boolean show) {
        // Swaps the camera layout and the product layout, so exactly one of them is visible after
        // each call.
        if (show) {
            findViewById(R.id.camera_view_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.product_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.camera_view_layout).setVisibility(View.GONE);
            findViewById(R.id.product_layout).setVisibility(View.VISIBLE);
        }
    }

    private void openCameraScanner() {
        detect = true;

        // Releases anything left from an earlier open before building new objects, so reopening
        // does not keep two detectors or camera sources alive.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
        if (surfaceCallback != null)
            cameraView.getHolder().removeCallback(surfaceCallback);

        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // An unusable detector keeps the product layout showing and reports a camera error instead
        // of opening the preview.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }

        showCameraView(true);

        // Requests a 1600x1024 preview with autofocus; the camera source feeds its frames to
        // barcodeDetector.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .build();

        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The camera starts only once the surface exists; an IOException from start
                // switches back to the product layout and only prints the trace.
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ex) {
                    showCameraView(false);
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                cameraSource.stop();
            }
        };
        cameraView.getHolder().addCallback(surfaceCallback);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                // Runs on the detector's thread, not the UI thread, hence the post onto
                // searchEditText. Only the first barcode of the first non-empty batch is used, and
                // detect stays false until the next openCameraScanner.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0 && detect) {
                    detect = false;
                    searchEditText.post(() -> {
                        // The scanned value is written to the box before searching, so onResume
                        // can refresh this product later.
                        searchEditText.setText(barcodes.valueAt(0).displayValue.trim());
                        getProductFromApi(searchEditText.getText().toString().trim());
                        showCameraView(false);
                    });
                }
            }
        });
    }

    /**
     * Releases the camera source and detector only if a scan was ever opened; both stay null
     * otherwise.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null)
            cameraSource.release();
        if (barcodeDetector != null)
            barcodeDetector.release();
    }

    //INTERFACE's METHODS
    @Override
    public void onEdit(ProductWarehouse productWarehouse) {
        // A tapped warehouse row opens ProductPcaActivity with the row serialized under
        // "productWarehouse"; null rows are ignored.
        if (productWarehouse == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putSerializable("productWarehouse", productWarehouse);
        openActivity(ProductPcaActivity.class, true, bundle);
    }

    //LABEL PRINT
    private void printLabel() {
        // Prints with the stored printer settings from Setting.read and the product currently
        // shown.
        if (product == null)
            return;

        PrinterRepository.printLabel(getActivity(), Setting.read(), product);
    }

    //EDIT PRODUCT
    private void editProduct() {
        // Passes the whole product serialized under "product" to ProductBarcodeActivity; on
        // return, onResume reloads it from the API only if the search box still has text.
        if (product == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        openActivity(ProductBarcodeActivity.class, true, bundle);
    }
}
