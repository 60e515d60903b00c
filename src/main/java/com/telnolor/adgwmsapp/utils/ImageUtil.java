package com.telnolor.adgwmsapp.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the receipt printers.
 */
public class ImageUtil {

    /**
     * The image scaled to the given width with its aspect ratio kept (height rounded, at least
     * 1), e.g. 768x200 to width 384 gives 384x100.
     */
    public static Bitmap scaleImageToWidth(Bitmap image, int width) {
        int height = Math.max(1, Math.round((float) image.getHeight() * width / image.getWidth()));
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
