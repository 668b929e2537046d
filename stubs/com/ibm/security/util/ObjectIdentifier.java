// Stand-in for an outside library class: an object identifier, kept in dotted form.
package com.ibm.security.util;

public final class ObjectIdentifier {
    private final String dotted;

    /**
     * No check is made here; the library constructor rejects a malformed dotted string.
     */
    public ObjectIdentifier(String dotted) {
        this.dotted = dotted;
    }

    @Override
    public String toString() {
        return dotted;
    }
}
