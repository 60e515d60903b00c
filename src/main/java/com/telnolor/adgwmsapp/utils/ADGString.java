package com.telnolor.adgwmsapp.utils;

/**
 * String helpers for the receipt printers.
 */
public class ADGString {

    /** The text repeated count times, e.g. repeat("-", 4) is "----"; count <= 0 gives "". */
    public static String repeat(String text, int count) {
        if (text == null || count <= 0) return "";
        StringBuilder builder = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
