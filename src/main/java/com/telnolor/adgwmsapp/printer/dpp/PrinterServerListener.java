/*
 * Callback given to PrinterServerRepository, receiving each connected printer socket.
 */
package com.telnolor.adgwmsapp.printer.dpp;

import java.net.Socket;

public interface PrinterServerListener {
    void onConnect(Socket socket);
}
