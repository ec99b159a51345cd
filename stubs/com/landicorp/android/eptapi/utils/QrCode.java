// Stand-in for the LANDI SDK's QR code description (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

public class QrCode {
    private final String content;
    private final int errorLevel;

    /** {@code errorLevel}: the error correction level, 0 (L) to 3 (H). */
    public QrCode(String content, int errorLevel) {
        this.content = content;
        this.errorLevel = errorLevel;
    }

    public String getContent() {
        return content;
    }

    public int getErrorLevel() {
        return errorLevel;
    }
}
