/*
 * Keeps resumable sessions in two Hashtables, one keyed by session ID and one by lower-cased peer
 * host and port, and enforces both a size limit and a lifetime. A cache size of 0 means no limit,
 * and a timeout of 0 means sessions never expire. Lookups pass through checkSession, which
 * invalidates an expired session and returns null. Invalidation calls back into removeSession,
 * which drops the entry from both tables. When the cache is full, addSession and
 * setSessionCacheSize call evictSessions, which removes an expired session first and otherwise the
 * least recently accessed one.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache implements SSLSessionContext {
    /**
     * Maps session ID (OpaqueBytes) to session; this is the table that evictSessions counts and
     * scans.
     */
    private Hashtable sessions;
    /**
     * Maps the host-and-port key to the session last added for that peer, so a later session for
     * the same peer replaces the earlier entry here.
     */
    private Hashtable sessionsByHost;
    private int cacheSize;
    /**
     * Lifetime measured from each session's creation time, in milliseconds; 0 disables expiry.
     */
    private long timeoutMillis;
    private static final Debug logger = Debug.create(decodeString(""));

    public SSLSession getSession(byte[] sessionId) {
        return checkSession((SSLSession) this.sessions.get(new OpaqueBytes(sessionId)));
    }

    /**
     * Expired sessions are skipped but not invalidated here, and each returned ID is a copy, so
     * callers cannot alter the stored keys.
     */
    public Enumeration getIds() {
        Vector result = new Vector(this.sessions.size());
        Enumeration e = this.sessions.keys();
        while (e.hasMoreElements()) {
            OpaqueBytes s = (OpaqueBytes) e.nextElement();
            if (!isExpired((SSLSession) this.sessions.get(s))) {
                result.addElement(s.copy());
            }
        }
        return result.elements();
    }

    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        // Multiplying by 1000L does the arithmetic in long, so 3,000,000 seconds gives
        // 3,000,000,000 ms instead of overflowing int.
        this.timeoutMillis = seconds * 1000L;
        if (logger != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + seconds + decodeString(""));
        }
    }

    public int getSessionTimeout() {
        return (int) (this.timeoutMillis / 1000);
    }

    public void setSessionCacheSize(int newSize) throws IllegalArgumentException {
        if (newSize < 0) {
            throw new IllegalArgumentException();
        }
        this.cacheSize = newSize;
        if (logger != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + this.cacheSize);
        }
        // Shrinking the limit evicts at once: with 120 cached sessions, a new size of 100 removes
        // 20. A size of 0 lifts the limit and evicts nothing.
        if (this.cacheSize != 0 && this.sessions.size() > this.cacheSize) {
            evictSessions(this.cacheSize);
        }
    }

    public int getSessionCacheSize() {
        return this.cacheSize;
    }

    SessionCache() {
        this.sessions = new Hashtable();
        this.sessionsByHost = new Hashtable();
        this.cacheSize = readDefaultCacheSize();
        // 86,400,000 ms is 86,400 seconds, so by default a session expires 24 hours after
        // creation.
        this.timeoutMillis = 86400000;
    }

    SslSession findSession(byte[] sessionId) {
        return (SslSession) getSession(sessionId);
    }

    SslSession findSessionByHost(String peerHost, int peerPort) {
        return (SslSession) checkSession((SSLSession) this.sessionsByHost.get(hostKey(peerHost, peerPort)));
    }

    private String hostKey(String peerHost, int peerPort) {
        // Lower-casing makes host lookup case-insensitive, so the same host written in different
        // case on the same port maps to one entry.
        return (peerHost + "" + String.valueOf(peerPort)).toLowerCase();
    }

    /**
     * Below the limit the session is simply stored. At the limit the cache first evicts down to
     * cacheSize - 1, so with cacheSize 100 and 100 entries one session goes and the count returns
     * to 100. Registering the cache with the session lets the session's invalidate remove it from
     * both tables later.
     */
    void addSession(SslSession session) {
        if (this.cacheSize == 0 || this.sessions.size() < this.cacheSize) {
            this.sessions.put(session.getSessionId(), session);
            this.sessionsByHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
            session.setSessionContext(this);
            return;
        }
        evictSessions(this.cacheSize - 1);
        this.sessions.put(session.getSessionId(), session);
        this.sessionsByHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
        session.setSessionContext(this);
    }

    /**
     * Each outer pass rescans the table and invalidates one victim: the first expired session
     * found, or else the one with the smallest last-accessed time. The victim leaves the table
     * through removeSession, and count is lowered to match, so with 102 sessions and maxSessions
     * 100 two passes run. A negative maxSessions skips eviction entirely.
     */
    private synchronized void evictSessions(int maxSessions) {
        int count = this.sessions.size();
        if (maxSessions >= 0) {
            while (count > maxSessions) {
                SslSession session = null;
                if (logger != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + this.cacheSize);
                }
                count = 0;
                Enumeration e = this.sessions.elements();
                while (e.hasMoreElements()) {
                    try {
                        SslSession s = (SslSession) e.nextElement();
                        if (isExpired(s)) {
                            session = s;
                            // An expired session is evicted regardless of access order; count is
                            // set to the full table size because the scan stopped early.
                            count = this.sessions.size();
                            break;
                        } else {
                            if (session == null || s.getLastAccessedTime() < session.getLastAccessedTime()) {
                                session = s;
                            }
                            count++;
                        }
                    } catch (NoSuchElementException e2) {
                        // A failed enumeration ends the scan and keeps whatever victim was picked
                        // so far.
                        break;
                    }
                }
                if (session != null && count > maxSessions) {
                    if (logger != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString("") + session);
                    }
                    session.invalidate();
                    count--;
                }
            }
        }
    }

    /**
     * Called from SslSession.invalidate; both tables are cleared so that neither lookup can return
     * the session again.
     */
    void removeSession(OpaqueBytes sessionId) {
        SslSession session = (SslSession) this.sessions.get(sessionId);
        this.sessions.remove(sessionId);
        this.sessionsByHost.remove(hostKey(session.getPeerHost(), session.getPeerPort()));
    }

    /**
     * Reads the size from a system property inside doPrivileged. A missing property gives 100. A
     * value that fails to parse throws, and the catch leaves 100 in place. Zero or negative values
     * give 0, which means no limit.
     */
    private int readDefaultCacheSize() {
        int initialSize = 100;
        try {
            String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decodeString(""));
                }

                // Reverses the XOR masking applied to obfuscated string constants
                private static String decodeString(String s) {
                    // Uses the same positional XOR as the outer decodeString, but with its own
                    // five masks.
                    char[] chars = s.toCharArray();
                    int i = 0;
                    do {
                        int mask;
                        switch (i % 5) {
                            case 0:
                                mask = 78;
                                break;
                            case 1:
                                mask = 38;
                                break;
                            case 2:
                                mask = 99;
                                break;
                            case 3:
                                mask = 85;
                                break;
                            default:
                                mask = 42;
                                break;
                        }
                        chars[i] = (char) (chars[i] ^ mask);
                        i++;
                    } while (i < chars.length);
                    return new String(chars);
                }
            });
            initialSize = value != null ? Integer.valueOf(value).intValue() : 100;
        } catch (Exception e) {
        }
        if (initialSize > 0) {
            return initialSize;
        }
        return 0;
    }

    SSLSession checkSession(SSLSession session) {
        if (isExpired(session)) {
            session.invalidate();
            return null;
        }
        return session;
    }

    /**
     * A session is expired once creation time plus timeout is no longer in the future: with an
     * 86,400,000 ms timeout, a session created at time 1,000 expires from 86,401,000 onward. A
     * null session counts as not expired, so checkSession passes failed lookups through as null.
     */
    boolean isExpired(SSLSession session) {
        if (this.timeoutMillis == 0) {
            return false;
        }
        if (session == null || session.getCreationTime() + this.timeoutMillis > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    // Reverses the XOR masking applied to obfuscated string constants
    private static String decodeString(String s) {
        // Each char is XORed with one of five masks picked by index modulo 5; XORing again with
        // the same masks restores the input.
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
