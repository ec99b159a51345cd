/*
 * Turns a JSON print layout plus a bitmap array into text and image calls on one printer opened
 * when the object is built, then starts the job. The setters change the printer's parameters and
 * the bottom feed count, and both carry over to later jobs. print changes size, alignment and bold
 * per item, then puts the three saved values back before printing, so one job's items do not leak
 * into the next.
 */
package com.tormerix.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pos.sdk.printer.PosPrinter;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The printer. A job is a JSON layout, {"spos":[item, ...]}: each item a text line ("content-type" "txt":
 * "content", "size" 1 small / 2 normal / 3 large, "position" left/center/right, "bold" "1") or an image
 * ("jpg": the next of the job's bitmaps, at "position"). The listener hears of the job on the main thread.
 */
public class PrinterBinder {
    /**
     * Point sizes for item "size" 1, 2 and 3, in that order.
     */
    private static final int[] SIZES = {16, 24, 32};
    private final Context mContext;
    private final PosPrinter mPrinter = PosPrinter.open();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero until printBottomFeedLine sets it, so no feed is added; a value once set applies to
     * every later job.
     */
    private int bottomFeedLines;

    public PrinterBinder(Context context) {
        mContext = context;
    }

    public void setPrintFont(String font) {
        mPrinter.getParameters().fontName = font;
    }

    public PosPrinter.Parameters getParameters() {
        return mPrinter.getParameters();
    }

    public void setParameters(PosPrinter.Parameters parameters) {
        mPrinter.setParameters(parameters);
    }

    public void setLineSpace(int space) {
        mPrinter.getParameters().lineSpace = space;
    }

    /** Blank lines fed after each job, so its end clears the tear bar. */
    public void printBottomFeedLine(int lines) {
        bottomFeedLines = lines;
    }

    public void print(String json, Bitmap[] bitmaps, final OnPrinterListener listener) throws JSONException {
        JSONArray items = new JSONObject(json).getJSONArray("spos");
        PosPrinter.Parameters p = mPrinter.getParameters();
        // The settings in force before the job, kept so they can be restored after the loop; image
        // counts the bitmaps used so far.
        int size = p.fontSize, align = p.align, image = 0;
        boolean bold = p.bold;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String position = item.optString("position", "left");
            // Set for every item, so a missing or unknown "position" means left rather than the
            // previous item's alignment.
            p.align = position.equals("center") ? PosPrinter.ALIGN_CENTER
                    : position.equals("right") ? PosPrinter.ALIGN_RIGHT : PosPrinter.ALIGN_LEFT;
            if (item.optString("content-type").equals("jpg")) {
                // A jpg item with no bitmap left is skipped, and bitmaps beyond the jpg items are
                // never added: three jpg items with two bitmaps print two images.
                if (bitmaps != null && image < bitmaps.length) {
                    mPrinter.addBitmap(bitmaps[image++]);
                }
            } else {
                // The size is clamped to 1..3 before indexing: a missing size gives 2 and 24, 5
                // gives 3 and 32, 0 gives 1 and 16.
                p.fontSize = SIZES[Math.max(1, Math.min(3, item.optInt("size", 2))) - 1];
                // Only "1" turns bold on; a missing or other value turns it off for that item,
                // even if the saved setting was bold.
                p.bold = item.optString("bold").equals("1");
                mPrinter.addText(item.optString("content"));
            }
        }
        p.fontSize = size;
        p.align = align;
        p.bold = bold;
        if (bottomFeedLines > 0) {
            mPrinter.feedLine(bottomFeedLines);
        }
        LogUtil.i(getClass(), "print " + items.length() + " items");
        // Each event is posted to the main looper, so the listener runs on the main thread in the
        // order the events were posted.
        mPrinter.print(new PosPrinter.EventListener() {
            @Override
            public void onStart() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onFinish() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish();
                    }
                });
            }

            @Override
            public void onError(final int code, final String message) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(code, message);
                    }
                });
            }
        });
    }
}
