package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPlacementActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 1: a PUTAWAY task from the dashboard, dock pickup (phase 1) and rack placement (phase 2). */
public class PutAwayJobTest extends AppTestSupport {

    /** Logs in as ADMIN and taps the assigned task with that id, as the dashboard list shows it. */
    static V5DashboardTaskActivity tapAssignedTask(int taskId) {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        RecyclerView list = dashboard.findViewById(R.id.rv_assigned_tasks);
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && position(taskId) >= 0);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position(taskId)));
        list.getAdapter().bindViewHolder(row, position(taskId));
        row.itemView.findViewById(R.id.card_task_item).performClick();
        return dashboard;
    }

    private static int position(int taskId) {
        for (int i = 0; V5TaskApi.assignedTasks != null && i < V5TaskApi.assignedTasks.size(); i++) {
            V5TaskHeader t = V5TaskApi.assignedTasks.get(i);
            if (t.Id == taskId) return i;
        }
        return -1;
    }

    /** Types a scan into the field and presses the button beside it. */
    static void scan(Activity screen, int field, int button, String code) {
        ((TextView) screen.findViewById(field)).setText(code);
        screen.findViewById(button).performClick();
    }

    /** Lets the screen's short delays (auto-advance after a complete line) run. */
    static void letDelaysRun() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static JsonObject task(int id) {
        for (JsonObject t : server.rows("Tasks")) {
            if (t.get("Id").getAsInt() == id) return t;
        }
        throw new AssertionError("no task " + id);
    }

    /** Sum of the line's executions of that step. */
    static double executed(int taskId, String step) {
        double sum = 0;
        for (JsonElement d : task(taskId).getAsJsonArray("Details")) {
            JsonObject line = d.getAsJsonObject();
            if (!line.has("Executions")) continue;
            for (JsonElement e : line.getAsJsonArray("Executions")) {
                if (step.equals(e.getAsJsonObject().get("StepType").getAsString())) sum += e.getAsJsonObject().get("ProcessedQuantity").getAsDouble();
            }
        }
        return sum;
    }

    static double stock(int locationId, String reference) {
        double sum = 0;
        for (JsonObject row : server.rows("Stock")) {
            if (row.get("LocationId").getAsInt() == locationId && reference.equals(row.get("Reference").getAsString())) sum += row.get("Quantity").getAsDouble();
        }
        return sum;
    }

    private static void setTaskSetting(String name, boolean value) {
        for (JsonObject w : server.rows("Warehouses")) {
            if ("B01".equals(w.get("WarehouseCode").getAsString())) w.getAsJsonObject("TaskSettings").addProperty(name, value);
        }
    }

    @Test
    public void putAwayTaskPicksAtTheDockThenPlacesAtTheRackAndCompletes() {
        V5DashboardTaskActivity dashboard = tapAssignedTask(102);
        PutAwayTaskPickupActivity pickup = openStarted(dashboard, PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.etLocationCode).isEnabled() && V5TaskApi.taskDetails != null);
        assertEquals("REC-01", ((TextView) pickup.findViewById(R.id.tvRecommendedLocation)).getText().toString());

        scan(pickup, R.id.etLocationCode, R.id.btnValidateLocation, "A-01-01");
        waitUntil(() -> latestDialogText().contains("¡Ubicación Incorrecta!"));
        assertEquals(View.GONE, pickup.findViewById(R.id.sectionProductValidation).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        scan(pickup, R.id.etLocationCode, R.id.btnValidateLocation, "REC-01");
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        scan(pickup, R.id.etProductRef, R.id.btnScanProduct, "P-002");
        waitUntil(() -> pickup.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        assertEquals("24", ((TextView) pickup.findViewById(R.id.etQuantity)).getText().toString());
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        waitUntil(() -> executed(102, "PICKUP") == 24);
        assertEquals(0, stock(1, "P-002"), 0.001);

        letDelaysRun();
        PutAwayTaskPlacementActivity placement = openStarted(pickup, PutAwayTaskPlacementActivity.class);
        TextView rack = placement.findViewById(R.id.tvRecommendedLocation);
        waitUntil(() -> "A-01-02".contentEquals(rack.getText()));

        scan(placement, R.id.etLocationCode, R.id.btnValidateLocation, "A-01-01");
        waitUntil(() -> latestDialogText().contains("¿Ubicar en otra estantería?"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        scan(placement, R.id.etLocationCode, R.id.btnValidateLocation, "A-01-02");
        waitUntil(() -> placement.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        scan(placement, R.id.etProductRef, R.id.btnScanProduct, "P-002");
        waitUntil(() -> placement.findViewById(R.id.sectionQuantity).getVisibility() == View.VISIBLE);
        placement.findViewById(R.id.btnApplyQuantity).performClick();
        waitUntil(() -> task(102).has("Status"));
        assertEquals("COMPLETADO", task(102).get("Status").getAsString());
        assertEquals(24, executed(102, "PLACEMENT"), 0.001);
        assertEquals(64, stock(3, "P-002"), 0.001);

        letDelaysRun();
        waitUntil(placement::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("100%"));
    }

    @Test
    public void dockAutoConfirmationPicksEveryLineAndOpensPhaseTwo() {
        setTaskSetting("PutawayDockAutoConfirm", true);
        PutAwayTaskPickupActivity pickup = openStarted(tapAssignedTask(102), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.layoutAutoConfirmStart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pickup.findViewById(R.id.cardLocation).getVisibility());
        pickup.findViewById(R.id.btnStartPutAway).performClick();
        waitForStarted(pickup, PutAwayTaskPlacementActivity.class);
        assertEquals(24, executed(102, "PICKUP"), 0.001);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recogida en muelle confirmada"));
    }

    @Test
    public void pickupStartsWithoutTheDockQrWhenTheSettingAllowsIt() {
        setTaskSetting("PutawayStartWithoutQr", true);
        PutAwayTaskPickupActivity pickup = openStarted(tapAssignedTask(102), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.btnStartPickup).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pickup.findViewById(R.id.layoutLocationInputRow).getVisibility());
        pickup.findViewById(R.id.btnStartPickup).performClick();
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.sectionProductValidation).getVisibility());

        scan(pickup, R.id.etProductRef, R.id.btnScanProduct, "P-002");
        ((TextView) pickup.findViewById(R.id.etQuantity)).setText("10");
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        waitUntil(() -> executed(102, "PICKUP") == 10);
        assertEquals(14, stock(1, "P-002"), 0.001);
    }

    @Test
    public void palletTaskTakesTheWholePalletByItsQrAndRefusesAnotherPallet() {
        PutAwayTaskPickupActivity pickup = openStarted(tapAssignedTask(1301), PutAwayTaskPickupActivity.class);
        waitUntil(() -> pickup.findViewById(R.id.layoutPalletBanner).getVisibility() == View.VISIBLE);
        scan(pickup, R.id.etLocationCode, R.id.btnValidateLocation, "REC-01");
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);

        scan(pickup, R.id.etProductRef, R.id.btnScanProduct, "{\"lpn\":\"LPN-009999\"}");
        assertTrue(latestDialogText().contains("¡Palet Incorrecto!"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, executed(1301, "PICKUP"), 0.001);

        scan(pickup, R.id.etProductRef, R.id.btnScanProduct, "{\"lpn\":\"LPN-001301\"}");
        waitUntil(() -> executed(1301, "PICKUP") == 24);
        letDelaysRun();
        PutAwayTaskPlacementActivity placement = openStarted(pickup, PutAwayTaskPlacementActivity.class);
        waitUntil(() -> "A-01-02".contentEquals(((TextView) placement.findViewById(R.id.tvRecommendedLocation)).getText()));
        scan(placement, R.id.etLocationCode, R.id.btnValidateLocation, "A-01-02");
        waitUntil(() -> placement.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        scan(placement, R.id.etProductRef, R.id.btnScanProduct, "LPN-001300");
        assertTrue(latestDialogText().contains("¡Palet Incorrecto!"));
        ShadowDialog.getLatestDialog().dismiss();
        scan(placement, R.id.etProductRef, R.id.btnScanProduct, "LPN-001301");
        waitUntil(() -> task(1301).has("Status"));
        assertEquals("COMPLETADO", task(1301).get("Status").getAsString());
        assertEquals(72, stock(3, "P-003"), 0.001);
    }
}
