// Stand-in for the LANDI SDK's byte helpers (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

public class BytesUtil {
    /** "9F02" gives {0x9F, 0x02}; an odd-length or non-hex string is refused. */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** Upper-case hex of the bytes. */
    public static String bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] toGBK(String text) {
        return StringUtil.getGBK(text);
    }
}
