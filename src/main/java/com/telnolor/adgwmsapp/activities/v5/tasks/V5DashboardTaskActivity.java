/*
 * Runs the warehouse app's main dashboard screen. Each resume reads the active company, cost
 * center and warehouse from local storage, fetches task settings for that company and warehouse,
 * and then shows one of two views: a list of tasks assigned to the user, or a grid of module cards
 * with pending counts. Task settings are cached in SharedPreferences per company and warehouse, so
 * the same view can be chosen when the request fails. Tapping a task first checks whether a
 * different task is already active, then sends the task by its type to the matching execution
 * screen, sometimes after loading its details to choose between the pickup and placement step. A
 * loading flag shared by every refresh path stops refreshes from overlapping, and each path must
 * clear it when it ends.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.product.ProductActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocateProductActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocationListActivity;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferActivity;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingActivity;
import com.telnolor.adgwmsapp.activities.v2.picking.PickingOrderActivity;
import com.telnolor.adgwmsapp.activities.v2.settings.UpdateActivity;
import com.telnolor.adgwmsapp.activities.v2.settings.UserSettingsActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchListActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferRequestActivity;
import com.telnolor.adgwmsapp.activities.v3.invoice_dispatch.InvoiceDispatchSearchActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventoryModeActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventorySelectionActivity;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayListActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer.LocationTransferPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer.LocationTransferPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferReceptionTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.truckload.V5TruckLoadActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5AssignedTaskAdapter;
import com.telnolor.adgwmsapp.api.v2.settings.V2DashboardDataApi;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2DashboardData;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v5.ActiveTaskSummary;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.models.v5.V5TaskSettings;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.CheckUpdates;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.LoginManager;
import com.telnolor.adgwmsapp.utils.PalletQrHelper;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dashboard de Tareas.
 */
public class V5DashboardTaskActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Navigation drawer. onBackPressed closes it first when it is open, and every drawer item
     * selection closes it afterwards.
     */
    private DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Pull-to-refresh reruns SetData. Its spinner is turned on at the start of SetData and turned
     * off wherever the loading flag is cleared.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Count labels on the legacy module grid, filled only by SetLegacyDashboardData. Any of them
     * may be null when the layout lacks it, so each write is null-checked.
     */
    private TextView receptions_quantity;
    private TextView picking_orders_quantity;
    private TextView inventory_text;
    private TextView transfer_dispatch_quantity;

    /**
     * The task-list container and the legacy card grid are shown one at a time.
     * FetchTaskSettingsAndRender toggles them from the RequireTaskAssignment setting, or from the
     * cached copy when the request fails.
     */
    private View layoutTasksContainer;
    private View layoutLegacyGridContainer;
    private TextView tvTasksHeaderTitle;
    private TextView tvTasksCountBadge;
    private TextView tvEmptyTasks;
    private RecyclerView rvAssignedTasks;

    /**
     * Adapter for the assigned tasks. On a failed refresh its item count decides what happens: an
     * empty list is replaced by an error message, while a non-empty list stays on screen and a
     * toast is shown.
     */
    private V5AssignedTaskAdapter taskAdapter;

    private MaterialCardView reception_card_view;
    private MaterialCardView picking_card_view;
    private MaterialCardView inventories_card_view;
    private MaterialCardView transfer_location_card_view;
    private MaterialCardView putaway_card_view;
    private MaterialCardView tasks_card_view;

    /**
     * Active context, resolved again on each SetData. Company, warehouse and user are null-checked
     * before any request that needs their codes.
     */
    private User user;
    private Company company;
    private CostCenter costCenter;
    private Warehouse warehouse;

    /**
     * Last legacy dashboard counts. SelectReceptionMode reads them to label its choices, so they
     * stay null, and the labels show 0, until a legacy dashboard load has run in task-list mode.
     */
    private V2DashboardData dashboardData;

    /**
     * True while a refresh is running. SetData returns early when it is set, and every success,
     * error or early-exit path below clears it together with the refresh spinner.
     */
    private boolean loading;
    /**
     * Password dialog opened from the drawer. It is kept in a field so the No button and onDestroy
     * can dismiss it.
     */
    private Dialog settingsDialog;

    /**
     * Holds the text the layout gives the empty-task view. It is captured in onCreate so
     * LoadAssignedTasks can restore it after an error message has replaced it.
     */
    private CharSequence defaultEmptyTasksText = "";
    /**
     * Limits the required-update check to once per activity instance, even though SetData runs on
     * every resume and every manual sync.
     */
    private boolean updateCheckTriggered = false;

    /**
     * SharedPreferences file name for the task settings cache, whose entries are keyed per company
     * and warehouse.
     */
    private static final String PREFS_TASK_SETTINGS = "v5_task_settings_cache";

    /**
     * Only binds views and click handlers. Data loading is left to onResume, which runs after
     * onCreate and again each time the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_dashboard_task);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this::SetData);

        layoutTasksContainer = findViewById(R.id.layout_tasks_container);
        layoutLegacyGridContainer = findViewById(R.id.layout_legacy_grid_container);
        // The grid starts hidden. FetchTaskSettingsAndRender shows the right container once
        // settings arrive from the server or from the cache.
        if (layoutLegacyGridContainer != null) layoutLegacyGridContainer.setVisibility(View.GONE);

        tvTasksHeaderTitle = findViewById(R.id.tv_tasks_header_title);
        tvTasksCountBadge = findViewById(R.id.tv_tasks_count_badge);
        tvEmptyTasks = findViewById(R.id.tv_empty_tasks);
        // Captures the empty text only when the view exists, so defaultEmptyTasksText stays an
        // empty string otherwise.
        if (tvEmptyTasks != null) {
            defaultEmptyTasksText = tvEmptyTasks.getText();
        }
        rvAssignedTasks = findViewById(R.id.rv_assigned_tasks);
        rvAssignedTasks.setLayoutManager(new LinearLayoutManager(this));
        taskAdapter = new V5AssignedTaskAdapter(this);
        // Tapping a row goes through onTaskSelected, which applies the active-task lock before
        // anything is launched.
        taskAdapter.setCallback(this::onTaskSelected);
        rvAssignedTasks.setAdapter(taskAdapter);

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

        // Each card is optional in the layout, so a listener is attached only to cards that exist.
        // The boolean passed to openActivity differs from one target screen to another.
        if (picking_card_view != null) {
            picking_card_view.setOnClickListener(v -> openActivity(PickingOrderActivity.class, true));
        }

        if (inventories_card_view != null) {
            inventories_card_view.setOnClickListener(v ->
                    openActivity(V5InventorySelectionActivity.class, false));
        }

        if (transfer_location_card_view != null) {
            transfer_location_card_view.setOnClickListener(v ->
                    openActivity(LocationTransferActivity.class, true));
        }

        if (transfer_dispatch_card_view != null) {
            transfer_dispatch_card_view.setOnClickListener(v ->
                    openActivity(TransferRequestActivity.class, true));
        }

        if (reception_card_view != null) {
            // The reception card opens a chooser between purchase orders and warehouse transfers
            // instead of going straight to a screen.
            reception_card_view.setOnClickListener(v -> SelectReceptionMode());
        }

        if (invoice_dispatch_card_view != null) {
            invoice_dispatch_card_view.setOnClickListener(v ->
                    openActivity(InvoiceDispatchSearchActivity.class, true));
        }

        if (putaway_card_view != null) {
            putaway_card_view.setOnClickListener(v ->
                    openActivity(PutAwayListActivity.class, false));

            // The put-away card gets a listener but is hidden at once. SetWarehouses still changes
            // its enabled state.
            putaway_card_view.setVisibility(View.GONE);
        }

        if (tasks_card_view != null) {
            tasks_card_view.setOnClickListener(v ->
                    openActivity(TaskListActivity.class, false));
            // The task list card is hidden the same way, right after its listener is attached.
            tasks_card_view.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads everything whenever the screen returns to the foreground, for example after a task
     * screen closes, so counts and the assigned list show the work just done. If a refresh is
     * still running, SetData's loading guard drops this call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close reuses the back logic: it closes an open drawer first, and otherwise finishes the
        // activity. Sync reruns SetData, which ignores the request while a refresh is running.
        if (item.getItemId() == R.id.action_close) onBackPressed();
        if (item.getItemId() == R.id.action_sync) SetData();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so pressing back while the drawer is open
        // only closes the drawer.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Maps drawer ids to screens. The drawer's location-transfer item opens
        // LocationTransferPickupActivity, while the grid card opens LocationTransferActivity. An
        // id with no match just closes the drawer.
        int id = item.getItemId();

        if (id == R.id.nav_products) {
            openActivity(ProductActivity.class, true);
        } else if (id == R.id.nav_locations) {
            openActivity(LocationListActivity.class, true);
        } else if (id == R.id.nav_locate_products) {
            openActivity(LocateProductActivity.class, true);
        } else if (id == R.id.nav_receptions) {
            SelectReceptionMode();
        } else if (id == R.id.nav_picking_orders) {
            openActivity(PickingOrderActivity.class, true);
        } else if (id == R.id.nav_multi_picking_orders) {
            openActivity(MultiPickingActivity.class, true);

        } else if (id == R.id.nav_inventories) {
            openActivity(V5InventorySelectionActivity.class, false);
        } else if (id == R.id.nav_location_transfer) {
            openActivity(LocationTransferPickupActivity.class, false);
        } else if (id == R.id.nav_transfers_dispatch) {
            openActivity(TransferRequestActivity.class, true);
        } else if (id == R.id.nav_invoice_dispatch) {
            openActivity(InvoiceDispatchSearchActivity.class, true);
        } else if (id == R.id.nav_truck_load) {
            openActivity(V5TruckLoadActivity.class, false);
        } else if (id == R.id.nav_update) {
            openActivity(UpdateActivity.class, true);
        } else if (id == R.id.nav_settings) {
            openSettings();
        } else if (id == R.id.nav_logout) {
            logout(null);
        }

        // The drawer closes after every selection, and returning true marks the item as handled.
        if (drawer != null) drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Entry point for every refresh. It guards against overlap, shows the logged-in user's name in
     * the drawer header, then starts the chain that resolves company, cost center and warehouse
     * and loads task settings, followed by the one-time update check.
     */
    private void SetData() {
        if (loading) return;

        loading = true;
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);

        // The user is read again from LoginManager on each refresh rather than kept from an
        // earlier resume, and a null user only skips the header text here.
        user = new LoginManager(this).getUser();

        // Only the first header view of the navigation drawer is looked up for the name label.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            TextView user_name_textview = headerView.findViewById(R.id.user_name_textview);
            if (user_name_textview != null && user != null) {
                user_name_textview.setText(user.Name);
            }
        }

        SetCompanies();
        // Starts after SetCompanies has begun its requests, whatever their outcome.
        checkRequiredUpdate();
    }

    /**
     * When CheckUpdates' background check invokes its callback, the dashboard opens UpdateActivity
     * with search_update set to "1" and then finishes itself. The flag is set before the check
     * starts, so later resumes don't start another one.
     */
    private void checkRequiredUpdate() {
        if (updateCheckTriggered) return;
        updateCheckTriggered = true;

        // Registers this activity with Repository before the background check begins.
        Repository.setActivity(this);
        CheckUpdates.checkInBackground(() -> runOnUiThread(() -> {
            // The callback can arrive after the user has left the screen, so a finishing or
            // destroyed activity skips the redirect.
            if (isFinishing() || isDestroyed()) return;

            Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtra("search_update", "1");
            startActivity(intent);
            finish();
        }));
    }

    /**
     * Prefers the company flagged as active and falls back to Company.read(). With no company at
     * all the refresh ends here, and the screen keeps whatever it showed before.
     */
    private void SetCompanies() {
        company = Company.readActive();
        if (company == null) {
            company = Company.read();
        }

        if (company == null) {
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Saves the chosen company as active so the next readActive finds it. Cost center and
        // warehouse are then resolved synchronously, before the settings request, because that
        // request needs the warehouse code.
        Company.setActive(company);
        SetCostCenters(company);
        SetWarehouses(company);

        FetchTaskSettingsAndRender();
    }

    /**
     * Picks the cost center to mark active: the last entry with Active == 1, else the last with
     * Default == 1, else the first. For example, Active flags [0,0,0] with Default flags [0,1,0]
     * choose index 1, and Active flags [1,0,1] choose index 2.
     */
    private void SetCostCenters(Company company) {
        ArrayList<CostCenter> costCenters = company != null
                ? (ArrayList<CostCenter>) CostCenter.readAll(company.CompanyCatalogCode)
                : (ArrayList<CostCenter>) CostCenter.readAll();

        int activePosition = -1;
        int defaultPosition = -1;
        for (int x = 0; x < costCenters.size(); x++) {
            if (costCenters.get(x).Active == 1) activePosition = x;
            if (costCenters.get(x).Default == 1) defaultPosition = x;
        }

        if (activePosition == -1) activePosition = defaultPosition != -1 ? defaultPosition : 0;

        // An empty list leaves costCenter as it was after the previous refresh (null on the first
        // run), and a null cost center makes GetDashboardData end the refresh early.
        if (!costCenters.isEmpty()) {
            costCenter = costCenters.get(activePosition);
            if (costCenter != null) CostCenter.setActive(costCenter);
        }
    }

    /**
     * Uses the same selection rule as SetCostCenters: last Active entry, else last Default entry,
     * else index 0, over the warehouses of the given company.
     */
    private void SetWarehouses(Company company) {
        ArrayList<Warehouse> warehouses = company != null
                ? (ArrayList<Warehouse>) Warehouse.readAll(company.CompanyCatalogCode)
                : (ArrayList<Warehouse>) Warehouse.readAll();

        int activePosition = -1;
        int defaultPosition = -1;
        for (int x = 0; x < warehouses.size(); x++) {
            if (warehouses.get(x).Active == 1) activePosition = x;
            if (warehouses.get(x).Default == 1) defaultPosition = x;
        }

        if (activePosition == -1) activePosition = defaultPosition != -1 ? defaultPosition : 0;

        if (!warehouses.isEmpty()) {
            warehouse = warehouses.get(activePosition);
            if (warehouse != null) {
                Warehouse.setActive(warehouse);
                // Location-based cards are disabled when the chosen warehouse doesn't use
                // locations. ConfigureNavigationMenu applies the same flag to the drawer.
                if (transfer_location_card_view != null) {
                    transfer_location_card_view.setEnabled(warehouse.UseLocations);
                }
                if (putaway_card_view != null) {
                    putaway_card_view.setEnabled(warehouse.UseLocations);
                }
            }
        }
    }

    /**
     * Requests task settings and chooses the screen mode from them. RequireTaskAssignment shows
     * the assigned-task list, and any other case shows the legacy grid and loads its counts. If
     * the request fails, the cached settings for the same company and warehouse choose the mode
     * instead.
     */
    private void FetchTaskSettingsAndRender() {
        if (company == null || warehouse == null) {
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The company code prefers CompanyCode and falls back to CompanyCatalogCode.
        // GetDashboardData uses the opposite preference when it builds its catalog code.
        String companyCode = (company.CompanyCode != null && !company.CompanyCode.isEmpty()) ? company.CompanyCode : company.CompanyCatalogCode;
        String warehouseCode = warehouse.WarehouseCode;

        Runnable onSettingsSuccess = () -> {
            // Reads the static field that GetTaskSettings fills before it runs this callback.
            // openTransferDispatchTask reads the same field later to get
            // TransferOriginAutoConfirm.
            V5TaskSettings settings = V5TaskApi.taskSettings;
            // Persistir el último settings recibido en caché local (para uso sin conectividad)
            if (settings != null) {
                saveCachedTaskSettings(companyCode, warehouseCode, settings);
            }
            // Null settings fall into the legacy branch. This path doesn't clear the loading flag
            // itself; LoadAssignedTasks or GetDashboardData does.
            if (settings != null && settings.RequireTaskAssignment) {
                layoutTasksContainer.setVisibility(View.VISIBLE);
                layoutLegacyGridContainer.setVisibility(View.GONE);
                LoadAssignedTasks();
            } else {
                layoutTasksContainer.setVisibility(View.GONE);
                layoutLegacyGridContainer.setVisibility(View.VISIBLE);
                GetDashboardData();
            }
            // The drawer is configured from the same settings that chose the container, right
            // after the follow-up load has started.
            ConfigureNavigationMenu(settings);
        };

        Runnable onSettingsError = () -> {
            // Sin conectividad: intentar cargar el último TaskSettings guardado
            V5TaskSettings cached = loadCachedTaskSettings(companyCode, warehouseCode);
            if (cached.RequireTaskAssignment) {
                layoutTasksContainer.setVisibility(View.VISIBLE);
                layoutLegacyGridContainer.setVisibility(View.GONE);
                // A list loaded by an earlier refresh stays on screen. Only an empty list is
                // replaced by the offline message.
                if (taskAdapter.getItemCount() == 0) {
                    rvAssignedTasks.setVisibility(View.GONE);
                    tvEmptyTasks.setText("Sin conexión con el servidor.\nDesliza hacia abajo o pulsa sincronizar para reintentar.");
                    tvEmptyTasks.setVisibility(View.VISIBLE);
                    tvTasksCountBadge.setText("Sin conexión");
                } else {
                    Toast.makeText(this, "Sin conexión con el servidor. Mostrando últimos datos.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Modo legacy: mostrar el menú normal sin bloquear
                layoutTasksContainer.setVisibility(View.GONE);
                layoutLegacyGridContainer.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Sin conexión con el servidor.", Toast.LENGTH_SHORT).show();
            }
            ConfigureNavigationMenu(cached);
            // No follow-up load runs on this path, so the loading flag and the spinner are cleared
            // here directly.
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        };

        V5TaskApi.GetTaskSettings(companyCode, warehouseCode, onSettingsSuccess, onSettingsError);
    }

    /**
     * Stores the settings as Gson JSON under the key settings_<companyCode>_<warehouseCode>, with
     * a null code written as empty text; for example, company "01" and warehouse "B1" give
     * "settings_01_B1". apply() writes asynchronously, and any exception is swallowed so a cache
     * failure never interrupts rendering.
     */
    private void saveCachedTaskSettings(String companyCode, String warehouseCode, V5TaskSettings settings) {
        try {
            SharedPreferences prefs =
                    getSharedPreferences(PREFS_TASK_SETTINGS, MODE_PRIVATE);
            String key = "settings_" + (companyCode != null ? companyCode : "")
                    + "_" + (warehouseCode != null ? warehouseCode : "");
            prefs.edit().putString(key, new Gson().toJson(settings)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same key scheme as saveCachedTaskSettings. A missing, empty or unparseable entry,
     * or any exception while reading or parsing, falls through to a fresh V5TaskSettings, so
     * callers always get an object.
     */
    private V5TaskSettings loadCachedTaskSettings(String companyCode, String warehouseCode) {
        try {
            SharedPreferences prefs =
                    getSharedPreferences(PREFS_TASK_SETTINGS, MODE_PRIVATE);
            String key = "settings_" + (companyCode != null ? companyCode : "")
                    + "_" + (warehouseCode != null ? warehouseCode : "");
            String json = prefs.getString(key, null);
            if (json != null && !json.isEmpty()) {
                V5TaskSettings parsed = new Gson().fromJson(json, V5TaskSettings.class);
                if (parsed != null) return parsed;
            }
        } catch (Exception ignored) {}
        return new V5TaskSettings();
    }

    /**
     * Loads the legacy grid counts, and needs company, cost center, warehouse and user; if any is
     * missing the refresh ends. The request starts from a background thread.
     * SetLegacyDashboardData is the success runnable and runnableProgress is the one that ends the
     * refresh, and both clear the loading flag.
     */
    private void GetDashboardData() {
        if (company == null || costCenter == null || warehouse == null || user == null) {
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Each call creates a new single-thread executor. Calling shutdown() right after execute
        // lets the submitted task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Runnable runnable = this::SetLegacyDashboardData;
            Runnable runnableProgress = () -> {
                loading = false;
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            };
            // The catalog code prefers CompanyCatalogCode and falls back to CompanyCode when the
            // first is null or empty.
            String catalogCode = company.CompanyCatalogCode != null && !company.CompanyCatalogCode.isEmpty()
                    ? company.CompanyCatalogCode
                    : company.CompanyCode;
            Runnable runnableApi = () -> V2DashboardDataApi.Get(
                    catalogCode,
                    costCenter.CostCenterCode,
                    warehouse.WarehouseCode,
                    user.UserId,
                    runnable,
                    runnableProgress
            );
            // Connectivity.isNetworkAvailable receives the API call and the runnable that ends the
            // refresh.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableProgress);
        });
        executor.shutdown();
    }

    /**
     * Fetches the tasks assigned to the user in the current company and warehouse and fills the
     * list. It also publishes a summary of the primary active task in V5TaskApi.activeTaskSummary
     * for other screens to read; an empty list, or no active task, sets that summary to null.
     */
    private void LoadAssignedTasks() {
        if (company == null || warehouse == null || user == null) {
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }

        String companyCode = (company.CompanyCode != null && !company.CompanyCode.isEmpty()) ? company.CompanyCode : company.CompanyCatalogCode;
        String warehouseCode = warehouse.WarehouseCode;

        Runnable onSuccess = () -> {
            List<V5TaskHeader> tasks = V5TaskApi.assignedTasks;
            if (tasks == null || tasks.isEmpty()) {
                taskAdapter.set(new ArrayList<>());
                rvAssignedTasks.setVisibility(View.GONE);
                // Restores the layout's empty text in case an earlier error message replaced it.
                // An empty default leaves the current text as it is.
                if (defaultEmptyTasksText != null && defaultEmptyTasksText.length() > 0) {
                    tvEmptyTasks.setText(defaultEmptyTasksText);
                }
                tvEmptyTasks.setVisibility(View.VISIBLE);
                tvTasksCountBadge.setText("0 Tareas");
                V5TaskApi.activeTaskSummary = null;
            } else {
                taskAdapter.set(tasks);
                rvAssignedTasks.setVisibility(View.VISIBLE);
                tvEmptyTasks.setVisibility(View.GONE);
                // The badge shows the count, so three tasks give "3 Tarea(s)".
                tvTasksCountBadge.setText(tasks.size() + " Tarea(s)");
                
                // TaskLockDialogHelper decides which task counts as the primary active one. The
                // summary copies its id, type, document number and status, plus a progress
                // percentage from calculateTaskProgress.
                V5TaskHeader active = TaskLockDialogHelper.findPrimaryActiveTask(tasks);
                if (active != null) {
                    V5TaskApi.activeTaskSummary = new ActiveTaskSummary();
                    V5TaskApi.activeTaskSummary.HasActiveTask = true;
                    V5TaskApi.activeTaskSummary.ActiveTaskId = active.Id;
                    V5TaskApi.activeTaskSummary.TaskType = active.TaskType;
                    V5TaskApi.activeTaskSummary.DocNumber = active.DocNumber;
                    V5TaskApi.activeTaskSummary.ProgressPercentage = calculateTaskProgress(active);
                    V5TaskApi.activeTaskSummary.Status = active.Status;
                } else {
                    V5TaskApi.activeTaskSummary = null;
                }
            }
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        };

        Runnable onError = () -> {
            // Follows the same rule as the offline settings path: a non-empty list stays with a
            // toast, and an empty list is replaced by the error text and a "Sin conexión" badge.
            if (taskAdapter.getItemCount() == 0) {
                rvAssignedTasks.setVisibility(View.GONE);
                tvEmptyTasks.setText("No se pudieron cargar las tareas.\nDesliza hacia abajo o pulsa sincronizar para reintentar.");
                tvEmptyTasks.setVisibility(View.VISIBLE);
                tvTasksCountBadge.setText("Sin conexión");
            } else {
                Toast.makeText(this, "Error de conexión al actualizar tareas.", Toast.LENGTH_SHORT).show();
            }
            loading = false;
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        };

        V5TaskApi.GetAssignedTasks(companyCode, warehouseCode, user.UserId, onSuccess, onError);
    }

    /**
     * Configura los ítems del menú lateral según permisos del usuario (V2Permissions) y
     * la configuración de tareas V5 (TaskSettings).
     *
     * Con RequireTaskAssignment activo, Recepción, Pedidos e Inventario se ocultan cuando
     * su modo de tarea respectivo (TaskModeReception, TaskModePicking, TaskModeInventory)
     * está activo. Sin RequireTaskAssignment, el menú depende solo de V2Permissions.
     *
     * Al final, Put Away y Tareas quedan siempre ocultos, Transferencia Interna depende
     * de que el almacén use ubicaciones y Carga Camión queda siempre visible.
     */
    private void ConfigureNavigationMenu(V5TaskSettings settings) {
        // Permissions may be null when none are stored. In task mode a null value means no
        // restriction; in the other mode it leaves the reception, picking and inventory items at
        // their previous visibility.
        V2Permissions permissions = V2Permissions.read();

        // With no warehouse resolved, location-based items are treated as unavailable.
        boolean useLoc = warehouse != null ? warehouse.UseLocations : false;

        Menu menu = navigationView.getMenu();

        // With task assignment required and TaskModeReception on, Receptions is hidden whatever
        // the permission says. With TaskModeReception off, it follows permissions.Reception, or is
        // shown when permissions are null. Picking and inventories follow the same pattern with
        // their own modes.
        if (settings != null && settings.RequireTaskAssignment) {
            // RequireTaskAssignment = ON: si el modo respectivo está activo, ocultar el módulo.

            // ====  RECEPCIÓN  |  PEDIDOS COMPRA  ====
            menu.findItem(R.id.nav_receptions).setVisible(!settings.TaskModeReception && (permissions == null || permissions.Reception));

            // ====  PEDIDOS DE VENTA PICKING  ====
            menu.findItem(R.id.nav_picking_orders).setVisible(!settings.TaskModePicking && (permissions == null || permissions.Picking));

            // ====  INVENTARIO DE STOCK  ====
            menu.findItem(R.id.nav_inventories).setVisible(!settings.TaskModeInventory && (permissions == null || permissions.InventoryCounting));

            // ====  TRANSFERENCIA INTERNA  ====
            menu.findItem(R.id.nav_location_transfer).setVisible(useLoc);

            // ====  PUT AWAY  ====
            menu.findItem(R.id.nav_putaway).setVisible(!settings.TaskModePutAway && useLoc && (permissions == null || permissions.WarehouseTransfer));

            // ====  LISTADO DE TAREAS  ====
            menu.findItem(R.id.nav_tasks).setVisible(true);

            menu.findItem(R.id.nav_putaway).setVisible(true);
            menu.findItem(R.id.nav_tasks).setVisible(true);
        } else {
            // RequireTaskAssignment = OFF: comportamiento basado en permisos de V2Permissions.
            if (permissions != null) {
                menu.findItem(R.id.nav_receptions).setVisible(permissions.Reception);
                menu.findItem(R.id.nav_picking_orders).setVisible(permissions.Picking);
                menu.findItem(R.id.nav_inventories).setVisible(permissions.InventoryCounting);
                menu.findItem(R.id.nav_location_transfer).setVisible(useLoc);
                menu.findItem(R.id.nav_putaway).setVisible(permissions.WarehouseTransfer && useLoc);
                menu.findItem(R.id.nav_tasks).setVisible(true);
            } else {
                // Fallback si no hay permisos cacheados: mostrar solo transferencia según useLoc.
                menu.findItem(R.id.nav_location_transfer).setVisible(useLoc);
            }
        }

        // Put Away y Tareas siempre ocultos en el menú lateral
        menu.findItem(R.id.nav_putaway).setVisible(false); 
        menu.findItem(R.id.nav_tasks).setVisible(false);

        if (menu.findItem(R.id.nav_location_transfer) != null) {
            menu.findItem(R.id.nav_location_transfer).setVisible(useLoc);
        }

        if (menu.findItem(R.id.nav_truck_load) != null) {
            menu.findItem(R.id.nav_truck_load).setVisible(true);
        }
    }

    private void GetLegacyDashboardData() {
        GetDashboardData();
    }

    /**
     * Runs as the success callback of V2DashboardDataApi.Get and reads the counts from
     * V2DashboardData.read(). The receptions label adds purchase receptions and transfer
     * dispatches, so 3 and 2 show "5". The refresh ends here whether or not data was found.
     */
    private void SetLegacyDashboardData() {
        dashboardData = V2DashboardData.read();
        if (dashboardData != null) {
            if (receptions_quantity != null)
                receptions_quantity.setText(String.valueOf(dashboardData.Receptions + dashboardData.TransferDispatches));
            if (picking_orders_quantity != null)
                picking_orders_quantity.setText(String.valueOf(dashboardData.PickingOrders));
            if (inventory_text != null) {
                // Inventory shows only an opened or not-opened text: any positive count means
                // opened.
                inventory_text.setText(dashboardData.Inventories > 0
                        ? getString(R.string.inventory_opened)
                        : getString(R.string.inventory_not_opened));
            }
            if (transfer_dispatch_quantity != null)
                transfer_dispatch_quantity.setText(String.valueOf(dashboardData.TransferRequests));
        }

        loading = false;
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Inventory tasks skip the lock and open at once. Any other task is checked against the
     * primary active task in the last loaded list. If a different task is active, a dialog shows
     * it with its progress and offers to continue that task; the selected task isn't opened from
     * the dialog. Otherwise the selected task opens.
     */
    private void onTaskSelected(V5TaskHeader task) {
        if (task == null) return;

        // The type is upper-cased and trimmed, so " inventory_count" matches too; launchTask
        // applies the same normalization.
        String taskType = task.TaskType != null ? task.TaskType.toUpperCase().trim() : "";
        if ("INVENTORY_COUNT".equals(taskType) || "PHYSICAL_INVENTORY".equals(taskType)) {
            launchTask(task);
            return;
        }

        V5TaskHeader primaryActive = TaskLockDialogHelper.findPrimaryActiveTask(V5TaskApi.assignedTasks);
        // Comparing ids lets the user reopen the task that is itself the active one without seeing
        // the dialog.
        if (primaryActive != null && primaryActive.Id != task.Id) {
            int pct = calculateTaskProgress(primaryActive);

            TaskLockDialogHelper.showDashboardTaskLockedDialog(
                this,
                primaryActive,
                pct,
                () -> launchTask(primaryActive), // Si quiere continuar, le lanza la task activa
                null                             // Si canceló, no hace nada
            );
        } else {
            // Sin otra tarea activa: abrir la seleccionada
            launchTask(task);
        }
    }

    private V5TaskHeader findActiveTask(int excludeTaskId) {
        V5TaskHeader primary = TaskLockDialogHelper.findPrimaryActiveTask(V5TaskApi.assignedTasks);
        if (primary != null && primary.Id != excludeTaskId) {
            return primary;
        }
        return null;
    }

    /**
     * Calcula el progreso de la tarea en porcentaje basado en los detalles y ejecuciones.
     */
    private int calculateTaskProgress(V5TaskHeader task) {
        if (task == null) return 0;
        double totalExpected = 0;
        double totalPlaced = 0;
        double totalPicked = 0;

        // Sums the expected quantity over all details and splits processed quantity by step:
        // PICKUP executions count as picked, and every other step type counts as placed.
        if (task.Details != null) {
            for (V5TaskDetail d : task.Details) {
                totalExpected += d.ExpectedQuantity;
                if (d.Executions != null) {
                    for (V5TaskExecution ex : d.Executions) {
                        if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                            totalPicked += ex.ProcessedQuantity;
                        } else {
                            totalPlaced += ex.ProcessedQuantity;
                        }
                    }
                }
            }
        }

        // A task with no positive expected quantity reports 0, which also avoids dividing by zero.
        if (totalExpected <= 0) return 0;

        String taskType = task.TaskType != null ? task.TaskType.toUpperCase().trim() : "";
        boolean isPutAway = "PUTAWAY".equalsIgnoreCase(taskType);
        boolean isPickingBusiness = "PICKING".equalsIgnoreCase(taskType) ||
                                    "PICKING_ORDER".equalsIgnoreCase(taskType) ||
                                    "WAVE".equalsIgnoreCase(taskType) ||
                                    "OLA".equalsIgnoreCase(taskType) ||
                                    "TRANSFER_DISPATCH".equalsIgnoreCase(taskType) ||
                                    "LOCATION_TRANSFER".equalsIgnoreCase(taskType) ||
                                    "INTERNAL_TRANSFER".equalsIgnoreCase(taskType);

        // Two-step task types average the pickup and placement percentages, each capped at 100.
        // For example, expected 20, picked 20 and placed 10 give (100 + 50) / 2 = 75. Other types
        // use placement only, so placed 15 of 20 gives 75, and placing more than expected still
        // gives 100.
        if (isPutAway || isPickingBusiness) {
            double pickPct = Math.min(100, (totalPicked / totalExpected) * 100);
            double placePct = Math.min(100, (totalPlaced / totalExpected) * 100);
            return (int) Math.round((pickPct + placePct) / 2);
        } else {
            return (int) Math.min(100, Math.round((totalPlaced / totalExpected) * 100));
        }
    }

    /**
     * Metodo que realiza el lanzamiento final de la tarea seleccionada.
     */
    private void launchTask(V5TaskHeader task) {
        if (task == null) return;
        // The type is upper-cased and trimmed so the switch matches regardless of case. A null or
        // unrecognized type goes to the generic TaskDetailActivity.
        String type = task.TaskType != null ? task.TaskType.toUpperCase().trim() : "";

        switch (type) {
            case "RECEPTION": {
                Intent intent = new Intent(this, ReceptionTaskActivity.class);
                // Each value is put under both a capitalized and a lower-camel key, so the
                // receiving screen finds it under either name.
                intent.putExtra("TASK_ID", task.Id);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("DocNumber", task.DocNumber);
                intent.putExtra("docNumber", task.DocNumber);
                intent.putExtra("CompanyCode", task.CompanyCode);
                intent.putExtra("companyCode", task.CompanyCode);
                // Reception uses the origin warehouse as its working warehouse.
                intent.putExtra("WarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                intent.putExtra("CostCenterCode", task.CostCenterCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("UserId", task.AssignedUserId);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("UsePallets", task.UsePallets);
                startActivity(intent);
                break;
            }
            // Put-away, picking and transfer dispatch go through helpers, some of which load the
            // task's details before choosing a screen.
            case "PUTAWAY": {
                openPutAwayTask(task);
                break;
            }
            case "PICKING": {
                openPickingTask(task);
                break;
            }
            case "TRANSFER_DISPATCH": {
                openTransferDispatchTask(task);
                break;
            }
            case "LOCATION_TRANSFER":
            case "INTERNAL_TRANSFER": {
                Intent intent = new Intent(this, LocationTransferPlacementActivity.class);
                // TASK_HEADER carries the whole task object, which compiles only because
                // V5TaskHeader is Serializable or Parcelable.
                intent.putExtra("TASK_HEADER", task);
                intent.putExtra("TASK_ID", task.Id);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("companyCode", task.CompanyCode);
                // The warehouse falls back to the destination when the task has no origin
                // warehouse.
                intent.putExtra("warehouseCode", task.OriginWarehouseCode != null ? task.OriginWarehouseCode : task.DestinationWarehouseCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                // Only the first detail's product, quantity, origin location and lot are passed
                // on. A task without details opens with the task-level extras only.
                if (task.Details != null && !task.Details.isEmpty()) {
                    V5TaskDetail d = task.Details.get(0);
                    intent.putExtra("productReference", d.ProductReference);
                    intent.putExtra("productName", d.ProductName);
                    intent.putExtra("itemUnit", d.ItemUnit);
                    intent.putExtra("itemReduce", d.ItemReduce);
                    intent.putExtra("quantity", d.ExpectedQuantity);
                    intent.putExtra("originLocationId", d.OriginLocationExpectedId);
                    intent.putExtra("originLocationCode", d.OriginLocationExpectedName);
                    intent.putExtra("lotCode", d.LotCode);
                }
                startActivity(intent);
                break;
            }
            case "TRANSFER_RECEPTION": {
                Intent intent = new Intent(this, TransferReceptionTaskActivity.class);
                intent.putExtra("TASK_ID", task.Id);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("DocNumber", task.DocNumber);
                intent.putExtra("docNumber", task.DocNumber);
                intent.putExtra("CompanyCode", task.CompanyCode);
                intent.putExtra("companyCode", task.CompanyCode);
                // Transfer reception works in the destination warehouse and also passes both
                // warehouses explicitly.
                intent.putExtra("WarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("warehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("OriginWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("DestinationWarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("CostCenterCode", task.CostCenterCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("UserId", task.AssignedUserId);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("UsePallets", task.UsePallets);
                startActivity(intent);
                break;
            }
            case "WAREHOUSE_TRANSFER": {
                // Warehouse transfer starts at the pickup screen with the whole task and both
                // warehouse codes, without loading details first.
                Intent intent = new Intent(this, TransferTaskPickupActivity.class);
                intent.putExtra("TASK_HEADER", task);
                intent.putExtra("TASK_ID", task.Id);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("companyCode", task.CompanyCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                startActivity(intent);
                break;
            }
            case "INVENTORY_COUNT":
            case "PHYSICAL_INVENTORY": {
                Intent intent = new Intent(this, V5InventoryModeActivity.class);
                // Inventory extras replace null values with empty text and a null status with
                // "ABIERTO"; warehouseName receives the warehouse code.
                intent.putExtra("companyCode", task.CompanyCode != null ? task.CompanyCode : "");
                intent.putExtra("warehouseCode", task.OriginWarehouseCode != null ? task.OriginWarehouseCode : "");
                intent.putExtra("warehouseName", task.OriginWarehouseCode != null ? task.OriginWarehouseCode : "");
                intent.putExtra("inventoryCode", task.DocNumber != null ? task.DocNumber : "");
                intent.putExtra("notes", task.Notes != null ? task.Notes : "");
                intent.putExtra("date", task.Date != null ? task.Date : "");
                intent.putExtra("status", task.Status != null ? task.Status : "ABIERTO");
                intent.putExtra("userId", task.AssignedUserId);
                startActivity(intent);
                break;
            }
            case "CARGA_CAMION":
            case "TRUCK_LOAD": {
                // Truck load needs only the plate and the wave id.
                Intent intent = new Intent(this, V5TruckLoadActivity.class);
                intent.putExtra("truckPlate", task.TruckPlate);
                intent.putExtra("waveId", task.WaveId);
                startActivity(intent);
                break;
            }
            default: {
                // Unrecognized types open the generic detail screen with the raw, non-normalized
                // task type.
                Intent intent = new Intent(this, TaskDetailActivity.class);
                intent.putExtra("TASK_HEADER", task);
                intent.putExtra("TASK_ID", task.Id);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("taskType", task.TaskType);
                intent.putExtra("companyCode", task.CompanyCode);
                intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Asks for a password before opening user settings. The entered text is trimmed and compared
     * with the Password from Setting.read(): a match opens UserSettingsActivity, a mismatch shows
     * an alert, and empty input does nothing.
     */
    private void openSettings() {
        // Inflates against the drawer layout to get layout parameters without attaching the view;
        // the dialog hosts it instead.
        View view = getLayoutInflater().inflate(
                R.layout.dialog_edit,
                findViewById(R.id.drawer_layout),
                false
        );

        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        Button btnYes = view.findViewById(R.id.btnYes);
        Button btnNo = view.findViewById(R.id.btnNo);
        EditText editText = view.findViewById(R.id.editText);
        ImageView imgIcon = view.findViewById(R.id.imgIcon);

        if (imgIcon != null) imgIcon.setImageResource(R.drawable.ic_password_blue_gray_24);
        if (editText != null) {
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD
            );
            // Puts the cursor at the end of any prefilled text.
            editText.setSelection(editText.getText().length());
        }
        if (titleTxt != null) titleTxt.setText(getString(R.string.title_activity_settings));
        if (messageTxt != null) messageTxt.setText(getString(R.string.password_message));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        settingsDialog = builder.create();
        // requestFeature runs before show(), which is when the dialog installs its content. The
        // soft keyboard is asked to appear so the password can be typed straight away.
        if (settingsDialog.getWindow() != null) {
            settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            settingsDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
        }
        settingsDialog.show();

        if (btnYes != null) {
            btnYes.setOnClickListener(yesView -> {
                String password = editText != null ? editText.getText().toString().trim() : "";
                if (!password.isEmpty()) {
                    if (password.equals(Setting.read().Password)) {
                        openActivity(UserSettingsActivity.class, true);
                    } else {
                        ShowDialog.Alert(
                                getString(R.string.invalid_pass_tittle),
                                getString(R.string.invalid_pass_message),
                                true
                        );
                    }
                }
            });
        }
        if (btnNo != null) {
            btnNo.setOnClickListener(noView -> {
                // Dismisses the dialog only while it is showing, so repeated taps are harmless.
                if (settingsDialog != null && settingsDialog.isShowing()) {
                    settingsDialog.dismiss();
                }
            });
        }
    }

    /**
     * Offers purchase-order reception or warehouse-transfer reception, each labeled with its count
     * from the last legacy dashboard load; with no data both show 0. Index 0 opens the
     * purchase-order list and index 1 the transfer-dispatch list.
     */
    private void SelectReceptionMode() {
        String purchaseOrders = dashboardData != null
                ? "Orden de compra [ " + dashboardData.Receptions + "]"
                : "Orden de compra [" + 0 + "]";

        String transfers = dashboardData != null
                ? "Transferencia de almacén [ " + dashboardData.TransferDispatches + "]"
                : "Transferencia de almacén [" + 0 + "]";

        CharSequence[] choices = {
                purchaseOrders,
                transfers
        };

        new MaterialAlertDialogBuilder(this)
                .setTitle("Recepción de mercancías")
                .setItems(choices, (dialogInterface, option) -> {
                    if (option == 0) {
                        openActivity(PurchaseOrderListActivity.class, true);
                    } else if (option == 1) {
                        openActivity(TransferDispatchListActivity.class, true);
                    }
                })
                .show();
    }

    /**
     * Para Despacho de Pedidos (Picking):
     * - Abrir pantalla de Recogida del primer artículo pendiente.
     * - Cuando todos los artículos fueron recogidos, abrir pantalla de Confirmación en Rampa (Despacho).
     */
    private void openPickingTask(V5TaskHeader task) {
        if (task == null) return;

        // The progress dialog covers the details request, and both the success and error callbacks
        // hide it.
        Repository.showProgressDialog("Cargando...", "Consultando estado de tarea Picking.");

        V5TaskApi.GetDetails(task.Id, () -> {
            Repository.hideProgressDialog();

            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            V5TaskDetail pendingPickupDetail = null;

            // Finds the first detail, in list order, whose PICKUP quantity is below its expected
            // quantity. For example, details picked 5 of 5 and 2 of 4 select the second one.
            if (details != null) {
                for (V5TaskDetail d : details) {
                    double picked = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                picked += ex.ProcessedQuantity;
                            }
                        }
                    }
                    // The null check keeps the first match; later details are still scanned but
                    // never chosen.
                    if (picked < d.ExpectedQuantity && pendingPickupDetail == null) {
                        pendingPickupDetail = d;
                    }
                }
            }

            // With a pending detail, the pickup screen opens for it and receives the PICKUP
            // quantity already recorded. When every detail is fully picked, or details are null,
            // the placement screen opens.
            if (pendingPickupDetail != null) {
                double alreadyPicked = 0;
                if (pendingPickupDetail.Executions != null) {
                    for (V5TaskExecution ex : pendingPickupDetail.Executions) {
                        if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                            alreadyPicked += ex.ProcessedQuantity;
                        }
                    }
                }

                Intent intent = new Intent(this, PickingTaskPickupActivity.class);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("detailId", pendingPickupDetail.Id);
                intent.putExtra("taskType", task.TaskType);
                intent.putExtra("companyCode", task.CompanyCode);
                intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("productReference", pendingPickupDetail.ProductReference);
                intent.putExtra("productName", pendingPickupDetail.ProductName);
                intent.putExtra("alreadyPicked", alreadyPicked);
                intent.putExtra("expectedQuantity", pendingPickupDetail.ExpectedQuantity);
                intent.putExtra("idUnit", pendingPickupDetail.IdUnit);
                // The unit defaults to "UND", and a reduction factor of zero or less defaults to
                // 1.0.
                intent.putExtra("itemUnit", pendingPickupDetail.ItemUnit != null ? pendingPickupDetail.ItemUnit : "UND");
                intent.putExtra("itemReduce", pendingPickupDetail.ItemReduce > 0 ? pendingPickupDetail.ItemReduce : 1.0);
                intent.putExtra("expectedBaseQuantity", pendingPickupDetail.ExpectedBaseQuantity);
                intent.putExtra("processedBaseQuantity", pendingPickupDetail.ProcessedBaseQuantity);
                intent.putExtra("rampLocationId", task.RampLocationId);
                intent.putExtra("waveId", task.WaveId);
                intent.putExtra("originLocationId", pendingPickupDetail.OriginLocationExpectedId);
                intent.putExtra("originLocationName", pendingPickupDetail.OriginLocationExpectedName);
                intent.putExtra("originLocationDescription", pendingPickupDetail.OriginLocationExpectedDescription);
                // currentItem is always 1, and totalItems counts every detail, picked or not.
                intent.putExtra("currentItem", 1);
                intent.putExtra("totalItems", details.size());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PickingTaskPlacementActivity.class);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("taskType", task.TaskType);
                intent.putExtra("companyCode", task.CompanyCode);
                intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                intent.putExtra("rampLocationId", task.RampLocationId);
                intent.putExtra("waveId", task.WaveId);
                startActivity(intent);
            }
        }, () -> Repository.hideProgressDialog());
    }

    /**
     * Para Despachos de Transferencia, con un artículo pendiente de recoger:
     * - Si TransferOriginAutoConfirm == true, ofrecer auto-confirmar la recogida en origen;
     *   si acepta y se confirma, ir a placement; si rechaza o falla, recogida manual.
     * - Si TransferOriginAutoConfirm == false, ir directo a recogida manual.
     */
    private void openTransferDispatchTask(V5TaskHeader task) {
        if (task == null) return;

        Repository.showProgressDialog("Cargando...", "Consultando estado de Despacho de Transferencia.");

        // Uses the same first-pending-detail search as openPickingTask.
        V5TaskApi.GetDetails(task.Id, () -> {
            Repository.hideProgressDialog();

            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            V5TaskDetail pendingPickupDetail = null;

            if (details != null) {
                for (V5TaskDetail d : details) {
                    double picked = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                picked += ex.ProcessedQuantity;
                            }
                        }
                    }
                    if (picked < d.ExpectedQuantity && pendingPickupDetail == null) {
                        pendingPickupDetail = d;
                    }
                }
            }

            if (pendingPickupDetail != null) {
                // Copies the detail into a final variable because the dialog and callback lambdas
                // can't capture the reassigned local.
                final V5TaskDetail targetDetail = pendingPickupDetail;

                // TransferOriginAutoConfirm comes from the settings last fetched in
                // FetchTaskSettingsAndRender. If no settings were stored, manual pickup is used.
                if (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.TransferOriginAutoConfirm) {
                    // The dialog can't be cancelled, so the user must choose auto-confirm or
                    // manual pickup.
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Auto-Confirmar Origen")
                        .setMessage("La configuración 'Transferencia: Auto-Confirmar Recogida en Origen' está habilitada.\n\n¿Desea auto-confirmar la recogida en origen para la transferencia #" + task.Id + " hacia tránsito?")
                        .setPositiveButton("Auto-Confirmar", (dialog, which) -> {
                            Repository.showProgressDialog("Auto-Confirmando...", "Extrayendo mercancía hacia tránsito.");
                            V5TaskApi.AutoConfirmTransferOrigin(task.Id, "", task.AssignedUserId, new V5TaskApi.SimpleTaskCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    Repository.hideProgressDialog();
                                    // After a successful auto-confirm the server message is shown,
                                    // and the user goes straight to placement without a pickup
                                    // step.
                                    Toast.makeText(V5DashboardTaskActivity.this, "✓ " + message, Toast.LENGTH_SHORT).show();
                                    
                                    Intent intent = new Intent(V5DashboardTaskActivity.this, TransferDispatchPlacementActivity.class);
                                    intent.putExtra("taskId", task.Id);
                                    intent.putExtra("companyCode", task.CompanyCode);
                                    intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                                    intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                                    intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                                    intent.putExtra("costCenterCode", task.CostCenterCode);
                                    intent.putExtra("userId", task.AssignedUserId);
                                    V5DashboardTaskActivity.this.startActivity(intent);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    Repository.hideProgressDialog();
                                    Toast.makeText(V5DashboardTaskActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    // A failed auto-confirm shows the error text and falls back to
                                    // manual pickup of the same detail.
                                    launchTransferDispatchPickup(task, details, targetDetail);
                                }
                            });
                        })
                        .setNegativeButton("Recolección Manual", (dialog, which) -> {
                            launchTransferDispatchPickup(task, details, targetDetail);
                        })
                        .setCancelable(false)
                        .show();
                    // Returns here so manual pickup isn't launched while the dialog is waiting for
                    // a choice.
                    return;
                }

                launchTransferDispatchPickup(task, details, targetDetail);

            } else {
                // When every detail is fully picked, or there are no details, the transfer goes
                // straight to placement.
                Intent intent = new Intent(this, TransferDispatchPlacementActivity.class);
                intent.putExtra("taskId", task.Id);
                intent.putExtra("companyCode", task.CompanyCode);
                intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                intent.putExtra("costCenterCode", task.CostCenterCode);
                intent.putExtra("userId", task.AssignedUserId);
                startActivity(intent);
            }
        }, () -> Repository.hideProgressDialog());
    }

    /**
     * Opens manual pickup for the given detail and passes the PICKUP quantity already recorded on
     * it. pendingPickupDetail must not be null, and totalItems falls back to 1 when there is no
     * details list.
     */
    private void launchTransferDispatchPickup(V5TaskHeader task, List<V5TaskDetail> details, V5TaskDetail pendingPickupDetail) {
        double alreadyPicked = 0;
        if (pendingPickupDetail.Executions != null) {
            for (V5TaskExecution ex : pendingPickupDetail.Executions) {
                if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                    alreadyPicked += ex.ProcessedQuantity;
                }
            }
        }

        Intent intent = new Intent(this, TransferDispatchPickupActivity.class);
        intent.putExtra("taskId", task.Id);
        intent.putExtra("detailId", pendingPickupDetail.Id);
        intent.putExtra("companyCode", task.CompanyCode);
        intent.putExtra("warehouseCode", task.OriginWarehouseCode);
        intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
        intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
        intent.putExtra("costCenterCode", task.CostCenterCode);
        intent.putExtra("userId", task.AssignedUserId);
        intent.putExtra("productReference", pendingPickupDetail.ProductReference);
        intent.putExtra("productName", pendingPickupDetail.ProductName);
        intent.putExtra("alreadyPicked", alreadyPicked);
        intent.putExtra("expectedQuantity", pendingPickupDetail.ExpectedQuantity);
        intent.putExtra("originLocationId", pendingPickupDetail.OriginLocationExpectedId);
        intent.putExtra("originLocationName", pendingPickupDetail.OriginLocationExpectedName);
        intent.putExtra("originLocationDescription", pendingPickupDetail.OriginLocationExpectedDescription);
        intent.putExtra("currentItem", 1);
        intent.putExtra("totalItems", details != null ? details.size() : 1);
        startActivity(intent);
    }

    private void openPutAwayTask(V5TaskHeader task) {
        // Put-away routing is handled entirely by PalletQrHelper, which receives this activity and
        // the task.
        PalletQrHelper.openPutAwayTask(this, task, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a showing password dialog so its window isn't left attached to a destroyed
        // activity.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }
}
