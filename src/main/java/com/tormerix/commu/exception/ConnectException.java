package com.tormerix.commu.exception;

/** A failure of a Commu connection, with the error code passed to CommuListener.OnError. */
public class ConnectException extends Exception {
	private final int errorCode;

	public ConnectException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
