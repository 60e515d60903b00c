/*
 * Screen for attaching serial numbers to one location transfer line. It receives the line and its
 * origin and destination locations through the intent, reads a saved copy of the line in the
 * background, and then lists the serials stored as selected for it. Adding a serial marks a stored
 * serial as selected, and a confirmed swipe updates the stored serial; each change re-reads the
 * list and the remaining difference. A product search can replace the line through the API,
 * optionally followed by a quantity dialog. Finishing leaves only when the quantity matches the
 * serials, while back always leaves, carrying both locations.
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
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.location_transfer.V2LocationTransferSerialAdapter;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationTransferDetailApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransferDetailSerial;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationTransferSerialActivity extends BaseActivity implements V2LocationTransferSerialAdapter.ActionCallback {
    /**
     * Shared by the background tasks and the main thread: LoadLocationTransferDetail may replace
     * it with the saved copy, and LoadSerials overwrites its LocationTransferDetailSerials list.
     */
    private V2LocationTransferDetail locationTransferDetail;
    /**
     * The origin is needed by the product search for its LocationId and appears in the not-found
     * message; both locations are handed back when leaving.
     */
    private V2Location originLocation, destinationLocation;
    private EditText product_search_text;
    private LinearProgressIndicator progressBar;
    private TextView product_name, product_reference, product_unit, difference_text;
    private EditText serial_name_edittext;
    private MaterialButton btnProductQty;
    private RecyclerView recyclerView;
    private V2LocationTransferSerialAdapter locationTransferSerialAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_transfer_serial);

        // Extras are read by the same keys that GoToLocationTransferActivity writes for the two
        // locations; a missing extra leaves the field null.
        locationTransferDetail = (V2LocationTransferDetail) getIntent().getSerializableExtra("LocationTransferDetail");
        originLocation = (V2Location) getIntent().getSerializableExtra("OriginLocation");
        destinationLocation = (V2Location) getIntent().getSerializableExtra("DestinationLocation");

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        MaterialButton btnAdd = findViewById(R.id.btnAdd);
        btnProductQty = findViewById(R.id.btnProductQty);
        product_search_text = findViewById(R.id.product_search_text);
        progressBar = findViewById(R.id.progressBar);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        difference_text = findViewById(R.id.difference_text);
        serial_name_edittext = findViewById(R.id.serial_name_edittext);

        fabFinish.setOnClickListener(view -> FinishDetail());
        // The typed serial is trimmed and upper-cased, so the same serial typed in any letter case
        // is looked up in one form.
        btnAdd.setOnClickListener(view -> AddSerial(serial_name_edittext.getText().toString().trim().toUpperCase()));
        btnBack.setOnClickListener(view -> onBackPressed());
        btnSearch.setOnClickListener(v -> UpdateDetailBySearch(product_search_text.getText().toString().trim()));
        // Passes the field's current value, which LoadLocationTransferDetail may have replaced
        // with the saved copy.
        btnProductQty.setOnClickListener(view -> ManualQuantity(locationTransferDetail));

        locationTransferSerialAdapter = new V2LocationTransferSerialAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationTransferSerialAdapter);

        // Keeps the on-screen keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A search starts only when the last character entered is a newline; for input
                // "ABC\n" the trim removes the newline and "ABC" is searched. UpdateDetailBySearch
                // clears the field, which fires this listener again with empty text, and the
                // length check stops it there.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n"))
                    UpdateDetailBySearch(product_search_text.getText().toString().trim());
            }
        });

        // Returning true consumes the touch, so the field's own touch handling does not run; the
        // field is only given focus.
        product_search_text.setOnTouchListener((view, motionEvent) -> {
            product_search_text.requestFocus();
            return true;
        });

        LoadLocationTransferDetail();

        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen; it opens the transfer screen with both locations.
        GoToLocationTransferActivity();
    }

    /**
     * The adapter's edit callback has no action on this screen.
     */
    @Override
    public void onEdit(V2LocationTransferDetailSerial locationTransferDetailSerial) {

    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The position is read at swipe time so the row under the finger is the one looked
                // up.
                int position = viewHolder.getAdapterPosition();
                V2LocationTransferDetailSerial locationTransferDetailSerial = locationTransferSerialAdapter.get(position);

                if (locationTransferDetailSerial != null) {
                    Runnable runnable = () -> {
                        // On confirmation the stored serial is updated and LoadSerials re-reads
                        // the selected serials, so the list and the difference are refreshed from
                        // storage.
                        V2LocationTransferDetailSerial.update(locationTransferDetailSerial, true, false);
                        LoadSerials();
                    };
                    // On cancel the adapter is redrawn so that the swiped row shows again.
                    Runnable runnableNegative = () -> locationTransferSerialAdapter.notifyDataSetChanged();
                    ShowDialog.YesNo(locationTransferDetailSerial.ProductReference, "¿Desea eliminar el serial [" + locationTransferDetailSerial.SerialNumber + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the transfer detail and shows it in the view
     */
    private void LoadLocationTransferDetail() {
        // The saved copy is read on a single-thread executor and the views are filled on the main
        // looper. If no saved copy is found, the detail from the intent stays in use. LoadSerials
        // is then started from the main thread and does its own background read.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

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
                    LoadSerials();
                }
            });
        });
        // Shutdown accepts no new tasks, but the task already submitted still runs, and the thread
        // ends afterwards.
        executor.shutdown();
    }

    /**
     * Adds new serial and update its status to 'isSelected'
     *
     * @param serialNumber    Serial number
     */
    private void AddSerial(String serialNumber) {
        // Empty input is ignored without any message.
        if (serialNumber.isEmpty())
            return;

        // The item quantity must be greater than the number of serials already added
        if (locationTransferDetail.ItemQuantity > locationTransferSerialAdapter.getItemCount()) {
            // With ItemQuantity 3 and two serials listed, 3 > 2 lets a third one through; once
            // three are listed the final alert reports that the count is enough. The adapter count
            // reflects the last LoadSerials.
            V2LocationTransferDetailSerial locationTransferDetailSerial = V2LocationTransferDetailSerial.read(locationTransferDetail, serialNumber);

            // Serial exists in the detail record
            if (locationTransferDetailSerial != null) {
                // Not selected
                if (!locationTransferDetailSerial.isSelected) {
                    // Update its status to 'isSelected'
                    locationTransferDetailSerial.isSelected = true;
                    // The selected flag is saved first, then the field is cleared and focused for
                    // the next entry, and LoadSerials shows the new row.
                    V2LocationTransferDetailSerial.update(locationTransferDetailSerial, false, true);
                    serial_name_edittext.setText("");
                    serial_name_edittext.requestFocus();
                    LoadSerials();
                } else
                    ShowDialog.Alert("Serial existe!", "El serial [" + serialNumber + "] ya ha fue agregado.", true);
            } else
                ShowDialog.Alert("No encontrado!", "Serial [" + serialNumber + "] no encontrado en la ubicación [" + originLocation.LocationCode + "].", true);
        } else
            ShowDialog.Alert("Cantidad requerida!", "La cantidad en seriales [" + locationTransferSerialAdapter.getItemCount() + "] es suficiente para la cantidad requerida del producto [" + locationTransferDetail.ItemQuantity + "].", true);
    }

    /**
     * Loads selected serials into view
     */
    private void LoadSerials() {
        // The selected serials are read in the background and replace the adapter's contents on
        // the main thread. The difference is ItemQuantity minus the selected count, so 5 and 2
        // show 3. Hiding the bar here ends the indicator that a search turned on.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            locationTransferDetail.LocationTransferDetailSerials = (ArrayList<V2LocationTransferDetailSerial>) V2LocationTransferDetailSerial.readAllSelected(locationTransferDetail);
            handler.post(() -> {
                locationTransferSerialAdapter.clear();
                locationTransferSerialAdapter.set(locationTransferDetail.LocationTransferDetailSerials);
                difference_text.setText(String.valueOf(locationTransferDetail.ItemQuantity - locationTransferDetail.LocationTransferDetailSerials.size()));
                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    /**
     * Sets quantity of the location transfer detail object
     * @param locationTransferDetail    V2LocationTransferDetail object
     */
    private void ManualQuantity(V2LocationTransferDetail locationTransferDetail) {
        if (locationTransferDetail != null) {
            // Only when the SetQuantityOnClick setting is on does tapping the quantity open a
            // dialog; otherwise nothing happens.
            if (Setting.read().SetQuantityOnClick) {
                Runnable runnableQuantity = () -> {
                    // The dialog's input is read from the static ShowDialog.editedText when the
                    // confirm runnable runs. Empty text raises an alert, and a value that does not
                    // round to more than zero is dropped without a message.
                    if (ShowDialog.editedText.isEmpty())
                        ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                    else if (MathUtils.roundStringToDouble(ShowDialog.editedText, locationTransferDetail.ItemQuantity) > 0) {
                        double quantity = Double.parseDouble(ShowDialog.editedText);

                        // The typed quantity may not exceed GetAvailableQuantity; with 4
                        // available, typing 6 shows the alert and leaves the quantity unchanged.
                        if (quantity > locationTransferDetail.GetAvailableQuantity()) {
                            ShowDialog.Alert("Cantidad no disponible!", "La cantidad digitada [" + quantity + "] es mayor a la cantidad disponible [" + locationTransferDetail.GetAvailableQuantity() + "] para el producto [" + locationTransferDetail.ProductReference +"].", true);
                            hideProgressBar();
                        } else {
                            // The parameter shadows the field, so after a search it is the
                            // searched detail that is changed and saved;
                            // LoadLocationTransferDetail then re-reads the detail held in the
                            // field.
                            locationTransferDetail.ItemQuantity = quantity;
                            V2LocationTransferDetail.update(locationTransferDetail);
                            LoadLocationTransferDetail();
                        }
                    }
                };
                // The edit dialog is prefilled with the current quantity.
                ShowDialog.Edit(locationTransferDetail.ProductReference, locationTransferDetail.ItemName, "", runnableQuantity, String.valueOf(locationTransferDetail.ItemQuantity), 10, true);
            }
        }
    }

    /**
     * Updates transfer detail by search criteria
     *
     * @param criteria Search criteria
     */
    private void UpdateDetailBySearch(String criteria) {
        // The field is cleared before validation, so every search, even a rejected one, leaves it
        // empty for the next entry.
        product_search_text.setText("");

        // Validates input
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        // Without an origin there is no LocationId to search in, so the search stops before the
        // progress bar appears.
        if (originLocation == null) {
            ShowDialog.Alert("Sin ubicación!", getString(R.string.go_to_origin_location_hint), true);
            return;
        }

        // Show progress bar
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // After the search, if the setting is on and the API left a found detail in its static
            // field, the quantity dialog opens for that detail; otherwise the current detail is
            // re-read.
            Runnable runnable = () -> {
                // The product was found
                if (Setting.read().SetQuantityOnClick && V2LocationTransferDetailApi.locationTransferDetailSearched != null)
                    ManualQuantity(V2LocationTransferDetailApi.locationTransferDetailSearched);
                else
                    LoadLocationTransferDetail();
            };
            Runnable runnableProgress = this::hideProgressBar;
            // Runs only when the connectivity check succeeds, and passes the current detail and
            // both callbacks to the API.
            Runnable runnableApi = () -> V2LocationTransferDetailApi.Search(locationTransferDetail.CompanyCode, locationTransferDetail.WarehouseCode, originLocation.LocationId, criteria, locationTransferDetail, runnable, runnableProgress);
            // Without a network, the progress bar is hidden and a warning toast is shown.
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), Toast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Calls API
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // RESULT_OK is posted once the connectivity call returns, whatever the search outcome.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    private void FinishDetail() {
        // Leaving requires ItemQuantity to equal GetSerialQuantity; with 5 loaded and 4 serials
        // the difference is 1 and the alert shows both numbers.
        if (locationTransferDetail.ItemQuantity - locationTransferDetail.GetSerialQuantity() != 0)
            ShowDialog.Alert("Diferencia en seriales!", "Existe diferencia entre la cantidad cargada [" + locationTransferDetail.ItemQuantity + "] y la cantidad en seriales [ " + locationTransferDetail.GetSerialQuantity() + " ].", true);
        else
            GoToLocationTransferActivity();
    }

    /**
     * Goes to 'LocationTransferActivity.java'
     */
    private void GoToLocationTransferActivity() {
        // The keys match those read in onCreate, so the transfer screen gets back the same two
        // locations.
        Bundle bundle = new Bundle();
        bundle.putSerializable("OriginLocation", originLocation);
        bundle.putSerializable("DestinationLocation", destinationLocation);
        openActivity(LocationTransferActivity.class, true, bundle);
    }
}
