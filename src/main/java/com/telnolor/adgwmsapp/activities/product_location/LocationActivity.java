/*
 * Shows and edits the products assigned to one warehouse location, whose id comes from the
 * "LocationId" intent extra. Rows are fetched through ProductLocationApi on resume or on the sync
 * action, then read back from the local ProductLocation store and shown in a filterable
 * RecyclerView. A product is added from the typed or camera-scanned reference, and deleted by
 * swipe or context menu after a yes/no dialog; both paths fetch the list again on success. Network
 * work starts on a one-shot background executor, and its callbacks update the shared progress bar,
 * adapter and empty layout. The camera scanner hides the regular layouts and fills the reference
 * field with the first barcode it reads.
 */
package com.telnolor.adgwmsapp.activities.product_location;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.product_location.ProductLocationNewAdapter;
import com.telnolor.adgwmsapp.api.location.ProductLocationApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.ProductLocation;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationActivity extends BaseActivity implements ProductLocationNewAdapter.ActionCallback {

    /**
     * Active company and its active warehouse, read once in onCreate; their codes are the keys
     * sent with every fetch.
     */
    private Company company;
    private Warehouse warehouse;

    /**
     * Null when no stored location matches the id; each network method checks this and returns
     * without doing anything.
     */
    private Location location;
    private ProductLocationNewAdapter productLocationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // Defaults to 0 when the extra is missing, which is also what the toolbar title then
        // shows.
        int locationId = getIntent().getIntExtra("LocationId", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener( view -> { onBackPressed(); });
        toolbar.setTitle("Ubicación: " + locationId);

        company = Company.readActive();
        location = Location.read(locationId);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        String warehouse_name = warehouse.WarehouseCode + " - " + warehouse.Name;

        TextView location_name_text = findViewById(R.id.location_name_text);
        TextView warehouse_text = findViewById(R.id.warehouse_text);

        // The location may be missing, so the label falls back to an empty string instead of
        // failing.
        location_name_text.setText(location != null ? location.Name : "");
        warehouse_text.setText(warehouse_name);

        // Action buttons
        FloatingActionButton fabAddLocation = findViewById(R.id.fabAddLocation);
        FloatingActionButton fabCamera = findViewById(R.id.fabCamera);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);

        // Progress bar
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        product_name_text = findViewById(R.id.product_name_text);
        cameraView = findViewById(R.id.surface_view);
        locationOneRadioButton = findViewById(R.id.locationOneRadioButton);

        // Button actions
        fabAddLocation.setOnClickListener( view -> createProductLocation() );
        fabCamera.setOnClickListener( view -> openCameraScanner() );
        btnCloseCameraView.setOnClickListener( view -> showCameraView(false) );

        // The activity passes itself as the adapter's ActionCallback, which is why onEdit is
        // implemented here.
        productLocationAdapter = new ProductLocationNewAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(productLocationAdapter);

        // Both delete routes, swipe and long-press context menu, attach to the same recycler view.
        enableSwipeToDelete();
        registerForContextMenu(recyclerView);
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow both open LocationListActivity through
        // BaseActivity.openActivity instead of the default back-stack pop.
        openActivity(LocationListActivity.class, true);
    }

    @Override
    public void onEdit(ProductLocation productLocation) {

    }

    /**
     * Wires swipe gestures to a confirmed delete; the swiped row stays out of view until the
     * dialog answers, so the No callback calls notifyDataSetChanged to redraw it.
     */
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The adapter may return null for the position, in which case the swipe is ignored
                // and no dialog appears.
                ProductLocation productLocation = productLocationAdapter.get(position);

                if (productLocation != null) {
                    Runnable runnable = () -> { DeleteProductLocation(productLocation); };
                    Runnable runnableNegative = () -> { productLocationAdapter.notifyDataSetChanged(); };

                    ShowDialog.YesNo(productLocation.Reference,
                            "¿Desea eliminar el producto [" + productLocation.Reference + "] de la ubicación [" + productLocation.Name + "]?",
                            runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_location_list, menu);

        // Acciones del Search (Filtro de los RecyclerView)
        SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The sync action reruns the same fetch that onResume performs.
        if (id == R.id.action_sync) {
            GetProductLocationsFromApi();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happened while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so a cleared query is passed to the filter too.
                productLocationAdapter.getFilter().filter(newText);
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well as on each return to the activity, so the list loads on
        // first display without a separate call.
        GetProductLocationsFromApi();
    }

    // Progess Bar
    private LinearProgressIndicator progressBar;
    private void showProgressBar() { progressBar.setVisibility(View.VISIBLE); }
    private void hideProgressBar() { progressBar.setVisibility(View.INVISIBLE); }

    private RecyclerView recyclerView;

    /**
     * Fetches the rows for the current company, warehouse and location. The API call gets
     * LoadProductLocations as its success callback and the empty-list callback for its other path,
     * while the not-connected callback hides the progress bar and shows a warning toast.
     */
    private void GetProductLocationsFromApi() {
        if (location == null) {
            return;
        }

        showProgressBar();

        // A fresh executor per call; shutdown right after execute lets the one submitted task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute( () -> {
            Runnable runnable = this::LoadProductLocations;
            // The second callback (also an empty list) empties the rows, hides the progress bar
            // and shows the empty layout.
            Runnable runnableProgress = () -> {
                productLocationAdapter.clear();
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable runnableApi = () ->
                    ProductLocationApi.Get(company.CompanyCode, warehouse.WarehouseCode, location.LocationId,
                            runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT,
                        FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // Posted to the main thread once the connectivity check call returns, whichever
            // callback it chose.
            handler.post( () -> { setResult(RESULT_OK); });
        });
        executor.shutdown();
    }

    /**
     * Reads every stored ProductLocation on a background thread and then, on the main thread,
     * replaces the adapter contents. The empty layout is shown only when the read returns no rows:
     * 0 rows gives VISIBLE, 3 rows gives GONE.
     */
    private void LoadProductLocations() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The cast needs readAll to return an ArrayList at runtime; any other List type would
            // throw ClassCastException here.
            ArrayList<ProductLocation> productLocations = (ArrayList<ProductLocation>) ProductLocation.readAll();
            handler.post(() -> {
                // Clearing first means the list holds exactly the rows just read, never leftovers
                // from a previous load.
                productLocationAdapter.clear();
                productLocationAdapter.set(productLocations);
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(productLocations.size() > 0 ? View.GONE : View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    // New Product Location
    private EditText product_name_text;
    private RadioButton locationOneRadioButton;
    /**
     * Builds a ProductLocation from the trimmed reference and the current company, location and
     * warehouse, and sends it for insertion. A blank reference such as "   " trims to empty and
     * only shows an alert, with no network call.
     */
    private void createProductLocation() {
        if (location == null) {
            return;
        }

        String product_reference = product_name_text.getText().toString().trim();

        if (product_reference.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            ProductLocation productLocation = new ProductLocation();
            productLocation.CompanyCode = company.CompanyCode;
            productLocation.Reference = product_reference;
            productLocation.LocationId = location.LocationId;
            // The warehouse code is read again from storage here rather than taken from the
            // warehouse field.
            productLocation.WarehouseCode = Warehouse.readActive(company.CompanyCatalogCode).WarehouseCode;
            // The radio pair picks the slot number: 1 when the first button is checked, otherwise
            // 2.
            productLocation.LocationNumber = (locationOneRadioButton.isChecked()) ? 1 : 2;

            // On success the field is cleared and the list fetched again, which brings in the new
            // row.
            Runnable runnable = () -> {
                product_name_text.setText("");
                GetProductLocationsFromApi();
            };
            Runnable runnableProgress = this::hideProgressBar;

            Runnable runnableApi = () ->
                    ProductLocationApi.Insert(productLocation, runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT,
                        FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Deletes one row through the API; on success the whole list is fetched again instead of
     * removing the row locally, so the display is rebuilt by the same path as a sync.
     */
    private void DeleteProductLocation(ProductLocation productLocation) {
        if (productLocation == null) {
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            Runnable runnable = this::GetProductLocationsFromApi;
            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> {
                ProductLocationApi.Delete(productLocation, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT,
                        FancyToast.WARNING, false).show();

            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post( () -> { setResult(RESULT_OK); });
        });
        executor.shutdown();
    }

    // Camera Barcode Scanner
    private boolean detect;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Swaps between the camera preview and the normal screen: true shows only the camera layout,
     * false hides it and restores the list, location and app bar layouts.
     */
    private void showCameraView(boolean show) {
        findViewById(R.id.camera_view_layout).setVisibility(show?View.VISIBLE:View.GONE);
        findViewById(R.id.product_location_layout).setVisibility(show?View.GONE:View.VISIBLE);

        findViewById(R.id.location_layout).setVisibility(show?View.GONE:View.VISIBLE);
        findViewById(R.id.appBarLayout).setVisibility(show?View.GONE:View.VISIBLE);
    }

    /**
     * Rebuilds the scanner on each open: the previous surface callback, camera source and detector
     * are dropped first, so an old source is not started again on the surface and its camera is
     * freed.
     */
    private void openCameraScanner() {
        detect = true;
        if (surfaceCallback != null) {
            cameraView.getHolder().removeCallback(surfaceCallback);
        }
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // If the detector is not operational, the camera layout stays hidden and an error alert is
        // shown instead.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }

        showCameraView(true);
        // Asks for a 1600 by 1024 preview with autofocus; the camera picks a supported size close
        // to that request.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .setAutoFocusEnabled(true).build();

        // The camera starts only once the surface exists and stops when it is destroyed; if start
        // throws, the normal screen comes back.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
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
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0 && detect) {
                    detect = false;
                    product_name_text.post( () -> {
                        // Only the first detected barcode is used, trimmed of surrounding
                        // whitespace.
                        product_name_text.setText(barcodes.valueAt(0).displayValue.trim());
                        showCameraView(false);
                    });
                }
            }
        });
        
    }

    @Override
    protected void onDestroy() {
        // Releases the camera source and detector if a scan was ever opened; both stay null
        // otherwise.
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }

        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The same menu is inflated for any registered view that is long-pressed, which here is
        // only the recycler view.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_product_location, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the position the adapter tracked for the long press, not from
        // menuInfo.
        ProductLocation productLocation = productLocationAdapter.get(productLocationAdapter.getPosition());

        if (item.getItemId() == R.id.deleteProductLocation) {
            Runnable runnable = () -> { DeleteProductLocation(productLocation); };
            Runnable runnableNegative = () -> { productLocationAdapter.notifyDataSetChanged(); };

            // Unlike the swipe dialog, this title uses the row's Name and the message uses the
            // current location's name.
            ShowDialog.YesNo(productLocation.Name,
                    "¿Desea eliminar el producto [" + productLocation.Reference + "] de la ubicación [" + location.Name + "]?",
                    runnable, runnableNegative);
        }

        // Returns true for any item, so the menu event counts as handled even when it is not the
        // delete item.
        return true;
    }
}
