/*
 * Shows the lines of one inventory, whose code arrives in the "InventoryCode" intent extra, and
 * lets the user narrow them by text and by location. Loading runs as a chain. Each step runs on
 * its own single-thread executor and posts its result back to the main thread. LoadInventory reads
 * the header and fills the top labels, then GetItemsFromApi requests the lines through
 * InventoryItemApi, handing it LoadDetails. LoadDetails fills the adapter and then starts
 * GetLocationsFromApi, whose callback LoadLocations stores the static location list. The filter
 * menu opens a location dialog whose selection, together with the toolbar search text, filters the
 * adapter.
 */
package com.telnolor.adgwmsapp.activities.inventory;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.inventory.InventoryItemAdapter;
import com.telnolor.adgwmsapp.adapters.search.SearchLocationAdapter;
import com.telnolor.adgwmsapp.api.inventory.InventoryItemApi;
import com.telnolor.adgwmsapp.api.location.LocationApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetInventoryItem;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Inventory;
import com.telnolor.adgwmsapp.models.InventoryItem;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InventoryItemListActivity extends BaseActivity implements InventoryItemAdapter.ActionCallback {

    /**
     * Static, so the list outlives this activity instance and is shared by every instance. It
     * stays null until LoadLocations posts its result, and selectAllLocations flips the isSelected
     * flag on these same objects.
     */
    private static ArrayList<Location> locations;
    private InventoryItemAdapter inventoryItemAdapter;
    /**
     * Null until LoadInventory finds the header. openInventoryDetailActivity and GetItemsFromApi
     * return early while it is null, so the add button and sync do nothing before loading ends or
     * when the code is not found.
     */
    private Inventory inventory;
    private String inventoryCode;
    private LinearProgressIndicator progressBar;
    private TextView inventory_code_text;
    private TextView date_text;
    private TextView warehouse_text;
    private TextView partial_text;
    private TextView type_text;
    private TextView by_location_text;
    /**
     * Assigned only in onCreateOptionsMenu. setLocationsFilter reads its query, which relies on
     * the menu being built before the filter dialog is opened from it.
     */
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_item_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FloatingActionButton btnAddProduct = findViewById(R.id.btnAddProduct);
        progressBar = findViewById(R.id.progressBar);
        inventory_code_text = findViewById(R.id.inventory_code_text);
        date_text = findViewById(R.id.date_text);
        warehouse_text = findViewById(R.id.warehouse_text);
        partial_text = findViewById(R.id.partial_text);
        type_text = findViewById(R.id.type_text);
        by_location_text = findViewById(R.id.by_location_text);
        btnAddProduct.setOnClickListener(view -> openInventoryDetailActivity());

        inventoryItemAdapter = new InventoryItemAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inventoryItemAdapter);
        // Falls back to an empty string when there are no extras or no InventoryCode key.
        // Surrounding spaces are trimmed, so " INV1 " is looked up as "INV1".
        inventoryCode = getIntent().getExtras() != null && getIntent().getExtras().containsKey("InventoryCode") ?
                getIntent().getExtras().getString("InventoryCode", "").trim() : "";
        // Starts the load chain; every step that needs the header waits until LoadInventory has
        // set inventory.
        LoadInventory();
    }

    @Override
    public void onBackPressed() {
        // Goes to the inventory list instead of popping the back stack; the toolbar arrow routes
        // here too.
        openActivity(InventoryListActivity.class, true);
    }

    @Override
    public void onEdit(InventoryItem inventoryItem) {
        showBottomSheet(inventoryItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_list_item, menu);
        // The SearchView is kept in a field so location filtering can later reapply the same query
        // text.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetItemsFromApi();
        } else if (item.getItemId() == R.id.action_filter) {
            // Passes the static list as it stands, which is still null if LoadLocations has not
            // posted yet.
            showLocationDialog(InventoryItemListActivity.locations);
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void openInventoryDetailActivity() {
        if (inventory == null) {
            return;
        }
        Intent intent = new Intent(this, InventoryDetailActivity.class);
        intent.putExtra("InventoryCode", inventory.InventoryCode);
        startActivity(intent);
        // finish() removes this screen once the detail screen has been started.
        finish();
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the adapter; returning true marks the change as
                // handled.
                inventoryItemAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void LoadInventory() {
        // A new single-thread executor for each call. shutdown() right after execute still lets
        // the queued task run, then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The database read happens off the main thread, so the view updates below are posted
            // back through the main-looper handler.
            Inventory inventory_loaded = Inventory.read(inventoryCode);
            handler.post(() -> {
                if (inventory_loaded != null) {
                    inventory = inventory_loaded;
                    String warehouse = inventory.WarehouseCode + " - " + inventory.WarehouseName;
                    inventory_code_text.setText(inventory.InventoryCode);
                    date_text.setText(inventory.InventoryDate);
                    warehouse_text.setText(warehouse);
                    // Worked example: Partial 1 shows "Parcial" and any other value shows "Total".
                    // InventoryType "2" shows "Registro", and anything else, e.g. "1", shows
                    // "Referencia".
                    partial_text.setText(inventory.Partial == 1 ? "Parcial" : "Total");
                    type_text.setText(inventory.InventoryType.equals("2") ? "Registro" : "Referencia");
                    // INVISIBLE keeps the label's space in the layout when the inventory is not by
                    // location.
                    by_location_text.setVisibility(inventory.ByLocation == 1 ? View.VISIBLE : View.INVISIBLE);
                    // Called only after inventory is set, so the line fetch has the company and
                    // inventory codes it needs. If no header was found, the chain stops here.
                    GetItemsFromApi();
                }
            });
        });
        executor.shutdown();
    }

    private void GetItemsFromApi() {
        if (inventory == null) {
            return;
        }
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // LoadDetails is handed to the API call as its first callback; the second callback
            // hides the bar and shows the empty layout.
            Runnable runnable = this::LoadDetails;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> InventoryItemApi.GetAll(
                    inventory.CompanyCode,
                    inventory.InventoryCode,
                    runnable,
                    runnableProgress
            );
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // Receives runnableApi and runnableNegative. The negative branch hides the bar and
            // shows a short not-connected warning toast.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // The result is set from the main thread once isNetworkAvailable returns.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void LoadDetails() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<InventoryItem> inventoryItems = (ArrayList<InventoryItem>) InventoryItem.readAll();

            handler.post(() -> {
                // Replaces the adapter's contents. The empty layout is shown only when the read
                // returned zero lines.
                inventoryItemAdapter.set(inventoryItems);
                getActivity().findViewById(R.id.empty_layout).setVisibility(inventoryItems.size() > 0 ? View.GONE : View.VISIBLE);
                // Locations are fetched only after the lines are on screen. The progress bar shown
                // by GetItemsFromApi is not hidden here; it stays up until LoadLocations clears
                // it.
                GetLocationsFromApi();
            });
        });
        executor.shutdown();
    }

    public void showBottomSheet(InventoryItem inventoryItem) {
        // Null items are ignored; otherwise a fresh bottom sheet is built for the tapped item on
        // each call.
        if (inventoryItem == null) {
            return;
        }
        BottomSheetInventoryItem bottomSheetInventoryItem = new BottomSheetInventoryItem();
        bottomSheetInventoryItem.setItem(inventoryItem);
        bottomSheetInventoryItem.show(getSupportFragmentManager(), bottomSheetInventoryItem.getTag());
    }

    private void GetLocationsFromApi() {
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnable = this::LoadLocations;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            // Company and warehouse codes come from the active records, not from the loaded
            // inventory header.
            Runnable runnableApi = () -> LocationApi.GetAll(
                    Company.readActive().CompanyCode,
                    Warehouse.readActive(Company.readActive().CompanyCatalogCode).WarehouseCode,
                    runnable,
                    runnableProgress
            );
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    private void LoadLocations() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<Location> locations = (ArrayList<Location>) Location.readAll();

            handler.post(() -> {
                // Stored on the main thread, so the filter dialog and selectAllLocations see the
                // list only after this post runs. Hiding the bar here ends the load chain.
                InventoryItemListActivity.locations = locations;
                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    public void showLocationDialog(ArrayList<Location> locations) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_search_location, getActivity().findViewById(R.id.parent_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        EditText editText = view.findViewById(R.id.alertSearchEditText);
        CheckBox selectAllCheckBox = view.findViewById(R.id.selectAllCheckBox);
        // setLocationsFilter is the search adapter's selection listener, which the cancel listener
        // below calls with the full list.
        SearchLocationAdapter searchAdapter = new SearchLocationAdapter(getApplicationContext(), locations, this::setLocationsFilter);
        ListView listView = view.findViewById(R.id.alertSearchListView);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setFastScrollEnabled(false);
        listView.setAdapter(searchAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This text box filters the location list in the dialog, not the inventory lines.
                searchAdapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // Flips isSelected on every stored location, then hands the same list back to the
            // search adapter.
            selectAllLocations(b);
            searchAdapter.setLocations(locations);
        });
        // OK only cancels the dialog, which fires the cancel listener. OK, back and tapping
        // outside therefore all apply the selection the same way.
        builder.setPositiveButton(android.R.string.ok, (dialog1, which) -> dialog1.cancel());
        // Sends the whole list, selected or not, to setLocationsFilter.
        builder.setOnCancelListener(dialog1 -> searchAdapter.listener.onItemsSelected(locations));

        builder.show();
    }

    private void selectAllLocations(boolean value) {
        // Returns on a null or empty list, e.g. when the filter is opened before LoadLocations has
        // posted.
        if (InventoryItemListActivity.locations == null || InventoryItemListActivity.locations.isEmpty()) {
            return;
        }
        for (Location location : InventoryItemListActivity.locations) {
            location.isSelected = value;
        }
    }

    private void setLocationsFilter(ArrayList<Location> locations) {
        if (locations == null) {
            return;
        }
        // Passes a copy, so the item adapter receives a list object separate from the shared
        // static one; the Location objects inside are the same.
        ArrayList<Location> items = new ArrayList<>(locations);
        inventoryItemAdapter.setLocations(items);
        // Reapplies the current toolbar query so the location selection and the text filter act
        // together. This needs searchView, which onCreateOptionsMenu sets.
        inventoryItemAdapter.getFilter().filter(searchView.getQuery().toString().trim());
    }
}
