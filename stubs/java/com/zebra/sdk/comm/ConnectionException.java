// Stand-in for the Zebra Link-OS SDK, which no registry serves: a failed printer link.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
