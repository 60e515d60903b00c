/*
 * Runs the picking of one transfer request. It fetches the request's dispatch rows through the
 * API, lists them with a live filter, and lets the user scan a location and products, enter
 * quantities (directly or on the lot and serial screens), and send the finished dispatch. Work
 * leaves the UI thread through single-thread executors and comes back through a main-looper
 * Handler, and each network call first passes Connectivity.isNetworkAvailable with a positive and
 * a negative runnable. When both company and warehouse use locations, the shared locationStock
 * must be set before products can be picked. Saving a quantity reloads the list and sends the
 * "collecting" event once, and finishing sends the dispatch, then the "collected" event, then
 * returns to TransferRequestActivity.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_dispatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch.V2TransferDispatchDetailAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchApi;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchDetailApi;
import com.telnolor.adgwmsapp.api.v3.V3TransferRequestEventApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetTransferDispatch;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetVirtualLocation;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;
import com.telnolor.adgwmsapp.models.v3.V3TransferRequestEvent;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The adapter calls onEdit when a row is chosen, so this activity decides which screen or dialog
 * handles each product.
 */
public class TransferDispatchActivity extends BaseActivity implements V2TransferDispatchDetailAdapter.ActionCallback {

    private TextView product_quantity_text, location_text;
    /**
     * Read from the "TransferRequest" intent extra. onCreate dereferences it at once, so that
     * extra must always be present.
     */
    private V2TransferRequest transferRequest;
    private EditText product_search_text, notes_text;
    private V2TransferDispatchDetailAdapter transferDispatchDetailAdapter;
    private Company company;
    private Warehouse warehouse;
    /**
     * Location picked by the last successful LoadLocation. It stays null until one is found, and
     * while it is null onEdit, UpdateBySearch and ManualQuantity refuse to pick when both company
     * and warehouse use locations.
     */
    private V2LocationStock locationStock;
    /**
     * Recreated on every showBottomSheet call. LoadLocation and SetGoToNextLocation check it for
     * null because the location sheet may never have been opened.
     */
    private BottomSheetTransferDispatch bottomSheetTransferDispatch;
    /**
     * Holds the sheet for choosing the picking location at finish time. GetVirtualLocation writes
     * the resolved location into it, and the finish button reads it back.
     */
    private BottomSheetVirtualLocation bottomSheetVirtualLocation;
    /**
     * Guards StartCollectingTransferRequest, so the "collecting" event is sent at most once per
     * activity instance, however many products are saved.
     */
    private boolean started;
    /**
     * Enabled from creation, so the system back gesture always goes to the cancel confirmation
     * instead of closing the screen directly.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            OnBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        transferRequest = (V2TransferRequest) getIntent().getSerializableExtra("TransferRequest");
        // Both extras fall back to "" rather than null. The equals checks below and LoadLocation's
        // isEmpty test then work when the screen is opened without them.
        String activity = getIntent().hasExtra("activity") ? getIntent().getStringExtra("activity") : "";
        String locationCode = getIntent().hasExtra("LocationCode") ? getIntent().getStringExtra("LocationCode") : "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> OnBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        ImageButton btnEditNote = findViewById(R.id.btnEditNote);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);

        product_search_text = findViewById(R.id.product_search_text);
        notes_text = findViewById(R.id.notes_text);
        location_text = findViewById(R.id.location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);

        TextView transfer_request_text = findViewById(R.id.transfer_request_text);
        TextView observations_text = findViewById(R.id.observations_text);

        transfer_request_text.setText(transferRequest.TransferRequestCode);
        observations_text.setText(transferRequest.Observations);
        // The notes field starts with the request's observations. FinishDispatch sends whatever is
        // left in it as the dispatch Notes.
        notes_text.setText(transferRequest.Observations);

        btnSearch.setOnClickListener(view -> UpdateBySearch(product_search_text.getText().toString().trim()));
        btnEditNote.setOnClickListener(view -> enableNote());
        fabFinish.setOnClickListener(view -> FinishDispatch());

        transferDispatchDetailAdapter = new V2TransferDispatchDetailAdapter(this, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchDetailAdapter);

        company = Company.readActive();
        // The active warehouse is looked up under the active company's catalog code, so an active
        // company must exist first.
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        // The location label appears only when both the company and the warehouse use locations.
        // Every location check in this class uses the same pair of flags.
        location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Makes menu group 0 non-checkable, so the bottom items act as plain buttons and no item
        // stays highlighted after a tap.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        // Returning true consumes each selection. Finish runs the same validation as the floating
        // button.
        bottom_navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.btnCancel) {
                CancelDispatch();
            } else if (item.getItemId() == R.id.btnKeyboard) {
                if (showingKeyboard) hideKeyboard();
                else showKeyboard();
            } else if (item.getItemId() == R.id.btnLocation) {
                showBottomSheet();
            } else if (item.getItemId() == R.id.btnSync) {
                GetAllFromApi();
            } else if (item.getItemId() == R.id.btnFinish) {
                FinishDispatch();
            }
            return true;
        });

        // Handles scanners that end a code with a newline. When the last character typed is "\n",
        // the whole field is trimmed and searched, so "ABC123\n" searches "ABC123".
        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    String ch = editable.subSequence(editable.length() - 1, editable.length()).toString();
                    if (ch.equalsIgnoreCase("\n"))
                        UpdateBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        // Consuming the touch gives the field focus while skipping the default touch handling. The
        // keyboard then stays under the control of the keyboard buttons.
        product_search_text.setOnTouchListener((view, motionEvent) -> {
            product_search_text.requestFocus();
            return true;
        });

        // Coming back from the lot or serial screen reuses the local rows and restores the scanned
        // location (none without locations) instead of downloading again. Every other entry
        // downloads the details first.
        if (activity.equals(TransferDispatchLotActivity.class.getName()) || activity.equals(TransferDispatchSerialActivity.class.getName())) {
            // With false, the list is only reloaded and no "collecting" event is sent.
            // LoadLocation("") hides the location label when no location code was passed back.
            LoadProducts(false);
            LoadLocation(locationCode);
        } else
            GetAllFromApi();
    }

    /**
     * Confirms before leaving. Only a "yes" answer opens the transfer request list; otherwise the
     * dispatch screen stays as it is.
     */
    private void OnBackPressed() {
        Runnable runnable = () -> openActivity(TransferRequestActivity.class, true);
        ShowDialog.YesNo("Cancelar despacho", "¿Desea cancelar el despacho en proceso?", runnable);
    }

    /**
     * Toggles whether the notes can be edited. Focus is requested only when editing is turned on.
     */
    private void enableNote() {
        if (notes_text.isEnabled()) {
            notes_text.setEnabled(false);
        } else {
            notes_text.setEnabled(true);
            notes_text.requestFocus();
        }
    }

    /**
     * Routes a tapped row. A row with ControlLot goes to the lot screen, even if it also has
     * ControlSerial. A serial row goes to the serial screen, with LocationId 0 when no location is
     * set. Any other row gets the quantity dialog only when the ManualQuantityTransferRequest
     * setting is on or WeightyProduct equals 1; otherwise the tap does nothing.
     */
    @Override
    public void onEdit(V2TransferDispatchDetail transferDispatchDetail, int position) {
        if (company.UseLocations && warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }
        if (transferDispatchDetail.ControlLot) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("TransferDispatchDetail", transferDispatchDetail);
            bundle.putSerializable("LocationStock", locationStock);
            bundle.putSerializable("TransferRequest", transferRequest);
            openActivity(TransferDispatchLotActivity.class, true, bundle);
        } else if (transferDispatchDetail.ControlSerial) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("TransferDispatchDetail", transferDispatchDetail);
            bundle.putSerializable("LocationId", locationStock != null ? locationStock.LocationId : 0);
            bundle.putSerializable("TransferRequest", transferRequest);
            bundle.putSerializable("LocationStock", locationStock);
            openActivity(TransferDispatchSerialActivity.class, true, bundle);
        } else if (Setting.read().ManualQuantityTransferRequest || transferDispatchDetail.WeightyProduct == 1) {
            ManualQuantity(transferDispatchDetail);
        }
    }

    /**
     * Binds the toolbar search view so each keystroke filters the adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transfer_dispatch_detail_v2, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    /**
     * Offers the same sync, keyboard, location and cancel actions as the bottom navigation; this
     * menu has no finish entry.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetAllFromApi();
        } else if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard) hideKeyboard();
            else showKeyboard();
        } else if (item.getItemId() == R.id.action_location) {
            showBottomSheet();
        } else if (item.getItemId() == R.id.action_cancel) {
            CancelDispatch();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filtering happens on text change. Submit returns false, so the search view's default submit
     * handling still runs.
     */
    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                transferDispatchDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * Shows a progress dialog, then on a worker thread checks the network. When online,
     * V2TransferDispatchDetailApi.Get runs with LoadProducts(false) as its success step, and
     * LoadProducts hides the dialog. The other runnable passed to Get only hides the dialog. When
     * offline, the dialog is hidden and a warning toast is shown.
     */
    private void GetAllFromApi() {
        Repository.showProgressDialog("Cargando productos", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here

            Runnable runnable1 = () -> LoadProducts(false);
            Runnable runableProgress = Repository::hideProgressDialog;
            Runnable runnable = () -> V2TransferDispatchDetailApi.Get(company.CompanyCode, transferRequest.TransferRequestCode, runnable1, runableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnable, runnableNegative);
            // Posted whatever the outcome of the network check, so the result is RESULT_OK even
            // when the download fails.
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        // Closes the executor to new tasks while letting the one queued task finish, so each call
        // releases its thread.
        executor.shutdown();
    }

    /**
     * Searches a scanned or typed product reference against the server.
     */
    private void UpdateBySearch(String search) {
        // The field is cleared first, so the next scan starts empty even when validation below
        // rejects this one.
        product_search_text.setText("");

        if (search.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }
        if (company.UseLocations && warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here

            V2TransferDispatchDetail dispatchDetail = new V2TransferDispatchDetail();
            dispatchDetail.CompanyCode = transferRequest.CompanyCode;
            dispatchDetail.CostCenterCode = transferRequest.CostCenterCode;
            dispatchDetail.WarehouseCode = transferRequest.OriginWarehouse;
            dispatchDetail.ProductReference = search;

            // The found product reaches these runnables only through the static
            // V2TransferDispatchDetailApi.transferDispatchDetailSearched. That value must be set
            // before Search runs a callback.
            Runnable runnableLot = () -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TransferDispatchDetail", V2TransferDispatchDetailApi.transferDispatchDetailSearched);
                bundle.putSerializable("LocationStock", locationStock);
                bundle.putSerializable("TransferRequest", transferRequest);
                openActivity(TransferDispatchLotActivity.class, true, bundle);
            };
            Runnable runnableSerial = () -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TransferDispatchDetail", V2TransferDispatchDetailApi.transferDispatchDetailSearched);
                bundle.putSerializable("LocationId", locationStock != null ? locationStock.LocationId : 0);
                bundle.putSerializable("TransferRequest", transferRequest);
                bundle.putSerializable("LocationStock", locationStock);
                openActivity(TransferDispatchSerialActivity.class, true, bundle);
            };
            // Opens the lot screen for a lot product, the serial screen for a serial product, or
            // reloads the list with startCollecting true.
            Runnable runnableValidateResult = () -> {
                if (V2TransferDispatchDetailApi.transferDispatchDetailSearched.ControlLot)
                    runnableLot.run();
                else if (V2TransferDispatchDetailApi.transferDispatchDetailSearched.ControlSerial)
                    runnableSerial.run();
                else
                    LoadProducts(true);
            };
            // Alternative success path. It hides the progress dialog, then sends lot and serial
            // products to their screens like the other path but opens the quantity dialog for
            // anything else. Search decides which of the two runnables it calls.
            Runnable runnableManualQuantity = () -> {
                Repository.hideProgressDialog();

                if (V2TransferDispatchDetailApi.transferDispatchDetailSearched.ControlLot)
                    runnableLot.run();
                else if (V2TransferDispatchDetailApi.transferDispatchDetailSearched.ControlSerial)
                    runnableSerial.run();
                else
                    ManualQuantity(V2TransferDispatchDetailApi.transferDispatchDetailSearched);

            };
            Runnable runableProgress = Repository::hideProgressDialog;
            // Search receives the current location stock and the request code along with the
            // lookup row and the company.
            Runnable runnable = () -> V2TransferDispatchDetailApi.Search(dispatchDetail, locationStock, transferRequest.TransferRequestCode, runnableValidateResult, runableProgress, runnableManualQuantity, company);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnable, runnableNegative);
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Opens the quantity dialog for a row. It does nothing when the row is null or the
     * SetQuantityOnClick setting is off.
     */
    private void ManualQuantity(V2TransferDispatchDetail transferDispatchDetail) {
        if (transferDispatchDetail == null)
            return;

        if (!Setting.read().SetQuantityOnClick)
            return;

        if (company.UseLocations && warehouse.UseLocations) {
            if (locationStock == null) {
                ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            } else {
                // With locations, the product must have stock at the chosen location; a null read
                // means it is not available there.
                V2LocationStock _locationStock = V2LocationStock.read(company, transferDispatchDetail, locationStock.LocationId);

                if (_locationStock == null) {
                    ShowDialog.Alert("No disponible!", "Producto [" + transferDispatchDetail.ProductReference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
                } else {
                    // The dialog starts from what was already picked at this location only. The
                    // second line reads picked/requested, for example "3.0/10.0".
                    double quantity = transferDispatchDetail.GetPickedQuantity(locationStock.LocationId);

                    // An empty entry is rejected. Otherwise the text is parsed as a double and
                    // passed to Upsert, which applies the limits.
                    Runnable runnable = () -> {
                        if (ShowDialog.editedText.isEmpty()) {
                            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                            return;
                        }
                        Upsert(transferDispatchDetail, Double.parseDouble(ShowDialog.editedText));
                    };

                    String message = transferDispatchDetail.ItemName + "\n" + transferDispatchDetail.ItemUnit;
                    String secondMessage = quantity + "/" + transferDispatchDetail.TransferRequestQuantity;

                    ShowDialog.Edit(transferDispatchDetail.ProductReference, message, secondMessage, runnable, String.valueOf(quantity), 10, true);
                }
            }

        } else {
            // Without locations, the row's own PickedQuantity is the starting value and the picked
            // figure.
            Runnable runnable = () -> {
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                    return;
                }
                Upsert(transferDispatchDetail, Double.parseDouble(ShowDialog.editedText));
            };
            String message = transferDispatchDetail.ItemName + "\n" + transferDispatchDetail.ItemUnit;
            String secondMessage = transferDispatchDetail.PickedQuantity + "/" + transferDispatchDetail.TransferRequestQuantity;

            ShowDialog.Edit(transferDispatchDetail.ProductReference, message, secondMessage, runnable, String.valueOf(transferDispatchDetail.PickedQuantity), 10, true);
        }
    }

    /**
     * Saves a picked quantity after checking it against the limits. With locations it reads
     * locationStock without a null check; its only caller here, ManualQuantity, reaches it in that
     * mode only after confirming a location is set.
     */
    private void Upsert(V2TransferDispatchDetail transferDispatchDetail, double quantity) {
        // First limit: no single entry may exceed the requested quantity.
        if (quantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida [" + transferDispatchDetail.TransferRequestQuantity + "].", true);
            return;
        }
        if (company.UseLocations && warehouse.UseLocations) {
            // Second limit: the entry may not exceed the stock GetStockQuantity reports for the
            // chosen location.
            if (quantity > transferDispatchDetail.GetStockQuantity(locationStock.LocationId)) {
                ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad disponible [" + transferDispatchDetail.GetStockQuantity(locationStock.LocationId) + "] en la ubicación [" + locationStock.LocationCode + "].", true);
                return;
            }
            // Third limit: this entry plus what was picked at other locations must fit the
            // request. For example, with 10 requested and 4 picked elsewhere, entering 7 gives 11
            // and the alert reports 6 as the most allowed.
            if ((transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId) + quantity) > transferDispatchDetail.TransferRequestQuantity) {
                ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida [" + (transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId)) + "].", true);
                return;
            }
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // The pick time is stamped before either save path, so it is stored with the row.
        transferDispatchDetail.PickedDateTime = DateTimeUtils.getDateTime24();

        if (company.UseLocations && warehouse.UseLocations) {
            // With locations the row is saved first. The picked amount is then written to the
            // transit detail whose LocationId matches the chosen location, and each match is
            // stored through updateForDispatch.
            transferDispatchDetail.save();

            for (V2LocationTransitDetail tDetail : transferDispatchDetail.LocationTransitDetails) {
                if (locationStock.LocationId == tDetail.LocationId) {
                    if (quantity > transferDispatchDetail.TransferRequestQuantity) {
                        tDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                        quantity -= tDetail.PickedQuantity;
                    } else {
                        tDetail.PickedQuantity = quantity;
                        quantity = 0;
                    }
                    V2LocationTransitDetail.updateForDispatch(tDetail);
                }
            }
        } else {
            // Without locations the amount goes on the row itself, capped at the requested
            // quantity, and the row is saved.
            transferDispatchDetail.PickedQuantity = quantity > transferDispatchDetail.TransferRequestQuantity ? transferDispatchDetail.TransferRequestQuantity : quantity;

            transferDispatchDetail.save();
        }

        // Reloads with startCollecting true, so the first saved pick also sends the "collecting"
        // event. LoadProducts also hides the progress dialog shown above.
        LoadProducts(true);
    }

    /**
     * Rebuilds the list from V2TransferDispatchDetail.readAll on a worker thread and applies the
     * result on the main thread.
     */
    private void LoadProducts(boolean startCollecting) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            ArrayList<V2TransferDispatchDetail> dispatchDetailList = V2TransferDispatchDetail.readAll(company, warehouse, transferRequest);

            handler.post(() -> {
                //UI Thread work here
                transferDispatchDetailAdapter.clear();
                transferDispatchDetailAdapter.set(dispatchDetailList);
                product_quantity_text.setText(String.valueOf(transferDispatchDetailAdapter.getItemCount()));
                // This is where the progress dialogs of the sync, search and save paths are
                // closed.
                Repository.hideProgressDialog();
                // The empty-state layout shows only when no rows were read.
                getActivity().findViewById(R.id.empty_layout).setVisibility(dispatchDetailList.isEmpty() ? View.VISIBLE : View.GONE);
                if (startCollecting)
                    StartCollectingTransferRequest();
            });
        });
        executor.shutdown();
    }

    /**
     * Opens the location sheet; it does nothing unless both company and warehouse use locations.
     */
    public void showBottomSheet() {
        if (!company.UseLocations || !warehouse.UseLocations)
            return;

        // A new sheet is made on every call. LoadLocation and SetGoToNextLocation then talk to the
        // one that is currently open.
        bottomSheetTransferDispatch = new BottomSheetTransferDispatch();

        // This runnable, handed to SetData below, wires the sheet's field, button and labels.
        Runnable runnable = () -> {
            // Same newline rule as the product field: a scanned location code ending in "\n" is
            // looked up at once.
            bottomSheetTransferDispatch.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
                        String ch = editable.subSequence(editable.length() - 1, editable.length()).toString();
                        if (ch.equalsIgnoreCase("\n"))
                            LoadLocation(bottomSheetTransferDispatch.location_edittext.getText().toString().trim());
                    }
                }
            });

            bottomSheetTransferDispatch.location_edittext.setOnTouchListener((view, motionEvent) -> {
                bottomSheetTransferDispatch.location_edittext.requestFocus();
                return true;
            });

            // The button ignores blank input instead of showing an error.
            bottomSheetTransferDispatch.btnLocationSearch.setOnClickListener(v -> {
                if (!bottomSheetTransferDispatch.location_edittext.getText().toString().trim().isEmpty())
                    LoadLocation(bottomSheetTransferDispatch.location_edittext.getText().toString().trim());
            });

            bottomSheetTransferDispatch.location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            bottomSheetTransferDispatch.location_layout.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);

            // Shows the location already chosen or, when none is set, the hint asking for one.
            String text = locationStock != null ? "Ubicación: " + locationStock.LocationCode : getActivity().getString(R.string.go_to_location_hint);
            bottomSheetTransferDispatch.location_text.setText(text);
            SetGoToNextLocation();
        };

        bottomSheetTransferDispatch.SetData(runnable);
        bottomSheetTransferDispatch.show(getSupportFragmentManager(), bottomSheetTransferDispatch.getTag());
    }

    /**
     * Looks up a location code in local stock and makes it the current location when found.
     */
    private void LoadLocation(String code) {
        if (bottomSheetTransferDispatch != null)
            bottomSheetTransferDispatch.location_edittext.setText("");

        // With locations off or an empty code, only the label is hidden; locationStock keeps its
        // previous value.
        if (!company.UseLocations || !warehouse.UseLocations || code.isEmpty()) {
            location_text.setVisibility(View.GONE);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The worker task only posts back to the main looper, so V2LocationStock.read runs on the
        // UI thread.
        executor.execute(() -> {
            handler.post(() -> {
                //UI Thread work here
                V2LocationStock locStock = V2LocationStock.read(company, code);

                if (locStock != null) {
                    String text = "Ubicación: " + locStock.LocationCode;
                    location_text.setVisibility(View.VISIBLE);
                    location_text.setText(text);

                    if (bottomSheetTransferDispatch != null) {
                        bottomSheetTransferDispatch.location_text.setText(text);
                        bottomSheetTransferDispatch.location_text.setVisibility(View.VISIBLE);
                        bottomSheetTransferDispatch.dismiss();
                    }

                    // locationStock changes only on success; an unknown code leaves the earlier
                    // location in place and shows an alert.
                    locationStock = locStock;
                } else
                    ShowDialog.Alert("Ubicación no disponible!", "Los productos para despacho no poseen existencia en la ubicación seleccionada [" + code + "].", true);
            });
        });
        executor.shutdown();
    }

    /**
     * Fills the sheet with a suggestion for the next pick from the transit details of the listed
     * rows.
     */
    private void SetGoToNextLocation() {
        if (bottomSheetTransferDispatch == null)
            return;

        String nextLocation = getString(R.string.unavailable);
        String nextProduct = getString(R.string.unavailable);
        String nextLot = "";
        // The lot details are counted only when PickupLotNextToExpire is on. Otherwise the count
        // is 0 and the plain location path runs.
        int countPendingLots = Setting.read().PickupLotNextToExpire ? V2LocationTransitLotDetail.readAllForTransferDispatch(Setting.read().PickupLotNextToExpire, transferDispatchDetailAdapter.getAll()).size() : 0;

        if (Setting.read().PickupLotNextToExpire && countPendingLots > 0) {
            ArrayList<V2LocationTransitLotDetail> locationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAllForTransferDispatch(Setting.read().PickupLotNextToExpire, transferDispatchDetailAdapter.getAll());

            for (V2LocationTransitLotDetail tLotDetail : locationTransitLotDetails) {
                // The first detail, in the order readAllForTransferDispatch returns, with free
                // stock, an incomplete order and room left is suggested. For example, stock 5 and
                // reserved 2 give 3 available, so a detail with 1 of 4 picked qualifies.
                if ((tLotDetail.Stock - tLotDetail.Reserved) > 0) {
                    double availableQuantity = tLotDetail.Stock - tLotDetail.Reserved;

                    if (tLotDetail.PickedQuantity < tLotDetail.OrderQuantity && tLotDetail.PickedQuantity < availableQuantity) {
                        nextProduct = tLotDetail.Reference + " - " + tLotDetail.ProductName;
                        nextLot = "Lote: " + tLotDetail.LotName + " (Exp. " + tLotDetail.LotExpirationDate + ")" + "\nDisponible: " + tLotDetail.Stock;
                        nextLocation = tLotDetail.LocationCode;
                        break;
                    }
                }
            }
        } else {
            // Same rule without lots: the first detail with free stock and open quantity gives the
            // product and location, and the lot line stays empty.
            ArrayList<V2LocationTransitDetail> locationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readAllForTransferDispatch(transferDispatchDetailAdapter.getAll());

            for (V2LocationTransitDetail tDetail : locationTransitDetails) {
                if ((tDetail.Stock - tDetail.Reserved) > 0) {
                    double availableQuantity = tDetail.Stock - tDetail.Reserved;

                    if (tDetail.PickedQuantity < tDetail.OrderQuantity && tDetail.PickedQuantity < availableQuantity) {
                        nextProduct = tDetail.Reference + " - " + tDetail.ProductName;
                        nextLocation = tDetail.LocationCode;
                        break;
                    }
                }
            }
        }

        // When nothing qualifies, the location and product show the "unavailable" text and the lot
        // line is empty.
        bottomSheetTransferDispatch.next_location_text.setText(nextLocation);
        bottomSheetTransferDispatch.product_text.setText(nextProduct);
        bottomSheetTransferDispatch.lot_text.setText(nextLot);
    }

    /**
     * Cancelling asks the same question as the back button.
     */
    private void CancelDispatch() {
        OnBackPressed();
    }

    /**
     * Checks the collected rows and, if they pass, asks to send the dispatch.
     */
    private void FinishDispatch() {
        boolean isComplete = true;
        boolean hasProducts = false;
        StringBuilder lotMessage = new StringBuilder("Los siguientes productos presentan una diferencia en lotes:\n");
        StringBuilder serialMessage = new StringBuilder("Los siguientes productos presentan una diferencia en seriales:\n");
        boolean readLotNotCollected = false;
        boolean readSerialNotCollected = false;
        // The header comes from the request, the current user, the TransferToPickingLocation
        // setting, the default PickingLocation permission and the notes field.
        User user = User.readUser();

        V2TransferDispatch transferDispatch = new V2TransferDispatch();
        transferDispatch.CompanyCode = transferRequest.CompanyCode;
        transferDispatch.CostCenterCode = transferRequest.CostCenterCode;
        transferDispatch.TransferRequestId = transferRequest.TransferRequestId;
        transferDispatch.TransferRequestCode = transferRequest.TransferRequestCode;
        transferDispatch.TransferDispatchDate = DateTimeUtils.getDate();
        transferDispatch.UserId = user.UserId;
        transferDispatch.Status = transferRequest.Status;
        transferDispatch.UserAlias = user.Nickname;
        transferDispatch.UserName = user.Name;
        transferDispatch.OriginWarehouseCode = transferRequest.OriginWarehouse;
        transferDispatch.DestinationWarehouseCode = transferRequest.DestinationWarehouse;
        transferDispatch.TransferToPickingLocation = Setting.read().TransferToPickingLocation;
        transferDispatch.PickingLocation = V2Permissions.read().PickingLocation;
        transferDispatch.Observations = transferRequest.Observations;
        transferDispatch.Notes = notes_text.getText() != null ? notes_text.getText().toString().trim() : "";
        // Rows are read again from storage rather than from the adapter, so a filtered list does
        // not change what is sent.
        transferDispatch.TransferDispatchDetails = V2TransferDispatchDetail.readAll(company, warehouse, transferRequest);

        for (V2TransferDispatchDetail detail : transferDispatch.TransferDispatchDetails) {
            if (company.UseLocations && warehouse.UseLocations) {
                // hasProducts becomes true when any row has a picked quantity above zero, measured
                // the same way as elsewhere for the current location mode.
                if (detail.GetPickedQuantity() > 0)
                    hasProducts = true;
            } else {
                if (detail.PickedQuantity > 0)
                    hasProducts = true;
            }

            // A lot row is incomplete when its picked total differs from its lot total; for
            // example, 5 picked against 3 lots' worth is listed.
            if (detail.ControlLot && detail.GetPickedQuantity() != detail.GetPickedLotQuantity()) {
                lotMessage.append("\n- ").append(detail.ProductReference);
                isComplete = false;
                readLotNotCollected = true;
            }
            // A serial row is compared with its serial count, using the location total when
            // locations are on. For example, 3 picked with 2 serials is listed.
            if (detail.ControlSerial && (company.UseLocations && warehouse.UseLocations ? detail.GetPickedQuantity() : detail.PickedQuantity) != detail.GetPickedSerialQuantity()) {
                serialMessage.append("\n- ").append(detail.ProductReference);
                isComplete = false;
                readSerialNotCollected = true;
            }
        }

        // Lot and serial differences take priority over the empty check, and each kind gets its
        // own alert, so both can appear.
        if (!isComplete) {
            if (readLotNotCollected)
                ShowDialog.Alert("Diferencia en lotes!", lotMessage.toString(), true);
            if (readSerialNotCollected)
                ShowDialog.Alert("Diferencia en seriales!", serialMessage.toString(), true);
        } else if (!hasProducts) {
            ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser despachados.", true);
        } else {
            Runnable runnable = () -> {
                // A picking location is asked for only when locations are on and the setting is
                // true; otherwise the dispatch is sent directly.
                if (company.UseLocations && warehouse.UseLocations && transferDispatch.TransferToPickingLocation)
                    VirtualLocation(transferDispatch);
                else
                    InsertDispatch(transferDispatch);
            };

            ShowDialog.YesNo("Finalizar despacho", "¿Está seguro que desea finalizar el despacho?", runnable);
        }
    }

    /**
     * Sends the dispatch when online. Insert gets FinishCollectingTransferRequest as its success
     * step, a step that hides the dialog, and UpdateModifiedTransferRequest for the
     * modified-request case; Insert decides which one runs.
     */
    private void InsertDispatch(V2TransferDispatch transferDispatch) {
        Repository.showProgressDialog("Finalizando", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            Runnable runnable1 = this::FinishCollectingTransferRequest;
            Runnable runableProgress = Repository::hideProgressDialog;
            Runnable modifiedTransferRequest = this::UpdateModifiedTransferRequest;
            Runnable runnable = () -> V2TransferDispatchApi.Insert(transferDispatch, runnable1, runableProgress, modifiedTransferRequest);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnable, runnableNegative);
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Asks where the picked goods go before sending. The guard at the top sends directly when the
     * setting is off.
     */
    private void VirtualLocation(V2TransferDispatch transferDispatch) {
        if (!transferDispatch.TransferToPickingLocation) {
            InsertDispatch(transferDispatch);
            return;
        }

        bottomSheetVirtualLocation = new BottomSheetVirtualLocation();
        // The sheet cannot be dismissed by tapping outside; only its cancel button closes it.
        bottomSheetVirtualLocation.setCancelable(false);

        Runnable runnable1 = () -> {
            bottomSheetVirtualLocation.description_label.setText(getActivity().getString(R.string.dispatch_location_label));

            bottomSheetVirtualLocation.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
                        String ch = editable.subSequence(editable.length() - 1, editable.length()).toString();
                        if (ch.equalsIgnoreCase("\n")) {
                            GetVirtualLocation(bottomSheetVirtualLocation.location_edittext.getText().toString().trim());
                        }
                    }
                }
            });

            bottomSheetVirtualLocation.location_edittext.setOnTouchListener((view, motionEvent) -> {
                bottomSheetVirtualLocation.location_edittext.requestFocus();
                return true;
            });

            bottomSheetVirtualLocation.btnLocationSearch.setOnClickListener(v -> {
                if (!bottomSheetVirtualLocation.location_edittext.getText().toString().trim().isEmpty())
                    GetVirtualLocation(bottomSheetVirtualLocation.location_edittext.getText().toString().trim());
            });

            // The finish button does nothing until a location has been found. The found LocationId
            // then overrides the default PickingLocation before sending.
            bottomSheetVirtualLocation.btnVirtualLocationFinish.setOnClickListener(view -> {
                if (bottomSheetVirtualLocation.location != null) {
                    transferDispatch.PickingLocation = bottomSheetVirtualLocation.location.LocationId;
                    InsertDispatch(transferDispatch);
                }
            });

            bottomSheetVirtualLocation.btnCancel.setOnClickListener(view -> {
                bottomSheetVirtualLocation.dismiss();
            });

            bottomSheetVirtualLocation.location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            bottomSheetVirtualLocation.location_layout.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            // The lookup starts with the code from the PickingLocation permissions, so the default
            // picking location is proposed first.
            GetVirtualLocation(V2Permissions.read().PickingLocationCode);
        };

        bottomSheetVirtualLocation.SetData(runnable1);
        bottomSheetVirtualLocation.show(getSupportFragmentManager(), bottomSheetVirtualLocation.getTag());
    }

    /**
     * Refreshes one location from the API, then reads it from local storage into the virtual
     * sheet.
     */
    private void GetVirtualLocation(String code) {
        Repository.showProgressDialog("Buscando ubicación", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            Runnable runnable = () -> {
                // If the sheet was never created, nothing is updated and the progress dialog stays
                // up until some other step hides it.
                if (bottomSheetVirtualLocation != null) {
                    bottomSheetVirtualLocation.location = V2Location.read(company.CompanyCatalogCode, warehouse.WarehouseCode, code);

                    // A code that does not resolve leaves location null, which keeps the finish
                    // button inactive, and shows the hint instead.
                    String text = bottomSheetVirtualLocation.location != null ? "Ubicación: " + bottomSheetVirtualLocation.location.LocationCode : getActivity().getString(R.string.go_to_location_hint);
                    bottomSheetVirtualLocation.location_text.setText(text);
                    bottomSheetVirtualLocation.location_edittext.setText("");
                    Repository.hideProgressDialog();
                }
            };
            Runnable runableProgress = Repository::hideProgressDialog;
            Runnable runnable1 = () -> V2LocationApi.Get(company.CompanyCode, warehouse.WarehouseCode, code, runnable, runableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnable1, runnableNegative);
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Tells the user the request was modified and offers to reload it.
     */
    private void UpdateModifiedTransferRequest() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.dialog_update, getActivity().findViewById(R.id.parent_layout), false);

        TextView titleTxt = customView.findViewById(R.id.titleTxt);
        TextView messageTxt = customView.findViewById(R.id.messageTxt);
        messageTxt.setMovementMethod(new ScrollingMovementMethod());
        MaterialButton btnYes = customView.findViewById(R.id.btnYes);
        MaterialButton btnNo = customView.findViewById(R.id.btnNo);

        titleTxt.setText(getActivity().getString(R.string.transfer_request_modified_title));
        messageTxt.setText(getActivity().getString(R.string.transfer_request_modified_message));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);
        // Not cancelable, so the user must answer yes or no.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        // The title feature is requested on the created dialog before show, because window
        // features must be set before content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        btnYes.setOnClickListener((View yesView) -> {
            // Yes downloads the rows again through GetAllFromApi, then closes the dialog.
            GetAllFromApi();

            if (dialog.isShowing())
                dialog.dismiss();
        });

        btnNo.setOnClickListener((View noView) -> {
            if (dialog.isShowing())
                dialog.dismiss();
        });
    }

    /**
     * Marks picking as started on the server the first time a pick is saved.
     */
    private void StartCollectingTransferRequest() {
        if (started)
            return;

        // A request already flagged Collecting only sets the flag, so no event is sent for it.
        if (transferRequest.Collecting) {
            started = true;
            return;
        }

        started = true;

        // The event carries the request's EventId and TransferRequestId, the current user, and
        // Collecting true with every other stage false.
        V3TransferRequestEvent transferRequestEvent = new V3TransferRequestEvent();
        transferRequestEvent.EventId = transferRequest.EventId;
        transferRequestEvent.RequestId = transferRequest.TransferRequestId;
        transferRequestEvent.UserId = User.readUser().UserId;
        transferRequestEvent.UserName = User.readUser().Name;
        transferRequestEvent.Collecting = true;
        transferRequestEvent.Collected = false;
        transferRequestEvent.AtReception = false;
        transferRequestEvent.Received = false;

        SendTransferRequestEvent(transferRequestEvent, "Iniciando despacho", Repository::hideProgressDialog);
    }

    /**
     * Sends the "collected" event after a successful insert.
     */
    private void FinishCollectingTransferRequest() {
        V3TransferRequestEvent transferRequestEvent = new V3TransferRequestEvent();
        transferRequestEvent.EventId = transferRequest.EventId;
        transferRequestEvent.RequestId = transferRequest.TransferRequestId;
        transferRequestEvent.UserId = User.readUser().UserId;
        transferRequestEvent.UserName = User.readUser().Name;
        transferRequestEvent.Collecting = false;
        transferRequestEvent.Collected = true;
        transferRequestEvent.AtReception = false;
        transferRequestEvent.Received = false;

        // Success hides the progress dialog and returns to the transfer request list, which ends
        // the dispatch flow.
        SendTransferRequestEvent(transferRequestEvent, "Finalizando despacho", () -> {
            Repository.hideProgressDialog();
            openActivity(TransferRequestActivity.class, true);
        });
    }

    /**
     * Shared sender for both events: it shows a progress dialog titled by the caller and, when
     * online, calls V3TransferRequestEventApi.Update with the caller's success runnable and a
     * runnable that hides the dialog.
     */
    private void SendTransferRequestEvent(V3TransferRequestEvent transferRequestEvent, String title, Runnable progress){
        Repository.showProgressDialog(title, getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            Runnable runableProgress = Repository::hideProgressDialog;
            Runnable runnable = () -> V3TransferRequestEventApi.Update(transferRequestEvent, progress, runableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnable, runnableNegative);
            // Like the other senders, it marks the result RESULT_OK whether or not the event was
            // sent.
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }
}
