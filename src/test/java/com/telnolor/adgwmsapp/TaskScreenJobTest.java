package com.telnolor.adgwmsapp;

import static com.telnolor.adgwmsapp.PutAwayJobTest.scan;
import static com.telnolor.adgwmsapp.PutAwayJobTest.swipeLeft;
import static com.telnolor.adgwmsapp.PutAwayJobTest.tapAssignedTask;
import static com.telnolor.adgwmsapp.PutAwayJobTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskDetailActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPlacementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (task detail from the dashboard) and job 3 (task list, create and execution screens). */
public class TaskScreenJobTest extends AppTestSupport {

    private static int lines(int taskId) {
        return task(taskId).getAsJsonArray("Details").size();
    }

    @Test
    public void taskDetailOpensWithTheDashboardTaskDeletesALineOnConfirmationAndOpensTheNextScreens() {
        TaskDetailActivity detail = openStarted(tapAssignedTask(1302), TaskDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Tarea #1302 (WAVE)", detail.getSupportActionBar().getTitle().toString());
        assertEquals("0 / 2 ítems completados", ((TextView) detail.findViewById(R.id.tvProgressLabel)).getText().toString());

        swipeLeft(list, 0);
        assertTrue(latestDialogText().contains("¿Deseas eliminar Aceite vegetal 1L de la tarea?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(2, lines(1302));

        swipeLeft(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> lines(1302) == 1 && list.getAdapter().getItemCount() == 1);
        assertEquals("0 / 1 ítems completados", ((TextView) detail.findViewById(R.id.tvProgressLabel)).getText().toString());

        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bundle line = waitForStarted(detail, TransferTaskPlacementActivity.class).getExtras();
        assertEquals(130202, line.getInt("detailId"));
        assertEquals("B01", line.getString("warehouseCode"));

        detail.findViewById(R.id.fabAddItem).performClick();
        Bundle add = waitForStarted(detail, TransferTaskPickupActivity.class).getExtras();
        assertEquals(1302, add.getInt("taskId"));
        assertEquals("B01", add.getString("destinationWarehouseCode"));
    }

    /** The add button of a PUTAWAY task's detail opens this screen with the task's codes. */
    @Test
    public void putAwayTaskIsBuiltFromProductsFoundInReception() {
        loginToDashboard("admin", "1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PutAwayTaskCreateActivity.class)
                .putExtra("companyCode", "01").putExtra("warehouseCode", "B01").putExtra("costCenterCode", "CC01")
                .putExtra("userId", 1).putExtra("taskId", 102);
        PutAwayTaskCreateActivity create = Robolectric.buildActivity(PutAwayTaskCreateActivity.class, intent).setup().get();
        RecyclerView scanned = create.findViewById(R.id.rvScannedItems);

        scan(create, R.id.etProductRef, R.id.btnSearch, "P-004");
        waitUntil(() -> !latestDialogText().isEmpty());
        assertEquals(0, scanned.getAdapter().getItemCount());

        scan(create, R.id.etProductRef, R.id.btnSearch, "7501000000035");
        waitUntil(() -> scanned.getAdapter().getItemCount() == 1);
        ((TextView) create.findViewById(R.id.etQuantity)).setText("12");
        create.findViewById(R.id.btnApplyQuantity).performClick();
        int before = server.rows("Tasks").size();
        create.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> server.rows("Tasks").size() == before + 1);
        JsonObject created = server.rows("Tasks").get(before);
        assertEquals("PUTAWAY", created.get("TaskType").getAsString());
        assertEquals(1, created.get("AssignedUserId").getAsInt());
        JsonObject line = created.getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals("P-003", line.get("ProductReference").getAsString());
        assertEquals(12, line.get("ExpectedQuantity").getAsDouble(), 0.001);
        waitUntil(create::isFinishing);
    }
}
