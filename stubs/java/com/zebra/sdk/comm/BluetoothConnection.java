// Stand-in for the Zebra Link-OS SDK, which no registry serves: a Bluetooth printer link that keeps what is written.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;

/**
 * Opens without a device. Every write goes to SENT, where a run can read the label data.
 */
public class BluetoothConnection implements Connection {
    public static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

    private final String macAddress;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() {
        connected = true;
    }

    @Override
    public void close() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (!connected) {
            throw new ConnectionException("Connection is not open");
        }
        SENT.write(data, 0, data.length);
    }

    public String getFriendlyName() {
        return macAddress;
    }
}
