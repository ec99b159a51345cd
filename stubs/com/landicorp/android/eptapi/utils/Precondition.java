// Stand-in for the LANDI SDK's argument checks (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

public class Precondition {
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("empty argument");
        }
    }
}
