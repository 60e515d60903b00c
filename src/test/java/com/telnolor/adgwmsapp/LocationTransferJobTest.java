/*
 * Tests moving stock between locations: the V5 pickup screen followed by the placement screen, an
 * assigned task that opens straight at placement, and the older v2 transfer screens with plain,
 * serial and lot products. The V5 tests check stock per location id through stock and task status
 * in the server rows. The v2 test sets origin and destination through a bottom sheet found in the
 * fragment manager, returns to a new transfer screen after each serial or lot screen, and ends on
 * a finish screen that posts the transfer.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferActivity;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferFinishActivity;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferLotActivity;
import com.telnolor.adgwmsapp.activities.v2.location_transfer.LocationTransferSerialActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer.LocationTransferPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.location_transfer.LocationTransferPlacementActivity;

import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetLocationTransfer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Location transfers: V5 pickup and placement, an assigned task, and the v2 screens. */
public class LocationTransferJobTest extends AppTestSupport {

    /** Validates a destination, confirms the product and places the quantity, which completes the task. */
    private static void place(LocationTransferPlacementActivity placement, String destination, String product, String quantity) {
        // Product placement is only shown after the destination is accepted, so the product scan
        // must wait for that section.
        typeAndTap(placement, R.id.etDestinationLocationCode, destination, R.id.btnValidateDestination);
        waitUntil(() -> placement.findViewById(R.id.sectionProductPlacement).getVisibility() == View.VISIBLE);
        typeAndTap(placement, R.id.etProductRef, product, R.id.btnScanProduct);
        typeAndTap(placement, R.id.etPlacementQuantity, quantity, R.id.btnApplyPlacementQuantity);
        // The placement screen finishing is taken as the sign that the quantity was placed and the
        // task closed.
        waitUntil(placement::isFinishing);
    }

    @Test
    public void pickupFromOneLocationAndPlacementInAnotherMoveTheStock() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_location_transfer);
        LocationTransferPickupActivity pickup = openStarted(dashboard, LocationTransferPickupActivity.class);

        // Scanning the product at the origin prefills the quantity with 40, the amount offered for
        // pickup.
        typeAndTap(pickup, R.id.etOriginLocationCode, "A-01-02", R.id.btnValidateLocation);
        waitUntil(() -> pickup.findViewById(R.id.sectionProductValidation).getVisibility() == View.VISIBLE);
        typeAndTap(pickup, R.id.etProductRef, "7501000000028", R.id.btnScanProduct);
        waitUntil(() -> pickup.findViewById(R.id.btnConfirm).getVisibility() == View.VISIBLE);
        assertEquals("40", ((EditText) pickup.findViewById(R.id.etQuantity)).getText().toString());

        // 41 is above that and is refused with "Stock Insuficiente"; 10 is accepted.
        typeAndTap(pickup, R.id.etQuantity, "41", R.id.btnApplyQuantity);
        assertTrue(latestDialogText().contains("Stock Insuficiente"));
        typeAndTap(pickup, R.id.etQuantity, "10", R.id.btnApplyQuantity);
        pickup.findViewById(R.id.btnConfirm).performClick();
        LocationTransferPlacementActivity placement = openStarted(pickup, LocationTransferPlacementActivity.class);
        // Confirming the pickup already lowers location 3 to 30 before anything is placed.
        assertEquals(30, stock(3, "P-002"), 0.001);

        // Placing back into the origin A-01-02 is refused as an invalid location.
        typeAndTap(placement, R.id.etDestinationLocationCode, "A-01-02", R.id.btnValidateDestination);
        assertTrue(latestDialogText().contains("Ubicación Inválida"));
        place(placement, "B-01-01", "P-002", "10");
        // Placement leaves location 3 at 30 and adds the 10 units to location 4.
        assertEquals(30, stock(3, "P-002"), 0.001);
        assertEquals(10, stock(4, "P-002"), 0.001);
    }

    @Test
    public void anAssignedLocationTransferOpensAtPlacementAndCompletes() {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        // Task 104 skips pickup and opens at placement with 6.0 UND required.
        tapAssignedTask(dashboard, 104);
        LocationTransferPlacementActivity placement = openStarted(dashboard, LocationTransferPlacementActivity.class);
        assertEquals("6.0 UND", ((TextView) placement.findViewById(R.id.tvQuantityRequired)).getText().toString());

        place(placement, "B-01-01", "P-002", "6");
        // After placing 6, location 3 holds 34 and location 4 holds 6.
        assertEquals(34, stock(3, "P-002"), 0.001);
        assertEquals(6, stock(4, "P-002"), 0.001);
        for (JsonObject task : server.rows("Tasks")) {
            if (task.get("Id").getAsInt() == 104) assertEquals("COMPLETADO", task.get("Status").getAsString());
        }
        assertFalse(latestDialogText().contains("Error"));
    }

    /** Opens the location sheet from the bottom bar, types the code and searches it. */
    private static void chooseLocation(LocationTransferActivity transfer, boolean origin, String code) {
        ((BottomNavigationView) transfer.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnLocation);
        // The sheet's views are only bound once it is attached and created, so the wait needs both
        // the fragment and its edit text.
        waitUntil(() -> sheet(transfer) != null && sheet(transfer).origin_location_edittext != null);
        BottomSheetLocationTransfer sheet = sheet(transfer);
        (origin ? sheet.origin_location_edittext : sheet.destination_location_edittext).setText(code);
        (origin ? sheet.btnOriginLocationSearch : sheet.btnDestinationLocationSearch).performClick();
        // The sheet being dismissed means the searched location was accepted.
        waitUntil(() -> sheet(transfer) == null);
    }

    /**
     * Returns the attached location sheet, or null when none is showing.
     */
    private static BottomSheetLocationTransfer sheet(LocationTransferActivity transfer) {
        for (Fragment f : transfer.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetLocationTransfer && f.isAdded()) return (BottomSheetLocationTransfer) f;
        }
        return null;
    }

    private static void searchProduct(LocationTransferActivity transfer, String code) {
        ((EditText) transfer.findViewById(R.id.product_search_text)).setText(code);
        transfer.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void v2TransferMovesPlainLotAndSerialProductsToTheDestination() {
        // This user is shown the legacy grid, whose transfer card opens the v2 transfer screen.
        V5DashboardTaskActivity dashboard = loginToDashboard("bodeguero", "5678");
        waitUntil(() -> dashboard.findViewById(R.id.layout_legacy_grid_container).getVisibility() == View.VISIBLE);
        dashboard.findViewById(R.id.transfer_location_card_view).performClick();
        LocationTransferActivity transfer = openStarted(dashboard, LocationTransferActivity.class);
        chooseLocation(transfer, true, "S-01-01");
        chooseLocation(transfer, false, "S-01-02");

        // P-002 is a plain product: a quantity dialog naming it takes 5 units.
        searchProduct(transfer, "P-002");
        waitUntil(() -> latestDialogText().contains("Arroz blanco 2kg"));
        Dialog quantity = ShadowDialog.getLatestDialog();
        ((EditText) quantity.findViewById(R.id.editText)).setText("5");
        quantity.findViewById(R.id.btnYes).performClick();

        // P-004 opens the serial screen; one serial brings the difference to 0.0, and finishing
        // returns to a new transfer screen.
        searchProduct(transfer, "P-004");
        LocationTransferSerialActivity serials = openStarted(transfer, LocationTransferSerialActivity.class);
        ((EditText) serials.findViewById(R.id.serial_name_edittext)).setText("SN-TL-0004");
        serials.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> "0.0".equals(((TextView) serials.findViewById(R.id.difference_text)).getText().toString()));
        serials.findViewById(R.id.fabFinish).performClick();
        LocationTransferActivity afterSerials = openStarted(serials, LocationTransferActivity.class);

        // P-001 opens the lot screen; "." is refused as an invalid quantity, then 1 unit of lot
        // L-2401 clears the difference.
        searchProduct(afterSerials, "P-001");
        LocationTransferLotActivity lots = openStarted(afterSerials, LocationTransferLotActivity.class);
        ((EditText) lots.findViewById(R.id.lot_search_text)).setText("L-2401");
        lots.findViewById(R.id.btnLotSearch).performClick();
        ((EditText) lots.findViewById(R.id.lot_quantity_edittext)).setText(".");
        lots.findViewById(R.id.btnAddLot).performClick();
        assertTrue(latestDialogText().contains("Ingrese una cantidad válida."));
        ((EditText) lots.findViewById(R.id.lot_quantity_edittext)).setText("1");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> "0.0".equals(((TextView) lots.findViewById(R.id.difference_text)).getText().toString()));
        lots.findViewById(R.id.fabFinish).performClick();
        LocationTransferActivity afterLots = openStarted(lots, LocationTransferActivity.class);

        afterLots.findViewById(R.id.fabFinish).performClick();
        LocationTransferFinishActivity finish = openStarted(afterLots, LocationTransferFinishActivity.class);
        ((EditText) finish.findViewById(R.id.observations_text)).setText("Reorden de pasillo S");
        finish.findViewById(R.id.fabFinish).performClick();
        // Finishing is complete once the server holds a location transfer row.
        waitUntil(() -> !server.rows("LocationTransfers").isEmpty());

        // Location 22 keeps 10 of P-002 and location 23 gains 5 of P-002 plus 1 each of the lot
        // and serial products; the serial's own record also moves to location 23.
        assertEquals(10, stock(22, "P-002"), 0.001);
        assertEquals(5, stock(23, "P-002"), 0.001);
        assertEquals(1, stock(23, "P-001"), 0.001);
        assertEquals(1, stock(23, "P-004"), 0.001);
        assertEquals(23, server.rows("Serials").stream().filter(r -> r.get("SerialNumber").getAsString().equals("SN-TL-0004")).findFirst().get().get("LocationId").getAsInt());
    }
}
