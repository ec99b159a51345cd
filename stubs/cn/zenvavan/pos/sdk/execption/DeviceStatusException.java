// Stand-in for the WangPos SDK's exception of the same name (the SDK is not served by any registry).
package cn.zenvavan.pos.sdk.execption;

/** A device or its service is not in a state to serve the call. */
public class DeviceStatusException extends RuntimeException {
    public DeviceStatusException(String message) {
        super(message);
    }
}
