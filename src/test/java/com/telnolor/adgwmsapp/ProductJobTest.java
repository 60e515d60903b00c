/*
 * Robolectric tests that drive the product lookup, label printing, barcode, facings, locations and
 * locate-product screens after a dashboard login, then check both the shown views and the fake
 * server's rows. Each test opens its screen through the dashboard drawer and types or scans into
 * fields. It blocks in waitUntil until the asynchronous load or save has landed, because lists and
 * dialogs fill in later. Rows are removed through swipe, which reaches ItemTouchHelper's private
 * callback by reflection. waitForLabel reads whichever printer library buffer the user's model
 * writes to, and clears all three buffers so the next pass starts empty. slot and barcodeUnit read
 * the resulting server rows back.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.activities.product.ProductActivity;
import com.telnolor.adgwmsapp.activities.product.ProductBarcodeActivity;
import com.telnolor.adgwmsapp.activities.product.ProductPcaActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocateProductActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocationActivity;
import com.telnolor.adgwmsapp.activities.product_location.LocationListActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.location.LocationAdapter;
import com.caysn.autoreplyprint.AutoReplyPrint;
import com.datecs.api.printer.Printer;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** Products, locations and label printing: one test per use of these screens, then the refusals. */
public class ProductJobTest extends AppTestSupport {

    /**
     * Logs in with the given credentials and picks the products entry in the drawer. Returns the
     * ProductActivity that the dashboard started.
     */
    private static ProductActivity openProducts(String user, String password) {
        V5DashboardTaskActivity dashboard = loginToDashboard(user, password);
        selectDrawerEntry(dashboard, R.id.nav_products);
        return openStarted(dashboard, ProductActivity.class);
    }

    /** The locations screen from the drawer, once the seven seeded locations of B01 are listed. */
    private static LocationListActivity openLocations() {
        // Always uses the admin account, whose drawer offers the locations entry.
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_locations);
        LocationListActivity locations = openStarted(dashboard, LocationListActivity.class);
        RecyclerView list = locations.findViewById(R.id.recyclerView);
        // Waiting for all seven rows matters: the tests then index rows 2, 3 and 7 directly and
        // would hit an empty adapter otherwise.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        return locations;
    }

    @Test
    public void lookUpShowsNamePriceAndStockPerWarehouseAndAnUnknownCodeIsNotFound() {
        ProductActivity products = openProducts("admin", "1234");
        // The scanned code is not the barcode the screen then shows, yet it resolves to the same
        // product.
        scan(products, R.id.searchEditText, "17501000000018");
        waitUntil(() -> text(products, R.id.product_name).equals("Aceite vegetal 1L"));
        assertEquals("7501000000011 / REF: P-001", text(products, R.id.product_reference));
        assertEquals("2.95", text(products, R.id.product_price));
        RecyclerView warehouses = products.findViewById(R.id.recyclerView);
        // One row per warehouse holding the product; the test waits because the stock list loads
        // after the name.
        waitUntil(() -> warehouses.getAdapter().getItemCount() == 2);
        // B01 holds 60, of which open picking orders still need 9; B02 holds 24.
        assertEquals("51.00", ((TextView) rowAt(warehouses, 0).findViewById(R.id.available)).getText().toString());
        assertEquals("24.00", ((TextView) rowAt(warehouses, 1).findViewById(R.id.available)).getText().toString());

        // Reuses the same screen, so an unknown code has to raise a dialog rather than leave the
        // previous product silently shown.
        scan(products, R.id.searchEditText, "NO-EXISTE");
        waitUntil(() -> latestDialogText().contains("Producto [NO-EXISTE] no encontrado."));
    }

    @Test
    public void theShelfLabelGoesToThePrinterModelAndAddressOfTheUsersRecord() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled and one bonded device is registered at the address the seeded user
        // record carries, so the print path finds a paired printer.
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:11:22:33:44:55")));
        // ADMIN's seeded printer (model 4 at that address) first, then the other models as the back office sets them.
        for (int model : new int[]{4, 2, 3, 5}) {
            // Only the first Users row is changed; model 4 keeps the seeded value, and each pass
            // logs in anew on a fresh screen.
            if (model != 4) server.rows("Users").get(0).addProperty("PrinterModel", model);
            ProductActivity products = openProducts("admin", "1234");
            scan(products, R.id.searchEditText, "P-003");
            waitUntil(() -> text(products, R.id.product_name).equals("Detergente en polvo 500g"));
            products.findViewById(R.id.btnPrintLabel).performClick();
            // Blocks until the price reaches the model's buffer, then empties every buffer for the
            // next pass.
            String label = waitForLabel(model);
            // The Zebra label prints the cents apart, smaller, to the right of "$1.".
            String price = model == 3 ? "TEXT 2 0 0 180 49" : "$1.49";
            assertTrue(label, label.contains("Detergente en polvo 500g") && label.contains("P-003") && label.contains(price));
            // Only models 4 and 5 are checked for opening the connection at the bonded address;
            // models 2 and 3 are checked for content only.
            if (model >= 4) assertTrue(label, label.contains("OpenBtSpp 00:11:22:33:44:55"));
        }
    }

    /** Whether a live thread is running ZebraLabels code, such as its print worker. */
    private static boolean zebraThreadAlive() {
        // Inspects every live thread's stack, so a worker that is still looping or blocked is
        // found even after its dialog is gone.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) if (frame.getClassName().contains("ZebraLabels")) return true;
        }
        return false;
    }

    @Test
    public void aZebraLabelForAUserWithoutAPrinterAddressShowsAnAlertThatClosesAndLeavesNoPrintThread() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Model 3 with an empty address exercises the case where the Zebra path has no device to
        // connect to.
        server.rows("Users").get(0).addProperty("PrinterModel", 3);
        server.rows("Users").get(0).addProperty("BluetoothAddress", "");
        ProductActivity products = openProducts("admin", "1234");
        scan(products, R.id.searchEditText, "P-003");
        waitUntil(() -> text(products, R.id.product_name).equals("Detergente en polvo 500g"));
        products.findViewById(R.id.btnPrintLabel).performClick();
        waitUntil(() -> latestDialogText().contains("El usuario no posee un dispositivo Bluetooth asignado"));
        Dialog alert = ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.btnOk).performClick();
        // Both conditions must hold together: the alert dismissed and no ZebraLabels frame left on
        // any thread.
        waitUntil(() -> !alert.isShowing() && !zebraThreadAlive());
    }

    @Test
    public void barcodesAreAddedForAChosenUnitAndDeletedBySwipeToTheLastAndAnEmptyOneIsRefused() throws Exception {
        ProductActivity products = openProducts("operador", "4321");
        scan(products, R.id.searchEditText, "P-001");
        waitUntil(() -> text(products, R.id.product_name).equals("Aceite vegetal 1L"));
        products.findViewById(R.id.btnBarcodes).performClick();
        ProductBarcodeActivity barcodes = openStarted(products, ProductBarcodeActivity.class);
        RecyclerView list = barcodes.findViewById(R.id.barcodes_recycler);
        Spinner units = barcodes.findViewById(R.id.unit_spinner);
        // The product starts with two barcodes, and the unit spinner has two entries to choose
        // from.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && units.getCount() == 2);

        barcodes.findViewById(R.id.add_barcode_button).performClick();
        // Checked without waiting, so the empty-input refusal happens synchronously, before any
        // server call.
        assertTrue(latestDialogText().contains("Debe ingresar un código de barras"));

        // The second unit is chosen before typing, so the barcode added below is stored with that
        // unit.
        units.setSelection(1);
        ((TextView) barcodes.findViewById(R.id.barcode_input)).setText("7501000000028\n");
        // Typing a code with a trailing newline submits it, as the wait shows; a barcode already
        // owned by P-002 is refused.
        waitUntil(() -> latestDialogText().contains("ya pertenece al producto [P-002]"));

        ((TextView) barcodes.findViewById(R.id.barcode_input)).setText("37501000000019\n");
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertTrue(latestDialogText().contains("Código de barras agregado correctamente"));
        // After the second spinner entry was selected, the server row stores UnitId 2 for the new
        // barcode.
        assertEquals(2, barcodeUnit("P-001", "37501000000019"));

        // Swiping row 0 and confirming deletes 7501000000011 on the server, so barcodeUnit returns
        // -1 and the list shrinks from 3 to 2.
        swipe(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(-1, barcodeUnit("P-001", "7501000000011"));
        // The last two rows are deleted the same way: the count goes 2 → 1 → 0, so even the final
        // barcode can be removed.
        for (int left = 1; left >= 0; left--) {
            swipe(list, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            // Copied into an effectively final local so the lambda can capture it.
            int rows = left;
            waitUntil(() -> list.getAdapter().getItemCount() == rows);
        }
    }

    @Test
    public void facingsOfOneWarehouseAreEditedAndSaved() {
        ProductActivity products = openProducts("admin", "1234");
        scan(products, R.id.searchEditText, "P-001");
        RecyclerView warehouses = products.findViewById(R.id.recyclerView);
        waitUntil(() -> warehouses.getAdapter().getItemCount() == 2);
        // Row 1 is the second warehouse, B02.
        rowAt(warehouses, 1).performClick();
        ProductPcaActivity pca = openStarted(products, ProductPcaActivity.class);
        assertEquals("[B02] Bodega Norte", text(pca, R.id.warehouse_text));
        ((TextView) pca.findViewById(R.id.depth_text)).setText("5");
        ((TextView) pca.findViewById(R.id.face_text)).setText("2");
        ((TextView) pca.findViewById(R.id.height_text)).setText("3");
        ((TextView) pca.findViewById(R.id.display_text)).setText("4");
        // The computed total follows the entered fields: 34 matches 5 × 2 × 3 + 4.
        assertEquals("34", text(pca, R.id.total_text));
        shadowOf(pca).clickMenuItem(R.id.save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();

        // Confirming the save returns to a fresh ProductActivity, whose reloaded list must show
        // the stored total.
        ProductActivity reopened = openStarted(pca, ProductActivity.class);
        RecyclerView again = reopened.findViewById(R.id.recyclerView);
        waitUntil(() -> again.getAdapter().getItemCount() == 2);
        assertEquals("34", ((TextView) rowAt(again, 1).findViewById(R.id.total_text)).getText().toString());
    }

    @Test
    public void locationsAreListedCreatedRenamedDeletedAndTheirProductsAssignedOrRemoved() throws Exception {
        LocationListActivity locations = openLocations();
        RecyclerView list = locations.findViewById(R.id.recyclerView);
        LocationAdapter adapter = (LocationAdapter) list.getAdapter();

        ((TextView) locations.findViewById(R.id.location_name_text)).setText("C-01-01");
        // The new location is appended, so it lands at index 7 after the seven seeded ones.
        locations.findViewById(R.id.fabAddLocation).performClick();
        waitUntil(() -> adapter.getItemCount() == 8 && adapter.getLocation(7).Name.equals("C-01-01"));

        // The long click registers row 7 for the context menu; the menu choice is then delivered
        // straight to the screen.
        rowAt(list, 7).performLongClick();
        locations.onContextItemSelected(new RoboMenuItem(R.id.updateLocation));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.editText)).setText("C-01-02");
        edit.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> adapter.getLocation(7).Name.equals("C-01-02"));

        swipe(list, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> adapter.getItemCount() == 7);
        // Checks the server rather than only the adapter, so a delete that merely hid the row
        // would fail.
        assertFalse(server.rows("Locations").stream().anyMatch(l -> l.get("LocationCode").getAsString().startsWith("C-")));

        // Row 2 is A-01-02, whose product list starts with two entries.
        rowAt(list, 2).performClick();
        LocationActivity location = openStarted(locations, LocationActivity.class);
        assertEquals("A-01-02", text(location, R.id.location_name_text));
        RecyclerView products = location.findViewById(R.id.recyclerView);
        waitUntil(() -> products.getAdapter().getItemCount() == 2);
        ((TextView) location.findViewById(R.id.product_name_text)).setText("P-004");
        // Choosing the second radio button before adding stores P-004 as slot 2; slot returns "3
        // 2", meaning LocationId 3, LocationNumber 2.
        location.findViewById(R.id.locationTwoRadioButton).performClick();
        location.findViewById(R.id.fabAddLocation).performClick();
        waitUntil(() -> products.getAdapter().getItemCount() == 3);
        assertEquals("3 2", slot("P-004", 2));

        swipe(products, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> products.getAdapter().getItemCount() == 2);
        // Swiping the first product removed P-002's slot 1 on the server, so slot finds no row and
        // returns "".
        assertEquals("", slot("P-002", 1));
    }

    @Test
    public void aLocationWithStockIsNotDeletedAndRemovingItsLastProductEmptiesTheList() throws Exception {
        LocationListActivity locations = openLocations();
        RecyclerView list = locations.findViewById(R.id.recyclerView);
        // Row 3 is B-01-01, which holds stock, so the confirmed delete must be refused.
        swipe(list, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> latestDialogText().contains("La ubicación [B-01-01] tiene existencias"));
        assertTrue(server.rows("Locations").stream().anyMatch(l -> l.get("LocationCode").getAsString().equals("B-01-01")));

        rowAt(list, 3).performClick();
        LocationActivity location = openStarted(locations, LocationActivity.class);
        RecyclerView products = location.findViewById(R.id.recyclerView);
        waitUntil(() -> products.getAdapter().getItemCount() == 1);
        swipe(products, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Removing the only product has to swap in the empty layout, not just leave an empty list.
        waitUntil(() -> location.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, products.getAdapter().getItemCount());
    }

    @Test
    public void aScannedProductIsLocatedAtAScannedLocationAsSlotTwo() {
        V5DashboardTaskActivity dashboard = loginToDashboard("operador", "4321");
        selectDrawerEntry(dashboard, R.id.nav_locate_products);
        LocateProductActivity locate = openStarted(dashboard, LocateProductActivity.class);
        TabLayout tabs = locate.findViewById(R.id.tabs);
        // Tab 1 selects slot two, as the label confirms.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals("Ubicación 2", text(locate, R.id.location_label));

        ((TextView) locate.findViewById(R.id.product_edittext)).setText("P-002\n");
        // Checked without waiting: a product read before any location is refused on the spot.
        assertTrue(latestDialogText().contains("Primero debe leer la ubicación."));

        ((TextView) locate.findViewById(R.id.location_edittext)).setText("Z-99\n");
        waitUntil(() -> latestDialogText().contains("Ubicación [Z-99] no encontrada"));
        ((TextView) locate.findViewById(R.id.location_edittext)).setText("B-01-01\n");
        waitUntil(() -> text(locate, R.id.location_text).equals("B-01-01"));
        ((TextView) locate.findViewById(R.id.product_edittext)).setText("7501000000028\n");
        waitUntil(() -> text(locate, R.id.product_name_text).equals("Arroz blanco 2kg"));
        // P-002 now has slot 2 at LocationId 4, while its existing slot 1 at LocationId 3 is
        // untouched.
        assertEquals("4 2", slot("P-002", 2));
        assertEquals("3 1", slot("P-002", 1));
    }

    /** "LocationId LocationNumber" of the product's slot on the server, or "" without one. */
    private static String slot(String reference, int number) {
        // Returns the first matching row, so duplicates of the same reference and slot number go
        // unnoticed.
        for (JsonObject pl : server.rows("ProductLocations")) {
            if (pl.get("Reference").getAsString().equals(reference) && pl.get("LocationNumber").getAsInt() == number) {
                return pl.get("LocationId").getAsInt() + " " + number;
            }
        }
        return "";
    }

    /** The unit of that barcode of the product on the server, or -1 without it. */
    private static int barcodeUnit(String reference, String barcode) {
        for (JsonObject p : server.rows("Products")) {
            // Every product row with the reference is searched, and the first barcode match wins.
            if (!p.get("Reference").getAsString().equals(reference)) continue;
            for (JsonElement b : p.getAsJsonArray("Barcodes")) {
                if (b.getAsJsonObject().get("Barcode").getAsString().equals(barcode)) return b.getAsJsonObject().get("UnitId").getAsInt();
            }
        }
        return -1;
    }

    /** Swipes the row away as ItemTouchHelper reports it to the screen's callback. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // Fetches the row first so its view holder exists for findViewHolderForAdapterPosition
        // below.
        rowAt(list, position);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (!(list.getItemDecorationAt(i) instanceof ItemTouchHelper)) continue;
            // The callback is held in a private field, so reflection is the only way to call
            // onSwiped as a real swipe would.
            Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                    .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        }
    }

    /** What the printer of that model received, once the label's price (its last text) has arrived. */
    private static String waitForLabel(int model) {
        // Model 3 reads the Zebra BluetoothConnection buffer, model 2 the Printer list, and any
        // other model the AutoReplyPrint list.
        Supplier<String> sent = () -> model == 3 ? BluetoothConnection.SENT.toString()
                : joined(model == 2 ? Printer.SENT : AutoReplyPrint.SENT);
        // "$1." is the start of the price, the label's last text, so its presence means the whole
        // label has been sent.
        waitUntil(() -> sent.get().contains("$1."));
        String label = sent.get();
        // All three buffers are cleared whatever the model, so output left from an earlier pass
        // can never satisfy the next wait.
        Printer.SENT.clear();
        BluetoothConnection.SENT.reset();
        AutoReplyPrint.SENT.clear();
        return label;
    }

    /** The lines so far, read under the list's lock while the print thread may still be adding to it. */
    private static String joined(List<String> lines) {
        // Locks on the list itself, so String.join never iterates while the print thread is adding
        // a line.
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
