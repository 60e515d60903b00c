/*
 * Android screen that lists the warehouse locations of the active company and warehouse, and lets
 * the user add, rename, delete and filter them, with an option to fill the new-location name from
 * a camera barcode scan. Each remote operation runs on its own single-thread executor. It checks
 * connectivity through Connectivity.isNetworkAvailable, calls a LocationApi method with success
 * and failure runnables, and then posts setResult(RESULT_OK) to the main thread. A successful
 * insert, update or delete calls GetLocationsFromApi again. A successful GetAll then runs
 * LoadLocations, which reads the rows back with Location.readAll and refills the adapter. onCreate
 * must set company and warehouse before onResume triggers the first load, because that load reads
 * their codes.
 */
package com.telnolor.adgwmsapp.activities.product_location;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.telnolor.adgwmsapp.adapters.location.LocationAdapter;
import com.telnolor.adgwmsapp.api.location.LocationApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationListActivity extends BaseActivity implements LocationAdapter.ActionCallback {

    /**
     * Read once in onCreate; CompanyCode and, through warehouse, WarehouseCode scope every GetAll
     * request.
     */
    private Company company;
    private Warehouse warehouse;
    private RecyclerView recyclerView;
    private LocationAdapter locationAdapter;
    private LinearProgressIndicator progressBar;
    private EditText location_name_text;
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Shared between openCameraScanner, which sets it to true, and the detector callback, which
     * clears it. This limits each opening of the scanner to one barcode.
     */
    private boolean detect;
    /**
     * Kept so that reopening the scanner can remove the previous callback before adding a new one.
     * Otherwise several callbacks would all call start and stop on the current cameraSource.
     */
    private SurfaceHolder.Callback surfaceCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        FloatingActionButton fabAddLocation = findViewById(R.id.fabAddLocation);
        FloatingActionButton fabCamera = findViewById(R.id.fabCamera);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        location_name_text = findViewById(R.id.location_name_text);
        cameraView = findViewById(R.id.surface_view);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        fabAddLocation.setOnClickListener(view -> createLocation());
        fabCamera.setOnClickListener(view -> openCameraScanner());
        btnCloseCameraView.setOnClickListener(view -> showCameraView(false));

        locationAdapter = new LocationAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationAdapter);
        enableSwipeToDelete();
        registerForContextMenu(recyclerView);

        // Order matters: the warehouse lookup needs the company's CompanyCatalogCode.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
    }

    /**
     * Swiping a row asks for confirmation before deleting. When the user answers no,
     * notifyDataSetChanged redraws the row, because ItemTouchHelper has already slid it out of
     * view.
     */
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The location is taken when the swipe happens, so the object confirmed in the
                // dialog is the one passed to DeleteLocation.
                final int position = viewHolder.getAdapterPosition();
                Location location = locationAdapter.getLocation(position);

                Runnable actionAfter = () -> DeleteLocation(location);
                Runnable actionNegative = () -> locationAdapter.notifyDataSetChanged();
                ShowDialog.YesNo(location.Name, "¿Desea eliminar la ubicación [" + location.Name + "]?", actionAfter, actionNegative);
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Replaces the default back behaviour with opening the dashboard, for both the toolbar arrow
     * and the system back.
     */
    @Override
    public void onBackPressed() {
        openDashboardActivity(true);
    }

    /**
     * Adapter callback. A null location is ignored; otherwise only its LocationId is handed to
     * LocationActivity under the key "LocationId".
     */
    @Override
    public void onEdit(Location location) {
        if (location == null) return;

        Bundle bundle = new Bundle();
        bundle.putInt("LocationId", location.LocationId);
        openActivity(LocationActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_list, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search listener is attached each time the options menu is built, because the
        // SearchView comes from the inflated menu.
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sync) {
            GetLocationsFromApi();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter on every keystroke, so clearing the query passes an empty
                // string to the filter.
                locationAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * Reloads on every resume. This covers the first display after onCreate and each return from
     * LocationActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GetLocationsFromApi();
    }

    private void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress bar is shown on the caller's thread before the worker starts. With no network,
     * the bar is hidden and a short warning toast appears. If GetAll fails, the bar is hidden and
     * the empty layout is shown. If it succeeds, LoadLocations refreshes the list.
     */
    private void GetLocationsFromApi() {
        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable actionAfter = this::LoadLocations;
            Runnable actionException = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable action = () -> LocationApi.GetAll(company.CompanyCode, warehouse.WarehouseCode, actionAfter, actionException);
            Runnable actionNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, action, actionNegative);
            // Posted as soon as isNetworkAvailable returns, so the result is set to RESULT_OK
            // whether or not the request succeeded.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        // shutdown does not cancel the submitted task. It only refuses new ones, so the thread
        // ends after that task, and each call creates a fresh executor.
        executor.shutdown();
    }

    /**
     * The read runs on a worker thread, and all adapter and view changes are posted to the main
     * looper.
     */
    private void LoadLocations() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The cast requires readAll to return an ArrayList; any other List type would throw
            // ClassCastException on the worker thread.
            ArrayList<Location> locations = (ArrayList<Location>) Location.readAll();
            handler.post(() -> {
                // The adapter is cleared before setLocations, so the list is replaced rather than
                // appended to.
                locationAdapter.clear();
                locationAdapter.setLocations(locations);
                hideProgressBar();
                // For example, 0 rows shows the empty layout and 3 rows hides it with GONE.
                getActivity().findViewById(R.id.empty_layout).setVisibility((locations.size() > 0) ? View.GONE : View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    /**
     * Creates a location on the server from the text box and then reloads the list.
     */
    private void createLocation() {
        // Trimming means an input of "  A-01 " is sent as "A-01", and a field of only spaces
        // counts as empty.
        String location_name = location_name_text.getText().toString().trim();
        if (location_name.isEmpty()) {
            // An empty name stops here, before the progress bar is shown or any thread starts.
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_location_name), true);
            return;
        }
        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Only Name is set on the new Location; no other field is filled here.
            Location location = new Location();
            location.Name = location_name;
            Runnable actionAfter = () -> {
                // The input is cleared only after a successful insert, so a failure keeps the
                // typed name for retrying.
                location_name_text.setText("");
                GetLocationsFromApi();
            };
            Runnable actionException = this::hideProgressBar;
            Runnable action = () -> LocationApi.Insert(location, actionAfter, actionException);
            Runnable actionNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, action, actionNegative);
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * A failed delete only hides the progress bar, leaving the current list unchanged; a
     * successful one reloads it.
     */
    private void DeleteLocation(Location location) {
        if (location == null) return;

        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable actionAfter = this::GetLocationsFromApi;
            Runnable actionException = this::hideProgressBar;
            Runnable action = () -> LocationApi.Delete(location, actionAfter, actionException);
            Runnable actionNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, action, actionNegative);
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Switches between the full-screen camera layout and the list with its app bar; exactly one of
     * the two is visible.
     */
    private void showCameraView(boolean show) {
        findViewById(R.id.camera_view_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.locations_layout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.appBarLayout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Releases any earlier camera source and detector first, so repeated taps on the camera button
     * do not hold two cameras or detectors.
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
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // If the detector cannot run, the user gets an alert and no camera is built.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }
        showCameraView(true);
        // The camera is not started here. It starts in surfaceCreated, once the surface view shown
        // by showCameraView(true) has a surface.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .setAutoFocusEnabled(true)
                .build();

        if (surfaceCallback != null) {
            cameraView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ex) {
                    // If the camera cannot start on the surface, the view returns to the list;
                    // detect stays true until the next opening resets it anyway.
                    showCameraView(false);
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away, for example when
                // showCameraView(false) hides the layout after a scan.
                cameraSource.stop();
            }
        };
        cameraView.getHolder().addCallback(surfaceCallback);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detection after opening the scanner is used
                if (barcodes.size() != 0 && detect) {
                    // Cleared on this thread before posting, so frames that arrive before the
                    // posted update runs are ignored.
                    detect = false;
                    location_name_text.post(() -> {
                        // Takes the first entry of the sparse array, with surrounding spaces
                        // trimmed, and leaves it in the input for createLocation.
                        location_name_text.setText(barcodes.valueAt(0).displayValue.trim());
                        showCameraView(false);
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
     * Reads the new name from the static ShowDialog.editedText, so it must run as the action of
     * the ShowDialog.Edit dialog opened in onContextItemSelected.
     */
    private void UpdateLocation(Location location) {
        if (location == null) return;

        if (ShowDialog.editedText.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_location_name), true);
            return;
        }

        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The adapter's Location object is renamed in place before LocationApi.Update is
            // called.
            location.Name = ShowDialog.editedText;
            Runnable actionAfter = this::GetLocationsFromApi;
            Runnable actionException = this::hideProgressBar;
            Runnable action = () -> LocationApi.Update(location, actionAfter, actionException);
            Runnable actionNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, action, actionNegative);
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        // Registered for the RecyclerView in onCreate, so a long press on any row inflates the
        // same menu.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_location, menu);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // The target row comes from the adapter's getPosition rather than from menuInfo. A null
        // location consumes the click and does nothing.
        Location location = locationAdapter.getLocation(locationAdapter.getPosition());
        if (location == null) return true;

        if (item.getItemId() == R.id.updateLocation) {
            Runnable action = () -> UpdateLocation(location);
            // The edit dialog is prefilled with the current name, and on confirm it runs
            // UpdateLocation with the same Location object.
            ShowDialog.Edit("Ubicación " + location.LocationId, "Actualizando ubicación [" + location.Name + "].", "", action, location.Name, 20, false);
        } else if (item.getItemId() == R.id.deleteLocation) {
            Runnable actionAfter = () -> DeleteLocation(location);
            Runnable actionNegative = () -> locationAdapter.notifyDataSetChanged();
            ShowDialog.YesNo(location.Name, "¿Desea eliminar la ubicación [" + location.Name + "]?", actionAfter, actionNegative);
        } else if (item.getItemId() == R.id.showProducts) {
            Bundle bundle = new Bundle();
            bundle.putInt("LocationId", location.LocationId);
            // Opens LocationActivity with the same LocationId bundle that onEdit uses.
            openActivity(LocationActivity.class, true, bundle);
        }

        return true;
    }
}
