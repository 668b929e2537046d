/*
 * Works out key sizes in bits and range-checks Diffie-Hellman public values. getKeySize first
 * trusts a key that reports its own size, then falls back by key type: secret-key encoding length,
 * RSA modulus, or the DSA or DH prime. validateKey and validateKeySpec reject null, send DH public
 * keys and specs to one shared range check, and let other inputs pass unchecked.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {
    public static final int getKeySize(Key key) {
        int keySize = -1;

        // A self-reported size is used only when it is zero or more. A negative result or an
        // UnsupportedOperationException falls through to the type checks below.
        if (key instanceof KeySizeProvider) {
            try {
                keySize = ((KeySizeProvider)key).getKeySize();
            } catch (UnsupportedOperationException ue) {}

            if (keySize >= 0) {
                return keySize;
            }

        }

        if (key instanceof SecretKey) {
            SecretKey skey = (SecretKey)key;

            String keyFormat = skey.getFormat();
            // A secret key is measured only when its format equals the fixed decoded name and it
            // has an encoding; for example, 16 encoded bytes give 16 * 8 = 128 bits.
            if (decodeString("").equals(keyFormat) && skey.getEncoded() != null) {
                byte[] keyBytes = skey.getEncoded();

                keySize = keyBytes.length * 8;
            }
        } else if (key instanceof RSAKey) {
            RSAKey rsaKey = (RSAKey)key;
            try {
                // The RSA size is the modulus bit length, so a modulus whose top set bit is bit
                // 2047 gives 2048. If the key cannot supply its modulus, the value set above is
                // kept.
                keySize = rsaKey.getModulus().bitLength();
            } catch (UnsupportedOperationException ue) {}
        } else if (key instanceof DSAKey) {
            DSAKey dsaKey = (DSAKey)key;
            DSAParams params = dsaKey.getParams();
            // A DSA key without parameters keeps the value set above.
            if (params != null) {
                keySize = params.getP().bitLength();
            }
        } else if (key instanceof DHKey) {
            DHKey dhKey = (DHKey)key;
            DHParameterSpec params = dhKey.getParams();
            keySize = params.getP().bitLength();
        }

        // A negative result means the size is unknown, which includes every key type not handled
        // above.
        return keySize;
    }

    public static final void validateKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException(decodeString(""));
        }

        if (key instanceof DHPublicKey) {
            validateDhPublicKey((DHPublicKey)key);
        }
    }

    public static final void validateKeySpec(KeySpec keySpec) throws InvalidKeyException {
        if (keySpec == null) {
            throw new NullPointerException(decodeString(""));
        }

        if (keySpec instanceof DHPublicKeySpec) {
            validateDhPublicKeySpec((DHPublicKeySpec)keySpec);
        }
    }

    private static void validateDhPublicKey(DHPublicKey key) throws InvalidKeyException {
        DHParameterSpec dhParams = key.getParams();
        checkDhPublicValue(dhParams.getP(), dhParams.getG(), key.getY());
    }

    public static void validateDhPublicKeySpec(DHPublicKeySpec keySpec) throws InvalidKeyException {
        checkDhPublicValue(keySpec.getP(), keySpec.getG(), keySpec.getY());
    }

    /**
     * The public value y must lie strictly between 1 and p - 1. With p = 23, y = 1 and y = 22 are
     * rejected, while 2 through 21 pass.
     */
    private static void checkDhPublicValue(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        BigInteger smallest = BigInteger.ONE;
        BigInteger largest = p.subtract(BigInteger.ONE);

        if (y.compareTo(smallest) <= 0) {
            throw new InvalidKeyException(decodeString(""));
        }
        if (y.compareTo(largest) >= 0) {
            throw new InvalidKeyException(decodeString(""));
        }

    }

    private static String decodeString(String message) {
        int key = 5;

        char[] messageChars = message.toCharArray();
        if (key > 1) {
            for (int i = 0; i < messageChars.length; i++) {
                switch (i % key) {
                    case 0:
                        messageChars[i] ^= 0x50;
                        break;
                    case 1:
                        messageChars[i] ^= 0x65;
                        break;
                    case 2:
                        messageChars[i] ^= 0x69;
                        break;
                    case 3:
                        messageChars[i] ^= 0x73;
                        break;
                    default:
                        messageChars[i] ^= 0x36;
                }
            }
        }

        return new String(messageChars);
    }
}
