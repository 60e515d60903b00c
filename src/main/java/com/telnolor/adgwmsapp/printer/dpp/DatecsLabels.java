/*
 * Prints a single product label on a Datecs printer through PrinterRepositoryDpp. Print stores the
 * activity, product and settings in static fields, shares the activity and user with
 * PrinterRepositoryDpp, shows a blocking progress dialog, and then passes printDPP350 to
 * PrinterRepositoryDpp.init. printDPP350 queues a job that prints an optional logo, the product
 * name, a barcode of the reference and the price. The job hides the dialog when it finishes or
 * when an IOException occurs.
 */
package com.telnolor.adgwmsapp.printer.dpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.utils.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DatecsLabels {

    /**
     * Static state shared by all calls, so a second Print started before the first job runs
     * overwrites the product the first job will print.
     */
    private static WeakReference<Activity> weakActivity;
    private static Product product;
    private static Setting globalSettings;

    private static ProgressDialog progressDialog;

    /**
     * The PrinterRepositoryDpp fields are set before init runs, because the queued job and its
     * error handling read the printer state from there.
     */
    public static void Print(Activity activity, Product productSent, Setting globalSettingsSent, User user) {
        weakActivity = new WeakReference<>(activity);

        product = productSent;
        globalSettings = globalSettingsSent;

        PrinterRepositoryDpp.weakActivity = new WeakReference<>(activity);
        PrinterRepositoryDpp.user = user;

        showProgressDialog();
        printOrEnabledPrinter();
    }

    /**
     * Built and shown on the UI thread because this can be called from any thread. The dialog
     * cannot be cancelled, so only hideProgressDialog removes it.
     */
    private static void showProgressDialog() {
        (weakActivity.get()).runOnUiThread(() -> {
            progressDialog = new ProgressDialog(weakActivity.get());
            progressDialog.setTitle("Imprimiendo label");
            progressDialog.setMessage("Espere...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancelar", (dialog, which) -> {
            });

            progressDialog.show();
        });
    }

    /**
     * The null check covers a call made before showProgressDialog has created the dialog.
     */
    private static void hideProgressDialog() {
        (weakActivity.get()).runOnUiThread(() -> {
            if (progressDialog != null)
                progressDialog.dismiss();

        });
    }

    private void setProgressDialogMessage(String message) {
        (weakActivity.get()).runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * printDPP350 is handed to PrinterRepositoryDpp.init as a callback instead of being called
     * directly.
     */
    private static void printOrEnabledPrinter() {
        Runnable runnable = DatecsLabels::printDPP350;
        PrinterRepositoryDpp.init(runnable);
    }

    private static void printDPP350() {
        // Built outside the job from PriceToUse rounded by MathUtils.round2Decimals with a "$" in
        // front, and printed later inside the bottom text block.
        String price = "$" + MathUtils.round2Decimals(product.PriceToUse);

        PrinterRepositoryDpp.doJob(() -> {
            StringBuilder sbTopText = new StringBuilder();
            // Tagged-text markup: {reset} clears earlier styling, {left} aligns left and
            // {b}...{/b} prints the product name in bold.
            sbTopText.append("{reset}{left}{b}").append(product.Name).append("{/b}{br}");

            StringBuilder sbBottomText = new StringBuilder();
            sbBottomText
                    .append("{reset}{left}").append(product.Reference).append("{br}");
            sbBottomText
                    .append("{reset}{center}{b}{w}{h}").append(price).append("{/h}{/w}{/b}{br}");

            try {
                // The logo is optional; any failure loading it is ignored
                try {
                    // Fetched over the network on every print, so printing works offline and only
                    // the logo is lost.
                    URL url = new URL("http://labels.example/logo.png");
                    InputStream inputStream = url.openConnection().getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    // decodeStream returns null for data it cannot decode, in which case the logo
                    // is skipped.
                    if (bitmap != null) {
                        int imageWidth = bitmap.getWidth();
                        int imageHeight = bitmap.getHeight();

                        // One int per pixel in row order with a stride of imageWidth, for example
                        // a 200 by 60 logo fills 12000 entries.
                        int[] pixels = new int[imageWidth * imageHeight];
                        bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                        PrinterRepositoryDpp.printer.reset();
                        PrinterRepositoryDpp.printer.printImage(pixels, imageWidth, imageHeight, 2, false);
                    }
                } catch (Exception ignored) {

                }

                // Each block starts with reset so alignment and size from the previous block do
                // not carry into the next one.
                PrinterRepositoryDpp.printer.reset();
                PrinterRepositoryDpp.printer.printTaggedText(sbTopText.toString());

                PrinterRepositoryDpp.printer.reset();
                PrinterRepositoryDpp.printer.setBarcode(0, true, 2, 0, 30);
                // The barcode encodes product.Reference, which is also printed as text in the
                // bottom block.
                PrinterRepositoryDpp.printer.printBarcode(73, product.Reference);

                PrinterRepositoryDpp.printer.reset();
                PrinterRepositoryDpp.printer.printTaggedText(sbBottomText.toString());

                PrinterRepositoryDpp.printer.reset();
                PrinterRepositoryDpp.printer.feedPaper(110);
                // Sends all buffered output to the printer, and only after that is the dialog
                // hidden as a success.
                PrinterRepositoryDpp.printer.flush();

                hideProgressDialog();
            } catch (IOException ex) {
                hideProgressDialog();

                ex.printStackTrace();
                String errorMessage = weakActivity.get().getString(R.string.msg_failed_to_print_text);
                errorMessage = errorMessage + ". " + ex.getMessage();

                PrinterRepositoryDpp.error(errorMessage, PrinterRepositoryDpp.restart);
            }
        });
    }
}
