/*
 * Runs the server side of an SSLv3 or TLS 1.0 handshake. It parses the client's handshake
 * messages, picks the protocol version, session resumption and cipher suite, and writes the
 * server's flight and its Finished message. processHandshakeRecord dispatches each incoming
 * message and moves handshakeState forward. handleClientHello either finishes the server flight at
 * once or, when delegateTasks is set, queues PendingTask objects in pendingTasks and records
 * progress in peerHandshakeState; wrapData and unwrapData then resume from that state and tell the
 * caller to wrap, unwrap, run a task or stop. Checks that need the master secret wait in
 * pendingWaiters until PreMasterTask has derived it.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.HandshakeMessage.DhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.RsaKeyExchangeMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class ServerHandshaker extends SSLConnectionBase {

	/**
	 * One of the SslSocketImpl NO, WANT or NEED client-auth modes. It decides whether a
	 * CertificateRequest is sent, whether an empty client certificate list is accepted, and how
	 * warning alert 41 is handled.
	 */
	private byte clientAuth;
	/**
	 * Chain picked by loadServerKey for the current suite, or null. The flight-writing code throws
	 * if it is null for an authenticated suite, or set for DH_anon.
	 */
	private X509Certificate[] certChain;
	/**
	 * Key used to sign ServerKeyExchange and to decrypt an RSA ClientKeyExchange. Once an RSA
	 * ServerKeyExchange is built, it is replaced by ephemeralPrivateKey, because the client then
	 * encrypts the premaster under the ephemeral public key.
	 */
	private PrivateKey serverKey;
	/**
	 * Set only by the second pass of trySuite, after an ephemeral RSA pair was obtained. For plain
	 * RSA suites, it is what makes a ServerKeyExchange get sent.
	 */
	private boolean keyGenerated = false;
	/**
	 * Set once a non-empty client Certificate is accepted and cleared by handleCertificateVerify.
	 * handleFinished sends alert 40 if it is still set, so a client that sent a certificate must
	 * send CertificateVerify before Finished.
	 */
	private boolean certVerifyPending = false;
	/**
	 * Ephemeral RSA pair from the context's key-pair cache. It is filled by generateEphemeralKeys
	 * and reset by every trySuite call.
	 */
	private PrivateKey ephemeralPrivateKey;
	private PublicKey ephemeralPublicKey;
	/**
	 * Diffie-Hellman state from initKeyExchange. Its public value goes into ServerKeyExchange, and
	 * computeDhPremaster combines it with the client's value.
	 */
	private DhKeyExchange keyAgreement;
	/**
	 * Version the client offered. It is kept apart from the negotiated protocolVersion because
	 * RsaKeyExchangeMessage receives both.
	 */
	private ProtocolVersion clientHelloVersion;
	/**
	 * Maps a waiter name to a FinishedWaiter or CertVerifyWaiter whose check had to wait for the
	 * master secret. wrapData and unwrapData run each one and remove it, so it is checked only
	 * once.
	 */
	private HashMap pendingWaiters = new HashMap<>();
	final boolean checkPeer = true;
	final boolean allowLegacy = false;
	/**
	 * True when this handshake runs on an established connection. It switches on the
	 * renegotiation_info checks and the peer certificate hash comparison.
	 */
	private boolean renegotiation;

	ServerHandshaker(SslConnection sslConnection, HandshakeContext handshakeContext, ProtocolList protocolList, byte clientAuthMode, boolean renegotiation) {
		// The superclass gets a flag that is true for every client-auth mode except
		// NO_CLIENT_AUTH.
		super(sslConnection, handshakeContext, protocolList, clientAuthMode != SslSocketImpl.NO_CLIENT_AUTH, false);
		clientAuth = clientAuthMode;
		this.renegotiation = renegotiation;
	}

	/**
	 * Only steps that read clientAuth after this call see the new mode; messages already written
	 * are not changed.
	 */
	void setClientAuth(byte clientAuthMode) {
		clientAuth = clientAuthMode;
	}

	/**
	 * Returns false when the cache yields no pair, so trySuite rejects the suite. The pair is
	 * fetched by the exportable flag, and the cast requires an RSA public key.
	 */
	private boolean generateEphemeralKeys(boolean exportable) {
		KeyPair keyPair = context.getRsaKeyPairCache().getKeyPair(exportable, context.getSecureRandom());
		if (keyPair == null) {
			return false;
		} else {
			ephemeralPublicKey = (RSAPublicKey) keyPair.getPublic();
			ephemeralPrivateKey = keyPair.getPrivate();
			return true;
		}
	}

	/**
	 * Exportable suites get a 512-bit group and all others 768 bits. For example, exportable=true
	 * makes fullStrength false, which selects 512.
	 */
	private void initKeyExchange(boolean exportable) {
		boolean fullStrength = !exportable;
		keyAgreement = new DhKeyExchange(fullStrength);
		keyAgreement.init(context.getSecureRandom(), fullStrength ? 768 : 512);
	}

	/**
	 * Parses one client handshake message of the given type and length from inputBuffer, hands it
	 * to its handler, then raises handshakeState.
	 */
	void processHandshakeRecord(byte messageType, int messageLength) throws IOException {
		// A type not above handshakeState is refused, with two exceptions: any type is let through
		// while the state is CLIENT_KEY_EXCHANGE, and CertificateVerify is always let through,
		// since it arrives after ClientKeyExchange.
		if (handshakeState >= messageType && handshakeState != HandshakeMessage.CLIENT_KEY_EXCHANGE && messageType != HandshakeMessage.CERTIFICATE_VERIFY) {
			throw new SSLProtocolException(decryptString("") + handshakeState + decryptString("") + messageType);
		} else {
			switch (messageType) {
				case HandshakeMessage.CLIENT_HELLO:
					// The buffer is marked, parsed, rewound and then skipped by exactly
					// messageLength. This leaves the read position at the end of the ClientHello
					// however many bytes the parser used.
					inputBuffer.mark(messageLength);
					HandshakeMessage.ClientFinishedMessage clientHello = new HandshakeMessage.ClientFinishedMessage(inputBuffer, messageLength);
					inputBuffer.reset();
					inputBuffer.skip(messageLength);
					handleClientHello(clientHello);
					break;
				case HandshakeMessage.CERTIFICATE:
					// A client Certificate when no client authentication was asked for is answered
					// with alert 10.
					if (clientAuth == SslSocketImpl.NO_CLIENT_AUTH) {
						connection.sendAlert((byte) 10, decryptString(""));
					}
					HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(inputBuffer);
					handleCertificate(certificateMessage);
					break;
				case HandshakeMessage.CERTIFICATE_VERIFY:
					HandshakeMessage.CertificateVerifyMessage certificateVerify = new HandshakeMessage.CertificateVerifyMessage(inputBuffer);
					handleCertificateVerify(certificateVerify);
					break;
				case HandshakeMessage.CLIENT_KEY_EXCHANGE:
					byte[] premaster;
					// For RSA and RSA_EXPORT the message carries the premaster encrypted under
					// serverKey, which may be the ephemeral key. Every other key exchange is read
					// as a Diffie-Hellman public value.
					if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE || authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
						RsaKeyExchangeMessage rsaMessage = new RsaKeyExchangeMessage(protocolVersion, clientHelloVersion, context.getSecureRandom(), inputBuffer, messageLength, serverKey);
						premaster = decryptKeyExchange(rsaMessage);
					} else {
						DhKeyExchangeMessage dhMessage = new DhKeyExchangeMessage(inputBuffer);
						premaster = computeDhPremaster(dhMessage);
					}

					// When delegated, deriving the master secret is queued as a PreMasterTask,
					// which clears the premaster itself. Otherwise the secret is derived here and
					// the premaster array is zero-filled right away.
					if (delegateTasks) {
						PreMasterTask preMasterTask = new PreMasterTask(premaster);
						pendingTasks.put(decryptString(""), preMasterTask);
						if (Debug.isEnabled(decryptString(""))) {
							Debug.staticPrintln(Debug.debugKey, decryptString(""));
						}
					} else {
						deriveMasterSecret(premaster);
						Arrays.fill(premaster, (byte) 0);
					}
					break;
				case HandshakeMessage.FINISHED:
					HandshakeMessage.OutgoingMessage finished = new HandshakeMessage.OutgoingMessage(protocolVersion, inputBuffer);
					handleFinished(finished);
					break;
				default:
					throw new SSLProtocolException(decryptString("") + messageType);
			}

			// The state only ever rises. When CertificateVerify does raise it, the state becomes
			// its type plus two rather than its type.
			if (handshakeState < messageType) {
				if (messageType == HandshakeMessage.CERTIFICATE_VERIFY) {
					handshakeState = messageType + 2;
				} else {
					handshakeState = messageType;
				}
			}
		}
	}

	/**
	 * Handles ClientHello in order: version choice, renegotiation_info checks, a resumption
	 * lookup, and suite choice. It then writes ServerHello, and for a full handshake also
	 * Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone. In delegated mode it
	 * stops early and leaves the rest to wrapData.
	 */
	private void handleClientHello(HandshakeMessage.ClientFinishedMessage clientHello) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			clientHello.print(System.out);
		}

		inputBuffer.commitMessage();
		HandshakeMessage.ServerFinishedMessage serverHello = new HandshakeMessage.ServerFinishedMessage();
		clientHelloVersion = clientHello.version;
		// Client versions below SSLv3 are rejected outright.
		if (clientHelloVersion.code < ProtocolVersion.SSL_V3.code) {
			throw new SSLHandshakeException(decryptString("") + clientHelloVersion + decryptString(""));
		}
		ProtocolVersion selectedVersion;
		// The highest version negotiated is TLS_V1. A client offering a higher code gets TLS_V1,
		// and one offering SSLv3 gets SSLv3.
		if (clientHelloVersion.code <= ProtocolVersion.TLS_V1.code) {
			selectedVersion = clientHelloVersion;
		} else {
			selectedVersion = ProtocolVersion.TLS_V1;
		}
		// If the enabled protocols do not include the chosen version, the fallback must still not
		// exceed the client's version. For example, a TLS 1.0 client with only SSLv3 enabled ends
		// up on SSLv3.
		if (!protocols.supports(selectedVersion)) {
			// the lowest enabled version, if the client offers it
			selectedVersion = protocols.minVersion;
			if (selectedVersion.code > clientHelloVersion.code || !protocols.supports(selectedVersion)) {
				throw new SSLHandshakeException(decryptString("") + clientHelloVersion + decryptString(""));
			}
		}

		setProtocolVersion(selectedVersion);
		serverHello.version = protocolVersion;
		clientRandom = clientHello.random;
		// A fresh server random from the context's SecureRandom. Both randoms are later signed
		// into ServerKeyExchange and feed key derivation.
		serverRandom = new HandshakeRandom(context.getSecureRandom());
		serverHello.random = serverRandom;
		boolean secureRenegotiation;
		// On the first handshake, checkSecureRenegotiation's answer is stored on the connection
		// for later renegotiations. A secure client gets an empty renegotiation_info extension
		// back. A legacy client is refused with alert 40 unless cipherSetting is 0 or 1.
		if (!renegotiation) {
			secureRenegotiation = checkSecureRenegotiation(clientHello);
			connection.setSecureRenegotiation(secureRenegotiation);
			if (secureRenegotiation) {
				serverHello.extensions.add(FinishedPayload.EMPTY);
			} else if (cipherSetting != 0 && cipherSetting != 1) {
				if (debugLog != null && Debug.isEnabled(decryptString(""))) {
					System.out.println(decryptString(""));
				}
				connection.sendAlert((byte) 40, decryptString(""));
			} else if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString(""));
			}
		} else {
			// A protocolSetting of 3 refuses every renegotiation. TLS connections get warning
			// alert 100 before fatal alert 40, and SSLv3 connections get alert 40 alone.
			if (protocolSetting == 3) {
				if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
					connection.sendWarningAlert((byte) 100);
					connection.sendAlert((byte) 40, decryptString(""));
				} else {
					connection.sendAlert((byte) 40, decryptString(""));
				}
			}
			secureRenegotiation = connection.isSecureRenegotiation();
			// On a secure connection, a renegotiating hello must not carry the empty-renegotiation
			// cipher suite. Its extension is checked against the stored verify data, and the reply
			// carries the previous client and server verify data.
			if (secureRenegotiation) {
				if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
					if (debugLog != null && Debug.isEnabled(decryptString(""))) {
						System.out.println(decryptString(""));
					}
					connection.sendAlert((byte) 40, decryptString(""));
				}
				verifyRenegotiationInfo(clientHello);
				serverHello.extensions.add(new FinishedPayload(connection.getClientVerifyData(), connection.getServerVerifyData()));
			} else if (protocolSetting != 0) {
				if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO) || clientHello.extensions.get(NamedCode.RENEGOTIATION_INFO) != null) {
					connection.sendAlert((byte) 40, decryptString(""));
				}
				if (debugLog != null && Debug.isEnabled(decryptString(""))) {
					System.out.println(decryptString(""));
				}
			} else {
				if (debugLog != null && Debug.isEnabled(decryptString(""))) {
					System.out.println(decryptString(""));
				}
				if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
					connection.sendWarningAlert((byte) 100);
					connection.sendAlert((byte) 40, decryptString(""));
				} else {
					connection.sendAlert((byte) 40, decryptString(""));
				}
			}
		}

		// The session stays null unless a cached one is resumed; the session creation step below
		// runs only when it is still null.
		session = null;
		if (clientHello.sessionId.length() != 0) {
			// A non-empty session id is looked up in the server session cache.
			SslSession cachedSession = ((SessionCache) context.engineGetServerSessionContext()).findSession(clientHello.sessionId.copy());
			if (cachedSession == null) {
				resumingSession = false;
				if (renegotiation && !secureRenegotiation) {
					if (debugLog != null && Debug.isEnabled(decryptString(""))) {
						System.out.println(decryptString(""));
					}
					checkInsecureRenegotiation();
				}
			}

			// During insecure renegotiation, asking for a session id other than the connection's
			// current one ends any resumption and goes through checkInsecureRenegotiation.
			OpaqueBytes sessionIdentifier = connection.getSessionIdentifier();
			if (!clientHello.sessionId.equals(sessionIdentifier) && renegotiation && !secureRenegotiation) {
				cachedSession = null;
				resumingSession = false;
				if (debugLog != null && Debug.isEnabled(decryptString(""))) {
					System.out.println(decryptString(""));
				}
				checkInsecureRenegotiation();
			}

			// A cached session is resumed only if all of these hold: it is valid; it has the same
			// ProtocolVersion object; it has peer certificates when client auth is on; and its
			// suite is still allowed and appears in the client's list.
			if (cachedSession != null) {
				resumingSession = cachedSession.isValid();
				if (resumingSession && cachedSession.getVersion() != protocolVersion) {
					if (renegotiation && !secureRenegotiation && debugLog != null && Debug.isEnabled(decryptString(""))) {
						System.out.println(decryptString(""));
					}
					resumingSession = false;
				}

				if (resumingSession && clientAuth != SslSocketImpl.NO_CLIENT_AUTH) {
					try {
						// Called only for the SSLPeerUnverifiedException it throws when the cached
						// session has no peer certificates.
						cachedSession.getPeerCertificates();
					} catch (SSLPeerUnverifiedException e) {
						if (renegotiation && !secureRenegotiation && debugLog != null && Debug.isEnabled(decryptString(""))) {
							System.out.println(decryptString(""));
						}
						resumingSession = false;
					}
				}

				if (resumingSession) {
					CipherSuite cachedSuite = cachedSession.getSuite();
					if (isSuiteAllowed(cachedSuite) && clientHello.cipherSuites.contains(cachedSuite)) {
						if (renegotiation && !secureRenegotiation) {
							if (debugLog != null && Debug.isEnabled(decryptString(""))) {
								System.out.println(decryptString(""));
							}
							// Resuming over an insecure renegotiation additionally needs
							// checkInsecureResumption to let it through.
							checkInsecureResumption();
						}
						setCipherSuite(cachedSuite);
					} else {
						if (renegotiation && !secureRenegotiation && debugLog != null && Debug.isEnabled(decryptString(""))) {
							System.out.println(decryptString(""));
						}
						resumingSession = false;
					}
				}

				if (resumingSession) {
					session = cachedSession;
					if (debugLog != null && (Debug.isEnabled(decryptString("")) || Debug.isEnabled(decryptString("")))) {
						System.out.println(decryptString("") + session);
					}
				} else if (renegotiation && !secureRenegotiation) {
					if (debugLog != null && Debug.isEnabled(decryptString(""))) {
						System.out.println(decryptString(""));
					}
					checkInsecureRenegotiation();
				}
			}
		} else if (renegotiation && !secureRenegotiation) {
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString(""));
			}
			checkInsecureRenegotiation();
		}

		// A full handshake needs session creation to be enabled. In delegated mode, suite choice
		// and session creation move to a HelloTask, and peerHandshakeState 2 tells wrapData to
		// finish the ServerHello once that task has run.
		if (session == null) {
			if (!enableSessionCreation) {
				throw new SSLException(decryptString(""));
			}
			if (delegateTasks) {
				HelloTask helloTask = new HelloTask(clientHello, serverHello, selectedVersion);
				pendingTasks.put(decryptString(""), helloTask);
				peerHandshakeState = 2;
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
				}
				return;
			}
			chooseCipherSuite(clientHello, selectedVersion);
			session = new SslSession(protocolVersion, suite, context.getSecureRandom(), connection.getPeerAddress(), connection.getPort());
		}

		serverHello.suite = suite;
		serverHello.sessionId = session.getSessionId();
		serverHello.compression = session.getCompression();
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			serverHello.print(System.out);
			System.out.println(decryptString("") + session.getSuite());
		}

		// ServerHello is written before branching. A resumed session skips straight to keys and
		// the server Finished, because the server sends its Finished first in an abbreviated
		// handshake.
		serverHello.write(outputWriter);
		if (resumingSession) {
			// Delegated resumption queues key-block derivation. State 3 makes wrapData flush the
			// ServerHello and wait for that task.
			if (delegateTasks) {
				SSLConnectionBase.KeyDerivationTask keyTask = new SSLConnectionBase.KeyDerivationTask(session.getMasterSecret());
				pendingTasks.put(decryptString(""), keyTask);
				peerHandshakeState = 3;
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
				}
				return;
			}
			deriveKeyBlock(session.getMasterSecret());
			sendFinished(true);
			return;
		}

		// Every suite except DH_anon sends the certificate chain and records it as the session's
		// local certificates.
		if (authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
			if (certChain == null) {
				throw new RuntimeException(decryptString(""));
			}

			HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(certChain);
			session.setLocalCertificates(certChain);
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				certificateMessage.print(System.out);
			}

			certificateMessage.write(outputWriter);
		} else if (certChain != null) {
			throw new RuntimeException(decryptString(""));
		}

		HandshakeMessage.ServerKeyExchange keyExchange;
		// Plain RSA sends ServerKeyExchange only when an ephemeral key was generated. RSA_EXPORT
		// skips it only when no key was generated and the certificate's modulus is at most 512
		// bits. For example, an export suite with a 1024-bit certificate sends the ephemeral key
		// signed by serverKey. serverKey then becomes the ephemeral private key so the
		// ClientKeyExchange can be decrypted.
		if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE) {
			if (!keyGenerated) {
				keyExchange = null;
			} else {
				try {
					keyExchange = new HandshakeMessage.RsaServerKeyExchangeMessage(ephemeralPublicKey, serverKey, clientRandom, serverRandom, context.getSecureRandom());
					serverKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSSLException(decryptString(""), e);
					keyExchange = null;
				}
			}
		} else if (authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
			PublicKey certificateKey = certChain[0].getPublicKey();
			if (!keyGenerated && ((RSAPublicKey) certificateKey).getModulus().bitLength() <= 512) {
				keyExchange = null;
			} else {
				try {
					keyExchange = new HandshakeMessage.RsaServerKeyExchangeMessage(ephemeralPublicKey, serverKey, clientRandom, serverRandom, context.getSecureRandom());
					serverKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSSLException(decryptString(""), e);
					keyExchange = null;
				}
			}
		} else if (authType != CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE && authType != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
			if (authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				throw new RuntimeException(decryptString("") + authType);
			}
			keyExchange = new HandshakeMessage.ServerKeyExchangeMessage(keyAgreement);
		} else {
			try {
				keyExchange = new HandshakeMessage.ServerKeyExchangeMessage(keyAgreement, serverKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom());
			} catch (GeneralSecurityException e) {
				throwSSLException(decryptString(""), e);
				keyExchange = null;
			}
		}

		if (keyExchange != null) {
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				keyExchange.print(System.out);
			}
			keyExchange.write(outputWriter);
		}

		// The CertificateRequest lists the trust manager's accepted issuers. It is not sent for
		// DH_anon, which has no server certificate.
		if (clientAuth != SslSocketImpl.NO_CLIENT_AUTH && authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
			X509Certificate[] acceptedIssuers = context.getTrustManager().getAcceptedIssuers();
			HandshakeMessage.CertificateRequestMessage certificateRequest = new HandshakeMessage.CertificateRequestMessage(acceptedIssuers, authType);
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				certificateRequest.print(System.out);
			}

			certificateRequest.write(outputWriter);
		}

		// ServerHelloDone plus the flush ends the server flight. The client's reply then comes in
		// through processHandshakeRecord.
		HandshakeMessage.ServerHelloDoneMessage helloDone = new HandshakeMessage.ServerHelloDoneMessage();
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			helloDone.print(System.out);
		}

		helloDone.write(outputWriter);
		outputWriter.flush();
	}

	// First pass accepts every key exchange, the second only those that need no signing key
	private void chooseCipherSuite(HandshakeMessage.ClientFinishedMessage clientHello, ProtocolVersion version) throws IOException {
		boolean firstPass = true;

		// Suites are tried in the client's order, and the first one that passes all three tests
		// wins: it must be usable for the version, it must not be DH_anon under NEED_CLIENT_AUTH,
		// and trySuite must accept it. If neither pass finds one, alert 40 is sent.
		for (int pass = 0; pass <= 1; ++pass) {
			Iterator iterator = clientHello.cipherSuites.iterator();

			while (iterator.hasNext()) {
				CipherSuite cipherSuite = (CipherSuite) iterator.next();
				if (isSuiteUsable(cipherSuite, version) && (clientAuth != SslSocketImpl.NEED_CLIENT_AUTH || cipherSuite.keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) && trySuite(cipherSuite, firstPass)) {
					return;
				}
			}
			firstPass = false;
		}
		connection.sendAlert((byte) 40, decryptString(""));
	}

	/**
	 * Returns true at once while resuming. Otherwise it clears every key field, so nothing from a
	 * rejected suite carries into the next one. It then loads what the suite's key exchange needs
	 * and, on success, makes the suite current.
	 */
	boolean trySuite(CipherSuite cipherSuite, boolean firstPass) {
		if (resumingSession) {
			return true;
		} else {
			CipherSuite.KeyExchange keyExchange = cipherSuite.keyExchange;
			serverKey = null;
			certChain = null;
			keyAgreement = null;
			ephemeralPrivateKey = null;
			ephemeralPublicKey = null;
			if (firstPass) {
				// First pass: DHE_DSS loads a key for its algorithm name and sets up
				// Diffie-Hellman, and DH_anon only sets up Diffie-Hellman. Any other key exchange
				// outside the RSA family throws.
				if (keyExchange != CipherSuiteConstants.RSA_KEY_EXCHANGE &&
					keyExchange != CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE &&
					keyExchange != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
					if (keyExchange == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE) {
						if (!loadServerKey(decryptString(""))) {
							return false;
						}
						initKeyExchange(cipherSuite.exportable);
					} else {
						if (keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
							throw new RuntimeException(decryptString("") + cipherSuite);
						}
						initKeyExchange(cipherSuite.exportable);
					}
				} else {
					if (!loadServerKey(decryptString(""))) {
						return false;
					}
					// RSA_EXPORT needs an RSA certificate key. A modulus above 512 bits needs an
					// ephemeral key, while one at or below 512 bits is used directly. For example,
					// a 2048-bit certificate leads to an ephemeral pair and a 512-bit one does
					// not.
					if (keyExchange == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
						PublicKey certificateKey = certChain[0].getPublicKey();
						if (!(certificateKey instanceof RSAPublicKey)) {
							return false;
						}
						if (((RSAPublicKey) certificateKey).getModulus().bitLength() > 512) {
							if (!generateEphemeralKeys(cipherSuite.exportable)) {
								return false;
							}
						}
					} else if (keyExchange == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
						initKeyExchange(cipherSuite.exportable);
					}
				}
			} else {
				// Second pass: only RSA, RSA_EXPORT and DH_anon are tried. For the two RSA kinds,
				// a certificate key and an ephemeral pair are both required, and keyGenerated is
				// then set.
				if (keyExchange != CipherSuiteConstants.RSA_KEY_EXCHANGE &&
					keyExchange != CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE &&
					keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
					return false;
				}
				if (keyExchange == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
					initKeyExchange(cipherSuite.exportable);
				} else {
					if (!loadServerKey(decryptString(""))) {
						return false;
					}
					if (!generateEphemeralKeys(cipherSuite.exportable)) {
						return false;
					}
					keyGenerated = true;
				}
			}
			setCipherSuite(cipherSuite);
			return true;
		}
	}

	/**
	 * Asks the key manager for an alias of the given key type, with no issuer list and no socket.
	 * It accepts the alias only if a private key and a non-empty chain exist and both the private
	 * key and the leaf's public key report that same algorithm. Only then are serverKey and
	 * certChain set; on any false return they keep the values trySuite left in them.
	 */
	private boolean loadServerKey(String algorithm) {
		X509KeyManager keyManager = context.getKeyManager();
		String alias = keyManager.chooseServerAlias(algorithm, null, null);
		if (alias == null) {
			return false;
		} else {
			PrivateKey privateKey = keyManager.getPrivateKey(alias);
			if (privateKey == null) {
				return false;
			} else {
				X509Certificate[] chain = keyManager.getCertificateChain(alias);
				if (chain == null || chain.length == 0) {
					return false;
				} else {
					PublicKey publicKey = chain[0].getPublicKey();
					if (privateKey.getAlgorithm().equals(algorithm) && publicKey.getAlgorithm().equals(algorithm)) {
						serverKey = privateKey;
						certChain = chain;
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

	/**
	 * Combines the client's Diffie-Hellman public value with keyAgreement; the shared secret it
	 * returns is the premaster.
	 */
	private byte[] computeDhPremaster(DhKeyExchangeMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			message.print(System.out);
		}

		return keyAgreement.computeSecret(message.getPublicValue(), false);
	}

	/**
	 * The peer key comes from the first certificate that handleCertificate stored in the session.
	 * If delegated and the PreMasterTask has not run yet, the master secret is not ready, so a
	 * CertVerifyWaiter keeps the message and current digests for later. Otherwise the signature is
	 * checked now, and a failure sends alert 42.
	 */
	private void handleCertificateVerify(HandshakeMessage.CertificateVerifyMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			message.print(System.out);
		}

		try {
			PublicKey peerKey = session.getPeerCertificates()[0].getPublicKey();
			if (!delegateTasks) {
				if (!message.verify(protocolVersion, handshakeHash, peerKey, session.getMasterSecret())) {
					connection.sendAlert((byte) 42, decryptString(""));
				}
			} else if (((PreMasterTask) pendingTasks.get(decryptString(""))).getState() == 0) {
				// the master secret is not ready yet, so verification is deferred
				CertVerifyWaiter waiter = new CertVerifyWaiter(message, handshakeHash, peerKey);
				pendingWaiters.put(decryptString(""), waiter);
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
				}
			} else if (!message.verify(protocolVersion, handshakeHash, peerKey, session.getMasterSecret())) {
				connection.sendAlert((byte) 42, decryptString(""));
			}
		} catch (GeneralSecurityException e) {
			// A GeneralSecurityException during verification becomes fatal alert 42.
			connection.fatalAlert((byte) 42, decryptString(""), e);
		}

		certVerifyPending = false;
	}

	private void handleFinished(HandshakeMessage.OutgoingMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			message.print(System.out);
		}

		// Under NEED_CLIENT_AUTH this call is made for the SSLPeerUnverifiedException it throws
		// when no client certificate was stored.
		if (clientAuth == SslSocketImpl.NEED_CLIENT_AUTH) {
			session.getPeerCertificates();
		}

		if (certVerifyPending) {
			connection.sendAlert((byte) 40, decryptString(""));
		}
		// With a master secret, the client Finished is checked at once, and its verify data is
		// stored for later renegotiation_info. In delegated mode, state 20 means a resumed
		// handshake is done, and 19 tells wrapData to send the server Finished.
		if (session.getMasterSecret() != null) {
			boolean verified = message.verify(protocolVersion, handshakeHash, HandshakeMessage.OutgoingMessage.CLIENT_ROLE, session.getMasterSecret());
			connection.setClientVerifyData(message.getVerifyData());
			if (!verified) {
				connection.sendAlert((byte) 40, decryptString(""));
			}
			if (delegateTasks) {
				if (resumingSession) {
					peerHandshakeState = 20;
					session.setLastAccessedTime(System.currentTimeMillis());
				} else {
					peerHandshakeState = 19;
				}
				return;
			}
		} else {
			// Without a master secret in delegated mode, the check waits in a FinishedWaiter until
			// wrapData or unwrapData runs it in state 19.
			if (delegateTasks) {
				FinishedWaiter waiter = new FinishedWaiter(message);
				pendingWaiters.put(decryptString(""), waiter);
				peerHandshakeState = 19;
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
				}
				return;
			}
			connection.sendAlert((byte) 40, decryptString(""));
		}

		// Only a full handshake sends the server Finished here; a resumed one sent it in
		// handleClientHello. Only new, valid sessions are added to the cache.
		if (!resumingSession) {
			inputBuffer.commitMessage();
			sendFinished(false);
		}
		session.setLastAccessedTime(System.currentTimeMillis());
		if (!resumingSession && session.isValid()) {
			((SessionCache) context.engineGetServerSessionContext()).addSession(session);
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString("") + session);
			}
		} else if (!resumingSession && debugLog != null && Debug.isEnabled(decryptString(""))) {
			System.out.println(decryptString("") + session);
		}
	}

	/**
	 * Pending output is flushed first so queued handshake messages go out before ChangeCipherSpec.
	 * In a resumption, handshakeState stays below FINISHED so that processHandshakeRecord still
	 * accepts the client's Finished.
	 */
	private void sendFinished(boolean resumed) throws IOException {
		outputWriter.flush();
		HandshakeMessage.OutgoingMessage finished = new HandshakeMessage.OutgoingMessage(protocolVersion, handshakeHash, HandshakeMessage.OutgoingMessage.SERVER_ROLE, session.getMasterSecret());
		connection.setServerVerifyData(finished.getVerifyData());
		sendChangeCipherSpec(finished);
		if (!resumed || !resumingSession) {
			handshakeState = HandshakeMessage.FINISHED;
		}
	}

	/**
	 * The server opens a renegotiation by sending a HelloRequest.
	 */
	HandshakeMessage newHandshakeMessage() {
		return new HandshakeMessage.HelloRequestMessage();
	}

	void handleWarningAlert(byte alertType) throws SSLProtocolException, IOException {
		String alertName = SslSocketImpl.alertName(alertType);
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			System.out.println(decryptString("") + alertName);
		}

		// Warning 41 is ignored under WANT_CLIENT_AUTH and answered with alert 40 under
		// NEED_CLIENT_AUTH. Every other path ends in SSLProtocolException.
		if (alertType == 41) {
			if (clientAuth == SslSocketImpl.WANT_CLIENT_AUTH) {
				return;
			}
			if (clientAuth == SslSocketImpl.NEED_CLIENT_AUTH) {
				connection.sendAlert((byte) 40, decryptString(""));
			}
		}

		throw new SSLProtocolException(decryptString("") + alertName);
	}

	/**
	 * The RsaKeyExchangeMessage was built with serverKey and exposes the premaster in
	 * premasterSecret; this method only logs the message and returns that value.
	 */
	private byte[] decryptKeyExchange(RsaKeyExchangeMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			message.print(System.out);
		}

		return message.premasterSecret;
	}

	private void handleCertificate(HandshakeMessage.CertificateMessage message) throws IOException {
		if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			message.print(System.out);
		}

		X509Certificate[] certificates = message.getCertificates();
		// An empty list is accepted only under WANT_CLIENT_AUTH. When cert hashes are tracked, a
		// renegotiation that drops a certificate the first handshake had gets alert 40, and a
		// first handshake records a null hash.
		if (certificates.length == 0) {
			if (clientAuth == SslSocketImpl.WANT_CLIENT_AUTH) {
				if (checkPeerCertHash) {
					if (renegotiation) {
						if (connection.getPeerCertHash() != null) {
							connection.sendAlert((byte) 40, decryptString(""));
						}
					} else {
						connection.setPeerCertHash(null);
					}
				}
				return;
			}
			connection.sendAlert((byte) 40, decryptString(""));
		}
		// The leaf's encoding is hashed with the digest from CryptoFactory.getShaDigest. On
		// renegotiation the hash must equal the stored one, compared with MessageDigest.isEqual,
		// so the client identity cannot change mid-connection.
		if (checkPeerCertHash) {
			MessageDigest digest = CryptoFactory.getShaDigest();
			byte[] certHash = null;
			try {
				certHash = digest.digest(certificates[0].getEncoded());
			} catch (CertificateEncodingException e) {
				connection.sendAlert((byte) 40, decryptString(""));
			}

			if (renegotiation) {
				if (connection.getPeerCertHash() == null || !MessageDigest.isEqual(connection.getPeerCertHash(), certHash)) {
					connection.sendAlert((byte) 40, decryptString(""));
				}
			} else {
				connection.setPeerCertHash(certHash);
			}
		}

		// In delegated mode the trust check moves to a ClientCertTask. Otherwise it runs now, with
		// the trust manager's auth type string chosen by the leaf key's class: RSA, DSA, or
		// anything else.
		if (delegateTasks) {
			ClientCertTask certTask = new ClientCertTask(certificates);
			pendingTasks.put(decryptString(""), certTask);
			if (Debug.isEnabled(decryptString(""))) {
				Debug.staticPrintln(Debug.debugKey, decryptString(""));
			}
		} else {
			X509TrustManager trustManager = context.getTrustManager();
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString("") + trustManager.getClass().getName());
			}

			try {
				PublicKey peerKey = certificates[0].getPublicKey();
				String authTypeName;
				if (peerKey instanceof RSAPublicKey) {
					authTypeName = decryptString("");
				} else if (peerKey instanceof DSAPublicKey) {
					authTypeName = decryptString("");
				} else {
					authTypeName = decryptString("");
				}
				trustManager.checkClientTrusted(certificates, authTypeName);
			} catch (CertificateException e) {
				// Text found in the exception message picks alert 45 or 44; every other failure
				// gets alert 46.
				String errorMessage = e.getMessage();
				if (errorMessage != null) {
					if (errorMessage.indexOf(decryptString("")) != -1 || errorMessage.indexOf(decryptString("")) != -1) {
						connection.sendAlertCause((byte) 45, e);
					}
					if (errorMessage.indexOf(decryptString("")) != -1) {
						connection.sendAlertCause((byte) 44, e);
					}
				}
				connection.sendAlertCause((byte) 46, e);
			}
		}

		// The certificates are stored and CertificateVerify becomes required, in both delegated
		// and inline modes.
		certVerifyPending = true;
		session.setPeerCertificates(certificates);
	}

	private void checkInsecureRenegotiation() throws IOException {
		// protocolSetting 1 permits insecure renegotiation. Any other value refuses it, with
		// warning 100 before fatal 40 on TLS.
		if (protocolSetting == 1) {
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString(""));
			}
		} else {
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString(""));
			}

			if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
				connection.sendWarningAlert((byte) 100);
				connection.sendAlert((byte) 40, decryptString(""));
			} else {
				connection.sendAlert((byte) 40, decryptString(""));
			}
		}
	}

	private void checkInsecureResumption() throws IOException {
		// protocolSetting 1 or 2 permits resuming over insecure renegotiation, and any other value
		// refuses it.
		if (protocolSetting != 1 && protocolSetting != 2) {
			if (debugLog != null && Debug.isEnabled(decryptString(""))) {
				System.out.println(decryptString(""));
			}

			if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
				connection.sendWarningAlert((byte) 100);
				connection.sendAlert((byte) 40, decryptString(""));
			} else {
				connection.sendAlert((byte) 40, decryptString(""));
			}
		} else if (debugLog != null && Debug.isEnabled(decryptString(""))) {
			System.out.println(decryptString(""));
		}
	}

	/**
	 * The client counts as secure if it lists the empty-renegotiation cipher suite or sends a
	 * renegotiation_info extension of length zero. A non-empty extension on a first handshake gets
	 * alert 40. A client with neither signal returns false.
	 */
	private boolean checkSecureRenegotiation(HandshakeMessage.ClientFinishedMessage clientHello) throws IOException {
		boolean secure = false;
		if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
			secure = true;
		}

		FinishedPayload payload = (FinishedPayload) clientHello.extensions.get(NamedCode.RENEGOTIATION_INFO);
		if (payload == null) {
			return secure;
		} else {
			if (payload.length == 0) {
				secure = true;
			} else {
				if (debugLog != null && Debug.isEnabled(decryptString(""))) {
					System.out.println(decryptString(""));
				}

				connection.sendAlert((byte) 40, decryptString(""));
			}
			return secure;
		}
	}

	/**
	 * Resumes writing the server flight in delegated mode, keyed on peerHandshakeState. Leaving
	 * helloStage writes Certificate and ServerKeyExchange, then sets state 12. Leaving
	 * keyExchangeStage writes CertificateRequest and ServerHelloDone, then sets state 14.
	 */
	ProtoSSLEngineResult.Status wrapData() throws IOException {
		ProtoSSLEngineResult.Status status = null;
		keyExchangeStage: {
			helloStage: {
				switch (peerHandshakeState) {
					// State 2: once HelloTask has finished, the ServerHello it holds is completed
					// with the chosen suite and new session, written, and the flight continues.
					case 2:
						if (checkPendingTask(decryptString(""))) {
							HandshakeMessage.ServerFinishedMessage serverHello = ((HelloTask) pendingTasks.get(decryptString(""))).getServerHello();
							serverHello.suite = suite;
							serverHello.sessionId = session.getSessionId();
							serverHello.compression = session.getCompression();
							if (Debug.isEnabled(decryptString(""))) {
								Debug.staticPrint(Debug.debugKey, decryptString(""));
								serverHello.print(System.out);
							}
							serverHello.write(outputWriter);
							peerHandshakeState = 11;
							break helloStage;
						}
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					// State 3: flushes the ServerHello of a delegated resumption and moves to
					// state 18. The next call then sends the server Finished once key derivation
					// is done.
					case 3:
						outputWriter.flush();
						peerHandshakeState = 18;
						if (checkPendingTask(decryptString(""))) {
							return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
						}
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					case 11:
						break helloStage;
					case 12:
						break keyExchangeStage;
					// State 14 with a delegated task still outstanding, and state 18, both leave
					// the switch and go to the task check below. Any other state not handled here
					// returns null.
					case 14:
						if (getDelegatedTask() != null) {
							break;
						}
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					case 18:
						break;
					// State 19 ends a full handshake. Outstanding tasks must run first. Then the
					// pending CertificateVerify and Finished waiters are checked in that order,
					// the server Finished is sent, and a new valid session is cached.
					case 19:
						if (resumingSession) {
							return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
						}

						if (getDelegatedTask() != null) {
							return ProtoSSLEngineResult.Status.HS_NEED_TASK;
						}

						Object certVerifyWaiter = pendingWaiters.get(decryptString(""));
						if (certVerifyWaiter != null) {
							boolean verified = ((CertVerifyWaiter) certVerifyWaiter).verify();
							pendingWaiters.remove(decryptString(""));
							if (!verified) {
								connection.sendAlert((byte) 42, decryptString(""));
							}
						}

						Object finishedWaiter = pendingWaiters.get(decryptString(""));
						if (finishedWaiter != null) {
							boolean verified = ((FinishedWaiter) finishedWaiter).verify();
							pendingWaiters.remove(decryptString(""));
							if (!verified) {
								connection.sendAlert((byte) 40, decryptString(""));
							}
						}

						inputBuffer.commitMessage();
						sendFinished(false);
						session.setLastAccessedTime(System.currentTimeMillis());
						if (!resumingSession && session.isValid()) {
							((SessionCache) context.engineGetServerSessionContext()).addSession(session);
							if (Debug.isEnabled(decryptString(""))) {
								Debug.staticPrintln(Debug.debugKey, decryptString("") + session);
							}
						} else if (!resumingSession && Debug.isEnabled(decryptString(""))) {
							Debug.staticPrintln(Debug.debugKey, decryptString("") + session);
						}

						status = ProtoSSLEngineResult.Status.HS_FINISHED;
						peerHandshakeState = 20;
						return status;
					default:
						return status;
				}
				// Until the task stored under this name has run, the caller is asked to run tasks.
				// After that, the server Finished is sent as a resumed handshake and the state
				// moves to 19.
				if (((PendingTask) pendingTasks.get(decryptString(""))).getState() == 0) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				sendFinished(true);
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				peerHandshakeState = 19;
				return status;
			}

			if (authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				if (certChain == null) {
					throw new RuntimeException(decryptString(""));
				}

				HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(certChain);
				session.setLocalCertificates(certChain);
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrint(Debug.debugKey, decryptString(""));
					certificateMessage.print(System.out);
				}

				certificateMessage.write(outputWriter);
			} else if (certChain != null) {
				throw new RuntimeException(decryptString(""));
			}

			HandshakeMessage.ServerKeyExchange keyExchange;
			if (authType == CipherSuiteConstants.RSA_KEY_EXCHANGE) {
				if (!keyGenerated) {
					keyExchange = null;
				} else {
					try {
						keyExchange = new HandshakeMessage.RsaServerKeyExchangeMessage(ephemeralPublicKey, serverKey, clientRandom, serverRandom, context.getSecureRandom());
						serverKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSSLException(decryptString(""), e);
						keyExchange = null;
					}
				}
			} else if (authType == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
				PublicKey certificateKey = certChain[0].getPublicKey();
				if (!keyGenerated && ((RSAPublicKey) certificateKey).getModulus().bitLength() <= 512) {
					keyExchange = null;
				} else {
					try {
						keyExchange = new HandshakeMessage.RsaServerKeyExchangeMessage(ephemeralPublicKey, serverKey, clientRandom, serverRandom, context.getSecureRandom());
						serverKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSSLException(decryptString(""), e);
						keyExchange = null;
					}
				}
			} else if (authType != CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE && authType != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
				if (authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
					throw new RuntimeException(decryptString("") + authType);
				}
				keyExchange = new HandshakeMessage.ServerKeyExchangeMessage(keyAgreement);
			} else {
				try {
					keyExchange = new HandshakeMessage.ServerKeyExchangeMessage(keyAgreement, serverKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom());
				} catch (GeneralSecurityException e) {
					throwSSLException(decryptString(""), e);
					keyExchange = null;
				}
			}

			if (keyExchange != null) {
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrint(Debug.debugKey, decryptString(""));
					keyExchange.print(System.out);
				}

				keyExchange.write(outputWriter);
			}

			peerHandshakeState = 12;
		}

		// The CertificateRequest needs the issuers from the IssuersTask queued by HelloTask. Until
		// that task reports state 1, NEED_TASK is returned with the state left at 12, so the next
		// call comes back here.
		if (clientAuth != SslSocketImpl.NO_CLIENT_AUTH && authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
			PendingTask issuersTask = (PendingTask) pendingTasks.get(decryptString(""));
			if (issuersTask.getState() != 1) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}

			HandshakeMessage.CertificateRequestMessage certificateRequest = new HandshakeMessage.CertificateRequestMessage(((IssuersTask) issuersTask).getIssuers(), authType);
			if (Debug.isEnabled(decryptString(""))) {
				Debug.staticPrint(Debug.debugKey, decryptString(""));
				certificateRequest.print(System.out);
			}

			certificateRequest.write(outputWriter);
		}

		HandshakeMessage.ServerHelloDoneMessage helloDone = new HandshakeMessage.ServerHelloDoneMessage();
		if (Debug.isEnabled(decryptString(""))) {
			Debug.staticPrint(Debug.debugKey, decryptString(""));
			helloDone.print(System.out);
		}

		helloDone.write(outputWriter);
		outputWriter.flush();
		// State 14 means the server flight is complete and the client's messages are awaited.
		peerHandshakeState = 14;
		status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return status;
	}

	/**
	 * Maps peerHandshakeState to the caller's next step and reads no data itself. A partial record
	 * always means unwrap again.
	 */
	ProtoSSLEngineResult.Status unwrapData() throws IOException {
		ProtoSSLEngineResult.Status status;
		if (hasPartialRecord()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (peerHandshakeState) {
				case -1:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				// States 2, 11 and 12 mean the server flight is unfinished. The caller runs a task
				// if one is outstanding, and otherwise wraps.
				case 2:
				case 11:
				case 12:
					if (getDelegatedTask() != null) {
						status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
						break;
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				case 3:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				case 14:
					if (getDelegatedTask() != null) {
						status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
						break;
					}
					// In state 14 the client flight continues after ClientHello, Certificate and
					// ClientKeyExchange. After CertificateVerify, a deferred signature check is
					// run once before the Finished is awaited. Any later state means it is time to
					// wrap.
					switch (handshakeState) {
						case HandshakeMessage.CLIENT_HELLO:
						case HandshakeMessage.CERTIFICATE:
						case HandshakeMessage.CLIENT_KEY_EXCHANGE:
							status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							break;
						case HandshakeMessage.CERTIFICATE_VERIFY:
							Object certVerifyWaiter = pendingWaiters.get(decryptString(""));
							if (certVerifyWaiter != null) {
								boolean verified = ((CertVerifyWaiter) certVerifyWaiter).verify();
								pendingWaiters.remove(decryptString(""));
								if (!verified) {
									connection.sendAlert((byte) 42, decryptString(""));
								}
							}
							status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							break;
						default:
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
							break;
					}
					break;
				case 18:
					if (getDelegatedTask() != null) {
						status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
						break;
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				// In state 19 a resumed handshake still waits for the client Finished. Otherwise a
				// deferred Finished check runs once and the caller wraps the server Finished.
				case 19:
					if (getDelegatedTask() != null) {
						status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
						break;
					}
					if (resumingSession) {
						status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
						break;
					}
					Object finishedWaiter = pendingWaiters.get(decryptString(""));
					if (finishedWaiter != null) {
						boolean verified = ((FinishedWaiter) finishedWaiter).verify();
						pendingWaiters.remove(decryptString(""));
						if (!verified) {
							connection.sendAlert((byte) 40, decryptString(""));
						}
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				case 20:
					status = ProtoSSLEngineResult.Status.HS_FINISHED;
					break;
				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
			}
		}

		if (Debug.isEnabled(decryptString(""))) {
			Debug.staticPrintln(Debug.debugKey, decryptString("") + status + decryptString("") + getHandshakeName(peerHandshakeState));
		}

		return status;
	}

	/**
	 * HelloTask.run reaches chooseCipherSuite through this static bridge.
	 */
	static void processHello(ServerHandshaker handshaker, HandshakeMessage.ClientFinishedMessage clientHello, ProtocolVersion version) throws IOException {
		handshaker.chooseCipherSuite(clientHello, version);
	}

	/**
	 * Read by HelloTask to decide whether an IssuersTask is needed.
	 */
	static byte getClientAuth(ServerHandshaker handshaker) {
		return handshaker.clientAuth;
	}

	// XOR decoding of the obfuscated string constants; the first character is always decoded
	private static String decryptString(String encoded) {
		// Each character is XORed with one of five keys, chosen by its index mod 5; for example,
		// index 7 gives 7 % 5 = 2, so key 57. XOR with the same key undoes itself. Each nested
		// class declares its own method with different keys, and calls inside that class resolve
		// to it.
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 89;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}

	/**
	 * Holds a client Finished until the master secret exists. verify reads protocolVersion, the
	 * current handshakeHash and the session master secret when it is called, so it must run after
	 * PreMasterTask.
	 */
	class FinishedWaiter {
		private HandshakeMessage.OutgoingMessage message;
		static final String NAME = "";

		FinishedWaiter(HandshakeMessage.OutgoingMessage message) {
			this.message = message;
		}

		boolean verify() {
			return this.message.verify(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.handshakeHash, HandshakeMessage.OutgoingMessage.CLIENT_ROLE, ServerHandshaker.this.session.getMasterSecret());
		}
	}

	/**
	 * Holds a CertificateVerify until the master secret exists. Unlike FinishedWaiter, it keeps
	 * the MD5 and SHA digest objects obtained from the SecurityState when the message arrived.
	 */
	class CertVerifyWaiter {
		private HandshakeMessage.CertificateVerifyMessage certificateVerify;
		private MessageDigest md5Digest;
		private MessageDigest shaDigest;
		private PublicKey publicKey;
		static final String NAME = "";

		CertVerifyWaiter(HandshakeMessage.CertificateVerifyMessage certificateVerify, SecurityState securityState, PublicKey publicKey) {
			this.certificateVerify = certificateVerify;
			this.publicKey = publicKey;
			md5Digest = securityState.getMd5Digest();
			shaDigest = securityState.getShaDigest();
		}

		/**
		 * Any GeneralSecurityException is turned into false, which both callers answer with alert
		 * 42.
		 */
		boolean verify() {
			try {
				return this.certificateVerify.verifyDigests(ServerHandshaker.this.protocolVersion, this.md5Digest, this.shaDigest, this.publicKey, ServerHandshaker.this.session.getMasterSecret());
			} catch (GeneralSecurityException e) {
				return false;
			}
		}
	}

	/**
	 * Derives the master secret when the caller runs delegated tasks. handleCertificateVerify
	 * reads its state to decide whether to defer verification.
	 */
	class PreMasterTask extends PendingTask implements Runnable {
		byte[] premaster;
		static final String NAME = "";

		public PreMasterTask(byte[] premaster) {
			this.premaster = premaster;
		}

		/**
		 * Synchronized and guarded by state 0, so derivation and zero-filling of the premaster
		 * happen once; state 1 then marks the master secret as available.
		 */
		public synchronized void run() {
			if (this.state == 0) {
				ServerHandshaker.this.deriveMasterSecret(this.premaster);
				Arrays.fill(this.premaster, (byte) 0);
				this.state = 1;
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
				}
			}
		}

		private static String decryptString(String encoded) {
			char[] chars = encoded.toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 5) {
					case 0:
						key = 82;
						break;
					case 1:
						key = 40;
						break;
					case 2:
						key = 67;
						break;
					case 3:
						key = 19;
						break;
					default:
						key = 68;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			return new String(chars);
		}
	}

	/**
	 * Runs the client-certificate trust check as a delegated task. It uses the same auth-type
	 * choice and alert mapping as the inline path in handleCertificate.
	 */
	class ClientCertTask extends PendingTask implements Runnable {
		private X509Certificate[] certChain;
		static final String NAME = "";

		public ClientCertTask(X509Certificate[] certChain) {
			this.certChain = certChain;
		}

		public synchronized void run() {
			if (this.state == 0) {
				X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();
				try {
					PublicKey peerKey = this.certChain[0].getPublicKey();
					String authTypeName;
					if (peerKey instanceof RSAPublicKey) {
						authTypeName = decryptString("");
					} else if (peerKey instanceof DSAPublicKey) {
						authTypeName = decryptString("");
					} else {
						authTypeName = decryptString("");
					}

					trustManager.checkClientTrusted(this.certChain, authTypeName);
					// state 1 is set only after checkClientTrusted returns without throwing.
					this.state = 1;
					if (Debug.isEnabled(decryptString(""))) {
						Debug.staticPrintln(Debug.debugKey, decryptString(""));
					}
				} catch (CertificateException e) {
					if (Debug.isEnabled(decryptString(""))) {
						Debug.staticPrintln(Debug.debugKey, decryptString(""));
						Debug.staticPrintln(Debug.debugKey, e.toString());
					}

					// An IOException from sending the alerts is swallowed, so state 2 and failure
					// are always recorded afterwards. failure wraps the CertificateException as
					// its cause.
					try {
						String errorMessage = e.getMessage();
						if (errorMessage != null) {
							if (errorMessage.indexOf(decryptString("")) != -1 || errorMessage.indexOf(decryptString("")) != -1) {
								ServerHandshaker.this.connection.sendAlertCause((byte) 45, e);
							}

							if (errorMessage.indexOf(decryptString("")) != -1) {
								ServerHandshaker.this.connection.sendAlertCause((byte) 44, e);
							}
						}

						ServerHandshaker.this.connection.sendAlertCause((byte) 46, e);
					} catch (IOException ignored) {
					}

					this.state = 2;
					this.failure = (IOException) new IOException(e.getMessage()).initCause(e);
				}
			}
		}

		private static String decryptString(String encoded) {
			char[] chars = encoded.toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 5) {
					case 0:
						key = 69;
						break;
					case 1:
						key = 90;
						break;
					case 2:
						key = 22;
						break;
					case 3:
						key = 63;
						break;
					default:
						key = 75;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			return new String(chars);
		}
	}

	/**
	 * Fetches the trust manager's accepted issuers for the CertificateRequest. wrapData waits in
	 * state 12 until this task reports state 1.
	 */
	class IssuersTask extends PendingTask implements Runnable {
		private X509Certificate[] issuers;
		static final String NAME = "";

		public synchronized void run() {
			if (this.state == 0) {
				this.issuers = ServerHandshaker.this.context.getTrustManager().getAcceptedIssuers();
				this.state = 1;
				if (Debug.isEnabled(decryptString(""))) {
					Debug.staticPrintln(Debug.debugKey, decryptString(""));
					// Each issuer is logged with its issuer DN, serial number and subject DN; the
					// null check guards only this logging.
					if (this.issuers != null) {
						for (int index = 0; index < this.issuers.length; ++index) {
							Debug.staticPrintln(Debug.debugKey, decryptString("") + this.issuers[index].getIssuerDN().toString() + decryptString("") + this.issuers[index].getSerialNumber() + decryptString("") + this.issuers[index].getSubjectDN().toString());
						}
					}
				}
			}
		}

		public X509Certificate[] getIssuers() {
			return this.issuers;
		}

		private static String decryptString(String encoded) {
			char[] chars = encoded.toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 5) {
					case 0:
						key = 87;
						break;
					case 1:
						key = 24;
						break;
					case 2:
						key = 2;
						break;
					case 3:
						key = 24;
						break;
					default:
						key = 77;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			return new String(chars);
		}
	}

	/**
	 * Runs suite selection and new-session creation for a delegated full handshake. It keeps the
	 * partly filled ServerHello that wrapData completes with the suite, session id and
	 * compression.
	 */
	class HelloTask extends PendingTask implements Runnable {
		private HandshakeMessage.ClientFinishedMessage clientHello;
		private HandshakeMessage.ServerFinishedMessage serverHello;
		private ProtocolVersion version;
		static final String NAME = "";

		HelloTask(HandshakeMessage.ClientFinishedMessage clientHello, HandshakeMessage.ServerFinishedMessage serverHello, ProtocolVersion version) {
			this.clientHello = clientHello;
			this.serverHello = serverHello;
			this.version = version;
		}

		public synchronized void run() {
			if (this.state == 0) {
				try {
					// On success the state becomes 1, and an IssuersTask is queued when client
					// auth is on and the suite is not DH_anon. An IOException, such as one raised
					// while refusing every suite, is stored in failure with state 2.
					ServerHandshaker.processHello(ServerHandshaker.this, this.clientHello, this.version);
					ServerHandshaker.this.session = new SslSession(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.suite, ServerHandshaker.this.context.getSecureRandom(), ServerHandshaker.this.connection.getPeerAddress(), ServerHandshaker.this.connection.getPort());
					this.state = 1;
					if (ServerHandshaker.getClientAuth(ServerHandshaker.this) != 0 && ServerHandshaker.this.authType != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
						IssuersTask issuersTask = new IssuersTask();
						ServerHandshaker.this.pendingTasks.put(decryptString(""), issuersTask);
						if (Debug.isEnabled(decryptString(""))) {
							Debug.staticPrintln(Debug.debugKey, decryptString(""));
						}
					}

					if (Debug.isEnabled(decryptString(""))) {
						Debug.staticPrintln(Debug.debugKey, decryptString("") + ServerHandshaker.this.suite.toString());
					}
				} catch (IOException e) {
					this.failure = e;
					this.state = 2;
					if (Debug.isEnabled(decryptString(""))) {
						Debug.staticPrint(Debug.debugKey, decryptString(""));
						e.printStackTrace();
					}
				}
			}
		}

		public HandshakeMessage.ServerFinishedMessage getServerHello() {
			return this.serverHello;
		}

		private static String decryptString(String encoded) {
			char[] chars = encoded.toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 5) {
					case 0:
						key = 43;
						break;
					case 1:
						key = 80;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 100;
						break;
					default:
						key = 46;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			return new String(chars);
		}
	}
}
