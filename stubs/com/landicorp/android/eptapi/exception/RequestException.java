// Stand-in for the terminal vendor SDK's exception of the same name (the SDK is not served by any registry).
package com.landicorp.android.eptapi.exception;

/** Thrown when the device service refuses or cannot carry out a request. */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
