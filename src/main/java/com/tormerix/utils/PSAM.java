package com.tormerix.utils;

/** Byte helpers of the MAC computations. */
public class PSAM {
    /** Byte-wise XOR over a's length (b's missing bytes count as 0). */
    public static byte[] XOR(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ (i < b.length ? b[i] : 0));
        }
        return r;
    }

    public static String bytes2HexString(byte[] b) {
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    public static byte[] hexString2Bytes(String s) {
        return BCDHelper.stringToBcd(s, s.length());
    }

    /** Bytes from {@code start} up to (not including) {@code end}. */
    public static byte[] subByte(byte[] b, int start, int end) {
        byte[] r = new byte[end - start];
        System.arraycopy(b, start, r, 0, end - start);
        return r;
    }
}
