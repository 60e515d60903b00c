package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.purchase_order.PurchaseOrderListActivity;
import com.telnolor.adgwmsapp.activities.v2.create_reception.CreateReceptionActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;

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

    private static RecyclerView.Adapter<?> rows(android.app.Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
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

        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent reception = waitForStarted(list, CreateReceptionActivity.class);
        assertEquals(3005, reception.getIntExtra("PurchaseOrderId", 0));
    }
}
