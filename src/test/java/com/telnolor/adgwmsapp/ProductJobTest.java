package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.activities.product.ProductActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.datecs.api.printer.Printer;
import com.google.gson.JsonObject;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Test;

import java.util.Collections;
import java.util.function.Supplier;

/** Products, locations and label printing (issue 11): one test per job, then the refusals. */
public class ProductJobTest extends AppTestSupport {

    private static ProductActivity openProducts(String user, String password) {
        V5DashboardTaskActivity dashboard = loginToDashboard(user, password);
        selectDrawerEntry(dashboard, R.id.nav_products);
        return openStarted(dashboard, ProductActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the code as a scanner does (ending in Enter) and waits for the lookup to end. */
    private static void scan(ProductActivity products, String code) {
        ((TextView) products.findViewById(R.id.searchEditText)).setText(code + "\n");
    }

    @Test
    public void lookUpShowsNamePriceAndStockPerWarehouseAndAnUnknownCodeIsNotFound() {
        ProductActivity products = openProducts("admin", "1234");
        scan(products, "17501000000018");
        waitUntil(() -> text(products, R.id.product_name).equals("Aceite vegetal 1L"));
        assertEquals("7501000000011 / REF: P-001", text(products, R.id.product_reference));
        assertEquals("2.95", text(products, R.id.product_price));
        RecyclerView warehouses = products.findViewById(R.id.recyclerView);
        waitUntil(() -> warehouses.getAdapter().getItemCount() == 2);

        scan(products, "NO-EXISTE");
        waitUntil(() -> latestDialogText().contains("Producto [NO-EXISTE] no encontrado."));
    }

    @Test
    public void theShelfLabelGoesToThePrinterModelAndAddressOfTheUsersRecord() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:11:22:33:44:55")));
        JsonObject admin = server.rows("Users").get(0);
        admin.addProperty("BluetoothAddress", "00:11:22:33:44:55");
        for (int model = 2; model <= 5; model++) {
            admin.addProperty("PrinterModel", model);
            ProductActivity products = openProducts("admin", "1234");
            scan(products, "P-003");
            waitUntil(() -> text(products, R.id.product_name).equals("Detergente en polvo 500g"));
            products.findViewById(R.id.btnPrintLabel).performClick();
            String label = waitForLabel(model);
            // The Zebra label prints the cents apart, smaller, to the right of "$1.".
            String price = model == 3 ? "TEXT 2 0 0 180 49" : "$1.49";
            assertTrue(label, label.contains("Detergente en polvo 500g") && label.contains("P-003") && label.contains(price));
            if (model >= 4) assertTrue(label, label.contains("OpenBtSpp 00:11:22:33:44:55"));
        }
    }

    /** What the printer of that model received, once the label's price (its last text) has arrived. */
    private static String waitForLabel(int model) {
        Supplier<String> sent = () -> model == 2 ? String.join("\n", Printer.SENT)
                : model == 3 ? BluetoothConnection.SENT.toString()
                : String.join("\n", AutoReplyPrint.SENT);
        waitUntil(() -> sent.get().contains("$1."));
        String label = sent.get();
        Printer.SENT.clear();
        BluetoothConnection.SENT.reset();
        AutoReplyPrint.SENT.clear();
        return label;
    }
}
