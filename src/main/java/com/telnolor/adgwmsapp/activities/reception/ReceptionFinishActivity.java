/*
 * Finishes a purchase-order reception: it shows the stored reception header and its incompletely
 * received lines, lets the user set the invoice, packing slip, note and date, and sends the result
 * to the server. The intent's PurchaseOrderReceptionId picks the mode. A value above 0 first
 * refreshes from the API, then reads the reception by id and sends an Update. A value of 0 reads
 * the reception by PurchaseOrderId, Inserts it with its full detail tree and then posts a received
 * event. Each step runs on its own single-thread executor and posts view work to the main looper;
 * the shared purchaseOrderReception field links loading to sending.
 */
package com.telnolor.adgwmsapp.activities.reception;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.purchase_order.PurchaseOrderReceptionDetailAdapter;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderReceptionApi;
import com.telnolor.adgwmsapp.api.v3.V3PurchaseOrderEventApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;
import com.telnolor.adgwmsapp.models.v2.V2SerialDocument;
import com.telnolor.adgwmsapp.models.v3.V3PurchaseOrderEvent;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.LoginManager;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceptionFinishActivity extends BaseActivity implements PurchaseOrderReceptionDetailAdapter.ActionCallback {

    /**
     * Both come from intent extras and stay 0 when an extra is absent; purchaseOrderReceptionId
     * above 0 means an existing reception is edited, otherwise purchaseOrderId locates the one to
     * create.
     */
    private int purchaseOrderReceptionId, purchaseOrderId;
    private Toolbar toolbar;
    /**
     * Set in onCreate before any load starts, because LoadPurchaseOrderReception later needs its
     * catalog code to read the warehouse.
     */
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;
    /**
     * Stays null until a load finds a row on the main thread; both send methods return early while
     * it is null, and they overwrite its form fields just before sending.
     */
    private PurchaseOrderReception purchaseOrderReception;
    /**
     * Replaced on each details load and handed to the adapter.
     */
    private ArrayList<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails;
    private PurchaseOrderReceptionDetailAdapter purchaseOrderReceptionDetailAdapter;
    private LinearProgressIndicator progressBar;
    private TextView products_quantity_text, order_text, date_text, supplier_text, warehouse_text;
    private EditText packing_slip_text, invoice_text, note_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_reception);

        purchaseOrderReceptionId = getIntent().hasExtra("PurchaseOrderReceptionId") ? getIntent().getIntExtra("PurchaseOrderReceptionId", 0) : 0;
        purchaseOrderId = getIntent().hasExtra("PurchaseOrderId") ? getIntent().getIntExtra("PurchaseOrderId", 0) : 0;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });

        purchaseOrderReceptionDetailAdapter = new PurchaseOrderReceptionDetailAdapter((PurchaseOrderReceptionDetailAdapter.ActionCallback) this, getApplicationContext());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(purchaseOrderReceptionDetailAdapter);

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);

        TextView cost_center_text = findViewById(R.id.cost_center_text);
        warehouse_text = findViewById(R.id.warehouse_text);

        progressBar = findViewById(R.id.progressBar);
        products_quantity_text = findViewById(R.id.products_quantity_text);
        order_text = findViewById(R.id.order_text);
        date_text = findViewById(R.id.date_text);
        supplier_text = findViewById(R.id.supplier_text);
        invoice_text = findViewById(R.id.invoice_text);
        packing_slip_text = findViewById(R.id.packing_slip_text);
        note_text = findViewById(R.id.note_text);

        // The date field starts with DateTimeUtils.getDate() and is sent as Date unless SetDate
        // replaces it.
        date_text.setText(DateTimeUtils.getDate());

        // Uses the same id test as the initial load, so an edited reception is updated and a new
        // one is inserted.
        fabFinish.setOnClickListener((v) -> {
            if (purchaseOrderReceptionId > 0) {
                UpdateReception();
            } else {
                CreateReceptionNew();
            }
        });

        company = Company.readActive();
        // The active cost center is looked up under the active company's catalog code; its code
        // and name are joined with " - " for display.
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        String strCostCenter = costCenter.CostCenterCode + " - " + costCenter.Name;
        cost_center_text.setText(strCostCenter);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        // An existing reception is refreshed from the server before it is read locally; a new one
        // is read from local storage directly.
        if (purchaseOrderReceptionId > 0) {
            GetFromApi();
        } else {
            LoadPurchaseOrderReception();
        }
    }

    @Override
    public void onBackPressed() {
        // finish() after the default back handling makes sure this screen is closed.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finish_reception, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync repeats the onCreate loading choice, so edit mode goes back to the server and
        // create mode only rereads local data.
        if (item.getItemId() == R.id.action_sync) {
            if (purchaseOrderReceptionId > 0) {
                GetFromApi();
            } else {
                LoadPurchaseOrderReception();
            }
        }
        if (item.getItemId() == R.id.action_date) {
            SetDate();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEdit(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int position) {

    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the bar, then on a worker thread hands the connectivity check an API fetch of this
     * reception and a not-connected fallback. The fetch gets two callbacks: one rereads the local
     * reception, the other hides the bar and reveals the empty layout.
     */
    private void GetFromApi() {
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            // LoadPurchaseOrderReception hides the progress bar itself once the reception is
            // shown.
            Runnable runnable = this::LoadPurchaseOrderReception;

            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable runnableApi = () -> {
                PurchaseOrderReceptionApi.GetById(purchaseOrderReceptionId, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // Posted as soon as the connectivity check call returns, whichever runnable it chose.
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        // shutdown only stops new submissions; the queued task still runs. Every call makes a new
        // executor, so repeated syncs can overlap.
        executor.shutdown();
    }

    /**
     * Reads by reception id in edit mode and by purchase order id in create mode, then fills the
     * header on the main thread. When no row is found, nothing is shown and the progress bar is
     * left as it was.
     */
    private void LoadPurchaseOrderReception() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            if (purchaseOrderReceptionId > 0) {
                purchaseOrderReception = PurchaseOrderReception.read(purchaseOrderReceptionId);
            } else {
                purchaseOrderReception = PurchaseOrderReception.readByOrder(purchaseOrderId);
            }

            handler.post(() -> {
                if (purchaseOrderReception != null) {

                    String supplier = purchaseOrderReception.SupplierCode + " - " + purchaseOrderReception.SupplierName;

                    // Only an existing reception has a code to show in the toolbar.
                    if (purchaseOrderReceptionId > 0) {
                        toolbar.setTitle(purchaseOrderReception.PurchaseOrderReceptionCode);
                    }

                    order_text.setText(purchaseOrderReception.PurchaseOrderCode);
                    supplier_text.setText(supplier);
                    products_quantity_text.setText(String.valueOf(purchaseOrderReception.ProductsQuantity));
                    invoice_text.setText(purchaseOrderReception.InvoiceCode);
                    packing_slip_text.setText(purchaseOrderReception.PackingSlipCode);
                    note_text.setText(purchaseOrderReception.Note);

                    // Uses the company from onCreate and the reception's warehouse code; the
                    // result is dereferenced right away for display.
                    warehouse = Warehouse.read(company.CompanyCatalogCode, purchaseOrderReception.WarehouseCode);

                    String strWarehouse = warehouse.WarehouseCode + " - " + warehouse.Name;
                    warehouse_text.setText(strWarehouse);

                    // The detail list is loaded only after a header was found, so a missing
                    // reception also leaves the list unchanged.
                    LoadPurchaseOrderReceptionDetails();
                    hideProgressBar();
                }
            });
        });
        executor.shutdown();
    }

    private void LoadPurchaseOrderReceptionDetails() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Reads every stored incomplete detail line; the shown call takes no reception or
            // order argument.
            purchaseOrderReceptionDetails = PurchaseOrderReceptionDetail.readAllForReceptionIncompleted();

            handler.post(() -> {
                // Clearing before set keeps the adapter from accumulating rows across syncs.
                purchaseOrderReceptionDetailAdapter.clear();
                purchaseOrderReceptionDetailAdapter.set(purchaseOrderReceptionDetails);

                // The section hides on an empty list; its label carries the count, e.g. three
                // lines give the received_incomplete text followed by " (3)".
                findViewById(R.id.incompleted_products_layout).setVisibility(purchaseOrderReceptionDetails.isEmpty() ? View.GONE : View.VISIBLE);
                String strIncompleted = getString(R.string.received_incomplete) + " (" + purchaseOrderReceptionDetails.size() + ")";
                ((TextView) findViewById(R.id.incompleted_label)).setText(strIncompleted);

                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    private void SetDate() {
        // The picker opens on today's values from DateTimeUtils; its month index is 0-based, so 1
        // is subtracted here and added back when formatting.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, (datePicker, year, monthOfYear, dayOfMonth) -> {

            // Builds year-month-day with two-digit month and day, e.g. month index 2 and day 5
            // become "-03-05" after the year.
            String date = year + "-" + String.format(Locale.getDefault(), "%02d", (monthOfYear + 1)) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);
            date_text.setText(date);
        },
                Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        datePickerDialog.show();
    }

    /**
     * Does nothing until a reception is loaded. It copies the form fields and the logged-in user
     * into the reception, stamps DateAndTime with the current time and sends an Update; Status and
     * Details are left as loaded.
     */
    private void UpdateReception() {
        if (purchaseOrderReception == null) {
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            purchaseOrderReception.Note = note_text.getText().toString().trim();
            purchaseOrderReception.Date = date_text.getText().toString().trim();
            purchaseOrderReception.DateAndTime = DateTimeUtils.getDateTime();
            // Id, nickname and full name all come from the LoginManager's current user.
            purchaseOrderReception.UserId = new LoginManager(getActivity()).getUser().UserId;
            purchaseOrderReception.UserName = new LoginManager(getActivity()).getUser().Nickname;
            purchaseOrderReception.UserFullName = new LoginManager(getActivity()).getUser().Name;
            purchaseOrderReception.InvoiceCode = invoice_text.getText().toString().trim();
            purchaseOrderReception.PackingSlipCode = packing_slip_text.getText().toString().trim();

            // After the server accepts the update, the dashboard opens directly with no
            // purchase-order event.
            Runnable runnable = () -> {
                openDashboardActivity(true);
            };

            Runnable runnableProgress = this::hideProgressBar;

            Runnable runnableApi = () -> {
                PurchaseOrderReceptionApi.Update(purchaseOrderReception, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // runnableNegative hides the bar and shows the not-connected toast; the reception
            // already holds the edited values either way.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Same form copy as UpdateReception, plus Status "P" and a full detail tree assembled from
     * local tables before the Insert call.
     */
    private void CreateReceptionNew() {
        if (purchaseOrderReception == null) {
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            purchaseOrderReception.Note = note_text.getText().toString().trim();
            purchaseOrderReception.Date = date_text.getText().toString().trim();
            purchaseOrderReception.DateAndTime = DateTimeUtils.getDateTime();
            purchaseOrderReception.UserId = new LoginManager(getActivity()).getUser().UserId;
            purchaseOrderReception.UserName = new LoginManager(getActivity()).getUser().Nickname;
            purchaseOrderReception.UserFullName = new LoginManager(getActivity()).getUser().Name;
            purchaseOrderReception.Status = "P";
            purchaseOrderReception.InvoiceCode = invoice_text.getText().toString().trim();
            purchaseOrderReception.PackingSlipCode = packing_slip_text.getText().toString().trim();

            // All stored detail lines are attached, not only the incomplete ones listed on screen.
            purchaseOrderReception.Details = PurchaseOrderReceptionDetail.readAll();

            for (PurchaseOrderReceptionDetail detail : purchaseOrderReception.Details) {
                // Lots and serial documents are matched to a line by its PurchaseOrderDetailId;
                // each lot then gets its own transit lot details.
                detail.ReceptionLots = (ArrayList<V2ReceptionLot>) V2ReceptionLot.readAll(detail.PurchaseOrderDetailId);

                for (V2ReceptionLot receptionLot : detail.ReceptionLots) {
                    receptionLot.LocationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAll(receptionLot);
                }

                detail.SerialDocuments = (ArrayList<V2SerialDocument>) V2SerialDocument.readAll(detail.PurchaseOrderDetailId);
            }

            // Transit details are read without a filter and attached once at the reception level.
            purchaseOrderReception.LocationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readAll();

            // Only a successful insert goes on to mark the purchase order as received. A
            // successful update returns straight to the dashboard. The server now holds the
            // reception, so the local copy is cleared and is not counted again when the order is
            // opened later.
            Runnable runnable = () -> {
                PurchaseOrderReception.deleteAll();
                PurchaseOrderReceptionDetail.deleteAll();
                FinishCollectingPurchaseOrder();
            };

            Runnable runnableProgress = this::hideProgressBar;

            Runnable runnableApi = () -> {
                PurchaseOrderReceptionApi.Insert(purchaseOrderReception, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // The insert only runs through the connectivity check; with no connection the toast
            // shows and local data stays as it was.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Builds the event that marks the order as received: it carries the reception's EventId and
     * PurchaseOrderId, the stored user as both reception user and sender, AtReception false and
     * Received true.
     */
    private void FinishCollectingPurchaseOrder() {
        V3PurchaseOrderEvent purchaseOrderEvent = new V3PurchaseOrderEvent();
        purchaseOrderEvent.EventId = purchaseOrderReception.EventId;
        purchaseOrderEvent.PurchaseOrderId = purchaseOrderReception.PurchaseOrderId;
        purchaseOrderEvent.ReceptionUserId = User.readUser().UserId;
        purchaseOrderEvent.UserId = User.readUser().UserId;
        purchaseOrderEvent.UserName = User.readUser().Name;
        purchaseOrderEvent.AtReception = false;
        purchaseOrderEvent.Received = true;

        // When the event call completes, the dialog opened by SendPurchaseOrderEvent is closed
        // before the dashboard opens.
        SendPurchaseOrderEvent(purchaseOrderEvent, "Finalizando orden de compra", () -> {
            Repository.hideProgressDialog();

            openDashboardActivity(true);
        });
    }

    /**
     * Shows a blocking dialog with the given message, then on a worker thread hands the
     * connectivity check an event Update. The caller's runnable is passed through as the first
     * callback, and the dialog-closing runnable as the second.
     */
    private void SendPurchaseOrderEvent(V3PurchaseOrderEvent purchaseOrderEvent, String message, Runnable runnable) {
        Repository.showProgressDialog(message, getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V3PurchaseOrderEventApi.Update(purchaseOrderEvent, runnable, runnableProgress);
            };

            // Without a connection the dialog closes and the not-connected toast is shown; the
            // caller's runnable is not run.
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // As in the other send methods, RESULT_OK is posted once the connectivity check
            // returns, whatever it decided.
            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }
}
