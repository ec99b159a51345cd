// Stand-in for the payment gateway the page's payUrl, qrcodeUrl, payQueryUrl and payRefundUrl point
// to (an outside server): a JDK HttpServer on 127.0.0.1 (port 0) that keeps the orders it is sent and
// answers from them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /pay (srcAmt, authCode: the customer's scanned code, bizOrderNumber): a scanned pay order;
 * the customer confirms it on their phone, so it reads pending ("p") on its first query, then paid ("s").
 * POST /paycode (srcAmt, bizOrderNumber): a pay order with a code (qrcode) the customer scans;
 * it reads pending until {@link #customerPays} is given that code.
 * POST /query (bizOrderNumber): the order's txnStatus. POST /refund (bizOrderNumber, refundAmt):
 * refunds a paid order up to what is left of it. Bad input: HTTP 400/404 with resMsg.
 */
public class PayGateway {
    private static class Order {
        String number;
        BigDecimal amount;
        BigDecimal refunded = BigDecimal.ZERO;
        String qrcode;
        String status = "p";
        int queries;

        JSONObject json() throws JSONException {
            return new JSONObject().put("bizOrderNumber", number).put("srcAmt", amount.toPlainString())
                    .put("txnStatus", status).put("refundedAmt", refunded.toPlainString());
        }
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String resMsg) {
            super(resMsg);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    /** The last order number the gateway was sent a new order with. */
    public volatile String lastOrder;

    public PayGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests answered since the last call: path, status and reply. */
    public synchronized List<String> takeLog() {
        List<String> taken = new ArrayList<>(log);
        log.clear();
        return taken;
    }

    /** The customer's wallet scanned {@code qrcode} and paid it; false when no unpaid order has that code. */
    public synchronized boolean customerPays(String qrcode) {
        for (Order order : orders.values()) {
            if (qrcode.equals(order.qrcode) && "p".equals(order.status)) {
                order.status = "s";
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject reply;
        try {
            reply = answer(path, new JSONObject(read(exchange.getRequestBody())));
        } catch (Refused | JSONException e) {
            code = e instanceof Refused ? ((Refused) e).code : 400;
            reply = new JSONObject(Map.of("resMsg", e instanceof Refused ? e.getMessage() : "request is not JSON"));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            log.add(path + " " + code + " " + reply);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws Refused, JSONException {
        switch (path) {
            case "/pay": {
                if (!req.optString("authCode").matches("\\d{16,24}")) {
                    throw new Refused(400, "invalid authCode");
                }
                return newOrder(req).json();
            }
            case "/paycode": {
                Order order = newOrder(req);
                order.qrcode = url() + "/c/" + order.number;
                return order.json().put("qrcode", order.qrcode);
            }
            case "/query": {
                Order order = find(req);
                order.queries++;
                if (order.qrcode == null && order.queries > 1) {
                    order.status = "s";
                }
                return order.json();
            }
            case "/refund": {
                Order order = find(req);
                if (!"s".equals(order.status)) {
                    throw new Refused(400, "order " + order.number + " is not paid");
                }
                BigDecimal amount = money(req, "refundAmt");
                if (order.refunded.add(amount).compareTo(order.amount) > 0) {
                    throw new Refused(400, "refund exceeds what is left of order " + order.number);
                }
                order.refunded = order.refunded.add(amount);
                return order.json().put("refundAmt", amount.toPlainString());
            }
            default:
                throw new Refused(404, "no such request " + path);
        }
    }

    private Order newOrder(JSONObject req) throws Refused {
        Order order = new Order();
        order.amount = money(req, "srcAmt");
        order.number = req.optString("bizOrderNumber");
        if (order.number.isEmpty()) {
            throw new Refused(400, "missing bizOrderNumber");
        }
        if (orders.containsKey(order.number)) {
            throw new Refused(400, "duplicate bizOrderNumber " + order.number);
        }
        orders.put(order.number, order);
        lastOrder = order.number;
        return order;
    }

    private Order find(JSONObject req) throws Refused {
        Order order = orders.get(req.optString("bizOrderNumber"));
        if (order == null) {
            throw new Refused(404, "order not found: " + req.optString("bizOrderNumber"));
        }
        return order;
    }

    /** A positive amount in yuan with at most two decimals. */
    private static BigDecimal money(JSONObject req, String key) throws Refused {
        try {
            BigDecimal amount = new BigDecimal(req.optString(key));
            if (amount.signum() > 0 && amount.scale() <= 2) {
                return amount;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Refused(400, "invalid " + key + ": " + req.optString(key));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
