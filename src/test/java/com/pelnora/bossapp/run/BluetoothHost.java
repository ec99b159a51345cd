/*
 * A host part that Host drives through beforeStart, step, activityStarted and report. Steps change
 * the Robolectric adapter and devices and then broadcast what Android would, idling the main
 * looper so the app's receivers run before the step returns. The known map records each device's
 * last reported bond state, and sync compares it with the device's current state to send the bond
 * broadcasts that changes made by the app need. Bytes the app writes to a printer socket land in
 * one Paper shared through RfcommDevice. report shows them as printed lines once writing has
 * paused.
 */
package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth as Android gives it (Robolectric's adapter and devices, and a new RFCOMM socket on each
 * call, see RfcommDevice): the adapter on or off, bonded devices, discovery, pairing and the user's
 * answer to the enable-Bluetooth request. What is written to the printer's sockets is shown as the
 * printer prints it.
 */
public class BluetoothHost extends HostPart {
    /**
     * Address of the printer bonded at start.
     */
    public static final String PRINTER = "66:12:00:00:00:01";
    /**
     * Bond state last broadcast for each device this part created, in creation order; sync
     * compares against it.
     */
    private final Map<BluetoothDevice, Integer> known = new LinkedHashMap<>();
    /**
     * The set handed to the adapter as its bonded devices; pair and sync add to it and sync
     * removes from it.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    private Paper paper;
    /**
     * The pending enable-Bluetooth request and its caller, set by activityStarted and cleared by
     * answerEnable.
     */
    private Intent enableRequest;
    private Activity enableCaller;

    /** The printer's end of the socket: keeps the bytes written to it. */
    static class Paper extends PipedOutputStream {
        /**
         * All bytes written since the last take, and the time of the latest write.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private long last;

        /**
         * Writes go straight to the buffer, so no connected pipe is needed and nothing blocks.
         */
        @Override
        public synchronized void write(int b) {
            bytes.write(b);
            last = System.currentTimeMillis();
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
            last = System.currentTimeMillis();
        }

        @Override
        public void flush() {
        }

        /**
         * Does nothing, so bytes written before the app closes its socket remain for report.
         */
        @Override
        public void close() {
        }

        /**
         * Returns null while nothing is buffered or a write came less than quietMs ago; otherwise
         * it returns everything and empties the buffer, so a print job comes out whole.
         */
        synchronized byte[] take(long quietMs) {
            if (bytes.size() == 0 || System.currentTimeMillis() - last < quietMs) {
                return null;
            }
            byte[] b = bytes.toByteArray();
            bytes.reset();
            return b;
        }
    }

    /** Adapter on, a bonded printer named BT-Printer, the socket's bytes captured (once, before start or the first step). */
    @Override
    public void beforeStart(Host host) throws Exception {
        // Runs once: step calls it too, so a host step before start still gets the adapter,
        // printer and socket capture.
        if (paper != null) {
            return;
        }
        adapter().setEnabled(true);
        adapter().setBondedDevices(bonded);
        paper = new Paper();
        // Every RFCOMM socket writes into this one Paper.
        RfcommDevice.paper = paper;
        pair("BT-Printer", PRINTER, 0x0600);
    }

    private static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    private BluetoothDevice device(String name, String address, int deviceClass, int bond) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(bond);
        // Lets the app's createBond and removeBond succeed, and sync then reports the change.
        shadowOf(device).setCreatedBond(true); // pairing and unpairing succeed
        known.put(device, bond);
        return device;
    }

    /** A device paired earlier (in Settings). */
    public BluetoothDevice pair(String name, String address, int deviceClass) {
        // The device is created already bonded and goes in the bonded set, so its pairing produces
        // no bond broadcast.
        BluetoothDevice device = device(name, address, deviceClass, BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        return device;
    }

    public void unpair(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Changes only the device's state; sync sends the bond broadcast and removes it from the
        // bonded set.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        sync();
    }

    /** Discovery finds an unbonded device. */
    public void discover(String name, String address, int deviceClass) {
        // The device is created unbonded, so it is known to sync but not in the bonded list.
        BluetoothDevice device = device(name, address, deviceClass, BluetoothDevice.BOND_NONE);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name).putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(deviceClass)));
    }

    public void discoveryEnd() {
        // Discovery is stopped before the finished broadcast, so a receiver that checks the
        // adapter sees it no longer discovering.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Android's part after createBond/removeBond: the bonded list and the bond-state broadcasts. */
    public void sync() {
        // Devices whose state matches the recorded one are skipped, so each change is broadcast
        // once.
        for (Map.Entry<BluetoothDevice, Integer> e : known.entrySet()) {
            BluetoothDevice device = e.getKey();
            int now = device.getBondState();
            if (now == e.getValue()) {
                continue;
            }
            // A change to bonded goes through bonding: the state is set to bonding for the first
            // broadcast and then restored; NONE to BONDED sends (BONDING, NONE) and then (BONDED,
            // BONDING).
            if (now == BluetoothDevice.BOND_BONDED) {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
                bondChanged(device, BluetoothDevice.BOND_BONDING, e.getValue());
                shadowOf(device).setBondState(now);
                bonded.add(device);
            } else {
                // Any other state, such as BONDED to NONE, gives a single broadcast (NONE, BONDED)
                // with no intermediate step.
                bonded.remove(device);
            }
            bondChanged(device, now, now == BluetoothDevice.BOND_BONDED ? BluetoothDevice.BOND_BONDING : e.getValue());
            // Records the new state so the next sync reports only later changes.
            e.setValue(now);
        }
    }

    private void bondChanged(BluetoothDevice device, int state, int previous) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /**
     * Idling after sending runs the registered receivers now, in the order the broadcasts were
     * sent.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the enable-Bluetooth request: RESULT_OK turns the adapter on. */
    public void answerEnable(boolean ok) {
        // There must be a request from activityStarted; answering twice throws.
        if (enableRequest == null) {
            throw new IllegalStateException("no enable-Bluetooth request is waiting");
        }
        // The adapter is enabled before the result is delivered, so the caller finds it on when it
        // handles RESULT_OK.
        if (ok) {
            adapter().setEnabled(true);
        }
        shadowOf(enableCaller).receiveResult(enableRequest, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        enableRequest = null;
    }

    /**
     * Returns false for a step it does not own so Host can pass it to another part; any step it
     * owns first runs beforeStart.
     */
    @Override
    public boolean step(String name, JSONObject step, Host host) throws Exception {
        if (!List.of("bluetooth", "pair", "unpair", "discover", "discoveryEnd", "enableAnswer").contains(name)) {
            return false;
        }
        beforeStart(host);
        switch (name) {
            case "bluetooth":
                if (step.has("supported")) {
                    ShadowBluetoothAdapter.setIsBluetoothSupported(step.getBoolean("supported"));
                }
                if (step.has("enabled")) {
                    adapter().setEnabled(step.getBoolean("enabled"));
                }
                return true;
            case "pair":
                // The device class is optional and defaults to the printer's class.
                pair(step.getString("name"), step.getString("address"), step.optInt("class", 0x0600));
                return true;
            case "unpair":
                unpair(step.getString("address"));
                return true;
            case "discover":
                discover(step.getString("name"), step.getString("address"), step.optInt("class", 0x0600));
                return true;
            case "discoveryEnd":
                discoveryEnd();
                return true;
            case "enableAnswer":
                // Only the exact result "OK" counts as yes; any other value cancels.
                answerEnable(step.getString("result").equals("OK"));
                return true;
            default:
                return false;
        }
    }

    /**
     * Claims only the enable-Bluetooth request, keeping it for answerEnable; other intents are
     * left to other parts.
     */
    @Override
    public boolean activityStarted(Intent intent, Activity caller, Host host) {
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            return false;
        }
        enableRequest = intent;
        enableCaller = caller;
        return true;
    }

    /**
     * Syncs bonds first so changes the app made during the last step are broadcast, then prints
     * captured bytes only after 300 ms without a write.
     */
    @Override
    public void report(Host host) {
        sync();
        byte[] bytes = paper == null ? null : paper.take(300);
        if (bytes != null) {
            host.show("< bluetooth printer");
            for (String line : decode(bytes)) {
                host.show("  | " + line);
            }
        }
    }

    /** ESC/POS as the printer prints it: GBK text in lines of 32 columns, images as their size and QR text. */
    static List<String> decode(byte[] b) {
        // A two-byte control code is skipped whole; a 0x1D code's third byte sets the width, e.g.
        // a high nibble of 1 gives 32 / 2 = 16 columns; zero bytes are dropped.
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int cols = 32;
        for (int i = 0; i < b.length; ) {
            int c = b[i] & 0xff;
            // An image interrupts a line, so text gathered so far is shown first.
            if (c == 0x1B && b[i + 1] == '*') {
                if (line.size() > 0) {
                    lines.add(gbk(line));
                }
                i = image(b, i, lines);
            } else if (c == 0x1B) {
                // A 0x1B code followed by '2' or '@' is two bytes long; any other 0x1B code is
                // three.
                i += b[i + 1] == '2' || b[i + 1] == '@' ? 2 : 3;
            } else if (c == 0x1D) {
                cols = 32 / ((b[i + 2] >> 4 & 0xf) + 1);
                i += 3;
            } else if (c == '\n') {
                lines.add(gbk(line));
                i++;
            } else if (c != 0) {
                // A byte of 0x81 or more starts a two-byte GBK character; a character that would
                // pass the column limit starts a new line, so a 2-byte character on a line holding
                // 31 goes to the next one.
                int n = c >= 0x81 ? 2 : 1;
                if (line.size() + n > cols) {
                    lines.add(gbk(line));
                }
                line.write(b, i, n);
                i += n;
            } else {
                i++;
            }
        }
        // Text after the last newline still forms a line.
        if (line.size() > 0) {
            lines.add(gbk(line));
        }
        return lines;
    }

    /**
     * Decodes the buffered bytes as GBK and empties the buffer for the next line.
     */
    private static String gbk(ByteArrayOutputStream line) {
        String s = new String(line.toByteArray(), Charset.forName("GBK"));
        line.reset();
        return s;
    }

    /** ESC * 33 bands of 24 dots, one after another, form one image. */
    private static int image(byte[] b, int i, List<String> lines) {
        // The width is the two bytes after the mode as low and high byte, e.g. 128 and 1 give 128
        // + 1 * 256 = 384 dots.
        int w = (b[i + 3] & 0xff) + (b[i + 4] & 0xff) * 256;
        List<byte[]> bands = new ArrayList<>();
        // Bands are joined while the next block is another image command of the same width.
        while (i + 4 < b.length && b[i] == 0x1B && b[i + 1] == '*' && (b[i + 3] & 0xff) + (b[i + 4] & 0xff) * 256 == w) {
            bands.add(Arrays.copyOfRange(b, i + 5, i + 5 + 3 * w));
            // Each band is a 5-byte header, 3 bytes per column and one byte after, so a 384-dot
            // band takes 5 + 1152 + 1 = 1158 bytes.
            i += 5 + 3 * w + 1;
        }
        int h = bands.size() * 24;
        int[] px = new int[w * h];
        for (int j = 0; j < bands.size(); j++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < 24; y++) {
                    // Each column holds 24 dots in 3 bytes, top dot in the high bit: dot y is bit
                    // 7 - y % 8 of byte x * 3 + y / 8.
                    boolean dot = (bands.get(j)[x * 3 + y / 8] >> (7 - y % 8) & 1) == 1;
                    px[(j * 24 + y) * w + x] = dot ? 0xff000000 : 0xffffffff;
                }
            }
        }
        String qr;
        try {
            // The image is read as a QR code with ZXing's harder search; if it cannot be read, no
            // text is added.
            qr = " qr=" + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            qr = "";
        }
        lines.add("[image " + w + "x" + h + qr + "]");
        return i;
    }
}
