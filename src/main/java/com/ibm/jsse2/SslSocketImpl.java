/*
 * Implements an SSL/TLS socket whose transport is either its own plain-socket superclass or a
 * connected socket it wraps, held in `underlying`. The application streams built in initialize
 * call back into writeRecord and readRecord. These start the initial handshake on demand, then
 * MAC, encrypt and send outgoing records, or, through processRecords, read, decrypt and verify
 * incoming ones and pass each to alert handling, cipher activation, the current handshaker or the
 * application. An int state machine guarded by the socket monitor decides what each call may do,
 * while readLock, writeLock and handshakeLock serialize the initial handshake, record writes and
 * record processing. Fatal errors go through fatalAlert, which stores the first error in
 * pendingException, closes the transport and makes later reads and writes rethrow it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * The record streams created in initialize receive this object, so their reads and writes come
 * back through readRecord and writeRecord.
 */
final class SslSocketImpl extends AlertMessages implements SslConnection {

    /**
     * Passed to every handshaker this socket creates; its protocolNames also seed the default
     * enabled protocol list in initialize.
     */
    private HandshakeContext context;
    /**
     * Values stored in clientAuthMode and handed to a ServerHandshaker; the need and want setters
     * each overwrite the field, so only one mode is in force at a time.
     */
    static final byte NO_CLIENT_AUTH = 0;
    static final byte WANT_CLIENT_AUTH = 1;
    static final byte NEED_CLIENT_AUTH = 2;

    /**
     * The host name is stored before connecting so getHostname returns it without a lookup.
     * initialize must run before connect, because connect ends in setupStreams and initHandshaker,
     * which read the state and protocol list that initialize sets.
     */
    SslSocketImpl(HandshakeContext hc, String host, int port)
            throws IOException, UnknownHostException {

        this.hostname = host;
        initialize(hc, false);
        connect(new InetSocketAddress(host, port), 0);
    }

    /**
     * No host name is stored here, so getHostname later resolves one from the connected address
     * and caches it.
     */
    SslSocketImpl(HandshakeContext hc, InetAddress address, int port)
            throws IOException, UnknownHostException {

        initialize(hc, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * The local bind happens before connect so the outgoing connection uses the given client
     * address and port.
     */
    SslSocketImpl(HandshakeContext hc,
                            String host, int port,
                            InetAddress clientAddress, int clientPort)
            throws IOException, UnknownHostException {

        this.hostname = host;
        initialize(hc, false);
        bind(new InetSocketAddress(clientAddress, clientPort));
        connect(new InetSocketAddress(host, port), 0);
    }


    /**
     * Same order as the host-name variant: bind locally first, then connect, then set up streams
     * and the handshaker.
     */
    SslSocketImpl(HandshakeContext hc,
                            InetAddress address, int port,
                            InetAddress clientAddress, int clientPort)
            throws IOException, UnknownHostException {

        initialize(hc, false);
        bind(new InetSocketAddress(clientAddress, clientPort));
        connect(new InetSocketAddress(address, port), 0);
    }


    /**
     * Leaves the socket unconnected in state NEW. The cipher suites and protocols are assigned
     * after initialize because initialize overwrites both with defaults; swapping the order would
     * silently drop the passed lists.
     */
    SslSocketImpl(HandshakeContext hc, boolean server,
        CipherSuiteList enabledCipherSuites, byte clientAuth, 
        boolean sessionCreation, ProtocolList enabledProtocols) throws IOException {

        super();
        this.clientAuthMode = clientAuth;
        this.enableSessionCreation = sessionCreation;
        initialize(hc, server);
        this.cipherSuites = enabledCipherSuites;
        this.protocolSet = enabledProtocols;
    }

    /**
     * Only initializes; the socket stays in NEW until connect is called, and getInputStream and
     * getOutputStream reject it until then.
     */
    SslSocketImpl(HandshakeContext hc) {
        super();

        initialize(hc, false);
    }

    /**
     * Wraps a socket that must already be connected and immediately calls setupStreams, so the new
     * object starts in HANDSHAKING. autoClose decides whether closeInternal later closes the
     * wrapped socket or leaves it open and only drains records.
     */
    SslSocketImpl(HandshakeContext hc, Socket s,
                            String host, int port,
                            boolean autoClose)
            throws IOException {

        super(s);

        if (!s.isConnected()) {
            throw new SocketException(decodeString(""));
        }

        this.hostname = host;
        initialize(hc, false);
        autoCloseUnderlying = autoClose;
        setupStreams();
    }

    /**
     * Resets the connection to NEW with the null session and null cipher and MAC objects, so the
     * first records are written and read without protection until activateReadCipher and
     * activateWriteCipher install real ones. Fresh lock objects and application streams are
     * created per socket.
     */
    private void initialize(HandshakeContext hc, boolean server) {

        this.context = hc;
        session = SslSession.NULL_SESSION;
        serverMode = server;
        state = STATE_NEW;

        readCipher = BaseCipher.NULL_INSTANCE;
        readMac = SslMac.NULL_INSTANCE;
        writeCipher = BaseCipher.NULL_INSTANCE;
        writeMac = SslMac.NULL_INSTANCE;

        cipherSuites = CipherSuiteList.getFallback();
        protocolSet = new ProtocolList(hc.protocolNames);

        readLock = new Object();
        writeLock = new Object();
        handshakeLock = new Object();
        appInput = new SslRecordInputStream(this);
        appOutput = new AppOutputStream(this);
    }

    /**
     * Only a socket that is its own transport may connect itself; a wrapping socket was connected
     * by whoever made the wrapped one. After the plain connect, setupStreams moves the state to
     * HANDSHAKING.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {

        if (this.underlying != this) {
            throw new SocketException(decodeString(""));
        }
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new SocketException(decodeString(""));
        }
        super.connect(endpoint, timeout);
        setupStreams();
    }

    /**
     * Picks the raw transport streams, then calls initHandshaker, which in NEW moves to
     * HANDSHAKING and builds a client or server handshaker.
     */
    void setupStreams() throws IOException {

        if (this.underlying == this) {
            socketIn = super.getInputStream();
            socketOut = super.getOutputStream();
        } else {
            socketIn = underlying.getInputStream();
            socketOut = underlying.getOutputStream();
        }

        initHandshaker();
    }

    /**
     * Synchronized so callers that do not hold the monitor see the latest state; methods that
     * already hold it read the field directly.
     */
    private synchronized int getState() {
        return state;
    }

    /**
     * Used by close to reach CLOSED after closeInternal has left the state at CLOSED_SILENT.
     */
    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Only application data records enter the loop; handshake and alert records skip it so they
     * can be sent while handshaking or closing. In HANDSHAKING the initial handshake is run and
     * the state checked again. In CLOSING, sendAlert goes to fatalAlert, which ends by throwing,
     * so the continue is not reached by a normal return. The three closed states rethrow the
     * stored fatal error when there is one, so a writer sees the original cause instead of a
     * generic socket error.
     */
    @Override
    public void writeRecord(OutputRecord r) throws IOException {

        // application data may only be sent once the first handshake has completed
        while (r.getContentType() == ContentType.TYPE_APPLICATION_DATA) {

            switch (getState()) {

                case STATE_HANDSHAKING:
                    performInitialHandshake();
                    continue;

                case STATE_CONNECTED:
                case STATE_RENEGOTIATING:
                    break;

                case STATE_CLOSING:
                    sendAlert(AlertType.DESC_CLOSE_NOTIFY, decodeString(""));
                    continue;


                case STATE_CLOSE_WAIT:
                    if (pendingException != null) {
                        throw pendingException;
                    }
                    throw new SocketException(decodeString(""));

                case STATE_CLOSED_SILENT:
                    if (pendingException != null) {
                        throw pendingException;
                    }
                    throw new SocketException(decodeString(""));

                case STATE_CLOSED:
                    if (pendingException != null) {
                        throw pendingException;
                    }
                    throw new SocketException(decodeString(""));

                default:
                    throw new SSLProtocolException(decodeString(""));
            }
            break;
        }

        // Under writeLock the MAC is computed over the plaintext before encryption and only then
        // written, so the order MAC, encrypt, send must stay as is. Empty records are not sent.
        // The first application data record after a write cipher activation clears
        // needsDataRecord.
        synchronized (writeLock) {
            if (!r.isEmpty()) {
                r.writeRecord(writeMac);

                r.encrypt(writeCipher);

                r.writeTo(socketOut);

                if (needsDataRecord && r.getContentType() == ContentType.TYPE_APPLICATION_DATA) {
                    needsDataRecord = false;
                }
            }
        }
    }

    /**
     * True only when the negotiated version code is at or below TLS_V1, the write cipher reports
     * itself as a stream cipher, an application data record has already been sent since the last
     * write cipher activation, and DebugConfig.enabled is set.
     */
    @Override
    public boolean needsRecordSplit() {

        synchronized (writeLock) {
            return protocolVersion.code <= ProtocolVersion.TLS_V1.code && writeCipher.isStreamCipher() && !needsDataRecord && DebugConfig.enabled;
        }
    }

    /**
     * Finishes the initial handshake first if needed, then processes records with doHandshake
     * true, so the call returns once an application data record is ready in r or the connection
     * has closed.
     */
    @Override
    public void readRecord(InputRecord r) throws IOException {

        if (getState() == STATE_HANDSHAKING) {
            performInitialHandshake();
        }
        processRecords(r, true);
    }

    /**
     * Reads one record per pass under handshakeLock, so only one thread processes incoming records
     * at a time. The loop leaves by break, which closes r, once the state is CLOSED_SILENT,
     * CLOSING or CLOSED; it returns early with r holding ready application data, or, when
     * doHandshake is false, as soon as a handshake completes.
     */
    private void processRecords(InputRecord r, boolean doHandshake) throws IOException {

        synchronized (handshakeLock) {
            while (true) {

                int st = getState();

                if (st == STATE_CLOSED_SILENT || st == STATE_CLOSING || st == STATE_CLOSED) {
                    break;
                }

                try {
                    // Cleared before each read so the flag is true only when this call returns on
                    // an application data record.
                    r.setAppDataReady(false);
                    r.readRecord(socketIn, socketOut);
                } catch (SSLProtocolException se) {
                    // sendAlertCause normally throws the stored error itself; that exception is
                    // swallowed so the caller gets the parse error that caused the alert.
                    try {
                        sendAlertCause(AlertType.DESC_UNEXPECTED_MESSAGE, se);
                    } catch (IOException ioe) {
                        // the original protocol error is rethrown below
                    }
                    throw se;
                } catch (EOFException eof) {
                    // an EOF without close_notify is only tolerated after the handshake when not required
                    boolean handshaking = getState() <= STATE_HANDSHAKING;
                    // handshaking is true in NEW and HANDSHAKING only, because those are the two
                    // states numbered at or below 1.
                    boolean rethrow = closeNotifyRequired || handshaking;
                    if (debug != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(getThreadName() + decodeString("") + (rethrow ? decodeString("") : decodeString("")));
                    }

                    if (rethrow) {
                        SSLException e;
                        if (handshaking) {
                            e = new SSLHandshakeException(decodeString(""));
                        } else {
                            e = new SSLProtocolException(decodeString(""));
                        }
                        e.initCause(eof);
                        throw e;
                    } else {
                        // closeInternal always leaves the state at CLOSED_SILENT or CLOSED in its
                        // finally block, so the continue reaches the state check at the top of the
                        // loop and ends it.
                        closeInternal(false);
                        continue;
                    }
                }

                try {
                    // On a padding failure the MAC is still stripped, then the alert is chosen by
                    // record type: handshake records get handshake_failure (40) and others
                    // bad_record_mac (20). fatalAlert always throws, so this path never reaches
                    // the MAC check below.
                    r.decrypt(readCipher);
                } catch (BadPaddingException bpe) {
                    r.stripMac(readMac);

                    byte alertType = (r.peekContentType() == ContentType.TYPE_HANDSHAKE) ? AlertType.DESC_HANDSHAKE_FAILURE : AlertType.DESC_BAD_RECORD_MAC;
                    fatalAlert(alertType, decodeString(""), bpe);
                }

                // A failed MAC check ends in sendAlert, which throws, so only records that pass it
                // reach the content-type dispatch.
                if (!r.stripMac(readMac)) {
                    if (r.peekContentType() == ContentType.TYPE_HANDSHAKE) {
                        sendAlert(AlertType.DESC_HANDSHAKE_FAILURE, decodeString(""));

                    } else {
                        sendAlert(AlertType.DESC_BAD_RECORD_MAC, decodeString(""));

                    }
                }

                // Dispatch runs under the socket monitor so state changes here cannot interleave
                // with the synchronized setters and with close.
                synchronized (this) {
                    switch (r.peekContentType()) {

                        case ContentType.TYPE_ALERT:
                            processAlert(r);
                            break;

                        case ContentType.TYPE_CHANGE_CIPHER_SPEC:
                            // A ChangeCipherSpec is valid only while handshaking or renegotiating,
                            // and its body must be exactly one byte of value 1; anything else is
                            // fatal. After it, incoming records are read with the new cipher and
                            // MAC.
                            if ((state != STATE_HANDSHAKING) && (state != STATE_RENEGOTIATING) || 
                                    (r.available() != 1) || (r.read() != 1)) {
                                sendAlert(AlertType.DESC_UNEXPECTED_MESSAGE, decodeString("") + state);
                            }

                            activateReadCipher();

                            // Stays set until the next handshake record, so application data
                            // arriving between ChangeCipherSpec and that record is rejected.
                            changeCipherPending = true;
                            break;

                        case ContentType.TYPE_HANDSHAKE:
                            // A handshake record in CONNECTED creates a renegotiation handshaker
                            // and moves to RENEGOTIATING; in HANDSHAKING or RENEGOTIATING the
                            // existing handshaker is kept.
                            initHandshaker();

                            changeCipherPending = false;

                            handshaker.processIncoming(r);

                            // On completion the handshaker's session is adopted and the handshaker
                            // dropped, so the next handshake builds a fresh one. Listeners run on
                            // a new thread, which does not hold this monitor or handshakeLock
                            // while they execute.
                            if (handshaker.isFinished()) {
                                session = handshaker.getSession();

                                sessionId = session.getSessionId();

                                handshaker = null;

                                state = STATE_CONNECTED;

                                if (handshakeListeners != null) {
                                    HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
                                    new HandshakeNotifier(handshakeListeners.entrySet(), event).start();
                                }
                            }

                            // performInitialHandshake passes doHandshake false, so it returns here
                            // as soon as the connection is CONNECTED and leaves any later records
                            // unread.
                            if (!doHandshake && state == STATE_CONNECTED) {
                                return;
                            }
                            break;

                        case ContentType.TYPE_APPLICATION_DATA:
                            // Application data is accepted only in CONNECTED, RENEGOTIATING or
                            // CLOSE_WAIT, never between ChangeCipherSpec and the following
                            // handshake record, and never while performInitialHandshake is driving
                            // the loop. The record stays in r for the application stream to read.
                            if ((state != STATE_CONNECTED) && (state != STATE_RENEGOTIATING)
                                    && (state != STATE_CLOSE_WAIT)) {
                                throw new SSLProtocolException(decodeString("") + state);
                            }

                            if (changeCipherPending) {
                                throw new SSLProtocolException(decodeString(""));
                            }

                            if (!doHandshake) {
                                throw new SSLException(decodeString(""));
                            }

                            r.setAppDataReady(true);
                            return;

                        default:
                            // Records of any other content type are logged when debugging is on
                            // and otherwise ignored; the loop reads the next record.
                            if (debug != null && Debug.isEnabled(decodeString(""))) {
                                System.out.println(getThreadName() + decodeString("") + r.peekContentType());
                            }
                            break;
                    }
                }
            }
            r.close();
        }
    }

    public SslRecordInputStream getAppInput() {
        return appInput;
    }

    /**
     * Makes sure a handshaker exists first; in client mode the cast throws ClassCastException.
     */
    ServerHandshaker getServerHandshaker() throws SSLException {
        initHandshaker();
        return (ServerHandshaker) handshaker;
    }

    /**
     * NEW starts a first handshake and CONNECTED starts a renegotiation; HANDSHAKING and
     * RENEGOTIATING keep the current handshaker and return early; any other state throws
     * IllegalStateException.
     */
    private void initHandshaker() {
        boolean renegotiation;
        switch (state) {

            case STATE_NEW: {
                state = STATE_HANDSHAKING;
                renegotiation = false;
            }
            break;
            case STATE_HANDSHAKING: {
                return;
            }
            case STATE_CONNECTED: {
                // a further handshake after a completed one renegotiates
                state = STATE_RENEGOTIATING;
                renegotiation = true;
                if (debug != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(getThreadName() + decodeString(""));

                }
            }
            break;
            case STATE_RENEGOTIATING: {
                return;
            }
            default:
                throw new IllegalStateException(decodeString(""));

        }

        if (serverMode) {
            handshaker = new ServerHandshaker(this, context, protocolSet, clientAuthMode, renegotiation);
        } else {
            handshaker = new ClientHandshaker(this, context, protocolSet, renegotiation);
        }
        // The cipher policy depends on the case: an initial client handshake with suiteRestricted
        // set uses cipherSuites.withRenegotiation(); a renegotiation whose list contains
        // EMPTY_RENEGOTIATION_INFO uses withoutRenegotiation(); otherwise the list is used as is.
        if (!serverMode && suiteRestricted && !renegotiation) {
            handshaker.policy = cipherSuites.withRenegotiation();
        } else if (renegotiation && cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            handshaker.policy = cipherSuites.withoutRenegotiation();
        } else {
            handshaker.policy = cipherSuites;
        }
        handshaker.setEnableSessionCreation(enableSessionCreation);
        // A renegotiation sends its messages with the protocol version agreed in the earlier
        // handshake rather than letting the new handshaker pick one.
        if (state == STATE_RENEGOTIATING) {
            handshaker.outputWriter.record.setNegotiatedVersion(protocolVersion);
        }
    }

    /**
     * readLock serializes callers, and the state is checked again inside it so a thread that
     * waited while another finished the handshake does nothing. The scratch record takes its
     * session and version from the application stream's pending record, continueHandshake sends
     * the first flight when this side starts, and processRecords then runs until CONNECTED.
     */
    private void performInitialHandshake() throws IOException {
        synchronized (readLock) {
            if (getState() == STATE_HANDSHAKING) {
                InputRecord r = new InputRecord();
                r.setSession(appInput.pending.getSession());
                r.setProtocolVersion(appInput.pending.getProtocolVersion());
                r.endHandshake();
                continueHandshake();
                processRecords(r, false);
            }
        }
    }

    @Override
    public void startHandshake() throws IOException {
        ensureNotClosed();
        try {
            if (getState() == STATE_HANDSHAKING) {
                performInitialHandshake();
            } else {
                continueHandshake();
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * NEW throws because the socket is not connected, RENEGOTIATING returns because a handshake is
     * already running, and closing or closed states throw. A handshaker that has not started yet
     * is kicked off: a client sends its opening message, a server in the initial handshake waits
     * for the peer, and a server in CONNECTED sends its opening message and then resets the
     * handshake hash.
     */
    private synchronized void continueHandshake() throws IOException {
        switch (state) {
            case STATE_NEW:
                throw new SocketException(decodeString(""));
            case STATE_HANDSHAKING:

                break;
            case STATE_CONNECTED:

                initHandshaker();
                break;
            case STATE_RENEGOTIATING:

                return;
            default:
                throw new SocketException(decodeString(""));
        }

        if (!handshaker.isHandshakeStarted()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.sendHandshake();
            } else {
                if (state == STATE_HANDSHAKING) {
                    return;
                }
                handshaker.sendHandshake();
                handshaker.handshakeHash.reset();
            }
        }
    }

    /**
     * Only STATE_CLOSED counts; a socket left in CLOSED_SILENT by a peer close or a fatal error
     * reports false here.
     */
    @Override
    public boolean isClosed() {
        return getState() == STATE_CLOSED;
    }

    /**
     * Returns false for the four states where reading can go on (HANDSHAKING, CONNECTED,
     * RENEGOTIATING, CLOSE_WAIT). NEW and CLOSED throw. CLOSING and CLOSED_SILENT fall to the
     * default, which returns true with no stored error or throws an SSLException wrapping it.
     * After a peer close_notify, for example, the state is CLOSED_SILENT and the result is true.
     */
    @Override
    public boolean checkStateForReadResult() throws IOException {

        switch (getState()) {

            case STATE_NEW:
                throw new SocketException(decodeString(""));

            case STATE_HANDSHAKING:
            case STATE_CONNECTED:
            case STATE_RENEGOTIATING:
            case STATE_CLOSE_WAIT:
                return false;

            case STATE_CLOSED:
                throw new SocketException(decodeString(""));

            default: {
                if (pendingException == null) {
                    return true;
                }
                IOException se = new SSLException(decodeString("") + pendingException);
                se.initCause(pendingException);
                throw se;
            }
        }
    }

    /**
     * Passes only when checkStateForReadResult returns false and the state is not CLOSE_WAIT, i.e.
     * in HANDSHAKING, CONNECTED or RENEGOTIATING; NEW and CLOSED already throw inside the check.
     */
    @Override
    public void ensureNotClosed() throws IOException {

        if (!checkStateForReadResult() && getState() != STATE_CLOSE_WAIT) {
            return;
        }
        throw new SocketException(decodeString(""));
    }

    /**
     * Closes the transport whatever autoCloseUnderlying says; closeInternal in CLOSING and
     * fatalAlert call it.
     */
    private void closeSocket() throws IOException {
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString(""));
        }

        if (this.underlying == this) {
            super.close();
        } else {
            underlying.close();
        }
    }

    /**
     * closeInternal(true) may block until another thread finishes closing; it leaves CLOSED_SILENT
     * behind, and setState then marks the socket CLOSED so isClosed returns true.
     */
    @Override
    public void close() throws IOException {
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString(""));
        }
        closeInternal(true);
        setState(STATE_CLOSED);
    }

    /**
     * NEW and already closed states do no I/O, yet the finally block still moves NEW to
     * CLOSED_SILENT. Otherwise the state is checked again under the monitor, and the first closer
     * sends a close_notify warning and marks CLOSE_WAIT. The local variable keeps the state seen
     * before that assignment, so only a thread that found CLOSE_WAIT already set takes the waiting
     * branch.
     */
    private void closeInternal(boolean useNotify) throws IOException {
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString("") + useNotify + "");
        }

        int state = getState();
        try {
            switch (state) {
                case STATE_NEW:
                case STATE_CLOSED_SILENT:
                case STATE_CLOSED:
                    break;

                case STATE_CLOSING:
                    closeSocket();
                    break;

                default: {
                    synchronized (this) {
                        state = getState();
                        if (state == STATE_CLOSED_SILENT || state == STATE_CLOSING || state == STATE_CLOSED) {
                            return;
                        }
                        if (state != STATE_CLOSE_WAIT && isConnected()) {
                            sendWarningAlert(AlertType.DESC_CLOSE_NOTIFY);
                            this.state = STATE_CLOSE_WAIT;
                        }
                    }

                    // another caller already started closing; optionally wait until it has finished
                    if (state == STATE_CLOSE_WAIT) {
                        if (debug != null && Debug.isEnabled(decodeString(""))) {
                            System.out.println(getThreadName() + decodeString("") + getState());
                        }

                        if (useNotify) {
                            synchronized (this) {
                                // Waits until the state reaches CLOSED_SILENT (6) or CLOSED (7),
                                // which the closing thread's finally block sets before calling
                                // notifyAll.
                                while (this.state < STATE_CLOSED_SILENT) {
                                    try {
                                        wait();
                                    } catch (InterruptedException ie) {
                                        // keep waiting for the close to complete
                                    }
                                }
                            }
                            if (debug != null && Debug.isEnabled(decodeString(""))) {
                                System.out.println(getThreadName() + decodeString("") + getState());
                            }
                        }
                        return;
                    }

                    // An own transport is always closed. A wrapped one is closed only when
                    // autoCloseUnderlying is set; otherwise, when useNotify is set, drainRecords
                    // reads the peer's remaining records and the wrapped socket stays open.
                    if (this.underlying == this) {
                        super.close();
                    } else if (autoCloseUnderlying) {
                        underlying.close();
                    } else if (useNotify) {
                        drainRecords(false);
                    }

                    // Session identity and renegotiation data are cleared so nothing from this
                    // connection is reused after close.
                    sessionId = null;
                    secureRenegotiation = false;
                    clientVerifyData = null;
                    serverVerifyData = null;
                    peerCertHash = null;
                }
            }
        } finally {
            synchronized (this) {
                // Runs even when closing throws, so waiters are always released; CLOSED is kept
                // and any other state becomes CLOSED_SILENT.
                this.state = (this.state == STATE_CLOSED) ? STATE_CLOSED : STATE_CLOSED_SILENT;
                notifyAll();
            }
        }
    }

    /**
     * Reads and discards records with a scratch record until a closing or closed state is reached;
     * the peer's close_notify ends it through processAlert and closeInternal(false). Application
     * data makes processRecords return, and the loop then calls it again, so that data is thrown
     * away. An IOException is rethrown only when doReplyNoClose is set.
     */
    public void drainRecords(boolean doReplyNoClose) throws IOException {
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString("") + getState());
        }

        try {
            InputRecord trashBin = new InputRecord();
            while (true) {
                int st = getState();
                if (st == STATE_CLOSED_SILENT || st == STATE_CLOSING || st == STATE_CLOSED) {
                    break;
                }
                processRecords(trashBin, true);
            }
        } catch (IOException ioe) {
            if (debug != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(getThreadName() + decodeString("") + ioe);
            }

            if (doReplyNoClose) {
                throw ioe;
            }
        }
    }

    /**
     * Interrupted I/O such as a SocketTimeoutException is rethrown untouched, with no alert and no
     * state change. When an error is already stored, IOExceptions are rethrown and others are
     * wrapped by alertError as internal_error. A plain IOException tries an unexpected_message
     * alert and is rethrown itself. Otherwise the alert is handshake_failure for
     * SSLHandshakeException, unexpected_message for other SSLExceptions and internal_error for
     * anything else; for a NullPointerException, fatalAlert stores alertError(80, ...) and throws
     * it.
     */
    public synchronized void handleException(Exception e)
            throws IOException {

        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString("") + e.toString());
        }

        if (e instanceof InterruptedIOException) {
            throw (IOException) e;
        }

        if (pendingException != null) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw alertError(AlertType.DESC_INTERNAL_ERROR, e, decodeString(""));
            }
        }

        boolean isSSLException = (e instanceof SSLException);
        if (!isSSLException) {
            if (e instanceof IOException) {
                try {
                    sendAlertCause(AlertType.DESC_UNEXPECTED_MESSAGE, e);
                } catch (IOException ioe) {
                    // the original I/O error is rethrown below
                }
                throw (IOException) e;
            }
        }

        byte alertType;
        if (isSSLException) {
            if (e instanceof SSLHandshakeException) {
                alertType = AlertType.DESC_HANDSHAKE_FAILURE;
            } else {
                alertType = AlertType.DESC_UNEXPECTED_MESSAGE;
            }
        } else {
            alertType = AlertType.DESC_INTERNAL_ERROR;
        }
        sendAlertCause(alertType, e);
    }

    /**
     * Write failures are swallowed inside sendAlertRecord, so sending a warning never throws.
     */
    public void sendWarningAlert(byte alertId) {
        sendAlertRecord(AlertType.LEVEL_WARNING, alertId);
    }

    /**
     * Carries only a message; fatalAlert always ends by throwing, so callers never continue after
     * this call.
     */
    public synchronized void sendAlert(byte alertId, String message) throws IOException {
        fatalAlert(alertId, message, null);
    }

    /**
     * Carries only a cause; if it is an SSLException it becomes the stored error as is.
     */
    public synchronized void sendAlertCause(byte alertId, Throwable cause) throws IOException {
        fatalAlert(alertId, null, cause);
    }

    /**
     * The state is set to CLOSING (4) before the alert is sent because sendAlertRecord drops
     * alerts once the state reaches CLOSED_SILENT (6). Only the first error sends an alert and is
     * stored; later calls skip both and rethrow it. During the initial handshake, bytes already
     * waiting on the transport are skipped before the alert is sent.
     */
    public synchronized void fatalAlert(byte alertId,
                                        String message,
                                        Throwable cause)
            throws IOException {

        if (appInput != null && appInput.pending != null) {
            appInput.pending.close();
        }
        session.invalidate();

        int oldState = state;
        state = STATE_CLOSING;

        if (pendingException == null) {
            if (oldState == STATE_HANDSHAKING) {
                socketIn.skip(socketIn.available());
            }
            sendAlertRecord(AlertType.LEVEL_FATAL, alertId);

            if (cause instanceof SSLException) {
                pendingException = (SSLException) cause;
            } else {
                pendingException = alertError(alertId, cause, message);
            }
        }

        closeSocket();

        sessionId = null;
        secureRenegotiation = false;
        clientVerifyData = null;
        serverVerifyData = null;
        peerCertHash = null;
        // A socket already CLOSED stays CLOSED; any other state ends as CLOSED_SILENT, after which
        // sendAlertRecord sends nothing.
        state = (oldState == STATE_CLOSED) ? oldState : STATE_CLOSED_SILENT;

        throw pendingException;
    }

    private void processAlert(InputRecord r) throws IOException {

        // The body is one level byte then one description byte; a read that returns -1 for a
        // missing byte casts to -1 and is answered with illegal_parameter.
        byte level = (byte) r.read();
        byte description = (byte) r.read();
        if (description == -1) {
            sendAlert(AlertType.DESC_ILLEGAL_PARAMETER, decodeString(""));
        }

        if (debug != null && (Debug.isEnabled(decodeString("")) || Debug.isEnabled(decodeString("")))) {
            synchronized (System.out) {
                System.out.print(getThreadName());
                System.out.print(decodeString("") + protocolVersion + decodeString(""));
                if (level == AlertType.LEVEL_FATAL) {
                    System.out.print(decodeString(""));
                } else if (level == AlertType.LEVEL_WARNING) {
                    System.out.print(decodeString(""));
                } else {
                    System.out.print(decodeString("") + (0xff & level) + decodeString(""));
                }
                System.out.println(alertName(description));
            }
        }

        // A close_notify warning during the initial handshake is fatal; at any other time
        // closeInternal(false) sends the reply close_notify if none was sent and closes without
        // waiting. Other warnings go to the handshaker when one is running and are otherwise
        // ignored.
        if (level == AlertType.LEVEL_WARNING) {
            if (description == AlertType.DESC_CLOSE_NOTIFY) {
                if (state == STATE_HANDSHAKING) {
                    sendAlert(AlertType.DESC_UNEXPECTED_MESSAGE, decodeString(""));
                } else {
                    closeInternal(false);
                }
            } else {
                if (handshaker != null) {
                    handshaker.handleWarningAlert(description);
                }
            }
        } else {
            String reason = decodeString("") + alertName(description);
            // The peer's fatal alert becomes the stored error first, so the sendAlert below finds
            // pendingException already set: it sends no alert of its own, closes the transport and
            // throws the error built from the peer's description.
            if (pendingException == null) {
                pendingException = alertException(description, reason);
            }

            sendAlert(AlertType.DESC_UNEXPECTED_MESSAGE, reason);
        }
    }

    /**
     * Does nothing once the state is CLOSED_SILENT or CLOSED. The record body is the level byte
     * followed by the description byte, tagged with the current protocolVersion. Write failures
     * are only logged, so callers never see them.
     */
    private void sendAlertRecord(byte level, byte alertId) {
        if (state >= STATE_CLOSED_SILENT) {
            return;
        }

        OutputRecord r = new OutputRecord(ContentType.TYPE_ALERT);
        r.setVersion(protocolVersion);

        boolean snd = debug != null && Debug.isEnabled(decodeString(""));
        if (snd) {
            synchronized (System.out) {
                System.out.print(getThreadName());
                System.out.print(decodeString("") + protocolVersion + decodeString(""));
                if (level == AlertType.LEVEL_FATAL) {
                    System.out.print(decodeString(""));
                } else if (level == AlertType.LEVEL_WARNING) {
                    System.out.print(decodeString(""));
                } else {
                    System.out.print(decodeString("") + (0xff & level) + decodeString(""));
                }
                System.out.println(decodeString("") + alertName(alertId));

            }
        }
        r.write(level);
        r.write(alertId);
        try {
            writeRecord(r);
        } catch (IOException e) {
            if (snd) {
                System.out.println(getThreadName() + decodeString("") + e);
            }
        }
    }

    /**
     * Only valid inside a handshake; the handshaker supplies the new read cipher and MAC, and a
     * missing algorithm is reported as an SSLException with the original cause.
     */
    private void activateReadCipher() throws SSLException {
        if (state != STATE_HANDSHAKING && state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(decodeString(""));
        }

        try {
            readCipher = handshaker.createInputCipher();
            readMac = handshaker.createInputMac();
        } catch (NoSuchAlgorithmException e) {

            throw (SSLException) new SSLException(decodeString("")).initCause(e);
        }
    }

    /**
     * Same rules as activateReadCipher for the write side; it also sets needsDataRecord, which
     * needsRecordSplit and writeRecord use.
     */
    public void activateWriteCipher() throws SSLException {
        if (state != STATE_HANDSHAKING && state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(decodeString(""));
        }

        try {
            writeCipher = handshaker.createOutputCipher();
            writeMac = handshaker.createOutputMac();

        } catch (NoSuchAlgorithmException e) {

            throw (SSLException) new SSLException(decodeString("")).initCause(e);
        }
        needsDataRecord = true;
    }

    /**
     * Sets the version used by later alert records and by the application output stream's record.
     */
    public synchronized void setProtocolVersion(ProtocolVersion pv) {
        protocolVersion = pv;
        appOutput.record.setVersion(pv);
    }

    /**
     * Resolved from the connected address on first use and cached, so later calls return the same
     * name.
     */
    public synchronized String getHostname() {
        if (hostname == null) {
            hostname = getInetAddress().getHostName();
        }
        return hostname;
    }

    /**
     * Counts raw bytes waiting on the transport, still encrypted and framed, not decrypted
     * application bytes.
     */
    synchronized protected int availableInput() throws IOException {
        return socketIn.available();
    }

    /**
     * Rejected after close and before connect; every other call returns the same application
     * stream object.
     */
    @Override
    synchronized public InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(decodeString(""));
        }

        if (state == STATE_NEW) {
            throw new SocketException(decodeString(""));
        }

        return appInput;
    }

    /**
     * Same checks as getInputStream; returns the single application output stream.
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(decodeString(""));
        }

        if (state == STATE_NEW) {
            throw new SocketException(decodeString(""));
        }

        return appOutput;
    }

    /**
     * Starts the handshake when it has not run yet. A failure is only logged, so the caller gets
     * the current session, which is still SslSession.NULL_SESSION when the initial handshake did
     * not complete.
     */
    @Override
    public SSLSession getSession() {
        if (getState() == STATE_HANDSHAKING) {
            try {
                startHandshake();
            } catch (IOException e) {

                if (debug != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(getThreadName() + decodeString("") + e);
                }
            }
        }

        synchronized (this) {
            return session;
        }
    }

    /**
     * A handshaker that has already started keeps its setting; the new value applies from the next
     * handshaker that initHandshaker creates.
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;

        if ((handshaker != null) && !handshaker.isHandshakeStarted()) {
            handshaker.setEnableSessionCreation(enableSessionCreation);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    /**
     * need(false) and want(false) both store NO_CLIENT_AUTH; setWantClientAuth(true) followed by
     * setNeedClientAuth(false) leaves getWantClientAuth false.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean flag) {
        clientAuthMode = (flag) ? NEED_CLIENT_AUTH : NO_CLIENT_AUTH;

        if ((handshaker != null) && (handshaker instanceof ServerHandshaker) && !handshaker.isHandshakeStarted()) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == NEED_CLIENT_AUTH);
    }

    @Override
    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = (flag) ? WANT_CLIENT_AUTH : NO_CLIENT_AUTH;

        if ((handshaker != null) && (handshaker instanceof ServerHandshaker) && !handshaker.isHandshakeStarted()) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return (clientAuthMode == WANT_CLIENT_AUTH);
    }

    /**
     * In NEW the mode just flips. In HANDSHAKING with an unstarted handshaker the state goes back
     * to NEW so initHandshaker builds one of the other kind; with a started handshaker the call is
     * ignored. Any later state throws IllegalArgumentException.
     */
    @Override
    public synchronized void setUseClientMode(boolean flag) {
        switch (state) {
            case STATE_NEW:
                serverMode = !flag;
                break;
            case STATE_HANDSHAKING:
                if (handshaker != null && !handshaker.isHandshakeStarted()) {
                    serverMode = !flag;
                    state = STATE_NEW;
                    initHandshaker();
                }
                break;
            default:
                if (debug != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(getThreadName() + decodeString("") + state);
                }
                throw new IllegalArgumentException(decodeString(""));
        }
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The class-level suite data is initialized before the default list is read.
        CipherSuiteList.initialize();
        return CipherSuiteList.getDefault().getNames();
    }

    /**
     * Applied to a handshaker that has not started, using the suiteRestricted rule from
     * initHandshaker; unlike initHandshaker there is no EMPTY_RENEGOTIATION_INFO case here.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        cipherSuites = new CipherSuiteList(suites);

        if ((handshaker != null) && !handshaker.isHandshakeStarted()) {
            if (!serverMode && suiteRestricted && state != STATE_RENEGOTIATING) {
                handshaker.policy = cipherSuites.withRenegotiation();

            } else {
                handshaker.policy = cipherSuites;
            }
        }
    }

    /**
     * Names come from the withoutRenegotiation() view of the list.
     */
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.withoutRenegotiation().getNames();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultInstance().getProtocolNames();
    }

    /**
     * A handshaker that has not started yet is reinitialized with the new list; a started one
     * keeps its protocols.
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        protocolSet = new ProtocolList(protocols);

        if ((handshaker != null) && !handshaker.isHandshakeStarted()) {
            handshaker.initialize(protocolSet);
        }
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocolSet.getProtocolNames();
    }

    /**
     * The timeout is set on whichever socket carries the bytes.
     */
    @Override
    public void setSoTimeout(int timeout)
            throws SocketException {

        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(getThreadName() + decodeString("") + timeout + decodeString(""));
        }
        if (this.underlying == this) {
            super.setSoTimeout(timeout);
        } else {
            underlying.setSoTimeout(timeout);
        }
    }

    /**
     * Each listener is stored with the access control context of the code that registered it;
     * adding the same listener again replaces that context. The map is created lazily.
     */
    @Override
    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        if (handshakeListeners == null) {
            handshakeListeners = new HashMap<HandshakeCompletedListener, AccessControlContext>(4);
        }

        handshakeListeners.put(listener, AccessController.getContext());
    }

    /**
     * Throws when nothing is registered or the listener is unknown. An emptied map is set back to
     * null, so processRecords starts no notifier thread.
     */
    @Override
    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {

        if (handshakeListeners == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        if (handshakeListeners.remove(listener) == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (handshakeListeners.isEmpty()) {
            handshakeListeners = null;
        }
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Combines the hex hash code, the session's cipher suite and the transport socket's own
     * description.
     */
    @Override
    public String toString() {
        StringBuffer retval = new StringBuffer(80);

        retval.append(Integer.toHexString(hashCode()));
        retval.append("");
        retval.append(session.getCipherSuite());
        retval.append(decodeString(""));

        if (this.underlying == this) {
            retval.append(super.toString());
        } else {
            retval.append(underlying.toString());
        }
        retval.append("");

        return retval.toString();
    }

    /**
     * Lets other code hold the same lock that writeRecord takes around each record write.
     */
    public Object getWriteLock() {
        return writeLock;
    }

    public String getPeerAddress() {
        return getInetAddress().getHostAddress();
    }

    /**
     * Null after closeInternal or fatalAlert has cleared it.
     */
    public OpaqueBytes getSessionIdentifier() {
        return sessionId;
    }

    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not change the stored data.
     */
    public void setClientVerifyData(byte[] verifyData) {
        clientVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, clientVerifyData, 0, verifyData.length);
    }

    public void setServerVerifyData(byte[] verifyData) {
        serverVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, serverVerifyData, 0, verifyData.length);
    }

    public byte[] getPeerCertHash() {
        return peerCertHash;
    }

    /**
     * Null clears the stored hash; any other array is copied.
     */
    public void setPeerCertHash(byte[] certHash) {
        if (certHash == null) {
            peerCertHash = null;
            return;
        }
        peerCertHash = new byte[certHash.length];
        System.arraycopy(certHash, 0, peerCertHash, 0, certHash.length);
    }

    /**
     * The numeric order matters: checks use at or below HANDSHAKING, below CLOSED_SILENT and at or
     * above CLOSED_SILENT. The lifecycle runs NEW, HANDSHAKING, CONNECTED (with RENEGOTIATING in
     * between handshakes), then CLOSE_WAIT or CLOSING, CLOSED_SILENT and finally CLOSED.
     */
    private static final int STATE_NEW = 0;
    private static final int STATE_HANDSHAKING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_RENEGOTIATING = 3;
    private static final int STATE_CLOSING = 4;
    private static final int STATE_CLOSE_WAIT = 5;
    private static final int STATE_CLOSED_SILENT = 6;
    private static final int STATE_CLOSED = 7;
    /**
     * Guarded by the socket monitor; unsynchronized code uses getState and setState.
     */
    private int state;

    /**
     * Set by ChangeCipherSpec and cleared by the next handshake record; application data is
     * refused while it is set.
     */
    private boolean changeCipherPending;

    /**
     * The first fatal error; once set, fatalAlert sends no further alerts and writes and reads in
     * closed states rethrow it.
     */
    private SSLException pendingException;

    private byte clientAuthMode;

    private boolean serverMode;

    private CipherSuiteList cipherSuites;

    private boolean enableSessionCreation = true;

    private String hostname;

    /**
     * Only the wrapping constructor changes it; it decides whether closing this socket also closes
     * the wrapped one.
     */
    private boolean autoCloseUnderlying = true;

    /**
     * readLock guards performInitialHandshake, writeLock each record write; all three are created
     * in initialize.
     */
    private Object readLock;
    Object writeLock;

    /**
     * Held for the whole record-processing loop, so records are read and dispatched by one thread
     * at a time.
     */
    private Object handshakeLock;

    /**
     * Start as null instances and are replaced by activateReadCipher and activateWriteCipher
     * during each handshake.
     */
    private SslMac readMac;
    private SslMac writeMac;

    private BaseCipher readCipher;
    private BaseCipher writeCipher;

    /**
     * SslSession.NULL_SESSION until a handshake completes; fatalAlert invalidates it.
     */
    private SslSession session;

    /**
     * Non-null only while a handshake or renegotiation is running; set to null when one finishes.
     */
    private SSLConnectionBase handshaker;
    /**
     * These five fields are cleared by closeInternal and by fatalAlert.
     */
    private OpaqueBytes sessionId;
    private boolean secureRenegotiation;
    private byte[] clientVerifyData;
    private byte[] serverVerifyData;
    private byte[] peerCertHash;

    private HashMap<HandshakeCompletedListener, AccessControlContext> handshakeListeners;

    /**
     * Raw transport streams chosen in setupStreams; all encrypted records pass through them.
     */
    private InputStream socketIn;
    private OutputStream socketOut;

    private SslRecordInputStream appInput;
    private AppOutputStream appOutput;

    private ProtocolList protocolSet;
    /**
     * Used for alert records until the handshake calls setProtocolVersion.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.defaultVersion;

    /**
     * May be null; every logging call first checks it.
     */
    private static final Debug debug = Debug.create(decodeString(""));

    /**
     * True at start and after each write cipher activation; cleared by writeRecord after the first
     * application data record.
     */
    private boolean needsDataRecord = true;

    /**
     * Static and set once when the class loads: true when the system property is absent or does
     * not equal the compared value, ignoring case.
     */
    static boolean suiteRestricted;
    static {
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            if (DebugConfig.enabled) {
                System.out.println(decodeString(""));
            } else {
                System.out.println(decodeString(""));
            }
        }

        // Read inside doPrivileged so the lookup uses this class's own permissions, not those of
        // the code that first loaded it.
        String p = (String) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperty(decodePropertyString(""));
            }

            // XOR-decodes with this action's own five-character key
            private String decodePropertyString(String encoded) {
                char[] chars = encoded.toCharArray();
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 103;
                            break;
                        case 1:
                            key = 80;
                            break;
                        case 2:
                            key = 107;
                            break;
                        case 3:
                            key = 124;
                            break;
                        default:
                            key = 125;
                            break;
                    }
                    chars[index] ^= key;
                    index++;
                } while (index < chars.length);
                return new String(chars);
            }
        });
        if (p != null) {
            suiteRestricted = !p.equalsIgnoreCase(decodeString(""));

        } else {

            suiteRestricted = true;
        }
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            if (suiteRestricted) {
                System.out.println(decodeString(""));
            } else {
                System.out.println(decodeString(""));
            }
        }
    }

    /**
     * Thread that calls each registered listener in turn, each inside doPrivileged with the access
     * control context captured in addHandshakeCompletedListener, so a callback runs with no more
     * permissions than its registering code had.
     */
    private static class HandshakeNotifier extends Thread {
        private Set listeners;
        private HandshakeCompletedEvent event;

        HandshakeNotifier(Set entrySet, HandshakeCompletedEvent e) {
            super(decodeNotifierString(""));
            listeners = entrySet;
            event = e;
        }

        @Override
        public void run() {
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                // Entries map a listener to its captured context, as stored by
                // addHandshakeCompletedListener.
                final Map.Entry entry = (Map.Entry) iter.next();
                final HandshakeCompletedListener listener = (HandshakeCompletedListener) entry.getKey();
                final AccessControlContext context = (AccessControlContext) entry.getValue();
                AccessController.doPrivileged(new PrivilegedAction() {

                    @Override
                    public Object run() {
                        listener.handshakeCompleted(event);
                        return null;
                    }
                }, context);
            }
        }

        // XOR-decodes with the notifier's own five-character key
        private static String decodeNotifierString(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[index] ^= key;
                index++;
            } while (index < chars.length);
            return new String(chars);
        }
    }

    // XOR-decodes with a five-character key; the first character is always decoded
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

    // TLS record content types
    private static final class ContentType {
        /**
         * Compared against peekContentType in processRecords and getContentType in writeRecord.
         */
        static final byte TYPE_CHANGE_CIPHER_SPEC = 20;
        static final byte TYPE_ALERT = 21;
        static final byte TYPE_HANDSHAKE = 22;
        static final byte TYPE_APPLICATION_DATA = 23;
    }

    // TLS alert levels and descriptions
    private static final class AlertType {
        /**
         * Levels go in the first byte of an alert body and descriptions in the second, as
         * sendAlertRecord writes them and processAlert reads them.
         */
        static final byte LEVEL_WARNING = 1;
        static final byte LEVEL_FATAL = 2;
        static final byte DESC_CLOSE_NOTIFY = 0;
        static final byte DESC_UNEXPECTED_MESSAGE = 10;
        static final byte DESC_BAD_RECORD_MAC = 20;
        static final byte DESC_HANDSHAKE_FAILURE = 40;
        static final byte DESC_ILLEGAL_PARAMETER = 47;
        static final byte DESC_INTERNAL_ERROR = 80;
    }
}
