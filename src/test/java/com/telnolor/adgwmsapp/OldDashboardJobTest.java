/*
 * Exercises the older dashboard, which is built directly after a login to the V5 dashboard has
 * stored the session. The counters load from the server on start and again on sync or on resume
 * after a failed load; the drawer entries are checked against the screen each one starts. select
 * calls the activity's navigation handler directly with the menu item, so no drawer has to be
 * opened.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.DashboardActivity;
import com.telnolor.adgwmsapp.activities.LoginActivity;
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
import com.telnolor.adgwmsapp.models.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

/** The older dashboard, started directly after login (nothing in the app opens it). */
public class OldDashboardJobTest extends AppTestSupport {

    /**
     * Logging in first stores the user and host that the older dashboard loads from.
     */
    private static DashboardActivity openOldDashboard() {
        loginToDashboard("admin", "1234");
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private static void select(DashboardActivity dashboard, int id) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        dashboard.onNavigationItemSelected(nav.getMenu().findItem(id));
    }


    @Test
    public void countersLoadFromTheServerAndRefreshShowsItsChanges() {
        DashboardActivity dashboard = openOldDashboard();
        // Counters come from the server: 2 picking orders, 2 receptions, 2 transfer dispatches,
        // and an open inventory.
        waitUntil(() -> "2".equals(text(dashboard, R.id.picking_orders_quantity)));
        assertEquals("2", text(dashboard, R.id.receptions_quantity));
        assertEquals("2", text(dashboard, R.id.transfer_dispatch_quantity));
        assertEquals(dashboard.getString(R.string.inventory_opened), text(dashboard, R.id.inventory_text));

        // Copying each line's Quantity into Picked on the server fully picks order 1, so after
        // sync the picking count drops from 2 to 1.
        for (JsonObject order : server.rows("PickingOrders")) {
            if (order.get("OrderId").getAsInt() != 1) continue;
            for (JsonElement line : order.getAsJsonArray("Details")) {
                line.getAsJsonObject().add("Picked", line.getAsJsonObject().get("Quantity"));
            }
        }
        shadowOf(dashboard).clickMenuItem(R.id.action_sync);
        waitUntil(() -> "1".equals(text(dashboard, R.id.picking_orders_quantity)));
    }

    @Test
    public void aResumeAfterAFailedLoadLoadsTheCounters() throws IOException {
        loginToDashboard("admin", "1234");
        Host host = Host.read();
        String reachable = host.local_host;
        // The socket takes a free port and is closed when the try block ends, so the host points
        // at a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            host.local_host = "127.0.0.1:" + socket.getLocalPort();
        }
        Host.writeHost(host);
        // The load fails with the sync error dialog and the picking counter stays at 0.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitUntil(() -> latestDialogText().contains("Error al sincronizar los datos de dashboard."));
        assertEquals("0", text(controller.get(), R.id.picking_orders_quantity));

        host.local_host = reachable;
        Host.writeHost(host);
        // With the working host restored, pausing and resuming reloads the counters to 2.
        controller.pause().resume();
        waitUntil(() -> "2".equals(text(controller.get(), R.id.picking_orders_quantity)));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        DashboardActivity dashboard = openOldDashboard();
        // ids and screens are parallel arrays: each drawer entry must start the screen at the same
        // index.
        int[] ids = {R.id.nav_products, R.id.nav_locations, R.id.nav_locate_products, R.id.nav_picking_orders, R.id.nav_multi_picking_orders,
                R.id.nav_inventories, R.id.nav_location_transfer, R.id.nav_transfers_dispatch, R.id.nav_invoice_dispatch, R.id.nav_update,
                R.id.nav_putaway, R.id.nav_tasks, R.id.nav_logout};
        Class<?>[] screens = {ProductActivity.class, LocationListActivity.class, LocateProductActivity.class, PickingOrderActivity.class,
                MultiPickingActivity.class, InventoryListActivity.class, LocationTransferActivity.class, TransferRequestActivity.class,
                InvoiceDispatchSearchActivity.class, UpdateActivity.class, PutAwayListActivity.class, TaskListActivity.class, LoginActivity.class};
        for (int i = 0; i < ids.length; i++) {
            select(dashboard, ids[i]);
            waitForStarted(dashboard, screens[i]);
        }

        // The receptions entry asks first: option 0 opens purchase orders and option 1 the
        // transfer dispatch list.
        Class<?>[] receptions = {PurchaseOrderListActivity.class, TransferDispatchListActivity.class};
        for (int option = 0; option < receptions.length; option++) {
            select(dashboard, R.id.nav_receptions);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
            waitForStarted(dashboard, receptions[option]);
        }

        // Settings asks for a code in a dialog; entering 2580 and confirming opens the user
        // settings.
        select(dashboard, R.id.nav_settings);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("2580");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitForStarted(dashboard, UserSettingsActivity.class);
    }
}
