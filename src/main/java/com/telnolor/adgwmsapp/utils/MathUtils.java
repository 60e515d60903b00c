/*
 * Static helpers that round, format and parse amounts to two decimals using the US locale, so the
 * decimal separator is always a dot regardless of device settings.
 */
package com.telnolor.adgwmsapp.utils;

import java.util.Locale;

public class MathUtils {

    public static String round2Decimals(double total) {
        // Also adds thousands separators: 1234.5 becomes "1,234.50".
        return String.format(Locale.US, "%,.2f", total);
    }

    public static double roundToDecimals(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    /**
     * Null or unparseable text returns def; "3.14159" is formatted to "3.14" and parsed back as
     * 3.14.
     */
    public static double roundStringToDouble(String str, double def) {
        try {
            return Double.parseDouble(String.format(Locale.US, "%.2f", Double.parseDouble(str)));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * True when the text parses as a double; blank or malformed text such as "." gives false.
     */
    public static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String convertStrModulo(double original) {
        // The int cast truncates toward zero, so 2.0 gives "2" while 2.5 and -2.5 keep their
        // fraction.
        double modulo = original - ((int) original);
        return modulo != 0 ? String.valueOf(original) : String.valueOf((int)original);
    }
}
