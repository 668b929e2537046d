/*
 * Holds the state of one negotiated session: protocol version, cipher suite, session ID,
 * certificate chains, master secret, timestamps, peer host and port, and application values. The
 * master secret, the peer certificates and the owning cache are set once; their setters ignore
 * later calls once the field is non-null. Equality and hashing use only the session ID, which is
 * also the key SessionCache stores the session under. invalidate marks the session unusable and
 * removes it from its cache. Application values are kept per ContextKey context, and binding
 * listeners are notified when a value is added, replaced or removed.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

final class SslSession implements SSLSession {
    /**
     * Placeholder session with an unknown version, the null cipher suite and port -1; invalidate
     * leaves it untouched.
     */
    static final SslSession NULL_SESSION;
    private static final byte NULL_COMPRESSION = (byte) 0;
    private static boolean sessionIdEnabled;
    /**
     * Static counter that numbers sessions for toString and debug output.
     */
    private static int nextNumber;
    private static final Debug logger;
    private final ProtocolVersion version;
    private final OpaqueBytes sessionId;
    private X509Certificate[] localCertificates;
    private X509Certificate[] peerCertificates;
    private byte compression;
    private final CipherSuite suite;
    /**
     * Set once by setMasterSecret and returned as the same array, not a copy, by getMasterSecret.
     */
    private byte[] masterSecret;
    private final long creationTime;
    /**
     * Stays 0 until setLastAccessedTime is called, and getLastAccessedTime then falls back to
     * creationTime; SessionCache eviction compares sessions by that value.
     */
    private long lastAccessedTime;
    private final String peerHost;
    private final int peerPort;
    private int sessionNumber;
    /**
     * The owning cache, set once by setSessionContext and cleared by invalidate.
     */
    private SessionCache sessionContext;
    private boolean serverSide;
    private boolean invalidated;
    /**
     * Application values keyed by ContextKey, so one name bound under different contexts gives
     * separate entries.
     */
    private Hashtable values;

    // NULL_SESSION is built before the counter, flag and logger are set
    static {
        NULL_SESSION = new SslSession();
        // NULL_SESSION already took number 1 before this reset, so the first real session is also
        // numbered 1.
        nextNumber = 0;
        sessionIdEnabled = true;
        logger = Debug.create(decodeString(""));
    }

    private SslSession() {
        this(ProtocolVersion.UNKNOWN, CipherSuite.NULL_WITH_NULL_NULL, new OpaqueBytes(false, null), null, -1);
    }

    SslSession(ProtocolVersion version, CipherSuite suite, SecureRandom random, String peerHost, int peerPort) {
        // The ID flag is read at construction time, so every session created after static
        // initialization passes true.
        this(version, suite, new OpaqueBytes(sessionIdEnabled, random), peerHost, peerPort);
    }

    SslSession(ProtocolVersion version, CipherSuite suite, OpaqueBytes sessionId, String peerHost, int peerPort) {
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = 0;
        this.values = new Hashtable();
        this.version = version;
        this.sessionId = sessionId;
        this.peerCertificates = null;
        this.compression = NULL_COMPRESSION;
        this.suite = suite;
        this.masterSecret = null;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        nextNumber++;
        this.sessionNumber = nextNumber;
        if (logger != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + this);
        }
    }

    /**
     * Only the first non-null secret is kept and later calls are ignored, so once set, the secret
     * cannot be replaced.
     */
    void setMasterSecret(byte[] secret) {
        if (this.masterSecret == null) {
            this.masterSecret = secret;
        }
    }

    byte[] getMasterSecret() {
        return this.masterSecret;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        if (this.peerCertificates == null) {
            this.peerCertificates = certs;
        }
    }

    void setLocalCertificates(X509Certificate[] certs) {
        this.localCertificates = certs;
    }

    public boolean isValid() {
        // A session is valid only when its ID is non-null, its ID is non-empty and it has not been
        // invalidated.
        return !(this.sessionId == null || this.sessionId.length() == 0 || this.invalidated);
    }

    public byte[] getId() {
        // Returns a copy, so callers cannot change the ID that the cache uses as a key.
        return this.sessionId.copy();
    }

    boolean isServerSide() {
        return this.serverSide;
    }

    void setServerSide(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public SSLSessionContext getSessionContext() {
        // With a security manager installed, callers need an SSLPermission before they can reach
        // the cache.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new SSLPermission(decodeString("")));
        }
        return this.sessionContext;
    }

    OpaqueBytes getSessionId() {
        return this.sessionId;
    }

    CipherSuite getSuite() {
        return this.suite;
    }

    public String getCipherSuite() {
        return getSuite().name;
    }

    ProtocolVersion getVersion() {
        return this.version;
    }

    public String getProtocol() {
        return getVersion().name;
    }

    byte getCompression() {
        return this.compression;
    }

    public int hashCode() {
        return this.sessionId.hashCode();
    }

    /**
     * Two distinct sessions are equal when their IDs are equal; a session with a null ID equals
     * only itself.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SslSession) {
            SslSession sess = (SslSession) obj;
            if (this.sessionId == null || !this.sessionId.equals(sess.getSessionId())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (this.peerCertificates == null) {
            throw new SSLPeerUnverifiedException(decodeString(""));
        }
        // Cloning keeps callers from changing the stored array, though the certificate objects
        // themselves are shared.
        return this.peerCertificates.clone();
    }

    public Certificate[] getLocalCertificates() {
        return this.localCertificates == null ? null : this.localCertificates.clone();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The first certificate of the peer chain supplies the principal; with no peer
        // certificates this throws SSLPeerUnverifiedException.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        return this.localCertificates == null ? null : this.localCertificates[0].getSubjectX500Principal();
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        if (this.peerCertificates == null) {
            throw new SSLPeerUnverifiedException(decodeString(""));
        }
        // Each certificate is re-encoded and parsed as the older javax.security.cert type. Any
        // encoding or parse failure is reported as SSLPeerUnverifiedException carrying the
        // original message.
        javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[this.peerCertificates.length];
        for (int i = 0; i < this.peerCertificates.length; i++) {
            try {
                chain[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
            } catch (CertificateEncodingException e) {
                throw new SSLPeerUnverifiedException(e.getMessage());
            } catch (CertificateException e2) {
                throw new SSLPeerUnverifiedException(e2.getMessage());
            }
        }
        return chain;
    }

    public X509Certificate[] getX509PeerCertificates() throws SSLPeerUnverifiedException {
        if (this.peerCertificates != null) {
            return this.peerCertificates.clone();
        }
        throw new SSLPeerUnverifiedException(decodeString(""));
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getLastAccessedTime() {
        // For example, a session created at 5,000 that was never marked as accessed reports 5,000.
        return this.lastAccessedTime != 0 ? this.lastAccessedTime : this.creationTime;
    }

    void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public InetAddress getPeerAddress() {
        try {
            // A name that cannot be resolved yields null instead of an exception.
            return InetAddress.getByName(this.peerHost);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getPeerHost() {
        return this.peerHost;
    }

    public int getPeerPort() {
        return this.peerPort;
    }

    public int getPacketBufferSize() {
        return SSLEngineImpl.MAX_PACKET_SIZE;
    }

    public int getApplicationBufferSize() {
        return SSLEngineImpl.MAX_FRAGMENT_SIZE;
    }

    void setSessionContext(SessionCache sessionContext) {
        if (this.sessionContext == null) {
            this.sessionContext = sessionContext;
        }
    }

    /**
     * Synchronized, so concurrent calls mark and unregister the session in turn. Clearing
     * sessionContext after removeSession means a later call only sets the flag again and leaves
     * the cache alone.
     */
    public synchronized void invalidate() {
        if (this != NULL_SESSION) {
            this.invalidated = true;
            if (logger != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + this);
            }
            if (this.sessionContext != null) {
                this.sessionContext.removeSession(this.sessionId);
                this.sessionContext = null;
            }
        }
    }

    /**
     * Both name and value must be non-null. A listener previously bound to the name gets
     * valueUnbound before the new value gets valueBound, so putting the same listener again under
     * the same name fires both events on it.
     */
    public void putValue(String s, Object value) {
        if (s == null || value == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        ContextKey key = new ContextKey(s);
        Object oldValue = this.values.put(key, value);
        SSLSessionBindingEvent event;
        if (oldValue instanceof SSLSessionBindingListener) {
            event = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) oldValue).valueUnbound(event);
        }
        if (value instanceof SSLSessionBindingListener) {
            event = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) value).valueBound(event);
        }
    }

    public Object getValue(String s) {
        if (s == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        // The lookup builds a fresh ContextKey from the name, so it finds only an entry whose
        // stored key equals that one.
        return this.values.get(new ContextKey(s));
    }

    public void removeValue(String s) {
        if (s == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        ContextKey key = new ContextKey(s);
        // A listener is notified only when a value was actually removed and that value implements
        // SSLSessionBindingListener.
        Object oldValue = this.values.remove(key);
        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) oldValue).valueUnbound(event);
        }
    }

    public String[] getValueNames() {
        ContextKey key;
        Vector v = new Vector();
        // Only names whose stored context equals the caller's current context are listed, so
        // values bound under other contexts stay hidden.
        Object context = ContextKey.currentContext();
        Enumeration enumeration = this.values.keys();
        while (enumeration.hasMoreElements()) {
            key = (ContextKey) enumeration.nextElement();
            if (context.equals(key.getContext())) {
                v.addElement(key.getKey());
            }
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public String toString() {
        return decodeString("") + this.sessionNumber + decodeString("") + getCipherSuite() + "";
    }

    public void finalize() {
        // Removes the values visible to the finalizing thread's current context, which fires
        // valueUnbound on each listener among them.
        String[] names = getValueNames();
        for (int i = 0; i < names.length; i += 1) {
            removeValue(names[i]);
        }
    }

    // Reverses the XOR masking applied to obfuscated string constants
    private static String decodeString(String s) {
        // Each char is XORed with one of five masks chosen by its index modulo 5, so index 12 uses
        // the case 2 mask; reapplying the masks restores the input.
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
