package com.telnolor.adgwmsapp.printer.dpp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP server that a network Datecs printer dials into (the printer is the client). Each accepted
 * socket is handed to the listener on the server's own thread, so the listener may block on the
 * socket's streams. close() stops accepting; sockets already handed over stay open.
 */
public class PrinterServerRepository {

    /** The raw-printing port network printers use. */
    public static final int PORT = 9100;

    private final ServerSocket serverSocket;

    public PrinterServerRepository(PrinterServerListener listener) throws IOException {
        serverSocket = new ServerSocket(PORT);
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    listener.onConnect(socket);
                } catch (IOException e) {
                    // close() makes accept() throw; any other failure also ends (and closes) the
                    // server, and waitForConnection opens a new one on the next restart.
                    if (!serverSocket.isClosed()) {
                        e.printStackTrace();
                        try {
                            serverSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return;
                }
            }
        }, "PrinterServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
