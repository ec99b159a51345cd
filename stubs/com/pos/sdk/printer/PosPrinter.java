// Stand-in for the terminal vendor's thermal printer (not served by any registry): keeps each receipt it
// printed in its journal: the text lines with their size, alignment and weight, and the images (size).
// With paper taken out (hasPaper false) a print job fails with an out-of-paper error.
package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PosPrinter {
    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;
    public static final int ERR_NO_PAPER = 240;

    public static class Parameters {
        public String fontName = "default";
        public int fontSize = 24, align = ALIGN_LEFT, lineSpace = 0;
        public boolean bold, italic;
    }

    public interface EventListener {
        void onStart();

        void onFinish();

        void onError(int code, String message);
    }

    private static final PosPrinter instance = new PosPrinter();
    /** Every receipt printed, each a list of lines. */
    public static final List<List<String>> journal = new ArrayList<>();
    /** The images of every receipt printed, in order. */
    public static final List<Bitmap> images = new ArrayList<>();
    public static boolean hasPaper = true;
    private Parameters parameters = new Parameters();
    private final List<String> page = new ArrayList<>();
    private final List<Bitmap> pageImages = new ArrayList<>();

    public static PosPrinter open() {
        return instance;
    }

    public synchronized Parameters getParameters() {
        return parameters;
    }

    public synchronized void setParameters(Parameters p) {
        parameters = p;
    }

    public synchronized void addText(String text) {
        String align = parameters.align == ALIGN_CENTER ? "center" : parameters.align == ALIGN_RIGHT ? "right" : "left";
        page.add(text + "  [" + parameters.fontName + " " + parameters.fontSize + " " + align + (parameters.bold ? " bold" : "")
                + (parameters.lineSpace > 0 ? " spacing " + parameters.lineSpace : "") + "]");
    }

    public synchronized void addBitmap(Bitmap bitmap) {
        String align = parameters.align == ALIGN_CENTER ? "center" : parameters.align == ALIGN_RIGHT ? "right" : "left";
        page.add("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + align + "]");
        pageImages.add(bitmap);
    }

    public synchronized void feedLine(int lines) {
        page.add("[feed " + lines + "]");
    }

    /** Prints what was added since the last job, then forgets it. */
    public void print(EventListener l) {
        List<String> done;
        synchronized (this) {
            done = new ArrayList<>(page);
            page.clear();
            if (hasPaper) {
                journal.add(done);
                images.addAll(pageImages);
            }
            pageImages.clear();
        }
        if (!hasPaper) {
            l.onError(ERR_NO_PAPER, "out of paper");
            return;
        }
        l.onStart();
        l.onFinish();
    }
}
