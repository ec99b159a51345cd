// Stand-in for the WangPos terminal's lattice (dot-matrix font) printer (a device; the SDK is not served
// by any registry): text and images are queued and submitPrint prints them into the print journal.
package cn.zenvavan.pos.sdk;

import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import standin.PrintJournal;

public class LatticePrinter implements IPrint {
    static final String NAME = "WangPos";
    private final List<Runnable> queue = new ArrayList<>();

    public enum FontFamily {
        SONG
    }

    public enum FontSize {
        SMALL, MEDIUM, LARGE, EXTRALARGE
    }

    public enum FontStyle {
        NORMAL, BOLD, ITALIC
    }

    public synchronized void printText(String text, FontFamily family, FontSize size, FontStyle style) {
        queue.add(() -> PrintJournal.text(NAME, size + " " + style, text));
    }

    @Override
    public synchronized void printImage(byte[] image, Gravity gravity) {
        queue.add(() -> image(NAME, image, gravity));
    }

    public synchronized void submitPrint() {
        queue.forEach(Runnable::run);
        queue.clear();
    }

    static void image(String printer, byte[] image, Gravity gravity) {
        PrintJournal.image(printer, gravity.toString(), BitmapFactory.decodeByteArray(image, 0, image.length));
    }
}
