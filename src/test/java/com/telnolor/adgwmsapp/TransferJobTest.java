package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferDispatchActivity;
import com.telnolor.adgwmsapp.activities.v2.transfer_dispatch.TransferRequestActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer.V2TransferRequestAdapter;
import com.telnolor.adgwmsapp.bottom_sheets.BottomSheetTransferDispatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.IntPredicate;

/** Warehouse transfers: dispatch a request, receive a dispatch, assigned dispatch and warehouse-transfer tasks. */
public class TransferJobTest extends AppTestSupport {

    private static JsonObject row(String table, String key, String value) {
        for (JsonObject r : server.rows(table)) {
            if (r.get(key).getAsString().equals(value)) return r;
        }
        throw new AssertionError(table + " has no " + value);
    }

    /** Waits for the list to show a row that matches, then taps it. */
    private static void tapRow(RecyclerView list, IntPredicate matches) {
        waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (matches.test(i)) return list.findViewHolderForAdapterPosition(i) != null;
            }
            return false;
        });
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (matches.test(i)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
    }

    private static <T extends Fragment> T sheet(AppCompatActivity activity, Class<T> type) {
        waitUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        return type.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    /** Types into the latest dialog's field (when given) and taps its Yes button. */
    private static void answerDialog(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnYes) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    private static TransferDispatchActivity openRequest(String code) {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_transfers_dispatch);
        TransferRequestActivity requests = openStarted(dashboard, TransferRequestActivity.class);
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        tapRow(list, i -> code.equals(((V2TransferRequestAdapter) list.getAdapter()).get(i).TransferRequestCode));
        return openStarted(requests, TransferDispatchActivity.class);
    }

    private static void scanLocation(TransferDispatchActivity dispatch, String code) {
        shadowOf(dispatch).clickMenuItem(R.id.action_location);
        BottomSheetTransferDispatch sheet = sheet(dispatch, BottomSheetTransferDispatch.class);
        sheet.location_edittext.setText(code + "\n");
        waitUntil(() -> ((android.widget.TextView) dispatch.findViewById(R.id.location_text)).getText().toString().contains(code));
    }

    @Test
    public void dispatchingARequestStoresTheDispatchAndTheRequestLeavesTheList() {
        TransferDispatchActivity dispatch = openRequest("ST-3001");
        RecyclerView lines = dispatch.findViewById(R.id.recyclerView);
        waitUntil(() -> lines.getAdapter().getItemCount() == 1);

        scanLocation(dispatch, "A-01-02");
        ((EditText) dispatch.findViewById(R.id.product_search_text)).setText("7501000000035\n");
        answerDialog("3");
        waitUntil(() -> row("TransferRequestEvents", "RequestId", "1").get("Collecting").getAsBoolean());

        dispatch.findViewById(R.id.fabFinish).performClick();
        answerDialog(null);
        TransferRequestActivity requests = openStarted(dispatch, TransferRequestActivity.class);
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        JsonObject request = row("TransferRequests", "TransferRequestCode", "ST-3001");
        assertEquals(3, request.getAsJsonArray("Details").get(0).getAsJsonObject().get("Dispatched").getAsInt());
        assertTrue(row("TransferRequestEvents", "RequestId", "1").get("Collected").getAsBoolean());
        JsonObject sent = row("TransferDispatches", "TransferRequestCode", "ST-3001");
        assertEquals("B02", sent.get("DestinationWarehouseCode").getAsString());
        for (JsonObject st : server.rows("Stock")) {
            if (st.get("LocationId").getAsInt() == 3 && st.get("Reference").getAsString().equals("P-003")) assertEquals(45, st.get("Quantity").getAsInt());
        }
    }
}
