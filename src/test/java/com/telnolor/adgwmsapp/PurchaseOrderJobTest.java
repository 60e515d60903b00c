package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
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

    /** The back office takes warehouse B01's receptions out of task mode, so the drawer offers them. */
    private static void receptionsWithoutTasksIn(String warehouse) {
        for (JsonObject w : server.rows("Warehouses")) {
            if (warehouse.equals(w.get("WarehouseCode").getAsString())) w.getAsJsonObject("TaskSettings").addProperty("TaskModeReception", false);
        }
    }

    /** Dashboard drawer, "Recepción de mercancías", "Orden de compra". */
    private static PurchaseOrderListActivity openOrderList(V5DashboardTaskActivity dashboard) {
        selectDrawerEntry(dashboard, R.id.nav_receptions);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        return openStarted(dashboard, PurchaseOrderListActivity.class);
    }

    private static RecyclerView.Adapter<?> rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    private static void clickRow(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the order in the list and waits for its lines on the reception screen. */
    private static CreateReceptionActivity openOrder(PurchaseOrderListActivity list, String code) {
        PurchaseOrderAdapter adapter = (PurchaseOrderAdapter) rows(list);
        waitUntil(() -> adapter.getItemCount() > 0);
        int position = 0;
        while (!code.equals(adapter.get(position).PurchaseOrderCode)) position++;
        clickRow(list, position);
        CreateReceptionActivity reception = openStarted(list, CreateReceptionActivity.class);
        waitUntil(() -> rows(reception).getItemCount() > 0);
        return reception;
    }

    /** What a scanner types: the code and Enter. */
    private static void scan(Activity activity, int field, String code) {
        ((EditText) activity.findViewById(field)).setText(code + "\n");
    }

    private static <T extends Fragment> T shownSheet(AppCompatActivity activity, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void manualQuantity(boolean on) {
        Setting setting = Setting.read();
        setting.ManualQuantityPurchaseOrderReception = on;
        setting.save();
    }

    private static double counted(int purchaseOrderDetailId) {
        return PurchaseOrderReceptionDetail.readByOrder(purchaseOrderDetailId).Quantity;
    }

    private static JsonObject row(String table, String field, int value) {
        for (JsonObject o : server.rows(table)) if (o.get(field).getAsInt() == value) return o;
        return null;
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesOrdersByPageDateRangeAndTextAndOpensOne() {
        receptionsWithoutTasksIn("B01");
        server.rows("Users").get(0).addProperty("DefaultCostCenter", "CC02");
        PurchaseOrderListActivity list = openOrderList(loginToDashboard("admin", "1234"));
        waitUntil(() -> rows(list).getItemCount() == 50);
        list.findViewById(R.id.btnLoadMore).performClick();
        waitUntil(() -> rows(list).getItemCount() == 52);

        shadowOf(list).clickMenuItem(R.id.action_show_from_date_to_date);
        pickDate(2025, 2, 1);
        pickDate(2025, 2, 3);
        waitUntil(() -> rows(list).getItemCount() == 6);

        EditText search = list.findViewById(R.id.search_text);
        search.setText("  ");
        list.findViewById(R.id.btnSearch).performClick();
        assertTrue(latestDialogText().contains(list.getString(R.string.invalid_data_message)));
        search.setText("oc-3005");
        list.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> rows(list).getItemCount() == 1);

        clickRow(list, 0);
        Intent reception = waitForStarted(list, CreateReceptionActivity.class);
        assertEquals(3005, reception.getIntExtra("PurchaseOrderId", 0));
    }

    @Test
    public void receivesByScanningAtTheChosenDockOrByManualQuantityAndRefusesMoreThanPending() {
        receptionsWithoutTasksIn("B01");
        CreateReceptionActivity reception = openOrder(openOrderList(loginToDashboard("admin", "1234")), "OC-1002");
        TextView location = reception.findViewById(R.id.location_text);
        waitUntil(() -> "Ubicación: REC-01".equals(location.getText().toString()));
        reception.findViewById(R.id.btnReceptionInfo).performClick();
        BottomSheetReception dock = shownSheet(reception, BottomSheetReception.class);
        dock.location_edittext.setText("REC-02");
        dock.btnLocationSearch.performClick();
        waitUntil(() -> "Ubicación: REC-02".equals(location.getText().toString()));

        manualQuantity(false);
        scan(reception, R.id.product_search_text, "7501000000028");
        waitUntil(() -> counted(21) == 1);
        scan(reception, R.id.product_search_text, "P-002");
        waitUntil(() -> counted(21) == 2);
        assertEquals(2, V2LocationTransitDetail.read(21, 501).PickedQuantity, 0);
        JsonObject event = row("PurchaseOrderEvents", "PurchaseOrderId", 2);
        waitUntil(() -> event.get("AtReception").getAsBoolean());
        assertEquals(1, event.get("ReceptionUserId").getAsInt());

        manualQuantity(true);
        scan(reception, R.id.product_search_text, "7501000000028");
        BottomSheetManualQuantity sheet = shownSheet(reception, BottomSheetManualQuantity.class);
        sheet.quantityEditText.setText("31");
        sheet.btnConfirm.performClick();
        assertTrue(latestDialogText().contains("Cantidad mayor"));
        sheet.quantityEditText.setText("30");
        sheet.btnConfirm.performClick();
        waitUntil(() -> counted(21) == 30);
        assertEquals(30, V2LocationTransitDetail.read(21, 501).PickedQuantity, 0);
    }
}
