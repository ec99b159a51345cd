// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): the log client. It posts
// a log group as JSON with okhttp to http://PROJECT.ENDPOINT/logstores/STORE/shards/lb (the log service's
// put-logs call), retries network failures, and reports the outcome through the callback.
package com.aliyun.sls.android.sdk;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts one log group per call as JSON over okhttp, retries network failures, and reports the
 * outcome through the callback.
 */
public class LOGClient {
    private final String endpoint;
    private final OkHttpClient http;
    private final int maxErrorRetry;

    /**
     * The credentials are ignored here, so requests carry no signature, unlike the log service's
     * put-logs API, which expects requests signed with the access key.
     */
    public LOGClient(String endpoint, PlainTextAKSKCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = endpoint;
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(conf.maxConcurrentRequest);
        http = new OkHttpClient.Builder().dispatcher(dispatcher)
                .connectTimeout(conf.connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS).build();
        maxErrorRetry = conf.maxErrorRetry;
    }

    public void asyncPostLog(final PostLogRequest request, final CompletedCallback<PostLogRequest, PostLogResult> callback)
            throws LogException {
        Request post;
        try {
            byte[] body = request.mLogGroup.LogGroupToJsonString().getBytes(StandardCharsets.UTF_8);
            post = new Request.Builder()
                    .url("http://" + request.mProject + "." + endpoint + "/logstores/" + request.mLogStoreName + "/shards/lb")
                    .header("x-log-apiversion", "0.6.0")
                    .header("x-log-bodyrawsize", String.valueOf(body.length))
                    .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        } catch (Exception e) {
            throw new LogException("LogClientError", e.toString(), e);
        }
        http.newCall(post).enqueue(new Callback() {
            private int retries = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                if (retries++ < maxErrorRetry) {
                    call.clone().enqueue(this);
                } else {
                    done(request, null, new LogException("LogClientError", e.toString(), e), callback);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String text = r.body().string();
                    if (r.isSuccessful()) {
                        done(request, new PostLogResult(r.code(), r.header("x-log-requestid")), null, callback);
                    } else {
                        JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                        done(request, null, new LogException(error.optString("errorCode", "HTTP " + r.code()),
                                error.optString("errorMessage", text), null), callback);
                    }
                } catch (org.json.JSONException e) {
                    done(request, null, new LogException("LogClientError", e.toString(), e), callback);
                }
            }
        });
    }

    private static void done(PostLogRequest request, PostLogResult result, LogException error,
                             CompletedCallback<PostLogRequest, PostLogResult> callback) {
        if (SLSLog.enabled) {
            android.util.Log.i("SLSLog", request.mLogStoreName + ": " + (error == null ? "posted" : error.getMessage()));
        }
        if (error == null) {
            callback.onSuccess(request, result);
        } else {
            callback.onFailure(request, error);
        }
    }
}
