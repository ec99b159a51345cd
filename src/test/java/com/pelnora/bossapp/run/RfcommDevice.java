package com.pelnora.bossapp.run;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedOutputStream;
import java.util.UUID;

/**
 * A new RFCOMM socket on each call, as Android gives it (Robolectric's own gives one shared socket,
 * which never connects again once it is closed). Each socket writes to the printer's paper.
 */
@Implements(BluetoothDevice.class)
public class RfcommDevice extends ShadowBluetoothDevice {
    static PipedOutputStream paper;
    /** The socket made last. */
    public static BluetoothSocket last;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (paper != null) {
            Shadows.shadowOf(socket).setOutputStream(paper);
        }
        last = socket;
        return socket;
    }
}
