package com.tormerix.aidl;

/** The course of one print job. */
public interface OnPrinterListener {
    void onStart();

    void onFinish();

    void onError(int errorCode, String message);
}
