/*
 * Cuts each application write into type-23 records and hands every record to the connection before
 * filling the next one, so a single call may send several records. Both write methods hold the
 * stream's lock, so one call's records are never interleaved with another call's. Failures inside
 * the loop go to the connection's handleException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

// Application data written to a connection, in records of at most 16384 bytes

final class AppOutputStream extends OutputStream {

    OutputRecord record = new OutputRecord((byte) 23);

    private final SslConnection connection;

    /**
     * Reused by write(int). That method is synchronized, so concurrent callers cannot overwrite
     * the byte mid-write.
     */
    private final byte[] oneByte = new byte[1];

    AppOutputStream(SslConnection connection) {
        this.connection = connection;
    }

    public synchronized void write(int b) throws IOException {
        oneByte[0] = (byte) b;
        write(oneByte, 0, 1);
    }

    public synchronized void write(byte b[], int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        connection.ensureNotClosed();
        // the first byte in a record of its own when the connection asks for it
        boolean split = connection.needsRecordSplit();
        try {
            while (len > 0) {
                // With split set and len 100, the first record carries 1 byte. The remaining 99
                // then fill records up to the record's remaining capacity.
                int n = split ? 1 : Math.min(len, record.remainingCapacity());
                split = false;
                record.write(b, off, n);
                connection.writeRecord(record);
                off += n;
                len -= n;
            }
        } catch (Exception e) {
            connection.handleException(e);
        }
    }

    public void close() throws IOException {
        connection.close();
    }
}
