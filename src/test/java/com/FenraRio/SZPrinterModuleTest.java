package com.FenraRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.pelnora.bossapp.MainActivity;
import com.pelnora.bossapp.run.BluetoothHost;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Bluetooth jobs as AppVersion runs them: bluetoothList, bluetoothHasConnect, bluetoothConnect, bluetoothDisconnect. */
@RunWith(RobolectricTestRunner.class)
public class SZPrinterModuleTest {
    private final BluetoothHost bt = new BluetoothHost();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final SZPrinterCallback callback = new SZPrinterCallback() {
        public void onSuccess(JSONObject o) {
            replies.add(o.toString());
        }

        public void onFailure(JSONObject o) {
            replies.add("failure " + o);
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        bt.beforeStart(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void list() {
        new SZPrinterModule().bluetoothList(activity, activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void bluetoothListPushesBondedThenDiscoveredDevicesThenTimeout() {
        list();
        bt.discover("NewPrinter", "66:12:00:00:00:02", 0x0600);
        bt.discover("Laptop", "66:12:00:00:00:03", 0x0100); // computers are left off the list
        bt.discoveryEnd();
        String printer = "{\"name\":\"BT-Printer\",\"state\":\"2\",\"type\":\"1536\"}";
        String found = "{\"name\":\"NewPrinter\",\"state\":\"0\",\"type\":\"1536\"}";
        assertEquals(List.of("{\"result\":\"success\",\"data\":[" + printer + "]}",
                "{\"result\":\"success\",\"data\":[" + printer + "," + found + "]}",
                "{\"result\":\"success\",\"data\":[" + printer + "," + found + "]}",
                "{\"result\":\"timeout\"}"), replies);
    }

    @Test
    public void bluetoothListWithTheAdapterOffAsksToEnableItFirst() throws Exception {
        bt.step("bluetooth", new JSONObject("{\"enabled\":false}"), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field field = CordovaActivity.class.getDeclaredField("cordovaInterface");
        field.setAccessible(true);
        List<Integer> results = new ArrayList<>();
        CordovaPlugin plugin = new CordovaPlugin() { // what AppVersion.onActivityResult does
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results.add(resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    new SZPrinterModule().bluetoothList(main, main, callback);
                }
            }
        };
        for (boolean ok : new boolean[]{false, true}) {
            ((CordovaInterface) field.get(main)).startActivityForResult(plugin, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 300);
            assertTrue(bt.activityStarted(shadowOf(main.getApplication()).getNextStartedActivity(), main, null));
            bt.answerEnable(ok);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(Activity.RESULT_CANCELED, Activity.RESULT_OK), results);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(List.of("{\"result\":\"success\",\"data\":[{\"name\":\"BT-Printer\",\"state\":\"2\",\"type\":\"1536\"}]}"), replies);
    }

    @Test
    public void bluetoothHasConnectCodes() throws Exception {
        BluetoothAdapter adapter = BluetoothUtil.getBTAdapter();
        bt.pair("Phone", "66:12:00:00:00:04", 0x0200);
        bt.pair("Kitchen", "66:12:00:00:00:05", 0x0680);
        List<BluetoothDevice> printers = BluetoothUtil.getDevice(adapter); // code 0: the first printer
        assertEquals(1, printers.size());
        assertEquals(BluetoothHost.PRINTER, printers.get(0).getAddress());
        bt.unpair(BluetoothHost.PRINTER);
        bt.unpair("66:12:00:00:00:05");
        assertEquals(0, BluetoothUtil.getDevice(adapter).size()); // code 2: only a phone is paired
        bt.step("bluetooth", new JSONObject("{\"enabled\":false}"), null);
        assertFalse(adapter.isEnabled()); // code 1
    }

    @Test
    public void bluetoothConnectOpensBondsOrRefuses() throws Exception {
        list();
        bt.discover("NewPrinter", "66:12:00:00:00:02", 0x0600);
        bt.discover("Phone", "66:12:00:00:00:04", 0x0200);
        replies.clear();
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothHost.PRINTER);
        new SZPrinterModule().bluetoothConnect(new JSONArray("[0]"), callback);
        waitFor(() -> {
            try {
                return printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected();
            } catch (java.io.IOException e) {
                return false;
            }
        });
        new SZPrinterModule().bluetoothConnect(new JSONArray("[1]"), callback);
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:12:00:00:00:02");
        waitFor(() -> found.getBondState() == BluetoothDevice.BOND_BONDED);
        bt.sync();
        new SZPrinterModule().bluetoothConnect(new JSONArray("[2]"), callback);
        assertEquals(List.of("{\"result\":\"success\",\"data\":\"2\"}", "{\"result\":\"Refused\"}"), replies);
        assertEquals("2", com.galsaVo.GlobalVars.sharedInstance().lastBluetooth.get(1).getBluetoothState());
    }

    @Test
    public void bluetoothDisconnectUnbonds() throws Exception {
        list();
        replies.clear();
        new SZPrinterModule().bluetoothDisconnect(new JSONArray("[0]"), callback);
        bt.sync();
        assertEquals(List.of("{\"result\":\"success\",\"data\":\"0\"}"), replies);
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty());
    }
}
