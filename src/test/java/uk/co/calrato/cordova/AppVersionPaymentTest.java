/*
 * Tests for AppVersion's payment, scanner and browser actions. call() sends each action as a
 * calls-file line whose ${name} vars the host substitutes, and takes the callback id from the
 * first line shown. reply() polls for that id's OK reply while the host runs. host.step drives
 * camera, customer, gateway-down and back events, and assertions also check the activity on top
 * and the "finished" lines.
 */
package uk.co.calrato.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.ayouliao.aylAssistantEP.SZBrowserActivity;
import com.galsaVo.MycodeActivity;
import com.galsaVo.scan.ScanActivity;
import com.pelnora.bossapp.run.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** AppVersion's payment, scanner and browser actions, called through Cordova's bridge against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppVersionPaymentTest {
    /**
     * Templates filled by String.format; the single-quoted keys and values are accepted by
     * org.json's lenient parser.
     */
    private static final String SCAN_PAY = "{payUrl:'${gateway}/pay',payQueryUrl:'${gateway}/query',data:{srcAmt:'12.50',authCode:'%s'},encryptParams:{}}";
    private static final String PAY_CODE = "{qrcodeUrl:'${gateway}/paycode',payQueryUrl:'${gateway}/query',data:{srcAmt:'8.00'},encryptParams:{}}";
    private static final String REFUND = "{payRefundUrl:'${gateway}/refund',data:{bizOrderNumber:'${order}',refundAmt:'%s'}}";
    private static final String NETWORK_ERROR = "{\"result\":\"failed\",\"data\":\"网络异常，请稍后重试\"}";
    private final Host host = new Host(null);

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Sends the action as a calls-file line (${name} vars substituted by the host); returns its callback id. */
    private String call(String action, String arg) throws Exception {
        // Starts the host before every call; the first line shown for the call ends with the
        // callback id in parentheses, which is cut out below.
        host.start();
        int from = host.shown.size();
        host.line("{service:'AppVersion',action:'" + action + "',args:[" + arg + "]}");
        String first = host.shown.get(from);
        return first.substring(first.lastIndexOf('(') + 1, first.length() - 1);
    }

    private String line(String prefix) {
        // The last shown line with the prefix, or null when there is none.
        return host.shown.stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
    }

    /** The reply to call {@code id} (a JSON object or a JSON string of one), letting the app run up to 12 s for it. */
    private JSONObject reply(String id) throws Exception {
        // Up to 40 rounds of 300 ms, 12 s in all.
        for (int i = 0; i < 40 && line("< reply " + id + " ") == null; i++) {
            host.settle(300);
        }
        String reply = line("< reply " + id + " OK ");
        // An error reply or none fails here, naming the call id.
        assertNotNull(id + " got no OK reply", reply);
        Object payload = new JSONArray("[" + reply.substring(reply.indexOf(" OK ") + 4) + "]").get(0);
        // A string payload holds the JSON object as text and is parsed once more.
        return payload instanceof JSONObject ? (JSONObject) payload : new JSONObject((String) payload);
    }

    private void step(String name, String json) throws Exception {
        host.step(name, new JSONObject(json));
    }

    @Test
    public void cashierOpenScannerRepliesTheCodeShownToTheCamera() throws Exception {
        String id = call("cashierOpenScanner", "{actualAmt:'12.50'}");
        // The scanner screen is on top before any code is shown to it.
        assertTrue(host.activities.peek() instanceof ScanActivity);
        step("camera", "{code:'283456789012345678',format:'CODE_128'}");
        assertEquals("{\"data\":\"283456789012345678\",\"result\":\"success\"}", reply(id).toString());
        // Once the code is replied, the scanner activity is finished.
        assertTrue(host.shown.contains("< finished com.pelnora.bossapp/com.galsaVo.scan.ScanActivity"));
    }

    @Test
    public void cashierScanForPayIsPendingThenPaidOrFails() throws Exception {
        JSONObject paid = reply(call("cashierScanForPay", String.format(SCAN_PAY, "283456789012345678")));
        assertEquals("success", paid.getString("result"));
        assertEquals("s", paid.getJSONObject("data").getString("txnStatus"));
        // The gateway's query log shows a pending status before the paid one.
        assertTrue(host.shown.stream().anyMatch(s -> s.startsWith("< gateway /query") && s.contains("\"txnStatus\":\"p\"")));
        assertEquals("{\"result\":\"failed\",\"data\":\"invalid authCode\"}",
                reply(call("cashierScanForPay", String.format(SCAN_PAY, "12ab"))).toString());
    }

    @Test
    public void cashierQRCodeForPayPaidClosesThePayCodeScreen() throws Exception {
        String id = call("cashierQRCodeForPay", PAY_CODE);
        assertTrue(host.activities.peek() instanceof MycodeActivity);
        step("customerPays", "{}");
        assertEquals("s", reply(id).getJSONObject("data").getString("txnStatus"));
        // Closing the pay-code screen happens after the reply, so the host runs 300 ms more before
        // checking.
        host.settle(300);
        assertTrue(host.shown.contains("< finished com.pelnora.bossapp/com.galsaVo.MycodeActivity"));
    }

    @Test
    public void refundPayQRCodeRefundsAPaidOrderUpToItsAmount() throws Exception {
        reply(call("cashierScanForPay", String.format(SCAN_PAY, "283456789012345678")));
        // 12.50 was paid: refunding 10.00 succeeds and leaves 2.50, so a further 5.00 is refused.
        assertEquals("{\"result\":\"success\",\"data\":\"退款成功\"}", reply(call("refundPayQRCode", String.format(REFUND, "10.00"))).toString());
        assertEquals("{\"result\":\"failed\",\"data\":\"refund exceeds what is left of order " + host.vars.get("order") + "\"}",
                reply(call("refundPayQRCode", String.format(REFUND, "5.00"))).toString());
    }

    @Test
    public void gatewayDownRepliesTheNetworkError() throws Exception {
        host.start();
        // No payment has set the order var, so the refund template gets this order number.
        host.vars.put("order", "X1");
        step("gatewayDown", "{}");
        assertEquals(NETWORK_ERROR, reply(call("refundPayQRCode", String.format(REFUND, "1.00"))).toString());
        // a scan-pay request that gets no answer replies the same (it used to throw)
        assertEquals(NETWORK_ERROR, reply(call("cashierScanForPay", String.format(SCAN_PAY, "283456789012345678"))).toString());
    }

    @Test
    public void getMerchantPubkeyGivesThePayAndRefundRsaKeys() throws Exception {
        BigInteger[] moduli = new BigInteger[2];
        for (int i = 0; i < 2; i++) {
            // Calls with [true] then [false]; the second line shown is the reply, whose payload is
            // a base64 X.509 public key.
            String reply = host.call("AppVersion", "getMerchantPubkey", new JSONArray("[" + (i == 0) + "]")).get(1);
            String key = new JSONArray("[" + reply.substring(reply.indexOf(" OK ") + 4) + "]").getString(0);
            moduli[i] = ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(key)))).getModulus();
        }
        // Different moduli show the two calls give two different RSA keys.
        assertNotEquals(moduli[0], moduli[1]);
    }

    @Test
    public void openBrowserWithUrlLoadsThePageUnderItsTitle() throws Exception {
        // A relative path resolves under the app's www assets; a full URL loads as given.
        String[][] cases = {
                {"eshop/index.html#/goods", "file:///android_asset/www/eshop/index.html#/goods", "Shop"},
                {"https://example.com/help.html", "https://example.com/help.html", "Help"}};
        for (String[] c : cases) {
            host.call("AppVersion", "openBrowserWithUrl", new JSONArray().put(c[0]).put(c[2]));
            SZBrowserActivity browser = (SZBrowserActivity) host.activities.peek();
            // The browser's WebView has view id 100.
            assertEquals(c[1], ((WebView) browser.findViewById(100)).getUrl());
            assertEquals(c[2], browser.getTitle());
            // Going back closes the browser, so the next case peeks at its own activity.
            step("back", "{}");
        }
    }

    @Test
    public void theScanRepliesToTheScannerCallerAfterAnotherCall() throws Exception {
        String id = call("cashierOpenScanner", "{actualAmt:'12.50'}");
        // Another call in between must not take the scanner's callback.
        host.call("AppVersion", "bluetoothHasConnect", new JSONArray());
        step("camera", "{code:'283456789012345678',format:'CODE_128'}");
        assertEquals("{\"data\":\"283456789012345678\",\"result\":\"success\"}", reply(id).toString());
    }
}
