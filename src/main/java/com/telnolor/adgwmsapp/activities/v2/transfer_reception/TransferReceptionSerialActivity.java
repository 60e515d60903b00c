/*
 * Shows one transfer line's product, its picked quantity and its serial list, and lets the user
 * rename a serial picked from the list, detach one by swiping, set the picked quantity by hand, or
 * search a product reference against the server. The intent extras set the line, the dispatch, the
 * optional location id and the location stock. Every change writes through the model classes and
 * then calls LoadDetail, which rereads the line off the main thread and chains into LoadSerials to
 * refresh the list and the difference. Leaving goes through FinishDetail, which only opens the
 * line list when the picked quantity equals the serial count.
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
import android.widget.Toast;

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
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetail;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatchDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferReceptionSerialActivity extends BaseActivity implements V2TransferDispatchSerialAdapter.ActionCallback {

    //region Variables
    private Company company;
    private Warehouse warehouse;
    private V2TransferDispatch transferDispatch;
    private V2TransferDispatchDetail transferDispatchDetail;
    /**
     * Zero when the extra is missing; any value above zero switches quantity and serial reads to
     * their per-location overloads throughout the screen.
     */
    private int locationId;
    /**
     * Null when no location was passed; searching needs it, and its code is shown in the header
     * and passed back on finish.
     */
    private V2LocationStock locationStock;

    /**
     * Set by onEdit when a list row is chosen and reset by ClearFields; AddSerial does nothing
     * while it is null.
     */
    private V2TransferDispatchDetailSerial transferDispatchDetailSerialEditing;
    //endregion

    //region Controls
    private RecyclerView recyclerView;
    private V2TransferDispatchSerialAdapter transferDispatchSerialAdapter;

    private EditText search_text;
    private MaterialButton btnProductQty;
    private TextView product_name;
    private TextView product_reference;
    private TextView product_unit;
    private TextView product_quantity;
    private TextView difference_text;

    private EditText serial_name_edittext;
    //endregion

    //region Activity Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_reception_serial);

        transferDispatch = (V2TransferDispatch) getIntent().getSerializableExtra("TransferDispatch");
        transferDispatchDetail = (V2TransferDispatchDetail) getIntent().getSerializableExtra("TransferDispatchDetail");
        // The hasExtra check makes the zero default explicit, so the rest of the screen can test
        // locationId > 0 instead of tracking a missing extra.
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId", 0) : 0;
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");
        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        MaterialButton btnAdd = findViewById(R.id.btnAdd);
        TextView location_text = findViewById(R.id.location_text);

        btnProductQty = findViewById(R.id.btnProductQty);
        search_text = findViewById(R.id.search_text);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);
        difference_text = findViewById(R.id.difference_text);

        serial_name_edittext = findViewById(R.id.serial_name_edittext);

        location_text.setVisibility(locationStock == null ? View.GONE : View.VISIBLE);
        location_text.setText(locationStock != null ? locationStock.LocationCode : "");

        fabFinish.setOnClickListener(view -> FinishDetail());
        // The typed serial is trimmed and upper-cased before the duplicate lookup, so the stored
        // serial and the compared serial share one form.
        btnAdd.setOnClickListener(view -> AddSerial(serial_name_edittext.getText().toString().trim().toUpperCase()));
        btnBack.setOnClickListener(view -> onBackPressed());
        btnSearch.setOnClickListener(v -> UpdateDetailBySearch(search_text.getText().toString().trim()));
        btnProductQty.setOnClickListener(view -> ManualQuantity());

        transferDispatchSerialAdapter = new V2TransferDispatchSerialAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchSerialAdapter);

        company = Company.readActive();
        // The active warehouse is looked up by the active company's catalog code, so the company
        // must be read first; both are later passed to every detail read.
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Search runs only when the text ends with a line break, as from an Enter key.
                // UpdateDetailBySearch empties the field, which fires this watcher again with
                // length zero, and the length check stops that from looping.
                if (editable.length() > 0) {
                    String lastChar = editable.subSequence(editable.length() - 1, editable.length()).toString();
                    if (lastChar.equalsIgnoreCase("\n"))
                        UpdateDetailBySearch(search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the field only takes focus and its own touch
        // handling is skipped; with the window's hidden soft input this keeps the keyboard from
        // opening on tap.
        search_text.setOnTouchListener((view, motionEvent) -> {
            search_text.requestFocus();
            return true;
        });

        LoadDetail();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through FinishDetail, so the user cannot leave while the picked and
        // serial quantities differ.
        FinishDetail();
    }
    //endregion

    //region ActionCallback
    @Override
    public void onEdit(V2TransferDispatchDetailSerial transferDispatchDetailSerial) {
        // Only fills the input and remembers the row; nothing is saved until the add button passes
        // the text to AddSerial.
        serial_name_edittext.setText(transferDispatchDetailSerial.SerialNumber);
        transferDispatchDetailSerialEditing = transferDispatchDetailSerial;
    }
    //endregion

    //region Methods
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position comes from the swiped holder and the row is fetched from the
                // adapter, so a null row (stale position) shows no dialog.
                int position = viewHolder.getAdapterPosition();
                V2TransferDispatchDetailSerial detail = transferDispatchSerialAdapter.get(position);
                if (detail != null) {
                    Runnable runPositive = () -> {
                        // Deleting does not remove the record: it blanks the request code and
                        // saves it, and the reload then drops it from the list through the readAll
                        // queries.
                        detail.TransferRequestCode = "";
                        V2TransferDispatchDetailSerial.update(detail, true, false);
                        LoadDetail();
                    };
                    // On cancel the swiped row has already slid away, so notifying the adapter
                    // redraws it in place.
                    Runnable runNegative = () -> transferDispatchSerialAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(detail.ProductReference, "¿Desea eliminar el serial [" + detail.SerialNumber + "]?", runPositive, runNegative);
                }
            }
        };
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void LoadDetail() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The detail is reread on a worker thread and the views are filled on the main looper; if
        // the read returns null, the line passed in the intent stays in use.
        executor.execute(() -> {
            if (transferDispatchDetail != null) {
                V2TransferDispatchDetail readedDetail = V2TransferDispatchDetail.read(company, warehouse, transferDispatchDetail);
                if (readedDetail != null)
                    transferDispatchDetail = readedDetail;
            }
            handler.post(() -> {
                if (transferDispatchDetail != null) {
                    product_name.setText(transferDispatchDetail.ItemName);
                    product_reference.setText(transferDispatchDetail.ProductReference);
                    product_unit.setText(transferDispatchDetail.ItemUnit);
                    product_quantity.setText(String.valueOf(transferDispatchDetail.TransferRequestQuantity));
                    // The requested quantity is shown only in location mode; the button shows the
                    // picked quantity for that location or, with no location, the total picked.
                    product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);
                    btnProductQty.setText(String.valueOf(locationId > 0 ? transferDispatchDetail.GetPickedQuantity(locationId) : transferDispatchDetail.GetPickedQuantity()));
                    // LoadSerials is started from here so it always reads serials against the
                    // freshly reread detail; it is also where the progress dialog opened by
                    // AddSerial or UpdateDetail is hidden.
                    LoadSerials();
                }
            });
        });
        // shutdown lets the single queued task finish and then releases the thread; a fresh
        // executor is made on each call.
        executor.shutdown();
    }

    private void AddSerial(String serial) {
        if (serial.isEmpty())
            return;

        Repository.showProgressDialog("Agregando serial", getActivity().getString(R.string.please_wait));

        V2TransferDispatchDetailSerial detailSerial;
        // The serial is looked up within this line, scoped to the location when one is set, to
        // find any record already holding that number.
        if (locationId > 0) {
            detailSerial = V2TransferDispatchDetailSerial.read(serial, transferDispatchDetail, locationId);
        } else {
            detailSerial = V2TransferDispatchDetailSerial.read(serial, transferDispatchDetail);
        }

        if (transferDispatchDetailSerialEditing == null) {
            Repository.hideProgressDialog();
            return; // No se ha seleccionado un serial para editar
        }

        // A match is a duplicate only if it is a different record. For example, re-entering the
        // same number on the row being edited matches its own id and goes on to save.
        if (detailSerial != null && !detailSerial.getId().equals(transferDispatchDetailSerialEditing.getId())) {
            ShowDialog.Alert("Serial existe!", "El serial [" + detailSerial.SerialNumber + "] ya existe.", true);
            Repository.hideProgressDialog();
        } else {
            // The edited row takes the current location and the line's request code, which also
            // re-attaches a row whose code was blanked by a swipe.
            transferDispatchDetailSerialEditing.SerialNumber = serial;
            transferDispatchDetailSerialEditing.LocationId = locationId;
            transferDispatchDetailSerialEditing.TransferRequestCode = transferDispatchDetail.TransferRequestCode;
            V2TransferDispatchDetailSerial.update(transferDispatchDetailSerialEditing, false, true);
            // Fields are cleared before the reload so the next entry starts with no row selected.
            ClearFields();
            LoadDetail();
        }
    }

    private void ClearFields() {
        // Dropping the editing row means the next add needs a new selection from the list.
        transferDispatchDetailSerialEditing = null;
        serial_name_edittext.setText("");
        serial_name_edittext.requestFocus();
    }

    private void LoadSerials() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The per-location overload is used when a location id is set; the result is cast to
            // ArrayList for the adapter.
            ArrayList<V2TransferDispatchDetailSerial> transferDispatchDetailSerials;
            if (locationId > 0)
                transferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll(transferDispatchDetail, locationId);
            else {
                transferDispatchDetailSerials = (ArrayList<V2TransferDispatchDetailSerial>) V2TransferDispatchDetailSerial.readAll(transferDispatchDetail);
            }
            handler.post(() -> {
                // The adapter is emptied before the new list is set, so rows removed by a swipe
                // disappear.
                transferDispatchSerialAdapter.clear();
                transferDispatchSerialAdapter.set(transferDispatchDetailSerials);
                String difference;
                // Difference is picked minus serial quantity: 5 picked with 3 serials shows 2.0,
                // and FinishDetail blocks while it is not zero.
                if (locationId > 0)
                    difference = String.valueOf(transferDispatchDetail.GetPickedQuantity(locationId) - transferDispatchDetail.GetPickedSerialQuantity(locationId));
                else
                    difference = String.valueOf(transferDispatchDetail.GetPickedQuantity() - transferDispatchDetail.GetPickedSerialQuantity());

                difference_text.setText(difference);
                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    private void ManualQuantity() {
        // Manual entry needs a loaded line and the SetQuantityOnClick setting; otherwise the
        // quantity button does nothing.
        if (transferDispatchDetail == null || !Setting.read().SetQuantityOnClick)
            return;

        if (locationId <= 0) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        // A location stock record for this product and location must exist before a quantity can
        // be typed.
        V2LocationStock stock = V2LocationStock.read(company, transferDispatchDetail, locationId);
        if (stock == null) {
            ShowDialog.Alert("No disponible!", "Producto [" + transferDispatchDetail.ProductReference + "] no disponible en la ubicación seleccionada.", true);
            return;
        }

        // The current per-location picked quantity seeds the dialog and is shown as
        // picked/requested, for example 2.0/5.0.
        double defaultQuantity = transferDispatchDetail.GetPickedQuantity(locationId);
        Runnable runPositive = () -> {
            // An empty entry is rejected; other text is rounded to a double, with the current
            // quantity passed as the default.
            if (ShowDialog.editedText.isEmpty()) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            } else {
                UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, defaultQuantity));
            }
        };

        ShowDialog.Edit(transferDispatchDetail.ProductReference, transferDispatchDetail.ItemName, defaultQuantity + "/" + transferDispatchDetail.TransferRequestQuantity, runPositive, String.valueOf(defaultQuantity), 10, true);
    }

    private void UpdateDetail(double pickedQuantity) {
        // Three checks run in order: the requested quantity, the stock at the location, and the
        // total with other locations. For example, with 10 requested and 7 picked elsewhere,
        // entering 4 gives 11 and the alert offers 3 as the most allowed.
        if (pickedQuantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad requerida [" + transferDispatchDetail.TransferRequestQuantity + "].", true);
            return;
        }

        if (pickedQuantity > transferDispatchDetail.GetStockQuantity(locationId)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad disponible [" + transferDispatchDetail.GetStockQuantity(locationId) + "] en la ubicación seleccionada.", true);
            return;
        }

        if (transferDispatchDetail.GetPickedQuantityInOtherLocations(locationId) + pickedQuantity > transferDispatchDetail.TransferRequestQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad requerida [" + (transferDispatchDetail.TransferRequestQuantity - transferDispatchDetail.GetPickedQuantityInOtherLocations(locationId)) + "].", true);
            return;
        }

        // The dialog opened here is hidden by LoadSerials after the reload at the end.
        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));
        double quantityRemaining = pickedQuantity;
        // Each transit row for this location is overwritten and saved. The first match takes what
        // remains and sets the remainder to zero, so with 3 entered and two matching rows, the
        // first gets 3 and the second gets 0.
        for (V2LocationTransitDetail locationTransitDetail : transferDispatchDetail.LocationTransitDetails) {
            if (locationId == locationTransitDetail.LocationId) {
                if (quantityRemaining > transferDispatchDetail.TransferRequestQuantity) {
                    locationTransitDetail.PickedQuantity = transferDispatchDetail.TransferRequestQuantity;
                    quantityRemaining -= locationTransitDetail.PickedQuantity;
                } else {
                    locationTransitDetail.PickedQuantity = quantityRemaining;
                    quantityRemaining = 0;
                }
                V2LocationTransitDetail.updateForDispatch(locationTransitDetail);
            }
        }
        ClearFields();
        LoadDetail();
    }

    private void UpdateDetailBySearch(String criteria) {
        // The search box is emptied first, so even a rejected search leaves it ready for the next
        // scan.
        search_text.setText("");
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The query uses the dispatch's company, cost center and origin warehouse, with the
            // entered text as the product reference.
            V2TransferDispatchDetail searchParams = new V2TransferDispatchDetail();
            searchParams.CompanyCode = transferDispatch.CompanyCode;
            searchParams.CostCenterCode = transferDispatch.CostCenterCode;
            searchParams.WarehouseCode = transferDispatch.OriginWarehouseCode;
            searchParams.ProductReference = criteria;

            // After a successful search, LoadDetail refreshes the screen; another callback hides
            // the progress and opens manual quantity entry, and a third only hides the progress.
            Runnable onConnected = this::LoadDetail;
            Runnable onHidProgressManual = () -> {
                Repository.hideProgressDialog();
                ManualQuantity();
            };
            Runnable onHidProgress = Repository::hideProgressDialog;
            Runnable tryConnection = () -> {
                V2TransferDispatchDetailApi.SearchForReception(searchParams, locationStock, transferDispatch.TransferRequestCode, onConnected, onHidProgress, onHidProgressManual, company);
            };
            Runnable onNotConnected = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), Toast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // The server call runs only when the connectivity check passes; otherwise the progress
            // is hidden and a warning toast shows.
            Connectivity.isNetworkAvailable(false, tryConnection, onNotConnected);

            handler.post(() -> {
                // RESULT_OK is set on the main thread as soon as the search is started, without
                // waiting for the server reply.
                setResult(Activity.RESULT_OK);
            });
        });
    }

    private void FinishDetail() {
        // The line is reread on the calling thread so the check below compares current quantities,
        // not the copy from the intent.
        V2TransferDispatchDetail readedDetail = V2TransferDispatchDetail.read(company, warehouse, transferDispatchDetail);
        if (readedDetail != null)
            transferDispatchDetail = readedDetail;

        double pickedQuantity;
        if (locationId > 0)
            pickedQuantity = transferDispatchDetail.GetPickedQuantity(locationId);
        else
            pickedQuantity = transferDispatchDetail.GetPickedQuantity();

        double pickedSerialQuantity;
        if (locationId > 0)
            pickedSerialQuantity = transferDispatchDetail.GetPickedSerialQuantity(locationId);
        else
            pickedSerialQuantity = transferDispatchDetail.GetPickedSerialQuantity();

        // Any nonzero difference stops navigation, for example 5 picked against 4 serials.
        if (pickedQuantity - pickedSerialQuantity != 0) {
            ShowDialog.Alert("Diferencia en seriales!", "Existe diferencia entre la cantidad cargada [" + pickedQuantity + "] y la cantidad en seriales [ " + pickedSerialQuantity + " ].", true);
            return;
        }

        Bundle bundle = new Bundle();
        // The bundle names this screen as the caller and returns the dispatch and the location
        // code, empty when no location was set.
        bundle.putString("activity", TransferReceptionSerialActivity.class.getName());
        bundle.putSerializable("TransferDispatch", transferDispatch);
        bundle.putString("LocationCode", locationStock != null ? locationStock.LocationCode : "");
        openActivity(TransferReceptionActivity.class, true, bundle);
    }
    //endregion
}
