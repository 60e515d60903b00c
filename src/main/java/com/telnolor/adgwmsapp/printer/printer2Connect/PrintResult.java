/*
 * Outcome of one print attempt: result_code, one of the four constants, and open_ms, the time
 * taken to open the port.
 */
package com.telnolor.adgwmsapp.printer.printer2Connect;

public class PrintResult {
    public static final int Result_OK = 0;
    public static final int Result_OpenFailed = -1;
    public static final int Result_BeginQueryFailed = -2;
    public static final int Result_EndQueryFailed = -3;
    public int result_code;
    public long open_ms;

    public PrintResult()
    {
        this.result_code = Result_OK;
        this.open_ms = 0;
    }
}
