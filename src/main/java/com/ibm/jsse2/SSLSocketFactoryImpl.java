/*
 * Client socket factory that passes the same HandshakeContext, default or supplied by package
 * code, to every SslSocketImpl it creates. The overloads differ only in how the socket is
 * connected: not at all, to a host name or address, from a given local address and port, or
 * layered over an existing socket. Both cipher suite queries call CipherSuiteList.initialize
 * first; the default suites come from the getFallback list and the supported suites from the
 * getDefault list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SSLSocketFactoryImpl extends SSLSocketFactory {
	private static HandshakeContext defaultConfig;
	/**
	 * Shared by every socket this factory creates, so they all use the same context.
	 */
	private HandshakeContext config;

	public SSLSocketFactoryImpl() {
		this.config = HandshakeContext.getDefault();
	}
	SSLSocketFactoryImpl(HandshakeContext config) {
		this.config = config;
	}

	/**
	 * Returns an unconnected socket, to be connected later by the caller.
	 */
	public Socket createSocket() { return new SslSocketImpl(config); }
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException { return new SslSocketImpl(config, host, port); }
	/**
	 * Layers over an already connected socket s; autoClose is passed on so the new socket can know
	 * whether closing it should also close s.
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return new SslSocketImpl(config, s, host, port, autoClose); }
	public Socket createSocket(InetAddress address, int port) throws IOException { return new SslSocketImpl(config, address, port); }
	public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException { return new SslSocketImpl(config, host, port, clientAddress, clientPort); } 
	public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException { return new SslSocketImpl(config, address, port, clientAddress, clientPort); }

	public String[] getDefaultCipherSuites() {
		CipherSuiteList.initialize();
		return CipherSuiteList.getFallback().getNames();
	}
	public String[] getSupportedCipherSuites() {
		CipherSuiteList.initialize();
		return CipherSuiteList.getDefault().getNames();
	}
}
