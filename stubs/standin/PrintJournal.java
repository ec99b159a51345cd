// Stand-in helper shared by the terminal printer stand-ins (no vendor SDK has it): the paper roll they
// print on. Each entry is one printed thing: a text line with its alignment and size, a row of
// columns, an image with its size (and the text of the QR code it holds), a QR code, a paper feed.
package standin;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public final class PrintJournal {
    private static final List<String> ENTRIES = new ArrayList<>();

    private PrintJournal() {
    }

    public static synchronized void add(String printer, String entry) {
        ENTRIES.add(printer + ": " + entry);
    }

    /** Text as a printer takes it: one entry per printed line (a newline or carriage return ends one; a trailing one ends the last). */
    public static void text(String printer, String style, String text) {
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        for (String line : text.split("\n", -1)) {
            add(printer, "text " + style + " |" + line + "|");
        }
    }

    public static void image(String printer, String style, Bitmap bitmap) {
        add(printer, "image " + style + " " + describe(bitmap));
    }

    /** "WxH", plus the QR code's text when the image holds a readable one. */
    public static String describe(Bitmap bitmap) {
        if (bitmap == null) {
            return "(none)";
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        String size = w + "x" + h;
        try {
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return size + " qr \"" + new QRCodeReader().decode(image).getText() + "\"";
        } catch (Exception e) {
            return size;
        }
    }

    public static synchronized List<String> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
