/*
 * Acts as the SSLContextSpi. engineInit fills in a key manager, a trust manager and a random
 * source, loading a default for any null argument. It then wraps the managers so the rest of the
 * code sees one X509 key manager and one X509 trust manager. Socket factories and engines receive
 * this context and read from it the shared managers, the RSA key pair cache, and separate client
 * and server session caches. getDefault lazily builds one process-wide instance with all defaults.
 * engineCreateSSLEngine throws; engines come from createProtoSSLEngine instead.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * HandshakeContext - The key manager, trust manager, random source and session caches shared by sockets and engines.
 */
public class HandshakeContext extends SSLContextSpi {

	/**
	 * Read and written only inside the synchronized getDefault, so it is guarded by the class
	 * lock.
	 */
	private static HandshakeContext defaultContext;

	private X509KeyManager keyManager;
	private X509TrustManager trustManager;
	private SecureRandom secureRandom;
	private final RsaKeyPairCache keyPairs = new RsaKeyPairCache();
	private final SessionCache clientCache = new SessionCache();
	private final SessionCache serverCache = new SessionCache();
	/**
	 * Package-visible and mutable; it starts with only TLS_V1's name.
	 */
	String[] protocolNames = { ProtocolVersion.TLS_V1.name };

	public static synchronized HandshakeContext getDefault() {
		if (defaultContext == null) {
			HandshakeContext ctx = new HandshakeContext();
			try {
				ctx.engineInit(null, null, null);
			} catch (KeyManagementException e) {
				// getDefault declares no checked exceptions, so a failure to build the defaults
				// surfaces unchecked.
				throw new RuntimeException(e);
			}
			defaultContext = ctx;
		}
		return defaultContext;
	}

	public void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
		try {
			if (km == null) {
				SslKeyManagerFactory factory = new SslKeyManagerFactory();
				factory.engineInit(null, null);
				km = factory.engineGetKeyManagers();
			}
			if (tm == null) {
				tm = new TrustManager[] { new KeyStoreTrustManager("", SslKeyManagerFactory.loadKeyStore("")) };
			}
			if (sr == null) {
				sr = CryptoFactory.getSecureRandom("");
			}
		} catch (Exception e) {
			// Any failure while building the defaults, including unchecked ones, is reported as a
			// KeyManagementException. In that case the fields keep their earlier values.
			throw new KeyManagementException(e);
		}
		// The wrappers are built from the arrays after defaults are filled in. If none of the
		// trust managers is X509, the trust wrapper rejects every certificate.
		keyManager = new DelegatingKeyManager(km);
		trustManager = new TrustManagerWrapper(tm);
		secureRandom = sr;
	}

	SecureRandom getSecureRandom() {
		return secureRandom;
	}

	X509KeyManager getKeyManager() {
		return keyManager;
	}

	X509TrustManager getTrustManager() {
		return trustManager;
	}

	RsaKeyPairCache getRsaKeyPairCache() {
		return keyPairs;
	}

	protected SSLSessionContext engineGetClientSessionContext() {
		return clientCache;
	}

	protected SSLSessionContext engineGetServerSessionContext() {
		return serverCache;
	}

	protected SSLSocketFactory engineGetSocketFactory() {
		return new SSLSocketFactoryImpl(this);
	}

	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		return new SSLServerSocketFactoryImpl(this);
	}

	protected SSLEngine engineCreateSSLEngine() {
		// The JDK SSLEngine type is not produced here; callers use createProtoSSLEngine.
		throw new UnsupportedOperationException();
	}

	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		throw new UnsupportedOperationException();
	}

	public ProtoSSLEngine createProtoSSLEngine() {
		return new SSLEngineImpl(this);
	}

	public ProtoSSLEngine createProtoSSLEngine(String host, int port) {
		return new SSLEngineImpl(this, host, port);
	}
}
