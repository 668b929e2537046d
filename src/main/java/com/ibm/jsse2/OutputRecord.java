package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

import javax.net.ssl.SSLException;

/**
 * Output record, handles SSL/TLS record formatting and encryption
 * of outgoing data.
 */
final class OutputRecord extends ByteArrayOutputStream implements DebugConfig {

    /**
     * Connection state
     */
    private SecurityState session;
    private int flushedUpTo;

    private boolean clientHello;

    /**
     * The type of content in this record
     */
    private final byte contentType;


    /*
     * Version written into the record header, and the version that
     * decides whether the first client hello goes out in SSLv2 format.
     */
    private ProtocolVersion version;
    private ProtocolVersion negotiatedVersion;

    /**
     * Debugging support.
     */
    private final static Debug debug = Debug.create(decode(""));

    private static int[] cipherIds = {};
    private static int[] cipherLengths = {};
    
    /**
     * Creates a new output record of the specified <code>contentType</code>.
     */
    OutputRecord(byte contentType)
    {
	super(bufferSizeFor(contentType));
	version = ProtocolVersion.defaultVersion;
	negotiatedVersion = ProtocolVersion.fallbackVersion;
	clientHello = true;
	count = 5;
	this.contentType = contentType;
	flushedUpTo = count;
    }

    private static int bufferSizeFor(byte contentType) {
	switch (contentType) {
	case 20:
	case 21:
		return 283;
	default:
		return 16665;
	}	
    }

    synchronized void setVersion(ProtocolVersion protocolVersion)
    {
	this.version = protocolVersion;
    }
    synchronized void setNegotiatedVersion(ProtocolVersion protocolVersion)
    {
	this.negotiatedVersion = protocolVersion;
    }

    /**
     * Wipe out any current output data.
     */
    public synchronized void reset()
    {
	super.reset();
	count = 5;
	flushedUpTo = count;
    }

    void setSession(SecurityState session)
    {
	this.session = session;
    }

    /**
     * Deliver previously unflushed data to the session object.
     */
    void flushPending()
    {
	int len = count - flushedUpTo;
	if (len > 0) {
	    deliverPlaintext(buf, flushedUpTo, len);
	    flushedUpTo = count;
	}
    }

    /**
     * Passes len bytes of this buffer, starting at the flushed mark,
     * to the session object, then marks all data written so far
     * as flushed.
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
				new ByteArrayInputStream(buf, flushedUpTo,
							 len), bo);
		System.out.println(bo.toString(decode("")));
		
	    } catch (IOException e) {
		// Ignore
	    }
	}
	session.deliverPlaintext(buf, flushedUpTo, len);
	flushedUpTo = count;
    }

    /**
     * Whether this record is empty.
     */
    boolean isEmpty()
    {
	return count == 5;
    }

    /**
     * Writes the MAC field into this record.  Takes in the current
     * MAC state, computes MAC, and writes the result into the MAC
     * field of this record.
     */
    void writeRecord(SslMac mac) throws IOException
    {
	if (contentType == 22) {
	    flushPending();
	}
	if (mac.getMacSize() != 0) {
	    byte macBytes[] = mac.compute(contentType, buf,
					5, count - 5);
	    write(macBytes);
	}
    }

    /**
     * Encrypts the contents of the current record in place.
     */
    void encrypt(BaseCipher cipher)
    {
	int len = count - 5;
	int enclen = cipher.update(buf, 5, len);
	count = 5 + enclen;
    }

    /**
     * Returns the amount of space remaining before the record
     * length exceeds the SSL limits.
     *
     * @return the amount of space remaining in this record.
     */
    final int remainingCapacity()
    {
	return 16384 - (count - 5);
    }

    /**
     * Returns the content type of the record.
     */
    final byte getContentType()
    {
	return contentType;
    }

    /**
     * Fills in the record header and writes the record (with header)
     * to the output stream.
     */
    public void writeTo(OutputStream os) throws IOException
    {
	if (count == 5) {
	    return;
	}
	int contentLen = count - 5;
	if (contentLen < 0) {
	    throw new SSLException(decode("") + contentLen);
	}
	if (debug != null &&
	    (Debug.isEnabled(decode("")) ||
		 Debug.isEnabled(decode("")))) {
	    if (debug != null &&
		(Debug.isEnabled(decode("")) ||
		 getContentType() == 20)) {
		System.out.println(Thread.currentThread().getName() +
				   decode("") + version + " " +
				   InputRecord.contentTypeName(getContentType()) + decode("") +
				   contentLen);
	    }
	}

	if (clientHello && isClientHello()) {
		byte[] hello = new byte[contentLen - 4];
		System.arraycopy(buf, 9, 
			hello, 0, hello.length);
		convertClientHello(hello);
		session.discardPending();
		//reuse the same buffer
		flushedUpTo = 2;
		flushPending();
		if (debug != null &&
		    Debug.isEnabled(decode(""))) {
		    System.out.println(Thread.currentThread().getName() +
				       decode("") +
				       decode("") +
				       (count - 2));
		}
	} else { // fill in the record header
		buf[0] = contentType;
		buf[1] = version.major;
		buf[2] = version.minor;
		buf[3] = (byte) (contentLen >> 8);
		buf[4] = (byte) contentLen;
	}
	clientHello = false;
	os.write(buf, 0, count);
	reset();
    }

    /** 
     * Fill the output buffers in a single step.
     */
    int fillBuffers(ByteBuffer[]bufs, boolean hasRemaining) throws IOException
    {
	if (this.count == 5) {
	    return 0;
	}
	int contentLen = this.count - 5;
	if (contentLen < 0) {
	    throw new SSLException(decode("") + contentLen);
	}
	if (debug != null &&
	    (Debug.isEnabled(decode("")) ||
		 Debug.isEnabled(decode("")))) {
	    if (debug != null &&
		(Debug.isEnabled(decode("")) ||
		 getContentType() == 20)) {
		System.out.println(Thread.currentThread().getName() +
				   decode("") + version + " " +
				   InputRecord.contentTypeName(getContentType()) + decode("") +
				   contentLen);
	    }
	}

	if (clientHello && isClientHello()) {
		byte[] hello = new byte[contentLen  - 4];
		System.arraycopy(buf, 9,
			hello, 0, hello.length);
		convertClientHello(hello);
		session.discardPending();
		//reuse the buffer
		flushedUpTo = 2;
		flushPending();
		if (debug != null && Debug.isEnabled(decode(""))) {
			System.out.println(Thread.currentThread().getName() +
					   decode("")
					   + decode("")
					   + (this.count - 2));
        	}
	} else {
		buf[0] = contentType;
		buf[1] = version.major;
		buf[2] = version.minor;
		buf[3] = (byte) (contentLen >> 8);
		buf[4] = (byte) contentLen;
	}
    clientHello = false;
	int totalCapacity = 0;
	for (int i=0; i<bufs.length; i++)
	    totalCapacity += bufs[i].remaining();
	if (totalCapacity < this.count) {
	    reset();
	    throw (IOException)new IOException().initCause(new BufferOverflowException());
	}
	int orig = 0;
	int copied = this.count;
	int toCopy = this.count;
	for (int i=0; i < bufs.length; i++) {
	    if (!hasRemaining) {
		bufs[i].mark();
	    }
	    int remaining = bufs[i].remaining();
	    int position = bufs[i].position();
	    if (toCopy > remaining) {
		bufs[i].put(this.buf, orig, remaining);
		orig += remaining;
		toCopy -= remaining;
	    }
	    else if (toCopy > 0) {
		bufs[i].put(this.buf, orig, toCopy);
		toCopy = 0;
	    }
	    if (hasRemaining) {
		bufs[i].limit(bufs[i].position());
		bufs[i].position(position);
		try {
		bufs[i].reset();
		}
		catch(InvalidMarkException ime) {
			//do nothing.
		}
	    }
	}
	reset();
	return copied;
    }

    /**
     * Whether this record holds a client hello without session ID
     * that is to be sent in SSLv2 format.
     */
    private boolean isClientHello()
    {
        return clientHello && negotiatedVersion == ProtocolVersion.SSL_V2
            && contentType == 22
            && buf[5] == 1
            && buf[43] == 0;
    }

    /**
     * Rewrite the SSLv3 client hello body held in temp as an SSLv2
     * client hello in this buffer.
     */
    private void convertClientHello(byte[] temp) throws SSLException
    {	
		int i = 34;
		// skip the session ID
		int cipherOff = i + 1 + temp[i];
		int cipherCount = (((temp[cipherOff] & 0xFF) << 8) +
			(temp[cipherOff + 1] & 0xFF)) / 2;
		int j = cipherOff + 2;
		int requiredLen = 0;
		count = 11;
		for (int k = 0; k < cipherCount; k++) {
			requiredLen += writeCipherSuite(temp[j++], temp[j++]);
		}
		buf[2] = 1; //handshake type hello
		buf[3] = temp[0]; //client version
		buf[4] = temp[1];
		buf[5] = (byte)(requiredLen >>> 8); //cipher spec length
		buf[6] = (byte)requiredLen;
		buf[7] = 0; //session ID length
		buf[8] = 0;
		buf[9] = 0; //challenge length
		buf[10] = 32;
		System.arraycopy(temp, 2, buf, count, 32); //challenge
		count += 32;
		count -= 2;
		buf[0] = (byte)(count >>> 8);
		buf[0] |= 0x80; //with record length
		buf[1] = (byte)count;
		count += 2;	
    }

	private int writeCipherSuite(byte b1, byte b2)
	{
		buf[count++] = 0;
		buf[count++] = b1;
		buf[count++] = b2;
		if ((b2 & 0xFF) < cipherIds.length && cipherIds[b2] != -1) {
			buf[count++] = (byte)cipherIds[b2];
			buf[count++] = 0;
			buf[count++] = (byte)cipherLengths[b2];
			return 6;
		}
		return 3;
	}
    /**
     * Returns true when this record, once MAC and padding are added,
     * would be longer than maxLen including the header.
     *
     * @param maxLen the maximum record length
     * @param mac the Mac size to expand
     * @param cipher the cipher to estimate padded length
     * @return false if the encrypted record with header is at most
     *          maxLen bytes long, true otherwise.
     */
    boolean exceeds(int maxLen, SslMac mac, BaseCipher cipher)
    {
	int macLen = mac.getMacSize();
	int curLen = count - 5;
	int paddedLen = cipher.paddedLength(curLen + macLen);
	if ((paddedLen + 5) <= maxLen) {
	    return false;
	} else {
	    return true;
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
		key = 103;
		break;
	    case 1:
		key = 29;
		break;
	    case 2:
		key = 100;
		break;
	    case 3:
		key = 38;
		break;
	    default:
		key = 2;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }
	
}
