// Stand-in for an outside library class: reads DER values from bytes (here: one OCTET STRING).
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream {
    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * This stub rereads the whole buffer from its start on each call, whereas the library class
     * advances past each value it reads.
     */
    public byte[] getOctetString() throws IOException {
        DerValue value = new DerValue(data);
        if (value.tag != 0x04) {
            throw new IOException("not an OCTET STRING");
        }
        return value.contents;
    }
}
