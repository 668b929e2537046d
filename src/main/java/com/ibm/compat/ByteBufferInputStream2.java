/*
 * Presents an array of ByteBuffers as one InputStream read in order. index points at the buffer
 * reading has reached, and reads and skips consume bytes by advancing each buffer's own position,
 * so the caller's buffers are changed. When no data is left the read methods return END_OF_STREAM
 * instead of the usual -1, so callers must test for that value. mark and reset act on buffer
 * marks, not on a stream offset.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferInputStream2 extends InputStream {
	/**
	 * Returned at end of data in place of InputStream's -1 convention.
	 */
	private static final int END_OF_STREAM=-2;
	
	private static final Debug debug;
	static {
		debug =	Debug.create(
				decodeString(""),
				decodeString(""));
		}
	
	/**
	 * Shared with the caller; reading and skipping move their positions.
	 */
	protected ByteBuffer[] buffers;
	private int index;

	public ByteBufferInputStream2(ByteBuffer[] buffers) {
		super();
		this.index=0;
		this.buffers = buffers;
	}

	/**
	 * Drains each buffer that is shorter than what is still to skip and stops in the first one
	 * that can take the rest. With 3 and 10 bytes remaining, skip(5) empties the first, moves the
	 * second on by 2, sets index to 1 and returns 5; if all buffers run out first, the total
	 * drained is returned and index is left where it was.
	 */
	public long skip(long skip) {
		long skipped = 0;
		for (int i = this.index; i < buffers.length; i++) {
			if (skip <= buffers[i].remaining()) {
				skipped += skip;
				buffers[i].position(buffers[i].position() + (int) skip);
				this.index = i;
				break;
			}
			skip -= buffers[i].remaining();
			skipped += buffers[i].remaining();
			buffers[i].position(buffers[i].limit());
		}
		return skipped;
	}
	/**
	 * Sums the remaining bytes of the current buffer and every later one.
	 */
	public int available() {
		int size = 0;
		for (int i = index; i < buffers.length; i++) {
			size += buffers[i].remaining();
		}
		return size;
	}
	/**
	 * Tries get on each buffer from index onward; an underflow moves on to the next buffer, and an
	 * underflow on the last one gives END_OF_STREAM. The byte is masked with 0xff so results are 0
	 * to 255.
	 */
	public int read() {
		int data = 0;
		for (int i = index; i < buffers.length; i++) {
			try {
				data = buffers[i].get() & 0xff;
				this.index = i;
				break;
			} catch (BufferUnderflowException bue) {
				if (i == buffers.length - 1) {
					data = END_OF_STREAM;
					this.index = i;
				}
			}
		}
		return data;

	}
	/**
	 * When index is already at the last buffer, at most its remaining bytes are read, or
	 * END_OF_STREAM is returned if none are left. Otherwise bytes are gathered across buffers:
	 * length 6 with 4 and 10 bytes remaining takes 4 then 2, sets index to 1 and returns 6;
	 * running out first returns the shorter total.
	 */
	public int read(byte data[], int offset, int length) {
		int read = 0;
		if (index == buffers.length - 1) {
			int remaining = buffers[index].remaining();
			if (remaining > 0) {
				if (length > remaining)
					length = remaining;
				buffers[index].get(data, offset, length);
				return length;
			}
			if (debug!=null && Debug.isEnabled(decodeString("")))
				debug.println(decodeString(""));
			return END_OF_STREAM;
		}
		for (int i = this.index; i < buffers.length; i++) {
			int remaining = 0;
			remaining = buffers[i].remaining();
			if (length <= remaining) {
				buffers[i].get(data, offset, length);
				this.index = i;
				read += length;
				return read;
			}
			if (remaining == 0) {
				if (i == buffers.length - 1) {
					this.index = i;
					break;
				}
			}else{
				buffers[i].get(data, offset, remaining);
				offset += remaining;
				read += remaining;
				length -= remaining;
			}
		}
		return read;
	}

	/**
	 * Moves each buffer back to its mark. If the last buffer has no mark, a mark at position 0 is
	 * placed on the current buffer and its position is kept; index itself is not changed.
	 */
	public void reset() {
		for (int i = 0; i < buffers.length; i++) {
			try {
				buffers[i].reset();
			} catch (InvalidMarkException imex) {
				if (i == buffers.length - 1) {
					int position = buffers[index].position();
					buffers[index].position(0);
					buffers[index].mark();
					buffers[index].position(position);
				}
			}
		}
	}
	
	public void close() throws IOException {
		// Not used
	}
	public boolean markSupported() {
		return true; // this is always true
	}
	/**
	 * The read limit is ignored; only the current buffer is marked, at its present position.
	 */
	public void mark(int pos) {
		int position = buffers[index].position();
		buffers[index].mark();
		buffers[index].position(position);
	}
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	/**
	 * Arrays use identity for hashCode and equals, so two streams are equal only when they share
	 * the same buffers array object.
	 */
	public int hashCode() {
		return buffers.hashCode();
	}
	public boolean equals(Object obj) {
		return obj instanceof ByteBufferInputStream2 && buffers.equals(((ByteBufferInputStream2) obj).buffers);
	}
	public String toString() {
		return buffers.toString();
	}

	private static String decodeString(String str) {
	    boolean off=false;
	    char[] chars=str.toCharArray();
		final int LEN=chars.length;
	    int count=off?1:0;
	    boolean again=LEN>1?true:off;
	    while(true)
	    {
	      if(again)
	      {
	        if(count>=LEN)
	          return new String(chars);
	        count=off?1:0;
	        again=off;
	        continue;
	      }
	      char[] chars2=chars;
	      int i=count;
	      while(true)
	      {
	        char chr=chars2[i];
	        int m=off?1:0;
	        switch(count%5)
	        {
	        case 0:
	          m= 0x2f;
	          break;
	        case 1:
	          m= 0x5b;
	          break;
	        case 2:
	          m= 0x4e;
	          break;
	        case 3:
	          m= 0x03;
	          break;
	        default:
	          m= 0x43;
	        }
	        chars2[i]=(char)(chr^m);
	        ++count;
	        if(LEN!=0)
	        {
	          again=true;
	          break;
	        }
	        chars2=chars;
	        i=LEN;
	      }
	    }
	}
}
