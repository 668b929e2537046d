package com.ibm.jsse2.util;

/**
 * Implemented by keys that can report their own size.
 */
public interface KeySizeProvider {

    /**
     * @return the key size in bits, or a negative value if it is not known.
     */
    int getKeySize();
}
