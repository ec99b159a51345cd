// Stand-in for the LANDI terminal's printer (a device; the LANDI SDK is not served by any registry): a
// Progress runs its steps on the printer's own thread, each step prints into the print journal with the
// format last set, and the Progress hears onFinish(0) at the end or a non-zero code when a step fails.
// getStatus reports status, which a test sets to ERROR_PAPERENDED for a printer out of paper.
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

import java.util.ArrayList;
import java.util.List;

import standin.PrintJournal;

public class Printer {
    static final String NAME = "LANDI";
    /** Status: ready to print. */
    public static final int STATUS_OK = 0;
    /** onFinish code when a step failed. */
    public static final int ERROR_STEP = 0xE0;
    /** Status: out of paper. */
    public static final int ERROR_PAPERENDED = 0xF0;
    /** What getStatus reports. */
    public static volatile int status = STATUS_OK;
    private static final Printer INSTANCE = new Printer();
    private Format format = new Format();

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private Printer() {
    }

    public static Printer getInstance() {
        return INSTANCE;
    }

    public int getStatus() throws RequestException {
        checkSession();
        return status;
    }

    /** Takes the format as it is now: later changes to {@code format} need another setFormat. */
    public void setFormat(Format format) {
        this.format = format.copy();
    }

    public void printText(String text) {
        printText(Alignment.LEFT, text);
    }

    public void printText(Alignment alignment, String text) {
        PrintJournal.text(NAME, alignment + " " + format, text);
    }

    public void printMid(String text) {
        printText(Alignment.CENTER, text);
    }

    public void println(String text) {
        printText(Alignment.LEFT, text + "\n");
    }

    public void feedLine(int lines) {
        PrintJournal.add(NAME, "feed " + lines);
    }

    public void printQrCode(Alignment alignment, QrCode qrCode, int height) {
        PrintJournal.add(NAME, "qr " + alignment + " " + height + " level " + qrCode.getErrorLevel() + " \"" + qrCode.getContent() + "\"");
    }

    private static void checkSession() throws RequestException {
        if (!DeviceService.isLoggedIn()) {
            throw new RequestException("not logged in to the device service");
        }
    }

    /** Character sizes and scales of ASCII (Asc) and Chinese (Hz) characters. */
    public static class Format {
        public enum AscSize { DOT16x8, DOT24x12 }

        public enum AscScale { SC1x1, SC2x2 }

        public enum HzSize { DOT16x16, DOT24x24 }

        public enum HzScale { SC1x1, SC1x2, SC2x2 }

        public static final AscSize ASC_DOT16x8 = AscSize.DOT16x8;
        public static final AscSize ASC_DOT24x12 = AscSize.DOT24x12;
        public static final AscScale ASC_SC1x1 = AscScale.SC1x1;
        public static final AscScale ASC_SC2x2 = AscScale.SC2x2;
        public static final HzSize HZ_DOT16x16 = HzSize.DOT16x16;
        public static final HzSize HZ_DOT24x24 = HzSize.DOT24x24;
        public static final HzScale HZ_SC1x1 = HzScale.SC1x1;
        public static final HzScale HZ_SC1x2 = HzScale.SC1x2;
        public static final HzScale HZ_SC2x2 = HzScale.SC2x2;

        private AscSize ascSize = AscSize.DOT24x12;
        private AscScale ascScale = AscScale.SC1x1;
        private HzSize hzSize = HzSize.DOT24x24;
        private HzScale hzScale = HzScale.SC1x1;

        public void setAscSize(AscSize ascSize) {
            this.ascSize = ascSize;
        }

        public void setAscScale(AscScale ascScale) {
            this.ascScale = ascScale;
        }

        public void setHzSize(HzSize hzSize) {
            this.hzSize = hzSize;
        }

        public void setHzScale(HzScale hzScale) {
            this.hzScale = hzScale;
        }

        Format copy() {
            Format f = new Format();
            f.ascSize = ascSize;
            f.ascScale = ascScale;
            f.hzSize = hzSize;
            f.hzScale = hzScale;
            return f;
        }

        @Override
        public String toString() {
            return "hz " + hzSize + " " + hzScale + " asc " + ascSize + " " + ascScale;
        }
    }

    /** One part of a print job. */
    public interface Step {
        void doPrint(Printer printer) throws Exception;
    }

    /** A print job: its own doPrint, then its steps in the order added. */
    public abstract static class Progress implements Step {
        private final List<Step> steps = new ArrayList<>();

        public abstract void onFinish(int code);

        public abstract void onCrash();

        public void addStep(Step step) {
            steps.add(step);
        }

        public void start() throws RequestException {
            checkSession();
            List<Step> job = new ArrayList<>(steps);
            new Thread(() -> {
                try {
                    doPrint(INSTANCE);
                    for (Step step : job) {
                        step.doPrint(INSTANCE);
                    }
                } catch (Exception e) {
                    PrintJournal.add(NAME, "failed: " + e);
                    onFinish(ERROR_STEP);
                    return;
                }
                onFinish(STATUS_OK);
            }, "landi-printer").start();
        }
    }
}
