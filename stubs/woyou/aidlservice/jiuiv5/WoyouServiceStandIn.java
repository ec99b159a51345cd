// Stand-in for the Woyou (P1/P2/V1s/V2) printer service (a device, not served by any registry): prints
// each call into the print journal as it comes and answers its callback.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.Arrays;

import standin.PrintJournal;

/**
 * Each method here calls its callback with no null check, so a null callback ends in a
 * NullPointerException, whereas the Woyou service accepts a null callback and then reports nothing
 * back.
 */
public class WoyouServiceStandIn extends IWoyouService.Stub {
    static final String NAME = "Woyou";
    private static final String[] ALIGN = {"LEFT", "CENTER", "RIGHT"};
    private int alignment;

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        printTextWithFont(text, "", 24, callback);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        if (alignment < 0 || alignment > 2) {
            callback.onRaiseException(-1, "alignment must be 0, 1 or 2");
            return;
        }
        this.alignment = alignment;
        callback.onRunResult(true);
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException {
        PrintJournal.text(NAME, ALIGN[alignment] + " " + Math.round(fontSize), text);
        callback.onRunResult(true);
    }

    @Override
    public void printColumnsText(String[] texts, int[] widths, int[] aligns, ICallback callback) throws RemoteException {
        if (texts.length != widths.length || texts.length != aligns.length) {
            callback.onRaiseException(-1, "columns, widths and aligns differ in length");
            return;
        }
        PrintJournal.add(NAME, "columns |" + String.join("|", texts) + "| widths " + Arrays.toString(widths)
                + " aligns " + Arrays.toString(aligns));
        callback.onRunResult(true);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        PrintJournal.image(NAME, ALIGN[alignment], bitmap);
        callback.onRunResult(true);
    }

    @Override
    public void lineWrap(int lines, ICallback callback) throws RemoteException {
        PrintJournal.add(NAME, "feed " + lines);
        callback.onRunResult(true);
    }
}
