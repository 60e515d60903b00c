// Stand-in for the Datecs printer API, which no registry serves: a printer that keeps each command it is given.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call adds one line to SENT (for example "printBarcode 73 REF-1"), where a run can read the
 * job; nothing goes to the streams.
 */
public class Printer {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    public Printer(InputStream inputStream, OutputStream outputStream) {
    }

    public PrinterInformation getInformation() throws IOException {
        return new PrinterInformation();
    }

    public void reset() throws IOException {
        SENT.add("reset");
    }

    public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        SENT.add("printImage " + width + "x" + height);
    }

    public void printTaggedText(String text) throws IOException {
        SENT.add("printTaggedText " + text);
    }

    public void setBarcode(int align, boolean small, int scale, int hri, int height) throws IOException {
        SENT.add("setBarcode " + align + " " + small + " " + scale + " " + hri + " " + height);
    }

    public void printBarcode(int type, String data) throws IOException {
        SENT.add("printBarcode " + type + " " + data);
    }

    public void feedPaper(int lines) throws IOException {
        SENT.add("feedPaper " + lines);
    }

    public void flush() throws IOException {
        SENT.add("flush");
    }

    public void release() {
    }
}
