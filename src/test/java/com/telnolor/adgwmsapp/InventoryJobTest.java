/*
 * Runs the inventory screens end to end under Robolectric, across three generations of screens.
 * The V5 count and inspection screens are reached from an assigned task or the drawer, the v2
 * counting screen leads to its lot and serial screens, and the v1 screens cover the list, creation
 * and detail steps. Each test drives views by id and waits for asynchronous results with
 * waitUntil. It then checks the inventory records the test server holds as JSON. The helpers
 * inventory(), readings(), v2Line() and v2Parts() flatten those records into short strings, so one
 * assertEquals compares a whole result.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.DashboardActivity;
import com.telnolor.adgwmsapp.activities.inventory.InventoryDetailActivity;
import com.telnolor.adgwmsapp.activities.inventory.InventoryItemListActivity;
import com.telnolor.adgwmsapp.activities.inventory.NewInventoryActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventoryActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventoryListActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventoryLotActivity;
import com.telnolor.adgwmsapp.activities.v2.inventory.InventorySerialActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventoryInspectionActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventoryModeActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventoryPhysicalActivity;
import com.telnolor.adgwmsapp.activities.v5.inventory.V5InventorySelectionActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetInventory;
import com.telnolor.adgwmsapp.models.Location;
import com.telnolor.adgwmsapp.models.v4.V4Area;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Inventories: V5 count and inspection, v2 counting, v1 inventory screens. */
public class InventoryJobTest extends AppTestSupport {

    /** Taps the row whose text contains the given text, or that view of it. */
    private static void tapRow(RecyclerView list, int clickableId, String text) {
        // rowShowing finds the row by its text. A clickableId of 0 taps the row itself; any other
        // id taps the view with that id inside the row.
        View row = rowShowing(list, text);
        (clickableId == 0 ? row : row.findViewById(clickableId)).performClick();
    }

    /** Types a code into the field and sends the scanner's Enter (the editor action). */
    private static void scanAndPressDone(Activity a, int id, String code) {
        // Setting the text and then firing IME_ACTION_DONE hands the code to the field's
        // editor-action handling, the same way a scanner that ends with Enter would.
        EditText field = a.findViewById(id);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Clicks the positive button of the newest dialog, which must be an AppCompat AlertDialog or
     * the cast fails.
     */
    private static void confirmLatestAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JsonObject inventory(String code) {
        // Looks up the server-side record of an inventory by its InventoryCode among the
        // Inventories rows.
        return row("Inventories", "InventoryCode", code);
    }

    /**
     * Collects each count of the reference at the location as "UserId:Quantity". For example, user
     * 1 with 30 units gives "1:30.0". An empty list means nothing was counted there.
     */
    private static List<String> readings(String code, int locationId, String reference) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : inventory(code).getAsJsonArray("Counts")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("LocationId").getAsInt() == locationId && c.get("Reference").getAsString().equals(reference)) {
                out.add(c.get("UserId").getAsInt() + ":" + c.get("Quantity").getAsDouble());
            }
        }
        return out;
    }

    private static String defaultLocation(String reference) {
        // Returns the reference's default LocationId as text, or an empty string when it has no
        // DefaultLocations row.
        for (JsonObject d : server.rows("DefaultLocations")) {
            if (d.get("Reference").getAsString().equals(reference)) return d.get("LocationId").getAsString();
        }
        return "";
    }

    private static V5InventoryModeActivity openAssignedInventoryTask() {
        // Logs in as the administrator and taps assigned task 105, which opens the mode screen of
        // the inventory whose counts the V5 tests then read as INV-001.
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        tapAssignedTask(dashboard, 105);
        return openStarted(dashboard, V5InventoryModeActivity.class);
    }

    /**
     * The V5 count refuses an unknown location and counts P-001 at A-01-01 by box scans, by units
     * and by a fixed value. It then makes A-01-01 the default location of two products.
     */
    @Test
    public void v5CountValidatesTheLocationCountsByScanAndQuantityInBothUnitsAndSetsTheDefaultLocation() {
        V5InventoryModeActivity mode = openAssignedInventoryTask();
        mode.findViewById(R.id.cardModeCount).performClick();
        V5InventoryPhysicalActivity count = openStarted(mode, V5InventoryPhysicalActivity.class);

        // An unknown location raises an alert and keeps the product section hidden.
        scanAndPressDone(count, R.id.etLocationCode, "Z-99");
        waitUntil(() -> latestDialogText().contains("La ubicación Z-99 no existe"));
        assertEquals(View.GONE, count.findViewById(R.id.cardProductSection).getVisibility());

        // Lower-case input is accepted, and the confirmed location is shown upper-cased.
        scanAndPressDone(count, R.id.etLocationCode, "a-01-01");
        waitUntil(() -> count.findViewById(R.id.cardProductSection).getVisibility() == View.VISIBLE);
        assertEquals("A-01-01", text(count, R.id.tvConfirmedLocationCode));

        // The box barcode of P-001 (12 a box); 58 units are already counted here.
        scanAndPressDone(count, R.id.etProductBarcode, "17501000000018");
        // 58 units at 12 a box show as 4 boxes plus 10 units (4 × 12 + 10 = 58).
        waitUntil(() -> text(count, R.id.tvBigCountedQty).equals("4 CAJA + 10 UND"));
        // A second scan of the box barcode adds one box: 58 + 12 = 70 units.
        scanAndPressDone(count, R.id.etProductBarcode, "17501000000018");
        waitUntil(() -> text(count, R.id.tvLastScanStatus).contains("+1 CAJA"));
        assertTrue(text(count, R.id.tvLastScanStatus).contains("= 70 UND"));

        // Tapping the badge switches manual entry to units, so 5 is added as 5 units: 70 + 5 = 75.
        count.findViewById(R.id.tvActiveUnitBadge).performClick();
        type(count, R.id.etQuantity, "5");
        count.findViewById(R.id.btnSumManualQuantity).performClick();
        waitUntil(() -> text(count, R.id.tvLastScanStatus).contains("+5 UND"));
        assertTrue(text(count, R.id.tvLastScanStatus).contains("= 75 UND"));

        // A negative value is refused with an alert when setting the quantity.
        type(count, R.id.etQuantity, "-3");
        count.findViewById(R.id.btnSetManualQuantity).performClick();
        assertTrue(latestDialogText().contains("La cantidad no puede ser negativa."));

        // Set replaces the quantity instead of adding to it, so the administrator's single reading
        // becomes 30 units.
        type(count, R.id.etQuantity, "30");
        count.findViewById(R.id.btnSetManualQuantity).performClick();
        waitUntil(() -> text(count, R.id.tvLastScanStatus).contains("Fijado a 30 UND"));
        assertEquals(List.of("1:30.0"), readings("INV-001", 2, "P-001"));

        // The assign button is shown for P-001 here. After the alert is confirmed, the server's
        // default location of P-001 becomes location 2.
        assertEquals(View.VISIBLE, count.findViewById(R.id.btnAssignPickingFace).getVisibility());
        count.findViewById(R.id.btnAssignPickingFace).performClick();
        confirmLatestAlert();
        waitUntil(() -> count.findViewById(R.id.layoutPickingFaceCurrent).getVisibility() == View.VISIBLE);
        assertEquals("2", defaultLocation("P-001"));

        // P-002's default is another location (A-01-02), so the change button appears instead.
        // Confirming moves its default to location 2 as well.
        scanAndPressDone(count, R.id.etProductBarcode, "P-002");
        waitUntil(() -> count.findViewById(R.id.btnChangePickingFace).getVisibility() == View.VISIBLE);
        assertEquals("Defecto: A-01-02", text(count, R.id.tvPickingFaceOtherCode));
        count.findViewById(R.id.btnChangePickingFace).performClick();
        confirmLatestAlert();
        waitUntil(() -> count.findViewById(R.id.layoutPickingFaceCurrent).getVisibility() == View.VISIBLE);
        assertEquals("2", defaultLocation("P-002"));
    }

    /**
     * Covers the warehouse user's path from the grid dashboard. The selection screen lists only
     * INV-003, and that inventory's count refuses a location from another warehouse. A zero is
     * stored through Set, not through Sum.
     */
    @Test
    public void selectionListsTheGridWarehousesOpenInventoriesAndAPartialOneTakesAZeroCountOnlyAtItsOwnLocations() {
        V5DashboardTaskActivity grid = loginToDashboard("bodeguero", "5678");
        // Waits for the grid form of the dashboard before using its drawer.
        waitUntil(() -> grid.findViewById(R.id.layout_legacy_grid_container).getVisibility() == View.VISIBLE);
        selectDrawerEntry(grid, R.id.nav_inventories);
        V5InventorySelectionActivity selection = openStarted(grid, V5InventorySelectionActivity.class);
        RecyclerView list = selection.findViewById(R.id.rvInventories);
        // Exactly one open inventory is listed for this user.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        tapRow(list, 0, "INV-003");
        V5InventoryModeActivity mode = openStarted(selection, V5InventoryModeActivity.class);
        assertEquals("Almacén: Bodega Sur", text(mode, R.id.tvInventoryWarehouse));
        mode.findViewById(R.id.cardModeCount).performClick();
        V5InventoryPhysicalActivity count = openStarted(mode, V5InventoryPhysicalActivity.class);

        scanAndPressDone(count, R.id.etLocationCode, "A-01-01");
        // A-01-01 exists but not in warehouse B03, so it is refused for this inventory.
        waitUntil(() -> latestDialogText().contains("La ubicación A-01-01 no existe en el almacén B03."));
        scanAndPressDone(count, R.id.etLocationCode, "S-01-01");
        waitUntil(() -> count.findViewById(R.id.cardProductSection).getVisibility() == View.VISIBLE);
        scanAndPressDone(count, R.id.etProductBarcode, "7501000000011");
        waitUntil(() -> count.findViewById(R.id.layoutManualQuantity).getVisibility() == View.VISIBLE);
        // A quantity of 0 is refused by Sum but accepted by Set, which stores a reading of 0 for
        // user 3 at location 22.
        type(count, R.id.etQuantity, "0");
        count.findViewById(R.id.btnSumManualQuantity).performClick();
        assertTrue(latestDialogText().contains("Para sumar debe ingresar una cantidad mayor a cero."));
        count.findViewById(R.id.btnSetManualQuantity).performClick();
        waitUntil(() -> text(count, R.id.tvLastScanStatus).contains("Fijado a 0 UND"));
        assertEquals(List.of("3:0.0"), readings("INV-003", 22, "P-001"));
    }

    /** Expands the inspection row of the product and taps the button of the operator's breakdown line. */
    private static void tapBreakdown(V5InventoryInspectionActivity inspection, String operator, int button) {
        // The row's toggle is tapped and the looper idled first, so the expanded breakdown lines
        // exist before they are searched.
        RecyclerView list = inspection.findViewById(R.id.rvInspectionItems);
        tapRow(list, R.id.layoutBreakdownToggle, "P-001");
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout lines = rowShowing(list, "P-001").findViewById(R.id.layoutBreakdownContainer);
        // Gathers each breakdown line's text with collectText and clicks the button in the first
        // line that names the operator. An AssertionError is thrown if no line matches.
        for (int i = 0; i < lines.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collectText(lines.getChildAt(i), sb);
            if (sb.toString().contains(operator)) {
                lines.getChildAt(i).findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no line of " + operator);
    }

    @Test
    public void v5InspectionShowsCountsPerOperatorAndEditsOrDeletesAReading() {
        // Another operator counted 2 boxes of P-001 at A-01-01, beside the administrator's 58 units.
        JsonObject other = new JsonObject();
        // This count is added straight to the server record before the screen opens: 2 boxes at a
        // factor of 12 give Quantity 24 for user 2 at location 2.
        other.addProperty("CountId", 7);
        other.addProperty("LocationId", 2);
        other.addProperty("Reference", "P-001");
        other.addProperty("UserId", 2);
        other.addProperty("UnitCode", "CAJA");
        other.addProperty("Factor", 12);
        other.addProperty("InputQuantity", 2);
        other.addProperty("Quantity", 24);
        inventory("INV-001").getAsJsonArray("Counts").add(other);

        V5InventoryModeActivity mode = openAssignedInventoryTask();
        mode.findViewById(R.id.cardModeInspection).performClick();
        V5InventoryInspectionActivity inspection = openStarted(mode, V5InventoryInspectionActivity.class);
        type(inspection, R.id.etLocationCode, "A-01-01");
        inspection.findViewById(R.id.btnSearchLocation).performClick();
        // 58 + 24 = 82 units, all for the one product at A-01-01.
        waitUntil(() -> text(inspection, R.id.tvInspTotalSummary).equals("82 UND"));
        assertEquals("1 producto", text(inspection, R.id.tvInspTotalProducts));

        tapBreakdown(inspection, "Administrador", R.id.btnEditEntry);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etEditNewQuantity)).setText("0");
        edit.findViewById(R.id.btnEditSave).performClick();
        assertEquals("Ingrese una cantidad mayor a 0", ((EditText) edit.findViewById(R.id.etEditNewQuantity)).getError().toString());
        ((EditText) edit.findViewById(R.id.etEditNewQuantity)).setText("50");
        edit.findViewById(R.id.btnEditSave).performClick();
        // Editing the administrator's reading to 50 gives a new total of 50 + 24 = 74.
        waitUntil(() -> text(inspection, R.id.tvInspTotalSummary).equals("74 UND"));

        // Deleting the other operator's reading leaves only the administrator's 50, both on screen
        // and on the server.
        tapBreakdown(inspection, "Operador de Bodega", R.id.btnDeleteEntry);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteConfirm).performClick();
        waitUntil(() -> text(inspection, R.id.tvInspTotalSummary).equals("50 UND"));
        assertEquals(List.of("1:50.0"), readings("INV-001", 2, "P-001"));
    }

    /** The v2 line of a product: "location:quantity" per location, then "area:quantity" per area. */
    private static String v2Line(String inventory, String reference) {
        // Formats only the first Details line with the reference. Locations print as id:quantity
        // and areas get an "a" prefix, so "3:10.0 a2:10.0" means 10 at location 3 and 10 in area
        // 2. An empty string means the product has no line at all.
        for (JsonElement e : inventory(inventory).getAsJsonArray("Details")) {
            JsonObject line = e.getAsJsonObject();
            if (!line.get("Reference").getAsString().equals(reference)) continue;
            StringBuilder sb = new StringBuilder();
            for (JsonElement l : line.getAsJsonArray("Locations")) {
                sb.append(l.getAsJsonObject().get("LocationId").getAsInt()).append(':').append(l.getAsJsonObject().get("Quantity").getAsDouble()).append(' ');
            }
            for (JsonElement a : line.getAsJsonArray("Areas")) {
                sb.append('a').append(a.getAsJsonObject().get("AreaId").getAsInt()).append(':').append(a.getAsJsonObject().get("Quantity").getAsDouble()).append(' ');
            }
            return sb.toString().trim();
        }
        return "";
    }

    /** Answers the latest quantity dialog (ShowDialog.Edit) with the given text. */
    private static void answerQuantity(String title, String quantity) {
        // Waits until the newest dialog shows the title, then types into its editText and presses
        // btnYes.
        waitUntil(() -> latestDialogText().contains(title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(quantity);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /** From the older dashboard (started directly, as nothing in the app starts it) to the v2 counting screen of INV-001. */
    private static InventoryActivity openV2Counting() {
        // The two areas of warehouse B01 must be stored locally before the inventories card is
        // tapped. The counting screen is taken as ready once it shows the inventory code.
        loginToDashboard("admin", "1234");
        DashboardActivity older = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitUntil(() -> V4Area.readAll("01", "B01").size() == 2);
        older.findViewById(R.id.inventories_card_view).performClick();
        InventoryListActivity list = openStarted(older, InventoryListActivity.class);
        tapRow(list.findViewById(R.id.recyclerView), 0, "INV-001");
        InventoryActivity counting = openStarted(list, InventoryActivity.class);
        waitUntil(() -> text(counting, R.id.inventory_code_text).equals("INV-001"));
        return counting;
    }

    @Test
    public void v2InventoryListSearchesTheInventoriesByWordsOfTheirNotes() {
        loginToDashboard("admin", "1234");
        DashboardActivity older = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        older.findViewById(R.id.inventories_card_view).performClick();
        InventoryListActivity list = openStarted(older, InventoryListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        rowShowing(rows, "INV-001");
        // INV-001's note is "Conteo general enero": the words in another order match nothing.
        scan(list, R.id.search_text, "enero general");
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        scan(list, R.id.search_text, "general enero");
        rowShowing(rows, "INV-001");
    }

    private static BottomSheetInventory latestSheet(InventoryActivity counting) {
        // Takes the most recently added fragment as the bottom sheet. The helper returns null when
        // no fragment is attached, and the cast fails if the last fragment is of another type.
        List<Fragment> shown = counting.getSupportFragmentManager().getFragments();
        return shown.isEmpty() ? null : (BottomSheetInventory) shown.get(shown.size() - 1);
    }

    private static BottomSheetInventory goToLocation(InventoryActivity counting, String code) {
        ((BottomNavigationView) counting.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnLocation);
        // The sheet's fields exist only once its view is built, so the wait also requires
        // location_edittext before it is filled.
        waitUntil(() -> latestSheet(counting) != null && latestSheet(counting).location_edittext != null);
        BottomSheetInventory sheet = latestSheet(counting);
        sheet.location_edittext.setText(code);
        sheet.btnLocationSearch.performClick();
        return sheet;
    }

    @Test
    public void v2CountingGoesToALocationAndCountsAddsAndDeletesAProductThereInTheChosenArea() {
        InventoryActivity counting = openV2Counting();
        Spinner areas = counting.findViewById(R.id.areaSpinner);
        // Selects area 2 in the spinner, then waits until it is the active area stored locally,
        // because counts are booked to that area.
        for (int i = 0; i < areas.getCount(); i++) {
            if (((V4Area) areas.getItemAtPosition(i)).AreaId == 2) areas.setSelection(i);
        }
        waitUntil(() -> V4Area.readActive() != null && V4Area.readActive().AreaId == 2);

        // An unknown location raises an alert naming both the location and the inventory.
        goToLocation(counting, "Z-99");
        waitUntil(() -> latestDialogText().contains("No existe la ubicación [Z-99] en el inventario [INV-001]."));
        goToLocation(counting, "A-01-02");
        waitUntil(() -> text(counting, R.id.location_text).equals("Ubicación: A-01-02"));

        // Searching by a barcode of P-003 asks for a quantity to add. Answering 10 books 10 at
        // location 3 and 10 in area 2.
        type(counting, R.id.product_search_text, "7501000000035");
        counting.findViewById(R.id.btnSearch).performClick();
        answerQuantity("Sumando cantidad", "10");
        waitUntil(() -> text(counting, R.id.products_quantity_text).equals("1"));
        assertEquals("3:10.0 a2:10.0", v2Line("INV-001", "P-003"));

        // Searching the same product again shows its registered 10 and adds 5, giving 15 in both
        // places.
        type(counting, R.id.product_search_text, "P-003");
        counting.findViewById(R.id.btnSearch).performClick();
        answerQuantity("Registrado: 10.0", "5");
        waitUntil(() -> v2Line("INV-001", "P-003").equals("3:15.0 a2:15.0"));

        type(counting, R.id.product_search_text, "P-003");
        counting.findViewById(R.id.btnSearch).performClick();
        // Answering -1 leaves no Details line for P-003, so v2Line returns an empty string.
        answerQuantity("Registrado: 15.0", "-1");
        waitUntil(() -> v2Line("INV-001", "P-003").isEmpty());
    }

    /** "lot/expiry/location/quantity" or "serial/location" rows of the product's v2 line. */
    private static List<String> v2Parts(String code, String reference, String key) {
        // key selects "Lots" or "Serials". Lines without that key are skipped, so a product with
        // no lots gives an empty list.
        List<String> out = new ArrayList<>();
        for (JsonElement e : inventory(code).getAsJsonArray("Details")) {
            JsonObject line = e.getAsJsonObject();
            if (!line.get("Reference").getAsString().equals(reference) || !line.has(key)) continue;
            for (JsonElement r : line.getAsJsonArray(key)) {
                JsonObject o = r.getAsJsonObject();
                out.add(key.equals("Lots") ? o.get("Lot").getAsString() + "/" + o.get("ExpirationDate").getAsString() + "/" + o.get("LocationId").getAsInt() + "/" + o.get("Quantity").getAsDouble()
                        : o.get("SerialNumber").getAsString() + "/" + o.get("LocationId").getAsInt());
            }
        }
        return out;
    }

    /** Taps the product's quantity button, chooses to replace the total and types it. */
    private static void setTotal(Activity screen, String quantity) {
        // btnYes on the first dialog chooses to replace the total, and the second dialog then
        // takes the value.
        screen.findViewById(R.id.btnProductQty).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        answerQuantity("Actualizando total", quantity);
    }

    /** At A-01-01, scans a lot or serial product, which opens its screen, and sets its total there. */
    private static <T extends Activity> T countControlled(InventoryActivity counting, String code, Class<T> screen, String reference, String total) {
        // The final wait expects location 2 first in the line. For example, a total of "5" must
        // give a line starting "2:5.0".
        waitUntil(() -> text(counting, R.id.location_text).equals("Ubicación: A-01-01"));
        type(counting, R.id.product_search_text, code);
        counting.findViewById(R.id.btnSearch).performClick();
        T opened = openStarted(counting, screen);
        waitUntil(() -> text(opened, R.id.product_reference).equals(reference));
        setTotal(opened, total);
        waitUntil(() -> v2Line("INV-001", reference).startsWith("2:" + total + ".0"));
        return opened;
    }

    @Test
    public void v2LotAndSerialProductsAreCountedWithTheirLotsCheckedAgainstTheServerAndTheirSerials() {
        InventoryActivity counting = openV2Counting();
        goToLocation(counting, "A-01-01");
        InventoryLotActivity lots = countControlled(counting, "P-001", InventoryLotActivity.class, "P-001", "5");
        // A lone decimal point, which the numeric keyboard allows, is refused with an alert.
        setTotal(lots, ".");
        waitUntil(() -> latestDialogText().contains("Ingrese una cantidad válida."));
        assertTrue(!lots.isFinishing());
        // The refused entry leaves the stored count at 5.
        assertTrue(v2Line("INV-001", "P-001").startsWith("2:5.0 "));

        // A known lot code: leaving the field asks the server, which fills in its expiry.
        EditText lotName = lots.findViewById(R.id.lot_name_edittext);
        lotName.setText("L-2402");
        // Moving focus from the lot name to the quantity field triggers the server lookup, and the
        // known lot's expiry comes back as 2026-12-31.
        lotName.requestFocus();
        lots.findViewById(R.id.lot_quantity_edittext).requestFocus();
        waitUntil(() -> text(lots, R.id.date_text).equals("2026-12-31"));
        type(lots, R.id.lot_quantity_edittext, "3");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> v2Parts("INV-001", "P-001", "Lots").size() == 1);
        RecyclerView lotList = lots.findViewById(R.id.recyclerView);
        waitUntil(() -> lotList.getAdapter().getItemCount() == 1);
        // Adding the same lot name and expiry again is refused as a duplicate, and nothing is
        // stored.
        lotName.setText("L-2402");
        type(lots, R.id.date_text, "2026-12-31");
        type(lots, R.id.lot_quantity_edittext, "2");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> latestDialogText().contains("El lote [L-2402] ya existe."));
        // A new lot name with its own expiry is accepted. It takes the quantity 2 that is still in
        // the field, as the final list shows.
        lotName.setText("L-NUEVO");
        type(lots, R.id.date_text, "2027-01-31");
        lots.findViewById(R.id.btnAddLot).performClick();
        waitUntil(() -> lotList.getAdapter().getItemCount() == 2);
        assertEquals(List.of("L-2402/2026-12-31/2/3.0", "L-NUEVO/2027-01-31/2/2.0"), v2Parts("INV-001", "P-001", "Lots"));
        // Finishing returns to the counting screen, where the serial product P-004 is then scanned
        // by barcode.
        lots.findViewById(R.id.fabFinish).performClick();
        InventoryActivity back = openStarted(lots, InventoryActivity.class);
        InventorySerialActivity serials = countControlled(back, "7501000000042", InventorySerialActivity.class, "P-004", "2");
        setTotal(serials, ".");
        waitUntil(() -> latestDialogText().contains("Ingrese una cantidad válida."));
        assertTrue(!serials.isFinishing());
        // The lower-case serial is stored upper-cased, so the upper-case entry that follows counts
        // as a duplicate.
        type(serials, R.id.serial_name_edittext, "sn-tl-0001");
        serials.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> v2Parts("INV-001", "P-004", "Serials").size() == 1);
        type(serials, R.id.serial_name_edittext, "SN-TL-0001");
        serials.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> latestDialogText().contains("El serial [SN-TL-0001] ya existe."));
        type(serials, R.id.serial_name_edittext, "SN-TL-0002");
        serials.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> v2Parts("INV-001", "P-004", "Serials").size() == 2);
        assertEquals(List.of("SN-TL-0001/2", "SN-TL-0002/2"), v2Parts("INV-001", "P-004", "Serials"));
        // Two serials against a total of 2 leave a difference of 0.0.
        waitUntil(() -> text(serials, R.id.difference_text).equals("0.0"));
    }

    /** Adds a new lot with that name, a fixed expiry and the quantity, and waits for its row. */
    private static void addLot(InventoryLotActivity lots, String name, String quantity, int rows) {
        ((EditText) lots.findViewById(R.id.lot_name_edittext)).setText(name);
        // rows is the list size expected once the new lot's row appears.
        type(lots, R.id.date_text, "2027-01-31");
        type(lots, R.id.lot_quantity_edittext, quantity);
        lots.findViewById(R.id.btnAddLot).performClick();
        RecyclerView lotList = lots.findViewById(R.id.recyclerView);
        waitUntil(() -> lotList.getAdapter().getItemCount() == rows);
    }

    @Test
    public void v2LotsWithFractionalQuantitiesAreSummedInFullAgainstTheCount() {
        InventoryActivity counting = openV2Counting();
        goToLocation(counting, "A-01-01");
        InventoryLotActivity lots = countControlled(counting, "P-001", InventoryLotActivity.class, "P-001", "5");
        // Lots of 2.5 + 2 = 4.5 against a total of 5 leave 0.5, shown with its fraction. Finishing
        // is then refused with an alert.
        addLot(lots, "L-A", "2.5", 1);
        addLot(lots, "L-B", "2", 2);
        waitUntil(() -> text(lots, R.id.difference_text).equals("0.5"));
        lots.findViewById(R.id.fabFinish).performClick();
        waitUntil(() -> latestDialogText().contains("Diferencia en lotes!"));
        // Adding 0.5 closes the gap to 0.0, and finishing then returns to the counting screen.
        addLot(lots, "L-C", "0.5", 3);
        waitUntil(() -> text(lots, R.id.difference_text).equals("0.0"));
        lots.findViewById(R.id.fabFinish).performClick();
        openStarted(lots, InventoryActivity.class);
    }

    /** Ticks the rows of the open lots or serials dialog, typing a quantity where the row has one, and accepts. */
    private static void tick(String quantity, int rows) {
        // Each row is built through the adapter's getView. Child 0 is the checkbox, and a
        // following EditText, when present, takes the quantity; serial rows have no such field, so
        // the quantity is ignored there.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.alertSearchListView);
        waitUntil(() -> list.getAdapter().getCount() == rows);
        for (int i = 0; i < rows; i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            ((CheckBox) row.getChildAt(0)).setChecked(true);
            if (row.getChildCount() > 1 && row.getChildAt(1) instanceof EditText) ((EditText) row.getChildAt(1)).setText(quantity);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the next step from acting while it is still shown.
        waitUntil(() -> !dialog.isShowing());
    }

    /** At the chosen location, looks a product up on the detail screen and adds the quantity (switch on "+"). */
    private static void findAndAdd(InventoryDetailActivity detail, String location, String code, String quantity) {
        Spinner locations = detail.findViewById(R.id.location_spinner);
        // The search field is cleared, then the location is chosen by Name and the selection
        // awaited before the product is looked up.
        waitUntil(() -> locations.getAdapter() != null && locations.getAdapter().getCount() > 0);
        type(detail, R.id.searchEditText, "");
        for (int i = 0; i < locations.getCount(); i++) {
            if (((Location) locations.getItemAtPosition(i)).Name.equals(location)) locations.setSelection(i);
        }
        waitUntil(() -> ((Location) locations.getSelectedItem()).Name.equals(location));
        type(detail, R.id.searchEditText, code);
        detail.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> detail.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        // Clicking toggles the switch, so it is clicked only when off, leaving it on so that the
        // quantity is added.
        if (!((LabeledSwitch) detail.findViewById(R.id.qtySwitch)).isOn()) detail.findViewById(R.id.qtySwitch).performClick();
        type(detail, R.id.quantityEditText, quantity);
    }

    @Test
    public void v1CreatesAByLocationInventoryCountsProductsWithLotsAndSerialsAndFiltersTheItemsByTextAndLocation() {
        loginToDashboard("admin", "1234");
        // This is the v1 inventory list, built directly after login; it starts with three
        // inventories.
        com.telnolor.adgwmsapp.activities.inventory.InventoryListActivity list =
                Robolectric.buildActivity(com.telnolor.adgwmsapp.activities.inventory.InventoryListActivity.class).setup().get();
        RecyclerView inventories = list.findViewById(R.id.recyclerView);
        waitUntil(() -> inventories.getAdapter().getItemCount() == 3);
        Toolbar listBar = list.findViewById(R.id.toolbar);
        waitUntil(() -> listBar.getMenu().findItem(R.id.search) != null);
        SearchView codes = (SearchView) listBar.getMenu().findItem(R.id.search).getActionView();
        // Searching a code narrows the list to one row, and clearing the query restores all three.
        codes.setQuery("INV-002", false);
        waitUntil(() -> inventories.getAdapter().getItemCount() == 1);
        codes.setQuery("", false);
        waitUntil(() -> inventories.getAdapter().getItemCount() == 3);
        list.findViewById(R.id.fabAdd).performClick();
        NewInventoryActivity create = openStarted(list, NewInventoryActivity.class);
        ((RadioGroup) create.findViewById(R.id.capture_type_radio_group)).check(R.id.registry_radio);
        ((RadioGroup) create.findViewById(R.id.inventory_type_radio_group)).check(R.id.total_radio);
        ((CompoundButton) create.findViewById(R.id.by_location_switch)).setChecked(true);
        type(create, R.id.editTextNote, "Conteo de aceites y herramientas");
        shadowOf(create).clickMenuItem(R.id.item_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        com.telnolor.adgwmsapp.activities.inventory.InventoryListActivity again =
                openStarted(create, com.telnolor.adgwmsapp.activities.inventory.InventoryListActivity.class);
        // The inventory just saved appears as INV-004.
        tapRow(again.findViewById(R.id.recyclerView), 0, "INV-004");
        InventoryItemListActivity items = openStarted(again, InventoryItemListActivity.class);
        JsonObject created = inventory("INV-004");
        // Joins five fields with spaces so that a single assertion checks them all.
        assertEquals("B01 2 2 true Conteo de aceites y herramientas", created.get("WarehouseCode").getAsString() + " " + created.get("InventoryType").getAsString()
                + " " + created.get("Partial").getAsInt() + " " + created.get("ByLocation").getAsBoolean() + " " + created.get("NoteOne").getAsString());

        items.findViewById(R.id.btnAddProduct).performClick();
        InventoryDetailActivity detail = openStarted(items, InventoryDetailActivity.class);
        // Adds 5 of P-001 at A-01-01, then ticks the single lot in the details dialog and gives it
        // 5.
        findAndAdd(detail, "A-01-01", "P-001", "5");
        detail.findViewById(R.id.btnDetails).performClick();
        tick("5", 1);
        detail.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> detail.findViewById(R.id.content_layout).getVisibility() != View.VISIBLE);
        // The line reads location 2 with 5 units and area 0 with 5 units.
        assertEquals("2:5.0 a0:5.0", v2Line("INV-004", "P-001"));

        // For P-004 at B-01-01, the first Save opens the serial dialog. Its two rows are ticked
        // without quantities, and a second Save stores both serials at location 4.
        findAndAdd(detail, "B-01-01", "P-004", "2");
        detail.findViewById(R.id.btnSave).performClick();
        tick("", 2);
        detail.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> v2Line("INV-004", "P-004").startsWith("4:2.0"));
        assertEquals(List.of("L-2401/2026-06-30/2/5.0"), v2Parts("INV-004", "P-001", "Lots"));
        assertEquals(List.of("SN-TL-0001/4", "SN-TL-0002/4"), v2Parts("INV-004", "P-004", "Serials"));
        assertEquals(List.of(), v2Parts("INV-004", "P-004", "Lots"));

        detail.findViewById(R.id.btnBack).performClick();
        InventoryItemListActivity counted = openStarted(detail, InventoryItemListActivity.class);
        RecyclerView rows = counted.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        Toolbar toolbar = counted.findViewById(R.id.toolbar);
        waitUntil(() -> toolbar.getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Text search and reference search each leave one counted item, and clearing the query
        // brings back both.
        search.setQuery("taladro", false);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        search.setQuery("", false);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        search.setQuery("P-004", false);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        rowShowing(rows, "P-004");
        search.setQuery("", false);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);

        // The filter dialog lists locations as checkboxes. Ticking only A-01-01 and accepting
        // leaves the single item counted there.
        counted.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_filter));
        android.app.AlertDialog filter = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView places = filter.findViewById(R.id.alertSearchListView);
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) places.getAdapter().getView(i, null, places);
            CheckBox box = (CheckBox) row.getChildAt(0);
            if (box.getText().toString().equals("A-01-01")) box.setChecked(true);
        }
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        rowShowing(rows, "A-01-01");
    }
}
