/*
 * Holds the handshake state and steps shared by the client and server sides of an SSL/TLS
 * connection, while subclasses supply the first outgoing message, per-message processing,
 * warning-alert handling and the wrap/unwrap steps. Incoming records go through processIncoming,
 * which splits them into complete handshake messages and hands each to processHandshakeRecord;
 * sendHandshake writes the opening message and sendChangeCipherSpec switches the write cipher.
 * Once a pre-master secret is known, deriveMasterSecret stores the master secret in the session
 * and splits a key block into MAC secrets, keys and IVs, which the create*Cipher and create*Mac
 * methods each use once and then clear. Work such as KeyDerivationTask can be queued in
 * pendingTasks for the caller to run, and a static initializer reads three system properties into
 * process-wide settings.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class SSLConnectionBase implements CipherSuiteConstants
{

    /**
     * Current negotiated version; setProtocolVersion keeps it in step with the connection and the
     * output record, and the key derivation methods branch on it.
     */
    ProtocolVersion protocolVersion;
    ProtocolList protocols;
    final boolean isClient;
    SslConnection connection;
    /**
     * Created in the constructor before initialize, because both the handshake reader and writer
     * and the application input are given this same object.
     */
    SecurityState handshakeHash;
    HandshakeInput inputBuffer;
    HandshakeOutput outputWriter;
    /**
     * Type code of the last handshake message this side sent; -1 until sendHandshake runs, which
     * is what isHandshakeStarted tests.
     */
    int handshakeState;
    /**
     * Peer's handshake progress, also -1 at first; isFinished consults it only when delegateTasks
     * is set.
     */
    int peerHandshakeState;
    HandshakeContext context;
    HandshakeRandom clientRandom;
    HandshakeRandom serverRandom;
    SslSession session;
    boolean delegateTasks;
    /**
     * Pending tasks by name; insertion order matters because getDelegatedTask hands out the first
     * unstarted one it meets.
     */
    LinkedHashMap pendingTasks;
    static final Debug debugLog;
    /**
     * Shared digest instances reused by every derivation step; MessageDigest.digest() resets them,
     * so each use starts from an empty state.
     */
    private MessageDigest md5Digest, sha1Digest;
    CipherSuiteList policy;
    CipherSuite suite;
    CipherSuite.KeyExchange authType;
    boolean resumingSession;
    boolean enableSessionCreation;
    /**
     * Possible values of protocolSetting, chosen in the static initializer from the first system
     * property.
     */
    static final int PROTOCOL_USE_SSL30 = 0;
    static final int PROTOCOL_USE_TLS10 = 1;
    static final int PROTOCOL_USE_TLS12 = 2;
    static final int PROTOCOL_USE_TLS13 = 3;
    /**
     * Possible values of cipherSetting, chosen from the second system property.
     */
    static final int CIPHER_SUITE_B_LOOSE = 0;
    static final int CIPHER_SUITE_B_128 = 1;
    static final int CIPHER_SUITE_B_128_ONLY = 2;
    static final int CIPHER_SUITE_B_192 = 3;
    static int protocolSetting;
    static int cipherSetting;
    static boolean checkPeerCertHash;
    boolean partialRecord;
    /**
     * Derived key material, filled by deriveKeyBlock and cleared by the create*Cipher and
     * create*Mac methods once they have used it.
     */
    private byte clientWriteKey[];
    private byte serverWriteKey[];
    private byte clientWriteIv[];
    private byte serverWriteIv[];
    private byte clientMacSecret[];
    private byte serverMacSecret[];

    SSLConnectionBase(SslConnection sslConnection, HandshakeContext handshakeContext, ProtocolList protocolList, boolean securityFlag, boolean client)
    {
        // Both progress markers start at -1, meaning nothing has been sent or received yet.
        peerHandshakeState = -1;
        pendingTasks = new LinkedHashMap();
        context = handshakeContext;
        connection = sslConnection;
        isClient = client;
        enableSessionCreation = true;
        // Starting from the null suite means suite and authType are set before any negotiation
        // happens.
        setCipherSuite(CipherSuite.NULL_WITH_NULL_NULL);
        md5Digest = CryptoFactory.getMd5Digest();
        sha1Digest = CryptoFactory.getShaDigest();
        handshakeHash = new SecurityState(securityFlag);
        // Must follow creation of handshakeHash, since initialize builds the reader and writer
        // around it.
        initialize(protocolList);
        sslConnection.getAppInput().pending.setSession(handshakeHash);
        handshakeState = -1;
    }

    void setProtocolVersion(ProtocolVersion version)
    {
        protocolVersion = version;
        connection.setProtocolVersion(version);
        // The record layer stamps this version on outgoing records, so all three places have to
        // change together.
        outputWriter.record.setVersion(version);
    }

    void initialize(ProtocolList protocolList)
    {
        protocols = protocolList;
        // The writer starts from the highest version in the list until negotiation calls
        // setProtocolVersion.
        protocolVersion = protocolList.maxVersion;
        ProtocolVersion selected = protocolList.selectedVersion;
        outputWriter = new HandshakeOutput(protocolVersion, selected, handshakeHash, connection);
        inputBuffer = new HandshakeInput(handshakeHash);
        connection.getAppInput().pending.setProtocolVersion(selected);
    }

    void setCipherSuite(CipherSuite cipherSuite)
    {
        suite = cipherSuite;
        authType = cipherSuite.keyExchange;
    }

    boolean isSuiteAllowed(CipherSuite cipherSuite)
    {
        // A suite passes only if the configured policy lists it and it is usable in this runtime;
        // isSuiteUsable adds a version check on top.
        return policy.contains(cipherSuite) && cipherSuite.isAvailable();
    }

    boolean isSuiteUsable(CipherSuite cipherSuite, ProtocolVersion version)
    {
        return isSuiteAllowed(cipherSuite) && cipherSuite.supports(version);
    }

    void setEnableSessionCreation(boolean value)
    {
        enableSessionCreation = value;
    }

    BaseCipher createInputCipher()
        throws NoSuchAlgorithmException
    {
        CipherSuite.BulkCipher bulkCipher = suite.cipher;
        BaseCipher cipher;
        // The client decrypts with the server's write key and IV; the server decrypts with the
        // client's.
        if(isClient)
        {
            cipher = bulkCipher.createCipher(protocolVersion, serverWriteKey, serverWriteIv, false);
            // Clearing the fields means another input cipher from fresh keys needs a new
            // deriveKeyBlock run first.
            serverWriteKey = null;
            serverWriteIv = null;
        } else
        {
            cipher = bulkCipher.createCipher(protocolVersion, clientWriteKey, clientWriteIv, false);
            clientWriteKey = null;
            clientWriteIv = null;
        }
        return cipher;
    }

    BaseCipher createOutputCipher()
        throws NoSuchAlgorithmException
    {
        CipherSuite.BulkCipher bulkCipher = suite.cipher;
        BaseCipher cipher;
        // Mirror of createInputCipher: each side encrypts with its own write key and IV, and the
        // last argument is true rather than false.
        if(isClient)
        {
            cipher = bulkCipher.createCipher(protocolVersion, clientWriteKey, clientWriteIv, true);
            clientWriteKey = null;
            clientWriteIv = null;
        } else
        {
            cipher = bulkCipher.createCipher(protocolVersion, serverWriteKey, serverWriteIv, true);
            serverWriteKey = null;
            serverWriteIv = null;
        }
        return cipher;
    }

    SslMac createInputMac()
        throws NoSuchAlgorithmException
    {
        CipherSuite.MacAlgorithm macAlgorithm = suite.mac;
        SslMac mac;
        // Same pairing as the ciphers: incoming records are checked with the peer's MAC secret,
        // and the field is cleared afterwards.
        if(isClient)
        {
            mac = macAlgorithm.createMac(protocolVersion, serverMacSecret);
            serverMacSecret = null;
        } else
        {
            mac = macAlgorithm.createMac(protocolVersion, clientMacSecret);
            clientMacSecret = null;
        }
        return mac;
    }

    SslMac createOutputMac()
        throws NoSuchAlgorithmException
    {
        CipherSuite.MacAlgorithm macAlgorithm = suite.mac;
        SslMac mac;
        // Outgoing records are signed with this side's own MAC secret, which is then cleared.
        if(isClient)
        {
            mac = macAlgorithm.createMac(protocolVersion, clientMacSecret);
            clientMacSecret = null;
        } else
        {
            mac = macAlgorithm.createMac(protocolVersion, serverMacSecret);
            serverMacSecret = null;
        }
        return mac;
    }

    boolean isFinished()
    {
        // With delegated tasks, this side's finished state alone is not enough; the peer must also
        // have reached FINISHED.
        if(!delegateTasks)
            return handshakeState == HandshakeMessage.FINISHED;
        else
            return handshakeState == HandshakeMessage.FINISHED && peerHandshakeState == HandshakeMessage.FINISHED;
    }

    SslSession getSession()
    {
        return session;
    }

    void processIncoming(InputRecord inputRecord)
        throws IOException
    {
        // Reset for each call, so hasPartialRecord reports only on the latest record.
        partialRecord = false;
        inputBuffer.addRecord(inputRecord);
        while(inputBuffer.available() > 0)
        {
            // Each handshake message starts with a 4-byte header: one type byte and a 24-bit body
            // length.
            inputBuffer.mark(4);
            byte type = (byte)inputBuffer.readByte();
            int length = inputBuffer.readUint24();
            // An incomplete message, e.g. a header giving length 300 with only 100 bytes left, is
            // rewound to its header and kept; the next call adds the next record and reads it
            // again from the same header.
            if(inputBuffer.available() < length)
            {
                inputBuffer.reset();
                partialRecord = true;
                return;
            }
            // A HelloRequest is handed over with the stream rewound to its header and then skipped
            // with ignore over header plus body, instead of being committed like other messages.
            if(type == HandshakeMessage.HELLO_REQUEST)
            {
                inputBuffer.reset();
                processHandshakeRecord(type, length);
                inputBuffer.ignore(4 + length);
                continue;
            }
            // Marks the body so the subclass reads it, and commitMessage then ends that message
            // before the loop looks for the next header.
            inputBuffer.mark(length);
            processHandshakeRecord(type, length);
            inputBuffer.commitMessage();
        }

    }

    boolean isHandshakeStarted()
    {
        return handshakeState >= 0;
    }

    void sendHandshake()
        throws IOException
    {
        // Only the first call sends anything; afterwards handshakeState holds a type code of zero
        // or more and the call returns at once.
        if(handshakeState >= 0)
        {
            return;
        } else
        {
            HandshakeMessage message = newHandshakeMessage();
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                message.print(System.out);
            message.write(outputWriter);
            outputWriter.flush();
            // Recording the type of the sent message is what makes isHandshakeStarted true and
            // blocks a second send.
            handshakeState = message.getType();
            return;
        }
    }

    abstract HandshakeMessage newHandshakeMessage()
        throws SSLException;

    abstract void processHandshakeRecord(byte type, int length)
        throws IOException;

    abstract void handleWarningAlert(byte type)
        throws SSLProtocolException, IOException;

    void sendChangeCipherSpec(HandshakeMessage.OutgoingMessage message)
        throws IOException
    {
        // Flushing first makes sure handshake bytes already queued leave under the old write
        // cipher.
        outputWriter.flush();
        // Holding the write lock keeps other records from being written between the
        // change-cipher-spec record and the message that follows it.
        synchronized(connection.getWriteLock())
        {
            // Content type 20 is the change_cipher_spec record, whose body is the single byte 1.
            OutputRecord record = new OutputRecord((byte)20);
            record.setVersion(protocolVersion);
            record.write(1);
            connection.writeRecord(record);
            // The write cipher is switched right after the record is sent, so the message written
            // below is the first one protected by the new keys.
            connection.activateWriteCipher();
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                message.print(System.out);
            message.write(outputWriter);
            outputWriter.flush();
        }
    }

    void deriveMasterSecret(byte preMasterSecret[])
    {
        // The master secret is stored in the session and also expanded into this connection's key
        // block straight away.
        byte masterSecret[] = computeMasterSecret(preMasterSecret);
        session.setMasterSecret(masterSecret);
        deriveKeyBlock(masterSecret);
    }

    private byte[] computeMasterSecret(byte preMasterSecret[])
    {
        // The master secret is always 48 bytes, whichever branch fills it.
        byte masterSecret[] = new byte[48];
        if(debugLog != null && Debug.isEnabled(unscramble("")))
            try
            {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(unscramble(""));
                System.out.println(unscramble(""));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                encoder.encodeBuffer(preMasterSecret, stream);
                System.out.println(stream.toString(unscramble("")));
            }
            catch(IOException ignored) { }
        // TLS 1.0 and later, and two specific suites selected by name, use the PRF with the client
        // random first; everything else uses the SSLv3 MD5/SHA-1 construction.
        if(protocolVersion.code >= ProtocolVersion.TLS_V1.code || suite.toString().equals(unscramble("")) || suite.toString().equals(unscramble("")))
        {
            prfClientFirst(preMasterSecret, TlsPrf.LABEL_MASTER_SECRET, masterSecret);
        } else
        {
            // Three rounds of 16 MD5 bytes fill the 48-byte result: round r writes bytes 16r to
            // 16r+15.
            for(int round = 0; round < 3; round++)
            {
                // 65 + round gives the letters A, B, C, and the inner loop repeats the letter
                // round + 1 times, so round 2 hashes "CCC" first.
                byte salt = (byte)(65 + round);
                for(int count = 0; count <= round; count++)
                    sha1Digest.update(salt);

                sha1Digest.update(preMasterSecret);
                sha1Digest.update(clientRandom.randomBytes);
                sha1Digest.update(serverRandom.randomBytes);
                md5Digest.update(preMasterSecret);
                // Each MD5 input is the pre-master secret followed by the SHA-1 digest of salt,
                // secret and both randoms.
                md5Digest.update(sha1Digest.digest());
                System.arraycopy(md5Digest.digest(), 0, masterSecret, 16 * round, 16);
            }

        }
        return masterSecret;
    }

    private void prfClientFirst(byte secret[], byte label[], byte output[])
    {
        // Seed order is client random then server random, the order used for the master secret and
        // the export key steps.
        TlsPrf.prf(md5Digest, sha1Digest, secret, label, clientRandom.randomBytes, serverRandom.randomBytes, output);
    }

    private void prfServerFirst(byte secret[], byte label[], byte output[])
    {
        // Seed order is server random then client random, the order used for key expansion.
        TlsPrf.prf(md5Digest, sha1Digest, secret, label, serverRandom.randomBytes, clientRandom.randomBytes, output);
    }

    void deriveKeyBlock(byte masterSecret[])
    {
        int macSize = suite.mac.hashSize;
        boolean exportable = suite.exportable;
        CipherSuite.BulkCipher bulkCipher = suite.cipher;
        int keySize = bulkCipher.keySize;
        int ivSize = bulkCipher.ivSize;
        // Exportable suites take no IVs from the key block. Example: a 20-byte MAC, 16-byte key
        // and 16-byte IV give 2 × (20 + 16 + 16) = 104 bytes.
        int blockSize = 2 * (macSize + keySize + (exportable ? 0 : ivSize));
        byte keyBlock[] = new byte[blockSize];
        // Same version-or-suite-name test as the master secret, choosing between the PRF and the
        // SSLv3 construction.
        if(protocolVersion.code >= ProtocolVersion.TLS_V1.code || suite.toString().equals(unscramble("")) || suite.toString().equals(unscramble("")))
        {
            prfServerFirst(masterSecret, TlsPrf.LABEL_KEY_EXPANSION, keyBlock);
        } else
        {
            int round = 0;
            // Each pass adds up to 16 bytes. For 104 bytes that is seven passes, and the last
            // copies min(8, 16) = 8 bytes at offset 96; the salt for pass 6 is "G" repeated seven
            // times.
            for(int remaining = blockSize; remaining > 0; remaining -= 16)
            {
                byte salt = (byte)(65 + round);
                for(int count = 0; count <= round; count++)
                    sha1Digest.update(salt);

                sha1Digest.update(masterSecret);
                // Unlike the master secret, the key block hashes the server random before the
                // client random.
                sha1Digest.update(serverRandom.randomBytes);
                sha1Digest.update(clientRandom.randomBytes);
                md5Digest.update(masterSecret);
                md5Digest.update(sha1Digest.digest());
                System.arraycopy(md5Digest.digest(), 0, keyBlock, round * 16, Math.min(remaining, 16));
                round++;
            }

        }
        // Layout of the key block: client MAC secret, server MAC secret, client key, server key,
        // then client IV and server IV; with the 104-byte example these start at 0, 20, 40, 56, 72
        // and 88.
        clientMacSecret = new byte[macSize];
        serverMacSecret = new byte[macSize];
        System.arraycopy(keyBlock, 0, clientMacSecret, 0, macSize);
        System.arraycopy(keyBlock, macSize, serverMacSecret, 0, macSize);
        clientWriteKey = new byte[keySize];
        serverWriteKey = new byte[keySize];
        System.arraycopy(keyBlock, 2 * macSize, clientWriteKey, 0, keySize);
        System.arraycopy(keyBlock, 2 * macSize + keySize, serverWriteKey, 0, keySize);
        // IV arrays are allocated whenever the cipher has an IV; for exportable suites they stay
        // unfilled here and are filled in the export branch below.
        if(ivSize != 0)
        {
            clientWriteIv = new byte[ivSize];
            serverWriteIv = new byte[ivSize];
            if(!exportable)
            {
                System.arraycopy(keyBlock, 2 * (macSize + keySize), clientWriteIv, 0, ivSize);
                System.arraycopy(keyBlock, 2 * (macSize + keySize) + ivSize, serverWriteIv, 0, ivSize);
            }
        } else
        {
            // With no IV, the fields are null; the debug dump checks this to choose its message.
            clientWriteIv = null;
            serverWriteIv = null;
        }
        // Export suites stretch the short keys from the key block to the cipher's expandedKeySize
        // and compute IVs separately from the randoms.
        if(exportable)
        {
            int expandedKeySize = bulkCipher.expandedKeySize;
            if(protocolVersion.code >= ProtocolVersion.TLS_V1.code || suite.toString().equals(unscramble("")) || suite.toString().equals(unscramble("")))
            {
                byte clientKey[] = new byte[expandedKeySize];
                prfClientFirst(clientWriteKey, TlsPrf.LABEL_CLIENT_WRITE_KEY, clientKey);
                clientWriteKey = clientKey;
                byte serverKey[] = new byte[expandedKeySize];
                prfClientFirst(serverWriteKey, TlsPrf.LABEL_SERVER_WRITE_KEY, serverKey);
                serverWriteKey = serverKey;
                if(ivSize != 0)
                {
                    // One PRF call gives 2 × ivSize bytes: the first half is the client IV, the
                    // second half the server IV.
                    byte ivBlock[] = new byte[2 * ivSize];
                    prfClientFirst(null, TlsPrf.LABEL_IV_BLOCK, ivBlock);
                    System.arraycopy(ivBlock, 0, clientWriteIv, 0, ivSize);
                    System.arraycopy(ivBlock, ivSize, serverWriteIv, 0, ivSize);
                }
            } else
            {
                // In SSLv3 each final export key is the MD5 of the short key and both randoms, cut
                // to expandedKeySize; the client key uses client-then-server order, the server key
                // the reverse.
                md5Digest.update(clientWriteKey);
                md5Digest.update(clientRandom.randomBytes);
                md5Digest.update(serverRandom.randomBytes);
                clientWriteKey = new byte[expandedKeySize];
                System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0, expandedKeySize);
                md5Digest.update(serverWriteKey);
                md5Digest.update(serverRandom.randomBytes);
                md5Digest.update(clientRandom.randomBytes);
                serverWriteKey = new byte[expandedKeySize];
                System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0, expandedKeySize);
                if(ivSize != 0)
                {
                    // The SSLv3 export IVs are the MD5 of the two randoms alone, client-first for
                    // the client IV and server-first for the server IV, cut to ivSize.
                    md5Digest.update(clientRandom.randomBytes);
                    md5Digest.update(serverRandom.randomBytes);
                    System.arraycopy(md5Digest.digest(), 0, clientWriteIv, 0, ivSize);
                    md5Digest.update(serverRandom.randomBytes);
                    md5Digest.update(clientRandom.randomBytes);
                    System.arraycopy(md5Digest.digest(), 0, serverWriteIv, 0, ivSize);
                }
            }
        }
        if(debugLog != null && Debug.isEnabled(unscramble("")))
            synchronized(System.out)
            {
                try
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    System.out.println(unscramble(""));
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(clientRandom.randomBytes, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(serverRandom.randomBytes, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(masterSecret, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(clientMacSecret, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(serverMacSecret, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(clientWriteKey, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    System.out.println(unscramble(""));
                    encoder.encodeBuffer(serverWriteKey, stream);
                    System.out.println(stream.toString(unscramble("")));
                    stream.reset();
                    if(clientWriteIv != null)
                    {
                        System.out.println(unscramble(""));
                        encoder.encodeBuffer(clientWriteIv, stream);
                        System.out.println(stream.toString(unscramble("")));
                        stream.reset();
                        System.out.println(unscramble(""));
                        encoder.encodeBuffer(serverWriteIv, stream);
                        System.out.println(stream.toString(unscramble("")));
                        stream.reset();
                    } else
                    {
                        System.out.println(unscramble(""));
                    }
                }
                catch(IOException ignored) { }
            }

    }

    static void throwSSLException(String message, Throwable cause)
        throws SSLException
    {
        // initCause is used so the cause travels with an SSLException built from a message.
        SSLException exception = new SSLException(message);
        exception.initCause(cause);
        throw exception;
    }

    Runnable getDelegatedTask()
    {
        // Returns the first task, in insertion order, whose state is 0, i.e. not yet run; null
        // when there is none.
        if(!pendingTasks.isEmpty())
        {
            for(PendingTask task : (Collection<PendingTask>)pendingTasks.values())
            {
                if(task.getState() == 0)
                    return (Runnable)task;
            }

        }
        return null;
    }

    abstract ProtoSSLEngineResult.Status wrapData()
        throws IOException;

    abstract ProtoSSLEngineResult.Status unwrapData()
        throws IOException;

    boolean hasPartialRecord()
    {
        return partialRecord;
    }

    boolean checkPendingTask(String name)
        throws IOException
    {
        // Result: true when the task is absent or in state 1 (the state KeyDerivationTask sets
        // after running) or any other unlisted state, false while it is still in state 0, and an
        // exception for state 2.
        PendingTask task = (PendingTask)pendingTasks.get(name);
        if(task != null)
            switch(task.getState())
            {
            default:
                break;

            case 1:
                break;

            case 2:
                // A failed task rethrows its own exception if it kept one, otherwise an
                // IOException built from the task name.
                IOException exception = task.getException();
                if(exception == null)
                    exception = new IOException(name + unscramble(""));
                throw exception;

            case 0:
                return false;
            }
        return true;
    }

    String getHandshakeName(int type)
    {
        // Handshake type codes not listed below return this initial value.
        String name = "";
        switch(type)
        {
        default:
            break;

        case 2:
            name = unscramble("");
            break;

        case 20:
            name = unscramble("");
            break;

        case 15:
            name = unscramble("");
            break;

        case 16:
            name = unscramble("");
            break;

        case 3:
            name = unscramble("");
            break;

        case 12:
            name = unscramble("");
            break;

        case 19:
            name = unscramble("");
            break;

        case 18:
            name = unscramble("");
            break;

        case 11:
            name = unscramble("");
            break;

        // -1 is the starting value of handshakeState and peerHandshakeState, so the
        // not-yet-started state also gets a name.
        case -1:
            name = unscramble("");
            break;

        case 14:
            name = unscramble("");
            break;
        }
        return name;
    }

    void verifyRenegotiationInfo(HandshakeMessage message)
        throws IOException
    {
        FinishedPayload payload;
        // The renegotiation_info extension is taken from whichever of the two Finished message
        // kinds this is.
        if(message instanceof HandshakeMessage.ClientFinishedMessage)
            payload = (FinishedPayload)((HandshakeMessage.ClientFinishedMessage)message).extensions.get(NamedCode.RENEGOTIATION_INFO);
        else
            payload = (FinishedPayload)((HandshakeMessage.ServerFinishedMessage)message).extensions.get(NamedCode.RENEGOTIATION_INFO);
        if(payload == null)
        {
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
            // 40 is the TLS handshake_failure alert code, used for every mismatch in this method.
            connection.sendAlert((byte)40, unscramble(""));
        }
        int length = payload.length;
        boolean valid = true;
        // A client's payload holds only the client's verify data: 36 bytes in SSLv3, 12 in later
        // versions.
        if(message instanceof HandshakeMessage.ClientFinishedMessage)
        {
            if(protocolVersion.code == ProtocolVersion.SSL_V3.code)
            {
                if(length != 36)
                    valid = false;
            } else
            if(length != 12)
                valid = false;
        } else
        if(protocolVersion.code == ProtocolVersion.SSL_V3.code)
        {
            if(length != 72)
                valid = false;
        } else
        if(length != 24)
            valid = false;
        if(!valid)
        {
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble("") + length + unscramble("") + protocolVersion.name);
            connection.sendAlert((byte)40, unscramble("") + length + unscramble("") + protocolVersion.name);
        }
        if(message instanceof HandshakeMessage.ClientFinishedMessage)
        {
            byte received[] = new byte[length];
            System.arraycopy(payload.data, 0, received, 0, length);
            byte spare[] = new byte[length];
            if(!Arrays.equals(connection.getClientVerifyData(), received))
            {
                if(debugLog != null && Debug.isEnabled(unscramble("")))
                    System.out.println(unscramble(""));
                connection.sendAlert((byte)40, unscramble(""));
            }
        } else
        {
            // The server payload is split in half: the first half is checked against the stored
            // client verify data, the second against the stored server verify data.
            byte receivedClient[] = new byte[length / 2];
            byte receivedServer[] = new byte[length / 2];
            System.arraycopy(payload.data, 0, receivedClient, 0, length / 2);
            System.arraycopy(payload.data, length / 2, receivedServer, 0, length / 2);
            byte spareClient[] = new byte[length / 2];
            byte spareServer[] = new byte[length / 2];
            byte expectedClient[] = connection.getClientVerifyData();
            byte expectedServer[] = connection.getServerVerifyData();
            if(!Arrays.equals(expectedClient, receivedClient))
            {
                if(debugLog != null && Debug.isEnabled(unscramble("")))
                    System.out.println(unscramble(""));
                connection.sendAlert((byte)40, unscramble(""));
            }
            if(!Arrays.equals(expectedServer, receivedServer))
            {
                if(debugLog != null && Debug.isEnabled(unscramble("")))
                    System.out.println(unscramble(""));
                connection.sendAlert((byte)40, unscramble(""));
            }
        }
        if(debugLog != null && Debug.isEnabled(unscramble("")))
            System.out.println(unscramble(""));
    }

    // Reverses the XOR scrambling of string constants.
    private static String unscramble(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;
        do
        {
            while(checkEnd) 
            {
                // Return happens here once index reaches the length, after every character has
                // been XORed.
                if(index >= length)
                    return new String(chars);
                checkEnd = false;
            }
            int key;
            // The key for each character depends only on its position modulo 5, cycling through
            // five fixed values; XOR with the same key gives the input back.
            switch(index % 5)
            {
            case 0: // '\0'
                key = 11;
                break;

            case 1: // '\001'
                key = 27;
                break;

            case 2: // '\002'
                key = 44;
                break;

            case 3: // '\003'
                key = 63;
                break;

            default:
                key = 103;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
            checkEnd = true;
        } while(true);
    }

    static 
    {
        debugLog = Debug.create(unscramble(""));
        // The property reads run inside doPrivileged so they are allowed under a security manager
        // even when callers lack permission.
        String properties[] = (String[])AccessController.doPrivileged(new PrivilegedAction() {

            public Object run()
            {
                String values[] = new String[3];
                // The two-argument getProperty returns the given default when a property is unset,
                // so each entry has a string for the comparisons below.
                values[0] = System.getProperty(decodeProperty(""), decodeProperty(""));
                values[1] = System.getProperty(decodeProperty(""), decodeProperty(""));
                values[2] = System.getProperty(decodeProperty(""), decodeProperty(""));
                return values;
            }

            // Reverses the XOR scrambling of the property names and defaults.
            private static String decodeProperty(String s)
            {
                char chars[] = s.toCharArray();
                int length = chars.length;
                int index = 0;
                boolean checkEnd = length > 1;
                do
                {
                    while(checkEnd) 
                    {
                        if(index >= length)
                            return new String(chars);
                        checkEnd = false;
                    }
                    int key;
                    // Same cycle as unscramble, with five different key values, again chosen by
                    // position modulo 5.
                    switch(index % 5)
                    {
                    case 0: // '\0'
                        key = 39;
                        break;

                    case 1: // '\001'
                        key = 7;
                        break;

                    case 2: // '\002'
                        key = 72;
                        break;

                    case 3: // '\003'
                        key = 43;
                        break;

                    default:
                        key = 61;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                    checkEnd = true;
                } while(true);
            }

        }
);
        // Known values set protocolSetting to 1, 2, 0 or 3; any other value falls back to 0 and is
        // logged as given.
        if(properties[0].equalsIgnoreCase(unscramble("")))
        {
            protocolSetting = 1;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[0].equalsIgnoreCase(unscramble("")))
        {
            protocolSetting = 2;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[0].equalsIgnoreCase(unscramble("")))
        {
            protocolSetting = 0;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[0].equalsIgnoreCase(unscramble("")))
        {
            protocolSetting = 3;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        {
            protocolSetting = 0;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble("") + properties[0]);
        }
        // cipherSetting follows the same pattern: four recognised values map to 0 to 3, and
        // anything else falls back to 0.
        if(properties[1].equalsIgnoreCase(unscramble("")))
        {
            cipherSetting = 0;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[1].equalsIgnoreCase(unscramble("")))
        {
            cipherSetting = 1;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[1].equalsIgnoreCase(unscramble("")))
        {
            cipherSetting = 2;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        if(properties[1].equalsIgnoreCase(unscramble("")))
        {
            cipherSetting = 3;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        {
            cipherSetting = 0;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble("") + properties[1]);
        }
        // checkPeerCertHash is true only for one exact value, compared without case; every other
        // value turns it off.
        if(properties[2].equalsIgnoreCase(unscramble("")))
        {
            checkPeerCertHash = true;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        } else
        {
            checkPeerCertHash = false;
            if(debugLog != null && Debug.isEnabled(unscramble("")))
                System.out.println(unscramble(""));
        }
    }

    // Derives the key block from a master secret once, when run as a pending task.
    class KeyDerivationTask extends PendingTask implements Runnable
    {
        /**
         * Kept until run so the key block can be derived later, away from the call that queued the
         * task.
         */
        private byte masterSecret[];
        static final String NAME = "";

        KeyDerivationTask(byte masterSecret[])
        {
            this.masterSecret = masterSecret;
        }

        public void run()
        {
            // The state test makes run idempotent: only the first call derives keys, and setting
            // state to 1 lets checkPendingTask report it done.
            if(state == 0)
            {
                // Writes the outer connection's key fields, so the create*Cipher and create*Mac
                // methods have material only after this has run.
                SSLConnectionBase.this.deriveKeyBlock(masterSecret);
                state = 1;
                if(Debug.isEnabled(decodeMessage("")))
                    Debug.staticPrintln(Debug.debugKey, decodeMessage(""));
            }
        }

        // Reverses the XOR scrambling of the task's debug strings.
        private static String decodeMessage(String s)
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            int index = 0;
            boolean checkEnd = length > 1;
            do
            {
                while(checkEnd) 
                {
                    if(index >= length)
                        return new String(chars);
                    checkEnd = false;
                }
                int key;
                // Same position-modulo-5 XOR cycle as the other two decoders, with its own five
                // key values.
                switch(index % 5)
                {
                case 0: // '\0'
                    key = 5;
                    break;

                case 1: // '\001'
                    key = 109;
                    break;

                case 2: // '\002'
                    key = 101;
                    break;

                case 3: // '\003'
                    key = 90;
                    break;

                default:
                    key = 51;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
                checkEnd = true;
            } while(true);
        }
    }
}
