package com.tormerix.database.exception;

/** A DataBaseManager failure: not initialised, or database.xml missing or unreadable. */
public class BwDatabaseException extends Exception {
	public BwDatabaseException(String message) {
		super(message);
	}

	public BwDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
