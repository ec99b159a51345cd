/*
 * Tests printCodeInvoice on each terminal branch: a host "device" step sets the Build model and
 * manufacturer, and the branch chosen writes "< print <name>: ..." lines for what its printer
 * does. Printer state kept in static fields (paper, status, the print journal, the service
 * manager) is reset around tests so one test cannot affect the next. Some tests call
 * WangPosPrintUtil directly and check PrintJournal.entries, and two send several invoices or swap
 * in a service with no printer.
 */
package uk.co.calrato.cordova;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.IBinder;

import com.FenraRio.WangPosPrintUtil;
import com.fenvetix.PrintUtilFenvetix;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.pelnora.bossapp.run.Host;
import com.pelnora.bossapp.run.PrinterHost;
import com.pos.sdk.printer.PosPrinter;
import com.tormerix.services.ServiceManagerTest;
import com.velrorio.cloudpos.mdx.aidl.AidlDeviceService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import standin.PrintJournal;

/** printCodeInvoice through the plugin on each terminal branch: what the terminal's printer prints. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppVersionPrintTest {
    /**
     * Quoted as a JSON string, the way print lines show the code's content.
     */
    private static final String URL = "\"https://invoice.example/kp?id=KP0001\"";
    private static final String QR = " qr " + URL;
    private final Host host = new Host(null);

    @Before
    public void setUp() throws Exception {
        // Journal and service state are static, so both are reset before each test.
        PrintJournal.clear();
        ServiceManagerTest.fresh();
    }

    @After
    public void tearDown() {
        // The static paper flag is restored in case a test cleared it.
        PosPrinter.hasPaper = true;
    }

    /** A printCodeInvoice call on the terminal Build names; the lines shown for it. */
    private List<String> print(String model, String manufacturer) throws Exception {
        // The device step must come before the call because it picks the branch.
        host.step("device", new JSONObject().put("model", model).put("manufacturer", manufacturer));
        JSONArray group = new JSONArray()
                .put(new JSONObject().put("spmc", "咖啡").put("spsl", "2").put("dj", "10").put("je", "20"))
                .put(new JSONObject().put("spmc", "赠品").put("spsl", "1").put("dj", "0").put("je", "0"));
        JSONArray args = new JSONArray().put(new JSONObject().put("CodeUrl", "https://invoice.example/kp?id=KP0001")
                .put("totalPrice", "20.00").put("getkpjzsj", "20240630").put("kpqqlsh", "KP0001")
                .put("shmc", "测试商店").put("group", group.toString()).put("shbz", "桌号8"));
        return host.call("AppVersion", "printCodeInvoice", args);
    }

    @Test
    public void tormerixPrintsTheCodeAboveTheSlip() throws Exception {
        List<String> shown = print("A8", "tormerix");
        assertEquals("< print tormerix: image center 350x350" + QR, shown.get(1));
        assertThat(shown, hasItem("< print tormerix: text left 24 simsun.ttc spacing 4 |开票截止日期：2024-06-30|"));
        assertEquals("< print tormerix: feed 2", shown.get(shown.size() - 1));
    }

    @Test
    public void tormerixOutOfPaperToastsAndBeeps() throws Exception {
        PosPrinter.hasPaper = false;
        List<String> shown = print("A8", "tormerix");
        // Out of paper, nothing is printed; the user gets a toast and a beep instead.
        assertFalse(shown.stream().anyMatch(l -> l.startsWith("< print")));
        assertThat(shown, hasItem("< toast out of paper"));
        assertThat(shown, hasItem("< tormerix beep on 500ms 100Hz"));
    }

    @Test
    public void fenvetixPrintsThroughItsDeviceService() throws Exception {
        List<String> shown = print("A8", "Fenvetix");
        assertThat(shown, hasItem("< print Fenvetix: text CENTER 8 |商户名称：测试商店|"));
        assertThat(shown, hasItem("< print Fenvetix: text LEFT 8 |咖啡       2       10.00   20.00|"));
        // The code is drawn at 300x300 inside a 280x280 area at offset 30.
        assertThat(shown, hasItem("< print Fenvetix: image at 30 300x300 of 280x280" + QR));
    }

    @Test
    public void landiPrintsInStepsAndLogsOut() throws Exception {
        List<String> shown = print("A8", "LANDI");
        // columns of 130, 90, 80, 96 dots: a Chinese character takes 24, any other 12
        assertThat(shown, hasItem("< print LANDI: text LEFT hz DOT24x24 SC1x1 asc DOT24x12 SC1x1 |咖啡      10.00  2     20.00   |"));
        assertThat(shown, hasItem("< print LANDI: qr CENTER 300 level 2 " + URL));
        // The device service is logged out again after printing.
        assertFalse(DeviceService.isLoggedIn());
    }

    @Test
    public void wangPosPrintsOnTheLatticePrinter() throws Exception {
        List<String> shown = print("WISENET5", "WangPos");
        assertThat(shown, hasItem("< print WangPos: text MEDIUM BOLD |发票流水号：KP0001|"));
        assertThat(shown, hasItem("< print WangPos: image CENTER 350x350" + QR));
    }

    @Test
    public void woyouPrintsColumnsAndTheCode() throws Exception {
        List<String> shown = print("P2", "Woyou");
        // Four columns with widths 15, 5, 5 and 5 and alignments 0, 0, 2, 2.
        String columns = "| widths [15, 5, 5, 5] aligns [0, 0, 2, 2]";
        assertThat(shown, hasItem("< print Woyou: columns |咖啡|2|10.00|20.00" + columns));
        // an item whose amount is not above zero prints without prices
        assertThat(shown, hasItem("< print Woyou: columns |赠品|1||" + columns));
        assertThat(shown, hasItem("< print Woyou: image CENTER 350x350" + QR));
    }

    @Test
    public void n910PrintsOnTheFirstCallAfterTheStart() throws Exception {
        List<String> shown = print("N910", "Newland");
        assertThat(shown, hasItem("< print N910: text CENTER W_H |商户名称：测试商店|"));
        assertThat(shown, hasItem("< print N910: qr CENTER 280 " + URL));
        // The slip ends with a feed of 4.
        assertEquals("< print N910: feed 4", shown.get(shown.size() - 1));
    }

    @Test
    public void wangPosOrderWithAnEmptyHeaderPrintsTheLogo() throws Exception {
        // menuItems is the string "[]", and every other field holds "1".
        JSONObject result = new JSONObject().put("menuItems", "[]");
        for (String key : ("originDeliveryFee unionOrderId payWay paywaystr deskNumber orderType totalAmount receiverAddress receiverContacts "
                + "receiverPhone title ordersourcestr orderTime marketDiscountAmount cardAmount balanceAmount pointAmount memberCardDiscountAmount paidAmount").split(" ")) {
            result.put(key, "1");
        }
        // an empty header as Android's JSON parser gives it: a new String, equal to "" but not the same object
        JSONObject order = new JSONObject().put("header", new String("")).put("result", result);
        // No second argument is passed; the logo bitmap is printed as a centered 40x20 image.
        new WangPosPrintUtil().printOrderDetail(order.put("logo", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)), null);
        assertThat(PrintJournal.entries(), hasItem("WangPos: image CENTER 40x20"));
    }

    @Test
    public void wangPosDailyFlowWithoutTotalsPrintsTheFlow() throws Exception {
        JSONObject flow = new JSONObject().put("paytime", "2024-06-30 12:00:00").put("payway", "2").put("paymoney", "20").put("source", "1").put("txnStatus", "s");
        new WangPosPrintUtil().printPayDailyFlow(List.of(flow), new JSONArray().put(new JSONObject().put("payType", "total")), new JSONObject(), "2024-06-30", "");
        // The time part of paytime prints with payway 2's label and the amount, even though the
        // totals object is empty.
        assertThat(PrintJournal.entries(), hasItem("WangPos: text MEDIUM NORMAL |12:00:00          微信     20.00|"));
    }

    @Test
    public void wangPosPayReceiptWithoutADiscountPrints() throws Exception {
        new WangPosPrintUtil().printPayDetail(new JSONObject("{\"username\":\"张三\",\"SNNO\":\"P01\",\"name\":\"测试商店\",\"walletType\":\"2\","
                + "\"bizOrderNumber\":\"B1\",\"totalSrcAmt\":\"20.00\",\"discounted_price\":null}"));
        assertThat(PrintJournal.entries(), hasItem("WangPos: text MEDIUM NORMAL |支付金额：￥20.00|"));
    }

    /** printCodeInvoice's argument for invoice {@code serial}: one item. */
    private static JSONArray invoice(String serial) throws Exception {
        // Invoice argument with one item of 10 whose code URL and serial are both set from serial.
        String group = new JSONArray().put(new JSONObject().put("spmc", "咖啡").put("spsl", "1").put("dj", "10").put("je", "10")).toString();
        return new JSONArray().put(new JSONObject().put("CodeUrl", "https://invoice.example/kp?id=" + serial).put("totalPrice", "10.00")
                .put("getkpjzsj", "20240630").put("kpqqlsh", serial).put("shmc", "测试商店").put("group", group));
    }

    @Test
    public void fenvetixServiceWithoutAPrinterPrintsNothing() throws Exception {
        host.step("device", new JSONObject().put("model", "A8").put("manufacturer", "Fenvetix"));
        host.start();
        // Installs a device service whose getPrinter gives null, so the branch finds no printer.
        PrinterHost.install(host.app(), PrinterHost.FENVETIX, PrintUtilFenvetix.LKL_SERVICE_ACTION, new AidlDeviceService.Stub() {
            @Override
            public IBinder getPrinter() {
                return null;
            }
        });
        List<String> shown = host.call("AppVersion", "printCodeInvoice", invoice("KP1"));
        // Nothing may be printed; the assertion message lists the lines shown.
        assertFalse(shown.toString(), shown.stream().anyMatch(l -> l.startsWith("< print")));
    }

    @Test
    public void landiOutOfPaperPrintsNothingAndLogsOut() throws Exception {
        // The status is static, so the finally block puts STATUS_OK back even when an assertion
        // fails.
        Printer.status = Printer.ERROR_PAPERENDED;
        try {
            List<String> shown = print("A8", "LANDI");
            assertFalse(shown.stream().anyMatch(l -> l.startsWith("< print")));
            assertFalse(DeviceService.isLoggedIn());
        } finally {
            Printer.status = Printer.STATUS_OK;
        }
    }

    @Test
    public void woyouPrintsTwoInvoicesSentTogetherOneAfterTheOther() throws Exception {
        // This first print binds the printer service for the later calls.
        print("P2", "Woyou"); // the printer service is bound from here on
        int from = host.shown.size();
        // Executing on the plugin manager directly queues all four calls at once instead of
        // waiting for each reply; their ids run AppVersion2 to AppVersion5.
        PluginManager plugins = ((CordovaWebView) ReflectionHelpers.getField(host.main, "appView")).getPluginManager();
        for (int i = 1; i <= 4; i++) {
            plugins.exec("AppVersion", "printCodeInvoice", "AppVersion" + (i + 1), invoice("KP" + i).toString());
        }
        host.settle(1500);
        List<String> slips = host.shown.subList(from, host.shown.size()).stream()
                .filter(l -> l.contains("商户名称") || l.contains("feed")).collect(Collectors.toList());
        // Four slips of one header line and one feed give 8 lines.
        assertEquals(8, slips.size());
        for (int i = 0; i < slips.size(); i++) {
            // Header and feed must alternate, so each slip ends before the next begins.
            assertTrue(slips.toString(), slips.get(i).contains(i % 2 == 0 ? "商户名称" : "feed"));
        }
    }

    @Test
    public void n910RepliesOnceTheSlipIsPrinted() throws Exception {
        List<String> shown = print("N910", "Newland");
        // AppVersion1 is the first call's id, and its OK payload is the success JSON quoted as a
        // string.
        assertThat(shown, hasItem("< reply AppVersion1 OK " + JSONObject.quote("{\"result\":\"success\",\"msg\":\"打印成功\"}")));
    }
}
