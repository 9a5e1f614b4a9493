/*
 * Supplies Apache HttpClient with TLS sockets from one SSLContext, built in the constructor with
 * the trust manager defined there. createSocket(), connectSocket and the layered createSocket all
 * draw on that context's socket factory. connectSocket binds if asked, connects with the
 * connection timeout from the params and then sets the read timeout from them.
 */
package com.dorvitor.android.http.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https socket factory that accepts a self-signed certificate, for the
 * preprod server
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private final SSLContext mSslContext;

	public EasySSLSocketFactory() throws Exception {
		mSslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and the null SecureRandom lets
		// the provider use its default source.
		mSslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
	}

	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		// A socket handed in, normally the one from createSocket(), is reused; otherwise a fresh
		// one is made here.
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
		// Binding happens only when a local address or a positive port is requested; a negative
		// port becomes 0 so the system picks one.
		if (localAddress != null || localPort > 0)
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslsock;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	/**
	 * Layers TLS over an already connected socket, and autoClose decides whether closing the TLS
	 * socket also closes the one beneath it.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
