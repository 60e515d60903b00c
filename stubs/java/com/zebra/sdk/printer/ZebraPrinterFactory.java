// Stand-in for the Zebra Link-OS SDK, which no registry serves: makes the printer for an open connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public final class ZebraPrinterFactory {
    private ZebraPrinterFactory() {
    }

    /**
     * The stand-in printer always speaks CPCL, the language the app's labels are written in.
     */
    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return () -> PrinterLanguage.CPCL;
    }
}
