/*
 * Shows one order being packed into numbered boxes, where the user scans or types product
 * references to mark them loaded, edits loaded quantities, adds boxes, and finishes or cancels the
 * order. Each action that changes the server follows one pattern: show the progress bar, start a
 * single-thread executor, check connectivity, call an OrderApi or OrderDetailApi method with a
 * success runnable and a failure runnable, then post setResult(RESULT_OK) to the main thread.
 * Loading is chained: GetFromApi passes LoadOrder as the success callback, and LoadOrder calls
 * LoadOrderDetails to fill the adapter. The order field is written on background threads and read
 * on the main thread, and most actions return early while it is still null.
 */
package com.telnolor.adgwmsapp.activities.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.order.OrderDetailAdapter;
import com.telnolor.adgwmsapp.api.order.OrderApi;
import com.telnolor.adgwmsapp.api.order.OrderDetailApi;
import com.telnolor.adgwmsapp.models.Order;
import com.telnolor.adgwmsapp.models.OrderDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's ActionCallback, so row edits in the list arrive in onEdit with the
 * row's adapter position.
 */
public class OrderActivity extends BaseActivity implements OrderDetailAdapter.ActionCallback {
    private SurfaceView cameraView;
    private EditText product_search_text, box_number_text;
    private TextView date_text, customer_text, seller_text, products_quantity_text;

    /**
     * Starts as the intent's OrderId extra, or 0 when the extra is absent, and is replaced by
     * order.OrderId once LoadOrder has read the order.
     */
    private int orderId;
    /**
     * Null until LoadOrder's background read finishes; SetCurrentBox, AddBoxToOrder,
     * UpdateBySearch, SaveOrder and CancelOrder do nothing while it is null.
     */
    private Order order;
    private Toolbar toolbar;
    private LinearProgressIndicator progressBar;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private SurfaceHolder.Callback surfaceCallback;
    private ArrayList<OrderDetail> orderDetails;
    private OrderDetailAdapter orderDetailAdapter;

    /**
     * Set to true when the scanner opens and cleared on the first detection, so each camera
     * session handles only one barcode even though the detector keeps delivering frames.
     */
    private boolean detect;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // With no OrderId extra the id is 0, and LoadOrder then leaves the toolbar title
        // unchanged.
        orderId = getIntent().hasExtra("OrderId") ? getIntent().getIntExtra("OrderId", 0) : 0;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);

        ImageButton btnAddBox = findViewById(R.id.btnAddBox);
        ImageButton btnBoxLeft = findViewById(R.id.btnBoxLeft);
        ImageButton btnBoxRight = findViewById(R.id.btnBoxRight);
        ImageButton btnCloseCameraView = findViewById(R.id.btnCloseCameraView);
        ImageButton btnSearch = findViewById(R.id.btnSearch);

        cameraView = findViewById(R.id.surface_view);
        product_search_text = findViewById(R.id.product_search_text);

        progressBar = findViewById(R.id.progressBar);

        products_quantity_text = findViewById(R.id.products_quantity_text);
        date_text = findViewById(R.id.date_text);
        customer_text = findViewById(R.id.customer_text);
        seller_text = findViewById(R.id.seller_text);
        box_number_text = findViewById(R.id.box_number_text);
        // TYPE_NULL stops typing in the box field, so the box number changes only through the
        // arrow buttons, SetCurrentBox and AddBoxToOrder.
        box_number_text.setInputType(InputType.TYPE_NULL);

        fabFinish.setOnClickListener(view -> FinishOrder());

        btnAddBox.setOnClickListener(view -> AddBoxToOrder());

        btnCloseCameraView.setOnClickListener(view -> showCameraView(false));

        // Reads the box number shown on screen and asks for the previous one; SetCurrentBox
        // ignores values outside 1..BoxQuantity, so pressing left at box 1 does nothing.
        btnBoxLeft.setOnClickListener(view -> SetCurrentBox((Integer.parseInt(box_number_text.getText().toString().trim()) - 1)));

        btnBoxRight.setOnClickListener(view -> SetCurrentBox((Integer.parseInt(box_number_text.getText().toString().trim()) + 1)));

        btnSearch.setOnClickListener(view -> UpdateBySearch(product_search_text.getText().toString().trim()));

        orderDetailAdapter = new OrderDetailAdapter(this, getApplicationContext());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(orderDetailAdapter);

        // Keeps the soft keyboard hidden when the window opens; the keyboard menu item toggles it
        // afterwards.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        product_search_text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            // A trailing newline (e.g. from a hardware scanner) submits the search
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase ("\n"))
                    UpdateBySearch(product_search_text.getText().toString().trim());
            }
        });

        // Returning true consumes the touch after requesting focus, so the field's default touch
        // handling never runs.
        product_search_text.setOnTouchListener((view, event) -> {
            product_search_text.requestFocus();
            return true;
        });

        // First load, run once on every creation of the activity.
        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onEdit(OrderDetail orderDetail, int position) {
        if (orderDetail == null)
            return;

        // Runs after the edit dialog is confirmed and reads the static ShowDialog.editedText; an
        // empty value shows an alert, otherwise the parsed number goes to Update, which rejects
        // quantities above ItemQuantity.
        Runnable runnable = () -> {
            if (ShowDialog.editedText.isEmpty())
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            else
                Update(orderDetail, Integer.parseInt(ShowDialog.editedText), position);
        };

        // The dialog is pre-filled with the row's current LoadedQuantity.
        ShowDialog.Edit(orderDetail.ProductReference, orderDetail.ProductName, "", runnable, String.valueOf(orderDetail.LoadedQuantity), 10, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order, menu);

        // The toolbar SearchView filters only the rows already shown, through the adapter's
        // filter, and is separate from the product_search_text search that calls the server.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync)
            GetFromApi();
        else if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard)
                hideKeyboard();
            else
                showKeyboard();
        } else if (item.getItemId() == R.id.action_camera) {
            openCameraScanner();
        } else if (item.getItemId() == R.id.action_cancel) {
            CancelOrderInProcess();
        }

        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour;
                // filtering already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                orderDetailAdapter.getFilter().filter(newText);

                return true;
            }
        });
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so content does not
        // shift when it toggles.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Syncs the order from the server by its id; LoadOrder is the success callback, and on failure
     * the progress bar is hidden and the empty layout shown.
     */
    private void GetFromApi () {
        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = this::LoadOrder;
            Runnable runnableProgress = () -> {
                hideProgressBar();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };
            Runnable runnableApi = () -> OrderApi.GetById(orderId, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Connectivity.isNetworkAvailable receives both runnables; runnableNegative shows the
            // not-connected toast instead of calling the API.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // RESULT_OK is posted without waiting in this method for the API outcome, so the
            // caller gets it whenever a sync was attempted.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        // A fresh executor is built per call; shutdown lets its single queued task finish and then
        // ends the thread.
        executor.shutdown();
    }

    private void LoadOrder() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Assigned on the worker thread and then read only inside the runnable posted to the
            // main thread.
            order = Order.read();

            handler.post(() -> {
                if (order != null) {
                    String customer = order.CustomerCode + " - " + order.CustomerName;
                    String seller = "Vendedor: " + order.SellerCode + " - " + order.SellerName;

                    // The order code becomes the title only when the activity was opened with a
                    // positive OrderId.
                    if (orderId > 0)
                        toolbar.setTitle(order.OrderCode);

                    date_text.setText(order.Date);
                    customer_text.setText(customer);
                    seller_text.setText(seller);

                    // Each load resets the current box to 1 and stores that through SetCurrentBox;
                    // if BoxQuantity is below 1 the call does nothing.
                    SetCurrentBox(1);

                    // Later syncs and API calls use the id from the loaded order rather than the
                    // intent extra.
                    orderId = order.OrderId;

                    // Passing 0 keeps the adapter's changedPosition flag off for a plain reload.
                    LoadOrderDetails(0);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Reads the details with OrderDetail.readAll(orderByDetailId) off the main thread, then
     * replaces the adapter contents, updates the product count and toggles the empty layout. A
     * positive detail id, as passed after a scan, sets changedPosition before set() is called.
     */
    private void LoadOrderDetails(int orderByDetailId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            orderDetails = (ArrayList<OrderDetail>) OrderDetail.readAll(orderByDetailId);

            handler.post(() -> {
                orderDetailAdapter.clear();

                if (orderByDetailId > 0)
                    orderDetailAdapter.changedPosition = true;

                orderDetailAdapter.set(orderDetails);
                // Shows the adapter's item count, i.e. the number of detail rows just set.
                products_quantity_text.setText(String.valueOf(orderDetailAdapter.getItemCount()));

                hideProgressBar();
                // The empty layout is visible only when no detail rows were read.
                getActivity().findViewById(R.id.empty_layout).setVisibility(orderDetails.size() > 0 ? View.GONE : View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    /**
     * Swaps the full-screen camera preview with the order content, app bar and bottom bar.
     */
    private void showCameraView(boolean show) {
        findViewById(R.id.camera_view_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.content_layout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.appBarLayout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottom_layout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("MissingPermission")
    private void openCameraScanner() {
        // Armed before anything else so the first barcode of this session is handled.
        detect = true;

        // Tears down the previous session's surface callback, camera and detector before building
        // new ones, so repeated openings neither stack callbacks nor keep the old camera held.
        if (surfaceCallback != null)
            cameraView.getHolder().removeCallback(surfaceCallback);
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null)
            barcodeDetector.release();

        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // If the detector cannot run, the content stays visible and an error alert is shown
        // instead of the preview.
        if (!barcodeDetector.isOperational()) {
            showCameraView(false);
            ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);

            return;
        }

        showCameraView(true);

        // Requests a 1600x1024 preview with autofocus; the camera starts only once the surface
        // exists.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .setAutoFocusEnabled(true)
                .build();

        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Preview starts when the surface is created; an IOException returns to the
                    // content view with an alert.
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ex) {
                    showCameraView(false);
                    ShowDialog.Alert(getString(R.string.unexpected_error_tittle), getString(R.string.camera_error_message), true);
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stops the camera; releasing happens on the next openCameraScanner or in
                // onDestroy.
                cameraSource.stop();
            }
        };

        cameraView.getHolder().addCallback(surfaceCallback);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections arrive off the main thread; clearing detect at once makes later
                // frames skip this block, and the UI work is posted to the field's thread.
                if (barcodes.size() != 0 && detect) {
                    detect = false;

                    product_search_text.post(() -> {
                        // Only the first barcode of the frame is used.
                        product_search_text.setText(barcodes.valueAt(0).displayValue.trim());

                        // The search runs straight away; UpdateBySearch clears the field again
                        // before its background work.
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

        // Releases the camera and detector left from the last scanner session, if any.
        if (cameraSource != null)
            cameraSource.release();

        if (barcodeDetector != null)
            barcodeDetector.release();
    }

    /**
     * Moves to a box and persists it with Order.updateCurrentBox. Values outside 1..BoxQuantity
     * are ignored; for example with BoxQuantity 3 and box 3 shown, the right arrow asks for 4 and
     * nothing changes.
     */
    private void SetCurrentBox(int boxNumber) {
        if (order == null)
            return;

        if (boxNumber < 1 || boxNumber > order.BoxQuantity)
            return;

        order.CurrentBox = boxNumber;

        Order.updateCurrentBox(order, boxNumber);

        box_number_text.setText(String.valueOf(order.CurrentBox != 0 ? order.CurrentBox : 1));
    }

    /**
     * Adds a box on the server, but refuses while OrderDetail.isBoxEmpty reports the order's box
     * as empty; the alert names box number BoxQuantity, the last box.
     */
    private void AddBoxToOrder() {
        if (order == null)
            return;

        if (OrderDetail.isBoxEmpty(order)) {
            ShowDialog.Alert("Caja vac\u00eda", "El bulto [ " + order.BoxQuantity + " ] no tiene mercanc\u00edas", true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> {
                hideProgressBar();
                // On success the field shows the new last box; with BoxQuantity 2 before the call,
                // it now shows 3.
                box_number_text.setText(String.valueOf(order.BoxQuantity));
            };
            Runnable runnableProgress = () -> {
                order.BoxQuantity--;
                hideProgressBar();
            };
            Runnable runnableApi = () -> {
                // The box count is raised only after the network check passes, and before the
                // call, so UpdateStatus sends the new count. If the call then fails, the count in
                // memory is lowered again.
                order.BoxQuantity++;

                OrderApi.UpdateStatus(order, runnable, runnableProgress);
            };
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Sets a row's loaded quantity and box on the server. A quantity above ItemQuantity is
     * rejected before any work; for example ItemQuantity 5 and quantity 6 gives the alert text "6
     * > 5".
     */
    private void Update(OrderDetail orderDetail, int quantity, int position) {
        if (quantity > orderDetail.ItemQuantity) {
            ShowDialog.Alert("Cantidad mayor", (quantity + " > " + orderDetail.ItemQuantity), true);
            return;
        }

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // These fields are set on the shared object before the network check, and put back
            // when the device is offline or the call fails.
            int previousLoadedQuantity = orderDetail.LoadedQuantity;
            int previousBoxNumber = orderDetail.BoxNumber;
            int previousLoaded = orderDetail.Loaded;
            orderDetail.LoadedQuantity = quantity;
            // The box is the one shown in the box field when the update runs.
            orderDetail.BoxNumber = Integer.parseInt(String.valueOf(box_number_text.getText()));
            // Loaded is 1 only when the whole quantity is loaded: 5 of 5 gives 1, 3 of 5 gives 0.
            orderDetail.Loaded = orderDetail.LoadedQuantity == orderDetail.ItemQuantity ? 1 : 0;

            Runnable runnable = () -> {
                // On success the adapter's changePosition is called with the row's position and 0.
                orderDetailAdapter.changePosition(position, 0);
                hideProgressBar();
            };
            Runnable runnableRestore = () -> {
                orderDetail.LoadedQuantity = previousLoadedQuantity;
                orderDetail.BoxNumber = previousBoxNumber;
                orderDetail.Loaded = previousLoaded;
            };
            Runnable runnableProgress = () -> {
                runnableRestore.run();
                hideProgressBar();
            };
            Runnable runnableApi = () -> OrderDetailApi.Update(orderDetail, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                runnableRestore.run();
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Sends a product reference for the current box to the server and, on success, reloads the
     * details. An empty reference shows an alert and sends nothing.
     */
    private void UpdateBySearch(String criteria) {
        if (order == null)
            return;

        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        showProgressBar();

        // The criteria string is already captured, so clearing the field here does not affect the
        // request.
        product_search_text.setText("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            OrderDetail orderDetail = new OrderDetail();
            orderDetail.CompanyCode = order.CompanyCode;
            orderDetail.CostCenterCode = order.CostCenterCode;
            orderDetail.OrderCode = order.OrderCode;
            orderDetail.ProductReference = criteria;
            // The current box is read from the box field, which SetCurrentBox and AddBoxToOrder
            // keep in step.
            orderDetail.BoxNumber = Integer.parseInt(String.valueOf(box_number_text.getText()));

            // OrderDetailApi.OrderDetailId is a static value read when the success runnable runs,
            // not when it is built.
            Runnable runnable = () -> LoadOrderDetails(OrderDetailApi.OrderDetailId);
            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> OrderDetailApi.UpdateBySearch(orderDetail, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Sends the order with MobileStatus 3 and the AuthorizeToInvoicing value from Setting.read();
     * on success it opens OrderListActivity, passing true to openActivity.
     */
    private void SaveOrder() {
        if (order == null)
            return;

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            order.MobileStatus = 3;
            order.AuthorizeToInvoicing = Setting.read().AuthorizeToInvoicing;

            Runnable runnable = () -> openActivity(OrderListActivity.class, true);
            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> OrderApi.UpdateStatus(order, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Saving is offered only when OrderDetail.hasNotLoadedDetails is false; SaveOrder then runs
     * only if the user confirms.
     */
    private void FinishOrder() {
        if (OrderDetail.hasNotLoadedDetails(order))
            ShowDialog.Alert("Pedido incompleto", "A\u00fan no se han cargado todos los productos.", true);
        else
            ShowDialog.YesNo("Finalizar pedido", "\u00bfEst\u00e1 seguro que desea finalizar el pedido?", this::SaveOrder);
    }

    /**
     * Asks for confirmation; CancelOrder runs only on a yes.
     */
    private void CancelOrderInProcess() {
        ShowDialog.YesNo("Cancelar pedido", "\u00bfEst\u00e1 seguro que desea cancelar el pedido?", this::CancelOrder);
    }

    /**
     * Cancels the order on the server and, on success, opens OrderListActivity; on failure only
     * the progress bar is hidden.
     */
    private void CancelOrder() {
        if (order == null)
            return;

        showProgressBar();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Runnable runnable = () -> openActivity(OrderListActivity.class, true);
            Runnable runnableProgress = this::hideProgressBar;
            Runnable runnableApi = () -> OrderApi.CancelOrder(order, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }
}
