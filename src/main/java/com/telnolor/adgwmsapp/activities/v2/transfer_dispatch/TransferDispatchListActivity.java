/*
 * Lists transfer dispatch headers for the active company, cost center, warehouse and user in a
 * RecyclerView that filters as the user types. onCreate reads the active selections and calls
 * GetFromApi, and the sync menu item repeats that call. GetFromApi shows a progress dialog and
 * checks the network on a worker thread. It then calls V2TransferDispatchApi.GetHeaders with
 * callbacks: LoadTransferDispatches on data, the empty layout on no data, and a toast when
 * offline. LoadTransferDispatches reads headers through V2TransferDispatch.readAllHeader off the
 * main thread and updates the adapter, count and empty view on it. Tapping an item opens
 * TransferReceptionActivity with that dispatch.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_dispatch;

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
import com.telnolor.adgwmsapp.activities.v2.transfer_reception.TransferReceptionActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer_dispatch.V2TransferDispatchAdapter;
import com.telnolor.adgwmsapp.api.v2.transfer_dispatch.V2TransferDispatchApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2TransferDispatch;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferDispatchListActivity extends BaseActivity implements V2TransferDispatchAdapter.ActionCallback {
    private V2TransferDispatchAdapter transferDispatchAdapter;
    /**
     * Read once in onCreate; their codes are sent with every header request, including syncs.
     */
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;
    private TextView quantity_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());
        quantity_text = findViewById(R.id.quantity_text);
        transferDispatchAdapter = new V2TransferDispatchAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferDispatchAdapter);
        company = Company.readActive();
        // Cost center and warehouse are looked up by the active company's catalog code, so the
        // company must be read first.
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(V2TransferDispatch transferDispatch, int position) {
        Bundle args = new Bundle();
        // The whole dispatch is passed as a Serializable extra under the key "TransferDispatch".
        args.putSerializable("TransferDispatch", transferDispatch);
        openActivity(TransferReceptionActivity.class, true, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transfer_dispatch_v2, menu);

        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        // The search listener is wired each time the menu is created, since the SearchView comes
        // from the inflated menu.
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync reruns the whole fetch, and the item is still passed on to super.
        if (item.getItemId() == R.id.action_sync)
            GetFromApi();

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke, and the matching rules live in the adapter's
                // Filter.
                transferDispatchAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void GetFromApi(){
        Repository.showProgressDialog("Cargando despachos", getActivity().getString(R.string.please_wait));
        // A new single-thread executor is created per call. shutdown below still lets the
        // submitted task run to completion.
        ExecutorService GetTransferDispatchesApiExecutor = Executors.newSingleThreadExecutor();
        Handler GetTransferDispatchesApiHandler = new Handler(Looper.getMainLooper());
        GetTransferDispatchesApiExecutor.execute(() -> {
            Runnable LoadRunnable =
                    this::LoadTransferDispatches;

            Runnable noDataRunnable = () -> {
                Repository.hideProgressDialog();
                // Shows the empty layout but leaves the adapter's current rows in place.
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            // Requests headers by company, cost center and warehouse code plus the current user's
            // id. LoadRunnable runs when data comes back, and noDataRunnable otherwise.
            Runnable GetApiStartRunnable = () -> V2TransferDispatchApi.GetHeaders(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, LoadRunnable, noDataRunnable);

            Runnable onNegativeConnection = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Each of the three callbacks hides the progress dialog.
            Connectivity.isNetworkAvailable(false, GetApiStartRunnable, onNegativeConnection);

            // Posted once isNetworkAvailable returns, whichever callback it chose, so RESULT_OK is
            // set even when offline.
            GetTransferDispatchesApiHandler.post(() -> {
                setResult(RESULT_OK);

            });

        });
        GetTransferDispatchesApiExecutor.shutdown();
    }

    private void LoadTransferDispatches(){
        ExecutorService LoadTransferDispatchesExecutor = Executors.newSingleThreadExecutor();
        Handler LoadTransferDispatchesHandler = new Handler(Looper.getMainLooper());
        LoadTransferDispatchesExecutor.execute(() -> {
            // Reads the stored headers on a worker thread; the UI work below is posted to the main
            // looper.
            ArrayList<V2TransferDispatch> transferDispatches = (ArrayList<V2TransferDispatch>) V2TransferDispatch.readAllHeader();
            LoadTransferDispatchesHandler.post(() -> {
                // clear then set replaces the contents. The count is read from the adapter
                // afterwards, so 12 headers show "12".
                transferDispatchAdapter.clear();
                transferDispatchAdapter.set(transferDispatches);

                quantity_text.setText(String.valueOf(transferDispatchAdapter.getItemCount()));

                Repository.hideProgressDialog();
                // The empty layout is VISIBLE only for an empty list and GONE otherwise, which
                // undoes an earlier no-data state.
                getActivity().findViewById(R.id.empty_layout).setVisibility(transferDispatches.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        LoadTransferDispatchesExecutor.shutdown();
    }
}
