/*
 * Implements an SSL server socket that keeps settings (cipher suites, protocols, client
 * authentication mode, role and session creation) and passes them to each SslSocketImpl it
 * accepts. Every constructor goes through initialize, which rejects a null context and sets the
 * default suites and the protocols from the context. In server mode, accept first calls
 * validateSuites. That method builds a throwaway socket and checks that its server handshaker can
 * use at least one enabled suite. The result is kept until setEnabledCipherSuites resets it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

final class SslServerSocketImpl extends SSLServerSocket {

    /**
     * Passed unchanged to every socket this server creates, both the probe and the accepted ones.
     */
    private HandshakeContext sslContext;

    // 0: none, 1: wanted, 2: needed
    private byte clientAuthMode = SslSocketImpl.NO_CLIENT_AUTH;

    /**
     * Stored as the inverse of setUseClientMode's argument.
     */
    private boolean serverMode = true;

    private boolean sessionCreationEnabled = true;

    /**
     * Starts as CipherSuiteList.getFallback(). The getter filters it through withoutRenegotiation,
     * so it can report fewer names than were set.
     */
    private CipherSuiteList enabledCipherSuites = null;

    private ProtocolList protocols = null;

    /**
     * Set only by a successful validateSuites run and cleared each time the suites are replaced.
     */
    private boolean suitesValidated = false;

    SslServerSocketImpl(int port, int backlog, HandshakeContext ctx) throws IOException, SSLException {

        super(port, backlog);

        initialize(ctx);
    }

    SslServerSocketImpl(int port, int backlog, InetAddress addr, HandshakeContext ctx) throws IOException {

        super(port, backlog, addr);

        initialize(ctx);
    }

    /**
     * Creates an unbound server socket; it still needs a non-null context.
     */
    SslServerSocketImpl(HandshakeContext ctx) throws IOException {

        initialize(ctx);
    }

    private void initialize(HandshakeContext ctx) throws SSLException {
        if (ctx == null) {
            throw new SSLException(decode(""));
        }
        sslContext = ctx;
        enabledCipherSuites = CipherSuiteList.getFallback();

        protocols = new ProtocolList(ctx.protocolNames);
    }

    /**
     * The result comes from the global default list, after making sure that list is initialised,
     * and does not depend on this socket's settings.
     */
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.initialize();
        return CipherSuiteList.getDefault().getNames();
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.withoutRenegotiation().getNames();
    }

    public synchronized void setEnabledCipherSuites(String suites[]) {
        enabledCipherSuites = new CipherSuiteList(suites);

        suitesValidated = false;
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultInstance().getProtocolNames();
    }

    public synchronized void setEnabledProtocols(String protocols[]) {
        this.protocols = new ProtocolList(protocols);
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getProtocolNames();
    }

    public void setNeedClientAuth(boolean flag) {
        // Need and want share one field, so the last call wins: setNeedClientAuth(true) followed
        // by setWantClientAuth(false) leaves NO_CLIENT_AUTH.
        clientAuthMode = flag ? SslSocketImpl.NEED_CLIENT_AUTH
                : SslSocketImpl.NO_CLIENT_AUTH;
    }

    public boolean getNeedClientAuth() {

        return clientAuthMode == SslSocketImpl.NEED_CLIENT_AUTH;
    }

    public void setWantClientAuth(boolean want) {
        clientAuthMode = want ? SslSocketImpl.WANT_CLIENT_AUTH
                : SslSocketImpl.NO_CLIENT_AUTH;
    }

    public boolean getWantClientAuth() {

        return clientAuthMode == SslSocketImpl.WANT_CLIENT_AUTH;
    }

    public void setUseClientMode(boolean flag) {
        serverMode = !flag;
    }

    public boolean getUseClientMode() {
        return !serverMode;
    }

    public void setEnableSessionCreation(boolean flag) {
        sessionCreationEnabled = flag;
    }

    public boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }

    public Socket accept() throws IOException {

        validateSuites();

        // The socket takes a snapshot of the current settings before implAccept. It is connected
        // by implAccept before setupStreams runs.
        SslSocketImpl sock = new SslSocketImpl(sslContext, serverMode, enabledCipherSuites, clientAuthMode, sessionCreationEnabled, protocols);

        implAccept(sock);
        sock.setupStreams();
        return sock;
    }

    private void validateSuites() throws IOException {
        SslSocketImpl sock = null;

        synchronized (this) {

            if (suitesValidated)
                return;

            // Client mode skips the check without marking it done, so the check runs again if the
            // role later changes to server.
            if (!serverMode)
                return;
            // A probe socket built with the current settings gives access to a ServerHandshaker.
            // The first suite that handshaker accepts marks validation done and closes the probe.
            sock = new SslSocketImpl(sslContext, serverMode, enabledCipherSuites, clientAuthMode, sessionCreationEnabled, protocols);

            boolean enableV3extensions = true;
            ServerHandshaker handshaker = sock.getServerHandshaker();
            boolean iter_continue = true;

            while (iter_continue) {
                iter_continue = false;

                for (Iterator t = enabledCipherSuites.iterator(); t.hasNext();) {
                    CipherSuite suite = (CipherSuite) t.next();

                    if (handshaker.trySuite(suite, enableV3extensions)) {

                        suitesValidated = true;
                        sock.close();
                        sock = null;
                        return;
                    }
                }
            }

            // No enabled suite was usable: the probe is closed and the flag stays false, so the
            // next accept runs the check again.
            sock.close();
            sock = null;

            throw new SSLException(decode(""));
        }
    }

    public String toString() {
        return decode("") + super.toString() + "";
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
