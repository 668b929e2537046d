/*
 * Holds hello extensions in order. They are either parsed from a HandshakeInput or added one by
 * one, and they are written back as a 2-byte block length followed by, for each extension, its
 * type, a 2-byte body length and the body. A renegotiation_info extension becomes a
 * FinishedPayload once its inner length byte checks out; every other type becomes a plain
 * Extension. length() returns exactly the number of bytes write() emits.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/*
 * The extensions block of a client or server hello; empty, it is not sent.
 */
final class HelloExtensions {

    /**
     * Raw list holding Extension objects, including FinishedPayloads.
     */
    private final List extensions = new ArrayList();

    HelloExtensions() {
    }

    HelloExtensions(HandshakeInput in) throws IOException {
        int len = in.readUint16();
        while (len > 0) {
            int type = in.readUint16();
            byte[] body = in.readVector16();
            // Each extension costs 4 header bytes plus its body. A block of 10 bytes holding one
            // 6-byte body leaves len at 0.
            len -= 4 + body.length;
            if (type != NamedCode.RENEGOTIATION_INFO.code) {
                extensions.add(new Extension(NamedCode.forCode(type), body));
            } else if (body.length > 0 && (body[0] & 0xff) == body.length - 1) {
                byte[] data = new byte[body.length - 1];
                System.arraycopy(body, 1, data, 0, data.length);
                // The inner bytes are passed as client verify data, so re-encoding rebuilds the
                // same body and write() sends back what was read.
                extensions.add(new FinishedPayload(data));
            } else {
                throw new SSLProtocolException(String.valueOf(type));
            }
        }
        // A negative remainder means an extension ran past the declared block. For example, a
        // block of 5 holding one 6-byte body leaves -5.
        if (len != 0) {
            throw new SSLProtocolException(String.valueOf(len));
        }
    }

    // the encoded length: 0 when empty, else with the 2-byte block length
    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        int len = 2;
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            len += 4 + ((Extension) i.next()).body.length;
        }
        return len;
    }

    void write(HandshakeOutput out) throws IOException {
        if (extensions.isEmpty()) {
            return;
        }
        // The block length excludes its own two bytes.
        out.writeUint16(length() - 2);
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            Extension ext = (Extension) i.next();
            out.writeUint16(ext.type.code);
            out.writeVector16(ext.body);
        }
    }

    void print(PrintStream p) {
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            Extension ext = (Extension) i.next();
            Debug.printBytes(p, ext.type.toString(), ext.body);
        }
    }

    void add(Extension ext) {
        extensions.add(ext);
    }

    Extension get(NamedCode type) {
        for (Iterator i = extensions.iterator(); i.hasNext(); ) {
            Extension ext = (Extension) i.next();
            // Compares types by reference and returns the first match, or null when there is none.
            if (ext.type == type) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made through it show up in length() and write().
     */
    List list() {
        return extensions;
    }
}
