/*
 * Turns a caller's list of protocol names into an ordered set of ProtocolVersion constants and
 * derives the lowest and highest enabled version from it. Names are checked against FIPS mode
 * while parsing, and getProtocolNames maps the stored versions back to names. A shared default
 * list is built once in the static initializer: TLS_V1 alone in FIPS mode, otherwise SSL_V3 and
 * TLS_V1.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolList {

    private final Collection protocols;
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    final ProtocolVersion selectedVersion;

    private static ProtocolList DEFAULT_LIST;

    ProtocolList(String protocols[]) {
        // A null array, or any null entry, is rejected with IllegalArgumentException before
        // anything is stored.
        if (protocols == null) {
            throw new IllegalArgumentException(decode(""));
        }
        this.protocols = new ArrayList(3);
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i] == null) {
                throw new IllegalArgumentException(decode(""));
            }
            else if (protocols[i].equals(decode("")) || protocols[i].equals(decode(""))) {
                if (JsseConfig.isFipsEnabled()) {
                    throw new IllegalArgumentException(decode(""));
                }

                ProtocolVersion version = ProtocolVersion.fromName(decode(""));
                if (!this.protocols.contains(version)) {
                    this.protocols.add(version);
                }
                if (protocols[i].equals(decode(""))) {
                    version = ProtocolVersion.fromName(decode(""));
                    if (!this.protocols.contains(version)) {
                        this.protocols.add(version);
                    }
                }
            }
            else {
                // fromName throws IllegalArgumentException for any name it does not know.
                ProtocolVersion version = ProtocolVersion.fromName(protocols[i]);

                if (JsseConfig.isFipsEnabled() && protocols[i].equals(decode(""))) {
                    throw new IllegalArgumentException(decode(""));
                }

                // ProtocolVersion has no equals override, so contains matches the shared constants
                // by identity; a repeated name keeps its first position.
                if (!this.protocols.contains(version)) {
                    this.protocols.add(version);
                }
            }
        }

        if (this.protocols.contains(ProtocolVersion.SSL_V2)) {
            throw new IllegalArgumentException(decode(""));
        }

        // Example: only TLS_V1 enabled gives min and max TLS_V1, while both enabled give SSL_V3 to
        // TLS_V1; selectedVersion starts at the minimum.
        this.minVersion = supports(ProtocolVersion.SSL_V3) ? ProtocolVersion.SSL_V3
                : ProtocolVersion.TLS_V1;
        this.maxVersion = supports(ProtocolVersion.TLS_V1) ? ProtocolVersion.TLS_V1
                : ProtocolVersion.SSL_V3;
        selectedVersion = this.minVersion;
    }

    boolean supports(ProtocolVersion check) {
        // SSL_V2 is reported unsupported regardless of the list.
        if (check == ProtocolVersion.SSL_V2) {
            return false;
        }
        return protocols.contains(check);
    }

    synchronized String[] getProtocolNames() {
        Vector v = new Vector();

        Iterator it = protocols.iterator();
        int proCnt = 0;
        while (it.hasNext()) {
            ProtocolVersion p = (ProtocolVersion) it.next();
            // Names follow the stored version order; TLS_V1 contributes two names, and further
            // names are appended afterwards when certain names are present.
            if (p == ProtocolVersion.SSL_V3) {
                v.add(decode(""));
            }
            else if (p == ProtocolVersion.TLS_V1) {
                v.add(decode(""));
                v.add(decode(""));
            }
            proCnt++;
        }
        if (v.contains(decode(""))) {
            v.add(decode(""));
        }

        if (v.contains(decode("")) && v.contains(decode(""))) {
            v.add(decode(""));
        }

        return (String[]) v.toArray(new String[0]);
    }

    public String toString() {
        return protocols.toString();
    }

    /**
     * Both accessors return the same shared instance, not a copy.
     */
    static ProtocolList getDefault() {
        return DEFAULT_LIST;
    }

    static ProtocolList getDefaultInstance() {
        return DEFAULT_LIST;
    }

    // decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    static {
        if (JsseConfig.isFipsEnabled()) {
            DEFAULT_LIST = new ProtocolList(new String[] { ProtocolVersion.TLS_V1.name });
        }
        else {
            DEFAULT_LIST = new ProtocolList(new String[] { ProtocolVersion.SSL_V3.name,
                    ProtocolVersion.TLS_V1.name });
        }
    }
}
