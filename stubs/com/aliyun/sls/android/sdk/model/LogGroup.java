// Stand-in for the Aliyun SLS Android SDK (not served by any reachable registry): a topic, a source and their log entries, sent as one JSON body.
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    /** {"__topic__":..,"__source__":..,"__logs__":[{key:value,..},..]} */
    public String LogGroupToJsonString() throws JSONException {
        JSONArray array = new JSONArray();
        for (Log log : logs) {
            array.put(new JSONObject(log.contents));
        }
        return new JSONObject().put("__topic__", topic).put("__source__", source).put("__logs__", array).toString();
    }
}
