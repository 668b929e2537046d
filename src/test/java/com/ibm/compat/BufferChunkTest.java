/*
 * Tests BufferChunk's digest and cipher helpers on the remaining bytes of heap and direct buffers,
 * using a helper instance built over an empty buffer. The source is a slice holding 5 filler bytes
 * ahead of 32 random bytes, and for heap buffers it has a nonzero array offset, so the helpers
 * must honour position, limit and offset. Each test compares against a one-shot JDK computation
 * over DATA and checks that the source position stays at 5.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BufferChunkTest {
    private static final byte[] DATA = new byte[32];

    static {
        // A fixed seed gives the same data on every run.
        new Random(7).nextBytes(DATA);
    }

    private static final BufferChunk HELPERS = BufferChunk.toChunk(ByteBuffer.allocate(0));

    @ParameterizedTest(name = "direct={0}")
    @ValueSource(booleans = {false, true})
    void digestUpdateHashesRemainingBytes(boolean direct) throws Exception {
        ByteBuffer source = source(direct);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HELPERS.digestUpdate(digest, source);

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), digest.digest());
        assertEquals(5, source.position());
    }

    @ParameterizedTest(name = "direct={0}")
    @ValueSource(booleans = {false, true})
    void cipherUpdateAppendsCipherTextOfRemainingBytes(boolean direct) throws Exception {
        // 32 bytes make exactly two AES blocks, so NoPadding accepts them.
        byte[] expected = aes().doFinal(DATA);
        ByteBuffer source = source(direct);
        ByteBuffer output = ByteBuffer.allocate(2 * DATA.length);
        HELPERS.cipherUpdate(aes(), source, output);

        // cipherUpdateLength also writes into output. Each call uses a fresh cipher, so the second
        // 32 bytes equal the first, and the call returns the 32 bytes it added.
        assertEquals(DATA.length, HELPERS.cipherUpdateLength(aes(), source, output));
        assertEquals(5, source.position());
        assertArrayEquals(expected, Arrays.copyOfRange(output.array(), 0, DATA.length));
        assertArrayEquals(expected, Arrays.copyOfRange(output.array(), DATA.length, 2 * DATA.length));
    }

    @Test
    void cipherUpdateOfNoBytesAddsNothing() throws Exception {
        ByteBuffer output = ByteBuffer.allocate(DATA.length);
        HELPERS.cipherUpdate(aes(), ByteBuffer.allocate(0), output);

        // With empty input, nothing is added and output's position stays at 0.
        assertEquals(0, HELPERS.cipherUpdateLength(aes(), ByteBuffer.allocate(0), output));
        assertEquals(0, output.position());
    }

    /** DATA from position 5 to the limit, after other bytes; the heap buffer also starts at array offset 3. */
    private static ByteBuffer source(boolean direct) {
        // The slice holds 45 bytes. After the 5 fillers and DATA, flip sets the limit to 37, and
        // position 5 leaves exactly the 32 DATA bytes remaining.
        ByteBuffer buffer = (direct ? ByteBuffer.allocateDirect(48) : ByteBuffer.allocate(48)).position(3).slice();
        buffer.put(new byte[] {9, 9, 9, 9, 9}).put(DATA).flip();
        return buffer.position(5);
    }

    private static Cipher aes() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Each call builds a fresh cipher with the same key and IV, so every cipher yields the
        // same ciphertext for DATA.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
