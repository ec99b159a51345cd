// Stand-in for the LANDI SDK's exception of the same name (the SDK is not served by any registry).
package com.landicorp.android.eptapi.exception;

/** Thrown by DeviceService.login when this application is already logged in to the device service. */
public class ReloginException extends Exception {
    public ReloginException(String message) {
        super(message);
    }
}
