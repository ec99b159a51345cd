package com.pelnora.bossapp.run;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/** One part of the host: joins its stand-ins, takes its host steps and shows what they recorded. */
public abstract class HostPart {
    /** Joins the part's stand-ins to the host before the app starts. */
    public void beforeStart(Host host) throws Exception {
    }

    /** Runs a host step of this part; false when the step is not this part's. */
    public boolean step(String name, JSONObject step, Host host) throws Exception {
        return false;
    }

    /** An activity was started by {@code caller}; true when this part answered or launched it. */
    public boolean activityStarted(Intent intent, Activity caller, Host host) throws Exception {
        return false;
    }

    /** Prints what the part's stand-ins recorded since the last report. */
    public void report(Host host) throws Exception {
    }

    /** Stops what the part started. */
    public void close(Host host) throws Exception {
    }
}
