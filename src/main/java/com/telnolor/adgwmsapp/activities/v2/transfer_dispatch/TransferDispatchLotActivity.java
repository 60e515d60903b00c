/*
 * Lets the user pick lots for one product of a transfer dispatch at one location. The detail, the
 * location stock and the transfer request arrive as intent extras. LoadProduct re-reads the saved
 * detail on a worker thread, fills the product fields on the main thread and then calls LoadLots
 * to fill the lot list and the product-minus-lots difference. The product quantity is set by
 * entering a reference, which runs the dispatch detail API search, or through the manual-quantity
 * dialog. Lot quantities are set by entering a lot, tapping a row or swiping a row to zero it;
 * each edit is validated, written to the detail's transit records, then the fields are cleared and
 * the LoadProduct and LoadLots chain runs again.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_dispatch;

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
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The adapter reports row taps through ActionCallback, and onEdit passes the tapped lot to the
 * same editor that lot search uses.
 */
public class TransferDispatchLotActivity extends BaseActivity implements V2TransferDispatchLotAdapter.ActionCallback {

    private RecyclerView recyclerView;
    private V2TransferDispatchLotAdapter transferDispatchLotAdapter;
    // Objects
    private Company company;
    private Warehouse warehouse;
    /**
     * Location being picked, which may be null; every method that needs an id uses 0 when it is
     * null, and the product entry paths refuse to run without it.
     */
    private V2LocationStock locationStock;
    /**
     * Holds the LocationTransitDetails that the quantity edits mutate; LoadProduct replaces it
     * with the saved copy whenever one is found.
     */
    private V2TransferDispatchDetail transferDispatchDetail;
    /**
     * Lot currently loaded into the edit fields. EditLot does nothing while it is null.
     * SetLotToEdit and the swipe confirmation set it, and ClearFields resets it to null.
     */
    private V2LocationLotStock locationLotStockEditing;
    /**
     * Supplies the company, cost center, origin warehouse and request code for the product search,
     * and is handed back when returning to the dispatch screen.
     */
    private V2TransferRequest transferRequest;
    // Fields
    private TextView product_name;
    /**
     * Shows the quantity picked at the current location and opens the manual-quantity dialog when
     * tapped.
     */
    private MaterialButton btnProductQty;
    private TextView product_reference;
    private TextView product_unit, date_text;
    private TextView product_quantity, difference_text;
    private EditText product_search_text, lot_search_text;
    private TextView lot_name_text;
    private EditText lot_quantity_edittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch_lot_v2);

        // A missing extra comes back as null; a null locationStock makes the screen work with
        // location id 0.
        transferDispatchDetail = (V2TransferDispatchDetail) getIntent().getSerializableExtra("TransferDispatchDetail");
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");
        transferRequest = (V2TransferRequest) getIntent().getSerializableExtra("TransferRequest");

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

        // The location label is hidden entirely when no location was passed.
        location_text.setVisibility(locationStock != null ? View.VISIBLE : View.GONE);
        location_text.setText(locationStock != null ? locationStock.LocationCode : "");
        fabFinish.setOnClickListener(view -> FinishDetail(false));
        btnAddLot.setOnClickListener(view -> {
            try {
                // An empty field is read as 0, which clears the lot's picked quantity, and "2.5"
                // becomes 2.5. Text that does not parse throws NumberFormatException, which the
                // catch below turns into an alert.
                EditLot(!lot_quantity_edittext.getText().toString().trim().isEmpty() ? Double.parseDouble(lot_quantity_edittext.getText().toString().trim()) : 0);
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            }
        });
        // Routed through onBackPressed so the on-screen back button gets the same lot-difference
        // check as the system back action.
        btnBack.setOnClickListener(view -> onBackPressed());
        btnProductSearch.setOnClickListener(view -> UpdateDetailBySearch(product_search_text.getText().toString().trim()));
        btnLotSearch.setOnClickListener(view -> SearchLot(lot_search_text.getText().toString().trim()));
        btnProductQty.setOnClickListener(view -> ManualQuantity());

        transferDispatchLotAdapter = new V2TransferDispatchLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchLotAdapter);
        // Company and warehouse must be read before LoadProduct runs at the end of onCreate,
        // because its background read uses both.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        // Keeps the on-screen keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Lectura de boton pistola
        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int textStart, int textCount, int textAfter) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int textStart, int textBefore, int textCount) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Searches only when the last character is a newline: "ABC123\n" searches for
                // "ABC123" after trimming, and text without the newline just waits. The search
                // clears the field, and the watcher then fires again with length 0, so this check
                // stops that from searching a second time.
                if (editable.length() > 0) {
                    if (editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n"))
                        UpdateDetailBySearch(product_search_text.getText().toString().trim());
                }
            }
        });
        // Same newline-triggered handling as the product field, but it runs the lot search.
        lot_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int textStart, int textCount, int textAfter) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int textStart, int textBefore, int textCount) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    if (editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n"))
                        SearchLot(lot_search_text.getText().toString().trim());
                }
            }
        });

        // LoadProduct chains into LoadLots, so both the product fields and the lot list are filled
        // from this single call.
        LoadProduct();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Passes exit=true, so a lot difference asks Yes/No instead of only alerting. Leaving
        // happens through GoToTransferDispatchActivity, not through the default back handling.
        FinishDetail(true);
    }

    @Override
    public void onEdit(V2LocationLotStock locationLotStock) {
        SetLotToEdit(locationLotStock);
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                // Position is read from the swiped holder and used to fetch the lot from the
                // adapter; a null lot means no dialog is shown.
                int position = viewHolder.getAdapterPosition();
                V2LocationLotStock swipedLot = transferDispatchLotAdapter.get(position);

                if (swipedLot != null) {
                    // Confirming makes the swiped lot the edited lot and calls EditLot(0), which
                    // sets its picked quantity to zero through the usual validation and save path.
                    Runnable runnable = () -> {
                        locationLotStockEditing = swipedLot;
                        EditLot(0);
                    };
                    // Declining redraws the whole list, so the swiped row is shown again.
                    Runnable runnableNegative = () -> transferDispatchLotAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(swipedLot.LotName, "¿Desea eliminar el lote [" + swipedLot.LotName + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Re-reads the saved detail on a single-use background thread and keeps the intent copy when
     * nothing is saved. It then posts to the main thread to fill the product name, reference,
     * unit, requested quantity and picked quantity for this location, and calls LoadLots. Nothing
     * is shown when there is no detail.
     */
    private void LoadProduct() {
        // Executor
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (transferDispatchDetail != null) {
                V2TransferDispatchDetail transferDispatchDetailSaved = V2TransferDispatchDetail.read(
                        company, warehouse, transferDispatchDetail);

                if (transferDispatchDetailSaved != null)
                    transferDispatchDetail = transferDispatchDetailSaved;
            }

            handler.post(() -> {
                if (transferDispatchDetail != null) {
                    product_name.setText(transferDispatchDetail.ItemName);
                    product_reference.setText(transferDispatchDetail.ProductReference);
                    product_unit.setText(transferDispatchDetail.ItemUnit);
                    product_quantity.setText(String.valueOf(transferDispatchDetail.TransferRequestQuantity));
                    // The requested quantity is shown only when a location is set.
                    product_quantity.setVisibility(locationStock != null ? View.VISIBLE : View.GONE);
                    btnProductQty.setText(String.valueOf(transferDispatchDetail.GetPickedQuantity(locationStock != null ? locationStock.LocationId : 0)));
                    LoadLots();
                }
            });
        });
        // The task already submitted still runs; shutdown only stops the executor from taking new
        // tasks, so its thread ends after this one load.
        executor.shutdown();
    }

    /**
     * Runs three checks in order before writing anything. Example: with 10 requested and a lot
     * with Stock 8 and Reserved 3, 5 is available, so entering 6 fails the second check. Entering
     * 4 while 7 are already lot-picked at other locations gives 11 > 10, and the third alert shows
     * 3 as the remaining quantity.
     */
    private void EditLot(double quantity) {
        if (locationLotStockEditing == null) return;
        int locationId = locationStock != null ? locationStock.LocationId : 0;

        if (quantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada en lotes [" + quantity + "] es mayor que la cantidad requerida del producto [" +
                    transferDispatchDetail.TransferRequestQuantity + "].", true);
            return;
        }

        if (quantity > (locationLotStockEditing.Stock - locationLotStockEditing.Reserved)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad disponible [" +
                    (locationLotStockEditing.Stock - locationLotStockEditing.Reserved) + "] en la ubicación [" + (locationStock != null ? locationStock.LocationCode : "") + "].", true);
            return;
        }

        if ((transferDispatchDetail.GetPickedLotQuantityInOtherLocations(locationId) + quantity) > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida [" +
                    (transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedLotQuantityInOtherLocations(locationId)) + "].", true);
            return;
        }

        // The progress dialog opened here is closed by LoadLots at the end of the reload chain
        // that starts below.
        Repository.showProgressDialog("Actualizando lote", this.getActivity().getString(R.string.please_wait));
        // Reset Picked Quantities
        V2LocationTransitLotDetail.resetPickedQuantity(locationLotStockEditing);
        transferDispatchDetail.resetPickedLotQuantity(locationLotStockEditing);
        // Assign the quantity to the matching location and lot
        for (V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails) {
            if (locationTransitDetail.LocationId == locationLotStockEditing.LocationId) {
                for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails) {
                    if (locationTransitLotDetail.LocationId == locationLotStockEditing.LocationId && locationTransitLotDetail.LotId == locationLotStockEditing.LotId &&
                            transferDispatchDetail.GetPickedLotQuantity(locationLotStockEditing.LocationId) < transferDispatchDetail.TransferRequestQuantity) {
                        // Caps the assignment at the requested quantity and carries the remainder;
                        // with 10 requested and 4 entered, the else branch stores 4 and leaves 0
                        // for any later matching row.
                        if (quantity > transferDispatchDetail.TransferRequestQuantity) {
                            locationTransitLotDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                            quantity = quantity - locationTransitLotDetail.PickedQuantity;
                        } else {
                            locationTransitLotDetail.PickedQuantity = quantity;
                            quantity = 0;
                        }
                        // Each record is persisted as soon as its quantity is set inside the loop.
                        V2LocationTransitLotDetail.updateForDispatch(locationTransitLotDetail);
                    }
                }
            }
        }

        // Clearing drops the edited lot before the reload, so the next entry starts fresh and the
        // screen shows the re-read saved detail.
        ClearFields();
        LoadProduct();
    }

    /**
     * The field is cleared before the empty check, so an empty or newline-only entry just resets
     * the field. Lookup uses the current location id and the entered lot text; no match shows an
     * alert.
     */
    private void SearchLot(String string) {
        lot_search_text.setText("");
        if (string.isEmpty()) return;
        V2LocationLotStock locationLotStock = transferDispatchDetail.GetLocationLotStock(locationStock != null ? locationStock.LocationId : 0, string);

        if (locationLotStock == null)
            ShowDialog.Alert("No encontrado!", "Lote [" + string + "] no encontrado.", true);
        else SetLotToEdit(locationLotStock);
    }

    /**
     * Fills the editor with the lot's name, expiration date and current picked quantity for this
     * detail. It moves focus to the quantity field and records the lot so that btnAddLot edits
     * this lot.
     */
    private void SetLotToEdit(V2LocationLotStock locationLotStock) {
        lot_name_text.setText(locationLotStock.LotName);
        date_text.setText(locationLotStock.LotExpirationDate);
        lot_quantity_edittext.setText(String.valueOf(locationLotStock.GetPickedQuantity(transferDispatchDetail)));
        lot_quantity_edittext.requestFocus();
        locationLotStockEditing = locationLotStock;
    }

    /**
     * Focus goes back to the lot search field, so the next entry starts a new lot lookup.
     */
    private void ClearFields() {
        lot_name_text.setText("");
        date_text.setText("");
        lot_quantity_edittext.setText("");
        lot_search_text.requestFocus();
        locationLotStockEditing = null;
    }

    /**
     * The worker task only posts to the main thread, so the adapter and text updates all happen on
     * the main thread. The difference shown is the product picked quantity minus the lot picked
     * quantity at this location: 10 picked with 7 in lots shows 3, the same value FinishDetail
     * checks.
     */
    private void LoadLots() {
        // Executor
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            handler.post(() -> {
                int locationId = locationStock != null ? locationStock.LocationId : 0;
                transferDispatchLotAdapter.clear();
                transferDispatchLotAdapter.set(transferDispatchDetail.GetLocationLotsInProcess(locationId), transferDispatchDetail);
                difference_text.setText(String.valueOf(transferDispatchDetail.GetPickedQuantity(locationId) -
                        transferDispatchDetail.GetPickedLotQuantity(locationId)));
                // Closes the progress dialog opened by EditLot, UpdateDetail or the product
                // search.
                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    /**
     * Acts only when a detail exists and the SetQuantityOnClick setting is on. It needs a location
     * and a stock record for the product there. The dialog is prefilled with the current picked
     * quantity and titled picked/requested, such as "3.0/10.0".
     */
    private void ManualQuantity() {
        if (transferDispatchDetail != null && Setting.read().SetQuantityOnClick) {
            if (locationStock == null) {
                ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
                return;
            }

            V2LocationStock locationStockReaded = V2LocationStock.read(company, transferDispatchDetail, locationStock.LocationId);
            if (locationStockReaded == null) {
                ShowDialog.Alert("No disponible!", "Producto [" + transferDispatchDetail.ProductReference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
                return;
            }

            double pickedQuantity = transferDispatchDetail.GetPickedQuantity(locationStock.LocationId);
            // Reads the shared ShowDialog.editedText after the dialog confirms; empty text alerts,
            // and any other text is rounded by MathUtils with the current picked quantity passed
            // along, then validated by UpdateDetail.
            Runnable runnableQuantity = () -> {
                if (ShowDialog.editedText.isEmpty())
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                else UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity));
            };

            ShowDialog.Edit(transferDispatchDetail.ProductReference, transferDispatchDetail.ItemName,
                    pickedQuantity + "/" + transferDispatchDetail.TransferRequestQuantity, runnableQuantity,
                    String.valueOf(pickedQuantity), 10, true);
        }
    }

    /**
     * Only called after ManualQuantity has checked that locationStock is set. Example with 10
     * requested: if 6 are in stock here, entering 8 fails the second check; if 5 are picked at
     * other locations, entering 6 gives 11 > 10 and the alert shows 5 remaining.
     */
    private void UpdateDetail(double enteredQuantity) {
        if (enteredQuantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" +
                    transferDispatchDetail.TransferRequestQuantity + "].", true);
            return;
        }

        if (enteredQuantity > transferDispatchDetail.GetStockQuantity(locationStock.LocationId)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad disponible [" +
                    transferDispatchDetail.GetStockQuantity(locationStock.LocationId) + "] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if ((transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId) + enteredQuantity) > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" +
                    (transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedQuantityInOtherLocations(locationStock.LocationId)) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", this.getActivity().getString(R.string.please_wait));
        // The pick time is stamped and the detail saved before the transit rows are updated.
        transferDispatchDetail.PickedDateTime = DateTimeUtils.getDateTime24();
        transferDispatchDetail.save();

        for (V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails) {
            if (locationStock.LocationId == locationTransitDetail.LocationId) {
                // Each transit row for this location receives the quantity, capped at the
                // requested amount, and any remainder carries to the next matching row; with 10
                // requested and 6 entered, the first row gets 6 and any later row gets 0.
                if (enteredQuantity > transferDispatchDetail.TransferRequestQuantity) {
                    locationTransitDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                    enteredQuantity = enteredQuantity - locationTransitDetail.PickedQuantity;
                } else {
                    locationTransitDetail.PickedQuantity = enteredQuantity;
                    enteredQuantity = 0;
                }

                V2LocationTransitDetail.updateForDispatch(locationTransitDetail);
            }
        }

        ClearFields();
        LoadProduct();
    }

    /**
     * Clears the field first, then requires a non-empty reference and a location before starting
     * the network search.
     */
    private void UpdateDetailBySearch(String criteria) {
        product_search_text.setText("");

        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        // Executor
        Repository.showProgressDialog("Buscando producto", this.getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // A new query object that shadows the field; the field itself is only refreshed when
            // the success callback runs LoadProduct.
            V2TransferDispatchDetail transferDispatchDetail = new V2TransferDispatchDetail();
            transferDispatchDetail.CompanyCode = transferRequest.CompanyCode;
            transferDispatchDetail.CostCenterCode = transferRequest.CostCenterCode;
            transferDispatchDetail.WarehouseCode = transferRequest.OriginWarehouse;
            transferDispatchDetail.ProductReference = criteria;
            // Call api
            Runnable runnable = this::LoadProduct;
            Runnable runnableManual = () -> {
                Repository.hideProgressDialog();
                ManualQuantity();
            };
            Runnable runnableProgress = Repository::hideProgressDialog;
            // Search receives three callbacks: LoadProduct, which reloads the screen; one that
            // only closes the progress dialog; and one that closes it and opens the
            // manual-quantity dialog.
            Runnable runnableApi = () -> V2TransferDispatchDetailApi.Search(transferDispatchDetail, locationStock, transferRequest.TransferRequestCode, runnable, runnableProgress, runnableManual, company);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // Check internet
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // Post effect
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Compares product and lot picked quantities at this location with exact double inequality.
     * When they are equal, for example 10 and 10, it returns at once. When they differ, back
     * (exit=true) asks for confirmation and the finish button (exit=false) only alerts and stays.
     */
    private void FinishDetail(boolean exit) {
        int locationId = locationStock != null ? locationStock.LocationId : 0;
        double quantity = transferDispatchDetail.GetPickedQuantity(locationId);
        double quantityLots = transferDispatchDetail.GetPickedLotQuantity(locationId);
        double difference = quantity - quantityLots;
        Runnable runnable = this::GoToTransferDispatchActivity;

        if (difference != 0) {
            if (exit)
                ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Existe diferencia entre la cantidad cargada [" + quantity +
                        "] y la cantidad en lotes [ " + quantityLots + " ].", runnable);
            else
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada [" + quantity +
                        "] y la cantidad en lotes [ " + quantityLots + " ].", true);
        } else runnable.run();
    }

    /**
     * Passes this activity's class name, the location code ("" when none) and the transfer request
     * to the dispatch screen.
     */
    private void GoToTransferDispatchActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("activity", TransferDispatchLotActivity.class.getName());
        bundle.putString("LocationCode", locationStock != null ? locationStock.LocationCode : "");
        bundle.putSerializable("TransferRequest", transferRequest);
        openActivity(TransferDispatchActivity.class, true, bundle);
    }
}
