/*
 * Maps integer codes to named constants kept in a shared list. Each static constant is made
 * through register, which appends it to registry, and forCode searches that list in order. A code
 * with no registered entry gets a new, unregistered instance whose name is a prefix followed by
 * the number, so forCode never returns null.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class NamedCode {
    final int code;
    final String name;

    /**
     * Declared before the constants below because static fields initialize in textual order;
     * otherwise register would add to a null list. The capacity of 8 fits the seven constants.
     */
    static List registry = new ArrayList(8);
    
    private NamedCode(int v, String name) {
        super();
        code = v;
        this.name = name;
    }

    public String toString() {
       return name;
    }
    
    /**
     * Linear scan in registration order, so the first entry with a matching code wins. forCode(5)
     * returns STATUS_REQUEST itself, while forCode(6) builds a fresh object on each call, so
     * comparing by identity fails for unknown codes.
     */
    static NamedCode forCode(int code) {
        for (Iterator ncs = registry.iterator();
              ncs.hasNext();
             ) {
              NamedCode nc = (NamedCode) ncs.next();

              if (nc.code == code)
                        return nc;
        }
        return new NamedCode(code, decodeString("")+code);
 }

    static final NamedCode SERVER_NAME = register(0, decodeString(""));
    static final NamedCode MAX_FRAGMENT_LENGTH = register(1, decodeString(""));
    static final NamedCode CLIENT_CERTIFICATE_URL = register(2, decodeString(""));
    static final NamedCode TRUSTED_CA_KEYS = register(3, decodeString(""));
    static final NamedCode TRUNCATED_HMAC = register(4, decodeString(""));
    static final NamedCode STATUS_REQUEST = register(5, decodeString(""));
    /**
     * 0xff01 is 65281, far from the run 0 to 5 above, so the codes are sparse and lookup scans the
     * list instead of indexing by code.
     */
    static final NamedCode RENEGOTIATION_INFO = register(0xff01, decodeString(""));

    private static NamedCode register(int v, String name) {
        NamedCode nc = new NamedCode(v, name);
        registry.add(nc);
        return nc;
    }

    // each character is XORed with a repeating five-value key
    private static String decodeString(String s) {
        // The key cycles with index modulo 5; for example, index 9 gives 9 % 5 = 4 and so key 120.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
