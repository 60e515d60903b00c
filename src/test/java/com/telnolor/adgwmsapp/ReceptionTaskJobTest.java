/*
 * Drives reception tasks under Robolectric: each test logs in, opens an assigned task from the
 * dashboard, works its screen and reads the server's task rows to check what was recorded.
 * processed sums a detail's executions of any step type, so it counts every unit the server stored
 * for that line. Some tests change server rows between taps, to act as a second device or to hand
 * a task to user 1. started waits for the screen the app launched and builds it with that intent,
 * keeping the controller so a test can pause and resume it.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionPalletsActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferReceptionTaskActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Reception tasks from the dashboard's assigned list: direct, with pallets, transfer reception, and the task lock. */
public class ReceptionTaskJobTest extends AppTestSupport {

    // ---- helpers ----

    private static JsonObject detail(int taskId, int detailId) {
        // Throws rather than returning null, so a wrong detail id fails with its number.
        for (JsonObject d : objects(task(taskId), "Details")) {
            if (d.get("Id").getAsInt() == detailId) return d;
        }
        throw new AssertionError("no detail " + detailId);
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        // An absent key gives an empty list, so a detail without executions sums to 0.
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    /** What the detail's executions recorded on the server. */
    private static double processed(int taskId, int detailId) {
        double sum = 0;
        // Counts every execution whatever its StepType, so an execution added by hand on the
        // server counts too.
        for (JsonObject ex : objects(detail(taskId, detailId), "Executions")) sum += ex.get("ProcessedQuantity").getAsDouble();
        return sum;
    }

    /** The row once the list has laid it out (frames run as the looper's clock moves on). */
    private static View rowOnceLaidOut(RecyclerView list, int position) {
        // Scrolling only requests the row, and it is bound when a layout frame runs; each 20 ms
        // looper step inside the wait lets frames run until a holder exists.
        list.scrollToPosition(position);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // Callers ask again after each tap, because an edit can rebind the row to a fresh view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the screen the app starts and runs it with the app's intent, keeping its controller. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        // setup runs create, start and resume, so the screen is fully shown when it is returned.
        return Robolectric.buildActivity(expected, waitForStarted(from, expected)).setup();
    }

    /** Applies a typed quantity and waits until the screen has the server's answer in its task progress. */
    private static void applyQuantity(Activity a, String quantity, String progress) {
        typeAndTap(a, R.id.etQuantity, quantity, R.id.btnApplyQuantity);
        // Waiting on the progress title rather than the tap lets the server round trip finish;
        // after applying 3 of 5, for example, the title contains "3 / 5".
        waitUntil(() -> text(a, R.id.tvTaskProgressTitle).contains(progress));
    }

    private static Dialog waitForDialog(String text) {
        waitUntil(() -> latestDialogText().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void closeAlert() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Confirms the finish dialog: the screen closes, the server completed the task and the refreshed list lacks it. */
    private static void confirmFinish(Dialog finish, Activity screen, V5DashboardTaskActivity dashboard, int taskId) {
        finish.findViewById(R.id.btnConfirmFinish).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("COMPLETADO", task(taskId).get("Status").getAsString());
        // The sync menu item makes the dashboard reload its tasks, and the wait passes once the
        // static assignedTasks list no longer holds the id.
        shadowOf(dashboard).clickMenuItem(R.id.action_sync);
        waitUntil(() -> V5TaskApi.assignedTasks.stream().noneMatch(t -> t.Id == taskId));
    }

    private static void reassign(int taskId, int userId) {
        // Writes AssignedUserId straight onto the server row, so it must run before login for the
        // task to appear in that user's list.
        task(taskId).addProperty("AssignedUserId", userId);
    }

    // ---- a direct reception ----

    @Test
    public void receptionTaskIsReceivedWithDocumentsAndCompletedSoItLeavesTheList() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        tapAssignedTask(dashboard, 101);
        ReceptionTaskActivity reception = started(dashboard, ReceptionTaskActivity.class).get();

        // Task 101 opens by asking for the invoice and packing slip; confirming stores the invoice
        // on the task.
        Dialog docs = waitForDialog("Datos de la Recepción");
        ((EditText) docs.findViewById(R.id.etInvoice)).setText("FAC-77");
        ((EditText) docs.findViewById(R.id.etPackingSlip)).setText("CD-12");
        docs.findViewById(R.id.btnConfirmFinish).performClick();
        waitUntil(() -> task(101).has("InvoiceCode"));
        assertEquals("FAC-77", task(101).get("InvoiceCode").getAsString());

        typeAndTap(reception, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> reception.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);

        // This barcode is refused with a dialog naming P-003.
        typeAndTap(reception, R.id.etProductRef, "7501000000035", R.id.btnScanProduct);
        waitForDialog("P-003");
        closeAlert();

        // This code opens the quantity section prefilled with 5, the line's full amount.
        typeAndTap(reception, R.id.etProductRef, "17501000000018", R.id.btnScanProduct);
        waitUntil(() -> reception.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        assertEquals("5", text(reception, R.id.etQuantity));
        type(reception, R.id.etLotCode, "L-2402");
        // Expiry typed as ddMMyyyy is stored as 2026-12-31, as asserted further down.
        type(reception, R.id.etExpiryDate, "31122026");
        // 6 is more than the 5 the line expects, so it is refused with a dialog.
        typeAndTap(reception, R.id.etQuantity, "6", R.id.btnApplyQuantity);
        assertTrue(latestDialogText().contains("Cantidad Excedida"));
        closeAlert();

        applyQuantity(reception, "3", "3 / 5");
        assertEquals(3, processed(101, 1011), 0.001);
        // Meanwhile another device records one more box: the server refuses two from that state.
        JsonObject other = new JsonObject();
        other.addProperty("StepType", "PLACEMENT");
        other.addProperty("ProcessedQuantity", 1);
        detail(101, 1011).getAsJsonArray("Executions").add(other);
        // 3 + 1 = 4 leaves 1, so 2 is refused with "quedan 1", and the server total stays at 4.
        typeAndTap(reception, R.id.etQuantity, "2", R.id.btnApplyQuantity);
        waitForDialog("quedan 1");
        closeAlert();
        assertEquals(4, processed(101, 1011), 0.001);
        // Applying the last 1 brings the server total to 5.
        applyQuantity(reception, "1", "4 / 5");
        assertEquals(5, processed(101, 1011), 0.001);
        assertEquals("2026-12-31", objects(detail(101, 1011), "Executions").get(0).get("ExpiryDate").getAsString());

        reception.findViewById(R.id.btnFinishReception).performClick();
        Dialog finish = waitForDialog("Finalizar Recepción");
        // The finish dialog is prefilled with the packing slip entered at the start.
        assertEquals("CD-12", ((EditText) finish.findViewById(R.id.etPackingSlip)).getText().toString());
        confirmFinish(finish, reception, dashboard, 101);
    }

    // ---- a reception with pallets ----

    @Test
    public void palletsAreBuiltWithLotThenListedChangedReprintedAndDismantled() {
        // Task 301 is given to user 1 before admin logs in.
        reassign(301, 1);
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        tapAssignedTask(dashboard, 301);
        ActivityController<ReceptionTaskActivity> controller = started(dashboard, ReceptionTaskActivity.class);
        ReceptionTaskActivity reception = controller.get();
        // Cancelling the documents dialog goes straight to the location step.
        waitForDialog("Datos de la Recepción").findViewById(R.id.btnCancel).performClick();
        typeAndTap(reception, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> reception.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);

        typeAndTap(reception, R.id.etProductRef, "7501000000011", R.id.btnScanProduct);
        // This product is received in pallets, and with lot and expiry.
        waitUntil(() -> reception.findViewById(R.id.layoutPalletQty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reception.findViewById(R.id.layoutLotExpiry).getVisibility());
        // A pallet quantity of 0 is refused on screen with a message.
        typeAndTap(reception, R.id.etPalletQty, "0", R.id.btnApplyPallet);
        assertTrue(text(reception, R.id.tvPalletMessage).contains("mayor a 0"));
        type(reception, R.id.etLotCode, "L-2501");
        type(reception, R.id.etExpiryDate, "30062027");
        // 30 units make pallet LPN-000001, recorded both as executions and as stock at location 1
        // under lot L-2501.
        typeAndTap(reception, R.id.etPalletQty, "30", R.id.btnApplyPallet);
        waitUntil(() -> text(reception, R.id.tvPalletMessage).contains("LPN-000001"));
        assertEquals(30, processed(301, 3011), 0.001);
        assertEquals(30, stock("B01", 1, "P-001", "L-2501"), 0.001);
        waitUntil(() -> text(reception, R.id.btnViewPallets).endsWith("Palets (1)"));

        // A pre-printed sticker already on another pallet is refused by the server.
        ((CheckBox) reception.findViewById(R.id.chkUsePreprinted)).setChecked(true);
        type(reception, R.id.etPreprintedQr, "LPN-000001");
        typeAndTap(reception, R.id.etPalletQty, "10", R.id.btnApplyPallet);
        waitUntil(() -> text(reception, R.id.tvPalletMessage).contains("ya está vinculada"));
        // The refused pallet adds nothing, so the total stays at 30.
        assertEquals(30, processed(301, 3011), 0.001);

        reception.findViewById(R.id.btnViewPallets).performClick();
        // The reception screen is paused while the pallets screen is in front and resumed at the
        // end, which refreshes its progress.
        controller.pause();
        ReceptionPalletsActivity pallets = started(reception, ReceptionPalletsActivity.class).get();
        RecyclerView list = pallets.findViewById(R.id.rvPallets);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = rowOnceLaidOut(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.tvPalletQtyInfo)).getText().toString().contains("Lote L-2501  ·  Vence 30/06/2027"));
        assertEquals("Destino sugerido: A-01-01", ((TextView) row.findViewById(R.id.tvPalletDest)).getText().toString());

        row.findViewById(R.id.btnEditQty).performClick();
        row = rowOnceLaidOut(list, 0);
        ((EditText) row.findViewById(R.id.etEditQty)).setText("0");
        // A quantity of 0 is refused with a message pointing to dismantling instead.
        row.findViewById(R.id.btnSaveQty).performClick();
        assertTrue(text(pallets, R.id.tvPalletsMessage).contains("use Desarmar"));
        ((EditText) row.findViewById(R.id.etEditQty)).setText("24");
        row.findViewById(R.id.btnSaveQty).performClick();
        // Saving 24 lowers both the execution total and the lot's stock from 30 to 24.
        waitUntil(() -> text(pallets, R.id.tvPalletsSubtitle).contains("24 unidades"));
        assertEquals(24, processed(301, 3011), 0.001);
        assertEquals(24, stock("B01", 1, "P-001", "L-2501"), 0.001);

        rowOnceLaidOut(list, 0).findViewById(R.id.btnReprint).performClick();
        waitUntil(() -> text(pallets, R.id.tvPalletsMessage).contains("Etiqueta enviada"));
        // The reprint brings the pallet's print count to 2.
        assertEquals(2, server.rows("Pallets").get(0).get("Prints").getAsInt());

        // The first dismantle tap leaves everything at 24; only the second removes the pallet,
        // bringing executions and stock to 0.
        rowOnceLaidOut(list, 0).findViewById(R.id.btnDismantle).performClick();
        assertEquals(24, processed(301, 3011), 0.001);
        rowOnceLaidOut(list, 0).findViewById(R.id.btnDismantle).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, processed(301, 3011), 0.001);
        assertEquals(0, stock("B01", 1, "P-001", "L-2501"), 0.001);

        pallets.findViewById(R.id.btnBackToReception).performClick();
        assertTrue(pallets.isFinishing());
        controller.resume();
        // After resume the progress shows 0 of the task's 68 units.
        waitUntil(() -> text(reception, R.id.tvTaskProgressTitle).contains("0 / 68"));
    }

    // ---- a transfer reception ----

    @Test
    public void transferReceptionIsReceivedInTheDestinationWarehouseAndCompleted() {
        // Stock of P-003 at location 1 with an empty lot is read first, since the check at the end
        // compares against it.
        double before = stock("B01", 1, "P-003", "");
        reassign(302, 1);
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        tapAssignedTask(dashboard, 302);
        TransferReceptionTaskActivity reception = started(dashboard, TransferReceptionTaskActivity.class).get();
        // The task expects 18 units in all: 12 of P-003 and 6 of P-001.
        waitUntil(() -> text(reception, R.id.tvTaskProgressTitle).contains("0 / 18"));

        typeAndTap(reception, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> reception.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);

        typeAndTap(reception, R.id.etProductRef, "P-002", R.id.btnScanProduct);
        assertTrue(latestDialogText().contains("Producto Incorrecto"));
        closeAlert();

        typeAndTap(reception, R.id.etProductRef, "P-003", R.id.btnScanProduct);
        waitUntil(() -> reception.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        // 13 is more than the 12 expected for P-003.
        typeAndTap(reception, R.id.etQuantity, "13", R.id.btnApplyQuantity);
        assertTrue(latestDialogText().contains("Cantidad Excedida"));
        closeAlert();
        applyQuantity(reception, "12", "12 / 18");
        assertEquals(12, processed(302, 3021), 0.001);
        // The one line left, P-001, is shown but not yet verified: no quantity is taken for it.
        assertEquals(View.GONE, reception.findViewById(R.id.sectionQuantity).getVisibility());
        typeAndTap(reception, R.id.etQuantity, "6", R.id.btnApplyQuantity);
        assertEquals("Escanee y valide primero el producto a recibir.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, processed(302, 3022), 0.001);

        typeAndTap(reception, R.id.etProductRef, "P-001", R.id.btnScanProduct);
        // P-001 asks for lot and expiry before its quantity.
        waitUntil(() -> reception.findViewById(R.id.layoutLotExpiry).getVisibility() == View.VISIBLE);
        type(reception, R.id.etLotCode, "L-2402");
        type(reception, R.id.etExpiryDate, "31122026");
        applyQuantity(reception, "6", "18 / 18");
        assertEquals(6, processed(302, 3022), 0.001);

        reception.findViewById(R.id.btnFinishReception).performClick();
        Dialog finish = waitForDialog("Finalizar recepción");
        ((EditText) finish.findViewById(R.id.etNotes)).setText("Llegó completo");
        confirmFinish(finish, reception, dashboard, 302);
        assertEquals("Llegó completo", task(302).get("ReceptionNotes").getAsString());
        // Only the 12 P-003 add to that stock; P-001 went in under lot L-2402.
        assertEquals(before + 12, stock("B01", 1, "P-003", ""), 0.001);
    }

    // ---- the task lock ----

    @Test
    public void withAnotherTaskActiveChoosingAReceptionOnlyOffersToContinueTheActiveOne() {
        // User operador has task 201 in progress, so tapping reception 302 shows a lock dialog
        // naming it and starts nothing.
        V5DashboardTaskActivity dashboard = loginToDashboard("operador", "4321");
        tapAssignedTask(dashboard, 302);
        AlertDialog lock = (AlertDialog) waitForDialog("Tarea en Curso Obligatoria");
        assertTrue(latestDialogText().contains("Tarea #201"));
        assertNull(shadowOf(dashboard).peekNextStartedActivity());

        // The positive button continues the active task: it opens its picking pickup screen and
        // closes the dialog.
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(dashboard, PickingTaskPickupActivity.class);
        assertFalse(lock.isShowing());
    }
}
