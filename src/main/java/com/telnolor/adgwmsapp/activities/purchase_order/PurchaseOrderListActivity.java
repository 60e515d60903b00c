/*
 * Shows purchase orders for the active company, cost center and warehouse, and lets the user open
 * one to create a reception. Each fetch (all, by date or by criteria) takes the same path: show a
 * progress dialog, check connectivity on a background thread, then call PurchaseOrderApi with one
 * callback that reloads rows from local storage and one that hides the dialog and shows the empty
 * layout. LoadPurchaseOrders reads pages of 50 through PurchaseOrder.read and hands them to the
 * adapter on the main thread. The company, cost center and warehouse fields are set in onCreate
 * and read by every fetch.
 */
package com.telnolor.adgwmsapp.activities.purchase_order;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionActivity;
import com.telnolor.adgwmsapp.adapters.purchase_order.PurchaseOrderAdapter;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.PurchaseOrder;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the adapter's ActionCallback, so row edits arrive in onEdit.
 */
public class PurchaseOrderListActivity extends BaseActivity implements PurchaseOrderAdapter.ActionCallback {

    /**
     * Holds the rows loaded so far; its item count is used as the offset for the next page.
     */
    private PurchaseOrderAdapter purchaseOrderAdapter;
    /**
     * Date strings in year-month-day form, two digits for month and day; fromDate is written by
     * the first range picker and read when the second one completes.
     */
    private String fromDate, toDate;
    private Company company;
    /**
     * costCenter and warehouse are looked up by the company's catalog code, so company must be
     * read before them.
     */
    private CostCenter costCenter;
    private Warehouse warehouse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        final EditText criteria = findViewById(R.id.search_text);
        final MaterialButton btnLoadMore = findViewById(R.id.btnLoadMore);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(view -> GetByCriteria(criteria.getText().toString().trim()));
        // Passes the number of rows already shown as the offset, so with 50 rows loaded the next
        // request starts at 50, and LoadPurchaseOrders appends because the offset is not 0.
        btnLoadMore.setOnClickListener(v -> GetAllFromApi(purchaseOrderAdapter.getItemCount()));

        purchaseOrderAdapter = new PurchaseOrderAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(purchaseOrderAdapter);

        // Must run before the two lookups below, which use CompanyCatalogCode.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Initial load at offset 0, which replaces any adapter content.
        GetAllFromApi(0);
    }

    @Override
    public void onBackPressed() {
        // Back always routes to the dashboard instead of simply finishing this screen.
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(PurchaseOrder purchaseOrder) {
        goToReception(purchaseOrder);
    }

    private void goToReception(final PurchaseOrder purchaseOrder) {
        // A null result means the order's warehouse is not readable under the active company, so
        // an alert is shown and no navigation happens.
        Warehouse _warehouse = Warehouse.read(company.CompanyCatalogCode, purchaseOrder.WarehouseCode);
        if (_warehouse != null) {
            final Bundle bundle = new Bundle();
            // Only the id is passed; CreateReceptionActivity receives it under the key
            // PurchaseOrderId.
            bundle.putInt("PurchaseOrderId", purchaseOrder.PurchaseOrderId);
            openActivity(CreateReceptionActivity.class, false, bundle);
        } else {
            ShowDialog.Alert("Sin permisos!", "No tiene permisos para el almacén [" + purchaseOrder.WarehouseCode + "].", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchase_order_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSubmitButtonEnabled(true);
        // Wires submit and clear behaviour onto the toolbar search field.
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch starts a different fetch; the call to super runs afterwards for every item,
        // matched or not.
        if (item.getItemId() == R.id.action_sync)
            GetAllFromApi(0);
        else if (item.getItemId() == R.id.action_show_today)
            GetByDate(DateTimeUtils.getDate(), DateTimeUtils.getDate());
        else if (item.getItemId() == R.id.action_show_by_date)
            ShowByDate();
        else if (item.getItemId() == R.id.action_show_from_date_to_date)
            ShowFromDateToDate();
        return super.onOptionsItemSelected(item);
    }

    private void search(final SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String newText) {
                // An empty submit reloads the full list from offset 0; any other text becomes a
                // criteria search.
                getActivity().runOnUiThread(() -> {
                    if (newText.isEmpty())
                        GetAllFromApi(0);
                    else
                        GetByCriteria(newText);
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the field behaves like submitting an empty query, so the full list
                // comes back without pressing submit.
                if (query.equals(""))
                    onQueryTextSubmit("");
                return true;
            }
        });
    }

    private void ShowByDate() {
        // Opens on today's date; the month from DateTimeUtils is reduced by 1 because the picker
        // counts months from zero.
        @SuppressLint("DefaultLocale") DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (datePicker, year, month, day) -> {
                    // +1 because January is zero
                    final String date = year + "-" + String.format(Locale.getDefault(),"%02d", (month + 1)) + "-" + String.format(Locale.getDefault(),"%02d", (day));
                    // The same date is sent as both ends of the range to fetch a single day.
                    GetByDate(date, date);
                },
                Integer.parseInt(DateTimeUtils.getYear()),
                Integer.parseInt(DateTimeUtils.getMonth()) - 1,
                Integer.parseInt(DateTimeUtils.getDay())
        );

        datePickerDialog.show();
    }

    public void ShowFromDateToDate() {
        @SuppressLint("DefaultLocale") final DatePickerDialog toDatePickerDialog = new DatePickerDialog(
                this,
                (datePicker, year, month, day) -> {
                    // Picked day 5 of month index 2 becomes the suffix -03-05 after the +1 and
                    // zero padding.
                    toDate = year + "-" + String.format(Locale.getDefault(),"%02d", (month + 1)) + "-" + String.format(Locale.getDefault(),"%02d", (day));
                    // Relies on fromDate already set by the first picker, which is what opens this
                    // one.
                    GetByDate(fromDate, toDate);
                },
                Integer.parseInt(DateTimeUtils.getYear()),
                Integer.parseInt(DateTimeUtils.getMonth()) - 1,
                Integer.parseInt(DateTimeUtils.getDay())
        );
        toDatePickerDialog.setTitle("Hasta fecha");

        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(
                this,
                (datePicker, year, month, day) -> {
                    fromDate = year + "-" + String.format(Locale.getDefault(),"%02d", (month + 1)) + "-" + String.format(Locale.getDefault(),"%02d", (day));
                    // The end-date picker opens only after fromDate is assigned, so GetByDate
                    // never sees a stale or null start for this flow.
                    toDatePickerDialog.show();
                },
                Integer.parseInt(DateTimeUtils.getYear()),
                Integer.parseInt(DateTimeUtils.getMonth()) - 1,
                Integer.parseInt(DateTimeUtils.getDay())
        );
        fromDatePickerDialog.setTitle("Desde fecha");
        // Only the start picker is shown here; the end picker is chained from its callback.
        fromDatePickerDialog.show();
    }

    private void GetAllFromApi(final int offset) {
        Repository.showProgressDialog("Buscando ordenes de compra", getActivity().getString(R.string.please_wait));
        // A fresh single-thread executor per call; calling shutdown right after queuing lets its
        // thread end once the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final Runnable runnable = () -> LoadPurchaseOrders(offset);
            final Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            // Requests a page of 50, the same page size LoadPurchaseOrders reads locally.
            final Runnable runnableApi = () -> PurchaseOrderApi.GetWithLimit(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, 50, offset, runnable, runnableProgress);
            final Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // Connectivity runs either the API call or the not-connected toast, each of which
            // hides the progress dialog on its own path.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // Posted to the main thread and queued right after the connectivity check, without
            // waiting for the API callbacks.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void GetByDate(final String fromDate, final String toDate) {
        Repository.showProgressDialog("Buscando ordenes de compra", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final Runnable runnable = () -> {
                // Clears before reloading so filtered results replace the list; LoadPurchaseOrders
                // with offset 0 clears again on the main thread.
                purchaseOrderAdapter.clear();
                LoadPurchaseOrders(0);
            };
            final Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            final Runnable runnableApi = () -> PurchaseOrderApi.GetByDate(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, fromDate, toDate, runnable, runnableProgress);
            final Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void GetByCriteria(final String criteria) {
        // An empty criteria shows an invalid-data alert and sends no request.
        if (criteria.isEmpty()) ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
        else {
            Repository.showProgressDialog("Buscando ordenes de compra", getActivity().getString(R.string.please_wait));
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                final Runnable runnable = () -> {
                    purchaseOrderAdapter.clear();
                    LoadPurchaseOrders(0);
                };
                final Runnable runnableProgress = () -> {
                    Repository.hideProgressDialog();
                    getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                };
                // Same flow as GetByDate, with the search text sent to the API instead of dates.
                final Runnable runnableApi = () -> PurchaseOrderApi.GetByCriteria(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, criteria, runnable, runnableProgress);
                final Runnable runnableNegative = () -> {
                    Repository.hideProgressDialog();
                    FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                };
                Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
                handler.post(() -> setResult(RESULT_OK));
            });
            executor.shutdown();
        }
    }

    /**
     * Reads a page of 50 from local storage off the main thread, then updates the adapter and
     * views through the main-looper handler.
     */
    private void LoadPurchaseOrders(final int offset) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final ArrayList<PurchaseOrder> purchaseOrders = (ArrayList<PurchaseOrder>) PurchaseOrder.read(50, offset);
            handler.post(() -> {
                // Offset 0 replaces the list; any other offset appends the page after the existing
                // rows.
                if (offset == 0)
                    purchaseOrderAdapter.clear();
                purchaseOrderAdapter.add(purchaseOrders);
                Repository.hideProgressDialog();
                // The empty layout is shown only when the first page is empty; an empty later page
                // hides it and keeps the rows already shown.
                getActivity().findViewById(R.id.empty_layout).setVisibility(((purchaseOrders.isEmpty()) && (offset == 0)) ? View.VISIBLE : View.GONE);
            });
        });
        executor.shutdown();
    }
}
