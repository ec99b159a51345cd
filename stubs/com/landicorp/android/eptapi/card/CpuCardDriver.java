// Stand-in for the LANDI SDK's CPU card reader driver (the SDK is not served by any registry).
package com.landicorp.android.eptapi.card;

/**
 * A CPU card reader the EMV flow reads the card through, named as the terminal names it.
 *
 * @param <T> the driver's own type
 */
public abstract class CpuCardDriver<T extends CpuCardDriver<T>> {
    private final String deviceName;

    protected CpuCardDriver(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
