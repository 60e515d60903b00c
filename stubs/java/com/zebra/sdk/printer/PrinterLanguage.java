// Stand-in for the Zebra Link-OS SDK, which no registry serves: a printer's control language.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL, CPCL
}
