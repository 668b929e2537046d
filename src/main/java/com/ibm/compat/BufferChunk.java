/*
 * Lets the array-based crypto engines (MessageDigest, Signature, Cipher, Mac) consume NIO
 * ByteBuffers by turning a buffer's remaining bytes into a data, offset and length triple. toChunk
 * uses the buffer's backing array in place when it has one and otherwise copies the remaining
 * bytes into a fresh array, then puts the position back, so the input buffer's position is
 * unchanged after every update helper. The cipher helpers write whatever the engine returns into
 * the output buffer, which advances that buffer's position. The allocate and wrap helpers go the
 * other way and build ByteBuffers from byte arrays.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public class BufferChunk extends Object {
		/**
		 * Either the buffer's own backing array, shared and not copied, or a private copy; offset
		 * and length bound the bytes that were remaining when the chunk was built.
		 */
		public byte[] data;
		public int offset;
		public int length;
		public static final int NOT_FOUND=-1;
		private static boolean debug=false;
		
		/**
		 * Private, so chunks only come from the toChunk factories; the instance update methods
		 * below never read the receiver's own fields.
		 */
		private BufferChunk(){
			super();
		}
		public void digestUpdate(MessageDigest digest,ByteBuffer buffer){
			BufferChunk chunk = BufferChunk.toChunk(buffer);
			digest.update(chunk.data, chunk.offset, chunk.length);
		}
		public void signatureUpdate(Signature s,ByteBuffer buffer)
			throws java.security.SignatureException {
			BufferChunk chunk = BufferChunk.toChunk(buffer);
			s.update(chunk.data, chunk.offset, chunk.length);
		}
		/**
		 * The array cipher.update returns is copied into output one byte at a time; a null result,
		 * when the engine has no output yet, writes nothing, and too little room in output makes
		 * put throw BufferOverflowException.
		 */
		public void cipherUpdate(Cipher cipher,ByteBuffer input,ByteBuffer output) throws IllegalStateException, ShortBufferException{
			BufferChunk chunk = BufferChunk.toChunk(input);
			byte[] buffer=cipher.update(chunk.data, chunk.offset, chunk.length);
			for(int i=0;buffer!=null&&i<buffer.length;i++){
				output.put(buffer[i]);
			}
		}
		/**
		 * Returns the number of bytes written, measured as the change in output's position: for
		 * example, position 10 before and a 16-byte cipher result gives 26 after and a return of
		 * 16.
		 */
		public int cipherUpdateLength(Cipher cipher,ByteBuffer input,ByteBuffer output) throws IllegalStateException, ShortBufferException{
			int before = output.position();
			BufferChunk chunk = BufferChunk.toChunk(input);
			byte[] buffer=cipher.update(chunk.data, chunk.offset, chunk.length);
			for(int i=0;buffer!=null&&i<buffer.length;i++){
				output.put(buffer[i]);
			}
			int after = output.position();
			return (after-before);
		}
		public void macUpdate(Mac mac,ByteBuffer buffer)
			throws IllegalStateException {
			BufferChunk chunk = BufferChunk.toChunk(buffer);
			mac.update(chunk.data, chunk.offset, chunk.length);
		}
		/**
		 * Never moves the buffer's position, so the same bytes can be read again after the chunk
		 * is used.
		 */
		public static BufferChunk toChunk(ByteBuffer buffer) {
			BufferChunk chunk = new BufferChunk();
			if (buffer.hasArray()) {
				// If array access throws, data stays null and the copy path below is taken.
				try {
					chunk.data = buffer.array();
					// arrayOffset is added because index 0 of a sliced buffer may sit past the
					// start of the array: arrayOffset 4 and position 3 give offset 7.
					chunk.offset = buffer.position() + buffer.arrayOffset();
					chunk.length = buffer.remaining();
					if(debug){
						System.out.println(decodeString("")+chunk.length);
						System.out.println(decodeString("")+buffer.arrayOffset());
					}
				} catch (Exception ex) {
					// ignore
				}
			}
			// No usable backing array, such as a direct or read-only buffer, so the remaining
			// bytes are copied into a new array starting at 0.
			if (chunk.data == null) {
				chunk.offset = 0;
				chunk.length = buffer.remaining();
				if(debug)
					System.out.println(decodeString("")+chunk.length);
				chunk.data = new byte[chunk.length];
				if (chunk.length > 0) {
					int position = buffer.position();
					buffer.get(chunk.data, 0, chunk.length);
					// Restores the position that get advanced, so the caller still sees the bytes
					// as unread.
					buffer.position(position);
				}
			}
			return chunk;
		}
		/**
		 * Copies into the caller's array at offset and, unlike the one-argument form, advances the
		 * buffer's position. The count is the smaller of length and remaining: with 5 bytes
		 * remaining and length 8, 5 bytes are copied and chunk.length is 5.
		 */
		public static BufferChunk toChunk(ByteBuffer buffer, byte[] data, int offset, int length) {
			BufferChunk chunk = new BufferChunk();
			chunk.data = data;
			chunk.offset = offset;
			int remaining = buffer.remaining();
			chunk.length = (remaining < length) ? remaining : length;
			if(debug)
				System.out.println(decodeString("")+chunk.length);
			if (chunk.length > 0) {
				buffer.get(chunk.data, offset, chunk.length);
			}
			return chunk;
		}
		/**
		 * Copies all remaining bytes to index 0, so data must hold at least remaining bytes or get
		 * throws IndexOutOfBoundsException.
		 */
		public static BufferChunk toChunk(ByteBuffer buffer, byte[] data) {
			return toChunk(buffer, data, 0, buffer.remaining());
		}
		public static ByteBuffer allocateBuffer(byte[] bs, boolean direct) {
			return allocateBuffer(bs, 0, bs.length, direct);
		}
		/**
		 * The range is checked before allocating. The result holds a copy and is left with its
		 * position at length, so the caller must flip it before reading: bs of 10 bytes, offset 2
		 * and length 5 give position 5 and limit 5.
		 */
		public static ByteBuffer allocateBuffer(byte[] bs, int offset, int length, boolean direct) {
			ByteBuffer bb = null;
			if(offset>=0&&length+offset<=bs.length)
				bb = (direct)?ByteBuffer.allocateDirect(length):ByteBuffer.allocate(length);
			else
				throw new IllegalArgumentException();
			bb.put(bs, offset, length);
			return bb;
		}
		public static ByteBuffer wrapBuffer(byte[] bs) {
			return wrapBuffer(bs, 0, bs.length);
		}
		/**
		 * Shares bs without copying, so changes through either are seen by the other; position
		 * starts at offset and limit at offset+length.
		 */
		public static ByteBuffer wrapBuffer(byte[] bs, int offset, int length) {
			return ByteBuffer.wrap(bs, offset, length);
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
			          m= 0x28;
			          break;
			        case 1:
			          m= 0x7a;
			          break;
			        case 2:
			          m= 0x49;
			          break;
			        case 3:
			          m= 0x48;
			          break;
			        default:
			          m= 0x56;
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
