/*
 * Counting screen for a single inventory passed in the launching intent under "Inventory". Loading
 * runs as a chain: GetFromApi asks V2InventoryApi to refresh the inventory header, then
 * LoadInventory reads it back locally, LoadLocation settles on a location, and
 * LoadInventoryDetails fills the list. Searches, quantity edits, inserts and deletes each show a
 * progress dialog, check connectivity, then call the matching API with success and failure
 * callbacks that reload the list or hide the dialog. The fields inventory and inventoryLocation
 * are shared by all of these steps, and inventoryLocation decides which location id goes with
 * every write. Background work uses a new single-thread executor per call and posts UI work back
 * to the main looper.
 */
package com.telnolor.adgwmsapp.activities.v2.inventory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.inventory.V2InventoryDetailAdapter;
import com.telnolor.adgwmsapp.adapters.v4.V4AreaAdapter;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryApi;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryDetailApi;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryLocationApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetInventory;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2InventoryLocation;
import com.telnolor.adgwmsapp.models.v4.V4Area;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's ActionCallback so that tapping a row in V2InventoryDetailAdapter
 * reaches onEdit here.
 */
public class InventoryActivity extends BaseActivity implements V2InventoryDetailAdapter.ActionCallback {

    /**
     * Created anew by each showBottomSheet call and null until then, which is why LoadLocation and
     * the location failure callback test it before touching its views.
     */
    private BottomSheetInventory bottomSheetInventory;

    /**
     * Starts as the intent extra; LoadInventory later replaces it with
     * V2Inventory.readSingle(company.CompanyCode), and it may become null there.
     */
    private V2Inventory inventory;
    /**
     * Stays null until LoadLocation resolves a location; while it is null, or its LocationId is
     * not above 0, writes send location 0 and the list shows details for every location.
     */
    private V2InventoryLocation inventoryLocation;
    /**
     * Holds the list most recently read in LoadInventoryDetails, replaced wholesale on each
     * reload.
     */
    private ArrayList<V2InventoryDetail> inventoryDetails;
    private V2InventoryDetailAdapter inventoryDetailAdapter;

    private Warehouse warehouse;
    private Company company;
    private RecyclerView recyclerView;

    private EditText product_search_text;
    private TextView products_quantity_text, inventory_code_text, date_text, location_text;
    private Spinner areaSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_v2);

        inventory = (V2Inventory) getIntent().getSerializableExtra("Inventory");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);

        product_search_text = findViewById(R.id.product_search_text);
        products_quantity_text = findViewById(R.id.products_quantity_text);
        inventory_code_text = findViewById(R.id.inventory_code_text);
        date_text = findViewById(R.id.date_text);
        location_text = findViewById(R.id.location_text);
        areaSpinner = findViewById(R.id.areaSpinner);

        company = Company.readActive();
        warehouse = Warehouse.read(company.CompanyCatalogCode, inventory.WarehouseCode);

        fabFinish.setOnClickListener(view -> FinishInventory());

        btnSearch.setOnClickListener(v -> UpdateBySearch(product_search_text.getText().toString().trim()));

        inventoryDetailAdapter = new V2InventoryDetailAdapter(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inventoryDetailAdapter);

        // Keeps the soft keyboard hidden on entry; it appears only through toggleKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The location item is enabled only for warehouses that use locations, although
        // showBottomSheet itself checks the company setting as well.
        bottom_navigation.getMenu().findItem(R.id.btnLocation).setEnabled(warehouse.UseLocations);
        // Turning off checkability for group 0 makes the bottom items act as plain buttons, so
        // none stays highlighted after a tap.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);

        bottom_navigation.setOnItemSelectedListener(item -> {

            // Sync reuses the current location code so that the reload stays on the same location;
            // an empty code makes LoadLocation pick one itself.
            if (item.getItemId() == R.id.btnSync)
                GetFromApi(inventoryLocation != null ? inventoryLocation.LocationCode : "");
            else if (item.getItemId() == R.id.btnKeyboard)
                toggleKeyboard();
            else if (item.getItemId() == R.id.btnLocation)
                showBottomSheet();
            else if (item.getItemId() == R.id.btnFinish)
                FinishInventory();
            // Returning true marks every item as handled, whether or not its id matched a branch.
            return true;
        });

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // A trailing newline (e.g. sent by a barcode scanner) triggers the search
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {

                    // The raw text is trimmed, so the trailing newline that triggered the search
                    // is not part of the criteria.
                    UpdateBySearch(product_search_text.getText().toString().trim());

                }
            }
        });

        // Returning true consumes the touch, so the EditText's own touch handling does not run and
        // the field only gains focus; with the keyboard hidden on entry, a tap does not open the
        // keyboard.
        product_search_text.setOnTouchListener((view, motionEvent) -> {
            product_search_text.requestFocus();
            return true;
        });

        enableSwipeToDelete();

        // At this point inventoryLocation is still null, so an empty code is passed and
        // LoadLocation falls back to the current, default or first location.
        GetFromApi(inventoryLocation != null ? inventoryLocation.LocationCode : "");

        SetAreas();

    }

    /**
     * Attaches a swipe handler that asks for confirmation before deleting the swiped detail
     * through DeleteDetail.
     */
    private void enableSwipeToDelete() {

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                // The adapter may return null for a position that no longer maps to a row, in
                // which case the swipe is ignored.
                int currentPosition = viewHolder.getAdapterPosition();
                V2InventoryDetail inventoryDetail = inventoryDetailAdapter.get(currentPosition);

                if (inventoryDetail == null)
                    return;

                Runnable executeYes = () -> DeleteDetail(inventoryDetail);

                // Answering no refreshes the adapter so the swiped row is drawn again in its
                // original place.
                Runnable executeNo = () -> inventoryDetailAdapter.notifyDataSetChanged();

                String message;

                // The message names the location only when one with a non-empty code is set,
                // because the delete is sent with that location's id.
                if (inventoryLocation != null && !inventoryLocation.LocationCode.isEmpty())
                    message = "¿Desea eliminar el producto [" + inventoryDetail.Reference + "] de la ubicación [" + inventoryLocation.LocationCode + "]?";
                else
                    message = "¿Desea eliminar el producto [" + inventoryDetail.Reference + "]?";

                ShowDialog.YesNo(inventoryDetail.Reference, message, executeYes, executeNo);

            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);

    }

    /**
     * Loads the warehouse's areas into the spinner and preselects the last area whose Active flag
     * is 1. For example, with flags [0, 1, 1] the index ends at 2; with no active area it stays at
     * 0.
     */
    private void SetAreas() {

        ArrayList<V4Area> areas = (ArrayList<V4Area>) V4Area.readAll(company.CompanyCatalogCode, warehouse.WarehouseCode);
        int selectedIndex = 0;
        for (int x = 0; x < areas.size(); x++) {
            if (areas.get(x).Active == 1)
                selectedIndex = x;
        }

        V4AreaAdapter areaAdapter = new V4AreaAdapter(this, areas);
        areaSpinner.setAdapter(areaAdapter);
        areaAdapter.notifyDataSetChanged();
        areaSpinner.setSelection(selectedIndex);

        // Any area the user picks is stored as active, and Insert, Update and UpdateBySearch read
        // it back through V4Area.readActive to stamp AreaId.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                V4Area area = (V4Area) adapterView.getItemAtPosition(i);

                if (area != null)
                    V4Area.setActive(area);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Back does not simply close the screen; it runs the same serial and lot checks as the finish
     * button.
     */
    @Override
    public void onBackPressed() {
        FinishInventory();
    }

    /**
     * Serial-controlled items open the serial screen, then lot-controlled items open the lot
     * screen. Other items are edited in place only when SetQuantityOnClick is on: yes replaces the
     * total (sumToQuantity false), no adds to it (true). LocationId is sent as 0 unless the
     * company and warehouse both use locations and a location is set.
     */
    @Override
    public void onEdit(V2InventoryDetail inventoryDetail, int position) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("Inventory", inventory);
        bundle.putSerializable("InventoryDetail", inventoryDetail);
        bundle.putInt("LocationId", company.UseLocations && warehouse.UseLocations && inventoryLocation != null ? inventoryLocation.LocationId : 0);

        if (inventoryDetail.ControlSerial) {
            openActivity(InventorySerialActivity.class, false, bundle);
        } else if (inventoryDetail.ControlLot) {
            openActivity(InventoryLotActivity.class, false, bundle);
        } else if (Setting.read().SetQuantityOnClick) {

            ShowDialog.YesNo("Actualizar total", "¿Desea actualizar el total?", () -> ManualQuantity(inventoryDetail, position, false), () -> ManualQuantity(inventoryDetail, position, true));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_inventory_v2, menu);
        // The search action's view only filters rows already loaded in the adapter; it does not
        // call the server.
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Mirrors the bottom navigation items, except that finishing is not offered from this
        // menu.
        if (item.getItemId() == R.id.action_sync)
            GetFromApi(inventoryLocation != null ? inventoryLocation.LocationCode : "");
        else if (item.getItemId() == R.id.action_keyboard)
            toggleKeyboard();
        else if (item.getItemId() == R.id.action_location)
            showBottomSheet();

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as each character changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                inventoryDetailAdapter.getFilter().filter(newText);
                return true;
            }

        });

    }

    /**
     * Looks up a location code on the server. On success LoadLocation applies it. On failure the
     * empty layout is shown and the sheet's entry field is cleared so another code can be scanned.
     */
    private void GetLocationFromApi(String locationCode) {

        Repository.showProgressDialog("Buscando ubicación", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            Runnable executeOnline = () -> LoadLocation(locationCode);
            Runnable executeProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                if (bottomSheetInventory != null)
                    bottomSheetInventory.location_edittext.setText("");
            };
            // The connectivity check decides whether this API call runs or the not-connected toast
            // is shown instead.
            Runnable executeOnApi = () -> V2InventoryLocationApi.Get(User.readUser().UserId, company.CompanyCode, warehouse.WarehouseCode, inventory.InventoryCode, locationCode, executeOnline, executeProgress);

            Runnable executeNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            // The result is set as soon as the check has been started, regardless of whether the
            // lookup later succeeds.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Entry point of the load chain. The server refresh fetches the header without details, and
     * success continues into LoadInventory with the same location code.
     */
    private void GetFromApi(String locationCode) {

        Repository.showProgressDialog("Buscando productos", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            Runnable executeOnline = () -> LoadInventory(locationCode);
            Runnable executeProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable executeOnApi = () -> V2InventoryApi.GetWithoutDetails(User.readUser().UserId, company.CompanyCode, warehouse.WarehouseCode, inventory.InventoryCode, executeOnline, executeProgress);

            Runnable executeNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Reads the stored inventory for the company and, if one exists, shows its code and date
     * before passing on to LoadLocation. A null result ends the chain without reaching
     * LoadLocation.
     */
    private void LoadInventory(String locationCode) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // Runs on the executor thread and overwrites the shared field before the UI post reads
            // it.
            inventory = V2Inventory.readSingle(company.CompanyCode);

            handler.post(() -> {

                if (inventory != null) {

                    inventory_code_text.setText(inventory.InventoryCode);
                    date_text.setText(inventory.Date);

                    LoadLocation(locationCode);
                }

            });

        });
        executor.shutdown();

    }

    /**
     * Reads only the current location's details when a location with id above 0 is set, otherwise
     * all details of the inventory. It then replaces the adapter contents, updates the count and
     * hides the progress dialog opened earlier in the chain.
     */
    private void LoadInventoryDetails() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            inventoryDetails = inventoryLocation != null && inventoryLocation.LocationId > 0 ? V2InventoryDetail.readAll(inventory, inventoryLocation.LocationId) : (ArrayList<V2InventoryDetail>) V2InventoryDetail.readAll(inventory);

            handler.post(() -> {

                inventoryDetailAdapter.clear();
                // Set before set() so the adapter can handle a newly loaded list differently from
                // a row move made by changePosition.
                inventoryDetailAdapter.changedPosition = true;
                inventoryDetailAdapter.set(inventoryDetails);
                products_quantity_text.setText(String.valueOf(inventoryDetails.size()));

                Repository.hideProgressDialog();

                getActivity().findViewById(R.id.empty_layout).setVisibility(inventoryDetails.isEmpty() ? View.VISIBLE : View.GONE);

            });

        });
        executor.shutdown();
    }

    /**
     * A zero quantity is accepted only for a partial inventory with SetQuantityOnClick on, and a
     * negative quantity is never accepted. For example, 0 with Partial 1 proceeds, while 0 with
     * Partial 0 returns here without a request.
     */
    private void Insert(V2InventoryDetail inventoryDetail, double quantity) {

        if ((inventoryDetail == null) || (quantity < 0) || ((quantity == 0) && !(inventory != null && inventory.Partial == 1 && Setting.read().SetQuantityOnClick)))
            return;

        Repository.showProgressDialog("Agregando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // A new line starts from the entered value: all three quantity fields are set to it
            // and SumToQuantity is false, so nothing is added to a prior count.
            inventoryDetail.SumToQuantity = false;
            inventoryDetail.UserQuantity = quantity;
            inventoryDetail.TotalQuantity = quantity;
            inventoryDetail.UnitQuantity = quantity;

            V4Area area = V4Area.readActive();
            inventoryDetail.AreaId = area != null ? area.AreaId : 0;

            // On success the whole list is reread so the inserted line appears with its stored
            // values.
            Runnable executeOnline = this::LoadInventoryDetails;
            Runnable executeProgress = Repository::hideProgressDialog;
            Runnable executeOnApi = () -> V2InventoryDetailApi.Insert(inventoryDetail, inventoryLocation != null ? inventoryLocation.LocationId : 0, inventoryDetail.AreaId, executeOnline, executeProgress);

            Runnable executeNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Applies an entered quantity either by adding to it (sumToQuantity true) or by replacing it
     * (false). With a location, the per-location record takes the change and the detail total is
     * then taken from readQuantity. Without one, the detail's own totals change directly. Local
     * records are written before connectivity is checked.
     */
    private void Update(V2InventoryDetail inventoryDetail, double quantity, int position, boolean sumToQuantity) {

        if (inventoryDetail == null)
            return;

        inventoryDetail.SumToQuantity = sumToQuantity;
        inventoryDetail.UserQuantity = quantity;

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // A location id above 0 means counts are kept per location, so the location record is
            // changed first and the detail total is derived from it afterwards.
            if (inventoryLocation != null && inventoryLocation.LocationId > 0) {

                V2InventoryDetailLocation inventoryDetailLocation = V2InventoryDetailLocation.read(inventoryDetail, inventoryLocation.LocationId);

                if (inventoryDetailLocation != null) {
                    inventoryDetailLocation.SumToQuantity = sumToQuantity;
                    inventoryDetailLocation.UserQuantity = quantity;
                    // Example: the location holds 5 and 3 is entered; adding gives 8, replacing
                    // gives 3.
                    inventoryDetailLocation.Quantity = sumToQuantity ? inventoryDetailLocation.Quantity + quantity : quantity;
                    inventoryDetailLocation.UnitQuantity = sumToQuantity ? inventoryDetailLocation.UnitQuantity + quantity : quantity;

                    V2InventoryDetailLocation.update(inventoryDetailLocation);
                } else {
                    // No record exists yet for this product at this location, so one is built from
                    // the detail's keys and the current LocationId.
                    inventoryDetailLocation = new V2InventoryDetailLocation();
                    inventoryDetailLocation.SumToQuantity = sumToQuantity;
                    inventoryDetailLocation.UserQuantity = quantity;
                    inventoryDetailLocation.CompanyCode = inventoryDetail.CompanyCode;
                    inventoryDetailLocation.InventoryCode = inventoryDetail.InventoryCode;
                    inventoryDetailLocation.Reference = inventoryDetail.Reference;
                    inventoryDetailLocation.ItemId = inventoryDetail.ItemId;
                    inventoryDetailLocation.LocationId = inventoryLocation.LocationId;
                    inventoryDetailLocation.Quantity = sumToQuantity ? inventoryDetailLocation.Quantity + quantity : quantity;
                    inventoryDetailLocation.UnitQuantity = sumToQuantity ? inventoryDetailLocation.UnitQuantity + quantity : quantity;
                    inventoryDetailLocation.BoxQuantity = 0;
                    inventoryDetailLocation.Package = inventoryDetail.Package;

                    inventoryDetailLocation.save();
                }

                // The detail total comes from readQuantity rather than from the entered value, and
                // the detail's location list is reloaded from storage so that a later
                // ManualQuantity sees the new per-location quantity.
                double quantityLocation = V2InventoryDetailLocation.readQuantity(inventoryDetail);
                inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);

                inventoryDetail.TotalQuantity = quantityLocation;
                inventoryDetail.UnitQuantity = quantityLocation;

            } else {
                // Example without locations: TotalQuantity 5 with 3 entered becomes 8 when adding
                // and 3 when replacing.
                inventoryDetail.TotalQuantity = sumToQuantity ? inventoryDetail.TotalQuantity + quantity : quantity;
                inventoryDetail.UnitQuantity = sumToQuantity ? inventoryDetail.UnitQuantity + quantity : quantity;
            }

            V4Area area = V4Area.readActive();
            inventoryDetail.AreaId = area != null ? area.AreaId : 0;

            V2InventoryDetail.update(inventoryDetail);

            // A row at a position above 0 is moved to the top in place; position 0, which
            // search-driven edits pass, triggers a full reload instead.
            Runnable executeOnline = () -> {

                if (position > 0)
                    inventoryDetailAdapter.changePosition(position, 0);
                else
                    LoadInventoryDetails();

                Repository.hideProgressDialog();
            };

            Runnable executeProgress = Repository::hideProgressDialog;

            Runnable executeOnApi = () -> V2InventoryDetailApi.Update(inventoryDetail, executeOnline, executeProgress);

            Runnable executeNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Clears the search field first so the next scan starts empty; the watcher sees an empty field
     * and does not search again. A location is required when the warehouse uses locations, and
     * empty criteria are rejected before any request.
     */
    private void UpdateBySearch(String criteria) {

        product_search_text.setText("");

        if (inventory == null)
            return;

        if (warehouse.UseLocations && (inventoryLocation == null || inventoryLocation.LocationId <= 0)) {
            ShowDialog.Alert("Sin ubicación!", "Diríjase a una ubicación.", true);
            return;
        }


        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // A probe detail carries the upper-cased reference, the inventory keys and the active
            // area; the search API works from it.
            V2InventoryDetail inventoryDetail = new V2InventoryDetail();
            inventoryDetail.CompanyCode = inventory.CompanyCode;
            inventoryDetail.InventoryCode = inventory.InventoryCode;
            inventoryDetail.Reference = criteria.toUpperCase(Locale.getDefault());
            V4Area area = V4Area.readActive();
            inventoryDetail.AreaId = area != null ? area.AreaId : 0;

            Runnable executeOnline = this::LoadInventoryDetails;
            // Runs when the search leaves a product in
            // V2InventoryDetailApi.inventoryDetailSearched. Serial and lot items open their
            // screens, and others go to ManualQuantity at position 0 in adding mode.
            Runnable executeOnManual = () -> {
                Repository.hideProgressDialog();
                if (V2InventoryDetailApi.inventoryDetailSearched != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Inventory", inventory);
                    bundle.putSerializable("InventoryDetail", V2InventoryDetailApi.inventoryDetailSearched);
                    bundle.putInt("LocationId", company.UseLocations && warehouse.UseLocations && inventoryLocation != null ? inventoryLocation.LocationId : 0);

                    if (V2InventoryDetailApi.inventoryDetailSearched.ControlSerial)
                        openActivity(InventorySerialActivity.class, true, bundle);
                    else if (V2InventoryDetailApi.inventoryDetailSearched.ControlLot)
                        openActivity(InventoryLotActivity.class, true, bundle);
                    else
                        ManualQuantity(V2InventoryDetailApi.inventoryDetailSearched, 0, true);

                }
            };
            Runnable executeOnProgress = Repository::hideProgressDialog;
            Runnable executeOnApi = () -> V2InventoryDetailApi.Search(User.readUser(), warehouse.WarehouseCode, inventoryLocation != null ? inventoryLocation.LocationId : 0, inventory, inventoryDetail, executeOnline, executeOnProgress, executeOnManual);

            Runnable executeNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();

    }

    /**
     * Deletes the detail at the current location, or with location 0 when none is set. Success
     * reruns the full load chain with the same location code so the header and list are both
     * refreshed.
     */
    private void DeleteDetail(V2InventoryDetail inventoryDetail) {

        if (inventoryDetail == null)
            return;

        Repository.showProgressDialog("Borrando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            Runnable executeOnline = () -> GetFromApi(inventoryLocation != null ? inventoryLocation.LocationCode : "");
            Runnable executeProgress = Repository::hideProgressDialog;
            Runnable executeOnApi = () -> V2InventoryDetailApi.Delete(inventoryDetail, inventoryLocation != null ? inventoryLocation.LocationId : 0, executeOnline, executeProgress);

            Runnable executeNegative = () -> {

                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, executeOnApi, executeNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Builds a new sheet each time; its views are wired in executeOnBind, which the sheet runs
     * once bound, so the views exist when they are touched.
     */
    public void showBottomSheet() {

        if (inventory == null)
            return;

        bottomSheetInventory = new BottomSheetInventory();

        Runnable executeOnBind = () -> {

            if (inventory != null) {

                bottomSheetInventory.location_edittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // The same trailing-newline trigger as the product field, applied to
                        // location codes.
                        if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {

                            GetLocationFromApi(bottomSheetInventory.location_edittext.getText().toString().trim());

                        }
                    }
                });

                // Consumes the touch for the same reason as the product field: the field gains
                // focus without its default touch handling.
                bottomSheetInventory.location_edittext.setOnTouchListener((view, motionEvent) -> {
                    bottomSheetInventory.location_edittext.requestFocus();
                    return true;
                });

                // The button ignores blank input, whereas the newline trigger passes any trimmed
                // text, empty included, to GetLocationFromApi.
                bottomSheetInventory.btnLocationSearch.setOnClickListener(v -> {
                    if (!bottomSheetInventory.location_edittext.getText().toString().trim().isEmpty())
                        GetLocationFromApi(bottomSheetInventory.location_edittext.getText().toString().trim());
                });

                // The location label and entry are shown only when the company and warehouse both
                // use locations.
                bottomSheetInventory.location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
                bottomSheetInventory.location_layout.setVisibility(!company.UseLocations || !warehouse.UseLocations ? View.GONE : View.VISIBLE);

                String location = inventoryLocation != null ? "Ubicación: " + inventoryLocation.LocationCode : "";

                bottomSheetInventory.inventory_code_text.setText(inventory.InventoryCode);
                bottomSheetInventory.date_text.setText(inventory.Date);
                // InventoryType "2" is labelled "Registro"; any other value is labelled
                // "Referencia". Partial 1 is labelled "Parcial", anything else "Total".
                bottomSheetInventory.type_text.setText(inventory.InventoryType.equals("2") ? "Registro" : "Referencia");
                bottomSheetInventory.partial_text.setText(inventory.Partial == 1 ? "Parcial" : "Total");
                bottomSheetInventory.location_text.setText(location);

            }

        };

        bottomSheetInventory.SetData(executeOnBind);

        bottomSheetInventory.show(getSupportFragmentManager(), bottomSheetInventory.getTag());

    }

    /**
     * Resolves which location the screen counts. If locations are off, details load without one.
     * If locations are on, a found location becomes current, is persisted, shown and passed to the
     * adapter before details reload. A failed lookup either hides the label when no location was
     * set yet, or keeps the previous location and shows an alert.
     */
    private void LoadLocation(String locationCode) {

        if (bottomSheetInventory != null)
            bottomSheetInventory.location_edittext.setText("");

        if (!company.UseLocations || !warehouse.UseLocations) {
            location_text.setVisibility(View.GONE);
            LoadInventoryDetails();
            return;
        }

        Repository.showProgressDialog("Buscando ubicación", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        // The executor thread only posts the block back, so every lookup below runs on the main
        // thread.
        executor.execute(() -> handler.post(() -> {

            V2InventoryLocation locationReturned;

            // An empty code falls back in order: the stored current location, then the default
            // one, then read(inventory).
            if (locationCode.isEmpty()) {

                locationReturned = V2InventoryLocation.readCurrent(company.CompanyCatalogCode, inventory);

                if (locationReturned == null)
                    locationReturned = V2InventoryLocation.readDefault(company.CompanyCatalogCode, inventory);

                if (locationReturned == null)
                    locationReturned = V2InventoryLocation.read(company.CompanyCatalogCode, inventory);

            } else
                locationReturned = V2InventoryLocation.read(company.CompanyCatalogCode, locationCode);

            // A returned location with an empty code counts as not found.
            if (locationReturned != null && !locationReturned.LocationCode.isEmpty()) {

                locationReturned.Current = 1;

                V2InventoryLocation.setCurrent(company.CompanyCatalogCode, locationReturned);

                String location = "Ubicación: " + locationReturned.LocationCode;

                location_text.setVisibility(View.VISIBLE);
                location_text.setText(location);

                if (bottomSheetInventory != null) {
                    bottomSheetInventory.location_text.setText(location);
                    bottomSheetInventory.location_text.setVisibility(View.VISIBLE);
                    bottomSheetInventory.dismiss();
                }

                // The field changes only after a location is found, so a bad code leaves the
                // previous location in effect.
                inventoryLocation = locationReturned;
                inventoryDetailAdapter.setLocation(inventoryLocation.LocationId);

                LoadInventoryDetails();

            } else if (inventoryLocation == null) {

                if (bottomSheetInventory != null) {
                    bottomSheetInventory.location_text.setText("");
                    bottomSheetInventory.location_text.setVisibility(View.GONE);
                }

            } else {

                if (bottomSheetInventory != null)
                    bottomSheetInventory.location_edittext.setText("");

                ShowDialog.Alert("Ubicación no asignada!", "No existe la ubicación [" + locationCode + "] en el inventario [" + inventory.InventoryCode + "].", true);
            }

            Repository.hideProgressDialog();
        }));
        executor.shutdown();

    }

    /**
     * Asks for a quantity and routes it by case; nothing happens unless SetQuantityOnClick is on.
     * A detail with ItemId 0 goes to Insert. A detail at a location shows and updates the
     * per-location count, and there any entry below the accepted range deletes the detail.
     * Otherwise Update changes the detail totals and other entries are ignored.
     */
    private void ManualQuantity(V2InventoryDetail inventoryDetail, int position, boolean sumToQuantity) {

        if (inventoryDetail == null || !Setting.read().SetQuantityOnClick)
            return;

        if (inventoryDetail.ItemId == 0) {

            Runnable executeOnInsert = () -> {
                // ShowDialog.editedText holds what the user typed; an empty entry only shows an
                // alert.
                if (ShowDialog.editedText.isEmpty())
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                else {

                    double quantity = MathUtils.roundStringToDouble(ShowDialog.editedText, 0.0);

                    // Zero passes only for a partial inventory; Insert checks zero again against
                    // the SetQuantityOnClick setting.
                    if (quantity > 0 ||
                            ((quantity == 0) && (inventory != null && inventory.Partial == 1)))
                        Insert(inventoryDetail, quantity);

                }
            };

            String title = sumToQuantity ? "Sumando cantidad" : "Actualizando total";
            String message = "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nUnidad: " + inventoryDetail.UnitName + "\nRegistrado: " + inventoryDetail.TotalQuantity;

            ShowDialog.Edit(title, message, "", executeOnInsert, "", 10, true);

        } else if (inventoryLocation != null && inventoryLocation.LocationId > 0) {

            V2InventoryDetailLocation inventoryDetailLocation = null;

            // If several records match the location, the last one wins; with none, the shown
            // registered quantity is 0.
            for (V2InventoryDetailLocation location : inventoryDetail.InventoryDetailLocations) {
                if (location.LocationId == inventoryLocation.LocationId)
                    inventoryDetailLocation = location;
            }

            double quantityRegistered = inventoryDetailLocation != null ? inventoryDetailLocation.Quantity : 0.0;

            Runnable executeOnUpdate = () -> {

                if (ShowDialog.editedText.isEmpty())
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                else {

                    double quantity = MathUtils.roundStringToDouble(ShowDialog.editedText, 0.0);

                    // Example: in a total inventory (Partial 0), entering 0 at a location goes to
                    // DeleteDetail rather than Update.
                    if ((quantity > 0 ||
                            ((quantity == 0) && (inventory != null && inventory.Partial == 1)))) {
                        Update(inventoryDetail, quantity, position, sumToQuantity);
                    } else
                        DeleteDetail(inventoryDetail);

                }
            };

            String title = sumToQuantity ? "Sumando cantidad" : "Actualizando total";
            String message = "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nUnidad: " + inventoryDetail.UnitName + "\nRegistrado: " + quantityRegistered;

            ShowDialog.Edit(title, message, "", executeOnUpdate, "", 10, true);

        } else {

            Runnable executeOnUpdate = () -> {
                if (ShowDialog.editedText.isEmpty())
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                else {

                    double quantity = MathUtils.roundStringToDouble(ShowDialog.editedText, 0.0);
                    if ((quantity > 0 ||
                            ((quantity == 0) && (inventory != null && inventory.Partial == 1))))
                        Update(inventoryDetail, quantity, position, sumToQuantity);
                }
            };

            String title = sumToQuantity ? "Sumando cantidad" : "Actualizando total";
            String message = "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nUnidad: " + inventoryDetail.UnitName + "\nRegistrado: " + inventoryDetail.TotalQuantity;

            ShowDialog.Edit(title, message, "", executeOnUpdate, "", 10, true);
        }

    }

    /**
     * Checks every detail of the inventory, across all locations, before leaving. Serial items
     * must have exactly TotalQuantity serials, and lot items must have lot quantities summing
     * exactly to TotalQuantity. For example, TotalQuantity 5 with lots 2 and 2 gives 4 and is
     * flagged. Serial differences take precedence: when both kinds exist, only the serial list is
     * shown.
     */
    private void FinishInventory() {

        boolean difference = false;
        boolean differenceLot = false;
        StringBuilder serials = new StringBuilder();
        StringBuilder lots = new StringBuilder();

        ArrayList<V2InventoryDetail> lstAll = (ArrayList<V2InventoryDetail>) V2InventoryDetail.readAll(inventory);

        for (V2InventoryDetail inventoryDetail : lstAll) {

            if (inventoryDetail.ControlSerial && inventoryDetail.TotalQuantity != inventoryDetail.InventoryDetailSerials.size()) {
                difference = true;
                serials.append("- ").append(inventoryDetail.Reference).append("\n");
            }

            if (inventoryDetail.ControlLot) {

                double quantityLots = 0;

                for (V2InventoryDetailLot lot : inventoryDetail.InventoryDetailLots) {
                    quantityLots += lot.Quantity;
                }

                if (inventoryDetail.TotalQuantity != quantityLots) {
                    differenceLot = true;
                    lots.append("- ").append(inventoryDetail.Reference).append("\n");
                }
            }

        }

        // Reached directly when nothing differs, or after the user confirms a difference dialog.
        Runnable executeOk = () -> openActivity(InventoryListActivity.class, true);

        if (difference)
            ShowDialog.YesNo("Diferencia en seriales!", "¿Desea continuar? Los siguientes productos poseen diferencia entre la cantidad contada y la cantidad de seriales:\n\n" + serials, executeOk);
        else if (differenceLot)
            ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Los siguientes productos poseen diferencia entre la cantidad contada y la cantidad en lotes:\n\n" + lots, executeOk);
        else
            executeOk.run();

    }

}
