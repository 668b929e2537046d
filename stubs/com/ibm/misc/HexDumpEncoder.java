// Stand-in for an outside library class: writes bytes as a hex dump (debug output only).
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        HexFormat hex = HexFormat.ofDelimiter(" ");
        for (int i = 0; i < buf.length; i += 16) {
            String line = String.format("%04X: %s%n", i, hex.formatHex(buf, i, Math.min(i + 16, buf.length)));
            out.write(line.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
