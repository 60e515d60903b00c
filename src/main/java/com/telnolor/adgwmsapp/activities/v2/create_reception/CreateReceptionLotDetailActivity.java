/*
 * Lets a user split the quantity of one purchase order reception line into lots, each with a name,
 * expiration date and quantity, and ties that work to a location when the LocationId extra is
 * above zero. onCreate reads the ids from the intent, wires the buttons, then calls
 * LoadReceptionDetail, which reads the line on a worker thread and posts back to the main thread
 * to fill the header and call LoadLots. Most edits end by calling LoadLots or LoadReceptionDetail
 * again, so the list and the difference figure stay current. The loaded
 * purchaseOrderReceptionDetail and locationId are shared by nearly every method, so lot actions
 * assume the line has already loaded. FinishDetail refuses to go back until the lot total matches
 * the quantity being checked.
 */
package com.telnolor.adgwmsapp.activities.v2.create_reception;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.reception.ReceptionLotAdapter;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderReceptionDetailApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitLotDetail;
import com.telnolor.adgwmsapp.models.v2.V2ReceptionLot;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.SwipeToDeleteCallback;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the adapter's ActionCallback, so tapping a lot row's edit action lands in onEdit
 * here.
 */
public class CreateReceptionLotDetailActivity extends BaseActivity implements ReceptionLotAdapter.ActionCallback {

    private TextView product_name;
    private TextView product_reference;
    private TextView product_unit;
    private TextView product_quantity;
    private TextView difference_text;
    private EditText search_text;
    private MaterialButton btnProductQty;
    private LinearProgressIndicator progressBar;

    private TextView date_text;
    private EditText lot_name_edittext;
    private EditText lot_quantity_edittext;

    private ReceptionLotAdapter receptionLotAdapter;
    private RecyclerView recyclerView;

    /**
     * Read from the active company in onCreate; its WarehouseCode is written into new transit rows
     * and sent with searches and progress syncs.
     */
    private Warehouse warehouse;
    private int purchaseOrderDetailId;
    private int purchaseOrderId;
    /**
     * Null until the background read in LoadReceptionDetail finishes; lot, quantity and finish
     * actions dereference it without checking.
     */
    private PurchaseOrderReceptionDetail purchaseOrderReceptionDetail;
    /**
     * Non-null only between onEdit and the next successful AddLot; while set, AddLot rewrites this
     * lot instead of creating or merging one.
     */
    private V2ReceptionLot receptionLotEditing;
    /**
     * Zero means the screen works on the whole order line; above zero, quantities and lots are
     * read and written per location.
     */
    private int locationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reception_lot_detail);

        // Missing extras fall back to 0, which for locationId turns off the per-location branches
        // throughout the class.
        purchaseOrderDetailId = getIntent().hasExtra("PurchaseOrderDetailId") ? getIntent().getIntExtra("PurchaseOrderDetailId", 0) : 0;
        purchaseOrderId = getIntent().hasExtra("PurchaseOrderId") ? getIntent().getIntExtra("PurchaseOrderId", 0) : 0;
        locationId = getIntent().hasExtra("LocationId") ? getIntent().getIntExtra("LocationId", 0) : 0;

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnLotDate = findViewById(R.id.btnLotDate);
        ImageButton btnBack = findViewById(R.id.btnBack);
        MaterialButton btnAddLot = findViewById(R.id.btnAddLot);
        this.btnProductQty = findViewById(R.id.btnProductQty);
        this.search_text = findViewById(R.id.search_text);
        this.progressBar = findViewById(R.id.progressBar);
        this.product_name = findViewById(R.id.product_name);
        this.product_reference = findViewById(R.id.product_reference);
        this.product_unit = findViewById(R.id.product_unit);
        this.product_quantity = findViewById(R.id.product_quantity);
        this.difference_text = findViewById(R.id.difference_text);
        this.date_text = findViewById(R.id.date_text);
        this.lot_name_edittext = findViewById(R.id.lot_name_edittext);
        this.lot_quantity_edittext = findViewById(R.id.lot_quantity_edittext);

        //region EVENTS
        fabFinish.setOnClickListener(view -> FinishDetail());

        btnLotDate.setOnClickListener(view -> PickExpirationDate());

        btnAddLot.setOnClickListener(view -> {
            try {
                // The lot name is trimmed and upper-cased before use. An empty quantity field
                // becomes 0, which AddLot then silently ignores, while non-numeric text throws
                // here and shows the invalid-quantity alert.
                AddLot(lot_name_edittext.getText().toString().trim().toUpperCase(),
                        date_text.getText().toString().trim(),
                        !lot_quantity_edittext.getText().toString().trim().isEmpty() ? Integer.parseInt(lot_quantity_edittext.getText().toString().trim()) : 0);
            } catch (NumberFormatException e) {
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            }
        });

        // Routes the back arrow through the overridden onBackPressed, so both ways out return to
        // the reception screen with the same bundle.
        btnBack.setOnClickListener(view -> onBackPressed());

        btnProductQty.setOnClickListener(view -> EditQuantity());
        //endregion

        Company company = Company.readActive();
        // Assumes an active company and warehouse exist; warehouse is later dereferenced without a
        // null check in several places.
        warehouse = Warehouse.readActive(company.CompanyCatalogCode);

        receptionLotAdapter = new ReceptionLotAdapter(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(receptionLotAdapter);

        // Keeps the soft keyboard from opening on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length check guards the subSequence call, which would fail on an empty
                // buffer, for example right after UpdateBySearch clears the field.
                if (editable.length() > 0) {
                    String lastChar = editable.subSequence(editable.length() - 1, editable.length()).toString();
                    // Only a trailing newline, as sent by an Enter key, starts the search; typing
                    // other characters does nothing, and trim() drops that newline from the
                    // criteria.
                    if (lastChar.equalsIgnoreCase("\n")) {
                        UpdateBySearch(search_text.getText().toString().trim());
                    }
                }
            }
        });

        // Returning true consumes the touch, so the field only takes focus and the EditText's own
        // touch handling, such as placing the cursor or raising the keyboard, does not run.
        search_text.setOnTouchListener((view, motionEvent) -> {
            search_text.requestFocus();
            return true;
        });

        // Must come before any lot action, since LoadLots and AddLot read
        // purchaseOrderReceptionDetail, which this call fills asynchronously.
        LoadReceptionDetail();

        enableSwipeToDelete();
    }

    @Override
    public void onBackPressed() {
        // No call to super, so the default finish never runs; leaving always goes through
        // GoToCreateReceptionActivity with the order id.
        GoToCreateReceptionActivity();
    }

    @Override
    public void onEdit(V2ReceptionLot receptionLot) {
        this.lot_name_edittext.setText(receptionLot.Lot);
        this.date_text.setText(receptionLot.ExpirationDate);
        this.lot_quantity_edittext.setText(String.valueOf(receptionLot.ItemQuantity));
        receptionLotEditing = receptionLot;
    }

    private void enableSwipeToDelete() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A swiped row is only removed from the adapter after the user confirms; otherwise
                // it must be redrawn.
                int position = viewHolder.getAdapterPosition();
                V2ReceptionLot receptionLot = receptionLotAdapter.get(position);
                if (receptionLot != null) {
                    Runnable runnable = () -> {
                        V2ReceptionLot.delete(receptionLot);
                        LoadLots();
                    };
                    // Declining the dialog refreshes the adapter, which puts the swiped-away row
                    // back into view without touching stored data.
                    Runnable runnableNegative = () -> receptionLotAdapter.notifyDataSetChanged();

                    // Deleting re-runs LoadLots, which both rebuilds the list and recomputes the
                    // difference figure.
                    ShowDialog.YesNo(receptionLot.Reference, "¿Desea eliminar el lote [" + receptionLot.Lot + "]?", runnable, runnableNegative);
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
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the views around it
        // don't shift.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void LoadReceptionDetail() {
        // A fresh single-thread executor per call; shutdown after execute lets the queued task
        // finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            this.purchaseOrderReceptionDetail = PurchaseOrderReceptionDetail.readByOrder(purchaseOrderDetailId);

            handler.post(() -> {
                if (this.purchaseOrderReceptionDetail != null) {
                    // Pending quantity is ordered minus already received. With 100 ordered, 30
                    // received and 20 entered this reads "20 / 70".
                    String availableQuantity = this.purchaseOrderReceptionDetail.Quantity + " / " + (this.purchaseOrderReceptionDetail.PurchaseOrderQuantity - this.purchaseOrderReceptionDetail.Received);

                    product_name.setText(this.purchaseOrderReceptionDetail.ProductName);
                    product_reference.setText(this.purchaseOrderReceptionDetail.ProductReference);
                    product_unit.setText(this.purchaseOrderReceptionDetail.Unit);
                    product_quantity.setText(availableQuantity);
                    // The full-line quantity label is shown only in location mode, where the
                    // button instead shows this location's share.
                    product_quantity.setVisibility(locationId > 0 ? View.VISIBLE : View.GONE);

                    if (locationId > 0) {
                        // In location mode the button shows the location's picked quantity against
                        // the same pending total; if no transit row exists yet the button text is
                        // left unchanged.
                        V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
                        if (locationTransitDetail != null) {
                            String quantity = locationTransitDetail.PickedQuantity + " / " + (this.purchaseOrderReceptionDetail.PurchaseOrderQuantity - this.purchaseOrderReceptionDetail.Received);
                            btnProductQty.setText(quantity);
                        }
                    } else {
                        btnProductQty.setText(availableQuantity);
                    }

                    // Lots are loaded only when the line was found, so a missing line leaves the
                    // list empty and the other actions without their data.
                    LoadLots();
                }
            });
        });
        executor.shutdown();
    }

    private void PickExpirationDate() {

        // Defaults the picker to today; DateTimeUtils gives a 1-based month but DatePickerDialog
        // expects 0-based, hence the minus one.
        int year = Integer.parseInt(DateTimeUtils.getYear());
        int month = Integer.parseInt(DateTimeUtils.getMonth()) - 1;
        int day = Integer.parseInt(DateTimeUtils.getDay());

        // When a date was already entered, the picker opens on it instead of today; Calendar.MONTH
        // is already 0-based so no adjustment is needed there.
        if (!date_text.getText().toString().equals("0000/00/00")) {

            Date date = DateTimeUtils.getDateFromString(date_text.getText().toString());

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, selectedYear, selectedMonth, selectedDay) -> {
            // Builds yyyy-MM-dd with two-digit month and day, adding one to the 0-based month:
            // picking the first of March 2025 gives "2025-03-01".
            String date = selectedYear + "-" + String.format(Locale.getDefault(),"%02d", selectedMonth + 1) + "-" + String.format(Locale.getDefault(), "%02d", selectedDay);
            date_text.setText(date);
        }, year, month, day);

        datePickerDialog.show();
    }

    private void AddLot(String lotName, String date, int quantity) {
        // Incomplete input returns silently with no alert and without showing the progress bar;
        // "0000/00/00" is the text treated as "no date chosen".
        if (lotName.isEmpty() || date.isEmpty() || date.equals("0000/00/00") || quantity <= 0) {
            return;
        }

        showProgressBar();

        // Looks up an existing lot with the same name and date for this order line, narrowed to
        // the location in location mode; the result decides between merge, conflict and insert
        // below.
        V2ReceptionLot receptionLot = null;
        if (locationId > 0) {
            receptionLot = V2ReceptionLot.read(lotName, date, purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
        } else {
            receptionLot = V2ReceptionLot.read(lotName, date, purchaseOrderReceptionDetail.PurchaseOrderDetailId);
        }

        if (receptionLotEditing != null) {
            // While editing, a match is a conflict only if it is a different lot; matching the lot
            // being edited, or no match, lets the edit through.
            if (receptionLot != null && !receptionLot.getId().equals(receptionLotEditing.getId())) {
                ShowDialog.Alert("Lote existe!", "El lote [" + receptionLot.Lot + "] ya existe.", true);
                // Only the conflict path hides the bar directly; every other path hides it later
                // through ClearFields and LoadLots.
                hideProgressBar();
            } else {
                receptionLotEditing.Lot = lotName;
                receptionLotEditing.ExpirationDate = date;
                receptionLotEditing.ItemQuantity = quantity;
                // The edited lot is moved to the current location, whatever location it had
                // before.
                receptionLotEditing.LocationId = locationId;
                V2ReceptionLot.update(receptionLotEditing);
                receptionLotEditing = null;
                ClearFields();
            }
        } else {
            if (receptionLot != null) {
                // Re-entering an existing name and date replaces the quantity rather than adding
                // to it: a lot holding 5 entered again with 3 ends up with 3.
                receptionLot.ItemQuantity = quantity;
                V2ReceptionLot.update(receptionLot);
            } else {
                receptionLot = new V2ReceptionLot();
                receptionLot.Lot = lotName;
                receptionLot.ExpirationDate = date;
                receptionLot.ItemQuantity = quantity;
                // ItemId links the lot to the order detail id, which is the key readAll and
                // readQuantity filter on.
                receptionLot.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                receptionLot.Reference = purchaseOrderReceptionDetail.ProductReference;
                receptionLot.LocationId = locationId;
                receptionLot.save();
            }

            ClearFields();
        }
    }

    /**
     * Resets the form for the next lot and reloads the list; the reload is also what hides the
     * progress bar after AddLot.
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
            ArrayList<V2ReceptionLot> receptionLots;
            if (locationId > 0) {
                // Both the list and its total are read on the worker thread; the adapter and the
                // difference label are only touched in the posted block.
                receptionLots = (ArrayList<V2ReceptionLot>) V2ReceptionLot.readAll(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
            } else {
                receptionLots = (ArrayList<V2ReceptionLot>) V2ReceptionLot.readAll(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
            }

            int lotQuantity;
            if (locationId > 0) {
                lotQuantity = V2ReceptionLot.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
            } else {
                lotQuantity = V2ReceptionLot.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
            }

            handler.post(() -> {
                receptionLotAdapter.clear();
                receptionLotAdapter.set(receptionLots);

                if (locationId > 0) {
                    V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);

                    // The difference is what remains to be assigned to lots. With 12 picked at
                    // this location and lots totalling 9 this shows "3.0"; with no transit row it
                    // shows "0.0".
                    difference_text.setText(String.valueOf(locationTransitDetail != null ? locationTransitDetail.PickedQuantity - lotQuantity : 0.0));
                } else {
                    // Outside location mode the line's own Quantity is compared: 20 entered
                    // against lots totalling 15 shows "5.0".
                    difference_text.setText(String.valueOf(purchaseOrderReceptionDetail.Quantity - lotQuantity));
                }

                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    private void EditQuantity() {
        Setting setting = Setting.read();
        // Editing the quantity from the button is opt-in through the settings; when off, tapping
        // it does nothing.
        if (!setting.SetQuantityOnClick) {
            return;
        }

        if (locationId > 0) {
            V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);

            Runnable runnable = () -> {
                // ShowDialog.editedText holds what the user typed in the edit dialog; an empty
                // entry shows the invalid-quantity alert and changes nothing.
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                } else {
                    UpdateByLocation(purchaseOrderReceptionDetail, locationTransitDetail, Double.parseDouble(ShowDialog.editedText));
                }
            };

            // The dialog is prefilled with this location's picked quantity, or 10.0 when no
            // transit row exists.
            ShowDialog.Edit(purchaseOrderReceptionDetail.ProductReference, purchaseOrderReceptionDetail.ProductName, "", runnable,
                    String.valueOf(locationTransitDetail != null ? locationTransitDetail.PickedQuantity : 10.0), 0, true);
        } else {
            Runnable runnable = () -> {
                if (ShowDialog.editedText.isEmpty()) {
                    ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
                } else {
                    Update(purchaseOrderReceptionDetail, Double.parseDouble(ShowDialog.editedText));
                }
            };

            // Outside location mode the prefill is the line's current Quantity and the value goes
            // to Update instead of UpdateByLocation.
            ShowDialog.Edit(purchaseOrderReceptionDetail.ProductReference, purchaseOrderReceptionDetail.ProductName, "", runnable,
                    String.valueOf(purchaseOrderReceptionDetail.Quantity), 10, true);
        }
    }

    private void Update(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, double quantity) {
        if (purchaseOrderReceptionDetail == null) {
            return;
        }

        // The new quantity alone must not exceed what is still pending: with 100 ordered and 30
        // received, 70 passes and 80 is rejected.
        if (quantity > purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + quantity + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The write runs inside runnableUpdate, handed to Connectivity.isNetworkAvailable
            // together with runnableNegative, which hides the bar and shows a not-connected toast.
            Runnable runnableUpdate = () -> {
                purchaseOrderReceptionDetail.Quantity = quantity;
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);
                // Re-reading the line refreshes the header and, through LoadLots, the difference
                // figure against the new quantity.
                LoadReceptionDetail();

                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);

            handler.post(() -> {
                // Posted once the connectivity call returns, so RESULT_OK is set even when the
                // not-connected branch was taken.
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void UpdateByLocation(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, V2LocationTransitDetail locationTransitDetail, double quantity) {
        if (purchaseOrderReceptionDetail == null) {
            return;
        }

        // The new quantity replaces this location's, so it plus what the other locations hold must
        // stay within the pending amount. With pending 70 and 40 saved elsewhere, entering 25
        // gives 65 and is accepted, while entering 35 gives 75 and is rejected.
        double quantitySaved = V2LocationTransitDetail.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId) - (locationTransitDetail != null ? locationTransitDetail.PickedQuantity : 0);
        if (quantity + quantitySaved > purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + (quantity + quantitySaved) + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnableUpdate = () -> {
                // An existing transit row takes the new quantity; entering zero or less deletes
                // the row instead of keeping an empty one.
                if (locationTransitDetail != null) {
                    locationTransitDetail.PickedQuantity = quantity;
                    if (locationTransitDetail.PickedQuantity > 0) {
                        V2LocationTransitDetail.update(locationTransitDetail);
                    } else {
                        V2LocationTransitDetail.delete(locationTransitDetail);
                    }
                } else {
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    // New transit rows carry transaction code "2" with no document, the same
                    // values FinishDetail uses for transit lot rows.
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = warehouse.WarehouseCode;
                    locationTransitDetailNew.LocationId = locationId;
                    locationTransitDetailNew.PickedQuantity = quantity;
                    locationTransitDetailNew.Reserved = 0;
                    locationTransitDetailNew.save();
                }

                // After the change the line's Quantity becomes the sum over all locations: 40
                // elsewhere plus 25 here stores 65.
                purchaseOrderReceptionDetail.Quantity = V2LocationTransitDetail.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                if (purchaseOrderReceptionDetail != null) {
                    // Progress is synced only when a reception with a non-empty purchase order
                    // code is found for this order; otherwise the local save stands alone.
                    PurchaseOrderReception poRec = PurchaseOrderReception.readByOrder(purchaseOrderId);
                    String poCode = poRec != null ? poRec.PurchaseOrderCode : "";
                    if (!poCode.isEmpty()) {
                        V5TaskApi.SyncTaskProgress(
                            purchaseOrderReceptionDetail.CompanyCode,
                            warehouse != null ? warehouse.WarehouseCode : "",
                            poCode,
                            "RECEPTION",
                            purchaseOrderReceptionDetail.ProductReference,
                            purchaseOrderReceptionDetail.Quantity,
                            locationId
                        );
                    }
                }

                // Reloads the header so the button shows the new location quantity and LoadLots
                // recomputes the difference.
                LoadReceptionDetail();

                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void UpdateBySearch(String criteria) {
        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        showProgressBar();

        // Clearing the field re-fires afterTextChanged with an empty buffer, which the length
        // check ignores, so no second search starts.
        search_text.setText("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // The typed criteria overwrites the line's ProductReference in memory before the API
            // call, which receives the whole detail object.
            purchaseOrderReceptionDetail.ProductReference = criteria;

            Runnable runnable = this::LoadReceptionDetail;
            Runnable runnableProgress = this::hideProgressBar;
            // The API call gets LoadReceptionDetail and hideProgressBar as callbacks, so a
            // successful lookup ends by redrawing the screen from stored data.
            Runnable runnableApi = () -> PurchaseOrderReceptionDetailApi.GetDetailByOrderWithoutLot(purchaseOrderReceptionDetail, purchaseOrderId, locationId, warehouse.WarehouseCode, runnable, runnableProgress);

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> {
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void FinishDetail() {
        // Recomputes the same difference LoadLots shows, but synchronously, so the check uses
        // current stored totals rather than the label text.
        int lotQuantity = 0;

        if (locationId > 0) {
            lotQuantity = V2ReceptionLot.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
        } else {
            lotQuantity = V2ReceptionLot.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
        }

        double difference = 0.0;
        if (locationId > 0) {
            V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, locationId);
            // In location mode with no transit row the difference stays 0.0, so the check below
            // passes.
            if (locationTransitDetail != null) {
                difference = locationTransitDetail.PickedQuantity - lotQuantity;
            }
        } else {
            difference = purchaseOrderReceptionDetail.Quantity - lotQuantity;
        }

        // Any mismatch blocks leaving: 20 loaded against lots of 18 shows the alert and stays on
        // the screen.
        if (difference != 0) {
            ShowDialog.Alert("Diferencia en lotes!", "Existe diferencia entre la cantidad cargada [" + purchaseOrderReceptionDetail.Quantity + "] y la cantidad en lotes [ " + lotQuantity + " ].", true);
            return;
        }

        // Transfer lots to location transit lot detail
        if (locationId > 0) {
            // Reads lots with the overload keyed only by the order detail id, and writes each as a
            // transit lot row at the current location with LotId 0 and its name, date and quantity
            // copied.
            ArrayList<V2ReceptionLot> receptionLots = (ArrayList<V2ReceptionLot>) V2ReceptionLot.readAll(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
            for (V2ReceptionLot receptionLot : receptionLots) {
                V2LocationTransitLotDetail locationTransitLotDetail = new V2LocationTransitLotDetail();
                locationTransitLotDetail.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                locationTransitLotDetail.TransactionCode = "2";
                locationTransitLotDetail.DocumentCode = "";
                locationTransitLotDetail.DocumentId = 0;
                locationTransitLotDetail.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                locationTransitLotDetail.WarehouseCode = warehouse.WarehouseCode;
                locationTransitLotDetail.LocationId = locationId;
                locationTransitLotDetail.PickedQuantity = receptionLot.ItemQuantity;
                locationTransitLotDetail.Reserved = 0;
                locationTransitLotDetail.LotId = 0;
                locationTransitLotDetail.LotName = receptionLot.Lot;
                locationTransitLotDetail.LotExpirationDate = receptionLot.ExpirationDate;
                locationTransitLotDetail.save();
            }
        }

        // Reached only when the difference is zero; the same navigation the back button uses.
        GoToCreateReceptionActivity();
    }

    private void GoToCreateReceptionActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("PurchaseOrderId", purchaseOrderId);
        // Along with the order id, the class name under "activity" tells the next screen which
        // activity it was opened from.
        bundle.putString("activity", CreateReceptionLotDetailActivity.class.getName());
        openActivity(CreateReceptionActivity.class, false, bundle);
    }
}
