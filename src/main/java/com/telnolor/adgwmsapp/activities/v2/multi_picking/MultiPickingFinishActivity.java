/*
 * Shows picking orders still in process, along with a count of orders already picked, and sends
 * orders for authorization to invoicing. onCreate wires the views and adapter, reads the active
 * company and cost center, and calls GetFromApi, which checks connectivity on a worker thread and
 * calls V2PickingOrderApi.Get. Its success callback, LoadPickingOrders, fills the adapter from
 * V2PickingOrder.readAllInProcess on the main thread. The finish button builds one list from all
 * picked orders, flagged for invoicing, plus the orders checked in the list. Authorize then sends
 * that list through V2PickingOrderApi.MultiAuthorize and opens the dashboard on success.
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
import com.telnolor.adgwmsapp.adapters.v2.picking_order.V2PickingOrderAuthorizeAdapter;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingOrderApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiPickingFinishActivity extends BaseActivity implements V2PickingOrderAuthorizeAdapter.ActionCallback {

    /**
     * Holds the in-process orders; its checked set is appended to the authorization list in
     * FinishPicking.
     */
    private V2PickingOrderAuthorizeAdapter pickingOrderAdapter;
    private Company company;
    private CostCenter costCenter;
    /**
     * in_process_text shows the adapter's item count; picked_quantity_text shows the size of
     * V2PickingOrder.readAllPicked.
     */
    private TextView in_process_text, picked_quantity_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_picking_finish);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        FloatingActionButton fabFinish =  findViewById(R.id.fabFinish);
        in_process_text = findViewById(R.id.in_process_text);
        picked_quantity_text = findViewById(R.id.picked_quantity_text);

        fabFinish.setOnClickListener(f -> FinishPicking());

        pickingOrderAdapter = new V2PickingOrderAuthorizeAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingOrderAdapter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The company is read first because the cost center is looked up by its catalog code; both
        // must be set before GetFromApi uses them.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);

        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        // Back reopens the product picking screen instead of simply closing this one.
        openActivity(MultiPickingProductActivity.class, true);
    }

    @Override
    public void onEdit(V2PickingOrder pickingOrder, int position) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finish_picking_v2, menu);

        SearchView searchView = (SearchView) (menu.findItem(R.id.search)).getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView handle submit itself; the filter already
                // follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                pickingOrderAdapter.getFilter().filter(s);
                return true;
            }
        });

    }


    private void GetFromApi(){
        //Muestra un progressDialog
        Repository.showProgressDialog("Cargando pedidos", getActivity().getString(R.string.please_wait));

        //Crea un nuevo hilo
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        //Ejecuta en el hilo
        executor.execute(() ->{

            //Contiene el metodo por ejecutar si es satisfactorio
            Runnable responseSuccess = this::LoadPickingOrders;

            //Contiene el metodo por ejecutar si es negativo
            Runnable responseNegative = () ->{
                // A failed fetch dismisses the dialog and shows the empty layout without clearing
                // the adapter's current orders.
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            //Contiene el metodo por ejecutar si hay conexion a la API
            Runnable isNetworkAvailable = () -> V2PickingOrderApi.Get(company.CompanyCode, costCenter.CostCenterCode, User.readUser().UserId, responseSuccess, responseNegative);

            //Contiene el metodo por ejecutar si no hay conexion a la API
            Runnable isNetworkDisable = () -> {
                Repository.hideProgressDialog();
                // Offline, only a warning toast is shown; the list and the empty layout are left
                // as they were.
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), Toast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            //Valida si hay conexion a la API
            Connectivity.isNetworkAvailable(false, isNetworkAvailable, isNetworkDisable);

            //Ejecuta en el hilo principal de la interfaz de usuario para establecer el resultado
            handler.post(() -> {
                // Posted after the connectivity check returns, whichever branch ran, so the result
                // is OK in every case.
                setResult(Activity.RESULT_OK);
            });
        });
        // The executor runs this one task and then lets its thread end; each fetch creates its
        // own.
        executor.shutdown();

    }


    private void LoadPickingOrders(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(()->{
            // Read on the worker thread; the adapter is updated only inside the posted main-thread
            // block.
            ArrayList<V2PickingOrder> pickingOrdersList = V2PickingOrder.readAllInProcess();

            handler.post(()->{

                pickingOrderAdapter.clear();
                pickingOrderAdapter.set(pickingOrdersList);

                in_process_text.setText(String.valueOf(pickingOrderAdapter.getItemCount()));
                // The picked count comes from a separate read, not from the adapter, so search
                // filtering does not change it.
                picked_quantity_text.setText(String.valueOf(V2PickingOrder.readAllPicked().size()));

                Repository.hideProgressDialog();
                // Visible only when no in-process orders were read; the picked count is shown
                // either way.
                getActivity().findViewById(R.id.empty_layout).setVisibility(pickingOrdersList.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        executor.shutdown();
    }

    private void FinishPicking() {
        // Every picked order is included and flagged AuthorizeToInvoicing, while the checked
        // orders added next keep whatever flag they already have. For example, 3 picked and 2
        // checked orders give a list of 5, and only the first 3 are set to true here.
        ArrayList<V2PickingOrder> checked = V2PickingOrder.readAllPicked();
        for(V2PickingOrder i : checked){
            i.AuthorizeToInvoicing = true;
        }

        // With no picked and no checked orders, an empty list is still passed to Authorize.
        checked.addAll(pickingOrderAdapter.getChecked());
        Authorize(checked);

    }

    /**
     * Follows the same connectivity and callback pattern as GetFromApi. Success dismisses the
     * dialog and goes to the dashboard, while failure only dismisses the dialog, so the user stays
     * here and can press finish again.
     */
    private void Authorize(ArrayList<V2PickingOrder> pickingOrders){
        //Muestra un progressDialog
        Repository.showProgressDialog("Autorizando pedidos", getActivity().getString(R.string.please_wait));

        //Crea un nuevo hilo
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        //Ejecuta en el hilo
        executor.execute(() -> {

            //Contiene el metodo por ejecutar si es satisfactorio
            Runnable responseSuccess = () -> {
                Repository.hideProgressDialog();
                openDashboardActivity(true);
            };

            //Contiene el metodo por ejecutar si es negativo
            Runnable responseNegative = Repository::hideProgressDialog;

            //Contiene el metodo por ejecutar si hay conexion a la API
            Runnable isNetworkAvailable = () -> {
                V2PickingOrderApi.MultiAuthorize(pickingOrders, responseSuccess, responseNegative);
            };

            //Contiene el metodo por ejecutar si no hay conexion a la API
            Runnable isNetworkDisable = () -> {
                Repository.hideProgressDialog();
                // Offline, nothing is sent and the user stays on this screen.
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), Toast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            //Valida si hay conexion a la API
            Connectivity.isNetworkAvailable(false, isNetworkAvailable, isNetworkDisable);

            //Ejecuta en el hilo principal de la interfaz de usuario para establecer el resultado
            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
        // shutdown after execute lets the queued task finish before the thread ends.
        executor.shutdown();
    }
}
