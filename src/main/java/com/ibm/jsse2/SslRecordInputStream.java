/*
 * Presents an SslConnection's application data as an InputStream. Every read drains one buffered
 * InputRecord and calls source.readRecord to refill it when it is empty. checkStateForReadResult
 * is consulted before reading and after each refill to decide when to report end of stream. A
 * system property read once when the class loads decides whether available() also counts bytes
 * waiting on the underlying socket.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class SslRecordInputStream extends InputStream {

    private final static Debug log = Debug.create(decode(""));

    private SslConnection source;

    /**
     * Shared by every instance as a sink for skip; its contents are written and never read back.
     */
    private static final byte[] dummy = new byte[1024];

    /**
     * Holds the bytes of the last record read until callers consume them; it is refilled in place
     * by source.readRecord.
     */
    InputRecord pending = new InputRecord();

    /**
     * Reused by each single-byte read; read() is synchronized, so two calls never use it at the
     * same time.
     */
    private final byte[] oneByte = new byte[1];

    private static boolean includeSocketAvailable;

    static {
        String val;

        // The lookup runs in a privileged block so that reading the property does not depend on
        // callers' permissions. The flag becomes true only when the value matches the embedded
        // string, ignoring case.
        val = (String) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperty(decodeProperty(""), decodeProperty(""));
            }

            // Reverses the XOR masking of an embedded string.
            private static String decodeProperty(String s) {
                char[] chars = s.toCharArray();
                int i = 0;
                do {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 93;
                            break;
                        case 1:
                            key = 69;
                            break;
                        case 2:
                            key = 119;
                            break;
                        case 3:
                            key = 97;
                            break;
                        default:
                            key = 67;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                } while (i < chars.length);
                return new String(chars);
            }

        });

        if (decode("").equalsIgnoreCase(val)) {
            if (log != null && Debug.isEnabled(decode("")))
                System.out.println(decode(""));
            includeSocketAvailable = true;
        } else
            includeSocketAvailable = false;
    }

    SslRecordInputStream(SslConnection source) {
        this.source = source;
    }

    /**
     * Returns 0 when the connection reports a finished state or the record holds no application
     * data ready. Otherwise it returns the buffered count, plus the socket's own count when the
     * flag is set and the source is an SslSocketImpl: for example, 100 buffered plus 40 on the
     * socket gives 140.
     */
    public int available() throws IOException {

        if (source.checkStateForReadResult() || !pending.isAppDataReady())
            return 0;
        else {
            int val = pending.available();

            if (!includeSocketAvailable)
                return val;

            int socketAvailable = 0;

            if (source instanceof SslSocketImpl)
                socketAvailable = ((SslSocketImpl) source).availableInput();
            return val + socketAvailable;
        }
    }

    public synchronized int read() throws IOException {
        int len = read(oneByte, 0, 1);

        // Any result of 0 or less is reported as end of stream. The byte is masked to 0..255, so a
        // data byte of -1 returns 255, not -1.
        if (len <= 0)
            return -1;

        else
            return oneByte[0] & 0xff;
    }

    /**
     * An empty record triggers a refill, and the state is rechecked after it, so a closing
     * connection yields -1 instead of looping. Any exception is passed to source.handleException
     * and reported to the caller as -1.
     */
    public synchronized int read(byte b[], int off, int len) throws IOException {
        if (source.checkStateForReadResult())
            return -1;

        int got = 0;
        try {

            while (true) {
                if (pending.available() == 0)

                {
                    source.readRecord(pending);

                    if (source.checkStateForReadResult())
                        return -1;
                    continue;
                }

                // At most the requested length is copied: with len 10 and 4 bytes buffered, got is
                // 4. A len of 0 returns 0 as soon as a record has data, and a zero-byte copy for a
                // positive len goes round the loop again.
                got = Math.min(len, pending.available());
                int bytesRead = pending.read(b, off, got);
                if (len == 0 && bytesRead == 0)

                    return 0;
                else if (bytesRead == 0 && log != null && Debug.isEnabled(decode("")))
                    System.out.println(decode(""));
                if (bytesRead != 0) {
                    got = bytesRead;
                    break;
                }
            }
        } catch (Exception e) {
            source.handleException(e);
            return -1;
        }
        return got;
    }

    /**
     * Skips by reading chunks of at most 1024 bytes into the shared sink; s of 2500 reads 1024,
     * 1024 and then 452 when the data arrives. It stops early at end of stream, and a zero or
     * negative s returns 0.
     */
    public synchronized long skip(long s) throws IOException {
        long retval = 0;

        while (s > 0) {
            int len = (int) Math.min(s, dummy.length);
            len = read(dummy, 0, len);

            if (len <= 0)
                break;

            s -= len;
            retval += len;
        }
        return retval;
    }

    public void close() throws IOException {
        // Closing the stream closes the whole connection, not only its input side.
        source.close();
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
