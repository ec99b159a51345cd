// Stand-in for the LANDI SDK's byte-array out-parameter holder (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

public class BytesBuffer {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
