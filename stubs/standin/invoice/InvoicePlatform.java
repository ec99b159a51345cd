// Stand-in for the e-invoice vendor's platform (tax disk and back office) behind both invoice apps,
// com.crv.invoice and com.miribex.mobileposinvoice (not available here): it knows the apps registered
// with it and their secrets, opens the AES appConfig/invoiceParams they are sent, computes each invoice
// from its lines (amounts, tax, totals), gives it the roll's code and the next number, and keeps it.
package standin.invoice;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InvoicePlatform {
    /** The merchant enrolled on the tax disk (test values). */
    public static final String SALER_NAME = "示例商贸有限公司";
    public static final String SALER_TAX_ID = "91440300MA5TEST001";
    public static final String ISSUER = "张开票", PAYEE = "李收款", AUDITOR = "王复核";
    /** The code of the invoice roll loaded on the tax disk. */
    public static final String INVOICE_CODE = "044031900111";

    /** A refusal, with the code and message the apps answer. */
    public static class Refusal extends Exception {
        public final String code;

        public Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, String[]> apps = new LinkedHashMap<>();
    /** Every invoice issued, in order: the request's data plus code, number, date, kind, status. */
    public static final List<JSONObject> invoices = new ArrayList<>();
    /** Numbers left on the roll. */
    public static int stock;
    private static int lastNumber;

    public static synchronized void reset() {
        apps.clear();
        invoices.clear();
        stock = 100;
        lastNumber = 0;
    }

    /** An app enrolled with the vendor: its package, app id and secret. */
    public static synchronized void register(String packageName, String appKey, String secret) {
        apps.put(packageName, new String[]{appKey, secret});
    }

    /** The config of the registered app whose secret opens {@code appConfig}, with that secret added. */
    public static synchronized JSONObject openConfig(String appConfig) throws Refusal {
        for (Map.Entry<String, String[]> app : apps.entrySet()) {
            try {
                JSONObject config = new JSONObject(decrypt(appConfig, app.getValue()[1]));
                if (app.getValue()[0].equals(config.optString("appKey")) && app.getKey().equals(config.optString("name"))) {
                    return config.put("secret", app.getValue()[1]);
                }
            } catch (Exception notThisApp) {
                // tried with the next app's secret
            }
        }
        throw new Refusal("6002", "应用未授权");
    }

    /** AES/ECB/PKCS5 with the app's secret, Base64 text (as the SDK writes it). */
    public static String decrypt(String text, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Issues the invoice of a request's {@code Invoice} object. Each line's Amount is what the buyer
     * pays, tax included (or quantity x unit price); the rate is the line's Taxrate or that of its
     * commodity in the code table. Returns the kept record.
     */
    public static synchronized JSONObject issue(JSONObject request, String type, String app) throws Refusal, JSONException {
        JSONArray lines = request.optJSONArray("InvoiceList");
        if (lines == null || lines.length() == 0) {
            throw new Refusal("3001", "发票明细不能为空");
        }
        BigDecimal net = BigDecimal.ZERO, tax = BigDecimal.ZERO, gross = BigDecimal.ZERO;
        JSONArray list = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String[] commodity = CommodityTables.commodity(line.optString("CommodityCode"), line.optString("CommodityName"));
            BigDecimal qty = number(line, "CommodityQuantity", BigDecimal.ONE);
            BigDecimal price = number(line, "UnitPrice", null);
            BigDecimal paid = number(line, "Amount", price == null ? null : price.multiply(qty));
            if (paid == null) {
                throw new Refusal("3001", "第" + (i + 1) + "行缺少金额");
            }
            BigDecimal rate = number(line, "Taxrate", new BigDecimal(commodity[4]));
            BigDecimal lineTax = paid.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
            BigDecimal lineNet = paid.subtract(lineTax).setScale(2, RoundingMode.HALF_UP);
            list.put(new JSONObject()
                    .put("CommodityName", line.optString("CommodityName", commodity[1]))
                    .put("CommodityCode", commodity[0])
                    .put("CommodityQuantity", qty)
                    .put("MeasurementUnit", line.optString("MeasurementUnit"))
                    .put("SpecificationModel", line.optString("SpecificationModel"))
                    .put("Taxrate", rate)
                    .put("Tax", lineTax)
                    .put("UnitPrice", lineNet.divide(qty, 2, RoundingMode.HALF_UP))
                    .put("Amount", lineNet));
            net = net.add(lineNet);
            tax = tax.add(lineTax);
            gross = gross.add(paid);
        }
        BigDecimal stated = number(request, "TotalAmount", null);
        if (stated != null && stated.compareTo(gross) != 0) {
            throw new Refusal("3002", "合计金额" + stated + "与明细合计" + gross + "不符");
        }
        JSONObject record = newRecord(app, type, "blue", request.optString("InvoiceSerialNumber"));
        for (String key : new String[]{"PurchaserUnitName", "PurchaserUnitTaxID", "PurchaserUnitAddress",
                "PurchaserUnitPhone", "PurchaserUnitBankName", "PurchaserUnitBankAccount"}) {
            record.put(key, request.optString(key));
        }
        return keep(record, list, net, tax, gross);
    }

    /**
     * The apps' answer to an invoice request (the SDK's appConfig and invoiceParams; the params are
     * AES text when {@code encrypted}, else plain JSON): {"Response":{ResultCode, Message, InvoiceData}}.
     * With no appConfig (the mobile service) the request is taken as it comes.
     */
    public static String respond(String appConfig, String params, boolean encrypted, String type, String app) {
        JSONObject response = new JSONObject();
        try {
            try {
                if (appConfig != null) {
                    JSONObject config = openConfig(appConfig);
                    if (config.optInt("contentType") != 2) {
                        throw new Refusal("3000", "仅支持JSON格式的开票参数");
                    }
                    params = encrypted ? decrypt(params, config.getString("secret")) : params;
                }
                JSONObject request = new JSONObject(params).getJSONObject("Request");
                if (!"00".equals(request.optString("OperateCode"))) {
                    throw new Refusal("3003", "不支持的操作" + request.optString("OperateCode"));
                }
                JSONObject record = issue(request.getJSONObject("Invoice"), type == null || type.isEmpty() ? "026" : type, app);
                response.put("ResultCode", "0000").put("Message", "开票成功").put("InvoiceData", invoiceData(record));
            } catch (Refusal refusal) {
                response.put("ResultCode", refusal.code).put("Message", refusal.getMessage());
            } catch (Exception unreadable) {
                response.put("ResultCode", "3000").put("Message", "开票参数无法解析");
            }
            return new JSONObject().put("Response", response).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issues the red (negative) invoice of an issued invoice given by code and number. */
    public static synchronized JSONObject red(String code, String number, String serial, String app) throws Refusal, JSONException {
        JSONObject original = find(code, number);
        if (original == null || !"blue".equals(original.getString("kind"))) {
            throw new Refusal("4001", "原发票" + code + "/" + number + "不存在");
        }
        if (!"正常".equals(original.getString("status"))) {
            throw new Refusal("4002", "原发票" + original.getString("status"));
        }
        JSONArray list = new JSONArray();
        JSONArray lines = original.getJSONArray("InvoiceList");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = new JSONObject(lines.getJSONObject(i).toString());
            for (String key : new String[]{"CommodityQuantity", "Tax", "Amount"}) {
                line.put(key, new BigDecimal(line.getString(key)).negate());
            }
            list.put(line);
        }
        JSONObject record = newRecord(app, original.getString("type"), "red", serial)
                .put("OriginalInvoiceCode", code).put("OriginalInvoiceNumber", number);
        for (String key : new String[]{"PurchaserUnitName", "PurchaserUnitTaxID", "PurchaserUnitAddress",
                "PurchaserUnitPhone", "PurchaserUnitBankName", "PurchaserUnitBankAccount"}) {
            record.put(key, original.getString(key));
        }
        original.put("status", "已红冲");
        return keep(record, list, new BigDecimal(original.getString("TotalAmount")).negate(),
                new BigDecimal(original.getString("TotalTaxAmount")).negate(), new BigDecimal(original.getString("TotalPriceTax")).negate());
    }

    public static synchronized JSONObject find(String code, String number) throws JSONException {
        for (JSONObject invoice : invoices) {
            if (invoice.getString("InvoiceCode").equals(code) && invoice.getString("InvoiceNumber").equals(number)) {
                return invoice;
            }
        }
        return null;
    }

    private static JSONObject newRecord(String app, String type, String kind, String serial) throws Refusal, JSONException {
        if (stock == 0) {
            throw new Refusal("4005", "发票已用完，请先领用发票");
        }
        stock--;
        return new JSONObject().put("app", app).put("type", type).put("kind", kind).put("status", "正常")
                .put("InvoiceSerialNumber", serial).put("InvoiceCode", INVOICE_CODE)
                .put("InvoiceNumber", String.format(Locale.US, "%08d", ++lastNumber))
                .put("InvoceDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()))
                .put("SalerName", SALER_NAME).put("SalerTaxID", SALER_TAX_ID);
    }

    private static JSONObject keep(JSONObject record, JSONArray list, BigDecimal net, BigDecimal tax, BigDecimal gross) throws JSONException {
        String code = record.getString("InvoiceCode"), number = record.getString("InvoiceNumber");
        record.put("InvoiceList", list).put("TotalAmount", net.toPlainString()).put("TotalTaxAmount", tax.toPlainString())
                .put("TotalPriceTax", gross.toPlainString())
                .put("Jym", checkCode(code + number + gross.toPlainString()))
                .put("DownloadLink", "https://invoice.example/d?fpdm=" + code + "&fphm=" + number);
        invoices.add(record);
        return record;
    }

    /** The 20-digit check code printed on an electronic invoice, made from its code, number and total. */
    private static String checkCode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigDecimal number(JSONObject object, String key, BigDecimal otherwise) {
        String text = object.optString(key);
        return text.isEmpty() ? otherwise : new BigDecimal(text);
    }

    /** The invoice in the shape the apps' reply carries as InvoiceData (issuing) or Invoice (red/query). */
    public static JSONObject invoiceData(JSONObject record) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"InvoiceCode", "InvoiceNumber", "InvoceDate", "Jym", "SalerName", "SalerTaxID",
                "TotalAmount", "TotalTaxAmount", "TotalPriceTax", "DownloadLink", "InvoiceList"}) {
            data.put(key, record.get(key));
        }
        return data;
    }

    /** The invoice in the mobile app's layout: InvoiceInfo, CommodityInfo, PurchaserUnitInfo. */
    public static JSONObject mobileInvoice(JSONObject record) throws JSONException {
        JSONObject info = new JSONObject().put("InvoiceCode", record.get("InvoiceCode")).put("InvoiceNumber", record.get("InvoiceNumber"))
                .put("InvoiceDate", record.get("InvoceDate")).put("InvoiceType", record.get("type")).put("Jym", record.get("Jym"))
                .put("DownloadLink", record.get("DownloadLink")).put("IssuerName", ISSUER).put("PayeeName", PAYEE)
                .put("AuditorName", AUDITOR).put("SalerName", record.get("SalerName")).put("SalerTaxID", record.get("SalerTaxID"))
                .put("Status", record.get("status"));
        if (record.has("OriginalInvoiceCode")) {
            info.put("OriginalInvoiceCode", record.get("OriginalInvoiceCode")).put("OriginalInvoiceNumber", record.get("OriginalInvoiceNumber"));
        }
        JSONObject commodities = new JSONObject().put("CommodityList", record.get("InvoiceList")).put("TotalAmount", record.get("TotalAmount"))
                .put("TotalTaxAmount", record.get("TotalTaxAmount")).put("TotalPriceTax", record.get("TotalPriceTax"));
        JSONObject buyer = new JSONObject();
        for (String key : new String[]{"PurchaserUnitName", "PurchaserUnitTaxID", "PurchaserUnitAddress",
                "PurchaserUnitPhone", "PurchaserUnitBankName", "PurchaserUnitBankAccount"}) {
            buyer.put(key, record.get(key));
        }
        return new JSONObject().put("InvoiceInfo", info).put("CommodityInfo", commodities).put("PurchaserUnitInfo", buyer);
    }
}
