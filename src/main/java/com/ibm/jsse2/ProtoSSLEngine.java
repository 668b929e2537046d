/*
 * Declares an abstract engine shaped like javax.net.ssl.SSLEngine, for driving a TLS connection
 * over ByteBuffers instead of sockets. wrap and unwrap return ProtoSSLEngineResult, whose single
 * status also carries the handshake step. The type also adds onStatusChange and getLocalPort.
 * HandshakeContext hands out instances through createProtoSSLEngine, because its
 * engineCreateSSLEngine methods throw.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public abstract class ProtoSSLEngine {
   public abstract void setUseClientMode(boolean useClientMode);

   public abstract boolean getUseClientMode();

   public abstract boolean isHandshaking();

   public abstract SSLSession getSession();

   public abstract void setNeedClientAuth(boolean need);

   public abstract boolean getNeedClientAuth();

   public abstract void setWantClientAuth(boolean want);

   public abstract boolean getWantClientAuth();

   public abstract String[] getSupportedCipherSuites();

   public abstract void setEnabledCipherSuites(String[] suites);

   public abstract String[] getEnabledCipherSuites();

   public abstract String[] getSupportedProtocols();

   public abstract void setEnabledProtocols(String[] protocols);

   public abstract String[] getEnabledProtocols();

   public abstract void beginHandshake();

   public abstract ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

   /**
    * In the array forms, output may be spread over several destination buffers, as
    * InboundBuffer.drainTo does for queued records.
    */
   public abstract ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

   public abstract ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

   public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

   public abstract Runnable getDelegatedTask();

   public abstract String getPeerHost();

   public abstract int getPeerPort();

   public abstract boolean isInboundDone();

   public abstract boolean isOutboundDone();

   public abstract void closeOutbound();

   public abstract void closeInbound();

   public abstract void setEnableSessionCreation(boolean flag);

   public abstract boolean getEnableSessionCreation();

   public abstract int getPacketBufferSize();

   public abstract int getApplicationBufferSize();

   public abstract void onStatusChange(boolean readyForApp) throws IOException;

   public abstract int getLocalPort();
}
