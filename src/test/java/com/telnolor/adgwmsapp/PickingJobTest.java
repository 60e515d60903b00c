/*
 * Exercises three picking flows end to end. The first is sales-order picking from
 * PickingOrderActivity. The second is multi-order picking, where typed quantities are shared over
 * ticked orders. The third is an assigned PICKING task, run through its pickup and ramp placement
 * screens. The helpers turn taps, scans and dialog answers into calls on the activities, and wait
 * on the screen or on server rows before returning; picked(), order(), stock() and task() read the
 * server's rows back so each test checks outcomes there as well as on screen. Several tests change
 * server rows, warehouse settings or the local Setting before a screen opens, which is how they
 * reach the refusal and settings-dependent paths.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingActivity;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingFinishActivity;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingLotActivity;
import com.telnolor.adgwmsapp.activities.v2.multi_picking.MultiPickingProductActivity;
import com.telnolor.adgwmsapp.activities.v2.picking.PickingOrderActivity;
import com.telnolor.adgwmsapp.activities.v2.picking.PickingOrderDetailActivity;
import com.telnolor.adgwmsapp.activities.v2.picking.PickingOrderLotActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPlacementActivity;
import com.telnolor.adgwmsapp.adapters.v2.picking.V2MultiPickingOrderAdapter;
import com.telnolor.adgwmsapp.adapters.v2.picking_order.V2PickingOrderAdapter;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetPicking;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetVirtualLocation;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v2.V2LocationTransitDetail;
import com.telnolor.adgwmsapp.models.v2.V2PickingOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Sales-order picking, multi-order picking, and an assigned PICKING task. */
public class PickingJobTest extends AppTestSupport {

    // ---- helpers: the user's taps and scans ----

    private static int rows(Activity activity) {
        // Counts the items of the activity's recyclerView adapter; the adapter must already be
        // set, so callers use this inside waits or after loading.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.getAdapter().getItemCount();
    }

    /**
     * Returns the first position whose order has the given OrderCode, failing the test if none
     * does, so orders are found by code whatever order the server lists them in.
     */
    private static int orderRow(PickingOrderActivity orders, String code) {
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows(orders); i++) {
            if (code.equals(((V2PickingOrderAdapter) list.getAdapter()).get(i).OrderCode)) return i;
        }
        throw new AssertionError(code + " not listed");
    }

    /**
     * Waits for a dialog whose text contains the title before pressing its btnYes, so a test never
     * confirms a dialog other than the one it expects.
     */
    private static void yes(String title) {
        waitUntil(() -> latestDialogText().contains(title));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    }

    /** Opens the location sheet from the menu and scans a location code into it. */
    private static void goToLocation(AppCompatActivity activity, String code) {
        // The menu tap creates the sheet, so the helper waits for it to have a view and a
        // location_edittext before typing. The trailing newline submits the code, and the helper
        // returns once location_text ends with the code, for example "Ubicación: S-01-01".
        shadowOf(activity).clickMenuItem(R.id.action_location);
        waitUntil(() -> sheet(activity) != null && sheet(activity).location_edittext != null);
        sheet(activity).location_edittext.setText(code + "\n");
        TextView location = activity.findViewById(R.id.location_text);
        waitUntil(() -> location.getText().toString().endsWith(code));
    }

    private static BottomSheetPicking sheet(AppCompatActivity activity) {
        // Returns the first BottomSheetPicking that has a view; one still without a view is
        // skipped, so callers see null until it is laid out.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetPicking && f.getView() != null) return (BottomSheetPicking) f;
        }
        return null;
    }

    /**
     * The server's picking order row with the given OrderCode.
     */
    private static JsonObject order(String code) {
        return row("PickingOrders", "OrderCode", code);
    }

    /**
     * Reads Picked from the Details entry at the given index. A line without Picked counts as 0,
     * so an untouched line compares equal to 0 rather than throwing.
     */
    private static double picked(String orderCode, int line) {
        JsonObject l = order(orderCode).getAsJsonArray("Details").get(line).getAsJsonObject();
        return l.has("Picked") ? l.get("Picked").getAsDouble() : 0;
    }

    /** As BODEGUERO in B03, which picks by sales order (not by task) at its locations: the three orders of his cost centre. */
    private static PickingOrderActivity openPickingOrders() {
        // The drawer item's visibility is awaited before selecting it. The list must then reach
        // exactly 3 rows, the orders this user is expected to see.
        V5DashboardTaskActivity dashboard = loginToDashboard("bodeguero", "5678");
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        waitUntil(() -> nav.getMenu().findItem(R.id.nav_picking_orders).isVisible());
        selectDrawerEntry(dashboard, R.id.nav_picking_orders);
        PickingOrderActivity orders = openStarted(dashboard, PickingOrderActivity.class);
        waitUntil(() -> rows(orders) == 3);
        return orders;
    }

    /** Opens an order from the list and waits for its products. */
    private static PickingOrderDetailActivity openOrder(PickingOrderActivity orders, String code, int products) {
        // products is the count the detail screen shows in product_quantity_text; waiting for it
        // confirms the order has loaded.
        clickRow(orders, orderRow(orders, code));
        PickingOrderDetailActivity detail = openStarted(orders, PickingOrderDetailActivity.class);
        waitUntil(() -> String.valueOf(products).equals(((TextView) detail.findViewById(R.id.product_quantity_text)).getText().toString()));
        return detail;
    }

    /** At the location (if any), scans the product and types the quantity picked of the order's line. */
    private static void pickTyped(AppCompatActivity screen, String location, String code, String quantity, String order, int line) {
        // A null location keeps the current one. The typed quantity is compared as a number with
        // the server's Picked, so "2" matches 2.0.
        if (location != null) goToLocation(screen, location);
        typeAndTap(screen, R.id.product_search_text, code, R.id.btnSearch);
        answerDialog(quantity);
        waitUntil(() -> picked(order, line) == Double.parseDouble(quantity));
    }

    // ---- sales-order picking ----

    @Test
    public void userPicksHisOrderByLocationWithLotsAndAuthorisesIt() {
        PickingOrderActivity orders = openPickingOrders();
        PickingOrderDetailActivity detail = openOrder(orders, "PED-3001", 2);

        goToLocation(detail, "S-01-01");
        assertEquals("Ubicación: S-01-01", ((TextView) detail.findViewById(R.id.location_text)).getText().toString());
        typeAndTap(detail, R.id.product_search_text, "7501000000028", R.id.btnSearch);
        answerDialog("3");
        waitUntil(() -> latestDialogText().contains("Cantidad mayor!"));
        assertEquals(0, picked("PED-3001", 1), 0);
        pickTyped(detail, null, "P-002", "2", "PED-3001", 1);

        clickRow(detail, 0);
        PickingOrderLotActivity lots = openStarted(detail, PickingOrderLotActivity.class);
        pickLot(lots, "PED-3001");

        PickingOrderDetailActivity back = openStarted(lots, PickingOrderDetailActivity.class);
        waitUntil(() -> "2".equals(((TextView) back.findViewById(R.id.product_quantity_text)).getText().toString()));
        // The returned detail screen shows 2 products and still ends its location line with
        // S-01-01 before finishing.
        waitUntil(() -> ((TextView) back.findViewById(R.id.location_text)).getText().toString().endsWith("S-01-01"));
        back.findViewById(R.id.fabFinish).performClick();
        yes("Finalizar picking");
        waitForStarted(back, V5DashboardTaskActivity.class);
        // Authorising is expected to leave 13 of P-002 and 15 of P-001 lot L-2401 in the stock(22,
        // ...) balances.
        assertTrue(order("PED-3001").get("Authorized").getAsBoolean());
        assertEquals(13, stock(22, "P-002", ""), 0);
        assertEquals(15, stock(22, "P-001", "L-2401"), 0);
    }

    @Test
    public void withoutTypedQuantitiesEachScanPicksOneAndAScanBeyondTheOrderIsRefused() {
        // With SetQuantityOnClick off, no quantity dialog is answered; the loop expects each scan
        // to raise Picked by one, to 1 and then 2.
        server.setting().addProperty("SetQuantityOnClick", false);
        PickingOrderDetailActivity detail = openOrder(openPickingOrders(), "PED-3001", 2);
        goToLocation(detail, "S-01-01");
        for (int scans = 1; scans <= 2; scans++) {
            // The lambda needs an effectively final copy of the loop counter.
            int expected = scans;
            typeAndTap(detail, R.id.product_search_text, "7501000000028", R.id.btnSearch);
            waitUntil(() -> picked("PED-3001", 1) == expected);
        }
        // Waiting for readQuantity(3102) to reach 2 makes sure both scans are recorded before the
        // scan that should be refused.
        waitUntil(() -> V2LocationTransitDetail.readQuantity(3102) == 2);
        // A third unit, scanned by reference, is refused with "ya tiene recogida toda la
        // cantidad", and Picked stays at 2.
        typeAndTap(detail, R.id.product_search_text, "P-002", R.id.btnSearch);
        waitUntil(() -> latestDialogText().contains("ya tiene recogida toda la cantidad"));
        assertEquals(2, picked("PED-3001", 1), 0);
    }

    @Test
    public void anOrderHeldByAnotherIsRefusedAndCancellingDropsThePicksAndReleasesIt() {
        // PED-3002 is refused with a dialog mentioning "Operador de Bodega", which is dismissed
        // with btnOk.
        PickingOrderActivity orders = openPickingOrders();
        clickRow(orders, orderRow(orders, "PED-3002"));
        waitUntil(() -> latestDialogText().contains("Operador de Bodega"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        // Setting AssignedUser to 2 makes PED-3003 look held by another user, so the tap is
        // refused with "Pedido ya asignado!" and no screen starts.
        order("PED-3003").addProperty("AssignedUser", 2);
        clickRow(orders, orderRow(orders, "PED-3003"));
        waitUntil(() -> latestDialogText().contains("Pedido ya asignado!"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertNull(shadowOf(orders).peekNextStartedActivity());

        // Once the order is released, opening it records AssignedUser 3 on the server, and three
        // units are picked at S-01-01.
        order("PED-3003").addProperty("AssignedUser", 0);
        PickingOrderDetailActivity detail = openOrder(orders, "PED-3003", 1);
        assertEquals(3, order("PED-3003").get("AssignedUser").getAsInt());
        pickTyped(detail, "S-01-01", "P-002", "3", "PED-3003", 0);

        // Cancelling returns to the list, sets Picked back to 0, and clears AssignedUser both in
        // the server row and in the V2PickingOrder read by code "01".
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        yes("Cancelar picking");
        PickingOrderActivity after = openStarted(detail, PickingOrderActivity.class);
        waitUntil(() -> rows(after) == 3);
        assertEquals(0, picked("PED-3003", 0), 0);
        assertEquals(0, order("PED-3003").get("AssignedUser").getAsInt());
        assertEquals(0, V2PickingOrder.readByOrderCode("01", "PED-3003").AssignedUser);
    }

    @Test
    public void cancellingAnOrderAuthorisedMeanwhileShowsTheRefusalAndStaysOnTheOrder() {
        // Authorized is set on the server after the order opened, so the cancel request is refused
        // with "no disponible para cancelar" and no other screen starts.
        PickingOrderDetailActivity detail = openOrder(openPickingOrders(), "PED-3001", 2);
        order("PED-3001").addProperty("Authorized", true);
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        yes("Cancelar picking");
        waitUntil(() -> latestDialogText().contains("no disponible para cancelar"));
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void inAWarehouseWithoutLocationsTheGridCardLeadsToPickingAndAnIncompleteOrderIsAuthorisedOnRequest() {
        // The first Users row's DefaultWarehouse is changed to B02 before login. The grid card
        // then counts 1, and the list shows 4 orders.
        server.rows("Users").get(0).addProperty("DefaultWarehouse", "B02");
        V5DashboardTaskActivity grid = loginToDashboard("admin", "1234");
        waitUntil(() -> "1".equals(((TextView) grid.findViewById(R.id.picking_orders_quantity)).getText().toString()));
        grid.findViewById(R.id.picking_card_view).performClick();
        PickingOrderActivity orders = openStarted(grid, PickingOrderActivity.class);
        waitUntil(() -> rows(orders) == 4);
        PickingOrderDetailActivity detail = openOrder(orders, "PED-2003", 2);
        // No location is chosen here, so pickTyped gets null and only scans and types.
        pickTyped(detail, null, "P-003", "6", "PED-2003", 1);
        detail.findViewById(R.id.fabFinish).performClick();
        yes("Finalizar picking");
        yes("Picking incompleto!");
        waitForStarted(detail, V5DashboardTaskActivity.class);
        assertTrue(order("PED-2003").get("Authorized").getAsBoolean());
        // The stock(0, ...) balances expected afterwards are 6 of P-003 and 1 of P-004.
        assertEquals(6, stock(0, "P-003", ""), 0);
        assertEquals(1, stock(0, "P-004", ""), 0);
    }

    @Test
    public void whereGoodsGoToAPickingLocationTheOneTheUserScansIsWhereAuthorisingPutsThem() {
        PickingOrderActivity orders = openPickingOrders();
        // TransferToPickingLocation is switched on in the local Setting after the list loads and
        // before the order opens.
        Setting setting = Setting.read();
        setting.TransferToPickingLocation = true;
        setting.save();
        PickingOrderDetailActivity detail = openOrder(orders, "PED-3003", 1);
        pickTyped(detail, "S-01-01", "P-002", "3", "PED-3003", 0);
        detail.findViewById(R.id.fabFinish).performClick();
        yes("Finalizar picking");

        // Finishing now brings up BottomSheetVirtualLocation, preset to the location where the
        // pick was made, S-01-01. The test scans S-01-02 instead and finishes from the sheet.
        waitUntil(() -> virtualSheet(detail) != null && virtualSheet(detail).location != null);
        assertEquals("S-01-01", virtualSheet(detail).location.LocationCode);
        virtualSheet(detail).location_edittext.setText("S-01-02\n");
        waitUntil(() -> "S-01-02".equals(virtualSheet(detail).location.LocationCode));
        virtualSheet(detail).btnVirtualLocationFinish.performClick();
        // The wait only needs the Authorized property to exist. The expected balances are then 3
        // under stock(23, ...) and 12 under stock(22, ...).
        waitUntil(() -> order("PED-3003").has("Authorized"));
        assertEquals(3, stock(23, "P-002", ""), 0);
        assertEquals(12, stock(22, "P-002", ""), 0);
    }

    /**
     * Same lookup as sheet(), for the virtual-location sheet: the first one with a view, or null.
     */
    private static BottomSheetVirtualLocation virtualSheet(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetVirtualLocation && f.getView() != null) return (BottomSheetVirtualLocation) f;
        }
        return null;
    }

    // ---- multi-order picking ----

    private static void tick(MultiPickingActivity orders, String code) {
        // Checks authorizeCheckBox on every row whose OrderCode matches. A code that is not listed
        // ticks nothing and does not fail the test.
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows(orders); i++) {
            if (code.equals(((V2MultiPickingOrderAdapter) list.getAdapter()).get(i).OrderCode)) {
                ((CheckBox) rowAt(list, i).findViewById(R.id.authorizeCheckBox)).setChecked(true);
            }
        }
    }

    /** On a lot screen: 5 of P-001 picked at the location, all of lot L-2401 (line 1 of the order), then done. */
    private static void pickLot(Activity lots, String orderCode) {
        waitUntil(() -> "P-001".equals(((TextView) lots.findViewById(R.id.product_reference)).getText().toString()));
        lots.findViewById(R.id.btnProductQty).performClick();
        answerDialog("5");
        waitUntil(() -> picked(orderCode, 0) == 5);
        ((EditText) lots.findViewById(R.id.lot_search_text)).setText("L-2401");
        lots.findViewById(R.id.btnLotSearch).performClick();
        ((EditText) lots.findViewById(R.id.lot_quantity_edittext)).setText(".");
        lots.findViewById(R.id.btnAddLot).performClick();
        assertTrue(latestDialogText().contains("Ingrese una cantidad válida."));
        ((EditText) lots.findViewById(R.id.lot_quantity_edittext)).setText("5");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> order(orderCode).getAsJsonArray("Details").get(0).toString().contains("\"1\":5"));
        lots.findViewById(R.id.fabFinish).performClick();
    }

    @Test
    public void severalOrdersArePickedProductByProductAndAuthorisedTogether() {
        // Finishing with no order ticked gives "Sin pedidos!". Ticking PED-2001 and PED-2004 then
        // opens the product screen for 2 orders.
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_multi_picking_orders);
        MultiPickingActivity orders = openStarted(dashboard, MultiPickingActivity.class);
        waitUntil(() -> rows(orders) == 4);
        orders.findViewById(R.id.fabFinish).performClick();
        waitUntil(() -> latestDialogText().contains("Sin pedidos!"));
        tick(orders, "PED-2001");
        tick(orders, "PED-2004");
        orders.findViewById(R.id.fabFinish).performClick();

        MultiPickingProductActivity products = openStarted(orders, MultiPickingProductActivity.class);
        waitUntil(() -> "2".equals(((TextView) products.findViewById(R.id.order_quantity_text)).getText().toString()) && rows(products) == 2);
        goToLocation(products, "A-01-02");
        typeAndTap(products, R.id.product_search_text, "7501000000035", R.id.btnSearch);
        answerDialog("5");
        waitUntil(() -> picked("PED-2004", 0) == 3);
        assertEquals(2, picked("PED-2001", 1), 0);
        typeAndTap(products, R.id.product_search_text, "7501000000035", R.id.btnSearch);
        answerDialog("2");
        waitUntil(() -> picked("PED-2001", 1) + picked("PED-2004", 0) == 2);
        assertEquals(0, picked("PED-2004", 0), 0);
        typeAndTap(products, R.id.product_search_text, "7501000000035", R.id.btnSearch);
        answerDialog("5");
        waitUntil(() -> picked("PED-2004", 0) == 3 && picked("PED-2001", 1) == 2);

        // At A-01-01, row 0 opens the lot screen, and pickLot records its lot against PED-2001.
        goToLocation(products, "A-01-01");
        clickRow(products, 0);
        MultiPickingLotActivity lots = openStarted(products, MultiPickingLotActivity.class);
        pickLot(lots, "PED-2001");

        MultiPickingProductActivity back = openStarted(lots, MultiPickingProductActivity.class);
        waitUntil(() -> rows(back) == 2);
        // The product screen shows both rows again and keeps A-01-01 as its location before
        // finishing.
        waitUntil(() -> ((TextView) back.findViewById(R.id.location_text)).getText().toString().endsWith("A-01-01"));
        back.findViewById(R.id.fabFinish).performClick();
        MultiPickingFinishActivity finish = openStarted(back, MultiPickingFinishActivity.class);
        // The finish screen's picked_quantity_text must read 2 before authorising. The expected
        // balances afterwards are 43 under stock(3, ...) for P-003 and 55 under stock(2, ...) for
        // P-001 lot L-2401.
        waitUntil(() -> "2".equals(((TextView) finish.findViewById(R.id.picked_quantity_text)).getText().toString()));
        finish.findViewById(R.id.fabFinish).performClick();
        waitForStarted(finish, V5DashboardTaskActivity.class);
        assertTrue(order("PED-2001").get("Authorized").getAsBoolean());
        assertEquals(43, stock(3, "P-003", ""), 0);
        assertEquals(55, stock(2, "P-001", "L-2401"), 0);
    }

    @Test
    public void inAWarehouseWithoutLocationsSeveralOrdersArePickedWithoutChoosingALocation() {
        // With the first user moved to B02, one ticked order is picked on the product screen with
        // no location step, by passing null to pickTyped.
        server.rows("Users").get(0).addProperty("DefaultWarehouse", "B02");
        V5DashboardTaskActivity grid = loginToDashboard("admin", "1234");
        selectDrawerEntry(grid, R.id.nav_multi_picking_orders);
        MultiPickingActivity orders = openStarted(grid, MultiPickingActivity.class);
        waitUntil(() -> rows(orders) == 4);
        tick(orders, "PED-2003");
        orders.findViewById(R.id.fabFinish).performClick();
        MultiPickingProductActivity products = openStarted(orders, MultiPickingProductActivity.class);
        waitUntil(() -> rows(products) == 2);
        pickTyped(products, null, "P-003", "6", "PED-2003", 1);
    }

    // ---- an assigned PICKING task ----

    private static <T extends Activity> T openTask(V5DashboardTaskActivity dashboard, int taskId, Class<T> screen) {
        // Taps the assigned task by its id on the dashboard and returns the started screen of the
        // expected class.
        tapAssignedTask(dashboard, taskId);
        return openStarted(dashboard, screen);
    }

    /** Scans the product, then confirms the quantity the screen proposes. */
    private static void takeProposed(Activity screen, String code, String proposed) {
        // After the scan, the screen must propose exactly the given quantity in etQuantity; only
        // then is btnApplyQuantity pressed.
        typeAndTap(screen, R.id.etProductRef, code, R.id.btnScanProduct);
        EditText quantity = screen.findViewById(R.id.etQuantity);
        waitUntil(() -> proposed.equals(quantity.getText().toString()));
        screen.findViewById(R.id.btnApplyQuantity).performClick();
    }

    /** The shown button that accepts the latest question dialog (the spinner's is hidden), or null. */
    private static Button positiveButton() {
        // Gives the positive button only when the latest dialog is a showing AlertDialog whose
        // positive button exists and is visible; every other case gives null, so callers can poll
        // it.
        Dialog latest = ShadowDialog.getLatestDialog();
        if (!(latest instanceof AlertDialog) || !latest.isShowing()) return null;
        Button yes = ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE);
        return yes != null && yes.getVisibility() == View.VISIBLE ? yes : null;
    }

    @Test
    public void anAssignedPickingTaskIsPickedAtItsRacksAndPlacedAtItsRampUntilItCompletes() {
        // In task 103, scanning REC-01 at pickup is refused with "Ubicación No Permitida". A-01-01
        // opens the product section, where the proposed 5 of P-001 is taken.
        PickingTaskPickupActivity first = openTask(loginToDashboard("admin", "1234"), 103, PickingTaskPickupActivity.class);
        typeAndTap(first, R.id.etLocationCode, "REC-01", R.id.btnValidateLocation);
        waitUntil(() -> latestDialogText().contains("Ubicación No Permitida"));
        typeAndTap(first, R.id.etLocationCode, "A-01-01", R.id.btnValidateLocation);
        waitUntil(() -> first.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        takeProposed(first, "P-001", "5");

        // Taking the first product starts a second pickup screen, for P-003 at A-01-02.
        PickingTaskPickupActivity second = openStarted(first, PickingTaskPickupActivity.class);
        assertEquals("P-003", ((TextView) second.findViewById(R.id.tvProductSku)).getText().toString());
        typeAndTap(second, R.id.etLocationCode, "A-01-02", R.id.btnValidateLocation);
        waitUntil(() -> second.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        // The first scan of this code marks the product as "Verificado". The second raises a
        // question whose visible positive button leads on to placement.
        typeAndTap(second, R.id.etProductRef, "17501000000032", R.id.btnScanProduct);
        waitUntil(() -> ((TextView) second.findViewById(R.id.tvProductSku)).getText().toString().contains("Verificado"));
        typeAndTap(second, R.id.etProductRef, "17501000000032", R.id.btnScanProduct);
        waitUntil(() -> positiveButton() != null);
        positiveButton().performClick();

        PickingTaskPlacementActivity placement = openStarted(second, PickingTaskPlacementActivity.class);
        // Placement asks for the ramp and recommends RAMPA-01. Before placing, the balances read
        // 55 under stock(2, ...) and 46 under stock(3, ...).
        waitUntil(() -> ((TextView) placement.findViewById(R.id.tvToolbarSubtitle)).getText().toString().contains("a la rampa"));
        assertEquals("RAMPA-01", ((TextView) placement.findViewById(R.id.tvRecommendedLocation)).getText().toString());
        assertEquals(55, stock(2, "P-001", "L-2401"), 0);
        assertEquals(46, stock(3, "P-003", ""), 0);
        // RAMPA-02 is refused with "Rampa Incorrecta"; RAMPA-01 opens the product section, where 5
        // of P-001 and 2 of P-003 are placed.
        typeAndTap(placement, R.id.etLocationCode, "RAMPA-02", R.id.btnValidateLocation);
        waitUntil(() -> latestDialogText().contains("Rampa Incorrecta"));
        typeAndTap(placement, R.id.etLocationCode, "RAMPA-01", R.id.btnValidateLocation);
        waitUntil(() -> placement.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        takeProposed(placement, "P-001", "5");
        takeProposed(placement, "P-003", "2");
        // get("Status") is null while the task row has no Status, so the has() check yields "" and
        // the wait keeps polling instead of throwing.
        waitUntil(() -> "COMPLETADO".equals(task(103).has("Status") ? task(103).get("Status").getAsString() : ""));
        // The placed quantities are expected in the stock(5, ...) balances: 5 of P-001 lot L-2401
        // and 2 of P-003.
        assertEquals(5, stock(5, "P-001", "L-2401"), 0);
        assertEquals(2, stock(5, "P-003", ""), 0);
    }

    @Test
    public void withRampAutoConfirmEverythingPickedIsPlacedAtOnceAtTheAssignedRamp() {
        // Only warehouse B01's TaskSettings get PickingRampAutoConfirm, set before login; rows
        // with other codes are left as they are.
        for (JsonObject w : server.rows("Warehouses")) {
            if ("B01".equals(w.get("WarehouseCode").getAsString())) w.getAsJsonObject("TaskSettings").addProperty("PickingRampAutoConfirm", true);
        }
        // As the operador user, task 201 is picked at A-01-01, taking the proposed 2 of P-001.
        PickingTaskPickupActivity pickup = openTask(loginToDashboard("operador", "4321"), 201, PickingTaskPickupActivity.class);
        typeAndTap(pickup, R.id.etLocationCode, "A-01-01", R.id.btnValidateLocation);
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        takeProposed(pickup, "P-001", "2");

        PickingTaskPlacementActivity placement = openStarted(pickup, PickingTaskPlacementActivity.class);
        // A wrong ramp is still refused, but the right one finishes the placement screen with no
        // product scans. The task becomes COMPLETADO, with 4 under stock(5, ...) for P-001 lot
        // L-2401.
        typeAndTap(placement, R.id.etLocationCode, "RAMPA-02", R.id.btnValidateLocation);
        waitUntil(() -> latestDialogText().contains("Rampa Incorrecta"));
        typeAndTap(placement, R.id.etLocationCode, "RAMPA-01", R.id.btnValidateLocation);
        waitUntil(placement::isFinishing);
        assertEquals("COMPLETADO", task(201).get("Status").getAsString());
        assertEquals(4, stock(5, "P-001", "L-2401"), 0);
    }
}
