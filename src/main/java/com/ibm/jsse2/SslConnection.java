/*
 * Lets the handshakers and record streams work the same way over a socket or an engine. Records go
 * out through writeRecord and come in through readRecord, and errors pass through handleException.
 * The connection also keeps the secure-renegotiation flag, both sides' verify data, and a peer
 * certificate hash.
 */
package com.ibm.jsse2;

import java.io.IOException;
import javax.net.ssl.SSLException;

// One end of a connection (socket or engine) as seen by the handshakers and the record streams

interface SslConnection {
    void writeRecord(OutputRecord r) throws IOException;

    void readRecord(InputRecord r) throws IOException;

    void handleException(Exception e) throws IOException;

    void close() throws IOException;

    /**
     * When true, AppOutputStream puts the first byte of a write in a record of its own.
     */
    boolean needsRecordSplit();

    boolean checkStateForReadResult() throws IOException;

    void ensureNotClosed() throws IOException;

    Object getWriteLock();

    SslRecordInputStream getAppInput();

    void setProtocolVersion(ProtocolVersion pv);

    void activateWriteCipher() throws SSLException;

    void sendWarningAlert(byte alertId) throws IOException;

    // fatal alerts: always throw
    void sendAlert(byte alertId, String message) throws IOException;

    void sendAlertCause(byte alertId, Throwable cause) throws IOException;

    void fatalAlert(byte alertId, String message, Throwable cause) throws IOException;

    String getHostname();

    int getPort();

    String getPeerAddress();

    OpaqueBytes getSessionIdentifier();

    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean secure);

    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] verifyData);

    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] verifyData);

    byte[] getPeerCertHash();

    void setPeerCertHash(byte[] certHash);
}
