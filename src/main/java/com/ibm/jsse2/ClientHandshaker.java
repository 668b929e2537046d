/*
 * Runs the client side of an SSL/TLS handshake. processHandshakeRecord sends each incoming server
 * message to a handler that checks it and records the server's keys and session data. After the
 * server's hello-done, the client writes its certificate, key exchange, certificate verify and
 * finished messages. When delegateTasks is set, slow work (trust checks, Diffie-Hellman key
 * generation, client certificate choice, premaster and master secret derivation) is queued in
 * pendingTasks as inner Runnable tasks, and wrapData writes the replies later by stepping
 * peerHandshakeState through 14, 16, 15 and 20. The fields carry results from one message to the
 * next, so newHandshakeMessage must run first and the handlers must run in handshake order.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequestMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessage.ClientFinishedMessage;
import com.ibm.jsse2.HandshakeMessage.DhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.HelloRequestMessage;
import com.ibm.jsse2.HandshakeMessage.OutgoingMessage;
import com.ibm.jsse2.HandshakeMessage.RsaKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.ServerFinishedMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDoneMessage;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchangeMessage;

/**
 * Client side of the SSL/TLS handshake.  Incoming handshake messages are
 * processed here; the client's replies are written directly or, when
 * running with pending tasks, from the task results in wrapData().
 */
final class ClientHandshaker extends SSLConnectionBase {

	/** Used for keeping track of the server's public key for key exchange */
	private PublicKey peerPublicKey;
	/** Used for keeping track of the DH value for key exchange */
	private BigInteger peerDhValue;
	/** Used when computing DH key */
	private DhKeyExchange dhKey;
	/** The server's certificate request, or null */
	private CertificateRequestMessage certRequest;

	/** Whether a SKX was received (used to choose RSA auth type ) */
	private boolean skxReceived;

	/**
	 * Whether this handshake renegotiates an established connection.
	 */
	private boolean renegotiation;

	/**
	 * The renegotiation flag is fixed for the life of this handshaker. It decides whether
	 * newHandshakeMessage, serverHello and the certificate-hash checks demand continuity with the
	 * connection's earlier handshake or treat this as a fresh start.
	 */
	ClientHandshaker(SslConnection conn, HandshakeContext context,
			ProtocolList protocols, boolean renegotiation) {
		super(conn, context, protocols, true, true);
		this.renegotiation = renegotiation;
	}

	/**
	 * Handles one server handshake message already held in inputBuffer, choosing the handler by
	 * messageType. messageLength is passed to the parsers that need the body length to read or
	 * verify the message.
	 */
	void processHandshakeRecord(byte messageType, int messageLength)
	throws IOException {
		// Type codes must strictly increase, so a repeated or out-of-order message is rejected.
		// Optional messages such as a certificate request may be skipped, because only an increase
		// is checked. HELLO_REQUEST is exempt because a server may send it at any time.
		if ((handshakeState >= messageType) && (messageType != HandshakeMessage.HELLO_REQUEST)) {
			throw new SSLProtocolException
			(decode("") + messageType);
		}

		/*
		 * Process the received handshake message.
		 */
		switch (messageType) {
		case HandshakeMessage.HELLO_REQUEST:
			handleHelloRequest(new HelloRequestMessage(inputBuffer));
			break;
		case HandshakeMessage.SERVER_HELLO:
			// The server hello is parsed into a ServerFinishedMessage. serverHello reads its
			// version, random, suite, compression, session id and extensions.
			serverHello(new ServerFinishedMessage(inputBuffer,
					messageLength));
			break;
		case HandshakeMessage.CERTIFICATE:
			// Anonymous Diffie-Hellman suites carry no server certificate, so receiving one raises
			// alert 10.
			if (authType == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				connection.sendAlert((byte) 10, decode(""));
			}
			// In delegated mode only the trust-manager check is put off, through a CertVerifyTask.
			// The chain and its leaf public key are still stored at once, so a following server
			// key exchange can be verified against peerPublicKey.
			if (delegateTasks) {
				CertificateMessage cmsg = new CertificateMessage(inputBuffer);
				X509Certificate certs[] = 
						cmsg.getCertificates();

				if (debugLog != null && 
						Debug.isEnabled(decode(""))) {
					cmsg.print(System.out);
				}
				// An empty chain raises alert 42; the code below reads certs[0].
				if (certs.length == 0) { 
					connection.sendAlert(
							(byte) 42,
							decode(""));
				}
				CertVerifyTask callback = 
						new CertVerifyTask(certs);
				pendingTasks.put
				(decode(""), callback);

				// When peer certificate hashing is on, the SHA digest of the leaf certificate is
				// stored on the connection at the first handshake. A renegotiation must present a
				// leaf with exactly that digest. A differing digest, or no stored digest, raises
				// alert 40.
				if (checkPeerCertHash) {
					MessageDigest md = 
							CryptoFactory.getShaDigest();
					byte[] newHash = null;

					try {
						newHash = md.digest
								(certs[0].getEncoded());
					} catch (CertificateEncodingException e) {
						connection.sendAlert(
								(byte) 40, 
								decode(""));
					}
					if (this.renegotiation) {
						if (connection.getPeerCertHash() == null ||
								(!MessageDigest.isEqual
										(connection.getPeerCertHash(), 
												newHash))) {
							connection.sendAlert((byte) 40,
									decode(""));
						}
					} else {
						// Save the peer cert hash
						connection.setPeerCertHash(newHash);
					}
				}
				session.setPeerCertificates(certs);
				peerPublicKey = certs[0].getPublicKey();

				if (Debug.isEnabled(decode(""))) {
					Debug.staticPrintln(Debug.debugKey,
							decode(""));
				}
			} else {
				// The synchronous path runs the trust check in handleServerCertificate, which also
				// stores the chain in the session; the leaf key is then read back from there.
				handleServerCertificate(new CertificateMessage(inputBuffer));
				peerPublicKey = session.getPeerCertificates()[0].getPublicKey();
			}
			break;
		case HandshakeMessage.SERVER_KEY_EXCHANGE:
			// The trust checks read this flag when they pick the auth type name for RSA export
			// suites.
			this.skxReceived = true;
			// For RSA suites, the server key exchange carries a temporary RSA key signed by the
			// certificate key. handleRsaKeyExchange checks the signature and then switches
			// peerPublicKey to that temporary key.
			if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE || 
					authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
				// Standard RSA key exchange
				try {
					handleRsaKeyExchange
					(new RsaServerKeyExchangeMessage(inputBuffer, 
									peerPublicKey, 
									messageLength));
				} catch (GeneralSecurityException e) {
					throwSSLException
					(decode(""),
							e);
				}
			} else if (authType == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				try {
					handleKeyExchange
					(new ServerKeyExchangeMessage(inputBuffer,
									suite.exportable));
				} catch (GeneralSecurityException e) {
					throwSSLException
					(decode(""),
							e);
				}
			} else if (authType == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE ||
					authType == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
				// For DHE suites the parameters are signed, so the parser is given the server's
				// certificate key and both randoms so it can check the signature.
				try {
					handleKeyExchange
					(new ServerKeyExchangeMessage(inputBuffer, 
									peerPublicKey, 
									clientRandom.randomBytes, 
									serverRandom.randomBytes, 
									messageLength, suite.exportable));
				} catch (GeneralSecurityException e) {
					throwSSLException
					(decode(""),
							e);
				}
			} else
				throw new SSLProtocolException
				(decode("") + authType);
			break;
		case HandshakeMessage.CERTIFICATE_REQUEST:
		{
			// A server using an anonymous suite may not ask the client to authenticate; this case
			// throws at once instead of sending an alert.
			if (authType == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				throw new SSLHandshakeException
				(decode(""));
			}

			// The request is only stored here. handleServerHelloDone, or wrapData in delegated
			// mode, acts on it later, and a client certificate is sent only while certRequest is
			// non-null.
			certRequest = new CertificateRequestMessage(inputBuffer);

			if (debugLog != null && Debug.isEnabled(decode(""))) {
				certRequest.print(System.out);
			}
			break;
		}
		case HandshakeMessage.SERVER_HELLO_DONE:
			// Receiving hello-done is what starts all of the client's reply messages.
			handleServerHelloDone(new ServerHelloDoneMessage(inputBuffer));
			break;
		case HandshakeMessage.FINISHED:
			// The server's Finished is parsed here and checked in handleFinished against the
			// handshake hash.
			handleFinished(new OutgoingMessage(protocolVersion, inputBuffer));
			break;

		default:
			throw new SSLProtocolException
			(decode("") + messageType);
		}

		// The state only ever rises. A higher value already set by serverHello on resumption (19)
		// is kept, so later checks still reject anything at or below it.
		if (handshakeState < messageType) {
			handshakeState = messageType;
		}
	}

	/**
	 * A hello request only starts a new handshake before any client hello has gone out. Once
	 * handshakeState has reached CLIENT_HELLO, it is printed and otherwise ignored.
	 */
	private void handleHelloRequest(HelloRequestMessage message)
			throws IOException {
		if (debugLog != null && Debug.isEnabled(decode(""))) {
			message.print(System.out);
		}
		if (handshakeState < HandshakeMessage.CLIENT_HELLO) {
			sendHandshake();
		}
	}

	private void serverHello(ServerFinishedMessage sh)
			throws IOException {
		// Cleared for each server hello. It becomes true again only if a server key exchange
		// follows in this handshake.
		skxReceived = false;
		ProtocolVersion version;

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			sh.print(System.out);
		}

		// An anonymous suite has no certificate, so the trust manager is asked to approve the
		// key-exchange type itself, with a null chain. A KeyStoreTrustManager delegate refuses
		// such suites outright. The cast assumes the context always hands back a
		// TrustManagerWrapper.
		if (sh.suite.keyExchange == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
			X509TrustManager trustManager = context.getTrustManager();
			X509TrustManager delegate = 
					((TrustManagerWrapper) trustManager).delegate;

			if (delegate instanceof KeyStoreTrustManager) {
				throw new SSLHandshakeException
				(decode("") + sh.suite);
			}

			String keyExchange = sh.suite.keyExchange.name;
			// The delegated check gets a null chain and an explicit auth type name, so its run
			// uses that name instead of working one out.
			if (delegateTasks) {
				CertVerifyTask callback = 
						new CertVerifyTask(null);
				callback.setAuthType(keyExchange);
				pendingTasks.put
				(decode(""), callback);

				if (Debug.isEnabled(decode(""))) {
					Debug.staticPrintln(Debug.debugKey,
							decode(""));
				}
			} else {
				// Check status with TrustManager
				try {
					// An IllegalArgumentException from the trust manager is treated exactly like a
					// CertificateException: the handshake fails naming the delegate class and the
					// suite.
					trustManager.checkServerTrusted
					(null, keyExchange);
				} catch (IllegalArgumentException e) {
					throw new SSLHandshakeException
					(decode("") + 
							delegate.getClass().getName() +
							decode("") + sh.suite);
				} catch (CertificateException e) {
					throw new SSLHandshakeException
					(decode("") +
							delegate.getClass().getName() +
							decode("") + sh.suite);
				}
			}

			// With no certificate there is no hash to compare. A renegotiation over a connection
			// whose earlier handshake stored a certificate hash raises alert 40, and a first
			// handshake clears any stored hash.
			if (checkPeerCertHash) {
				if (renegotiation) {
					if (connection.getPeerCertHash() != null) { 
						connection.sendAlert(
								(byte) 40,
								decode(""));
					}
				} else {
					// Clear the recorded certificate hash
					connection.setPeerCertHash(null);
				}
			}
		}

		version = sh.version;
		// The server's chosen version must be one of the protocols this client enabled.
		if (! protocols.supports(version)) {
			throw new SSLHandshakeException
			(decode("") +
					version);
		}

		/*
		 * Verify that the selected Cipher Suite is one offered by
		 * the client.
		 */
		setProtocolVersion(version);
		// serverRandom is needed later for server key exchange signature checks and for key
		// derivation.
		serverRandom = sh.random;

		// The suite must be one the client allows; otherwise alert 47 is raised.
		if (! isSuiteAllowed(sh.suite)) {
			connection.sendAlert((byte) 47, 
					decode("") + 
					suite);
		}
		setCipherSuite(sh.suite);

		// Only compression method 0 (none) is accepted.
		if (sh.compression != 0) {
			connection.sendAlert((byte) 47, 
					decode("") + 
					sh.compression);
		}

		if (! renegotiation) {
			// On a first handshake, the server's renegotiation_info extension decides whether the
			// connection supports secure renegotiation. If it is missing, cipherSetting 1 or 3
			// makes that fatal with alert 40, and any other value only logs it.
			boolean secureRenegotiation = checkRenegotiationInfo(sh);
			connection.setSecureRenegotiation(secureRenegotiation);
			if (!secureRenegotiation) {
				if (cipherSetting == 1 
						|| cipherSetting == 3) {
					connection.sendAlert
					((byte) 40,
							decode(""));
				} else if (debugLog != null && 
						Debug.isEnabled(decode(""))) {
					System.out.println(decode(""));
				}
			}
		} else {
			if (connection.isSecureRenegotiation()) {
				// A renegotiation on a connection that agreed to secure renegotiation must carry
				// matching renegotiation data; verifyRenegotiationInfo checks it.
				verifyRenegotiationInfo(sh);
			} else {
				// Renegotiation on a connection without secure renegotiation is only tolerated
				// when protocolSetting is 1, and then only if the server still sends no extension.
				// Otherwise it is refused, and on TLS 1.0 or later a warning alert 100 goes out
				// before the fatal alert 40.
				if (protocolSetting == 1) {
					if (sh.extensions.get
							(NamedCode.RENEGOTIATION_INFO) != null) { 
						connection.sendAlert
						((byte) 40,
								decode(""));
					}
					if (debugLog != null && 
							Debug.isEnabled(decode(""))) {
						System.out.println(decode(""));
					}
				} else {
					if (debugLog != null && 
							Debug.isEnabled(decode(""))) {
						System.out.println(decode(""));
					}
					if (protocolVersion.code >= 
							ProtocolVersion.TLS_V1.code) {
						connection.sendWarningAlert((byte) 100);
						connection.sendAlert
						((byte) 40,
								decode(""));
					} else {
						connection.sendAlert
						((byte) 40,
								decode(""));
					}
				}
			}
		}

		// session is the cached candidate chosen in newHandshakeMessage. A session is resumed only
		// if the server echoes that session's id.
		if (session != null) {
			if (session.getSessionId().equals(sh.sessionId)) {
				// Resuming a session
				CipherSuite suite = session.getSuite();

				// A resumed session must keep the cipher suite and protocol version it was created
				// with; either mismatch is a protocol error.
				if (this.suite != suite) {
					throw new SSLProtocolException
					(decode(""));
				}

				version = session.getVersion();
				if (protocolVersion != version) {
					throw new SSLProtocolException
					(decode(""));
				}

				// Resumption skips the certificate and key-exchange messages. Setting
				// handshakeState to 19 means the next message must have a type code above 19. Keys
				// come straight from the cached master secret; in delegated mode that is a
				// KeyDerivationTask, and peerHandshakeState 19 makes wrapData report the task
				// until it has run.
				resumingSession = true;
				handshakeState = 19;
				if (delegateTasks) {
					KeyDerivationTask task = new KeyDerivationTask
							(session.getMasterSecret());
					pendingTasks.put
					(decode(""), task);

					peerHandshakeState = 19;

					if (Debug.isEnabled(decode(""))) {
						Debug.staticPrintln(Debug.debugKey,
								decode(""));
					}
				} else {
					deriveKeyBlock(session.getMasterSecret());
				}

				if (debugLog != null 
						&& Debug.isEnabled(decode(""))) {
					System.out.println(decode("") + session);
				}

				return;
			}
			// Starting a new session
			session = null;

			// The server declined the offered session, so a full handshake follows. That is
			// refused when session creation is disabled.
			if (! enableSessionCreation) {
				throw new SSLException
				(decode(""));
			}
		}

		/*
		 * Only the renegotiation info extension is accepted.
		 */
		for (Extension ext : (List<Extension>) sh.extensions.list()) {
			// This loop is reached only on the full-handshake path. Any server extension other
			// than renegotiation_info raises alert 110 naming its type.
			NamedCode type = ext.type;
			if (type != NamedCode.RENEGOTIATION_INFO) {
				connection.sendAlert
				((byte) 110,
						decode("") + type);
			}
		}

		// The new session takes the server's session id, host and port. It goes into the cache
		// only after handleFinished verifies the server's Finished.
		session = new SslSession(protocolVersion, suite, 
				sh.sessionId, connection.getHostname(), 
				connection.getPort());

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			System.out.println(decode("") + suite);
		}
	}

	private void handleRsaKeyExchange
	(RsaServerKeyExchangeMessage skx) throws IOException,
	GeneralSecurityException {
		// The signature is checked against the certificate key and both randoms. Only afterwards
		// is peerPublicKey replaced by the temporary key, which RsaKeyExchangeMessage later uses
		// to encrypt the premaster.
		if (debugLog != null && Debug.isEnabled(decode(""))) {
			skx.print(System.out);
		}

		/*
		 * Check the server key exchange against the peer key and
		 * both randoms.
		 */
		if (! skx.verify(peerPublicKey, clientRandom, serverRandom)) {
			connection.sendAlert((byte) 40,
					decode(""));
		}

		peerPublicKey = skx.getPublicKey();
	}

	/**
	 * Initialize the Diffie-Hellman key exchange algorithm.
	 */
	private void initDhKey(BigInteger modulus, BigInteger base,
			boolean exportable) {
		// The key pair is generated over the server's modulus and base. The size passed to init is
		// 1024, or 512 when the suite is exportable. DhKeyInitTask.run repeats the same steps for
		// delegated mode.
		dhKey = new DhKeyExchange(modulus, base);

		int keySize;
		if (! exportable) {
			keySize = 1024;
		} else {
			keySize = 512;
		}
		dhKey.init(context.getSecureRandom(), keySize);
	}

	/**
	 * Record the server's Diffie-Hellman parameters and public value.
	 */
	private void handleKeyExchange(ServerKeyExchangeMessage skx)
	throws IOException {
		if (debugLog != null && Debug.isEnabled(decode(""))) {
			skx.print(System.out);
		}
		// In delegated mode, generating the client's key pair is queued as a DhKeyInitTask, so
		// dhKey stays unset until that task runs. The server's public value is stored at once in
		// both modes.
		if (delegateTasks) {
			DhKeyInitTask callback = new DhKeyInitTask(skx.getPrime(),
					skx.getGenerator(), skx.isExportMode());
			pendingTasks.put(decode(""), callback);

			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrintln(Debug.debugKey,
						decode(""));
			}
		} else {
			initDhKey(skx.getPrime(), skx.getGenerator(),
					skx.isExportMode());
		}
		peerDhValue = skx.getPublicValue();
	}

	private void handleServerHelloDone(ServerHelloDoneMessage message)
			throws IOException {
		if (debugLog != null && Debug.isEnabled(decode(""))) {
			message.print(System.out);
		}
		inputBuffer.commitMessage();

		PrivateKey privKey = null;
		// Nothing certificate-related is sent unless a CertificateRequest arrived.
		if (certRequest != null) {
			X509KeyManager keyManager;

			keyManager = context.getKeyManager();
			if (debugLog != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode("") +
						keyManager.getClass().getName());
			}
			String alias = null;
			CertificateMessage certMsg = null;
			X509Certificate[] certs = null;

			// Each requested certificate type is mapped to a key type name. Unknown types are
			// dropped and repeated names are kept once. For example, a request listing the same
			// signing type twice plus an unknown type gives one entry.
			ArrayList<String> keyTypes = new ArrayList<String>(4);
			for (int i = 0; i < certRequest.certTypes.length; i++) {
				String keyType;
				switch (certRequest.certTypes[i]) {
				case CertificateRequestMessage.cct_rsa_sign:
					keyType = decode("");
					break;
				case CertificateRequestMessage.cct_dss_sign:
					keyType = decode("");
					break;
				case CertificateRequestMessage.cct_rsa_fc:
					keyType = decode("");
					break;
				case CertificateRequestMessage.cct_dss_fc:
					keyType = decode("");
					break;
				default:
					keyType = null;
				}
				if (keyType != null && !keyTypes.contains(keyType)) {
					keyTypes.add(keyType);
				}
			}
			int n = keyTypes.size();
			// If no requested type maps to a key type, the key manager is not consulted. In the
			// synchronous path alias then stays null, and the client answers with no certificate.
			if (n != 0) {
				String[] keyAlgs = keyTypes.toArray(new String[n]);
				if (delegateTasks) {
					ClientCertSelectTask callback = null;
					// A failure building the selection task is only logged, and then no task is
					// queued.
					try {
						callback = new ClientCertSelectTask
								(keyAlgs, 
										certRequest.getAuthorities());
					} catch (IOException e) {
						if (Debug.isEnabled(decode(""))) {
							Debug.staticPrint(
									Debug.debugKey, e.toString());
							e.printStackTrace();
						}
					}
					if (callback != null) {
						pendingTasks.put
						(decode(""),
								callback);
						if (Debug.isEnabled(decode(""))) {
							Debug.staticPrintln(Debug.debugKey,
									decode(""));
						}
					}
				} else {
					alias = keyManager.chooseClientAlias(keyAlgs, 
							certRequest.getAuthorities(), null);
				}
			}
			/*
			 * If the client has no certificate to send,
			 * send a Certificate message without any certificates.
			 */
			if (! delegateTasks) {
				// A chosen alias supplies both the chain and its private key. A non-null privKey
				// is what later causes a CertificateVerify to be sent.
				if (alias != null) {
					certs = keyManager.getCertificateChain
							(alias);
					certMsg = new CertificateMessage(certs);
					privKey = keyManager.getPrivateKey(alias);
					session.setServerSide(true);
				} else {
					// Without a certificate, TLS 1.0 and later send an empty Certificate message,
					// while older protocols send warning alert 41 and no Certificate at all.
					if (protocolVersion.code 
							>= ProtocolVersion.TLS_V1.code) {
						certMsg = new CertificateMessage
								(new X509Certificate[0]);
					} else {
						connection.sendWarningAlert
						((byte) 41);
					}
				}
				if (certMsg != null) {
					// The local certificates stay null when the empty Certificate message is sent.
					session.setLocalCertificates(certs);
					if (debugLog != null && 
							Debug.isEnabled(decode(""))) {
						certMsg.print(System.out);
					}
					certMsg.write(outputWriter);
				}
			}
		}

		/*
		 * Send the Client Key Exchange message.
		 */
		HandshakeMessage keyExchangeMessage = null;
		KeyExchangeTask callback = null;

		// In delegated mode, KeyExchangeTask is queued (its constructor already builds any RSA
		// message) and peerHandshakeState is set to 14. The method then returns; wrapData writes
		// the remaining messages once the tasks have finished.
		if (delegateTasks) {
			callback = new KeyExchangeTask();
			pendingTasks.put(decode(""), callback);
			peerHandshakeState = 14;
			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrintln(Debug.debugKey,
						decode(""));
			}
			return; // wake up later
		}

		// RSA suites encrypt a freshly generated premaster to peerPublicKey. Fixed DH_RSA and
		// DH_DSS suites send an empty key exchange message. DHE and anonymous suites send the
		// client's public value from dhKey.
		if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE ||
				authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
			keyExchangeMessage = new RsaKeyExchangeMessage
					(protocolVersion, protocols.maxVersion,
							context.getSecureRandom(), peerPublicKey);
		} else if (authType == CipherSuiteConstants.DH_RSA_KEY_EXCHANGE ||
				authType == CipherSuiteConstants.DH_DSS_KEY_EXCHANGE) {
			keyExchangeMessage = new DhKeyExchangeMessage();
		} else if (authType == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE ||
				authType == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE ||
				authType == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
			keyExchangeMessage = new DhKeyExchangeMessage(dhKey.getPublicValue());
		} else {
			throw new RuntimeException
			(decode("") + authType);
		}

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			keyExchangeMessage.print(System.out);
		}
		// The key exchange is written and flushed before the CertificateVerify and Finished
		// messages, matching the order TLS sends them in.
		keyExchangeMessage.write(outputWriter);
		outputWriter.flushHandshake();
		outputWriter.flush();

		/*
		 * Compute the premaster secret
		 */
		byte[] preMaster;
		// With RSA the premaster was generated inside the key exchange message. With
		// Diffie-Hellman it is computed from the client's key pair and the server's public value.
		if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE ||
				authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
			preMaster = ((RsaKeyExchangeMessage) keyExchangeMessage).premasterSecret;
		} else {
			// Otherwise, compute the secret
			preMaster = dhKey.computeSecret(peerDhValue, true);
		}

		// The master secret is derived first, and then the premaster bytes are zeroed so they do
		// not remain in memory.
		deriveMasterSecret(preMaster);
		Arrays.fill(preMaster, (byte) 0);

		/*
		 * Send a CertificateVerify message if needed.
		 */
		if (privKey != null) {
			// The CertificateVerify signs the handshake hash so far with the chosen client key. A
			// signing failure raises fatal alert 40.
			CertificateVerifyMessage cvm = null;
			try {
				cvm = new CertificateVerifyMessage(protocolVersion,
						handshakeHash, privKey, session.getMasterSecret(), 
						context.getSecureRandom());
			} catch (GeneralSecurityException e) {
				connection.fatalAlert
				((byte) 40,
						decode(""), e);
			}
			if (debugLog != null && Debug.isEnabled(decode(""))) {
				cvm.print(System.out);
			}
			cvm.write(outputWriter);
			outputWriter.flushHandshake();
		}

		// sendFinished sends the change cipher spec together with the client's Finished.
		sendFinished();
	}

	private void handleFinished
	(OutgoingMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decode(""))) {
			message.print(System.out);
		}
		// The server's Finished must match the handshake hash and the master secret for the server
		// role. Its verify data is stored on the connection even before the result is checked, for
		// renegotiation info in later handshakes.
		boolean verified = message.verify(protocolVersion, 
				handshakeHash, OutgoingMessage.SERVER_ROLE, session.getMasterSecret());

		connection.setServerVerifyData(message.getVerifyData());

		if (! verified) {
			connection.sendAlert
			((byte) 47, 
					decode(""));
		}

		// When resuming, the server sends its Finished first, so the client answers with its own
		// here. peerHandshakeState 20 then tells wrapData and unwrapData that the handshake is
		// complete.
		if (resumingSession) {
			inputBuffer.commitMessage();
			sendFinished();
			peerHandshakeState = 20;
		}

		session.setLastAccessedTime(System.currentTimeMillis());
		// Only a newly created session that reports itself valid goes into the client session
		// cache; a resumed session came from there.
		if (! resumingSession) {
			if (session.isValid()) {
				if (debugLog != null && Debug.isEnabled(decode(""))) {
					System.out.println(decode(""));
				}
				((SessionCache) context.engineGetClientSessionContext()).addSession(session);
			} else if (debugLog != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode("") + session);
			}
		}
	}

	private void sendFinished() throws IOException {
		// The client's verify data comes from the handshake hash and master secret for the client
		// role. It is stored on the connection, where newHandshakeMessage reads it back for the
		// renegotiation extension of a later handshake.
		OutgoingMessage finished = new OutgoingMessage(protocolVersion,
				handshakeHash, OutgoingMessage.CLIENT_ROLE, session.getMasterSecret());

		connection.setClientVerifyData(finished.getVerifyData());

		sendChangeCipherSpec(finished);

		/*
		 * Set handshake state.
		 */
		handshakeState = 19;
	}

	HandshakeMessage newHandshakeMessage() throws SSLException {
		// A ClientFinishedMessage is built here as the client hello. Its random becomes
		// clientRandom, which signature checks and key derivation use later.
		ClientFinishedMessage m = new ClientFinishedMessage
				(context.getSecureRandom(), protocolVersion);
		clientRandom = m.random;

		// Any cached session for this host and port becomes the candidate for resumption.
		session = ((SessionCache) context.engineGetClientSessionContext()).findSessionByHost
				(connection.getHostname(), connection.getPort());

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			if (session != null) {
				System.out.println(decode("") + session +
						(session.isValid() ? "" :
							decode("")
							));
			} else {
				System.out.println(decode(""));
			}
		}
		/*
		 * Check if the session in the cache is valid before using it.
		 */
		if (session != null) {
			// A cached session is dropped if its suite is no longer allowed or its version is no
			// longer enabled. A surviving session has its id and version put in the hello, and the
			// handshake switches to that version.
			CipherSuite oldSuite = session.getSuite();
			ProtocolVersion oldVersion = session.getVersion();

			if (! isSuiteAllowed(oldSuite)) {
				if (debugLog != null
						&& Debug.isEnabled(decode(""))) {
					System.out.println
					(decode(""));
				}
				session = null;
			}
			if (session != null && ! protocols.supports(oldVersion)) {
				if (debugLog != null
						&& Debug.isEnabled(decode(""))) {
					System.out.println
					(decode(""));
				}
				session = null;
			}
			if (session != null) {
				if (debugLog != null 
						&& (Debug.isEnabled(decode(""))
						|| Debug.isEnabled(decode("")))) {
					System.out.println
					(decode("")
							+ session);
				}
				m.sessionId = session.getSessionId();
				m.version = oldVersion;

				setProtocolVersion(oldVersion);
			}
			// With session creation disabled, resumption is the only option: no usable session
			// throws, and otherwise only the cached session's suite is offered.
			if (! enableSessionCreation) {
				if (session == null) {
					throw new SSLException
					(decode(""));
				}
				// Offer only the cached session's cipher suite
				m.cipherSuites = new CipherSuiteList(oldSuite);
				// In a renegotiation the extension carries the previous client verify data. A
				// first handshake sends an empty extension, unless the EMPTY_RENEGOTIATION_INFO
				// suite is already in the list and signals the same thing.
				if (renegotiation) {
					m.extensions.add
					(new FinishedPayload
							(connection.getClientVerifyData()));
				} else {
					if (! m.cipherSuites.contains
							(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
						m.extensions.add(FinishedPayload.EMPTY);
					}
				}
				return m;
			}
		}
		if (session == null) {
			if (! enableSessionCreation) {
				throw new SSLException
				(decode(""));
			}
			// A full handshake offers an empty session id.
			m.sessionId = SslSession.NULL_SESSION.getSessionId();
		}

		// A full handshake offers the whole configured suite list.
		m.cipherSuites = policy;

		if (renegotiation) {
			m.extensions.add
			(new FinishedPayload(connection.getClientVerifyData()));
		} else {
			if (! m.cipherSuites.contains
					(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
				m.extensions.add(FinishedPayload.EMPTY);
			}
		}

		return m;
	}

	void handleWarningAlert(byte alertType) throws SSLProtocolException {
		// Any warning alert received during the handshake ends it with an SSLProtocolException
		// naming the alert.
		String alertDesc = AlertMessages.alertName(alertType);

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			System.out.println(decode("") +
					alertDesc);
		}
		throw new SSLProtocolException
		(decode("") + alertDesc);
	}

	/**
	 * Analyze server cert chain.  Verify it if requested.
	 * Set up the session accordingly.
	 */
	private void handleServerCertificate(CertificateMessage mesg)
			throws IOException {

		if (debugLog != null && Debug.isEnabled(decode(""))) {
			mesg.print(System.out);
		}
		// This is the synchronous counterpart of the delegated certificate path in
		// processHandshakeRecord, with the trust check run inline.
		X509Certificate certs[] = mesg.getCertificates();

		if (certs.length == 0) {
			connection.sendAlert((byte) 42,
					decode(""));
		}
		X509TrustManager trustManager = context.getTrustManager();

		// Check status with TrustManager
		try {
			String authTypeName;
			// An RSA export suite with no server key exchange is checked under the plain RSA name.
			// In this synchronous path the certificate normally comes before any server key
			// exchange, so skxReceived is still false here.
			if (authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE && !skxReceived) {
				authTypeName = CipherSuiteConstants.RSA_KEY_EXCHANGE.name;
			} else {
				authTypeName = authType.name;
			}
			trustManager.checkServerTrusted(certs, authTypeName);
		} catch (CertificateException e) {
			// The exception text is searched for fixed substrings to choose alert 45 or 44, and
			// alert 46 is sent as the fallback.
			String msg = e.getMessage();

			if (msg != null) {
				if (msg.indexOf(decode("")) != -1
						|| msg.indexOf(decode("")) != -1) {
					connection.sendAlertCause((byte) 45, e);
				}
				if (msg.indexOf(decode("")) != -1) {
					connection.sendAlertCause((byte) 44, e);
				}
			}
			connection.sendAlertCause((byte) 46, e);
		}

		// The same leaf-certificate hash rule as the delegated path: store the hash on a first
		// handshake, require an exact match on renegotiation.
		if (checkPeerCertHash) {
			MessageDigest md = CryptoFactory.getShaDigest();
			byte[] newHash = null;

			try {
				newHash = md.digest(certs[0].getEncoded());
			} catch (CertificateEncodingException e) {
				connection.sendAlert
				((byte) 40, decode(""));
			}
			if (this.renegotiation) {
				if (connection.getPeerCertHash() == null ||
						(!MessageDigest.isEqual(
								connection.getPeerCertHash(), newHash))) {
					connection.sendAlert
					((byte) 40,
							decode(""));
				}
			} else {
				// Save the peer cert hash
				connection.setPeerCertHash(newHash);
			}
		}

		session.setPeerCertificates(certs);
	}

	private boolean checkRenegotiationInfo(ServerFinishedMessage serverHello)
			throws IOException {
		// No renegotiation_info extension means no secure renegotiation. An empty one means it is
		// supported. A non-empty one on a first handshake raises alert 40, since no earlier verify
		// data exists.
		boolean secureRenegotiation = false;
		FinishedPayload info = (FinishedPayload)
				serverHello.extensions.get(NamedCode.RENEGOTIATION_INFO);
		if (info != null) {
			if (info.length == 0) {
				secureRenegotiation = true;
			} else {
				if (debugLog != null
						&& Debug.isEnabled(decode(""))) {
					System.out.println(decode(""));
				}
				connection.sendAlert((byte) 40,
						decode(""));
			}
		}
		return secureRenegotiation;
	}

	ProtoSSLEngineResult.Status wrapData() throws IOException {
		// Used only in delegated mode. Each call writes at most one group of messages, then
		// returns a status telling the engine to wrap again, run tasks or unwrap.
		switch(peerHandshakeState) {
		case 14:
		{
			// All four named pending tasks must pass checkPendingTask before anything is written;
			// otherwise the engine is asked to run tasks.
			if (!checkPendingTask(decode(""))
					|| !checkPendingTask(decode(""))
					|| !checkPendingTask(decode("")) 
					|| !checkPendingTask(decode(""))) { 
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}

			CertificateMessage certReply = null;
			// The certificate reply follows the same rule as the synchronous path: the selected
			// chain if there is one, otherwise an empty message on TLS 1.0 or later, or warning
			// alert 41 on older protocols.
			if (certRequest != null) {
				ClientCertSelectTask callback = 
						(ClientCertSelectTask) pendingTasks.get
						(decode(""));
				X509Certificate[] certs = callback.getCertChain();
				if (certs != null) {
					certReply = new CertificateMessage(certs);
					session.setLocalCertificates(certs);
				} else {
					if (protocolVersion.code 
							>= ProtocolVersion.TLS_V1.code) {
						certReply = new CertificateMessage
								(new X509Certificate[0]);
					} else {
						connection.sendWarningAlert
						((byte) 41);
					}
				}
			}

			HandshakeMessage keyExchangeMessage = null;
			// The RSA message was built in the KeyExchangeTask constructor. The DHE and anonymous
			// branches read dhKey, which DhKeyInitTask.run filled in.
			if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE ||
					authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
				// Standard RSA key exchange
				KeyExchangeTask callback = 
						(KeyExchangeTask) pendingTasks.get
						(decode(""));
				keyExchangeMessage = callback.getMessage();
			} else if (authType == CipherSuiteConstants.DH_RSA_KEY_EXCHANGE ||
					authType == CipherSuiteConstants.DH_DSS_KEY_EXCHANGE) {
				keyExchangeMessage = new DhKeyExchangeMessage();
			} else if (authType == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE ||
					authType == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE ||
					authType == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				DhKeyInitTask callback =
						(DhKeyInitTask) pendingTasks.get(decode(""));
				keyExchangeMessage = new DhKeyExchangeMessage
						(dhKey.getPublicValue());
			} else {
				throw new RuntimeException
				(decode("") + authType);
			}

			if (certReply != null) {
				if (Debug.isEnabled(decode(""))) {
					Debug.staticPrint(Debug.debugKey,
							decode(""));
					certReply.print(System.out);
				}
				certReply.write(outputWriter);
			}

			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrint(Debug.debugKey,
						decode(""));
				keyExchangeMessage.print(System.out);
			}
			keyExchangeMessage.write(outputWriter);
			outputWriter.flushHandshake();
			outputWriter.flush();

			// The next call moves on to the CertificateVerify step; NEED_WRAP asks the engine to
			// call wrap again.
			peerHandshakeState = 16;
			return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		case 16:
		{
			/*
			 * Check whether ClientCertVerify is needed
			 */
			ClientCertSelectTask certSelectTask = 
					(ClientCertSelectTask) pendingTasks.get(decode(""));
			// A CertificateVerify is sent only if the selected certificate came with a private
			// key. It signs the handshake hash, which by now includes the key exchange just
			// written.
			if (certSelectTask != null) {
				PrivateKey privateKey = certSelectTask.getPrivateKey();
				if (privateKey != null) {
					/*
					 * Send CertificateVerify message
					 */
					CertificateVerifyMessage cvm = null;
					try {
						cvm = new
								CertificateVerifyMessage(protocolVersion,
										handshakeHash, privateKey,
										session.getMasterSecret(),
										context.getSecureRandom());
					} catch (GeneralSecurityException e) {
						if (Debug.isEnabled(decode(""))) {
							Debug.staticPrint(Debug.debugKey,
							e.toString());
							e.printStackTrace();
						}
						connection.fatalAlert
						((byte) 40,
								decode(""),
								e);
					}

					if (Debug.isEnabled(decode(""))) {
						Debug.staticPrint(Debug.debugKey,
								decode(""));
						cvm.print(System.out);
					}
					cvm.write(outputWriter);
					outputWriter.flushHandshake();
					outputWriter.flush();
					peerHandshakeState = 15;
					return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
			}
			// Without a client key there is nothing to write for this step, so control falls
			// through to the Finished step in the same call.
			peerHandshakeState = 15;
		}
		// fall through
		case 15:
			// The KeyExchangeTask state decides the outcome. 0 means it has not run yet, so tasks
			// are requested. 1 means the master secret exists, so Finished is sent and the state
			// becomes 20. 2 means it failed, so the handshake fails.
			switch (((KeyExchangeTask) pendingTasks.get(decode(""))).getState()) {
			case 0:
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			case 1:
				sendFinished();
				peerHandshakeState = 20;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			case 2:
				throw new SSLException(decode(""));
			default:
				break;
			}
			break;
		// On resumption the client has nothing to write before the server's Finished. The final
		// check reports NEED_TASK only while the named task is still unrun.
		case 19:
			break;
		case 20:
			return ProtoSSLEngineResult.Status.OK;
		default:
			// Any other state means the client is waiting for server data.
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		PendingTask task = (PendingTask) pendingTasks.get(decode(""));
		if (task != null && task.getState() == 0) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	}

	ProtoSSLEngineResult.Status unwrapData() {
		ProtoSSLEngineResult.Status retVal = null;
		// A partial record must be completed first, and an outstanding delegated task comes next.
		// Only after both does peerHandshakeState decide: -1, 14, 15 and 16 mean the client has
		// something to write, 19 means it waits for the server, and 20 means the handshake is
		// finished.
		if (hasPartialRecord()) {
			retVal = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else if (getDelegatedTask() != null) {
			retVal = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
			switch (peerHandshakeState) {
			case -1:
				retVal = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 14:
			case 15:
			case 16:
				retVal = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 19:
				retVal = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			case 20:
				retVal = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;
			default:
				retVal = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}
		if (Debug.isEnabled(decode(""))) {
			Debug.staticPrintln(Debug.debugKey, 
					decode("") + retVal +
					decode("") + getHandshakeName(peerHandshakeState));
		}
		return retVal;
	}

	/**
	 * Decodes a string constant.
	 */
	private static String decode(String text) {
		// Each character is XORed with one of five fixed keys picked by its index mod 5; for
		// example, index 7 uses the case 2 key. Applying the method twice returns the input.
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 22;
				break;
			default:
				key = 62;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}


	/**
	 * A pending callback calls the trust manager to perform certificate 
	 * chain verification.
	 */
	class CertVerifyTask extends PendingTask implements Runnable {
		/**
		 * Holds the server chain; it is null for anonymous suites, where the trust manager is
		 * asked about the auth type alone.
		 */
		private X509Certificate[] certificates;
		private String authType;

		static final String logTagA = "";
		static final String logTagB = "";

		CertVerifyTask(X509Certificate[] certificates) {
			this.certificates = certificates;
		}

		void setAuthType(String authType) {
			this.authType = authType;
		}

		/**
		 * Synchronized, and guarded by the state check, so it runs at most once. It ends with
		 * state 1 on success, or with state 2 and failure set.
		 */
		public synchronized void run() {
			if (state != 0) {
				return;
			}
			X509TrustManager trustManager = context.getTrustManager();
			// When no auth type name was set, it is chosen at run time by the same RSA export rule
			// as handleServerCertificate. Because it runs later, it may already see skxReceived
			// true.
			if (authType == null) {
				if (ClientHandshaker.this.authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE && 
						!skxReceived) {
					authType = CipherSuiteConstants.RSA_KEY_EXCHANGE.name;
				} else {
					authType = ClientHandshaker.this.authType.name;
				}
			}
			try {
				trustManager.checkServerTrusted(certificates, 
						this.authType);
				state = 1;
			} catch (CertificateException e) {
				if (Debug.isEnabled(decode(""))) {
					Debug.staticPrint(Debug.debugKey,
							decode("") + e.toString());
					e.printStackTrace();
				}
				// Errors while sending the alert are only logged, so the failure is still recorded
				// and the state still becomes 2.
				try {
					String msg = e.getMessage();
					if (msg != null) {
						if (msg.indexOf(decode("")) != -1
								|| msg.indexOf(decode("")) != -1) {
							connection.sendAlertCause
							((byte) 45, e);
						}
						if (msg.indexOf(decode("")) != -1) {
							connection.sendAlertCause((byte) 44, e);
						}
					}
					connection.sendAlertCause((byte) 46, e);
				} catch (IOException e2) {
					if (Debug.isEnabled(decode(""))) {
						Debug.staticPrint
						(Debug.debugKey, decode("")
								+ e2.toString());
						e2.printStackTrace();
					}
				}
				failure = (IOException) 
						new IOException(e.getMessage()).initCause(e);
				state = 2;
			}

			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrintln(Debug.debugKey,
						decode(""));
			}
		}

		/**
		 * Decodes a string constant.
		 */
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 25;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}

	/**
	 * Initializes the Diffie-Hellman key pair in the background.
	 */
	class DhKeyInitTask extends PendingTask implements Runnable {
		BigInteger prime, generator;
		boolean exportMode;

		static final String logTag = "";

		DhKeyInitTask(BigInteger prime,
				BigInteger generator, boolean exportMode) {
			this.prime = prime;
			this.generator = generator;
			this.exportMode = exportMode;
		}

		/**
		 * Same key setup as initDhKey, but it writes the outer dhKey from whichever thread runs
		 * the task. wrapData reads dhKey only after the task checks pass.
		 */
		public synchronized void run() {
			if (state != 0) {
				return;
			}
			dhKey = new DhKeyExchange(prime, generator);
			int keySize;
			if (! exportMode) {
				keySize = 1024;
			} else {
				keySize = 512;
			}
			dhKey.init(context.getSecureRandom(), keySize);
			state = 1;

			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrintln(Debug.debugKey,
						decode(""));
			}
		}

		/**
		 * Decodes a string constant.
		 */
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 34;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}

	/**
	 * A pending KeyExchangeTask calculates the shared pre-master secret.
	 */
	class KeyExchangeTask extends PendingTask implements Runnable {
		/** The RSA client key exchange message, or null for Diffie-Hellman */
		HandshakeMessage message;

		static final String logTag = "";

		/**
		 * Runs on the handshake thread when the task is queued. For RSA suites it creates the
		 * encrypted premaster message at once, so wrapData can write it directly; for
		 * Diffie-Hellman, message stays null.
		 */
		KeyExchangeTask() throws IOException {
			if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE 
					|| authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
				// Standard RSA key exchange
				this.message = new RsaKeyExchangeMessage
						(protocolVersion, 
								protocols.maxVersion, 
								context.getSecureRandom(), peerPublicKey);
			}
		}

		HandshakeMessage getMessage() {
			return message;
		}

		public synchronized void run() {
			if (state != 0) {
				return;
			}
			byte[] preMaster = null;
			// A non-null message means RSA, and the premaster comes from that message. Otherwise
			// it is computed from dhKey and the server's public value.
			if (this.message != null) {
				preMaster = ((RsaKeyExchangeMessage)this.message).premasterSecret;
			} else {
				try {
					preMaster = dhKey.computeSecret(peerDhValue, true);
				} catch (IOException e) {
					this.failure = 
							(IOException)new IOException
							(e.getMessage()).initCause(e);
					state = 2;
					if (Debug.isEnabled(decode(""))) {
						Debug.staticPrint(Debug.debugKey,
								decode(""));
					}
				}
			}
			// If the Diffie-Hellman computation failed, preMaster stays null and the state stays
			// 2, so no master secret is derived.
			if (preMaster != null) {
				deriveMasterSecret(preMaster);
				Arrays.fill(preMaster, (byte) 0);
				state = 1;
			}

			if (Debug.isEnabled(decode(""))) {
				Debug.staticPrintln(Debug.debugKey,
						decode(""));
			}
		}

		/**
		 * Decodes a string constant.
		 */
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 109;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}

	/**
	 * Asks the key manager for a client certificate chain and key.
	 */
	class ClientCertSelectTask extends PendingTask implements Runnable {
		private X509Certificate[] certChain;
		private PrivateKey privateKey;
		private String [] keyTypes;
		private X500Principal[] issuers;

		static final String logTag = "";

		ClientCertSelectTask(String[] keyTypes, X500Principal[] issuers) {
			this.keyTypes = keyTypes;
			this.issuers = issuers;
		}

		/**
		 * Picks an alias for the requested key types and issuers. If none matches, both the chain
		 * and the key stay null, so wrapData sends no certificate and skips CertificateVerify. The
		 * state becomes 1 either way.
		 */
		public synchronized void run() {
			if (state != 0) {
				return;
			} 
			X509KeyManager keyManager = context.getKeyManager();
			String alias = keyManager.chooseClientAlias
					(this.keyTypes, this.issuers, null);

			if (alias != null) {
				certChain = keyManager.getCertificateChain(alias);
				privateKey = keyManager.getPrivateKey(alias);
				session.setServerSide(true);
				if (Debug.isEnabled(decode(""))) {
					Debug.staticPrintln(Debug.debugKey,
							decode("") + alias);
					for (int i=0; i < certChain.length; i++) {
						Debug.staticPrintln(Debug.debugKey,
								certChain[i].toString());
					}
				}
			}
			state = 1;
		}
		/**
		 * Null unless an alias was chosen and the key manager returned a key for it.
		 */
		public PrivateKey getPrivateKey() {
			return privateKey;
		}
		/**
		 * Null when no alias was chosen, in which case wrapData sends an empty Certificate message
		 * or warning alert 41.
		 */
		public X509Certificate[] getCertChain() {
			return certChain;
		}

		/**
		 * Decodes a string constant.
		 */
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 63;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}
}
