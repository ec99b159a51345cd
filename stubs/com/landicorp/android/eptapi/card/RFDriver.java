// Stand-in for the LANDI SDK's contactless (RF) card reader driver (the SDK is not served by any registry).
package com.landicorp.android.eptapi.card;

/** The contactless reader, e.g. {@code new RFDriver("RF")}. */
public class RFDriver extends CpuCardDriver<RFDriver> {
    public RFDriver(String deviceName) {
        super(deviceName);
    }
}
