/*
 * Callback that receives either a parsed JSON reply or a failure message.
 */
package com.selmebex;

import org.json.JSONObject;

public interface InvoiceAddCallBack {
    void onSuccess(JSONObject object);
    void onFailure(String msg);
}
