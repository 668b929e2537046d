/*
 * Exercises two jobs of KeyUtil. getKeySize gives a KeySizeProvider's own answer when it is not
 * negative and otherwise the bit length of the RSA modulus or the DSA/DH prime. The DH
 * public-value range check is shared by validateKey and validateKeySpec. Real keys come from
 * generate(), while SizedRsaKey stands in for a key that reports its own size, so the two size
 * paths can be told apart.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {
    @Test
    void keySizeIsModulusOrPrimeLength() throws Exception {
        assertEquals(1024, KeyUtil.getKeySize(generate("RSA", 1024).getPublic()));
        assertEquals(2048, KeyUtil.getKeySize(generate("DSA", 2048).getPrivate()));
        assertEquals(2048, KeyUtil.getKeySize(generate("DH", 2048).getPublic()));
    }

    @Test
    void keySizeProviderAnswersFirstUnlessNegative() {
        BigInteger modulus = BigInteger.ONE.shiftLeft(1023);
        // The modulus 2^1023 has bit length 1024, so a result of 512 can only come from the
        // provider's getKeySize(). With -1 the provider is passed over and the modulus length 1024
        // is used.
        assertEquals(512, KeyUtil.getKeySize(new SizedRsaKey(512, modulus)));
        assertEquals(1024, KeyUtil.getKeySize(new SizedRsaKey(-1, modulus)));
    }

    @Test
    void dhPublicValueMustLieStrictlyBetweenOneAndPMinusOne() throws Exception {
        DHParameterSpec group = ((DHPublicKey) generate("DH", 2048).getPublic()).getParams();
        BigInteger p = group.getP();
        // For a group with prime p, 2 and p-2 are the smallest and largest values inside the open
        // range (1, p-1), so both must pass through the key path and the spec path alike.
        for (BigInteger y : List.of(BigInteger.TWO, p.subtract(BigInteger.TWO))) {
            KeyUtil.validateKey(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, p, group.getG())));
            KeyUtil.validateKeySpec(new DHPublicKeySpec(y, p, group.getG()));
        }
        // 1 and p-1 are the boundaries themselves; each must be refused both as a built key and as
        // a bare spec.
        for (BigInteger y : List.of(BigInteger.ONE, p.subtract(BigInteger.ONE))) {
            DHPublicKeySpec spec = new DHPublicKeySpec(y, p, group.getG());
            Key key = KeyFactory.getInstance("DH").generatePublic(spec);
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKey(key));
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKeySpec(spec));
        }
    }

    @Test
    void validateKeyPassesNonDhKeys() throws Exception {
        KeyUtil.validateKey(generate("RSA", 1024).getPublic());
    }

    private static KeyPair generate(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /** An RSA key that reports its own size. */
    private record SizedRsaKey(int size, BigInteger modulus) implements Key, RSAKey, KeySizeProvider {
        public int getKeySize() {
            return size;
        }

        public BigInteger getModulus() {
            return modulus;
        }

        public String getAlgorithm() {
            return "RSA";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }
}
