/*
 * Shows a paged list of inventory records for the active company and warehouse, and lets the user
 * refresh it, search it by text, or filter it by one day or a date range. Each of the three fetch
 * methods shows a progress dialog, then on a one-off background executor checks connectivity and
 * calls the matching V2InventoryApi method with a success runnable and a fallback runnable. On
 * success, LoadInventories reads a page of up to 50 rows through V2Inventory.read and hands them
 * to the adapter on the main thread. Every fetch reads the company and warehouse fields that
 * onCreate sets, so those must be loaded before the first request.
 */
package com.telnolor.adgwmsapp.activities.v2.inventory;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.telnolor.adgwmsapp.adapters.v2.inventory.V2InventoryAdapter;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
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
 * Implements the adapter's ActionCallback so that a row's edit action comes back to onEdit here.
 */
public class InventoryListActivity extends BaseActivity implements V2InventoryAdapter.ActionCallback {

    /**
     * The adapter's item count also serves as the offset for the next page when Load more is
     * pressed.
     */
    private V2InventoryAdapter inventoryAdapter;
    //COMPANY
    private Company company;
    /**
     * Resolved from the active company's catalog code, while API calls use its WarehouseCode.
     */
    private Warehouse warehouse;
    /**
     * Filled only by the two chained pickers in ShowFromDateToDate, as year-MM-dd strings;
     * fromDate is always set before toDate.
     */
    private String fromDate, toDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        EditText searchText = findViewById(R.id.search_text);
        MaterialButton btnLoadMore = findViewById(R.id.btnLoadMore);
        ImageButton btnSearch = findViewById(R.id.btnSearch);

        btnSearch.setOnClickListener(view -> GetByCriteria(searchText.getText().toString().trim()));
        // Passing the current count as offset appends the next page: with 50 rows shown, the
        // request uses offset 50, and LoadInventories keeps the existing rows because the offset
        // is not 0.
        btnLoadMore.setOnClickListener(view -> GetAllFromApi(inventoryAdapter.getItemCount()));

        inventoryAdapter = new V2InventoryAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inventoryAdapter);

        // These lookups must finish before GetAllFromApi below, because every request lambda reads
        // company.CompanyCode and warehouse.WarehouseCode.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trailing newline triggers the search
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    GetByCriteria(searchText.getText().toString().trim());
                }
            }
        });

        // The first load uses offset 0, so LoadInventories clears the adapter before adding the
        // page.
        GetAllFromApi(0);
    }

    @Override
    public void onBackPressed() {
        // Back always opens the dashboard instead of just finishing this screen.
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(V2Inventory entity, int adapterPosition) {
        Bundle bundle = new Bundle();
        // The whole entity travels to InventoryActivity under the key "Inventory".
        bundle.putSerializable("Inventory", entity);
        openActivity(InventoryActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_list_v2, menu);
        /*search*/
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSubmitButtonEnabled(true);
        /*search*/
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetAllFromApi(0);
        } else if (item.getItemId() == R.id.action_show_today) {
            // Today is used as both bounds, turning the range query into a single-day query.
            GetByDate(DateTimeUtils.getDate(), DateTimeUtils.getDate());
        } else if (item.getItemId() == R.id.action_show_by_date) {
            ShowByDate();
        } else if (item.getItemId() == R.id.action_show_from_date_to_date) {
            ShowFromDateToDate();
        }
        // The super call still runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String newText) {
                // An empty submit reloads the full first page, while non-empty text goes to
                // GetByCriteria, whose own empty-check is never reached from here.
                getActivity().runOnUiThread(() -> {
                    if (newText.isEmpty()) {
                        GetAllFromApi(0);
                    } else {
                        GetByCriteria(newText);
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the search box reloads the full list at once, without waiting for a
                // submit.
                if (newText.equals("")) {
                    onQueryTextSubmit("");
                }
                return true;
            }
        });
    }

    private void ShowByDate() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            // DatePicker months are zero-based, hence the +1 and zero padding: month 0 and day 5
            // become "-01-05".
            String date = year + "-" + String.format(Locale.getDefault(), "%02d", (month + 1)) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);
            GetByDate(date, date);
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        datePickerDialog.show();
    }

    /**
     * The "from" dialog is shown first, and its callback stores fromDate and opens the "to"
     * dialog, whose callback stores toDate and runs the query. If the second dialog is cancelled,
     * no query runs and toDate keeps its old value.
     */
    public void ShowFromDateToDate() {
        /*CUANDO SELECCIONE, ENTONCES QUE ABRA OTRO DATEPICKER PARA SELECCIONAR LA FECHA FINAL*/
        DatePickerDialog toDatePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            toDate = year + "-" + String.format(Locale.getDefault(), "%02d", (month + 1)) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);
            GetByDate(fromDate, toDate);
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        toDatePickerDialog.setTitle("Hasta fecha");

        /*Date Dialog*/
        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            fromDate = year + "-" + String.format(Locale.getDefault(), "%02d", (month + 1)) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);
            toDatePickerDialog.show();
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        fromDatePickerDialog.setTitle("Desde fecha");
        fromDatePickerDialog.show();
    }

    /**
     * Fetches a page of 50 starting at offset. The success runnable calls LoadInventories with the
     * same offset, so a sync with 0 replaces the list while Load more appends.
     */
    private void GetAllFromApi(int offset) {

        Repository.showProgressDialog("Buscando inventarios", getActivity().getString(R.string.please_wait));

        // A fresh executor is created for each call. Calling shutdown right after execute still
        // lets the queued task finish, and it stops the thread from lingering afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            /*onSuccess*/
            Runnable runnableOnSuccess = () -> LoadInventories(offset);

            /*progressCallBack*/
            Runnable runnableProgressCallBack = () -> {
                // This runnable is the API's second callback: it hides the dialog and shows the
                // empty placeholder, but it does not clear rows already in the adapter.
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            /*executable*/
            Runnable runnableExecutable = () ->
                    V2InventoryApi.GetWithLimit(company.CompanyCode, warehouse.WarehouseCode, User.readUser().UserId, 50, offset, runnableOnSuccess, runnableProgressCallBack);

            /*onNegative*/
            Runnable runnableOnNegative = () -> {
                // Runs when the connectivity check fails, so the dialog is hidden and the user is
                // warned, but no request is made.
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            /*check*/
            Connectivity.isNetworkAvailable(false, runnableExecutable, runnableOnNegative);

            /*onAfter*/
            handler.post(() -> {
            /*Callback*/
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * These parameters shadow the fromDate/toDate fields, so single-day calls leave the fields
     * unchanged.
     */
    private void GetByDate(String fromDate, String toDate) {
        Repository.showProgressDialog("Buscando inventarios", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            /*onSuccess*/
            Runnable runnableOnSuccess = () -> {
                // The adapter is cleared here and again inside LoadInventories(0), since offset 0
                // always replaces the list.
                inventoryAdapter.clear();
                LoadInventories(0);
            };

            /*progressCallBack*/
            Runnable runnableProgressCallBack = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            /*executable*/
            Runnable runnableExecutable = () ->
                    V2InventoryApi.GetByDate(company.CompanyCode, warehouse.WarehouseCode, User.readUser().UserId, fromDate, toDate, runnableOnSuccess, runnableProgressCallBack);

            /*onNegative*/
            Runnable runnableOnNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            /*check*/
            Connectivity.isNetworkAvailable(false, runnableExecutable, runnableOnNegative);

            /*onAfter*/
            handler.post(() -> {
            /*Callback*/
                setResult(RESULT_OK);
            });
        });
        // Same executor lifecycle as in GetAllFromApi: the queued task still completes after
        // shutdown.
        executor.shutdown();
    }

    private void GetByCriteria(String criteria) {

        // Blank criteria (after the callers' trim) show an alert and skip the progress dialog and
        // network entirely.
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
        } else {
            Repository.showProgressDialog("Buscando inventarios", getActivity().getString(R.string.please_wait));
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
            /*onSuccess*/
                Runnable runnableOnSuccess = () -> {
                    // A criteria search always restarts from the first page, replacing whatever
                    // page depth Load more had reached.
                    inventoryAdapter.clear();
                    LoadInventories(0);
                };

            /*progressCallBack*/
                Runnable runnableProgressCallBack = () -> {
                    Repository.hideProgressDialog();
                    getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                };

            /*executable*/
                Runnable runnableExecutable = () ->
                        V2InventoryApi.GetByCriteria(company.CompanyCode, warehouse.WarehouseCode, User.readUser().UserId, criteria, runnableOnSuccess, runnableProgressCallBack);

            /*onNegative*/
                Runnable runnableOnNegative = () -> {
                    Repository.hideProgressDialog();
                    FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                };

            /*check*/
                Connectivity.isNetworkAvailable(false, runnableExecutable, runnableOnNegative);

            /*onAfter*/
                handler.post(() -> {
            /*Callback*/
                    setResult(RESULT_OK);
                });
            });
            executor.shutdown();
        }
    }

    /**
     * Reads one page of up to 50 rows for the active company off the main thread, then posts the
     * result back so the adapter and views are only touched on the UI thread.
     */
    private void LoadInventories(int offset) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            ArrayList<V2Inventory> list = (ArrayList<V2Inventory>) V2Inventory.read(company.CompanyCode, 50, offset);
            handler.post(() -> {
            //UI Thread work here
                if (offset == 0) {
                    // Offset 0 means a fresh list, so old rows are dropped; any other offset keeps
                    // them and appends.
                    inventoryAdapter.clear();
                }
                inventoryAdapter.add(list);
                // The dialog opened by the fetch method is hidden here, once the rows are in the
                // adapter.
                Repository.hideProgressDialog();

                // The placeholder appears only when the first page is empty: offset 0 with no rows
                // shows it, while offset 50 with no rows hides it and keeps the earlier rows.
                getActivity().findViewById(R.id.empty_layout).setVisibility(list.isEmpty() && offset == 0 ? View.VISIBLE : View.GONE);
            });
        });
        executor.shutdown();
    }

}
