/*
 * Runs invoice dispatch and truck loading end to end under Robolectric, driving real screens and
 * checking both the app's local records (V3InvoiceDispatch, V3InvoiceDispatchDetail) and the rows
 * held by the test server. Each test logs in to the V5 dashboard, picks a drawer entry and follows
 * every activity the previous one starts via openStarted, so steps must run in screen order.
 * picked reads the locally stored picked quantity of one invoice line. loadedBase and status read
 * the server's task rows, which the truck loading screens update.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.activities.v3.invoice_dispatch.InvoiceDispatchActivity;
import com.telnolor.adgwmsapp.activities.v3.invoice_dispatch.InvoiceDispatchFinishActivity;
import com.telnolor.adgwmsapp.activities.v3.invoice_dispatch.InvoiceDispatchSearchActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.truckload.V5TruckLoadActivity;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Invoice dispatch: checking an invoice's goods out, finishing the dispatch, and loading a truck. */
public class InvoiceDispatchJobTest extends AppTestSupport {

    /**
     * Waits for the assigned task list to hold at least one row, so later drawer actions happen on
     * a dashboard that has finished loading its tasks.
     */
    private static V5DashboardTaskActivity dashboardWithTasks(String user, String password) {
        V5DashboardTaskActivity dashboard = loginToDashboard(user, password);
        RecyclerView tasks = dashboard.findViewById(R.id.rv_assigned_tasks);
        waitUntil(() -> tasks.getAdapter().getItemCount() > 0);
        return dashboard;
    }

    /**
     * Setting the text with a trailing newline submits the search without pressing the search
     * button, and the invoice screen it starts is returned.
     */
    private static InvoiceDispatchActivity openInvoice(InvoiceDispatchSearchActivity search, String number) {
        ((EditText) search.findViewById(R.id.search_text)).setText(number + "\n");
        return openStarted(search, InvoiceDispatchActivity.class);
    }

    /**
     * Returns -1 when no local detail row exists, so a wait comparing against a positive quantity
     * keeps polling instead of failing on null.
     */
    private static double picked(int invoiceId, int detailId) {
        V3InvoiceDispatchDetail d = V3InvoiceDispatchDetail.read("01", invoiceId, detailId);
        return d == null ? -1 : d.PickedQuantity;
    }

    /**
     * Picks one of several invoice lines that match the same scan, then waits until another dialog
     * (the quantity prompt) has replaced the chooser, so a following answerDialog reaches the
     * prompt and not the chooser.
     */
    private static void chooseLine(int position) {
        waitUntil(() -> latestDialogText().contains("Seleccione el producto"));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, position, position);
        waitUntil(() -> ShadowDialog.getLatestDialog() != chooser);
    }

    /**
     * The last element of this list is taken as the dispatch the test just sent.
     */
    private static List<JsonObject> dispatches() {
        return server.rows("InvoiceDispatches");
    }

    @Test
    public void invoiceIsFoundCheckedOutByScanAndWeightAndDispatchedDirectly() {
        V5DashboardTaskActivity dashboard = dashboardWithTasks("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_invoice_dispatch);
        InvoiceDispatchSearchActivity search = openStarted(dashboard, InvoiceDispatchSearchActivity.class);

        ((EditText) search.findViewById(R.id.search_text)).setText("99999");
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> search.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);

        InvoiceDispatchActivity screen = openInvoice(search, "1201");
        waitUntil(() -> "FAC-0001201".contentEquals(((TextView) screen.findViewById(R.id.invoice_code_text)).getText()));
        scan(screen, R.id.product_search_text, "7501000000011");
        waitUntil(() -> picked(1201, 1) == 1);
        scan(screen, R.id.product_search_text, "P-001");
        waitUntil(() -> picked(1201, 1) == 2);
        scan(screen, R.id.product_search_text, "P-001");
        waitUntil(() -> latestDialogText().contains("Cantidad mayor!"));
        assertEquals(2, picked(1201, 1), 0);

        // P-002 asks for a quantity showing picked/required as 0.0/3.0; answering 2.5 records a
        // partial pick and leaves 3 - 2.5 = 0.5 pending.
        scan(screen, R.id.product_search_text, "P-002");
        waitUntil(() -> latestDialogText().contains("0.0/3.0"));
        answerDialog("2.5");
        waitUntil(() -> picked(1201, 2) == 2.5);

        ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnFinish);
        answerDialog(null);
        InvoiceDispatchSearchActivity next = openStarted(screen, InvoiceDispatchSearchActivity.class);
        JsonObject dispatch = dispatches().get(dispatches().size() - 1);
        assertEquals(1201, dispatch.get("InvoiceId").getAsInt());
        // The login name "admin" is expected back in upper case as the user alias.
        assertEquals("ADMIN", dispatch.get("UserAlias").getAsString());
        assertEquals(2, dispatch.getAsJsonArray("Lines").size());

        // Reopening the same invoice shows only the partly picked line, with its 0.5 still
        // pending.
        InvoiceDispatchActivity again = openInvoice(next, "1201");
        waitUntil(() -> "FAC-0001201".contentEquals(((TextView) again.findViewById(R.id.invoice_code_text)).getText()));
        List<V3InvoiceDispatchDetail> left = V3InvoiceDispatch.read(1201).Details;
        assertEquals(1, left.size());
        assertEquals(0.5, left.get(0).PendingQuantity, 0.0001);

        ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnCancel);
        answerDialog(null);
        waitForStarted(again, InvoiceDispatchSearchActivity.class);
    }

    @Test
    public void repeatedLinesAreChosenAndTheFinishScreenSendsCarrierDriverBoxesAndNotes() {
        // Logs in, logs out and logs in again, so this dispatch runs on a session started from the
        // login screen reached by logout.
        V5DashboardTaskActivity first = loginToDashboard("admin", "1234");
        selectDrawerEntry(first, R.id.nav_logout);
        waitForStarted(first, LoginActivity.class);
        V5DashboardTaskActivity dashboard = dashboardWithTasks("admin", "1234");
        // Enables the additional dispatch information, so the dispatch is finished on a screen
        // asking for carrier, driver, boxes and notes.
        Setting setting = Setting.read();
        setting.AdditionalInformationInvoiceDispatch = true;
        Setting.update(setting);
        selectDrawerEntry(dashboard, R.id.nav_invoice_dispatch);
        InvoiceDispatchActivity screen = openInvoice(openStarted(dashboard, InvoiceDispatchSearchActivity.class), "1202");
        waitUntil(() -> "FAC-0001202".contentEquals(((TextView) screen.findViewById(R.id.invoice_code_text)).getText()));

        // P-003 matches more than one line, so a chooser appears; row 0 gets 4 units.
        scan(screen, R.id.product_search_text, "P-003");
        chooseLine(0);
        answerDialog("4");
        waitUntil(() -> picked(1202, 1) == 4);
        // This code also matches several lines; row 1 gets 1 unit, after which the finish screen
        // is expected to open without a finish tap.
        scan(screen, R.id.product_search_text, "7501000000035");
        chooseLine(1);
        answerDialog("1");

        InvoiceDispatchFinishActivity finish = openStarted(screen, InvoiceDispatchFinishActivity.class);
        // Waits until the driver spinner holds its three loaded entries, so the selections below
        // land on real items.
        waitUntil(() -> ((Spinner) finish.findViewById(R.id.driverSpinner)).getCount() == 3);
        ((Spinner) finish.findViewById(R.id.carrierSpinner)).setSelection(2);
        ((Spinner) finish.findViewById(R.id.driverSpinner)).setSelection(1);
        ((EditText) finish.findViewById(R.id.boxes_text)).setText("3");
        ((EditText) finish.findViewById(R.id.note_text)).setText("Entregar por el portón 2");
        // Spinner selection callbacks are posted to the main looper; idling it applies the carrier
        // and driver choices before finish is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        finish.findViewById(R.id.fabFinish).performClick();
        answerDialog(null);
        InvoiceDispatchSearchActivity search = openStarted(finish, InvoiceDispatchSearchActivity.class);

        JsonObject dispatch = dispatches().get(dispatches().size() - 1);
        assertEquals(1202, dispatch.get("InvoiceId").getAsInt());
        // Carrier position 2 is expected to send CarrierId 2 and driver position 1 to send
        // DriverCode D01, per the seeded lists.
        assertEquals(2, dispatch.get("CarrierId").getAsInt());
        assertEquals("D01", dispatch.get("DriverCode").getAsString());
        assertEquals(3, dispatch.get("Boxes").getAsInt());
        assertEquals("Entregar por el portón 2", dispatch.get("Notes").getAsString());
        assertEquals(2, dispatch.getAsJsonArray("Lines").size());

        ((EditText) search.findViewById(R.id.search_text)).setText("1202\n");
        waitUntil(() -> latestDialogText().contains("ya fue despachada"));
    }

    /**
     * Sums BaseQuantity over every execution of every detail of the task; details without an
     * Executions array add nothing, and a task with nothing loaded gives 0.
     */
    private static double loadedBase(int taskId) {
        double base = 0;
        for (JsonElement d : task(taskId).getAsJsonArray("Details")) {
            JsonArray executions = d.getAsJsonObject().getAsJsonArray("Executions");
            if (executions == null) continue;
            for (JsonElement ex : executions) base += ex.getAsJsonObject().get("BaseQuantity").getAsDouble();
        }
        return base;
    }

    /**
     * Gives "" when the task has no Status, so equality checks in waits never meet null.
     */
    private static String status(int taskId) {
        JsonElement status = task(taskId).get("Status");
        return status == null ? "" : status.getAsString();
    }

    @Test
    public void truckIsLoadedFromARampWithItsWavesUntilCompleteAndACompletedProductIsRefused() {
        V5DashboardTaskActivity dashboard = dashboardWithTasks("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_truck_load);
        V5TruckLoadActivity screen = openStarted(dashboard, V5TruckLoadActivity.class);

        // Confirming ramp RAMPA-02 hides the ramp input row and lists the ramp's waves OLA-0002
        // and OLA-0003.
        typeAndTap(screen, R.id.etRampInput, "RAMPA-02", R.id.btnConfirmRamp);
        waitUntil(() -> screen.findViewById(R.id.layoutRampInputRow).getVisibility() == View.GONE);
        assertTrue(((TextView) screen.findViewById(R.id.tvRampWaveSummary)).getText().toString().contains("OLA-0002, OLA-0003"));
        // The plate typed in lower case is stored in upper case on task 1203.
        typeAndTap(screen, R.id.etPlateInput, "xyz-789", R.id.btnConfirmPlate);
        waitUntil(() -> screen.findViewById(R.id.layoutActiveLoading).getVisibility() == View.VISIBLE);
        assertEquals("XYZ-789", task(1203).get("TruckPlate").getAsString());

        // The first code only opens the quantity section; scanning P-002 then loads 1 unit on task
        // 1202.
        typeAndTap(screen, R.id.etBarcode, "7501000000028", R.id.btnScan);
        waitUntil(() -> screen.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        typeAndTap(screen, R.id.etBarcode, "P-002", R.id.btnScan);
        waitUntil(() -> loadedBase(1202) == 1);
        // Applying 2 is split across the waves: one unit takes task 1202 from 1 to 2 and the other
        // goes to task 1203, which reaches 1.
        typeAndTap(screen, R.id.etQuantity, "2", R.id.btnApplyQuantity);
        waitUntil(() -> loadedBase(1203) == 1);
        assertEquals(2, loadedBase(1202), 0);

        // Another P-002 scan is refused as completed and task 1203 stays at 1.
        typeAndTap(screen, R.id.etBarcode, "P-002", R.id.btnScan);
        waitUntil(() -> latestDialogText().contains("Producto Completado"));
        assertEquals(1, loadedBase(1203), 0);

        typeAndTap(screen, R.id.etBarcode, "P-003", R.id.btnScan);
        // The latest dialog already reads "Producto Completado" from the earlier refusal, so the
        // dialog count is taken first and the wait requires a newly shown dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        typeAndTap(screen, R.id.etBarcode, "27501000000025", R.id.btnScan);
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown && latestDialogText().contains("Producto Completado"));
        // Applying 2 here takes task 1203 from 1 to 3, and both tasks of the ramp end up
        // COMPLETADO.
        typeAndTap(screen, R.id.etQuantity, "2", R.id.btnApplyQuantity);
        waitUntil(() -> "COMPLETADO".equals(status(1203)));
        assertEquals("COMPLETADO", status(1202));
        assertEquals(3, loadedBase(1203), 0);
    }

    @Test
    public void assignedTaskLoadsItsWaveOnTheAssignedPlateOnlyAndInBulkWhereAllowed() {
        // Task 201 is marked completed and bulk auto-confirm is enabled for warehouse B01 on the
        // server before login, so the dashboard loads them in that state.
        task(201).addProperty("Status", "COMPLETADO");
        for (JsonObject wh : server.rows("Warehouses")) {
            if (wh.get("WarehouseCode").getAsString().equals("B01")) wh.getAsJsonObject("TaskSettings").addProperty("DispatchBulkAutoConfirm", true);
        }
        V5DashboardTaskActivity dashboard = dashboardWithTasks("operador", "4321");
        RecyclerView tasks = dashboard.findViewById(R.id.rv_assigned_tasks);
        // RecyclerView only creates views for rows it lays out; binding every position into a
        // fresh holder reaches the card for #OLA-0001 wherever it sits.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) tasks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(tasks, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if ("#OLA-0001".contentEquals(((TextView) holder.itemView.findViewById(R.id.tv_doc_number)).getText())) {
                holder.itemView.findViewById(R.id.card_task_item).performClick();
            }
        }
        // The started intent carries the task's assigned plate and wave id 1; Robolectric does not
        // launch it, so the truck load screen is built from that intent by hand.
        Intent intent = waitForStarted(dashboard, V5TruckLoadActivity.class);
        assertEquals("M-123456", intent.getStringExtra("truckPlate"));
        assertEquals(1, intent.getIntExtra("waveId", 0));
        V5TruckLoadActivity screen = Robolectric.buildActivity(V5TruckLoadActivity.class, intent).setup().get();

        typeAndTap(screen, R.id.etRampInput, "RAMPA-01", R.id.btnConfirmRamp);
        waitUntil(() -> ((TextView) screen.findViewById(R.id.tvTruckPlateTitle)).getText().toString().contains("M-123456"));
        // A plate other than the assigned one is refused with "Placa Incorrecta", and nothing is
        // loaded on task 1201.
        typeAndTap(screen, R.id.etPlateInput, "M-999999", R.id.btnConfirmPlate);
        waitUntil(() -> latestDialogText().contains("Placa Incorrecta"));
        assertEquals(0, loadedBase(1201), 0);

        // The assigned plate in lower case is accepted, and with bulk auto-confirm the wave loads
        // without scans: 5 base units, task completed.
        typeAndTap(screen, R.id.etPlateInput, "m-123456", R.id.btnConfirmPlate);
        waitUntil(() -> "COMPLETADO".equals(status(1201)));
        assertEquals(5, loadedBase(1201), 0);
        waitUntil(() -> screen.findViewById(R.id.layoutCompletedState).getVisibility() == View.VISIBLE);
    }
}
