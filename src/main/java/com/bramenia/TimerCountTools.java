package com.bramenia;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/** Times a print job: from start() it logs each second the job has run, for up to ten seconds. */
public class TimerCountTools {
    private static final String TAG = "TimerCountTools";
    private static final int MAX_SECONDS = 10;
    private final Timer timer = new Timer("TimerCountTools", true);
    private int seconds;

    public void start() {
        Log.i(TAG, "start");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, ++seconds + " s");
                if (seconds >= MAX_SECONDS) {
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }
}
