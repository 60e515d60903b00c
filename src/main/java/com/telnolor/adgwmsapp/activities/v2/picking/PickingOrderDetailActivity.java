/*
 * Drives the screen for picking one order. It lists the order's products, lets the operator choose
 * a warehouse location and record picked quantities, and then cancel or finish the picking. Most
 * actions follow one pattern: show a progress dialog, run a single-thread executor that checks the
 * network and calls a V2 API with success and failure Runnables, and let those callbacks reload
 * local data through LoadPickingProducts or hide the dialog. The fields locationStock and sending
 * are shared state: the first gates quantity entry when the warehouse uses locations, and the
 * second keeps the finish chain from starting twice. Finishing runs a refresh, difference checks,
 * an order reload and authorization in that order, with an extra round through a picking-location
 * sheet when transfer to a picking location is enabled.
 */
package com.telnolor.adgwmsapp.activities.v2.picking;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking_order.V2PickingOrderDetailAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingOrderApi;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingProductApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetPicking;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetVirtualLocation;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives onEdit from V2PickingOrderDetailAdapter when a product row is tapped; the adapter is
 * built with this activity as its callback.
 */
public class PickingOrderDetailActivity extends BaseActivity implements V2PickingOrderDetailAdapter.ActionCallback {
    /**
     * Back navigation goes to the task dashboard when the static task settings exist and require
     * task assignment, and to the picking order list otherwise. The callback is registered in
     * onCreate, so the system back gesture and the toolbar arrow, which calls onBackPressed, both
     * end up here.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.RequireTaskAssignment) {
                openActivity(V5DashboardTaskActivity.class, true);
            } else {
                openActivity(PickingOrderActivity.class, true);
            }
        }
    };
    /**
     * Order passed in the "PickingOrder" intent extra. Its OrderCode keys the product requests,
     * and its CompanyCode and OrderId are used to read the order again before authorizing.
     */
    private V2PickingOrder pickingOrder;
    private EditText product_search_text;
    private TextView location_text, product_quantity_text;
    private V2PickingOrderDetailAdapter pickingOrderDetailAdapter;
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;
    /**
     * Location the operator is picking from. When the warehouse uses locations, null means none is
     * chosen yet, and search, edit and manual quantity are blocked with the "Sin ubicación" alert.
     * Where it is null, location id 0 is used in its place.
     */
    private V2LocationStock locationStock;
    /**
     * Location code carried back from the lot screen. It is applied once, after the first
     * successful product load, and then cleared.
     */
    private String locationCodeToRestore = "";
    /**
     * True while the finish chain is running. Every failure, cancel and validation stop resets it
     * so the operator can retry. The authorization success path leaves it set.
     */
    private boolean sending;
    /**
     * Kept as fields so that LoadLocation, SetGoToNextLocation and the virtual-location flow can
     * reach the sheet currently shown; each show creates a new instance.
     */
    private BottomSheetPicking bottomSheetPicking;
    private BottomSheetVirtualLocation bottomSheetVirtualLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_order_detail);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // The lines below dereference pickingOrder without a null check, so the intent has to
        // carry this extra.
        pickingOrder = (V2PickingOrder) getIntent().getSerializableExtra("PickingOrder");
        // Missing extras become empty strings, so the equals and isEmpty checks later never see
        // null.
        String activity = getIntent().hasExtra("activity") ? getIntent().getStringExtra("activity") : "";
        String locationCode = getIntent().hasExtra("LocationCode") ? getIntent().getStringExtra("LocationCode") : "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);
        product_search_text = findViewById(R.id.product_search_text);
        location_text = findViewById(R.id.location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);
        TextView order_text = findViewById(R.id.order_text);
        TextView customer_text = findViewById(R.id.customer_text);

        order_text.setText(pickingOrder.OrderCode);
        customer_text.setText(pickingOrder.CustomerName);

        // The search button and a newline-terminated scan both go through UpdateBySearch with
        // trimmed text.
        btnSearch.setOnClickListener(v -> UpdateBySearch(product_search_text.getText().toString().trim()));
        fabFinish.setOnClickListener(v -> GetAllFromApiToFinish());

        pickingOrderDetailAdapter = new V2PickingOrderDetailAdapter(this, getApplicationContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingOrderDetailAdapter);

        // Cost center and warehouse are looked up by the active company's catalog code, so an
        // active company has to exist before this screen opens.
        company = Company.readActive();
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        // Without locations a blank V2LocationStock is set, so locationStock is non-null and its
        // LocationId is what Upsert, ManualQuantity and the product search use.
        if (!warehouse.UseLocations) locationStock = new V2LocationStock();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        location_text.setVisibility(warehouse.UseLocations ? View.VISIBLE : View.GONE);
        bottom_navigation.getMenu().findItem(R.id.btnLocation).setEnabled(warehouse.UseLocations);
        // Making group 0 non-checkable lets the bottom items act as plain buttons that do not stay
        // highlighted after a tap.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        // Cancel asks for confirmation before CancelPicking, the keyboard item toggles the
        // inherited showingKeyboard state, and sync and finish reuse the same loaders as the
        // toolbar and the floating button. Returning true marks every tap as handled.
        bottom_navigation.setOnItemSelectedListener(menuItem -> {
            if (menuItem.getItemId() == R.id.btnCancel) {
                Runnable cancel = this::CancelPicking;
                ShowDialog.YesNo("Cancelar picking", "¿Está seguro que desea cancelar el picking en proceso?", cancel);
            } else if (menuItem.getItemId() == R.id.btnKeyboard) {
                if (showingKeyboard)
                    hideKeyboard();
                else
                    showKeyboard();
            } else if (menuItem.getItemId() == R.id.btnLocation) {
                showBottomSheet();
            } else if (menuItem.getItemId() == R.id.btnSync) {
                GetAllFromApi();
            } else if (menuItem.getItemId() == R.id.btnFinish) {
                GetAllFromApiToFinish();
            }

            return true;
        });

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Scanner input ends with a newline
                if ((editable.length() > 0) && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the EditText's own touch handling, which would
        // normally bring up the soft keyboard, never runs. The field only takes focus, and the
        // keyboard stays under the keyboard button's control.
        product_search_text.setOnTouchListener((v, event) -> {
            product_search_text.requestFocus();
            return true;
        });

        // Only a return from the lot screen that carries a location code restores the selected
        // location, because locationStock is not otherwise kept across that round trip. It is read
        // from local stock, so it is restored once the order's products have loaded.
        if (activity.equals(PickingOrderLotActivity.class.getName()))
            locationCodeToRestore = locationCode;

        // Loads the products on first display; a restored location, if any, is applied from this
        // request's success callback.
        GetAllFromApi();
    }

    /**
     * Checks run in order. A missing location blocks everything when locations are used. A
     * lot-controlled product opens PickingOrderLotActivity with the product, location and order.
     * Any other product opens the quantity dialog only when the SetQuantityOnClick setting is on;
     * otherwise the tap does nothing.
     */
    @Override
    public void onEdit(V2PickingProduct pickingProduct, int position) {
        if (warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
        } else if (pickingProduct.ControlLot) {
            Bundle bundle = new Bundle();

            bundle.putSerializable("PickingProduct", pickingProduct);
            bundle.putSerializable("LocationStock", locationStock);
            bundle.putSerializable("PickingOrder", pickingOrder);
            openActivity(PickingOrderLotActivity.class, true, bundle);
        } else if (Setting.read().SetQuantityOnClick) {
            ManualQuantity(pickingProduct);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picking_v2, menu);

        // The SearchView of the search action filters the adapter's rows as the user types.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        search(searchView);

        return true;
    }

    /**
     * Mirrors the bottom bar's sync, keyboard, location and cancel actions for the toolbar menu.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetAllFromApi();
        } else if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard)
                hideKeyboard();
            else
                showKeyboard();
        } else if (item.getItemId() == R.id.action_location) {
            showBottomSheet();
        } else if (item.getItemId() == R.id.action_cancel) {
            Runnable cancel = this::CancelPicking;
            ShowDialog.YesNo("Cancelar picking", "¿Está seguro que desea cancelar el picking en proceso?", cancel);
        }

        // Handled items are still passed to the superclass, so any base handling of the same ids
        // also runs.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submission to the SearchView's default behaviour;
                // filtering has already happened on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                pickingOrderDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * Refreshes the order's products for the current company, cost center, warehouse, user and
     * order code. On success the list is reloaded from local reads through LoadPickingProducts,
     * which also hides the dialog. On failure the dialog is hidden and the empty layout shown.
     * With no network a toast appears instead.
     */
    private void GetAllFromApi() {
        Repository.showProgressDialog("Cargando productos", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = () -> {
                LoadPickingProducts();
                if (!locationCodeToRestore.isEmpty())
                    LoadLocation(locationCodeToRestore);
                // Clearing the restore code after the attempt means later syncs keep whatever
                // location the operator has chosen since, instead of reapplying the lot screen's
                // code.
                locationCodeToRestore = "";
            };
            Runnable failed = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable apiRequest = () -> V2PickingProductApi.Get(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    warehouse.WarehouseCode,
                    User.readUser().UserId,
                    pickingOrder.OrderCode,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            // Each background block ends by posting setResult(RESULT_OK) to the main thread. A
            // caller waiting for a result therefore gets OK once any of these actions has been
            // started, whatever the request's outcome.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Sends one scanned or typed reference to the search API, tied to the current location and
     * order. The input is cleared first so the next scan starts in an empty field. That clear
     * fires afterTextChanged again, but with length 0, so it does not loop. Empty criteria, or a
     * missing location when locations are used, stop before any request.
     */
    private void UpdateBySearch(String Criteria) {
        product_search_text.setText("");

        if (Criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        } else if (warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Only company, cost center, warehouse and Reference are filled in: this bare product
            // is the query. The matched product is read back from the static
            // V2PickingProductApi.pickingProductSearched.
            V2PickingProduct pickingProduct = new V2PickingProduct();

            pickingProduct.CompanyCode = company.CompanyCode;
            pickingProduct.CostCenterCode = costCenter.CostCenterCode;
            pickingProduct.WarehouseCode = warehouse.WarehouseCode;
            pickingProduct.Reference = Criteria;

            // Both outcome callbacks send a lot-controlled match here, to PickingOrderLotActivity,
            // with the current location and order.
            Runnable replaceProduct = () -> {
                Bundle bundle = new Bundle();

                bundle.putSerializable("PickingProduct", V2PickingProductApi.pickingProductSearched);
                bundle.putSerializable("LocationStock", locationStock);
                bundle.putSerializable("PickingOrder", pickingOrder);
                openActivity(PickingOrderLotActivity.class, true, bundle);
            };

            // In the success callback a match without lot control needs no dialog. The list is
            // just reloaded, and LoadPickingProducts hides the progress dialog.
            Runnable found = () -> {
                if (V2PickingProductApi.pickingProductSearched != null && V2PickingProductApi.pickingProductSearched.ControlLot) {
                    replaceProduct.run();
                } else {
                    LoadPickingProducts();
                }
            };

            // In the not-found callback the dialog is hidden first. If a product was still
            // returned, a lot product goes to the lot screen and any other product opens the
            // manual quantity dialog. A null result ends with nothing shown.
            Runnable notFound = () -> {
                Repository.hideProgressDialog();

                if (V2PickingProductApi.pickingProductSearched != null) {
                    if (V2PickingProductApi.pickingProductSearched.ControlLot) {
                        replaceProduct.run();
                    } else {
                        ManualQuantity(V2PickingProductApi.pickingProductSearched);
                    }
                }
            };

            Runnable failed = Repository::hideProgressDialog;

            Runnable apiRequest = () -> V2PickingProductApi.Search(
                    pickingProduct,
                    User.readUser().UserId,
                    locationStock,
                    pickingOrder.OrderCode,
                    warehouse.UseLocations,
                    found,
                    failed,
                    notFound
            );

            Runnable onFailed = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Opens the quantity dialog for one product. It returns early for a null product or when
     * SetQuantityOnClick is off. With locations, it needs both a chosen location and local stock
     * of this product at that location; a product absent from the location shows "No disponible"
     * instead.
     */
    private void ManualQuantity(V2PickingProduct pickingProduct) {
        if (pickingProduct == null || (!Setting.read().SetQuantityOnClick))
            return;
        else if (warehouse.UseLocations && locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        } else if (warehouse.UseLocations) {
            V2LocationStock locationStockReaded = V2LocationStock.read(company, pickingProduct, locationStock.LocationId);

            if (locationStockReaded == null) {
                ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
                return;
            }
        }

        // The amount already picked at this location, using location id 0 when none is set, seeds
        // both the dialog's picked/required caption and its default text. Because pickedQuantity
        // is a double, 3 picked shows as "3.0" before the slash.
        double pickedQuantity = pickingProduct.GetPickedQuantity(locationStock != null ? locationStock.LocationId : 0);

        Runnable editQuantity = () -> {
            // ShowDialog.editedText is a static that holds the dialog's entered text. An empty
            // entry shows the invalid-quantity alert, and nothing is saved.
            if (ShowDialog.editedText.isEmpty()) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            } else {
                Upsert(
                        pickingProduct,
                        Double.parseDouble(ShowDialog.editedText)
                );
            }
        };

        ShowDialog.Edit(pickingProduct.Reference, pickingProduct.Name, pickedQuantity + "/" + pickingProduct.Quantity, editQuantity, String.valueOf(pickedQuantity), 10, true);
    }

    /**
     * Saves a picked quantity for one product at the current location. It validates the amount,
     * spreads it over the local transit rows, then sends the product to the API. The value
     * replaces what was picked at this location rather than adding to it.
     */
    private void Upsert(V2PickingProduct pickingProduct, double quantity) {
        int locationId = (locationStock != null) ? locationStock.LocationId : 0;

        // Three limits are checked in order: the required quantity, the stock at this location,
        // and the required quantity minus what is already picked elsewhere. For example, with 10
        // required and 6 picked at other locations, entering 5 passes the first check. If stock
        // allows, it also passes the second. It then fails the third, since 6 + 5 = 11 is over 10,
        // and the alert reports 10 - 6 = 4 as the maximum.
        if (quantity > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida [" + pickingProduct.Quantity + "].", true);
            return;
        } else if (quantity > pickingProduct.GetStockQuantity(locationId)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad disponible [" + pickingProduct.GetStockQuantity(locationId) + "]" + ((locationStock != null) ? " en la ubicación [" + locationStock.LocationCode + "]." : "."), true);
            return;
        } else if (pickingProduct.GetPickedQuantityInOtherLocations(locationId) + quantity > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + quantity + "] es mayor que la cantidad requerida [" + (pickingProduct.Quantity - pickingProduct.GetPickedQuantityInOtherLocations(locationId)) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // Each transit row for this location, across all of the product's details, gets at most
        // its detail's OrderQuantity, taken from the entered amount in list order. For example,
        // entering 5 with two matching rows whose details order 3 and 4 sets 3, then 2. A third
        // matching row would be set to 0, so old amounts are overwritten. Each row is saved
        // locally before the API call below.
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                if (locationId == locationTransitDetail.LocationId) {
                    if (quantity > pickingProductDetail.OrderQuantity) {
                        locationTransitDetail.PickedQuantity = pickingProductDetail.OrderQuantity;
                        quantity -= locationTransitDetail.PickedQuantity;
                    } else {
                        locationTransitDetail.PickedQuantity = quantity;
                        quantity = 0;
                    }

                    V2LocationTransitDetail.update(locationTransitDetail);
                }
            }
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Success reloads the list, which hides the dialog. The local row updates above have
            // already happened, whether or not the request succeeds.
            Runnable success = this::LoadPickingProducts;
            Runnable failed = Repository::hideProgressDialog;
            Runnable apiRequest = () -> V2PickingProductApi.Upsert(pickingProduct, success, failed);

            Runnable onFailed = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Reads the order's products from local storage off the main thread. Then, on the main thread,
     * it replaces the adapter contents, updates the count label, hides the progress dialog and
     * toggles the empty layout. Several flows rely on it to close their progress dialog.
     */
    private void LoadPickingProducts() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ArrayList<V2PickingProduct> pickingProducts = V2PickingProduct.readAll(company, pickingOrder);

            handler.post(() -> {
                pickingOrderDetailAdapter.clear();
                pickingOrderDetailAdapter.set(pickingProducts);

                product_quantity_text.setText(String.valueOf(pickingOrderDetailAdapter.getItemCount()));

                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility((pickingProducts.isEmpty()) ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Opens the location sheet. The wiring of the sheet's views is passed to SetData as a Runnable
     * instead of running here, and the sheet decides when it runs.
     */
    public void showBottomSheet() {
        bottomSheetPicking = new BottomSheetPicking();

        Runnable setData = () -> {
            bottomSheetPicking.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // As in the main search box, a trailing newline from a scan submits the
                    // location code.
                    if ((editable.length() > 0) && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                        LoadLocation(bottomSheetPicking.location_edittext.getText().toString().trim());
                    }
                }
            });

            bottomSheetPicking.location_edittext.setOnTouchListener((view, event) -> {
                bottomSheetPicking.location_edittext.requestFocus();
                return true;
            });

            bottomSheetPicking.btnLocationSearch.setOnClickListener(view -> {
                // The button ignores a blank field. The scan path above passes whatever was
                // entered, and LoadLocation handles an empty code by hiding the location label.
                if (!bottomSheetPicking.location_edittext.getText().toString().trim().isEmpty()) {
                    LoadLocation(bottomSheetPicking.location_edittext.getText().toString().trim());
                }
            });

            // The location line and input appear only when both the company and the warehouse use
            // locations. The text shows the current location, or the hint to choose one.
            bottomSheetPicking.location_text.setVisibility((company.UseLocations && warehouse.UseLocations) ? View.VISIBLE : View.GONE);
            bottomSheetPicking.location_layout.setVisibility((company.UseLocations && warehouse.UseLocations) ? View.VISIBLE : View.GONE);
            bottomSheetPicking.location_text.setText((locationStock != null) ? ("Ubicaci\u00f3n: " + locationStock.LocationCode) : getActivity().getString(R.string.go_to_location_hint));

            // Also fills in the sheet's suggestion of the next location, product and lot to pick.
            SetGoToNextLocation();
        };

        bottomSheetPicking.SetData(setData);
        bottomSheetPicking.show(getSupportFragmentManager(), bottomSheetPicking.getTag());
    }

    /**
     * Resolves a location code against local stock and makes it the current location. The sheet's
     * input is cleared first, so a failed lookup leaves it ready for another scan. When locations
     * are off or the code is empty, it only hides the location label and leaves locationStock
     * unchanged.
     */
    private void LoadLocation(String locationCode) {
        if (bottomSheetPicking != null) {
            bottomSheetPicking.location_edittext.setText("");
        }

        if (!company.UseLocations || !warehouse.UseLocations || locationCode.isEmpty()) {
            location_text.setVisibility(View.GONE);
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            // The executor only hands the work to the main-thread handler, so the local read and
            // the view updates both run on the UI thread.
            executor.execute(() -> handler.post(() -> {
                V2LocationStock locationStockReaded = V2LocationStock.read(company, locationCode);

                // On a match, both labels show the code, the sheet closes, and locationStock is
                // replaced last. With no match, the alert names the code and the previous location
                // stays in effect.
                if (locationStockReaded != null) {
                    String location = "Ubicaci\u00f3n: " + locationStockReaded.LocationCode;

                    location_text.setVisibility(View.VISIBLE);
                    location_text.setText(location);

                    if (bottomSheetPicking != null) {
                        bottomSheetPicking.location_text.setText(location);
                        bottomSheetPicking.location_text.setVisibility(View.VISIBLE);
                        bottomSheetPicking.dismiss();
                    }

                    locationStock = locationStockReaded;
                } else {
                    ShowDialog.Alert("Ubicación no disponible!", "Los productos para picking no poseen existencia en la ubicación seleccionada [" + locationCode + "].", true);
                }
            }));
        }
    }

    /**
     * Suggests where to pick next and shows it in the sheet. When the PickupLotNextToExpire
     * setting is on and there is at least one lot row for the listed products, lot rows are
     * scanned and the lot name, expiry and stock are shown. Otherwise plain transit rows are
     * scanned and the lot line is left empty.
     */
    private void SetGoToNextLocation() {
        if (bottomSheetPicking == null)
            return;

        String location = getString(R.string.unavailable);
        String product = getString(R.string.unavailable);
        String lot = "";

        // count only decides which branch runs, and it stays 0 when the setting is off.
        int count = 0;

        if (Setting.read().PickupLotNextToExpire) {
            count = V2LocationTransitLotDetail.readAll(Setting.read().PickupLotNextToExpire, pickingOrderDetailAdapter.getAll()).size();
        }

        if (Setting.read().PickupLotNextToExpire && count > 0) {
            ArrayList<V2LocationTransitLotDetail> locationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAll(Setting.read().PickupLotNextToExpire, pickingOrderDetailAdapter.getAll());

            for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitLotDetails) {
                // A row is suggested only if it has free stock, is not yet fully picked, and its
                // picked amount is below that free stock. For example, Stock 10 and Reserved 4
                // give 6 available. With PickedQuantity 2 and OrderQuantity 5 the row is chosen,
                // while PickedQuantity 6 would skip it. The first qualifying row wins.
                if (locationTransitLotDetail.Stock - locationTransitLotDetail.Reserved > 0) {
                    double available = locationTransitLotDetail.Stock - locationTransitLotDetail.Reserved;

                    if (locationTransitLotDetail.PickedQuantity < locationTransitLotDetail.OrderQuantity && locationTransitLotDetail.PickedQuantity < available) {
                        product = locationTransitLotDetail.Reference + " - " + locationTransitLotDetail.ProductName;
                        lot = "Lote: " + locationTransitLotDetail.LotName + " (Exp. " + locationTransitLotDetail.LotExpirationDate + ")\nDisponible: " + locationTransitLotDetail.Stock;
                        location = locationTransitLotDetail.LocationCode;

                        break;
                    }
                }
            }
        } else {
            ArrayList<V2LocationTransitDetail> locationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readAll(pickingOrderDetailAdapter.getAll());

            for (V2LocationTransitDetail locationTransitDetail : locationTransitDetails) {
                // The same rule as the lot branch, applied to the location transit rows.
                if (locationTransitDetail.Stock - locationTransitDetail.Reserved > 0) {
                    double available = locationTransitDetail.Stock - locationTransitDetail.Reserved;

                    if (locationTransitDetail.PickedQuantity < locationTransitDetail.OrderQuantity && locationTransitDetail.PickedQuantity < available) {
                        product = locationTransitDetail.Reference + " - " + locationTransitDetail.ProductName;
                        location = locationTransitDetail.LocationCode;

                        break;
                    }
                }
            }
        }

        // If no row qualified, location and product keep the "unavailable" text and the lot line
        // stays empty.
        bottomSheetPicking.next_location_text.setText(location);
        bottomSheetPicking.product_text.setText(product);
        bottomSheetPicking.lot_text.setText(lot);
    }

    /**
     * Starts the finish chain. The sending flag turns repeated taps of the floating button or the
     * bottom item into no-ops until the chain stops. It refreshes products through the Get
     * overload without an order code, then asks for confirmation before checking differences.
     */
    private void GetAllFromApiToFinish() {
        if (sending)
            return;
        else
            sending = true;

        Repository.showProgressDialog("Finalizando", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Confirming keeps sending true and moves on to CheckDifferences; declining clears it
            // so finishing can be started again.
            Runnable success = () -> {
                Repository.hideProgressDialog();

                Runnable finish = () -> {
                    sending = true;
                    CheckDifferences();
                };

                Runnable cancel = () -> sending = false;

                ShowDialog.YesNo("Finalizar picking", "¿Desea finalizar el picking en proceso?", finish, cancel);
            };

            // Every failure path in the chain resets sending. Without that, the finish buttons
            // would stay unresponsive for the rest of the screen's life.
            Runnable failed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable apiRequest = () -> V2PickingProductApi.Get(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    warehouse.WarehouseCode,
                    User.readUser().UserId,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Cancels the picking on the server for this order, first setting the current warehouse code
     * on the order. Success returns to the order list; failure only hides the dialog and leaves
     * the screen as it was. It neither reads nor changes sending.
     */
    private void CancelPicking() {
        Repository.showProgressDialog("Cancelando", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            pickingOrder.WarehouseCode = warehouse.WarehouseCode;

            Runnable success = () -> {
                Repository.hideProgressDialog();
                openActivity(PickingOrderActivity.class, true);
            };

            Runnable failed = Repository::hideProgressDialog;

            Runnable apiRequest = () -> V2PickingOrderApi.CancelPicking(
                    pickingOrder,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Checks the order's local products before finishing, on the main thread, called from the
     * confirmation dialog. A null order or an empty list stops the chain without a message, with
     * sending cleared.
     */
    private void CheckDifferences() {
        if (pickingOrder == null) {
            sending = false;
            return;
        }

        ArrayList<V2PickingProduct> pickingProducts = V2PickingProduct.readAll(company, pickingOrder);

        if (pickingProducts.isEmpty()) {
            sending = false;
            return;
        }

        StringBuilder sbLot = new StringBuilder();
        StringBuilder sbStock = new StringBuilder();
        StringBuilder sbStockLot = new StringBuilder();

        sbLot.append("Los siguientes productos presentan diferencia entre la cantidad cargada y la cantidad en lotes:\n");
        sbStock.append("Los siguientes productos no poseen existencia requerida en la ubicaci\u00f3n seleccionada:\n");
        sbStockLot.append("Los siguientes productos no poseen existencia requerida en lotes en la ubicaci\u00f3n seleccionada:\n");

        boolean differenceLot = false;
        boolean differenceStock = false;
        boolean differenceStockLot = false;
        boolean containsProducts = false;

        // Each product feeds four results: whether anything at all was picked, whether a
        // lot-controlled product's picked amount differs from its lot total, and the stock and
        // lot-stock differences that the product returns as text lines.
        for (V2PickingProduct pickingProduct : pickingProducts) {
            double pickedQuantity = pickingProduct.GetPickedQuantity(pickingOrder);

            if (pickedQuantity > 0) {
                containsProducts = true;
            }

            if (pickingProduct.ControlLot) {
                double pickedQuantityLot = pickingProduct.GetPickedLotQuantity(pickingOrder);
                // Any non-zero gap is reported, in either direction. For example, 5 picked with 3
                // assigned to lots lists the reference, and so does 3 picked with 5 in lots.
                double difference = pickedQuantity - pickedQuantityLot;

                if (difference != 0) {
                    differenceLot = true;

                    sbLot.append("\n-").append(" ").append(pickingProduct.Reference);
                }
            }

            ArrayList<String> stockDifferences = pickingProduct.GetStockDifferences(pickingOrder);

            if (!stockDifferences.isEmpty()) {
                differenceStock = true;

                for (String difference : stockDifferences) {
                    sbStock.append("\n-").append(" ").append(difference);
                }
            }

            ArrayList<String> stockLotDifferences = pickingProduct.GetStockLotDifferences(pickingOrder);

            if (!stockLotDifferences.isEmpty()) {
                differenceStockLot = true;

                for (String difference : stockLotDifferences) {
                    sbStockLot.append("\n-").append(" ").append(difference);
                }
            }
        }

        // Only the first problem is shown, in this order of priority: nothing picked, lot gaps,
        // stock gaps, lot-stock gaps. Each stop clears sending, and only a clean result continues
        // to GetForFinish.
        if (!containsProducts) {
            sending = false;
            ShowDialog.Alert("Sin productos!", "No ha cargado ningún producto para picking.", true);
        } else if (differenceLot) {
            sending = false;
            ShowDialog.Alert("Diferencia en lotes!", sbLot.toString(), true);
        } else if (differenceStock) {
            sending = false;
            ShowDialog.Alert("Diferencia en existencia!", sbStock.toString(), true);
        } else if (differenceStockLot) {
            sending = false;
            ShowDialog.Alert("Diferencia en existencia en lotes!", sbStockLot.toString(), true);
        } else {
            GetForFinish();
        }
    }

    /**
     * Reloads the order header from the server. Success goes to LoadForFinish, which hides the
     * progress dialog itself; failure clears sending.
     */
    private void GetForFinish() {
        Repository.showProgressDialog("Cargando pedido", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = this::LoadForFinish;

            Runnable failed = () -> {
                sending = false;
                Repository.hideProgressDialog();
            };

            Runnable apiRequest = () -> V2PickingOrderApi.Get(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    User.readUser().UserId,
                    pickingOrder.OrderCode,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Prepares the locally stored copy of the order for authorization; if it cannot be read, the
     * chain stops with sending cleared. It marks the order for invoicing and sets the warehouse.
     * It asks for a picking-location transfer only when both the TransferToPickingLocation setting
     * and warehouse locations are on. The default picking location comes from the permissions.
     */
    private void LoadForFinish() {
        V2PickingOrder pickingOrderApi = V2PickingOrder.read(pickingOrder.CompanyCode, pickingOrder.OrderId);

        if (pickingOrderApi == null) {
            sending = false;
            Repository.hideProgressDialog();
            return;
        } else {
            Repository.hideProgressDialog();
        }

        pickingOrderApi.AuthorizeToInvoicing = true;
        pickingOrderApi.WarehouseCode = warehouse.WarehouseCode;
        pickingOrderApi.TransferToPickingLocation = Setting.read().TransferToPickingLocation && warehouse.UseLocations;
        pickingOrderApi.PickingLocation = V2Permissions.read().PickingLocation;

        // With transfer on, the operator first confirms a picking location in a sheet; otherwise
        // authorization is sent right away.
        Runnable authorize = () -> {
            if (pickingOrderApi.TransferToPickingLocation) {
                VirtualLocation(pickingOrderApi);
            } else {
                Authorize(pickingOrderApi);
            }
        };

        Runnable cancel = () -> sending = false;

        // A fully picked order is authorized without asking. An incomplete one needs a yes, and
        // answering no clears sending.
        if (pickingOrderApi.Picked) {
            authorize.run();
        } else {
            ShowDialog.YesNo("Picking incompleto!", "¿Desea autorizar el pedido incompleto?", authorize, cancel);
        }
    }

    /**
     * Shows a non-cancelable sheet for choosing the picking location. sending is cleared while the
     * sheet waits, and the sheet's finish button sets it again, so a second press during the
     * requests that follow is ignored.
     */
    private void VirtualLocation(V2PickingOrder pickingOrder) {
        if (pickingOrder.TransferToPickingLocation) {
            sending = false;
            bottomSheetVirtualLocation = new BottomSheetVirtualLocation();

            bottomSheetVirtualLocation.setCancelable(false);

            Runnable setData = () -> {
                bottomSheetVirtualLocation.location_edittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if ((editable.length() > 0) && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                            GetVirtualLocation(bottomSheetVirtualLocation.location_edittext.getText().toString().trim());
                        }
                    }
                });

                bottomSheetVirtualLocation.location_edittext.setOnTouchListener((view, event) -> {
                    bottomSheetVirtualLocation.location_edittext.requestFocus();
                    return true;
                });

                bottomSheetVirtualLocation.btnLocationSearch.setOnClickListener(view -> {
                    if (!bottomSheetVirtualLocation.location_edittext.getText().toString().trim().isEmpty()) {
                        GetVirtualLocation(bottomSheetVirtualLocation.location_edittext.getText().toString().trim());
                    }
                });

                // Finishing needs a resolved location. Its LocationId replaces the order's
                // PickingLocation, and a second round of refresh and checks runs before
                // authorization.
                bottomSheetVirtualLocation.btnVirtualLocationFinish.setOnClickListener(view -> {
                    if (!sending && bottomSheetVirtualLocation.location != null) {
                        sending = true;
                        pickingOrder.PickingLocation = bottomSheetVirtualLocation.location.LocationId;
                        GetAllFromApiBeforeAuthorize(pickingOrder);
                    }
                });

                bottomSheetVirtualLocation.btnCancel.setOnClickListener(view -> bottomSheetVirtualLocation.dismiss());

                bottomSheetVirtualLocation.location_text.setVisibility((company.UseLocations && warehouse.UseLocations) ? View.VISIBLE : View.GONE);
                bottomSheetVirtualLocation.location_layout.setVisibility((company.UseLocations && warehouse.UseLocations) ? View.VISIBLE : View.GONE);

                // The search runs at once with the picking location code from the permissions, so
                // the sheet opens with the default location resolved when it exists.
                GetVirtualLocation(V2Permissions.read().PickingLocationCode);
            };

            bottomSheetVirtualLocation.SetData(setData);
            bottomSheetVirtualLocation.show(getSupportFragmentManager(), bottomSheetVirtualLocation.getTag());
        } else {
            Authorize(pickingOrder);
        }
    }

    /**
     * Looks up a location code through the API, then reads it locally by catalog code, warehouse
     * and code. The result, possibly null, becomes the sheet's location, which the finish button
     * needs. The label shows its code or the hint, and the input is cleared for the next scan.
     */
    private void GetVirtualLocation(String Criteria) {
        Repository.showProgressDialog("Buscando ubicaci\u00f3n", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = () -> {
                if (bottomSheetVirtualLocation != null) {
                    bottomSheetVirtualLocation.location = V2Location.read(company.CompanyCatalogCode, warehouse.WarehouseCode, Criteria);
                    bottomSheetVirtualLocation.location_text.setText((bottomSheetVirtualLocation.location != null) ? ("Ubicaci\u00f3n: " + bottomSheetVirtualLocation.location.LocationCode) : getActivity().getString(R.string.go_to_location_hint));
                    bottomSheetVirtualLocation.location_edittext.setText("");

                    Repository.hideProgressDialog();
                }
            };

            Runnable failed = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable apiRequest = () -> V2LocationApi.Get(
                    company.CompanyCode,
                    warehouse.WarehouseCode,
                    Criteria,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Sends the prepared order for authorization. Success hides the dialog and opens the dashboard
     * without clearing sending. Failure and lack of network clear it so the operator can try
     * again.
     */
    private void Authorize(V2PickingOrder pickingOrder) {
        Repository.showProgressDialog("Autorizando pedido", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = () -> {
                Repository.hideProgressDialog();
                openDashboardActivity(true);
            };

            Runnable failed = () -> {
                sending = false;
                Repository.hideProgressDialog();
            };

            Runnable apiRequest = () -> V2PickingOrderApi.Authorize(
                    pickingOrder,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Second refresh of the chain, started from the picking-location sheet. It repeats the product
     * refresh, then hands the same order, now carrying the chosen PickingLocation, to
     * CheckDifferencesBeforeAuthorize.
     */
    private void GetAllFromApiBeforeAuthorize(V2PickingOrder pickingOrder) {
        Repository.showProgressDialog("Finalizando", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = () -> {
                Repository.hideProgressDialog();
                CheckDifferencesBeforeAuthorize(pickingOrder);
            };

            Runnable failed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };

            Runnable apiRequest = () -> V2PickingProductApi.Get(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    warehouse.WarehouseCode,
                    User.readUser().UserId,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Runs the same checks as CheckDifferences, but on the order passed from the sheet; a clean
     * result goes to GetForFinishBeforeAuthorize with that order.
     */
    private void CheckDifferencesBeforeAuthorize(V2PickingOrder pickingOrder) {
        if (pickingOrder == null) {
            sending = false;
            return;
        }

        ArrayList<V2PickingProduct> pickingProducts = V2PickingProduct.readAll(company, pickingOrder);

        if (pickingProducts.isEmpty()) {
            sending = false;
            return;
        }

        StringBuilder sbLot = new StringBuilder();
        StringBuilder sbStock = new StringBuilder();
        StringBuilder sbStockLot = new StringBuilder();

        sbLot.append("Los siguientes productos presentan diferencia entre la cantidad cargada y la cantidad en lotes:\n");
        sbStock.append("Los siguientes productos no poseen existencia requerida en la ubicaci\u00f3n seleccionada:\n");
        sbStockLot.append("Los siguientes productos no poseen existencia requerida en lotes en la ubicaci\u00f3n seleccionada:\n");

        boolean differenceLot = false;
        boolean differenceStock = false;
        boolean differenceStockLot = false;
        boolean containsProducts = false;

        for (V2PickingProduct pickingProduct : pickingProducts) {
            double pickedQuantity = pickingProduct.GetPickedQuantity(pickingOrder);

            if (pickedQuantity > 0) {
                containsProducts = true;
            }

            if (pickingProduct.ControlLot) {
                double pickedQuantityLot = pickingProduct.GetPickedLotQuantity(pickingOrder);
                double difference = pickedQuantity - pickedQuantityLot;

                if (difference != 0) {
                    differenceLot = true;

                    sbLot.append("\n-").append(" ").append(pickingProduct.Reference);
                }
            }

            ArrayList<String> stockDifferences = pickingProduct.GetStockDifferences(pickingOrder);

            if (!stockDifferences.isEmpty()) {
                differenceStock = true;

                for (String difference : stockDifferences) {
                    sbStock.append("\n-").append(" ").append(difference);
                }
            }

            ArrayList<String> stockLotDifferences = pickingProduct.GetStockLotDifferences(pickingOrder);

            if (!stockLotDifferences.isEmpty()) {
                differenceStockLot = true;

                for (String difference : stockLotDifferences) {
                    sbStockLot.append("\n-").append(" ").append(difference);
                }
            }
        }

        if (!containsProducts) {
            sending = false;
            ShowDialog.Alert("Sin productos!", "No ha cargado ningún producto para picking.", true);
        } else if (differenceLot) {
            sending = false;
            ShowDialog.Alert("Diferencia en lotes!", sbLot.toString(), true);
        } else if (differenceStock) {
            sending = false;
            ShowDialog.Alert("Diferencia en existencia!", sbStock.toString(), true);
        } else if (differenceStockLot) {
            sending = false;
            ShowDialog.Alert("Diferencia en existencia en lotes!", sbStockLot.toString(), true);
        } else {
            GetForFinishBeforeAuthorize(pickingOrder);
        }
    }

    /**
     * Reads the order header again by its code. Success passes the order with the chosen location
     * on to LoadForFinishBeforeAuthorize, and failure clears sending.
     */
    private void GetForFinishBeforeAuthorize(V2PickingOrder pickingOrder) {
        Repository.showProgressDialog("Cargando pedido", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable success = () -> LoadForFinishBeforeAuthorize(pickingOrder);

            Runnable failed = () -> {
                sending = false;
                Repository.hideProgressDialog();
            };

            Runnable apiRequest = () -> V2PickingOrderApi.Get(
                    company.CompanyCode,
                    costCenter.CostCenterCode,
                    User.readUser().UserId,
                    pickingOrder.OrderCode,
                    success,
                    failed
            );

            Runnable onFailed = () -> {
                sending = false;
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, apiRequest, onFailed);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    /**
     * Builds the authorization payload from the local copy of the order. PickingLocation is copied
     * from the passed order, so the location chosen in the sheet is the one that gets sent.
     */
    private void LoadForFinishBeforeAuthorize(V2PickingOrder pickingOrder) {
        V2PickingOrder pickingOrderApi = V2PickingOrder.read(pickingOrder.CompanyCode, pickingOrder.OrderId);

        if (pickingOrderApi == null) {
            sending = false;
            Repository.hideProgressDialog();
            return;
        } else {
            Repository.hideProgressDialog();
        }

        pickingOrderApi.AuthorizeToInvoicing = true;
        pickingOrderApi.WarehouseCode = warehouse.WarehouseCode;
        // Here the transfer flag comes from the setting alone, without the warehouse check used in
        // LoadForFinish.
        pickingOrderApi.TransferToPickingLocation = Setting.read().TransferToPickingLocation;
        pickingOrderApi.PickingLocation = pickingOrder.PickingLocation;

        // This path authorizes directly and never reopens the location sheet. An incomplete order
        // still needs a yes, and answering no clears sending.
        Runnable authorize = () -> Authorize(pickingOrderApi);
        Runnable cancel = () -> sending = false;

        if (pickingOrderApi.Picked) {
            authorize.run();
        } else {
            ShowDialog.YesNo("Picking incompleto!", "¿Desea autorizar el pedido incompleto?", authorize, cancel);
        }
    }
}
