// Stand-in for the N910 terminal's printer (a device, not served by any registry): printText and
// printQrCode queue, start prints the queue into the print journal and answers the listener, paperSkip
// feeds paper.
package com.nld.cloudpos.aidl.printer;

import android.os.RemoteException;

import com.nld.cloudpos.data.PrinterConstant;

import java.util.ArrayList;
import java.util.List;

import standin.PrintJournal;

public class PrinterStandIn extends AidlPrinter.Stub {
    static final String NAME = "N910";
    /** Error code given to start's listener when the printer was not opened. */
    static final int ERROR_NOT_OPEN = 1;
    private final List<Runnable> queue = new ArrayList<>();
    private boolean opened;

    @Override
    public synchronized void open() {
        opened = true;
    }

    @Override
    public synchronized void printText(List<PrintItemObj> items) {
        for (PrintItemObj item : new ArrayList<>(items)) {
            queue.add(() -> PrintJournal.text(NAME, item.getStyle(), item.getText()));
        }
    }

    @Override
    public synchronized void printQrCode(int align, int size, String content) {
        String where = align == PrinterConstant.Align.ALIGN_CENTER ? "CENTER" : "align " + align;
        queue.add(() -> PrintJournal.add(NAME, "qr " + where + " " + size + " \"" + content + "\""));
    }

    @Override
    public void start(AidlPrinterListener listener) throws RemoteException {
        synchronized (this) {
            if (!opened) {
                listener.onError(ERROR_NOT_OPEN);
                return;
            }
            queue.forEach(Runnable::run);
            queue.clear();
        }
        listener.onPrintFinish();
    }

    @Override
    public void paperSkip(int lines) {
        PrintJournal.add(NAME, "feed " + lines);
    }
}
