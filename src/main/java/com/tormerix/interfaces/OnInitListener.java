package com.tormerix.interfaces;

/** Told when ServiceManager.forceinit has rebuilt the device services. */
public interface OnInitListener {
    void onSucc();
}
