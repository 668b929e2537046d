/*
 * Validates peer certificate chains against certificates collected from a key store, and returns
 * the same certificates as the accepted issuers. The anchor set is fixed at construction; a null
 * key store gives an empty set. On first use, each of the client and server checks builds a
 * CertChainValidator from the trust mode and the anchors. If that validator is a
 * TrustAnchorPathBuilder, the revocation flag is applied to it. The validator is then kept in a
 * volatile field for later calls. Client chains go through validate, and server chains go through
 * validateChain with the auth type.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertChainValidator;
import com.ibm.jsse2.util.KeyStoreCertificates;
import com.ibm.jsse2.util.TrustAnchorPathBuilder;

final class KeyStoreTrustManager implements X509TrustManager {
	/**
	 * Read once when the class loads, with a default of false, and then shared by every validator
	 * this class builds.
	 */
	private static final boolean revocationEnabled =
		Debug.getBooleanProperty(decodeString(""), false);
	private final String trustMode;
	private final Set trustAnchors;
	private volatile CertChainValidator clientValidator;
	private volatile CertChainValidator serverValidator;
	private final static Debug debug = Debug.create(
			decodeString(""));
	KeyStoreTrustManager(String trustMode, KeyStore store)
			throws KeyStoreException {
		this.trustMode = trustMode;
		if(store == null){
			trustAnchors = Collections.EMPTY_SET;
		} else {
			trustAnchors = KeyStoreCertificates.collectCertificates(store);
		}
		if ((debug != null) && (Debug.isEnabled(
				decodeString("")))) {
			Iterator iterator = trustAnchors.iterator();
			while (iterator.hasNext()) {
				System.out.println(decodeString(""));
				X509Certificate cert = (X509Certificate)iterator.next();
				System.out.println(
					new StringBuffer()
						.append(decodeString(""))
						.append(cert.getSubjectX500Principal()).toString());
				System.out.println(
					new StringBuffer()
						.append(decodeString(""))
						.append(cert.getIssuerX500Principal()).toString());
				System.out.println(
					new StringBuffer()
						.append(decodeString(""))
						.append(cert.getPublicKey().getAlgorithm())
						.append(decodeString(""))
						.append(cert.getSerialNumber().toString(16)).toString());
				System.out.println(
					new StringBuffer()
						.append(decodeString(""))
						.append(cert.getNotBefore())
						.append(decodeString(""))
						.append(cert.getNotAfter()).toString());
				System.out.println();
			}
		}
	}
	/**
	 * Only path-builder validators expose parameters here; any other validator kind is used as
	 * built.
	 */
	private void configureRevocation(CertChainValidator cv) {
		if (cv instanceof TrustAnchorPathBuilder) {
			((TrustAnchorPathBuilder) cv).getParams().
					setRevocationEnabled(revocationEnabled);
		}
	}
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CertChainValidator cv = clientValidator;
		// The volatile field is read once into a local, so an already-stored validator is used
		// without locking; the lock is taken only while none is stored yet.
		if (cv == null) {
			synchronized (this) {
				if (cv == null) {
					cv = CertChainValidator.fromCollection(
							trustMode, decodeString(""), 
							trustAnchors);
					configureRevocation(cv);
					clientValidator = cv;
				}
			}
		}
		cv.validate(chain);
	}
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CertChainValidator cv = serverValidator;
		if (cv == null) {
			synchronized (this) {
				if (cv == null) {
					cv = CertChainValidator.fromCollection(trustMode, decodeString(""),
							trustAnchors);
					configureRevocation(cv);
					serverValidator = cv;
				}
			}
		}
		// The server path passes authType and a null second argument to validateChain, whereas the
		// client path ignores authType.
		cv.validateChain(chain, null, authType);
	}
	public X509Certificate[] getAcceptedIssuers() {
		// A new array is filled on each call, so callers can change it without affecting the
		// anchor set.
		X509Certificate[] certs = new X509Certificate[trustAnchors.size()];
		trustAnchors.toArray(certs);
		return certs;
	}

	// Decodes an XOR-obfuscated string constant.
	private static String decodeString( String input ) {
		char[] chars = input.toCharArray();
		// Each character is XORed with a key that repeats every five positions.
		for ( int i = 0, n = chars.length; (n > 1) ? ( i < n ) : ( i == 0 ); i++ ) {
			char c = chars[i];
			switch ( i % 5 ) {
				case 0 :
					c ^= '9';
					break;
				case 1 :
					c ^= 26;
					break;
				case 2 :
					c ^= 'b';
					break;
				case 3 :
					c ^= 'b';
					break;
				default :
					c ^= '>';
					break;
			}
			chars[i] = c;
		}
		return new String( chars );
	}
}
