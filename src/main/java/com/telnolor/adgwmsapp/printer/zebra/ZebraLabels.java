/*
 * Prints a product price label on a Zebra printer over Bluetooth by sending a CPCL command string
 * built from the product, the active company and the current time. The constructor shows a spinner
 * dialog. printLabel then runs connect, label sending and disconnect on a worker thread, and each
 * dialog change is posted to the UI thread of the activity from PrinterRepository. The
 * printerConnection field is set by connect and then used by sendTestLabel and disconnect, so
 * connect must run first. Each handled outcome, success or failure, ends with the progress dialog
 * dismissed.
 */
package com.telnolor.adgwmsapp.printer.zebra;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.Looper;

import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.printer.PrinterRepository;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.MathUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

public class ZebraLabels {
    /**
     * Set only by connect: reset to null at its start, then given a BluetoothConnection once both
     * Bluetooth checks pass.
     */
    private Connection printerConnection;
    private final Product product;

    /**
     * Created asynchronously on the UI thread, so it may still be null when an update arrives; the
     * hide and message helpers check for that.
     */
    private ProgressDialog progressDialog;

    /**
     * Showing the dialog here means each instance should be followed by printLabel, whose paths
     * are the ones that dismiss it.
     */
    public ZebraLabels(Product productSent) {
        this.product = productSent;
        showProgressDialog();
    }

    /**
     * Runs the whole print sequence off the UI thread, so the Bluetooth open, query and write
     * calls don't block it.
     */
    public void printLabel() {
        new Thread(() -> {
            // The worker thread gets its own Looper for code that expects one. Nothing is left to
            // run on it (the dialogs go to the UI thread), so it is quit and loop() returns.
            Looper.prepare();
            doConnectionTest();
            Looper.myLooper().quitSafely();
            Looper.loop();
            Looper.myLooper().quit();
        }).start();
    }

    private void showProgressDialog() {
        PrinterRepository.getActivity().runOnUiThread(() -> {
            progressDialog = new ProgressDialog(PrinterRepository.getActivity());
            progressDialog.setTitle("Imprimiendo label");
            progressDialog.setMessage("Espere...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // With cancel disabled the back button does not close the dialog; only
            // hideProgressDialog does.
            progressDialog.setCancelable(false);
        });
    }

    private void hideProgressDialog() {
        PrinterRepository.getActivity().runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    private void setProgressDialogMessage(String message) {
        PrinterRepository.getActivity().runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * A null printer means connect already reported the problem, and disconnect then closes any
     * open connection and dismisses the dialog. On success, sendTestLabel closes the connection
     * itself in its finally block.
     */
    private void doConnectionTest() {
        ZebraPrinter printer = connect();
        if (printer != null) {
            sendTestLabel();
        } else {
            disconnect();
        }
    }

    private boolean isBluetoothSelected() {
        // Only Bluetooth connections are supported for now
        return true;
    }

    public ZebraPrinter connect() {
        setStatus("Conectando...", Color.YELLOW);
        printerConnection = null;
        if (isBluetoothSelected()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The checks run in order: adapter enabled, then an assigned address. Each failure
            // hides the dialog, posts an alert and returns null before any connection object
            // exists.
            if (!mBluetoothAdapter.isEnabled()) {
                hideProgressDialog();
                PrinterRepository.getActivity().runOnUiThread(() -> ShowDialog.Alert("Bluetooth apagado", "El Bluetooth esta apagado, por favor enciendalo...", true));
                return null;
            }
            if (PrinterRepository.getUser().BluetoothAddress.isEmpty()) {
                hideProgressDialog();
                PrinterRepository.getActivity().runOnUiThread(() -> ShowDialog.Alert("Bluetooth no asignado", "El usuario no posee un dispositivo Bluetooth asignado...", true));
                return null;
            }
            // The connection is built from the Bluetooth address stored on the current user.
            printerConnection = new BluetoothConnection(PrinterRepository.getUser().BluetoothAddress);
        }

        ZebraPrinter printer = null;

        try {
// Open the connection - physical connection is established here.
            if (printerConnection != null) {
                printerConnection.open();
            }

            setStatus("Conectado", Color.GREEN);

        } catch (ConnectionException e) {
            // After a failed open, disconnect dismisses the dialog, isConnected below is false,
            // and null is returned.
            setStatus("Comm Error! Desconectando: " + e.getMessage(), Color.RED);
            disconnect();
        }

        PrinterLanguage pl;

        if (printerConnection.isConnected()) {
            try {
                // The factory queries the open connection to detect the printer's language. A comm
                // failure or an unknown language resets printer to null and closes the connection.
                printer = ZebraPrinterFactory.getInstance(printerConnection);

                setStatus("Verificando Printer...", Color.YELLOW);
// Set 'pl' as the current printer language
                pl = printer.getPrinterControlLanguage();
                setStatus("Printer Verificado " + pl, Color.BLUE);
            } catch (ConnectionException e) {
                e.printStackTrace();
                setStatus("Printer no pudo ser verificado", Color.RED);
                printer = null;
                disconnect();
            } catch (ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
                setStatus("Unknown Printer Language", Color.RED);
                printer = null;
                disconnect();
            }
        }
        return printer;
    }

    /**
     * Closes the printer connection and hides the progress dialog
     */
    private void disconnect() {
        try {
            // The status messages and the hide request are posted in that order to the UI thread,
            // so the last message shows just before the dialog closes; the error path hides it
            // too.
            setStatus("Desconectando...", Color.RED);
            if (printerConnection != null) {
                printerConnection.close();
            }
            setStatus("No conectado", Color.RED);
            hideProgressDialog();
        } catch (ConnectionException e) {
            e.printStackTrace();
            setStatus("COMM Error! Desconectando...", Color.RED);
            hideProgressDialog();
        }
    }

    /**
     * Displays the status of the current operation in the progress dialog
     *
     * @param statusMessage The message to display
     * @param color         The color for this message (currently unused)
     */
    private void setStatus(final String statusMessage, final int color) {
        setProgressDialogMessage(statusMessage);
    }

    /**
     * Sends the product label to the connected printer
     */
    private void sendTestLabel() {
        try {
            byte[] configLabel = getConfigLabel();
            // The whole label goes out in one write. Status is updated only after the bytes are
            // sent, then replaced by the printer's Bluetooth friendly name.
            printerConnection.write(configLabel);
            setStatus("Enviando datos...", Color.BLUE);
            if (printerConnection instanceof BluetoothConnection) {
                String friendlyName = ((BluetoothConnection) printerConnection).getFriendlyName();
                setStatus(friendlyName, Color.MAGENTA);
            }
        } catch (ConnectionException e) {
            setStatus(e.getMessage(), Color.RED);
        } finally {
            // Runs on success and on ConnectionException alike, closing the link and dismissing
            // the dialog.
            disconnect();
        }
    }

    private byte[] getConfigLabel() {
        // The price string is split further down: its last two characters print in font 2,
        // right-aligned at 575, and the rest in font 4, right-aligned at 500. For a string
        // "$12.50" that gives "50" and "$12.".
        String price = "$" + MathUtils.round2Decimals(this.product.PriceToUse);
        String name_line_one;
        String name_line_two;

        // Names over 32 characters are split into two printed lines. A 40-character name gives 32
        // characters at y=0 and the remaining 8 at y=30, and the second part is not shortened
        // here.
        if (this.product.Name.length() > 32) {
            name_line_one = this.product.Name.substring(0, 32);
        } else {
            name_line_one = this.product.Name;
        }

        if (this.product.Name.length() > 32) {
            name_line_two = this.product.Name.substring(32);
        } else {
            name_line_two = "";
        }

        // VTEXT prints vertical text, here the timestamp at x=580 and the company name at x=600;
        // SETMAG scales the fonts that follow it.
        String cpclConfigLabel = "SETBOLD 0\r\n"
                + "SETMAG 1 2\r\n"
                + "LEFT\r\n"
                + "VTEXT 0 0 580 240 " + DateTimeUtils.getDateTime()
                + "\r\n"
                + "VTEXT 0 0 600 240 " + Company.readActive().Name
                + "\r\n"
                + "SETMAG 2 3\r\n"
                + "SETBOLD 2\r\n"
                + "TEXT 0 0 50 0 " + name_line_one
                + "\r\n"
        ;

        // The second TEXT line is emitted only for long names, so short names leave that row
        // empty.
        if (!name_line_two.isEmpty()) {
            cpclConfigLabel += "TEXT 0 0 50 30 " + name_line_two
                    + "\r\n"
            ;
        }

        // Reference is encoded as a Code 128 barcode (narrow bar 1, ratio 0, 60 dots tall, at
        // x=60, y=80) and printed again as text below it at y=150.
        cpclConfigLabel += "BARCODE 128 1 0 60 60 80 " + this.product.Reference
                + "\r\n"
                + "SETMAG 2 2\r\n"
                + "TEXT 0 0 60 150 " + this.product.Reference
                + "\r\n"
                + "RIGHT 575"
                + "\r\n"
                + "TEXT 2 0 0 180 " + price.substring(price.length() - 2)
                + "\r\n"
                + "RIGHT 500"
                + "\r\n"
                + "TEXT 4 0 0 160 " + price.substring(0, price.length() - 2)
                + "\r\n"
                + "PRINT" + "\r\n"
        ;

        // CPCL header: offset 0, 200 by 200 dpi, label height 280 dots, one copy. It is prepended
        // last because a CPCL session must begin with this "!" line, and ON-FEED IGNORE makes the
        // printer ignore the feed key.
        String firstLine = "! 0 200 200 280 1" + "\r\n"
                + "ON-FEED IGNORE" + "\r\n"
                ;

        cpclConfigLabel = firstLine + cpclConfigLabel;
        // getBytes uses the platform default charset, which decides how accented characters in
        // names reach the printer.
        return cpclConfigLabel.getBytes();
    }

    /**
     * An interruption ends the pause early, and its stack trace is only printed.
     */
    private static void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
