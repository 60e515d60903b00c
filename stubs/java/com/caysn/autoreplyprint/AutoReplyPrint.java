// Stand-in for the Caysn AutoReplyPrint JNA binding, which no registry serves: a Java printer that keeps each command.
package com.caysn.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * INSTANCE is plain Java, not a native library. Each command adds one line to SENT (for example
 * "PrintText Soap"), where a run can read the job; the port opens, and queries answer, as for a
 * ready printer.
 */
public interface AutoReplyPrint extends Library {
    List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    AutoReplyPrint INSTANCE = new AutoReplyPrint() {
    };

    class CP_Pos_PrintRasterImageFromData_Helper {
        /**
         * The bitmap and both method arguments are ignored and only the size is logged, whereas
         * the native helper prints the image.
         */
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int dstw, int dsth, Bitmap bitmap,
                                                         int binaryzationMethod, int compressionMethod) {
            return SENT.add("PrintRasterImage " + dstw + "x" + dsth);
        }
    }

    /**
     * Any address gives a non-null handle without a Bluetooth connection, so a failed open never
     * happens here, unlike the native call.
     */
    default Pointer CP_Port_OpenBtSpp(String address, int autoReplyMode) {
        SENT.add("OpenBtSpp " + address);
        return new Pointer(1);
    }

    /**
     * This checks only for null, so a handle still counts as open after CP_Port_Close.
     */
    default boolean CP_Port_IsOpened(Pointer handle) {
        return handle != null;
    }

    default boolean CP_Port_Close(Pointer handle) {
        return SENT.add("Close");
    }

    /**
     * Any non-zero status means the printer answered.
     */
    default int CP_Pos_QueryRTStatus(Pointer handle, int timeout) {
        return 1;
    }

    default boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout) {
        return true;
    }

    default boolean CP_Printer_ClearPrinterBuffer(Pointer handle) {
        return SENT.add("ClearPrinterBuffer");
    }

    default boolean CP_Pos_PrintText(Pointer handle, String text) {
        return SENT.add("PrintText " + text);
    }

    default boolean CP_Pos_FeedLine(Pointer handle, int lines) {
        return SENT.add("FeedLine " + lines);
    }

    default boolean CP_Pos_PrintBarcode(Pointer handle, int type, String data) {
        return SENT.add("PrintBarcode " + type + " " + data);
    }

    default boolean CP_Pos_PrintQRCode(Pointer handle, int version, int ecc, String data) {
        return SENT.add("PrintQRCode " + version + " " + ecc + " " + data);
    }

    default boolean CP_Pos_PrintHorizontalLineSpecifyThickness(Pointer handle, int start, int end, int thickness) {
        return SENT.add("PrintHorizontalLine " + start + " " + end + " " + thickness);
    }

    default boolean CP_Pos_SetAlignment(Pointer handle, int alignment) {
        return SENT.add("SetAlignment " + alignment);
    }

    default boolean CP_Pos_SetTextBold(Pointer handle, int bold) {
        return SENT.add("SetTextBold " + bold);
    }

    default boolean CP_Pos_SetTextScale(Pointer handle, int widthScale, int heightScale) {
        return SENT.add("SetTextScale " + widthScale + " " + heightScale);
    }

    default boolean CP_Pos_SetBarcodeUnitWidth(Pointer handle, int width) {
        return SENT.add("SetBarcodeUnitWidth " + width);
    }

    default boolean CP_Pos_SetBarcodeHeight(Pointer handle, int height) {
        return SENT.add("SetBarcodeHeight " + height);
    }

    default boolean CP_Pos_SetBarcodeReadableTextFontType(Pointer handle, int fontType) {
        return SENT.add("SetBarcodeReadableTextFontType " + fontType);
    }

    default boolean CP_Pos_SetBarcodeReadableTextPosition(Pointer handle, int position) {
        return SENT.add("SetBarcodeReadableTextPosition " + position);
    }
}
