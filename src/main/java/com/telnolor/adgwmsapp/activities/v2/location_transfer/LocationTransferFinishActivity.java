/*
 * Shows the items staged for moving out of one warehouse location, checks their lot and serial
 * counts, and posts the move to the server as a pair of transfers. onCreate reads the origin and
 * destination locations from the intent and the active company, cost center and warehouse, then
 * LoadProducts fills the list on a worker thread and hands the result to the main thread. The
 * finish button runs FinishTransfer, which validates the in-process details and builds one header
 * holding an exit transfer for the origin and an entry transfer for the destination. SendTransfer
 * checks connectivity and calls the insert API; on success it deletes every local transfer,
 * detail, lot and serial record and returns to the dashboard.
 */
package com.telnolor.adgwmsapp.activities.v2.location_transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.location_transfer.V2LocationTransferDetailAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationTransferApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransfer;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailSerial;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferHeader;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity para finalizar transferencia entre ubicaciones v2
 * Muestra resumen de productos transferidos y envía al servidor
 */
public class LocationTransferFinishActivity extends BaseActivity implements V2LocationTransferDetailAdapter.ActionCallback {

    // Adapter
    private V2LocationTransferDetailAdapter locationTransferDetailAdapter;

    // Companía, centro costo y bodega
    private Company company;
    /**
     * Set once in onCreate and later read from worker threads and from FinishTransfer. They are
     * dereferenced without null checks, so an active company, cost center and warehouse must
     * exist.
     */
    private CostCenter costCenter;
    private Warehouse warehouse;

    // Ubicaciones
    private V2Location originLocation;      // Ubicación origen
    /**
     * Either location is null when the intent lacks its extra. LoadProducts and FinishTransfer
     * check for that before using them.
     */
    private V2Location destinationLocation; // Ubicación destino

    /**
     * Holds the adapter's item count as it was right after loading. Search filtering does not
     * update it.
     */
    private TextView product_quantity_text;
    /**
     * Disabled at the start of FinishTransfer to block a second submission. Every path that stops
     * the send turns it back on.
     */
    private FloatingActionButton fabFinish;
    /**
     * Its trimmed text becomes the Observations of both transfers.
     */
    private EditText observations_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer_finish);

        // Setup el toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow reuses the overridden back action, so it also leads to the dashboard.
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });

        // Obtiene las ubicaciones desde el intent
        originLocation = getIntent().hasExtra("OriginLocation") ?
                (V2Location) getIntent().getSerializableExtra("OriginLocation") : null;

        destinationLocation = getIntent().hasExtra("DestinationLocation") ?
                (V2Location) getIntent().getSerializableExtra("DestinationLocation") : null;

        fabFinish = findViewById(R.id.fabFinish);
        TextView warehouse_text = findViewById(R.id.warehouse_text);
        observations_text = findViewById(R.id.observations_text);
        TextView origin_location_text = findViewById(R.id.origin_location_text);
        TextView destination_location_text = findViewById(R.id.destination_location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);

        // Crea el adapter
        locationTransferDetailAdapter = new V2LocationTransferDetailAdapter(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationTransferDetailAdapter);

        // Obtiene la compañía, centro costo y bodega
        company = Company.readActive();
        // Cost center and warehouse are looked up by CompanyCatalogCode, while the transfer rows
        // are later queried and sent with CompanyCode.
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        // Setup el texto de bodega
        String warehouseName = warehouse.WarehouseCode + " - " + warehouse.Name;
        warehouse_text.setText(warehouseName);

        // Al presionar el botón de envio
        fabFinish.setOnClickListener(v -> FinishTransfer());

        // Setup el teclado y su ontouchlistener
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Returning true consumes the touch, so the field's own touch handling is skipped and only
        // focus moves. With the input mode set just above, the keyboard stays hidden until the
        // keyboard menu action shows it.
        observations_text.setOnTouchListener((view1, motionEvent) -> {
            observations_text.requestFocus();
            return true;
        });

        // Muestra ubicación origen si existe
        if (originLocation != null) {
            String locationName = "Ubicación origen: " + originLocation.LocationCode;
            origin_location_text.setText(locationName);
        }

        // Muestra ubicación destino si existe
        if (destinationLocation != null) {
            String locationName = "Ubicación destino: " + destinationLocation.LocationCode;
            destination_location_text.setText(locationName);
        }

        // Runs after the origin location is resolved, because the product query is keyed by its
        // LocationId.
        LoadProducts();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen. It always opens the dashboard, leaving any
        // staged local records in place.
        openDashboardActivity(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_transfer_finish, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search view exists only once the menu is inflated, so the filter listener is
        // attached here rather than in onCreate.
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Al presionar el ícono del teclado
        if (item.getItemId() == R.id.action_keyboard) {
            // Toggles on the showingKeyboard flag, so the same icon both opens and closes the
            // keyboard.
            if (showingKeyboard) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false on submit leaves the default handling in place. Filtering is
                // already done on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the adapter's list. No database query is made.
                locationTransferDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }



    @Override
    public void onEdit(V2LocationTransferDetail locationTransferDetail, int position) {

    }

    private void LoadProducts(){
        // Verifica que exista la ubicación origen
        if (originLocation == null){
            // Without an origin there is nothing to query, so the method returns before the
            // progress dialog is shown.
            ShowDialog.Alert("Ubicación de origen!", getString(R.string.go_to_origin_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Cargando productos", getActivity().getString(R.string.please_wait));

        // Obtiene los datos en background
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The Handler is bound to the main looper so the adapter and views are touched only on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Obtiene todos los LocationTransferDetails de la ubicación origen
            ArrayList<V2LocationTransferDetail> locationTransferDetails =
                    (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAll(
                            company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);

            handler.post(()-> {
                // Clearing before setting replaces the list instead of appending, so a repeated
                // load leaves no duplicates.
                locationTransferDetailAdapter.clear();
                locationTransferDetailAdapter.set(locationTransferDetails);
                product_quantity_text.setText(String.valueOf(locationTransferDetailAdapter.getItemCount()));
                Repository.hideProgressDialog();

                // The empty layout is shown only when the query returned no rows, for example when
                // nothing has been staged yet at this origin.
                getActivity().findViewById(R.id.empty_layout).setVisibility(
                        locationTransferDetails.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        // Shutting down right after execute still lets the queued load run to completion. The
        // single-use executor then accepts no further tasks.
        executor.shutdown();
    }

    private void FinishTransfer() {
        fabFinish.setEnabled(false);
        // Starts true and is cleared by any failed check. Only if it is still true are the
        // transfers built and sent.
        boolean finishTransfer = true;

        // Verifica ubicaciones
        if (originLocation == null) {
            ShowDialog.Alert("Ubicación de origen!", getString(R.string.go_to_origin_location_hint), true);
            fabFinish.setEnabled(true);
            return;
        }

        if (destinationLocation == null) {
            ShowDialog.Alert("Ubicación de destino!", getString(R.string.go_to_destination_location_hint), true);
            fabFinish.setEnabled(true);
            return;
        }

        // Valida las cantidades por ubicación
        ArrayList<V2LocationTransferDetail> locationTransferDetails =
                (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAllInProcess(
                        company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);

        // Validation reads the in-process details. These come from a different query than the
        // readAll list that is displayed.
        if (locationTransferDetails != null && !locationTransferDetails.isEmpty()){

            StringBuilder sbLots = new StringBuilder();
            StringBuilder sbSerials = new StringBuilder();
            sbLots.append("Los siguientes productos presentan una diferencia en lotes:\n");
            sbSerials.append("Los siguientes productos presentan una diferencia en seriales:\n");

            boolean lotDifference = false;
            boolean serialDifference = false;

            for (V2LocationTransferDetail locationTransferDetail : locationTransferDetails) {
                // A lot-controlled detail with ItemQuantity 5 whose lots total 4 is added to the
                // lot message and blocks the finish. A detail without ControlLot is never checked
                // for lots.
                if (locationTransferDetail.ControlLot
                        && locationTransferDetail.ItemQuantity != locationTransferDetail.GetLotQuantity()) {

                    sbLots.append("\n- ").append(locationTransferDetail.ProductReference);
                    finishTransfer = false;
                    lotDifference = true;
                }

                // The serial check is separate from the lot check. A detail controlled by both can
                // appear in both messages.
                if (locationTransferDetail.ControlSerial
                        && locationTransferDetail.ItemQuantity != locationTransferDetail.GetSerialQuantity()) {

                    sbSerials.append("\n- ").append(locationTransferDetail.ProductReference);
                    finishTransfer = false;
                    serialDifference = true;
                }
            }

            // When both kinds of difference occur, two alerts are shown, one after the other.
            if (!finishTransfer){
                if (lotDifference) ShowDialog.Alert("Diferencia en lotes!", sbLots.toString(), true);
                if (serialDifference) ShowDialog.Alert("Diferencia en seriales!", sbSerials.toString(), true);
                fabFinish.setEnabled(true);
            }

        } else {
            // A null or empty in-process list ends here with an alert, and the button is enabled
            // again.
            ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser transferidos.",true);
            finishTransfer = false;
            fabFinish.setEnabled(true);
        }

        if (finishTransfer){
            // Obtiene al usuario
            User user = User.readUser();

            // POST
            // LocationTransferHeader
            V2LocationTransferHeader locationTransferHeader = new V2LocationTransferHeader();

            // LocationTransfers
            locationTransferHeader.LocationTransfers = new ArrayList<>();

            // LocationTransfer para descargar de origen
            V2LocationTransfer locationTransferExit = new V2LocationTransfer();
            locationTransferExit.CompanyCode = company.CompanyCode;
            // The exit and entry transfers differ only in TransactionCode and LocationId. Every
            // other field comes from the same sources.
            locationTransferExit.TransactionCode = "9";
            locationTransferExit.Date = DateTimeUtils.getDate();
            // Blank or whitespace-only observations are replaced with the default text. Anything
            // else is sent trimmed.
            locationTransferExit.Observations = observations_text.getText().toString().trim().isEmpty()
                    ? "Transferencia de ubicación" : observations_text.getText().toString().trim();
            locationTransferExit.WarehouseCode = warehouse.WarehouseCode;
            locationTransferExit.CostCenterCode = costCenter.CostCenterCode;
            locationTransferExit.LocationId = originLocation.LocationId;
            // With no stored user, the alias and name are sent as empty strings rather than null.
            locationTransferExit.UserAlias = user != null ? user.Nickname : "";
            locationTransferExit.UserName = user != null ? user.Name : "";
            // Both transfers get the details from separate reads of the same origin query. Each
            // therefore holds its own list object, and the entry transfer lists the origin's
            // items.
            locationTransferExit.LocationTransferDetails =
                    (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAllInProcess(
                            company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);
            locationTransferHeader.LocationTransfers.add(locationTransferExit);

            // LocationTransfer para cargar a destino
            V2LocationTransfer locationTransferEntry = new V2LocationTransfer();
            locationTransferEntry.CompanyCode = company.CompanyCode;
            locationTransferEntry.TransactionCode = "8";
            locationTransferEntry.Date = DateTimeUtils.getDate();
            locationTransferEntry.Observations = observations_text.getText().toString().trim().isEmpty()
                    ? "Transferencia de ubicación" : observations_text.getText().toString().trim();
            locationTransferEntry.WarehouseCode = warehouse.WarehouseCode;
            locationTransferEntry.CostCenterCode = costCenter.CostCenterCode;
            locationTransferEntry.LocationId = destinationLocation.LocationId;
            locationTransferEntry.UserAlias = user != null ? user.Nickname : "";
            locationTransferEntry.UserName = user != null ? user.Name : "";
            locationTransferEntry.LocationTransferDetails =
                    (ArrayList<V2LocationTransferDetail>) V2LocationTransferDetail.readAllInProcess(
                            company.CompanyCode, warehouse.WarehouseCode, originLocation.LocationId);
            locationTransferHeader.LocationTransfers.add(locationTransferEntry);

            // Only reached when the locations are present and every lot and serial count matches
            // its ItemQuantity.
            SendTransfer(locationTransferHeader);
        }
    }

    private void SendTransfer(V2LocationTransferHeader locationTransferHeader){
        // The dialog stays open until one of the callbacks below hides it.
        Repository.showProgressDialog("Enviando transferencia", getActivity().getString(R.string.please_wait));

        // Envía los datos en un hilo secundario
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The success callback deletes all rows in the four local transfer tables, not only
            // those of this origin. It then leaves for the dashboard.
            Runnable runnable = () -> {
                V2LocationTransfer.deleteAll();
                V2LocationTransferDetail.deleteAll();
                V2LocationTransferDetailLot.deleteAll();
                V2LocationTransferDetailSerial.deleteAll();

                Repository.hideProgressDialog();
                openDashboardActivity(true);
            };
            // The second callback given to Insert hides the dialog and re-enables the button, so
            // the user can send again.
            Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
                fabFinish.setEnabled(true);
            };
            Runnable runnableApi = () -> V2LocationTransferApi.Insert(locationTransferHeader, runnable, runnableProgress);
            // Used when no network is available. Nothing is sent, and the local records stay in
            // place for a later try.
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                fabFinish.setEnabled(true);
            };
            // The connectivity check picks between runnableApi and runnableNegative. Either one
            // does the dialog and button cleanup.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // The result is posted to the main thread once isNetworkAvailable returns on the
            // worker thread.
            handler.post(() -> setResult(RESULT_OK));
        });
        // The executor is shut down as soon as the task is queued, so each send uses a fresh
        // single thread.
        executor.shutdown();
    }
}
