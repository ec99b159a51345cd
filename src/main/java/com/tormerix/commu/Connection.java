package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;

/** A connection Commu runs a request over: init, connect, send, receive (repeatable), disconnect. */
public interface Connection {
	/** Takes the peer's address from params, or from commu.xml when params is null. */
	void init(Context context, CommuParams params) throws InitException;

	void connect() throws ConnectException;

	void send(byte[] data) throws ConnectException;

	/** Reads one response message. */
	byte[] receive() throws ConnectException;

	/** Closes the connection; nothing to do when it never opened. */
	void disconnect() throws ConnectException;
}
