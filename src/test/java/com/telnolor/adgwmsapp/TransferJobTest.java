/*
 * Runs the warehouse-transfer flows end to end: dispatching transfer requests, receiving
 * dispatches, and the dashboard's assigned dispatch and warehouse-transfer tasks. The private
 * helpers chain screens the way a user moves between them, each returning the next activity from
 * openStarted so that a test reads as a path. The tests then check the server's rows:
 * TransferRequests, TransferRequestEvents, TransferDispatches, Serials, Stock and Tasks. Several
 * tests edit those rows before or during a flow to set up a case, such as an origin short of stock
 * or a request changed meanwhile.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v2.settings.UserSettingsActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchListActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchLotActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchSerialActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferRequestActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_reception.TransferReceptionActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_reception.TransferReceptionLotActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_reception.TransferReceptionSerialActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPlacementActivity;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetTransferDispatch;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Warehouse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Warehouse transfers: dispatch a request, receive a dispatch, assigned dispatch and warehouse-transfer tasks. */
public class TransferJobTest extends AppTestSupport {

    /** Taps the serial's row, adds it and leaves the serial screen. */
    private static void chooseSerial(Activity serials, String serial) {
        tapRow(serials.findViewById(R.id.recyclerView), serial);
        serials.findViewById(R.id.btnAdd).performClick();
        serials.findViewById(R.id.fabFinish).performClick();
    }

    /** Scans the serial product P-004, takes one with that serial and returns to the dispatch. */
    private static TransferDispatchActivity dispatchOneSerial(TransferDispatchActivity dispatch, String serial) {
        // P-004 opens the serial screen; its quantity button is answered with 1 before the serial
        // is picked, and finishing returns a new dispatch screen, which callers continue on.
        scan(dispatch, R.id.product_search_text, "P-004");
        TransferDispatchSerialActivity serials = openStarted(dispatch, TransferDispatchSerialActivity.class);
        serials.findViewById(R.id.btnProductQty).performClick();
        answerDialog("1");
        chooseSerial(serials, serial);
        return openStarted(serials, TransferDispatchActivity.class);
    }

    /** Once the screen shows that many lines, finishes it and says yes. */
    private static void finishWithLines(Activity screen, String lines) {
        // The line counter must read exactly lines, for example "2", before finishing; the
        // confirmation that follows is answered without a value.
        waitUntil(() -> lines.equals(((TextView) screen.findViewById(R.id.product_quantity_text)).getText().toString()));
        screen.findViewById(R.id.fabFinish).performClick();
        answerDialog(null);
    }

    private static TransferDispatchActivity openRequest(String code) {
        // Logs in as admin and reaches the request list through the drawer's dispatch entry, then
        // opens the request whose row shows code.
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_transfers_dispatch);
        TransferRequestActivity requests = openStarted(dashboard, TransferRequestActivity.class);
        tapRow(requests.findViewById(R.id.recyclerView), code);
        return openStarted(requests, TransferDispatchActivity.class);
    }

    /** As admin on B02 (no locations), opens the request from the grid's dispatch card. */
    private static TransferDispatchActivity openRequestInB02(String code) {
        // useSettings switches to B02 and CC01 and returns a fresh dashboard, whose dispatch card
        // leads to the same request list.
        V5DashboardTaskActivity grid = useSettings(loginToDashboard("admin", "1234"), "B02", "CC01");
        grid.findViewById(R.id.transfer_dispatch_card_view).performClick();
        TransferRequestActivity requests = openStarted(grid, TransferRequestActivity.class);
        tapRow(requests.findViewById(R.id.recyclerView), code);
        return openStarted(requests, TransferDispatchActivity.class);
    }

    private static void scanLocation(TransferDispatchActivity dispatch, String code) {
        // The location menu item opens a bottom sheet; the code goes into its field ending in a
        // newline, and the wait ends once the dispatch screen's location label contains it.
        shadowOf(dispatch).clickMenuItem(R.id.action_location);
        BottomSheetTransferDispatch sheet = shownSheet(dispatch, BottomSheetTransferDispatch.class);
        sheet.location_edittext.setText(code + "\n");
        waitUntil(() -> ((TextView) dispatch.findViewById(R.id.location_text)).getText().toString().contains(code));
    }

    @Test
    public void dispatchingARequestStoresTheDispatchAndTheRequestLeavesTheList() {
        // ST-3001 is dispatched from A-01-02: three units of barcode 7501000000035, which the
        // stock check below treats as P-003.
        TransferDispatchActivity dispatch = openRequest("ST-3001");
        scanLocation(dispatch, "A-01-02");
        scan(dispatch, R.id.product_search_text, "7501000000035");
        answerDialog("3");
        // Finishing waits until the server's event row for request 1 shows Collecting.
        waitUntil(() -> row("TransferRequestEvents", "RequestId", "1").get("Collecting").getAsBoolean());
        finishWithLines(dispatch, "1");
        TransferRequestActivity requests = openStarted(dispatch, TransferRequestActivity.class);
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        // The request list shows one fewer than the server's requests, because ST-3001 has left
        // it.
        waitUntil(() -> list.getAdapter().getItemCount() == server.rows("TransferRequests").size() - 1);

        JsonObject request = row("TransferRequests", "TransferRequestCode", "ST-3001");
        assertEquals(3, request.getAsJsonArray("Details").get(0).getAsJsonObject().get("Dispatched").getAsInt());
        assertTrue(row("TransferRequestEvents", "RequestId", "1").get("Collected").getAsBoolean());
        JsonObject sent = row("TransferDispatches", "TransferRequestCode", "ST-3001");
        assertEquals("B02", sent.get("DestinationWarehouseCode").getAsString());
        // Location 3 holds 45 of P-003 once the 3 are dispatched.
        for (JsonObject st : server.rows("Stock")) {
            if (st.get("LocationId").getAsInt() == 3 && st.get("Reference").getAsString().equals("P-003")) assertEquals(45, st.get("Quantity").getAsInt());
        }
    }

    @Test
    public void lotAndSerialProductsAreDispatchedWithTheirLotAndSerial() {
        // ST-3003 has two lines: lot product P-001 and serial product P-004.
        TransferDispatchActivity dispatch = openRequest("ST-3003");
        waitUntil(() -> "2".equals(((TextView) dispatch.findViewById(R.id.product_quantity_text)).getText().toString()));
        scanLocation(dispatch, "A-01-01");
        scan(dispatch, R.id.product_search_text, "P-001");
        TransferDispatchLotActivity lots = openStarted(dispatch, TransferDispatchLotActivity.class);
        lots.findViewById(R.id.btnProductQty).performClick();
        // The product quantity is set to 4 and lot L-2401 then takes 4, so the difference reads
        // 0.0 before finishing.
        answerDialog("4");
        waitUntil(() -> "4.0".contentEquals(((TextView) lots.findViewById(R.id.btnProductQty)).getText()));
        scan(lots, R.id.lot_search_text, "L-2401");
        type(lots, R.id.lot_quantity_edittext, "4");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> "0.0".equals(((TextView) lots.findViewById(R.id.difference_text)).getText().toString()));
        lots.findViewById(R.id.fabFinish).performClick();

        TransferDispatchActivity back = openStarted(lots, TransferDispatchActivity.class);
        // A new location is scanned on the returned screen before the serial is taken.
        scanLocation(back, "B-01-01");
        TransferDispatchActivity last = dispatchOneSerial(back, "SN-TL-0001");
        finishWithLines(last, "2");
        openStarted(last, TransferRequestActivity.class);
        JsonObject sent = row("TransferDispatches", "TransferRequestCode", "ST-3003");
        // The stored dispatch nests lots under Details, then Locations, then Lots; the first lot
        // there is L-2401.
        assertEquals("L-2401", sent.getAsJsonArray("Details").get(0).getAsJsonObject().getAsJsonArray("Locations").get(0).getAsJsonObject()
                .getAsJsonArray("Lots").get(0).getAsJsonObject().get("Lot").getAsString());
        // The dispatched serial's WarehouseCode is emptied on the server.
        assertEquals("", row("Serials", "SerialNumber", "SN-TL-0001").get("WarehouseCode").getAsString());
    }

    @Test
    public void aSerialProductIsDispatchedFromAWarehouseWithoutLocations() {
        // No location is scanned in B02 before the serial is taken.
        TransferDispatchActivity dispatch = openRequestInB02("ST-3004");
        waitUntil(() -> "1".equals(((TextView) dispatch.findViewById(R.id.product_quantity_text)).getText().toString()));
        TransferDispatchActivity back = dispatchOneSerial(dispatch, "SN-TL-0003");
        finishWithLines(back, "1");
        openStarted(back, TransferRequestActivity.class);
        JsonObject sent = row("TransferDispatches", "TransferRequestCode", "ST-3004");
        // The serial row is linked to the stored dispatch through the same TransferDispatchId.
        assertEquals(sent.get("TransferDispatchId"), row("Serials", "SerialNumber", "SN-TL-0003").get("TransferDispatchId"));
    }

    @Test
    public void aLotProductOfAWarehouseWithoutLocationsOpensItsLotScreenWhichAsksForALocationButTakesLotQuantities() {
        TransferDispatchActivity dispatch = openRequestInB02("ST-3002");
        scan(dispatch, R.id.product_search_text, "P-001");
        TransferDispatchLotActivity lots = openStarted(dispatch, TransferDispatchLotActivity.class);
        waitUntil(() -> "P-001".contentEquals(((TextView) lots.findViewById(R.id.product_reference)).getText()));
        // Scanning the product on the lot screen shows Sin ubicación!, yet lots can still be
        // entered.
        scan(lots, R.id.product_search_text, "P-001");
        waitUntil(() -> latestDialogText().contains("Sin ubicación!"));
        scan(lots, R.id.lot_search_text, "L-2402");
        assertEquals("L-2402", ((TextView) lots.findViewById(R.id.lot_name_text)).getText().toString());
        type(lots, R.id.lot_quantity_edittext, "1");
        lots.findViewById(R.id.btnAddLot).performClick();
        // No product quantity was set in this test, so adding 1 of L-2402 leaves a difference of
        // -1.0.
        waitUntil(() -> "-1.0".equals(((TextView) lots.findViewById(R.id.difference_text)).getText().toString()));
    }

    @Test
    public void aRequestDispatchedElsewhereMeanwhileIsRefusedAndOfferedForReload() {
        TransferDispatchActivity dispatch = openRequest("ST-3001");
        scanLocation(dispatch, "A-01-02");
        scan(dispatch, R.id.product_search_text, "P-003");
        answerDialog("3");
        waitUntil(() -> row("TransferRequestEvents", "RequestId", "1").get("Collecting").getAsBoolean());
        // While the request is collecting, the server's first request line is edited to Dispatched
        // 1, as if another dispatch had taken part of it.
        row("TransferRequests", "TransferRequestCode", "ST-3001").getAsJsonArray("Details").get(0).getAsJsonObject().addProperty("Dispatched", 1);

        // Finishing is refused with the request-modified dialog; once it is dismissed the line
        // shows 0.0 / 2.0, and tapping it shows 0.0/2.0.
        dispatch.findViewById(R.id.fabFinish).performClick();
        answerDialog(null);
        waitUntil(() -> latestDialogText().contains(dispatch.getString(R.string.transfer_request_modified_title)));
        answerDialog(null);
        tapRow(dispatch.findViewById(R.id.recyclerView), "0.0 / 2.0");
        waitUntil(() -> latestDialogText().contains("0.0/2.0"));
        // No dispatch is stored for ST-3001.
        for (JsonObject sent : server.rows("TransferDispatches")) assertFalse("ST-3001".equals(sent.get("TransferRequestCode").getAsString()));
    }

    @Test
    public void aQuantityThatWithThePicksAtAnotherLocationExceedsTheRequestIsRefused() {
        // The request line is changed to P-002 so that both picks below are of the requested
        // product.
        row("TransferRequests", "TransferRequestCode", "ST-3001").getAsJsonArray("Details").get(0).getAsJsonObject().addProperty("Reference", "P-002");
        TransferDispatchActivity dispatch = openRequest("ST-3001");
        scanLocation(dispatch, "A-01-02");
        scan(dispatch, R.id.product_search_text, "P-002");
        answerDialog("2");
        waitUntil(() -> row("TransferRequestEvents", "RequestId", "1").get("Collecting").getAsBoolean());
        // A second 2 at REC-01, on top of the 2 taken at A-01-02, exceeds the request and is
        // refused with Cantidad mayor!; the message quotes the required quantity as 1.0.
        scanLocation(dispatch, "REC-01");
        scan(dispatch, R.id.product_search_text, "P-002");
        answerDialog("2");
        waitUntil(() -> latestDialogText().contains("Cantidad mayor!"));
        assertTrue(latestDialogText().contains("cantidad requerida [1.0]"));
    }

    /** Chooses another active warehouse and cost centre in the settings (behind their password) and opens the dashboard again. */
    private static V5DashboardTaskActivity useSettings(V5DashboardTaskActivity dashboard, String warehouse, String costCenter) {
        // The settings drawer entry asks for a password, answered with 2580, before the settings
        // screen opens.
        selectDrawerEntry(dashboard, R.id.nav_settings);
        answerDialog("2580");
        UserSettingsActivity settings = openStarted(dashboard, UserSettingsActivity.class);
        Spinner warehouses = settings.findViewById(R.id.warehouseSpinner), costCenters = settings.findViewById(R.id.costCenterSpinner);
        // Selects the spinner entries whose codes match; the selections are what change the active
        // warehouse and cost centre read below.
        for (int i = 0; i < warehouses.getCount(); i++) {
            if (warehouse.equals(((Warehouse) warehouses.getItemAtPosition(i)).WarehouseCode)) warehouses.setSelection(i);
        }
        for (int i = 0; i < costCenters.getCount(); i++) {
            if (costCenter.equals(((CostCenter) costCenters.getItemAtPosition(i)).CostCenterCode)) costCenters.setSelection(i);
        }
        // Waits until the stored active warehouse and cost centre of company 01 match, then builds
        // a new dashboard so it starts from them.
        waitUntil(() -> warehouse.equals(Warehouse.readActive("01").WarehouseCode) && costCenter.equals(CostCenter.readActive("01").CostCenterCode));
        return Robolectric.buildActivity(V5DashboardTaskActivity.class).setup().get();
    }

    @Test
    public void receivingADispatchConfirmsItsLotAndSerialAndAddsThemAtTheDestination() {
        // Receives at B02 under cost centre CC02.
        V5DashboardTaskActivity grid = useSettings(loginToDashboard("admin", "1234"), "B02", "CC02");
        grid.findViewById(R.id.reception_card_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TransferDispatchListActivity dispatches = openStarted(grid, TransferDispatchListActivity.class);
        tapRow(dispatches.findViewById(R.id.recyclerView), "No. 2");
        TransferReceptionActivity reception = openStarted(dispatches, TransferReceptionActivity.class);
        waitUntil(() -> "2".equals(((TextView) reception.findViewById(R.id.product_quantity_text)).getText().toString()));
        // Finishing before the serial line is confirmed is refused with a dialog naming P-004.
        reception.findViewById(R.id.fabFinish).performClick();
        assertTrue(latestDialogText().contains("P-004"));

        // Lot L-2401 is confirmed for P-001 and serial SN-TL-0006 for P-004, after which both
        // lines can finish.
        tapRow(reception.findViewById(R.id.recyclerView), "P-001");
        TransferReceptionLotActivity lots = openStarted(reception, TransferReceptionLotActivity.class);
        scan(lots, R.id.lot_search_text, "L-2401");
        lots.findViewById(R.id.btnAddLot).performClick();
        lots.findViewById(R.id.fabFinish).performClick();
        TransferReceptionActivity withLot = openStarted(lots, TransferReceptionActivity.class);
        tapRow(withLot.findViewById(R.id.recyclerView), "P-004");
        TransferReceptionSerialActivity serials = openStarted(withLot, TransferReceptionSerialActivity.class);
        chooseSerial(serials, "SN-TL-0006");
        TransferReceptionActivity confirmed = openStarted(serials, TransferReceptionActivity.class);
        finishWithLines(confirmed, "2");
        TransferDispatchListActivity after = openStarted(confirmed, TransferDispatchListActivity.class);
        // The dispatch list's counter drops to 0 after the reception.
        waitUntil(() -> "0".equals(((TextView) after.findViewById(R.id.quantity_text)).getText().toString()));

        // TD-4002 records 6 received, the serial moves to B02, and a B02 stock row holds 6 of lot
        // L-2401.
        JsonObject received = row("TransferDispatches", "TransactionCode", "TD-4002");
        assertEquals(6, received.getAsJsonArray("Details").get(0).getAsJsonObject().get("Received").getAsInt());
        assertEquals("B02", row("Serials", "SerialNumber", "SN-TL-0006").get("WarehouseCode").getAsString());
        boolean lotThere = false;
        for (JsonObject st : server.rows("Stock")) {
            lotThere |= st.get("WarehouseCode").getAsString().equals("B02") && st.get("Lot").getAsString().equals("L-2401") && st.get("Quantity").getAsInt() == 6;
        }
        assertTrue(lotThere);
    }

    /** Waits for the app's alert offering that button (positive or negative) and taps it. */
    private static void tapAlertButton(String label) {
        // The one-element array lets the lambda record the button; 0 means none found, because
        // Android's positive and negative button constants are negative.
        int[] which = {0};
        waitUntil(() -> {
            // Only a showing AlertDialog counts, so an earlier dismissed dialog is never tapped.
            if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) return false;
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (label.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(b).getText())) which[0] = b;
            }
            return which[0] != 0;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which[0]).performClick();
    }

    @Test
    public void anAssignedTransferDispatchIsPickedPlacedAtStagingAndSettled() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        // Assigned task 106 opens the dispatch pickup screen.
        tapAssignedTask(dashboard, 106);
        TransferDispatchPickupActivity pickup = openStarted(dashboard, TransferDispatchPickupActivity.class);
        scan(pickup, R.id.etLocationCode, "A-01-02");
        // The location field is disabled once A-01-02 is accepted, and only then is the product
        // typed.
        waitUntil(() -> !pickup.findViewById(R.id.etLocationCode).isEnabled());
        type(pickup, R.id.etProductRef, "P-003");
        pickup.findViewById(R.id.btnScanProduct).performClick();
        tapAlertButton("Confirmar");

        TransferDispatchPlacementActivity placement = openStarted(pickup, TransferDispatchPlacementActivity.class);
        scan(placement, R.id.etLocationCode, "RAMPA-01");
        waitUntil(() -> !placement.findViewById(R.id.etLocationCode).isEnabled());
        // Placement at RAMPA-01 is confirmed twice, first the step and then Asentar Despacho,
        // after which the screen closes.
        placement.findViewById(R.id.btnConfirm).performClick();
        tapAlertButton("Confirmar");
        tapAlertButton("Asentar Despacho");
        waitUntil(placement::isFinishing);

        // Task 106 completes, and its request ST-3001 shows 3 dispatched toward B02.
        assertEquals("COMPLETADO", row("Tasks", "Id", "106").get("Status").getAsString());
        assertEquals(3, row("TransferRequests", "TransferRequestCode", "ST-3001").getAsJsonArray("Details").get(0).getAsJsonObject().get("Dispatched").getAsInt());
        assertEquals("B02", row("TransferDispatches", "TransferRequestCode", "ST-3001").get("DestinationWarehouseCode").getAsString());
    }

    @Test
    public void withOriginAutoConfirmTheDashboardPicksEverythingAtOnceUnlessTheOriginLacksStock() {
        // Turns on TransferOriginAutoConfirm for B01, so tapping the task offers Auto-Confirmar.
        row("Warehouses", "WarehouseCode", "B01").getAsJsonObject("TaskSettings").addProperty("TransferOriginAutoConfirm", true);
        JsonObject origin = null;
        for (JsonObject st : server.rows("Stock")) {
            if (st.get("LocationId").getAsInt() == 3 && st.get("Reference").getAsString().equals("P-003")) origin = st;
        }
        // Only 2 at the origin, fewer than the 3 the line takes, so auto-confirm fails with an
        // Existencia insuficiente toast and the pickup screen opens instead.
        origin.addProperty("Quantity", 2);
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        tapAssignedTask(dashboard, 106);
        tapAlertButton("Auto-Confirmar");
        openStarted(dashboard, TransferDispatchPickupActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Existencia insuficiente"));

        // With 48 at the origin the pickup is recorded at once and the placement screen opens; the
        // line's first execution is a PICKUP of 3.
        origin.addProperty("Quantity", 48);
        tapAssignedTask(dashboard, 106);
        tapAlertButton("Auto-Confirmar");
        openStarted(dashboard, TransferDispatchPlacementActivity.class);
        JsonObject line = row("Tasks", "Id", "106").getAsJsonArray("Details").get(0).getAsJsonObject();
        JsonObject pickupDone = line.getAsJsonArray("Executions").get(0).getAsJsonObject();
        assertEquals("PICKUP", pickupDone.get("StepType").getAsString());
        assertEquals(3, pickupDone.get("ProcessedQuantity").getAsInt());
    }

    /** Picks the warehouse from the destination field's drop-down list, as the user taps it. */
    private static void chooseDestination(AutoCompleteTextView destination, String code) {
        // A ListView on the field's adapter supplies the AdapterView argument the listener takes;
        // every entry starting with code is passed on, so with several matches the last one
        // applies.
        ListView choices = new ListView(destination.getContext());
        choices.setAdapter(destination.getAdapter());
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).toString().startsWith(code)) destination.getOnItemClickListener().onItemClick(choices, null, i, i);
        }
    }

    @Test
    public void anAssignedWarehouseTransferOpensWithItsLinesRefusesTheOriginAsDestinationAndIsPlaced() {
        for (JsonObject task : server.rows("Tasks")) {
            // Completes every other task of user 2, so that 801 is the one left open among them.
            if (task.get("AssignedUserId").getAsInt() == 2 && task.get("Id").getAsInt() != 801) task.addProperty("Status", "COMPLETADO");
        }
        V5DashboardTaskActivity dashboard = loginToDashboard("operador", "4321");
        tapAssignedTask(dashboard, 801);
        TransferTaskPickupActivity pickup = openStarted(dashboard, TransferTaskPickupActivity.class);
        RecyclerView lines = pickup.findViewById(R.id.recyclerView);
        waitUntil(() -> lines.getAdapter().getItemCount() == 1);
        AutoCompleteTextView destination = pickup.findViewById(R.id.acDestinationWarehouse);
        // The destination starts on B02.
        assertTrue(destination.getText().toString().startsWith("B02"));

        // B01 as the destination is refused with a toast on the next location scan, as it equals
        // the origin.
        chooseDestination(destination, "B01");
        scan(pickup, R.id.etLocation, "A-01-02");
        assertEquals("El almacén de destino debe ser diferente.", ShadowToast.getTextOfLatestToast());

        chooseDestination(destination, "B02");
        scan(pickup, R.id.etLocation, "A-01-02");
        waitUntil(() -> pickup.findViewById(R.id.layoutLocationDetail).getVisibility() == View.VISIBLE);
        // The unknown Z-99 hides the location detail and shows a dialog, dismissed with btnOk; a
        // product scan then asks for the origin location first.
        scan(pickup, R.id.etLocation, "Z-99");
        waitUntil(() -> pickup.findViewById(R.id.layoutLocationDetail).getVisibility() == View.GONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        scan(pickup, R.id.etProduct, "P-002");
        assertEquals("Escanee primero la ubicación de origen.", ShadowToast.getTextOfLatestToast());
        scan(pickup, R.id.etLocation, "A-01-02");
        waitUntil(() -> pickup.findViewById(R.id.layoutLocationDetail).getVisibility() == View.VISIBLE);
        scan(pickup, R.id.etProduct, "P-002");
        // Scanning P-002 at A-01-02 brings the first line's ExpectedQuantity on the server to 6.
        waitUntil(() -> row("Tasks", "Id", "801").getAsJsonArray("Details").get(0).getAsJsonObject().get("ExpectedQuantity").getAsInt() == 6);

        pickup.findViewById(R.id.btnGoPlacement).performClick();
        TransferTaskPlacementActivity placement = openStarted(pickup, TransferTaskPlacementActivity.class);
        RecyclerView transit = placement.findViewById(R.id.recyclerViewTransit);
        // In placement the transit P-002 row takes quantity 6; applying returns to the dashboard
        // and task 801 becomes COMPLETADO.
        tapRow(transit, "P-002");
        type(placement, R.id.etQuantity, "6");
        placement.findViewById(R.id.btnApply).performClick();
        openStarted(placement, V5DashboardTaskActivity.class);
        assertEquals("COMPLETADO", row("Tasks", "Id", "801").get("Status").getAsString());
    }
}
