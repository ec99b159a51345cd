// Stand-in for the LANDI SDK's exception of the same name (the SDK is not served by any registry).
package com.landicorp.android.eptapi.exception;

/** Thrown by DeviceService.login when another application holds the device service. */
public class ServiceOccupiedException extends Exception {
    public ServiceOccupiedException(String message) {
        super(message);
    }
}
