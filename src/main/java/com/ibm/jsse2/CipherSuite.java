/*
 * Builds a fixed registry of SSL/TLS cipher suites when the class loads, and looks suites up by
 * two-byte wire code or by name. The static block calls register for full suites and registerNull
 * for suites known only by ID. A full suite combines a KeyExchange, a BulkCipher and a MAC picked
 * from its name. Every suite goes into BY_ID, but only allowed ones go into BY_NAME. forCode
 * serves the ID table and makes a disallowed suite for unknown codes, while forName and
 * allowedCipherSuites see only allowed suites. Whether a suite is usable also depends on a
 * per-cipher probe cached inside BulkCipher.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants {

    /**
     * Read once at class load, and every allowed flag set in the constructor uses this value, so a
     * later change to the FIPS setting does not alter which suites are enabled.
     */
    private final static boolean	fipsMode = JsseConfig.isFipsEnabled();

    final static int		SUITE_FLAG_ONE = (1 << 0);

    final static int		PRIORITY_LIMIT = 300;

    final static boolean	ALLOW_ALL = false;
    
    // map suite ID (Integer) to registered suite (CipherSuite)
    // used by forCode()
    private final static Map		BY_ID = new HashMap();
    
    // map name (String) to enabled suite (CipherSuite)
    // used by forName()
    private final static Map		BY_NAME = new HashMap();

    final String name; 
    final int id;
    /**
     * Larger values sort first in compareTo; registered suites use 1 to 950, while ID-only and
     * unregistered suites get 0.
     */
    final int priority;
    
    // the key exchange (authentication) algorithm
    final KeyExchange keyExchange;
    
    // the bulk encryption algorithm
    final BulkCipher cipher;
    
    // the MAC algorithm
    final MacAlgorithm mac;
        
    // true if the bulk cipher is exportable
    final boolean exportable;
    
    // true if this CipherSuite will be used
    final boolean allowed;
    
    /**
     * Assigned at the end of the static block, after registration, so it refers to the registered
     * suite with ID 0 rather than a fresh unregistered one.
     */
    final static CipherSuite NULL_WITH_NULL_NULL;
    
    final static CipherSuite EMPTY_RENEGOTIATION_INFO;
    
    private CipherSuite(String name, int id, int priority, KeyExchange kx,
	    BulkCipher bc, boolean byDefault, boolean fipsApproved) {
	this.name = name;
	this.id = id;
	this.priority = priority;
	this.keyExchange = kx;
	this.cipher = bc;
	this.exportable = bc.exportable;
	// The four suffix tests run in order and the first match wins; any name ending otherwise
	// throws IllegalArgumentException, which during the static block aborts class initialization.
	if (name.endsWith(decodeString(""))) {
	    this.mac = MD5_MAC;
	} else if (name.endsWith(decodeString(""))) {
	    this.mac = SHA_MAC;
	} else if (name.endsWith(decodeString(""))) {
	    this.mac = NULL_MAC;
	} else if (name.endsWith(decodeString(""))) {
	    this.mac = NULL_MAC;
	} else {
	    throw new IllegalArgumentException(decodeString("") + name);
	}

	// Non-short-circuit & of three flags; for example IDs 0 and 255 use NULL_KEY_EXCHANGE, whose
	// allowed is false, so they are never enabled, and in FIPS mode suite 4 (fipsApproved false)
	// drops out while suite 47 stays.
	boolean enabled = byDefault & kx.allowed & bc.allowed;
	if (fipsMode) {
	    enabled &= fipsApproved;
	}
	this.allowed = enabled;
    }
    
    // constructor for suites that are registered by ID only
    private CipherSuite(String name, int id) {
	this.name = name;
	this.id = id;
	// With allowed false, isAvailable returns before cipher is dereferenced, and supports sees the
	// null cipher as non-AES and returns true.
	this.allowed = false;
	this.priority = 0;
	this.keyExchange = null;
	this.cipher = null;
	this.mac = null;
	this.exportable = false;
    }

    boolean isAvailable() {
	return this.allowed && cipher.isAvailable();
    }

    // AES suites need at least ProtocolVersion.TLS_V1
    boolean supports(ProtocolVersion version) {
	if (version.code >= ProtocolVersion.TLS_V1.code) {
	    return true;
	}
	// Below TLS 1.0 only the two AES ciphers are rejected: suite 47 (AES128_CIPHER) gives false
	// there, suite 10 (TRIPLE_DES_CIPHER) gives true.
	return (cipher != AES128_CIPHER) && (cipher != AES256_CIPHER);
    }

    public int compareTo(Object obj) {
	// Reversed subtraction makes higher priority sort first: comparing the 950 suite with the 930
	// suite gives 930 - 950 = -20, so 950 comes first.
	return ((CipherSuite)obj).priority - this.priority;
    }
    
    public String toString() {
	return this.name;
    }

    static CipherSuite forName(String suiteName) {
	if (suiteName == null) {
	    throw new IllegalArgumentException(decodeString(""));
	}
	// A three-character prefix is swapped for another before lookup, so two spellings of a name
	// resolve to the same entry.
	if (suiteName.startsWith(decodeString(""))) {
	    suiteName = decodeString("") + suiteName.substring(3);
	}
	CipherSuite suite = (CipherSuite)BY_NAME.get(suiteName);
	// BY_NAME holds only allowed suites, so the allowed check repeats that rule; any miss or null
	// name throws IllegalArgumentException rather than returning null.
	if ((suite != null) && suite.allowed) {
	    return suite;
	}
	String extra = "";
	// Reads the FIPS setting afresh at call time instead of using the cached fipsMode, and only
	// adds text to the error message.
	if (JsseConfig.isFipsEnabled()) {
	    extra = decodeString("");
	}
	throw new IllegalArgumentException(decodeString("") + suiteName + extra);
    }

    /**
    * Return the CipherSuite with the given ID. If there is no such CipherSuite,
    * return a new unregistered CipherSuite for that ID.
    */
    static CipherSuite forCode(int byte1, int byte2) {
	// Masking turns sign-extended bytes into 0..255, so forCode(-1, -2) and forCode(0xff, 0xfe)
	// both give id 65278.
	byte1 &= 0xff;
	byte2 &= 0xff;
	int id = (byte1 << 8) | byte2;
	CipherSuite suite = (CipherSuite) BY_ID.get(new Integer(id));
	// Unknown codes are not stored, so each call returns a new object with allowed false; the hex
	// parts are not zero-padded, so (0x0a, 0x05) yields the digits "a" and "5".
	if (suite == null) {
	    // create an unregistered suite for undefined ciphersuites
	    String n1 = Integer.toString(byte1, 16);
	    String n2 = Integer.toString(byte2, 16);
	    String n = decodeString("") + n1 + decodeString("") + n2;
	    suite = new CipherSuite(n, id);
	}
	return suite;
    }

    static Collection allowedCipherSuites() {
	// Returns the live values view of BY_NAME in hash order, not priority order; callers wanting
	// preference order must sort it with compareTo.
	return BY_NAME.values();
    }

    //--------------------------------------------------------------------------

    static final class KeyExchange {

	final String name;
	final boolean allowed;
	
	KeyExchange(String name, boolean allowed) {
	    this.name = name;
	    this.allowed = allowed;
	}
	
	public String toString() {
	    return this.name;
	}
    }
    
    //--------------------------------------------------------------------------
    
    static final class BulkCipher {

	/**
	 * Keyed by BulkCipher instance; BulkCipher does not override equals or hashCode, so entries
	 * match by identity.
	 */
	private final static Map availableCache = new HashMap(8);

	final String name;
	final boolean allowed;
	final int keySize;
	/**
	 * Exportable ciphers expand short key material: DES40_CIPHER has keySize 5 and expandedKeySize
	 * 8; non-exportable ciphers use keySize for both.
	 */
	final int expandedKeySize;
	final int ivSize;
	final boolean exportable;
				 
	/**
	 * Constructor for exportable ciphers
	 * @param name algorithm name
	 * @param keySize size of cipher key material in bytes
	 * @param expandedKeySize size of expanded cipher key material in bytes
	 * @param ivSize size of IV in bytes
	 * @param allowed true if the cipher may be used, false otherwise
	 */
	BulkCipher(String name, int keySize, int expandedKeySize, int ivSize, boolean allowed) {
	    this.name = name;
	    this.keySize = keySize;
	    this.ivSize = ivSize;
	    this.allowed = allowed;
	    this.expandedKeySize = expandedKeySize;
	    this.exportable = true;
	}
	
	/**
	 * Constructor for non-exportable ciphers
	 * @param name algorithm name
	 * @param keySize size of cipher key material in bytes
	 * @param ivSize size of IV in bytes
	 * @param allowed true if the cipher may be used, false otherwise
	 */	
	BulkCipher(String name, int keySize, int ivSize, boolean allowed) {
	    this.name = name;
	    this.keySize = keySize;
	    this.ivSize = ivSize;
	    this.allowed = allowed;
	    this.expandedKeySize = keySize;
	    this.exportable = false;
	}
        
	BaseCipher createCipher(ProtocolVersion version, byte[] key,
		byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
	    return BaseCipher.create(version, this, key, iv, encrypt);
	}

	/**
	 * Only AES256_CIPHER is probed by building a cipher; every other allowed cipher is assumed
	 * available.
	 */
	boolean isAvailable() {
	    if (!this.allowed) {
		return false;
	    }
	    if (this == AES256_CIPHER) {
		return probeAvailable(this);
	    } else {
		return true;
	    }
	}
	
	static synchronized void clearCache() {

	}
	
	/**
	 * Synchronized on the class, so concurrent probes share one cache and at most one builds a
	 * cipher at a time.
	 */
	private static synchronized boolean probeAvailable(BulkCipher bc) {
	    Boolean cached = (Boolean)availableCache.get(bc);
	    if (cached != null) {
		return cached;
	    }
	    // available means whether we can instantiate a cipher object
	    boolean available = false;
	    try {
		// Buffers sized from the cipher's own fields, so the probe fails only when the algorithm
		// is missing, not because of wrong lengths.
		byte[] key = new byte[bc.expandedKeySize];
		byte[] iv = new byte[bc.ivSize];
		bc.createCipher(ProtocolVersion.defaultVersion, key, iv, true);
		available = Boolean.TRUE;
	    } catch (NoSuchAlgorithmException e) {
		available = Boolean.FALSE;
	    }
	    // Only a NoSuchAlgorithmException result is cached as false; any other exception from
	    // createCipher propagates and leaves nothing cached, so the next call probes again.
	    availableCache.put(bc, available);
	    return available;
	}
	
	public String toString() {
	    return this.name;
	}
    }	
    
    //--------------------------------------------------------------------------
    
    static final class MacAlgorithm {
	
	final String name;
	final int hashSize;
	
	MacAlgorithm(String name, int size) {
	    this.name = name;
	    this.hashSize = size;
	}
	
	SslMac createMac(ProtocolVersion version, byte[] secret)
		throws NoSuchAlgorithmException {
	    return new SslMac(this, version, secret);
	}
	
	public String toString() {
	    return this.name;
	}
    }
    
    //--------------------------------------------------------------------------
    
    // register a ciphersuite in the public tables
    private static void register(String name, int id, int priority, KeyExchange keyExchange,
	    BulkCipher cipher, boolean byDefault, boolean fipsApproved) {
	CipherSuite entry = new CipherSuite(name, id, priority, keyExchange,
		cipher, byDefault, fipsApproved);
	// A duplicate ID throws; during the static block this becomes an ExceptionInInitializerError
	// and the class cannot be used.
	if (BY_ID.put(new Integer(id), entry) != null) {
	    throw new RuntimeException(decodeString("") + id + decodeString("") + name);
	}

	// Disallowed suites stay reachable through forCode but never through forName or
	// allowedCipherSuites.
	if (entry.allowed) {
	    if (BY_NAME.put(entry.name, entry) != null) {
		throw new RuntimeException(decodeString("") + id + decodeString("") + name);
	    }
	}
    }
    
    // register a ciphersuite by ID only; such suites are never enabled by name
    private static void registerNull(String name, int id) {
	CipherSuite entry = new CipherSuite(name, id);
	if (BY_ID.put(new Integer(id), entry) != null) {
	    throw new RuntimeException(decodeString("") + id + decodeString("") + name);
	}
    }
    
    //--------------------------------------------------------------------------
    
    // XOR every character with a repeating five-value key;
    // the first character is always processed, so an empty input fails
    private static String decodeString(String encoded) {
	char[] chars = encoded.toCharArray();
	int length = chars.length;
	int index = 0;
	do {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 98;
		break;
	    case 1:
		key = 47;
		break;
	    case 2:
		key = 67;
		break;
	    case 3:
		key = 1;
		break;
	    default:
		key = 116;
		break;
	    }
	    chars[index] = (char) (chars[index] ^ key);
	    index++;
	} while (index < length);
	return new String(chars);
    }
    
    static {
	// register ciphersuites
	register(decodeString(""), 0, 1, NULL_KEY_EXCHANGE, NULL_CIPHER, false, false);
	// Runs after fipsMode, BY_ID and BY_NAME are set, because their declarations come earlier in
	// the text and register needs all three.
	register(decodeString(""), 255, 2, NULL_KEY_EXCHANGE, NULL_CIPHER, false, false);
	register(decodeString(""), 4, 950, RSA_KEY_EXCHANGE, RC4_128_CIPHER, true, false);
	register(decodeString(""), 5, 940, RSA_KEY_EXCHANGE, RC4_128_CIPHER, true, false);
	register(decodeString(""), 47, 930, RSA_KEY_EXCHANGE, AES128_CIPHER, true, true);
	register(decodeString(""), 53, 920, RSA_KEY_EXCHANGE, AES256_CIPHER, true, true);
	register(decodeString(""), 9, 850, RSA_KEY_EXCHANGE, DES_CIPHER, true, false);
	// IDs above 255 need both bytes: forCode(0xfe, 0xfe) gives 254 * 256 + 254 = 65278.
	register(decodeString(""), 65278, 840, RSA_KEY_EXCHANGE, DES_CIPHER, true, false);
	register(decodeString(""), 10, 830, RSA_KEY_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
	register(decodeString(""), 65279, 820, RSA_KEY_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
	register(decodeString(""), 51, 790, DHE_RSA_KEY_EXCHANGE, AES128_CIPHER, true, true);
	register(decodeString(""), 57, 780, DHE_RSA_KEY_EXCHANGE, AES256_CIPHER, true, true);
	register(decodeString(""), 21, 760, DHE_RSA_KEY_EXCHANGE, DES_CIPHER, true, false);
	register(decodeString(""), 22, 750, DHE_RSA_KEY_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
	register(decodeString(""), 50, 740, DHE_DSS_KEY_EXCHANGE, AES128_CIPHER, true, true);
	register(decodeString(""), 56, 730, DHE_DSS_KEY_EXCHANGE, AES256_CIPHER, true, true);
	register(decodeString(""), 102, 720, DHE_DSS_KEY_EXCHANGE, RC4_128_CIPHER, true, false);
	register(decodeString(""), 18, 710, DHE_DSS_KEY_EXCHANGE, DES_CIPHER, true, false);
	register(decodeString(""), 19, 700, DHE_DSS_KEY_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
	register(decodeString(""), 3, 690, RSA_EXPORT_KEY_EXCHANGE, RC4_40_CIPHER, true, false);
	register(decodeString(""), 8, 680, RSA_EXPORT_KEY_EXCHANGE, DES40_CIPHER, true, false);
	register(decodeString(""), 6, 670, RSA_EXPORT_KEY_EXCHANGE, RC2_40_CIPHER, true, false);
	register(decodeString(""), 20, 660, DHE_RSA_KEY_EXCHANGE, DES40_CIPHER, true, false);
	register(decodeString(""), 17, 650, DHE_DSS_KEY_EXCHANGE, DES40_CIPHER, true, false);
	register(decodeString(""), 1, 640, RSA_KEY_EXCHANGE, NULL_CIPHER, true, false);
	register(decodeString(""), 2, 630, RSA_KEY_EXCHANGE, NULL_CIPHER, true, false);
	register(decodeString(""), 52, 620, DH_ANON_KEY_EXCHANGE, AES128_CIPHER, true, true);
	register(decodeString(""), 58, 610, DH_ANON_KEY_EXCHANGE, AES256_CIPHER, true, true);
	register(decodeString(""), 24, 600, DH_ANON_KEY_EXCHANGE, RC4_128_CIPHER, true, false);
	register(decodeString(""), 27, 590, DH_ANON_KEY_EXCHANGE, TRIPLE_DES_CIPHER, true, true);
	register(decodeString(""), 26, 580, DH_ANON_KEY_EXCHANGE, DES_CIPHER, true, false);
	register(decodeString(""), 23, 570, DH_ANON_KEY_EXCHANGE, RC4_40_CIPHER, true, false);
	register(decodeString(""), 25, 560, DH_ANON_KEY_EXCHANGE, DES40_CIPHER, true, false);

	// suites registered by ID only
	registerNull(decodeString(""), 7);
	// ID-only suites get priority 0, allowed false and null algorithms, so forCode resolves them
	// while forName rejects them.
	registerNull(decodeString(""), 11);
	registerNull(decodeString(""), 12);
	registerNull(decodeString(""), 13);
	registerNull(decodeString(""), 14);
	registerNull(decodeString(""), 15);
	registerNull(decodeString(""), 16);
	registerNull(decodeString(""), 28);
	registerNull(decodeString(""), 29);
	registerNull(decodeString(""), 98);
	registerNull(decodeString(""), 99);
	registerNull(decodeString(""), 100);
	registerNull(decodeString(""), 101);
	registerNull(decodeString(""), 30);
	registerNull(decodeString(""), 31);
	registerNull(decodeString(""), 32);
	registerNull(decodeString(""), 33);
	registerNull(decodeString(""), 34);
	registerNull(decodeString(""), 35);
	registerNull(decodeString(""), 36);
	registerNull(decodeString(""), 37);
	registerNull(decodeString(""), 38);
	registerNull(decodeString(""), 39);
	registerNull(decodeString(""), 40);
	registerNull(decodeString(""), 41);
	registerNull(decodeString(""), 42);
	registerNull(decodeString(""), 43);
	registerNull(decodeString(""), 65504);
	registerNull(decodeString(""), 65505);

	// Must follow registration; before it, forCode(0, 0) would return a new unregistered suite
	// instead of the one with ID 0.
	NULL_WITH_NULL_NULL = forCode(0, 0);
	// SCSV
	EMPTY_RENEGOTIATION_INFO = forCode(0, 255);
    }
}
