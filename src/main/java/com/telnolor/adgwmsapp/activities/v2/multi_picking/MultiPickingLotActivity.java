/*
 * Lets a user assign picked quantities to lots for one product at one location, and set the
 * product's total picked quantity there. onCreate takes the picking product and location stock
 * from the intent. LoadPickingProduct then swaps in the stored copy on a worker thread, fills the
 * header and calls LoadLots for the list. Choosing a lot sets locationLotStockEditing, which
 * EditLot consumes. EditLot and UpdateDetail check limits, spread the quantity over the product's
 * details, call update on each changed row, clear the form and call Upsert to send the product and
 * reload it. Leaving checks that the loaded quantity equals the lot total.
 */
package com.telnolor.adgwmsapp.activities.v2.multi_picking;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking.V2PickingLotAdapter;
import com.telnolor.adgwmsapp.api.v2.picking.V2PickingProductApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationLotStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationStock;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingProduct;
import com.telnolor.adgwmsapp.models.v2.V2PickingProductDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's ActionCallback so that tapping a lot row reaches onEdit and loads that
 * lot into the edit fields.
 */
public class MultiPickingLotActivity extends BaseActivity implements V2PickingLotAdapter.ActionCallback {

    private V2PickingLotAdapter pickingLotAdapter;

    /**
     * Starts as the intent's copy and is replaced by the stored copy whenever
     * V2PickingProduct.read finds one, so later edits act on the stored version.
     */
    private V2PickingProduct pickingProduct;
    /**
     * Supplies the LocationId that filters every picked, stock and lot query on this screen.
     */
    private V2LocationStock locationStock;

    private TextView product_name, product_reference, product_unit, product_quantity, difference_text, date_text, lot_name_text;
    private EditText lot_quantity_edittext, product_search_text, lot_search_text;
    private RecyclerView recyclerView;
    private MaterialButton btnProductQty;
    private Warehouse warehouse;
    private Company company;
    /**
     * The lot currently being edited. Null means no lot is selected, and EditLot then returns
     * without doing anything. SetLotToEdit and the swipe action set it; ClearFields resets it.
     */
    private V2LocationLotStock locationLotStockEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_picking_lot_v2);

        // Both extras are cast directly, so the caller must put Serializable objects of exactly
        // these types under these keys.
        pickingProduct = (V2PickingProduct) getIntent().getSerializableExtra("PickingProduct");
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnProductSearch = findViewById(R.id.btnProductSearch);
        ImageButton btnLotSearch = findViewById(R.id.btnLotSearch);
        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        btnProductQty = findViewById(R.id.btnProductQty);
        product_search_text = findViewById(R.id.product_search_text);
        lot_search_text = findViewById(R.id.lot_search_text);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);
        difference_text = findViewById(R.id.difference_text);
        date_text = findViewById(R.id.date_text);
        lot_name_text = findViewById(R.id.lot_name_text);
        lot_quantity_edittext = findViewById(R.id.lot_quantity_edittext);

        // Passing false means a lot difference only raises an alert and the screen stays open,
        // while the back path in onBackPressed lets the user leave anyway.
        fabFinish.setOnClickListener(view -> FinishDetail(false));

        btnAddLot.setOnClickListener(view -> {
            double quantityLot;
            try {
                // Blank text counts as 0, which assigns nothing to the selected lot. Non-numeric
                // text shows an alert and stops before EditLot runs.
                quantityLot = lot_quantity_edittext.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(lot_quantity_edittext.getText().toString().trim());
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                return;
            }
            EditLot(quantityLot);
        });

        btnBack.setOnClickListener(view -> onBackPressed());

        btnProductSearch.setOnClickListener(v -> UpdateDetailBySearch(product_search_text.getText().toString().trim()));

        btnLotSearch.setOnClickListener(v -> SearchLot(lot_search_text.getText().toString().trim()));

        btnProductQty.setOnClickListener(view -> ManualQuantity());

        //Preparar recyclerView de lotes
        pickingLotAdapter = new V2PickingLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingLotAdapter);

        this.company = Company.readActive();

        // Keeps the soft keyboard hidden when the screen opens, so it does not cover the fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Company company = Company.readActive();
        // The warehouse's UseLocations flag is passed later to V2PickingProductApi.Search.
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        //Detectar salto de línea para realizar la búsqueda
        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search runs only when the last character typed is a newline.
                // UpdateDetailBySearch clears the field, and the length check stops that resulting
                // empty text from triggering a second search.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                    UpdateDetailBySearch(product_search_text.getText().toString().trim());
            }
        });

        lot_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Works like the product field: a trailing newline submits the lot code. SearchLot
                // clears the field, and the empty text that leaves is ignored.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                    SearchLot(lot_search_text.getText().toString().trim());
            }
        });

        // Loading is asynchronous, so the header and lot list fill in after onCreate returns.
        LoadPickingProduct();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Passes ask = true so that a difference between loaded and lot quantities offers a yes/no
        // choice instead of blocking the exit.
        FinishDetail(true);
    }

    @Override
    public void onEdit(V2LocationLotStock locationLotStock) {
        SetLotToEdit(locationLotStock);
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The swiped row's position is resolved through the adapter, and nothing happens
                // unless a lot is found there.
                int position = viewHolder.getAdapterPosition();
                V2LocationLotStock locationLotStock = pickingLotAdapter.get(position);

                if (locationLotStock != null) {
                    // Confirming deletion selects the lot and calls EditLot(0), which leaves the
                    // lot with nothing assigned and then runs Upsert.
                    Runnable runnable = () -> {
                        locationLotStockEditing = locationLotStock;
                        EditLot(0);
                    };
                    // Declining redraws the whole list so the swiped row comes back into view.
                    Runnable runnableNegative = () -> pickingLotAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(locationLotStock.LotName, "¿Desea eliminar el lote [" + locationLotStock.LotName + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Each call creates a one-thread executor and shuts it down after queuing one task. Shutdown
     * still lets that task run. The read runs off the UI thread, and the view updates are posted
     * back to the main looper.
     */
    private void LoadPickingProduct() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (pickingProduct != null) {
                V2PickingProduct pickingProductSaved = V2PickingProduct.read(company, pickingProduct);

                if (pickingProductSaved != null)
                    pickingProduct = pickingProductSaved;
            }

            handler.post(() -> {
                if (pickingProduct != null) {
                    product_name.setText(pickingProduct.Name);
                    product_reference.setText(pickingProduct.Reference);
                    product_unit.setText(pickingProduct.Unit);
                    product_quantity.setText(String.valueOf(pickingProduct.Quantity));
                    // The required quantity is shown only when a location is known. The button
                    // shows the quantity already picked at this location, and clicking it opens
                    // ManualQuantity.
                    product_quantity.setVisibility(locationStock != null ? View.VISIBLE : View.GONE);
                    btnProductQty.setText(String.valueOf(pickingProduct.GetPickedQuantity(locationStock.LocationId)));
                    LoadLots();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Three checks come before any change. The entry may not exceed the product's required
     * quantity. It may not exceed the lot's Stock minus Reserved here. Added to lots already
     * picked at other locations, it may not exceed the required quantity. For example, if 10 is
     * required and 4 is already in lots elsewhere, entering 7 gives 11 and is rejected, and the
     * alert shows 6 as the most allowed.
     */
    private void EditLot(double enteredQuantity) {
        if (locationLotStockEditing == null)
            return;

        if (enteredQuantity > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada en lotes [" + enteredQuantity + "] es mayor que la cantidad requerida del producto [" + pickingProduct.Quantity + "].", true);
            return;
        }

        if (enteredQuantity > (locationLotStockEditing.Stock - locationLotStockEditing.Reserved)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad disponible [" + (locationLotStockEditing.Stock - locationLotStockEditing.Reserved) + "] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if ((pickingProduct.GetPickedLotQuantityInOtherLocations(locationStock.LocationId) + enteredQuantity) > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + (pickingProduct.Quantity - pickingProduct.GetPickedLotQuantityInOtherLocations(locationStock.LocationId)) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando lote", getActivity().getString(R.string.please_wait));
        // Both resets run before the distribution loop, which reads GetPickedLotQuantity for each
        // detail at this location.
        V2LocationTransitLotDetail.resetPickedQuantity(locationLotStockEditing);
        pickingProduct.resetPickedLotQuantity(locationLotStockEditing);

        // The entered lot quantity is spread over the picking details in list order, each capped
        // at its OrderQuantity less the lots it already holds here. For example, entering 8
        // against details ordering 5 and 5 gives 5 to the first and 3 to the second. Once the
        // quantity is used up, later matching rows that still pass the check get 0. Anything left
        // after the last detail is dropped.
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                // A row matches only when the transit detail and its lot detail are both at the
                // edited lot's location and the lot detail has the same LotId.
                if (locationTransitDetail.LocationId == locationLotStockEditing.LocationId) {
                    for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails) {
                        if (locationTransitLotDetail.LocationId == locationLotStockEditing.LocationId && locationTransitLotDetail.LotId == locationLotStockEditing.LotId) {
                            // Marcar el lote leído solo si tiene cantidad no distribuida
                            double pendingQuantity = pickingProductDetail.OrderQuantity - pickingProductDetail.GetPickedLotQuantity(locationLotStockEditing.LocationId);
                            // A detail whose lots already cover its OrderQuantity has a pending
                            // quantity of zero or less. Its row is then left alone and update is
                            // not called.
                            if (pendingQuantity > 0) {
                                // Si la cantidad leída en lotes es mayor que la cantidad pendiente, asignar el máximo pendiente
                                if (enteredQuantity > pendingQuantity) {
                                    locationTransitLotDetail.PickedQuantity = pendingQuantity;
                                    enteredQuantity -= locationTransitLotDetail.PickedQuantity;
                                } else {
                                    locationTransitLotDetail.PickedQuantity = enteredQuantity;
                                    enteredQuantity = 0;
                                }

                                V2LocationTransitLotDetail.update(locationTransitLotDetail);
                            }
                        }
                    }
                }
            }
        }

        // ClearFields also reloads the lot list. The progress dialog is hidden here because Upsert
        // opens its own.
        ClearFields();
        Repository.hideProgressDialog();
        Upsert();
    }

    /**
     * The field is cleared first so the next entry starts empty. An empty code is ignored without
     * any message.
     */
    private void SearchLot(String criteria) {
        lot_search_text.setText("");

        if (criteria.isEmpty())
            return;

        // The lot is looked up only among the product's lots at the current location.
        V2LocationLotStock locationLotStock = pickingProduct.GetLocationLotStock(locationStock.LocationId, criteria);

        if (locationLotStock == null)
            ShowDialog.Alert("No encontrado!", "Lote [" + criteria + "] no encontrado.", true);
        else
            SetLotToEdit(locationLotStock);
    }

    private void SetLotToEdit(V2LocationLotStock locationLotStock) {
        lot_name_text.setText(locationLotStock.LotName);
        date_text.setText(locationLotStock.LotExpirationDate);
        // The field is prefilled with what this lot already holds for the product, so pressing Add
        // without changing it submits that same amount again.
        lot_quantity_edittext.setText(String.valueOf(locationLotStock.GetPickedQuantity(pickingProduct)));
        lot_quantity_edittext.requestFocus();

        locationLotStockEditing = locationLotStock;
    }

    private void ClearFields() {
        lot_name_text.setText("");
        date_text.setText("");
        lot_quantity_edittext.setText("");
        lot_search_text.requestFocus();
        // Clearing the selection means a later Add with no lot chosen does nothing.
        locationLotStockEditing = null;

        LoadLots();
    }

    /**
     * The worker task only posts back to the main looper, so the clear, the refill and the label
     * update all run on the UI thread.
     */
    private void LoadLots() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            handler.post(() -> {
                pickingLotAdapter.clear();
                pickingLotAdapter.set(pickingProduct.GetLocationLotsInProcess(locationStock.LocationId), pickingProduct);
                // The difference is the quantity picked at this location minus the quantity
                // assigned to lots here. For example, 10 picked and 7 in lots shows 3.
                // FinishDetail checks the same value.
                difference_text.setText(String.valueOf(pickingProduct.GetPickedQuantity(locationStock.LocationId) - pickingProduct.GetPickedLotQuantity(locationStock.LocationId)));
                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    /**
     * Opens an edit dialog for the total picked quantity at this location. It only does so when
     * the product is loaded, the SetQuantityOnClick setting is on, a location is set and the
     * product has a location stock record there for the active company.
     */
    private void ManualQuantity() {
        if (pickingProduct == null)
            return;

        Setting setting = Setting.read();

        if (!setting.SetQuantityOnClick)
            return;

        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        V2LocationStock locationStockReaded = V2LocationStock.read(company, pickingProduct, locationStock.LocationId);

        if (locationStockReaded == null) {
            ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        double pickedQuantity = pickingProduct.GetPickedQuantity(locationStock.LocationId);

        Runnable runnableQuantity = () -> {
            if (ShowDialog.editedText.isEmpty()) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            } else {
                // Only a text for which MathUtils.roundStringToDouble returns a positive value
                // reaches UpdateDetail, and the raw text is parsed again with Double.parseDouble,
                // so an entry of 0 changes nothing.
                if (MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity) > 0)
                    UpdateDetail(Double.parseDouble(ShowDialog.editedText));
            }
        };

        // The dialog shows the reference and name, a "picked/required" label such as "4.0/10.0",
        // and an edit field prefilled with the current picked quantity.
        ShowDialog.Edit(pickingProduct.Reference, pickingProduct.Name, pickedQuantity + "/" + pickingProduct.Quantity, runnableQuantity, String.valueOf(pickedQuantity), 10, true);
    }

    /**
     * Uses the same three limits as EditLot, but on whole-product quantities: the required
     * quantity, the stock at this location from GetStockQuantity, and the quantity picked at other
     * locations plus the entry.
     */
    private void UpdateDetail(double enteredQuantity) {
        if (enteredQuantity > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + pickingProduct.Quantity + "].", true);
            return;
        }

        if (enteredQuantity > pickingProduct.GetStockQuantity(locationStock.LocationId)) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad disponible [" + pickingProduct.GetStockQuantity(locationStock.LocationId) + "] en la ubicación [" + locationStock.LocationCode + "].", true);
            return;
        }

        if ((pickingProduct.GetPickedQuantityInOtherLocations(locationStock.LocationId) + enteredQuantity) > pickingProduct.Quantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + (pickingProduct.Quantity - pickingProduct.GetPickedQuantityInOtherLocations(locationStock.LocationId)) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // The entered total is distributed in detail order, capping each matching location row at
        // its OrderQuantity. For example, entering 12 against orders of 10 and 5 gives 10 and 2.
        // Details reached after the quantity is used up are set to zero.
        for (V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails) {
            if (enteredQuantity >= 0) {
                for (V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails) {
                    // Only transit rows at the current location receive part of the total, and
                    // every matching row is passed to update, even when it gets zero.
                    if (locationStock.LocationId == locationTransitDetail.LocationId) {
                        // Si la cantidad digitada es mayor que cantidad ordenada, asignar el máximo de cantidad ordenada
                        if (enteredQuantity > pickingProductDetail.OrderQuantity) {
                            locationTransitDetail.PickedQuantity = pickingProductDetail.OrderQuantity;
                            enteredQuantity -= locationTransitDetail.PickedQuantity;
                        } else {
                            locationTransitDetail.PickedQuantity = enteredQuantity;
                            enteredQuantity = 0;
                        }

                        V2LocationTransitDetail.update(locationTransitDetail);
                    }
                }
            }
        }

        ClearFields();
        Repository.hideProgressDialog();
        Upsert();
    }

    /**
     * Shows progress, checks the network, then calls V2PickingProductApi.Upsert. The success
     * callback reloads the product and hides the dialog. The other callback only hides the dialog,
     * and a missing network shows a toast.
     */
    private void Upsert() {
        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> {
                LoadPickingProduct();
                Repository.hideProgressDialog();
            };

            Runnable runnableProgress = () -> Repository.hideProgressDialog();
            Runnable runnableApi = () -> V2PickingProductApi.Upsert(pickingProduct, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // RESULT_OK is posted after the network check returns, without waiting for either
            // callback, so the calling screen gets it whatever the API outcome.
            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Sends the typed reference to the server search. The search needs a location, and an empty
     * reference shows an alert.
     */
    private void UpdateDetailBySearch(String criteria) {
        product_search_text.setText("");

        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        if (locationStock == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The search object copies the company, cost center, warehouse and product codes from
            // the current product. Only Reference takes the typed text.
            V2PickingProduct pickingProductToSearch = new V2PickingProduct();
            pickingProductToSearch.CompanyCode = this.pickingProduct.CompanyCode;
            pickingProductToSearch.CostCenterCode = this.pickingProduct.CostCenterCode;
            pickingProductToSearch.WarehouseCode = this.pickingProduct.WarehouseCode;
            pickingProductToSearch.Reference = criteria;
            pickingProductToSearch.ProductCode = this.pickingProduct.ProductCode;

            Runnable runnable = () -> LoadPickingProduct();
            // After the search, the manual-quantity dialog opens only when
            // V2PickingProductApi.pickingProductSearched holds a result.
            Runnable runnableManual = () -> {
                Repository.hideProgressDialog();
                if (V2PickingProductApi.pickingProductSearched != null)
                    ManualQuantity();
            };
            Runnable runnableProgress = () -> Repository.hideProgressDialog();
            Runnable runnableApi = () -> V2PickingProductApi.Search(pickingProductToSearch, User.readUser().UserId, locationStock, warehouse.UseLocations, runnable, runnableProgress, runnableManual);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Leaves for the product screen only when the quantity picked at this location equals the
     * quantity assigned to its lots, for example 10 and 10. Otherwise ask decides between a yes/no
     * prompt that can still leave and an alert that stays.
     */
    private void FinishDetail(boolean ask) {
        double picked_quantity = pickingProduct.GetPickedQuantity(locationStock.LocationId);
        double lot_quantity = pickingProduct.GetPickedLotQuantity(locationStock.LocationId);
        double difference_quantity = picked_quantity - lot_quantity;

        Runnable runnable = this::GoToPickingProductActivity;

        if (difference_quantity != 0) {
            if (ask)
                ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Existe diferencia entre la cantidad cargada [" + picked_quantity + "] y la cantidad en lotes [ " + lot_quantity + " ].", runnable);
            else
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada [" + picked_quantity + "] y la cantidad en lotes [ " + lot_quantity + " ].", true);
        } else
            runnable.run();
    }

    private void GoToPickingProductActivity() {
        Bundle bundle = new Bundle();
        // Tells MultiPickingProductActivity which screen opened it and at which location code to
        // continue.
        bundle.putString("activity", MultiPickingLotActivity.class.getName());
        bundle.putString("LocationCode", locationStock.LocationCode);
        openActivity(MultiPickingProductActivity.class, true, bundle);
    }
}
