/*
 * Lets a user match serial numbers to one product line of a transfer dispatch, either for a single
 * warehouse location or for the line as a whole. The request, the detail and an optional location
 * come in as intent extras. LoadDetail rereads the detail from storage on a background thread,
 * fills the header on the main thread, and then chains into LoadSerials, which fills the list and
 * the picked-versus-serial difference. Editing, swipe-unassigning, manual quantity entry and
 * product search all end by calling LoadDetail again. Per-location quantities apply only when both
 * the company and the warehouse have UseLocations set. Leaving the screen goes through
 * FinishDetail, which blocks until the picked quantity equals the serial count.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch.V2TransferDispatchSerialAdapter;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchDetailApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetailSerial;
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferDispatchSerialActivity extends BaseActivity implements V2TransferDispatchSerialAdapter.ActionCallback {
    private Company company;
    private Warehouse warehouse;
    private EditText search_text, serial_name_edittext;
    private MaterialButton btnProductQty;
    private TextView product_name, product_reference, product_unit, product_quantity, difference_text;
    private V2TransferRequest transferRequest;
    private V2LocationStock locationStock;
    private V2TransferDispatchDetail transferDispatchDetail;
    private V2TransferDispatchSerialAdapter transferDispatchSerialAdapter;
    /**
     * Row chosen through onEdit and cleared by ClearFields; whether it is null decides which
     * branch AddSerial takes.
     */
    private V2TransferDispatchDetailSerial transferDispatchDetailSerialEditing;
    private RecyclerView recyclerView;
    /**
     * Zero means no location was passed, and every per-location branch below is skipped.
     */
    private int locationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch_serial);

        transferRequest = (V2TransferRequest) getIntent().getSerializableExtra("TransferRequest");
        transferDispatchDetail = (V2TransferDispatchDetail) getIntent().getSerializableExtra("TransferDispatchDetail");
        // A missing extra gives 0 either way, so the location-less paths run.
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId",0 ) : 0;
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        MaterialButton btnAdd = findViewById(R.id.btnAdd);
        TextView location_text = findViewById(R.id.location_text);
        btnProductQty = findViewById(R.id.btnProductQty);
        search_text  = findViewById(R.id.search_text);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);
        difference_text = findViewById(R.id.difference_text);
        serial_name_edittext = findViewById(R.id.serial_name_edittext);

        // The location code label is shown only when a LocationStock extra was passed.
        location_text.setVisibility(locationStock == null ? View.GONE : View.VISIBLE);
        location_text.setText(locationStock != null ? locationStock.LocationCode : "");

        fabFinish.setOnClickListener(v -> FinishDetail());
        // Serials are trimmed and upper-cased before lookup, so " ab1 " is searched as "AB1".
        btnAdd.setOnClickListener(v -> AddSerial( serial_name_edittext.getText().toString().trim().toUpperCase()));
        btnBack.setOnClickListener(v -> onBackPressed());
        btnSearch.setOnClickListener(v -> UpdateDetailBySearch(search_text.getText().toString().trim()));
        btnProductQty.setOnClickListener(v -> ManualQuantity());

        transferDispatchSerialAdapter = new V2TransferDispatchSerialAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchSerialAdapter);

        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        // Keeps the soft keyboard hidden, so input is expected from the scanner mentioned in the
        // watcher below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        search_text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                // A trailing newline (e.g. from a scanner) triggers the search
                if (s.length() > 0) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                        UpdateDetailBySearch(search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the EditText's own tap handling is skipped and a
        // tap only moves focus to the field.
        search_text.setOnTouchListener((v, event) -> {
            search_text.requestFocus();
            return true;
        });

        // The detail and its list load first; swipe handling is then attached to the same
        // RecyclerView.
        LoadDetail();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen; it runs the same serial-count check as the finish
        // button.
        FinishDetail();
    }

    @Override
    public void onEdit(V2TransferDispatchDetailSerial transferDispatchDetailSerial) {
        // Fills the serial field with the tapped row's number and marks that row as the one the
        // next AddSerial will overwrite.
        serial_name_edittext.setText(transferDispatchDetailSerial.SerialNumber);
        transferDispatchDetailSerialEditing = transferDispatchDetailSerial;
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                // The item is read from the adapter at the swiped position; a null result means no
                // confirmation dialog is shown.
                int position = viewHolder.getAdapterPosition();
                V2TransferDispatchDetailSerial transferDispatchDetailSerial =  transferDispatchSerialAdapter.get(position);

                Runnable runnable = () -> {
                    // Confirming does not delete the serial record; it blanks the
                    // TransferRequestCode, saves the record through update, and reloads the header
                    // and list.
                    transferDispatchDetailSerial.TransferRequestCode = "";
                    V2TransferDispatchDetailSerial.update(transferDispatchDetailSerial, true, false);
                    LoadDetail();
                };
                Runnable runnableNegative = () -> {
                  // Declining redraws the list, so the swiped row slides back into view.
                  transferDispatchSerialAdapter.notifyDataSetChanged();
                };

                if (transferDispatchDetailSerial != null)
                    ShowDialog.YesNo(transferDispatchDetailSerial.ProductReference, "¿Desea eliminar el serial [" + transferDispatchDetailSerial.SerialNumber + "]?", runnable, runnableNegative);
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void LoadDetail() {
        // Each call creates its own single-thread executor; shutdown after execute still lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (transferDispatchDetail != null){
                V2TransferDispatchDetail transferDispatchDetailSaved = V2TransferDispatchDetail.read( company, warehouse,transferDispatchDetail);
                // If storage has no saved copy, the detail received from the intent is kept.
                if (transferDispatchDetailSaved != null)
                    transferDispatchDetail = transferDispatchDetailSaved;
            }

            handler.post(() -> {
               if (transferDispatchDetail != null){
                   product_name.setText(transferDispatchDetail.ItemName);
                   product_reference.setText(transferDispatchDetail.ProductReference);
                   product_unit.setText(transferDispatchDetail.ItemUnit);
                   product_quantity.setText(String.valueOf(transferDispatchDetail.TransferRequestQuantity));
                   // The requested quantity is shown only when working at a location.
                   product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);
                   // The button shows the quantity picked at this location when one is set,
                   // otherwise the detail's overall PickedQuantity.
                   btnProductQty.setText(String.valueOf(locationId > 0 ? transferDispatchDetail.GetPickedQuantity(locationId) :  transferDispatchDetail.PickedQuantity));
                   // LoadSerials runs only after the header is filled, so it reads the refreshed
                   // detail.
                   LoadSerials();
               }
            });
        });
        executor.shutdown();
    }

    private void AddSerial(String serialNumber){
        if (serialNumber.isEmpty()) return;

        // The dialog is closed either by one of the error branches below or, after a successful
        // update, by LoadSerials at the end of the LoadDetail chain.
        Repository.showProgressDialog("Agregando serial", getActivity().getString(R.string.please_wait));
        V2TransferDispatchDetailSerial transferDispatchDetailSerial;

        // With a location, the lookup is limited to serials of this detail at that location.
        if  (locationId > 0)
            transferDispatchDetailSerial = V2TransferDispatchDetailSerial.read(serialNumber, transferDispatchDetail, locationId);
        else
            transferDispatchDetailSerial = V2TransferDispatchDetailSerial.read( serialNumber, transferDispatchDetail);

        if (transferDispatchDetailSerialEditing != null){
            // A lookup hit that is a different record from the one being edited counts as a
            // duplicate. Re-entering the edited row's own number passes, because the ids match.
            if (transferDispatchDetailSerial != null && !transferDispatchDetailSerial.getId().equals(transferDispatchDetailSerialEditing.getId())){
                ShowDialog.Alert("Serial existe!", "El serial [" + transferDispatchDetailSerial.SerialNumber + "] ya existe.", true);
                Repository.hideProgressDialog();
                return;
            }

            // The edited row takes the new number and is tied to the current location and transfer
            // request before it is saved.
            transferDispatchDetailSerialEditing.SerialNumber = serialNumber;
            transferDispatchDetailSerialEditing.LocationId = locationId;
            transferDispatchDetailSerialEditing.TransferRequestCode = transferDispatchDetail.TransferRequestCode;
            V2TransferDispatchDetailSerial.update(transferDispatchDetailSerialEditing, false, true);
            ClearFields();
            LoadDetail();
        }
        else {
            // With no row selected through onEdit, this branch always runs, whatever the lookup
            // returned. A serial can therefore only be set by first choosing a row from the list.
            ShowDialog.Alert("Serial no encontrado!", "El serial [" + serialNumber + "] no fue encontrado.", true);
            Repository.hideProgressDialog();
        }
    }

    private void ClearFields() {
        transferDispatchDetailSerialEditing = null;
        // Clearing the field and returning focus readies it for the next scan.
        serial_name_edittext.setText("");
        serial_name_edittext.requestFocus();
    }

    private void LoadSerials(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Serials are read for this location only when locationId is set, otherwise for the
            // whole detail. The result is cast to ArrayList for the adapter.
            ArrayList<V2TransferDispatchDetailSerial> inventoryDetailSerials = locationId > 0 ?
                    (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll( transferDispatchDetail, locationId) :
                    (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll( transferDispatchDetail);

            handler.post(() -> {
                // The adapter is cleared and refilled instead of merged, so rows unassigned by a
                // swipe disappear.
                transferDispatchSerialAdapter.clear();
                transferDispatchSerialAdapter.set(inventoryDetailSerials);

                String differenceText;

                // The difference is picked minus serialised quantity. It is scoped to the
                // location, or to the location totals, when locations are in use, and otherwise
                // uses the PickedQuantity field. For example, picked 5 with 3 serials shows 2.
                if (company.UseLocations && warehouse.UseLocations) {
                    if (locationId > 0)
                        differenceText = String.valueOf(transferDispatchDetail.GetPickedQuantity(locationId) - transferDispatchDetail.GetPickedSerialQuantity(locationId));
                    else
                        differenceText = String.valueOf(transferDispatchDetail.GetPickedQuantity() - transferDispatchDetail.GetPickedSerialQuantity());
                }
                else
                    differenceText = String.valueOf(transferDispatchDetail.PickedQuantity - transferDispatchDetail.GetPickedSerialQuantity());

                difference_text.setText(differenceText);
                // Closes the progress dialog opened by AddSerial, UpdateDetail or the search,
                // since each of them ends here through LoadDetail.
                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    private void ManualQuantity() {
        // Manual entry is allowed only when the SetQuantityOnClick setting is on and a detail is
        // loaded.
        if (transferDispatchDetail == null || !Setting.read().SetQuantityOnClick) return;

        if (company.UseLocations && warehouse.UseLocations) {
            if (locationId > 0) {
                // A location with no stock row for this product stops the dialog before it opens.
                V2LocationStock locationStockReaded = V2LocationStock.read(company, transferDispatchDetail, locationId);

                if (locationStockReaded == null) {
                    ShowDialog.Alert("No disponible!", "Producto [" + transferDispatchDetail.ProductReference + "] no disponible en la ubicación seleccionada.", true);
                    return;
                }

                double pickedQuantity = transferDispatchDetail.GetPickedQuantity(locationId);
                // The callback reads the shared ShowDialog.editedText. An empty entry is rejected;
                // otherwise the text goes through MathUtils.roundStringToDouble, with the current
                // picked quantity as its second argument.
                Runnable runnableQuantity = () -> {
                    if (ShowDialog.editedText.isEmpty())
                        ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                    else
                        UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity));
                };

                // The dialog's subtitle shows picked over requested, for example "3.0/10.0", and
                // it is pre-filled with the current picked quantity.
                ShowDialog.Edit(transferDispatchDetail.ProductReference, transferDispatchDetail.ItemName, pickedQuantity + "/" + transferDispatchDetail.TransferRequestQuantity, runnableQuantity, String.valueOf(pickedQuantity), 10, true);
            } else
                ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);

        } else {
            // Without locations, the dialog edits the detail's PickedQuantity field directly.
            double pickedQuantity = transferDispatchDetail.PickedQuantity;
            Runnable runnableQuantity = () -> {
                if (ShowDialog.editedText.isEmpty())
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                else
                    UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity));
            };

            ShowDialog.Edit(transferDispatchDetail.ProductReference, transferDispatchDetail.ItemName, pickedQuantity + "/" + transferDispatchDetail.TransferRequestQuantity, runnableQuantity, String.valueOf(pickedQuantity), 10, true);
        }
    }

    private void UpdateDetail(double enteredQuantity) {
        // The new quantity may never exceed the requested quantity.
        if (enteredQuantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!","La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + transferDispatchDetail.TransferRequestQuantity + "].",true);
            return;
        }

        if (company.UseLocations && warehouse.UseLocations) {
            // With locations in use, the quantity must also fit the stock at the selected
            // location.
            if (enteredQuantity > transferDispatchDetail.GetStockQuantity(locationId)) {
                ShowDialog.Alert("Cantidad mayor!","La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad disponible [" + transferDispatchDetail.GetStockQuantity(locationId) + "] en la ubicación seleccionada.",true);
                return;
            }

            // The quantity picked elsewhere plus this entry must stay within the request. For
            // example, requested 10 with 6 picked elsewhere and 5 entered gives 11, and the alert
            // shows 4 as the allowed amount.
            if (transferDispatchDetail.GetPickedQuantityInOtherLocations(locationId) + enteredQuantity > transferDispatchDetail.TransferRequestQuantity) {
                ShowDialog.Alert("Cantidad mayor!","La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + (transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedQuantityInOtherLocations(locationId)) + "].",true);
                return;
            }
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));
        // Every accepted update stamps the pick time before saving.
        transferDispatchDetail.PickedDateTime = DateTimeUtils.getDateTime24();

        if (company.UseLocations && warehouse.UseLocations) {
            transferDispatchDetail.save();

            // After the checks above, enteredQuantity is at most the requested quantity. The first
            // transit row for this location therefore receives all of it, and any further row with
            // the same location receives zero.
            for (V2LocationTransitDetail locationTransitDetail: transferDispatchDetail.LocationTransitDetails) {
                if (locationId == locationTransitDetail.LocationId) {
                    if (enteredQuantity > transferDispatchDetail.TransferRequestQuantity) {
                        locationTransitDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                        enteredQuantity = enteredQuantity - locationTransitDetail.PickedQuantity;
                    }
                    else {
                        locationTransitDetail.PickedQuantity = enteredQuantity;
                        enteredQuantity = 0;
                    }

                    V2LocationTransitDetail.updateForDispatch(locationTransitDetail);
                }
            }
        } else {
            // Without locations, the quantity is capped at the requested amount and stored on the
            // detail itself.
            transferDispatchDetail.PickedQuantity = enteredQuantity > transferDispatchDetail.TransferRequestQuantity ? transferDispatchDetail.TransferRequestQuantity : enteredQuantity;
            transferDispatchDetail.save();
        }

        // Clearing the fields also drops any row being edited; LoadDetail then refreshes the
        // display and closes the progress dialog.
        ClearFields();
        LoadDetail();
    }

    private void UpdateDetailBySearch(String criteria) {
        // The box is emptied before validation. The resulting empty afterTextChanged does nothing,
        // so the search does not trigger itself again.
        search_text.setText("");

        if (criteria.isEmpty()){
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        // When locations are in use, a search needs the LocationStock extra.
        if (company.UseLocations && warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // This local variable shadows the field. Only this probe, keyed by company, cost
            // center, origin warehouse and the typed reference, goes to the API; the screen's own
            // detail is refreshed by LoadDetail.
            V2TransferDispatchDetail transferDispatchDetail = new V2TransferDispatchDetail();
            transferDispatchDetail.CompanyCode = transferRequest.CompanyCode;
            transferDispatchDetail.CostCenterCode = transferRequest.CostCenterCode;
            transferDispatchDetail.WarehouseCode = transferRequest.OriginWarehouse;
            transferDispatchDetail.ProductReference = criteria;

            // The API is handed three follow-ups: reload the detail, only close the progress
            // dialog, or close it and open manual quantity entry.
            Runnable runnable = this::LoadDetail;
            Runnable runnableManual = () -> {
                Repository.hideProgressDialog();
                ManualQuantity();
            };
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2TransferDispatchDetailApi.Search(transferDispatchDetail, locationStock, transferRequest.TransferRequestCode, runnable, runnableProgress, runnableManual, company);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(),getActivity().getString(R.string.not_connected),FancyToast.LENGTH_SHORT,FancyToast.WARNING,false).show();
            };

            // The search runs only when the network check passes; otherwise the dialog closes and
            // a not-connected toast is shown.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                // The activity result is set to OK once the search has been dispatched, whichever
                // connectivity branch ran.
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void FinishDetail() {
        // The detail is reread from storage so the check uses saved quantities instead of the
        // in-memory copy.
        transferDispatchDetail = V2TransferDispatchDetail.read(company, warehouse, transferDispatchDetail);

        double pickedQuantity = transferDispatchDetail.PickedQuantity;
        double pickedSerialQuantity = transferDispatchDetail.GetPickedSerialQuantity();

        // This uses the same choice of scope as the difference shown by LoadSerials, so leaving
        // requires the quantities behind that label to balance.
        if (company.UseLocations && warehouse.UseLocations) {
            pickedQuantity = locationId > 0 ? transferDispatchDetail.GetPickedQuantity(locationId) : transferDispatchDetail.GetPickedQuantity();
            pickedSerialQuantity = locationId > 0 ? transferDispatchDetail.GetPickedSerialQuantity( locationId) : transferDispatchDetail.GetPickedSerialQuantity();
        }

        // Any mismatch, for example 4 picked against 3 serials, keeps the user on this screen with
        // an alert.
        if (pickedQuantity - pickedSerialQuantity != 0) {
            ShowDialog.Alert("Diferencia en seriales!","Existe diferencia entre la cantidad cargada [" + pickedQuantity + "] y la cantidad en seriales [ " + pickedSerialQuantity + " ].",true);
        }
        else {
            // When the quantities balance, the dispatch screen is opened with the request, the
            // location code (blank without a location) and this activity's class name.
            Bundle bundle = new Bundle();
            bundle.putString("activity", TransferDispatchSerialActivity.class.getName());
            bundle.putSerializable("TransferRequest", transferRequest);
            bundle.putString("LocationCode", locationStock != null ? locationStock.LocationCode : "");
            openActivity(TransferDispatchActivity.class,true,bundle);
        }
    }
}
