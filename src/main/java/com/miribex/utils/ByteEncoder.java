package com.miribex.utils;

import android.util.Base64;

/** The text form of binary data sent to the invoice apps: Base64 on one line. */
public class ByteEncoder {
    private static final ByteEncoder instance = new ByteEncoder();

    public static ByteEncoder getInstance() {
        return instance;
    }

    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
