/*
 * Static helpers that pick bonded devices by major device class, open a blocking RFCOMM connection
 * to one of them and send a byte array over it. Callers choose a device with getDevice or
 * getDeviceNew, connect with getSocket and then call sendData.
 */
package com.FenraRio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtil {


    private static String TAG = "BluetoothUtil";

    /**
     * Service record UUID used by getSocket to open the RFCOMM socket.
     */
    private final static UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Compared, as a decimal string, with each bonded device's major device class.
     */
    private static final String IMAGING_DEVICE_CLASS = "1536";

    public static BluetoothAdapter getBTAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    //蓝牙获取单个
    public static List<BluetoothDevice> getDevice(BluetoothAdapter adapter) {
        List<BluetoothDevice> list = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            Log.d(TAG, "getDevice: " + device.getAddress());
            Log.d("BluetoothType--", "" + device.getBluetoothClass().getMajorDeviceClass());
            boolean isImaging = String.valueOf(device.getBluetoothClass().getMajorDeviceClass()).equals(IMAGING_DEVICE_CLASS);
            if (!isImaging) {
                continue;
            } else {
                //list.size()>=1 表示只取第一个有效设备
                if (list.size() >= 1) {
                    break;
                }
            }
            list.add(device);
        }
        return list;
    }

    //蓝牙获取多个
    public static List<BluetoothDevice> getDeviceNew(BluetoothAdapter adapter) {
        List<BluetoothDevice> list = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            boolean isImaging = String.valueOf(device.getBluetoothClass().getMajorDeviceClass()).equals(IMAGING_DEVICE_CLASS);
            if (!isImaging) {
                continue;
            }
            list.add(device);
        }
        return list;
    }


    public static BluetoothSocket getSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
        // Blocks until connected. On failure the socket is closed, IOException is thrown and no
        // socket is returned.
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Writes the whole array in one call, then closes the socket's output stream.
     */
    public static void sendData(byte[] data, BluetoothSocket socket) throws IOException {
        OutputStream os = socket.getOutputStream();
        os.write(data, 0, data.length);
        os.close();
    }


}
