/*
 * Shows the main warehouse dashboard: a navigation drawer and cards that open the work screens,
 * with counts loaded for the active company, cost center and warehouse. On each resume SetData
 * fills the drawer header and SetCompanies picks the active company, then SetCostCenters and
 * SetWarehouses pick and store the active cost center and warehouse before GetDashboardData asks
 * V2DashboardDataApi for counts. SetDashboardData reads the stored counts on a worker thread and
 * posts the view and menu updates to the main thread, where SetMenu applies location and
 * permission visibility. The loading flag, shared by these steps, keeps SetData from starting a
 * second load while one runs.
 */
package com.telnolor.adgwmsapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.product.ProductActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocateProductActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocationListActivity;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventoryListActivity;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferActivity;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingActivity;
import com.telnolor.adgwmsapp.activities.v2.picking.PickingOrderActivity;
import com.telnolor.adgwmsapp.activities.v2.settings.UpdateActivity;
import com.telnolor.adgwmsapp.activities.v2.settings.UserSettingsActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchListActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferRequestActivity;
import com.telnolor.adgwmsapp.activities.v3.invoice_dispatch.InvoiceDispatchSearchActivity;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayListActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskListActivity;
import com.telnolor.adgwmsapp.api.v2.settings.V2DashboardDataApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2DashboardData;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.LoginManager;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DashboardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    NavigationView navigationView;
    Spinner companySpinner, costCenterSpinner, warehouseSpinner;
    Dialog settingsDialog;

    /**
     * Count and status views inside the dashboard cards, filled only by SetDashboardData.
     */
    private TextView receptions_quantity, picking_orders_quantity, inventory_text, transfer_dispatch_quantity;
    /**
     * Cards whose enabled state or visibility SetWarehouses and SetMenu change later; the
     * transfer-dispatch and invoice-dispatch cards stay local to onCreate because nothing changes
     * them after their click listeners are set.
     */
    private MaterialCardView reception_card_view, picking_card_view, inventories_card_view, transfer_location_card_view, putaway_card_view, tasks_card_view;
    /**
     * Active selections chosen by SetCompanies, SetCostCenters and SetWarehouses; GetDashboardData
     * needs all three non-null and sends their codes.
     */
    private Warehouse warehouse;
    private Company company;
    private CostCenter costCenter;
    private User user;
    /**
     * Last counts read by SetDashboardData; SelectReceptionMode shows its Receptions and
     * TransferDispatches, or zero while it is still null.
     */
    V2DashboardData dashboardData;
    /**
     * This is true while a dashboard load is running. SetData sets it, and SetDashboardData or a
     * skipped or failed load clears it.
     */
    boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        receptions_quantity = findViewById(R.id.receptions_quantity);
        picking_orders_quantity = findViewById(R.id.picking_orders_quantity);
        inventory_text = findViewById(R.id.inventory_text);
        transfer_dispatch_quantity = findViewById(R.id.transfer_dispatch_quantity);

        reception_card_view = findViewById(R.id.reception_card_view);
        picking_card_view = findViewById(R.id.picking_card_view);
        inventories_card_view = findViewById(R.id.inventories_card_view);
        transfer_location_card_view = findViewById(R.id.transfer_location_card_view);
        MaterialCardView transfer_dispatch_card_view = findViewById(R.id.transfer_dispatch_card_view);
        MaterialCardView invoice_dispatch_card_view = findViewById(R.id.invoice_dispatch_card_view);
        putaway_card_view = findViewById(R.id.putaway_card_view);
        tasks_card_view = findViewById(R.id.tasks_card_view);

        // Each card opens the same screen as its drawer entry in onNavigationItemSelected; the
        // reception card instead asks which kind of reception to open.
        picking_card_view.setOnClickListener(v -> openActivity(PickingOrderActivity.class, true));
        inventories_card_view.setOnClickListener(v -> openActivity(InventoryListActivity.class, true));
        transfer_location_card_view.setOnClickListener(v -> openActivity(LocationTransferActivity.class, true));
        transfer_dispatch_card_view.setOnClickListener(v -> openActivity(TransferRequestActivity.class, true));
        reception_card_view.setOnClickListener(view -> SelectReceptionMode());
        invoice_dispatch_card_view.setOnClickListener(v -> openActivity(InvoiceDispatchSearchActivity.class, true));
        putaway_card_view.setOnClickListener(v -> openActivity(PutAwayListActivity.class, false));
        tasks_card_view.setOnClickListener(v -> openActivity(TaskListActivity.class, false));

        // Tasks and putaway start hidden; SetMenu may later show the putaway card from
        // permissions, while no later step shows the tasks card.
        tasks_card_view.setVisibility(View.GONE);
        putaway_card_view.setVisibility(View.GONE);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen so the header, selections and counts are refreshed;
        // the loading flag turns repeats into no-ops while a load is running.
        SetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        // Close goes through onBackPressed, so an open drawer is closed first instead of finishing
        // the activity.
        if (item.getItemId() == R.id.action_close)
            onBackPressed();

        // Sync reloads counts for the company, cost center and warehouse already chosen, without
        // choosing them again.
        if (item.getItemId() == R.id.action_sync)
            GetDashboardData();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.nav_products)
            openActivity(ProductActivity.class, true);
        else if (item.getItemId() == R.id.nav_locations)
            openActivity(LocationListActivity.class, true);
        else if (item.getItemId() == R.id.nav_locate_products)
            openActivity(LocateProductActivity.class, true);
        else if (item.getItemId() == R.id.nav_receptions)
            SelectReceptionMode();
        else if (item.getItemId() == R.id.nav_picking_orders)
            openActivity(PickingOrderActivity.class, true);
        else if (item.getItemId() == R.id.nav_multi_picking_orders)
            openActivity(MultiPickingActivity.class, true);
        else if (item.getItemId() == R.id.nav_inventories)
            openActivity(InventoryListActivity.class, true);
        else if (item.getItemId() == R.id.nav_location_transfer)
            openActivity(LocationTransferActivity.class, true);
        else if (item.getItemId() == R.id.nav_transfers_dispatch)
            openActivity(TransferRequestActivity.class, true);
        else if (item.getItemId() == R.id.nav_invoice_dispatch)
            openActivity(InvoiceDispatchSearchActivity.class, true);
        else if (item.getItemId() == R.id.nav_update)
            openActivity(UpdateActivity.class, true);
        else if (item.getItemId() == R.id.nav_settings)
            openSettings();
        else if (item.getItemId() == R.id.nav_logout)
            logout(null);
        else if (item.getItemId() == R.id.nav_putaway)
            openActivity(PutAwayListActivity.class, false);
        else if (item.getItemId() == R.id.nav_tasks)
            openActivity(TaskListActivity.class, false);
        // Returning true shows the tapped item as selected, including ids not matched above.
        return true;
    }

    private void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }

    private void SetData() {

        // A load counts as running until the UI step in SetDashboardData, or a skipped or failed
        // load, clears this flag, so onResume calls before then do nothing.
        if (loading) return;

        loading = true;
        // The user is read on each load, so the header name and the UserId sent by
        // GetDashboardData follow the current login.
        LoginManager loginManager = new LoginManager(this);
        user = loginManager.getUser();

        // These views live in the drawer's first header view, not in the activity layout, so they
        // are looked up there.
        View headerView = navigationView.getHeaderView(0);

        TextView user_name_textview = headerView.findViewById(R.id.user_name_textview);
        user_name_textview.setText(user.Name);

        companySpinner = headerView.findViewById(R.id.companySpinner);
        costCenterSpinner = headerView.findViewById(R.id.costCenterSpinner);
        warehouseSpinner = headerView.findViewById(R.id.warehouseSpinner);

        // The rest of the load continues in SetCompanies, which also clears loading if no company
        // exists.
        SetCompanies();

    }

    private void SetCompanies() {
        // A company marked active wins; otherwise Company.read supplies one, which is then stored
        // as active so the next load finds it first.
        company = Company.readActive();
        if (company == null) company = Company.read();
        if (company == null) { loading = false; return; }

        Company.setActive(company);
        // Both selections must be made before GetDashboardData, which checks them for null and
        // sends their codes.
        SetCostCenters(company);
        SetWarehouses(company);
        GetDashboardData();
    }

    private void SetCostCenters(Company company) {
        ArrayList<CostCenter> costCenters;

        // With no company every cost center is read; SetCompanies only calls this with a non-null
        // company.
        if (company != null)
            costCenters = (ArrayList<CostCenter>) CostCenter.readAll(company.CompanyCatalogCode);
        else
            costCenters = (ArrayList<CostCenter>) CostCenter.readAll();

        int activePosition = -1;
        int defaultPosition = -1;

        // Later matches overwrite earlier ones, so the last active and the last default entry win.
        // For entries A (Default=1), B, C (Active=1) this picks index 2; with no Active entry it
        // picks A at index 0; with neither flag set it picks index 0.
        for (int x = 0; x < costCenters.size(); x++) {
            if (costCenters.get(x).Active == 1)
                activePosition = x;

            if (costCenters.get(x).Default == 1)
                defaultPosition = x;
        }

        // Fall back to the default entry, then to the first one
        if (activePosition == -1) activePosition = defaultPosition != -1 ? defaultPosition : 0;
        // An empty list leaves no cost center.
        costCenter = costCenters.isEmpty() ? null : costCenters.get(activePosition);

        // Storing it as active lets the next SetData pick the same cost center first.
        if (costCenter != null)
            CostCenter.setActive(costCenter);
    }

    private void SetWarehouses(Company company) {

        ArrayList<Warehouse> warehouses;
        if (company != null)
            warehouses = (ArrayList<Warehouse>) Warehouse.readAll(company.CompanyCatalogCode);
        else
            warehouses = (ArrayList<Warehouse>) Warehouse.readAll();

        int activePosition = -1;
        int defaultPosition = -1;

        // Same last-match rule as SetCostCenters: with warehouses X (Active=1) and Y (Active=1), Y
        // at index 1 is used.
        for (int x = 0; x < warehouses.size(); x++) {
            if (warehouses.get(x).Active == 1)
                activePosition = x;

            if (warehouses.get(x).Default == 1)
                defaultPosition = x;
        }

        if (activePosition == -1) activePosition = defaultPosition != -1 ? defaultPosition : 0;
        warehouse = warehouses.isEmpty() ? null : warehouses.get(activePosition);

        if (warehouse != null) {
            Warehouse.setActive(warehouse);
            // Transfer and putaway cards are enabled only for warehouses that use locations;
            // SetMenu later also sets their visibility.
            transfer_location_card_view.setEnabled(warehouse.UseLocations);
            putaway_card_view.setEnabled(warehouse.UseLocations);
        }

    }

    private void SetMenu() {
        // A missing warehouse counts as not using locations, which hides location transfer in both
        // the drawer and the cards.
        boolean use_locations = warehouse != null && warehouse.UseLocations;

        if (navigationView != null) {
            if (navigationView.getMenu().findItem(R.id.nav_location_transfer) != null)
                navigationView.getMenu().findItem(R.id.nav_location_transfer).setVisible(use_locations);
        }

        if (transfer_location_card_view != null)
            transfer_location_card_view.setVisibility(use_locations ? View.VISIBLE : View.GONE);

        // Without stored permissions only the location-based items above are changed; the other
        // cards and menu items keep their current state.
        V2Permissions permissions = V2Permissions.read();
        if (permissions == null) return;

        navigationView.getMenu().findItem(R.id.nav_receptions).setVisible(permissions.Reception);
        navigationView.getMenu().findItem(R.id.nav_picking_orders).setVisible(permissions.Picking);
        navigationView.getMenu().findItem(R.id.nav_inventories).setVisible(permissions.InventoryCounting);
        // The putaway menu item needs both the transfer permission and a warehouse that uses
        // locations.
        navigationView.getMenu().findItem(R.id.nav_putaway).setVisible(permissions.WarehouseTransfer && use_locations);

        reception_card_view.setVisibility(permissions.Reception ? View.VISIBLE : View.GONE);
        picking_card_view.setVisibility(permissions.Picking ? View.VISIBLE : View.GONE);
        inventories_card_view.setVisibility(permissions.InventoryCounting ? View.VISIBLE : View.GONE);
        putaway_card_view.setVisibility(permissions.WarehouseTransfer ? View.VISIBLE : View.GONE);

    }

    private void openSettings() {
        // The layout is inflated against parent_layout only for layout parameters and is not
        // attached to it, because the dialog takes the view.
        View contentView = getLayoutInflater()
                .inflate(R.layout.dialog_edit, (ViewGroup) findViewById(R.id.parent_layout), false);
        TextView titleTxt = contentView.findViewById(R.id.titleTxt);
        TextView messageTxt = contentView.findViewById(R.id.messageTxt);
        Button btnYes = contentView.findViewById(R.id.btnYes);
        Button btnNo = contentView.findViewById(R.id.btnNo);
        EditText editText = contentView.findViewById(R.id.editText);
        ImageView imgIcon = contentView.findViewById(R.id.imgIcon);

        imgIcon.setImageResource(R.drawable.ic_password_blue_gray_24);
        // The password input type masks the typed text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setSelection(editText.getText().length());
        titleTxt.setText(getString(R.string.title_activity_settings));
        messageTxt.setText(getString(R.string.password_message));

        // The dialog is kept in settingsDialog so btnNo and onDestroy can dismiss it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(contentView);
        alertDialogBuilder.setCancelable(true);
        settingsDialog = alertDialogBuilder.create();
        // The window title is turned off because the inflated layout carries its own title text.
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        settingsDialog.show();
        btnYes.setOnClickListener(v -> {
            // Input is trimmed, and empty input does nothing, leaving the dialog open without an
            // alert. A match with the stored Setting password opens user settings; any other text
            // shows an invalid-password alert.
            String PasswordStr = editText.getText().toString().trim();
            if (!PasswordStr.isEmpty()) {
                if (PasswordStr.equals(Setting.read().Password))
                    openActivity(UserSettingsActivity.class, true);
                else
                    ShowDialog.Alert(getString(R.string.invalid_pass_tittle), getString(R.string.invalid_pass_message), true);
            }
        });
        btnNo.setOnClickListener(v -> {
            if (settingsDialog.isShowing()) settingsDialog.dismiss();
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        super.onDestroy();
        if (settingsDialog != null && settingsDialog.isShowing())
            settingsDialog.dismiss();
    }

    private void GetDashboardData() {
        // Without all three selections no request can be made, so the guard set by SetData is
        // released here.
        if (company == null || costCenter == null || warehouse == null) { loading = false; return; }
        Repository.showProgressDialog("Cargando datos", getActivity().getString(R.string.please_wait));
        // A new single-thread executor per call runs the connectivity check off the main thread;
        // shutdown below lets that one task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // SetDashboardData and doFinish are handed to V2DashboardDataApi.Get as its callbacks;
            // doFinish hides the progress dialog and releases the loading guard.
            Runnable runnable = this::SetDashboardData;
            Runnable doFinish = () -> {
                Repository.hideProgressDialog();
                loading = false;
            };
            Runnable isAvailable = () -> V2DashboardDataApi.Get(company.CompanyCode, costCenter.CostCenterCode, warehouse.WarehouseCode, user.UserId, runnable, doFinish);
            Runnable isUnavailable = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                loading = false;
            };

            // isAvailable sends the request with the active codes and user id; isUnavailable hides
            // the progress dialog, shows a not-connected toast and releases the guard.
            Connectivity.isNetworkAvailable(false, isAvailable, isUnavailable);

            // setResult is posted to the main looper rather than called from the worker thread.
            handler.post(() -> setResult(Activity.RESULT_OK));
        });
        executor.shutdown();
    }

    private void SetDashboardData() {
        // The stored counts are read on a worker thread and every view change is posted back to
        // the main thread, since views may only be touched there.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            dashboardData = V2DashboardData.read();

            handler.post(() -> {

                if (dashboardData != null) {
                    // The receptions card shows purchase-order and transfer receptions together:
                    // Receptions 3 and TransferDispatches 2 show 5, which SelectReceptionMode
                    // splits into its two options.
                    receptions_quantity.setText(String.valueOf(dashboardData.Receptions + dashboardData.TransferDispatches));
                    picking_orders_quantity.setText(String.valueOf(dashboardData.PickingOrders));
                    // Inventories is shown as opened or not opened rather than as a count.
                    inventory_text.setText(dashboardData.Inventories > 0 ? getActivity().getString(R.string.inventory_opened) : getActivity().getString(R.string.inventory_not_opened));
                    transfer_dispatch_quantity.setText(String.valueOf(dashboardData.TransferRequests));
                }

                // SetMenu runs even when no counts were read, so visibility still follows the
                // warehouse and permissions.
                SetMenu();

                Repository.hideProgressDialog();
                // Here the SetData guard is cleared after the views and menu are updated.
                loading = false;

            });

        });
        executor.shutdown();
    }

    private void SelectReceptionMode() {
        // Counts come from the last load; before any load both options read zero.
        String PurchaseOrderOption = dashboardData != null ? "Orden de compra [ " + dashboardData.Receptions + "]" : "Orden de compra [0]";
        String TransferDispatchOption = dashboardData != null ? "Transferencia de almacén [ " + dashboardData.TransferDispatches + "]" : "Transferencia de almacén [0]";

        CharSequence[] options = {PurchaseOrderOption, TransferDispatchOption};
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle("Recepción de mercancías")
                .setItems(options, (dialogInterface, option) -> {
                    // option is the tapped index in options, so 0 is purchase orders and 1 is
                    // transfer dispatches.
                    if (option == 0) {
                        openActivity(PurchaseOrderListActivity.class, true);
                    } else if (option == 1) {
                        openActivity(TransferDispatchListActivity.class, true);
                    }
                })
                .show();
    }
}
