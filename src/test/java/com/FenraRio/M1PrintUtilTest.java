package com.FenraRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelnora.bossapp.run.BluetoothHost;
import com.selmebex.StringHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bluetooth receipts with the arguments AppVersion and PrintSrv pass to M1PrintUtil. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class M1PrintUtilTest {
    private static final String SUCCESS = "{\"result\":\"success\",\"msg\":\"打印成功\"}";
    private static final String NO_PRINTER = "{\"result\":\"needconnect\",\"msg\":\"请连接蓝牙打印机\"}";
    private final BluetoothHost bt = new BluetoothHost();
    private final List<String> replies = new ArrayList<>();
    private final SZPrinterCallback callback = new SZPrinterCallback() {
        public void onSuccess(JSONObject o) {
            replies.add(o.toString());
        }

        public void onFailure(JSONObject o) {
            replies.add("failure " + o);
        }
    };

    @Before
    public void setUp() throws Exception {
        bt.beforeStart(null);
    }

    private static JSONObject order() throws Exception {
        JSONObject order = new JSONObject("{\"result\":{\"originDeliveryFee\":null,\"unionOrderId\":\"U1001\",\"payWay\":\"1\","
                + "\"paywaystr\":\"微信\",\"deskNumber\":\"8\",\"orderType\":\"1\",\"totalAmount\":\"30.00\",\"receiverAddress\":null,"
                + "\"receiverContacts\":null,\"receiverPhone\":null,\"title\":null,\"ordersourcestr\":\"小程序\",\"orderTime\":\"2024-05-01 12:00\","
                + "\"marketDiscountAmount\":\"1.00\",\"cardAmount\":null,\"balanceAmount\":null,\"pointAmount\":null,"
                + "\"memberCardDiscountAmount\":null,\"paidAmount\":\"29.00\",\"menuItems\":["
                + "{\"itemName\":\"宫保鸡丁盖浇饭加大份\",\"num\":\"2\",\"price\":\"12.00\",\"menuSku\":{\"skuItemsName\":\"大份\"},"
                + "\"tastes\":[{\"name\":\"微辣\"}],\"additionals\":null},"
                + "{\"itemName\":\"可乐\",\"num\":\"1\",\"price\":\"6.00\",\"menuSku\":\"\",\"tastes\":\"\",\"additionals\":\"\"}]}}");
        order.put("logo", Bitmap.createBitmap(370, 90, Bitmap.Config.ARGB_8888)); // as PrintSrv puts it
        return order;
    }

    @Test
    public void printOrderDetailPrintsEachCopyWithItsItems() throws Exception {
        M1PrintUtil.getInstance().printOrderDetail(order(), 1, callback);
        List<String> receipt = bt.receipt();
        int item = receipt.indexOf("1.宫保鸡丁盖浇       2     12.00");
        assertEquals(List.of("饭加大份" + " ".repeat(24), "大份+微辣", "  ", "2.可乐               1      6.00",
                "小计：                         3"), receipt.subList(item + 1, item + 6));
        assertEquals("[image 370x96]", receipt.get(0));
        assertEquals(List.of(SUCCESS), replies);

        M1PrintUtil.getInstance().printOrderDetail(order(), 2, callback);
        assertEquals(2, Collections.frequency(bt.receipt(), "订单详情"));
        bt.unpair(BluetoothHost.PRINTER);
        M1PrintUtil.getInstance().printOrderDetail(order(), 1, callback);
        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, NO_PRINTER), replies);
    }

    @Test
    public void printCodeInvoicePrintsOnThePrinterNamed() throws Exception {
        bt.pair("Kitchen", "66:12:00:00:00:05", 0x0680);
        String group = "[{\"spmc\":\"宫保鸡丁\",\"spsl\":\"2\",\"dj\":\"12\",\"je\":\"24\"},{\"spmc\":\"纸巾\",\"spsl\":\"1\",\"dj\":\"\",\"je\":\"\"}]";
        JSONObject detail = new JSONObject().put("totalPrice", "24.00").put("shmc", "示例餐厅").put("spGroups", group).put("group", group)
                .put("kpjzsj", "2024-05-31").put("kpqqlsh", "Q1").put("shbz", "谢谢").put("CodeUrl", "https://inv.example/q?id=7").put("deviceName", "Kitchen")
                .put("Code", Bitmap.createScaledBitmap(GenerateCode.initCodeInovice("https://inv.example/q?id=7"), 350, 350, true));
        M1PrintUtil.getInstance().printCodeInvoice(detail, callback);
        List<String> receipt = bt.receipt();
        assertTrue(receipt.containsAll(List.of("商户名称：示例餐厅", "宫保鸡丁   2       12.00   24.00", "本次开票金额 ￥24.00",
                "[image 350x360 qr=https://inv.example/q?id=7]")));

        M1PrintUtil.getInstance().printCodeInvoice(detail.put("deviceName", "Nobody"), callback);
        assertEquals(List.of(SUCCESS, NO_PRINTER), replies);
    }

    @Test
    public void printSimKeyInvoiceInfoPrintsTheInvoiceAndItsWeChatCode() throws Exception {
        JSONObject invoice = new JSONObject("{\"SalerName\":\"示例餐厅\",\"SalerTaxID\":\"91440300TEST\",\"InvoiceNumber\":\"00012345\","
                + "\"InvoiceCode\":\"044031900111\",\"InvoceDate\":\"20240501120000\",\"TotalTaxAmount\":\"1.30\",\"TotalPriceTax\":\"21.30\","
                + "\"tqm_url\":\"https://fp.example\",\"tqm\":\"ABCD1234\",\"taxTel\":\"12366\",\"InvoiceList\":[{\"CommodityName\":\"宫保鸡丁\","
                + "\"CommodityQuantity\":\"2\",\"UnitPrice\":\"10\",\"Tax\":\"1.3\",\"Amount\":\"20\"}]}");
        Bitmap qr = StringHelper.QRcode("https://wx.example/card?id=9", RuntimeEnvironment.getApplication(), 0);
        invoice.put("logo", Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)).put("wx_qrcode", Bitmap.createScaledBitmap(qr, 370, 370, true));
        M1PrintUtil.getInstance().printSimKeyInvoiceInfo(invoice, callback);
        List<String> receipt = bt.receipt();
        assertTrue(receipt.containsAll(List.of("[image 200x168]", "发票号码：00012345", "宫保鸡丁   2       10.65   21.30",
                "[image 370x384 qr=https://wx.example/card?id=9]", "ABCD1234")));
        assertEquals(List.of(SUCCESS), replies);
    }

    @Test
    public void aTerminalWithoutBluetoothIsToldToTurnItOn() throws Exception {
        bt.step("bluetooth", new JSONObject("{\"supported\":false}"), null);
        M1PrintUtil.getInstance().printSimKeyInvoiceInfo(new JSONObject(), callback);
        assertEquals("{\"result\":\"needconnect\",\"msg\":\"请打开蓝牙\"}", replies.get(0));
    }
}
