// Stand-in for the Datecs printer API, which no registry serves: what a printer reports about itself (nothing is read).
package com.datecs.api.printer;

public class PrinterInformation {
}
