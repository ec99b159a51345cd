package com.galsaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galsaVo.scan.ScanActivity;
import com.pelnora.bossapp.run.Host;
import com.pelnora.bossapp.run.PaymentHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

/** The payment jobs, called on SZPayModule with the arguments AppVersion passes, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SZPayModuleTest {
    private static final String NETWORK_ERROR = "{\"result\":\"failed\",\"data\":\"网络异常，请稍后重试\"}";
    private Host host;
    private SZPayModule module;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final PayReqCallback callback = new PayReqCallback() {
        @Override
        public void onSuccess(JSONObject reply) {
            replies.add("success " + reply);
        }

        @Override
        public void onFailure(JSONObject reply) {
            replies.add("failure " + reply);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host(null);
        host.parts.removeIf(part -> !(part instanceof PaymentHost));
        host.start();
        module = new SZPayModule();
        module.sourceActivity = host.main;
    }

    @After
    public void tearDown() throws Exception {
        GlobalVars.sharedInstance().lastScanPayBizOrderNumber = "";
        host.close();
    }

    private JSONArray args(String json) throws Exception {
        return new JSONArray("[" + json.replace("${gateway}", host.vars.get("gateway")) + "]");
    }

    /** The module's next reply, letting the app run up to 12 s for it. */
    private String reply() throws Exception {
        for (int i = 0; i < 60 && replies.isEmpty(); i++) {
            host.settle(200);
        }
        return replies.poll();
    }

    /** The screen on top once it is a {@code cls}, letting the app run up to 3 s for it. */
    private <T> T screen(Class<T> cls) throws Exception {
        for (int i = 0; i < 15 && !cls.isInstance(host.activities.peek()); i++) {
            host.settle(200);
        }
        return cls.cast(host.activities.peek());
    }

    private List<String> gatewayLines(String path) {
        return host.shown.stream().filter(s -> s.startsWith("< gateway " + path)).collect(Collectors.toList());
    }

    private void step(String name, String json) throws Exception {
        host.step(name, new JSONObject(json));
    }

    @Test
    public void cashierOpenScannerRepliesTheScannedCode() throws Exception {
        module.openScaner(args("{actualAmt:'12.50'}"), callback);
        ScanActivity scan = screen(ScanActivity.class);
        assertEquals("12.50", scan.getIntent().getStringExtra("totalSrcAmt"));
        assertEquals(GlobalVars.SCAN_PAY, scan.getIntent().getStringExtra("PAGETYPE"));
        step("camera", "{code:'283456789012345678',format:'CODE_128'}");
        assertEquals("success {\"data\":\"283456789012345678\"}", reply());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void cashierScanForPayPollsFromPendingToPaid() throws Exception {
        module.scanTrade(args("{payUrl:'${gateway}/pay',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'12.50',authCode:'283456789012345678'},encryptParams:{}}"), callback);
        JSONObject result = new JSONObject(reply().substring("success ".length()));
        assertEquals("success", result.getString("result"));
        assertEquals("s", result.getJSONObject("data").getString("txnStatus"));
        List<String> queries = gatewayLines("/query");
        assertTrue(queries.get(0).contains("\"txnStatus\":\"p\""));
    }

    @Test
    public void cashierScanForPayFailureRepliesResMsg() throws Exception {
        module.scanTrade(args("{payUrl:'${gateway}/pay',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'12.50',authCode:'12ab'},encryptParams:{}}"), callback);
        assertEquals("failure {\"result\":\"failed\",\"data\":\"invalid authCode\"}", reply());
        assertEquals(List.of(), gatewayLines("/query"));
    }

    @Test
    public void cashierQRCodeForPayPaidClosesThePayCodeScreen() throws Exception {
        module.generateQRCode(args("{qrcodeUrl:'${gateway}/paycode',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'8.00'},encryptParams:{}}"), callback);
        MycodeActivity screen = screen(MycodeActivity.class);
        assertSame(MycodeActivity.thisCode, screen);
        step("customerPays", "{}");
        JSONObject result = new JSONObject(reply().substring("success ".length()));
        assertEquals("s", result.getJSONObject("data").getString("txnStatus"));
        host.settle(300);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingThePayCodeScreenEndsPolling() throws Exception {
        module.generateQRCode(args("{qrcodeUrl:'${gateway}/paycode',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'8.00'},encryptParams:{}}"), callback);
        screen(MycodeActivity.class);
        step("back", "{}");
        assertEquals("", GlobalVars.sharedInstance().lastScanPayBizOrderNumber);
        int queries = gatewayLines("/query").size();
        step("wait", "{ms:3500}");
        assertEquals(queries, gatewayLines("/query").size());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void refundPayQRCodeRefundsAPaidOrder() throws Exception {
        module.generateQRCode(args("{qrcodeUrl:'${gateway}/paycode',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'8.00'},encryptParams:{}}"), callback);
        screen(MycodeActivity.class);
        step("customerPays", "{}");
        assertTrue(reply().startsWith("success"));
        module.refundPayHttp(args("{payRefundUrl:'${gateway}/refund',data:{bizOrderNumber:'"
                + host.vars.get("order") + "',refundAmt:'8.00'}}"), callback);
        assertEquals("success {\"result\":\"success\",\"data\":\"退款成功\"}", reply());
    }

    @Test
    public void gatewayErrorsAndServerDownReachThePage() throws Exception {
        module.refundPayHttp(args("{payRefundUrl:'${gateway}/refund',data:{bizOrderNumber:'X1',refundAmt:'1'}}"), callback);
        assertEquals("failure {\"result\":\"failed\",\"data\":\"order not found: X1\"}", reply());
        step("gatewayDown", "{}");
        module.refundPayHttp(args("{payRefundUrl:'${gateway}/refund',data:{bizOrderNumber:'X1',refundAmt:'1'}}"), callback);
        assertEquals("failure " + NETWORK_ERROR, reply());
        // a scan-pay request that gets no answer replies the network error too (it used to throw)
        module.scanTrade(args("{payUrl:'${gateway}/pay',payQueryUrl:'${gateway}/query',"
                + "data:{srcAmt:'1',authCode:'283456789012345678'},encryptParams:{}}"), callback);
        assertEquals("failure " + NETWORK_ERROR, reply());
    }
}
