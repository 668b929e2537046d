/*
 * Collects written bytes in a pending buffer. Each flush turns them into one complete record,
 * queued first in, first out. drainTo hands out whole records only. It copies the first queued
 * record across the destination buffers in order, or copies nothing and throws an IOException
 * caused by a BufferOverflowException when that record does not fit. Writes, flush and both
 * drainTo forms share the object's lock.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

// Holds the engine's outgoing records until wrap() hands them out; flush() ends a record
final class InboundBuffer extends OutputStream {
   private final ByteArrayOutputStream pending;
   private final LinkedList records = new LinkedList();

   InboundBuffer(int size) {
      this.pending = new ByteArrayOutputStream(size);
   }

   public synchronized void write(int b) {
      this.pending.write(b);
   }

   public synchronized void write(byte[] b, int off, int len) {
      this.pending.write(b, off, len);
   }

   public synchronized void flush() {
      // An empty flush queues nothing, so a queued record is never zero bytes long.
      if (this.pending.size() > 0) {
         this.records.add(this.pending.toByteArray());
         this.pending.reset();
      }
   }

   synchronized boolean isEmpty() {
      return this.records.isEmpty();
   }

   int drainTo(ByteBuffer dst) throws IOException {
      return this.drainTo(new ByteBuffer[]{dst});
   }

   // Moves the first queued record if it fits, else overflow; each destination is left with position
   // at the start and limit at the end of what was put in it, as OutputRecord.fillBuffers leaves them
   synchronized int drainTo(ByteBuffer[] dsts) throws IOException {
      int room = 0;
      for(int i = 0; i < dsts.length; ++i) {
         room += dsts[i].remaining();
      }

      int produced = 0;
      // Only the first record is considered. With 20 + 30 bytes of room, a 40-byte record fills
      // the first buffer with 20 bytes and puts the other 20 in the second, while a 60-byte record
      // overflows.
      if (!this.records.isEmpty() && ((byte[]) this.records.getFirst()).length <= room) {
         byte[] record = (byte[]) this.records.removeFirst();
         for(int i = 0, off = 0; i < dsts.length; ++i) {
            int start = dsts[i].position();
            int n = Math.min(dsts[i].remaining(), record.length - off);
            dsts[i].put(record, off, n);
            off += n;
            // A destination that receives no bytes ends with its limit equal to its position, so
            // its remaining() is 0.
            dsts[i].limit(dsts[i].position());
            dsts[i].position(start);
         }

         produced = record.length;
      }

      // Zero with an empty queue means there is nothing to send. Zero with a record still queued
      // means that record did not fit.
      if (produced == 0 && !this.records.isEmpty()) {
         throw (IOException) new IOException().initCause(new BufferOverflowException());
      }

      return produced;
   }
}
