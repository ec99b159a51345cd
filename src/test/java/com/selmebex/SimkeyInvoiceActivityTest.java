package com.selmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.FenraRio.SZPrinterCallback;
import com.galsaVo.GlobalVars;
import com.pelnora.bossapp.run.InvoiceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.List;
import java.util.UUID;

import standin.invoice.InvoicePlatform;
import standin.invoice.InvoiceReportServer;

/** The Simkey screens, started as AppVersion's switchSimkeyInvoice/switchRedSimkeyInvoice start them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimkeyInvoiceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JSONObject> replies = new ArrayList<>();
    private final PipedInputStream printed = new PipedInputStream(1 << 22);
    private InvoiceReportServer server;

    @Before
    public void setUp() throws Exception {
        GlobalVars.sharedInstance().init(app);
        InvoiceHost.join(app, "com.crv.invoice", "com.miribex.mobileposinvoice");
        server = new InvoiceReportServer();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .setOutputStream(new PipedOutputStream(printed));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen as AppVersion does, answers the invoice app's screen, waits for the reply to the page. */
    private Activity run(Class<? extends Activity> screenClass, JSONObject param) throws Exception {
        GlobalVars.sharedInstance().simkeyParam = param.put("INVOCE_ADD_URL", server.url()).put("User-Agent", "BossApp")
                .put("token", "tk").put("unionMerchantId", "M1");
        GlobalVars.sharedInstance().lastAfterInvoiceCallback = new SZPrinterCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                replies.add(reply);
            }

            @Override
            public void onFailure(JSONObject reply) {
                replies.add(reply);
            }
        };
        Activity screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup().get();
        InvoiceHost.answer(screen, shadowOf(screen).getNextStartedActivityForResult().intent);
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private String receipt() throws Exception {
        return new String(printed.readNBytes(printed.available()), "GBK");
    }

    @Test
    public void switchSimkeyInvoiceIssuesReportsPrintsAndReplies() throws Exception {
        Activity screen = run(SimkeyInvoiceActivity.class, new JSONObject().put("paymoney", "10.00").put("orderId", "A1001"));
        JSONObject sent = server.received.get(0).getJSONObject("request");
        assertEquals(InvoicePlatform.INVOICE_CODE, sent.getString("fpdm"));
        assertEquals("10.00", sent.getString("je"));
        assertEquals("0.57", sent.getString("se")); // the default commodity's 6%, tax included
        assertEquals("0", sent.getString("kplx"));
        assertEquals("A1001", sent.getString("order_no"));
        assertEquals("success", replies.get(0).getString("result"));
        String receipt = receipt();
        assertTrue(receipt, receipt.contains("发票号码：" + sent.getString("fphm")));
        assertTrue(receipt.contains("提取码：\n" + server.received.get(0).getJSONObject("reply").getJSONObject("data").getString("tqm")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchRedSimkeyInvoiceReversesTheGivenInvoice() throws Exception {
        run(SimkeyInvoiceActivity.class, new JSONObject().put("paymoney", "10.00").put("orderId", "A1001"));
        receipt();
        replies.clear();
        JSONObject original = server.received.get(0).getJSONObject("request");
        JSONObject param = new JSONObject(original.toString()).put("orderId", "A1001")
                .put("SalerName", InvoicePlatform.SALER_NAME).put("SalerTaxID", InvoicePlatform.SALER_TAX_ID);
        JSONObject data = server.received.get(0).getJSONObject("reply").getJSONObject("data");
        for (String key : new String[]{"wx_qrcode", "tqm_url", "tqm"}) {
            param.put(key, data.getString(key));
        }
        Activity screen = run(RedSimkeyActivity.class, param);
        JSONObject red = server.received.get(1).getJSONObject("request");
        assertEquals("1", red.getString("kplx"));
        assertEquals("-10.00", red.getString("je"));
        assertEquals(original.getString("fphm"), red.getString("yfphm"));
        assertEquals("已红冲", InvoicePlatform.find(original.getString("fpdm"), original.getString("fphm")).getString("status"));
        assertEquals("success", replies.get(0).getString("result"));
        assertTrue(receipt().contains("发票代码：" + original.getString("fpdm")));
        assertTrue(screen.isFinishing());
    }
}
