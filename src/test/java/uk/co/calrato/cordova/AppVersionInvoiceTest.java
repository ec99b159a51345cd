/*
 * Tests for AppVersion's invoice actions, each called with one JSON object through Host.call,
 * given 1500 ms for printing, and judged by the last reply line. issue() opens an invoice via
 * switchSimkeyInvoice, and the host keeps the backend's report fields in host.vars under "report."
 * keys. Tests match those fields against the issued and printed lines, and the reversing tests
 * build their request from that report.
 */
package uk.co.calrato.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnora.bossapp.run.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** AppVersion's Simkey invoice actions through Cordova's bridge, with InvoiceHost's stand-ins and the Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppVersionInvoiceTest {
    /**
     * Tail of an OK reply whose payload is the print result JSON, quoted as a string.
     */
    private static final String SUCCESS = "OK \"{\\\"result\\\":\\\"success\\\",\\\"msg\\\":\\\"打印成功\\\"}\"";
    private final Host host = new Host(null);

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Calls the action, lets the printer finish, returns its reply. */
    private String call(String action, JSONObject arg) throws Exception {
        // A null argument sends an empty argument array, as the reprint test needs.
        List<String> shown = host.call("AppVersion", action, arg == null ? new JSONArray() : new JSONArray().put(arg));
        // Waits 1500 ms of host time so the print job finishes before the reply is read.
        host.step("wait", new JSONObject("{\"ms\":1500}"));
        String reply = null;
        for (String line : shown) {
            // Keeps the last reply line shown for this call.
            reply = line.startsWith("< reply") ? line : reply;
        }
        return reply;
    }

    private JSONObject order() throws Exception {
        // Starting the host first makes the invoiceUrl var available.
        host.start();
        return new JSONObject().put("orderId", "A20240001").put("INVOCE_ADD_URL", host.vars.get("invoiceUrl"))
                .put("User-Agent", "BossApp").put("token", "tk-1").put("unionMerchantId", "M100");
    }

    private List<String> shownWith(String text) {
        List<String> found = new ArrayList<>();
        for (String line : host.shown) {
            if (line.contains(text)) {
                found.add(line);
            }
        }
        return found;
    }

    private String report(String key) {
        return host.vars.get("report." + key);
    }

    private void issue() throws Exception {
        // Pays 36.00; the tests expect tax 2.04 in the report.
        assertTrue(call("switchSimkeyInvoice", order().put("paymoney", "36.00").put("taxTel", "12366")).endsWith(SUCCESS));
    }

    @Test
    public void switchSimkeyInvoiceIssuesReportsPrintsAndReplies() throws Exception {
        issue();
        assertEquals("< invoice issued by com.crv.invoice: blue " + report("fpdm") + "/" + report("fphm") + " total 36.00 tax 2.04",
                shownWith("< invoice issued").get(0).replaceFirst(" lines .*", ""));
        // kplx is "0" for this invoice; the reversing test expects "1".
        assertEquals("0", report("kplx"));
        assertEquals("36.00", report("je"));
        assertEquals("2.04", report("se"));
        assertEquals("A20240001", report("order_no"));
        // Each printed field appears exactly once after one issue.
        assertEquals(1, shownWith("| 发票号码：" + report("fphm")).size());
        assertEquals(1, shownWith("qr=" + report("wx_qrcode") + "]").size());
        assertEquals(1, shownWith("  | " + report("tqm")).size());
        assertEquals(1, shownWith("诉电话：12366").size());
    }

    @Test
    public void printSimkeyInvoiceWithoutArgumentReprintsTheLastInvoice() throws Exception {
        issue();
        assertTrue(call("printSimkeyInvoice", null).endsWith(SUCCESS));
        List<String> qr = shownWith("| [image 370x384");
        // A reprint with no argument prints the same code image again, so there are two identical
        // lines.
        assertEquals(2, qr.size());
        assertEquals("  | [image 370x384 qr=" + report("wx_qrcode") + "]", qr.get(1));
        assertEquals(qr.get(0), qr.get(1));
        assertEquals(2, shownWith("| 发票号码：" + report("fphm")).size());
        // No line may show a Bitmap's default toString in place of the image.
        assertEquals(0, shownWith("Bitmap@").size());
    }

    @Test
    public void switchRedSimkeyInvoiceReversesTheGivenInvoice() throws Exception {
        issue();
        JSONObject red = order().put("SalerName", "示例商贸有限公司").put("SalerTaxID", "91440300MA5TEST001");
        // The reversing request carries the original invoice's codes, amounts, items and print
        // fields.
        for (String key : new String[]{"fpdm", "fphm", "kprq", "je", "se", "groups", "wx_qrcode", "tqm_url", "tqm"}) {
            red.put(key, report(key));
        }
        assertTrue(call("switchRedSimkeyInvoice", red).endsWith(SUCCESS));
        // The second issued line comes from a different issuer and is red for the original fpdm.
        assertTrue(shownWith("< invoice issued").get(1).startsWith(
                "< invoice issued by com.miribex.mobileposinvoice: red " + red.getString("fpdm") + "/"));
        assertEquals("1", report("kplx"));
        assertEquals(red.getString("fpdm"), report("yfpdm"));
        assertEquals(red.getString("fphm"), report("yfphm"));
        // yfpdm and yfphm point at the original, and the tax is negated: 2.04 becomes -2.04.
        assertEquals("-2.04", report("se"));
        // One printer line per print: the original and its reversal.
        assertEquals(2, shownWith("< bluetooth printer").size());
    }

    @Test
    public void switchRedSimkeyInvoicePrintsTheCodesTheBackendReturnsForIt() throws Exception {
        issue();
        JSONObject red = order().put("SalerName", "示例商贸有限公司").put("SalerTaxID", "91440300MA5TEST001");
        // No print fields are passed here, so the tqm printed must be the one the backend reports
        // for the reversal, shown once.
        for (String key : new String[]{"fpdm", "fphm", "kprq", "je", "se", "groups"}) {
            red.put(key, report(key));
        }
        assertTrue(call("switchRedSimkeyInvoice", red).endsWith(SUCCESS));
        assertEquals("1", report("kplx"));
        assertEquals(1, shownWith("  | " + report("tqm")).size());
    }
}
