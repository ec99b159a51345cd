package com.galsaVo;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment gateway's four requests: each POSTs its JSON to the URL the page gave and answers on
 * okhttp's thread. A 2xx JSON reply goes to onSuccess; any other reply goes to onFailure, as the
 * reply when it holds resMsg, else as null (nothing usable came back, e.g. the server is down).
 */
public class PayReq {
    private static final String TAG = "PayReq";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** A pay request for a scanned customer code; encryptParams go along as a field of the request. */
    public static void sendPayReverseReqNew(String url, JSONObject data, JSONObject encryptParams, PayReqCallback callback) {
        post(url, withEncryptParams(data, encryptParams), callback);
    }

    /** Asks for a pay code (reply field qrcode) the customer scans. */
    public static void fetchPayCodeReq(String url, JSONObject data, JSONObject encryptParams, PayReqCallback callback) {
        post(url, withEncryptParams(data, encryptParams), callback);
    }

    /** An order's state (reply field txnStatus, "s" when paid). */
    public static void queryPayResultNew(String url, JSONObject data, PayReqCallback callback) {
        post(url, data, callback);
    }

    public static void payRefund(String url, JSONObject data, PayReqCallback callback) {
        post(url, data, callback);
    }

    private static JSONObject withEncryptParams(JSONObject data, JSONObject encryptParams) {
        try {
            JSONObject body = new JSONObject(data.toString());
            body.put("encryptParams", encryptParams);
            return body;
        } catch (JSONException e) {
            return data;
        }
    }

    private static void post(String url, JSONObject body, final PayReqCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad url " + url, e);
            callback.onFailure(null);
            return;
        }
        Log.i(TAG, "POST " + url + " " + body);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "request failed: " + url, e);
                callback.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject reply = null;
                ResponseBody responseBody = response.body();
                try {
                    String text = responseBody.string();
                    Log.i(TAG, response.code() + " " + text);
                    reply = new JSONObject(text);
                } catch (IOException e) {
                    Log.e(TAG, "bad reply from " + url, e);
                } catch (JSONException e) {
                    Log.e(TAG, "bad reply from " + url, e);
                } finally {
                    responseBody.close();
                }
                if (response.isSuccessful() && reply != null) {
                    callback.onSuccess(reply);
                } else {
                    callback.onFailure(reply != null && reply.has("resMsg") ? reply : null);
                }
            }
        });
    }
}
