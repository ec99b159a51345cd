// Stand-in for the terminal vendor's serial port driver (not served by any registry): a loopback line,
// what is written to it is read back; it keeps the settings it was given.
package com.odm.tty;

import java.io.ByteArrayOutputStream;

public class TtyDevice {
    public final String path;
    public String settings;
    private boolean opened;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public TtyDevice(String path) {
        this.path = path;
    }

    public synchronized int ttyOpen(int flags) {
        opened = true;
        return 0;
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized int ttyInit(int baudRate, byte dataBits, byte parity, byte stopBits) {
        settings = baudRate + " " + dataBits + (parity == 0 ? "N" : parity == 1 ? "O" : "E") + stopBits;
        return opened ? 0 : -1;
    }

    public synchronized int ttyUsbInit(boolean usb) {
        settings = "usb";
        return opened ? 0 : -1;
    }

    /** Bytes waiting on the line (at most buf.length), 0 when none, -1 when closed. */
    public synchronized int ttyReadBlock(byte[] buf) {
        if (!opened) {
            return -1;
        }
        byte[] waiting = line.toByteArray();
        int n = Math.min(buf.length, waiting.length);
        System.arraycopy(waiting, 0, buf, 0, n);
        line.reset();
        line.write(waiting, n, waiting.length - n);
        return n;
    }

    public synchronized int ttyWrite(byte[] data) {
        if (!opened) {
            return -1;
        }
        line.write(data, 0, data.length);
        return data.length;
    }

    public synchronized int ttyClose() {
        opened = false;
        line.reset();
        return 0;
    }
}
