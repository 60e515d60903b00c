/*
 * Drives the app under Robolectric from the login screen into the dashboard against the test
 * server, then checks the task list, its refresh with and without the server, the password-guarded
 * settings with a warehouse change, and logout. Server data is changed by editing its rows in
 * place, and each wait lets the main looper deliver Volley's answers.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.activities.v2.settings.UserSettingsActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard: what it shows, then refresh, settings and logout. */
public class DashboardJobTest extends AppTestSupport {

    /**
     * Counts the adapter's items, not laid-out rows, so tasks off screen count too.
     */
    private static int shownTasks(V5DashboardTaskActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.rv_assigned_tasks);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void taskModeListsTheUsersAssignedTasksAndRefreshReloadsThemOrKeepsThemOffline() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        waitUntil(() -> shownTasks(dashboard) == 6);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_tasks_container).getVisibility());

        // Marks task 101 done on the server; after the sync the list is expected to drop it, going
        // from 6 rows to 5.
        for (JsonObject task : server.rows("Tasks")) {
            if (task.get("Id").getAsInt() == 101) task.addProperty("Status", "COMPLETADO");
        }
        shadowOf(dashboard).clickMenuItem(R.id.action_sync);
        waitUntil(() -> shownTasks(dashboard) == 5);

        // With the server stopped the sync fails, and the dashboard must show the offline toast
        // and keep its last five tasks.
        server.stop();
        shadowOf(dashboard).clickMenuItem(R.id.action_sync);
        waitUntil(() -> "Sin conexión con el servidor. Mostrando últimos datos.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, shownTasks(dashboard));
    }

    @Test
    public void settingsNeedThePasswordAndStoreTheChosenWarehouseWhoseGridShows() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        waitUntil(() -> shownTasks(dashboard) == 6);

        selectDrawerEntry(dashboard, R.id.nav_settings);
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        EditText password = passwordDialog.findViewById(R.id.editText);
        // A wrong password shows the invalid-password message and opens no screen.
        password.setText("0000");
        passwordDialog.findViewById(R.id.btnYes).performClick();
        assertTrue(latestDialogText().contains(dashboard.getString(R.string.invalid_pass_message)));
        assertNull(shadowOf(dashboard).peekNextStartedActivity());

        // The same dialog stays open and is answered again, this time with the right password.
        password.setText("2580");
        passwordDialog.findViewById(R.id.btnYes).performClick();
        Intent intent = waitForStarted(dashboard, UserSettingsActivity.class);

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        Spinner warehouses = settings.findViewById(R.id.warehouseSpinner);
        // Selecting the B02 entry is what stores it; the wait below lets the stored value appear.
        for (int i = 0; i < warehouses.getCount(); i++) {
            if ("B02".equals(((Warehouse) warehouses.getItemAtPosition(i)).WarehouseCode)) warehouses.setSelection(i);
        }
        waitUntil(() -> "B02".equals(Warehouse.readActive("01").WarehouseCode));

        // A fresh dashboard built after the change is expected to show the legacy grid for B02
        // rather than the task list, with its counts loaded from the server.
        V5DashboardTaskActivity grid = Robolectric.buildActivity(V5DashboardTaskActivity.class).setup().get();
        TextView pickingOrders = grid.findViewById(R.id.picking_orders_quantity);
        waitUntil(() -> "1".equals(pickingOrders.getText().toString()));
        assertEquals(View.VISIBLE, grid.findViewById(R.id.layout_legacy_grid_container).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.layout_tasks_container).getVisibility());
        // Read without a wait, as the test expects it filled by the time the picking count shows
        // 1.
        assertEquals("2", ((TextView) grid.findViewById(R.id.receptions_quantity)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        V5DashboardTaskActivity dashboard = loginToDashboard("operador", "4321");
        // Logout needs no loaded tasks, so no wait precedes it; afterwards the stored session must
        // be cleared and the dashboard finishing.
        selectDrawerEntry(dashboard, R.id.nav_logout);
        waitForStarted(dashboard, LoginActivity.class);
        assertFalse(new LoginManager(dashboard).isUserLoggedIn());
        assertTrue(dashboard.isFinishing());
    }
}
