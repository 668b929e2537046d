/*
 * Loads private-key entries from a key store once, in the constructor, and answers key, chain and
 * alias lookups from that in-memory map. An alias is kept only if its key is a PrivateKey and its
 * chain is non-empty with an X.509 first certificate. Client and server alias choice both go
 * through findAliases. It matches the requested key type against the leaf certificate's public-key
 * algorithm and, when issuers are given, against the issuers in the chain; the first match is
 * returned. Server lookups without issuers are cached per key type, empty results included.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager implements X509KeyManager {
	private static final Debug debug = Debug.create(decodeString(""));
	/**
	 * Shared zero-length array, used as the cached "no match" value and as the type template for
	 * toArray.
	 */
	private static final String[] emptyAliases = new String[0];
	/**
	 * Alias to KeyEntry, filled only by the constructor; a null key store leaves it empty, so
	 * every lookup then returns null.
	 */
	private Map entries = new HashMap();
	/**
	 * Key type to server aliases, filled only by calls without issuers; a stored empty array
	 * records that nothing matched, so the search is not repeated.
	 */
	private Map serverAliasCache = new HashMap();
	KeyStoreKeyManager(KeyStore keystore, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		if (keystore == null) {
			return;
		}
		Enumeration aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (!(keystore.isKeyEntry(alias))) {
				continue;
			}
			// The one password is used for every entry; if a key cannot be recovered, getKey
			// throws and the constructor fails instead of skipping that alias.
			Key key = keystore.getKey(alias, password);
			if (!(key instanceof PrivateKey)) {
				continue;
			}
			Certificate[] chain = keystore.getCertificateChain(alias);
			if ((chain == null) || (chain.length == 0)) 
				continue;
			if (!(chain[0] instanceof X509Certificate)) 
				continue;
			// A chain typed as Certificate[] is copied into an X509Certificate[] so the cast below
			// succeeds; arraycopy throws ArrayStoreException if a later element is not X.509.
			if (!(chain instanceof X509Certificate[])) {
				X509Certificate[] x509Certs = new X509Certificate[chain.length];
				System.arraycopy(chain, 0, x509Certs, 0, chain.length);
				chain = x509Certs;
			}
			KeyEntry entry = new KeyEntry((PrivateKey) key,
					(X509Certificate[]) chain);
			entries.put(alias, entry);
			if ((debug != null)
					&& (Debug.isEnabled(decodeString("")))) {
				System.out.println(decodeString(""));
				System.out.println(
					new StringBuffer()
						.append(decodeString(""))
						.append(alias).toString());
				for (int i = 0; i < chain.length; i++) {
					System.out.println(
						new StringBuffer()
						.append(decodeString(""))
						.append(i)
						.append(decodeString(""))
						.append(chain[i]).toString());
				}
				System.out.println(decodeString(""));
			}
		}
	}
	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}
		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null) {
			return null;
		}
		// The array is cloned so callers cannot reorder or replace the stored chain; the
		// certificate objects themselves are shared.
		return entry.chain.clone();
	}
	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) {
			return null;
		}
		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null) {
			return null;
		}
		return entry.privateKey;
	}
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		if (keyType == null) {
			return null;
		}
		// Key types are tried in the caller's order, so for {"EC", "RSA"} an RSA alias is returned
		// only when no EC alias matches.
		for (int i = 0; i < keyType.length; i++) {
			String[] aliases = getClientAliases(keyType[i], issuers);
			if ((aliases != null) && (aliases.length > 0)) {
				return aliases[0];
			}
		}
		return null;
	}
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		if (keyType == null) {
			return null;
		}
		String[] aliases;
		// Only issuer-free requests are cached, because their result then depends on keyType
		// alone.
		if ((issuers == null) || (issuers.length == 0)) {
			aliases = (String[]) serverAliasCache.get(keyType);
			if (aliases == null) {
				aliases = getServerAliases(keyType, issuers);
				if (aliases == null) {
					aliases = emptyAliases;
				}
				serverAliasCache.put(keyType, aliases);
			}
		} else {
			aliases = getServerAliases(keyType, issuers);
		}
		if ((aliases != null) && (aliases.length > 0)) {
			return aliases[0];
		}
		return null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	private String[] findAliases(String keyType, Principal[] issuers) {
		if (keyType == null) {
			return null;
		}
		if (issuers == null) {
			issuers = new X500Principal[0];
		}
		// Non-X500 principals are rebuilt from their names so they can equal the certificate
		// issuer principals in the set lookup below.
		if (issuers instanceof X500Principal[] == false) {
			issuers = toX500Principals(issuers);
		}
		X500Principal[] x500Issuers = (X500Principal[]) issuers;
		List aliases = new ArrayList();
		Iterator iterator = entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String alias = (String) entry.getKey();
			KeyEntry keyEntry = (KeyEntry) entry.getValue();
			// Only the leaf certificate's key algorithm is compared, exactly and case-sensitively;
			// keyType "RSA" matches an entry whose leaf key reports "RSA".
			if (keyType.equals(keyEntry.chain[0].getPublicKey().
					getAlgorithm()) == false) {
				continue;
			}

			// With no issuers, every alias of the right type matches; otherwise an alias matches
			// when any certificate in its chain was issued by any requested issuer.
			if (issuers.length == 0) {
				aliases.add(alias);
				if ((debug != null) && 
						(Debug.isEnabled(
						decodeString("")))) {
					System.out.println(
						new StringBuffer()
							.append(decodeString(""))
							.append(alias).toString());
				}
			} else {
				Set certIssuers = keyEntry.getIssuers();
				for (int j = 0; j < x500Issuers.length; j++) {
					if (certIssuers.contains(issuers[j])) {
						aliases.add(alias);
						if ((debug != null) && 
								(Debug.isEnabled(
								decodeString("")))) {
							System.out.println(
									new StringBuffer()
									.append(decodeString(""))
									.append(alias).toString());
						}
						// Stops at the first matching issuer so each alias is added at most once.
						break;
					}
				}
			}
		}
		String[] result = (String[]) aliases
				.toArray(emptyAliases);
		// An empty result becomes null, and both choose methods treat that as no match.
		return (result.length == 0) ? null : result;
	}

	/**
	 * Principals whose names are not valid X.500 names are dropped, so the result can be shorter
	 * than the input.
	 */
	private static X500Principal[] toX500Principals(Principal[] principals) {
		List principalList= new ArrayList(principals.length);
		for (int i = 0; i < principals.length; i++) {
			Principal principal = principals[i];
			if (principal instanceof X500Principal) {
				principalList.add(principal);
			} else {
				try {
					principalList.add(new X500Principal(
							principal.getName()));
				} catch (IllegalArgumentException iae) {
				}
			}
		}
		return (X500Principal[]) principalList.toArray(
				new X500Principal[principalList.size()]);
	}

	/**
	 * Holds the private key and chain for one alias; the issuer set is built on first use and kept
	 * for later searches.
	 */
	private static class KeyEntry {
		PrivateKey privateKey;
		X509Certificate[] chain;
		private Set issuers;
		KeyEntry(PrivateKey privateKey, X509Certificate[] chain) {
			this.privateKey = privateKey;
			this.chain = chain;
		}
		/**
		 * Synchronized so concurrent searches do not build the set at the same time; it holds the
		 * issuer of every certificate in the chain, leaf included.
		 */
		synchronized Set getIssuers() {
			if (issuers == null) {
				issuers = new HashSet();
				for (int i = 0; i < chain.length; i++) {
					X509Certificate cert = chain[i];
					issuers.add(cert.getIssuerX500Principal());
				}
			}

			return issuers;
		}
	}

	// Decodes an XOR-obfuscated string constant.
	private static String decodeString( String input ) {
		char[] chars = input.toCharArray();
		// Each character is XORed with a key that repeats every five positions.
		for ( int i = 0, n = chars.length; (n > 1) ? ( i < n ) : ( i == 0 ); i++ ) {
			char c = chars[i];
			switch ( i % 5 ) {
				case 0 :
					c ^= 5;
					break;

				case 1 :
					c ^= 15;
					break;

				case 2 :
					c ^= 5;
					break;

				case 3 :
					c ^= 120;
					break;

				default :
					c ^= 105;
					break;
			}
			chars[i] = c;
		}
		return new String( chars );
	}
}
