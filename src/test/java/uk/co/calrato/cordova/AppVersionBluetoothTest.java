/*
 * Tests for AppVersion's Bluetooth list, connect and receipt actions, run through Host.call, which
 * returns the lines the host shows for a call. Adapter events are fed in as host.line JSON
 * messages (discover, discoveryEnd, pair, unpair, bluetooth enabled or supported). Device lists
 * reach the page as javascript calls that lists() cuts back to their JSON. Replies are "< reply"
 * lines that reply() polls for while letting the host run. Printed receipt lines carry a "  | "
 * prefix, and two tests call MyPrintUtils directly to check the printer bytes made from a bitmap.
 */
package uk.co.calrato.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.FenraRio.MyPrintUtils;
import com.FenraRio.SZPrinterCallback;
import com.FenraRio.SZPrinterModule;
import com.pelnora.bossapp.run.BluetoothHost;
import com.pelnora.bossapp.run.Host;
import com.pelnora.bossapp.run.RfcommDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** AppVersion's Bluetooth and Bluetooth-receipt actions through Cordova's bridge; the host starts with BT-Printer bonded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppVersionBluetoothTest {
    /**
     * The start of the line the host shows when the app runs initBluetoothList in the page;
     * lists() cuts this prefix and the closing parenthesis off.
     */
    private static final String PAGE = "< page javascript:window.scopeList.bluetoothMngCtrl.initBluetoothList(";
    /**
     * State "2" is what a bonded entry carries and "0" an unbonded one:
     * aBondChangeUpdatesTheEntryOfItsDevice sees both flip after a connect and a disconnect.
     */
    private static final String PRINTER = "{\"name\":\"BT-Printer\",\"state\":\"2\",\"type\":\"1536\"}";
    private static final String FOUND = "{\"name\":\"NewPrinter\",\"state\":\"0\",\"type\":\"1536\"}";
    private static final String PRINTED = "{\"result\":\"success\",\"msg\":\"打印成功\"}";
    private static final String NO_PRINTER = "{\"result\":\"needconnect\",\"msg\":\"请连接蓝牙打印机\"}";
    private static final String CONNECTED = "{\"result\":\"success\",\"data\":\"2\"}";
    /**
     * One-element array passed as printSimkeyInvoice's arguments; its groups field is itself a
     * JSON string of items, so its quotes are escaped twice.
     */
    private static final String INVOICE = "[{\"SalerName\":\"示例餐厅\",\"SalerTaxID\":\"91440300TEST\",\"InvoiceNumber\":\"00012345\","
            + "\"InvoiceCode\":\"044031900111\",\"TotalTaxAmount\":\"1.30\",\"TotalPriceTax\":\"21.30\",\"wx_qrcode\":\"https://wx.example/card?id=9\","
            + "\"tqm_url\":\"https://fp.example\",\"tqm\":\"ABCD1234\",\"groups\":\"[{\\\"dw\\\":\\\"份\\\",\\\"spsl\\\":\\\"2\\\",\\\"je\\\":\\\"20\\\","
            + "\\\"ggxh\\\":\\\"\\\",\\\"sl\\\":\\\"0.13\\\",\\\"spmc\\\":\\\"宫保鸡丁\\\",\\\"se\\\":\\\"1.3\\\",\\\"dj\\\":\\\"10\\\",\\\"spbm\\\":\\\"307\\\"}]\"}]";
    /**
     * JUnit makes a new test instance per test method, so each test gets a host that starts with
     * only BT-Printer bonded.
     */
    private final Host host = new Host(null);

    private List<String> call(String action, String args) throws Exception {
        return host.call("AppVersion", action, new JSONArray(args));
    }

    /** Calls the action and waits (bounded) for its reply: the payload, a string payload unquoted, or null. */
    private String reply(String action, String args) throws Exception {
        // Only lines shown after this index are searched, so a reply to an earlier call is never
        // taken.
        int from = host.shown.size();
        call(action, args);
        String payload = null;
        // At most 20 rounds of 500 ms, so about 10 s; once a reply is found the host settles for 0
        // ms and the loop ends.
        for (int i = 0; i < 20 && payload == null; i++) {
            for (String line : host.shown.subList(from, host.shown.size())) {
                if (line.startsWith("< reply")) {
                    // The last reply line wins; a reply that is not OK keeps its prefix and so
                    // fails the caller's assertion.
                    payload = line.replaceFirst("^< reply \\S+ OK ", "");
                }
            }
            host.settle(payload == null ? 500 : 0);
        }
        // A string payload is JSON-quoted, so it is parsed as the sole element of an array to
        // unquote it, turning "\"{...}\"" into {...}.
        return payload != null && payload.startsWith("\"") ? new JSONArray("[" + payload + "]").getString(0) : payload;
    }

    private List<String> shown(String prefix) {
        // Keeps every shown line with the prefix, in order, with the prefix removed.
        return host.shown.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
    }

    /** Every list pushed into the page so far. */
    private List<String> lists() {
        // Drops the last character, the closing parenthesis of the initBluetoothList call.
        return shown(PAGE).stream().map(l -> l.substring(0, l.length() - 1)).collect(Collectors.toList());
    }

    /** Every receipt line the Bluetooth printer has printed so far. */
    private List<String> printed() throws Exception {
        // Lets the print job run for 600 ms first; the result holds every printed line since the
        // host started, not just the last job.
        host.settle(600);
        return shown("  | ");
    }

    @Test
    public void bluetoothListWithTheAdapterOffAsksToEnableItAndListsOnOk() throws Exception {
        host.line("{\"host\":\"bluetooth\",\"enabled\":false}");
        // CANCELED must push no list and leave the next call to ask again; only the OK answer
        // gives the single list asserted below.
        for (String answer : new String[]{"CANCELED", "OK"}) {
            assertTrue(call("bluetoothList", "[]").contains("< start action=" + BluetoothAdapter.ACTION_REQUEST_ENABLE));
            host.line("{\"host\":\"enableAnswer\",\"result\":\"" + answer + "\"}");
        }
        assertEquals(List.of("{\"result\":\"success\",\"data\":[" + PRINTER + "]}"), lists());
    }

    @Test
    public void bluetoothListPushesBondedThenDiscoveredDevicesThenTimeout() throws Exception {
        call("bluetoothList", "[]");
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        // A discovered device of class 256 is filtered out, while class 1536 is listed.
        host.line("{\"host\":\"discover\",\"name\":\"Laptop\",\"address\":\"66:12:00:00:00:03\",\"class\":256}"); // computers are left off
        host.line("{\"host\":\"discoveryEnd\"}");
        String both = "{\"result\":\"success\",\"data\":[" + PRINTER + "," + FOUND + "]}";
        // Expected pushes: the bonded list at the call, the list with NewPrinter, the same list
        // again after the filtered-out discovery, then timeout at discoveryEnd.
        assertEquals(List.of("{\"result\":\"success\",\"data\":[" + PRINTER + "]}", both, both, "{\"result\":\"timeout\"}"), lists());
    }

    @Test
    public void bluetoothHasConnectCodes() throws Exception {
        // A bonded class 512 device is not counted, so code "0" lists only BT-Printer, its address
        // masked in the first four bytes.
        host.line("{\"host\":\"pair\",\"name\":\"Phone\",\"address\":\"66:12:00:00:00:04\",\"class\":512}");
        assertEquals("{\"code\":\"0\",\"result\":[{\"name\":\"BT-Printer\",\"device\":\"XX:XX:XX:XX:00:01\"}]}", reply("bluetoothHasConnect", "[]"));
        // With no printer bonded the code becomes "2"; switching the adapter off afterwards gives
        // code "1".
        host.line("{\"host\":\"unpair\",\"address\":\"" + BluetoothHost.PRINTER + "\"}");
        assertEquals("{\"code\":\"2\",\"msg\":\"没有配对的蓝牙打印机\"}", reply("bluetoothHasConnect", "[]"));
        host.line("{\"host\":\"bluetooth\",\"enabled\":false}");
        assertEquals("{\"code\":\"1\",\"msg\":\"蓝牙未打开\"}", reply("bluetoothHasConnect", "[]"));
    }

    @Test
    public void bluetoothConnectOpensBondsOrRefuses() throws Exception {
        // The shown list is now indexed 0 BT-Printer, 1 NewPrinter, 2 Phone.
        call("bluetoothList", "[]");
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        host.line("{\"host\":\"discover\",\"name\":\"Phone\",\"address\":\"66:12:00:00:00:04\",\"class\":512}");
        assertEquals(CONNECTED, reply("bluetoothConnect", "[0]")); // the bonded printer: its socket connects, then closes
        // The socket opened for the bonded printer; it must be closed once the reply is given.
        BluetoothSocket tried = RfcommDevice.last;
        assertEquals(CONNECTED, reply("bluetoothConnect", "[1]"));
        // Connecting NewPrinter bonds it, so two devices are now bonded.
        assertEquals(2, BluetoothAdapter.getDefaultAdapter().getBondedDevices().size());
        assertFalse(tried.isConnected());
        // Index 2 is the class 512 device, which is refused rather than bonded.
        assertEquals("{\"result\":\"Refused\"}", reply("bluetoothConnect", "[2]"));
    }

    @Test
    public void bluetoothDisconnectUnbonds() throws Exception {
        call("bluetoothList", "[]");
        // Disconnecting index 0 unbonds BT-Printer, the only bonded device, leaving none.
        assertEquals("{\"result\":\"success\",\"data\":\"0\"}", reply("bluetoothDisconnect", "[0]"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty());
    }

    @Test
    public void printOrderDetailPrintsEachCopyOrNeedsAPrinter() throws Exception {
        // The first item's name is longer than its column, so it wraps onto the next receipt line.
        JSONObject result = new JSONObject("{\"unionOrderId\":\"U1001\",\"paywaystr\":\"微信\",\"ordersourcestr\":\"小程序\",\"orderTime\":\"2024-05-01 12:00\","
                + "\"paidAmount\":\"30.00\",\"menuItems\":[{\"itemName\":\"宫保鸡丁盖浇饭加大份\",\"num\":\"2\",\"price\":\"12.00\",\"menuSku\":{\"skuItemsName\":\"大份\"},"
                + "\"tastes\":[{\"name\":\"微辣\"}],\"additionals\":\"\"},{\"itemName\":\"可乐\",\"num\":\"1\",\"price\":\"6.00\",\"menuSku\":\"\",\"tastes\":\"\",\"additionals\":\"\"}]}");
        // These fields are set to JSON null, so the print path must go through with them null.
        for (String key : ("originDeliveryFee payWay deskNumber orderType totalAmount receiverAddress receiverContacts receiverPhone title "
                + "marketDiscountAmount cardAmount balanceAmount pointAmount memberCardDiscountAmount").split(" ")) {
            result.put(key, JSONObject.NULL);
        }
        JSONObject order = new JSONObject().put("result", result);
        // Arguments are the order and the number of copies, here 1.
        assertEquals(PRINTED, reply("printOrderDetail", new JSONArray().put(order).put(1).toString()));
        List<String> receipt = printed();
        assertEquals("[image 370x96]", receipt.get(0));
        // The name is cut after six characters; the rest follows padded with 24 spaces, then the
        // sku and taste, a blank line, item 2, and the subtotal 3 (quantities 2 + 1).
        int item = receipt.indexOf("1.宫保鸡丁盖浇       2     12.00");
        assertEquals(List.of("饭加大份" + " ".repeat(24), "大份+微辣", "  ", "2.可乐               1      6.00", "小计：                         3"),
                receipt.subList(item + 1, item + 6));

        assertEquals(PRINTED, reply("printOrderDetail", new JSONArray().put(order).put(2).toString()));
        // printed() counts every line so far: one copy before and two now give three headings.
        assertEquals(3, Collections.frequency(printed(), "订单详情"));
        host.line("{\"host\":\"unpair\",\"address\":\"" + BluetoothHost.PRINTER + "\"}");
        // With the printer unbonded the same call replies NO_PRINTER instead of printing.
        assertEquals(NO_PRINTER, reply("printOrderDetail", new JSONArray().put(order).put(1).toString()));
    }

    @Test
    public void printCodeInvoiceWithoutATerminalPrinterPrintsOnTheBluetoothPrinterNamed() throws Exception {
        // A second bonded printer named Kitchen, which the invoice's deviceName selects.
        host.line("{\"host\":\"pair\",\"name\":\"Kitchen\",\"address\":\"66:12:00:00:00:05\",\"class\":1536}");
        JSONObject invoice = new JSONObject("{\"CodeUrl\":\"https://inv.example/q?id=7\",\"totalPrice\":\"24.00\",\"getkpjzsj\":\"20240531\",\"kpqqlsh\":\"Q1\","
                + "\"shmc\":\"示例餐厅\",\"group\":\"[{\\\"spmc\\\":\\\"宫保鸡丁\\\",\\\"spsl\\\":\\\"2\\\",\\\"dj\\\":\\\"12\\\",\\\"je\\\":\\\"24\\\"}]\",\"deviceName\":\"Kitchen\"}");
        assertEquals(PRINTED, reply("printCodeInvoice", new JSONArray().put(invoice).toString()));
        // The deadline given as yyyyMMdd prints with dashes, and the CodeUrl becomes a 350x360
        // code image.
        assertTrue(printed().containsAll(List.of("商户名称：示例餐厅", "宫保鸡丁   2       12.00   24.00", "开票截止日期：2024-05-31",
                "本次开票金额 ￥24.00", "[image 350x360 qr=https://inv.example/q?id=7]")));
        // put changes the invoice in place; a deviceName that matches no bonded device replies
        // NO_PRINTER.
        assertEquals(NO_PRINTER, reply("printCodeInvoice", new JSONArray().put(invoice.put("deviceName", "Nobody")).toString()));
    }

    @Test
    public void printSimkeyInvoicePrintsTheInvoiceAndItsWeChatCode() throws Exception {
        assertEquals(PRINTED, reply("printSimkeyInvoice", INVOICE));
        // The price column includes tax: je 20 + se 1.3 = 21.30, over a quantity of 2 gives a unit
        // price of 10.65.
        assertTrue(printed().containsAll(List.of("[image 200x168]", "发票号码：00012345", "宫保鸡丁   2       10.65   21.30",
                "[image 370x384 qr=https://wx.example/card?id=9]", "ABCD1234")));
    }

    @Test
    public void aTerminalWithoutBluetoothIsToldToTurnItOn() throws Exception {
        // With Bluetooth unsupported, the reply asks the user to turn Bluetooth on.
        host.line("{\"host\":\"bluetooth\",\"supported\":false}");
        assertEquals("{\"result\":\"needconnect\",\"msg\":\"请打开蓝牙\"}", reply("printSimkeyInvoice", INVOICE));
    }

    @Test
    public void bluetoothConnectTakesTheIndexOfTheListShown() throws Exception {
        call("bluetoothList", "[]");
        // The filtered-out device takes no index, so NewPrinter shown second is index 1.
        host.line("{\"host\":\"discover\",\"name\":\"Laptop\",\"address\":\"66:12:00:00:00:03\",\"class\":256}"); // not listed
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        assertEquals("{\"result\":\"success\",\"data\":[" + PRINTER + "," + FOUND + "]}", lists().get(lists().size() - 1));
        assertEquals(CONNECTED, reply("bluetoothConnect", "[1]"));
    }

    @Test
    public void aBondChangeUpdatesTheEntryOfItsDevice() throws Exception {
        call("bluetoothList", "[]");
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        // Bonds NewPrinter; the following disconnect of index 0 unbonds BT-Printer.
        assertEquals(CONNECTED, reply("bluetoothConnect", "[1]"));
        assertEquals("{\"result\":\"success\",\"data\":\"0\"}", reply("bluetoothDisconnect", "[0]"));
        host.line("{\"host\":\"discover\",\"name\":\"Phone\",\"address\":\"66:12:00:00:00:04\",\"class\":512}");
        // The next push shows both states flipped, and the new class 512 device is appended
        // unbonded.
        assertEquals("{\"result\":\"success\",\"data\":[" + PRINTER.replace("\"2\"", "\"0\"") + "," + FOUND.replace("\"0\"", "\"2\"")
                + ",{\"name\":\"Phone\",\"state\":\"0\",\"type\":\"512\"}]}", lists().get(lists().size() - 1));
    }

    @Test
    public void bluetoothListAgainPushesEachChangeOnce() throws Exception {
        call("bluetoothList", "[]");
        // A second list call re-pushes the bonded list, but a device found afterwards is pushed
        // once, not once per call.
        call("bluetoothList", "[]");
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        host.line("{\"host\":\"discoveryEnd\"}");
        String bonded = "{\"result\":\"success\",\"data\":[" + PRINTER + "]}";
        assertEquals(List.of(bonded, bonded, "{\"result\":\"success\",\"data\":[" + PRINTER + "," + FOUND + "]}", "{\"result\":\"timeout\"}"), lists());
    }

    @Test
    public void bluetoothListAgainOnTheSameModuleListsEachDeviceOnce() throws Exception {
        // Collects what the module pushes through onSuccess; failures are ignored.
        final List<String> pushed = new ArrayList<>();
        SZPrinterCallback callback = new SZPrinterCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                pushed.add(json.toString());
            }

            @Override
            public void onFailure(JSONObject json) {
            }
        };
        SZPrinterModule module = new SZPrinterModule();
        // Two list calls on one module: the last push must hold BT-Printer once, not duplicated.
        module.bluetoothList(host.start(), host.main, callback);
        module.bluetoothList(host.main, host.main, callback);
        assertEquals("{\"result\":\"success\",\"data\":[" + PRINTER + "]}", pushed.get(pushed.size() - 1));
    }

    @Test
    public void aBitmapWithAPaddedLastBandBecomesBandsOf24Dots() {
        // 25 rows need two 24-dot bands, the second padded, and the only black dot is on row 24.
        Bitmap bitmap = Bitmap.createBitmap(384, 25, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 24, Color.BLACK);
        // after the line spacing (3) and the first band (5 + 384 * 3 + 1), the second band's header: row 24 is its top dot
        assertEquals((byte) 0x80, MyPrintUtils.draw2PxPoint(bitmap)[3 + 1158 + 5]);
    }

    @Test
    public void printBmpGivesTheLineSpacingThenEachBand() {
        Bitmap bitmap = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // Line spacing, then the band header with width 2 as two bytes low first, 6 data bytes (2
        // columns of 3 bytes) whose first bit is the black dot, then CR LF.
        byte[] start = {0x1B, 0x33, 0, 0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x0D, 0x0A};
        assertArrayEquals(start, Arrays.copyOf(MyPrintUtils.printBmp(bitmap), start.length));
    }

    @Test
    public void bluetoothListKeepsPushingDevicesAfterAnotherCall() throws Exception {
        call("bluetoothList", "[]");
        // A call to another action in between must not stop devices found later from being pushed.
        call("getAppName", "[]");
        host.line("{\"host\":\"discover\",\"name\":\"NewPrinter\",\"address\":\"66:12:00:00:00:02\",\"class\":1536}");
        List<String> lists = lists();
        assertEquals("{\"result\":\"success\",\"data\":[" + PRINTER + "," + FOUND + "]}", lists.get(lists.size() - 1));
    }
}
