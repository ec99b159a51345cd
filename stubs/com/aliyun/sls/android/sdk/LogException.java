// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): a failed request, with the service's error code.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {
    public LogException(String errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
