/*
 * Lets the user scan or type a location code and then a product reference, and sends the pair to
 * the server for location slot 1 or 2 of the active company's warehouse. A location read goes
 * through GetLocationFromApi, which calls LocationApi.Get with two callbacks: one runs
 * LoadLocation and then SetLocation, which unlocks product input; the other resets the location
 * field. A product read goes through GetProductLocationFromApi, which calls
 * ProductLocationApi.Insert; its callbacks run LoadProductLocation and then SetProductLocation, or
 * reset the product field. The fields location, productLocation, locationNumber, barcode,
 * readingLocation and detect carry state between these steps. The product step needs a non-null
 * location, and changing tabs clears both steps.
 */
package com.telnolor.adgwmsapp.activities.product_location;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.location.LocationApi;
import com.telnolor.adgwmsapp.api.location.ProductLocationApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.ProductLocation;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocateProductActivity extends BaseActivity {

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceHolder.Callback surfaceCallback;
    /**
     * Gate for the camera processor. openCameraScanner sets it to true, and the first frame
     * containing a barcode sets it to false, so one scan session yields one result.
     */
    boolean detect;

    EditText location_edittext, product_edittext;

    SurfaceView cameraView;
    LinearProgressIndicator progressBar;
    RelativeLayout product_layout;
    ImageButton btnProductCamera;
    TextView product_name_text, product_reference_text, location_label, location_text;
    /**
     * Slot chosen by the tabs, 1 or 2. It is copied into ProductLocation.LocationNumber on every
     * insert.
     */
    int locationNumber;
    /**
     * Chooses which runnable receives a camera result: the location runnable when true, the
     * product runnable when false.
     */
    boolean readingLocation;
    /**
     * Last camera result, already trimmed. It is written on the UI thread just before the runnable
     * that reads it.
     */
    String barcode;
    /**
     * Non-null only after a location has been loaded. Product input and product scanning check it.
     */
    Location location;
    ProductLocation productLocation;
    Company company;
    Warehouse warehouse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_product);

        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(view -> onBackPressed());

        // The warehouse lookup is keyed by the active company's catalog code, so the company must
        // be read first.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        product_layout = findViewById(R.id.product_layout);
        cameraView = findViewById(R.id.surface_view);
        progressBar = findViewById(R.id.progressBar);
        location_label = findViewById(R.id.location_label);
        location_edittext = findViewById(R.id.location_edittext);
        location_text = findViewById(R.id.location_text);
        product_edittext = findViewById(R.id.product_edittext);
        product_name_text = findViewById(R.id.product_name_text);
        product_reference_text = findViewById(R.id.product_reference_text);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);
        ImageButton btnLocationCamera = findViewById(R.id.btnLocationCamera);
        btnProductCamera = findViewById(R.id.btnProductCamera);
        TextView warehouse_text = findViewById(R.id.warehouse_text);
        String warehouse_name = warehouse.WarehouseCode + " - " + warehouse.Name;
        warehouse_text.setText(warehouse_name);

        // Camera results are trimmed, so they never end in a newline. Setting the text therefore
        // does not trigger the field's watcher, and the query runs exactly once, here.
        Runnable runnableLocation = () -> {
            location_edittext.setText(barcode);
            GetLocationFromApi(location_edittext.getText().toString().trim());
        };
        Runnable runnableProduct = () -> {
            product_edittext.setText(barcode);
            GetProductLocationFromApi(product_edittext.getText().toString().trim());
        };
        btnCloseCameraView.setOnClickListener(view -> showCameraView(false));
        // Location scanning is always allowed. Product scanning is refused with an alert until a
        // location is set.
        btnLocationCamera.setOnClickListener(view -> {
            readingLocation = true;
            openCameraScanner(runnableLocation, runnableProduct);
        });
        btnProductCamera.setOnClickListener(view -> {
            if (location != null) {
                readingLocation = false;
                openCameraScanner(runnableLocation, runnableProduct);
            } else {
                ShowDialog.Alert("Ubicación no leída!", "Primero debe leer la ubicación.", true);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Ubicación 1").setTag("UNO"));
        tabLayout.addTab(tabLayout.newTab().setText("Ubicación 2").setTag("DOS"));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a tag falls back to "", which matches neither pattern, so the slot
                // stays unchanged.
                String tag = tab.getTag() != null ? (String) tab.getTag() : "";
                if (tag.matches("UNO")) {
                    SetLocationNumber(1);
                } else if (tag.matches("DOS")) {
                    SetLocationNumber(2);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        location_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A trailing newline marks the end of a scanner read
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    GetLocationFromApi(location_edittext.getText().toString().trim());
                }
            }
        });

        product_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same end-of-read check as the location field, but the request is refused
                // with an alert while no location is loaded.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    if (location!=null) {
                        GetProductLocationFromApi(product_edittext.getText().toString().trim());
                    }else{
                        ShowDialog.Alert("Ubicación no leída!", "Primero debe leer la ubicación.", true);
                    }
                }
            }
        });

        // Returning true consumes the touch, so the field only takes focus and skips its default
        // touch handling. The soft keyboard is toggled from the menu instead.
        location_edittext.setOnTouchListener((v, event) -> {
            location_edittext.requestFocus();
            return true;
        });
        product_edittext.setOnTouchListener((v, event) -> {
            product_edittext.requestFocus();
            return true;
        });

        // Starting state is slot 1, with both steps cleared and product input disabled until a
        // location loads.
        SetLocationNumber(1);
        hideProgressBar();
        ClearLocation();
        ClearProductLocation();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        product_edittext.setEnabled(false);
        btnProductCamera.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Back presses and toolbar navigation both lead here, routing to the dashboard instead of
        // the default finish.
        openDashboardActivity(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_locate_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item still reaches the superclass handler after the keyboard toggle.
        if (item.getItemId() == R.id.action_keyboard) {
            toggleKeyboard();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switching slots clears the current location and product, so a product cannot be sent with a
     * location read for the other slot. Focus returns to the location field.
     */
    private void SetLocationNumber(int _locationNumber) {
        ClearLocation();
        ClearProductLocation();
        locationNumber = _locationNumber;
        String text = "Ubicación " + locationNumber;
        location_label.setText(text);
        location_edittext.requestFocus();
        hideKeyboard();
        product_edittext.setEnabled(false);
        btnProductCamera.setEnabled(false);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showCameraView(boolean visible) {
        // Camera mode shows the full-screen camera layout and hides both the content and the app
        // bar; normal mode does the reverse.
        findViewById(R.id.camera_view_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.content_layout).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.appBarLayout).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Any earlier session is torn down first: its surface callback is removed and its camera and
     * detector are released. This stops repeated opens from stacking callbacks or holding the
     * camera twice.
     */
    private void openCameraScanner(Runnable runnableLocation, Runnable runnableProduct) {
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
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // If the detector cannot run, an alert is shown and the camera view stays hidden. No
        // camera source is built in that case.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }
        showCameraView(true);
        // Requests a 1600x1024 preview with autofocus. The camera itself starts only once the
        // preview surface exists.
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1600, 1024).setAutoFocusEnabled(true).setAutoFocusEnabled(true).build();

        surfaceCallback = new SurfaceHolder.Callback() {
            @SuppressLint("MissingPermission")
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    // Starts streaming into the surface. If this fails, the view falls back to the
                    // normal layout and no scan is delivered.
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
                // Hiding the camera view destroys the surface, which stops the camera. The camera
                // is released on the next open or in onDestroy.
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
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detection of each scan session is handled
                if (barcodes.size() != 0 && detect) {
                    detect = false;
                    getActivity().runOnUiThread(() -> {
                        // With several codes in one frame, only the entry at index 0 is used.
                        barcode = barcodes.valueAt(0).displayValue.trim();
                        showCameraView(false);
                        if (readingLocation) {
                            if (runnableLocation != null) runnableLocation.run();
                        } else {
                            if (runnableProduct != null) runnableProduct.run();
                        }
                    });
                }
            }
        });
    }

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

    /**
     * An empty filter, including one that was only whitespace before trimming, raises an alert and
     * sends no request.
     */
    private void GetLocationFromApi(String filter) {
        if (filter.isEmpty()) {
            ShowDialog.Alert("Datos inválidos!", "Ubicación inválida.", true);
            return;
        }
        showProgressBar();
        // Each call gets its own single-thread executor. shutdown lets the submitted task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Clears any earlier product result and loads the location that the request produced.
            Runnable runnable = () -> {
                ClearProductLocation();
                LoadLocation();
            };
            // Hides progress and resets the location step, leaving product input disabled.
            Runnable runnableProgress = () -> {
                hideProgressBar();
                location_edittext.requestFocus();
                hideKeyboard();
                ClearLocation();
            };
            Runnable runnableApi = () -> LocationApi.Get(company.CompanyCode, warehouse.WarehouseCode, filter, runnable, runnableProgress);
            // Runs when the connectivity check fails: progress is hidden and a short warning toast
            // is shown.
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // setResult is posted to the main thread once the connectivity call has returned.
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Location.read runs on a worker thread, and the UI update is posted to the main thread. The
     * progress bar is hidden even if nothing was read.
     */
    private void LoadLocation() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            location = Location.read();
            handler.post(() -> {
                SetLocation();
                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    private void ClearLocation() {
        // Resetting location to null is what blocks product reads until a new location loads.
        location = null;
        location_edittext.setText("");
        location_text.setText("");
        location_edittext.setTextColor(Color.parseColor("#757575"));
        product_edittext.setEnabled(false);
        btnProductCamera.setEnabled(false);
    }

    private void SetLocation() {
        if (location == null) {
            return;
        }
        // Rewriting the trimmed text drops the scanner's trailing newline without retriggering the
        // watcher. Green marks an accepted location; ClearLocation restores grey.
        location_edittext.setText(location_edittext.getText().toString().trim());
        location_edittext.setTextColor(Color.parseColor("#4CAF50"));
        location_text.setText(location.Name);
        product_edittext.requestFocus();
        hideKeyboard();
        product_edittext.setEnabled(true);
        btnProductCamera.setEnabled(true);
    }

    /**
     * No emptiness check is made here. Both callers check that location is non-null, and the
     * worker depends on that when it reads location.LocationId.
     */
    private void GetProductLocationFromApi(String reference) {
        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // This local object shadows the productLocation field. The field is set later, by
            // LoadProductLocation.
            ProductLocation productLocation = new ProductLocation();
            productLocation.CompanyCode = company.CompanyCode;
            productLocation.Reference = reference;
            productLocation.LocationId = location.LocationId;
            productLocation.WarehouseCode = warehouse.WarehouseCode;
            productLocation.LocationNumber = locationNumber;
            Runnable runnable = this::LoadProductLocation;
            // Clears the product field and any shown product so the next reference can be read.
            Runnable runnableProgress = () -> {
                hideProgressBar();
                product_edittext.setText("");
                product_edittext.requestFocus();
                hideKeyboard();
                ClearProductLocation();
            };
            Runnable runnableApi = () -> ProductLocationApi.Insert(productLocation, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Same pattern as LoadLocation: ProductLocation.read runs on a worker thread, and the result
     * is shown from the main thread.
     */
    private void LoadProductLocation() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            productLocation = ProductLocation.read();
            handler.post(() -> {
                SetProductLocation();
                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    private void ClearProductLocation() {
        productLocation = null;
        product_name_text.setText("");
        product_reference_text.setText("");
        // INVISIBLE rather than GONE, so the panel keeps its space and the layout does not shift.
        product_layout.setVisibility(View.INVISIBLE);
    }

    private void SetProductLocation() {
        if (productLocation == null) {
            return;
        }
        // The input is emptied for the next product, while the location stays set so several
        // products can be read against it.
        product_edittext.setText("");
        product_name_text.setText(productLocation.ProductName);
        product_reference_text.setText(productLocation.Reference);
        product_edittext.requestFocus();
        hideKeyboard();
        product_layout.setVisibility(View.VISIBLE);
    }
}
