package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

/**
 * Ends one scan: the scan screen or the system's scan service broadcasts "BarcodeResultAction" with the
 * code read ("code"), or without one when cancelled ("timeout" true when its time ran out). This hands it
 * to the caller's callback, stops listening and frees the scanner for the next scan.
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "BarcodeResultAction", CODE = "code", TIMEOUT = "timeout";
    private final OnBarcodeCallBack callback;
    private final Context mContext;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callback, Context context) {
        this.callback = callback;
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LogUtil.e(getClass(), e);
        }
        ServiceLock.freeService();
        String code = intent.getStringExtra(CODE);
        try {
            if (code != null) {
                callback.onScanResult(code);
            } else if (intent.getBooleanExtra(TIMEOUT, false)) {
                callback.onTimeout();
            } else {
                callback.onCancel();
            }
        } catch (RemoteException e) {
            LogUtil.e(getClass(), e);
        }
    }
}
