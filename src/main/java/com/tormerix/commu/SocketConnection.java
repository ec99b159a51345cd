/*
 * Carries one message at a time over a TCP socket. init reads the peer's address and timeout,
 * connect opens the socket, send and receive frame each message, and disconnect closes it. Framing
 * is chosen on every call: if Commu's singleton holds a DataProcessListener it packs and unpacks,
 * and otherwise a two-byte big-endian length comes before the bytes. The fields are protected so
 * the TLS subclass can read the address and swap in its own socket after connect.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.DataProcessListener;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP socket to the peer. Messages are framed by Commu's DataProcessListener, or by a 2-byte length. */
public class SocketConnection implements Connection {
	protected String ip;
	protected int port;
	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout; 0 means waiting
	 * without limit for both.
	 */
	protected int timeout;
	protected Socket socket;

	@Override
	public void init(Context context, CommuParams params) throws InitException {
		try {
			// Params, when given, replace commu.xml entirely; a missing or non-numeric port or
			// timeout in the XML makes parseInt throw, reported as InitException 1.
			if (params != null) {
				ip = params.getIp();
				port = params.getPort();
				timeout = params.getTimeout();
			} else {
				XMLmanager xml = new XMLmanager();
				ip = xml.getNodeString(context, "commu.xml", "ip");
				port = xml.getNodeInt(context, "commu.xml", "port");
				timeout = xml.getNodeInt(context, "commu.xml", "timeout");
			}
		} catch (Exception e) {
			throw new InitException(1, "commu.xml: " + e);
		}
	}

	@Override
	public void connect() throws ConnectException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeout);
			// With the read timeout set, a receive that waits longer throws, which ends as
			// ConnectException 5.
			socket.setSoTimeout(timeout);
		} catch (Exception e) {
			throw new ConnectException(3, "connect " + ip + ":" + port + ": " + e);
		}
	}

	@Override
	public void send(byte[] data) throws ConnectException {
		// Looked up on each call, so a listener set on Commu after connect still applies.
		DataProcessListener process = Commu.getInstence().getDataProcessListener();
		try {
			byte[] out;
			if (process != null) {
				out = process.packData(data);
			} else {
				// The length field holds 0 to 65535. Example: 300 bytes give out[0] 0x01 and
				// out[1] 0x2C, followed by the 300 bytes.
				out = new byte[data.length + 2];
				out[0] = (byte) (data.length >> 8);
				out[1] = (byte) data.length;
				System.arraycopy(data, 0, out, 2, data.length);
			}
			// The whole frame is written in one call and flushed, so it has left before receive
			// starts waiting for the answer.
			socket.getOutputStream().write(out);
			socket.getOutputStream().flush();
		} catch (Exception e) {
			throw new ConnectException(4, "send: " + e);
		}
	}

	@Override
	public byte[] receive() throws ConnectException {
		DataProcessListener process = Commu.getInstence().getDataProcessListener();
		try {
			InputStream in = socket.getInputStream();
			if (process != null) {
				return process.unpackData(in);
			}
			DataInputStream data = new DataInputStream(in);
			// Reads the two-byte big-endian length, then readFully blocks until that many bytes
			// arrive. A stream that ends early throws EOFException, reported as code 5. A length
			// of 0 gives an empty array.
			byte[] message = new byte[data.readUnsignedShort()];
			data.readFully(message);
			return message;
		} catch (Exception e) {
			throw new ConnectException(5, "receive: " + e);
		}
	}

	@Override
	public void disconnect() throws ConnectException {
		// Disconnect before any connect does nothing.
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			throw new ConnectException(6, "disconnect: " + e);
		}
	}
}
