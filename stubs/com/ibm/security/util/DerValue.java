// Stand-in for an outside library class: one DER-encoded value (tag, length, contents).
package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

public class DerValue {
    final int tag;
    final byte[] contents;

    public DerValue(byte[] encoded) throws IOException {
        if (encoded.length < 2) {
            throw new IOException("DER value too short");
        }
        tag = encoded[0] & 0xff;
        int length = encoded[1] & 0xff;
        int offset = 2;
        if (length >= 0x80) {
            int count = length - 0x80;
            // At most three length bytes are read here, whereas the library class also takes four.
            if (count == 0 || count > 3 || count > encoded.length - offset) {
                throw new IOException("unsupported DER length");
            }
            length = 0;
            while (count-- > 0) {
                length = (length << 8) | (encoded[offset++] & 0xff);
            }
        }
        if (length > encoded.length - offset) {
            throw new IOException("DER value truncated");
        }
        contents = Arrays.copyOfRange(encoded, offset, offset + length);
    }

    public String getAsString() throws IOException {
        switch (tag) {
            case 0x0C: // UTF8String
                return new String(contents, StandardCharsets.UTF_8);
            case 0x13: // PrintableString
            case 0x14: // T61String
            case 0x16: // IA5String
                return new String(contents, StandardCharsets.ISO_8859_1);
            case 0x1C: // UniversalString
                return new String(contents, Charset.forName("UTF-32BE"));
            case 0x1E: // BMPString
                return new String(contents, StandardCharsets.UTF_16BE);
            default:
                throw new IOException("not a string type: " + tag);
        }
    }

    /** Bit i of the BIT STRING (first bit = high bit of the first byte) is bit i of the set. */
    public BitSet getUnalignedBitString() throws IOException {
        if (tag != 0x03 || contents.length == 0 || contents[0] > 7) {
            throw new IOException("not a BIT STRING");
        }
        BitSet bits = new BitSet();
        int count = (contents.length - 1) * 8 - contents[0];
        for (int i = 0; i < count; i++) {
            if ((contents[1 + i / 8] & (0x80 >> (i % 8))) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }
}
