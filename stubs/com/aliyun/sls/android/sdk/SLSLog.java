// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): its debug log switch; when on, the client logs each upload's outcome.
package com.aliyun.sls.android.sdk;

public class SLSLog {
    static volatile boolean enabled;

    public static void enableLog() {
        enabled = true;
    }
}
