/*
 * Screen for capturing the serial numbers of one inventory line, optionally scoped to a single
 * location, and for adjusting that line's counted quantity. Setup reads the inventory, the line
 * and an optional location id from the intent, loads the stored line and its serials into the
 * list, and shows how far the serial count is from the loaded quantity. Each add, edit, delete or
 * quantity change first checks for a network connection, calls the matching API, and on success
 * reloads the line or the serials so the header and the difference stay current. Leaving the
 * screen goes through FinishDetail, which only opens the inventory screen once the serial count
 * matches the loaded quantity.
 */
package com.telnolor.adgwmsapp.activities.v2.inventory;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.inventory.V2InventorySerialAdapter;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryDetailApi;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryDetailSerialApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailSerial;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InventorySerialActivity extends BaseActivity implements V2InventorySerialAdapter.ActionCallback {
    /**
     * Inventory header from the intent; UpdateDetailBySearch needs it and does nothing while it is
     * null.
     */
    private V2Inventory inventory;
    /**
     * Line being serialised; LoadInventoryDetail swaps it for the stored copy when one exists, so
     * later reads use the stored values.
     */
    private V2InventoryDetail inventoryDetail;
    /**
     * Zero means no location scope: every branch tests locationId > 0 to choose between
     * per-location and whole-line reads of serials and quantities.
     */
    private int locationId;

    private RecyclerView recyclerView;
    private V2InventorySerialAdapter inventorySerialAdapter;

    /**
     * Serial picked for editing; while set, AddSerial updates this record instead of inserting,
     * and ClearFields sets it back to null.
     */
    private V2InventoryDetailSerial inventoryDetailSerialEditing;

    private EditText search_text;
    private TextView product_name;
    private TextView product_reference;
    private TextView product_unit;
    private TextView product_quantity;
    private TextView difference_text;
    private MaterialButton btnProductQty;
    private EditText serial_name_edittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_serial);

        inventory = (V2Inventory) getIntent().getSerializableExtra("Inventory");
        inventoryDetail = (V2InventoryDetail) getIntent().getSerializableExtra("InventoryDetail");
        // A missing extra gives 0, which puts the screen in whole-line mode.
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId", 0) : 0;

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        MaterialButton btnAdd = findViewById(R.id.btnAdd);

        btnProductQty = findViewById(R.id.btnProductQty);
        search_text = findViewById(R.id.search_text);
        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);
        difference_text = findViewById(R.id.difference_text);
        serial_name_edittext = findViewById(R.id.serial_name_edittext);

        fabFinish.setOnClickListener(view -> FinishDetail());
        // Serials are trimmed and upper-cased before the duplicate check, so "ab12 " and "AB12"
        // count as the same serial.
        btnAdd.setOnClickListener(view -> AddSerial(serial_name_edittext.getText().toString().trim().toUpperCase()));
        btnBack.setOnClickListener(view -> onBackPressed());
        btnSearch.setOnClickListener(v -> UpdateDetailBySearch(search_text.getText().toString().trim()));

        // The quantity button only reacts when the SetQuantityOnClick setting is on;
        // ManualQuantity checks the same setting again.
        btnProductQty.setOnClickListener(view -> {
            if(Setting.read().SetQuantityOnClick) {
                // The two callbacks choose the mode: ManualQuantity(false) replaces the stored
                // total, ManualQuantity(true) adds the entered amount to it.
                ShowDialog.YesNo(
                        "Actualizar total",
                        "¿Desea actualizar el total?",
                        () -> ManualQuantity(false),
                        () -> ManualQuantity(true)
                );
            }
        });

        inventorySerialAdapter = new V2InventorySerialAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inventorySerialAdapter);

        // Keeps the soft keyboard hidden when the screen opens; the touch listener below only
        // focuses the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        search_text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs the search when the text ends in a line break, such as input followed by
                // Enter, so no button press is needed.
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    // The whole field is trimmed, which removes the trailing line break before the
                    // value is used as search criteria.
                    UpdateDetailBySearch(search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the EditText's own touch handling does not run and
        // the field only takes focus.
        search_text.setOnTouchListener((view, motionEvent) -> {
            search_text.requestFocus();
            return true;
        });

        // Loads the header first; LoadInventoryDetail then calls LoadSerials, which fills the list
        // and the difference.
        LoadInventoryDetail();
        enableSwipeToDelete();
    }

    /**
     * Back goes through FinishDetail too, so leaving is held back by the same serial-count check
     * as the finish button.
     */
    @Override
    public void onBackPressed() {
        FinishDetail();
    }

    /**
     * Adapter callback: puts the serial's text in the input and records it as the edit target, so
     * the next add becomes an update.
     */
    @Override
    public void onEdit(V2InventoryDetailSerial inventoryDetailSerial) {
        serial_name_edittext.setText(inventoryDetailSerial.SerialNumber);
        this.inventoryDetailSerialEditing = inventoryDetailSerial;
    }

    /**
     * Swiping a row asks for confirmation before deleting; declining refreshes the adapter so the
     * swiped row is drawn back in place.
     */
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, int direction) {
                int swipedPosition = viewHolder.getAdapterPosition();
                // The row is looked up by its current adapter position; if no serial is found, no
                // dialog is shown.
                final V2InventoryDetailSerial inventoryDetailSerial = inventorySerialAdapter.get(swipedPosition);

                if (inventoryDetailSerial != null) {
                    Runnable runnable = () -> DeleteSerial(inventoryDetailSerial);
                    Runnable runnableNegative = () -> inventorySerialAdapter.notifyDataSetChanged();

                    ShowDialog.YesNo(inventoryDetailSerial.Reference, "¿Desea eliminar el serial [" + inventoryDetailSerial.SerialNumber + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    // CRUD
    private void LoadInventoryDetail() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> handler.post(() -> {
            V2InventoryDetail inventoryDetailSaved = V2InventoryDetail.read(inventoryDetail);

            if(inventoryDetailSaved != null) {
                // The stored copy replaces the field only when found; otherwise the intent's line
                // is kept.
                inventoryDetail = inventoryDetailSaved;
            }

            if(inventoryDetail != null) {
                product_name.setText(inventoryDetail.Name);
                product_reference.setText(inventoryDetail.Reference);
                product_unit.setText(inventoryDetail.UnitName);
                product_quantity.setText(String.valueOf(inventoryDetail.TotalQuantity));
                // The total label is shown only in location mode, where the button shows the
                // location's quantity; in whole-line mode the button shows the total itself.
                product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);

                if(locationId > 0) {
                    V2InventoryDetailLocation inventoryDetailLocationSaved = V2InventoryDetailLocation.read(inventoryDetail, locationId);

                    if(inventoryDetailLocationSaved != null) {
                        // If the location has no stored record, the button keeps whatever text it
                        // had before.
                        btnProductQty.setText(String.valueOf(inventoryDetailLocationSaved.Quantity));
                    }
                } else {
                    btnProductQty.setText(String.valueOf(inventoryDetail.TotalQuantity));
                }

                // Serials load only when a line is present, so with no line the list and the
                // difference stay empty.
                LoadSerials();
            }
        }));
        executor.shutdown();
    }

    // CRUD Serials
    private void AddSerial(String serialNumber) {
        if(!serialNumber.isEmpty()) {
            Repository.showProgressDialog("Agregando serial", getActivity().getString(R.string.please_wait));
            
            // In location mode the duplicate lookup is limited to serials stored for this line at
            // this location.
            V2InventoryDetailSerial inventoryDetailSerialExists = locationId > 0 ? V2InventoryDetailSerial.read(serialNumber, inventoryDetail, locationId) : V2InventoryDetailSerial.read(serialNumber, inventoryDetail);

            if(inventoryDetailSerialEditing != null) {
                // Update
                if (inventoryDetailSerialExists != null && !inventoryDetailSerialExists.getId().equals(inventoryDetailSerialEditing.getId())) {
                    ShowDialog.Alert("Serial existe!", "El serial [" + inventoryDetailSerialExists.SerialNumber + "] ya existe.", true);
                    Repository.hideProgressDialog();
                } else {
                    inventoryDetailSerialEditing.SerialNumber = serialNumber;
                    // An edited serial is moved to the current location along with its new number.
                    inventoryDetailSerialEditing.LocationId = locationId;
                    UpdateSerial(inventoryDetailSerialEditing);
                }
            } else {
                // Insert
                if (inventoryDetailSerialExists != null) {
                    ShowDialog.Alert("Serial existe!", "El serial [" + inventoryDetailSerialExists.SerialNumber + "] ya existe.", true);
                    Repository.hideProgressDialog();
                } else {
                    V2InventoryDetailSerial inventoryDetailSerial = new V2InventoryDetailSerial();
                    // Id 0 marks a new record that has no id yet.
                    inventoryDetailSerial.DetailSerialId = 0;
                    inventoryDetailSerial.CompanyCode = inventoryDetail.CompanyCode;
                    inventoryDetailSerial.InventoryCode = inventoryDetail.InventoryCode;
                    inventoryDetailSerial.Reference = inventoryDetail.Reference;
                    inventoryDetailSerial.SerialNumber = serialNumber;
                    inventoryDetailSerial.LocationId = locationId;
                    InsertSerial(inventoryDetailSerial);
                }
            }
        }
    }

    /**
     * Clears edit mode and the input, then reloads the serials; LoadSerials also closes the
     * progress dialog left open by insert and update.
     */
    private void ClearFields() {
        inventoryDetailSerialEditing = null;
        serial_name_edittext.setText("");
        serial_name_edittext.requestFocus();
        LoadSerials();
    }

    /**
     * Reads serials off the UI thread, then fills the adapter and the difference on the main
     * looper and closes any open progress dialog.
     */
    private void LoadSerials() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ArrayList<V2InventoryDetailSerial> inventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) (locationId > 0 ? V2InventoryDetailSerial.readAll(inventoryDetail, locationId) : V2InventoryDetailSerial.readAll(inventoryDetail));

            // Load serials
            handler.post(() -> {
                inventorySerialAdapter.clear();
                inventorySerialAdapter.set(inventoryDetailSerials);

                if(locationId > 0) {
                    V2InventoryDetailLocation inventoryDetailLocationSaved = V2InventoryDetailLocation.read(inventoryDetail, locationId);
                    // Difference is the location quantity minus the serial count; with no stored
                    // location record it shows 0.0. For example, quantity 5.0 with 3 serials shows
                    // 2.0.
                    difference_text.setText(String.valueOf(inventoryDetailLocationSaved != null ? inventoryDetailLocationSaved.Quantity - inventoryDetailSerials.size() : 0.0));
                } else {
                    // For example, TotalQuantity 10.0 with 4 serials shows 6.0.
                    difference_text.setText(String.valueOf(inventoryDetail.TotalQuantity - inventoryDetailSerials.size()));
                }

                Repository.hideProgressDialog();
            });
        });
        executor.shutdown();
    }

    // CRUD Detail
    private void ManualQuantity(boolean sumToQuantity) {
        if (inventoryDetail != null) {
            if (Setting.read().SetQuantityOnClick) {
                // Manual
                if (inventoryDetail.ItemId == 0) {
                    Runnable runnableQuantity = () -> {
                        // The text comes from ShowDialog.editedText when the prompt is confirmed,
                        // and is checked with MathUtils.isNumber before parsing so a bad value
                        // shows an alert.
                        if (!MathUtils.isNumber(ShowDialog.editedText)) {
                            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                        } else {
                            InsertDetail(inventoryDetail, Double.parseDouble(ShowDialog.editedText));
                        }
                    };

                    ShowDialog.Edit(sumToQuantity ? "Sumando cantidad" : "Actualizando total", "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + inventoryDetail.TotalQuantity, "", runnableQuantity, "", 10, true);
                } else {
                    // Por ubicación
                    if (locationId > 0) {
                        ArrayList<V2InventoryDetailLocation> inventoryDetailLocationsSaved = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
                        V2InventoryDetailLocation inventoryDetailLocationLoaded = null;

                        // The loop keeps the last stored location whose id matches, only to show
                        // its quantity as the registered amount in the prompt.
                        for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetailLocationsSaved) {
                            if (inventoryDetailLocation.LocationId == locationId) {
                                inventoryDetailLocationLoaded = inventoryDetailLocation;
                            }
                        }

                        Runnable runnableQuantity = () -> {
                            if (!MathUtils.isNumber(ShowDialog.editedText)) {
                                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                            } else {
                                UpdateDetail(Double.parseDouble(ShowDialog.editedText), sumToQuantity);
                            }
                        };

                        // With no stored location record the prompt shows 0.0 as registered.
                        ShowDialog.Edit(sumToQuantity ? "Sumando cantidad" : "Actualizando total", "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + (inventoryDetailLocationLoaded != null ? inventoryDetailLocationLoaded.Quantity : 0.0), "", runnableQuantity, "", 10, true);
                    } else {
                        Runnable runnableQuantity = () -> {
                            if (!MathUtils.isNumber(ShowDialog.editedText)) {
                                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                            } else {
                                UpdateDetail(Double.parseDouble(ShowDialog.editedText), sumToQuantity);
                            }
                        };

                        ShowDialog.Edit(sumToQuantity ? "Sumando cantidad" : "Actualizando total", "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + inventoryDetail.TotalQuantity, "", runnableQuantity, "", 10, true);
                    }
                }
            }
        }
    }

    /**
     * Sets both quantities to the entered value and sends the line with the location and area ids;
     * on success LoadInventoryDetail refreshes the screen.
     */
    private void InsertDetail(V2InventoryDetail inventoryDetail, double quantity) {
        if (inventoryDetail == null) return;

        Repository.showProgressDialog("Agregando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            inventoryDetail.TotalQuantity = quantity;
            inventoryDetail.UnitQuantity = quantity;

            Runnable runnable = this::LoadInventoryDetail;
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2InventoryDetailApi.Insert(inventoryDetail, locationId, inventoryDetail.AreaId, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            // The connectivity check runs on the executor thread; with no network the progress
            // dialog is closed and a warning toast shown.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // RESULT_OK is posted after the check in every case, whether or not the API call was
            // made.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Saves the new quantity locally first, then sends the line to the API; on success the screen
     * reloads from the stored line.
     */
    private void UpdateDetail(double quantity, boolean sumToQuantity) {
        if (inventoryDetail == null) return;

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if(locationId > 0) {
                V2InventoryDetailLocation inventoryDetailLocation = V2InventoryDetailLocation.read(inventoryDetail, locationId);

                if(inventoryDetailLocation != null) {
                    // Sum mode adds to the stored location amount, for example 3.0 plus 2.0 gives
                    // 5.0; replace mode sets it to 2.0.
                    inventoryDetailLocation.Quantity = sumToQuantity ? inventoryDetailLocation.Quantity + quantity : quantity;
                    inventoryDetailLocation.UnitQuantity = sumToQuantity ? inventoryDetailLocation.UnitQuantity + quantity : quantity;

                    V2InventoryDetailLocation.updateById(inventoryDetailLocation);
                } else {
                    inventoryDetailLocation = new V2InventoryDetailLocation();
                    inventoryDetailLocation.CompanyCode = inventoryDetail.CompanyCode;
                    inventoryDetailLocation.InventoryCode = inventoryDetail.InventoryCode;
                    inventoryDetailLocation.Reference = inventoryDetail.Reference;
                    inventoryDetailLocation.ItemId = inventoryDetail.ItemId;
                    inventoryDetailLocation.LocationId = locationId;
                    inventoryDetailLocation.Quantity = sumToQuantity ? inventoryDetailLocation.Quantity + quantity : quantity;
                    inventoryDetailLocation.BoxQuantity = inventoryDetail.BoxQuantity;
                    inventoryDetailLocation.UnitQuantity = sumToQuantity ? inventoryDetailLocation.UnitQuantity + quantity : quantity;
                    inventoryDetailLocation.Package = inventoryDetail.Package;
                    inventoryDetailLocation.save();
                }

                // In location mode the line's total is rebuilt from the stored location
                // quantities, and the line carries a fresh list of its locations for the update
                // call.
                double totalQuantity = V2InventoryDetailLocation.readQuantity(inventoryDetail);
                inventoryDetail.TotalQuantity = totalQuantity;
                inventoryDetail.UnitQuantity = totalQuantity;
                inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
            } else {
                // Without a location the line's own total is adjusted, for example 7.0 plus 2.0
                // gives 9.0 in sum mode.
                inventoryDetail.TotalQuantity = sumToQuantity ? inventoryDetail.TotalQuantity + quantity : quantity;
                inventoryDetail.UnitQuantity = sumToQuantity ? inventoryDetail.UnitQuantity + quantity : quantity;
            }

            // The local save happens before the network check, so the stored quantity changes even
            // when the API is not reached.
            V2InventoryDetail.updateById(inventoryDetail);

            Runnable runnable = this::LoadInventoryDetail;
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2InventoryDetailApi.Update(inventoryDetail, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Searches for a product by the typed code; empty criteria show an alert and nothing is sent.
     */
    private void UpdateDetailBySearch(String criteria) {
        if (inventory == null) return;

        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
        } else {
            Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));
            // The field is emptied at once so the next scan or entry starts clean.
            search_text.setText("");

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                // The local inventoryDetail here is a new probe line; this.inventoryDetail is the
                // field, and only its ProductCode is copied.
                V2InventoryDetail inventoryDetail = new V2InventoryDetail();
                inventoryDetail.CompanyCode = inventory.CompanyCode;
                inventoryDetail.InventoryCode = inventory.InventoryCode;
                inventoryDetail.Reference = criteria;
                inventoryDetail.ProductCode = this.inventoryDetail.ProductCode;

                Runnable runnable = this::LoadInventoryDetail;
                // This callback lets the search fall back to a manual prompt in add mode, closing
                // the progress dialog first.
                Runnable runnableManual = () -> {
                    Repository.hideProgressDialog();
                    ManualQuantity(true);
                };
                Runnable runnableProgress = Repository::hideProgressDialog;
                Runnable runnableApi = () -> V2InventoryDetailApi.SearchByCode(User.readUser(), inventory.WarehouseCode, locationId, inventoryDetail, runnable, runnableProgress, runnableManual);
                Runnable runnableNegative = () -> {
                    Repository.hideProgressDialog();
                    FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                };
                Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

                handler.post(() -> setResult(Activity.RESULT_OK));
            });
            executor.shutdown();
        }
    }

    // API
    private void InsertSerial(V2InventoryDetailSerial inventoryDetailSerial) {
        if(inventoryDetail == null) return;

        Repository.showProgressDialog("Agregando serial", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::ClearFields;
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2InventoryDetailSerialApi.Insert(inventoryDetailSerial, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    private void UpdateSerial(V2InventoryDetailSerial inventoryDetailSerial) {
        if(inventoryDetail == null) return;

        Repository.showProgressDialog("Actualizando serial", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The local record is updated only after the API reports success, then the input is
            // cleared and the list reloaded.
            Runnable runnable = () -> {
                V2InventoryDetailSerial.update(inventoryDetailSerial);
                ClearFields();
            };
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2InventoryDetailSerialApi.Update(inventoryDetailSerial, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    private void DeleteSerial(V2InventoryDetailSerial inventoryDetailSerial) {
        if(inventoryDetail == null) return;

        Repository.showProgressDialog("Borrando serial", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The local delete happens only after the API reports success, followed by a reload
            // that refreshes the list and the difference.
            Runnable runnable = () -> {
                V2InventoryDetailSerial.delete(inventoryDetailSerial);
                LoadSerials();
            };
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V2InventoryDetailSerialApi.Delete(inventoryDetailSerial, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    // UTILS
    private void FinishDetail() {
        ArrayList<V2InventoryDetailSerial> inventoryDetailSerials = (ArrayList<V2InventoryDetailSerial>) (locationId > 0 ? V2InventoryDetailSerial.readAll(inventoryDetail, locationId) : V2InventoryDetailSerial.readAll(inventoryDetail));
        double loaded;

        if(locationId > 0) {
            V2InventoryDetailLocation inventoryDetailLocationSaved = V2InventoryDetailLocation.read(inventoryDetail, locationId);
            loaded = inventoryDetailLocationSaved != null ? inventoryDetailLocationSaved.Quantity : 0.0;
        } else {
            loaded = inventoryDetail.TotalQuantity;
        }

        double difference = loaded - inventoryDetailSerials.size();

        if (difference != 0.0d) {
            ShowDialog.Alert("Diferencia en seriales!", "Existe diferencia entre la cantidad cargada [" + loaded + "] y la cantidad en seriales [ " + inventoryDetailSerials.size() + " ].", true);
        } else {
            Bundle b = new Bundle();
            b.putSerializable("Inventory", inventory);
            b.putString("activity", InventorySerialActivity.class.getName());
            // The inventory and this class name are passed on, and the flag given to openActivity
            // is true.
            openActivity(InventoryActivity.class, true, b);
        }
    }
}
