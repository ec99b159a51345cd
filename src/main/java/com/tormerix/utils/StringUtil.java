package com.tormerix.utils;

/** Hex text of bytes for logs. */
public class StringUtil {
    public static String toHexString(byte[] b) {
        return toHexString(b, true);
    }

    /** {@code spaced}: one space between bytes. */
    public static String toHexString(byte[] b, boolean spaced) {
        return spaced ? BCDHelper.hex2DebugHexString(b, b.length) : BCDHelper.bcdToString(b, 0, b.length);
    }
}
