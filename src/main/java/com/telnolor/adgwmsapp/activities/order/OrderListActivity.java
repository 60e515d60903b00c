/*
 * Lists picking orders for the active company and cost center and lets the current packer open
 * one. GetByDate fetches today or a picked range, and GetByCode fetches one typed code. Each
 * checks connectivity and calls OrderApi with a success and a failure callback. On success,
 * LoadOrders reads the stored orders with Order.readAll and refills OrderAdapter on the main
 * thread. Every fetch path hides the progress bar and toggles empty_layout. A tapped row reaches
 * GoToOrder through onEdit, which screens the order and claims an unclaimed one through
 * OrderApi.UpdateStatus before opening OrderActivity.
 */
package com.telnolor.adgwmsapp.activities.order;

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

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.order.OrderAdapter;
import com.telnolor.adgwmsapp.api.order.OrderApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Order;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.LoginManager;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderListActivity extends BaseActivity implements OrderAdapter.ActionCallback {
    private LinearProgressIndicator progressBar;
    private OrderAdapter orderAdapter;
    /**
     * The from-to range picked by ShowFromDateToDate: the first dialog fills fromDate, and only
     * the second dialog's callback reads both to fetch.
     */
    private String fromDate, toDate;
    /**
     * The active company and its cost center, read once in onCreate and passed to every OrderApi
     * call made here.
     */
    private Company company;
    private CostCenter costCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        EditText search_text = findViewById(R.id.search_text);
        progressBar = findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // The typed code is trimmed first, so a box holding only spaces reaches GetByCode's empty
        // check and shows the invalid-data alert without calling the API.
        btnSearch.setOnClickListener(view -> GetByCode(search_text.getText().toString().trim()));

        orderAdapter = new OrderAdapter(this, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(orderAdapter);

        // Must run before the GetByDate call below, whose background task reads both fields; the
        // cost center is looked up by the company's catalog code.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        // Keeps the soft keyboard closed on entry even though search_text is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //SYNC
        GetByDate(DateTimeUtils.getDate(), DateTimeUtils.getDate());
    }

    /**
     * Back is routed to the dashboard through openDashboardActivity; super.onBackPressed is not
     * called.
     */
    @Override
    public void onBackPressed() {
        openDashboardActivity(true);
    }

    //INTERFACE
    @Override
    public void onEdit(Order order) {
        // Adapter callback for a tapped row; all eligibility checks live in GoToOrder.
        GoToOrder(order);
    }

    /**
     * Only the order's id goes into the bundle; the Order object itself is not passed on.
     */
    private void GoToOrderActivity(Order order) {
        Bundle bundle = new Bundle();
        bundle.putInt("OrderId", order.OrderId);
        openActivity(OrderActivity.class, false, bundle);
    }

    //MENU OPTIONS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's search view filters the rows already held by the adapter; it does not query
        // the API.
        getMenuInflater().inflate(R.menu.menu_order_list, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync and Show today run the same fetch, with today's date as both ends of the range.
        if (item.getItemId() == R.id.action_sync)
            GetByDate(DateTimeUtils.getDate(), DateTimeUtils.getDate());
        else if (item.getItemId() == R.id.action_show_today)
            GetByDate(DateTimeUtils.getDate(), DateTimeUtils.getDate());
        else if (item.getItemId() == R.id.action_show_by_date)
            ShowByDate();
        else if (item.getItemId() == R.id.action_show_from_date_to_date)
            ShowFromDateToDate();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filtering runs on every keystroke through the adapter's Filter; returning false on submit
     * leaves submission to the SearchView's default handling.
     */
    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                orderAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space reserved, so the list does not shift when
     * it hides.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    //SYNC
    private void ShowByDate() {
        // The picker month is zero-based, hence the -1 when seeding it from DateTimeUtils and the
        // +1 when formatting. Month 0 and day 5 become "01" and "05", giving a year-MM-dd string
        // used as both ends of the range.
        DatePickerDialog datePickerDialog = new DatePickerDialog(OrderListActivity.this, (datePicker, year, month, day) -> {
            String date = year + "-" + String.format(Locale.getDefault(), "%02d", month + 1) + "-" + String.format(Locale.getDefault(), "%02d", day);
            GetByDate(date, date);
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));

        datePickerDialog.show();
    }

    public void ShowFromDateToDate() {
        // Built first but shown last: the from-date dialog's callback stores fromDate and then
        // opens this one, whose callback stores toDate and fetches. Cancelling the first dialog
        // therefore fetches nothing.
        DatePickerDialog toDatePickerDialog = new DatePickerDialog(OrderListActivity.this, (datePicker, year, month, day) -> {
            toDate = year + "-" + String.format(Locale.getDefault(), "%02d", month + 1) + "-" + String.format(Locale.getDefault(), "%02d", day);
            GetByDate(fromDate, toDate);
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        toDatePickerDialog.setTitle("Hasta fecha");

        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(OrderListActivity.this, (datePicker, year, month, day) -> {
            fromDate = year + "-" + String.format(Locale.getDefault(), "%02d", month + 1) + "-" + String.format(Locale.getDefault(), "%02d", day);
            toDatePickerDialog.show();
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        fromDatePickerDialog.setTitle("Desde fecha");

        fromDatePickerDialog.show();
    }

    /**
     * The parameters shadow the fromDate and toDate fields, so the values passed in are the ones
     * sent. Each call creates its own single-thread executor; shutdown right after execute lets
     * the queued task finish and then ends the thread. setResult(RESULT_OK) is posted whatever the
     * connectivity outcome.
     */
    private void GetByDate(final String fromDate, final String toDate) {
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::LoadOrders;
            // API failure callback: hides the bar and shows empty_layout without touching the
            // adapter, so rows from an earlier load remain listed underneath.
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> OrderApi.GetAll(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    new LoginManager(getActivity()).getUser().PackerCode,
                    fromDate,
                    toDate,
                    runnable,
                    runnableProgress);
            // With no network the API is never called; only the bar is hidden and a warning toast
            // shown.
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void GetByCode(String purchaseOrderCode) {
        // An empty code stops here with an alert, before the progress bar is shown.
        if (purchaseOrderCode.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::LoadOrders;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> OrderApi.GetByCode(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    new LoginManager(getActivity()).getUser().PackerCode,
                    purchaseOrderCode,
                    runnable,
                    runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Reads orders back from local storage rather than from the API response, so the list shows
     * whatever Order.readAll returns after the sync. The read runs off the main thread, and the
     * adapter is touched only in the posted block.
     */
    private void LoadOrders() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ArrayList<Order> orders = (ArrayList<Order>) Order.readAll();

            //UPDATE RECYCLER VIEW
            handler.post(() -> {
                // Clearing before set replaces the rows; empty_layout is shown only when the read
                // returned no orders.
                orderAdapter.clear();
                orderAdapter.set(orders);
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(orders.size() > 0 ? View.GONE : View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    /**
     * Screens a tapped order in a fixed order: assignment, order status, mobile status, then
     * processing user. Each refusal shows an alert, except a null order or an unknown order
     * status, which return silently.
     */
    private void GoToOrder(Order order) {
        if (order == null)
            return;

        //CHECK ASSIGNED USER
        if (!order.AssignedUser.isEmpty() && !order.AssignedUser.equals(new LoginManager(getActivity()).getUser().PackerCode)) {
            // Reached when AssignedUser is non-empty and differs from the logged-in user's
            // PackerCode; an empty AssignedUser counts as unassigned and passes.
            ShowDialog.Alert("Pedido asignado", "Este pedido ya fue asignado.", true);
            return;
        }

        //CHECK ORDER STATUS
        int orderStatus = order.GetOrderStatus();
        // Only status 1 continues: 0, 2 and 3 each show their own alert, and any other value
        // returns with no message.
        if (orderStatus == 0) {
            ShowDialog.Alert("No encontrado", "Pedido no encontrado", true);
            return;
        }

        if (orderStatus == 2) {
            ShowDialog.Alert("En facturación", "Este pedido ya fue autorizado para facturación", true);
            return;
        }

        if (orderStatus == 3) {
            ShowDialog.Alert("Pedido cancelado", "Este pedido ha sido cancelado", true);
            return;
        }

        if (orderStatus != 1)
            return;

        //CHECK MOBILE STATUS
        if (order.MobileStatus == 0) {
            //PRE-PROCESS ORDER
            showProgressBar();
            // The claim fields are set on the object before it is handed to UpdateStatus: current
            // user, mobile status 1, and box 1 of 1.
            order.MobileUserId = new LoginManager(getActivity()).getUser().UserId;
            order.MobileStatus = 1;
            order.BoxQuantity = 1;
            order.CurrentBox = 1;

            // The order screen opens only from the success callback; the other callback and the
            // no-connection path hide the progress bar and leave the order unclaimed, so the next
            // tap claims it again.
            Runnable runnable = () -> GoToOrderActivity(order);
            Runnable runnableProgress = () -> {
                order.MobileStatus = 0;
                hideProgressBar();
            };
            Runnable runnableApi = () -> OrderApi.UpdateStatus(
                    order,
                    runnable,
                    runnableProgress);
            Runnable runnableNegative = () -> {
                order.MobileStatus = 0;
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            return;
        }

        // Mobile status 3 is final. For any other non-zero mobile status, the order opens only for
        // the user recorded in MobileUserId, so only whoever claimed it can resume it.
        if (order.MobileStatus == 3) {
            ShowDialog.Alert("Pedido procesado", "Este pedido ya ha sido procesado", true);
            return;
        }

        //CHECK PROCESSING USER
        if (order.MobileUserId != new LoginManager(getActivity()).getUser().UserId) {
            ShowDialog.Alert("Pedido en proceso", "Este pedido está siendo procesado", true);
            return;
        }

        GoToOrderActivity(order);
    }
}
