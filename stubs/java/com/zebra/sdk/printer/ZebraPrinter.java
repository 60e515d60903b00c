// Stand-in for the Zebra Link-OS SDK, which no registry serves: a printer on an open connection.
package com.zebra.sdk.printer;

public interface ZebraPrinter {
    PrinterLanguage getPrinterControlLanguage();
}
