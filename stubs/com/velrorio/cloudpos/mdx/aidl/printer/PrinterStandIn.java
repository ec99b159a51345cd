// Stand-in for the Fenvetix terminal's printer (a device, not served by any registry): prints each job
// into the print journal as it comes and answers the job's listener.
package com.velrorio.cloudpos.mdx.aidl.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.List;

import standin.PrintJournal;

public class PrinterStandIn extends AidlPrinter.Stub {
    static final String NAME = "Fenvetix";

    @Override
    public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
        for (PrintItemObj item : items) {
            PrintJournal.text(NAME, item.getStyle(), item.getText());
        }
        listener.onPrintFinish();
    }

    @Override
    public void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener) throws RemoteException {
        if (bitmap == null) {
            listener.onError(1);
            return;
        }
        PrintJournal.add(NAME, "image at " + offset + " " + width + "x" + height + " of " + PrintJournal.describe(bitmap));
        listener.onPrintFinish();
    }
}
