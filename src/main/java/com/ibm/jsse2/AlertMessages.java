/*
 * Connection queries (isConnected, getInetAddress, getPort) go to the wrapped socket when one was
 * given, and to the SSLSocket superclass when underlying is this. The static helpers turn an alert
 * code and an optional cause into an SSLException.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

// Base of the socket: the socket it is layered over, and the alert helpers shared with the engine

abstract class AlertMessages extends SSLSocket {

    // this, or the socket it is layered over
    final Socket underlying;

    boolean closeNotifyRequired;

    AlertMessages() {
        underlying = this;
    }

    AlertMessages(Socket s) {
        underlying = s;
    }

    public boolean isConnected() {
        return underlying == this ? super.isConnected() : underlying.isConnected();
    }

    public InetAddress getInetAddress() {
        return underlying == this ? super.getInetAddress() : underlying.getInetAddress();
    }

    public int getPort() {
        return underlying == this ? super.getPort() : underlying.getPort();
    }

    // the alert description as it goes on the wire
    static String alertName(byte alertId) {
        // Masks to an unsigned value, so a byte of -56 prints as 200.
        return String.valueOf(alertId & 0xff);
    }

    static SSLException alertException(byte alertId, String message) {
        return alertError(alertId, null, message);
    }

    static SSLException alertError(byte alertId, Throwable cause, String message) {
        // A missing message is taken from the cause. When alertException passes no cause, the
        // message stays null.
        if (message == null && cause != null)
            message = cause.getMessage();
        // Only alert 40 becomes an SSLHandshakeException; every other code gives a plain
        // SSLException.
        SSLException e = (alertId == 40) ? new SSLHandshakeException(message) : new SSLException(message);
        if (cause != null)
            e.initCause(cause);
        return e;
    }
}
