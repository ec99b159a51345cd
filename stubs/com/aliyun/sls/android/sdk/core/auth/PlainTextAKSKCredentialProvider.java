// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): an access key id and
// secret given as plain text. The local log service stand-in checks no signature, so they are not sent.
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider {
    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
    }
}
