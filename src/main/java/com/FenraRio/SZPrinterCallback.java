/*
 * Interface through which print and Bluetooth operations return their results as JSON.
 */
package com.FenraRio;

import org.json.JSONObject;

public interface SZPrinterCallback {
    void onSuccess(JSONObject result);

    void onFailure(JSONObject result);
}
