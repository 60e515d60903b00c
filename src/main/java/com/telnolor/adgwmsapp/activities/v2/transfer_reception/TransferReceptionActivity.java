/*
 * Runs the reception of a transfer dispatch. It shows the dispatch header passed in the intent,
 * lists its detail lines, lets the user choose a reception location and then submits the
 * reception. Lines are read from local storage by V2TransferDispatchDetail.readAll, either
 * directly or after V2TransferDispatchApi.Get succeeds and calls LoadProducts. A location entered
 * in the bottom sheet goes through GetLocationFromApi and then LoadLocation, which writes the
 * location's id and code into the shared transferDispatch. FinishReception rereads the lines and
 * checks quantities, lots and serials, and only a yes/no confirmation leads to InsertReception.
 * Each network call runs on a fresh single-thread executor through
 * Connectivity.isNetworkAvailable.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_reception;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchListActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer.V2TransferReceptionDetailAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v2.transfer.V2TransferReceptionApi;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetTransferReception;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the adapter's ActionCallback, so tapping a line lands in onEdit.
 */
public class TransferReceptionActivity extends BaseActivity implements V2TransferReceptionDetailAdapter.ActionCallback {
    /**
     * Deserialized from the intent in onCreate. LoadLocation and FinishReception change it in
     * place, and InsertReception sends this same object to the API.
     */
    private V2TransferDispatch transferDispatch;
    private TextView location_text, product_quantity_text;
    /**
     * Company and warehouse are the active records read in onCreate. Location features need both
     * UseLocations flags to be true, and that same pair is tested in onCreate, showBottomSheet,
     * LoadLocation and FinishReception.
     */
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;
    private V2TransferReceptionDetailAdapter transferReceptionDetailAdapter;
    /**
     * Stays null until showBottomSheet first runs, and each later call replaces it.
     * GetLocationFromApi and LoadLocation check it for null before touching its views.
     */
    private BottomSheetTransferReception bottomSheetTransferReception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_reception);

        // The TransferDispatch extra is dereferenced below with no null check. Its Observations,
        // Notes and ReceptionLocationCode must also be non-null, because isEmpty is called on
        // them.
        transferDispatch = (V2TransferDispatch) getIntent().getSerializableExtra("TransferDispatch");
        // Missing extras default to the empty string, which feeds the equals and isEmpty tests in
        // the branch at the end of onCreate.
        String activity = getIntent().hasExtra("activity") ? getIntent().getStringExtra("activity") : "";
        String LocationCode = getIntent().hasExtra("LocationCode") ? getIntent().getStringExtra("LocationCode") : "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);
        location_text = findViewById(R.id.location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);
        TextView observations_text = findViewById(R.id.observations_text);
        TextView notes_text = findViewById(R.id.notes_text);
        TextView transfer_request_text = findViewById(R.id.transfer_request_text);
        TextView transfer_dispatch_id_text = findViewById(R.id.transfer_dispatch_id_text);
        TextView transfer_dispatch_date_text = findViewById(R.id.transfer_dispatch_date_text);
        TextView origin_warehouse_text = findViewById(R.id.origin_warehouse_text);
        TextView destination_warehouse_text = findViewById(R.id.destination_warehouse_text);

        String originWarehouse = "Origen: [" + transferDispatch.OriginWarehouseCode + "] " + transferDispatch.OriginWarehouseName;
        String destinationWarehouse = "Destino: [" + transferDispatch.DestinationWarehouseCode + "] " + transferDispatch.DestinationWarehouseName;

        transfer_request_text.setText(transferDispatch.TransferRequestCode);
        transfer_dispatch_id_text.setText("No. " + transferDispatch.TransferDispatchId);
        transfer_dispatch_date_text.setText(transferDispatch.TransferDispatchDate);
        observations_text.setText("Observaciones: " + transferDispatch.Observations);
        notes_text.setText("Notas: " + transferDispatch.Notes);
        origin_warehouse_text.setText(originWarehouse);
        destination_warehouse_text.setText(destinationWarehouse);

        // Empty observations or notes hide the row instead of showing a bare label.
        observations_text.setVisibility(transferDispatch.Observations.isEmpty() ? View.GONE : View.VISIBLE);
        notes_text.setVisibility(transferDispatch.Notes.isEmpty() ? View.GONE : View.VISIBLE);

        // Shows the hint string until a reception location has been set on the dispatch.
        String locationTitle = transferDispatch.ReceptionLocationCode.isEmpty() ? getActivity().getString(R.string.go_to_location_hint) : "Ubicación: " + transferDispatch.ReceptionLocationCode;
        location_text.setText(locationTitle);
        fabFinish.setOnClickListener(view -> FinishReception());

        transferReceptionDetailAdapter = new V2TransferReceptionDetailAdapter(this, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferReceptionDetailAdapter);

        // The cost center and the warehouse are looked up by the company's CompanyCatalogCode, so
        // the company must be read first.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        // Shows the location row only when both company and warehouse use locations.
        location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With the group not checkable, the bottom items act as plain buttons and no item stays
        // highlighted after a tap.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        bottom_navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.btnCancel) {
                ShowDialog.YesNo("Cancelar recepción", "¿Está seguro que desea cancelar la recepción en proceso?", this::CancelReception);
            } else if (item.getItemId() == R.id.btnLocation) {
                showBottomSheet();
            } else if (item.getItemId() == R.id.btnSync) {
                GetAllFromApi();
            } else if (item.getItemId() == R.id.btnFinish) {
                FinishReception();
            }
            return true;
        });

        // Because && binds tighter than ||, products come from the API unless the activity extra
        // names the lot or serial screen and LocationCode is non-empty. For example, activity set
        // to the TransferReceptionLotActivity class name with LocationCode "A1" loads local lines,
        // while the same activity with LocationCode "" calls the API.
        if (!((activity.equals(TransferReceptionLotActivity.class.getName()))) && !((activity.equals(TransferReceptionSerialActivity.class.getName()))) || LocationCode.isEmpty()) {
            GetAllFromApi();
        } else {
            LoadProducts();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the dispatch list instead of returning to the previous screen.
        // CancelReception and a successful InsertReception also end up here.
        openActivity(TransferDispatchListActivity.class, true);
    }

    @Override
    public void onEdit(V2TransferDispatchDetail transferDispatchDetail, int position) {
        // Lot and serial lines are checked on their own screens, at the location they left from.
        if ((!transferDispatchDetail.ControlLot && !transferDispatchDetail.ControlSerial) || transferDispatchDetail.LocationStocks.isEmpty()) return;
        // Only the first LocationStocks entry and its LocationId are passed on. When a line has
        // both ControlLot and ControlSerial set, the lot screen is opened.
        Bundle bundle = new Bundle();
        bundle.putSerializable("TransferDispatchDetail", transferDispatchDetail);
        bundle.putSerializable("LocationStock", transferDispatchDetail.LocationStocks.get(0));
        bundle.putSerializable("LocationId", transferDispatchDetail.LocationStocks.get(0).LocationId);
        bundle.putSerializable("TransferDispatch", transferDispatch);
        openActivity(transferDispatchDetail.ControlLot ? TransferReceptionLotActivity.class : TransferReceptionSerialActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transfer_reception_detail_v2, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        // The search item's action view is cast to the appcompat SearchView, so the menu resource
        // must use that class for the item.
        SearchView searchView = (SearchView) menuItem.getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetAllFromApi();
        } else if (item.getItemId() == R.id.action_keyboard) {
            // Toggles the soft keyboard based on the showingKeyboard flag kept by BaseActivity.
            if (showingKeyboard) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        } else if (item.getItemId() == R.id.action_location) {
            showBottomSheet();
        } else if (item.getItemId() == R.id.action_cancel) {
            ShowDialog.YesNo("Cancelar recepción", "¿Está seguro que desea cancelar la recepción?", this::CancelReception);
        }

        // Every item, including the ones handled above, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the adapter's list with the current query text.
                transferReceptionDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * Shows a progress dialog and asks for the dispatch from the API when the network is
     * available. On success LoadProducts reloads the lines from local storage and hides the
     * dialog. On API failure the dialog is only hidden, and with no network a warning toast is
     * shown as well.
     */
    private void GetAllFromApi() {
        Repository.showProgressDialog("Cargando productos", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnableApi = () -> V2TransferDispatchApi.Get(company.CompanyCode, transferDispatch.TransferDispatchId, this::LoadProducts, Repository::hideProgressDialog);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // Connectivity chooses between runnableApi and runnableNegative. The result below is
            // posted once this call returns, whichever runnable it picked.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        // shutdown lets the queued task finish and the thread end. Each call creates its own
        // executor, so nothing is shared between calls.
        executor.shutdown();
    }

    /**
     * Reads the lines for the company, warehouse and dispatch on a background thread, then fills
     * the adapter on the main thread. It clears before setting so the list holds only this read,
     * and it hides the progress dialog, which is how GetAllFromApi's dialog closes on success.
     */
    private void LoadProducts() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<V2TransferDispatchDetail> transferDispatchDetails = V2TransferDispatchDetail.readAll(company, warehouse, transferDispatch);
            handler.post(() -> {
                transferReceptionDetailAdapter.clear();
                transferReceptionDetailAdapter.set(transferDispatchDetails);
                // The count is taken right after set, so it reflects the full list and not any
                // search filter.
                product_quantity_text.setText(String.valueOf(transferReceptionDetailAdapter.getItemCount()));
                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    public void showBottomSheet() {
        // Opens nothing unless both company and warehouse use locations.
        if (!company.UseLocations || !warehouse.UseLocations) return;
        bottomSheetTransferReception = new BottomSheetTransferReception();
        // The sheet's views are touched only inside this runnable, which is handed to SetData
        // instead of being run here.
        Runnable runnable = () -> {
            bottomSheetTransferReception.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Lookup starts when the text ends in a line break. For example, "B-02\n" is
                    // trimmed to "B-02" before GetLocationFromApi.
                    if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                        GetLocationFromApi(bottomSheetTransferReception.location_edittext.getText().toString().trim());
                }
            });
            // Consumes the touch after only requesting focus. Returning true skips the field's
            // default touch handling.
            bottomSheetTransferReception.location_edittext.setOnTouchListener((v, event) -> {
                bottomSheetTransferReception.location_edittext.requestFocus();
                return true;
            });
            bottomSheetTransferReception.btnLocationSearch.setOnClickListener(v -> {
                // The search button does nothing when the field is blank after trimming.
                if (!bottomSheetTransferReception.location_edittext.getText().toString().trim().isEmpty())
                    GetLocationFromApi(bottomSheetTransferReception.location_edittext.getText().toString().trim());
            });
            bottomSheetTransferReception.location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            bottomSheetTransferReception.location_layout.setVisibility(!company.UseLocations || !warehouse.UseLocations ? View.GONE : View.VISIBLE);
            String locationTitle = transferDispatch.ReceptionLocationCode.isEmpty() ? getActivity().getString(R.string.go_to_location_hint) : "Ubicación: " + transferDispatch.ReceptionLocationCode;
            bottomSheetTransferReception.location_text.setText(locationTitle);
        };

        bottomSheetTransferReception.SetData(runnable);
        bottomSheetTransferReception.show(getSupportFragmentManager(), bottomSheetTransferReception.getTag());
    }

    private void GetLocationFromApi(String locationCode) {
        // Clearing the field fires afterTextChanged with length 0, which does not start a new
        // lookup, and the next entry starts from an empty field.
        if (bottomSheetTransferReception != null) bottomSheetTransferReception.location_edittext.setText("");
        Repository.showProgressDialog("Buscando ubicación", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The location is looked up in the dispatch's destination warehouse. On success the
            // dialog is hidden before LoadLocation reads the location locally.
            Runnable runnableApi = () -> V2LocationApi.Get(transferDispatch.CompanyCode, transferDispatch.DestinationWarehouseCode, locationCode, () -> {
                Repository.hideProgressDialog();
                LoadLocation(locationCode);
            }, Repository::hideProgressDialog);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void LoadLocation(String locationCode) {
        // The field is cleared again on this path, so it is empty after a lookup.
        if (bottomSheetTransferReception != null) bottomSheetTransferReception.location_edittext.setText("");
        // Without locations, or with an empty code, the row is hidden and the dispatch's reception
        // location is left unchanged.
        if (!company.UseLocations || !warehouse.UseLocations || locationCode.isEmpty()) {
            location_text.setVisibility(View.GONE);
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The executor only hops back to the main thread, so V2Location.read runs on the main
        // thread.
        executor.execute(() -> handler.post(() -> {
            V2Location location = V2Location.read(company.CompanyCatalogCode, transferDispatch.DestinationWarehouseCode, locationCode);
            if (location != null) {
                String customerTitle = "Ubicación: " + location.LocationCode;
                location_text.setVisibility(View.VISIBLE);
                location_text.setText(customerTitle);
                if (bottomSheetTransferReception != null) {
                    bottomSheetTransferReception.location_text.setText(customerTitle);
                    bottomSheetTransferReception.location_text.setVisibility(View.VISIBLE);
                    bottomSheetTransferReception.dismiss();
                }
                // Storing the id and code on the dispatch lets InsertReception send them, and a
                // reopened sheet then shows this code as its title.
                transferDispatch.ReceptionLocationId = location.LocationId;
                transferDispatch.ReceptionLocationCode = location.LocationCode;
            } else {
                // A code not found locally leaves the previously chosen location in place.
                ShowDialog.Alert("Ubicación no disponible!", "Ubicación para recepción no disponible [" + locationCode + "] en el almacén de destino.", true);
            }
        }));
        executor.shutdown();
    }

    private void CancelReception() {
        // Cancelling sends nothing and only returns to the dispatch list.
        onBackPressed();
    }

    private void FinishReception() {
        boolean products = false, incompleteReception = false, differenceLots = false, differenceSerials = false;
        // The transfer-to-picking setting and the picking-location permission are copied onto the
        // dispatch so they travel with the insert.
        transferDispatch.TransferToPickingLocation = Setting.read().TransferToPickingLocation;
        transferDispatch.PickingLocation = V2Permissions.read().PickingLocation;
        // This overwrite stays on the dispatch object even if a check below then blocks the
        // finish.
        if (company.UseLocations && warehouse.UseLocations && transferDispatch.TransferToPickingLocation)
            transferDispatch.OriginWarehouseCode = transferDispatch.DestinationWarehouseCode;
        // Rereads the lines so the checks see quantities saved by the lot and serial screens.
        transferDispatch.TransferDispatchDetails = V2TransferDispatchDetail.readAll(company, warehouse, transferDispatch);
        StringBuilder lots = new StringBuilder("Los siguientes productos presentan una diferencia en lotes:\n");
        StringBuilder serials = new StringBuilder("Los siguientes productos presentan una diferencia en seriales:\n");
        for (V2TransferDispatchDetail transferDispatchDetail : transferDispatch.TransferDispatchDetails) {
            // With locations, the computed GetPickedQuantity() is used; without them, the stored
            // PickedQuantity field is used.
            if (company.UseLocations && warehouse.UseLocations) {
                if (transferDispatchDetail.GetPickedQuantity() > 0)
                    products = true;
            } else {
                if (transferDispatchDetail.PickedQuantity > 0)
                    products = true;
            }
            if (company.UseLocations && warehouse.UseLocations) {
                // Any line below its requested quantity blocks the finish. For example, requested
                // 10 and picked 8 marks the reception incomplete, while picked above requested is
                // not flagged here.
                if (transferDispatchDetail.GetPickedQuantity() < transferDispatchDetail.TransferRequestQuantity)
                    incompleteReception = true;
            } else {
                if (transferDispatchDetail.PickedQuantity < transferDispatchDetail.TransferRequestQuantity)
                    incompleteReception = true;
            }
            // A lot-controlled line whose picked total differs from its lot total is listed. For
            // example, picked 5 with lots summing to 4 adds that ProductReference.
            if (transferDispatchDetail.ControlLot && (transferDispatchDetail.GetPickedQuantity() != transferDispatchDetail.GetPickedLotQuantity())) {
                lots.append("\n- ").append(transferDispatchDetail.ProductReference);
                differenceLots = true;
            }
            if (transferDispatchDetail.ControlSerial && (transferDispatchDetail.GetPickedQuantity() != transferDispatchDetail.GetPickedSerialQuantity())) {
                serials.append("\n- ").append(transferDispatchDetail.ProductReference);
                differenceSerials = true;
            }
        }
        // Only the first failing check, in this order, is shown. A reception with no picked
        // products is reported as such, even if it is also incomplete.
        if (!products)
            ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser recibidos.", true);
        else if (incompleteReception)
            ShowDialog.Alert("Recepción incompleta!", "No se puede realizar una recepción incompleta.", true);
        else if (differenceLots)
            ShowDialog.Alert("Diferencia en lotes!", lots.toString(), true);
        else if (differenceSerials)
            ShowDialog.Alert("Diferencia en seriales!", serials.toString(), true);
        else {
            // The insert runs only after the user confirms.
            ShowDialog.YesNo("Finalizar recepción", "¿Está seguro que desea finalizar el despacho?", () -> InsertReception(transferDispatch));
        }
    }

    /**
     * The parameter is the same transferDispatch field object. On success the dialog is hidden and
     * the list screen opens, and on API failure the dialog is hidden and the user stays here.
     */
    private void InsertReception(V2TransferDispatch transferDispatch) {
        Repository.showProgressDialog("Finalizando", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnableApi = () -> V2TransferReceptionApi.Insert(transferDispatch, () -> {
                Repository.hideProgressDialog();
                onBackPressed();
            }, Repository::hideProgressDialog);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }
}
