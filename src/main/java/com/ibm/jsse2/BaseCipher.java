/*
 * Builds and drives the per-connection bulk ciphers: create checks that a suite's cipher is
 * allowed, then returns either the shared pass-through NullCipher or a JceCipher built around a
 * JCE Cipher. For block ciphers, the outgoing side calls update, which appends padding in place
 * and encrypts in place. The incoming side calls doFinal, which decrypts in place and then strips
 * and checks that padding. The check is stricter from TLS_V1 on, which is why each cipher keeps
 * its protocol version. String constants are stored encoded and are rebuilt by XOR helpers at run
 * time.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base (abstract) class for the bulk ciphers of a connection.
 **/
abstract class BaseCipher implements CipherSuiteConstants {

    /**
     * Read only by unpad, where it selects how strictly padding is checked.
     */
    final ProtocolVersion version;

    BaseCipher(ProtocolVersion version) {
	this.version = version;
    }

    abstract int paddedLength(int inputLength);
    abstract int update(byte[] buffer, int offset, int length);
    abstract int doFinal(byte[] buffer, int offset, int length)
		   throws BadPaddingException;

    /**
     * Matches by identity against the suite constants, so only those exact BulkCipher objects are
     * recognised, and any other value falls through to the final exception.
     */
    static BaseCipher create(ProtocolVersion version, CipherSuite.BulkCipher cipher,
	byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException
    {
	// Checked before any matching, so a disallowed cipher is rejected even if it is the null
	// cipher.
	if (cipher.allowed == false) {
	    throw new NoSuchAlgorithmException(
				decode("")
				+ cipher);
	}
	
	if (cipher == NULL_CIPHER) {
	    return NullCipher.getInstance();
	} else if (cipher == RC4_40_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == RC2_40_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == DES40_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == DES_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == TRIPLE_DES_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == RC4_128_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == AES128_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else if (cipher == AES256_CIPHER) {
	    return JceCipher.createCipher(version, cipher.name, decode(""),
		    key, iv, encrypt);
	} else {
	    throw new NoSuchAlgorithmException(
				decode("") +
				cipher);
	}
    }
	
    /**
     * Does this cipher use a stream for processing?
     */
    abstract boolean isStreamCipher();

    /*
     * Turns an encoded string constant back into its text.
     */
    private static String decode(String s) {
	// XORs each char with one of five fixed values, chosen by index mod 5. Because XOR undoes
	// itself, running the result through again gives back the input, and an empty input returns an
	// empty string.
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 19;
		break;
	    case 1:
		mask = 87;
		break;
	    case 2:
		mask = 69;
		break;
	    case 3:
		mask = 20;
		break;
	    default:
		mask = 48;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars);
    }

    /*
     * Implementation of the BaseCipher API using a JCE Cipher.
     */
    static class JceCipher extends BaseCipher {

	private Cipher cipher;     // JCE Cipher
	/**
	 * Zero turns off padding in update, doFinal and paddedLength.
	 */
	private int blockSize;    // 0 if stream cipher
	private String transformation;	// Cipher transform string
	private String algorithm;	// Cipher name
	private boolean stream;  	// is this a stream cipher? 

	JceCipher(ProtocolVersion version, String algorithm, String transform)
			throws NoSuchAlgorithmException {
	    super(version);
	    cipher = CryptoFactory.createCipher(transform);
	    blockSize = cipher.getBlockSize();
	    // A reported block size of 1 is treated like a stream cipher, so no padding is added or
	    // removed.
	    if (blockSize == 1) {
		blockSize = 0;
	    }
	    this.transformation = transform;
	    String[] s = transformation.split("");
	    // The stream flag is set apart from blockSize, from a case-insensitive match on the second
	    // split element; it is false when splitting yields one element or fewer.
	    stream = s.length>1? decodeJceString("").equalsIgnoreCase(s[1]):false;
	    this.algorithm = algorithm;
	}

	static BaseCipher createCipher(ProtocolVersion version,
		String algorithm, String transform, byte[] key, byte[] iv,
		boolean encrypt) throws NoSuchAlgorithmException {
		
	    // Any failure while building or initialising is rethrown as NoSuchAlgorithmException with
	    // the original as its cause, so callers handle one checked type.
	    try {
		JceCipher base = new JceCipher(version, algorithm, transform);
		base.init(key, iv, encrypt);
		return base;
	    } catch (Exception e) {
	    	// catch all exceptions.
	    	NoSuchAlgorithmException rethrow = new NoSuchAlgorithmException(decodeJceString("") + algorithm);
		    rethrow.initCause(e);
		    throw rethrow;
	
	    } catch (ExceptionInInitializerError e){
		// catches exceptions in <clinit>
		NoSuchAlgorithmException rethrow = new NoSuchAlgorithmException(
			decodeJceString("") + algorithm);
		// ExceptionInInitializerError is an Error, not an Exception, so the first catch cannot see
		// it.
		rethrow.initCause(e);
		throw rethrow;
	}
    }

     

	public String toString() {
		return decodeJceString("") + algorithm;
	}

	void init(byte[] key, byte[] iv, boolean encrypt)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		SecureRandom sr;
		try {
			// A failure to get the random source is turned into an unchecked RuntimeException and
			// is not reported as a key problem.
			sr = CryptoFactory.getSecureRandom(decodeJceString(""));
		} catch (Exception e) {
			throw new RuntimeException(decodeJceString("") + e);
		}
		// The key algorithm is the part of the transformation before '/'.
		int slash = transformation.indexOf('/');
		// With no '/', the whole transformation is the key algorithm; for example
		// "AES/CBC/NoPadding" gives "AES".
		if (slash == -1) {
			slash = transformation.length();
		}
		String keyAlgorithm = transformation.substring(0, slash);
		SecretKeySpec spec = new SecretKeySpec(key, keyAlgorithm);
		AlgorithmParameterSpec params = null;
		// A null iv leaves params null, and the cipher is initialised without parameters.
		if (iv != null) {
			if (keyAlgorithm.equalsIgnoreCase(decodeJceString(""))) {
				// The effective key size is the full key length in bits, so a 5-byte key gives 40.
				int effectiveKeyBits = key.length * 8;
				params = new RC2ParameterSpec(effectiveKeyBits, iv);
			} else {
				params = new IvParameterSpec(iv);
			}
		}
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		cipher.init(mode, spec, params, sr);
	}

	/**
	 * The caller must size buf so that offset plus paddedLength(count) fits, because padding is
	 * written past count before the data is encrypted in place.
	 */
	int update(byte[] buf, int offset, int count) {
		try {
			if (blockSize != 0) {
				count = pad(buf, offset, count, blockSize);
			}
			// The dump shows the padded plaintext as it is before encryption.
			if (debug != null && Debug.isEnabled(decodeJceString(""))) {
				try {
					HexDumpEncoder hd = new HexDumpEncoder();
					System.out.println(decodeJceString("")
							+ count);
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					hd.encodeBuffer(new ByteArrayInputStream(buf, offset, count), bOut);
					System.out.println(bOut.toString(decodeJceString("")));
				} catch (IOException e) {
				}
			}
			int n = cipher.update(buf, offset, count, buf, offset);
			// In-place encryption must give back exactly as many bytes as it took in; any other
			// count is treated as a provider fault.
			if (n != count) {
				throw new RuntimeException(decodeJceString("") + cipher.getProvider().getName());
			}
			return n;
		} catch (ShortBufferException e) {
			// should never happen
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}

	/**
	 * This uses cipher.update and not Cipher.doFinal, so the cipher keeps its chaining state from
	 * one call to the next. The result is the data length after padding is removed.
	 */
	int doFinal(byte[] buf, int offset, int count) throws BadPaddingException {
		try {
			int n = cipher.update(buf, offset, count, buf, offset);
			if (n != count) {
				throw new RuntimeException(decodeJceString("") + cipher.getProvider().getName());
			}
			if (debug != null && Debug.isEnabled(decodeJceString(""))) {
				try {
					HexDumpEncoder hd = new HexDumpEncoder();
					System.out.println(decodeJceString("") + n);
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					hd.encodeBuffer(new ByteArrayInputStream(buf, offset, n),
							bOut);
					System.out.println(bOut.toString(decodeJceString("")));
				} catch (IOException e) {
				}
			}
			if (blockSize != 0) {
				// Padding is removed only after the whole input has been decrypted and dumped.
				n = unpad(buf, offset, n, blockSize, version);
			}
			return n;
		} catch (ShortBufferException e) {
			// should never happen
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}

	boolean isStreamCipher(){
		return stream;
	}
	
	/*
	 * Add padding to the last fragment;
	 *
	 * Return the new length of the data, including the padding.
	 */
	static int pad(byte[] buf, int offset, int len, int blockSize) {
		// compute the padding length
		int newlen = len + 1;
		// Rounds len+1 up to a multiple of blockSize. For example, len 20 with block 8 gives 21,
		// then 28, then 24, so padding is 4 and four bytes of value 3 are written. With len 23, 24
		// is already a multiple, so one byte of value 0 is added.
		if (newlen % blockSize != 0) {
			newlen += blockSize - 1;
			newlen -= newlen % blockSize;
		}
		byte padding = (byte) (newlen - len);
		// The buffer size is checked before anything is written, so a buffer that is too small is
		// left unchanged.
		if (buf.length < (offset + newlen)) {
			throw new IllegalArgumentException(decodeJceString(""));
		}
		// padding
		offset += len;
		for (int i = 0; i < padding; i++) {
			buf[offset++] = (byte) (padding - 1);
		}
		return newlen;
	}

	/*
	 * Return the length of buffer after padding
	 */
	int paddedLength(int length) {
		// Uses the same rounding as pad without writing anything. A stream cipher returns length
		// unchanged.
		int newlen = length;
		if (blockSize != 0) {
			newlen = length + 1;
			if (newlen % blockSize != 0) {
				newlen += blockSize - 1;
				newlen -= newlen % blockSize;
			}
		}
		return newlen;
	}

	/*
	 * Return the length of buffer after removing padding
	 */
	static int unpad(byte[] buf, int offset, int len, int blockSize,
			ProtocolVersion version) throws BadPaddingException {
		// The last byte gives the count of padding bytes before it. For example, len 24 with a
		// last byte of 3 gives 23 - 3 = 20 data bytes.
		int newlen = len - 1;

		offset += newlen;
		int padding = buf[offset] & 0x0ff;
		newlen -= padding;

		// This is true when the stated padding is longer than the data that is present.
		boolean bad = newlen < 0;
		if (version.code >= ProtocolVersion.TLS_V1.code) {
			// examine every padding byte before deciding
			int checked = Math.min(padding, len - 1);
			int diff = 0;
			for (int i = 1; i <= checked; i++) {
				diff |= (buf[offset - i] & 0x0ff) ^ padding;
			}
			// The non-short-circuit | evaluates both tests before the decision.
			if (bad | (diff != 0)) {
				throw new BadPaddingException(decodeJceString("") + padding);
			}
		} else if (bad || (padding > blockSize)) {
			throw new BadPaddingException(decodeJceString("") + padding);
		}
		return newlen;
	}

	/*
	 * Turns an encoded string constant back into its text.
	 */
	private static String decodeJceString(String s) {
		// This works like the outer decode but uses its own five XOR values.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 122;
				break;
			case 1:
				mask = 119;
				break;
			case 2:
				mask = 38;
				break;
			case 3:
				mask = 89;
				break;
			default:
				mask = 72;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars);
	}

    }

    /**
     * The null object default BaseCipher, which is a pure passthrough.
     */
    static final class NullCipher extends BaseCipher {

	/**
	 * A single shared instance is created eagerly. It holds no state, so one instance can serve
	 * every connection.
	 */
	private static NullCipher instance = new NullCipher();
	private NullCipher() {
	    // The version is never read here, because only unpad uses it, and this class does no
	    // padding.
	    super(ProtocolVersion.defaultVersion);
	}

	public String toString() {
	    return decodeNullString("");
	}

	/**
	 * Data passes through untouched, and the given length is returned as the processed size.
	 */
	int update(byte[] array, int offset, int length) {
	    return length;
	}

	int doFinal(byte[] array, int offset, int length) {
	    return length;
	}

	/**
	 * No padding is ever added, so the length is unchanged.
	 */
	int paddedLength(int length) {
	    return length;
	}

	static BaseCipher getInstance() {
	    return instance;
	}

	boolean isStreamCipher(){
		return false;
	}

	/*
	 * Turns an encoded string constant back into its text.
	 */
	private static String decodeNullString(String s) {
	    // This uses the same index-mod-5 XOR scheme with a third set of values.
	    char[] chars = s.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int mask;
		switch (i % 5) {
		case 0:
		    mask = 29;
		    break;
		case 1:
		    mask = 111;
		    break;
		case 2:
		    mask = 28;
		    break;
		case 3:
		    mask = 73;
		    break;
		default:
		    mask = 85;
		    break;
		}
		chars[i] = (char) (chars[i] ^ mask);
	    }
	    return new String(chars);
	}

    }

    /**
     * This is the same object that NullCipher.getInstance returns.
     */
    static final BaseCipher NULL_INSTANCE = NullCipher.getInstance();
    /**
     * When this is null, the hex dumps in update and doFinal are skipped.
     */
    static final Debug debug = Debug.create(decode(""));

}
