/*
 * Exposes one TTY serial device to JavaScript through open, init, send, read and close calls on a
 * single TtyDevice. The device path is chosen once in the constructor from Build.MODEL. open() has
 * to succeed first, because init, readData and sendData each check isOpened() and return false or
 * null otherwise. Driver results count as success when they equal 0, or, for writes, when they
 * equal the data length.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder {
    /**
     * Size of the scratch buffer for one read, so a single readData returns at most 1024 bytes.
     */
    private static final int READ_BUF_LENGTH = 1024;
    private Context mContext = null;
    private TtyDevice mTtyDevice;
    private static final String TTY_DEV_P2000L = "/dev/ttyGS0";
    private static final String TTY_DEV = "/dev/ttyGS1";

    public SerialPortBinder(Context context) {
        this.mContext = context;
        // Substring match on the model, so "P2000L" inside a longer model name also matches.
        // P2000L and W9110 both use ttyGS0, and every other model uses ttyGS1.
        if (Build.MODEL.contains("P2000L")) {
            LogUtil.e(getClass(), "P2000L /dev/ttyGS0串口");
            mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        } else if (Build.MODEL.contains("W9110")) {
            LogUtil.e(getClass(), "W9110 /dev/ttyGS0串口");
            mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        } else {
            LogUtil.e(getClass(), "/dev/ttyGS1串口");
            mTtyDevice = new TtyDevice(TTY_DEV);
        }
    }

    @JavascriptInterface
    public boolean close() throws RemoteException {
        LogUtil.i(getClass(), "close");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(), "not opened");
            return true;
        }
        // A non-zero close result is only logged, and the caller still gets true.
        int ret = mTtyDevice.ttyClose();
        if (ret != 0) {
            LogUtil.i(getClass(), "init error: " + ret);
        }
        return true;
    }

    @JavascriptInterface
    public boolean init(int baudRate, byte dataBits, byte stopBits, byte parity, boolean isUsb)
            throws RemoteException {
        boolean ret = true;
        LogUtil.i(getClass(), "init");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(), "init error, not opened");
            return false;
        }
        // With isUsb set, the baud rate, data bits, stop bits and parity are ignored and USB
        // initialisation is done instead.
        if (isUsb) {
            int usbInit = mTtyDevice.ttyUsbInit(true);
            if (usbInit != 0) {
                LogUtil.i(getClass(), "open2 error: " + usbInit);
                ret = false;
            }
        } else {
            // The driver takes parity before stopBits, the reverse of this method's parameter
            // order.
            int init = mTtyDevice.ttyInit(baudRate, dataBits, parity, stopBits);
            if (init != 0) {
                LogUtil.i(getClass(), "init error: " + init);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 打开设备
     */
    @JavascriptInterface
    public boolean open() throws RemoteException {
        boolean ret = true;
        // Returns true only when ttyOpen reports 0, without checking isOpened() first.
        int open = mTtyDevice.ttyOpen(1026);
        if (open != 0) {
            LogUtil.i(getClass(), "open1 error: " + open);
            ret = false;
        }
        return ret;
    }

    /**
     * 读取数据
     */
    @JavascriptInterface
    public byte[] readData(int timeout) throws RemoteException {
        LogUtil.i(getClass(), "readData ");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(), "readData error, not opened");
            return null;
        }
        // The timeout is in milliseconds, since it is compared with currentTimeMillis differences;
        // zero or a negative value returns null without reading.
        if (timeout <= 0) {
            LogUtil.i(getClass(), "timeout <= 0:" + timeout);
            return null;
        }
        LogUtil.i(getClass(), "timeout:" + timeout);
        long beginTime = System.currentTimeMillis();

        byte[] tmpBuf = new byte[READ_BUF_LENGTH];
        int ret = 0;
        // The timeout is checked only between reads, so a read that is blocked is not cut short.
        while (true) {
            if (isTimeout(beginTime, timeout)) {
                return null;
            }
            ret = mTtyDevice.ttyReadBlock(tmpBuf);
            if (ret > 0) {
                LogUtil.i(getClass(), "read ok:" + ret);
                // Copies only the bytes actually read; for example, 12 bytes read gives a 12-byte
                // array.
                byte[] buf = new byte[ret];
                System.arraycopy(tmpBuf, 0, buf, 0, ret);
                return buf;
            } else if (ret == -1) {
                return null;
            }
            // any other result: keep polling until timeout
        }
    }

    /**
     * 发送数据
     */
    @JavascriptInterface
    public boolean sendData(byte[] data) throws RemoteException {
        LogUtil.i(getClass(), "sendData");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(), "readData error, not opened");
            return false;
        }
        if (!mTtyDevice.isOpened() || data == null) {
            LogUtil.i(getClass(), "not opened or data null");
            return false;
        }
        // Success requires every byte written; writing 8 of 10 bytes returns false.
        int ret = mTtyDevice.ttyWrite(data);
        if (ret == data.length) {
            LogUtil.i(getClass(), "sendData:" + BCDHelper.bcdToString(data, 0, data.length));
            return true;
        } else {
            LogUtil.i(getClass(), "sendData error:" + ret);
            return false;
        }
    }

    // 判断读操作是否超时
    private boolean isTimeout(long beginTime, int timeout) {
        LogUtil.i(getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
        if (timeout < 0) {
            return false;
        }
        long endTime = System.currentTimeMillis();
        // Adds 20 ms of grace: with a timeout of 500, the read gives up only after more than 520
        // ms have passed.
        return (endTime - beginTime) > (timeout + 20);
    }
}
