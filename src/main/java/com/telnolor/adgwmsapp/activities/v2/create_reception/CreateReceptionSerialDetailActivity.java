/*
 * Activity for capturing serial numbers against one purchase-order reception detail line, either
 * for the whole line or for one location when a location id above 0 is passed. onCreate reads the
 * ids from the intent, wires the buttons and the scan field, then calls LoadReceptionDetail. That
 * method loads the detail on a worker thread, fills the header on the main thread and then calls
 * LoadSerials, which refills the list and shows how many serials are still missing. Adding,
 * editing, swiping away serials and changing the quantity all end by reloading through these two
 * methods. Most methods read purchaseOrderReceptionDetail, so they depend on LoadReceptionDetail
 * having set it first.
 */
package com.telnolor.adgwmsapp.activities.v2.create_reception;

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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.reception.ReceptionSerialAdapter;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderReceptionDetailApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementing the adapter's ActionCallback lets an edit action on a list row arrive in onEdit.
 */
public class CreateReceptionSerialDetailActivity extends BaseActivity implements ReceptionSerialAdapter.ActionCallback {

    /**
     * Ids come from intent extras and are 0 when an extra is absent; a locationId of 0 selects
     * whole-line mode, and any value above 0 selects location mode throughout the class.
     */
    private int purchaseOrderDetailId;
    private int purchaseOrderId;
    private int locationId;
    private EditText search_text;
    private TextView product_name;
    private TextView product_unit;
    private TextView product_reference;
    private TextView product_quantity;
    private MaterialButton btnProductQty;
    private EditText serial_name_edittext;
    private ReceptionSerialAdapter receptionSerialAdapter;
    private RecyclerView recyclerView;
    /**
     * Set only on the worker thread in LoadReceptionDetail, so it stays null until the first load
     * finishes and is replaced on every reload.
     */
    private PurchaseOrderReceptionDetail purchaseOrderReceptionDetail;
    private Warehouse warehouse;
    /**
     * When non-null, the next Add press renames this document instead of creating a new one;
     * AddSerial resets it to null after a successful update.
     */
    private V2SerialDocument serialDocumentEditing;
    /**
     * Shows expected quantity minus the number of loaded serials; FinishDetail makes the same
     * comparison to decide whether leaving is allowed.
     */
    private TextView difference_text;
    private LinearProgressIndicator progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reception_serial_detail);

        // The hasExtra checks give the same 0 that getIntExtra's default would give.
        purchaseOrderDetailId = getIntent().hasExtra("PurchaseOrderDetailId") ? getIntent().getIntExtra("PurchaseOrderDetailId", 0) : 0;
        purchaseOrderId = getIntent().hasExtra("PurchaseOrderId") ? getIntent().getIntExtra("PurchaseOrderId", 0) : 0;
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId", 0) : 0;

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        MaterialButton btnAdd = findViewById(R.id.btnAdd);
        btnProductQty = findViewById(R.id.btnProductQty);

        search_text = findViewById(R.id.search_text);
        progressBar = findViewById(R.id.progressBar);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);
        difference_text = findViewById(R.id.difference_text);
        serial_name_edittext = findViewById(R.id.serial_name_edittext);

        fabFinish.setOnClickListener(view -> FinishDetail());
        btnAdd.setOnClickListener(view -> {
            // The serial is trimmed and upper-cased before lookup and save, so a typed " ab12 " is
            // checked and stored as "AB12".
            String serial = serial_name_edittext.getText().toString().trim().toUpperCase();
            AddSerial(serial);
        });

        btnBack.setOnClickListener(view -> onBackPressed());
        btnProductQty.setOnClickListener(view -> EditQuantity());

        // The warehouse comes from the active company's catalog code; its WarehouseCode is written
        // into new serials and transit records and is sent to the APIs.
        Company company = Company.readActive();
        this.warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        receptionSerialAdapter = new ReceptionSerialAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(receptionSerialAdapter);

        // The soft keyboard starts hidden. The touch listener on the search field returns true,
        // which consumes the touch, so the field only takes focus and its default touch handling
        // does not run.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search runs only when the last typed character is a newline; for example
                // "REF9\n" leads to UpdateBySearch("REF9"), because trim drops the newline.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateBySearch(search_text.getText().toString().trim());
                }
            }
        });

        search_text.setOnTouchListener((v, event) -> {
            search_text.requestFocus();
            return true;
        });

        LoadReceptionDetail();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back always opens CreateReceptionActivity with the order id instead of using the default
        // back behaviour.
        GoToCreateReceptionActivity();
    }

    @Override
    public void onEdit(V2SerialDocument serialDocument) {
        serial_name_edittext.setText(serialDocument.SerialNumber);
        serialDocumentEditing = serialDocument;
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The swiped row is resolved by adapter position. Confirming deletes the document
                // and reloads the list. Declining calls notifyDataSetChanged so the swiped-away
                // row is drawn back in place.
                int swipedPosition = viewHolder.getAdapterPosition();
                V2SerialDocument serialDocument = receptionSerialAdapter.get(swipedPosition);

                if (serialDocument != null) {
                    Runnable runnable = () -> {
                        V2SerialDocument.delete(serialDocument);
                        LoadSerials();
                    };
                    Runnable runnableNegative = () -> receptionSerialAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(serialDocument.Reference, "¿Desea eliminar el serial [" + serialDocument.SerialNumber + "]?", runnable, runnableNegative);
                }
            }
        };

        // ItemTouchHelper carries the swipe gesture from the callback to the RecyclerView.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE rather than GONE keeps the bar's layout space, so the screen does not shift
        // when it toggles.
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    private void LoadReceptionDetail() {
        // Each call creates its own single-thread executor. shutdown after execute lets the queued
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            purchaseOrderReceptionDetail = PurchaseOrderReceptionDetail.readByOrder(purchaseOrderDetailId);

            handler.post(() -> {
                if (purchaseOrderReceptionDetail != null) {

                    // Text shows current quantity over pending quantity: with Quantity 3,
                    // PurchaseOrderQuantity 10 and Received 4 it reads 3 over 6, using the
                    // numbers' default string forms.
                    String orderQty = purchaseOrderReceptionDetail.Quantity + " / " + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);

                    product_name.setText(purchaseOrderReceptionDetail.ProductName);
                    product_reference.setText(purchaseOrderReceptionDetail.ProductReference);
                    product_unit.setText(purchaseOrderReceptionDetail.Unit);
                    product_quantity.setText(orderQty);
                    // In location mode the header shows the whole-line figure, and the button
                    // shows the figure for this location.
                    product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);
                    if (locationId > 0) {
                        V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);

                        // With no transit record for this location, the button keeps whatever text
                        // it had before.
                        if (locationTransitDetail != null) {
                            String locationQty = locationTransitDetail.PickedQuantity + " / " + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);
                            btnProductQty.setText(locationQty);
                        }
                    } else {
                        btnProductQty.setText(orderQty);
                    }
                    // LoadSerials is called only after the detail is non-null, because it reads
                    // the detail's PurchaseOrderDetailId.
                    LoadSerials();
                }
            });
        });
        executor.shutdown();
    }

    private void AddSerial(String serial) {
        // An empty input is ignored before the progress bar is shown, so no spinner is left
        // running.
        if (serial.isEmpty()) return;

        showProgressBar();

        V2SerialDocument serialDocument;
        // The duplicate lookup is scoped the same way as the list: by detail and location in
        // location mode, by detail alone otherwise.
        if(this.locationId > 0) {
            serialDocument = V2SerialDocument.read(serial, purchaseOrderReceptionDetail.PurchaseOrderDetailId, this.locationId);
        } else {
            serialDocument = V2SerialDocument.read(serial, purchaseOrderReceptionDetail.PurchaseOrderDetailId);
        }

        if (serialDocumentEditing != null) {

            // While editing, a match counts as a duplicate only when it is a different document by
            // id; re-entering the serial of the document being edited is accepted.
            if (serialDocument != null && !serialDocument.getId().equals(serialDocumentEditing.getId())) {
                ShowDialog.Alert("Serial existe!", "El serial [" + serialDocument.SerialNumber + "] ya existe.", true);
                hideProgressBar();
            } else {
                serialDocumentEditing.SerialNumber = serial;
                serialDocumentEditing.LocationId = locationId;
                V2SerialDocument.update(serialDocumentEditing);
                // Clearing the edit target before ClearFields makes the next Add create a new
                // serial.
                serialDocumentEditing = null;
                ClearFields();
            }
        } else {

            if (serialDocument != null) {
                ShowDialog.Alert("Serial existe!", "El serial [" + serialDocument.SerialNumber + "] ya existe.", true);
                hideProgressBar();
            } else {

                serialDocument = new V2SerialDocument();
                serialDocument.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                serialDocument.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                // New serials leave the document fields empty or zero. ItemId takes the same
                // PurchaseOrderDetailId that the read and readAll calls here are given, and
                // LocationId records the current scope.
                serialDocument.TransactionCode = "2";
                serialDocument.DocumentCode = "";
                serialDocument.DocumentId = 0;
                serialDocument.Date = "";
                serialDocument.Reference = purchaseOrderReceptionDetail.ProductReference;
                serialDocument.SerialId = 0;
                serialDocument.SerialNumber = serial;
                serialDocument.WarehouseCode = warehouse.WarehouseCode;
                serialDocument.Notes = "";
                serialDocument.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                serialDocument.LocationId = locationId;
                serialDocument.save();
            }

            // Only the create path reaches this; the duplicate path has already hidden the bar,
            // and reloading the list does no harm.
            ClearFields();
        }

    }

    private void ClearFields() {
        serial_name_edittext.setText("");
        serial_name_edittext.requestFocus();
        // Reloading refreshes the list and the difference, and LoadSerials hides the progress bar
        // that AddSerial showed.
        LoadSerials();
    }

    private void LoadSerials() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            List<V2SerialDocument> list;
            if(locationId > 0){
                list = V2SerialDocument.readAll(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
            } else {
                list = V2SerialDocument.readAll(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId);
            }

            handler.post(() -> {
                // The adapter is cleared and then given the new list. The cast assumes readAll
                // returns an ArrayList.
                receptionSerialAdapter.clear();
                receptionSerialAdapter.set((ArrayList<V2SerialDocument>) list);

                if(locationId > 0){
                    V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId, this.locationId);
                    // In location mode the difference is picked quantity minus serial count; with
                    // PickedQuantity 5 and 3 serials it shows 2.0, and with no transit record it
                    // shows 0.0.
                    double difference = locationTransitDetail != null ? (locationTransitDetail.PickedQuantity - list.size()) : 0;
                    difference_text.setText(String.valueOf(difference));
                } else {
                    // In whole-line mode the difference is the line's Quantity minus the serial
                    // count.
                    difference_text.setText(String.valueOf(this.purchaseOrderReceptionDetail.Quantity - list.size()));
                }

                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    private void EditQuantity() {
        // Quantity editing is gated by the SetQuantityOnClick setting; when it is off, the button
        // press does nothing.
        Setting setting = Setting.read();
        if (!setting.SetQuantityOnClick) {
            return;
        }

        if (locationId > 0) {
            V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);

            // Runs when the dialog is confirmed. It reads the shared ShowDialog.editedText,
            // rejects empty input, and otherwise parses it as a double for UpdateByLocation.
            Runnable runnable = () -> {
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                } else {
                    UpdateByLocation(this.purchaseOrderReceptionDetail, locationTransitDetail, Double.parseDouble(ShowDialog.editedText));
                }
            };

            // The dialog is prefilled with this location's picked quantity, or 0.0 when the
            // location has no transit record yet.
            ShowDialog.Edit(
                    this.purchaseOrderReceptionDetail.ProductReference,
                    this.purchaseOrderReceptionDetail.ProductName,
                    "",
                    runnable,
                    String.valueOf(locationTransitDetail != null ? locationTransitDetail.PickedQuantity : 0.0),
                    10,
                    true
            );
        } else {
            Runnable runnable = () -> {
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                } else {
                    // The whole-line path parses the same shared dialog text and passes it to
                    // Update.
                    Update(this.purchaseOrderReceptionDetail, Double.parseDouble(ShowDialog.editedText));
                }
            };

            ShowDialog.Edit(
                    this.purchaseOrderReceptionDetail.ProductReference,
                    this.purchaseOrderReceptionDetail.ProductName,
                    "",
                    runnable,
                    String.valueOf(this.purchaseOrderReceptionDetail.Quantity),
                    10,
                    true
            );
        }


    }

    private void Update(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, double quantity) {
        // Returns silently when the detail has not been loaded.
        if (purchaseOrderReceptionDetail == null) return;

        // Rejects quantities above what is still pending: with PurchaseOrderQuantity 10 and
        // Received 4, entering 7 raises the alert and 6 is accepted.
        if (quantity > (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received)) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + quantity + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The connectivity check gets the save as its first action and the not-connected toast as
        // its second; each of them hides the progress bar itself.
        executor.execute(() -> {
            Runnable runnableUpdate = () -> {
                // The new quantity is written to the in-memory detail before it is persisted, and
                // the reload then refreshes the header and the difference.
                purchaseOrderReceptionDetail.Quantity = quantity;
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);
                LoadReceptionDetail();
                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);

            // The OK result is posted on the main thread once the connectivity call returns, so
            // the calling screen gets RESULT_OK even when the toast path ran.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void UpdateByLocation(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, V2LocationTransitDetail locationTransitDetail ,double quantity) {
        if (purchaseOrderReceptionDetail == null) return;

        // quantitySaved stays 0, so the check compares the entered quantity alone with the pending
        // quantity of the whole line, not of this location.
        double quantitySaved = 0;

        if ((quantity + quantitySaved) > (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received)) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + (quantity + quantitySaved) + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnableUpdate = () -> {
                if (locationTransitDetail != null) { //V2LocationTransit : exist

                    // A picked quantity of 0 or less deletes the location's transit record instead
                    // of updating it.
                    locationTransitDetail.PickedQuantity = quantity;

                    if (locationTransitDetail.PickedQuantity > 0){
                        V2LocationTransitDetail.update(locationTransitDetail);
                    }else{
                        V2LocationTransitDetail.delete(locationTransitDetail); // elimina la ubicacion asignada
                    }

                } else { // V2LocationTransit : new
                    // No record yet for this location, so one is created with the entered
                    // quantity, the detail's company and cost center, and the active warehouse.
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = this.warehouse.WarehouseCode;
                    locationTransitDetailNew.LocationId = locationId;
                    locationTransitDetailNew.PickedQuantity = quantity;
                    locationTransitDetailNew.Reserved = 0;
                    locationTransitDetailNew.save();
                }

                //Update Quantity
                purchaseOrderReceptionDetail.Quantity = V2LocationTransitDetail.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                // Sincronizar avance con el master de tareas
                PurchaseOrderReception poRec = PurchaseOrderReception.readByOrder(purchaseOrderId);
                // Progress is sent to the task API only when the reception for this order exists
                // and has a non-empty code; otherwise the sync is skipped.
                String poCode = poRec != null ? poRec.PurchaseOrderCode : "";
                if (!poCode.isEmpty()) {
                    // The sync sends the recomputed line Quantity together with the product
                    // reference, the location id and the fixed kind "RECEPTION"; an empty string
                    // stands in for the warehouse code if none is set.
                    V5TaskApi.SyncTaskProgress(
                            purchaseOrderReceptionDetail.CompanyCode,
                            warehouse != null ? warehouse.WarehouseCode : "",
                            poCode,
                            "RECEPTION",
                            purchaseOrderReceptionDetail.ProductReference,
                            purchaseOrderReceptionDetail.Quantity,
                            locationId
                    );
                }

                // The reload refreshes both the header and the button text from the stored data.
                LoadReceptionDetail();
                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Called when a newline arrives in the search field. An empty search raises an alert and makes
     * no request.
     */
    private void UpdateBySearch(String search){
        if (search.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        showProgressBar();
        // Clearing the field fires afterTextChanged again, but with length 0 it does nothing.
        search_text.setText("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The scanned text replaces ProductReference on the in-memory detail before the detail
            // is passed to the API.
            this.purchaseOrderReceptionDetail.ProductReference = search;

            Runnable runnable = this::LoadReceptionDetail;
            Runnable runnableProgress = this::hideProgressBar;
            // The API call gets the order id, location id and warehouse code, with
            // LoadReceptionDetail and hideProgressBar passed as its callbacks.
            Runnable runnableApi = () -> PurchaseOrderReceptionDetailApi.GetDetailByOrderWithoutLot(this.purchaseOrderReceptionDetail,purchaseOrderId,this.locationId,this.warehouse.WarehouseCode, runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // As in Update, the result is set to OK whichever connectivity path ran.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void FinishDetail() {
        // The serials are read with the same scope rules as LoadSerials, so the check here matches
        // the difference shown on screen.
        List<V2SerialDocument> serialDocuments;
        if(locationId > 0){
            serialDocuments = V2SerialDocument.readAll(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
        } else {
            serialDocuments = V2SerialDocument.readAll(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId);
        }

        double difference = 0.0;
        if(locationId > 0){
            V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(this.purchaseOrderReceptionDetail.PurchaseOrderDetailId, this.locationId);
            difference = locationTransitDetail != null ? (locationTransitDetail.PickedQuantity - serialDocuments.size()) : 0;
        } else {
            difference = this.purchaseOrderReceptionDetail.Quantity - serialDocuments.size();
        }

        // Leaving is allowed only when the serial count exactly equals the expected quantity; any
        // other count keeps the user on this screen with an alert.
        if (difference != 0) {
            ShowDialog.Alert("Diferencia en seriales!", "Existe diferencia entre la cantidad cargada [" + this.purchaseOrderReceptionDetail.Quantity + "] y la cantidad en seriales [ " + serialDocuments.size() + " ].", true);
        } else {
            GoToCreateReceptionActivity();
        }
    }

    private void GoToCreateReceptionActivity() {
        // The return bundle carries the order id and this class's name, so CreateReceptionActivity
        // can tell which screen opened it.
        Bundle bundle = new Bundle();
        bundle.putInt("PurchaseOrderId", purchaseOrderId);
        bundle.putString("activity", CreateReceptionSerialDetailActivity.class.getName());
        openActivity(CreateReceptionActivity.class, false, bundle);
    }
}
