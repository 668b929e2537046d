/*
 * Reads handshake messages as a byte stream over one InputRecord that accumulates incoming
 * handshake records. Bytes are read through the typed readers, and they reach the SecurityState
 * hash only when commitMessage is called, so a handshaker reads a whole message before committing
 * it. mark and reset let a parser back up within the buffered bytes.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/*
 * The received handshake records as one stream.  The bytes read are
 * hashed when a message is committed.
 */
final class HandshakeInput extends InputStream {

    // unread handshake bytes, gathered from the records
    private final InputRecord record = new InputRecord();

    HandshakeInput(SecurityState state) {
        record.setSession(state);
    }

    void addRecord(InputRecord r) throws IOException {
        record.appendRecord(r);
    }

    public int read() {
        return record.read();
    }

    public int read(byte[] b, int off, int len) {
        return record.read(b, off, len);
    }

    public int available() {
        return record.available();
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readLimit) {
        record.mark(readLimit);
    }

    public void reset() {
        record.reset();
    }

    // skips len bytes without hashing them (a HelloRequest)
    void ignore(int len) {
        record.advance(len);
    }

    // hashes the bytes read so far
    void commitMessage() {
        record.deliverPending();
    }

    int readByte() throws IOException {
        // record.read returns -1 past the data. readByte turns that into an EOFException, so the
        // multi-byte readers never fold -1 into a value.
        int b = record.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    int readUint16() throws IOException {
        // Java evaluates the left operand first, so the first byte read is the high byte: bytes
        // 0x01 0x02 give 258.
        return (readByte() << 8) | readByte();
    }

    int readUint24() throws IOException {
        // Three bytes 0x01 0x00 0x02 give 65538.
        return (readByte() << 16) | readUint16();
    }

    byte[] readVector8() throws IOException {
        return readFully(readByte());
    }

    byte[] readVector16() throws IOException {
        return readFully(readUint16());
    }

    private byte[] readFully(int len) throws IOException {
        byte[] b = new byte[len];
        // A short read throws. A zero length skips the read and returns an empty array.
        if (len > 0 && record.read(b, 0, len) != len) {
            throw new EOFException();
        }
        return b;
    }
}
