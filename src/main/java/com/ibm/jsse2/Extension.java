/*
 * Stores the body array exactly as given, without copying it.
 */
package com.ibm.jsse2;

/*
 * A hello extension: its type and its encoded body.
 */
class Extension {

    final NamedCode type;
    final byte[] body;

    Extension(NamedCode type, byte[] body) {
        this.type = type;
        this.body = body;
    }
}
