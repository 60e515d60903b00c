/*
 * Lets the user split one inventory product's counted quantity into lots with expiration dates.
 * This can cover the whole product or, when a location id above zero is passed, that location
 * only. Each server change runs the same way: a progress dialog opens, a single-thread executor
 * checks connectivity, an API call gets a success callback and a progress callback, and RESULT_OK
 * is posted back to the main thread. Success callbacks of the quantity and lot changes refresh the
 * screen through LoadInventoryDetail or ClearFields, and both lead to LoadLots, which redraws the
 * lot list and the gap between the counted quantity and the lot sum. The shared fields
 * inventoryDetail, locationId and inventoryDetailLotEditing steer every path, and the back and
 * finish buttons both go through FinishDetail, which blocks while that gap is not zero.
 */
package com.telnolor.adgwmsapp.activities.v2.inventory;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import com.telnolor.adgwmsapp.adapters.v2.inventory.V2InventoryLotAdapter;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryDetailApi;
import com.telnolor.adgwmsapp.api.v2.inventory.V2InventoryDetailLotApi;
import com.telnolor.adgwmsapp.api.v2.lot.V2LotApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2Inventory;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLocation;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;
import com.telnolor.adgwmsapp.models.v2.V2Lot;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives edit requests from the lot adapter through onEdit; swipes on the list lead to DeleteLot
 * after confirmation.
 */
public class InventoryLotActivity extends BaseActivity implements V2InventoryLotAdapter.ActionCallback {
    private TextView product_name, product_reference, product_unit, product_quantity;
    private TextView difference_text, date_text;
    private V2Inventory inventory;
    /**
     * The product whose lots are edited; LoadInventoryDetail replaces it with the locally stored
     * copy when one is found, so later reads see the stored quantities.
     */
    private V2InventoryDetail inventoryDetail;
    /**
     * Null means the form adds a new lot; onEdit sets it so the next AddLot call rewrites this
     * lot, and a successful update or delete sets it back to null.
     */
    private V2InventoryDetailLot inventoryDetailLotEditing;
    private EditText lot_name_edittext, lot_quantity_edittext;
    private EditText search_text;
    private V2InventoryLotAdapter inventoryLotAdapter;
    private RecyclerView recyclerView;
    private MaterialButton btnProductQty;
    /**
     * Zero when no location applies; any value above zero switches the lot reads, the quantity
     * shown and the detail insert to that location.
     */
    private int locationId;
    /**
     * Active company, whose code keys the duplicate lot lookup and whose catalog code keys the
     * local lot search.
     */
    private Company company;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_lot_v2);

        inventory = (V2Inventory) getIntent().getSerializableExtra("Inventory");
        inventoryDetail = (V2InventoryDetail) getIntent().getSerializableExtra("InventoryDetail");

        // Stays 0 when the extra is absent, which selects the whole-product mode.
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId", 0) : 0;

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);

        ImageButton btnLotDate = findViewById(R.id.btnLotDate);
        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnSearch = findViewById(R.id.btnSearch);

        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        btnProductQty = findViewById(R.id.btnProductQty);

        search_text = findViewById(R.id.search_text);

        product_name = findViewById(R.id.product_name);
        product_reference = findViewById(R.id.product_reference);
        product_unit = findViewById(R.id.product_unit);
        product_quantity = findViewById(R.id.product_quantity);

        difference_text = findViewById(R.id.difference_text);
        date_text = findViewById(R.id.date_text);
        lot_name_edittext = findViewById(R.id.lot_name_edittext);
        lot_quantity_edittext = findViewById(R.id.lot_quantity_edittext);

        fabFinish.setOnClickListener(view -> {
            FinishDetail();
        });

        btnLotDate.setOnClickListener(view -> {
            PickExpirationDate();
        });

        // The lot name is trimmed and upper-cased before lookup, so "ab1 " and "AB1" are the same
        // lot; a quantity that is not a number becomes 0, which AddLot rejects.
        btnAddLot.setOnClickListener(view -> {
            AddLot(
                    lot_name_edittext.getText().toString().trim().toUpperCase(),
                    date_text.getText().toString().trim(),
                    MathUtils.isNumber(lot_quantity_edittext.getText().toString().trim()) ? Double.parseDouble(lot_quantity_edittext.getText().toString().trim()) : 0
            );
        });

        btnBack.setOnClickListener(view -> {
            onBackPressed();
        });

        btnSearch.setOnClickListener(v -> {
            UpdateDetailBySearch(search_text.getText().toString().trim());
        });

        // The tap does nothing unless the SetQuantityOnClick setting is on; the first (confirm)
        // callback replaces the registered quantity with sumToQuantity false, the second adds to
        // it with true.
        btnProductQty.setOnClickListener(view -> {
            if (Setting.read().SetQuantityOnClick) {
                ShowDialog.YesNo("Actualizar total", "¿Desea actualizar el total?", () -> {
                    ManualQuantity(false);
                }, () -> {
                    ManualQuantity(true);
                });
            }
        });

        inventoryLotAdapter = new V2InventoryLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inventoryLotAdapter);

        company = Company.readActive();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Text watcher
        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trailing newline, as sent by input that ends with Enter, starts the search;
                // the text is trimmed, so the newline is not part of the criteria, and other input
                // waits for the search button.
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    UpdateDetailBySearch(search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the field only takes focus and its default touch
        // handling does not run.
        search_text.setOnTouchListener((view, motionEvent) -> {
            search_text.requestFocus();
            return true;
        });

        // Leaving the lot name field looks the typed lot up on the server so a known lot can fill
        // in its expiration date.
        lot_name_edittext.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                GetLotsFromApi();
            }
        });

        // The lot list is not loaded here directly; LoadInventoryDetail calls LoadLots once the
        // fresh detail is in place.
        LoadInventoryDetail();
        enableSwipeToDelete();
    }

    /**
     * Back goes through the same lot check as the finish button, so the screen is left only when
     * lots match the quantity; the default back handling is not called.
     */
    @Override
    public void onBackPressed() {
        FinishDetail();
    }

    @Override
    public void onEdit(V2InventoryDetailLot inventoryDetailLot) {
        // Loads the chosen lot into the form; the quantity goes through String.valueOf of a
        // double, so 5 appears as 5.0.
        lot_name_edittext.setText(inventoryDetailLot.Lot);
        date_text.setText(inventoryDetailLot.ExpirationDate);
        lot_quantity_edittext.setText(String.valueOf(inventoryDetailLot.Quantity));

        // From here AddLot changes this object in place instead of building a new lot.
        inventoryDetailLotEditing = inventoryDetailLot;
    }

    /**
     * Attaches swipe-to-delete to the list; the deletion waits for the user's confirmation and for
     * the server.
     */
    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read at swipe time; if the adapter returns null for it, no
                // dialog is shown.
                int position = viewHolder.getAdapterPosition();
                V2InventoryDetailLot inventoryDetailLot = inventoryLotAdapter.get(position);
                if (inventoryDetailLot != null) {
                    Runnable runnable = () -> {
                        DeleteLot(inventoryDetailLot);
                    };

                    // Declining redraws the list so the swiped row is bound again instead of
                    // staying swiped away.
                    Runnable runnableNegative = () -> {
                        inventoryLotAdapter.notifyDataSetChanged();
                    };
                    ShowDialog.YesNo(inventoryDetailLot.Reference, "¿Desea eliminar el lote [" + inventoryDetailLot.Lot + "]?", runnable, runnableNegative);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    // DATA
    private void LoadInventoryDetail() {
        // The stored detail is read off the main thread; if the read finds nothing, the intent's
        // copy is kept, so the screen still shows what was passed in.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            V2InventoryDetail inventoryDetailRead = V2InventoryDetail.read(inventoryDetail);
            if (inventoryDetailRead != null) {
                inventoryDetail = inventoryDetailRead;
            }
            handler.post(() -> {
                if (inventoryDetail != null) {
                    product_name.setText(inventoryDetail.Name);
                    product_reference.setText(inventoryDetail.Reference);
                    product_unit.setText(inventoryDetail.UnitName);
                    product_quantity.setText(String.valueOf(inventoryDetail.TotalQuantity));
                    // The total line is shown only in location mode; there the button shows the
                    // location's own quantity, and without a stored location row it keeps its
                    // previous text.
                    product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);

                    if (locationId > 0) {
                        V2InventoryDetailLocation inventoryDetailLocation = V2InventoryDetailLocation.read(inventoryDetail, locationId);
                        if (inventoryDetailLocation != null) {
                            btnProductQty.setText(String.valueOf(inventoryDetailLocation.Quantity));
                        }
                    } else {
                        btnProductQty.setText(String.valueOf(inventoryDetail.TotalQuantity));
                    }

                    // Lots are reloaded after each detail refresh, so the difference is computed
                    // against the quantity just read.
                    LoadLots();
                }
            });
        });
    }

    private void PickExpirationDate() {
        // Defaults to today's date; the month is lowered by one because DatePickerDialog counts
        // months from 0.
        int year = Integer.parseInt(DateTimeUtils.getYear());
        int month = Integer.parseInt(DateTimeUtils.getMonth()) - 1;
        int day = Integer.parseInt(DateTimeUtils.getDay());

        // When the field holds a date, the picker opens on it instead of today; Calendar.MONTH is
        // already 0-based, so no shift is needed there.
        if (!date_text.getText().equals("0000/00/00")) {
            Date date = DateTimeUtils.getDateFromString(date_text.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // The chosen date is written as year-month-day with two-digit month and day: picker month
        // index 2 and day 5 become "03" and "05".
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, selectedyear, selectedmonth, selectedday) -> {
            // Formatear la fecha seleccionada
            String selectedDate = selectedyear + "-" + String.format(Locale.getDefault(), "%02d", (selectedmonth + 1)) + "-" + String.format(Locale.getDefault(), "%02d", selectedday);
            date_text.setText(selectedDate);
        }, year, month, day);

        datePickerDialog.show();
    }

    private void AddLot(String lotName, String expirationDate, double quantity) {
        // An empty name, no date, the zero-date placeholder or a quantity of 0 or less end the
        // call with no message and no progress dialog.
        if (lotName.isEmpty() || expirationDate.isEmpty() || expirationDate.equals("0000/00/00") || quantity <= 0) {
            return;
        }

        Repository.showProgressDialog("Agregando lote", getActivity().getString(R.string.please_wait));

        V2InventoryDetailLot inventoryDetailLot;
        // The duplicate lookup key is company code, lot name, expiration date and product
        // reference, plus the location in location mode, so the same lot name with another date is
        // a different lot.
        if (locationId > 0) {
            inventoryDetailLot = V2InventoryDetailLot.read(company.CompanyCode, lotName, expirationDate, inventoryDetail.Reference, locationId);
        } else {
            inventoryDetailLot = V2InventoryDetailLot.read(company.CompanyCode, lotName, expirationDate, inventoryDetail.Reference);
        }

        if (inventoryDetailLotEditing != null) {
            // While editing, finding the lot being edited is not a conflict; only a match with
            // another id is. Renaming lot A to B when B already exists with that date raises the
            // alert.
            if (inventoryDetailLot != null && !inventoryDetailLot.getId().equals(inventoryDetailLotEditing.getId())) {
                ShowDialog.Alert("Lote existe!", "El lote [" + inventoryDetailLot.Lot + "] ya existe.", true);
                Repository.hideProgressDialog();
            } else {
                // The edited object changes before the server accepts it; the local row is written
                // only in UpdateLot's success callback.
                inventoryDetailLotEditing.Lot = lotName;
                inventoryDetailLotEditing.ExpirationDate = expirationDate;
                inventoryDetailLotEditing.Quantity = quantity;
                inventoryDetailLotEditing.LocationId = locationId;

                hideKeyboard();
                UpdateLot(inventoryDetailLotEditing);
            }
        } else {
            if (inventoryDetailLot != null) {
                ShowDialog.Alert("Lote existe!", "El lote [" + inventoryDetailLot.Lot + "] ya existe.", true);
                Repository.hideProgressDialog();
            } else {
                // A new lot takes company, inventory code and reference from the detail, and the
                // current locationId, which is 0 in whole-product mode.
                inventoryDetailLot = new V2InventoryDetailLot();
                inventoryDetailLot.CompanyCode = inventoryDetail.CompanyCode;
                inventoryDetailLot.InventoryCode = inventoryDetail.InventoryCode;
                inventoryDetailLot.Lot = lotName;
                inventoryDetailLot.ExpirationDate = expirationDate;
                inventoryDetailLot.Quantity = quantity;
                inventoryDetailLot.Reference = inventoryDetail.Reference;
                inventoryDetailLot.LocationId = locationId;

                hideKeyboard();
                InsertLot(inventoryDetailLot);
            }
        }
    }

    /**
     * Returns the form to add mode with focus on the lot name so the next lot can be typed at
     * once, then reloads the list and difference.
     */
    private void ClearFields() {
        lot_name_edittext.setText("");
        date_text.setText(getString(R.string.date_hint));
        lot_quantity_edittext.setText("");
        lot_name_edittext.requestFocus();

        LoadLots();
    }

    private void LoadLots() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ArrayList<V2InventoryDetailLot> inventoryDetailLots;
            // Location mode lists only that location's lots; otherwise all lots of the detail.
            if (locationId > 0) {
                inventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail, locationId);
            } else {
                inventoryDetailLots = (ArrayList<V2InventoryDetailLot>) V2InventoryDetailLot.readAll(inventoryDetail);
            }

            // For example, a total of 12.0 against lots summing to 10.0 shows 2.0.
            double lotQuantity;
            if (locationId > 0) {
                lotQuantity = V2InventoryDetailLot.readQuantity(inventoryDetail, locationId);
            } else {
                lotQuantity = V2InventoryDetailLot.readQuantity(inventoryDetail);
            }

            handler.post(() -> {
                // The list is replaced rather than merged, so deleted rows disappear.
                inventoryLotAdapter.clear();
                inventoryLotAdapter.set(inventoryDetailLots);

                if (locationId > 0) {
                    V2InventoryDetailLocation inventoryDetailLotLocation = V2InventoryDetailLocation.read(inventoryDetail, locationId);
                    // In location mode the difference is against the location quantity, and shows
                    // 0 when no location row is stored; otherwise it is against the product total.
                    difference_text.setText(String.valueOf(inventoryDetailLotLocation != null ? inventoryDetailLotLocation.Quantity - lotQuantity : 0));
                } else {
                    difference_text.setText(String.valueOf(inventoryDetail.TotalQuantity - lotQuantity));
                }

                // This closes the progress dialog the lot and quantity flows opened, since their
                // success callbacks lead here.
                Repository.hideProgressDialog();
            });
        });
    }

    // API
    private void ManualQuantity(boolean sumToQuantity) {
        if (inventoryDetail != null) {
            // The setting is checked again because the search flow calls this method directly, not
            // only the button that already checked it.
            if (!Setting.read().SetQuantityOnClick) {
                return;
            }

            // With ItemId 0 the typed amount goes to InsertDetail as the new total instead of to
            // UpdateDetail; sumToQuantity only changes the dialog title on this path.
            if (inventoryDetail.ItemId == 0) {
                Runnable runnableQuantity = () -> {
                    // ShowDialog.editedText is read when the dialog confirms. It is checked to be
                    // numeric before it is parsed as a double.
                    if (!MathUtils.isNumber(ShowDialog.editedText)) {
                        ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                    } else {
                        InsertDetail(inventoryDetail, Double.parseDouble(ShowDialog.editedText));
                    }
                };

                ShowDialog.Edit(
                        sumToQuantity ? "Sumando cantidad" : "Actualizando total",
                        "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + inventoryDetail.TotalQuantity,
                        "",
                        runnableQuantity,
                        "",
                        10,
                        true
                );
            } else {
                if (locationId > 0) {
                    ArrayList<V2InventoryDetailLocation> inventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);

                    V2InventoryDetailLocation inventoryDetailLocationLoaded = null;
                    // The loop only finds the quantity shown as "Registrado"; if several rows
                    // share the location id, the last one wins.
                    for (V2InventoryDetailLocation inventoryDetailLocation : inventoryDetailLocations) {
                        if (inventoryDetailLocation.LocationId == locationId) {
                            inventoryDetailLocationLoaded = inventoryDetailLocation;
                        }
                    }

                    Runnable runnableQuantity = () -> {
                        if (!MathUtils.isNumber(ShowDialog.editedText)) {
                            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                        } else {
                            // In UpdateDetail, sumToQuantity decides whether the amount adds to or
                            // replaces the registered quantity.
                            UpdateDetail(Double.parseDouble(ShowDialog.editedText), sumToQuantity);
                        }
                    };

                    ShowDialog.Edit(
                            sumToQuantity ? "Sumando cantidad" : "Actualizando total",
                            "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + (inventoryDetailLocationLoaded != null ? inventoryDetailLocationLoaded.Quantity : 0),
                            "",
                            runnableQuantity,
                            "",
                            10,
                            true
                    );
                } else {
                    // Without a location the prompt shows the product total, which UpdateDetail
                    // then adds to or replaces.
                    Runnable runnableQuantity = () -> {
                        if (!MathUtils.isNumber(ShowDialog.editedText)) {
                            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                        } else {
                            UpdateDetail(Double.parseDouble(ShowDialog.editedText), sumToQuantity);
                        }
                    };

                    ShowDialog.Edit(
                            sumToQuantity ? "Sumando cantidad" : "Actualizando total",
                            "[" + inventoryDetail.Reference + "] " + inventoryDetail.Name + "\nRegistrado: " + inventoryDetail.TotalQuantity,
                            "",
                            runnableQuantity,
                            "",
                            10,
                            true
                    );
                }
            }
        }
    }

    /**
     * The parameter hides the field of the same name; the caller passes the field, so both refer
     * to the same object.
     */
    private void InsertDetail(V2InventoryDetail inventoryDetail, double quantity) {
        if (inventoryDetail == null) {
            return;
        }

        Repository.showProgressDialog("Agregando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Both quantities become the typed amount before sending; nothing is saved locally
            // here, and on success LoadInventoryDetail rereads the detail from the store.
            inventoryDetail.TotalQuantity = quantity;
            inventoryDetail.UnitQuantity = quantity;

            Runnable runnable = this::LoadInventoryDetail;

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                // The insert sends the current locationId and the detail's AreaId along with the
                // detail; success reloads the detail and its lots.
                V2InventoryDetailApi.Insert(inventoryDetail, locationId, inventoryDetail.AreaId, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Connectivity runs runnableApi or runnableNegative; the offline path only closes the
            // dialog and shows a warning, so nothing is sent.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                // RESULT_OK is posted after the connectivity check, whichever branch ran.
                setResult(Activity.RESULT_OK);
            });
        });
    }

    private void UpdateDetail(double quantity, boolean sumToQuantity) {
        if (inventoryDetail == null) {
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (locationId > 0) {
                V2InventoryDetailLocation inventoryDetailLocation = V2InventoryDetailLocation.read(inventoryDetail, locationId);
                if (inventoryDetailLocation != null) {
                    // In location mode only the location row is edited: adding 3 to a stored 4
                    // gives 7 when summing and 3 when replacing.
                    inventoryDetailLocation.Quantity = sumToQuantity ? inventoryDetailLocation.Quantity + quantity : quantity;
                    inventoryDetailLocation.UnitQuantity = sumToQuantity ? inventoryDetailLocation.UnitQuantity + quantity : quantity;
                    V2InventoryDetailLocation.updateById(inventoryDetailLocation);
                } else {
                    // With no stored row for the location, a new one is built from the detail and
                    // saved.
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

                // The product total is then recomputed from the stored location rows rather than
                // shifted by the typed amount, so it includes the save just made.
                double detailQuantity = V2InventoryDetailLocation.readQuantity(inventoryDetail);
                inventoryDetail.TotalQuantity = detailQuantity;
                inventoryDetail.UnitQuantity = detailQuantity;
                inventoryDetail.InventoryDetailLocations = (ArrayList<V2InventoryDetailLocation>) V2InventoryDetailLocation.read(inventoryDetail);
            } else {
                // Without a location the total itself changes: a total of 10 and an input of 3
                // give 13 when summing and 3 when replacing.
                inventoryDetail.TotalQuantity = sumToQuantity ? inventoryDetail.TotalQuantity + quantity : quantity;
                inventoryDetail.UnitQuantity = sumToQuantity ? inventoryDetail.UnitQuantity + quantity : quantity;
            }

            // The local row is written before the network check, so the new quantity stays stored
            // even when the device is offline and the API call is skipped.
            V2InventoryDetail.updateById(inventoryDetail);

            Runnable runnable = this::LoadInventoryDetail;
            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V2InventoryDetailApi.Update(inventoryDetail, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    private void UpdateDetailBySearch(String criteria) {
        if (inventory == null) {
            return;
        }

        // An empty code shows an alert instead of searching, and no progress dialog opens.
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));
        // The field is cleared before the search so the next input starts empty; the criteria was
        // already captured.
        search_text.setText("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // A separate probe detail carries the code as its Reference; this.inventoryDetail is
            // the screen's detail, whose ProductCode is copied over.
            V2InventoryDetail inventoryDetail = new V2InventoryDetail();
            inventoryDetail.CompanyCode = inventory.CompanyCode;
            inventoryDetail.InventoryCode = inventory.InventoryCode;
            inventoryDetail.Reference = criteria;
            inventoryDetail.ProductCode = this.inventoryDetail.ProductCode;
            Runnable runnable = this::LoadInventoryDetail;

            // If the search hands control to runnableManual, the dialog closes and the quantity
            // prompt opens in sum mode.
            Runnable runnableManual = () -> {
                Repository.hideProgressDialog();
                ManualQuantity(true);
            };

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V2InventoryDetailApi.SearchByCode(User.readUser(), inventory.WarehouseCode, locationId, inventoryDetail, runnable, runnableProgress, runnableManual);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    // LOTS
    private void InsertLot(V2InventoryDetailLot inventoryDetailLot) {
        if (inventoryDetail == null) {
            return;
        }

        Repository.showProgressDialog("Agregando lote", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // On success ClearFields empties the form and reloads the lots; offline, nothing is
            // sent and the form keeps its values.
            Runnable runnable = this::ClearFields;

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V2InventoryDetailLotApi.Insert(inventoryDetailLot, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    private void UpdateLot(V2InventoryDetailLot inventoryDetailLot) {
        if (inventoryDetail == null) {
            return;
        }

        Repository.showProgressDialog("Actualizando lote", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> {
                // The local lot row is written only after the server accepts the update, unlike
                // UpdateDetail, which saves first; leaving edit mode here makes the next AddLot
                // insert again.
                V2InventoryDetailLot.update(inventoryDetailLot);
                inventoryDetailLotEditing = null;
                ClearFields();
            };

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V2InventoryDetailLotApi.Update(inventoryDetailLot, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    private void DeleteLot(V2InventoryDetailLot inventoryDetailLot) {
        if (inventoryDetail == null) {
            return;
        }

        Repository.showProgressDialog("Borrando lote", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> {
                // The local row is removed only after the server confirms the delete; clearing
                // edit mode drops a lot that may have been loaded for editing.
                V2InventoryDetailLot.delete(inventoryDetailLot);
                inventoryDetailLotEditing = null;
                ClearFields();
                LoadLots();
            };

            Runnable runnableProgress = Repository::hideProgressDialog;

            Runnable runnableApi = () -> {
                V2InventoryDetailLotApi.Delete(inventoryDetailLot, runnable, runnableProgress);
            };

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(Activity.RESULT_OK);
            });
        });
    }

    // FINISH
    private void FinishDetail() {
        // Compares the counted quantity with the lot sum on the calling thread; in location mode
        // the location's quantity replaces the product total, and 0 is used when no location row
        // exists.
        double quantity = inventoryDetail.TotalQuantity;

        double lotQuantity;
        if (locationId > 0) {
            lotQuantity = V2InventoryDetailLot.readQuantity(inventoryDetail, locationId);
        } else {
            lotQuantity = V2InventoryDetailLot.readQuantity(inventoryDetail);
        }

        if (locationId > 0) {
            V2InventoryDetailLocation inventoryDetailLocation = V2InventoryDetailLocation.read(inventoryDetail, locationId);
            quantity = inventoryDetailLocation != null ? inventoryDetailLocation.Quantity : 0;
        }

        // A location quantity of 5 with lots of 2 and 3 gives 0 and leaves the screen; lots of 2
        // and 2 give 1 and show the alert.
        double difference = quantity - lotQuantity;

        if (difference != 0) {
            ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada [" + quantity + "] y la cantidad en lotes [ " + lotQuantity + " ].", true);
        } else {
            // Returns to InventoryActivity with the inventory and this class name in the bundle.
            Bundle bundle = new Bundle();
            bundle.putSerializable("Inventory", inventory);
            bundle.putString("activity", InventoryLotActivity.class.getName());
            openActivity(InventoryActivity.class, true, bundle);
        }
    }

    // LOT SEARCH
    private void GetLotsFromApi() {
        // Runs when the lot name loses focus; an empty name or a missing detail skips the lookup,
        // and no dialog opens.
        String lotCode = lot_name_edittext.getText().toString().trim();

        if (inventoryDetail != null && !lotCode.isEmpty()) {
            Repository.showProgressDialog("Buscando lote", getActivity().getString(R.string.please_wait));

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                Runnable runnable = () -> {
                    LoadLotList(lotCode);
                };

                Runnable runnableProgress = Repository::hideProgressDialog;

                Runnable runnableApi = () -> {
                    // The server lookup is keyed by the inventory's company code, the product
                    // reference and the typed lot; success reads the matching lots from the local
                    // store.
                    V2LotApi.Get(inventory.CompanyCode, inventoryDetail.Reference, lotCode, runnable, runnableProgress);
                };

                Runnable runnableNegative = () -> {
                    Repository.hideProgressDialog();
                    FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                };

                Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

                handler.post(() -> {
                    setResult(Activity.RESULT_OK);
                });
            });
        }
    }

    private void LoadLotList(String lotCode) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The local read uses the active company's catalog code rather than the inventory's
            // company code.
            ArrayList<V2Lot> lots = (ArrayList<V2Lot>) V2Lot.readAll(company.CompanyCatalogCode, inventoryDetail.Reference, lotCode);
            handler.post(() -> {
                // Only a single match fills the date; none or several leave the date field as it
                // is, and the dialog closes either way.
                if (lots != null && !lots.isEmpty() && lots.size() == 1) {
                    date_text.setText(lots.get(0).ExpirationDate);
                }
                Repository.hideProgressDialog();
            });
        });
    }
}
