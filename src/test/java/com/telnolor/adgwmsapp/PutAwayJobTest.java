/*
 * Drives the put-away screens under Robolectric against a test server whose rows the tests read
 * and edit directly. The task tests log in, open task 102 or 1301 from the dashboard, and walk the
 * pickup screen (location, product, quantity) and then the placement screen. They check the
 * executions recorded per step and the stock per location. The setting tests change a flag on
 * warehouse B01 before the task screen opens. The list, create and detail tests build those
 * screens with Robolectric and check the PutAways rows and the stock afterwards.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayActiveActivity;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayDetailActivity;
import com.telnolor.adgwmsapp.activities.v5.putaway.PutAwayListActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPlacementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A PUTAWAY task from the dashboard, dock pickup (phase 1) and rack placement (phase 2).
 * The older put-away screens, which nothing starts: list, create, detail and confirmation.
 */
public class PutAwayJobTest extends AppTestSupport {

    /** Logs in and taps the user's assigned task with that id on the dashboard. */
    static V5DashboardTaskActivity openAssignedTask(String user, String password, int taskId) {
        V5DashboardTaskActivity dashboard = loginToDashboard(user, password);
        tapAssignedTask(dashboard, taskId);
        return dashboard;
    }

    /** Lets the screen's short delays (auto-advance after a complete line) run. */
    static void letDelaysRun() {
        // idleFor moves the paused main looper's clock 400 ms ahead and runs every task posted
        // within that window; anything posted with a longer delay is still pending after this
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Swipes a row left through the screen's own ItemTouchHelper callback. */
    static void swipeLeft(RecyclerView list, int position) {
        try {
            // ItemTouchHelper attaches itself to a RecyclerView as an item decoration, so scanning
            // the decorations finds the helper without the screen exposing it.
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    // The callback given to the helper is held in this private field; reading it
                    // by reflection lets the test call onSwiped directly instead of simulating a
                    // drag gesture.
                    Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                    callback.setAccessible(true);
                    ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                            .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                    // Only the first helper found is driven. The view holder must already be laid
                    // out, because findViewHolderForAdapterPosition returns null otherwise, so
                    // callers wait for it first.
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes a test failure rather than a checked exception
            // the tests would have to declare.
            throw new AssertionError(e);
        }
        throw new AssertionError("no swipe on this list");
    }

    /** Sum of the task's executions of that step. */
    static double executed(int taskId, String step) {
        // Adds up ProcessedQuantity over every line's executions whose StepType matches exactly.
        // For example, after a 24-unit dock pickup, executed(102, "PICKUP") is 24 while
        // "PLACEMENT" is still 0.
        double sum = 0;
        for (JsonElement d : task(taskId).getAsJsonArray("Details")) {
            JsonObject line = d.getAsJsonObject();
            // A line with no Executions key has no array to iterate, so it is skipped and adds
            // nothing.
            if (!line.has("Executions")) continue;
            for (JsonElement e : line.getAsJsonArray("Executions")) {
                if (step.equals(e.getAsJsonObject().get("StepType").getAsString())) sum += e.getAsJsonObject().get("ProcessedQuantity").getAsDouble();
            }
        }
        return sum;
    }

    private static void setTaskSetting(String name, boolean value) {
        // Edits the server's warehouse row in place, so only a screen that loads its task settings
        // after this call sees the flag; every row with code B01 is changed.
        for (JsonObject w : server.rows("Warehouses")) {
            if ("B01".equals(w.get("WarehouseCode").getAsString())) w.getAsJsonObject("TaskSettings").addProperty(name, value);
        }
    }

    @Test
    public void putAwayTaskPicksAtTheDockThenPlacesAtTheRackAndCompletes() {
        // Task 102 is picked up at dock REC-01 and placed at rack A-01-02, with 24 units of P-002
        // on its line.
        V5DashboardTaskActivity dashboard = openAssignedTask("admin", "1234", 102);
        PutAwayTaskPickupActivity pickup = openStarted(dashboard, PutAwayTaskPickupActivity.class);
        waitUntil(() -> "REC-01".contentEquals(((TextView) pickup.findViewById(R.id.tvRecommendedLocation)).getText()));

        // A location other than the recommended dock is refused with a dialog, and the product
        // section stays hidden, so nothing can be scanned yet.
        typeAndTap(pickup, R.id.etLocationCode, "A-01-01", R.id.btnValidateLocation);
        waitUntil(() -> latestDialogText().contains("¡Ubicación Incorrecta!"));
        assertEquals(View.GONE, pickup.findViewById(R.id.sectionProductValidation).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        typeAndTap(pickup, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        typeAndTap(pickup, R.id.etProductRef, "P-002", R.id.btnScanProduct);
        waitUntil(() -> pickup.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        // The quantity field is prefilled with the line's full amount, so tapping apply without
        // typing picks all 24.
        assertEquals("24", ((TextView) pickup.findViewById(R.id.etQuantity)).getText().toString());
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        waitUntil(() -> executed(102, "PICKUP") == 24);
        // Picked units leave dock location 1 at once, before placement has happened.
        assertEquals(0, stock(1, "P-002"), 0.001);

        // After a complete line the screen moves to placement only after a short delay, so without
        // advancing the looper no placement screen would have been started yet.
        letDelaysRun();
        PutAwayTaskPlacementActivity placement = openStarted(pickup, PutAwayTaskPlacementActivity.class);
        TextView rack = placement.findViewById(R.id.tvRecommendedLocation);
        waitUntil(() -> "A-01-02".contentEquals(rack.getText()));

        // A rack other than the recommended one asks whether to place it elsewhere. The negative
        // button declines, and idle runs the click's posted work before the correct rack is typed.
        typeAndTap(placement, R.id.etLocationCode, "A-01-01", R.id.btnValidateLocation);
        waitUntil(() -> latestDialogText().contains("¿Ubicar en otra estantería?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        typeAndTap(placement, R.id.etLocationCode, "A-01-02", R.id.btnValidateLocation);
        waitUntil(() -> placement.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        typeAndTap(placement, R.id.etProductRef, "P-002", R.id.btnScanProduct);
        waitUntil(() -> placement.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        placement.findViewById(R.id.btnApplyQuantity).performClick();
        // The wait keys on the Status property appearing on the task row; the assertion then
        // checks that its value is COMPLETADO.
        waitUntil(() -> task(102).has("Status"));
        assertEquals("COMPLETADO", task(102).get("Status").getAsString());
        assertEquals(24, executed(102, "PLACEMENT"), 0.001);
        // The 64 units at rack location 3 include the 24 just placed.
        assertEquals(64, stock(3, "P-002"), 0.001);

        letDelaysRun();
        // The screen finishes only after the delays have run, and its last toast reports 100%.
        waitUntil(placement::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("100%"));
    }

    @Test
    public void dockAutoConfirmationPicksEveryLineAndOpensPhaseTwo() {
        // With dock auto-confirmation on, the location card is hidden and one start button picks
        // every line at once, then opens placement.
        setTaskSetting("PutawayDockAutoConfirm", true);
        PutAwayTaskPickupActivity pickup = openStarted(openAssignedTask("admin", "1234", 102), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.layoutAutoConfirmStart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pickup.findViewById(R.id.cardLocation).getVisibility());
        pickup.findViewById(R.id.btnStartPutAway).performClick();
        waitForStarted(pickup, PutAwayTaskPlacementActivity.class);
        // The whole 24 is recorded as picked in one go, and the dock is emptied without any scan.
        assertEquals(24, executed(102, "PICKUP"), 0.001);
        assertEquals(0, stock(1, "P-002"), 0.001);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recogida en muelle confirmada"));
    }

    @Test
    public void pickupStartsWithoutTheDockQrWhenTheSettingAllowsIt() {
        // Without the dock QR step, the location input row is hidden and the start button shows
        // the product section at once.
        setTaskSetting("PutawayStartWithoutQr", true);
        PutAwayTaskPickupActivity pickup = openStarted(openAssignedTask("admin", "1234", 102), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.btnStartPickup).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pickup.findViewById(R.id.layoutLocationInputRow).getVisibility());
        pickup.findViewById(R.id.btnStartPickup).performClick();
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.sectionProductValidation).getVisibility());

        typeAndTap(pickup, R.id.etProductRef, "P-002", R.id.btnScanProduct);
        ((TextView) pickup.findViewById(R.id.etQuantity)).setText("10");
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        // Picking 10 of the 24 leaves 14 at the dock.
        waitUntil(() -> executed(102, "PICKUP") == 10);
        assertEquals(14, stock(1, "P-002"), 0.001);

        // Meanwhile another device takes 2 from the dock: the 14 still expected are no longer there.
        for (JsonObject dock : server.rows("Stock")) if (dock.get("LocationId").getAsInt() == 1 && "P-002".equals(dock.get("Reference").getAsString())) dock.addProperty("Quantity", 12);
        ((TextView) pickup.findViewById(R.id.etQuantity)).setText("14");
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        // The server refuses 14 when only 12 are there, and the dialog reports the 12; neither the
        // executions nor the stock change.
        waitUntil(() -> latestDialogText().contains("hay 12"));
        assertEquals(10, executed(102, "PICKUP"), 0.001);
        assertEquals(12, stock(1, "P-002"), 0.001);

        // The refused 14 are not counted: the screen stays on the line and the 12 there can be taken.
        ShadowDialog.getLatestDialog().dismiss();
        letDelaysRun();
        assertEquals(null, shadowOf(pickup).peekNextStartedActivity());
        // The label still reads 10 / 24, so the refused amount was not counted locally either, and
        // no next screen was queued even after the delays ran.
        assertEquals("Recogidos: 10 / 24 UND", text(pickup, R.id.tvValidatedQuantity));
        ((TextView) pickup.findViewById(R.id.etQuantity)).setText("12");
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        // 10 + 12 = 22 picked, below the line's 24, and the dock location is now empty.
        waitUntil(() -> executed(102, "PICKUP") == 22);
        assertEquals(0, stock(1, "P-002"), 0.001);
    }

    @Test
    public void palletTaskTakesTheWholePalletByItsQrAndRefusesAnotherPallet() {
        // Task 1301, assigned to user acomodador, is a pallet task: a banner shows, and the
        // product scan expects the pallet's QR.
        PutAwayTaskPickupActivity pickup = openStarted(openAssignedTask("acomodador", "1313", 1301), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.layoutPalletBanner).getVisibility() == View.VISIBLE);
        typeAndTap(pickup, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);

        // The scan accepts a JSON QR carrying an lpn. A pallet other than the task's is refused,
        // and no execution is recorded.
        typeAndTap(pickup, R.id.etProductRef, "{\"lpn\":\"LPN-009999\"}", R.id.btnScanProduct);
        assertTrue(latestDialogText().contains("¡Palet Incorrecto!"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, executed(1301, "PICKUP"), 0.001);

        typeAndTap(pickup, R.id.etProductRef, "{\"lpn\":\"LPN-001301\"}", R.id.btnScanProduct);
        // The right pallet's QR picks all 24 in one scan, with no quantity step.
        waitUntil(() -> executed(1301, "PICKUP") == 24);
        letDelaysRun();
        PutAwayTaskPlacementActivity placement = openStarted(pickup, PutAwayTaskPlacementActivity.class);
        waitUntil(() -> "A-01-02".contentEquals(((TextView) placement.findViewById(R.id.tvRecommendedLocation)).getText()));
        typeAndTap(placement, R.id.etLocationCode, "A-01-02", R.id.btnValidateLocation);
        waitUntil(() -> placement.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        // At placement a bare LPN string is taken as input. The wrong pallet is refused, and the
        // right one completes the task.
        typeAndTap(placement, R.id.etProductRef, "LPN-001300", R.id.btnScanProduct);
        assertTrue(latestDialogText().contains("¡Palet Incorrecto!"));
        ShadowDialog.getLatestDialog().dismiss();
        typeAndTap(placement, R.id.etProductRef, "LPN-001301", R.id.btnScanProduct);
        waitUntil(() -> task(1301).has("Status"));
        assertEquals("COMPLETADO", task(1301).get("Status").getAsString());
        // P-003 reaches 72 at rack location 3 once the pallet is placed.
        assertEquals(72, stock(3, "P-003"), 0.001);
    }
    private static JsonObject putAway(int id) {
        // Looks up the server's PutAways row by Id. Put-away 3 is the one the create test saves,
        // and put-away 1 is the one the detail test edits.
        return row("PutAways", "Id", id);
    }

    /**
     * Logs in, then builds the list screen directly with Robolectric rather than through the app.
     * It waits until the adapter holds exactly shown rows: 1 then 2 after a create, and 1 then 0
     * after a completion.
     */
    private static PutAwayListActivity putAwayList(int shown) {
        loginToDashboard("admin", "1234");
        PutAwayListActivity list = Robolectric.buildActivity(PutAwayListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == shown);
        return list;
    }

    @Test
    public void newPutAwayIsBuiltFromReceptionStockAndListedAsPending() {
        // Starts from one existing put-away, so the new one saved below is number 3 and the list
        // grows to 2.
        PutAwayListActivity list = putAwayList(1);
        list.findViewById(R.id.fabCreate).performClick();
        PutAwayCreateActivity create = openStarted(list, PutAwayCreateActivity.class);
        RecyclerView scanned = create.findViewById(R.id.rvScannedItems);
        typeAndTap(create, R.id.etProductRef, "P-002", R.id.btnSearch);
        waitUntil(() -> scanned.getAdapter().getItemCount() == 1);
        typeAndTap(create, R.id.etProductRef, "P-003", R.id.btnSearch);
        waitUntil(() -> scanned.getAdapter().getItemCount() == 2);
        // P-003, scanned last, stays the selected line when the P-002 line above it is removed.
        rowShowing(scanned, "P-002").findViewById(R.id.btnRemoveItem).performClick();
        assertEquals(1, scanned.getAdapter().getItemCount());

        // 30 lie at the dock and put-away #1 already takes 6 of them.
        ((TextView) create.findViewById(R.id.etQuantity)).setText("25");
        create.findViewById(R.id.btnApplyQuantity).performClick();
        // 30 − 6 = 24 are free, so 25 is refused with a toast naming the maximum, and nothing is
        // applied.
        assertEquals("Stock insuficiente. Máximo disponible: 24 para \"P-003\".", ShadowToast.getTextOfLatestToast());
        ((TextView) create.findViewById(R.id.etQuantity)).setText("24");
        create.findViewById(R.id.btnApplyQuantity).performClick();
        // Applying the quantity asks for confirmation in a custom dialog whose yes button is a
        // view of its own, not an AlertDialog button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        create.findViewById(R.id.btnSave).performClick();
        waitUntil(create::isFinishing);

        // The saved put-away has a single P-003 line, so the removed P-002 line was not kept; its
        // recommended destination is location 3.
        assertEquals(1, putAway(3).getAsJsonArray("Details").size());
        JsonObject line = putAway(3).getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals("P-003", line.get("ProductReference").getAsString());
        assertEquals(24, line.get("Quantity").getAsDouble(), 0.001);
        assertEquals(3, line.get("RecommendedDestinationLocationId").getAsInt());
        putAwayList(2);
    }

    @Test
    public void putAwayLinesAreAddedDeletedOnConfirmationAndPlacedAtTheirLocation() {
        PutAwayListActivity list = putAwayList(1);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The detail screen is built from the intent the list started, and its controller is kept
        // so its lifecycle can be driven later.
        ActivityController<PutAwayDetailActivity> screen = Robolectric.buildActivity(PutAwayDetailActivity.class,
                waitForStarted(list, PutAwayDetailActivity.class)).setup();
        PutAwayDetailActivity detail = screen.get();
        RecyclerView lines = detail.findViewById(R.id.recyclerView);
        waitUntil(() -> lines.getAdapter().getItemCount() == 1);

        detail.findViewById(R.id.fabAddItem).performClick();
        PutAwayCreateActivity add = openStarted(detail, PutAwayCreateActivity.class);
        typeAndTap(add, R.id.etProductRef, "P-003", R.id.btnSearch);
        waitUntil(() -> ((RecyclerView) add.findViewById(R.id.rvScannedItems)).getAdapter().getItemCount() == 1);
        add.findViewById(R.id.btnSave).performClick();
        // Saving from the add screen appends a second line to put-away 1 on the server.
        waitUntil(() -> putAway(1).getAsJsonArray("Details").size() == 2);

        // Pausing and resuming the detail screen lets the wait below see the line added on the
        // server show up in its list.
        screen.pause().resume();
        waitUntil(() -> lines.getAdapter().getItemCount() == 2 && lines.findViewHolderForAdapterPosition(1) != null);
        // Swiping the second line asks for confirmation; yes removes it both on the server and
        // from the list.
        swipeLeft(lines, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> putAway(1).getAsJsonArray("Details").size() == 1 && lines.getAdapter().getItemCount() == 1);

        waitUntil(() -> lines.findViewHolderForAdapterPosition(0) != null);
        // The remaining line's own button opens the active placement screen for it.
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_acomodar).performClick();
        PutAwayActiveActivity active = openStarted(detail, PutAwayActiveActivity.class);
        // On this screen the location is confirmed with btnSim.
        typeAndTap(active, R.id.etLocationCode, "A-01-02", R.id.btnSim);
        waitUntil(() -> active.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        ((TextView) active.findViewById(R.id.etProductRef)).setText("P-002\n");
        // The trailing newline in the text submits it as a scanner's enter key would; P-002 is
        // refused by name in a toast.
        waitUntil(() -> "¡Producto Incorrecto! Leíste: P-002".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) active.findViewById(R.id.etProductRef)).setText("7501000000035\n");
        // A barcode scan of the right product validates one unit, 1 of the line's 6.
        waitUntil(() -> "Validados: 1 / 6".contentEquals(((TextView) active.findViewById(R.id.tvValidatedQuantity)).getText()));
        ((TextView) active.findViewById(R.id.etQuantity)).setText("6");
        active.findViewById(R.id.btnApplyQuantity).performClick();
        active.findViewById(R.id.btnConfirm).performClick();
        waitUntil(active::isFinishing);

        // Dock location 1 keeps 24 of P-003, and rack location 3 holds 54 once the 6 are placed.
        assertEquals(24, stock(1, "P-003"), 0.001);
        assertEquals(54, stock(3, "P-003"), 0.001);
        // With its only line placed, the put-away no longer appears in the list.
        putAwayList(0);
    }
}
