package com.tormerix.commu.exception;

/** A failure of a Commu connection, with the error code passed to CommuListener.OnError. */
public class InitException extends Exception {
	private final int errorCode;

	public InitException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
