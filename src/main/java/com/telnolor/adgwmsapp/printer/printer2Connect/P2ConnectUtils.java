/*
 * Static helpers that print blocks through AutoReplyPrint calls on a native printer handle passed
 * as a JNA Pointer. Alignment, bold and scale stay set on the printer between calls, so the order
 * of helper calls decides how later text looks. One helper also fetches the Bluetooth adapter.
 */
package com.telnolor.adgwmsapp.printer.printer2Connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.telnolor.adgwmsapp.utils.ADGString;
import com.telnolor.adgwmsapp.utils.ImageUtil;
import com.sun.jna.Pointer;

public class P2ConnectUtils {
    /**
     * Unit width 6 is set before each code, so it applies even if earlier calls changed it.
     */
    public static void PrintQRCode(Pointer DPPrinter, String value) {
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(DPPrinter, 6);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintQRCode(DPPrinter, 10, 1, value);
    }

    public static void PrintBarcode(Pointer DPPrinter, String value) {
        AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(DPPrinter, 6);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintBarcode(DPPrinter, 7, value);
    }

    public static void PrintImage(Pointer PrinterPointer, Bitmap image) {
        if (image != null) {
            // The scaled bitmap's own width and height are passed, so the print follows the size
            // returned for 384; a null image prints nothing.
            Bitmap img_scale_image = ImageUtil.scaleImageToWidth(image, 384);
            AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(PrinterPointer, 1);
            AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(PrinterPointer, img_scale_image.getWidth(), img_scale_image.getHeight(), img_scale_image, 2, 0);
        }
    }

    /**
     * Prints charmpos repeated length times as one text run, then feeds one line.
     */
    public static void PrintChartLine(Pointer PrinterPointer, String charmpos, int length) {
        String chart = ADGString.repeat(charmpos, length);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(PrinterPointer, chart);
        AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(PrinterPointer, 1);
    }

    public static void PrintHorizontalLine(Pointer PrinterPointer, int thickness) {
        // Draws from 0 to 575 at the given thickness, then feeds one line.
        AutoReplyPrint.INSTANCE.CP_Pos_PrintHorizontalLineSpecifyThickness(PrinterPointer,0,575,thickness);
        AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(PrinterPointer, 1);
    }

    /**
     * Leaves alignment 1, bold and scale 1,1 in effect, so following text keeps them until
     * PrintNormalText sets all three back to 0.
     */
    public static void PrintTitle(Pointer DPPrinter, String msg) {
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(DPPrinter, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(DPPrinter, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(DPPrinter, 1, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(DPPrinter, msg);
    }

    public static void PrintNormalText(Pointer DPPrinter, String msg) {
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(DPPrinter, 0, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(DPPrinter, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(DPPrinter, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(DPPrinter, msg);
    }

    /**
     * Bold is turned off again after printing, but alignment stays 0 and scale is untouched.
     */
    public static void PrintDetailsHeader(Pointer DPPrinter, String msg) {
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(DPPrinter, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(DPPrinter, 0);
        AutoReplyPrint.INSTANCE.CP_Pos_PrintText(DPPrinter, msg);
        AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(DPPrinter, 0);
    }

    /**
     * Uses the BluetoothManager system service rather than the default-adapter lookup in
     * PrinterRepositoryDpp.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }
}
