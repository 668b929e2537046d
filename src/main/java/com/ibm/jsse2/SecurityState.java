/*
 * Buffers delivered handshake bytes and feeds them to both MD5 and SHA-1 only when a digest is
 * requested. It then returns a clone, so the caller can finish that copy while the running hash
 * carries on. Bytes reach the digests in delivery order.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/*
 * The running MD5 and SHA-1 hash of the handshake messages.  Delivered
 * bytes stay pending until the digests are read.
 */
final class SecurityState {

    private final MessageDigest md5 = CryptoFactory.getMd5Digest();
    private final MessageDigest sha = CryptoFactory.getShaDigest();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    // the digests are cloned on demand, so a CertificateVerify needs nothing more
    SecurityState(boolean certificateVerify) {
    }

    void deliverPlaintext(byte[] buf, int off, int len) {
        pending.write(buf, off, len);
    }

    // drops the bytes not hashed yet (the v3 form of an SSLv2 client hello)
    void discardPending() {
        pending.reset();
    }

    // starts the hash again (keeps a HelloRequest out of it)
    void reset() {
        pending.reset();
        md5.reset();
        sha.reset();
    }

    MessageDigest getMd5Digest() {
        return copy(md5);
    }

    MessageDigest getShaDigest() {
        return copy(sha);
    }

    private MessageDigest copy(MessageDigest md) {
        // Reading either digest flushes the pending bytes into both. Calling getMd5Digest and then
        // getShaDigest therefore gives two hashes over the same bytes.
        byte[] b = pending.toByteArray();
        pending.reset();
        md5.update(b);
        sha.update(b);
        try {
            // The clone leaves the running state untouched, so later messages still add to the
            // same hash.
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
