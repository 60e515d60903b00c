// Stand-in for the Zebra Link-OS SDK, which no registry serves: a printer whose language is not known.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
