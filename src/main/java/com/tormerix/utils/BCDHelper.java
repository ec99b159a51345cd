package com.tormerix.utils;

/** Packed BCD / hex digits and bytes. */
public class BCDHelper {
    /** The first {@code len} hex digits of {@code s} packed two to a byte (an odd last digit gets a 0 after it). */
    public static byte[] stringToBcd(String s, int len) {
        if (s == null || len < 0 || len > s.length()) {
            return null;
        }
        byte[] b = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i++) {
            b[i / 2] |= Character.digit(s.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
        }
        return b;
    }

    /** Upper-case hex of {@code len} bytes from {@code off}. */
    public static String bcdToString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; b != null && i < off + len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex of the first {@code len} bytes, space-separated, for logs. */
    public static String hex2DebugHexString(byte[] b, int len) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < b.length; i++) {
            sb.append(String.format("%02X ", b[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    /** True when {@code len} bytes of a from aOff equal those of b from bOff. */
    public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }
}
