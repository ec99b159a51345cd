/*
 * Wraps android.util.Log behind one switch: before openLog every call does nothing, and after it
 * messages are tagged with the caller's simple class name.
 */
package com.tormerix.log;

import android.util.Log;

/** The SDK's log: silent until openLog(), tagged with the calling class. */
public class LogUtil {
    /**
     * Volatile so openLog on one thread is seen by logging on others; nothing sets it back to
     * false.
     */
    private static volatile boolean open = false;

    public static void openLog() {
        open = true;
    }

    public static void i(Class<?> cls, String msg) {
        if (open) {
            // String.valueOf turns a null message into the text null.
            Log.i(tag(cls), String.valueOf(msg));
        }
    }

    public static void e(Class<?> cls, String msg) {
        if (open) {
            Log.e(tag(cls), String.valueOf(msg));
        }
    }

    public static void e(Class<?> cls, Throwable t) {
        if (open) {
            Log.e(tag(cls), String.valueOf(t), t);
        }
    }

    private static String tag(Class<?> cls) {
        // A null class falls back to a fixed tag.
        return cls == null ? "tormerix" : cls.getSimpleName();
    }
}
