/*
 * Holds a byte array as a value object with byte-wise equality, an unsigned decimal text form and
 * copying on read. The generating constructor takes the 32 bytes of a fresh handshake nonce, so
 * they begin with a time stamp. Otherwise the array is empty or is the one the caller supplies.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

// Simple class to wrap up a byte array (just holds a reference to the array)

final class OpaqueBytes {
    private byte[] bytes;

    OpaqueBytes(boolean generate, SecureRandom r) {
        if (generate)
            bytes = new HandshakeRandom(r).randomBytes;
        else
            bytes = new byte[0];
    }

    OpaqueBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    int length() {
        return bytes.length;
    }

    byte[] copy() {
        // Returns a clone so callers cannot change the held bytes.
        return bytes.clone();
    }

    public String toString() {
        int n = bytes.length;
        // The capacity 10 + 2n is only a starting size; the buffer grows for three-digit values.
        StringBuffer s = new StringBuffer(10 + 2 * n);

        s.append("{");
        for (int i = 0; i < n; ++i) {
            s.append(0xff & bytes[i]);
            if (i != n - 1)
                s.append(decode(""));
        }
        s.append("}");
        return s.toString();
    }

    public int hashCode() {
        // Sums signed byte values, so equal arrays get equal hashes; for example {1, -1} hashes to
        // 0.
        int sum = 0;
        for (int i = 0; i < bytes.length; ++i)
            sum += bytes[i];
        return sum;
    }

    public boolean equals(Object other) {
        boolean eq;

        if (!(other instanceof OpaqueBytes))
            eq = false;
        else {
            // Two instances are equal only when lengths match and every byte matches in order.
            byte[] otherBytes = ((OpaqueBytes) other).copy();
            if (otherBytes.length != bytes.length)
                eq = false;
            else {
                eq = true;
                for (int i = 0; i < bytes.length; ++i)
                    if (otherBytes[i] != bytes[i]) {
                        eq = false;
                        break;
                    }
            }
        }
        return eq;
    }

    // decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
