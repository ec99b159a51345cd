/*
 * Formats the current time as 14 digits, year through seconds, using US-locale digits.
 */
package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timestamp {
    /** Now, as yyyyMMddHHmmss. */
    public static String GetTimesTamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
