package com.tormerix.aidl;

import android.os.RemoteException;

/** PIN entry on the PIN pad: the keyboard shown, each key, the PIN block (or none), cancel and errors. */
public interface OnPinInputListener {
    /** {@code pinBlock}: hex of the encrypted PIN block as bytes, null with {@code noPin} when confirmed empty. */
    void onConfirm(byte[] pinBlock, boolean noPin) throws RemoteException;

    void onPinpadShow(byte[] keys) throws RemoteException;

    void onInput(int count, int keyCode) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int errorCode) throws RemoteException;
}
