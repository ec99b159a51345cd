// Stand-in for the LANDI SDK's contact (inserted) card reader driver (the SDK is not served by any registry).
package com.landicorp.android.eptapi.card;

/** The contact reader, e.g. {@code new InsertDriver("USERCARD")}. */
public class InsertDriver extends CpuCardDriver<InsertDriver> {
    public InsertDriver(String deviceName) {
        super(deviceName);
    }
}
