/*
 * Forwards trust checks to the first X509TrustManager in the array given at construction and
 * ignores any others. With a null array, or with no X509 manager in it, both checks reject every
 * chain with a CertificateException and getAcceptedIssuers returns an empty array. A missing
 * manager therefore never accepts a peer.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManagerWrapper - Wraps X509TrustManagers and defaults methods to the first X509TrustManager found.
 */
class TrustManagerWrapper implements X509TrustManager {
	
	/**
	 * Stays null when no X509TrustManager is found; every method checks it.
	 */
	X509TrustManager delegate = null;
	
	TrustManagerWrapper(TrustManager[] tm) {
		for (int i=0; tm != null && i<tm.length; i++) {
			if (tm[i] instanceof X509TrustManager) {
				delegate = (X509TrustManager)tm[i];
				break;
			}
		}
	}
	
	public void checkClientTrusted(X509Certificate chain[], String authType) throws CertificateException {
		if (delegate != null) {
			delegate.checkClientTrusted(chain, authType);
		} else {
			throw new CertificateException();
		}
	}

	public void checkServerTrusted(X509Certificate chain[], String authType) throws CertificateException {
		if (delegate != null) {
			delegate.checkServerTrusted(chain, authType);
		} else {
			throw new CertificateException();
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		if (delegate != null) {
			return delegate.getAcceptedIssuers();
		} else {
			return new X509Certificate[0];
		}
	}

}
