/*
 * Lets the user assign lot quantities to one transfer detail at one location, and optionally set
 * the product quantity picked there. The detail, location stock and transfer header arrive as
 * intent extras. LoadProduct replaces the detail with its saved copy on a worker thread, fills the
 * product views, and when a location is present calls LoadLots to refresh the lot list and the
 * product-versus-lot difference. A lot is chosen by scan/search, by tapping a row or by swiping
 * it, and that choice is held in locationLotStockEditing until EditLot or UpdateDetail validates,
 * writes and persists quantities, then calls ClearFields and LoadProduct. Leaving by back or the
 * finish button compares product and lot totals before returning to TransferReceptionActivity.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_reception;

import android.app.Activity;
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
import com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch.V2TransferDispatchLotAdapter;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchDetailApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's ActionCallback so that row taps in the lot list arrive in onEdit.
 */
public class TransferReceptionLotActivity extends BaseActivity implements V2TransferDispatchLotAdapter.ActionCallback{

    /**
     * Read in onCreate before LoadProduct runs, because the saved-detail and location-stock reads
     * are keyed by them.
     */
    private Company company;
    private Warehouse warehouse;

    private RecyclerView recyclerView;

    /**
     * Replaced by the saved copy in LoadProduct; EditLot and UpdateDetail change the
     * PickedQuantity values inside its LocationTransitDetails in place.
     */
    private V2TransferDispatchDetail transferDispatchDetail;
    /**
     * Null when the extra is absent; then the location label and requested quantity are hidden, no
     * lots load, product search and manual quantity are refused, and FinishDetail treats both
     * totals as 0.
     */
    private V2LocationStock locationStock;
    /**
     * The lot chosen for editing, set by SetLotToEdit or a swipe and reset to null by ClearFields;
     * EditLot returns without doing anything while it is null.
     */
    private V2LocationLotStock locationLotStockEditing;

    /**
     * Transfer header, used to build the product search request and handed back to
     * TransferReceptionActivity when leaving.
     */
    private V2TransferDispatch transferDispatch;


    private V2TransferDispatchLotAdapter transferDispatchLotAdapter;

    private TextView  product_name, product_reference, product_unit, product_quantity, difference_text, date_text;
    private MaterialButton btnProductQty;
    private EditText product_search_text;
    private EditText lot_search_text, lot_quantity_edittext;
    private TextView lot_name_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_reception_lot_v2);

        // All three extras are read as Serializable under these keys; a missing key yields null.
        transferDispatchDetail = (V2TransferDispatchDetail) getIntent().getSerializableExtra("TransferDispatchDetail");
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");
        transferDispatch = (V2TransferDispatch) getIntent().getSerializableExtra("TransferDispatch");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnProductSearch = findViewById(R.id.btnProductSearch);
        ImageButton btnLotSearch = findViewById(R.id.btnLotSearch);

        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        TextView location_text = findViewById(R.id.location_text);
        btnProductQty = findViewById(R.id.btnProductQty);

        product_search_text = findViewById(R.id.product_search_text);
        lot_search_text = findViewById(R.id.lot_search_text);

        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);

        difference_text = findViewById(R.id.difference_text);

        date_text = findViewById(R.id.date_text);
        lot_name_text = findViewById(R.id.lot_name_text);
        lot_quantity_edittext = findViewById(R.id.lot_quantity_edittext);

        // The location code is shown only when a location stock was passed in.
        location_text.setVisibility(locationStock != null ? View.VISIBLE: View.GONE );
        location_text.setText(locationStock != null ? locationStock.LocationCode : "");

        // The finish button calls FinishDetail(false), which on a lot difference only warns and
        // stays, unlike back, which asks.
        fabFinish.setOnClickListener(v -> {
            FinishDetail(false);
        });

        // An empty quantity field counts as 0, which clears the selected lot's picked quantity;
        // e.g. "" gives 0, "3.5" gives 3.5, and "abc" shows the invalid-quantity alert and nothing
        // is saved.
        btnAddLot.setOnClickListener((v)-> {
            String lotQuantity = lot_quantity_edittext.getText().toString().trim();
            double totalQuantity;
            try {
                totalQuantity = !lotQuantity.isEmpty() ? Double.parseDouble(lotQuantity) : 0;
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                return;
            }
            EditLot(totalQuantity);
        });

        // Routed through the onBackPressed override, so back also goes through the lot-difference
        // check.
        btnBack.setOnClickListener(v -> onBackPressed());

        btnProductSearch.setOnClickListener(v -> {
            UpdateDetailBySearch(product_search_text.getText().toString().trim());
        });

        btnLotSearch.setOnClickListener(v -> {
            SearchLot(lot_search_text.getText().toString().trim());
        });

        btnProductQty.setOnClickListener(v -> {
            ManualQuantity();
        });

        transferDispatchLotAdapter = new V2TransferDispatchLotAdapter(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchLotAdapter);

        // Company and warehouse must be read before LoadProduct at the end of onCreate, since its
        // worker thread uses them for the saved-detail lookup.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        // Keeps the soft keyboard hidden on entry, so text normally arrives from a scanner or a
        // deliberate tap.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A trailing newline (e.g. from a barcode scanner) triggers the search
        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The searched value is trimmed, so the trailing newline is not part of the query;
                // the search clears the field, which fires this watcher again with length 0 and so
                // does not repeat.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateDetailBySearch(product_search_text.getText().toString().trim());
                }
            }
        });
        lot_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same newline trigger as the product field, feeding SearchLot; SearchLot empties
                // the field first, so the re-entry sees an empty string and stops.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    SearchLot(lot_search_text.getText().toString().trim());
                }
            }
        });


        // Loads product data and, when a location exists, the lot list, only after the views,
        // adapter and company/warehouse are ready.
        LoadProduct();

        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; FinishDetail(true) asks for confirmation on a lot
        // difference and then opens TransferReceptionActivity.
        FinishDetail(true);
    }

    @Override
    public void onEdit(V2LocationLotStock locationLotStock) {
        // A tapped row is loaded into the edit form exactly as a scanned lot would be.
        SetLotToEdit(locationLotStock);
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                int position = viewHolder.getAdapterPosition();
                // The swiped row becomes the edited lot, so confirming deletes through the same
                // path as the Add button.
                locationLotStockEditing = transferDispatchLotAdapter.get(position);
                if(locationLotStockEditing != null) {
                    // Deleting means saving quantity 0 through EditLot and its checks; choosing No
                    // calls notifyDataSetChanged so the swiped row is drawn again.
                    Runnable runnable =  () -> EditLot(0);
                    Runnable runnableNegative = () -> transferDispatchLotAdapter.notifyDataSetChanged();

                    ShowDialog.YesNo(locationLotStockEditing.LotName, "¿Desea eliminar el lote [" + locationLotStockEditing.LotName + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }


    /**
     * The saved detail is read on a worker thread and the views are updated on the main looper; if
     * nothing is saved, the intent copy stays in use.
     */
    private void LoadProduct(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if(transferDispatchDetail != null) {
                // The saved record is looked up by company, warehouse and the current detail; a
                // null result keeps the existing object.
                V2TransferDispatchDetail transferDispatchDetailSaved = V2TransferDispatchDetail.read(company, warehouse, transferDispatchDetail);
                if(transferDispatchDetailSaved!= null)
                    transferDispatchDetail = transferDispatchDetailSaved;
            }

            handler.post(() -> {
                if (transferDispatchDetail != null) {
                    product_name.setText(transferDispatchDetail.ItemName);
                    product_reference.setText(transferDispatchDetail.ProductReference);
                    product_unit.setText(transferDispatchDetail.ItemUnit);
                    // The requested quantity is always written, but it is visible only when a
                    // location is set.
                    product_quantity.setText(String.valueOf(transferDispatchDetail.TransferRequestQuantity));
                    product_quantity.setVisibility(locationStock != null ? View.VISIBLE: View.GONE );

                    if (locationStock != null) {
                        // The button shows the quantity picked at this location and opens
                        // ManualQuantity when pressed.
                        btnProductQty.setText(String.valueOf(transferDispatchDetail.GetPickedQuantity(locationStock.LocationId)));

                        // LoadLots runs only with a location, and it hides the progress dialog
                        // opened by EditLot, UpdateDetail or the product search.
                        LoadLots();
                    }
                }
            });
        });
    }


    /**
     * Checks run in order and each failure shows an alert and returns before any write: the
     * quantity against the requested quantity, then against the lot's free stock (Stock minus
     * Reserved), then lot quantities already picked at other locations plus this one against the
     * request. Example: request 10, 6 already in lots elsewhere, entry 5 gives 11 > 10, so the
     * alert reports 4 as the allowed amount.
     */
    private void EditLot(double totalQuantity) {

        if (locationLotStockEditing == null)
            return;

        if(totalQuantity > transferDispatchDetail.TransferRequestQuantity){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada en lotes [" + totalQuantity + "] es mayor que la cantidad requerida del producto [" + transferDispatchDetail.TransferRequestQuantity +"].", true);
            return;
        }

        if(totalQuantity > locationLotStockEditing.Stock - locationLotStockEditing.Reserved){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + totalQuantity + "] es mayor que la cantidad disponible ["+ (locationLotStockEditing.Stock - locationLotStockEditing.Reserved)  +"] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if(transferDispatchDetail.GetPickedLotQuantityInOtherLocations(locationStock.LocationId) + totalQuantity > transferDispatchDetail.TransferRequestQuantity){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + totalQuantity + "] es mayor que la cantidad requerida ["+(transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedLotQuantityInOtherLocations(locationStock.LocationId))+"].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando lote", getActivity().getString(R.string.please_wait));
        
        // The lot's previous picked quantity is reset through both the static helper and the
        // detail before the new value is written, so the old value is not counted in the loop's
        // running-total check.
        V2LocationTransitLotDetail.resetPickedQuantity(locationLotStockEditing);
        transferDispatchDetail.resetPickedLotQuantity(locationLotStockEditing);

        for(V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails){
            if(locationTransitDetail.LocationId == locationLotStockEditing.LocationId){
                for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails){
                    // Writes only to lot details at the edited lot's location with the same LotId,
                    // and only while the lot total at that location is still below the requested
                    // quantity.
                    if(locationTransitLotDetail.LocationId == locationLotStockEditing.LocationId && locationTransitLotDetail.LotId == locationLotStockEditing.LotId && transferDispatchDetail.GetPickedLotQuantity(locationLotStockEditing.LocationId) < transferDispatchDetail.TransferRequestQuantity ) {
                        if(totalQuantity > transferDispatchDetail.TransferRequestQuantity){
                            locationTransitLotDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                            totalQuantity -= locationTransitLotDetail.PickedQuantity;
                        }else{
                            // The whole remaining quantity goes to the first matching lot detail
                            // and the remainder drops to 0, so any later match for the same lot is
                            // saved with 0.
                            locationTransitLotDetail.PickedQuantity = totalQuantity;
                            totalQuantity = 0;
                        }

                        // Each matched lot detail is persisted as soon as it is changed.
                        V2LocationTransitLotDetail.updateForDispatch(locationTransitLotDetail);
                    }
                }
            }
        }

        // Drops the selection, then reloads the saved detail so the list and difference reflect
        // the new lot quantity.
        ClearFields();
        LoadProduct();
    }

    /**
     * The field is cleared before validation so the next scan starts empty; an empty query returns
     * silently, with no alert.
     */
    private void SearchLot(String lot){
        lot_search_text.setText("");

        if(lot.isEmpty())
            return;

        // The lot is matched by this location and the scanned text within the detail's lot stock;
        // an unknown lot only raises an alert.
        V2LocationLotStock locationLotStock = transferDispatchDetail.GetLocationLotStock(locationStock.LocationId, lot);
        if(locationLotStock == null){
            ShowDialog.Alert("No encontrado!", "Lote [" + lot + "] no encontrado.", true);
        }else {
            SetLotToEdit(locationLotStock);
        }
    }

    /**
     * Fills the form with the lot's name, expiration date and its current picked quantity for this
     * detail, then moves focus to the quantity field for the next entry.
     */
    private void SetLotToEdit(V2LocationLotStock locationLotStock){
        lot_name_text.setText(locationLotStock.LotName);
        date_text.setText(locationLotStock.LotExpirationDate);
        lot_quantity_edittext.setText(String.valueOf(locationLotStock.GetPickedQuantity(transferDispatchDetail)));
        lot_quantity_edittext.requestFocus();

        // Storing the lot here is what lets the Add button and EditLot act on it.
        locationLotStockEditing = locationLotStock;
    }

    /**
     * Empties the lot form and returns focus to lot search so the next scan goes there; EditLot
     * returns without doing anything until a new lot is chosen.
     */
    private void ClearFields(){
        lot_name_text.setText("");
        date_text.setText("");
        lot_quantity_edittext.setText("");

        lot_search_text.requestFocus();

        locationLotStockEditing = null;
    }

    /**
     * The executor only posts back to the main looper, so the clear, refill and difference update
     * all run on the UI thread.
     */
    private void LoadLots() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            handler.post(() -> {
                transferDispatchLotAdapter.clear();
                transferDispatchLotAdapter.set(transferDispatchDetail.GetLocationLotsInProcess(locationStock.LocationId), transferDispatchDetail);
                // Difference equals product quantity picked here minus lot quantity picked here;
                // e.g. 8 picked and 5 in lots shows 3, the value FinishDetail also checks.
                difference_text.setText(String.valueOf(transferDispatchDetail.GetPickedQuantity(locationStock.LocationId) -  transferDispatchDetail.GetPickedLotQuantity(locationStock.LocationId)));

                Repository.hideProgressDialog();
            });
        });
    }


    /**
     * Runs only when a detail exists and the SetQuantityOnClick setting is on; otherwise pressing
     * the quantity button does nothing.
     */
    private void ManualQuantity(){
        if(transferDispatchDetail != null && Setting.read().SetQuantityOnClick) {
            if (locationStock == null) {
                ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
                return;
            }

            // The product's stock at this location is re-read from storage; if there is no record
            // the product is reported unavailable and no dialog opens.
            V2LocationStock locationStockReaded = V2LocationStock.read(company, transferDispatchDetail, locationStock.LocationId);
            if (locationStockReaded == null) {
                ShowDialog.Alert("No disponible!", "Producto [" + transferDispatchDetail.ProductReference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
                return;
            }

            double quantity = transferDispatchDetail.GetPickedQuantity(locationStock.LocationId);
            // Reads the entered text from ShowDialog.editedText after the dialog closes; empty
            // input shows an alert, otherwise MathUtils.roundStringToDouble turns the text and the
            // current quantity into the value passed to UpdateDetail.
            Runnable runnableQuantity = () -> {
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                } else {
                    UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, quantity));
                }
            };

            // The dialog subtitle shows picked/requested, e.g. "4.0/10.0", and the field is
            // prefilled with the current picked quantity.
            ShowDialog.Edit(transferDispatchDetail.ProductReference, transferDispatchDetail.ItemName, quantity + "/" + transferDispatchDetail.TransferRequestQuantity, runnableQuantity, String.valueOf(quantity), 10, true);
        }
    }

    /**
     * Same three-stage validation as EditLot but at product level: the requested quantity,
     * GetStockQuantity at this location, then quantities picked at other locations plus the new
     * value. Example: request 10, 7 picked elsewhere, entry 4 gives 11 > 10 and the alert shows 3.
     */
    private void UpdateDetail(double quantity){
        if(quantity > transferDispatchDetail.TransferRequestQuantity){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida ["+transferDispatchDetail.TransferRequestQuantity+"].", true);
            return;
        }

        if(quantity > transferDispatchDetail.GetStockQuantity(locationStock.LocationId)){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad disponible ["+transferDispatchDetail.GetStockQuantity(locationStock.LocationId)+"] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if(transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId) + quantity > transferDispatchDetail.TransferRequestQuantity){
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida ["+(transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId))+"].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // Every transit detail for this location gets the quantity and is persisted; because of
        // the first check, the else branch assigns the full value.
        for(V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails){
            if(locationStock.LocationId == locationTransitDetail.LocationId) {
                if(quantity > transferDispatchDetail.TransferRequestQuantity){
                    locationTransitDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                    quantity -= locationTransitDetail.PickedQuantity;
                }else{
                    locationTransitDetail.PickedQuantity = quantity;
                    quantity = 0;
                }

                V2LocationTransitDetail.updateForDispatch(locationTransitDetail);
            }
        }

        ClearFields();
        LoadProduct();
    }

    /**
     * Clears the field first, then needs a non-empty reference and a location before anything is
     * searched.
     */
    private void UpdateDetailBySearch(String product){
        product_search_text.setText("");

        if(product.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }


        if(locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // A new local detail shadows the field; it only carries the query (company, cost
            // center, the origin warehouse of the transfer and the typed reference), so the field
            // is not changed here.
            V2TransferDispatchDetail transferDispatchDetail = new V2TransferDispatchDetail();
            transferDispatchDetail.CompanyCode = transferDispatch.CompanyCode;
            transferDispatchDetail.CostCenterCode = transferDispatch.CostCenterCode;
            transferDispatchDetail.WarehouseCode = transferDispatch.OriginWarehouseCode;
            transferDispatchDetail.ProductReference = product;


            // Callbacks for the API call: on success the product is reloaded, one callback only
            // hides the progress dialog, and another hides it and opens the manual quantity
            // dialog.
            Runnable onConnected = TransferReceptionLotActivity.this::LoadProduct;
            Runnable runnableManualQuantity = () -> {
                Repository.hideProgressDialog();
                ManualQuantity();
            };

            Runnable onHidProgress = Repository::hideProgressDialog;

            Runnable tryConnection  = () ->
                    V2TransferDispatchDetailApi.SearchForReception(transferDispatchDetail, locationStock, transferDispatch.TransferRequestCode, onConnected, onHidProgress, runnableManualQuantity, company);

            Runnable onNotConnected = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // With a network the search API is called; without one the progress dialog is hidden
            // and a "not connected" toast is shown.
            Connectivity.isNetworkAvailable(false, tryConnection, onNotConnected);

            // RESULT_OK is posted after the connectivity call returns, whichever branch it took.
            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    /**
     * Compares product quantity and lot quantity picked at this location; with no location both
     * are 0, so it moves on at once.
     */
    private void FinishDetail(boolean ask){
        double pickedQuantity = locationStock != null ? transferDispatchDetail.GetPickedQuantity(locationStock.LocationId) : 0;
        double pickedQuantityLot = locationStock != null ? transferDispatchDetail.GetPickedLotQuantity(locationStock.LocationId) : 0;
        double difference = pickedQuantity - pickedQuantityLot;

        Runnable runnable = this::GoToTransferDispatchActivity;
        // Example: 8 picked and 5 in lots gives a difference of 3; back (ask true) offers to
        // continue anyway, while the finish button only alerts and stays on the screen.
        if(difference != 0){
            if (ask){
                ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Existe diferencia entre la cantidad cargada ["+pickedQuantity+"] y la cantidad en lotes [ "+ pickedQuantityLot +" ].", runnable);
            }else{
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada ["+pickedQuantity+"] y la cantidad en lotes [ "+ pickedQuantityLot +" ].", true);
            }
        }else{
            runnable.run();
        }
    }

    /**
     * Returns to the reception list with the caller's class name, the location code ("" when there
     * is none) and the transfer header.
     */
    private void GoToTransferDispatchActivity(){
        Bundle extras = new Bundle();
        extras.putString("activity", TransferReceptionLotActivity.class.getName());
        extras.putString("LocationCode", locationStock != null ? locationStock.LocationCode : "");
        extras.putSerializable("TransferDispatch", transferDispatch);

        openActivity(TransferReceptionActivity.class, true, extras);
    }
}
