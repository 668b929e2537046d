/*
 * Serializes handshake messages in big-endian TLS encodings into a type-22 OutputRecord. The
 * record is set up with the offered and selected versions and the hash state. Writing only fills
 * the record, sending it when the next byte has no room. flush hands the record to the connection,
 * and flushHandshake is a separate step that feeds the written bytes to the hash.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes handshake messages into a handshake record, which is sent
 * through the connection when full or flushed.
 */
final class HandshakeOutput extends OutputStream {

    final OutputRecord record = new OutputRecord((byte) 22);
    private final SslConnection connection;

    HandshakeOutput(ProtocolVersion version, ProtocolVersion selected,
            SecurityState state, SslConnection connection) {
        record.setVersion(version);
        record.setNegotiatedVersion(selected);
        record.setSession(state);
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        // Flushes lazily, only when the next byte will not fit. A message that ends exactly at
        // capacity therefore stays buffered until the next write or an explicit flush.
        if (record.remainingCapacity() == 0) {
            flush();
        }
        record.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (record.remainingCapacity() == 0) {
                flush();
            }
            // A long array is spread over as many records as needed, each filled to capacity
            // before it is sent.
            int n = Math.min(len, record.remainingCapacity());
            record.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    // sends the record written so far
    public void flush() throws IOException {
        connection.writeRecord(record);
    }

    // hashes the messages written so far
    void flushHandshake() {
        record.flushPending();
    }

    void writeByte(int b) throws IOException {
        write(b);
    }

    void writeUint16(int n) throws IOException {
        // Relies on write(int) keeping only the low 8 bits, as the OutputStream contract
        // specifies. 258 goes out as 0x01 0x02.
        write(n >> 8);
        write(n);
    }

    void writeUint24(int n) throws IOException {
        write(n >> 16);
        writeUint16(n);
    }

    void writeVector8(byte[] b) throws IOException {
        // The length is written as a single byte, so the vector must be at most 255 bytes long.
        write(b.length);
        write(b);
    }

    void writeVector16(byte[] b) throws IOException {
        writeUint16(b.length);
        write(b);
    }

    void writeVector24(byte[] b) throws IOException {
        writeUint24(b.length);
        write(b);
    }
}
