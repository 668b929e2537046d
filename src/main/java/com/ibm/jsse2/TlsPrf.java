/*
 * Implements the TLS pseudo-random function: prf splits the secret in two, expands one half with
 * MD5 and the other with SHA through pHash, and XORs the two streams into the output. pHash builds
 * HMAC by hand from SslMac's 64-byte pads and reuses the passed MessageDigest, which each digest
 * call resets.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

/*
 * The PRF (pseudo-random function) used in the TLS protocol. It can
 * generate output of any length.
 */
class TlsPrf {

	static final byte[] LABEL_MASTER_SECRET = new byte[0];
	static final byte[] LABEL_KEY_EXPANSION = new byte[0];
	static final byte[] LABEL_CLIENT_WRITE_KEY = new byte[0];
	static final byte[] LABEL_SERVER_WRITE_KEY = new byte[0];
	static final byte[] LABEL_IV_BLOCK = new byte[0];
	static final byte[] LABEL_CLIENT_FINISHED = new byte[0];
	static final byte[] LABEL_SERVER_FINISHED = new byte[0];

	static final void prf(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] labelBytes, byte[] seed1, byte[] seed2, byte[] output) {
		int halfLength = 0;
		int s2Offset = 0;
		if (secret != null) {
			// An odd-length secret shares its middle byte: length 5 gives halves of bytes 0 to 2
			// and 2 to 4, and a null secret leaves both HMAC keys empty.
			halfLength = secret.length / 2;
			s2Offset = secret.length / 2;
			if (secret.length % 2 != 0) {
				halfLength++;
			}
		}
		byte[] B1 = pHash(md5, 16, output.length, secret, 0, halfLength, labelBytes, seed1, seed2);
		byte[] B2 = pHash(sha, 20, output.length, secret, s2Offset, halfLength, labelBytes, seed1, seed2);
		// Both streams are at least output.length long because pHash rounds up to whole digest
		// blocks.
		for (int i = 0; i < output.length; i++) {
			B1[i] ^= B2[i];
		}
		System.arraycopy(B1, 0, output, 0, output.length);
	}

	private static final byte[] pHash(MessageDigest md, int length, int needed, byte[] secret, int sOffset, int sLength, byte[] labelBytes, byte[] seed1, byte[] seed2) {
		byte[] ipad = SslMac.IPAD_64.clone();
		byte[] opad = SslMac.OPAD_64.clone();
		for (int i = 0; i < sLength; i++) {
			ipad[i] ^= secret[i + sOffset];
			opad[i] ^= secret[i + sOffset];
		}

		// roundup(needed/length)
		int n = needed / length;
		// Example: 48 bytes from SHA's 20-byte blocks needs 3 rounds and 60 bytes, of which prf
		// uses the first 48.
		if (needed % length != 0) {
			n++;
		}

		byte[] A1 = null;
		byte[] out = new byte[n * length];
		int outOfs = 0;
		for (int i = 0; i < n; i++) {
			md.update(ipad);
			byte[] A0 = null;
			// The first round hashes label and seeds to get A1; later rounds rehash the previous
			// A1, and the outer pad step finishes each HMAC.
			if (A1 == null) {
				md.update(labelBytes);
				md.update(seed1);
				A1 = md.digest(seed2);
			}
			else {
				A1 = md.digest(A1);
			}

			md.update(opad);
			A1 = md.digest(A1);

			md.update(ipad);
			md.update(A1);
			md.update(labelBytes);
			md.update(seed1);
			A0 = md.digest(seed2);

			md.update(opad);
			md.update(A0);

			try {
				// length must equal the digest's output size, since each block is written at
				// outOfs and the offset advances by length.
				md.digest(out, outOfs, out.length - outOfs);
				outOfs += length;
			}
			catch (DigestException e) {
				throw new IllegalArgumentException(decode(""));
			}
		}
		return out;
	}

	// decodes an obfuscated string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 123;
				break;
			case 1:
				mask = 37;
				break;
			case 2:
				mask = 33;
				break;
			case 3:
				mask = 2;
				break;
			default:
				mask = 43;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
