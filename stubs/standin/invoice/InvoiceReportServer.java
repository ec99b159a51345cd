// Stand-in for the merchant back office's invoice report URL (INVOCE_ADD_URL from the page; not
// reachable here): a JDK HttpServer on 127.0.0.1 that takes the POSTed invoice JSON, keeps it, and
// answers {"code":"0","data":{"wx_qrcode","tqm_url","tqm"}}: an extraction code made from the invoice
// it was sent, the page where that code is entered and the WeChat claim link; or an error code and
// errmsg when the token or an invoice field is missing.
package standin.invoice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InvoiceReportServer {
    private static final String[] REQUIRED = {"fpdm", "fphm", "fpqqlsh", "kprq", "kplx", "je", "se", "groups"};
    private final HttpServer server;
    /** Each report received: {"request": the JSON sent, "userAgent", "reply"}. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    public InvoiceReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The report URL the page passes as INVOCE_ADD_URL. */
    public String url() {
        return base() + "/invoice/add";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/invoice/add")) {
                status = 404;
                reply.put("code", "404").put("errmsg", "not found");
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String missing = request.optString("token").isEmpty() ? "token" : null;
                for (String key : REQUIRED) {
                    missing = missing == null && request.optString(key).isEmpty() ? key : missing;
                }
                if ("token".equals(missing)) {
                    reply.put("code", "401").put("errmsg", "token无效");
                } else if (missing != null) {
                    reply.put("code", "1").put("errmsg", "缺少" + missing);
                } else {
                    String tqm = extractionCode(request.getString("fpdm") + request.getString("fphm") + request.getString("fpqqlsh"));
                    reply.put("code", "0").put("data", new JSONObject().put("tqm", tqm).put("tqm_url", base() + "/tqm")
                            .put("wx_qrcode", base() + "/wx/card?tqm=" + tqm));
                }
                received.add(new JSONObject().put("request", request)
                        .put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent")).put("reply", reply));
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("code", "400").put("errmsg", "请求无法解析");
            } catch (Exception ignored) {
                // a constant reply always goes in
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Eight upper-case hex digits of the SHA-256 of the invoice's code, number and serial. */
    private static String extractionCode(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(String.format("%02X", digest[i]));
        }
        return sb.toString();
    }

    public void stop() {
        server.stop(0);
    }
}
