package com.tormerix.exception;

/** Thrown by ServiceManager's getters when a device service cannot be handed out. */
public class AidlServiceException extends Exception {
    public AidlServiceException(String message) {
        super(message);
    }
}
