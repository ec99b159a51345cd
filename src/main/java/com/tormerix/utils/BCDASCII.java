package com.tormerix.utils;

/** ASCII hex digits to packed BCD bytes and back. */
public class BCDASCII {
    /**
     * Packs {@code len} ASCII hex digits from {@code off} into {@code out} at {@code outOff}; with an odd
     * count, {@code padLeft} puts the filling 0 before the digits, otherwise after them.
     */
    public static void fromASCIIToBCD(byte[] ascii, int off, int len, byte[] out, int outOff, boolean padLeft) {
        int shift = padLeft && len % 2 == 1 ? 1 : 0;
        for (int i = 0; i < len; i++) {
            int p = i + shift;
            out[outOff + p / 2] |= Character.digit(ascii[off + i], 16) << (p % 2 == 0 ? 4 : 0);
        }
    }

    public static byte[] fromASCIIToBCD(byte[] ascii, int off, int len, boolean padLeft) {
        byte[] out = new byte[(len + 1) / 2];
        fromASCIIToBCD(ascii, off, len, out, 0, padLeft);
        return out;
    }

    public static String bytesToHexString(byte[] b, int len) {
        return BCDHelper.bcdToString(b, 0, len);
    }
}
