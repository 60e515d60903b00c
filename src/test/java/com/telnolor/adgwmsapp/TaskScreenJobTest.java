/*
 * Drives the task screens against the server object of AppTestSupport, and checks both what the
 * screens show and the server's Tasks and stock rows. Each test logs in first. It then opens a
 * screen from the dashboard, or builds it directly with the extras that screen reads. It acts
 * through views and dialogs and waits for the server rows or labels to change. The swipe and
 * assigned-task helpers are shared with PutAwayJobTest.
 */
package com.telnolor.adgwmsapp;

import static com.telnolor.adgwmsapp.PutAwayJobTest.swipeLeft;
import static com.telnolor.adgwmsapp.PutAwayJobTest.openAssignedTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskDetailActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskExecutionActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.TaskListActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskExecutionActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPlacementActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task detail opened from the dashboard, and the task list, create and execution screens. */
public class TaskScreenJobTest extends AppTestSupport {

    /**
     * Counts the Details array of the task's server row, so deletions and additions are checked on
     * the server rather than in the list.
     */
    private static int lines(int taskId) {
        return task(taskId).getAsJsonArray("Details").size();
    }

    @Test
    public void taskDetailOpensWithTheDashboardTaskDeletesALineOnConfirmationAndOpensTheNextScreens() {
        // Task 1302 from the dashboard opens its detail screen, whose list holds two lines until
        // one is removed.
        TaskDetailActivity detail = openStarted(openAssignedTask("acomodador", "1313", 1302), TaskDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        // Waits for both adapter items and a bound holder at position 0, since the swipe and the
        // click below act on that holder.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Tarea #1302 (WAVE)", detail.getSupportActionBar().getTitle().toString());
        assertEquals("0 / 2 ítems completados", ((TextView) detail.findViewById(R.id.tvProgressLabel)).getText().toString());

        // A left swipe on the first line asks to delete Aceite vegetal 1L; answering No leaves the
        // server's two lines untouched.
        swipeLeft(list, 0);
        assertTrue(latestDialogText().contains("¿Deseas eliminar Aceite vegetal 1L de la tarea?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(2, lines(1302));

        // Swiping again and answering Yes removes the line on the server, and the list shrinks to
        // one, so the progress label goes from 0 / 2 to 0 / 1.
        swipeLeft(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> lines(1302) == 1 && list.getAdapter().getItemCount() == 1);
        assertEquals("0 / 1 ítems completados", ((TextView) detail.findViewById(R.id.tvProgressLabel)).getText().toString());

        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The deleted line was the first, so the one left is 130202; tapping it starts the
        // placement screen with that line's id and warehouse B01.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bundle line = waitForStarted(detail, TransferTaskPlacementActivity.class).getExtras();
        assertEquals(130202, line.getInt("detailId"));
        assertEquals("B01", line.getString("warehouseCode"));

        // The add button starts the pickup screen with the task id and B01 as the destination
        // warehouse code.
        detail.findViewById(R.id.fabAddItem).performClick();
        Bundle add = waitForStarted(detail, TransferTaskPickupActivity.class).getExtras();
        assertEquals(1302, add.getInt("taskId"));
        assertEquals("B01", add.getString("destinationWarehouseCode"));
    }

    /** The add button of a PUTAWAY task's detail opens this screen with the task's codes. */
    @Test
    public void putAwayTaskIsBuiltFromProductsFoundInReception() {
        loginToDashboard("admin", "1234");
        // The create screen is built directly with the company, warehouse, cost centre, user and
        // task extras it reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PutAwayTaskCreateActivity.class)
                .putExtra("companyCode", "01").putExtra("warehouseCode", "B01").putExtra("costCenterCode", "CC01")
                .putExtra("userId", 1).putExtra("taskId", 102);
        PutAwayTaskCreateActivity create = Robolectric.buildActivity(PutAwayTaskCreateActivity.class, intent).setup().get();
        RecyclerView scanned = create.findViewById(R.id.rvScannedItems);

        // P-004 is not accepted here: a dialog appears and nothing is added to the scanned list.
        typeAndTap(create, R.id.etProductRef, "P-004", R.id.btnSearch);
        waitUntil(() -> !latestDialogText().isEmpty());
        assertEquals(0, scanned.getAdapter().getItemCount());

        // The barcode 7501000000035 is accepted and, as the saved line below shows, stands for
        // P-003.
        typeAndTap(create, R.id.etProductRef, "7501000000035", R.id.btnSearch);
        waitUntil(() -> scanned.getAdapter().getItemCount() == 1);
        ((TextView) create.findViewById(R.id.etQuantity)).setText("12");
        create.findViewById(R.id.btnApplyQuantity).performClick();
        // The row count before saving locates the new task: it is the row appended at index
        // before.
        int before = server.rows("Tasks").size();
        create.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> server.rows("Tasks").size() == before + 1);
        JsonObject created = server.rows("Tasks").get(before);
        assertEquals("PUTAWAY", created.get("TaskType").getAsString());
        assertEquals(1, created.get("AssignedUserId").getAsInt());
        JsonObject line = created.getAsJsonArray("Details").get(0).getAsJsonObject();
        // The saved line carries the quantity 12 applied above, origin location 1 and recommended
        // destination 3.
        assertEquals("P-003", line.get("ProductReference").getAsString());
        assertEquals(12, line.get("ExpectedQuantity").getAsDouble(), 0.001);
        assertEquals(1, line.get("OriginLocationId").getAsInt());
        assertEquals(3, line.get("RecommendedDestinationLocationId").getAsInt());
        waitUntil(create::isFinishing);
    }
    /** Nothing in the app starts this list any more; it is opened as its own screen after login. */
    @Test
    public void taskListShowsTheAssignedTasksOpensOneAndOffersTheNewTaskKinds() {
        // Logging in first fills the dashboard's list, whose item count the list screen must then
        // match.
        RecyclerView dashboardRows = loginToDashboard("acomodador", "1313").findViewById(R.id.rv_assigned_tasks);
        waitUntil(() -> dashboardRows.getAdapter().getItemCount() > 0);
        // Clearing the static assignedTasks makes the list screen load them again; the position
        // search below reads that refilled field.
        V5TaskApi.assignedTasks = null;
        TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == dashboardRows.getAdapter().getItemCount());

        int position = 0;
        while (V5TaskApi.assignedTasks.get(position).Id != 1302) position++;
        // Creates and binds a holder directly instead of waiting for a laid-out child, then clicks
        // it as a user would.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(position));
        rows.getAdapter().bindViewHolder(row, position);
        row.itemView.performClick();
        Bundle opened = waitForStarted(screen, TaskDetailActivity.class).getExtras();
        assertEquals(1302, opened.getInt("taskId"));
        assertEquals("WAVE", opened.getString("taskType"));

        // The create button shows a list dialog; its first entry opens the put-away create screen
        // with warehouse code B01.
        screen.findViewById(R.id.fabCreate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("B01", waitForStarted(screen, PutAwayTaskCreateActivity.class).getStringExtra("warehouseCode"));
    }

    /** Nothing starts this screen: it is opened with the extras it reads. */
    @Test
    public void taskCreateAddsAnItemToATaskOrCreatesAPutAwayTask() {
        loginToDashboard("acomodador", "1313");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskCreateActivity.class)
                .putExtra("companyCode", "01").putExtra("warehouseCode", "B01").putExtra("costCenterCode", "CC01").putExtra("userId", 13);
        // With taskId the screen adds a line to that task; the same intent without taskId, used
        // below, creates a new task instead.
        TaskCreateActivity add = Robolectric.buildActivity(TaskCreateActivity.class, new Intent(intent).putExtra("taskId", 1302)).setup().get();
        add.findViewById(R.id.btnCreate).performClick();
        // Empty fields are refused with a toast.
        assertEquals("Todos los campos son requeridos", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.etOrigin)).setText("3");
        ((TextView) add.findViewById(R.id.etProductRef)).setText("P-002");
        ((TextView) add.findViewById(R.id.etQuantity)).setText("5");
        add.findViewById(R.id.btnCreate).performClick();
        // Origin 3, P-002 and quantity 5 become a third line of task 1302, after which the screen
        // closes.
        waitUntil(() -> lines(1302) == 3);
        waitUntil(add::isFinishing);

        TaskCreateActivity create = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        ((TextView) create.findViewById(R.id.etOrigin)).setText("1");
        ((TextView) create.findViewById(R.id.etProductRef)).setText("P-003");
        ((TextView) create.findViewById(R.id.etQuantity)).setText("6");
        int before = server.rows("Tasks").size();
        create.findViewById(R.id.btnCreate).performClick();
        waitUntil(() -> server.rows("Tasks").size() == before + 1);
        // The new row is PUTAWAY, and its first line takes origin location 1 from the origin
        // field.
        JsonObject created = server.rows("Tasks").get(before);
        assertEquals("PUTAWAY", created.get("TaskType").getAsString());
        assertEquals(1, created.getAsJsonArray("Details").get(0).getAsJsonObject().get("OriginLocationId").getAsInt());
    }

    /** Nothing starts this screen but itself: it is opened with the extras the task detail gives a line. */
    @Test
    public void taskExecutionPlacesALineByItsDestinationAndProductAndRefusesMoreThanExpected() {
        loginToDashboard("acomodador", "1313");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskExecutionActivity.class)
                .putExtra("taskId", 1302).putExtra("taskType", "WAVE").putExtra("detailId", 130201)
                .putExtra("productReference", "P-001").putExtra("productName", "Aceite vegetal 1L").putExtra("expectedQuantity", 4.0)
                .putExtra("companyCode", "01").putExtra("warehouseCode", "B01").putExtra("costCenterCode", "CC01").putExtra("userId", 13)
                .putExtra("currentItem", 1).putExtra("totalItems", 2);
        TaskExecutionActivity execution = Robolectric.buildActivity(TaskExecutionActivity.class, intent).setup().get();
        // Scanning the destination RAMPA-01 makes the product section visible.
        typeAndTap(execution, R.id.etLocationCode, "RAMPA-01", R.id.btnSimLocation);
        waitUntil(() -> execution.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        TextView product = execution.findViewById(R.id.etProductRef);
        // Five scans against 4 expected: the first four count and the fifth is refused with a
        // toast, so the label stays at 4 / 4.
        for (int i = 0; i < 5; i++) product.setText("P-001\n");
        assertEquals("Excede la cantidad esperada", ShadowToast.getTextOfLatestToast());
        assertEquals("Validados: 4 / 4", ((TextView) execution.findViewById(R.id.tvValidatedQuantity)).getText().toString());

        // Confirming starts the same screen for the next line, 130202, and moves the 4 units:
        // location 5 holds 4 of P-001 and location 2 holds 56.
        execution.findViewById(R.id.btnConfirm).performClick();
        Intent next = waitForStarted(execution, TaskExecutionActivity.class);
        assertEquals(130202, next.getIntExtra("detailId", 0));
        assertEquals(4, stock(5, "P-001"), 0.001);
        assertEquals(56, stock(2, "P-001"), 0.001);

        // The next line is opened from that intent; two P-003 scans and a confirm on the last item
        // close the screen and mark the task COMPLETADO.
        TaskExecutionActivity last = Robolectric.buildActivity(TaskExecutionActivity.class, next).setup().get();
        typeAndTap(last, R.id.etLocationCode, "RAMPA-01", R.id.btnSimLocation);
        waitUntil(() -> last.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        for (int i = 0; i < 2; i++) ((TextView) last.findViewById(R.id.etProductRef)).setText("P-003\n");
        last.findViewById(R.id.btnConfirm).performClick();
        waitUntil(last::isFinishing);
        // An absent Status reads as an empty string, so the assertion reports a mismatch instead
        // of failing on null.
        assertEquals("COMPLETADO", task(1302).has("Status") ? task(1302).get("Status").getAsString() : "");
    }
    /** Nothing starts this screen but itself: it is opened with a line of the wave task. */
    @Test
    public void putAwayExecutionValidatesEachUnitWithTheServerAndRefusesMoreThanExpected() {
        loginToDashboard("acomodador", "1313");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PutAwayTaskExecutionActivity.class)
                .putExtra("taskId", 1302).putExtra("detailId", 130202).putExtra("companyCode", "01").putExtra("warehouseCode", "B01")
                .putExtra("userId", 13).putExtra("productReference", "P-003").putExtra("productName", "Detergente en polvo 500g")
                .putExtra("expectedQuantity", 2.0).putExtra("originLocationId", 3).putExtra("recommendedLocationId", 5)
                .putExtra("recommendedLocationName", "RAMPA-01").putExtra("currentItem", 1).putExtra("totalItems", 2);
        PutAwayTaskExecutionActivity execution = Robolectric.buildActivity(PutAwayTaskExecutionActivity.class, intent).setup().get();
        typeAndTap(execution, R.id.etLocationCode, "RAMPA-01", R.id.btnSim);
        waitUntil(() -> execution.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        TextView product = execution.findViewById(R.id.etProductRef);
        TextView validated = execution.findViewById(R.id.tvValidatedQuantity);
        // Each barcode scan waits for the counter to reach 1 / 2 and then 2 / 2, because a unit
        // counts only after the server has validated it.
        for (String count : new String[]{"1", "2"}) {
            product.setText("7501000000035\n");
            waitUntil(() -> ("Validados: " + count + " / 2").contentEquals(validated.getText()));
        }
        // A third unit is refused with the Cantidad Excedida dialog.
        product.setText("P-003\n");
        waitUntil(() -> latestDialogText().contains("Cantidad Excedida"));

        // Confirming moves the 2 units, leaving 46 at location 3 and 2 at location 5, and starts
        // the screen for the other line, 130201.
        execution.findViewById(R.id.btnConfirm).performClick();
        Intent next = waitForStarted(execution, PutAwayTaskExecutionActivity.class);
        assertEquals(130201, next.getIntExtra("detailId", 0));
        assertEquals(46, stock(3, "P-003"), 0.001);
        assertEquals(2, stock(5, "P-003"), 0.001);
    }
}
