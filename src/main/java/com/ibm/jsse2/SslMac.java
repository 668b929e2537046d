package com.ibm.jsse2;

import java.security.MessageDigest;

/*
 * Compute the Mac for the SSLv3 and TLSv1 protocols.
 * 
 * The Mac uses a message digest chosen by the MAC algorithm; from TLSv1 on
 * it is computed as an HMAC.
 */
final class SslMac {

	static final SslMac NULL_INSTANCE = new SslMac(
			CipherSuiteConstants.NULL_MAC, null, null);

	// cipher-dependent constant macSize, bytes in mac, depends on hash func
	private int macSize;

	// used for MACing
	private MessageDigest digest;

	private CipherSuite.MacAlgorithm algorithm;

	// secret key
	private byte[] secret;
	private ProtocolVersion version;
	private boolean useHmac;

	// inner pad bytes
	private byte[] innerPad;

	// outer pad bytes
	private byte[] outerPad;

	// sequence number, incremented for each MAC computation
	private long sequence;

	private static final byte IPAD_BYTE = 0x36;
	private static final byte OPAD_BYTE = 0x5c;
	static final byte IPAD_48[] = filledArray(IPAD_BYTE, 48);
	static final byte OPAD_48[] = filledArray(OPAD_BYTE, 48);
	static final byte IPAD_40[] = filledArray(IPAD_BYTE, 40);
	static final byte OPAD_40[] = filledArray(OPAD_BYTE, 40);
	static final byte IPAD_64[] = filledArray(IPAD_BYTE, 64);
	static final byte OPAD_64[] = filledArray(OPAD_BYTE, 64);
	private static final byte EMPTY[] = new byte[0];

	SslMac(CipherSuite.MacAlgorithm algorithm, ProtocolVersion version,
			byte[] secret) {

		this.algorithm = algorithm;
		this.version = version;
		macSize = algorithm.hashSize;

		if (algorithm == CipherSuiteConstants.NULL_MAC) {
			digest = null;
		}
		else if (algorithm == CipherSuiteConstants.MD5_MAC) {
			digest = CryptoFactory.getMd5Digest();

			if (version.code >= ProtocolVersion.TLS_V1.code) {
				useHmac = true;
				innerPad = IPAD_64.clone();
				outerPad = OPAD_64.clone();
			}
			else {
				useHmac = false;
				innerPad = IPAD_48;
				outerPad = OPAD_48;
			}
		}
		else if (algorithm == CipherSuiteConstants.SHA_MAC) {
			digest = CryptoFactory.getShaDigest();

			if (version.code >= ProtocolVersion.TLS_V1.code) {
				useHmac = true;
				innerPad = IPAD_64.clone();
				outerPad = OPAD_64.clone();
			}
			else {
				useHmac = false;
				innerPad = IPAD_40;
				outerPad = OPAD_40;
			}
		}
		else {
			throw new RuntimeException(decode("") + algorithm);
		}

		if (useHmac) {
			for (int i = 0; i < secret.length; i++) {
				innerPad[i] ^= secret[i];
				outerPad[i] ^= secret[i];
			}
		}
		this.secret = secret;
		sequence = 0L;
	}

	int getMacSize() {
		return macSize;
	}

	/*
	 * Compute and return the MAC
	 */
	final byte[] compute(byte type, byte[] data, int offset, int length) {
		if (macSize == 0) {
			// no mac
			return EMPTY;
		}

		if (useHmac) {
			return computeHmac(type, data, offset, length);
		}
		else {
			return computeSsl3(type, data, offset, length);
		}
	}

	/*
	 * SSLv3 MAC: inner hash over secret, pad, sequence number, type, length
	 * and data, then an outer hash over secret, pad and the inner digest.
	 */
	private final byte[] computeSsl3(byte type, byte[] data, int offset,
			int length) {
		digest.update(secret);
		digest.update(innerPad);

		digest.update((byte) (sequence >> 56));
		digest.update((byte) (sequence >> 48));
		digest.update((byte) (sequence >> 40));
		digest.update((byte) (sequence >> 32));
		digest.update((byte) (sequence >> 24));
		digest.update((byte) (sequence >> 16));
		digest.update((byte) (sequence >> 8));
		digest.update((byte) (sequence >> 0));
		sequence++;

		digest.update(type);
		digest.update((byte) (length >> 8));
		digest.update((byte) (length >> 0));
		digest.update(data, offset, length);

		byte[] innerDigest = digest.digest();

		digest.update(secret);
		digest.update(outerPad);
		digest.update(innerDigest);

		return digest.digest();
	}

	/*
	 * Compute the HMAC-based MAC, which also covers the protocol version.
	 */
	private final byte[] computeHmac(byte type, byte[] data, int offset,
			int length) {
		digest.update(innerPad);

		digest.update((byte) (sequence >> 56));
		digest.update((byte) (sequence >> 48));
		digest.update((byte) (sequence >> 40));
		digest.update((byte) (sequence >> 32));
		digest.update((byte) (sequence >> 24));
		digest.update((byte) (sequence >> 16));
		digest.update((byte) (sequence >> 8));
		digest.update((byte) (sequence >> 0));
		sequence++;

		digest.update(type);
		digest.update(version.major);
		digest.update(version.minor);
		digest.update((byte) (length >> 8));
		digest.update((byte) (length >> 0));
		digest.update(data, offset, length);

		byte[] innerDigest = digest.digest();

		digest.update(outerPad);
		digest.update(innerDigest);

		return digest.digest();
	}

	/*
	 * Utility method. Fill the array with the byte val.
	 */
	private static byte[] filledArray(byte val, int size) {
		byte[] array = new byte[size];
		while (size-- > 0) {
			array[size] = val;
		}
		return array;
	}

	// decodes an obfuscated string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 77;
				break;
			case 1:
				mask = 60;
				break;
			case 2:
				mask = 119;
				break;
			case 3:
				mask = 82;
				break;
			default:
				mask = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
