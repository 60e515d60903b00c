/*
 * Lists the inventories of the active company: it fetches them through InventoryApi, then shows
 * what the local store holds. On start it reads the active company and warehouse and runs
 * GetFromApi. The sync menu repeats that fetch, and the search button fetches a single inventory
 * by code instead. Both paths run off the main thread and hand Load to the API as a callback; Load
 * reads every stored inventory into the adapter. Tapping an inventory opens
 * InventoryItemListActivity with its code under "InventoryCode", the key that screen reads.
 */
package com.telnolor.adgwmsapp.activities.inventory;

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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.inventory.InventoryAdapter;
import com.telnolor.adgwmsapp.api.inventory.InventoryApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Inventory;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InventoryListActivity extends BaseActivity implements InventoryAdapter.ActionCallback {

    private InventoryAdapter orderAdapter;
    private LinearProgressIndicator progressBar;
    /**
     * Read once in onCreate and used by every API call; GetByCode also needs the warehouse code.
     */
    private Company company;
    private Warehouse warehouse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        EditText search_text = findViewById(R.id.search_text);
        FloatingActionButton fabAdd = findViewById(R.id.fabAdd);
        progressBar = findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        btnSearch.setOnClickListener(view -> GetByCode(search_text.getText().toString().trim()));
        fabAdd.setOnClickListener(view -> CreateInventory());

        orderAdapter = new InventoryAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(orderAdapter);

        // Both active records are read on the main thread before the first fetch, so company and
        // warehouse are set before any runnable uses them.
        company = Company.readActive();
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        // Keeps the keyboard closed on open even though the layout has a text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for the dashboard instead of popping the back stack.
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(Inventory inventory) {
        Bundle bundle = new Bundle();
        // The key must match the one InventoryItemListActivity reads; a missing code there becomes
        // an empty string.
        bundle.putString("InventoryCode", inventory.InventoryCode);
        openActivity(InventoryItemListActivity.class, false, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetFromApi();
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters only what the adapter already holds, with no server call.
                orderAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void GetFromApi() {
        showProgressBar();

        // Same pattern as every loader here: a one-task executor, shut down right after queueing
        // so its thread ends once the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Load is the API call's first callback; the second hides the bar and shows the empty
            // layout.
            Runnable runnable = this::Load;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            // Only the company code goes to GetAll; the warehouse is not passed here.
            Runnable runnableApi = () -> InventoryApi.GetAll(company.CompanyCode, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void GetByCode(String inventoryCode) {
        // Empty input, including input that was only spaces before the trim, shows an alert and
        // sends no request.
        if (inventoryCode.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_data_message), true);
            return;
        }

        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnable = this::Load;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            // Takes the same callbacks as GetFromApi, so after a code search the screen is
            // refreshed by the same Load read of all stored inventories.
            Runnable runnableApi = () -> InventoryApi.GetByCode(company.CompanyCode, warehouse.WarehouseCode, inventoryCode, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void Load() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Inventory> inventories = (ArrayList<Inventory>) Inventory.readAll();

            handler.post(() -> {
                // The adapter is cleared and then refilled. The empty layout shows only for zero
                // inventories, and the progress bar shown by the fetch ends here.
                orderAdapter.clear();
                orderAdapter.set(inventories);
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(inventories.size() > 0 ? View.GONE : View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    private void CreateInventory() {
        openActivity(NewInventoryActivity.class, true);
    }
}
