/*
 * Runs a warehouse screen that moves products from an origin location to a destination location,
 * keeping the working list in local storage keyed by the active company, warehouse and origin
 * location. Locations arrive as intent extras or are scanned into a bottom sheet, looked up
 * remotely through V2LocationApi and then read locally by LoadLocation; setting the origin
 * triggers LoadProducts, which refills the adapter. Products are scanned or typed, searched
 * remotely, then routed to a lot screen, a serial screen or a quantity dialog, and the list
 * reloads after each edit or delete. FinishTransfer checks lot and serial totals and both
 * locations before opening the finish screen, while CancelTransfer wipes all stored transfer data.
 */
package com.telnolor.adgwmsapp.activities.v2.location_transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.location_transfer.V2LocationTransferDetailAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationTransferDetailApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetLocationTransfer;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransfer;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives onEdit from the detail adapter as its ActionCallback, so a tap on a row comes back here
 * to decide which edit screen or dialog to open.
 */
public class LocationTransferActivity extends BaseActivity implements
        V2LocationTransferDetailAdapter.ActionCallback {

    private RecyclerView recyclerView;
    /**
     * Holds the rows stored for the current origin location; LoadProducts replaces its whole
     * content, and the toolbar search filters it.
     */
    private V2LocationTransferDetailAdapter locationTransferDetailAdapter;
    /**
     * Header texts for origin and destination stay hidden until LoadLocation finds the location;
     * the quantity text shows the adapter's row count.
     */
    private TextView product_quantity_text, origin_location_text, destination_location_text;
    private EditText product_search_text;
    /**
     * The active company and warehouse are read once in onCreate and supply every storage key and
     * API parameter used later, so both must exist before this screen opens.
     */
    private Company company;
    private Warehouse warehouse;
    /**
     * The current transfer endpoints, and the state every step shares: the origin is required for
     * product search, listing and finishing, and the destination only for finishing; both are
     * compared against scanned codes to reject a location used on both sides.
     */
    private V2Location originLocation, destinationLocation;
    /**
     * Set each time the sheet is shown and null before the first time; lookup methods check it
     * before clearing fields or dismissing.
     */
    private BottomSheetLocationTransfer bottomSheetLocationTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer);

        //Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> {
            onBackPressed();
        });

        // Uses the same extra keys this activity puts into bundles for the screens it opens; a
        // missing extra leaves the location null until one is scanned.
        originLocation = getIntent().hasExtra("OriginLocation") ?
                (V2Location) getIntent().getSerializableExtra("OriginLocation") :
                null;

        destinationLocation = getIntent().hasExtra("DestinationLocation") ?
                (V2Location) getIntent().getSerializableExtra("DestinationLocation") :
                null;

        //Interface
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        TextView warehouse_text = findViewById(R.id.warehouse_text);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);
        product_search_text = findViewById(R.id.product_search_text);
        origin_location_text = findViewById(R.id.origin_location_text);
        destination_location_text = findViewById(R.id.destination_location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);

        //Adapters
        locationTransferDetailAdapter = new V2LocationTransferDetailAdapter(this);

        //RecyclerViews
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationTransferDetailAdapter);

        //Restore active warehouse
        company = Company.readActive();
        // Warehouse lookup is keyed by the company's catalog code, so an active company is
        // required here or the dereference fails.
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        String warehouseName = warehouse.WarehouseCode + " - " + warehouse.Name;
        warehouse_text.setText(warehouseName);

        //Events
        btnSearch.setOnClickListener(v -> GetProductFromApi(product_search_text.getText().toString().trim()));

        fabFinish.setOnClickListener(v -> FinishTransfer());

        // Keeps the soft keyboard hidden when the window gains focus, so scanned input goes into
        // the field without the keyboard covering the list; the keyboard buttons toggle it on
        // demand.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Items in the default menu group (id 0) are made non-checkable, so tapping a bottom item
        // acts as a command and no tab stays highlighted.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        bottom_navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.btnCancel) {
                // Cancelling discards all stored transfer data, so it only runs after the user
                // confirms in the yes/no dialog.
                Runnable runnable = this::CancelTransfer;
                ShowDialog.YesNo("Cancelar transferencia", "¿Está seguro que desea cancelar la transferencia en proceso?", runnable);
            } else if (item.getItemId() == R.id.btnKeyboard) {
                // Toggles according to the showingKeyboard flag inherited from the base activity.
                if (showingKeyboard) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            } else if (item.getItemId() == R.id.btnLocation) {
                showBottomSheet();
            } else if (item.getItemId() == R.id.btnFinish) {
                FinishTransfer();
            }
            return true;
        });

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Treats a trailing newline, as sent by a scanner, as submit: typing "ABC123\n"
                // searches for "ABC123" after trimming. GetProductFromApi clears the field, which
                // fires this watcher again with empty text, and the length check stops that from
                // searching a second time.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    GetProductFromApi(product_search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the EditText's default touch handling (and the
        // keyboard it would raise) is skipped; the field only gains focus.
        product_search_text.setOnTouchListener((view, motionEvent) -> {
            product_search_text.requestFocus();
            return true;
        });

        enableSwipeToDelete();

        // The origin is loaded first because loading it also fills the product list; the
        // destination only updates its header.
        if (originLocation != null) {
            LoadLocation(originLocation.LocationCode, true);
        }

        if (destinationLocation != null) {
            LoadLocation(destinationLocation.LocationCode, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation always leaves for the dashboard instead of the previous screen; the
        // stored transfer data is not deleted, unlike CancelTransfer.
        openDashboardActivity(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_transfer, menu);
        MenuItem item = menu.findItem(R.id.search);
        // The search action view only filters rows already in the adapter and never queries
        // storage or the API.
        SearchView searchView = (SearchView) item.getActionView();

        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        } else if (item.getItemId() == R.id.action_location) {
            showBottomSheet();
        } else if (item.getItemId() == R.id.action_cancel) {
            Runnable runnable = this::CancelTransfer;
            ShowDialog.YesNo("Cancelar transferencia", "¿Está seguro que desea cancelar la transferencia en proceso?", runnable);
        }
        return super.onOptionsItemSelected(item);
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // A product removed by a filter is absent from the adapter, so the lookup uses the
                // position reported by the holder; a null result skips the delete dialog.
                int position = viewHolder.getAdapterPosition();
                V2LocationTransferDetail locationTransferDetail = locationTransferDetailAdapter.get(position);
                if (locationTransferDetail != null) {
                    DeleteProduct(locationTransferDetail);
                }
            }
        };

        //Attach
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                locationTransferDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    @Override
    public void onEdit(V2LocationTransferDetail locationTransferDetail, int position) {
        // When the setting is off, tapping a row does nothing; swipe to delete still works.
        if (!Setting.read().SetQuantityOnClick)
            return;

        Bundle bundle = new Bundle();
        bundle.putSerializable("LocationTransferDetail", locationTransferDetail);
        bundle.putSerializable("OriginLocation", originLocation);
        bundle.putSerializable("DestinationLocation", destinationLocation);

        // Lot control is checked before serial control, so a product flagged for both opens the
        // lot screen.
        if (locationTransferDetail.ControlLot) {
            openActivity(LocationTransferLotActivity.class, true, bundle);
        } else if (locationTransferDetail.ControlSerial) {
            openActivity(LocationTransferSerialActivity.class, true, bundle);
        } else {
            ManualQuantity(locationTransferDetail);
        }
    }

    public void showBottomSheet() {
        bottomSheetLocationTransfer = new BottomSheetLocationTransfer();
        // The runnable reads the sheet's view fields, so it relies on those fields being set when
        // the sheet runs it; it is handed over through SetData before show.
        Runnable runnable = () -> {
            bottomSheetLocationTransfer.origin_location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Same trailing-newline submit as the product field; GetLocationFromApi clears
                    // this field, and the empty re-entry is ignored by the length check.
                    if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                        GetLocationFromApi(bottomSheetLocationTransfer.origin_location_edittext.getText().toString().trim(), true);
                    }
                }
            });

            bottomSheetLocationTransfer.destination_location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                        GetLocationFromApi(bottomSheetLocationTransfer.destination_location_edittext.getText().toString().trim(), false);
                    }
                }
            });

            bottomSheetLocationTransfer.origin_location_edittext.setOnTouchListener((view, motionEvent) -> {
                bottomSheetLocationTransfer.origin_location_edittext.requestFocus();
                return true;
            });

            bottomSheetLocationTransfer.destination_location_edittext.setOnTouchListener((view, motionEvent) -> {
                bottomSheetLocationTransfer.destination_location_edittext.requestFocus();
                return true;
            });

            bottomSheetLocationTransfer.btnOriginLocationSearch.setOnClickListener(v -> {
                // Unlike the product search button, blank location input is ignored here.
                if (!bottomSheetLocationTransfer.origin_location_edittext.getText().toString().trim().isEmpty()) {
                    GetLocationFromApi(bottomSheetLocationTransfer.origin_location_edittext.getText().toString().trim(), true);
                }
            });

            bottomSheetLocationTransfer.btnDestinationLocationSearch.setOnClickListener(v -> {
                if (!bottomSheetLocationTransfer.destination_location_edittext.getText().toString().trim().isEmpty()) {
                    GetLocationFromApi(bottomSheetLocationTransfer.destination_location_edittext.getText().toString().trim(), false);
                }
            });

            //Company property 'UseLocations' * Warehouse property 'UseLocations'
            bottomSheetLocationTransfer.origin_location_layout.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            bottomSheetLocationTransfer.destination_location_layout.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);

            String originLocationName = originLocation != null ? "Ubicación origen: " + originLocation.LocationCode : getActivity().getString(R.string.go_to_origin_location_hint);
            String destinationLocationName = destinationLocation != null ? "Ubicación destino: " + destinationLocation.LocationCode : getActivity().getString(R.string.go_to_destination_location_hint);

            // With an origin already chosen, the cursor starts in the destination field so the
            // next scan sets the destination.
            if (originLocation != null)
                bottomSheetLocationTransfer.destination_location_edittext.requestFocus();

            bottomSheetLocationTransfer.origin_location_text.setText(originLocationName);
            bottomSheetLocationTransfer.destination_location_text.setText(destinationLocationName);
        };

        bottomSheetLocationTransfer.SetData(runnable);
        bottomSheetLocationTransfer.show(getSupportFragmentManager(), bottomSheetLocationTransfer.getTag());
    }

    /**
     * Clears the scanned field, then skips the lookup if the code is already the chosen location
     * on the same side, which just closes the sheet, or on the opposite side, which shows an
     * alert. Otherwise it checks connectivity and asks V2LocationApi for the location, and on
     * success LoadLocation reads it locally and applies it.
     */
    private void GetLocationFromApi(String locationCode, boolean origin) {
        if (bottomSheetLocationTransfer != null) {
            if (origin) {
                // Clearing text re-enters the field's TextWatcher with empty text, which the
                // length check ignores, so no loop occurs.
                bottomSheetLocationTransfer.origin_location_edittext.setText("");
            } else {
                bottomSheetLocationTransfer.destination_location_edittext.setText("");
            }
        }

        boolean getLocation = true;
        if (origin) {
            if (originLocation != null && originLocation.LocationCode.equals(locationCode)) {
                getLocation = false;

                //Close sheet
                if (bottomSheetLocationTransfer != null)
                    bottomSheetLocationTransfer.dismiss();
            }

            // Example: origin "A1", destination "B2"; scanning "B2" into the origin field shows
            // the matching-locations alert and stops here. Both checks may apply in one call, but
            // either one blocks the lookup.
            if (destinationLocation != null && destinationLocation.LocationCode.equals(locationCode)) {
                getLocation = false;

                String alertMessage = "La ubicación [" + locationCode + "] es la misma de destino.";
                ShowDialog.Alert("Ubicaciones coinciden!", alertMessage, true);
            }
        } else {
            if (destinationLocation != null && destinationLocation.LocationCode.equals(locationCode)) {
                getLocation = false;

                //Close sheet
                if (bottomSheetLocationTransfer != null)
                    bottomSheetLocationTransfer.dismiss();
            }

            if (originLocation != null && originLocation.LocationCode.equals(locationCode)) {
                getLocation = false;

                String alertMessage = "La ubicación [" + locationCode + "] es la misma de origen.";
                ShowDialog.Alert("Ubicaciones coinciden!", alertMessage, true);
            }
        }

        if (!getLocation)
            return;

        Repository.showProgressDialog("Buscando ubicación", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // On success the location is read from local storage by LoadLocation, so the API call
            // is expected to have stored it there first.
            Runnable runOK = () -> {
                LoadLocation(locationCode, origin);
            };

            // On the progress/failure path the dialog is hidden and the empty-list layout is
            // shown.
            Runnable runProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable run = () -> {
                V2LocationApi.Get(company.CompanyCode, warehouse.WarehouseCode, locationCode, runOK, runProgress);
            };

            Runnable runNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // Only the positive runnable performs the request; without a network the user gets a
            // warning toast and nothing changes.
            Connectivity.isNetworkAvailable(false, run, runNegative);
            // The result is posted to the main thread regardless of whether the lookup ran or
            // succeeded.
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
    }

    /**
     * Reads a location from local storage and, if found, makes it the origin (and reloads
     * products) or the destination, updating the matching header and closing the sheet. When
     * location use is off for the company or the warehouse, or the code is empty, nothing is read
     * and the origin header is hidden.
     */
    private void LoadLocation(String locationCode, boolean origin) {
        //Company property 'UseLocations' * Warehouse property 'UseLocations'
        if (!company.UseLocations || !warehouse.UseLocations || locationCode.isEmpty()) {
            origin_location_text.setVisibility(View.GONE);

            return;
        }

        Repository.showProgressDialog("Cargando ubicación", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The executor only hands off: the read and every view update run inside this posted
            // block on the main thread, which also keeps the field assignment on the UI thread.
            handler.post(() -> {
                // The local read uses the company's catalog code, while the API calls in this
                // activity pass the company code.
                V2Location location = V2Location.read(company.CompanyCatalogCode, warehouse.WarehouseCode, locationCode);
                if (location != null) {
                    if (origin) {
                        String header = "Ubicación origen: " + location.LocationCode;
                        origin_location_text.setText(header);
                        origin_location_text.setVisibility(View.VISIBLE);

                        originLocation = location;
                        // Only an origin change refreshes the list, because stored rows are keyed
                        // by the origin's LocationId.
                        LoadProducts();
                    } else {
                        String header = "Ubicación destino: " + location.LocationCode;
                        destination_location_text.setText(header);
                        destination_location_text.setVisibility(View.VISIBLE);

                        destinationLocation = location;
                    }

                    //Close sheet
                    if (bottomSheetLocationTransfer != null)
                        bottomSheetLocationTransfer.dismiss();
                } else {
                    String alertMessage = "La ubicación [" + locationCode + "] no está disponible.";
                    ShowDialog.Alert("Ubicación no encontrada!", alertMessage, true);
                }

                // Runs whether or not the location was found, closing the dialog opened above.
                Repository.hideProgressDialog();
            });
        });
    }

    /**
     * Clears the field, requires an origin, then asks V2LocationTransferDetailApi to search the
     * criteria within the origin location. The API leaves its result in the static
     * locationTransferDetailSearched, which the success runnable reads to choose the next screen.
     */
    private void GetProductFromApi(String criteria) {
        //Clear field
        product_search_text.setText("");

        if (originLocation == null) {
            ShowDialog.Alert("Ubicación de origen!", getString(R.string.go_to_origin_location_hint), true);

            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runOK = () -> {
                Repository.hideProgressDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("LocationTransferDetail", V2LocationTransferDetailApi.locationTransferDetailSearched);
                bundle.putSerializable("OriginLocation", originLocation);
                bundle.putSerializable("DestinationLocation", destinationLocation);

                // Routing order on success: lot-controlled opens the lot screen, serial-controlled
                // opens the serial screen, both regardless of the quantity-on-click setting;
                // otherwise, with the setting on, the quantity dialog opens; a null result or the
                // setting off just reloads the list.
                if (V2LocationTransferDetailApi.locationTransferDetailSearched != null && V2LocationTransferDetailApi.locationTransferDetailSearched.ControlLot) {
                    openActivity(LocationTransferLotActivity.class, true, bundle);
                } else if (V2LocationTransferDetailApi.locationTransferDetailSearched != null && V2LocationTransferDetailApi.locationTransferDetailSearched.ControlSerial) {
                    openActivity(LocationTransferSerialActivity.class, true, bundle);
                } else if (Setting.read().SetQuantityOnClick && V2LocationTransferDetailApi.locationTransferDetailSearched != null) {
                    ManualQuantity(V2LocationTransferDetailApi.locationTransferDetailSearched);
                } else {
                    LoadProducts();
                }
            };

            Runnable runProgress = () -> {
                Repository.hideProgressDialog();
                // The empty layout is shown on failure only when the adapter has no rows, so an
                // existing list stays visible.
                getActivity().findViewById(R.id.empty_layout).setVisibility(locationTransferDetailAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            };

            Runnable run = () -> {
                // The null argument is passed through unchanged; the search is scoped to the
                // origin's LocationId, not its code.
                V2LocationTransferDetailApi.Search(company.CompanyCode, warehouse.WarehouseCode,
                        originLocation.LocationId, criteria, null, runOK, runProgress);
            };

            Runnable runNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, run, runNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
    }

    /**
     * Reads every stored row for the active company, warehouse and origin location on a worker
     * thread, then replaces the adapter content on the main thread. It also hides any open
     * progress dialog, which closes the ones opened before callers reach it.
     */
    private void LoadProducts() {
        if (originLocation == null) {
            ShowDialog.Alert("Ubicación de origen!", getString(R.string.go_to_origin_location_hint), true);

            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The cast requires readAll to return an ArrayList.
            ArrayList<V2LocationTransferDetail> LocationTransferDetailSearched = (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAll(company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);

            handler.post(() -> {
                // Clearing before set replaces the list instead of appending to it, so rows
                // deleted from storage disappear.
                locationTransferDetailAdapter.clear();
                locationTransferDetailAdapter.set(LocationTransferDetailSearched);
                // Shows the number of rows, not the sum of their quantities: three products of 5
                // units each show 3.
                product_quantity_text.setText(String.valueOf(locationTransferDetailAdapter.getItemCount()));

                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(LocationTransferDetailSearched.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Opens an edit dialog prefilled with the current quantity; the runnable reads the entered
     * text from the static ShowDialog.editedText when the user confirms.
     */
    private void ManualQuantity(V2LocationTransferDetail locationTransferDetail) {
        Runnable runnable = () -> {
            if (ShowDialog.editedText.isEmpty()) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            } else {
                // Input whose rounded value is zero or negative is ignored with no alert and no
                // change.
                if (MathUtils.roundStringToDouble(ShowDialog.editedText, locationTransferDetail.ItemQuantity) > 0) {
                    // The stored quantity is the parsed text itself, not the rounded value used in
                    // the check above.
                    double newQuantity = Double.parseDouble(ShowDialog.editedText);

                    // Example: available 5, entering 7 shows the alert and keeps the old quantity;
                    // entering 3 sets ItemQuantity to 3, saves the row and reloads the list.
                    if (newQuantity > locationTransferDetail.GetAvailableQuantity()) {
                        String alertMessage = "La cantidad digitada [" + newQuantity + "] es mayor a la cantidad disponible [" +
                                locationTransferDetail.GetAvailableQuantity() + "] para el producto [" + locationTransferDetail.ProductReference +
                                "] en la ubicación [" + originLocation.LocationCode + "].";
                        ShowDialog.Alert("Cantidad no disponible!", alertMessage, true);

                        Repository.hideProgressDialog();
                    } else {
                        locationTransferDetail.ItemQuantity = newQuantity;
                        V2LocationTransferDetail.update(locationTransferDetail);
                        LoadProducts();
                    }
                }
            }
        };

        ShowDialog.Edit(locationTransferDetail.ProductReference, locationTransferDetail.ItemName, "", runnable,
                String.valueOf(locationTransferDetail.ItemQuantity), 10, true);
    }

    private void DeleteProduct(V2LocationTransferDetail locationTransferDetail) {
        Runnable runnable = () -> {
            // Deletes only this row from storage and reloads the list from storage, not just the
            // adapter.
            V2LocationTransferDetail.delete(locationTransferDetail);
            LoadProducts();
        };

        Runnable runnableNegative = () -> {
            // A swiped row stays swiped out of view until the adapter rebinds, so refusing the
            // delete redraws the list to bring it back.
            locationTransferDetailAdapter.notifyDataSetChanged();
        };

        ShowDialog.YesNo(locationTransferDetail.ProductReference, "¿Desea eliminar el producto?", runnable, runnableNegative);
    }

    /**
     * Checks, in order, that an origin exists, that rows are stored for it, that each lot or
     * serial row's quantity equals its lot or serial total, and that a destination exists. Each
     * failed check shows its own alert, so several may appear at once, and only when all pass does
     * the finish screen open with both locations.
     */
    private void FinishTransfer() {
        boolean finishTransfer = true;

        if (originLocation == null) {
            finishTransfer = false;
            ShowDialog.Alert("Ubicación de origen!", getString(R.string.go_to_origin_location_hint), true);
        } else {
            ArrayList<V2LocationTransferDetail> locationTransferDetails = (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAll(company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);
            if (locationTransferDetails != null && !locationTransferDetails.isEmpty()) {
                StringBuilder sbLots = new StringBuilder("Los siguientes productos presentan una diferencia en lotes:\n");
                StringBuilder sbSerials = new StringBuilder("Los siguientes productos presentan una diferencia en seriales:\n");
                boolean lotDifference = false;
                boolean serialDifference = false;
                for (V2LocationTransferDetail locationTransferDetail : locationTransferDetails) {
                    // Exact double comparison: ItemQuantity 10 with lots totalling 8 lists the
                    // product, and any difference, however small, blocks finishing.
                    if (locationTransferDetail.ControlLot && locationTransferDetail.ItemQuantity != locationTransferDetail.GetLotQuantity()) {
                        sbLots.append("\n- ").append(locationTransferDetail.ProductReference);
                        finishTransfer = false;
                        lotDifference = true;
                    }

                    if (locationTransferDetail.ControlSerial && locationTransferDetail.ItemQuantity != locationTransferDetail.GetSerialQuantity()) {
                        sbSerials.append("\n- ").append(locationTransferDetail.ProductReference);
                        finishTransfer = false;
                        serialDifference = true;
                    }
                }

                if (!finishTransfer) {
                    if (lotDifference)
                        ShowDialog.Alert("Diferencia en lotes!", sbLots.toString(), true);

                    if (serialDifference)
                        ShowDialog.Alert("Diferencia en seriales!", sbSerials.toString(), true);
                }

                // The destination is checked only when rows exist; with no rows the "no products"
                // alert is the only one shown.
                if (destinationLocation == null) {
                    finishTransfer = false;
                    ShowDialog.Alert("Ubicación de destino!", getString(R.string.go_to_destination_location_hint), true);
                }
            } else {
                finishTransfer = false;
                ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser transferidos.", true);
            }
        }

        if (finishTransfer) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("OriginLocation", originLocation);
            bundle.putSerializable("DestinationLocation", destinationLocation);

            // Only the two locations are passed on; the finish screen gets the rows from storage,
            // not from this bundle.
            openActivity(LocationTransferFinishActivity.class, true, bundle);
        }
    }

    /**
     * Deletes every stored transfer header, detail, lot and serial record, not just those for the
     * current origin, then returns to the dashboard.
     */
    private void CancelTransfer() {
        Repository.showProgressDialog("Cancelando transferencia", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The deletions run on the worker thread before navigation, so the dashboard is opened
            // only after all four stores are cleared.
            V2LocationTransfer.deleteAll();
            V2LocationTransferDetail.deleteAll();
            V2LocationTransferDetailLot.deleteAll();
            V2LocationTransferDetailSerial.deleteAll();

            Repository.hideProgressDialog();
            openDashboardActivity(true);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
    }
}
