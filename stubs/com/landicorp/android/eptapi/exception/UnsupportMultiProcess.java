// Stand-in for the LANDI SDK's exception of the same name (the SDK is not served by any registry).
package com.landicorp.android.eptapi.exception;

/** Thrown by DeviceService.login when the device service was logged in from another process of this application. */
public class UnsupportMultiProcess extends Exception {
    public UnsupportMultiProcess(String message) {
        super(message);
    }
}
