/*
 * Signs or verifies data through a wrapped java.security.Signature, with an optional combined mode
 * chosen in the constructors by matching the key algorithm or the algorithm name against a string
 * constant. In combined mode, update calls send the bytes to two MessageDigest instances from
 * CryptoFactory instead of to the signature. sign or verify then joins the two digest outputs into
 * one 36-byte block and passes that block to the signature. Callers initialize with initForSign or
 * initForVerify, stream data with update, then finish with sign or verify. The fresh flag records
 * whether the digests hold unsigned data, so signing setup resets them only when needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class CombinedSignature {
    private Signature signature;
    private MessageDigest sha;
    private MessageDigest md5;
    boolean combined = false;
    /**
     * True when the digests hold no data since their last reset or final digest; update clears it,
     * while digestCombined and resetDigests set it again.
     */
    private boolean fresh;

    CombinedSignature(PrivateKey key, String alg) throws NoSuchAlgorithmException {
        this.signature = CryptoFactory.getSignature(key, alg);
        if (key.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
            this.combined = true;
            this.md5 = CryptoFactory.getMd5Digest();
            this.sha = CryptoFactory.getShaDigest();
            this.fresh = true;
        }
    }

    CombinedSignature(String alg) throws NoSuchAlgorithmException {
        this.signature = CryptoFactory.createSignature(alg);
        // Unlike the key-based constructor, this compares the algorithm name case-sensitively.
        if (alg.equals(decodeString(""))) {
            this.combined = true;
            this.md5 = CryptoFactory.getMd5Digest();
            this.sha = CryptoFactory.getShaDigest();
            this.fresh = true;
        }
    }

    /**
     * Replaces the digests that combined-mode updates and digestCombined use; the fresh flag is
     * left unchanged here.
     */
    void setDigests(MessageDigest md5, MessageDigest sha) {
        this.md5 = md5;
        this.sha = sha;
    }

    private void resetDigests() {
        if (!this.fresh) {
            this.md5.reset();
            this.sha.reset();
            this.fresh = true;
        }
    }

    void initForVerify(PublicKey key) throws InvalidKeyException {
        this.signature.initVerify(key);
    }

    /**
     * In combined mode the digests are reset first, so bytes left from an earlier unfinished
     * signing do not end up in this signature.
     */
    void initForSign(PrivateKey key) throws InvalidKeyException {
        if (this.combined) {
            resetDigests();
        }
        this.signature.initSign(key);
    }

    void initForSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        if (this.combined) {
            resetDigests();
        }
        this.signature.initSign(key, random);
    }

    /**
     * In combined mode the signature itself receives no data until sign or verify hands it the
     * joined digests.
     */
    void update(byte b) throws SignatureException {
        if (this.combined) {
            this.fresh = false;
            this.md5.update(b);
            this.sha.update(b);
            return;
        }
        this.signature.update(b);
    }

    void update(byte[] input) throws SignatureException {
        update(input, 0, input.length);
    }

    void update(byte[] input, int offset, int len) throws SignatureException {
        if (this.combined) {
            this.fresh = false;
            this.md5.update(input, offset, len);
            this.sha.update(input, offset, len);
            return;
        }
        this.signature.update(input, offset, len);
    }

    /**
     * MessageDigest.digest(buf, offset, len) writes each result into its slice (bytes 0 to 15,
     * then 16 to 35) and resets that digest, which is why fresh becomes true again. A slice
     * shorter than a digest's output raises DigestException. The method returns null when not
     * combined, but sign and verify call it only in combined mode.
     */
    private byte[] digestCombined() throws DigestException {
        if (this.combined) {
            byte[] combinedDigest = new byte[36];
            this.md5.digest(combinedDigest, 0, 16);
            this.sha.digest(combinedDigest, 16, 20);
            this.fresh = true;
            return combinedDigest;
        }
        return null;
    }

    /**
     * Checked digest failures are rewrapped as SignatureException with the original as cause, so
     * callers see a single exception type.
     */
    byte[] sign() throws SignatureException {
        if (this.combined) {
            try {
                this.signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                throw ((SignatureException) new SignatureException().initCause(gse));
            }
        }
        return this.signature.sign();
    }

    boolean verify(byte[] sig) throws SignatureException {
        if (this.combined) {
            try {
                this.signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                throw ((SignatureException) new SignatureException().initCause(gse));
            }
        }
        return this.signature.verify(sig, 0, sig.length);
    }

    boolean verify(byte[] sig, int offset, int len) throws SignatureException {
        if (this.combined) {
            try {
                this.signature.update(digestCombined());
            } catch (GeneralSecurityException gse) {
                throw ((SignatureException) new SignatureException().initCause(gse));
            }
        }
        return this.signature.verify(sig, offset, len);
    }

    // Reverses the XOR masking applied to obfuscated string constants
    private static String decodeString(String s) {
        // Each char is XORed with one of five masks chosen by its index modulo 5, so index 7 uses
        // the mask from case 2; applying the same masks again restores the input.
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
