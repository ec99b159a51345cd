// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): the service's answer to an accepted upload.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
    public final int statusCode;
    public final String requestId;

    public PostLogResult(int statusCode, String requestId) {
        this.statusCode = statusCode;
        this.requestId = requestId;
    }
}
