// Stand-in for an outside library class: RSA key-generation settings for a hardware token.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {
    /**
     * Every argument is dropped in this stub, unlike the library class, which keeps these
     * settings.
     */
    public PKCS11RSAKeyPairParameterSpec(int keySize, String name1, String name2, String name3, Boolean flag1,
            Boolean flag2, Boolean flag3, Boolean flag4, Boolean flag5, Object extra) {
    }
}
