/*
 * Drives the order-packing screens end to end under Robolectric. Each test logs in, builds
 * OrderListActivity directly, taps rows, scans codes and answers dialogs, then checks both the
 * screens and the order rows the test server holds. Each gesture helper waits on the progress bar
 * or the list contents before it returns, so a test can assert right after calling it. Server
 * state is read back through order() and lineField(), and one test edits an order row before a tap
 * to change what the server answers.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.order.OrderActivity;
import com.telnolor.adgwmsapp.activities.order.OrderListActivity;
import com.telnolor.adgwmsapp.adapters.order.OrderAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Order packing, started directly after login (nothing in the app opens it). */
public class OrderJobTest extends AppTestSupport {

    /**
     * Looks up the order row by its OrderId through the shared row helper; tests read the returned
     * object and also change its properties.
     */
    private static JsonObject order(int id) {
        return row("Orders", "OrderId", id);
    }

    /** A field of one line of an order, as the server holds it. */
    private static int lineField(int orderId, int detailId, String field) {
        for (JsonElement line : order(orderId).getAsJsonArray("Lines")) {
            if (line.getAsJsonObject().get("DetailId").getAsInt() == detailId) return line.getAsJsonObject().get(field).getAsInt();
        }
        throw new AssertionError("no line " + detailId);
    }

    /** Logs in and opens the order list as it is started: directly, with no extras. */
    private static OrderListActivity orderList(String user, String password) {
        loginToDashboard(user, password);
        // setup() takes the activity through its lifecycle up to resumed, with no intent extras,
        // just as the app starts it.
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The wait on the progress bar comes before returning, so callers can read the rows
        // straight away.
        waitUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return list;
    }

    /** The order codes the list shows. */
    private static String codes(RecyclerView list) {
        OrderAdapter adapter = (OrderAdapter) list.getAdapter();
        StringBuilder codes = new StringBuilder();
        // Joins each adapter item's OrderCode with a space and trims the trailing space, giving
        // for example "PV-5001 PV-5002"; an empty list gives an empty string.
        for (int i = 0; i < adapter.getItemCount(); i++) codes.append(adapter.get(i).OrderCode).append(' ');
        return codes.toString().trim();
    }

    /** Taps the order in the list; a free order is claimed and its packing screen opens. */
    private static OrderActivity open(OrderListActivity list, int position) {
        rowAt(list.findViewById(R.id.recyclerView), position).performClick();
        // The tap must start OrderActivity for this call to hand back the packing screen.
        OrderActivity screen = openStarted(list, OrderActivity.class);
        RecyclerView lines = screen.findViewById(R.id.recyclerView);
        // Both conditions are required: lines present and no load in progress, so the first scan
        // meets a loaded screen.
        waitUntil(() -> lines.getAdapter().getItemCount() > 0 && screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return screen;
    }

    /** Reads a code as the scanner types it: the text with a trailing Enter. */
    private static void scan(OrderActivity screen, String code) {
        // After the shared scan on the product search field, the wait on the progress bar lets the
        // server's reply land before the next assertion.
        scan(screen, R.id.product_search_text, code);
        waitUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** Taps a line and types its loaded quantity in the dialog that opens. */
    private static void typeQuantity(RecyclerView lines, int position, String quantity) {
        // The dialog opened by this tap is the latest one, so its editText is filled and it is
        // confirmed; whether the quantity was accepted is for the caller to check.
        rowAt(lines, position).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(quantity);
        confirm();
    }

    private static String box(OrderActivity screen) {
        // Reads the box number the screen currently shows, as text.
        return ((TextView) screen.findViewById(R.id.box_number_text)).getText().toString();
    }

    private static void confirm() {
        // Presses btnYes on whichever dialog opened last, so callers must have just opened the
        // dialog they mean to accept.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    }


    @Test
    public void packerClaimsTodaysOrderLoadsItIntoTwoBoxesAndFinishesIt() {
        OrderListActivity list = orderList("admin", "1234");
        assertEquals("PV-5001 PV-5002", codes(list.findViewById(R.id.recyclerView)));

        OrderActivity screen = open(list, 0);
        assertEquals(1, order(1).get("MobileStatus").getAsInt());
        assertEquals(1, order(1).get("MobileUserId").getAsInt());
        assertEquals("2", ((TextView) screen.findViewById(R.id.products_quantity_text)).getText().toString());
        assertEquals("1", box(screen));

        scan(screen, "7501000000011");
        scan(screen, "P-001");
        assertEquals(2, lineField(1, 11, "LoadedQuantity"));
        screen.findViewById(R.id.btnAddBox).performClick();
        // Adding a box completes asynchronously, so the label is awaited before BoxQuantity is
        // read.
        waitUntil(() -> "2".equals(box(screen)));
        assertEquals(2, order(1).get("BoxQuantity").getAsInt());
        screen.findViewById(R.id.btnBoxLeft).performClick();
        assertEquals("1", box(screen));
        // Right returns to box 2, the box the following scan is expected to fill.
        screen.findViewById(R.id.btnBoxRight).performClick();
        scan(screen, "P-002");
        assertEquals(2, lineField(1, 12, "BoxNumber"));
        assertEquals(1, lineField(1, 11, "BoxNumber"));

        // Finishing asks for confirmation; accepting it returns to the order list.
        screen.findViewById(R.id.fabFinish).performClick();
        confirm();
        openStarted(screen, OrderListActivity.class);
        assertEquals(3, order(1).get("MobileStatus").getAsInt());
    }

    @Test
    public void loadingMoreThanOrderedIsRefusedByScanAndByHandWhileAQuantityTypedInFits() {
        OrderActivity screen = open(orderList("admin", "1234"), 0);
        scan(screen, "P-002");
        scan(screen, "7501000000028");
        assertTrue(latestDialogText().contains("Cantidad mayor"));
        assertEquals(1, lineField(1, 12, "LoadedQuantity"));

        // With the only loaded line set back to 0 by hand, the server refuses a new box; the screen keeps one box.
        RecyclerView lines = screen.findViewById(R.id.recyclerView);
        // Typing 0 on row 0 is awaited on the server row, because the box request that follows
        // depends on it.
        typeQuantity(lines, 0, "0");
        waitUntil(() -> lineField(1, 12, "LoadedQuantity") == 0);
        // With nothing loaded, the new box is answered with "Caja vacía". BoxQuantity stays 1, and
        // pressing right still shows box 1.
        screen.findViewById(R.id.btnAddBox).performClick();
        waitUntil(() -> latestDialogText().contains("Caja vacía"));
        assertEquals(1, order(1).get("BoxQuantity").getAsInt());
        screen.findViewById(R.id.btnBoxRight).performClick();
        assertEquals("1", box(screen));

        typeQuantity(lines, 1, "5");
        assertTrue(latestDialogText().contains("5 > 2.0"));
        assertEquals(0, lineField(1, 11, "LoadedQuantity"));
        typeQuantity(lines, 1, "2");
        waitUntil(() -> lineField(1, 11, "LoadedQuantity") == 2);
    }

    /**
     * Before the tap, the order is changed to look claimed (MobileStatus 1) by user 2. Each tap
     * must bring up "Pedido en proceso" again and start no screen.
     */
    @Test
    public void anOrderWhoseClaimTheServerRefusesIsClaimedAgainOnTheNextTap() {
        OrderListActivity list = orderList("admin", "1234");
        order(1).addProperty("MobileStatus", 1);
        order(1).addProperty("MobileUserId", 2);
        View row = rowAt(list.findViewById(R.id.recyclerView), 0);
        row.performClick();
        waitUntil(() -> latestDialogText().contains("Pedido en proceso"));
        // Counting the shown dialogs proves that the second tap raises a fresh dialog, instead of
        // the text check matching the first one again.
        int shown = ShadowDialog.getShownDialogs().size();
        row.performClick();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        assertTrue(latestDialogText().contains("Pedido en proceso"));
        // A null next activity means neither tap opened the packing screen.
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void cancellingReleasesTheOrderWithNothingLoaded() {
        OrderActivity screen = open(orderList("admin", "1234"), 1);
        scan(screen, "P-003");
        assertEquals(1, lineField(2, 21, "LoadedQuantity"));
        screen.findViewById(R.id.fabFinish).performClick();
        // Finishing at this point is answered with "Pedido incompleto", so the order is cancelled
        // from the menu instead.
        assertTrue(latestDialogText().contains("Pedido incompleto"));

        shadowOf(screen).clickMenuItem(R.id.action_cancel);
        confirm();
        openStarted(screen, OrderListActivity.class);
        assertEquals(0, order(2).get("MobileStatus").getAsInt());
        assertEquals(0, lineField(2, 21, "LoadedQuantity"));
    }

    @Test
    public void ordersOfAnotherPackerInvoicedOrCancelledAreNotOpened() {
        OrderListActivity list = orderList("admin", "1234");
        ((EditText) list.findViewById(R.id.search_text)).setText("PV-5003");
        // Searching by code narrows the list to PV-5003, and tapping it gives "Pedido asignado".
        list.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> "PV-5003".equals(codes(rows)));
        rowAt(rows, 0).performClick();
        assertTrue(latestDialogText().contains("Pedido asignado"));

        // DatePicker months are zero-based, hence getMonthValue() - 1. Two days back is the day
        // whose list is expected to read "PV-4990 PV-4991".
        shadowOf(list).clickMenuItem(R.id.action_show_by_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(2);
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "PV-4990 PV-4991".equals(codes(rows)));
        rowAt(rows, 0).performClick();
        // The first row is answered with "En facturación" and the second with "Pedido cancelado".
        assertTrue(latestDialogText().contains("En facturación"));
        rowAt(rows, 1).performClick();
        assertTrue(latestDialogText().contains("Pedido cancelado"));
        // The cancelled order's MobileStatus stays 0, and no screen was started by any of these
        // taps.
        assertEquals(0, order(5).get("MobileStatus").getAsInt());
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
    }
}
