// Stand-in for an outside library type: a DSA private key held on a hardware token.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11DSAPrivateKey extends PrivateKey {
}
