/*
 * Immutable result of a wrap or unwrap call: one status plus two byte counts. Unlike the JDK's
 * SSLEngineResult, the handshake states share the one Status enum with the buffer conditions, so a
 * result reports either a buffer condition or a handshake step, never both.
 */
package com.ibm.jsse2;

public class ProtoSSLEngineResult {
   public enum Status { OK, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, CLOSED, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED }

   private final Status status;
   private final int bytesConsumed;
   private final int bytesProduced;

   public ProtoSSLEngineResult(Status status, int bytesConsumed, int bytesProduced) {
      this.status = status;
      this.bytesConsumed = bytesConsumed;
      this.bytesProduced = bytesProduced;
   }

   public final Status getStatus() {
      return this.status;
   }

   public final int inBytesConsumed() {
      return this.bytesConsumed;
   }

   public final int outBytesProduced() {
      return this.bytesProduced;
   }
}
