// Stand-in for an outside library class: the Netscape certificate type extension (a bit string).
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

public class NetscapeCertTypeExtension {
    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // bit names in the order of the Netscape certificate extension specification
    private static final List<String> BITS = List.of("SSL client", "SSL server", "S/MIME", "Object Signing",
            "reserved", "SSL CA", "S/MIME CA", "Object Signing CA");

    private final BitSet bits;

    /** @param bitSetBytes the bits as BitSet.toByteArray() gives them */
    public NetscapeCertTypeExtension(byte[] bitSetBytes) {
        // The bytes are read low bit first here, whereas the library constructor reads its bit
        // string high bit first.
        bits = BitSet.valueOf(bitSetBytes);
    }

    public Object get(String name) throws IOException {
        int bit = BITS.indexOf(name);
        if (bit < 0) {
            throw new IOException("no such bit: " + name);
        }
        return Boolean.valueOf(bits.get(bit));
    }
}
