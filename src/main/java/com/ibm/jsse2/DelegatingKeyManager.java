/*
 * Implements X509KeyManager by forwarding every call to one X509KeyManager taken from a KeyManager
 * array at construction. When no such manager was found, every method returns null instead of
 * throwing.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * DelegatingKeyManager - Wraps X509KeyManagers and defaults methods to the first X509KeyManager found.
 */
class DelegatingKeyManager implements X509KeyManager {
	
	/**
	 * This is set only by the constructor and stays null when the array is null or holds no
	 * X509KeyManager.
	 */
	X509KeyManager delegate = null;
	
	DelegatingKeyManager(KeyManager[] km) {
		// The loop stops at the first match, so any later X509KeyManagers in the array are
		// ignored. The null test lets a null array leave delegate unset.
		for (int i=0; km != null && i<km.length; i++) {
			if (km[i] instanceof X509KeyManager) {
				delegate = (X509KeyManager)km[i];
				break;
			}
		}
	}
	
	public String[] getClientAliases(String keyType, Principal issuers[]) {
		if (delegate != null) {
			return delegate.getClientAliases(keyType, issuers);
		} else {
			return null;
		}
	}

	public String chooseClientAlias(String keyTypes[], Principal issuers[], Socket socket) {
		if (delegate != null) {
			return delegate.chooseClientAlias(keyTypes, issuers, socket);
		} else {
			return null;
		}
	}

	public String[] getServerAliases(String keyType, Principal issuers[]) {
		if (delegate != null) {
			return delegate.getServerAliases(keyType, issuers);
		} else {
			return null;
		}
	}

	public String chooseServerAlias(String keyType, Principal issuers[], Socket socket) {
		if (delegate != null) {
			return delegate.chooseServerAlias(keyType, issuers, socket);
		} else {
			return null;
		}
	}

	public X509Certificate[] getCertificateChain(String alias) {
		if (delegate != null) {
			return delegate.getCertificateChain(alias);
		} else {
			return null;
		}
	}

	/**
	 * With no delegate, a caller cannot tell this null from a delegate that has no key for the
	 * alias.
	 */
	public PrivateKey getPrivateKey(String alias) {
		if (delegate != null) {
			return delegate.getPrivateKey(alias);
		} else {
			return null;
		}
	}

}
