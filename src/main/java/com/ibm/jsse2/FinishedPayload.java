/*
 * Builds the extension body as one length byte followed by the client's and then the server's
 * verify data. It also keeps a copy of that data without the length byte, in data and length.
 */
package com.ibm.jsse2;

/*
 * The renegotiation_info extension (RFC 5746): the verify data of the
 * previous handshake's Finished messages, client's then server's.
 */
final class FinishedPayload extends Extension {

    /**
     * The body is the single byte {0}: an empty renegotiated_connection.
     */
    static final FinishedPayload EMPTY = new FinishedPayload(new byte[0]);

    final int length;
    final byte[] data;

    FinishedPayload(byte[] clientVerify) {
        this(clientVerify, new byte[0]);
    }

    FinishedPayload(byte[] clientVerify, byte[] serverVerify) {
        super(NamedCode.RENEGOTIATION_INFO, encode(clientVerify, serverVerify));
        // The length excludes the prefix byte. With two 12-byte verify values the body is 25 bytes
        // and length is 24.
        length = body.length - 1;
        data = new byte[length];
        System.arraycopy(body, 1, data, 0, length);
    }

    // renegotiated_connection as an opaque vector8
    private static byte[] encode(byte[] clientVerify, byte[] serverVerify) {
        byte[] b = new byte[1 + clientVerify.length + serverVerify.length];
        // The value is stored as a byte, so it encodes lengths up to 255.
        b[0] = (byte) (b.length - 1);
        System.arraycopy(clientVerify, 0, b, 1, clientVerify.length);
        System.arraycopy(serverVerify, 0, b, 1 + clientVerify.length, serverVerify.length);
        return b;
    }
}
