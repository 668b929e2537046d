/*
 * Server socket factory that hands the same HandshakeContext to every SslServerSocketImpl it
 * creates, either the default one or one supplied by package code. Methods given only a port use a
 * backlog of 50. Both cipher suite queries call CipherSuiteList.initialize first; the default
 * suites come from the getFallback list and the supported suites from the getDefault list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
	private static final int DEFAULT_BACKLOG = 50;
	/**
	 * Shared by every socket this factory creates.
	 */
	private HandshakeContext config;
	
	public SSLServerSocketFactoryImpl() {
		this.config = HandshakeContext.getDefault();
	}
	SSLServerSocketFactoryImpl(HandshakeContext config) {
		this.config = config;
	}

	/**
	 * Returns an unbound server socket, to be bound later by the caller.
	 */
	public ServerSocket createServerSocket() throws IOException { return new SslServerSocketImpl(config); }
	public ServerSocket createServerSocket(int port) throws IOException { return new SslServerSocketImpl(port, DEFAULT_BACKLOG, config); }
	public ServerSocket createServerSocket(int port, int backlog) throws IOException { return new SslServerSocketImpl(port, backlog, config); }
	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException { return new SslServerSocketImpl(port, backlog, ifAddress, config); }

	public String[] getDefaultCipherSuites() {
		CipherSuiteList.initialize();
		return CipherSuiteList.getFallback().getNames();
	}
	public String[] getSupportedCipherSuites() {
		CipherSuiteList.initialize();
		return CipherSuiteList.getDefault().getNames();
	}
}
