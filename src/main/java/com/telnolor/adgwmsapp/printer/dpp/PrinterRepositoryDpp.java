/*
 * Keeps one shared, static printer connection and exposes it as the static printer field. init
 * matches the user's configured Bluetooth address against paired devices and calls
 * establishBluetoothConnection. establishNetworkConnection opens a TCP socket instead, and
 * waitForConnection waits for a socket through a PrinterServerRepository. Each route passes the
 * socket streams to initPrinter, which builds the ProtocolAdapter, a 50 ms event-polling thread
 * and the Printer; the connect methods do their blocking work on a doJob thread. Most connect and
 * init failures go to error, which reconnects only when restart is set, and weakActivity must hold
 * a live activity before any call.
 */
package com.telnolor.adgwmsapp.printer.dpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.PrinterInformation;
import com.datecs.api.printer.ProtocolAdapter;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

public class PrinterRepositoryDpp {
    /**
     * Read by init for its BluetoothAddress, so it must be set before init runs.
     */
    public static User user;
    /**
     * Set true once an RFCOMM socket connects in establishBluetoothConnection.
     */
    public static boolean BLUETOOTH_IS_CONNECTED = false;
    public static final int REQUEST_GET_DEVICE = 0;
    /**
     * Every toast, dialog and doJob call goes through get(), so this must reference a live
     * activity for as long as printing, polling or reconnecting can run.
     */
    public static WeakReference<Activity> weakActivity;
    /**
     * Non-null only while the server created by waitForConnection is open; closePrinterServer
     * closes and clears it.
     */
    private static PrinterServerRepository printerServerRepository;
    /**
     * Socket of the current network link, whether opened by establishNetworkConnection or handed
     * over by the server.
     */
    private static Socket printerSocket;
    private static BluetoothSocket bluetoothSocket;
    /**
     * Protocol layer over the current streams, released together with printer by
     * closePrinterConnection.
     */
    private static ProtocolAdapter adapter;
    /**
     * Created by initPrinter and nulled by closePrinterConnection, so null means no link has been
     * initialized.
     */
    public static Printer printer;
    private static ProgressDialog progress;
    /**
     * Passed to error from the failure paths; while false, those failures only print stack traces
     * and no reconnect starts.
     */
    public static boolean restart;
    /**
     * Filled by initPrinter right after the Printer is built and before func runs.
     */
    static PrinterInformation printerInformation;


    /**
     * Receives events from printer channel 1 once initPrinter sets it as listener; each handler
     * runs on the polling thread and posts its toast to the UI thread, while card and barcode
     * reads are ignored.
     */
    private static final ProtocolAdapter.ChannelListener channelListener = new ProtocolAdapter.ChannelListener() {
        @Override
        public void onReadEncryptedCard() {
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(), weakActivity.get().getString(R.string.msg_read_encrypted_card), Toast.LENGTH_SHORT).show();
            });
        }

        @Override
        public void onReadCard() {

        }

        @Override
        public void onReadBarcode() {

        }

        // Shows its toast for either state value, unlike the overheat and battery handlers, which
        // react only to true.
        @Override
        public void onPaperReady(boolean state) {
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(), weakActivity.get().getString(R.string.msg_paper_ready), Toast.LENGTH_SHORT).show();
            });
        }

        @Override
        public void onOverHeated(boolean state) {
            weakActivity.get().runOnUiThread(() -> {
                if (state) {
                    Toast.makeText(weakActivity.get(), weakActivity.get().getString(R.string.msg_overheated), Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onLowBattery(boolean state) {
            weakActivity.get().runOnUiThread(() -> {
                if (state) {
                    Toast.makeText(weakActivity.get(), weakActivity.get().getString(R.string.msg_low_battery), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * With restart false nothing happens here; with restart true the message is shown and
     * waitForConnection drops every current link and sets up a server to wait for the printer to
     * connect.
     */
    static public void error(final String message, boolean restart) {
        if (restart) {
            weakActivity.get().runOnUiThread(() -> Toast.makeText(weakActivity.get(), message, Toast.LENGTH_SHORT).show());
            waitForConnection();
        }
    }

    /**
     * Builds a fresh non-cancelable spinner on the UI thread and stores it in progress, replacing
     * any earlier dialog, so hide and setMessage act on the latest one.
     */
    private static void showProgressDialog() {
        weakActivity.get().runOnUiThread(() -> {
            progress = new ProgressDialog(weakActivity.get());
            progress.setTitle("Imprimiendo label");
            progress.setMessage("Espere...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            progress.setCancelable(false);
        });

    }

    private static void hideProgressDialog() {
        weakActivity.get().runOnUiThread(() -> {
            // Covers calls made before any dialog was shown.
            if (progress != null) {
                progress.dismiss();
            }
        });
    }

    private static void setProgressDialogMessage(String message) {
        weakActivity.get().runOnUiThread(() -> {
            if (progress != null) {
                progress.setMessage(message);
            }
        });
    }

    /**
     * Posts to the UI thread only to start a new thread there, so job never runs on the UI thread
     * and the caller returns at once; exceptions from job are printed and swallowed.
     */
    static public void doJob(final Runnable job) {

        weakActivity.get().runOnUiThread(() -> {
            // Create thread for print job
            Thread thread = new Thread(() -> {
                try {
                    job.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            thread.start();
        });
    }

    /**
     * When the adapter's protocol is enabled, the Printer talks over channel 1 and a polling
     * thread delivers channel events; otherwise it uses the raw streams and no events are polled.
     * An IOException from building or querying the printer propagates and func is not run.
     */
    private static void initPrinter(final InputStream inputStream, final OutputStream outputStream, final Runnable func) throws IOException {
        adapter = new ProtocolAdapter(inputStream, outputStream);

        if (adapter.isProtocolEnabled()) {
            // Printer channel
            final ProtocolAdapter.Channel channel = adapter.getChannel(1);
            channel.setListener(PrinterRepositoryDpp.channelListener);

            // Start pulling thread
            new Thread(() -> {
                // Pulls one channel event every 50 ms until the first IOException, which is
                // reported through error with the current restart value and ends the thread; an
                // interrupt is only printed and polling continues.
                while (true) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        channel.pullEvent();
                    } catch (IOException e) {
                        e.printStackTrace();
                        error(e.getMessage(), restart);
                        break;
                    }
                }

            }).start();

            // Init printer
            printer = new Printer(channel.getInputStream(), channel.getOutputStream());
        } else {
            printer = new Printer(adapter.getRawInputStream(), adapter.getRawOutputStream());
        }

        printerInformation = printer.getInformation();

        // Run custom function after printer init
        if (printer != null && func != null) {
            // Runs on the caller's thread, which for the Bluetooth path is the doJob worker.
            func.run();
        }


    }


    /**
     * Synchronized on the class like the close methods, so its close cannot interleave with
     * another close. The listener stores each handed-over socket in printerSocket and initializes
     * the printer with no func; if the server cannot be created, the error is only toasted and no
     * retry follows.
     */
    static synchronized void waitForConnection() {
        closeActiveConnection();

        try {
            printerServerRepository = new PrinterServerRepository(new PrinterServerListener() {
                @Override
                public void onConnect(Socket socket) {
                    // Keep link to opened socket
                    printerSocket = socket;

                    try {
                        InputStream inputStream = socket.getInputStream();
                        OutputStream outputStream = socket.getOutputStream();

                        initPrinter(inputStream, outputStream, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error(weakActivity.get().getString(R.string.msg_failed_to_init) + ". " + e.getMessage(), restart);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            weakActivity.get().runOnUiThread(() -> Toast.makeText(weakActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Only the server and network socket are closed up front; the old printer, adapter and
     * Bluetooth socket stay until the new RFCOMM connect succeeds.
     */
    public static void establishBluetoothConnection(String address, final Runnable func) {
        // Close old printer socket
        closePrinterServer();

        doJob(() -> {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            // Fixed service UUID that the RFCOMM socket is opened against.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            InputStream inputStream;
            OutputStream outputStream;

            // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first.
            btAdapter.cancelDiscovery();

            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(uuid);
                if (!btAdapter.isEnabled()) {
                    btAdapter.enable();
                }

                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // The previous link is released only now that the new socket is connected.
                closePrinterConnection();
                closeBluetoothConnection();
                bluetoothSocket = socket;

                PrinterRepositoryDpp.BLUETOOTH_IS_CONNECTED = true;

            } catch (IOException e) {
                e.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // A connect failure reports no error; func still runs when a printer from an
                // earlier link exists, since nothing has been released yet.
                if (printer != null && func != null) {
                    func.run();
                }
                return;
            }

            try {
                initPrinter(inputStream, outputStream, func);
            } catch (IOException e) {
                e.printStackTrace();
                // Tears the new link down before reporting the failed printer setup.
                closePrinterConnection();
                closeBluetoothConnection();
                error(weakActivity.get().getString(R.string.msg_failed_to_init) + ". " + e.getMessage(), restart);
            }
        });
    }

    /**
     * Expects host or host:port; the printer is initialized without a follow-up function.
     */
    public static void establishNetworkConnection(String address) {
        // Close old printer socket
        closePrinterServer();

        doJob(() -> {
            Socket socket;

            try {
                String[] values = address.split(":");

                // host:9200 gives port 9200, host alone keeps 9100, and host:abc throws
                // NumberFormatException, which is printed and leaves 9100.
                int port = 9100;
                try {
                    if (values.length > 1) {
                        port = Integer.parseInt(values[1]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                socket = new Socket(values[0], port);
                // TCP_NODELAY sends small printer writes at once instead of batching them.
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);

            } catch (IOException e) {
                error(weakActivity.get().getString(R.string.msg_failed_to_connect) + ". " + e.getMessage(), restart);
                return;
            }

            InputStream inputStream;
            OutputStream outputStream;

            try {
                // Stored before the streams are taken, so a later close reaches this socket even
                // if getting them fails.
                printerSocket = socket;
                inputStream = printerSocket.getInputStream();
                outputStream = printerSocket.getOutputStream();
            } catch (IOException e) {
                error(weakActivity.get().getString(R.string.msg_failed_to_connect) + ". " + e.getMessage(), restart);
                return;
            }

            try {
                initPrinter(inputStream, outputStream, null);
            } catch (IOException e) {
                error(weakActivity.get().getString(R.string.msg_failed_to_init) + ". " + e.getMessage(), restart);
            }
        });
    }

    private synchronized static void closeBluetoothConnection() {
        // Read and cleared before closing, so a repeated call finds null and a failing close still
        // leaves the field empty.
        BluetoothSocket socket = bluetoothSocket;
        bluetoothSocket = null;

        // Close old printer socket
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private synchronized static void closeNetworkConnection() {
        Socket socket = printerSocket;
        printerSocket = null;

        // Close old printer socket
        if (socket != null) {
            try {
                // A failing shutdown is printed and close is still attempted in its own try.
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized void closePrinterServer() {
        // Drops the network socket first, so a server-handed connection ends with the server.
        closeNetworkConnection();

        PrinterServerRepository server = printerServerRepository;
        printerServerRepository = null;

        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Printer is released before the adapter it was built on; both fields end null, so repeated
     * calls do nothing.
     */
    private static synchronized void closePrinterConnection() {
        if (printer != null) {
            printer.release();
            printer = null;
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Order is printer objects, then sockets, then server; the network close inside
     * closePrinterServer then finds the field already null.
     */
    public synchronized static void closeActiveConnection() {
        closePrinterConnection();
        closeBluetoothConnection();
        closeNetworkConnection();
        closePrinterServer();
    }


    public static boolean exists = false;

    /**
     * Needs user and weakActivity set. With Bluetooth on, the stored address must match a paired
     * device ignoring letter case, and the device's own spelling is used from then on; with no
     * adapter or Bluetooth off, a toast is shown and the code still reaches the address check.
     */
    public static void init(Runnable func) {
        String address_device = user.BluetoothAddress;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(PrinterRepositoryDpp.weakActivity.get(), "El dispositivo no soporta Bluetooth", Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (bluetoothDevice.getAddress().equalsIgnoreCase(address_device)) {
                    exists = true;
                    address_device = bluetoothDevice.getAddress();
                    break;
                }
            }
        } else {
            Toast.makeText(PrinterRepositoryDpp.weakActivity.get(), "El Bluetooth esta inactivo en el dispositivo.", Toast.LENGTH_SHORT).show();
        }

        // The not-paired toast appears only when the adapter is enabled and exists is false; every
        // other case goes on to validate the address and connect.
        if (!exists && (bluetoothAdapter != null && bluetoothAdapter.isEnabled())) {
            Toast.makeText(PrinterRepositoryDpp.weakActivity.get(), "El dispositivo configurado [" + address_device + "] no aparece en la lista de dispositivos conectados.", Toast.LENGTH_SHORT).show();
        } else {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
            // Only a well-formed address is passed on to connect.
            if (BluetoothAdapter.checkBluetoothAddress(address_device)) {
                PrinterRepositoryDpp.establishBluetoothConnection(address_device, func);
            } else {
                Toast.makeText(PrinterRepositoryDpp.weakActivity.get(), "La dirección Bluetooth no es valida", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
