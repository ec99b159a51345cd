package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/** Where the terminal is, as the location service reports it. */
public interface OnGpsCallBack {
    void onGetGps(GpsSource gps);

    void onError(String message);
}
