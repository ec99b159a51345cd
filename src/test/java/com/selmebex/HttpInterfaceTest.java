package com.selmebex;

import static org.junit.Assert.assertEquals;

import com.galsaVo.GlobalVars;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.invoice.InvoiceReportServer;

@RunWith(RobolectricTestRunner.class)
public class HttpInterfaceTest {
    @Test
    public void reportPostsTheInvoiceWithTokenAndDeviceAndReadsTheReply() throws Exception {
        GlobalVars.sharedInstance().init(RuntimeEnvironment.getApplication());
        InvoiceReportServer server = new InvoiceReportServer();
        try {
            JSONObject order = new JSONObject().put("INVOCE_ADD_URL", server.url()).put("User-Agent", "BossApp/1")
                    .put("token", "tk1").put("unionMerchantId", "M9");
            Map<String, Object> invoice = new HashMap<>(Map.of("fpdm", "044031900111", "fphm", "00000001", "fpqqlsh", "S1",
                    "kprq", "20240101120000", "kplx", "0", "je", "10.00", "se", "0.57", "groups", "[]"));
            JSONObject reply = HttpInterface.HttpCommonRequest4(new HashMap<>(invoice), order, RuntimeEnvironment.getApplication());
            assertEquals("0", reply.getString("code"));
            assertEquals(8, reply.getJSONObject("data").getString("tqm").length());
            JSONObject sent = server.received.get(0).getJSONObject("request");
            assertEquals("tk1", sent.getString("token"));
            assertEquals("M9", sent.getString("unionMerchantId"));
            assertEquals(GlobalVars.getUUID(), sent.getString("device_id"));
            assertEquals("BossApp/1", server.received.get(0).getString("userAgent"));

            order.remove("unionMerchantId"); // a missing key: no token either, the report still goes out
            assertEquals("401", HttpInterface.HttpCommonRequest4(new HashMap<>(invoice), order, RuntimeEnvironment.getApplication()).getString("code"));
            order.remove("User-Agent"); // no header to send: nothing goes out
            assertEquals(null, HttpInterface.HttpCommonRequest4(new HashMap<>(invoice), order, RuntimeEnvironment.getApplication()));
            assertEquals(2, server.received.size());
        } finally {
            server.stop();
        }
    }
}
