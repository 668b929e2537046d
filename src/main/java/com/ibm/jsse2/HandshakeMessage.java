/*
 * Builds, parses, serializes and debug-prints the SSL 3.0 and TLS handshake messages, with one
 * nested subclass per message kind. Each subclass supplies its type code, its body length and its
 * body encoding, and the final write method frames the body as a one-byte type, a three-byte
 * length and then the body. Most subclasses have one constructor that builds an outgoing message
 * from keys, randoms or handshake state and another that parses a received body from
 * HandshakeInput, so one class serves both directions. The key exchange messages sign or check the
 * client and server randoms plus the length-prefixed parameters through CombinedSignature. The
 * CertificateVerify and Finished messages hash the MD5 and SHA digests taken from SecurityState,
 * using the TLS PRF from TLS 1.0 on and the SSL 3.0 pad construction below it. bodyLength must
 * agree byte for byte with what writeBody emits, because write sends the length before the body.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.KeyUtil;

/**
 * Handshake messages exchanged while setting up an SSL/TLS connection.
 */
abstract class HandshakeMessage implements CipherSuiteConstants{

    /**
     * Type codes that write sends as the first framing byte. RsaKeyExchangeMessage and
     * DhKeyExchangeMessage both report CLIENT_KEY_EXCHANGE, so a reader needs the negotiated key
     * exchange, not just this byte, to choose the parsing class.
     */
    final static byte HELLO_REQUEST         = 0;
    final static byte CLIENT_HELLO          = 1;
    final static byte SERVER_HELLO          = 2;
    final static byte CERTIFICATE           = 11;
    final static byte SERVER_KEY_EXCHANGE   = 12;
    final static byte CERTIFICATE_REQUEST   = 13;
    final static byte SERVER_HELLO_DONE     = 14;
    final static byte CERTIFICATE_VERIFY    = 15;
    final static byte CLIENT_KEY_EXCHANGE   = 16;
    final static byte FINISHED              = 20;

    /**
     * Returns one of the type constants above. write sends it as the single leading byte of the
     * framed message.
     */
    abstract int getType();

    /**
     * Must equal exactly the number of bytes writeBody emits. write sends this value as the
     * three-byte length before calling writeBody, so any mismatch desynchronizes the peer's
     * parsing.
     */
    abstract int bodyLength();

    /**
     * Writes only the body. The type byte and the length prefix are emitted by write before this
     * is called.
     */
    abstract void writeBody(HandshakeOutput out) throws IOException;

    /**
     * Utility method to convert a BigInteger to a byte array in unsigned
     * format as needed in the handshake messages. BigInteger uses
     * 2's complement format, i.e. it prepends an extra zero if the MSB
     * is set. We remove that.
     */
    static byte[] magnitudeBytes(BigInteger bi) {
        // toByteArray gives a two's-complement encoding, so a positive value whose top bit is set
        // gains a leading zero byte. For example, 255 encodes as {0x00, 0xFF} and is trimmed to
        // {0xFF}, while 127 encodes as {0x7F} and is left alone.
        byte[] b = bi.toByteArray();
        // The length check keeps a lone zero byte. BigInteger.ZERO encodes as {0x00} and is
        // returned as a one-byte array rather than an empty one.
        if ((b.length > 1) && (b[0] == 0)) {
            int n = b.length - 1;
            byte[] newarray = new byte[n];
            System.arraycopy(b, 1, newarray, 0, n);
            b = newarray;
        }
        return b;
    }

    /**
     * Write out the message.
     */
    public final void write(HandshakeOutput out) throws IOException {
        // The length is checked before anything is written, so an oversized body fails without a
        // partial header reaching out. The limit 16777216 is 2^24, the range of the three-byte
        // length field.
        int len = bodyLength();
	if (len > 16777216) {
	    throw new SSLException(decode("")
		+ getType() + decode("") + len);
	}
        // The header order is type byte, then the 24-bit length, then the body. bodyLength is
        // evaluated again here, which for CertificateMessage means the certificates are encoded
        // once more.
        out.write(getType());
        out.writeUint24(bodyLength());
        writeBody(out);
    }

    /**
     * Prints a one-line summary of the message to the debug stream. Most subclasses add field
     * detail only when the debug switch is on.
     */
    abstract void print(PrintStream p) throws IOException;

    // debugging only
    final static Debug DEBUG = Debug.create(decode(""));

    // XOR every character with a repeating five-value key
    private static String decode(String str) {
        char[] data = str.toCharArray();
        int len = data.length;
        int i = 0;
        // The key used for position i is picked by i % 5, so index 5 reuses the key of index 0,
        // index 6 that of index 1, and so on.
        do {
            int key;
            switch (i % 5) {
                case 0: key = 106; break;
                case 1: key = 87; break;
                case 2: key = 92; break;
                case 3: key = 37; break;
                default: key = 121; break;
            }
            data[i] = (char) (data[i] ^ key);
            i++;
        } while (i < len);
        return new String(data);
    }

    /**
     * HelloRequest ... tells client to initiate a new handshake.
     */
    final static class HelloRequestMessage extends HandshakeMessage {

        HelloRequestMessage() { }

        /**
         * The body is empty, so this parsing constructor reads nothing from in.
         */
        HelloRequestMessage(HandshakeInput in) throws IOException { }

        int getType() {
            return HandshakeMessage.HELLO_REQUEST;
        }

        int bodyLength() {
            // With a zero body, write emits only the four header bytes: type 0 followed by a
            // three-byte zero length.
            return 0;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // nothing to write
        }

        void print(PrintStream out) throws IOException {
            // Resolves to this class's own decode, which shadows the outer HandshakeMessage.decode
            // inside the class.
            out.println(decode(""));
        }

        /**
         * Uses the same position-keyed XOR as the outer decode but with this class's own five key
         * values. Each nested class that declares decode shadows the outer method for calls made
         * inside it.
         */
        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 99; break;
                    case 1: key = 38; break;
                    case 2: key = 5; break;
                    case 3: key = 1; break;
                    default: key = 111; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }

    /**
     * ServerHelloDone ... the server has finished its part of the hello phase.
     */
    final static class ServerHelloDoneMessage extends HandshakeMessage {

        int getType() {
            return HandshakeMessage.SERVER_HELLO_DONE;
        }

        ServerHelloDoneMessage() { }

        /**
         * The body is empty, so the input is not read.
         */
        ServerHelloDoneMessage(HandshakeInput input) { }

        int bodyLength() {
            // Like HelloRequest, a zero body makes the framed message just the four header bytes.
            return 0;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // nothing to write
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 72; break;
                    case 1: key = 81; break;
                    case 2: key = 33; break;
                    case 3: key = 72; break;
                    default: key = 45; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }


    /**
     * ClientHello ... first message from client to server in connection
     * negotiation.
     */
    static final class ClientFinishedMessage extends HandshakeMessage {

        /**
         * version, random, sessionId, cipherSuites, compressionMethods and extensions are written
         * in this field order by writeBody and read in the same order by the parsing constructor.
         */
        ProtocolVersion     version;
        HandshakeRandom     random;
        OpaqueBytes         sessionId;
        CipherSuiteList     cipherSuites;
        byte[]              compressionMethods;
        /**
         * Starts as an empty extensions object. It is replaced only when the parsing constructor
         * finds bytes beyond the fixed fields, so a message without extensions keeps this default.
         */
        HelloExtensions     extensions = new HelloExtensions();

        /**
         * Shared by every message built with the sending constructor. compressionMethods refers to
         * this array itself, so it must not be modified in place.
         */
        private static final byte[] NULL_COMPRESSION = { 0 };

        int getType() {
            return HandshakeMessage.CLIENT_HELLO;
        }

        int bodyLength() {
            // The terms are 2 version bytes, 32 random bytes, a 1-byte session-id length plus the
            // id, a 2-byte suite-list length plus 2 bytes per suite, and a 1-byte compression
            // length plus the methods, followed by the extensions. For example, an empty session
            // id, 3 suites and one compression method give 2+32+1+0+2+6+1+1 = 45 bytes plus the
            // extensions.
            return 2 + 32 + 1 + sessionId.length() + 2 + 2*cipherSuites.size()
                + 1 + compressionMethods.length + extensions.length();
        }

        /**
         * Sets only version, a fresh random and the compression list. sessionId and cipherSuites
         * stay null here and must be assigned before bodyLength or writeBody is called.
         */
        ClientFinishedMessage(SecureRandom generator, ProtocolVersion version) {
            this.version = version;
            random = new HandshakeRandom(generator);
            compressionMethods = NULL_COMPRESSION;
        }

        /*
         * Parse the ClientFinishedMessage from the input
         */
        ClientFinishedMessage(HandshakeInput input, int messageSize)
                throws IOException {
            // Fields are read in wire order: two version bytes, the 32-byte random, a vector8
            // session id, the cipher suite list and a vector8 of compression methods.
            version = ProtocolVersion.fromBytes(
                    input.readByte(), input.readByte());
            random = new HandshakeRandom(input);
            sessionId = new OpaqueBytes(input.readVector8());
            cipherSuites = new CipherSuiteList(input);
            compressionMethods = input.readVector8();
            // At this point bodyLength counts only the default extensions object. A messageSize
            // larger than the fields parsed so far means extension bytes follow, and only then are
            // they read.
            if (bodyLength() != messageSize) {
                extensions = new HelloExtensions(input);
            }
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.writeByte(version.major);
            out.writeByte(version.minor);
            random.write(out);
            // Writes a copy of the session id bytes as a vector8, matching the readVector8 used
            // when parsing.
            out.writeVector8(sessionId.copy());
            cipherSuites.write(out);
            out.writeVector8(compressionMethods);
            extensions.write(out);
        }

        void print(PrintStream out) throws IOException {
            out.println(decode("") + version);
            // Detail lines are printed only when DEBUG exists and the debug switch is enabled.
            // Otherwise only the version line appears.
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                out.print(decode("")); random.print(out);
                out.print(decode("")); out.println(sessionId);
                out.println(decode("") + cipherSuites);
                Debug.printBytes(out, decode(""), compressionMethods);
                extensions.print(out);
                out.println(decode(""));
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 43; break;
                    case 1: key = 113; break;
                    case 2: key = 6; break;
                    case 3: key = 95; break;
                    default: key = 117; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }

    /**
     * ServerFinishedMessage is sent by servers to pick the ciphersuite for a
     * connection, and initiate that session.
     */
    final static class ServerFinishedMessage extends HandshakeMessage {

        /**
         * Holds the server's chosen version, random, session id, single cipher suite and
         * compression byte, written in that order.
         */
        ProtocolVersion version;
        HandshakeRandom random;
        OpaqueBytes sessionId;
        CipherSuite suite;
        byte compression;
        HelloExtensions extensions = new HelloExtensions();
        int messageLength;

        int getType() {
            return HandshakeMessage.SERVER_HELLO;
        }


        int bodyLength() {
            // The terms are 2 version bytes, 32 random bytes, a 1-byte session-id length plus the
            // id, 2 suite bytes and 1 compression byte, followed by the extensions. With a 32-byte
            // session id that is 2+32+33+2+1 = 70 bytes plus the extensions.
            return 2 + 32 + (1 + sessionId.length()) + 2 + 1
                    + extensions.length();
        }

        /**
         * Leaves every field except extensions unset. The caller fills them before write, or
         * bodyLength and writeBody fail on null.
         */
        ServerFinishedMessage() { }

        ServerFinishedMessage(HandshakeInput input, int messageSize)
                throws IOException {
            version = ProtocolVersion.fromBytes(
                        input.readByte(), input.readByte());
            random = new HandshakeRandom(input);
            sessionId = new OpaqueBytes(input.readVector8());
            // The two bytes, high then low, identify the suite through CipherSuite.forCode.
            suite = CipherSuite.forCode(input.readByte(), input.readByte());
            compression = (byte) input.readByte();
            // Extensions are optional
            if (bodyLength() != messageSize) {
                extensions = new HelloExtensions(input);
            }
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.writeByte(version.major);
            out.writeByte(version.minor);
            random.write(out);
            out.writeVector8(sessionId.copy());
            // Splits the 16-bit suite id into high and low bytes. For example, an id of 0x002F is
            // sent as 0x00 then 0x2F, mirroring the two readByte calls in the parser.
            out.writeByte(suite.id >> 8);
            out.writeByte(suite.id & 0xff);
            out.writeByte(compression);
            extensions.write(out);
        }

        void print(PrintStream out) throws IOException {
            out.println(decode("") + version);
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                out.print(decode("")); random.print(out);
                out.print(decode("")); out.println(sessionId);
                out.println(decode("") + suite);
                out.println(decode("") + compression);
                extensions.print(out);
                out.println(decode(""));
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 5; break;
                    case 1: key = 30; break;
                    case 2: key = 85; break;
                    case 3: key = 88; break;
                    default: key = 26; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }


    /**
     * CertificateMessage ... chain of DER-encoded X.509 certificates.
     */
    final static class CertificateMessage extends HandshakeMessage {

        /**
         * The certificates in the order they were given or received. write emits them in this same
         * order.
         */
        private X509Certificate[] certificates;

        int getType() {
            return HandshakeMessage.CERTIFICATE;
        }

        CertificateMessage(X509Certificate[] certificates) {
            // Stores the caller's array itself, not a copy, so later changes to that array show in
            // the message.
            this.certificates = certificates;
        }

        CertificateMessage(HandshakeInput input) throws IOException {
            // The first uint24 is the total length of the certificate list. Each entry then
            // consumes 3 length bytes plus its DER bytes.
            int remainingLen = input.readUint24();
            Vector v = new Vector(3);
            while (remainingLen > 0) {
                int singleCertLen = input.readUint24();
                byte [] singleCert = new byte[singleCertLen];
                int pos = 0;
                // The count is reduced before the certificate is read. For example, a 1003-byte
                // list holding one 1000-byte certificate reaches 0 after this step and ends the
                // loop.
                remainingLen -= 3 + singleCertLen;
                // input.read may return fewer bytes than asked, so reading repeats until the whole
                // certificate is filled. A negative count means the stream ended inside a
                // certificate and is reported as a protocol error.
                while (pos != singleCertLen) {
                    int read = input.read(singleCert,
                                      pos, (singleCertLen - pos));
                    if (read < 0) {
                        throw new SSLProtocolException(decode(""));
                    }
                    pos += read;
                }
                try {
                    // Each DER blob is parsed independently by a CertificateFactory. A parse
                    // failure is rethrown as SSLProtocolException with the original exception as
                    // its cause.
                    CertificateFactory factory =
                    CertificateFactory.getInstance(decode(""));
                    ByteArrayInputStream caInputStream =
                                      new ByteArrayInputStream(singleCert);
                    v.addElement(
                       factory.generateCertificate(caInputStream));
                } catch (CertificateException e) {
                    throw (SSLProtocolException)new
                        SSLProtocolException(e.getMessage()).initCause(e);
                }
            }
            // Copies the Vector into a typed array, keeping the order received.
            certificates = new X509Certificate [v.size()];
            for (int i=0 ; i < certificates.length ; i++) {
                certificates[i] = (X509Certificate) v.elementAt(i);
            }
        }

        int bodyLength() {
            // Starts at 3 for the list-length prefix and adds 3 plus the DER length for each
            // certificate. For example, certificates of 500 and 700 bytes give 3+503+703 = 1209.
            int len = 3;
            try {
                for (int i = certificates.length - 1; i >= 0; i--) {
                    // getEncoded is called on each certificate every time this runs, and write
                    // calls bodyLength twice, once directly and once from writeBody.
                    len += 3 + certificates[i].getEncoded().length;
                }
            } catch (CertificateException e) {
                // ignore
            }
            return len;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            try {
                // The list length excludes its own three bytes. In the 500/700 example that is
                // 1209 - 3 = 1206.
                out.writeUint24(bodyLength() - 3);
                for (int i = 0; i < certificates.length; i++) {
                    // Each certificate goes out as a vector24 of its DER encoding, matching the
                    // readUint24 and byte loop in the parser.
                    out.writeVector24(certificates[i].getEncoded( ));
                }
            } catch (CertificateException e) {
                throw (SSLProtocolException)new
                    SSLProtocolException(e.getMessage()).initCause(e);
            }
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                // Each certificate is printed with its index in the chain.
                for (int i = 0; i < certificates.length; i++) {
                    out.println(decode("")
                                + i + decode("")
                                + certificates[i]);
                }
                out.println(decode(""));
            }
        }
        /**
         * @return the certificates in the order they were received or given.
         */
        public X509Certificate [] getCertificates() {
            // Returns the internal array without copying, so callers see and share the message's
            // own array.
            return certificates;
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 111; break;
                    case 1: key = 50; break;
                    case 2: key = 126; break;
                    case 3: key = 58; break;
                    default: key = 101; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }

    /**
     * ServerKeyExchange ...
     */
    abstract static class ServerKeyExchange extends HandshakeMessage {

        int getType() {
            return HandshakeMessage.SERVER_KEY_EXCHANGE;
        }
    }

    /**
     * ServerKeyExchange carrying Diffie-Hellman parameters, optionally signed.
     */
    final static class ServerKeyExchangeMessage extends ServerKeyExchange {

        /**
         * All three parameters are held as unsigned big-endian magnitudes, the form produced by
         * magnitudeBytes and read by readVector16.
         */
        private byte[] prime;
        private byte[] generator;
        private byte[] publicValue;
        /**
         * Null means the message carries no signature. Both bodyLength and writeBody then leave
         * the signature vector out.
         */
        private byte[] signature;
        /**
         * Set only by the two parsing constructors. Messages built for sending keep the default
         * false.
         */
        private boolean exportable;

        public BigInteger getPrime() {
            // The signum 1 makes the bytes read as a positive number even when the top bit is set.
            // For example, {0x80} gives 128 rather than -128.
            return new BigInteger(1, prime);
        }

        public BigInteger getGenerator() {
            return new BigInteger(1, generator);
        }

        public BigInteger getPublicValue() {
            return new BigInteger(1, publicValue);
        }

        public boolean isExportMode() {
            return exportable;
        }

        /**
         * Feeds the signer or verifier the client random, the server random, then prime, generator
         * and public value, each preceded by its two-byte big-endian length. For example, a
         * 128-byte prime contributes 0x00, 0x80 and then its 128 bytes. This matches the wire form
         * writeBody produces, so both sides sign the same bytes.
         */
        private void updateSignedData(CombinedSignature sig,
	    byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            sig.update(clientRandom);
            sig.update(serverRandom);
            int len = prime.length;
            sig.update((byte)(len >> 8)); sig.update((byte)(len & 0xFF));
            sig.update(prime);
            len = generator.length;
            sig.update((byte)(len >> 8)); sig.update((byte)(len & 0xFF));
            sig.update(generator);
            len = publicValue.length;
            sig.update((byte)(len >> 8)); sig.update((byte)(len & 0xFF));
            sig.update(publicValue);
        }

        /**
         * Builds an unsigned message. signature stays null, so only the three vectors are written.
         */
        ServerKeyExchangeMessage(DhKeyExchange keyExchange) {
            setParams(keyExchange);
            signature = null;
        }

	// Creates the parameters and signs them with the private key.
        ServerKeyExchangeMessage(DhKeyExchange keyExchange, PrivateKey privateKey,
	    byte[] clientRandom, byte[] serverRandom, SecureRandom random)
		throws GeneralSecurityException {
            // Parameters must be set first, because updateSignedData reads prime, generator and
            // publicValue.
            setParams(keyExchange);
	    CombinedSignature sig;
	    String algorithm = privateKey.getAlgorithm();
	    // The signature algorithm name is chosen by comparing the private key's algorithm name,
	    // ignoring case, so each key type gets its own signing scheme.
	    if (algorithm.equalsIgnoreCase(decode(""))){
	       sig = new CombinedSignature(privateKey, decode("")); 
	    } else {
	       sig = new CombinedSignature(privateKey, decode("")); 
	    }
	    // The required order is initialize for signing, feed the randoms and parameters, then
	    // sign. The resulting bytes become the signature vector written after the parameters.
	    sig.initForSign(privateKey, random);
            updateSignedData(sig, clientRandom, serverRandom);
            signature = sig.sign();
        }

	private void setParams(DhKeyExchange keyExchange) {
	    // magnitudeBytes strips BigInteger's sign byte, so a value whose top bit is set is not
	    // sent one byte longer than its magnitude.
	    prime = magnitudeBytes(keyExchange.getPrime());
	    generator = magnitudeBytes(keyExchange.getGenerator());
	    publicValue = magnitudeBytes(keyExchange.getPublicValue());
	}

	// Parses the parameters without reading a signature.
        ServerKeyExchangeMessage(HandshakeInput input, boolean exportable)
		throws IOException, InvalidKeyException {
            // Reads the three vector16 fields in the order writeBody sends them. No signature
            // follows in this form.
            prime = input.readVector16();
            generator = input.readVector16();
            publicValue = input.readVector16();
            // The received values are handed to KeyUtil.validateDhPublicKeySpec as positive
            // BigIntegers right after reading, so a rejected parameter set stops construction
            // before any use.
            KeyUtil.validateDhPublicKeySpec(
              new DHPublicKeySpec(new BigInteger(1, publicValue),
                new BigInteger(1, prime), new BigInteger(1, generator)));
            signature = null;
	    this.exportable = exportable;
        }

	// Parses the parameters and verifies the signature that follows them.
        ServerKeyExchangeMessage(HandshakeInput input, PublicKey publicKey,
	 byte[] clientRandom, byte[] serverRandom, int majorVersion, 
	 boolean exportable)
	    throws IOException, GeneralSecurityException {
            // Same parsing and validation as the unsigned form, except that a vector16 signature
            // is expected right after the public value.
            prime = input.readVector16();
            generator = input.readVector16();
            publicValue = input.readVector16();
            KeyUtil.validateDhPublicKeySpec(
              new DHPublicKeySpec(new BigInteger(1, publicValue),
                new BigInteger(1, prime), new BigInteger(1, generator)));
	    this.exportable = exportable;
	    byte[] signature = input.readVector16();
            CombinedSignature sig;

            // The verifier type follows the server's public key type. DSA and RSA keys each get
            // their own scheme, and any other key type fails with SSLKeyException.
            if (publicKey instanceof DSAPublicKey) {
                sig = new CombinedSignature(decode(""));
            } else { // RSA signing
                if (publicKey instanceof RSAPublicKey) {
                    sig = new CombinedSignature(decode(""));
                } else {
                    // Only DSA and RSA signing is supported.
                    throw new SSLKeyException(decode(""));
                }
            }
           // Verification runs inside the constructor, so a message object exists only if the
           // signature over both randoms and the parameters checks out. A mismatch throws
           // SSLKeyException.
           sig.initForVerify(publicKey);
           updateSignedData(sig, clientRandom, serverRandom);
           if (sig.verify(signature) == false) {
               throw new SSLKeyException(decode(""));
            }
        }

        int bodyLength() {
            // Each parameter adds 2 length bytes plus its magnitude. For example, a 128-byte
            // prime, a 1-byte generator and a 128-byte public value give 130 + 3 + 130 = 263.
            int len = 2 + prime.length + 2 + generator.length
                      + 2 + publicValue.length;
            if (signature != null) {
		len += signature.length;
                // The two bytes cover the vector16 length prefix that writeBody puts before the
                // signature.
                len += 2;       // length of bytes needed for encoding
            }
            return len;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.writeVector16(prime);
            out.writeVector16(generator);
            out.writeVector16(publicValue);
            // The signature is appended only when present, matching the condition in bodyLength.
            if (signature != null) {
                out.writeVector16(signature);
            }
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                Debug.printBytes(out, decode(""), prime);
                Debug.printBytes(out, decode(""), generator);
                Debug.printBytes(out, decode(""), publicValue);
               if (signature == null) {
                    out.println(decode(""));
                } else {
                    out.println(decode(""));
                }
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 42; break;
                    case 1: key = 1; break;
                    case 2: key = 24; break;
                    case 3: key = 54; break;
                    default: key = 57; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }

     /**
     * ServerKeyExchange carrying a signed ephemeral RSA public key.
     */
    final static class RsaServerKeyExchangeMessage extends ServerKeyExchange {

        /**
         * Modulus and exponent of the ephemeral RSA key, stored as unsigned magnitudes.
         */
        private byte[] modulus;
        private byte[] exponent;
        /**
         * The same CombinedSignature object is created in the constructor and later used by
         * updateSignedData and verify, so verify depends on it being set.
         */
        private CombinedSignature signature;
        private byte[] signatureBytes;

        /**
         * Signs or checks the client random, the server random, then the modulus and the exponent,
         * each preceded by a two-byte big-endian length, the same layout writeBody sends.
         */
        private void updateSignedData(byte[] clientRandom, byte[] serverRandom)
		throws SignatureException {
            signature.update(clientRandom);
            signature.update(serverRandom);
            int len = modulus.length;
            signature.update((byte)(len >> 8));
            signature.update((byte)(len & 0xFF));
            signature.update(modulus);
            len = exponent.length;
            signature.update((byte)(len >> 8));
            signature.update((byte)(len & 0xFF));
            signature.update(exponent);
        }

        // Called on server side
        RsaServerKeyExchangeMessage(PublicKey ephemeralKey, PrivateKey privateKey,
                HandshakeRandom clientRandom, HandshakeRandom serverRandom,
		SecureRandom random) throws GeneralSecurityException {
            // The ephemeral key must be an RSA public key. Any other type fails this cast with
            // ClassCastException.
            RSAPublicKey rsaKey = (RSAPublicKey)ephemeralKey;
            modulus = magnitudeBytes(rsaKey.getModulus());
            exponent = magnitudeBytes(rsaKey.getPublicExponent());
          
            // As in the DH message, the signing algorithm name is chosen from the long-term
            // private key's algorithm, ignoring case.
            String algorithm = privateKey.getAlgorithm();
	    if (algorithm.equalsIgnoreCase(decode(""))){
	       signature = new CombinedSignature (privateKey, decode("")); 
	    } else {
	       signature = new CombinedSignature(privateKey, decode("")); 
	    }
            // The randoms are passed as their raw randomBytes. Signing must follow initForSign and
            // the data updates, in that order.
            signature.initForSign(privateKey, random);
            updateSignedData(clientRandom.randomBytes, serverRandom.randomBytes);
            signatureBytes = signature.sign();
        }

        /**
         * Parsing only creates the verifier and reads the three vectors. The signature is not
         * checked until verify is called with the same randoms.
         */
        RsaServerKeyExchangeMessage(HandshakeInput input, PublicKey publicKey,
                                int majorVersion)
                throws IOException, NoSuchAlgorithmException {
            // Any public key that is not DSA is given the second verifier, so a key type mismatch
            // surfaces only later, in verify.
            if (publicKey instanceof DSAPublicKey) {
                signature = new CombinedSignature(decode(""));
            } else { // RSA signing
                signature = new CombinedSignature(decode(""));
            }

            // Modulus, exponent and signature are read in the order writeBody writes them.
            modulus = input.readVector16();
            exponent = input.readVector16();
            signatureBytes = input.readVector16();
        }

        /**
         * Rebuilds the ephemeral RSA public key from the received magnitudes through a KeyFactory
         * from JsseConfig's provider. Any failure is rethrown unchecked as RuntimeException.
         */
        PublicKey getPublicKey() {
            try {
                KeyFactory factory = KeyFactory.getInstance(
                        decode(""),
                        JsseConfig.getProviderName());
                BigInteger mod = new BigInteger(1, modulus);
                BigInteger exp = new BigInteger(1, exponent);
                RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
                return factory.generatePublic(spec);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Re-initializes the stored signature object for verification and feeds it the same data
         * the server signed. The result is the verifier's answer, and a false return is left to
         * the caller.
         */
        boolean verify(PublicKey publicKey, HandshakeRandom clientRandom,
                        HandshakeRandom serverRandom)
                throws GeneralSecurityException {
            signature.initForVerify(publicKey);
            updateSignedData(clientRandom.randomBytes, serverRandom.randomBytes);
            return signature.verify(signatureBytes);
        }

        int bodyLength() {
            // Three vector16 fields, each 2 length bytes plus its data. For example, a 128-byte
            // modulus, a 3-byte exponent and a 128-byte signature give 130 + 5 + 130 = 265.
            return 2 + modulus.length + 2 + exponent.length
                        + 2 + signatureBytes.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.writeVector16(modulus);
            out.writeVector16(exponent);
            out.writeVector16(signatureBytes);
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                Debug.printBytes(out, decode(""), modulus);
                Debug.printBytes(out, decode(""), exponent);
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 91; break;
                    case 1: key = 14; break;
                    case 2: key = 7; break;
                    case 3: key = 99; break;
                    default: key = 108; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }

    /**
     * CertificateRequest ... server requests client to send a
     * certificate chain.
     */
    final static class CertificateRequestMessage extends HandshakeMessage {

        /**
         * Certificate type codes as they appear in the certTypes vector. print maps codes 1 to 6
         * to names and prints any other value as a number.
         */
        static final int cct_rsa_sign = 1;
        static final int cct_dss_sign = 2;
        static final int cct_rsa_fc = 3;
        static final int cct_dss_fc = 4;
        static final int cct_rsa_ec = 5;
        static final int cct_dss_ec = 6;

        /**
         * Refers to one of the shared static arrays below when built locally, so it must not be
         * modified in place.
         */
        byte[] certTypes;
        DistinguishedName[] names;

        int getType() {
            return HandshakeMessage.CERTIFICATE_REQUEST;
        }

        CertificateRequestMessage(X509Certificate[] ca, CipherSuite.KeyExchange keyExchange)
                throws IOException {
            // One distinguished name per CA, taken from each certificate's subject in the given
            // order. An empty ca array gives an empty name list and a zero names-length field.
            names = new DistinguishedName[ca.length];

            for (int i=0; i<ca.length; i++) {
		names[i] = new DistinguishedName(ca[i].getSubjectX500Principal());
            }

            // RSA and RSA_EXPORT key exchange request both RSA and DSS signing certificates,
            // DHE_RSA requests RSA only, and every other key exchange requests DSS only.
            if (keyExchange == CipherSuiteConstants.RSA_KEY_EXCHANGE
                    || keyExchange == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
                certTypes = CERT_TYPES_RSA_AND_DSS;
            } else if (keyExchange == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
                certTypes = CERT_TYPES_RSA;
            } else {
                certTypes = CERT_TYPES_DSS;
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 104; break;
                    case 1: key = 56; break;
                    case 2: key = 18; break;
                    case 3: key = 43; break;
                    default: key = 14; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }

        CertificateRequestMessage(HandshakeInput input) throws IOException {
            // The body is a vector8 of type codes, then a uint16 total length of the name list,
            // then the names themselves.
            certTypes = input.readVector8();
            int len = input.readUint16();
            int minimalLen = 3;
            // Checks the minimal length of a DistinguishedName
            ArrayList v = new ArrayList();
            // Names are read while at least 3 bytes remain, since a name takes its 2-byte length
            // and its encoding. Each parsed name subtracts its full bodyLength from the count.
            while (len >= minimalLen) {
                DistinguishedName name = new DistinguishedName(input);
                v.add(name);
                len -= name.bodyLength();
            }

            // Leftover bytes too few for a name, or a name that overruns the stated total, leave a
            // nonzero count, which is a protocol error.
            if (len != 0) {
                throw new SSLProtocolException(decode(""));
            }

            names = (DistinguishedName[])
                    v.toArray(new DistinguishedName[v.size()]);
        }


        /**
         * Converts each DER name to an X500Principal. A malformed encoding is raised as
         * SSLProtocolException through DistinguishedName.getPrincipal.
         */
        X500Principal [] getAuthorities() throws IOException {
            X500Principal [] ret = new X500Principal [names.length];
            for (int i=0 ; i < names.length ; i++) {
                ret[i] = names[i].getPrincipal();
            }
            return ret;
        }


        int bodyLength() {
            // Counts 1 byte for the type-vector length, the types themselves and 2 bytes for the
            // names length. For example, two types and one 60-byte name give 1+2+2+62 = 67.
            int len = 1 + certTypes.length + 2;

            for (int i = 0; i < names.length; i++) {
                len += names[i].bodyLength();
            }

            return len;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // The names length sent on the wire is the sum of each name's bodyLength, including
            // the 2-byte prefix of each one, which is what the parser subtracts.
            int namesLen = 0;
            for (int i = 0; i < names.length; i++) {
                namesLen += names[i].bodyLength();
            }

            out.writeVector8(certTypes);
            out.writeUint16(namesLen);

            for (int i = 0; i < names.length; i++) {
                names[i].write(out);
            }
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                // The type codes are printed by name on one line, then each requested authority on
                // a line of its own.
                out.print(decode(""));
                for (int i = 0; i < certTypes.length; i++) {
                    switch (certTypes[i]) {
                      case cct_rsa_sign: out.print(decode("")); break;
                      case cct_dss_sign: out.print(decode("")); break;
                      case cct_rsa_fc:   out.print(decode("")); break;
                      case cct_dss_fc:   out.print(decode("")); break;
                      case cct_rsa_ec:   out.print(decode("")); break;
                      case cct_dss_ec:   out.print(decode("")); break;
                      default:  out.print(decode("") + certTypes[i]);
                    }
                    if (i != certTypes.length) {
                        out.print(decode(""));
                    }
                }
                out.println();
                out.println(decode(""));
                for (int i = 0; i < names.length; i++) {
                    names[i].print(out);
                }
           }
        }


    /**
     * Shared constants that the local constructor assigns to certTypes.
     */
    private static final byte[] CERT_TYPES_RSA_AND_DSS =
                                { cct_rsa_sign, cct_dss_sign };
    private static final byte[] CERT_TYPES_DSS = { cct_dss_sign };
    private static final byte[] CERT_TYPES_RSA = { cct_rsa_sign };
    }

    final static class DistinguishedName {

        /**
         * The DER encoding of an X.500 name, exactly as read from or written to the wire.
         */
        byte[] encoded;

        DistinguishedName(HandshakeInput input) throws IOException {
	    encoded = input.readVector16();
        }

        DistinguishedName(X500Principal principal) {
	encoded = principal.getEncoded();
        }

        X500Principal getPrincipal() throws IOException {
	try {
		// X500Principal signals a malformed encoding with IllegalArgumentException, which is
		// rethrown here as SSLProtocolException with the original as its cause.
		return new X500Principal(encoded);
	} catch (IllegalArgumentException e) {
		throw (SSLProtocolException) new SSLProtocolException(
			e.getMessage()).initCause(e);
	}
        }

        int bodyLength() {
            // The 2 bytes are the vector16 length prefix. For example, a 60-byte name takes 62
            // bytes.
            return 2 + encoded.length;
        }


        void write(HandshakeOutput out) throws IOException {
	out.writeVector16(encoded);
        }

        void print(PrintStream out) throws IOException {
	X500Principal principal = new X500Principal(encoded);
	out.println("" + principal.toString() + "");
        }
    }

    /**
     * CertificateVerify ... digital signature of the hashed certificates,
     * signed using the client's private key.
     */
    final static class CertificateVerifyMessage extends HandshakeMessage {

        private byte[]   signature;

        int getType() {
            return HandshakeMessage.CERTIFICATE_VERIFY;
        }

          /**
           * Applies the SSL 3.0 two-pass hash. It finishes the inner hash over the prior data,
           * master secret and pad1, then feeds the master secret, pad2 and that inner hash back
           * into the same digest without finishing it. The caller or the signature must complete
           * the final digest.
           */
          static void ssl3Hash(MessageDigest md, byte[] pad1, byte[] pad2,byte[] masterSecret) {
            md.update(masterSecret);
            md.update(pad1);
            byte[] innerHash = md.digest();
            md.update(masterSecret);
            md.update(pad2);
            md.update(innerHash);
        }


        CertificateVerifyMessage(ProtocolVersion protocolVersion,
            SecurityState hashesIn, PrivateKey privateKey,
	    byte[] masterSecret, SecureRandom random)
            throws GeneralSecurityException {
            // The private key's algorithm name selects both the signer and the way the handshake
            // hashes are fed to it, so the same name is passed to both helpers.
            final String algorithm = privateKey.getAlgorithm();
            CombinedSignature sig =  createSigner(protocolVersion, algorithm, privateKey);
            sig.initForSign( privateKey, random);
            updateCombined(sig, protocolVersion, hashesIn, algorithm, masterSecret);
            signature = sig.sign();
        }



       CertificateVerifyMessage(HandshakeInput input) throws IOException {
            // A received message holds only the signature vector. It is checked later by verify or
            // verifyDigests against the receiver's own handshake hashes.
            signature = input.readVector16();
        }

	boolean verify(ProtocolVersion protocolVersion, SecurityState hashes,
            PublicKey publicKey, byte[] masterSecret) throws GeneralSecurityException {
            // Mirrors the signing path with the certificate's public key. The handshake hashes are
            // rebuilt the same way, so both sides sign and check identical input.
            final String algorithm = publicKey.getAlgorithm();

            CombinedSignature sig = createVerifier(protocolVersion, algorithm);
            sig.initForVerify(publicKey);
            updateCombined(sig, protocolVersion, hashes, algorithm, masterSecret);

            return sig.verify(signature);
        }

	/**
	 * Same check as verify, but with the MD5 and SHA digests passed in directly rather than taken
	 * from a SecurityState.
	 */
	boolean verifyDigests(ProtocolVersion protocolVersion,
		MessageDigest newMD5, MessageDigest newSHA, PublicKey publicKey,
		byte[] masterSecret) throws GeneralSecurityException {
            String  algorithm = publicKey.getAlgorithm();

            CombinedSignature sig = createVerifier(protocolVersion, algorithm);
            sig.initForVerify(publicKey);
            updateCombinedDigests(sig, protocolVersion, newMD5, newSHA, algorithm, masterSecret);
            return sig.verify(signature);
        }

        private static CombinedSignature createVerifier(ProtocolVersion protocolVersion,
						String algorithm) throws GeneralSecurityException {
            // The first algorithm name always gets a single signature scheme. The second chooses
            // between two schemes by whether the version is TLS 1.0 or later, and any other name
            // throws SignatureException carrying that name.
            if (algorithm.equals( decode(""))){
                    return new CombinedSignature(decode(""));
            } else if (algorithm.equals( decode(""))) {
                    if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                        return new CombinedSignature( decode(""));
                    } else {
                        return new  CombinedSignature( decode(""));
                    }
            } else {
                // unsupported key algorithm
                throw new SignatureException( decode("") + algorithm);
            }
        }

        private static CombinedSignature createSigner(ProtocolVersion protocolVersion,
						String algorithm, PrivateKey privateKey) throws GeneralSecurityException {
            // The signing counterpart of createVerifier, with the same two-way algorithm split and
            // the same TLS version test, so the signer and the verifier always pair up.
            if (algorithm.equals( decode(""))){
                return new CombinedSignature(privateKey, decode("")); 
            } else if (algorithm.equals( decode(""))) {
                if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                    return new CombinedSignature(privateKey, decode("")); 
                } else {
                    return new CombinedSignature(privateKey, decode("")); 
                }
            } else {
                // unsupported key algorithm
                throw new SignatureException( decode("") + algorithm);
            }
        }

        private static void updateCombined(CombinedSignature sig, ProtocolVersion protocolVersion,
		SecurityState hashesIn, String algorithm, byte[] masterSecret)
				throws SignatureException {
            MessageDigest md5 = hashesIn.getMd5Digest();
            MessageDigest sha = hashesIn.getShaDigest();
            // Versions at or above TLS 1.0 use the plain running hashes. Earlier versions first
            // add the SSL 3.0 master-secret padding.
            boolean isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;

            // For the first algorithm name both digests are handed to the signature whole, after
            // the SSL 3.0 padding when below TLS. The MD5 pads are 48 bytes and the SHA pads 40
            // bytes, as in SSL 3.0.
            if (algorithm.equals( decode(""))) {
                if (!isTLS) {
                    ssl3Hash(md5, SslMac.IPAD_48, SslMac.OPAD_48, masterSecret);
                    ssl3Hash(sha, SslMac.IPAD_40, SslMac.OPAD_40, masterSecret);
                }
                sig.setDigests(md5, sha);
            } else {
                // Need to hash the data before you pass it into the signature
                if (isTLS) {
                    // In this branch only the SHA hash of the handshake is signed, and it is
                    // passed in already finished.
                    sig.update(sha.digest());
                } else {
                    // Below TLS the inner SHA hash is finished here, and the outer layer of master
                    // secret, pad2 and inner hash is fed to the signature itself rather than to a
                    // digest.
                    sha.update(masterSecret);
                    sha.update(SslMac.IPAD_40);
                    byte[] innerHash = sha.digest();

                    sig.update(masterSecret);
                    sig.update(SslMac.OPAD_40);
                    sig.update(innerHash);
                }

            }
        }

        private static void updateCombinedDigests(CombinedSignature sig, ProtocolVersion protocolVersion,
		MessageDigest newMD5, MessageDigest newSHA, String algorithm, byte[] masterSecret)
				throws SignatureException {
            boolean isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;

            // Same branching as updateCombined, applied to the caller's digests instead of the
            // ones taken from a SecurityState.
            if (algorithm.equals( decode(""))) {
                if (!isTLS) {
                    ssl3Hash(newMD5, SslMac.IPAD_48, SslMac.OPAD_48, masterSecret);
                    ssl3Hash(newSHA, SslMac.IPAD_40, SslMac.OPAD_40, masterSecret);
                }
                sig.setDigests(newMD5, newSHA);
            } else {
                // Need to hash the data before you pass it into the signature
                if (isTLS) {
                    sig.update(newSHA.digest());
                } else {
                    newSHA.update(masterSecret);
                    newSHA.update(SslMac.IPAD_40);
                    byte[] innerHash = newSHA.digest();

                    sig.update(masterSecret);
                    sig.update(SslMac.OPAD_40);
                    sig.update(innerHash);
                }
            }
        }

        int bodyLength() {
            // The signature goes out as a vector16, so the body is its length plus 2.
            return 2 + signature.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.writeVector16(signature);
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 119; break;
                    case 1: key = 64; break;
                    case 2: key = 95; break;
                    case 3: key = 24; break;
                    default: key = 8; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }
    }


    /**
     * ClientKeyExchange for RSA key exchange ... the premaster secret,
     * encrypted with the server's RSA public key.
     */
    final static class RsaKeyExchangeMessage extends HandshakeMessage {

        /**
         * The 48-byte premaster secret. It is left readable by the rest of the package so the
         * handshake can derive keys from it.
         */
        byte[] premasterSecret;
        private byte[] encrypted;
        private boolean isTLS;      // TLS sends a vector16, SSL 3.0 the bare value

        int getType() {
            return HandshakeMessage.CLIENT_KEY_EXCHANGE;
        }

        // Called on client side: client_version and 46 random bytes, encrypted
        RsaKeyExchangeMessage(ProtocolVersion protocolVersion,
                ProtocolVersion helloVersion, SecureRandom random,
                PublicKey publicKey) throws IOException {
            isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;
            // helloVersion, not the negotiated version, goes into the first two premaster bytes.
            // This is the value the server compares against its own record of the ClientHello.
            premasterSecret = newPremaster(helloVersion, random);
            try {
                // No decode is declared in this class, so these calls resolve to
                // HandshakeMessage.decode. Any cipher failure is rethrown as SSLKeyException with
                // its cause.
                Cipher cipher = CryptoFactory.createCipher(decode(""));
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, random);
                encrypted = cipher.doFinal(premasterSecret);
            } catch (GeneralSecurityException e) {
                throw (SSLKeyException) new SSLKeyException(
                    e.getMessage()).initCause(e);
            }
        }

        // Called on server side: on any failure the premaster secret is
        // random (RFC 2246 7.4.7.1), so the failure shows only at Finished
        RsaKeyExchangeMessage(ProtocolVersion protocolVersion,
                ProtocolVersion clientHelloVersion, SecureRandom random,
                HandshakeInput input, int messageLength, PrivateKey privateKey)
                throws IOException {
            isTLS = protocolVersion.code >= ProtocolVersion.TLS_V1.code;
            // TLS sends the ciphertext as a vector16. SSL 3.0 sends it bare, so the whole
            // messageLength is taken as ciphertext.
            if (isTLS) {
                encrypted = input.readVector16();
            } else {
                encrypted = new byte[messageLength];
                input.read(encrypted);
            }
            try {
                Cipher cipher = CryptoFactory.getCipher(decode(""), privateKey);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                premasterSecret = cipher.doFinal(encrypted);
            } catch (Exception e) {
                premasterSecret = null;
            }
            // The secret is kept only if it is 48 bytes and starts with the ClientHello version.
            // For example, with a ClientHello version of 3.1, decrypted bytes starting 0x03 0x01
            // are kept, while bytes starting 0x03 0x00 are replaced by a random secret.
            if (premasterSecret == null || premasterSecret.length != 48
                    || premasterSecret[0] != clientHelloVersion.major
                    || premasterSecret[1] != clientHelloVersion.minor) {
                premasterSecret = newPremaster(clientHelloVersion, random);
            }
        }

        private static byte[] newPremaster(ProtocolVersion version,
                SecureRandom random) {
            // 48 random bytes with the version written over the first two, which is the same
            // layout on both sides.
            byte[] b = new byte[48];
            random.nextBytes(b);
            b[0] = version.major;
            b[1] = version.minor;
            return b;
        }

        int bodyLength() {
            // Adds 2 for the vector16 prefix only under TLS. For example, a 256-byte ciphertext
            // gives a 258-byte body for TLS and 256 for SSL 3.0.
            return (isTLS ? 2 : 0) + encrypted.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            if (isTLS) {
                out.writeVector16(encrypted);
            } else {
                out.write(encrypted);
            }
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
        }
    }

    /**
     * ClientKeyExchange for Diffie-Hellman ... the client's public value,
     * or an empty body when it is in the client's certificate (fixed DH).
     */
    final static class DhKeyExchangeMessage extends HandshakeMessage {

        /**
         * Null when the public value is carried in the client's certificate. The body is then
         * empty.
         */
        private byte[] publicValue;

        int getType() {
            return HandshakeMessage.CLIENT_KEY_EXCHANGE;
        }

        DhKeyExchangeMessage() {
            // Builds the empty-body form, for which bodyLength is 0 and writeBody writes nothing.
            publicValue = null;
        }

        DhKeyExchangeMessage(BigInteger publicValue) {
            this.publicValue = magnitudeBytes(publicValue);
        }

        DhKeyExchangeMessage(HandshakeInput input) throws IOException {
            publicValue = input.readVector16();
        }

        BigInteger getPublicValue() {
            // Reads the received bytes as a positive number, so a leading byte of 0x80 or above is
            // not taken as negative.
            return new BigInteger(1, publicValue);
        }

        int bodyLength() {
            // A present value takes 2 length bytes plus its magnitude. For example, a 128-byte
            // value gives 130.
            return publicValue == null ? 0 : 2 + publicValue.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            if (publicValue != null) {
                out.writeVector16(publicValue);
            }
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            // The value is printed only when one is present and debug detail is enabled.
            if (DEBUG != null && Debug.isEnabled(decode(""))
                    && publicValue != null) {
                Debug.printBytes(out, decode(""), publicValue);
            }
        }
    }

    /**
     * Finished ... includes hashed data reflecting the handshake exchanges
     * which have previously taken place.
     */
    final static class OutgoingMessage extends HandshakeMessage {

        /**
         * 12 bytes under TLS, or 36 bytes under SSL 3.0 (16 from MD5 followed by 20 from SHA).
         */
        private byte    verifyData [];

        int getType() {
            return HandshakeMessage.FINISHED;
        }

        /**
         * Selects the sender bytes and the PRF label in computeVerifyData. Any other value makes
         * that method throw.
         */
        static final int CLIENT_ROLE = 1;
        static final int SERVER_ROLE = 2;

        OutgoingMessage(ProtocolVersion protocolVersion,
                SecurityState state,
                int role, byte[] masterSecret) {
            // role says which side's Finished is being built, so the client and the server produce
            // different verify data from the same hashes.
            verifyData = computeVerifyData(protocolVersion, state, role, masterSecret);
        }

        /**
         * Reads the verify data of a received message.
         */
        OutgoingMessage(ProtocolVersion protocolVersion, HandshakeInput in)
                throws IOException {
            // The body has no length prefix, so its size is fixed by the version: 12 bytes for TLS
            // 1.0 and later, 36 bytes otherwise.
            verifyData =
                new byte[protocolVersion.code >= ProtocolVersion.TLS_V1.code
                            ? 12 : 36];
            in.read(verifyData);
        }

        /*
         * Checks whether the verify data matches the hash of the preceding
         * handshake messages.
         */
        boolean verify(ProtocolVersion protocolVersion,
            SecurityState state, int role, byte[] masterSecret) {
            // Recomputes the expected data from the receiver's own hashes and the master secret,
            // then compares all bytes. The role passed must be the sender's role, not the
            // receiver's.
            return Arrays.equals(
                computeVerifyData(protocolVersion, state, role, masterSecret), verifyData);
        }


        byte[] getVerifyData() {
            // Returns the internal array without copying.
            return verifyData;
        }

        private static byte[] computeVerifyData(ProtocolVersion protocolVersion,
            SecurityState state, int role, byte[] masterSecret) {

            byte [] sender;
            byte[] label;

            // The role picks the sender bytes used by the SSL 3.0 branch and the finished label
            // used by the TLS branch.
            if (role == CLIENT_ROLE) {
                sender = CLIENT_SENDER;
                label = TlsPrf.LABEL_CLIENT_FINISHED;
            } else if (role == SERVER_ROLE) {
                sender = SERVER_SENDER;
                label = TlsPrf.LABEL_SERVER_FINISHED;
            } else {
                throw new RuntimeException(decode("") + role);
            }

            MessageDigest md5Clone = state.getMd5Digest();
            MessageDigest shaClone = state.getShaDigest();

            // From TLS 1.0 on, both handshake hashes are finished and passed with the master
            // secret and the role's label to TlsPrf.prf, which fills the 12-byte verifyData that
            // is returned.
            if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                byte[] verifyData = new byte[12];
                byte[] md5Hash = md5Clone.digest();
                byte[] shaHash = shaClone.digest();
                TlsPrf.prf(md5Clone, shaClone, masterSecret, label, md5Hash, shaHash, verifyData);
                return verifyData;
            } else {
                // Below TLS, each digest first takes the role's sender bytes and then the SSL 3.0
                // two-pass padding, using 48-byte pads for MD5 and 40-byte pads for SHA.
                updateSsl3(md5Clone, sender, SslMac.IPAD_48, SslMac.OPAD_48, masterSecret);
                updateSsl3(shaClone, sender, SslMac.IPAD_40, SslMac.OPAD_40, masterSecret);
                byte verifyData[] = new byte[36];
                try {
                    // The MD5 result fills bytes 0 to 15 and the SHA result fills bytes 16 to 35,
                    // giving the 36-byte layout that the parsing constructor expects.
                    md5Clone.digest(verifyData, 0, 16);
                    shaClone.digest(verifyData, 16, 20);
                } catch (DigestException e) {
                    // may not happen
                    throw new RuntimeException(decode(""), e);
                }
                return verifyData;
            }
        }


        /**
         * Puts the sender bytes ahead of the master-secret padding, then reuses the
         * CertificateVerify two-pass hash, leaving md for the caller to finish.
         */
        private static void updateSsl3(MessageDigest md, byte[] sender, byte[] pad1,
						byte[] pad2, byte[] masterSecret){
            md.update(sender);
            CertificateVerifyMessage.ssl3Hash(md, pad1, pad2, masterSecret);
        }

        int bodyLength() {
            // The body is the raw verify data with no length prefix, so its size alone tells the
            // protocol generation: 12 or 36 bytes.
            return verifyData.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.write(verifyData);
        }

        void print(PrintStream out) throws IOException {
            out.println(decode(""));
            if (DEBUG != null && Debug.isEnabled(decode(""))) {
                Debug.printBytes(out, decode(""), verifyData);
                out.println(decode(""));
            }
        }

        private static String decode(String str) {
            char[] data = str.toCharArray();
            int len = data.length;
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0: key = 25; break;
                    case 1: key = 58; break;
                    case 2: key = 76; break;
                    case 3: key = 127; break;
                    default: key = 37; break;
                }
                data[i] = (char) (data[i] ^ key);
                i++;
            } while (i < len);
            return new String(data);
        }

    // sender values hashed into SSL 3 finished messages
    private static final byte[] CLIENT_SENDER = {};
    private static final byte[] SERVER_SENDER = {};

    }
}
