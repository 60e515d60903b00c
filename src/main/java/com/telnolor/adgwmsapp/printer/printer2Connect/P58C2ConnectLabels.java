/*
 * Prints a product label on a Bluetooth printer through the AutoReplyPrint library, run as a
 * Runnable. run() checks the Bluetooth adapter and then hands off to SetPrinter, which loops over
 * the copies. For each copy, Print opens the port, queries printer status, sends the label
 * commands from PrintBody and waits for the print result. Each attempt becomes a PrintResult in a
 * list that CalculateResults turns into a summary toast. All dialog and toast work is posted
 * through the activity held by PrinterRepository, and the constructor also reads the user's
 * printer address from it.
 */
package com.telnolor.adgwmsapp.printer.printer2Connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.printer.PrinterRepository;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.CustomProgressBarSpinner;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

public class P58C2ConnectLabels implements Runnable {

    private final String TAG = "P80C2Connect";
    private final int ChartLength = 30;

    private final CustomProgressBarSpinner progressDialog;
    private final String bluetoothAddress;
    private final int copies;
    private final int interval;
    private final boolean printLogo;
    private final boolean printBanner;
    /**
     * Source of the label text: PrintBody reads Name, Reference and PriceToUse from it.
     */
    private Product product;

    /**
     * Copies is fixed at 1 and interval at 1000 ms, so one attempt is made, followed by a
     * one-second pause. The printer address is read, uppercased and trimmed once here, so a later
     * change to the user's address is not seen by this instance.
     */
    public P58C2ConnectLabels(Product product) {
        this.product = product;

        copies = 1;
        printLogo = true;
        printBanner = true;
        interval = 1000;
        bluetoothAddress = PrinterRepository.getUser().BluetoothAddress.toUpperCase().trim();
        progressDialog = new CustomProgressBarSpinner();
        // Non-cancelable, so the dialog stays up until HideProgressDialog dismisses it after the
        // loop.
        progressDialog.setCancelable(false);
    }

    /**
     * Never turns the adapter on itself. When an adapter exists but is off, it posts a check to
     * the UI thread that shows a failure toast if the adapter is still off. A null or already
     * enabled adapter skips everything.
     */
    private void EnableBluetooth() {
        Context context = PrinterRepository.getActivity().getApplicationContext();
        final BluetoothAdapter bluetoothAdapter = P2ConnectUtils.getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                PrinterRepository.getActivity().runOnUiThread(() -> {

                    // Below API S the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are
                    // checked, and a missing one ends the lambda with no toast. From API S on, no
                    // permission check is made here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(PrinterRepository.getActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        if (ActivityCompat.checkSelfPermission(PrinterRepository.getActivity(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                    }
                    // Read again on the UI thread, because the adapter state may have changed
                    // since the first check.
                    if (!bluetoothAdapter.isEnabled())
                        Toast.makeText(PrinterRepository.getActivity(), "Failed to enable bluetooth adapter", Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * The UI-thread check posted by EnableBluetooth is not awaited, so SetPrinter starts at once
     * whatever the adapter state.
     */
    @Override
    public void run() {
        EnableBluetooth();
        SetPrinter();
    }

    /**
     * Drives the copies. Each iteration updates the dialog, runs Print, records its result, toasts
     * success or failure and sleeps interval ms. After the loop the dialog is hidden and a summary
     * of all results is toasted. With copies = 1 this is one attempt and a 1000 ms pause before
     * the summary.
     */
    private void SetPrinter() {

        ShowProgressDialog("Iniciando");

        List<PrintResult> printResults = new ArrayList<PrintResult>();
        for (int nTestIndex = 0; nTestIndex < copies; nTestIndex++) {
            Log.i(TAG, "Ejecutando" + (nTestIndex + 1) + "prueba de carrera ");
            ShowProgressDialog("Imprimiendo copia " + (nTestIndex + 1));

            // Stays null if Print throws. The null is still added so list positions match copy
            // numbers, and CalculateResults lists it as an open failure.
            PrintResult printResult = null;
            try {
                printResult = Print();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            printResults.add(printResult);
            Log.i(TAG, "No." + (nTestIndex + 1) + " Impresión " + (printResult != null && printResult.result_code == PrintResult.Result_OK ? "exitosa" : "fallida"));
            ShowMessage("No." + (nTestIndex + 1) + " Impresión " + (printResult != null && printResult.result_code == PrintResult.Result_OK ? "exitosa" : "fallida"));
            // Also runs after the last copy, so the summary appears interval ms later.
            if (interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        HideProgressDialog();

        String message = CalculateResults(printResults);
        ShowMessage("Fin de la impresión\r\n" + message);
    }

    /**
     * Returns the pointer even when it equals Pointer.NULL; this comparison only picks the log
     * text, and Print judges success with CP_Port_IsOpened.
     */
    private Pointer OpenPort() {
        Pointer ptrPort = null;
        ptrPort = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(this.bluetoothAddress, 0);
        Log.i(TAG, ptrPort == Pointer.NULL ? "OpenPort Failed" : "OpenPort Success");
        return ptrPort;
    }

    /**
     * Counts OK results and sums their open times for an average, and lists 1-based copy numbers
     * for each failure kind. Example: OK(200 ms), null, OK(401 ms) give count 2, average 601 / 2 =
     * 300 ms by integer division, and the open-failure list "2, ".
     */
    private String CalculateResults(List<PrintResult> printResults) {
        long test_ok_count = 0;
        long test_ok_open_ms = 0;

        StringBuilder open_failed_list = new StringBuilder();
        StringBuilder begin_query_failed_list = new StringBuilder();
        StringBuilder end_query_failed_list = new StringBuilder();
        for (int nTestIndex = 0; nTestIndex < printResults.size(); nTestIndex++)
        {
            PrintResult printResult = printResults.get(nTestIndex);
            if (printResult != null)
            {
                switch (printResult.result_code)
                {
                    case PrintResult.Result_OK:
                        test_ok_count++;
                        test_ok_open_ms += printResult.open_ms;
                        break;
                    case PrintResult.Result_OpenFailed:
                        open_failed_list.append((nTestIndex + 1)).append(", ");
                        break;
                    case PrintResult.Result_BeginQueryFailed:
                        begin_query_failed_list.append((nTestIndex + 1)).append(",");
                        break;
                    case PrintResult.Result_EndQueryFailed:
                        end_query_failed_list.append((nTestIndex + 1)).append(",");
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // A null entry comes from an exception in Print.
                open_failed_list.append((nTestIndex + 1)).append(", ");
            }
        }
        StringBuilder msg = new StringBuilder();
        msg.append("Impresión aprobada: ").append(test_ok_count).append("\r\n");
        // Guarded so the average is never divided by zero when no copy succeeded.
        if (test_ok_count > 0)
        {
            msg.append("Tiempo promedio para abrir puertos: ").append(test_ok_open_ms / test_ok_count).append("ms\r\n");
        }
        // Failure sections appear only when some attempt was not OK, and then all three headings
        // are written, empty ones included.
        if (test_ok_count < printResults.size())
        {
            msg.append("Falló al abrir: ").append(open_failed_list).append("\r\n");
            msg.append("Consulta fallida antes de imprimir: ").append(begin_query_failed_list).append("\r\n");
            msg.append("Consulta fallida después de imprimir: ").append(end_query_failed_list).append("\r\n");
        }
        return msg.toString();
    }

    /**
     * One attempt. open_ms times only OpenPort. If the port opened, a status query with a 3000 ms
     * timeout must return nonzero before the buffer is cleared and the label sent; then a
     * print-result query waits up to 10000 ms. An opened port is closed whichever query failed; an
     * unopened one is not closed.
     */
    private PrintResult Print() {
        // Starts as Result_OK from its constructor; every branch below overwrites result_code.
        PrintResult printResult = new PrintResult();

        long beginTime = System.currentTimeMillis();
        Pointer ptrPort = OpenPort();
        long endTime = System.currentTimeMillis();
        printResult.open_ms = (endTime - beginTime);

        if (AutoReplyPrint.INSTANCE.CP_Port_IsOpened(ptrPort)) {
            int nQueryBeginPrintResult = AutoReplyPrint.INSTANCE.CP_Pos_QueryRTStatus(ptrPort, 3000 /*timeout ms*/);
            if (nQueryBeginPrintResult != 0) {
                AutoReplyPrint.INSTANCE.CP_Printer_ClearPrinterBuffer(ptrPort);

                PrintBody(ptrPort);

                boolean bQueryPrintResult = AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(ptrPort, 10000 /*timeout ms*/);
                if (bQueryPrintResult) {
                    printResult.result_code = PrintResult.Result_OK;
                } else {
                    printResult.result_code = PrintResult.Result_EndQueryFailed;
                }
            } else {
                printResult.result_code = PrintResult.Result_BeginQueryFailed;
            }
            AutoReplyPrint.INSTANCE.CP_Port_Close(ptrPort);
        } else {
            printResult.result_code = PrintResult.Result_OpenFailed;
        }
        return printResult;
    }

    /**
     * Sends the product name, then a barcode of Reference with unit width 2 and height 60, then
     * the reference as text, then the price at scale 1,1, bold, alignment 1, then a 4-line feed.
     * The price is "$" followed by MathUtils.round2Decimals of PriceToUse.
     */
    private void PrintBody(Pointer ptrPort) {

        String price = "$" + MathUtils.round2Decimals(product.PriceToUse);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 0, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, product.Name + "\r\n\n");

        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(ptrPort, 2);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeHeight(ptrPort, 60);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeReadableTextFontType(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeReadableTextPosition(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintBarcode(ptrPort, 73, product.Reference);

        // Each text block sets scale, alignment and bold itself, so it does not depend on what the
        // block before left set.
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 0, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, product.Reference + "\r\n");

        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 1, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, price);

        // The price text has no line break of its own; this feed follows it.
        AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(ptrPort, 4);
    }

    /**
     * Posted through the activity so it can be called from whichever thread runs run().
     */
    private void ShowMessage(String text){
        PrinterRepository.getActivity().runOnUiThread(() -> Toast.makeText(PrinterRepository.getActivity(),text, Toast.LENGTH_LONG).show());
    }

    /**
     * Updates the message and shows the dialog only if hidden, so the repeated calls in the loop
     * reuse one dialog.
     */
    private void ShowProgressDialog(String text){
        PrinterRepository.getActivity().runOnUiThread(() -> {
            progressDialog.setMessage(text);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    /**
     * Posted the same way as the show calls, so it takes effect after those queued before it.
     */
    private void HideProgressDialog(){
        PrinterRepository.getActivity().runOnUiThread(() -> {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }
}
