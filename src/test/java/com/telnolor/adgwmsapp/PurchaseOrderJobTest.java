/*
 * Robolectric tests for receiving purchase orders: picking an order from the list, counting its
 * lines by scan or typed quantity, splitting lines into lots or serials, then finishing with
 * invoice and packing-slip codes. Most tests chain openOrderList, openOrder (or openOrderInB03),
 * countByScans and finishReception. They then check the fake server's stored reception, order
 * events and stock, plus the local PurchaseOrderReceptionDetail and V2LocationTransitDetail
 * records. manualQuantity flips a saved Setting that decides whether a scan counts one unit or
 * opens the quantity sheet, so it is set before scanning.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.reception.ReceptionFinishActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionLotDetailActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionSerialDetailActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPickupActivity;
import com.telnolor.adgwmsapp.adapters.purchase_order.PurchaseOrderAdapter;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetManualQuantity;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetReception;
import com.telnolor.adgwmsapp.models.PurchaseOrderReceptionDetail;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Receiving purchase orders: browse, scan, lots, serials, finish. */
public class PurchaseOrderJobTest extends AppTestSupport {

    /** Dashboard drawer, once it shows the entry: "Recepción de mercancías", "Orden de compra". */
    private static PurchaseOrderListActivity openOrderList(V5DashboardTaskActivity dashboard) {
        // The entry can still be hidden right after login, so the test waits for it to become
        // visible before selecting it.
        MenuItem entry = ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_receptions);
        waitUntil(entry::isVisible);
        selectDrawerEntry(dashboard, R.id.nav_receptions);
        // Selecting the entry opens a chooser; item 0 is the purchase-order path.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        return openStarted(dashboard, PurchaseOrderListActivity.class);
    }

    private static RecyclerView.Adapter<?> rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** Taps the order in the list and waits for its lines on the reception screen. */
    private static CreateReceptionActivity openOrder(PurchaseOrderListActivity list, String code) {
        PurchaseOrderAdapter adapter = (PurchaseOrderAdapter) rows(list);
        // Waits for the list to load, since searching an empty adapter would fail at once.
        waitUntil(() -> adapter.getItemCount() > 0);
        int position = 0;
        while (!code.equals(adapter.get(position).PurchaseOrderCode)) position++;
        clickRow(list, position);
        CreateReceptionActivity reception = openStarted(list, CreateReceptionActivity.class);
        // Returns only once the order's lines are shown, so callers can scan at once.
        waitUntil(() -> rows(reception).getItemCount() > 0);
        return reception;
    }

    /** Scans the code once a time, each time waiting for the line's count to go up by one. */
    private static void countByScans(Activity activity, int field, String code, int purchaseOrderDetailId, int times) {
        for (int i = 1; i <= times; i++) {
            // Copied into an effectively final local for the lambda; after the i-th scan the
            // line's count must equal i, so a scan counted twice or lost is caught.
            int count = i;
            scan(activity, field, code);
            waitUntil(() -> counted(purchaseOrderDetailId) == count);
        }
    }

    /** As BODEGUERO in B03, which receives without tasks: opens the order, whose dock S-REC is then shown. */
    private static CreateReceptionActivity openOrderInB03(String code) {
        CreateReceptionActivity reception = openOrder(openOrderList(loginToDashboard("bodeguero", "5678")), code);
        // Waits until the screen shows the dock S-REC, which it picks for the order in B03 without
        // any input.
        waitForDock(reception, "S-REC");
        return reception;
    }

    private static void waitForDock(CreateReceptionActivity reception, String code) {
        TextView location = reception.findViewById(R.id.location_text);
        // contentEquals is used because getText returns a CharSequence, not a String.
        waitUntil(() -> ("Ubicación: " + code).contentEquals(location.getText()));
    }

    private static void manualQuantity(boolean on) {
        // Reads, changes and saves the stored setting, so it takes effect on the next scan of an
        // already open screen.
        Setting setting = Setting.read();
        setting.ManualQuantityPurchaseOrderReception = on;
        setting.save();
    }

    private static double counted(int purchaseOrderDetailId) {
        // The running count of the local reception detail kept for that purchase order detail id.
        return PurchaseOrderReceptionDetail.readByOrder(purchaseOrderDetailId).Quantity;
    }

    private static void addSerial(CreateReceptionSerialDetailActivity screen, String serial) {
        ((EditText) screen.findViewById(R.id.serial_name_edittext)).setText(serial);
        screen.findViewById(R.id.btnAdd).performClick();
    }

    private static void addLot(CreateReceptionLotDetailActivity screen, String lot, int year, int month, int day, int quantity) {
        // The row count is taken before adding, so the wait confirms exactly one new lot row.
        int shown = rows(screen).getItemCount();
        ((EditText) screen.findViewById(R.id.lot_name_edittext)).setText(lot);
        screen.findViewById(R.id.btnLotDate).performClick();
        pickDate(year, month, day);
        ((EditText) screen.findViewById(R.id.lot_quantity_edittext)).setText(String.valueOf(quantity));
        screen.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> rows(screen).getItemCount() == shown + 1);
    }

    /** Finish, confirm the incomplete lines, type invoice, packing slip and note, send. */
    private static ReceptionFinishActivity sendReception(CreateReceptionActivity reception, String invoice, String packingSlip, String note) {
        reception.findViewById(R.id.fabFinish).performClick();
        // The incomplete-reception dialog only appears when lines are still short, so it is
        // confirmed only when it is shown.
        if (latestDialogText().contains("Recepción incompleta")) ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        ReceptionFinishActivity finish = openStarted(reception, ReceptionFinishActivity.class);
        // The order text fills in once the finish screen has loaded, and the typed fields are set
        // only after that.
        waitUntil(() -> ((TextView) finish.findViewById(R.id.order_text)).getText().length() > 0);
        ((EditText) finish.findViewById(R.id.invoice_text)).setText(invoice);
        ((EditText) finish.findViewById(R.id.packing_slip_text)).setText(packingSlip);
        ((EditText) finish.findViewById(R.id.note_text)).setText(note);
        finish.findViewById(R.id.fabFinish).performClick();
        return finish;
    }

    /** Sends the reception; the dashboard follows. */
    private static V5DashboardTaskActivity finishReception(CreateReceptionActivity reception, String invoice, String packingSlip, String note) {
        return openStarted(sendReception(reception, invoice, packingSlip, note), V5DashboardTaskActivity.class);
    }

    private static JsonObject storedReception() {
        // The first stored reception; each test sends at most one.
        return server.rows("PurchaseOrderReceptions").get(0);
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month - 1 maps, for example, (2025, 2, 1) to 1 February
        // 2025.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback, so a second picker opened by it is the
        // latest dialog for the next pickDate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesOrdersByPageDateRangeAndTextAndOpensOne() {
        PurchaseOrderListActivity list = openOrderList(loginToDashboard("bodeguero", "5678"));
        // The first page holds 50 orders; loading more adds the remaining 4.
        waitUntil(() -> rows(list).getItemCount() == 50);
        list.findViewById(R.id.btnLoadMore).performClick();
        waitUntil(() -> rows(list).getItemCount() == 54);

        shadowOf(list).clickMenuItem(R.id.action_show_from_date_to_date);
        // The range menu opens two pickers in turn, first the start date and then the end date.
        pickDate(2025, 2, 1);
        pickDate(2025, 2, 3);
        waitUntil(() -> rows(list).getItemCount() == 6);

        EditText search = list.findViewById(R.id.search_text);
        // Whitespace-only text is refused synchronously with the invalid-data message.
        search.setText("  ");
        list.findViewById(R.id.btnSearch).performClick();
        assertTrue(latestDialogText().contains(list.getString(R.string.invalid_data_message)));
        // Lower case still finds OC-3005, so the search ignores case.
        search.setText("oc-3005");
        list.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> rows(list).getItemCount() == 1);

        clickRow(list, 0);
        Intent reception = waitForStarted(list, CreateReceptionActivity.class);
        // The opened reception screen gets the order's id as the PurchaseOrderId extra.
        assertEquals(3005, reception.getIntExtra("PurchaseOrderId", 0));
    }

    @Test
    public void receivesByScanningAtTheChosenDockOrByManualQuantityAndRefusesMoreThanPending() {
        CreateReceptionActivity reception = openOrderInB03("OC-3101");
        reception.findViewById(R.id.btnReceptionInfo).performClick();
        BottomSheetReception dock = shownSheet(reception, BottomSheetReception.class);
        dock.location_edittext.setText("S-REC-02");
        // Searching another dock moves the screen to S-REC-02 before any scan.
        dock.btnLocationSearch.performClick();
        waitForDock(reception, "S-REC-02");

        scan(reception, R.id.product_search_text, "7501000000042");
        waitUntil(() -> latestDialogText().contains("Producto no encontrado."));
        // After the not-found dialog the progress bar must be hidden again, not left spinning.
        assertEquals(View.INVISIBLE, reception.findViewById(R.id.progressBar).getVisibility());
        manualQuantity(false);
        // With manual quantity off, each scan counts one; the matching transit detail at location
        // 24 also reaches 2.
        countByScans(reception, R.id.product_search_text, "7501000000028", 31011, 2);
        assertEquals(2, V2LocationTransitDetail.read(31011, 24).PickedQuantity, 0);
        JsonObject event = row("PurchaseOrderEvents", "PurchaseOrderId", 3101);
        // The order's event row is flagged as at reception once scanning starts; it is read live,
        // so the wait sees the update.
        waitUntil(() -> event.get("AtReception").getAsBoolean());
        assertEquals(3, event.get("ReceptionUserId").getAsInt());

        manualQuantity(true);
        scan(reception, R.id.product_search_text, "7501000000028");
        BottomSheetManualQuantity sheet = shownSheet(reception, BottomSheetManualQuantity.class);
        // A typed 31 is refused as too large and 30 is accepted; the line goes from 2 to 30, so
        // the typed value replaces the count rather than adding to it.
        sheet.quantityEditText.setText("31");
        sheet.btnConfirm.performClick();
        assertTrue(latestDialogText().contains("Cantidad mayor"));
        sheet.quantityEditText.setText("30");
        sheet.btnConfirm.performClick();
        waitUntil(() -> counted(31011) == 30);
        assertEquals(30, V2LocationTransitDetail.read(31011, 24).PickedQuantity, 0);
    }

    @Test
    public void splitsALotLineIntoLotsWithExpiryAndRefusesASumThatDiffers() {
        CreateReceptionActivity reception = openOrderInB03("OC-3102");
        scan(reception, R.id.product_search_text, "17501000000018");
        // This barcode belongs to a lot-tracked line, so scanning it opens the lot screen instead
        // of counting.
        CreateReceptionLotDetailActivity lots = openStarted(reception, CreateReceptionLotDetailActivity.class);
        waitUntil(() -> "P-001".contentEquals(((TextView) lots.findViewById(R.id.product_reference)).getText()));
        countByScans(lots, R.id.search_text, "P-001", 31021, 3);
        ((EditText) lots.findViewById(R.id.lot_quantity_edittext)).setText(".");
        lots.findViewById(R.id.btnAddLot).performClick();
        assertTrue(latestDialogText().contains("Ingrese una cantidad válida."));
        // The lot is typed in lower case and stored upper case, as the later check on "L-2501"
        // shows.
        addLot(lots, "l-2501", 2026, 3, 31, 2);
        lots.findViewById(R.id.fabFinish).performClick();
        // Lots totalling 2 against 3 counted units are refused on finish.
        assertTrue(latestDialogText().contains("Diferencia en lotes!"));
        addLot(lots, "L-2502", 2026, 9, 30, 1);
        // After lots of 2 and 1 the difference is 0, so finishing is accepted.
        assertEquals("0.0", ((TextView) lots.findViewById(R.id.difference_text)).getText().toString());
        lots.findViewById(R.id.fabFinish).performClick();

        CreateReceptionActivity back = openStarted(lots, CreateReceptionActivity.class);
        waitUntil(() -> rows(back).getItemCount() == 1);
        finishReception(back, "F-100", "G-100", "");
        JsonObject line = storedReception().getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals(3, line.get("Quantity").getAsInt());
        JsonObject first = line.getAsJsonArray("ReceptionLots").get(0).getAsJsonObject();
        assertEquals("L-2501", first.get("Lot").getAsString());
        assertEquals("2026-03-31", first.get("ExpirationDate").getAsString());
        // Stock is checked per lot at location 21 of B03 after the reception is sent.
        assertEquals(24, stock("B03", 21, "P-001", "L-2501"), 0);
        assertEquals(12, stock("B03", 21, "P-001", "L-2502"), 0);
    }

    @Test
    public void capturesSerialsForASerialLineAndRefusesARepeatedOneOrAnExtraUnit() {
        // Gives ADMIN B02 as default warehouse, where OC-1003 is received.
        server.rows("Users").get(0).addProperty("DefaultWarehouse", "B02");
        CreateReceptionActivity reception = openOrder(openOrderList(loginToDashboard("admin", "1234")), "OC-1003");
        scan(reception, R.id.product_search_text, "7501000000042");
        CreateReceptionSerialDetailActivity serials = openStarted(reception, CreateReceptionSerialDetailActivity.class);
        waitUntil(() -> "P-004".contentEquals(((TextView) serials.findViewById(R.id.product_reference)).getText()));
        countByScans(serials, R.id.search_text, "P-004", 31, 3);
        // A fourth scan beyond the three counted is refused.
        scan(serials, R.id.search_text, "P-004");
        waitUntil(() -> latestDialogText().contains("Cantidad mayor"));
        addSerial(serials, "sn-tl-1001");
        waitUntil(() -> rows(serials).getItemCount() == 1);
        // Differs from the first serial only by case and is still refused as a repeat.
        addSerial(serials, "SN-TL-1001");
        assertTrue(latestDialogText().contains("Serial existe!"));
        addSerial(serials, "SN-TL-1002");
        waitUntil(() -> rows(serials).getItemCount() == 2);
        serials.findViewById(R.id.fabFinish).performClick();
        // Two serials against three counted units cannot finish.
        assertTrue(latestDialogText().contains("Diferencia en seriales!"));
        addSerial(serials, "SN-TL-1003");
        waitUntil(() -> rows(serials).getItemCount() == 3);
        serials.findViewById(R.id.fabFinish).performClick();

        finishReception(openStarted(serials, CreateReceptionActivity.class), "F-200", "G-200", "");
        JsonObject line = storedReception().getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals(3, line.getAsJsonArray("SerialDocuments").size());
        // Each received serial is stored on the server under B02.
        assertEquals("B02", row("Serials", "SerialNumber", "SN-TL-1002").get("WarehouseCode").getAsString());
        assertEquals(4, stock("B02", 0, "P-004", ""), 0);

        // The reception's progress is kept on OPERADOR's task #204 for this order; he made none of it, so his picking task #201 goes on.
        waitUntil(() -> task(204).toString().contains("SYNC"));
        V5DashboardTaskActivity dashboard = loginToDashboard("operador", "4321");
        tapAssignedTask(dashboard, 201);
        PickingTaskPickupActivity pickup = openStarted(dashboard, PickingTaskPickupActivity.class);
        typeAndTap(pickup, R.id.etLocationCode, "A-01-01", R.id.btnValidateLocation);
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        typeAndTap(pickup, R.id.etProductRef, "P-001", R.id.btnScanProduct);
        // After location and product are validated, the screen suggests a quantity of 2 for this
        // pick.
        waitUntil(() -> "2".equals(text(pickup, R.id.etQuantity)));
        pickup.findViewById(R.id.btnApplyQuantity).performClick();
        JsonObject picking = task(201).getAsJsonArray("Details").get(0).getAsJsonObject();
        // Stops on either outcome, a recorded second execution or a dialog naming #204, so the
        // assert can tell which one happened.
        waitUntil(() -> picking.getAsJsonArray("Executions").size() == 2 || latestDialogText().contains("#204"));
        assertEquals(2, picking.getAsJsonArray("Executions").size());
    }

    @Test
    public void finishingStoresTheReceptionClosesTheEventAndALaterReadShowsTheReceivedQuantities() {
        CreateReceptionActivity reception = openOrderInB03("OC-3101");
        manualQuantity(false);
        countByScans(reception, R.id.product_search_text, "P-002", 31011, 2);
        V5DashboardTaskActivity dashboard = finishReception(reception, "F-778", "G-1203", "Entrega parcial");

        JsonObject stored = storedReception();
        assertEquals("F-778", stored.get("InvoiceCode").getAsString());
        assertEquals("G-1203", stored.get("PackingSlipCode").getAsString());
        assertEquals("Entrega parcial", stored.get("Note").getAsString());
        // Only the one scanned line is stored, although the order has more.
        assertEquals(1, stored.getAsJsonArray("Details").size());
        JsonObject placed = stored.getAsJsonArray("LocationTransitDetails").get(0).getAsJsonObject();
        assertEquals(21, placed.get("LocationId").getAsInt());
        assertEquals(2, placed.get("PickedQuantity").getAsInt());
        JsonObject event = row("PurchaseOrderEvents", "PurchaseOrderId", 3101);
        // Finishing marks the order's event as received and no longer at reception.
        assertTrue(event.get("Received").getAsBoolean() && !event.get("AtReception").getAsBoolean());
        // The two scanned units reach stock at location 21 of B03.
        assertEquals(2, stock("B03", 21, "P-002", ""), 0);

        CreateReceptionActivity again = openOrder(openOrderList(dashboard), "OC-3101");
        // Reopening the order reloads 2 as already received and resets the line's own count to 0.
        waitUntil(() -> PurchaseOrderReceptionDetail.readByOrder(31011).Received == 2);
        assertEquals(0, counted(31011), 0);
    }

    @Test
    public void anExpiringLineCannotBeFinishedWithoutItsExpiryMonth() {
        // Marks P-003 as expiring on the server, so finishing demands an expiry month for its
        // line.
        row("Products", "Reference", "P-003").addProperty("Expires", true);
        CreateReceptionActivity reception = openOrderInB03("OC-3101");
        scan(reception, R.id.product_search_text, "7501000000035");
        BottomSheetManualQuantity sheet = shownSheet(reception, BottomSheetManualQuantity.class);
        sheet.quantityEditText.setText("24");
        sheet.btnConfirm.performClick();
        waitUntil(() -> counted(31012) == 24);

        reception.findViewById(R.id.fabFinish).performClick();
        Dialog pending = ShadowDialog.getLatestDialog();
        RecyclerView items = pending.findViewById(R.id.rvPendingItems);
        assertEquals(1, items.getAdapter().getItemCount());
        // Measuring and laying out the list creates the view holder that
        // findViewHolderForAdapterPosition returns.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 1000);
        View item = items.findViewHolderForAdapterPosition(0).itemView;
        ((AutoCompleteTextView) item.findViewById(R.id.acMonth)).setText("Marzo", false);
        ((AutoCompleteTextView) item.findViewById(R.id.acYear)).setText("2027", false);
        item.findViewById(R.id.btnConfirmDate).performClick();
        // A confirmed date removes the item from the pending list, so none are left.
        assertEquals(0, items.getAdapter().getItemCount());
        pending.findViewById(R.id.btnFooterAction).performClick();

        finishReception(reception, "F-300", "G-300", "");
        JsonObject line = storedReception().getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals(31012, line.get("PurchaseOrderDetailId").getAsInt());
        // Month Marzo of 2027 is stored as 2027-03-31, the month's last day.
        assertEquals("2027-03-31", line.get("DateExpire").getAsString());
    }

    @Test
    public void theServerRefusesAReceptionAboveWhatAnotherDeviceLeftPending() {
        CreateReceptionActivity reception = openOrderInB03("OC-3101");
        manualQuantity(false);
        countByScans(reception, R.id.product_search_text, "P-002", 31011, 2);
        // Sets 29 as already received on the server's first detail, as another device would, so
        // the 2 counted here exceed what is still pending.
        row("PurchaseOrders", "PurchaseOrderId", 3101).getAsJsonArray("Details").get(0).getAsJsonObject().addProperty("Received", 29);

        ReceptionFinishActivity finish = sendReception(reception, "F-400", "G-400", "");
        waitUntil(() -> latestDialogText().contains("mayor que la pendiente"));
        // The refusal stores no reception and starts no next screen.
        assertTrue(server.rows("PurchaseOrderReceptions").isEmpty());
        assertEquals(null, shadowOf(finish).peekNextStartedActivity());
    }
}
