package com.tormerix.utils;

import android.os.SystemProperties;

import com.tormerix.log.LogUtil;

/** TLV parsing, small conversions, the terminal's system properties and its transaction flag. */
public class AppUtil {
    /** Set to "1" while a card or PIN transaction runs, so the terminal's system holds back its own screens. */
    private static final String TRANS_PROP = "sys.pos.transaction";

    /**
     * The BER-TLV item at {@code i}: {tag, value offset (absolute), value length}; null when the tag or length
     * runs past the data. Tags of one or two bytes; lengths of one byte, or 0x81/0x82 with one or two more.
     */
    public static short[] TLVParse(byte[] data, int i) {
        if (data == null || i < 0 || i >= data.length) {
            return null;
        }
        int tag = data[i++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            if (i >= data.length) {
                return null;
            }
            tag = (tag << 8) | (data[i++] & 0xFF);
        }
        if (i >= data.length) {
            return null;
        }
        int len = data[i++] & 0xFF;
        if (len > 0x80) {
            int n = len - 0x80;
            if (n > 2 || i + n > data.length) {
                return null;
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (data[i++] & 0xFF);
            }
        }
        return new short[]{(short) tag, (short) i, (short) len};
    }

    public static byte[] shortToByte2(short s) {
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    public static String fillZeroLeft(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static String getProp(String key, String def) {
        String v = SystemProperties.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void setProp(String key, String value) {
        try {
            SystemProperties.set(key, value);
        } catch (RuntimeException e) {
            LogUtil.e(AppUtil.class, e);
        }
    }

    /** True when the secure processor's version (e.g. "3.5.4") is below 3.5.6, whose PIN pad has 12 keys. */
    public static boolean ifSpVersionDown356(String spVersion) {
        if (spVersion == null) {
            return false;
        }
        String[] p = spVersion.replaceAll("[^0-9.]", "").split("\\.");
        int[] v = new int[3];
        for (int k = 0; k < 3 && k < p.length; k++) {
            v[k] = p[k].isEmpty() ? 0 : Integer.parseInt(p[k]);
        }
        return v[0] * 10000 + v[1] * 100 + v[2] < 30506;
    }

    public static void TransStart() {
        setProp(TRANS_PROP, "1");
    }

    public static void TransEnd() {
        setProp(TRANS_PROP, "0");
    }
}
