/*
 * Implements a non-blocking TLS engine that moves bytes between caller-supplied ByteBuffers and
 * protected records. wrap either packs application bytes into one record through wrapRecords or
 * hands out handshake and alert records that writeRecord has queued in inputBuffer. unwrap parses
 * one inbound record through unwrapRecords, checks and decrypts it, then routes it by content type
 * to the cipher switch, the alert handler, the handshaker or the caller's destination. One int
 * state machine, changed under the engine monitor, controls every step; a handshaker exists per
 * handshake and is dropped once the session is taken from it. Fatal errors invalidate the session,
 * queue a fatal alert, keep the first failure in handshakeFailure and throw it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.ByteBufferInputStream2;

/**
 * Each handshaker, the record reader and the record writer are built with this engine as their
 * connection, in init or createHandshaker, so the public record, alert, cipher and verify-data
 * methods here also serve those collaborators.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements SslConnection {
   /**
    * The numeric order of these states matters: sendAlertRecord treats any state at or above
    * STATE_CLOSED as closed, and unwrapRecords counts an end of input at or below STATE_INITIAL as
    * a handshake failure rather than a protocol failure.
    */
   private static final int STATE_INITIAL = 1;
   private static final int STATE_HANDSHAKE_DONE = 2;
   private static final int STATE_RENEGOTIATING = 3;
   private static final int STATE_DATA = 4;
   private static final int STATE_FINISHING = 5;
   private static final int STATE_CLOSING = 6;
   private static final int STATE_CLOSING_UNSTARTED = 7;
   private static final int STATE_CLOSED = 8;
   /**
    * Largest plaintext put into one record by wrapRecords; getApplicationBufferSize reports it.
    */
   static final int MAX_FRAGMENT_SIZE = 16384;
   /**
    * 16384 plus 2048 bytes of room for header, MAC and padding; it sizes inputBuffer and is what
    * getPacketBufferSize reports.
    */
   static final int MAX_PACKET_SIZE = 18432;
   private String peerHost;
   private int peerPort;
   /**
    * Values for clientAuthMode; need and want share that one field, so setting either one replaces
    * the other.
    */
   static final byte CLIENT_AUTH_NONE = 0;
   static final byte CLIENT_AUTH_WANTED = 1;
   static final byte CLIENT_AUTH_REQUIRED = 2;
   /**
    * Holds one of the STATE_ constants; setters, wrap, unwrap and the close methods all branch on
    * it.
    */
   private int state;
   /**
    * Set after any alert record is written; the close methods then skip sending close_notify.
    */
   private boolean alertSent;
   /**
    * Set when a change cipher spec record arrives and cleared by the next handshake record;
    * application data arriving while it is set is rejected as a protocol error.
    */
   private boolean changeCipherPending;
   private boolean inboundClosed;
   private boolean outboundClosed;
   /**
    * First fatal failure seen. Once set, fatalAlert shuts down instead of sending another alert,
    * and checkStateForReadResult rethrows it wrapped in a new SSLException.
    */
   private SSLException handshakeFailure;
   private byte clientAuthMode;
   private CipherSuiteList cipherSuiteList;
   private boolean enableSessionCreation = true;
   private boolean serverMode;
   /**
    * Serialises writeRecord, needsRecordSplit and wrapRecords, which share the outbound cipher,
    * MAC and the writer's record.
    */
   private Object writeLock;
   /**
    * The four protection objects start as NULL_INSTANCE and are replaced only when
    * activateReadCipher or activateWriteCipher runs during a handshake.
    */
   private SslMac inboundMac;
   private SslMac outboundMac;
   private BaseCipher inboundCipher;
   private BaseCipher outboundCipher;
   private HandshakeContext context;
   /**
    * True when the handshake has finished but its status is not yet reported; the next wrap that
    * finds inputBuffer empty reports HS_FINISHED, takes the session and drops the handshaker.
    */
   private boolean finishedPending;
   private SslSession session;
   /**
    * Null between handshakes once the session has been taken, which is why many paths test it
    * before use.
    */
   private SSLConnectionBase handshaker;
   /**
    * Session identifier of the finished handshake; both close methods clear it along with the
    * renegotiation data below.
    */
   private OpaqueBytes sessionId;
   private boolean secureRenegotiation;
   private byte[] clientVerifyData;
   private byte[] serverVerifyData;
   private byte[] peerCertHash;
   /**
    * Holds records encoded by writeRecord (handshake messages and alerts) until wrap drains them
    * into the caller's destination; "not empty" means output is still owed to the peer.
    */
   private InboundBuffer inputBuffer;
   /**
    * The reader's pending record is the InputRecord every unwrap parses into.
    */
   private SslRecordInputStream recordReader;
   /**
    * The writer's record accumulates application bytes in wrapRecords and carries the protocol
    * version set by setProtocolVersion.
    */
   private AppOutputStream recordWriter;
   private ProtocolList protocolList;
   private ProtocolVersion protocolVersion;
   /**
    * True until an application data record has been written since the last activateWriteCipher;
    * needsRecordSplit only splits once it is false.
    */
   private boolean needFirstRecord;
   /**
    * Fixed once by the static initializer; createHandshaker and setEnabledCipherSuites read it
    * when choosing the client policy.
    */
   static boolean legacyCipherMode;

   // Decides from a system property whether clients start with the renegotiation-aware cipher suite list
   static {
      if (Debug.isEnabled(decode(""))) {
         if (DebugConfig.enabled) {
            Debug.staticPrintln(Debug.debugKey, decode(""));
         } else {
            Debug.staticPrintln(Debug.debugKey, decode(""));
         }
      }

      // The property is read inside doPrivileged so the lookup runs with this class's permissions.
      String property = (String) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            return System.getProperty(decodeProperty(""));
         }

         // XORs each character with one of five values chosen by its position modulo 5; XOR is its
         // own inverse, so the same routine maps a value back.
         private String decodeProperty(String value) {
            char[] array = value.toCharArray();

            for(int i = 0; i < array.length; ++i) {
               switch(i % 5) {
               case 0:
                  array[i] = (char)(array[i] ^ 44);
                  break;
               case 1:
                  array[i] = (char)(array[i] ^ 99);
                  break;
               case 2:
                  array[i] = (char)(array[i] ^ 81);
                  break;
               case 3:
                  array[i] = (char)(array[i] ^ 15);
                  break;
               default:
                  array[i] = (char)(array[i] ^ 70);
                  break;
               }
            }

            return new String(array);
         }
      });
      // An absent property gives legacy mode; a present one gives legacy mode unless it equals,
      // ignoring case, the fixed value compared here.
      if (property != null) {
         legacyCipherMode = !property.equalsIgnoreCase(decode(""));
      } else {
         legacyCipherMode = true;
      }

      if (Debug.isEnabled(decode(""))) {
         if (legacyCipherMode) {
            Debug.staticPrintln(Debug.debugKey, decode(""));
         } else {
            Debug.staticPrintln(Debug.debugKey, decode(""));
         }
      }
   }

   /**
    * Sets the protocol version and first-record flag, which init leaves alone, then runs init;
    * peerHost stays null and peerPort 0.
    */
   SSLEngineImpl(HandshakeContext ctx) {
      this.protocolVersion = ProtocolVersion.defaultVersion;
      this.needFirstRecord = true;
      this.init(ctx);
   }

   /**
    * Like the other constructor but records the peer host and port that getPeerHost, getHostname
    * and getPeerAddress report.
    */
   SSLEngineImpl(HandshakeContext ctx, String peerHost, int peerPort) {
      this.protocolVersion = ProtocolVersion.defaultVersion;
      this.needFirstRecord = true;
      this.peerHost = peerHost;
      this.peerPort = peerPort;
      this.init(ctx);
   }

   /**
    * Switching mode is allowed only in STATE_INITIAL before the handshaker has started. serverMode
    * equal to useClientMode means the mode really changes: for example serverMode false with
    * useClientMode false sets serverMode true and builds a ServerHandshaker; asking for the
    * current mode changes nothing.
    */
   public synchronized void setUseClientMode(boolean useClientMode) {
      switch(this.state) {
      case STATE_INITIAL:
         if (!this.handshaker.isHandshakeStarted()) {
            if (this.serverMode == useClientMode) {
               this.serverMode = !useClientMode;
               this.createHandshaker();
            }

            return;
         }

         throw new IllegalArgumentException(decode(""));
      default:
         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, decode("") + this.state);
         }

         throw new IllegalArgumentException(decode(""));
      }
   }

   /**
    * True only in STATE_INITIAL; a renegotiation in progress reports false.
    */
   public boolean isHandshaking() {
      return this.state == STATE_INITIAL;
   }

   /**
    * Resets cipher suites, protocols, session and protection to their starting values;
    * createHandshaker runs last because it reads cipherSuiteList, protocolList and serverMode,
    * which is false here, so a new engine starts as a client.
    */
   private void init(HandshakeContext ctx) {
      this.context = ctx;
      this.cipherSuiteList = CipherSuiteList.getFallback();
      this.protocolList = new ProtocolList(ctx.protocolNames);
      this.session = SslSession.NULL_SESSION;
      this.state = STATE_INITIAL;
      this.inboundCipher = BaseCipher.NULL_INSTANCE;
      this.inboundMac = SslMac.NULL_INSTANCE;
      this.outboundCipher = BaseCipher.NULL_INSTANCE;
      this.outboundMac = SslMac.NULL_INSTANCE;
      this.writeLock = new Object();
      this.inputBuffer = new InboundBuffer(this.getPacketBufferSize());
      this.recordReader = new SslRecordInputStream(this);
      this.recordWriter = new AppOutputStream(this);
      this.createHandshaker();
   }

   private synchronized int getState() {
      return this.state;
   }

   /**
    * Throws when the state is anything but initial, renegotiating or data; if a failure is stored,
    * checkStateForReadResult throws that wrapped failure first.
    */
   public void ensureNotClosed() throws IOException {
      if (this.checkStateForReadResult() || this.getState() == STATE_CLOSED) {
         throw new IOException(decode(""));
      }
   }

   public void readRecord(InputRecord record) throws IOException {
   }

   public Object getWriteLock() {
      return this.writeLock;
   }

   /**
    * Unlike the many direct assignments to state, this goes through the monitor.
    */
   private synchronized void setState(int newState) {
      this.state = newState;
   }

   /**
    * Empty records are skipped. The MAC is computed before encryption, then the protected record
    * is serialised into inputBuffer and flushed there for a later wrap. Content type 23 is
    * application data, so writing one clears needFirstRecord.
    */
   public void writeRecord(OutputRecord record) throws IOException {
      synchronized(this.writeLock) {
         if (!record.isEmpty()) {
            record.writeRecord(this.outboundMac);
            record.encrypt(this.outboundCipher);
            record.writeTo(this.inputBuffer);
            this.inputBuffer.flush();
            if (this.needFirstRecord && record.getContentType() == 23) {
               this.needFirstRecord = false;
            }
         }

      }
   }

   /**
    * Splitting applies only when all four hold: the version code is at most TLS 1.0, the outbound
    * cipher reports isStreamCipher, an application record has already been sent under it, and
    * DebugConfig.enabled is set.
    */
   public boolean needsRecordSplit() {
      synchronized(this.writeLock) {
         return this.protocolVersion.code <= ProtocolVersion.TLS_V1.code && this.outboundCipher.isStreamCipher() && !this.needFirstRecord && DebugConfig.enabled;
      }
   }

   /**
    * Returns false in the states where records can still flow; otherwise returns true, or throws a
    * new SSLException wrapping handshakeFailure when one is stored.
    */
   public boolean checkStateForReadResult() throws IOException {
      switch(this.getState()) {
      case STATE_INITIAL:
      case STATE_RENEGOTIATING:
      case STATE_DATA:
         return false;
      default:
         if (this.handshakeFailure == null) {
            return true;
         } else {
            SSLException ex = new SSLException(decode("") + this.handshakeFailure);
            ex.initCause(this.handshakeFailure);
            throw ex;
         }
      }
   }

   /**
    * Reads at most one record from srcs into record, checks and decrypts it and acts on its
    * content type. Source positions are saved first so every failure path can rewind them and the
    * caller can retry with the same input. The result counts source bytes consumed and plaintext
    * bytes placed in dsts; the status stays null when the state is closed or the content type
    * matches none of the four cases.
    */
   private ProtoSSLEngineResult unwrapRecords(InputRecord record, ByteBuffer[] srcs, ByteBuffer[] dsts) throws IOException {
      int bytesProduced = 0;
      ProtoSSLEngineResult.Status ret = null;
      int bytesConsumed = 0;
      InputStream input = null;
      int[] srcPos = null;
      int totalDstBufferSize = 0;

      // Total destination room, used below to reject a record before it is decrypted.
      for(int i = 0; i < dsts.length; ++i) {
         totalDstBufferSize += dsts[i].remaining();
      }

      if (srcs.length == 1) {
         input = new ByteBufferInputStream(srcs[0]);
         srcPos = new int[]{srcs[0].position()};
      } else {
         input = new ByteBufferInputStream2(srcs);
         srcPos = new int[srcs.length];

         for(int i = 0; i < srcs.length; ++i) {
            srcPos[i] = srcs[i].position();
         }
      }

      // In STATE_CLOSED no record is read, so the result carries a null status and zero counts.
      if (this.getState() != STATE_CLOSED) {
         try {
            // Cleared first so the flag is only true after an application data record is handed
            // out below.
            record.setAppDataReady(false);
            record.readRecord(input, this.inputBuffer);
         } catch (SSLHandshakeException e) {
            // With handshake output still queued, only inbound is closed and the exception passes
            // through so queued records can still be wrapped; otherwise a fatal unexpected_message
            // (10) alert is raised.
            if (!this.inputBuffer.isEmpty()) {
               this.closeInboundInternal(false);
               throw e;
            }

            this.sendAlertCause((byte)10, e);
         } catch (SSLException e) {
            Throwable cause = e.getCause();
            // A BufferUnderflowException cause means the sources hold only part of a record:
            // rewind and report BUFFER_UNDERFLOW so the caller supplies more bytes.
            if (cause != null && cause instanceof BufferUnderflowException) {
               for(int i = 0; i < srcs.length; ++i) {
                  srcs[i].position(srcPos[i]);
               }

               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }

            this.sendAlertCause((byte)10, e);
         } catch (EOFException e) {
            // Input ending inside a record is a handshake failure before the handshake completes
            // and a protocol error after it.
            throw this.getState() <= STATE_INITIAL ? new SSLHandshakeException(decode("")) : new SSLProtocolException(decode(""));
         }

         // An IOException caused by BufferOverflowException is mapped to BUFFER_OVERFLOW by
         // unwrap; sources are rewound so the record is read again after the caller enlarges dsts.
         if (record.exceeds(totalDstBufferSize, this.inboundMac)) {
            for(int i = 0; i < srcs.length; ++i) {
               srcs[i].position(srcPos[i]);
            }

            throw (IOException) new IOException().initCause(new BufferOverflowException());
         }

         try {
            record.decrypt(this.inboundCipher);
         } catch (BadPaddingException e) {
            // Bad padding is answered with a fatal bad_record_mac (20); fatalAlert always throws,
            // so decryption failure never continues.
            this.fatalAlert((byte)20, decode(""), e);
         }

         // A MAC mismatch on a handshake record (type 22) is answered with handshake_failure (40),
         // any other with bad_record_mac (20); both throw.
         if (!record.stripMac(this.inboundMac)) {
            if (record.peekContentType() == 22) {
               this.sendAlert((byte)40, decode(""));
            } else {
               this.sendAlert((byte)20, decode(""));
            }
         }

         // State changes below happen under the engine monitor, the same one the synchronized
         // setters use.
         synchronized(this) {
            switch(record.peekContentType()) {
            case 20:
               // A change cipher spec (type 20) must arrive during a handshake and hold exactly
               // one byte of value 1; anything else is a fatal unexpected_message.
               if (this.state != STATE_INITIAL && this.state != STATE_RENEGOTIATING || record.available() != 1 || record.read() != 1) {
                  this.sendAlert((byte)10, decode("") + this.state);
               }

               // Inbound protection switches at once; changeCipherPending then blocks application
               // data until the next handshake record clears it.
               this.activateReadCipher();
               this.changeCipherPending = true;
               ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
               break;
            case 21:
               if (Debug.isEnabled(decode(""))) {
                  Debug.staticPrintln(Debug.debugKey, decode(""));
               }

               ret = this.handleInboundAlert(record);
               break;
            case 22:
               // A handshake record after completion starts a peer-initiated renegotiation with a
               // fresh handshaker.
               if (this.state == STATE_DATA || this.state == STATE_HANDSHAKE_DONE) {
                  this.state = STATE_RENEGOTIATING;
                  this.createHandshaker();
               }

               this.changeCipherPending = false;

               try {
                  this.handshaker.processIncoming(record);
               } catch (IOException e) {
                  throw e;
               }

               ret = this.handshaker.unwrapData();
               // Finished with output still queued: report HS_NEED_WRAP and leave finishedPending
               // so a later wrap reports HS_FINISHED after the queue is drained.
               if (ret == ProtoSSLEngineResult.Status.HS_FINISHED && !this.inputBuffer.isEmpty()) {
                  this.finishedPending = true;
                  ret = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               }

               // Completion: keep the session and its id, drop the handshaker and move to
               // STATE_HANDSHAKE_DONE.
               if (ret == ProtoSSLEngineResult.Status.HS_FINISHED) {
                  this.session = this.handshaker.getSession();
                  this.sessionId = this.session.getSessionId();
                  this.handshaker = null;
                  this.state = STATE_HANDSHAKE_DONE;
               }
               break;
            case 23:
               // The first application record after a handshake moves done to data; renegotiating
               // and closing states also accept it, any other state is a protocol error.
               if (this.state == STATE_HANDSHAKE_DONE) {
                  this.state = STATE_DATA;
               } else if (this.state != STATE_DATA && this.state != STATE_RENEGOTIATING && this.state != STATE_CLOSING && this.state != STATE_CLOSING_UNSTARTED) {
                  throw new SSLProtocolException(decode("") + this.state);
               }

               if (this.changeCipherPending) {
                  throw new SSLProtocolException(decode(""));
               }

               record.setAppDataReady(true);
               int bytesAvailable = record.available();
               if (dsts.length == 1) {
                  // Only the single source is rewound here, before the overflow is thrown.
                  if (dsts[0].remaining() < bytesAvailable) {
                     srcs[0].position(srcPos[0]);
                     throw (IOException) new IOException().initCause(new BufferOverflowException());
                  }

                  int dstStart = dsts[0].position();
                  // Heap buffers receive the bytes straight into their backing array, which leaves
                  // position unchanged; direct buffers go through a temporary array and put, which
                  // advances it.
                  if (!dsts[0].isDirect()) {
                     record.read(dsts[0].array(), dstStart + dsts[0].arrayOffset(), bytesAvailable);
                  } else {
                     byte[] ba = new byte[record.available()];
                     record.read(ba, 0, ba.length);
                     dsts[0].put(ba, 0, ba.length);
                  }

                  // Either way the buffer ends as a window over the new bytes, position at the old
                  // start and limit just past them, so the caller reads the plaintext without
                  // flipping.
                  dsts[0].limit(dstStart + bytesAvailable);
                  dsts[0].position(dstStart);
                  ret = ProtoSSLEngineResult.Status.OK;
                  bytesProduced = bytesAvailable;
               } else {
                  int totalDstCapacity = 0;
                  boolean direct = false;
                  int[] dstPos = null;

                  for(int i = 0; i < dsts.length; ++i) {
                     totalDstCapacity += dsts[i].remaining();
                  }

                  // The whole record must fit across all destinations before anything is copied.
                  if (totalDstCapacity < bytesAvailable) {
                     for(int i = 0; i < srcs.length; ++i) {
                        srcs[i].position(srcPos[i]);
                     }

                     throw (IOException) new IOException().initCause(new BufferOverflowException());
                  }

                  // If any destination is direct, the temporary-array path below is used for all
                  // of them.
                  for(int i = 0; i < dsts.length && !direct; ++i) {
                     direct = dsts[i].isDirect();
                  }

                  dstPos = new int[dsts.length];

                  for(int i = 0; i < dsts.length; ++i) {
                     dstPos[i] = dsts[i].position();
                  }

                  int bytesLeft = bytesAvailable;
                  if (!direct) {
                     // Buffers are filled in order and each is left as a window over what it
                     // received; buffers after the data ends get limit equal to position, so they
                     // read as empty. For example, room of 10 and 10 with 15 bytes gives windows
                     // of 10 and 5.
                     for(int i = 0; i < dsts.length; ++i) {
                        dstPos[i] = dsts[i].position();
                        int dstCapacity = dsts[i].remaining();
                        if (dstCapacity > bytesLeft) {
                           dstCapacity = bytesLeft;
                        }

                        if (bytesLeft > 0) {
                           record.read(dsts[i].array(), dstPos[i] + dsts[i].arrayOffset(), dstCapacity);
                           dsts[i].limit(dstPos[i] + dstCapacity);
                           dsts[i].position(dstPos[i]);
                           bytesLeft -= dstCapacity;
                        } else {
                           dsts[i].limit(dsts[i].position());
                        }
                     }
                  } else {
                     // One temporary array holds the record; each buffer takes the smaller of its
                     // room and what is left, and is then reset to a window over what it took.
                     byte[] ba = new byte[record.available()];
                     record.read(ba, 0, ba.length);
                     int index = 0;

                     for(int i = 0; i < dsts.length; ++i) {
                        int dstCapacity = dsts[i].remaining();
                        dstPos[i] = dsts[i].position();
                        if (ba.length - index < dstCapacity) {
                           dstCapacity = ba.length - index;
                        }

                        dsts[i].put(ba, index, dstCapacity);
                        index += dstCapacity;
                        dsts[i].limit(dsts[i].position());
                        dsts[i].position(dstPos[i]);
                     }
                  }

                  ret = ProtoSSLEngineResult.Status.OK;
                  bytesProduced = bytesAvailable;
               }
            }
         }
      }

      // Bytes consumed is the total advance of source positions, so a rewound source counts zero.
      for(int i = 0; i < srcs.length; ++i) {
         bytesConsumed += srcs[i].position() - srcPos[i];
      }

      return new ProtoSSLEngineResult(ret, bytesConsumed, bytesProduced);
   }

   public SslRecordInputStream getAppInput() {
      return this.recordReader;
   }

   /**
    * Builds a server or client handshaker from the current mode and settings; a handshaker built
    * in STATE_RENEGOTIATING is marked as a renegotiation. delegateTasks is set, so callers collect
    * work through getDelegatedTask.
    */
   private void createHandshaker() {
      boolean isReneg = false;
      if (this.state == STATE_RENEGOTIATING) {
         isReneg = true;
         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, this.getThreadName() + decode(""));
         }
      }

      if (this.serverMode) {
         this.handshaker = new ServerHandshaker(this, this.context, this.protocolList, this.clientAuthMode, isReneg);
      } else {
         this.handshaker = new ClientHandshaker(this, this.context, this.protocolList, isReneg);
      }

      this.handshaker.delegateTasks = true;
      // A client in legacy mode on its first handshake gets the withRenegotiation list; a
      // renegotiation whose list contains EMPTY_RENEGOTIATION_INFO gets withoutRenegotiation;
      // every other case uses the enabled list as is.
      if (this.serverMode || !legacyCipherMode || isReneg) {
         if (isReneg && this.cipherSuiteList.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            this.handshaker.policy = this.cipherSuiteList.withoutRenegotiation();
         } else {
            this.handshaker.policy = this.cipherSuiteList;
         }
      } else {
         this.handshaker.policy = this.cipherSuiteList.withRenegotiation();
      }

      this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      // A renegotiating handshaker writes its records with the version already in use rather than
      // a default.
      if (this.state == STATE_RENEGOTIATING) {
         this.handshaker.outputWriter.record.setNegotiatedVersion(this.protocolVersion);
      }

      // A new handshaker never inherits a pending finish from the previous one.
      this.finishedPending = false;
   }

   /**
    * In STATE_INITIAL only a client handshaker that has not started sends its first message here.
    * STATE_RENEGOTIATING does nothing, STATE_DATA builds a new handshaker and sends, and every
    * other state throws SocketException.
    */
   private synchronized void prepareHandshake() throws IOException {
      switch(this.state) {
      case STATE_INITIAL:
         if (!this.handshaker.isHandshakeStarted()) {
            if (this.handshaker instanceof ClientHandshaker) {
               this.handshaker.sendHandshake();
            } else if (this.state != STATE_INITIAL) {
               this.handshaker.sendHandshake();
               this.handshaker.handshakeHash.reset();
            }
         }
         break;
      case STATE_HANDSHAKE_DONE:
      default:
         throw new SocketException(decode(""));
      case STATE_RENEGOTIATING:
         break;
      case STATE_DATA:
         this.createHandshaker();
         if (!this.handshaker.isHandshakeStarted()) {
            if (this.handshaker instanceof ClientHandshaker) {
               this.handshaker.sendHandshake();
            } else if (this.state != STATE_INITIAL) {
               this.handshaker.sendHandshake();
               this.handshaker.handshakeHash.reset();
            }
         }
      }

   }

   /**
    * Level 1 is the TLS warning level.
    */
   public void sendWarningAlert(byte warning) throws IOException {
      this.sendAlertRecord((byte)1, warning);
   }

   /**
    * Both helpers funnel into fatalAlert and so always throw.
    */
   public synchronized void sendAlert(byte errorAlert, String msg) throws SSLException {
      this.fatalAlert(errorAlert, msg, null);
   }

   public synchronized void sendAlertCause(byte errorAlert, Throwable cause) throws SSLException {
      this.fatalAlert(errorAlert, null, cause);
   }

   /**
    * Invalidates the session, then on the first failure closes inbound without close_notify,
    * queues a fatal (level 2) alert and remembers the failure; if the alert cannot be written and
    * nothing is queued, the engine shuts down. An SSLException cause is kept as is, other causes
    * become an exception built from the alert code. A later call only shuts down. In every case
    * the stored failure is thrown.
    */
   public synchronized void fatalAlert(byte errorAlert, String msg, Throwable cause) throws SSLException {
      this.session.invalidate();
      if (this.handshakeFailure == null) {
         this.closeInboundInternal(false);

         try {
            this.sendAlertRecord((byte)2, errorAlert);
         } catch (IOException e) {
            if (this.inputBuffer.isEmpty()) {
               this.shutdown();
            }
         }

         if (cause instanceof SSLException) {
            this.handshakeFailure = (SSLException)cause;
         } else {
            this.handshakeFailure = AlertMessages.alertError(errorAlert, cause, msg);
         }
      } else {
         this.shutdown();
      }

      throw this.handshakeFailure;
   }

   /**
    * Closes both directions without close_notify; the close methods move state to a closing value,
    * so CLOSED is assigned last.
    */
   void shutdown() {
      if (Debug.isEnabled(decode(""))) {
         Debug.staticPrintln(Debug.debugKey, decode(""));
      }

      this.closeInboundInternal(false);
      this.closeOutboundInternal(false);
      this.state = STATE_CLOSED;
   }

   /**
    * Does nothing once closed. Builds a two-byte alert record (type 21) at the current version and
    * sends it through writeRecord, so it is protected by the current outbound cipher and queued
    * for wrap; alertSent is set only after a successful write.
    */
   private void sendAlertRecord(byte alertLevel, byte alertCode) throws IOException {
      if (this.state >= STATE_CLOSED) {
         return;
      }

      OutputRecord alertRecord = new OutputRecord((byte)21);
      alertRecord.setVersion(this.protocolVersion);
      boolean logit = Debug.isEnabled(decode(""));
      if (logit) {
         Debug.staticPrintln(Debug.debugKey, this.getThreadName() + decode("") + this.protocolVersion + decode(""));
         if (alertLevel == 2) {
            Debug.staticPrint(Debug.debugKey, decode(""));
         } else if (alertLevel == 1) {
            Debug.staticPrint(Debug.debugKey, decode(""));
         } else {
            Debug.staticPrint(Debug.debugKey, decode("") + (255 & alertLevel) + decode(""));
         }

         Debug.staticPrintln(Debug.debugKey, decode("") + AlertMessages.alertName(alertCode));
      }

      alertRecord.write(alertLevel);
      alertRecord.write(alertCode);

      try {
         this.writeRecord(alertRecord);
      } catch (IOException e) {
         if (logit) {
            Debug.staticPrintln(Debug.debugKey, decode("") + e);
         }

         throw e;
      }

      this.alertSent = true;
   }

   /**
    * Allowed only during a handshake; takes the inbound cipher and MAC from the handshaker,
    * wrapping a missing algorithm in SSLException.
    */
   private void activateReadCipher() throws SSLException {
      if (this.state != STATE_INITIAL && this.state != STATE_RENEGOTIATING) {
         throw new SSLProtocolException(decode(""));
      } else {
         try {
            this.inboundCipher = this.handshaker.createInputCipher();
            this.inboundMac = this.handshaker.createInputMac();
         } catch (NoSuchAlgorithmException e) {
            throw (SSLException)(new SSLException(decode(""))).initCause(e);
         }
      }
   }

   /**
    * Same rules for outbound; needFirstRecord is set again so record splitting waits for the first
    * application record under the new cipher.
    */
   public void activateWriteCipher() throws SSLException {
      if (this.state != STATE_INITIAL && this.state != STATE_RENEGOTIATING) {
         throw new SSLProtocolException(decode(""));
      } else {
         try {
            this.outboundCipher = this.handshaker.createOutputCipher();
            this.outboundMac = this.handshaker.createOutputMac();
         } catch (NoSuchAlgorithmException e) {
            throw (SSLException)(new SSLException(decode(""))).initCause(e);
         }

         this.needFirstRecord = true;
      }
   }

   /**
    * Updates both the field used for alerts and renegotiation and the application writer's record,
    * so later records carry the negotiated version.
    */
   public synchronized void setProtocolVersion(ProtocolVersion protocolVer) {
      this.protocolVersion = protocolVer;
      this.recordWriter.record.setVersion(this.protocolVersion);
   }

   public SSLSession getSession() {
      synchronized(this) {
         return this.session;
      }
   }

   /**
    * Because need and want share clientAuthMode, setNeedClientAuth(false) also clears a wanted
    * mode. A server handshaker that has not started is updated at once; otherwise the mode applies
    * from the next createHandshaker.
    */
   public synchronized void setNeedClientAuth(boolean need) {
      this.clientAuthMode = need ? CLIENT_AUTH_REQUIRED : CLIENT_AUTH_NONE;
      if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isHandshakeStarted()) {
         ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
      }

   }

   public synchronized boolean getNeedClientAuth() {
      return this.clientAuthMode == CLIENT_AUTH_REQUIRED;
   }

   public synchronized void setWantClientAuth(boolean want) {
      this.clientAuthMode = want ? CLIENT_AUTH_WANTED : CLIENT_AUTH_NONE;
      if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isHandshakeStarted()) {
         ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
      }

   }

   public synchronized boolean getWantClientAuth() {
      return this.clientAuthMode == CLIENT_AUTH_WANTED;
   }

   public synchronized boolean getUseClientMode() {
      return !this.serverMode;
   }

   /**
    * Reports the library's default list, not what this engine has enabled.
    */
   public String[] getSupportedCipherSuites() {
      CipherSuiteList.initialize();
      return CipherSuiteList.getDefault().getNames();
   }

   /**
    * A handshaker that has not started gets the same client legacy policy choice as
    * createHandshaker; once started, the list applies from the next handshaker.
    */
   public synchronized void setEnabledCipherSuites(String[] suites) {
      this.cipherSuiteList = new CipherSuiteList(suites);
      if (this.handshaker != null && !this.handshaker.isHandshakeStarted()) {
         if (!this.serverMode && legacyCipherMode && this.state != STATE_RENEGOTIATING) {
            this.handshaker.policy = this.cipherSuiteList.withRenegotiation();
         } else {
            this.handshaker.policy = this.cipherSuiteList;
         }
      }

   }

   /**
    * Reports the withoutRenegotiation view of the enabled list.
    */
   public synchronized String[] getEnabledCipherSuites() {
      return this.cipherSuiteList.withoutRenegotiation().getNames();
   }

   public String[] getSupportedProtocols() {
      return ProtocolList.getDefaultInstance().getProtocolNames();
   }

   /**
    * A handshaker that has not started is reinitialised with the new protocols; a started one
    * keeps its own.
    */
   public synchronized void setEnabledProtocols(String[] protocols) {
      this.protocolList = new ProtocolList(protocols);
      if (this.handshaker != null && !this.handshaker.isHandshakeStarted()) {
         this.handshaker.initialize(this.protocolList);
      }

   }

   public synchronized String[] getEnabledProtocols() {
      return this.protocolList.getProtocolNames();
   }

   private static String getThreadName() {
      return Thread.currentThread().getName();
   }

   /**
    * After completion this only switches to STATE_RENEGOTIATING with a new handshaker; the first
    * message is produced by the next wrap. In STATE_INITIAL and STATE_FINISHING it returns without
    * effect, and closing or closed states throw.
    */
   public void beginHandshake() {
      switch(this.state) {
      case STATE_HANDSHAKE_DONE:
      case STATE_DATA:
         this.state = STATE_RENEGOTIATING;
         this.createHandshaker();
         return;
      case STATE_RENEGOTIATING:
         return;
      case STATE_FINISHING:
      default:
         return;
      case STATE_CLOSING:
      case STATE_CLOSING_UNSTARTED:
      case STATE_CLOSED:
         throw new IllegalStateException(decode(""));
      }
   }

   /**
    * Application bytes are refused before the first handshake; a first send after completion moves
    * the state to data. The destination must be non-null and writable.
    */
   public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException, ReadOnlyBufferException {
      if (src != null) {
         if (this.state == STATE_HANDSHAKE_DONE) {
            this.state = STATE_DATA;
         } else if (this.state == STATE_INITIAL && src.hasRemaining()) {
            throw new SSLProtocolException(decode(""));
         }
      }

      if (dst == null) {
         throw new NullPointerException();
      } else if (dst.isReadOnly()) {
         throw new ReadOnlyBufferException();
      } else {
         ProtoSSLEngineResult result = null;
         int bytesProduced = 0;
         ProtoSSLEngineResult.Status resultStatus = null;
         switch(this.state) {
         case STATE_INITIAL:
         case STATE_RENEGOTIATING:
            // Application bytes offered during renegotiation are still wrapped under the current
            // protection.
            if (src != null && src.hasRemaining()) {
               try {
                  result = this.wrapRecords(new ByteBuffer[]{src}, new ByteBuffer[]{dst});
                  break;
               } catch (BufferOverflowException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }
            }

            // A started handshaker with queued records: drain as much as fits. Output still left
            // reports HS_NEED_WRAP; a pending finish is completed and reported as HS_FINISHED;
            // otherwise the handshaker's next status is used, and a finish found now is postponed
            // as HS_NEED_UNWRAP with finishedPending set.
            if (this.handshaker != null && this.handshaker.isHandshakeStarted()) {
               if (!this.inputBuffer.isEmpty()) {
                  try {
                     bytesProduced = this.inputBuffer.drainTo(dst);
                  } catch (IOException e) {
                     if (Debug.isEnabled(decode(""))) {
                        Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                        e.printStackTrace();
                     }

                     // Only an overflow cause becomes BUFFER_OVERFLOW; handleException throws for
                     // every other failure.
                     if (e.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                     }

                     this.handleException(e);
                  }

                  if (!this.inputBuffer.isEmpty()) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  } else if (this.finishedPending) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                     this.session = this.handshaker.getSession();
                     this.sessionId = this.session.getSessionId();
                     this.handshaker = null;
                     this.state = STATE_HANDSHAKE_DONE;
                  } else {
                     try {
                        resultStatus = this.handshaker.unwrapData();
                        if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                           this.finishedPending = true;
                           resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        }
                     } catch (IOException e) {
                        if (Debug.isEnabled(decode(""))) {
                           Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                           e.printStackTrace();
                        }

                        this.handleException(e);
                     }
                  }

                  result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                  break;
               }

               try {
                  // Nothing queued: the handshaker produces its next flight, which is drained;
                  // finishing with output left over turns into HS_NEED_WRAP plus finishedPending.
                  resultStatus = this.handshaker.wrapData();
                  bytesProduced = this.inputBuffer.drainTo(dst);
                  if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED && !this.inputBuffer.isEmpty()) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                     this.finishedPending = true;
                  }
               } catch (IOException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  if (e.getCause() instanceof BufferOverflowException) {
                     return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  }

                  this.handleException(e);
               }

               result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
               break;
            }

            try {
               // No handshaker has started yet, so one is built and its first message, if any, is
               // drained; the peer's reply is expected next.
               this.restartHandshake();
               bytesProduced = this.inputBuffer.drainTo(dst);
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesProduced);
               break;
            } catch (IOException e) {
               if (Debug.isEnabled(decode(""))) {
                  Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                  e.printStackTrace();
               }

               if (e.getCause() instanceof BufferOverflowException) {
                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }

               this.handleException(e);
               break;
            }
         case STATE_DATA:
            try {
               // A null source is passed as an empty array to wrapRecords.
               result = this.wrapRecords(src != null ? new ByteBuffer[]{src} : new ByteBuffer[0], new ByteBuffer[]{dst});
               break;
            } catch (BufferOverflowException e) {
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
               break;
            }
         case STATE_CLOSING:
            // While closing, data is still wrapped until outbound is closed; otherwise control
            // falls through to draining queued records.
            if (!this.outboundClosed && src != null && src.remaining() != 0) {
               try {
                  result = this.wrapRecords(new ByteBuffer[]{src}, new ByteBuffer[]{dst});
                  break;
               } catch (BufferOverflowException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }
            }
         case STATE_CLOSING_UNSTARTED:
            // Queued records, such as close_notify, are handed out until none remain, then the
            // engine shuts down and reports CLOSED; a drain failure here shuts down and throws
            // SSLException.
            if (this.inputBuffer.isEmpty()) {
               this.shutdown();
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            } else {
               try {
                  bytesProduced = this.inputBuffer.drainTo(dst);
               } catch (IOException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  this.shutdown();
                  throw (SSLException)(new SSLException(e.toString())).initCause(e);
               }

               if (!this.inputBuffer.isEmpty()) {
                  resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               } else {
                  this.shutdown();
                  resultStatus = ProtoSSLEngineResult.Status.CLOSED;
               }

               result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
            }
            break;
         case STATE_CLOSED:
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
         default:
            break;
         }

         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, decode("") + result.inBytesConsumed() + decode("") + result.outBytesProduced() + decode("") + result.getStatus());
         }

         return result;
      }
   }

   /**
    * Same flow as the single-buffer wrap, with arrays: sources count only when a non-null buffer
    * has bytes left, null entries are then dropped, and every destination must be non-null and
    * writable. A null or empty destination array ends in NullPointerException.
    */
   public ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
      int validSources = 0;
      if (src != null && src.length > 0) {
         for(int i = 0; i < src.length; ++i) {
            if (src[i] != null && src[i].hasRemaining()) {
               validSources = 1;
               break;
            }
         }

         if (validSources != 0) {
            ByteBuffer[] validSrc = null;
            int counter = 0;

            int validIndex;
            for(validIndex = 0; validIndex < src.length; ++validIndex) {
               if (src[validIndex] != null) {
                  ++counter;
               }
            }

            if (counter < src.length) {
               validSrc = new ByteBuffer[counter];
               counter = 0;

               // Compacts the non-null buffers; counter holds minus the number of nulls seen so far
               for(validIndex = 0; validIndex < src.length; ++validIndex) {
                  if (src[validIndex] != null) {
                     // For [a, null, b]: index 0 stores a at 0, index 1 sets counter to -1, index
                     // 2 stores b at 2 + -1 = 1.
                     validSrc[validIndex + counter] = src[validIndex];
                  } else {
                     --counter;
                  }
               }
            } else {
               validSrc = src;
            }

            if (this.state == STATE_HANDSHAKE_DONE) {
               this.state = STATE_DATA;
            } else if (this.state == STATE_INITIAL) {
               throw new SSLProtocolException(decode(""));
            }

            src = validSrc;
         }
      }

      if (dst != null && dst.length != 0) {
         for(int i = 0; i < dst.length; ++i) {
            if (dst[i] == null) {
               throw new NullPointerException();
            }

            if (dst[i].isReadOnly()) {
               throw new ReadOnlyBufferException();
            }
         }

         ProtoSSLEngineResult result = null;
         int bytesProduced = 0;
         ProtoSSLEngineResult.Status resultStatus = null;
         switch(this.state) {
         case STATE_INITIAL:
         case STATE_RENEGOTIATING:
            if (validSources != 0) {
               try {
                  result = this.wrapRecords(src, dst);
                  break;
               } catch (BufferOverflowException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }
            }

            if (this.handshaker != null && this.handshaker.isHandshakeStarted()) {
               if (!this.inputBuffer.isEmpty()) {
                  try {
                     bytesProduced = this.inputBuffer.drainTo(dst);
                  } catch (IOException e) {
                     if (Debug.isEnabled(decode(""))) {
                        Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                        e.printStackTrace();
                     }

                     if (e.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                     }

                     this.handleException(e);
                  }

                  if (!this.inputBuffer.isEmpty()) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  } else if (this.finishedPending) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                     this.session = this.handshaker.getSession();
                     this.sessionId = this.session.getSessionId();
                     this.handshaker = null;
                     this.state = STATE_HANDSHAKE_DONE;
                  } else {
                     try {
                        resultStatus = this.handshaker.unwrapData();
                        if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                           this.finishedPending = true;
                           resultStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        }
                     } catch (IOException e) {
                        if (Debug.isEnabled(decode(""))) {
                           Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                           e.printStackTrace();
                        }

                        this.handleException(e);
                     }
                  }

                  result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
                  break;
               }

               try {
                  resultStatus = this.handshaker.wrapData();
                  bytesProduced = this.inputBuffer.drainTo(dst);
                  if (resultStatus == ProtoSSLEngineResult.Status.HS_FINISHED && !this.inputBuffer.isEmpty()) {
                     resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                     this.finishedPending = true;
                  }
               } catch (IOException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  if (e.getCause() instanceof BufferOverflowException) {
                     return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  }

                  this.handleException(e);
               }

               result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
               break;
            }

            try {
               this.restartHandshake();
               bytesProduced = this.inputBuffer.drainTo(dst);
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesProduced);
               break;
            } catch (IOException e) {
               if (Debug.isEnabled(decode(""))) {
                  Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                  e.printStackTrace();
               }

               if (e.getCause() instanceof BufferOverflowException) {
                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }

               this.handleException(e);
               break;
            }
         case STATE_DATA:
            if (validSources != 0) {
               try {
                  result = this.wrapRecords(src, dst);
                  break;
               } catch (BufferOverflowException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }
            }

            // Unlike the single-buffer wrap, data state with nothing to send returns OK with zero
            // counts and writes nothing.
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
            break;
         case STATE_CLOSING:
            if (!this.outboundClosed && validSources != 0) {
               try {
                  result = this.wrapRecords(src, dst);
                  break;
               } catch (BufferOverflowException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  break;
               }
            }
         case STATE_CLOSING_UNSTARTED:
            if (this.inputBuffer.isEmpty()) {
               this.shutdown();
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            } else {
               try {
                  bytesProduced = this.inputBuffer.drainTo(dst);
               } catch (IOException e) {
                  if (Debug.isEnabled(decode(""))) {
                     Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
                     e.printStackTrace();
                  }

                  // Here an overflow while draining closing output is reported as BUFFER_OVERFLOW
                  // instead of shutting down.
                  if (e.getCause() instanceof BufferOverflowException) {
                     return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                  }

                  this.shutdown();
                  throw (SSLException)(new SSLException(e.toString())).initCause(e);
               }

               if (!this.inputBuffer.isEmpty()) {
                  resultStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               } else {
                  this.shutdown();
                  resultStatus = ProtoSSLEngineResult.Status.CLOSED;
               }

               result = new ProtoSSLEngineResult(resultStatus, 0, bytesProduced);
            }
            break;
         case STATE_CLOSED:
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
         default:
            break;
         }

         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, decode("") + result.inBytesConsumed() + decode("") + result.outBytesProduced() + decode("") + result.getStatus());
         }

         return result;
      }

      throw new NullPointerException();
   }

   /**
    * While closing, an exhausted or closed inbound side returns CLOSED once nothing is queued,
    * else HS_NEED_WRAP so the queued alert goes out first. Without input, only STATE_INITIAL
    * proceeds, to report queued output or the handshaker's status; other states report
    * BUFFER_UNDERFLOW.
    */
   public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException, ReadOnlyBufferException {
      ProtoSSLEngineResult result = null;
      switch(this.state) {
      case STATE_CLOSING:
      case STATE_CLOSING_UNSTARTED:
         if (this.inboundClosed || src == null || src.remaining() == 0) {
            if (this.inputBuffer.isEmpty()) {
               this.shutdown();
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }

            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
         }
         break;
      case STATE_CLOSED:
         return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
      }

      if (src == null || src.remaining() == 0) {
         if (this.state != STATE_INITIAL) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
         }

         if (!this.inputBuffer.isEmpty()) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
         }

         try {
            return new ProtoSSLEngineResult(this.handshaker.unwrapData(), 0, 0);
         } catch (IOException e) {
            if (Debug.isEnabled(decode(""))) {
               Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
               e.printStackTrace();
            }

            this.handleException(e);
         }
      }

      if (dst != null && dst.isReadOnly()) {
         throw new ReadOnlyBufferException();
      } else {
         try {
            if (Debug.isEnabled(decode(""))) {
               Debug.staticPrintln(Debug.debugKey, decode(""));
            }

            // A null destination becomes an empty array, so only records that carry no application
            // data can be handled.
            result = this.unwrapRecords(this.recordReader.pending, new ByteBuffer[]{src}, dst != null ? new ByteBuffer[]{dst} : new ByteBuffer[0]);
         } catch (IOException e) {
            if (Debug.isEnabled(decode(""))) {
               Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
               e.printStackTrace();
            }

            Throwable cause = e.getCause();
            // The overflow raised by unwrapRecords after rewinding becomes BUFFER_OVERFLOW;
            // handleException throws for anything else.
            if (cause != null && cause instanceof BufferOverflowException) {
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }

            this.handleException(e);
         }

         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, decode("") + result.inBytesConsumed() + decode("") + result.outBytesProduced() + decode("") + result.getStatus());
         }

         return result;
      }
   }

   /**
    * Array form of unwrap: srcEmpty ends true unless some non-null source has bytes left, and null
    * entries are compacted away only when there is input; the rest follows the single-buffer
    * unwrap.
    */
   public ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
      ProtoSSLEngineResult result = null;
      boolean srcEmpty = false;
      ByteBuffer[] validSrc = src;
      if (src != null && src.length != 0) {
         srcEmpty = true;

         int counter;
         for(counter = 0; counter < src.length; ++counter) {
            if (src[counter] != null && src[counter].remaining() != 0) {
               srcEmpty = false;
               break;
            }

            srcEmpty = true;
         }

         if (!srcEmpty) {
            counter = 0;

            int validIndex;
            for(validIndex = 0; validIndex < src.length; ++validIndex) {
               if (src[validIndex] != null) {
                  ++counter;
               }
            }

            if (counter < src.length) {
               validSrc = new ByteBuffer[counter];
               counter = 0;

               // Compacts the non-null buffers; counter holds minus the number of nulls seen so far
               for(validIndex = 0; validIndex < src.length; ++validIndex) {
                  if (src[validIndex] != null) {
                     validSrc[validIndex + counter] = src[validIndex];
                  } else {
                     --counter;
                  }
               }

               src = validSrc;
            }
         }
      } else {
         srcEmpty = true;
      }

      switch(this.state) {
      case STATE_CLOSING:
      case STATE_CLOSING_UNSTARTED:
         if (this.inboundClosed || srcEmpty) {
            if (this.inputBuffer.isEmpty()) {
               this.shutdown();
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }

            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
         }
         break;
      case STATE_CLOSED:
         return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
      }

      if (srcEmpty) {
         if (this.state != STATE_INITIAL) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
         }

         if (!this.inputBuffer.isEmpty()) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
         }

         try {
            return new ProtoSSLEngineResult(this.handshaker.unwrapData(), 0, 0);
         } catch (IOException e) {
            if (Debug.isEnabled(decode(""))) {
               Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
               e.printStackTrace();
            }

            this.handleException(e);
         }
      }

      if (dst != null) {
         for(int i = 0; i < dst.length; ++i) {
            if (dst[i].isReadOnly()) {
               throw new ReadOnlyBufferException();
            }
         }
      }

      try {
         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrintln(Debug.debugKey, decode(""));
         }

         result = this.unwrapRecords(this.recordReader.pending, src, dst);
      } catch (IOException e) {
         if (Debug.isEnabled(decode(""))) {
            Debug.staticPrint(Debug.debugKey, decode("") + e.toString());
            e.printStackTrace();
         }

         if (e.getCause() instanceof BufferOverflowException) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
         }

         this.handleException(e);
      }

      if (Debug.isEnabled(decode(""))) {
         Debug.staticPrintln(Debug.debugKey, decode("") + result.inBytesConsumed() + decode("") + result.outBytesProduced() + decode("") + result.getStatus());
      }

      return result;
   }

   /**
    * Null when no handshaker exists, that is between handshakes.
    */
   public Runnable getDelegatedTask() {
      return this.handshaker != null ? this.handshaker.getDelegatedTask() : null;
   }

   /**
    * A fresh handshaker is always built. A client sends its first message at once; a server sends
    * only outside STATE_INITIAL, and then clears the handshake hash.
    */
   private void restartHandshake() throws IOException {
      this.createHandshaker();
      if (this.handshaker instanceof ClientHandshaker) {
         this.handshaker.sendHandshake();
      } else if (this.state != STATE_INITIAL) {
         this.handshaker.sendHandshake();
         this.handshaker.handshakeHash.reset();
      }

   }

   public String getPeerHost() {
      return this.peerHost;
   }

   public int getPeerPort() {
      return this.peerPort;
   }

   public boolean isInboundDone() {
      return this.inboundClosed;
   }

   /**
    * Reports done only in STATE_CLOSED, marking outbound closed as a side effect.
    */
   public boolean isOutboundDone() {
      if (this.state == STATE_CLOSED) {
         this.outboundClosed = true;
         return true;
      } else {
         return false;
      }
   }

   public void closeOutbound() {
      this.closeOutboundInternal(true);
   }

   /**
    * Runs once per engine. Moves to CLOSING_UNSTARTED if no handshake has begun, else CLOSING,
    * drops the session id and renegotiation data, and queues a close_notify (warning level 1, code
    * 0) when asked and no alert was sent; a failed send is ignored.
    */
   private void closeOutboundInternal(boolean sendCloseNotify) {
      if (!this.outboundClosed) {
         if (this.state == STATE_INITIAL) {
            this.state = STATE_CLOSING_UNSTARTED;
         } else {
            this.state = STATE_CLOSING;
         }

         this.sessionId = null;
         this.secureRenegotiation = false;
         this.clientVerifyData = null;
         this.serverVerifyData = null;
         this.peerCertHash = null;
         this.outboundClosed = true;
         if (sendCloseNotify & !this.alertSent) {
            try {
               this.sendAlertRecord((byte)1, (byte)0);
            } catch (IOException e) {
            }
         }

      }
   }

   public void closeInbound() {
      this.closeInboundInternal(true);
   }

   /**
    * Mirror of closeOutboundInternal for the inbound side; both share alertSent, so at most one
    * close_notify is queued.
    */
   private void closeInboundInternal(boolean sendCloseNotify) {
      if (!this.inboundClosed) {
         if (this.state == STATE_INITIAL) {
            this.state = STATE_CLOSING_UNSTARTED;
         } else {
            this.state = STATE_CLOSING;
         }

         this.sessionId = null;
         this.secureRenegotiation = false;
         this.clientVerifyData = null;
         this.serverVerifyData = null;
         this.peerCertHash = null;
         this.inboundClosed = true;
         if (sendCloseNotify & !this.alertSent) {
            try {
               this.sendAlertRecord((byte)1, (byte)0);
            } catch (IOException e) {
            }
         }

      }
   }

   /**
    * A handshaker that has not started is updated at once; otherwise the flag applies from the
    * next createHandshaker.
    */
   public synchronized void setEnableSessionCreation(boolean flag) {
      this.enableSessionCreation = flag;
      if (this.handshaker != null && !this.handshaker.isHandshakeStarted()) {
         this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      }

   }

   public synchronized boolean getEnableSessionCreation() {
      return this.enableSessionCreation;
   }

   public int getPacketBufferSize() {
      return MAX_PACKET_SIZE;
   }

   public int getApplicationBufferSize() {
      return MAX_FRAGMENT_SIZE;
   }

   /**
    * Reads the level and description bytes. A description of -1 (end of data, or the byte 255) is
    * a fatal illegal_parameter (47). A warning close_notify ends the engine with CLOSED, except
    * before the first handshake, where it is a fatal unexpected_message. Other warnings go to the
    * handshaker and ask for more input. Any other level is fatal: the failure built from the alert
    * is stored first, so sendAlert finds handshakeFailure set, shuts down without answering and
    * throws that stored failure.
    */
   private ProtoSSLEngineResult.Status handleInboundAlert(InputRecord record) throws IOException {
      ProtoSSLEngineResult.Status ret = null;
      byte alertLevel = (byte)record.read();
      byte alertDesc = (byte)record.read();
      if (alertDesc == -1) {
         this.sendAlert((byte)47, decode(""));
      }

      if (Debug.isEnabled(decode(""))) {
         Debug.staticPrint(Debug.debugKey, this.getThreadName());
         Debug.staticPrint(Debug.debugKey, decode("") + this.protocolVersion + decode(""));
         if (alertLevel == 2) {
            Debug.staticPrint(Debug.debugKey, decode(""));
         } else if (alertLevel == 1) {
            Debug.staticPrint(Debug.debugKey, decode(""));
         } else {
            Debug.staticPrint(Debug.debugKey, decode("") + (255 & alertLevel) + decode(""));
         }

         Debug.staticPrintln(Debug.debugKey, AlertMessages.alertName(alertDesc));
      }

      if (alertLevel == 1) {
         if (alertDesc == 0) {
            if (this.state == STATE_INITIAL) {
               this.sendAlert((byte)10, decode(""));
            } else {
               this.shutdown();
               ret = ProtoSSLEngineResult.Status.CLOSED;
            }
         } else {
            if (this.handshaker != null) {
               this.handshaker.handleWarningAlert(alertDesc);
            }

            ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
      } else {
         String combinedMsg = decode("") + AlertMessages.alertName(alertDesc);
         if (this.handshakeFailure == null) {
            this.handshakeFailure = AlertMessages.alertException(alertDesc, combinedMsg);
         }

         this.sendAlert((byte)10, combinedMsg);
      }

      return ret;
   }

   public void onStatusChange(boolean readyForApp) throws IOException {
   }

   public String getHostname() {
      return this.getPeerHost();
   }

   public int getPort() {
      return this.getPeerPort();
   }

   /**
    * This engine has no socket, so no local port exists.
    */
   public int getLocalPort() {
      return -1;
   }

   /**
    * Shuts down at once, with no close_notify.
    */
   public void close() {
      this.shutdown();
   }

   /**
    * Resolves the peer host by name lookup; an unknown host gives null.
    */
   public String getPeerAddress() {
      try {
         return InetAddress.getByName(this.getHostname()).getHostAddress();
      } catch (UnknownHostException e) {
         return null;
      }
   }

   /**
    * Always throws. Outside the closing states, a plain IOException first raises a fatal
    * unexpected_message, and the failure it throws comes back as an SSLException carrying the
    * original text; an SSLException raises unexpected_message (10) and any other exception
    * internal_error (80). In closing states the exception is only wrapped.
    */
   public void handleException(Exception e) throws SSLException {
      if (this.state != STATE_CLOSING && this.state != STATE_CLOSING_UNSTARTED && this.state != STATE_CLOSED) {
         boolean sslException = e instanceof SSLException;
         if (!sslException && e instanceof IOException) {
            try {
               this.sendAlertCause((byte)10, e);
            } catch (IOException ex) {
               throw (SSLException)(new SSLException(e.toString())).initCause(ex);
            }
         }

         this.sendAlertCause(sslException ? (byte)10 : (byte)80, e);
      } else {
         throw (SSLException)(new SSLException(e.toString())).initCause(e);
      }
   }

   /**
    * Wraps up to 16384 source bytes into one record, or two when needsRecordSplit holds, and
    * writes them into dst. A buffer that would push the total past the limit is left whole for the
    * next call: remaining 10000 and 8000 give 18000, so the 8000 is taken back and 10000 bytes are
    * consumed. Overflow is checked before MAC and encryption, and source positions are restored on
    * failure.
    */
   private ProtoSSLEngineResult wrapRecords(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException {
      int bytesProduced = 0;
      int bytesConsumed = 0;
      int[] srcPos = new int[src.length];

      for(int i = 0; i < src.length; ++i) {
         srcPos[i] = src[i].position();
      }

      // Total destination room, compared with the protected size of each record before it is
      // written.
      int dstLeft = 0;

      for(int i = 0; i < dst.length; ++i) {
         dstLeft += dst[i].remaining();
      }

      try {
         synchronized(this.writeLock) {
            if (!this.needsRecordSplit()) {
               for(int i = 0; i < src.length; ++i) {
                  bytesConsumed += src[i].remaining();
                  if (bytesConsumed > MAX_FRAGMENT_SIZE) {
                     bytesConsumed -= src[i].remaining();
                     break;
                  }

                  if (src[i].hasArray()) {
                     this.recordWriter.record.write(src[i].array(), src[i].position() + src[i].arrayOffset(), src[i].remaining());
                     src[i].position(src[i].position() + src[i].remaining());
                  } else {
                     byte[] ba = new byte[src[i].remaining()];
                     src[i].get(ba, 0, ba.length);
                     this.recordWriter.record.write(ba);
                  }
               }

               if (this.recordWriter.record.exceeds(dstLeft, this.outboundMac, this.outboundCipher)) {
                  this.recordWriter.record.reset();
                  throw new BufferOverflowException();
               }

               this.recordWriter.record.writeRecord(this.outboundMac);
               this.recordWriter.record.encrypt(this.outboundCipher);
               bytesProduced = this.recordWriter.record.fillBuffers(dst, true);
            } else {
               int dataLength = 0;

               for(int i = 0; i < src.length; ++i) {
                  dataLength += src[i].remaining();
                  if (dataLength > MAX_FRAGMENT_SIZE) {
                     dataLength -= src[i].remaining();
                     break;
                  }
               }

               // The first byte goes into a record of its own, the rest into a second record
               if (dataLength > 1) {
                  // Both records must fit before either is written: each needs its padded payload
                  // plus MAC and a 5-byte header, so padded lengths of 21 and 120 need 151 bytes.
                  int padded1 = this.outboundCipher.paddedLength(1 + this.outboundMac.getMacSize());
                  int padded2 = this.outboundCipher.paddedLength(dataLength - 1 + this.outboundMac.getMacSize());
                  if (dstLeft < padded1 + 5 + (padded2 + 5)) {
                     this.recordWriter.record.reset();
                     throw new BufferOverflowException();
                  }

                  // The single byte comes from the first source that still has data; the loop
                  // below then takes what remains.
                  for(int i = 0; i < src.length; ++i) {
                     if (src[i].remaining() > 0) {
                        ++bytesConsumed;
                        this.recordWriter.record.write(src[i].get(src[i].position()));
                        src[i].position(src[i].position() + 1);
                        break;
                     }
                  }

                  if (this.recordWriter.record.exceeds(dstLeft, this.outboundMac, this.outboundCipher)) {
                     this.recordWriter.record.reset();
                     throw new BufferOverflowException();
                  }

                  this.recordWriter.record.writeRecord(this.outboundMac);
                  this.recordWriter.record.encrypt(this.outboundCipher);
                  bytesProduced += this.recordWriter.record.fillBuffers(dst, false);
               }

               for(int i = 0; i < src.length; ++i) {
                  bytesConsumed += src[i].remaining();
                  if (bytesConsumed > MAX_FRAGMENT_SIZE) {
                     bytesConsumed -= src[i].remaining();
                     break;
                  }

                  if (src[i].hasArray()) {
                     this.recordWriter.record.write(src[i].array(), src[i].position() + src[i].arrayOffset(), src[i].remaining());
                     src[i].position(src[i].position() + src[i].remaining());
                  } else {
                     byte[] ba = new byte[src[i].remaining()];
                     src[i].get(ba, 0, ba.length);
                     this.recordWriter.record.write(ba);
                  }
               }

               if (this.recordWriter.record.exceeds(dstLeft, this.outboundMac, this.outboundCipher)) {
                  this.recordWriter.record.reset();
                  throw new BufferOverflowException();
               }

               this.recordWriter.record.writeRecord(this.outboundMac);
               this.recordWriter.record.encrypt(this.outboundCipher);
               bytesProduced += this.recordWriter.record.fillBuffers(dst, true);
            }

            // Any wrapped application record counts as the first one sent under the current
            // cipher.
            if (this.needFirstRecord) {
               this.needFirstRecord = false;
            }
         }
      } catch (IOException e) {
         this.handleException(e);

         for(int i = 0; i < src.length; ++i) {
            src[i].position(srcPos[i]);
         }
      } catch (RuntimeException e) {
         // Sources are rewound so none of the offered data counts as consumed; a
         // BufferOverflowException, thrown by the room checks above, becomes BUFFER_OVERFLOW.
         for(int i = 0; i < src.length; ++i) {
            src[i].position(srcPos[i]);
         }

         if (e instanceof BufferOverflowException) {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
         }

         this.handleException(e);
      }

      return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, bytesConsumed, bytesProduced);
   }

   public OpaqueBytes getSessionIdentifier() {
      return this.sessionId;
   }

   public boolean isSecureRenegotiation() {
      return this.secureRenegotiation;
   }

   public void setSecureRenegotiation(boolean secure) {
      this.secureRenegotiation = secure;
   }

   public byte[] getClientVerifyData() {
      return this.clientVerifyData;
   }

   public byte[] getServerVerifyData() {
      return this.serverVerifyData;
   }

   /**
    * Both verify-data setters keep their own copy of the array.
    */
   public void setClientVerifyData(byte[] verifyData) {
      this.clientVerifyData = new byte[verifyData.length];
      System.arraycopy(verifyData, 0, this.clientVerifyData, 0, verifyData.length);
   }

   public void setServerVerifyData(byte[] verifyData) {
      this.serverVerifyData = new byte[verifyData.length];
      System.arraycopy(verifyData, 0, this.serverVerifyData, 0, verifyData.length);
   }

   public byte[] getPeerCertHash() {
      return this.peerCertHash;
   }

   /**
    * Null clears the stored hash; anything else is copied.
    */
   public void setPeerCertHash(byte[] certHash) {
      if (certHash == null) {
         this.peerCertHash = null;
         return;
      }
      this.peerCertHash = new byte[certHash.length];
      System.arraycopy(certHash, 0, this.peerCertHash, 0, certHash.length);
   }

   // Decodes an obfuscated string constant
   private static String decode(String value) {
      // Same position-keyed XOR as the property routine in the static initializer, with its own
      // five values.
      char[] array = value.toCharArray();

      for(int i = 0; i < array.length; ++i) {
         switch(i % 5) {
         case 0:
            array[i] = (char)(array[i] ^ 47);
            break;
         case 1:
            array[i] = (char)(array[i] ^ 99);
            break;
         case 2:
            array[i] = (char)(array[i] ^ 53);
            break;
         case 3:
            array[i] = (char)(array[i] ^ 34);
            break;
         default:
            array[i] = (char)(array[i] ^ 93);
            break;
         }
      }

      return new String(array);
   }
}
