// Stand-in for the tormerix terminal's thermal printer (not served by any registry): a job's text lines
// (with alignment, size, weight, font, spacing), images and paper feed go to the shared print journal
// (standin.PrintJournal, printer "tormerix") when the job prints. With paper taken out (hasPaper false)
// a job fails with an out-of-paper error.
package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import standin.PrintJournal;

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

    private static final String NAME = "tormerix";
    private static final PosPrinter instance = new PosPrinter();
    public static boolean hasPaper = true;
    private Parameters parameters = new Parameters();
    private final List<Runnable> page = new ArrayList<>();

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
        String style = align() + " " + parameters.fontSize + (parameters.bold ? " bold" : "") + " " + parameters.fontName
                + (parameters.lineSpace > 0 ? " spacing " + parameters.lineSpace : "");
        page.add(() -> PrintJournal.text(NAME, style, text));
    }

    public synchronized void addBitmap(Bitmap bitmap) {
        String align = align();
        page.add(() -> PrintJournal.image(NAME, align, bitmap));
    }

    public synchronized void feedLine(int lines) {
        page.add(() -> PrintJournal.add(NAME, "feed " + lines));
    }

    private String align() {
        return parameters.align == ALIGN_CENTER ? "center" : parameters.align == ALIGN_RIGHT ? "right" : "left";
    }

    /** Prints what was added since the last job, then forgets it. */
    public void print(EventListener l) {
        synchronized (this) {
            if (hasPaper) {
                page.forEach(Runnable::run);
            }
            page.clear();
        }
        if (!hasPaper) {
            l.onError(ERR_NO_PAPER, "out of paper");
            return;
        }
        l.onStart();
        l.onFinish();
    }
}
