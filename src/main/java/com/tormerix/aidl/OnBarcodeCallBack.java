package com.tormerix.aidl;

import android.os.RemoteException;

/** The end of one scan: the code read, or none (cancelled, or the scan's time ran out). */
public interface OnBarcodeCallBack {
    void onScanResult(String code) throws RemoteException;

    void onCancel() throws RemoteException;

    void onTimeout() throws RemoteException;
}
