/*
 * Runs the multi-order picking screen: it lists the products of the selected picking orders, lets
 * the operator choose a current location from a bottom sheet, and records picked quantities by
 * scanning a reference or tapping a row. Lot-controlled products are handed to
 * MultiPickingLotActivity, which can reopen this screen with a location code that is restored
 * after the next product load. The shared field locationStock gates every picking action: while it
 * is null, picking is refused with an alert. Every server action follows one pattern: show a
 * progress dialog, build callbacks on a single-thread executor, give them to
 * Connectivity.isNetworkAvailable, and post setResult(RESULT_OK) to the main thread.
 */
package com.telnolor.adgwmsapp.activities.v2.multi_picking;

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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking_product.V2PickingProductAdapter;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingProductApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetPicking;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiPickingProductActivity extends BaseActivity implements V2PickingProductAdapter.ActionCallback {
    private V2PickingProductAdapter pickingProductAdapter;
    /**
     * Current picking location. It is null until LoadLocation finds one, and onEdit,
     * UpdateBySearch and ManualQuantity refuse to pick while it is null. When the warehouse does
     * not use locations, onCreate sets it to an empty V2LocationStock, so those checks pass
     * without choosing a location.
     */
    private V2LocationStock locationStock;
    /**
     * Location code to reload after the next successful product download. It is non-empty only
     * when the screen was opened from the lot screen, and GetAllFromApi clears it after one use so
     * later syncs do not reapply it.
     */
    private String locationCodeToRestore = "";
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;
    /**
     * Filled on a worker thread by LoadPickingProducts. FinishPicking does nothing while it is
     * still null.
     */
    private ArrayList<V2PickingOrder> pickingOrders;
    private EditText product_search_text;
    private TextView location_text, product_quantity_text, order_quantity_text;
    /**
     * Null until the location menu item is first used. LoadLocation and SetGoToNextLocation both
     * check for null before touching it.
     */
    private BottomSheetPicking bottomSheetPicking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_v2);
        // Missing extras become empty strings, so the equals and isEmpty checks further down have
        // a value to compare.
        var activity = getIntent().hasExtra("activity") ? getIntent().getStringExtra("activity") : "";
        var locationCode = getIntent().hasExtra("LocationCode") ? getIntent().getStringExtra("LocationCode") : "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        product_search_text = findViewById(R.id.product_search_text);
        location_text = findViewById(R.id.location_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);
        order_quantity_text = findViewById(R.id.order_quantity_text);

        btnSearch.setOnClickListener(view -> UpdateBySearch(product_search_text.getText().toString().trim()));
        fabFinish.setOnClickListener(view -> GetAllFromApiToFinish());
        pickingProductAdapter = new V2PickingProductAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingProductAdapter);
        company = Company.readActive();
        // The cost center and warehouse are both looked up by the active company's catalog code,
        // so the company must be read first.
        costCenter = CostCenter.readActive(company.CompanyCatalogCode);
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);
        if (!warehouse.UseLocations) locationStock = new V2LocationStock();

        // The soft keyboard starts hidden. The keyboard menu item toggles it later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a trailing newline submits the entry. For example, "ABC\n" searches for
                // "ABC" because trim drops the newline. UpdateBySearch clears the field, which
                // fires this watcher again with length 0, so the search does not repeat.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the field only takes focus and the view's own
        // touch handling does not run.
        product_search_text.setOnTouchListener((view, motionEvent) -> {
            product_search_text.requestFocus();
            return true;
        });

        // When coming back from the lot screen, the location it was given is looked up again by
        // code once the products have loaded, so picking continues at the same place.
        if (activity.equals(MultiPickingLotActivity.class.getName()))
            locationCodeToRestore = locationCode;

        // Loads the product list from the server on every creation, including a return from the
        // lot screen.
        GetAllFromApi();
    }

    @Override
    public void onBackPressed() {
        // Back navigation always goes to MultiPickingActivity, not to the previous screen in the
        // stack.
        openActivity(MultiPickingActivity.class, true);
    }

    @Override
    public void onEdit(V2PickingProduct pickingProduct, int position) {
        // A tapped row can only be picked once a location is set. Lot-controlled products then go
        // to the lot screen together with the current location.
        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        if (pickingProduct.ControlLot) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("PickingProduct", pickingProduct);
            bundle.putSerializable("LocationStock", locationStock);
            openActivity(MultiPickingLotActivity.class, true, bundle);
        } else if (Setting.read().SetQuantityOnClick) {
            ManualQuantity(pickingProduct, position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picking_v2, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The toolbar search filters the adapter as the user types and does not call the server.
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetAllFromApi();
        } else if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        } else if (item.getItemId() == R.id.action_location) {
            showBottomSheet();
        }
        // Every item falls through to the superclass, so items not handled here (such as home)
        // keep their default behaviour.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        // Returning false leaves submit handling to the SearchView, because
                        // filtering already happened on each change.
                        return false;
                    }

                    public boolean onQueryTextChange(String newText) {
                        pickingProductAdapter.getFilter().filter(newText);
                        return true;
                    }
                });
    }

    /**
     * Refreshes picking data from the server. On success it rebuilds the list from local data and
     * then reapplies any location code passed back from the lot screen.
     */
    private void GetAllFromApi() {
        Repository.showProgressDialog("Cargando productos", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable loadRunnable = () -> {
                LoadPickingProducts();
                if (!locationCodeToRestore.isEmpty())
                    LoadLocation(locationCodeToRestore);
                // Cleared whether or not a code was restored, so only the first load after
                // returning from the lot screen changes the location.
                locationCodeToRestore = "";
            };
            Runnable errorRunnable = () -> {
                Repository.hideProgressDialog();
                // On a failed download the empty-state layout is shown, but the adapter keeps
                // whatever it already held.
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> V2PickingProductApi.Get(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, loadRunnable, errorRunnable);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // Posted right after the connectivity call returns. It does not wait for either
            // callback to run.
            handler.post(() -> setResult(RESULT_OK));
        });
    }

    private void UpdateBySearch(String text) {
        // The field is cleared before validation, so a rejected scan also leaves it empty for the
        // next one.
        product_search_text.setText("");
        if (text.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        // A search is refused before any network call when no location is chosen, because the API
        // search needs locationStock.
        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The search key combines the active company, cost center and warehouse codes with the
            // scanned text as the reference.
            V2PickingProduct pickingProduct = new V2PickingProduct();
            pickingProduct.CompanyCode = company.CompanyCode;
            pickingProduct.CostCenterCode = costCenter.CostCenterCode;
            pickingProduct.WarehouseCode = warehouse.WarehouseCode;
            pickingProduct.Reference = text;

            Runnable runnableLot = () -> {
                Bundle bundle = new Bundle();
                // The found product is read from the static
                // V2PickingProductApi.pickingProductSearched rather than passed in, so it must be
                // read after Search has produced its result.
                bundle.putSerializable("PickingProduct", V2PickingProductApi.pickingProductSearched);
                bundle.putSerializable("LocationStock", locationStock);
                openActivity(MultiPickingLotActivity.class, true, bundle);
            };
            // Lot-controlled results go straight to the lot screen. Any other result only reloads
            // the list, and LoadPickingProducts then hides the progress dialog.
            Runnable loadRunnable = () -> {
                if (V2PickingProductApi.pickingProductSearched != null && V2PickingProductApi.pickingProductSearched.ControlLot) {
                    Repository.hideProgressDialog();
                    runnableLot.run();
                } else {
                    LoadPickingProducts();
                }
            };
            // Opens the quantity dialog for the found product with position 0, because a search
            // result has no known adapter row. If the search found nothing, only the progress
            // dialog is closed.
            Runnable loadManualQuantityRunnable = () -> {
                Repository.hideProgressDialog();
                if (V2PickingProductApi.pickingProductSearched != null) {
                    if (V2PickingProductApi.pickingProductSearched.ControlLot) {
                        runnableLot.run();
                    } else {
                        ManualQuantity(V2PickingProductApi.pickingProductSearched, 0);
                    }
                }
            };

            Runnable errorRunnable = () -> Repository.hideProgressDialog();
            Runnable runnableApi = () -> V2PickingProductApi.Search(pickingProduct, User.readUser().UserId, locationStock, warehouse.UseLocations, loadRunnable, errorRunnable, loadManualQuantityRunnable);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
    }

    /**
     * Each guard returns silently or with an alert: a null product, the SetQuantityOnClick setting
     * off, or no location chosen. The setting is checked again here because UpdateBySearch can
     * reach this method without going through onEdit.
     */
    private void ManualQuantity(V2PickingProduct pickingProduct, int position) {
        if (pickingProduct == null) {
            return;
        }

        if (!Setting.read().SetQuantityOnClick) {
            return;
        }

        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        // The product must have a local stock record at the chosen location, or the dialog is not
        // shown.
        var locationStockReaded = V2LocationStock.read(company, pickingProduct, locationStock.LocationId);
        if (locationStockReaded == null) {
            ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        // Only the quantity already picked at this location is used. It fills the dialog and
        // serves as the fallback value for rounding.
        var pickedQuantity = pickingProduct.GetPickedQuantity(locationStock.LocationId);
        Runnable runnableQuantity = () -> {
            if (ShowDialog.editedText.isEmpty()) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            } else if (MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity) > 0.0) {
                Upsert(pickingProduct, Double.parseDouble(ShowDialog.editedText), position);
            }
        };

        // The subtitle shows picked over required at this location, for example "3.0/10.0", and
        // the picked amount is the dialog's starting text.
        ShowDialog.Edit(pickingProduct.Reference, pickingProduct.Name, pickedQuantity + "/" + pickingProduct.Quantity, runnableQuantity, String.valueOf(pickedQuantity), 10, true);
    }

    /**
     * Three limits are checked before anything changes: the product's required quantity, the stock
     * at this location, and the required quantity minus what was already picked at other
     * locations. For example, with Quantity 10 and 4 picked elsewhere, entering 7 gives 11 > 10
     * and is rejected with an allowance of 6. Because the entry replaces this location's total,
     * the third check counts only other locations.
     */
    private void Upsert(V2PickingProduct pickingProduct, double pickedQuantity, int position) {
        if (pickedQuantity > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad requerida [" + pickingProduct.Quantity + "].", true);
            return;
        }

        if (pickedQuantity > pickingProduct.GetStockQuantity(locationStock.LocationId)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad disponible [" + pickingProduct.GetStockQuantity(locationStock.LocationId) + "] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if ((pickingProduct.GetPickedQuantityInOtherLocations(locationStock.LocationId) + pickedQuantity) > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + pickedQuantity + "] es mayor que la cantidad requerida [" + (pickingProduct.Quantity - pickingProduct.GetPickedQuantityInOtherLocations(locationStock.LocationId)) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // Spreads the entered quantity over the order details in list order. Each transit detail
        // at this location gets at most its detail's OrderQuantity; for example, 7 over details
        // ordering 5 and 4 gives 5, then 2. Once the amount is used up, later details are set to
        // zero. Values are assigned, not added, so the entry becomes the new total for this
        // location.
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            if (pickedQuantity >= 0) {
                var locationTransitDetails = pickingProductDetail.LocationTransitDetails;
                for (var locationTransitDetail : locationTransitDetails) {
                    if (locationStock.LocationId == locationTransitDetail.LocationId) {
                        // The comparison is strict, so an amount equal to the detail's
                        // OrderQuantity goes to the else branch and fills that detail exactly. It
                        // also leaves zero for the details after it.
                        if (pickedQuantity > pickingProductDetail.OrderQuantity) {
                            locationTransitDetail.PickedQuantity = pickingProductDetail.OrderQuantity;
                            pickedQuantity -= locationTransitDetail.PickedQuantity;
                        } else {
                            locationTransitDetail.PickedQuantity = pickedQuantity;
                            pickedQuantity = 0;
                        }

                        // Each matching transit detail is written locally here, on the calling
                        // thread, before the server upsert starts.
                        V2LocationTransitDetail.update(locationTransitDetail);
                    }
                }
            }
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> {
                // Runs only after a successful upsert. The row at the given position is passed to
                // changePosition with target 0; searched products always pass position 0.
                pickingProductAdapter.changePosition(position, 0);
                Repository.hideProgressDialog();
            };
            Runnable errorRunnable = () -> Repository.hideProgressDialog();
            Runnable runnableApi = () -> V2PickingProductApi.Upsert(pickingProduct, runnable, errorRunnable);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
    }

    /**
     * Reads the selected orders and their products off the main thread, then replaces the adapter
     * contents and both counters on the main thread. It also hides the progress dialog that its
     * callers opened, so every loading path depends on this method running to the end.
     */
    private void LoadPickingProducts() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            pickingOrders = V2PickingOrder.readAllSelected();
            var pickingProducts = V2PickingProduct.readAllSelected(company, pickingOrders);
            handler.post(() -> {
                pickingProductAdapter.clear();
                pickingProductAdapter.set(pickingProducts);
                product_quantity_text.setText(String.valueOf(pickingProductAdapter.getItemCount()));
                // The order count comes from pickingOrders. The product count is read from the
                // adapter after set(), so it reflects what the adapter holds.
                order_quantity_text.setText(String.valueOf(pickingOrders.size()));

                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(pickingProducts.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * A new sheet is created on every call. All view wiring sits in the runnable handed to
     * SetData, because the sheet's fields are only used from inside that runnable.
     */
    public void showBottomSheet() {
        bottomSheetPicking = new BottomSheetPicking();
        Runnable runnable = () -> {
            bottomSheetPicking.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Same newline rule as the product field: a trailing newline submits the
                    // trimmed location code.
                    if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                        LoadLocation(bottomSheetPicking.location_edittext.getText().toString().trim());
                    }
                }
            });
            bottomSheetPicking.location_edittext.setOnTouchListener((view, motionEvent) -> {
                bottomSheetPicking.location_edittext.requestFocus();
                return true;
            });

            // The button ignores blank input. The newline path relies on LoadLocation's own
            // empty-code check instead.
            bottomSheetPicking.btnLocationSearch.setOnClickListener(v -> {
                if (!bottomSheetPicking.location_edittext.getText().toString().trim().isEmpty()) {
                    LoadLocation(bottomSheetPicking.location_edittext.getText().toString().trim());
                }
            });

            // The current location label and the input row are shown only when both the company
            // and the warehouse use locations.
            bottomSheetPicking.location_text.setVisibility((company.UseLocations && warehouse.UseLocations) ? View.VISIBLE : View.GONE);
            bottomSheetPicking.location_layout.setVisibility((!company.UseLocations || !warehouse.UseLocations) ? View.GONE : View.VISIBLE);
            var locationName = locationStock != null ? "Ubicación: " + locationStock.LocationCode : getActivity().getString(R.string.go_to_location_hint);
            bottomSheetPicking.location_text.setText(locationName);
            // Fills the suggested next location each time the sheet is opened, using the adapter's
            // current products.
            SetGoToNextLocation();
        };
        bottomSheetPicking.SetData(runnable);
        bottomSheetPicking.show(getSupportFragmentManager(), bottomSheetPicking.getTag());
    }

    /**
     * Clears the sheet's input first, so the next scan starts empty even if the lookup fails.
     */
    private void LoadLocation(String code) {
        if (bottomSheetPicking != null) {
            bottomSheetPicking.location_edittext.setText("");
        }

        // When locations are not in use, or the code is empty, the main location label is hidden
        // and locationStock is left unchanged.
        if (!company.UseLocations || !warehouse.UseLocations || code.isEmpty()) {
            location_text.setVisibility(View.GONE);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The worker thread only posts back to the main thread, so the local lookup itself runs on
        // the main thread.
        executor.execute(() -> handler.post(() -> {
            var locationStockReaded = V2LocationStock.read(company, code);
            if (locationStockReaded != null) {
                var locationName = "Ubicación: " + locationStockReaded.LocationCode;
                location_text.setVisibility(View.VISIBLE);
                location_text.setText(locationName);

                if (bottomSheetPicking != null) {
                    bottomSheetPicking.location_text.setText(locationName);
                    bottomSheetPicking.location_text.setVisibility(View.VISIBLE);

                    bottomSheetPicking.dismiss();
                }

                // The current location changes only on a successful lookup. An unknown code shows
                // an alert and keeps the previous location.
                locationStock = locationStockReaded;
            } else {
                ShowDialog.Alert("Ubicación no disponible!", "Los productos para picking no poseen existencia en la ubicación seleccionada [" + code + "].", true);
            }
        }));
    }

    /**
     * Suggests the first record that still needs picking, where available means Stock minus
     * Reserved. For example, Stock 8 and Reserved 3 give 5 available; with PickedQuantity 2 and
     * OrderQuantity 4 the record qualifies, since 2 < 4 and 2 < 5. If no record qualifies, the
     * location and product show the "unavailable" string and the lot line stays empty.
     */
    private void SetGoToNextLocation() {
        if (bottomSheetPicking == null) {
            return;
        }

        var locationCode = getString(R.string.unavailable);
        var productName = getString(R.string.unavailable);
        var lotName = "";
        // With PickupLotNextToExpire on, the lot-level records are used instead, and the lot name
        // and expiration are shown as well. Which record comes first depends on the order readAll
        // returns.
        if (Setting.read().PickupLotNextToExpire) {
            var locationTransitLotDetails = (ArrayList<V2LocationTransitLotDetail>) V2LocationTransitLotDetail.readAll(Setting.read().PickupLotNextToExpire, pickingProductAdapter.getAll());

            for (var locationTransitLotDetail : locationTransitLotDetails) {
                if (locationTransitLotDetail.Stock - locationTransitLotDetail.Reserved > 0) {
                    var availableQuantity = locationTransitLotDetail.Stock - locationTransitLotDetail.Reserved;
                    if (locationTransitLotDetail.PickedQuantity < locationTransitLotDetail.OrderQuantity && locationTransitLotDetail.PickedQuantity < availableQuantity) {
                        productName = locationTransitLotDetail.Reference + " - " + locationTransitLotDetail.ProductName;
                        lotName = "Lote: " + locationTransitLotDetail.LotName + " (Exp. " + locationTransitLotDetail.LotExpirationDate + ")" + "\nDisponible: " + availableQuantity;
                        locationCode = locationTransitLotDetail.LocationCode;
                        break;
                    }
                }
            }
        } else {
            var locationTransitDetails = (ArrayList<V2LocationTransitDetail>) V2LocationTransitDetail.readAll(pickingProductAdapter.getAll());

            for (var locationTransitDetail : locationTransitDetails) {
                if (locationTransitDetail.Stock - locationTransitDetail.Reserved > 0) {
                    var availableQuantity = locationTransitDetail.Stock - locationTransitDetail.Reserved;
                    if (locationTransitDetail.PickedQuantity < locationTransitDetail.OrderQuantity && locationTransitDetail.PickedQuantity < availableQuantity) {
                        productName = locationTransitDetail.Reference + " - " + locationTransitDetail.ProductName;
                        locationCode = locationTransitDetail.LocationCode;
                        break;
                    }
                }
            }
        }

        bottomSheetPicking.next_location_text.setText(locationCode);
        bottomSheetPicking.product_text.setText(productName);
        bottomSheetPicking.lot_text.setText(lotName);
    }

    /**
     * Downloads the server data again before finishing, so FinishPicking checks the latest local
     * data. It does not refresh the adapter.
     */
    private void GetAllFromApiToFinish() {
        Repository.showProgressDialog("Finalizando", getActivity().getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable loadRunnable = () -> {
                Repository.hideProgressDialog();
                FinishPicking();
            };
            Runnable errorRunnable = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> V2PickingProductApi.Get(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, User.readUser().UserId, loadRunnable, errorRunnable);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
    }

    /**
     * Finishing is blocked while any lot-controlled product's total picked quantity differs from
     * the sum picked in its lots. For example, 5 picked against 3 in lots lists that product's
     * reference in the alert. With no orders loaded or no products, nothing happens.
     */
    private void FinishPicking() {
        if (pickingOrders == null) {
            return;
        }

        var pickingProducts = V2PickingProduct.readAllSelected(company, pickingOrders);
        if (pickingProducts.isEmpty()) {
            return;
        }
        var warningMessageLotQuantity = new StringBuilder();
        StringBuilder availableMessage = new StringBuilder();
        warningMessageLotQuantity.append("Los siguientes productos presentan diferencia entre la cantidad cargada y la cantidad en lotes:\n");
        availableMessage.append("Los siguientes productos poseen existencia:\n");
        var showDialogLotQuantity = false;

        for (var pickingProduct : pickingProducts) {
            var pickedQuantity = pickingProduct.GetPickedQuantity();
            if (pickingProduct.ControlLot) {
                var pickedLotQuantity = pickingProduct.GetPickedLotQuantity();

                if (pickedQuantity - pickedLotQuantity != 0) {
                    showDialogLotQuantity = true;
                    warningMessageLotQuantity.append("\n-").append(" ").append(pickingProduct.Reference);
                }
            }
        }

        if (showDialogLotQuantity) {
            ShowDialog.Alert("Diferencia en lotes!", warningMessageLotQuantity.toString(), true);
        } else {
            // Opens the finish screen only when every lot-controlled product's lot quantities
            // match its picked total.
            openActivity(MultiPickingFinishActivity.class, true);
        }
    }
}
