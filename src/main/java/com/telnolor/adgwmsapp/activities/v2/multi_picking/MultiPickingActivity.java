/*
 * Lists picking orders fetched for the active company, cost center and user, lets the user filter
 * and check several of them, and then hands off to MultiPickingProductActivity. onCreate wires the
 * views and adapter, reads the active company and cost center into fields, and calls GetFromApi.
 * GetFromApi checks connectivity on a worker thread and calls V2PickingOrderApi.Get. Its success
 * callback, LoadPickingOrders, reads the orders for the current user and posts them to the adapter
 * on the main thread. GoToPicking requires at least one checked order before it marks orders with
 * V2PickingOrder.setSelected and moves on.
 */
package com.telnolor.adgwmsapp.activities.v2.multi_picking;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking.V2MultiPickingOrderAdapter;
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

public class MultiPickingActivity extends BaseActivity implements V2MultiPickingOrderAdapter.ActionCallback{

    /**
     * Holds the orders shown in the list; search filtering, the checked set and the count label
     * all go through it.
     */
    private V2MultiPickingOrderAdapter multiPickingOrderAdapter;
    private Company company;
    private CostCenter costCenter;
    /**
     * Shows the adapter's item count after each load.
     */
    private TextView order_quantity_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_picking);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        FloatingActionButton fabFinish =  findViewById(R.id.fabFinish);
        order_quantity_text = findViewById(R.id.order_quantity_text);

        // The finish button does not end the flow here; it leads to the next picking step.
        fabFinish.setOnClickListener(f -> GoToPicking());

        multiPickingOrderAdapter = new V2MultiPickingOrderAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(multiPickingOrderAdapter);

        // The cost center is looked up by the company's catalog code, so the company must be read
        // first; both fields must be set before GetFromApi, whose network runnable reads them.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the dashboard rather than to the previous screen.
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(V2PickingOrder pickingOrder, int position) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_multi_picking_v2, menu);

        // The search item's action view is a SearchView, so its text can drive the adapter's
        // filter.
        SearchView searchView = (SearchView) (menu.findItem(R.id.search)).getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync re-runs the full fetch and reload; every selection, sync included, still reaches
        // the base class.
        if(item.getItemId() == R.id.action_sync){
            GetFromApi();
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happened as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on every text change, so the list narrows as the user types.
                multiPickingOrderAdapter.getFilter().filter(s);
                return true;
            }
        });

    }


    private void GetFromApi(){
        //Muestra un progressDialog
        Repository.showProgressDialog("Cargando pedidos", getActivity().getString(R.string.please_wait));

        //Crea un nuevo hilo
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posts work back to the main thread, where the activity result is set and views are
        // updated.
        Handler handler = new Handler(Looper.getMainLooper());

        //Ejecuta en el hilo
        executor.execute(() ->{

            //Contiene el metodo por ejecutar si es satisfactorio
            Runnable responseSuccess = this::LoadPickingOrders;

            //Contiene el metodo por ejecutar si es negativo
            Runnable responseNegative = () ->{
                // On a failed API response the dialog is dismissed and the empty layout is shown,
                // without clearing whatever the adapter already holds.
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            //Contiene el metodo por ejecutar si hay conexion a la API
            Runnable isNetworkAvailable = () -> V2PickingOrderApi.Get(company.CompanyCode, costCenter.CostCenterCode, User.readUser().UserId, responseSuccess, responseNegative);

            //Contiene el metodo por ejecutar si no hay conexion a la API
            Runnable isNetworkDisable = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), Toast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            //Valida si hay conexion a la API
            Connectivity.isNetworkAvailable(false, isNetworkAvailable, isNetworkDisable);

            //Ejecuta en el hilo principal de la interfaz de usuario para establecer el resultado
            handler.post(() -> {
                // Posted after Connectivity.isNetworkAvailable returns, whichever runnable it
                // chose, so the result is set to OK even when offline.
                setResult(Activity.RESULT_OK);
            });
        });
        // shutdown lets the submitted task run to completion and then lets the thread end; each
        // call creates its own executor.
        executor.shutdown();

    }


    private void LoadPickingOrders(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(()->{
            // Reads off the main thread; only the finished list is posted back.
            ArrayList<V2PickingOrder> pickingOrdersList = V2PickingOrder.readAll(User.readUser().UserId);

            handler.post(()->{
                // The adapter is cleared and refilled on each load, so a sync replaces what was
                // shown.
                multiPickingOrderAdapter.clear();
                multiPickingOrderAdapter.set(pickingOrdersList);

                order_quantity_text.setText(String.valueOf(multiPickingOrderAdapter.getItemCount()));
                Repository.hideProgressDialog();
                // The empty layout follows the fresh list: visible for zero orders, hidden
                // otherwise, which also hides it again after an earlier failure.
                getActivity().findViewById(R.id.empty_layout).setVisibility(pickingOrdersList.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        executor.shutdown();
    }

    private void GoToPicking() {

        //Valida si tiene items seleccionados
        if(multiPickingOrderAdapter.getChecked().isEmpty()){
            ShowDialog.Alert("Sin pedidos!", "Aún no ha seleccionado pedidos para picking.", true);
            return;
        }

        //Ciclo de actualizacion de items
        for(V2PickingOrder pickingOrder: multiPickingOrderAdapter.getAll()){
            V2PickingOrder.setSelected(pickingOrder);
        }

        //Abre el siguiente layout
        openActivity(MultiPickingProductActivity.class, true);

    }
}
