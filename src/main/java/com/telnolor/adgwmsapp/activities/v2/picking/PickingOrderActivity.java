/*
 * Lists the picking orders for the active company, cost center and user, lets the user filter them
 * as they type, and opens or claims an order when it is tapped. onCreate wires the toolbar and
 * adapter, reads the active company, cost center and user, then calls GetFromApi. GetFromApi
 * checks connectivity on a worker thread and calls the picking-order API. When that call succeeds,
 * LoadPickingOrders reads the user's orders and pushes them into the adapter on the main thread.
 * The sync menu item repeats this load, and tapping an order either assigns it, opens its detail
 * or warns that another user holds it.
 */
package com.telnolor.adgwmsapp.activities.v2.picking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking_order.V2PickingOrderAdapter;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingOrderApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PickingOrderActivity extends BaseActivity implements V2PickingOrderAdapter.ActionCallback {

    /*Adapter*/
    private V2PickingOrderAdapter pickingOrderAdapter;

    /**
     * Set once in onCreate and read later inside background runnables, so they must be assigned
     * before the first GetFromApi call.
     */
    private Company company;
    private CostCenter costCenter;
    private User user;

    /**
     * Shows how many orders the adapter holds after each load.
     */
    private TextView order_quantity_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_order);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        order_quantity_text = findViewById(R.id.order_quantity_text);

        pickingOrderAdapter = new V2PickingOrderAdapter(this);

        /*Recycler*/
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingOrderAdapter);

        company = Company.readActive();
        // The cost center lookup needs the company's catalog code, so the company must be read
        // first.
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);

        user = User.readUser();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        // Called last, because its runnables dereference company, costCenter and user.
        GetFromApi();
    }

    @Override
    public void onBackPressed(){
        // Back navigation goes to the dashboard instead of the default behavior.
        openDashboardActivity(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_multi_picking_v2, menu);
        SearchView searchView = (SearchView) (menu.findItem(R.id.search)).getActionView();

        // The search listener is attached each time the menu is created, since the SearchView
        // instance comes from the inflated menu.
        search(searchView); // aqui lo mando a llamar
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_sync) {
            // The sync action reruns the whole fetch, including the progress dialog and the
            // connectivity check.
            GetFromApi();
        }

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on every text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                pickingOrderAdapter.getFilter().filter(newText);
                return true;
            }
        });

    }

    private void GetFromApi() {
        Repository.showProgressDialog("Cargando pedidos", getActivity().getString(R.string.please_wait));

        // A new single-thread executor is created per call, and shutdown below lets the queued
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::LoadPickingOrders;

            // Second callback handed to the API call: it hides the dialog and shows the empty
            // layout without loading any orders.
            Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> V2PickingOrderApi.Get(company.CompanyCode, costCenter.CostCenterCode, user.UserId,
                    runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Runs runnableApi when the network check passes, otherwise runnableNegative, which
            // hides the dialog and shows a not-connected toast.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // RESULT_OK is posted to the main thread after the connectivity check returns,
            // whichever branch ran.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    private void LoadPickingOrders() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The read runs off the main thread, and all view updates are posted back to the main
        // looper.
        executor.execute(() -> {

            ArrayList<V2PickingOrder> orders = V2PickingOrder.readAll(user.UserId);

            handler.post(() -> {
                // Clearing before set replaces the list instead of appending, so repeated syncs do
                // not duplicate rows.
                pickingOrderAdapter.clear();
                pickingOrderAdapter.set(orders);
                order_quantity_text.setText(String.valueOf(pickingOrderAdapter.getItemCount()));
                Repository.hideProgressDialog();
                // The empty layout is shown only when the read returned no orders.
                getActivity().findViewById(R.id.empty_layout).setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        executor.shutdown();
    }

    /*Interface*/
    @Override
    public void onEdit(V2PickingOrder pickingOrder, int position) {
        // AssignedUser 0 means the order is claimed first. For example, with user 7, an order
        // assigned to 7 opens directly, while one assigned to 9 shows an alert naming
        // AssignedUserName.
        if(pickingOrder.AssignedUser == 0) AssignPickingOrder(pickingOrder);
        else if(pickingOrder.AssignedUser == user.UserId) goToPickingOrder(pickingOrder);
        else ShowDialog.Alert("Pedido ya asignado!","El pedido ya fue asignado al usuario ["+pickingOrder.AssignedUserName+"].",true);
    }

    private void goToPickingOrder(V2PickingOrder pickingOrder){
        Bundle args = new Bundle();
        // The detail activity must read the order under this same key.
        args.putSerializable("PickingOrder", pickingOrder);
        openActivity(PickingOrderDetailActivity.class, true, args);
    }

    private void AssignPickingOrder(V2PickingOrder pickingOrder){
        Repository.showProgressDialog("Asignando pedido", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Runs only through the API's success callback, so the detail screen opens once the
            // assignment call succeeds.
            Runnable runnable = () -> goToPickingOrder(pickingOrder);

            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2PickingOrderApi.Assign(company.CompanyCode, costCenter.CostCenterCode, pickingOrder.OrderCode,
                    user.UserId,runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // As in GetFromApi, the result is set regardless of whether the assignment succeeded.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

}
