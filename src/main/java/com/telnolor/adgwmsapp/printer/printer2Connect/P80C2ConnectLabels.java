/*
 * Prints a product label on a Bluetooth printer through the AutoReplyPrint library, as a Runnable.
 * run() first checks the Bluetooth adapter and permissions, then SetPrinter repeats Print for each
 * copy. Print opens a Bluetooth SPP port, checks printer status, sends the label built by
 * PrintBody and waits for the print result. Each PrintResult is kept in a list that
 * CalculateResults summarises into a toast at the end. Progress dialog and toasts go through
 * runOnUiThread on the activity from PrinterRepository, which the constructor also uses to read
 * the printer address.
 */
package com.telnolor.adgwmsapp.printer.printer2Connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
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

public class P80C2ConnectLabels implements Runnable {

    private final String TAG = "P80C2Connect";
    private final int ChartLength = 48;

    private final CustomProgressBarSpinner progressDialog;
    private final String bluetoothAddress;
    private final int copies;
    private final int interval;
    private final boolean printLogo;
    private final boolean printBanner;
    /**
     * Read only by PrintBody, for the name, the reference used as text and barcode, and the price.
     */
    private final Product product;

    /**
     * With copies = 1 and interval = 1000 ms, a run makes one attempt and then pauses one second.
     * The address is taken from the current user once, uppercased and trimmed, and used by every
     * OpenPort call of this instance.
     */
    public P80C2ConnectLabels(Product product) {
        this.product = product;

        copies = 1;
        printLogo = true;
        printBanner = true;
        interval = 1000;
        bluetoothAddress = PrinterRepository.getUser().BluetoothAddress.toUpperCase().trim();
        progressDialog = new CustomProgressBarSpinner();
        // Not cancelable, so the user cannot close it while printing; only HideProgressDialog
        // removes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Does not switch Bluetooth on. If the adapter is present and off, it posts a UI-thread check
     * that toasts a failure when it is still off. A null adapter or an enabled one does nothing.
     */
    private void EnableBluetooth() {
        Context context = PrinterRepository.getActivity().getApplicationContext();
        final BluetoothAdapter bluetoothAdapter = P2ConnectUtils.getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                PrinterRepository.getActivity().runOnUiThread(() -> {
                    // Checked on every Android version here. If BLUETOOTH or BLUETOOTH_ADMIN is
                    // not granted, the lambda returns silently and no toast is shown.
                    if (ActivityCompat.checkSelfPermission(PrinterRepository.getActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    if (ActivityCompat.checkSelfPermission(PrinterRepository.getActivity(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    // Checked again on the UI thread, as the state may have changed after the
                    // first read.
                    if (!bluetoothAdapter.isEnabled())
                        Toast.makeText(PrinterRepository.getActivity(), "Failed to enable bluetooth adapter", Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * EnableBluetooth only posts its check and does not wait for it, so printing begins
     * immediately regardless of the adapter.
     */
    @Override
    public void run() {
        EnableBluetooth();
        SetPrinter();
    }

    /**
     * Loops over the copies. For each it shows "Imprimiendo copia n", calls Print, keeps the
     * result, toasts the outcome and sleeps interval ms. Then it hides the dialog and toasts the
     * summary from CalculateResults.
     */
    private void SetPrinter() {

        ShowProgressDialog("Iniciando");

        List<PrintResult> printResults = new ArrayList<PrintResult>();
        for (int nTestIndex = 0; nTestIndex < copies; nTestIndex++) {
            Log.i(TAG, "Ejecutando" + (nTestIndex + 1) + "prueba de carrera ");
            ShowProgressDialog("Imprimiendo copia " + (nTestIndex + 1));

            // Null when Print throws. It is still added, keeping index i as copy i + 1, and it
            // counts as an open failure in the summary.
            PrintResult printResult = null;
            try {
                printResult = Print();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            printResults.add(printResult);
            Log.i(TAG, "No." + (nTestIndex + 1) + " Impresión " + (printResult != null && printResult.result_code == PrintResult.Result_OK ? "exitosa" : "fallida"));
            ShowMessage("No." + (nTestIndex + 1) + " Impresión " + (printResult != null && printResult.result_code == PrintResult.Result_OK ? "exitosa" : "fallida"));
            // The pause also follows the final copy, so the summary waits interval ms.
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
     * The pointer is returned whether or not it equals Pointer.NULL; callers test it with
     * CP_Port_IsOpened.
     */
    private Pointer OpenPort() {
        Pointer ptrPort = null;
        ptrPort = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(this.bluetoothAddress, 0);
        Log.i(TAG, ptrPort == Pointer.NULL ? "OpenPort Failed" : "OpenPort Success");
        return ptrPort;
    }

    /**
     * Tallies OK attempts, averages their open_ms and collects 1-based copy numbers per failure
     * kind. Example: OK(150 ms), EndQueryFailed, OK(251 ms) give "Impresión aprobada: 2", average
     * 401 / 2 = 200 ms after integer division, and "2," in the after-print list.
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
                // A null result is reported with the open failures.
                open_failed_list.append((nTestIndex + 1)).append(", ");
            }
        }
        StringBuilder msg = new StringBuilder();
        msg.append("Impresión aprobada: ").append(test_ok_count).append("\r\n");
        // Skipped when nothing succeeded, avoiding a division by zero.
        if (test_ok_count > 0)
        {
            msg.append("Tiempo promedio para abrir puertos: ").append(test_ok_open_ms / test_ok_count).append("ms\r\n");
        }
        // Written only if at least one attempt was not OK; all three lines are then added, even
        // empty ones.
        if (test_ok_count < printResults.size())
        {
            msg.append("Falló al abrir: ").append(open_failed_list).append("\r\n");
            msg.append("Consulta fallida antes de imprimir: ").append(begin_query_failed_list).append("\r\n");
            msg.append("Consulta fallida después de imprimir: ").append(end_query_failed_list).append("\r\n");
        }
        return msg.toString();
    }

    /**
     * Times only the port opening into open_ms. An opened port gets a status query with a 3000 ms
     * timeout; nonzero leads to clearing the buffer, sending the label and a print-result query of
     * up to 10000 ms. CP_Port_Close runs on every path where the port was opened, and never when
     * it was not.
     */
    private PrintResult Print() {
        // Result_OK by default; each branch below sets its own code.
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
     * Prints the name at text scale 0,1, then a Reference barcode with unit width 2 and height 60,
     * then the reference as plain text, and the price at scale 2,2, bold, alignment 1, then feeds
     * 4 lines. The price string is "$" plus MathUtils.round2Decimals of PriceToUse.
     */
    private void PrintBody(final Pointer ptrPort) {
        String price = "$" + MathUtils.round2Decimals(product.PriceToUse);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 0, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, product.Name + "\r\n\n");

        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(ptrPort, 2);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeHeight(ptrPort, 60);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeReadableTextFontType(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeReadableTextPosition(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintBarcode(ptrPort, 73, product.Reference);

        // Scale, alignment and bold are set again for each block, so each block's look does not
        // depend on the one before it.
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 0, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, product.Reference + "\r\n");

        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(ptrPort, 2, 2);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(ptrPort, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(ptrPort, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(ptrPort, price);

        // The price is printed without a line break; the 4-line feed comes right after it.
        AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(ptrPort, 4);
    }

    /**
     * Goes through runOnUiThread so it works from the thread that executes run().
     */
    private void ShowMessage(final String text){
        PrinterRepository.getActivity().runOnUiThread(() -> Toast.makeText(PrinterRepository.getActivity(),text, Toast.LENGTH_LONG).show());
    }

    /**
     * Sets the text each time but shows the dialog only when it is hidden, so one dialog is reused
     * across the loop.
     */
    private void ShowProgressDialog(final String text){
        PrinterRepository.getActivity().runOnUiThread(() -> {
            progressDialog.setMessage(text);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    /**
     * Queued like the earlier dialog updates, so it runs after them on the UI thread.
     */
    private void HideProgressDialog(){
        PrinterRepository.getActivity().runOnUiThread(() -> {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }
}
