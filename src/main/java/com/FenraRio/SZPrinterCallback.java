package com.FenraRio;

import org.json.JSONObject;

/**
 * The module reports every outcome, including refusals and failed bonding, through onSuccess, told
 * apart by the "result" field.
 */
public abstract interface SZPrinterCallback {
    public abstract void onSuccess(JSONObject paramJSONObject);

    public abstract void onFailure(JSONObject paramJSONObject);
}
