/*
 * Sends one blocking JSON POST. It fills the caller's params map with a token, a merchant id and a
 * device UUID taken from jsOrder and GlobalVars, then serializes the map. It posts the result to
 * the URL and User-Agent also read from jsOrder, and parses the reply as JSON. Any failure is
 * printed and yields null rather than reaching the caller.
 */
package com.selmebex;

import android.content.Context;
import android.util.Log;

import com.galsaVo.GlobalVars;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpInterface {
    private static String TAG = "HttpInterface";

    public final static int CONNTECT_TIMEOUT_120 = 120;
    public final static int READ_TIMEOUT_120 = 120;
    public final static int WRITE_TIMEOUT_120 = 120;
    public final static int LOGIN_INFO = 1;
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static JSONObject commonRequest(Map params, JSONObject jsOrder, Context context) throws
            Exception {
        try {

            // Must run before the map is copied into json, or the added fields are not sent.
            addRequestParams(context, params, jsOrder);
            JSONObject json = new JSONObject(params);

            // A new client is built on every call, with 120-second connect, write and read limits,
            // and with retry on connection failure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNTECT_TIMEOUT_120, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_120, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_120, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();


            // A missing INVOCE_ADD_URL or User-Agent key makes getString throw, and the catch
            // turns that into a null return.
            String url = jsOrder.getString("INVOCE_ADD_URL");

            String ua = jsOrder.getString("User-Agent");

            Log.d(TAG, url);


            RequestBody body = RequestBody.create(JSON, json.toString());

            Request request = new Request.Builder()
                    .url(url).addHeader("User-Agent", ua)
                    .post(body)
                    .build();
            // execute blocks the calling thread until a reply arrives or a timeout expires.
            Response response = client.newCall(request)
                    .execute();


            String text = response.body().string();
            Log.d(TAG, text);
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Both getString calls run before any put, so if either key is missing none of the four fields
     * are added; the error is only printed and the request is still sent without them.
     */
    public static void addRequestParams(Context context, Map params, JSONObject jsOrder) {
        try {
            String uuid = GlobalVars.getUUID();
            String token = jsOrder.getString("token");
            String unionMerchantId = jsOrder.getString("unionMerchantId");
            params.put("token", token);
            params.put("unionMerchantId", unionMerchantId);
            params.put("device_id", uuid);
            params.put("merchantInput", uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
