package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Input record, handles SSL/TLS decryption and parsing of incoming data.
 */
final class InputRecord extends ByteArrayInputStream implements DebugConfig {


    /*
     * Connection state    
     */
    private SecurityState session;
    private int consumed;

    // when false, the next record is checked for the SSLv2 format
    private boolean handshaking;
    private boolean closed;
    private boolean appDataReady;


    /*
     * Protocol version; set by the caller, never by a record read.
     */
    private ProtocolVersion protocolVersion;

    // debug 
    private final static Debug debug = Debug.create(decode(""));
    private int bytesRead;

    private static final byte[] EMPTY = new byte[] {};

    /*
     * Construct the record to hold the maximum sized input record.
     * SSL/TLS attempts to avoid fragmentation.  Claim the maximum
     * allocation for each record.
     * 
     */
    InputRecord()
    {
	super(new byte[16665]);
	setProtocolVersion(ProtocolVersion.fallbackVersion);
	pos = 5;
	count = 5;
	consumed = count;
	bytesRead = 0;		
    }

    void setProtocolVersion(ProtocolVersion protocolVersion)
    {
	this.protocolVersion = protocolVersion;
    }

    ProtocolVersion getProtocolVersion()
    {
	return protocolVersion;
    }

    void endHandshake()
    {
	this.handshaking = false;
    }

    void beginHandshake()
    {
	this.handshaking = true;
    }

    boolean isAppDataReady()
    {
	return appDataReady;
    }

    void setAppDataReady(boolean appDataReady)
    {
	this.appDataReady = appDataReady;
    }

    byte peekContentType()
    {
	return buf[0];
    }

    void setSession(SecurityState session)
    {
	this.session = session;
    }

    SecurityState getSession()
    {
	return session;
    }

    /*
     * Calculate and strip off the MAC from the packet.  Returns false on error
     */
    boolean stripMac(SslMac mac)
    {
	// Get the size of the mac and check that the record holds it.

	int macSize = mac.getMacSize();

	if (macSize == 0)
	    return true;

	int end = count - macSize;

	if (end < 5)
	    return false;

	byte[] calced = mac.compute(peekContentType(), buf, 5, end - 5);

	if (macSize != calced.length)
	    throw new RuntimeException(decode(""));

	for (int i = 0; i < macSize; i++) {
	    if (buf[end + i] != calced[i])
		return false;
	}

	// If we reach here, mac has been read and matches.

	count -= macSize;

	return true;
    }

    void decrypt(BaseCipher cipher) throws BadPaddingException
    {
	int size = count - 5;
	count = 5 + cipher.doFinal(buf, 5, size);
    }

    /** Advances the stream space */
    void advance(int count)
    {
	if (count > 0) {
	    pos += count;
	    this.consumed = pos;
	}
    }

    /**
     * Deliver previously unconsumed data to the application layer.
     * Basically the same as deliverPlaintext() but it happens to
     * use a different area of storage.
     */
    void deliverPending()
    {
	int len = pos - consumed;
	if (len > 0) {
	    deliverPlaintext(buf, consumed, len);
	    consumed = pos;
	}
    }

    /**
     * Deliver a fragment of plaintext to the application layer.
     * Passes the portion of this buffer starting at the current
     * position, and extending len bytes, to the session object.
     * Does not adjust <code>pos</code> or otherwise mark the data
     * as consumed.
     */
    private void deliverPlaintext(byte[]buf, int pos, int len)
    {
	if (debug != null &&
	    Debug.isEnabled(decode(""))) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(decode("")
				   + len);
		ByteArrayOutputStream bo =
			new ByteArrayOutputStream();
		hd.encodeBuffer(
				new ByteArrayInputStream(buf, pos,
							 len), bo);
		System.out.println(bo.toString(decode("")));
		
	    } catch (IOException e) {
		// Ignore
	    }
	}
	session.deliverPlaintext(buf, pos, len);
    }

    /**
     * Append the unread data of another record to this one.
     */
    public void appendRecord(InputRecord r) throws IOException
    {
	// flush buffer
	deliverPending();

	if (pos > 5) { // mark obsolete data as consumed
	    int remaining = count - pos;
	    if (remaining != 0) {
		System.arraycopy(buf, pos, buf, 5, remaining);
	    }
	    pos = 5;
	    consumed = pos;
	    count = pos + remaining;
	}

	// resize buffer
	int needed = r.available() + count;
	if (buf.length < needed) {
	    byte[]newbuf = new byte[needed];
	    System.arraycopy(buf, 0, newbuf, 0, count);
	    buf = newbuf;
	}

	// copy data
	System.arraycopy(r.buf, r.pos, buf, count, needed - count);
	count = needed;

	// increase consumed bytes count
	  
	int rc = r.consumed - r.pos;

	if (pos != 5) {
	    throw new SSLProtocolException(decode(""));
	}
	consumed += rc;

	// flush parameter record
	r.pos = r.count;
    }

    /**
     * Marks the record closed and discards the buffered data.
     */
    public void close()
    {
	appDataReady = false;
	closed = true;
	mark = 0;
	pos = 0;
	count = 0;
    }

    /**
     * Read the whole SSL record from the input stream
     */

    private int readFully(InputStream is, byte[]buffer, int off, int len)
	throws IOException
    {
	int n = 0;

	while (n < len) {
	    int bytesRead = is.read(buffer, off + n, len - n);
	    if (bytesRead < 0) {
		return bytesRead;
	    }
	    n += bytesRead;
	    this.bytesRead += bytesRead;
	}

	return n;
    }

    /**
     * Read a record from the input stream
     */
    public void readRecord(InputStream is, OutputStream os) throws IOException
    {
	if (closed) return;

	// perform readHeader

	if (bytesRead < 5) {
	    int bytes = readFully(is, this.buf, bytesRead, 5 - bytesRead);
	    if (bytes == -1) {
		throw new EOFException(decode(""));
	    }
	    if(bytes == -2)
	    {
		bytesRead = 0;
		SSLException exc = new SSLException("");
		exc.initCause(new BufferUnderflowException());
		throw exc;
	    }
	    if (bytesRead != 5) {
		throw new SSLProtocolException(decode("") + bytes);
	    }
	    pos = 5;
	    count = 5;
	    consumed = pos;
	}

	if (!handshaking) {

	    /*
	     * Old handshakes can be either SSL V2 or SSL V3, and the
	     * first record read will tell which.
	     */
	    handshaking = true;

	    if (buf[0] >= 20 &&
		buf[0] <= 23) {
		readTlsRecord(is, os);
	    }
	    else {
		readSslv2Record(is, os);
	    }
	} else {
	    readTlsRecord(is, os);
	}
    }

    /**
     * Read an SSL V3, or TLS record from the input stream
     */
    private void readTlsRecord(InputStream is, OutputStream os) throws IOException
    {
	ProtocolVersion recVersion = ProtocolVersion.fromBytes(buf[1], buf[2]);

	/*
	 * We accept any minor version here, not just the "official" ones
	 * of each respective major version.
	 */
	if (recVersion.code < ProtocolVersion.PREFERRED_MIN.code
	    || recVersion.major > ProtocolVersion.PREFERRED_MAX.major) {
	    throw new SSLException(decode("")
				   + recVersion);
	}

	/*
	 * Get and check length, then the data
	 */

	int contentLength = ((buf[3] & 0x0ff) << 8) + (buf[4] & 0x0ff);

	// reject "impossible" lengths.

	if (contentLength < 0 || contentLength > 32767) {
	    throw new SSLProtocolException(decode("")
					 + contentLength
					 + decode("") + buf.length);
	}

	/*
	 * Grow the internal record buffer if necessary.
	 */
	if (contentLength > buf.length - 5) {
	    byte[] temp = new byte[contentLength + 5];
	    System.arraycopy(buf, 0, temp, 0, 5);
	    buf = temp;
	}

	if (bytesRead < contentLength + 5) {
	    // Read the body of the input into the buffer.
	    readFully(is, buf, bytesRead,
				contentLength + 5 - bytesRead);
	    if (bytesRead - 5 != contentLength) {
		SSLException exc = new SSLException(decode(""));
		if ((bytesRead - 5) < contentLength) {
		    bytesRead = 0;
		    exc.initCause(new BufferUnderflowException());
		    throw exc;
		}
		throw exc;
	    }
	}

	if(bytesRead >= contentLength + 5) {
	    count = contentLength + 5;
	    bytesRead = 0;
	}

	if (debug != null && Debug.isEnabled(decode(""))) {
	    if(count < 0 || count > 16660) {
		    System.out.println(Thread.currentThread().getName() +
			       decode("") + decode("") + count);
	    }
	    System.out.println(Thread.currentThread().getName() +
			       decode("") + recVersion +
			       " " + contentTypeName(peekContentType()) +
			       decode("") + available());

	}

	return;
    }

    /**
     * Read SSL v2 format data.  These are used with clients implementing
     * older SSL versions, supporting at least SSL 2.0 HELLO records.
     */
    private void readSslv2Record(InputStream is, OutputStream os) throws IOException
    {
	if ((buf[0] & 0x80) == 0 || buf[2] != 1) {
	    if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
		throw new SSLException(decode(""));
	    }
	    for (int i = 0; i < EMPTY.length; i++) {
		if (buf[i] != EMPTY[i]) {
		    throw new SSLException(decode(""));
		}
	    }
	    throw new SSLException(decode(""));
	}

	/*
	 * An SSLv2 client hello; a peer that speaks only SSLv2
	 * is refused.
	 */
	ProtocolVersion recVersion
	    = ProtocolVersion.fromBytes(buf[3], buf[4]);

	if (recVersion == ProtocolVersion.SSL_V2) {
	    try {
		os.write(EMPTY);
		os.flush();
	    } catch (Exception e) {
		// ignore
	    }
	    throw new SSLException(decode(""));
	}

	/*
	 * The first 5 bytes read weren't what they seem; they 
	 * were the first part of the clear hello message.
	 */
	int length = ((buf[0] & 0x7f) << 8) + (buf[1] & 0x0ff) - 3;
	if (length < 0) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello length");
	}
	byte []temp = new byte[length];

	if (bytesRead < length + 5) {
	    // Read the body of the message
	    int bytes = readFully(is, temp, bytesRead - 5, length + 5 - bytesRead);
	    if (bytes == -1) {
		throw new EOFException(decode(""));
	    }
	    if (bytes == -2) {
		bytesRead = 0;
		SSLException exc = new SSLException("");
		exc.initCause(new BufferUnderflowException());
		throw exc;
	    }
	    if (bytesRead - 5 != length)
		throw new SSLProtocolException(decode(""));
	    bytesRead = 0;
	}
	deliverPlaintext(buf, 2, 3);
	deliverPlaintext(temp, 0, length);

	convertToV3Hello(temp);

	consumed = count;
	if (debug != null && Debug.isEnabled(decode(""))) {
	    System.out.println(Thread.currentThread().getName() +
			       decode("") +
			       contentTypeName(peekContentType()) +
			       decode("") + available());
	}
	return;
    }

    /**
     * Rewrite the SSLv2 client hello held in temp as an SSLv3
     * client hello record in this buffer.
     */
    private void convertToV3Hello(byte []temp) throws SSLException
    {
	int i, j;

	/*
	 * The lengths are checked against the message and the
	 * record buffer before anything is copied around.
	 *
	 * Beware, this uses hardcoded sizes
	 */
	if (temp.length < 6) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello");
	}
	int helloCsLen = ((temp[0] & 0x0ff) << 8) + (temp[1] & 0x0ff);
	int helloSessionIDLen = ((temp[2] & 0x0ff) << 8) + (temp[3] & 0x0ff);
	int helloNonceLen = ((temp[4] & 0x0ff) << 8) + (temp[5] & 0x0ff);
	if (helloCsLen % 3 != 0
	    || helloSessionIDLen > 255
	    || helloCsLen + helloSessionIDLen + helloNonceLen > temp.length - 6
	    || 11 + 32 + 1 + helloSessionIDLen + 2 + (helloCsLen / 3) * 2 + 2
		> buf.length) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello");
	}

	buf[0] = 22;
	buf[1] = buf[3];
	buf[2] = buf[4];
	buf[5] = 1;
	buf[9] = buf[1];
	buf[10] = buf[2];
	count = 11;

	int csLen = ((temp[0] & 0x0ff) << 8) + (temp[1] & 0x0ff);
	int sessionIDLen = ((temp[2] & 0x0ff) << 8) + (temp[3] & 0x0ff);
	int nonceLen = ((temp[4] & 0x0ff) << 8) + (temp[5] & 0x0ff);

	/*
	 * The challenge becomes the 32 byte client random: padded
	 * with leading zeros if shorter, cut from the front if longer.
	 */
	int nonceOffset = 6 + csLen + sessionIDLen;

	if (nonceLen < 32) {
	    for (i = 0; i < 32 - nonceLen; i++) {
		buf[count++] = 0;
	    }
	    System.arraycopy(temp, nonceOffset, buf, count, nonceLen);
	    count += nonceLen;
	} else {
	    System.arraycopy(temp, nonceOffset + (nonceLen - 32), buf, count, 32);
	    count += 32;
	}

	/*
	 * Session ID
	 */
	int off = nonceOffset - sessionIDLen;
	buf[count++] = (byte) sessionIDLen;
	System.arraycopy(temp, off, buf, count, sessionIDLen);
	count += sessionIDLen;

	/*
	 * Fill in the cipher suites; we omit V2 suites, which
	 * have non-zero first bytes.
	 */

	off -= csLen;
	j = count + 2;
	for (i = 0; i < csLen; i += 3) {
	    if (temp[off + i] == 0) {
		buf[j++] = temp[off + i + 1];
		buf[j++] = temp[off + i + 2];
	    }
	}
	csLen = (j - (count + 2));
	buf[count++] = (byte) (csLen >>> 8);
	buf[count++] = (byte) (csLen);

	count += csLen;

	/*
	 * No compression .. just one null byte
	 */
	buf[count++] = 1;
	buf[count++] = 0;

	/*
	 * finish the record and handshake headers
	 */
	buf[3] = (byte) ((count - 5) >>> 8);
	buf[4] = (byte) (count - 5);

	buf[6] = 0;
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);

	pos = 5;
    }

    static String contentTypeName(int type)
    {
	switch (type) {
	case 20:
	    return decode("");

	case 21:
	    return decode("");

	case 22:
	    return decode("");

	case 23:
	    return decode("");

	default:
	    return decode("") + type;
	}
    }

    /**
     * Returns whether this record holds more than length bytes of
     * data, not counting header and MAC, while length stays below
     * 16384.
     */
    boolean exceeds(int length, SslMac mac)
    {
	int macSize = mac.getMacSize();
	int curLen = count - 5 - macSize;
	if (curLen > length) {
	    if (length >= 16384) {
		return false;
	    } else {
		return true;
	    }
	} else {
	    return false;
	}
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s)
    {
	char[] chars = s.toCharArray();
	int i = 0;
	do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 15;
		break;
	    case 1:
		key = 108;
		break;
	    case 2:
		key = 22;
		break;
	    case 3:
		key = 5;
		break;
	    default:
		key = 112;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }

}
