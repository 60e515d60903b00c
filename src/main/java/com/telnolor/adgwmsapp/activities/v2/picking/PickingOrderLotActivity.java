/*
 * Lets the user assign the picked quantity of one product at one location to stock lots, within a
 * picking order. The product, location stock and order arrive as intent extras. The product is
 * reloaded from its saved copy on a background thread, and then the header and the lot list are
 * filled. Lot quantities are set by lot search, by tapping a row or by swiping it away. The
 * product's quantity at the location is set through a dialog or a product search. Both paths check
 * the quantity against the required, available and other-location amounts, spread it over the
 * order lines and update each line, then send the product to the server when the network is
 * available. Leaving compares the picked quantity with the lot total and warns when they differ.
 */
package com.telnolor.adgwmsapp.activities.v2.picking;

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

import androidx.annotation.NonNull;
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
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;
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
 * Implements the lot adapter's callback, so a tapped row comes back through onEdit.
 */
public class PickingOrderLotActivity extends BaseActivity implements V2PickingLotAdapter.ActionCallback {

    /**
     * Replaced by the saved copy in LoadPickingProduct when one exists; every check and every
     * displayed amount reads from this object.
     */
    private V2PickingProduct pickingProduct;
    private V2PickingOrder pickingOrder;
    /**
     * Null when no location was passed. ManualQuantity and UpdateDetailBySearch stop with an alert
     * in that case.
     */
    private V2LocationStock locationStock;
    private Company company;
    private Warehouse warehouse;
    private TextView product_name;
    private TextView product_reference;
    private TextView product_unit;
    private TextView product_quantity;
    private TextView difference_text;
    private TextView lot_name_text;
    private EditText lot_quantity_edittext;
    private EditText product_search_text;
    private EditText lot_search_text;
    private RecyclerView recyclerView;
    private TextView date_text;
    private V2PickingLotAdapter pickingLotAdapter;
    private MaterialButton btnProductQty;
    /**
     * The lot currently being edited. SetLotToEdit or a swipe sets it, and ClearFields clears it.
     * EditLot does nothing while it is null.
     */
    private V2LocationLotStock locationLotStockEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_order_lot_v2);

        // A key missing from the intent yields null for that field.
        pickingProduct = (V2PickingProduct) getIntent().getSerializableExtra("PickingProduct");
        locationStock = (V2LocationStock) getIntent().getSerializableExtra("LocationStock");
        pickingOrder = (V2PickingOrder) getIntent().getSerializableExtra("PickingOrder");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnProductSearch = findViewById(R.id.btnProductSearch);
        ImageButton btnLotSearch = findViewById(R.id.btnLotSearch);
        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        TextView location_text = findViewById(R.id.location_text);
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

        // The location label only appears when a location was passed in.
        location_text.setVisibility(locationStock != null ? View.VISIBLE : View.GONE);
        location_text.setText(locationStock != null ? locationStock.LocationCode : "");

        fabFinish.setOnClickListener(view -> FinishDetail(false));
        btnAddLot.setOnClickListener(view -> {
            try {
                // An empty field counts as 0, which EditLot treats as clearing the lot's quantity;
                // non-numeric text falls to the catch.
                EditLot(!lot_quantity_edittext.getText().toString().trim().isEmpty() ? Double.parseDouble(lot_quantity_edittext.getText().toString().trim()) : 0 );
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            }
        });
        btnBack.setOnClickListener(view -> onBackPressed());
        btnProductSearch.setOnClickListener(v -> UpdateDetailBySearch(product_search_text.getText().toString().trim()));
        btnLotSearch.setOnClickListener(v -> SearchLot(lot_search_text.getText().toString().trim()));
        btnProductQty.setOnClickListener(view -> ManualQuantity());

        pickingLotAdapter = new V2PickingLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pickingLotAdapter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The warehouse is chosen by the active company's catalog code; its UseLocations flag is
        // later passed to the product search.
        company = Company.readActive();
        warehouse =  Warehouse.readActive( company.CompanyCatalogCode );

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Searches only when the last character is a newline. For example, "ABC" followed
                // by Enter searches "ABC", because trim drops the newline. The search then empties
                // the field, which fires this watcher again with length 0, so it does not loop.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateDetailBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        lot_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Same newline trigger as the product field, but runs the lot search.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    SearchLot(lot_search_text.getText().toString().trim());
                }
            }
        });

        // The lot list is filled only at the end of the product load, so it always reflects the
        // reloaded product.
        LoadPickingProduct();
        enableSwipeToDelete();
    }

    /**
     * Back goes through FinishDetail with confirmation, so a lot difference can be accepted. The
     * default back behaviour is not called, so the screen leaves only through
     * GoToPickingOrderActivity.
     */
    @Override
    public void onBackPressed()  {
        FinishDetail(true);
    }

    /**
     * Loads the tapped lot into the edit fields without changing any quantity.
     */
    @Override
    public void onEdit(V2LocationLotStock locationLotStock) {
        SetLotToEdit(locationLotStock);
    }

    /**
     * A swipe selects the swiped lot and asks for confirmation. Yes runs EditLot(0), which clears
     * its picked quantity. No calls notifyDataSetChanged, which redraws the swiped row in place.
     */
    private void enableSwipeToDelete() {

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                int position = viewHolder.getAdapterPosition();
                // Storing the lot in the shared field is what makes EditLot(0) act on this row.
                locationLotStockEditing = pickingLotAdapter.get( position );
                if ( locationLotStockEditing != null ) {
                    Runnable runnable = () -> EditLot( 0 );
                    Runnable runnableNegative = () -> pickingLotAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(locationLotStockEditing.LotName, "¿Desea eliminar el lote ["+locationLotStockEditing.LotName+"]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Reads the saved product off the main thread, then fills the header and reloads the lots on
     * the main thread. Upsert and the product search call it again so the screen shows the latest
     * saved state.
     */
    private void LoadPickingProduct() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            if( pickingProduct != null ) {
                // Keeps the intent copy when nothing saved is found.
                V2PickingProduct pickingProductSaved = V2PickingProduct.read(company, pickingProduct);
                if (pickingProductSaved != null)
                    pickingProduct = pickingProductSaved;
            }

            handler.post( () -> {
                if ( pickingProduct != null ) {
                    product_name.setText( pickingProduct.Name );
                    product_reference.setText( pickingProduct.Reference );
                    product_unit.setText( pickingProduct.Unit );

                    product_quantity.setText( String.valueOf( pickingProduct.Quantity ) );
                    product_quantity.setVisibility( locationStock != null ? View.VISIBLE : View.GONE );
                    // The button shows the quantity picked at this location, not the total for the
                    // order.
                    btnProductQty.setText( String.valueOf( pickingProduct.GetPickedQuantity( locationStock.LocationId ) ) );
                    LoadLots();
                }
            });

        });
        // shutdown only stops new tasks; the task already submitted still runs, and the thread
        // ends afterwards.
        executor.shutdown();
    }

    /**
     * Runs three checks, then clears the lot's earlier quantity and spreads the new one over the
     * matching order lines. The order of the checks decides which alert the user sees first.
     */
    private void EditLot( double quantity ) {

        if ( locationLotStockEditing == null ) return;

        if( quantity > pickingProduct.Quantity ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada en lotes ["+quantity+"] es mayor que la cantidad requerida del producto ["+pickingProduct.Quantity+"].", true);
            return;
        }

        // Available means stock less reserved. For example, stock 8 with 3 reserved allows at most
        // 5.
        if( quantity > (locationLotStockEditing.Stock - locationLotStockEditing.Reserved) ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada ["+quantity+"] es mayor que la cantidad disponible ["+ (locationLotStockEditing.Stock - locationLotStockEditing.Reserved) +"] en la ubicación ["+ locationStock.LocationCode +"].", true);
            return;
        }

        // The lot quantities in other locations plus this one must not pass the requirement. For
        // example, with 10 required and 6 in other locations, entering 5 gives 11 and is rejected,
        // and the alert reports 4 as the required amount.
        if( (pickingProduct.GetPickedLotQuantityInOtherLocations( locationStock.LocationId ) + quantity) > pickingProduct.Quantity ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada ["+quantity+"] es mayor que la cantidad requerida [" + (pickingProduct.Quantity - pickingProduct.GetPickedLotQuantityInOtherLocations( locationStock.LocationId ) ) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando lote", getActivity().getString(R.string.please_wait));

        // Clearing the lot's previous quantity first makes the entered amount replace it rather
        // than add to it.
        V2LocationTransitLotDetail.resetPickedQuantity( locationLotStockEditing );
        pickingProduct.resetPickedLotQuantity( locationLotStockEditing );

        // Walks order lines, then their transit details at this lot's location, then the lot
        // details for this exact lot.
        for( V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails ) {
            for( V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails ) {
                if( locationTransitDetail.LocationId == locationLotStockEditing.LocationId ) {
                    for (V2LocationTransitLotDetail locationTransitLotDetail : locationTransitDetail.LocationTransitLotDetails) {

                        // A line whose lots already reach its OrderQuantity at this location is
                        // skipped.
                        if (locationTransitLotDetail.LocationId == locationLotStockEditing.LocationId && locationTransitLotDetail.LotId == locationLotStockEditing.LotId &&
                            ( pickingProductDetail.GetPickedLotQuantity( locationLotStockEditing.LocationId ) < pickingProductDetail.OrderQuantity)) {

                                // Each qualifying line takes at most its OrderQuantity less the
                                // lots it already holds here, and the rest moves on to the next
                                // line. For example, 7 split over lines ordering 5 and 4 gives 5
                                // then 2. After the quantity runs out, any later matching lines
                                // are set to 0.
                                double remainingAmount = pickingProductDetail.OrderQuantity - pickingProductDetail.GetPickedLotQuantity( locationLotStockEditing.LocationId );

                                if (quantity > remainingAmount) {
                                    locationTransitLotDetail.PickedQuantity = remainingAmount;
                                    quantity = quantity - locationTransitLotDetail.PickedQuantity;
                                } else {
                                    locationTransitLotDetail.PickedQuantity = quantity;
                                    quantity = 0;
                                }

                                // Every matching lot detail is updated, including those set to 0
                                // once the quantity has run out.
                                V2LocationTransitLotDetail.update(locationTransitLotDetail);
                        }

                    }
                }
            }
        }

        // ClearFields reloads the list; Upsert then sends the product to the server and reloads
        // it.
        ClearFields();
        Repository.hideProgressDialog();
        Upsert();
    }

    /**
     * The field is emptied first, so the next entry starts blank. An empty name is ignored without
     * an alert.
     */
    private void SearchLot( String lotName ) {

        lot_search_text.setText("");
        if ( lotName.isEmpty() ) {
            return;
        }

        // Looks the lot up among this location's lots for the product.
        V2LocationLotStock locationLotStock = pickingProduct.GetLocationLotStock(locationStock.LocationId, lotName);

        if ( locationLotStock == null ) {
            ShowDialog.Alert("No encontrado!", "Lote ["+ lotName +"] no encontrado en la ubicación ["+ locationStock.LocationCode +"].", true);
            return;
        }

        SetLotToEdit( locationLotStock );
    }

    /**
     * Shows the lot's name, expiry date and the quantity already picked from it for this product.
     * It focuses the quantity field and marks the lot as the one the Add button will change.
     */
    private void SetLotToEdit( V2LocationLotStock locationLotStock ) {

        lot_name_text.setText( locationLotStock.LotName );
        date_text.setText( locationLotStock.LotExpirationDate );
        lot_quantity_edittext.setText( String.valueOf( locationLotStock.GetPickedQuantity( pickingProduct ) ) );
        lot_quantity_edittext.requestFocus();

        locationLotStockEditing = locationLotStock;
    }

    /**
     * Drops the selection, returns focus to lot search and redraws the list from the current
     * product.
     */
    private void ClearFields() {
        lot_name_text.setText("");
        date_text.setText("");
        lot_quantity_edittext.setText("");
        lot_search_text.requestFocus();
        locationLotStockEditing = null;
        LoadLots();

    }

    /**
     * The executor only posts to the main thread, so the list and difference are built there. The
     * difference is the picked quantity minus the lot total at this location; for example, 10
     * picked with 7 in lots shows 3. It also hides any progress dialog left open by an edit.
     */
    private void LoadLots() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> handler.post( () -> {
            pickingLotAdapter.clear();
            pickingLotAdapter.set( pickingProduct.GetLocationLotsInProcess( locationStock.LocationId ), pickingProduct);
            difference_text.setText( String.valueOf( pickingProduct.GetPickedQuantity( locationStock.LocationId ) - pickingProduct.GetPickedLotQuantity( locationStock.LocationId ) ) );
            Repository.hideProgressDialog();
        }));
        executor.shutdown();

    }

    /**
     * Runs only when the SetQuantityOnClick setting is on. It needs a location and a saved stock
     * record for the product there. The dialog is prefilled with the quantity picked here and
     * titled picked/required, for example "3.0/10.0"; its text comes back through
     * ShowDialog.editedText.
     */
    private void ManualQuantity() {

        if( pickingProduct == null || !Setting.read().SetQuantityOnClick ) return;

        if ( locationStock == null ) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }


        V2LocationStock locationStockReaded = V2LocationStock.read( company, pickingProduct, locationStock.LocationId );

        if( locationStockReaded == null ) {
            ShowDialog.Alert("No disponible!", "Producto [" + pickingProduct.Reference + "] no disponible en la ubicación [" + locationStock.LocationCode + "].", true );
            return;
        }

        double pickedQuantity = pickingProduct.GetPickedQuantity( locationStock.LocationId );

        Runnable runnableQuantity = () -> {
            if (ShowDialog.editedText.isEmpty())
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            else
                UpdateDetail(MathUtils.roundStringToDouble(ShowDialog.editedText, pickedQuantity));
        };

        ShowDialog.Edit( pickingProduct.Reference, pickingProduct.Name, pickedQuantity + "/" + pickingProduct.Quantity, runnableQuantity, String.valueOf( pickedQuantity ), 10, true );

    }

    /**
     * Applies the same three checks as EditLot, but against product totals instead of lot totals.
     * It then writes the quantity into the transit details at this location.
     */
    private void UpdateDetail( double quantity ) {

        if( quantity > pickingProduct.Quantity ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada ["+quantity+"] es mayor que la cantidad requerida ["+pickingProduct.Quantity+"].", true);
            return;
        }

        if( quantity > pickingProduct.GetStockQuantity(locationStock.LocationId) ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada ["+ quantity +"] es mayor que la cantidad disponible ["+pickingProduct.GetStockQuantity(locationStock.LocationId)+"] en la ubicación ["+ locationStock.LocationCode +"].", true);
            return;
        }

        // For example, with 10 required and 4 picked elsewhere, entering 7 gives 11 and is
        // rejected, and the alert reports 6.
        if( (pickingProduct.GetPickedQuantityInOtherLocations( locationStock.LocationId ) + quantity) > pickingProduct.Quantity ) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada ["+quantity+"] es mayor que la cantidad requerida [" + ( pickingProduct.Quantity  - pickingProduct.GetPickedQuantityInOtherLocations( locationStock.LocationId ) ) + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        for( V2PickingProductDetail pickingProductDetail : pickingProduct.PickingProductDetails ) {
            for( V2LocationTransitDetail locationTransitDetail : pickingProductDetail.LocationTransitDetails ) {
                if( locationStock.LocationId == locationTransitDetail.LocationId ) {

                    // Each matching line is overwritten with up to its full OrderQuantity, and any
                    // excess moves on. For example, 7 over lines ordering 5 and 4 gives 5 then 2;
                    // later lines get 0.
                    double remainingAmount = pickingProductDetail.OrderQuantity;

                    if ( quantity > remainingAmount ) {
                        locationTransitDetail.PickedQuantity = pickingProductDetail.OrderQuantity;
                        quantity = quantity - locationTransitDetail.PickedQuantity;
                    }
                    else {
                        locationTransitDetail.PickedQuantity = quantity;
                        quantity = 0;
                    }

                    V2LocationTransitDetail.update( locationTransitDetail );
                }
            }
        }

        ClearFields();
        Repository.hideProgressDialog();
        Upsert();
    }

    /**
     * Sends the whole product from a background thread when the network is available. The success
     * callback reloads the product and hides the dialog, the other callback only hides it, and no
     * network shows a warning toast. The OK result is posted to the main thread once the network
     * check has been called, so the caller sees OK after every attempted save.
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

            Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
            };

            Runnable runnableApi = () -> {
                V2PickingProductApi.Upsert(pickingProduct, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable( false, runnableApi, runnableNegative );

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Rejects an empty reference or a missing location before showing progress. It then builds a
     * search product that copies company, cost center, warehouse and product code from the current
     * product, using the entered reference.
     */
    private void UpdateDetailBySearch(String reference) {

        product_search_text.setText("");
        if ( reference.isEmpty() ) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        if( locationStock == null ) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_location_hint), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));


        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            V2PickingProduct pickingProductToSearch = new V2PickingProduct();
            pickingProductToSearch.CompanyCode = pickingProduct.CompanyCode;
            pickingProductToSearch.CostCenterCode = pickingProduct.CostCenterCode;
            pickingProductToSearch.WarehouseCode = pickingProduct.WarehouseCode;
            pickingProductToSearch.Reference = reference;
            pickingProductToSearch.ProductCode = pickingProduct.ProductCode;

            // Reloads the product when the search callback runs it.
            Runnable runnable = () -> LoadPickingProduct();

            // Hides progress and opens the quantity dialog only if the search left a result in
            // V2PickingProductApi.pickingProductSearched.
            Runnable runnableManual = () -> {
                Repository.hideProgressDialog();
                if ( V2PickingProductApi.pickingProductSearched != null )
                    ManualQuantity();
            };

            Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
            };

            Runnable runnableApi = () -> {
                V2PickingProductApi.Search( pickingProductToSearch, User.readUser().UserId, locationStock, warehouse.UseLocations, runnable, runnableProgress, runnableManual );
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable( false, runnableApi, runnableNegative );

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    /**
     * Compares the quantity picked at this location with its lot total. Equal amounts leave at
     * once. Otherwise back asks yes/no and continues on yes, while the finish button only alerts
     * and stays. For example, 10 picked with 8 in lots blocks the finish button.
     */
    private void FinishDetail( boolean ask ) {

        double pickingProductPickedQuantity = pickingProduct.GetPickedQuantity( locationStock.LocationId );
        double pickingLotQuantity = pickingProduct.GetPickedLotQuantity( locationStock.LocationId );
        double difference = pickingProductPickedQuantity - pickingLotQuantity;

        Runnable runnable = this::GoToPickingOrderActivity;

        if( difference != 0 ) {

            if ( ask )
                ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Existe diferencia entre la cantidad cargada ["+ pickingProductPickedQuantity + "] y la cantidad en lotes [ " + pickingLotQuantity + " ].", runnable);
            else
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada ["+ pickingProductPickedQuantity + "] y la cantidad en lotes [ " + pickingLotQuantity + " ].", true);
        } else {
            runnable.run();
        }
    }

    /**
     * Passes this screen's class name, the location code and the order to the order detail screen.
     */
    private void GoToPickingOrderActivity() {

        Bundle bundle = new Bundle();
        bundle.putString("activity", PickingOrderLotActivity.class.getName());
        bundle.putString("LocationCode", locationStock.LocationCode);
        bundle.putSerializable("PickingOrder", pickingOrder);
        openActivity(PickingOrderDetailActivity.class, true, bundle);

    }

}
