// Stand-in for the LANDI SDK's boolean out-parameter holder (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

public class BooleanBuffer {
    private boolean data;

    public boolean getData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }
}
