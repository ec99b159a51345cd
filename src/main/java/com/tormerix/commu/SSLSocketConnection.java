/*
 * Adds TLS to the plain socket connection, and the order of calls matters. init first runs the
 * parent's settings read and then builds the socket factory. connect first opens the TCP socket
 * through the parent and then puts TLS over it. A certificate from the params, or from commu.xml
 * when params are null, becomes the only entry of an in-memory trust store. Without one, the
 * platform's default factory and its trusted CAs are used.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket connection under TLS. It trusts the certificate given as cer (params or commu.xml),
 * else the system's CAs, and checks that the certificate names the peer's address.
 */
public class SSLSocketConnection extends SocketConnection implements SSLConnection {
	/**
	 * Set by init and null until then; a connect without it throws inside the try and ends as
	 * ConnectException 3.
	 */
	private SSLSocketFactory factory;

	@Override
	public void init(Context context, CommuParams params) throws InitException {
		super.init(context, params);
		try {
			// When params are given, cer comes only from them, even if null; commu.xml is read
			// only when params is null.
			String cer = params != null ? params.getCer() : new XMLmanager().getNodeString(context, "commu.xml", "cer");
			// A null or empty cer means the default factory is used, and the early return skips
			// building the custom trust store.
			if (cer == null || cer.isEmpty()) {
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				return;
			}
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore, which must happen before any
			// entry can be set.
			trusted.load(null, null);
			// The PEM text is parsed from ASCII bytes; a malformed certificate throws here and is
			// reported as InitException 1.
			trusted.setCertificateEntry("peer", CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cer.getBytes(StandardCharsets.US_ASCII))));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext tls = SSLContext.getInstance("TLS");
			// No key managers, so the client presents no certificate of its own; the trust
			// managers accept only chains to the one stored certificate.
			tls.init(null, tmf.getTrustManagers(), null);
			factory = tls.getSocketFactory();
		} catch (Exception e) {
			throw new InitException(1, "certificate: " + e);
		}
	}

	@Override
	public void connect() throws ConnectException {
		super.connect();
		try {
			// Wraps the already connected plain socket; autoClose true makes closing the TLS
			// socket close the TCP one too. Replacing the field sends later send, receive and
			// disconnect calls through TLS.
			SSLSocket ssl = (SSLSocket) factory.createSocket(socket, ip, port, true);
			socket = ssl;
			SSLParameters sslParams = ssl.getSSLParameters();
			// HTTPS endpoint identification makes the handshake also check that the certificate
			// names ip, not only that the chain is trusted.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// Handshaking now makes certificate or name failures surface here as ConnectException
			// 3 rather than on the first send.
			ssl.startHandshake();
		} catch (Exception e) {
			throw new ConnectException(3, "TLS " + ip + ":" + port + ": " + e);
		}
	}
}
