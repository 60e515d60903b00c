package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.WmsServer;

/** Runs the app under Robolectric against the server stand-in, as a user would reach it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {
    protected static WmsServer server;

    /**
     * A fresh server for each test; the host setting points the app at it on this machine. Each
     * test has a new Application, so WorkManager, a process-wide singleton that App starts once,
     * is started again for it.
     */
    @Before
    public void startServerAndPointAppAtIt() throws ReflectiveOperationException {
        Field started = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        started.setAccessible(true);
        started.set(null, null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        server = WmsServer.start(0);
        Host host = new Host();
        host.local_host = "127.0.0.1:" + server.port();
        Host.writeHost(host);
    }

    /** ShowDialog keeps its last alert in a static field: it is closed while its window still exists. */
    @After
    public void stopServer() {
        ShowDialog.closeDialog();
        server.stop();
    }

    /** Lets the main looper run (Volley answers on it) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent waitForStarted(Activity activity, Class<?> expected) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the activity that `from` starts and runs it with the intent the app gave it. */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        Intent intent = waitForStarted(from, expected);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Logs in from the login screen and opens the dashboard that login starts. */
    protected static V5DashboardTaskActivity loginToDashboard(String user, String password) {
        return openStarted(submitLogin(user, password), V5DashboardTaskActivity.class);
    }

    protected static void selectDrawerEntry(V5DashboardTaskActivity dashboard, int id) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        dashboard.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /** Taps the card of that task in the dashboard's assigned-task list, as the user picks it. */
    protected static void tapAssignedTask(V5DashboardTaskActivity dashboard, int taskId) {
        RecyclerView list = dashboard.findViewById(R.id.rv_assigned_tasks);
        waitUntil(() -> V5TaskApi.assignedTasks != null && V5TaskApi.assignedTasks.stream().anyMatch(t -> t.Id == taskId)
                && list.getAdapter().getItemCount() == V5TaskApi.assignedTasks.size());
        int position = 0;
        while (V5TaskApi.assignedTasks.get(position).Id != taskId) position++;
        list.scrollToPosition(position);
        rowAt(list, position).findViewById(R.id.card_task_item).performClick();
    }

    /** Lays the list out on a phone-sized screen and returns the row shown at that position. */
    protected static View rowAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at that position of the screen's list. */
    protected static void clickRow(Activity activity, int position) {
        rowAt(activity.findViewById(R.id.recyclerView), position).performClick();
    }

    /** Waits for the list to show a row containing that text, and returns the row. */
    protected static View rowShowing(RecyclerView list, String shown) {
        View[] row = {null};
        waitUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder text = new StringBuilder();
                collectText(list.getChildAt(i), text);
                if (text.toString().contains(shown)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    protected static void tapRow(RecyclerView list, String shown) {
        rowShowing(list, shown).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    protected static void typeAndTap(Activity activity, int field, String text, int button) {
        type(activity, field, text);
        activity.findViewById(button).performClick();
    }

    /** A scanner read: the code followed by the newline the scanner ends it with. */
    protected static void scan(Activity activity, int field, String code) {
        type(activity, field, code + "\n");
    }

    /** The server's row of that table whose field reads as that value. */
    protected static JsonObject row(String table, String field, Object value) {
        for (JsonObject row : server.rows(table)) {
            if (row.get(field).getAsString().equals(String.valueOf(value))) return row;
        }
        throw new AssertionError(table + " has no " + value);
    }

    protected static JsonObject task(int id) {
        return row("Tasks", "Id", id);
    }

    protected static double stock(int locationId, String reference) {
        return stock(null, locationId, reference, null);
    }

    protected static double stock(int locationId, String reference, String lot) {
        return stock(null, locationId, reference, lot);
    }

    /** The server's stock of the product at the location; a null warehouse or lot counts them all. */
    protected static double stock(String warehouse, int locationId, String reference, String lot) {
        double sum = 0;
        for (JsonObject row : server.rows("Stock")) {
            if ((warehouse == null || row.get("WarehouseCode").getAsString().equals(warehouse)) && row.get("LocationId").getAsInt() == locationId
                    && row.get("Reference").getAsString().equals(reference) && (lot == null || row.get("Lot").getAsString().equals(lot))) sum += row.get("Quantity").getAsDouble();
        }
        return sum;
    }

    /** Types the credentials into the login screen and taps the button. */
    protected static LoginActivity submitLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.user_text)).setText(user);
        ((TextView) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Waits for a shown sheet (or other fragment) of that type on the screen. */
    protected static <T extends Fragment> T shownSheet(AppCompatActivity activity, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Types into the shown dialog's field (when given) and taps its Yes button. */
    protected static void answerDialog(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(text == null ? R.id.btnYes : R.id.editText) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) ((TextView) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /** The text of every TextView in the latest dialog, or "" without one. */
    protected static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    protected static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
