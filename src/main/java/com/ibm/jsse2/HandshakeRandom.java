/*
 * Builds, reads, writes and prints the 32-byte handshake nonce. A locally made nonce is
 * SecureRandom output whose first four bytes are then overwritten with the current time in whole
 * seconds, big-endian. A received nonce is read as 32 raw bytes, and write sends all 32 unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/*
 * The SSL Handshake message nonce
 * 
 */
final class HandshakeRandom {

    byte randomBytes[];

    HandshakeRandom(SecureRandom r) {
        long lTime = System.currentTimeMillis() / 1000;
        int time;

        // Clamps the seconds so the cast to int cannot wrap negative; any time at or past
        // 2147483647 seconds is stored as that value.
        if (lTime < Integer.MAX_VALUE)
            time = (int) lTime;
        else
            time = Integer.MAX_VALUE;

        randomBytes = new byte[32];
        r.nextBytes(randomBytes);

        // put the first 4 bytes as the time..
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
    }

    HandshakeRandom(HandshakeInput s) throws IOException {
        randomBytes = new byte[32];
        s.read(randomBytes, 0, 32);
    }

    void write(HandshakeOutput s) throws IOException {
        s.write(randomBytes, 0, 32);
    }

    void print(PrintStream p) {
        int time;

        // Masking with 0xff stops sign extension; bytes 0x12 0x34 0x56 0x78 give 0x12345678.
        time = (((randomBytes[0] & 0xff) << 24) + ((randomBytes[1] & 0xff) << 16)
                + ((randomBytes[2] & 0xff) << 8) + (randomBytes[3] & 0xff));
        p.print(decode("") + time + " ");
        p.print(decode(""));
        for (int i = 4; i < 32; i++) {
            // A separator goes before every byte except the first of the 28 random ones.
            if (i != 4)
                p.print(decode(""));
            p.print(randomBytes[i] & 0xff);
        }
        p.println(decode(""));
    }

    // decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
