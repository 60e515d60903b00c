/*
 * Runs the screen where a user receives the products of a purchase order. The screen loads the
 * reception header and its detail lines, takes product codes from typing, a search button or the
 * camera, records quantities by hand or per location, and hands off to a finish screen. Storage
 * reads and network checks run on one-shot background executors, and results are posted back
 * through a main-thread Handler. The fields purchaseOrderReception, warehouse, company and
 * location are shared by every handler, so LoadPurchaseOrderReception must finish before search,
 * edit, the info sheet or finishing can work; several of these return early while the header is
 * null. The first quantity change or successful search also sends a one-time at-reception event
 * for the order.
 */
package com.telnolor.adgwmsapp.activities.v2.create_reception;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.reception.ReceptionFinishActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.purchase_order.PurchaseOrderReceptionDetailAdapter;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderReceptionApi;
import com.telnolor.adgwmsapp.api.purchase_order.PurchaseOrderReceptionDetailApi;
import com.telnolor.adgwmsapp.api.v2.location.V2LocationApi;
import com.telnolor.adgwmsapp.api.v3.V3PurchaseOrderEventApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetManualQuantity;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetReception;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.PurchaseOrderReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2Location;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v3.V3PurchaseOrderEvent;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's ActionCallback, so a row's edit action arrives in onEdit with that
 * row's detail and its list position.
 */
public class CreateReceptionActivity extends BaseActivity implements PurchaseOrderReceptionDetailAdapter.ActionCallback{
    private Toolbar toolbar;
    private BottomNavigationView bottom_navigation;
    private RelativeLayout empty_layout;
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Gate for the barcode processor. It is set true when the scanner opens and cleared on the
     * first detection, so a code held in view runs one search instead of one per camera frame.
     */
    private boolean detect;
    /**
     * Kept so that reopening the scanner can remove the previous callback from the SurfaceView
     * holder; only one callback is registered at a time.
     */
    private SurfaceHolder.Callback surfaceCallback;

    private EditText product_search_text;
    private LinearProgressIndicator progressBar;

    private PurchaseOrderReceptionDetailAdapter purchaseOrderReceptionDetailAdapter;
    private ArrayList<PurchaseOrderReceptionDetail> purchaseOrderReceptionDetails;
    /**
     * Zero means no existing reception was passed in, and GetFromApi then looks the reception up
     * by purchase order. LoadPurchaseOrderReception overwrites this with the id read from storage.
     */
    private int purchaseOrderReceptionId;
    private int purchaseOrderId;
    /**
     * Loaded header. It stays null until LoadPurchaseOrderReception's background read succeeds,
     * and UpdateBySearch, showReceptionBottomSheet and FinishReception return early while it is
     * null.
     */
    private PurchaseOrderReception purchaseOrderReception;

    private TextView products_quantity_text;
    private TextView supplier_text;
    private TextView warehouse_text;
    private TextView location_text;

    private Company company;
    private Warehouse warehouse;

    /**
     * Current receiving location, set by LoadReceptionistLocation. When it is null, manual
     * quantities are saved on the line itself rather than per location.
     */
    private V2Location location;

    /**
     * Null until the info sheet is first shown. Each showing creates a new sheet, and the location
     * loaders check this field before touching the sheet's views.
     */
    private BottomSheetReception bottomSheetReception;

    /**
     * Set once the at-reception event has been sent or found unnecessary, so
     * StartCollectingPurchaseOrder acts at most once per activity instance.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reception);

        // Missing extras fall back to 0, which GetFromApi reads as "fetch by purchase order"
        // rather than "open an existing reception".
        purchaseOrderReceptionId = getIntent().hasExtra("PurchaseOrderReceptionId") ? getIntent().getIntExtra("PurchaseOrderReceptionId", 0) : 0;
        purchaseOrderId = getIntent().hasExtra("PurchaseOrderId") ? getIntent().getIntExtra("PurchaseOrderId", 0) : 0;
        // Class name of the launching screen. It decides further down whether the data is fetched
        // again from the server.
        String activity = getIntent().hasExtra("activity") ? getIntent().getStringExtra("activity") : "";

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        ImageButton btnReceptionInfo = findViewById(R.id.btnReceptionInfo);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        bottom_navigation = findViewById(R.id.bottom_navigation);
        empty_layout = findViewById(R.id.empty_layout);
        cameraView = findViewById(R.id.surface_view);
        product_search_text = findViewById(R.id.product_search_text);
        progressBar = findViewById(R.id.progressBar);
        products_quantity_text = findViewById(R.id.products_quantity_text);
        supplier_text = findViewById(R.id.supplier_text);
        warehouse_text = findViewById(R.id.warehouse_text);
        location_text = findViewById(R.id.location_text);

        company = Company.readActive();

        fabFinish.setOnClickListener(v -> FinishReception());
        btnReceptionInfo.setOnClickListener(v -> showReceptionBottomSheet());
        // The search button and a newline typed into the field both run the same UpdateBySearch
        // path.
        btnSearch.setOnClickListener(v -> UpdateBySearch(product_search_text.getText().toString().trim()));

        purchaseOrderReceptionDetailAdapter = new PurchaseOrderReceptionDetailAdapter(this, getApplicationContext());
        purchaseOrderReceptionDetailAdapter.setShowExpireBadge(true);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(purchaseOrderReceptionDetailAdapter);

        // The screen opens with the soft keyboard hidden; the keyboard items in the bottom bar and
        // the menu toggle it through showingKeyboard.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Makes menu group 0 non-checkable, so the bottom bar acts as a row of action buttons and
        // no item stays highlighted after a tap.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        bottom_navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.btnCamera) {
                openCameraScanner();
            }
            else if (item.getItemId() == R.id.btnKeyboard) {
                if (showingKeyboard) hideKeyboard();
                else showKeyboard();
            }
            else if (item.getItemId() == R.id.btnLocation) {
                showReceptionBottomSheet();
            }
            else if (item.getItemId() == R.id.btnFinish) {
                FinishReception();
            }
            else if (item.getItemId() == R.id.btnSync) {
                Sync();
            }
            // Every item, recognized or not, consumes the selection.
            return true;
        });

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // When the last character is a newline, such as from Enter, the whole field is
                // searched. The trim drops that newline, and UpdateBySearch clears the field, so
                // the next code starts in an empty field.
                if(editable.length() > 0){
                    CharSequence enter = editable.subSequence(editable.length() - 1, editable.length());
                    if(enter.toString().equalsIgnoreCase("\n")) UpdateBySearch(product_search_text.getText().toString().trim());
                }
            }
        });
        // Consumes the touch after only requesting focus. The EditText's own touch handling, which
        // would normally bring up the soft keyboard, is skipped; the keyboard is shown only
        // through showKeyboard.
        product_search_text.setOnTouchListener((v, event) -> {
            product_search_text.requestFocus();
            return true;
        });

        // A return from the lot or serial detail screens reuses the locally stored reception and
        // current location instead of contacting the server. Any other caller, including none,
        // runs a full GetFromApi. For example, an activity extra equal to
        // CreateReceptionSerialDetailActivity's class name skips the network.
        if (!activity.equals(CreateReceptionLotDetailActivity.class.getName()) && !activity.equals(CreateReceptionSerialDetailActivity.class.getName())) GetFromApi();
        else {
            LoadPurchaseOrderReception();
            LoadReceptionistLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this screen to BaseActivity.setActivity each time it comes back to the foreground.
        setActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to a list screen rather than the previous one: the task dashboard when
        // task settings require assignment, otherwise the purchase order list. Null taskSettings
        // counts as not required.
        if (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.RequireTaskAssignment) {
            openActivity(V5DashboardTaskActivity.class, true);
        } else {
            openActivity(PurchaseOrderListActivity.class, true);
        }
    }

    @Override
    public void onEdit(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("PurchaseOrderDetailId", purchaseOrderReceptionDetail.PurchaseOrderDetailId);
        bundle.putInt("PurchaseOrderId", purchaseOrderId);
        // LocationId is filled only when the company and the warehouse both use locations and a
        // current location exists; otherwise it is 0.
        bundle.putInt("LocationId", company.UseLocations && warehouse.UseLocations && location != null ? location.LocationId : 0);

        // Lot- and serial-controlled products open their own detail screens. Other products open
        // the manual quantity sheet only when manual entry is enabled, the product is weighed
        // (WeightyProduct 1) or it expires; in any other case the tap does nothing.
        if (purchaseOrderReceptionDetail.ControlLot) openActivity(CreateReceptionLotDetailActivity.class, false, bundle);
        else if (purchaseOrderReceptionDetail.ControlSerial) openActivity(CreateReceptionSerialDetailActivity.class, false, bundle);
        else if (Setting.read().ManualQuantityPurchaseOrderReception || purchaseOrderReceptionDetail.WeightyProduct == 1 || purchaseOrderReceptionDetail.ProductExpires) setManualQuantity(purchaseOrderReceptionDetail, position);
    }

    /**
     * Builds the manual quantity sheet in one of two modes. With locations in use, the starting
     * value is what is already saved at the current location (0 if nothing is), and confirming
     * goes to UpdateByLocation. Without locations, the starting value is the line's Quantity and
     * confirming goes to Update. Both modes show pending as ordered minus received.
     */
    private void setManualQuantity(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, int position){
        BottomSheetManualQuantity bottomSheet = new BottomSheetManualQuantity();

        if (company.UseLocations && warehouse.UseLocations && location != null) {

            // Finds the saved row for this purchase order detail at the current location, if one
            // exists; its PickedQuantity is both the starting value and the amount
            // UpdateByLocation later replaces.
            V2LocationTransitDetail locationTransitDetail = V2LocationTransitDetail.read(purchaseOrderReceptionDetail.PurchaseOrderDetailId, location.LocationId);
            double currentQuantity = locationTransitDetail != null ? locationTransitDetail.PickedQuantity : 0;

            bottomSheet.SetData(() -> {
                setupManualQuantityBottomSheet(bottomSheet, purchaseOrderReceptionDetail, purchaseOrderReceptionDetail.ProductName, currentQuantity, purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);
                bottomSheet.btnConfirm.setOnClickListener(v -> {
                    Double quantity = readManualQuantity(bottomSheet, purchaseOrderReceptionDetail);
                    // Null means readManualQuantity has already shown an alert, so the sheet stays
                    // open for correction.
                    if (quantity == null) return;
                    UpdateByLocation(purchaseOrderReceptionDetail, locationTransitDetail, quantity, position);
                    // Dismissal follows the hand-off; the update may still reject the amount with
                    // its own alert.
                    bottomSheet.dismiss();
                });
            });

        } else {
            bottomSheet.SetData(() -> {
                // Without locations, the subtitle also shows the product's unit on a second line.
                String productName = purchaseOrderReceptionDetail.ProductName + "\n" + purchaseOrderReceptionDetail.Unit;
                setupManualQuantityBottomSheet(bottomSheet, purchaseOrderReceptionDetail, productName, purchaseOrderReceptionDetail.Quantity, purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received);
                bottomSheet.btnConfirm.setOnClickListener(v -> {
                    Double quantity = readManualQuantity(bottomSheet, purchaseOrderReceptionDetail);
                    if (quantity == null) return;
                    Update(purchaseOrderReceptionDetail, quantity, position);
                    bottomSheet.dismiss();
                });
            });
        }

        bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
    }

    /**
     * Fills the shared manual quantity sheet: the product reference as title, the given subtitle,
     * and a current/pending line. For expiring products it also fills the month and year pickers
     * and preselects them from DateExpire.
     */
    private void setupManualQuantityBottomSheet(BottomSheetManualQuantity bottomSheet, PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, String subtitle, double currentQuantity, double pendingQuantity) {
        bottomSheet.titleTxt.setText(purchaseOrderReceptionDetail.ProductReference);
        bottomSheet.messageTxt.setText(subtitle);
        // Both values print as doubles. For example, current 2 and pending 6 show the prefix
        // followed by "2.0/6.0".
        bottomSheet.secondMessageTxt.setText(getString(R.string.manual_quantity_pending_prefix) + " " + currentQuantity + "/" + pendingQuantity);
        // Caps the typed quantity at 10 characters.
        bottomSheet.quantityEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        bottomSheet.quantityEditText.setText(String.valueOf(currentQuantity));
        // Selecting the preset value lets the first keystroke replace it.
        bottomSheet.quantityEditText.selectAll();

        // La cantidad solo es editable con cantidad manual habilitada o en productos pesables
        boolean canEditQuantity = Setting.read().ManualQuantityPurchaseOrderReception
                || purchaseOrderReceptionDetail.WeightyProduct == 1;
        bottomSheet.quantityEditText.setEnabled(canEditQuantity);
        // When the quantity is not editable, the row is hidden but keeps its preset text, which
        // readManualQuantity still reads on confirm. An expiring product then uses the sheet only
        // to pick a date.
        bottomSheet.tilQuantity.setVisibility(canEditQuantity ? View.VISIBLE : View.GONE);

        if (purchaseOrderReceptionDetail.ProductExpires) {
            bottomSheet.expireDateGroup.setVisibility(View.VISIBLE);

            String[] months = getResources().getStringArray(R.array.expire_months_array);
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, months);
            bottomSheet.acMonth.setAdapter(monthAdapter);

            // Year choices are the current year and the nine after it. A stored year outside that
            // range is still shown as text but cannot be picked again from the list.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            List<String> years = new ArrayList<>();
            for (int i = currentYear; i < currentYear + 10; i++) years.add(String.valueOf(i));
            ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, years);
            bottomSheet.acYear.setAdapter(yearAdapter);

            if (purchaseOrderReceptionDetail.DateExpire != null && !purchaseOrderReceptionDetail.DateExpire.isEmpty()) {
                // The first part of DateExpire is taken as the year and the second as the month.
                // For example, a second part of "03" selects the third month name.
                String[] parts = purchaseOrderReceptionDetail.DateExpire.split("-");
                if (parts.length >= 2) {
                    try {
                        int m = Integer.parseInt(parts[1]) - 1;
                        // A month outside 1 to 12 leaves the month empty but still sets the year.
                        // If the month cannot be parsed, the exception skips both.
                        if(m >= 0 && m < months.length) bottomSheet.acMonth.setText(months[m], false);
                        bottomSheet.acYear.setText(parts[0], false);
                    } catch (NumberFormatException ignored) {}
                }
            }
        } else {
            bottomSheet.expireDateGroup.setVisibility(View.GONE);
        }

        // Close and cancel both dismiss without saving anything.
        bottomSheet.btnClose.setOnClickListener(v -> {
            hideProgressBar();
            bottomSheet.dismiss();
        });
        bottomSheet.btnCancel.setOnClickListener(v -> {
            hideProgressBar();
            bottomSheet.dismiss();
        });
    }

    /**
     * Returns the typed quantity, or null after an alert when the field is empty. For an expiring
     * product with both month and year chosen, it first stores an expiry date on the last day of
     * that month, both through updateDateExpire and on the passed object. That date is kept even
     * if the caller later rejects the quantity.
     */
    private Double readManualQuantity(BottomSheetManualQuantity bottomSheet, PurchaseOrderReceptionDetail purchaseOrderReceptionDetail) {
        String quantityText = bottomSheet.quantityEditText.getText() != null ? bottomSheet.quantityEditText.getText().toString().trim() : "";
        if (quantityText.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            return null;
        }
        if (purchaseOrderReceptionDetail.ProductExpires) {
            String monthName = bottomSheet.acMonth.getText().toString().trim();
            String year = bottomSheet.acYear.getText().toString().trim();
            if (!monthName.isEmpty() && !year.isEmpty()) {
                List<String> months = Arrays.asList(getResources().getStringArray(R.array.expire_months_array));
                // indexOf returns -1 for text that is not one of the listed names, so monthNumber
                // becomes 0 and no date is saved.
                int monthNumber = months.indexOf(monthName) + 1;
                if(monthNumber > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, Integer.parseInt(year));
                    calendar.set(Calendar.MONTH, monthNumber - 1);
                    int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Formats the date as year, two-digit month and two-digit day; for example,
                    // month 3 and day 31 become "03" and "31".
                    String dateExpire = String.format(Locale.getDefault(), "%s-%02d-%02d", year, monthNumber, lastDay);
                    PurchaseOrderReceptionDetail.updateDateExpire(purchaseOrderReceptionDetail.PurchaseOrderDetailId, dateExpire);
                    purchaseOrderReceptionDetail.DateExpire = dateExpire;
                }
            }
        }
        return Double.parseDouble(quantityText);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchase_order_reception, menu);
        // The search action filters the adapter's list in place and does not query the server.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) Sync();
        else if (item.getItemId() == R.id.action_keyboard) {
            if(showingKeyboard) hideKeyboard();
            else showKeyboard();
        }
        else if (item.getItemId() == R.id.action_camera) openCameraScanner();

        // Every item, handled here or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters the list on each change of the query text. Submit returns false, so the SearchView
     * keeps its default submit handling; filtering has already happened by then.
     */
    private void search(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                purchaseOrderReceptionDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void showProgressBar() { progressBar.setVisibility(View.VISIBLE); }

    /**
     * INVISIBLE keeps the bar's space in the layout, so the content does not shift when it hides.
     */
    private void hideProgressBar() { progressBar.setVisibility(View.INVISIBLE); }

    /**
     * Asks for confirmation first, because a fresh fetch can change the reception being worked on.
     */
    private void Sync(){
        ShowDialog.YesNo("Actualizar orden de compra", "La recepción actual puede sufrir cambios, ¿desea continuar con la actualización?", this::GetFromApi);
    }

    /**
     * Fetches the reception from the server: by reception id when one is known (greater than 0),
     * otherwise the reception for the purchase order. The API gets two runnables: one reloads the
     * header from storage, and the other hides progress and shows the empty layout. Without a
     * network connection, a toast is shown instead.
     */
    private void GetFromApi(){
        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnable = this::LoadPurchaseOrderReception;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                empty_layout.setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> {
                if(purchaseOrderReceptionId > 0) PurchaseOrderReceptionApi.GetById(purchaseOrderReceptionId, runnable, runnableProgress);
                else PurchaseOrderReceptionApi.GetForReception(purchaseOrderId, runnable, runnableProgress);
            };
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            // The OK result is posted to the main thread after the connectivity check is started,
            // whatever its outcome.
            handler.post(() -> setResult(RESULT_OK));
        });
        // shutdown lets the one submitted task finish and then ends the thread. Each call builds a
        // new executor.
        executor.shutdown();
    }

    /**
     * Reads the stored header off the main thread. Then, on the main thread, it fills the header
     * views, resolves the warehouse, enables the location button only when the warehouse uses
     * locations, and loads the detail lines. If nothing is stored, the screen is left unchanged.
     */
    private void LoadPurchaseOrderReception(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            purchaseOrderReception = PurchaseOrderReception.read();
            handler.post(() -> {
                if(purchaseOrderReception != null){
                    String supplier = purchaseOrderReception.SupplierCode + " - " + purchaseOrderReception.SupplierName;
                    // This check runs before the id is overwritten a few lines below. A screen
                    // opened by purchase order keeps its title on the first load and shows the
                    // reception code on later reloads, such as after Sync.
                    if (purchaseOrderReceptionId > 0) toolbar.setTitle(purchaseOrderReception.PurchaseOrderReceptionCode);
                    supplier_text.setText(supplier);
                    products_quantity_text.setText(String.valueOf(purchaseOrderReception.ProductsQuantity));
                    purchaseOrderReceptionId = purchaseOrderReception.PurchaseOrderReceptionId;

                    warehouse = Warehouse.read(company.CompanyCatalogCode, purchaseOrderReception.WarehouseCode);
                    String warehouseName = "Almacén: [" + warehouse.WarehouseCode + "] " + warehouse.Name;
                    warehouse_text.setText(warehouseName);
                    bottom_navigation.getMenu().findItem(R.id.btnLocation).setEnabled(warehouse.UseLocations);

                    // Passing false means that opening or reloading the screen sends no
                    // at-reception event.
                    LoadPurchaseOrderReceptionDetails(0, false);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Reloads every detail line from storage, handing orderByDetailId to the reader: 0 on plain
     * reloads, or the id left in PurchaseOrderReceptionDetailApi after a search. It then replaces
     * the adapter contents, toggles the empty layout and refreshes the receiving locations.
     * startCollecting is true only after a quantity change or a search, and it triggers the
     * one-time event.
     */
    private void LoadPurchaseOrderReceptionDetails(int orderByDetailId, boolean startCollecting){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            purchaseOrderReceptionDetails = PurchaseOrderReceptionDetail.readAllForReception(orderByDetailId);
            handler.post(() -> {
                // Clearing before setting drops rows that are no longer in storage.
                purchaseOrderReceptionDetailAdapter.clear();
                purchaseOrderReceptionDetailAdapter.set(purchaseOrderReceptionDetails);
                hideProgressBar();
                empty_layout.setVisibility(purchaseOrderReceptionDetails.isEmpty() ? View.VISIBLE : View.GONE);
                // An empty code fetches all receiving locations, and that in turn reloads the
                // current location. So every list reload also refreshes the location label.
                GetReceptionistLocationsFromApi("");
                if(startCollecting) StartCollectingPurchaseOrder();
            });
        });
        executor.shutdown();
    }

    /**
     * The camera preview replaces the toolbar, the content and the bottom bar, and is hidden again
     * when they return.
     */
    private void showCameraView(boolean show){
        findViewById(R.id.camera_view_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.content_layout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.appBarLayout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottom_layout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the barcode pipeline on every call. Any previous camera and detector are released,
     * a new detector is built, and the method stops with an alert if the detector is not
     * operational. The camera starts when the SurfaceView's surface is created and stops when it
     * is destroyed. The first detection fills the search field, runs the same search as typing,
     * and closes the preview.
     */
    private void openCameraScanner(){
        // Re-arms the gate before any frame can be processed.
        detect = true;
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();

        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
            return;
        }

        showCameraView(true);

        // Requests a 1600x1024 preview with autofocus. CameraSource picks the closest size the
        // device supports.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024).setAutoFocusEnabled(true).setAutoFocusEnabled(true).build();

        // Removes the previous scanner's callback so that only the current one is registered.
        if (surfaceCallback != null) {
            cameraView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    showCameraView(false);
                    e.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        };
        cameraView.getHolder().addCallback(surfaceCallback);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections arrive off the main thread. The gate is cleared before posting, so
                // later frames are ignored, and the UI work runs through the search field's post
                // on the main thread.
                if (barcodes.size() != 0 && detect) {
                    detect = false;
                    product_search_text.post(() -> {
                        // Only the first detected barcode is used when several are in view.
                        product_search_text.setText(barcodes.valueAt(0).displayValue.trim());
                        UpdateBySearch(product_search_text.getText().toString().trim());
                        showCameraView(false);
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and detector when the screen is destroyed; either may still be null
        // if the scanner was never opened.
        if(cameraSource != null) cameraSource.release();
        if(barcodeDetector != null) barcodeDetector.release();
    }

    /**
     * Sets the line's own Quantity, for use without locations. The amount is rejected with an
     * alert when it exceeds pending, which is ordered minus received. Otherwise, once the
     * connectivity check passes, the amount is stored and the lines reload with collection
     * started.
     */
    private void Update(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, double quantity, int position) {
        if(purchaseOrderReceptionDetail == null) return;
        // For example, with 10 ordered and 4 received, at most 6 is allowed, so 7 shows the alert
        // and nothing is saved.
        if(quantity > purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + quantity + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            Runnable runnableUpdate = () -> {
                // The object is updated first because updateQuantityByOrder takes the whole
                // detail.
                purchaseOrderReceptionDetail.Quantity = quantity;
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);
                LoadPurchaseOrderReceptionDetails(0, true);
                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Records the quantity for this product at the current location, then sets the line's Quantity
     * to the sum over all its locations and reports progress to the task when the order has a
     * code.
     */
    private void UpdateByLocation(PurchaseOrderReceptionDetail purchaseOrderReceptionDetail, V2LocationTransitDetail locationTransitDetail, double quantity, int position) {
        if(purchaseOrderReceptionDetail == null) return;

        // The entered quantity replaces this location's, so it is added to what the other
        // locations hold before comparing with the pending amount. For example, with 10 ordered,
        // 4 received and 4 saved elsewhere, entering 3 gives 7, which is above the pending 6, so
        // it is rejected.
        double quantitySaved = V2LocationTransitDetail.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId) - (locationTransitDetail != null ? locationTransitDetail.PickedQuantity : 0);
        if(quantity + quantitySaved > purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) {
            ShowDialog.Alert("Cantidad mayor", "La cantidad recibida [" + (quantity + quantitySaved) + "] es mayor que la pendiente [" + (purchaseOrderReceptionDetail.PurchaseOrderQuantity - purchaseOrderReceptionDetail.Received) + "].", true);
            return;
        }

        showProgressBar();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            Runnable runnableUpdate = () -> {
                // Actualiza la ubicación

                if(locationTransitDetail != null){
                    locationTransitDetail.PickedQuantity = quantity;
                    if (locationTransitDetail.PickedQuantity > 0) V2LocationTransitDetail.update(locationTransitDetail);
                    else V2LocationTransitDetail.delete(locationTransitDetail);
                } else {
                    // No row existed for this location, so a new one is saved. location was
                    // non-null when the sheet that leads here was built.
                    V2LocationTransitDetail locationTransitDetailNew = new V2LocationTransitDetail();
                    locationTransitDetailNew.CompanyCode = purchaseOrderReceptionDetail.CompanyCode;
                    locationTransitDetailNew.TransactionCode = "2";
                    locationTransitDetailNew.DocumentCode = "";
                    locationTransitDetailNew.CostCenterCode = purchaseOrderReceptionDetail.CostCenterCode;
                    locationTransitDetailNew.DocumentId = 0;

                    // ItemId is filled with the purchase order detail id.
                    locationTransitDetailNew.ItemId = purchaseOrderReceptionDetail.PurchaseOrderDetailId;
                    locationTransitDetailNew.WarehouseCode = warehouse.WarehouseCode;
                    locationTransitDetailNew.LocationId = location.LocationId;
                    locationTransitDetailNew.PickedQuantity = quantity;
                    locationTransitDetailNew.Reserved = 0;

                    locationTransitDetailNew.save();
                }

                // Actualiza la cantidad traida
                purchaseOrderReceptionDetail.Quantity = V2LocationTransitDetail.readQuantity(purchaseOrderReceptionDetail.PurchaseOrderDetailId);
                PurchaseOrderReceptionDetail.updateQuantityByOrder(purchaseOrderReceptionDetail);

                // Reporta avance al task si la OC tiene código
                if (purchaseOrderReception != null && purchaseOrderReception.PurchaseOrderCode != null && !purchaseOrderReception.PurchaseOrderCode.isEmpty()) {
                    // The progress report uses location 0 when no location is current.
                    int locId = location != null ? location.LocationId : 0;
                    // The report carries the line's new total rather than the amount just entered,
                    // tagged RECEPTION with the product reference.
                    V5TaskApi.SyncTaskProgress(
                        company.CompanyCatalogCode,
                        warehouse != null ? warehouse.WarehouseCode : "",
                        purchaseOrderReception.PurchaseOrderCode,
                        "RECEPTION",
                        purchaseOrderReceptionDetail.ProductReference,
                        purchaseOrderReceptionDetail.Quantity,
                        locId
                    );
                }

                // A reload with collection started sends the at-reception event on the first
                // change only.
                LoadPurchaseOrderReceptionDetails(0, true);
                hideProgressBar();
            };

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableUpdate, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Looks up a typed or scanned code against the order on the server. The call is ignored until
     * the header has loaded, and an empty code shows an alert instead. The field is cleared at
     * once so the next code starts clean. The probe detail carries only the company, the cost
     * center and the code as ProductReference.
     */
    private void UpdateBySearch(String criteria){
        if (purchaseOrderReception == null) return;
        if(criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }
        showProgressBar();
        product_search_text.setText("");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            PurchaseOrderReceptionDetail purchaseOrderReceptionDetail = new PurchaseOrderReceptionDetail();
            purchaseOrderReceptionDetail.CompanyCode = purchaseOrderReception.CompanyCode;
            purchaseOrderReceptionDetail.CostCenterCode = purchaseOrderReception.CostCenterCode;
            purchaseOrderReceptionDetail.ProductReference = criteria;

            // These runnables read PurchaseOrderReceptionDetailApi's static fields when they run,
            // not when they are created, so they use whatever the API has left there.
            Runnable runnable  = () -> LoadPurchaseOrderReceptionDetails(PurchaseOrderReceptionDetailApi.PurchaseOrderReceptionDetailId, true);
            Runnable runnableProgress = this::hideProgressBar;
            // Passes position 0, since the matched row's place in the list is not known here.
            Runnable runnableManual = () -> setManualQuantity(PurchaseOrderReceptionDetailApi.purchaseOrderReceptionDetail, 0);
            Runnable runnableExpireDate = () -> ShowDialog.showExpireQuickEntry(PurchaseOrderReceptionDetailApi.purchaseOrderReceptionDetail, () -> LoadPurchaseOrderReceptionDetails(0, false));
            // The server receives the order id, the current location id (0 if none) and the
            // warehouse code, along with the four callbacks.
            Runnable runnableApi = () -> PurchaseOrderReceptionDetailApi.GetDetailsByOrder(purchaseOrderReceptionDetail, purchaseOrderReception.PurchaseOrderId, (location != null) ? location.LocationId : 0, warehouse.WarehouseCode, runnable, runnableProgress, runnableManual, runnableExpireDate);

            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Opens the info sheet with the order code, date, supplier and current location, and wires up
     * its location search. The method returns early until the header has loaded, and the runnable
     * checks again before using the header.
     */
    public void showReceptionBottomSheet(){
        if (purchaseOrderReception == null) return;
        bottomSheetReception = new BottomSheetReception();
        Runnable runnable = () -> {
            if (purchaseOrderReception == null) return;

            bottomSheetReception.location_edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // A newline at the end looks up the typed location code, in the same way as
                    // the product field.
                    if(editable.length() > 0){
                        CharSequence enter = editable.subSequence(editable.length() - 1, editable.length());
                        if(enter.toString().equalsIgnoreCase("\n")) GetReceptionistLocationsFromApi(bottomSheetReception.location_edittext.getText().toString().trim());
                    }
                }
            });

            // Same touch handling as the product field: focus only, without the soft keyboard.
            bottomSheetReception.location_edittext.setOnTouchListener((v, event) -> {
                bottomSheetReception.location_edittext.requestFocus();
                return true;
            });

            bottomSheetReception.btnLocationSearch.setOnClickListener(view -> {
                // Unlike the newline path, where a lone newline trims to an empty code and fetches
                // every receiving location, the button ignores empty text.
                if(!bottomSheetReception.location_edittext.getText().toString().trim().isEmpty()) GetReceptionistLocationsFromApi(bottomSheetReception.location_edittext.getText().toString().trim());
            });
            
            // Both the location label and the location search show only when the company and the
            // warehouse both use locations.
            bottomSheetReception.location_text.setVisibility(company.UseLocations && warehouse.UseLocations ? View.VISIBLE : View.GONE);
            bottomSheetReception.location_layout.setVisibility(!company.UseLocations || !warehouse.UseLocations ? View.GONE : View.VISIBLE);

            String supplier = purchaseOrderReception.SupplierCode + " - " + purchaseOrderReception.SupplierName;
            String locationName = location != null ? "Ubicación: " + location.LocationCode : "";

            bottomSheetReception.order_text.setText(purchaseOrderReception.PurchaseOrderCode);
            bottomSheetReception.date_text.setText(purchaseOrderReception.Date);
            bottomSheetReception.supplier_text.setText(supplier);
            bottomSheetReception.location_text.setText(locationName);
        };
        bottomSheetReception.SetData(runnable);
        bottomSheetReception.show(getSupportFragmentManager(), bottomSheetReception.getTag());
    }

    /**
     * Refreshes receiving locations from the server. An empty code fetches all of them for the
     * warehouse; a non-empty code fetches that one. When the company or the warehouse does not use
     * locations, it only hides the screen's location label.
     */
    private void GetReceptionistLocationsFromApi(String locationCode){
        showProgressBar();
        // Clearing the input runs the sheet's TextWatcher with empty text, and its length check
        // stops it from searching again.
        if (bottomSheetReception != null) bottomSheetReception.location_edittext.setText("");

        if(company.UseLocations && warehouse.UseLocations) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {

                // A location looked up by its code becomes the current one.
                Runnable runnable  = () -> {
                    // A code that is not found locally leaves the previous current location in
                    // place.
                    V2Location chosen = locationCode.isEmpty() ? null : V2Location.read(company.CompanyCatalogCode, warehouse.WarehouseCode, locationCode);
                    if (chosen != null) V2Location.setCurrent(chosen);
                    LoadReceptionistLocation();
                };
                // The second callback hides the location label along with the progress bar.
                Runnable runnableProgress = () -> {
                    location_text.setVisibility(View.GONE);
                    hideProgressBar();
                };
                Runnable runnableApi = () -> {
                    if(locationCode.isEmpty()) V2LocationApi.GetAllReceptionist(company.CompanyCatalogCode, warehouse.WarehouseCode, runnable, runnableProgress);
                    else V2LocationApi.GetReceptionist(company.CompanyCatalogCode, warehouse.WarehouseCode, locationCode, runnable, runnableProgress);
                };

                Runnable runnableNegative = () -> {
                    hideProgressBar();
                    FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                };

                Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
                handler.post(() -> setResult(RESULT_OK));
            });
            executor.shutdown();
        } else {
            location_text.setVisibility(View.GONE);
            hideProgressBar();
        }
    }

    /**
     * Resolves the current location: the stored current one first, otherwise the receptionist
     * location, which then becomes current. The label shows only for a location with a non-empty
     * code. Otherwise the sheet's label is cleared, while the screen's label keeps its last state.
     */
    private void LoadReceptionistLocation() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            location = V2Location.readCurrent(company.CompanyCatalogCode);
            if (location == null) {
                location = V2Location.readRecepcionist(company.CompanyCatalogCode);
                if (location != null) V2Location.setCurrent(location);
            }
            handler.post(() -> {
                if (location != null && !location.LocationCode.isEmpty()) {
                    String locationName = "Ubicación: " + location.LocationCode;
                    location_text.setVisibility(View.VISIBLE);
                    location_text.setText(locationName);
                    if(bottomSheetReception != null) {
                        bottomSheetReception.location_text.setText(locationName);
                        bottomSheetReception.location_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(bottomSheetReception != null) {
                        bottomSheetReception.location_text.setText("");
                        bottomSheetReception.location_text.setVisibility(View.GONE);
                    }
                }
                hideProgressBar();
            });
        });
        executor.shutdown();
    }

    /**
     * The checks run in order, and only the first match acts. Nothing loaded shows an alert. Lines
     * still missing a required expiry open the expiry dialog and reload afterwards. Lines not
     * fully received ask for confirmation. Otherwise the finish screen opens directly.
     */
    private void FinishReception(){
        if (purchaseOrderReception == null) return;
        List<PurchaseOrderReceptionDetail> purchaseOrderDetails = PurchaseOrderReceptionDetail.readAllLoaded();
        if(purchaseOrderDetails.isEmpty()) ShowDialog.Alert("Recepción vacía!", "No se ha cargado ningún producto.", true);
        else if(!PurchaseOrderReceptionDetail.readAllForReceptionExpireRequired().isEmpty()) {
            ShowDialog.showExpireRequired(PurchaseOrderReceptionDetail.readAllForReceptionExpireRequired(), () -> LoadPurchaseOrderReceptionDetails(0, false));
        }
        else if(!PurchaseOrderReceptionDetail.readAllLoadedIncompleted().isEmpty()){
            ShowDialog.YesNo("Recepción incompleta", "Existen productos que no han sido completamente recibidos. ¿Desea finalizar la recepción de todos modos?", this::GoToFinishReceptionActivity);
        }
        else GoToFinishReceptionActivity();
    }

    private void GoToFinishReceptionActivity() {
        Bundle bundle = new Bundle();
        // Passes the purchase order id from the loaded header, not the one from the intent.
        bundle.putInt("PurchaseOrderId", purchaseOrderReception.PurchaseOrderId);
        openActivity(ReceptionFinishActivity.class, false, bundle);
    }

    /**
     * Marks the order on the server as being received, at most once per screen. It skips when
     * already started, and when the header already has AtReception it marks started without
     * sending. Otherwise it builds an event with AtReception true and Received false, the current
     * EventId, and user fields from User.readUser.
     */
    private void StartCollectingPurchaseOrder() {
        if(started) return;
        if(purchaseOrderReception.AtReception) {
            started = true;
            return;
        }
        // started is set before sending, so a failed send is not attempted again from this screen.
        started = true;
        V3PurchaseOrderEvent purchaseOrderEvent = new V3PurchaseOrderEvent();
        purchaseOrderEvent.EventId = purchaseOrderReception.EventId;
        purchaseOrderEvent.PurchaseOrderId = purchaseOrderReception.PurchaseOrderId;
        purchaseOrderEvent.ReceptionUserId = User.readUser().UserId;
        purchaseOrderEvent.UserId = User.readUser().UserId;
        purchaseOrderEvent.UserName = User.readUser().Name;
        purchaseOrderEvent.AtReception = true;
        purchaseOrderEvent.Received = false;

        Runnable runnable = () -> {
            // Copies the EventId from the event held by V3PurchaseOrderEventApi, saves the header
            // with it, and closes the progress dialog.
            purchaseOrderReception.EventId = V3PurchaseOrderEventApi.purchaseOrderEvent.EventId;
            purchaseOrderReception.save();
            Repository.hideProgressDialog();
        };

        SendPurchaseOrderEvent(purchaseOrderEvent, "Iniciando orden de compra", runnable);
    }

    /**
     * Shows a progress dialog with the given message, then sends the event if the device is
     * connected. The dialog is closed by the caller's runnable, by the API's second callback, or
     * by the offline branch.
     */
    private void SendPurchaseOrderEvent(V3PurchaseOrderEvent purchaseOrderEvent, String message, Runnable runnable) {
        Repository.showProgressDialog(message, getString(R.string.please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnableProgress = Repository::hideProgressDialog;
            Runnable runnableApi = () -> V3PurchaseOrderEventApi.Insert(purchaseOrderEvent, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(this, getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }
}
