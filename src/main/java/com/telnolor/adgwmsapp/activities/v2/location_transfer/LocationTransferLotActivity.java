/*
 * Lets the user spread one location-transfer line's product quantity across lots, going from an
 * origin location to a destination location. onCreate reads the transfer line and both locations
 * from the intent extras and wires the views. It then reloads the saved line on a background
 * thread and fills the header and lot list on the main thread. A lot is picked by scan, search or
 * tap, and becomes the editing target that EditLot writes to and ClearFields releases. The screen
 * can be left only through FinishDetail, which compares the line quantity with the summed lot
 * quantities before going back to LocationTransferActivity.
 */
package com.telnolor.adgwmsapp.activities.v2.location_transfer;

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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.location_transfer.V2LocationTransferLotAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationTransferDetailApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailLot;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also serves as the lot adapter's callback, so tapping a row in the list goes through onEdit into
 * the same edit form that a lot search fills.
 */
public class LocationTransferLotActivity extends BaseActivity implements V2LocationTransferLotAdapter.ActionCallback {
    private LinearProgressIndicator progressBar;
    private RecyclerView recyclerView;
    private V2LocationTransferLotAdapter locationTransferLotAdapter;
    private MaterialButton btnProductQty;
    private EditText product_search_text;
    private TextView product_name;
    private TextView product_reference;
    private TextView product_unit;
    private TextView difference_text;
    private TextView lot_name_text;
    private TextView expiration_date_text;
    private TextView available_text;
    private EditText lot_quantity_edittext;
    private EditText lot_search_text;
    private V2Location originLocation;
    private V2Location destinationLocation;
    /**
     * Transfer line whose lots are being assigned. It is replaced by the stored copy when
     * LoadLocationTransferDetail finds one, so later reads see the saved quantities.
     */
    private V2LocationTransferDetail locationTransferDetail;
    /**
     * Lot currently shown in the edit form, or null when none is selected, in which case EditLot
     * does nothing. SetLotToEdit sets it and ClearFields resets it.
     */
    private V2LocationTransferDetailLot locationTransferDetailLotEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer_lot);

        // All three extras are read before any listener is attached, because the search and finish
        // handlers dereference these fields.
        locationTransferDetail = (V2LocationTransferDetail) getIntent().getSerializableExtra("LocationTransferDetail");
        originLocation = (V2Location) getIntent().getSerializableExtra("OriginLocation");
        destinationLocation = (V2Location) getIntent().getSerializableExtra("DestinationLocation");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnProductSearch = findViewById(R.id.btnProductSearch);
        ImageButton btnLotSearch = findViewById(R.id.btnLotSearch);
        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        btnProductQty = findViewById(R.id.btnProductQty);
        product_search_text = findViewById(R.id.product_search_text);
        lot_search_text = findViewById(R.id.lot_search_text);
        progressBar = findViewById(R.id.progressBar);

        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        difference_text = findViewById(R.id.difference_text);
        expiration_date_text = findViewById(R.id.expiration_date_text);
        available_text = findViewById(R.id.available_text);
        lot_name_text = findViewById(R.id.lot_name_text);
        lot_quantity_edittext = findViewById(R.id.lot_quantity_edittext);

        // Passing false makes a quantity mismatch block leaving, unlike the back button, which
        // asks for confirmation instead.
        fabFinish.setOnClickListener(view -> FinishDetail(false));
        btnAddLot.setOnClickListener(view -> {
            try {
                // An empty quantity field becomes 0.0, which passes both limit checks in EditLot
                // and so sets the selected lot's quantity to zero. Text that is not a number
                // throws and lands in the catch below.
                EditLot(!lot_quantity_edittext.getText().toString().trim().isEmpty() ? Double.parseDouble(lot_quantity_edittext.getText().toString().trim()) : 0.0);
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            }
        });
        btnBack.setOnClickListener(v -> onBackPressed());
        btnProductSearch.setOnClickListener(v -> UpdateDetailBySearch(product_search_text.getText().toString().trim()));
        btnLotSearch.setOnClickListener(v -> SearchLot(lot_search_text.getText().toString().trim()));
        btnProductQty.setOnClickListener(view -> ManualQuantity(locationTransferDetail));

        locationTransferLotAdapter = new V2LocationTransferLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationTransferLotAdapter);

        // Keeps the on-screen keyboard hidden by default, so focus moves such as requestFocus in
        // SetLotToEdit do not pop it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        product_search_text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Treats a trailing newline, as sent by a scanner or the enter key, as a submit. The
            // handler it calls clears the field, and the resulting empty text re-enters this
            // watcher but is skipped by the length check.
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                        UpdateDetailBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        lot_search_text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same newline-submit rule as the product field. SearchLot clears the field first, so
            // the next scan starts from empty text.
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n"))
                        SearchLot(lot_search_text.getText().toString().trim());
                }
            }
        });

        // Swipe handling needs the RecyclerView and adapter set up above, so it is attached last.
        LoadLocationTransferDetail();
        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the lot-difference check with ask set to true, so a mismatch shows a
        // Yes/No dialog instead of a blocking alert.
        FinishDetail(true);
    }

    @Override
    public void onEdit(V2LocationTransferDetailLot locationTransferDetailLot) {
        SetLotToEdit(locationTransferDetailLot);
    }

    /**
     * Swiping a row does not remove the lot record. On confirmation it sets that lot's
     * ItemQuantity to 0.0, saves it and reloads the list.
     */
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                final int position = viewHolder.getAdapterPosition();
                final V2LocationTransferDetailLot locationTransferDetailLot = locationTransferLotAdapter.get(position);
                if (locationTransferDetailLot != null) {
                    Runnable run = () -> {
                        locationTransferDetailLot.ItemQuantity = 0.0;
                        V2LocationTransferDetailLot.update(locationTransferDetailLot);
                        LoadLots();
                    };

                    // Used when the user declines. notifyDataSetChanged redraws the list, so the
                    // swiped-away row shows again.
                    Runnable runnable = () -> locationTransferLotAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(locationTransferDetailLot.Lot, "¿Desea eliminar el lote [" + locationTransferDetailLot.Lot + "]?", run, runnable);
                }
            }
        };

        final ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the stored line off the main thread and keeps the intent copy if nothing is found. All
     * view updates, including LoadLots, are posted back to the main looper.
     */
    private void LoadLocationTransferDetail() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            if (locationTransferDetail != null) {
                V2LocationTransferDetail locationTransferDetailSaved = V2LocationTransferDetail.read(locationTransferDetail);
                if (locationTransferDetailSaved != null)
                    locationTransferDetail = locationTransferDetailSaved;
            }

            handler.post(() -> {
                if (locationTransferDetail != null) {
                    product_name.setText(locationTransferDetail.ItemName);
                    product_reference.setText(locationTransferDetail.ProductReference);
                    product_unit.setText(locationTransferDetail.ItemUnit);
                    btnProductQty.setText(String.valueOf(locationTransferDetail.ItemQuantity));
                    LoadLots();
                }
            });
        });
    }

    /**
     * The executor task only posts to the main handler, so the adapter update and difference
     * calculation run on the UI thread. Example: ItemQuantity 10 with lots summing to 7 shows a
     * difference of 3.0, and a negative value means lots exceed the line.
     */
    private void LoadLots() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> handler.post(() -> {
            locationTransferLotAdapter.set(locationTransferDetail.getAvailableLots());
            difference_text.setText(String.valueOf(locationTransferDetail.ItemQuantity - locationTransferDetail.GetLotQuantity()));
            hideProgressBar();
        }));
        executor.shutdown();
    }

    private void EditLot(double enteredQuantity) {
        if (locationTransferDetailLotEditing == null)
            return;

        if (enteredQuantity > locationTransferDetail.ItemQuantity)
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada en lotes [" + enteredQuantity + "] es mayor que la cantidad requerida del producto [" + locationTransferDetail.ItemQuantity + "].", true);
        else if (enteredQuantity > locationTransferDetailLotEditing.GetAvailableQuantity())
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad disponible [" + locationTransferDetailLotEditing.GetAvailableQuantity() + "].", true);
        else {
            showProgressBar();
            locationTransferDetailLotEditing.ItemQuantity = enteredQuantity;
            V2LocationTransferDetailLot.update(locationTransferDetailLotEditing);
            ClearFields();
            hideProgressBar();
        }
    }

    /**
     * Clears the search box before validating, so a rejected or unknown code does not stay in the
     * field. Only a found lot with stock above zero becomes the editing target.
     */
    private void SearchLot(String criteria) {
        lot_search_text.setText("");
        if (criteria.isEmpty())
            return;

        V2LocationTransferDetailLot locationTransferDetailLot = V2LocationTransferDetailLot.read(locationTransferDetail, criteria);
        if (locationTransferDetailLot != null) {
            if (locationTransferDetailLot.GetAvailableQuantity() > 0)
                SetLotToEdit(locationTransferDetailLot);
            else
                ShowDialog.Alert("Sin existencia!", "Lote [" + criteria + "] no tiene existencia en la ubicación seleccionada.", true);
        } else
            ShowDialog.Alert("No encontrado!", "Lote [" + criteria + "] no encontrado.", true);
    }

    /**
     * Shows the lot's current quantity as the starting value. Unlike SearchLot, the onEdit path
     * reaches here without checking available stock, so the limit is enforced only later by
     * EditLot.
     */
    private void SetLotToEdit(V2LocationTransferDetailLot locationTransferDetailLot) {
        lot_name_text.setText(locationTransferDetailLot.Lot);
        expiration_date_text.setText(locationTransferDetailLot.LotExpirationDate);
        available_text.setText(String.valueOf(locationTransferDetailLot.GetAvailableQuantity()));
        lot_quantity_edittext.setText(String.valueOf(locationTransferDetailLot.ItemQuantity));
        lot_quantity_edittext.requestFocus();
        locationTransferDetailLotEditing = locationTransferDetailLot;
    }

    /**
     * Calling LoadLots here refreshes the list and the difference after each successful lot edit.
     */
    private void ClearFields() {
        lot_name_text.setText("");
        expiration_date_text.setText("");
        available_text.setText("");
        lot_quantity_edittext.setText("");
        lot_search_text.requestFocus();
        locationTransferDetailLotEditing = null;
        LoadLots();
    }

    /**
     * The parameter shadows the field. From the search path it is the detail the API returned, so
     * the new quantity is written to that object, and LoadLocationTransferDetail then re-reads the
     * field's line.
     */
    private void ManualQuantity(V2LocationTransferDetail locationTransferDetail) {
        if (locationTransferDetail == null || !Setting.read().SetQuantityOnClick)
            return;

        // Runs when the edit dialog is confirmed and reads the typed value from the static
        // ShowDialog.editedText. Empty input alerts; a value that MathUtils.roundStringToDouble
        // reduces to zero or less is silently ignored.
        Runnable runnableQuantity = () -> {
            if (ShowDialog.editedText.isEmpty())
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            else if (MathUtils.roundStringToDouble(ShowDialog.editedText, locationTransferDetail.ItemQuantity) > 0) {
                double quantity = Double.parseDouble(ShowDialog.editedText);
                // The manual quantity is capped by the line's available stock. Example: available
                // 8 and entry 9 alerts; entry 5 is saved and the screen is reloaded.
                if (quantity > locationTransferDetail.GetAvailableQuantity()) {
                    ShowDialog.Alert("Cantidad no disponible!", "La cantidad digitada [" + quantity + "] es mayor a la cantidad disponible [" + locationTransferDetail.GetAvailableQuantity() + "] para el producto [" + locationTransferDetail.ProductReference + "].", true);
                    hideProgressBar();
                } else {
                    locationTransferDetail.ItemQuantity = quantity;
                    V2LocationTransferDetail.update(locationTransferDetail);
                    LoadLocationTransferDetail();
                }
            }
        };

        ShowDialog.Edit(locationTransferDetail.ProductReference, locationTransferDetail.ItemName, "", runnableQuantity, String.valueOf(locationTransferDetail.ItemQuantity), 10, true);
    }

    /**
     * Requires a non-empty code and an origin location before starting, because the API search is
     * scoped to originLocation.LocationId together with the line's company and warehouse codes.
     */
    private void UpdateDetailBySearch(String criteria) {
        product_search_text.setText("");
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        if (originLocation == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_origin_location_hint), true);
            return;
        }

        showProgressBar();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Success callback for the API search. With quantity-on-click enabled and a result
            // present it opens the manual quantity dialog for that result; otherwise it reloads
            // the current line.
            Runnable runnable = () -> {
                if (Setting.read().SetQuantityOnClick && V2LocationTransferDetailApi.locationTransferDetailSearched != null)
                    ManualQuantity(V2LocationTransferDetailApi.locationTransferDetailSearched);
                else
                    LoadLocationTransferDetail();
            };

            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> V2LocationTransferDetailApi.Search(locationTransferDetail.CompanyCode, locationTransferDetail.WarehouseCode, originLocation.LocationId, criteria, locationTransferDetail, runnable, runnableProgress);
            Runnable RunnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // The network check picks between the API call and the offline toast, and both paths
            // hide the progress bar.
            Connectivity.isNetworkAvailable(false, runnableApi, RunnableNegative);
            // RESULT_OK is posted after the connectivity call returns, whatever its outcome, so
            // the calling screen gets an OK result once a search has been tried.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
    }

    private void FinishDetail(boolean ask) {
        double difference = locationTransferDetail.ItemQuantity - locationTransferDetail.GetLotQuantity();

        Runnable runnable = this::GoToLocationTransferActivity;

        if (difference != 0) {
            if (ask) {
                ShowDialog.YesNo("Diferencia en lotes!", "¿Desea continuar? Existe diferencia entre la cantidad cargada [" + locationTransferDetail.ItemQuantity + "] y la cantidad en lotes [ " + locationTransferDetail.GetLotQuantity() + " ].", runnable);
            } else
                ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada [" + locationTransferDetail.ItemQuantity + "] y la cantidad en lotes [ " + locationTransferDetail.GetLotQuantity() + " ].", true);
        } else
            runnable.run();
    }

    /**
     * Sends both locations back so LocationTransferActivity can resume the same transfer. This
     * screen's line is not passed along and is reloaded from storage instead.
     */
    private void GoToLocationTransferActivity() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("OriginLocation", originLocation);
        bundle.putSerializable("DestinationLocation", destinationLocation);
        openActivity(LocationTransferActivity.class, true, bundle);
    }
}
