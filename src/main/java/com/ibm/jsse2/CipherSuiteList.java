/*
 * Holds an ordered collection of CipherSuite objects and converts it between three forms: suite
 * names given by callers, the 16-bit-length vector of two-byte codes read from and written to
 * handshakes, and a lazily cached name array. Shared default and fallback lists are built once,
 * under the class lock, from the allowed and available suites with priority at least 1. No method
 * here changes a list's suites after construction; withRenegotiation and withoutRenegotiation
 * return new lists built from copies.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {

    private static CipherSuiteList defaultList;
    private static CipherSuiteList fallbackList;

    /**
     * The collection passed to the private constructor is stored as is; its iteration order is the
     * order getNames and write use.
     */
    private final Collection suites;
    /**
     * Filled on the first getNames call and guarded by the instance lock.
     */
    private String[] names;

    private CipherSuiteList(Collection suites) {
	this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
	suites = new ArrayList(1);
	suites.add(suite);
    }

    /**
     * A null array or any unavailable suite throws IllegalArgumentException, so a partly valid
     * array yields no list; an empty array yields an empty list.
     */
    CipherSuiteList(String[] names) {
	if (names == null) {
	    throw new IllegalArgumentException(decode(""));
	}
	this.suites = new ArrayList(names.length);
	boolean initialized = false;
	for (int i = 0; i < names.length; i++) {
	    String name = names[i];
	    CipherSuite suite = CipherSuite.forName(name);
	    // initialize runs at most once per constructor call, on the first unavailable suite;
	    // availability is checked again on the next test before the name is rejected.
	    if (initialized == false && !suite.isAvailable()) {
		initialize();
		initialized = true;
	    }
	    if (!suite.isAvailable()) {
		String msg = "";
		// Extra detail is added to the message only when JsseConfig reports FIPS mode.
		if (JsseConfig.isFipsEnabled()) {
		    msg = decode("");
		}
		throw new IllegalArgumentException(
		        decode("") + name + decode("") + msg);
	    }
	    suites.add(suite);
	}
    }

    CipherSuiteList(HandshakeInput in) throws IOException {
	byte[] buffer = in.readVector16();
	// An odd length is rejected before any code is decoded, so a trailing single byte is never
	// read.
	if ((buffer.length & 1) != 0) {
	    // buffer must hold sequence of 2-byte cipher codes
	    throw new SSLException(decode(""));
	}
	suites = new ArrayList(buffer.length >> 1);
	// Each pair goes to forCode high byte first; for example a 4-byte vector yields 2 suites, from
	// indexes 0-1 and 2-3.
	for (int i = 0; i < buffer.length; i += 2) {
	    suites.add(CipherSuite.forCode(buffer[i], buffer[i + 1]));
	}
    }

    boolean contains(CipherSuite suite) {
	return suites.contains(suite);
    }

    Iterator iterator() {
	return suites.iterator();
    }

    int size() {
	return suites.size();
    }

    synchronized String[] getNames() {
	if (names == null) {
	    names = new String[suites.size()];
	    Iterator iterator = suites.iterator();
	    for (int i = 0; i < names.length; i++) {
		CipherSuite suite = (CipherSuite) iterator.next();
		names[i] = suite.name;
	    }
	}

	// A clone is returned so callers can change their array without touching the cache.
	return names.clone();
    }

    public String toString() {
	return suites.toString();
    }

    void write(HandshakeOutput out) throws IOException {
	// Two bytes per suite; the byte casts keep only the low 8 bits, so id 0x1301 becomes 0x13 at n
	// and 0x01 at n+1.
	byte[] buffer = new byte[suites.size() * 2];
	int n = 0;
	for (Iterator i = suites.iterator(); i.hasNext(); ) {
	    CipherSuite suite = (CipherSuite) i.next();
	    // build bytes identifying suite, MSB first
	    buffer[n+0] = (byte)(suite.id >> 8);
	    buffer[n+1] = (byte)(suite.id >> 0);
	    n += 2;
	}
	out.writeVector16(buffer);
    }

    /**
     * Initialize pluggable cipher suites. Currently does nothing.
     */
    static synchronized void initialize() {
    }

    /**
     * Create a list of the enabled, available cipher suites whose
     * priority is at least the given one.
     */
    private static CipherSuiteList createSuites(int minPriority) {
	// TreeSet orders the result by CipherSuite's natural ordering and drops duplicates, so
	// CipherSuite must be Comparable.
	Set suites = new TreeSet();
	for (Iterator i = CipherSuite.allowedCipherSuites().iterator(); i.hasNext(); ) {
	    CipherSuite suite = (CipherSuite) i.next();
	    if (suite.allowed && suite.priority >= minPriority &&
		    suite.isAvailable()) {
		suites.add(suite);
	    }
	}
	return new CipherSuiteList(suites);
    }

    static synchronized CipherSuiteList getDefault() {
	if (defaultList == null) {
	    // Built on the first call and then shared by every caller; the method lock keeps two
	    // threads from building separate lists.
	    defaultList = createSuites(1);
	}
	return defaultList;
    }

    static synchronized CipherSuiteList getFallback() {
	if (fallbackList == null) {
	    fallbackList = createSuites(1);
	}
	return fallbackList;
    }

    CipherSuiteList withRenegotiation() {
	// Copies first so the receiver keeps its contents; the marker suite is appended at the end
	// only if absent, so repeated calls never add a second one.
	Collection copy = new ArrayList(suites);
	if (!copy.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
	    copy.add(CipherSuite.EMPTY_RENEGOTIATION_INFO);
	}
	return new CipherSuiteList(copy);
    }

    CipherSuiteList withoutRenegotiation() {
	Collection copy = new ArrayList(suites);
	// remove drops only the first occurrence; the other suites keep their order.
	copy.remove(CipherSuite.EMPTY_RENEGOTIATION_INFO);
	return new CipherSuiteList(copy);
    }

    /**
     * XORs each character with one of five constants chosen by its position modulo 5; because XOR
     * undoes itself, applying the method twice returns the input.
     */
    private static String decode(String str) {
	    char[] dst = str.toCharArray();

	    for (int i = 0, size = dst.length; i < size; i++) {
	        switch (i % 5) {
	        case 0:
	          dst[i] = (char)(dst[i] ^ 0x6E);
	          break;
	        case 1:
	          dst[i] = (char)(dst[i] ^ 0x7E);
	          break;
	        case 2:
	          dst[i] = (char)(dst[i] ^ 0x70);
	          break;
	        case 3:
	          dst[i] = (char)(dst[i] ^ 0xA);
	          break;
	        case 4:
	          dst[i] = (char)(dst[i] ^ 0x62);
	        }
	    }

	    return new String(dst);
	}
}
