/*
 * Checks TlsPrf.prf against a reference built here from JDK HMACs. The secret is split into two
 * halves, each half is expanded with P_hash over the label plus both seeds, and the two streams
 * are XORed. Inputs come from a Random seeded with the secret length, so each case repeats
 * exactly.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TlsPrfTest {
    /** RFC 2246 section 5: P_MD5(S1, label + seed) XOR P_SHA-1(S2, label + seed). */
    @ParameterizedTest(name = "secret of {0} bytes")
    @ValueSource(ints = {48, 47}) // odd length: the halves share the middle byte
    void prfMatchesHmacComputation(int secretLength) throws Exception {
        Random random = new Random(secretLength);
        // label and the two seeds are drawn after the secret from the same Random, so they differ
        // between the two cases.
        byte[] secret = bytes(random, secretLength);
        byte[] label = bytes(random, 13);
        byte[] seed1 = bytes(random, 32);
        byte[] seed2 = bytes(random, 32);
        byte[] output = new byte[104]; // a whole number of neither MD5 nor SHA-1 blocks
        TlsPrf.prf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"), secret, label, seed1, seed2,
                output);

        ByteArrayOutputStream seed = new ByteArrayOutputStream();
        // prf takes the label and seeds as separate arrays; the reference joins them in that
        // order.
        seed.writeBytes(label);
        seed.writeBytes(seed1);
        seed.writeBytes(seed2);
        // half rounds up. For 48, the halves are bytes 0-23 and 24-47. For 47, they are bytes 0-23
        // and 23-46, sharing byte 23.
        int half = (secretLength + 1) / 2;
        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), seed.toByteArray(), output.length);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secretLength - half, secretLength),
                seed.toByteArray(), output.length);
        // XORs the two streams in place. Both are cut to 104 bytes: MD5 produces 7 blocks (112
        // bytes) and SHA-1 produces 6 blocks (120 bytes) before trimming.
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= sha[i];
        }
        assertArrayEquals(expected, output);
    }

    /** P_hash: HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // a starts as A(1). Each pass computes HMAC over a followed by seed, because update(a)
        // then doFinal(seed) covers both, and then steps a to A(i+1).
        for (byte[] a = mac.doFinal(seed); out.size() < length; a = mac.doFinal(a)) {
            mac.update(a);
            out.writeBytes(mac.doFinal(seed));
        }
        // Trims the last, partial block to the requested length.
        return Arrays.copyOf(out.toByteArray(), length);
    }

    private static byte[] bytes(Random random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
