/*
 * Hands a single buffer to the superclass as a one-element array of buffers.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;

public class ByteBufferInputStream extends ByteBufferInputStream2 {
	public ByteBufferInputStream(ByteBuffer buffer) {
		super(new ByteBuffer[] { buffer });
	}
}
