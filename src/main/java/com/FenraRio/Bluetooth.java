/*
 * Stores one Bluetooth device entry for a device list, together with name and status strings, and
 * derives a coarse state code from a numeric status string.
 */
package com.FenraRio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.Serializable;

/**
 * Serializable holder for one device, its open socket, and its name and state strings. Only the
 * strings are serialized: the device and the socket are transient and come back null.
 */
public class Bluetooth implements Serializable {

    private transient BluetoothDevice bluetoothDevice;

    private String name;

    private String state;

    private String numStatus;

    private transient BluetoothSocket socket;

    private String strStatus;

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getStrStatus() {
        return strStatus;
    }

    public void setStrStatus(String strStatus) {
        this.strStatus = strStatus;
    }

    public String getNumStatus() {
        return numStatus;
    }

    /**
     * Maps status "9" to state "0", "11" to "1" and "12" to "2". Any other value leaves the state
     * unchanged, and a null status throws NullPointerException on equals.
     */
    public void setNumStatus(String numStatus) {
        this.numStatus = numStatus;
        if (numStatus.equals("9")) {
            setBluetoothState("0");
        } else if (numStatus.equals("11")) {
            setBluetoothState("1");
        } else if (numStatus.equals("12")) {
            setBluetoothState("2");
        }
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public String getBluetoothName() {
        return name;
    }

    public void setBluetoothName(String value) {
        name = value;
    }

    public String getBluetoothState() {
        return state;
    }

    public void setBluetoothState(String value) {
        state = value;
    }

    /**
     * Returns the device's major class as a decimal string. A device must have been set; it is
     * null after deserialization, and the call then throws NullPointerException.
     */
    public String getBluetoothDeviceType() {
        int deviceClass = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
        return String.valueOf(deviceClass);
    }
}
