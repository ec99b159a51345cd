/*
 * Formats POS slips from JSON data and prints them on a Weipos lattice printer: an order slip, a
 * payment slip, a daily payment-flow slip and an e-invoice QR slip. Each print method reads its
 * fields first and turns the text "null" into a placeholder. It then queues text and image lines
 * and ends with submitPrint. Most output goes through one LatticePrinter opened in the
 * constructor, and the helper methods print to that same printer. Layout is computed in half-width
 * character units: an ASCII character counts as 1 and any other character counts as 2, against a
 * 24-unit line.
 */
package com.FenraRio;

import android.graphics.Bitmap;
import android.util.Log;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared font and alignment settings and one lattice printer, so a single instance
 * serves every slip type.
 */
public class WangPosPrintUtil {
    /**
     * Line width used by center(), right() and the payment-slip header; the free space is
     * largeSize minus the text's width from length().
     */
    public final static int largeSize = 24;//一行的半角字符宽度
    /**
     * Item names are cut into pieces of this many chars, counted as String chars and not as
     * display width, so a piece of Chinese text takes up twice the width of an ASCII piece.
     */
    private static final int LEFT_TEXT_MAX_LENGTH =8;//左边最多字数
    private LatticePrinter.FontFamily fontFamily= LatticePrinter.FontFamily.SONG;//字体
    private Printer.FontFamily fontFamily2=Printer.FontFamily.SONG;//字体
    /**
     * The small size is used only for the blank spacer lines in printBlank; cSize is the body text
     * size and bSize the heading size.
     */
    private LatticePrinter.FontSize sSize= LatticePrinter.FontSize.SMALL;//字号
    private LatticePrinter.FontSize bSize= LatticePrinter.FontSize.LARGE;//字号
    private LatticePrinter.FontSize cSize= LatticePrinter.FontSize.MEDIUM;//字号
    private Printer.FontSize cSize2=Printer.FontSize.MEDIUM;//字号
    private LatticePrinter.FontSize tbSize=LatticePrinter.FontSize.EXTRALARGE;//字号
    private LatticePrinter.FontStyle defaults=LatticePrinter.FontStyle.NORMAL;//字的样式
    private Printer.FontStyle defaults2=Printer.FontStyle.NORMAL;//字的样式
    private LatticePrinter.FontStyle italic=LatticePrinter.FontStyle.ITALIC;
    private LatticePrinter.FontStyle bold=LatticePrinter.FontStyle.BOLD;
    //打印对齐方式
    private IPrint.Gravity left= IPrint.Gravity.LEFT;
    private IPrint.Gravity right=IPrint.Gravity.RIGHT;
    private IPrint.Gravity right2=IPrint.Gravity.RIGHT;
    private IPrint.Gravity center=IPrint.Gravity.CENTER;
    private boolean isFirstPrint = true;
    /**
     * Always gives exactly two decimals and at least one integer digit, e.g. 5 becomes "5.00" and
     * 0.5 becomes "0.50"; printPayDailyFlow uses it for amounts.
     */
    public DecimalFormat priceFormat  =   new  DecimalFormat("############0.00");
    /**
     * Opened once per instance and shared by printOrderDetail, printCodeInvoice,
     * printAutoLineThreeData, printDiscount and most of printPayDailyFlow; printPayDetail opens
     * its own.
     */
    LatticePrinter latticePrinter;
    public WangPosPrintUtil() {
        latticePrinter = WeiposImpl.as().openLatticePrinter();
    }
    //打印订单详情
    public void printOrderDetail(JSONObject jsonObject, PrintOver printOver){
        // Two layers: a JSONException while reading the order fields reaches the outer catch, and
        // any exception while printing reaches the inner one. Both report false to printOver.
        try {
            WeiposImpl.as().openPrinter();
            // Every order field sits under "result"; if it is missing, the outer catch reports
            // false before anything is printed.
            JSONObject order=jsonObject.getJSONObject("result");//订单信息
            JSONObject packageFeeObj=new JSONObject();
            // getString throws when the key is absent; only a JSON null, which reads as the text
            // "null", falls back to "0.00".
            String deliveryFee = order.getString("originDeliveryFee");//配送费用
            if ("null".equals(deliveryFee)) {
                deliveryFee ="0.00";
            }
            String orderId=order.getString("unionOrderId");
            String payWay=order.getString("payWay"); //支付方式 1支付宝 2微信,  3银联 ,  4 现金 5 未知
            String paywaystr=order.getString("paywaystr");
            String deskNumber=order.getString("deskNumber");

            String orderType=order.getString("orderType");//订单类型 1堂食

            String total=order.getString("totalAmount");//订单总价
            if("null".equals(total)){
                total="0.00";
            }
            String address=order.getString("receiverAddress"); //地址
            if("null".equals(address)){
                address="无";
            }
            String contactName=order.getString("receiverContacts");  //配送名字
            if("null".equals(contactName)){
                contactName="无";
            }
            String contactPhone=order.getString("receiverPhone");//配送人电话
            if("null".equals(contactPhone)){
                contactPhone="无";
            }
            String title=order.getString("title"); //发票
            if("null".equals(title)){
                title="无";
            }
            String ordersourcestr=order.getString("ordersourcestr");

            Bitmap logo = null;//点餐联logo
            if (jsonObject.has("logo")){
                // A value that is not a Bitmap throws ClassCastException, which the outer catch
                // does not handle because it catches only JSONException, so it reaches the caller
                // and printOver is not called.
                logo = (Bitmap) jsonObject.get("logo");
            }

            String headerStr = "";//header
            if (jsonObject.has("header")){
                headerStr = jsonObject.getString("header");
            }

            String orderTime=order.getString("orderTime");//订单时间

            String writeOffAmount=order.getString("marketDiscountAmount"); //核销金额
            String cardAmount=order.getString("cardAmount");  //卡券抵扣金额
            String balanceAmount=order.getString("balanceAmount"); //会员卡金额
            String pointAmount=order.getString("pointAmount"); //积分抵扣金额
            String memberDiscountAmount=order.getString("memberCardDiscountAmount"); //会员卡折扣
            String paidAmount=order.getString("paidAmount");//折扣后金额
            try {
                // Logo and header exclude each other: the logo prints only without a header and
                // the header only without a logo, so when both are given neither is printed.
                if (logo!=null && "".equals(headerStr)){
                    byte[] logoBytes = bitmap2Bytes(logo);
                    latticePrinter.printImage(logoBytes, IPrint.Gravity.CENTER);
                }
                if (!"".equals(headerStr) && logo == null ){
                    headerStr = center(headerStr);
                    latticePrinter.printText(headerStr,fontFamily,bSize,bold);
                }
                printBlank(latticePrinter,2);
                latticePrinter.printText(center("订单详情")+"\n",fontFamily,bSize, bold);
                printBlank(latticePrinter,1);
                latticePrinter.printText("--------------------------------\n",fontFamily,cSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("订单编号："+orderId+"\n",fontFamily,cSize, defaults);
                printBlank(latticePrinter,1);
                // Only orderType "1" gets a table line, with "--" when deskNumber is JSON null; it
                // is preceded by one extra spacer line.
                if("1".equals(orderType)){
                    // 堂食
                    String tableNo = "null".equals(deskNumber)?"--":deskNumber;
                    printBlank(latticePrinter,1);
                    latticePrinter.printText("餐桌号："+tableNo+"\n",fontFamily,cSize,defaults);
                }

                latticePrinter.printText("订单时间："+orderTime+"\n",fontFamily,cSize, defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("订单来源："+ordersourcestr+"\n",fontFamily,cSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("支付方式："+paywaystr+"\n",fontFamily,cSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("发票："+title+"\n",fontFamily,cSize, defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("商品清单："+"\n",fontFamily,cSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("--------------------------------\n",fontFamily,cSize,defaults);
                latticePrinter.printText(MyPrintUtils.printThreeData("名称","数量","单价"),fontFamily,cSize,defaults);
                String menuItems=order.getString("menuItems");

                // menuItems is read as text and parsed again as an array; a value that is not a
                // JSON array throws, and the inner catch reports false.
                JSONArray jsonArray=new JSONArray(menuItems);

                int totalNum=0;
                for (int i=0;i<jsonArray.length();i++){ //遍历商品
                    JSONObject item=jsonArray.getJSONObject(i);
                    // Numbering starts at 1, and a long name wraps over several rows (see
                    // printAutoLineThreeData).
                    printAutoLineThreeData(item,i+1);//商品信息

                    // "num" must be an integer string. Anything else throws, the inner catch ends
                    // the slip and reports false, and submitPrint is never reached.
                    totalNum+=Integer.parseInt(item.getString("num"));

                    //属性开始

                    String skusname = "";
                    String tastename = "";
                    String additional = "";
                    // All three keys must exist on every item. An empty or "null" value means no
                    // options of that kind.
                    String menuSku  = item.getString("menuSku");
                    String tastes = item.getString("tastes");
                    String additionals = item.getString("additionals");

                    // menuSku holds a JSON object whose skuItemsName becomes the first part of the
                    // option line.
                    if (menuSku.length()>0 && !"null".equals(menuSku)) {
                        JSONObject skuItemsObj = new JSONObject(menuSku);
                        skusname = skuItemsObj.getString("skuItemsName");
                    }

                    // Names are joined with "+", and a leading "+" is added only when text already
                    // comes before it. For example, sku "Large", tastes [Spicy, Mild] and
                    // additionals [Egg] give "Large+Spicy+Mild+Egg"; with no sku the result is
                    // "Spicy+Mild+Egg".
                    if (tastes.length()>0 && !"null".equals(tastes)) {
                        JSONArray tastesArray = new JSONArray(tastes);
                        for (int j = 0;j<tastesArray.length();j++) {
                            if (j==0 ){
                                if (skusname.length()>0){
                                    tastename += "+"+tastesArray.getJSONObject(j).getString("name");
                                }else {
                                    tastename += tastesArray.getJSONObject(j).getString("name");
                                }
                            }else {
                                tastename += "+"+tastesArray.getJSONObject(j).getString("name");
                            }
                        }
                    }
                    if (additionals.length()>0&&!"null".equals(additionals)) {
                        JSONArray additionalsArray = new JSONArray(additionals);
                        for (int j = 0;j<additionalsArray.length();j++) {
                            if (j==0 ){
                                // Checks the sku and taste text together, so the first additional
                                // gets a "+" if either of them is present.
                                if (skusname.length()+tastename.length()>0){
                                    additional += "+"+additionalsArray.getJSONObject(j).getString("name");
                                }else {
                                    additional += additionalsArray.getJSONObject(j).getString("name");
                                }
                            }else {
                                additional += "+"+additionalsArray.getJSONObject(j).getString("name");
                            }
                        }
                    }
                    String allsku = skusname+tastename+additional;
                    // The option line goes on its own row under the item and is left out when the
                    // item has no options.
                    if (allsku.length()>0){
                        latticePrinter.printText(allsku+"\n",fontFamily,cSize,defaults);
                    }

                }

                // The subtotal row shows the summed item count, not money: nums "2" and "1" print
                // 3.
                latticePrinter.printText(MyPrintUtils.printTwoData("小计：",totalNum+""),fontFamily,cSize,defaults);
                latticePrinter.printText(MyPrintUtils.printTwoData("配送费用：",deliveryFee),fontFamily,cSize,defaults);
                // printDiscount skips a value that is exactly "null". Any other value, including
                // "0.00", is printed with a minus sign in front.
                printDiscount("核销金额",writeOffAmount);
                printDiscount("卡券抵扣金额",cardAmount);
                printDiscount("会员卡余额抵扣金额",balanceAmount);
                printDiscount("积分抵扣金额",pointAmount);
                printDiscount("会员折扣抵扣金额",memberDiscountAmount);
                // The total row prints paidAmount as it was read, without reformatting.
                latticePrinter.printText(MyPrintUtils.printTwoData("总计：",paidAmount),fontFamily,cSize,defaults);
                latticePrinter.printText("--------------------------------\n",fontFamily,cSize,defaults);
                // Non-breaking spaces in the address become plain spaces before the address block
                // is printed.
                address=address.replace("\u00a0", " ");

                printBlank(latticePrinter,1);
                latticePrinter.printText("配送地址："+address+"\n",fontFamily,bSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("联系人："+contactName+"\n",fontFamily,bSize,defaults);
                printBlank(latticePrinter,1);
                latticePrinter.printText("联系方式："+contactPhone+"\n",fontFamily,bSize,defaults);
                printBlank(latticePrinter,8);
                // Queued lines are sent only here, so an exception earlier in the inner block
                // means submitPrint is not called for this slip.
                latticePrinter.submitPrint();
                // The callback hears true once the job was submitted without an exception, and
                // false when an exception ended the slip.
                if (printOver!=null){
                    printOver.isOver(true);
                }
            }catch (Exception e){
                e.printStackTrace();
                if (printOver!=null){
                    printOver.isOver(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (printOver!=null){
                printOver.isOver(false);
            }
        }

    }

    //打印支付收银凭证
    public void printPayDetail(JSONObject jsonObject) {
        // Any exception is only logged: submitPrint is not reached, and nothing is reported to the
        // caller.
        try {
            LatticePrinter printer=WeiposImpl.as().openLatticePrinter();
            String merchantName = "";//商户名称
            // merchantName is optional: an absent key leaves "", and a JSON null prints "无".
            if (jsonObject.has("merchantName")) {
                merchantName = jsonObject.getString("merchantName");
            }

            if ("null".equals(merchantName)) {
                merchantName = "无";
            }

            String merchantNo = "";//商户编号
            if (jsonObject.has("merchantNO")) {
                merchantNo = jsonObject.getString("merchantNO");
            }

            if ("null".equals(merchantNo)) {
                merchantNo = "";
            }

            // username, SNNO and name are required; a missing one throws, and the catch ends the
            // slip.
            String cashier = jsonObject.getString("username");//收银员

            String posNo = jsonObject.getString("SNNO");//点单机编号

            String shopStoreName = jsonObject.getString("name");//门店名称
            if ("null".equals(shopStoreName)){
                shopStoreName = jsonObject.getString("name");
            }

            Bitmap logo=null;
            if (jsonObject.has("logo")) {
                logo = (Bitmap) jsonObject.get("logo");
            }

            String header=""; //头部公司名称 可为空
            if (jsonObject.has("header")){
                header = jsonObject.getString("header");
            }

            // Codes 1 to 5 map to labels; any other value is printed as it stands.
            String payType = jsonObject.getString("walletType"); // 支付类型 1支付宝 2微信 3银联 4现金 5未知
            if ("1".equals(payType)){
                payType = "支付宝";
            }
            if ("2".equals(payType)){
                payType = "微信";
            }
            if ("3".equals(payType)){
                payType = "银联刷卡";
            }
            if ("4".equals(payType)){
                payType = "现金支付";
            }
            if ("5".equals(payType)){
                payType = "无";
            }

            String orderNumber = jsonObject.getString("bizOrderNumber"); // 订单流水
            if ("null".equals(orderNumber)){
                orderNumber = "无";
            }

            String amount = jsonObject.getString("totalSrcAmt"); // 支付金额
            if ("null".equals(amount)) {
                amount = "0";
            }

            String discounts = "0.00";
            if (jsonObject.has("discounted_price")) {
                discounts = jsonObject.getString("discounted_price"); // 抵价金额
            }
            if ("null".equals(discounts)) {
                discounts = "0.00";
            }

            // Defaults to the current local time. A payTime key that is present replaces it as-is,
            // which includes the text "null".
            String payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())); // 获取时间


            if (jsonObject.has("payTime")) {
                payTime = jsonObject.getString("payTime");
            }

            if (logo!=null&&"".equals(header)){
                byte[] logoBytes = bitmap2Bytes(logo);
                printer.printImage(logoBytes, IPrint.Gravity.CENTER);
            }

            if (!"".equals(header) && logo == null){ //没有logo时打印头部文字
                int width = length(header);//字符串长度
                // The same centering as center(): the header "美食" has width 4 and gets (24-4)/2 =
                // 10 leading spaces.
                String blank=getBlankBySize((largeSize-width)/2);
                String headerStr = blank+header;//居中显示的字符串
                printer.printText(headerStr+"\n",fontFamily,bSize,bold);
            }

            printBlank(printer,1);
            printer.printText(center("支付签购单")+"\n",fontFamily,bSize, bold);
            printBlank(printer,2);
            printer.printText("收银员："+cashier+"\n",fontFamily,cSize,defaults);
            printBlank(printer,1);
            printer.printText("POS机编号："+posNo+"\n",fontFamily,cSize,defaults);
            printBlank(printer,1);
            printer.printText("--------------------------------\n",fontFamily,cSize,defaults);
            printBlank(printer,1);
            printer.printText("商户名称: " + merchantName + "\n", fontFamily,cSize, defaults);
            printBlank(printer,1);
            printer.printText("支付类型："+payType+"\n",fontFamily,cSize,defaults);
            printBlank(printer,1);
            printer.printText("支付流水号："+orderNumber+"\n",fontFamily,cSize, defaults);
            printBlank(printer,1);
            printer.printText("支付时间："+payTime+"\n",fontFamily,cSize, defaults);
            printBlank(printer,1);
            printer.printText("支付金额：\uffe5"+amount+"\n",fontFamily,cSize, defaults);
            // "discounted_price" must parse as a number (JSON null counts as 0.00), or the whole
            // receipt is dropped by the catch below, which logs it. Only an amount above zero gets
            // a line.
            if (Float.parseFloat(discounts)>0){
                printBlank(printer,1);
                printer.printText("抵扣金额：\uffe5"+discounts+"\n",fontFamily,cSize, defaults);
            }

            printBlank(printer,8);
            printer.submitPrint();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //打印日流水
    public void printPayDailyFlow(List<JSONObject> shopFlowList, JSONArray tabArray,JSONObject shopInfo, String oneday, String isbackMoney) {
        // An empty tabArray prints nothing at all, even when shopFlowList has entries.
        if (tabArray.length()>0){
            try {
                // This Printer is used only for the logo image; every text line goes through the
                // shared latticePrinter.
                Printer printer= WeiposImpl.as().openPrinter();
                // A txnStatus in this list marks the row "(预)".
                String[] resultCodeReserved = new String[]{ // 用户预约成功为查询条码支付中间状态
                        "y",
                        "yc",
                        "ys",
                        "ysc"
                };
                Bitmap logo = null;//点餐联logo
                if (shopInfo.has("logo")){
                    logo = (Bitmap) shopInfo.get("logo");
                }

                String headerStr = "";//header
                if (shopInfo.has("header")){
                    headerStr = shopInfo.getString("header");
                }

                if (logo!=null && "".equals(headerStr)){
                    byte[] logoBytes = bitmap2Bytes(logo);
                    printer.printImage(logoBytes, IPrint.Gravity.CENTER);
                }

                if (!"".equals(headerStr) && logo == null){
                    headerStr = center(headerStr);
                    latticePrinter.printText(headerStr,fontFamily,bSize,bold);
                }

                JSONObject codejson=null;
                JSONObject unionjson=null;
                JSONObject cashjson=null;
                JSONObject totaljson=null;
                // Each summary entry is picked by payType. A later entry with the same payType
                // replaces an earlier one, and unknown types are ignored. An entry without payType
                // throws, so no slip is submitted.
                for (int i=0;i<tabArray.length();i++){
                    JSONObject jsonObject=(JSONObject) tabArray.get(i);
                    Log.d("WoyouPrint_json",jsonObject.toString());
                    if ("union".equals(jsonObject.getString("payType"))){
                        unionjson = jsonObject;

                    }else if ("cash".equals(jsonObject.getString("payType"))){
                        cashjson = jsonObject;

                    }else if ("code".equals(jsonObject.getString("payType"))){
                        codejson = jsonObject;
                    }else if ("total".equals(jsonObject.getString("payType"))){
                        totaljson = jsonObject;
                    }
                }

                printBlank(latticePrinter,3);
                // center() pads by display width only and adds no newline.
                String title = center(oneday+"日支付流水");
                latticePrinter.printText(title,fontFamily,bSize, bold);
                printBlank(latticePrinter,3);
                latticePrinter.printText(MyPrintUtils.printThreeData("支付时间","支付渠道","支付金额"),fontFamily,cSize,defaults);
                printBlank(latticePrinter,1);
                // Each flow entry needs paytime, payway, paymoney, source and txnStatus; a missing
                // key throws, the catch ends the slip and submitPrint is not reached.
                for (int i=0;i<shopFlowList.size();i++){
                    String paytime=shopFlowList.get(i).getString("paytime");
                    String payway=shopFlowList.get(i).getString("payway"); // 支付方式 1支付宝 2微信 3银联刷卡 4现金支付 5未知
                    String paymoney=shopFlowList.get(i).getString("paymoney");
                    String source = shopFlowList.get(i).getString("source");// 来源 2为立牌
                    String txnStatus = shopFlowList.get(i).getString("txnStatus"); // 查询条码支付状态
                    String mark = "";

                    if ("1".equals(payway)){
                        payway = "支付宝";
                    }
                    if ("2".equals(payway)){
                        payway = "微信";
                    }
                    if ("3".equals(payway)){
                        payway = "银联刷卡";
                    }
                    if ("4".equals(payway)){
                        payway = "现金支付";
                    }

                    if ("5".equals(payway)){
                        payway = "无";
                    }

                    if ("2".equals(source)){
                        mark = "(立牌)";
                    }


                    // This check runs after the source check, so a reserved status overrides
                    // "(立牌)" with "(预)".
                    if (Arrays.asList(resultCodeReserved).contains(txnStatus)) { //用户预约成功
                        mark = "(预)";
                    }

                    if(paytime!=null&&!"null".equals(paytime)){
                        // Only the part after the first space is shown, e.g. "yyyy-MM-dd HH:mm:ss"
                        // prints "HH:mm:ss". A paytime without a space, or a paymoney that is not
                        // numeric, throws and ends the slip.
                        latticePrinter.printText(MyPrintUtils.printThreeData(paytime.split(" ")[1],payway+mark,priceFormat.format(Double.parseDouble(paymoney))),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,1);

                    }else {
                        latticePrinter.printText(MyPrintUtils.printThreeData("无",payway+mark,priceFormat.format(Double.parseDouble(paymoney))),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,1);

                    }

                }

                // A null isbackMoney also passes this check. Only the empty string suppresses the
                // totals section; the flow lines are printed either way.
                if (!"".equals(isbackMoney)){
                    printBlank(latticePrinter,1);
                    String total= center("总计");
                    latticePrinter.printText(total,fontFamily,bSize, bold);
                    printBlank(latticePrinter,2);
                    latticePrinter.printText(MyPrintUtils.printThreeData("交易类型","总笔数","总金额"),fontFamily,cSize,defaults);
                    printBlank(latticePrinter,1);
                    // Each channel row appears only if tabArray had an entry of that type; its
                    // count and amount are printed unformatted.
                    if (unionjson!=null){
                        latticePrinter.printText(MyPrintUtils.printThreeData("刷卡支付",unionjson.getString("unionRecord"),unionjson.getString("unionMoney")),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,1);
                    }
                    if (cashjson!=null){
                        latticePrinter.printText(MyPrintUtils.printThreeData("现金支付",cashjson.getString("cashRecord"),cashjson.getString("cashMoney")),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,1);
                    }
                    if (codejson!=null){
                        latticePrinter.printText(MyPrintUtils.printThreeData("扫码支付",codejson.getString("codeRecord"),codejson.getString("codeMoney")),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,1);
                    }
                    if (totaljson!=null){
                        latticePrinter.printText(MyPrintUtils.printThreeData("总计",totaljson.getString("totalRecord"),totaljson.getString("totalMoney")),fontFamily,cSize,defaults);
                        printBlank(latticePrinter,8);
                        latticePrinter.submitPrint();
                    }

                }
                // Reached on every pass that does not throw, so the flow rows are submitted even
                // when the totals section was skipped.
                latticePrinter.submitPrint();


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //打印电子发票二维码
    public void printCodeInvoice(JSONObject jsonObject) {
        // Missing keys are caught as JSONException and only logged. A "Code" value that is not a
        // Bitmap throws ClassCastException, which neither catch handles, so it reaches the caller.
        try {
            Bitmap code = (Bitmap) jsonObject.get("Code");
            String totalPrice=jsonObject.getString("totalPrice");//电票金额
            String kpjzrq = jsonObject.getString("kpjzsj"); // 开票截至日期
            String kpqqlsh = jsonObject.getString("kpqqlsh");  // 开票请求流水号
            try {
                String deadlineLine =  "开票截止日期："+kpjzrq+"\n";
                String amountLine = "本次开票金额 \uffe5"+totalPrice+"\n";
                String serialLine = "发票流水号："+kpqqlsh+"\n";
                // The QR bitmap is turned into PNG bytes before any text is queued, so a
                // compression failure stops the slip before its first line.
                byte[] codeBytes = bitmap2Bytes(code);
                latticePrinter.printText("电子发票"+"\n",fontFamily,cSize,bold);
                printBlank(latticePrinter,1);
                latticePrinter.printText("请扫描以下二维码"+"\n",fontFamily,cSize,bold);
                printBlank(latticePrinter,1);
                latticePrinter.printText(deadlineLine,fontFamily,cSize,bold);
                printBlank(latticePrinter,1);
                latticePrinter.printText(amountLine,fontFamily,cSize,bold);
                printBlank(latticePrinter,1);
                latticePrinter.printText(serialLine,fontFamily,cSize,bold);
                // The QR image is printed centered after the three text lines.
                latticePrinter.printImage(codeBytes, IPrint.Gravity.CENTER);
                printBlank(latticePrinter,8);
                latticePrinter.submitPrint();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //打印商品列表的时候把名称逐行打印
    public void printAutoLineThreeData(JSONObject jsonObject,int index){
        // A missing itemName, num or price is logged and the item prints nothing. The caller's
        // loop carries on to its own reads.
        try {
            String productName=index+"."+jsonObject.getString("itemName");
            String count=jsonObject.getString("num");
            String price=jsonObject.getString("price");

            // Row count is ceil(chars/8). For example, index 1 and a 10-char name give "1." plus
            // 10 = 12 chars, which needs 2 rows. The "1." prefix means there is always at least
            // one row.
            int productNameLine= (int)Math.ceil(productName.length()/((float )LEFT_TEXT_MAX_LENGTH));
            for (int j=0;j<productNameLine;j++){
                String printProductName;
                int end=(j+1)*LEFT_TEXT_MAX_LENGTH;
                // The last piece takes the rest of the string, so a length that is not a multiple
                // of 8 never indexes past the end.
                if (j==productNameLine-1){
                    printProductName=productName.substring(j*LEFT_TEXT_MAX_LENGTH);
                }else {
                    printProductName=productName.substring(j*LEFT_TEXT_MAX_LENGTH,end);
                }
                if (j==0){
                    // Count and price appear only on the first row; the later rows leave those
                    // columns empty.
                    latticePrinter.printText(MyPrintUtils.printThreeData(printProductName,count,price),fontFamily,cSize,defaults);

                }else {
                    latticePrinter.printText(MyPrintUtils.printThreeData(printProductName,"",""),fontFamily,cSize,defaults);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //打印空行
    public void printBlank(LatticePrinter latticePrinter,int count){
        // Each blank line is a space plus a newline in the small font, printed to the printer
        // passed in rather than always to the field.
        for(int i=0;i<count;i++){
            latticePrinter.printText(" \n",fontFamily,sSize,bold);
        }

    }


    //打印抵扣金额，值为"null"时不打印
    public void printDiscount(String name,String discount) throws Exception{
        // Only the exact text "null" is skipped; a Java null discount throws NullPointerException,
        // which the caller's catch receives. "5.00" prints as "-5.00".
        if (discount.equals("null")){
            return;
        }
        latticePrinter.printText(MyPrintUtils.printTwoData(name+"：","-"+discount),fontFamily,cSize,defaults);

    }

    /**
     * 判断是不是单字节（ASCII）字符
     */
    public static boolean isLetter( char c ) {
        // True exactly for chars 0 to 127, since integer division by 128 gives 0 only in that
        // range.
        return (c / 128 == 0);
    }

    /**
     * 获取字符串长度 一个汉字为2个字符
     */
    public static int length( String text ) {
        // null counts as 0. Otherwise each char adds 1, and a non-ASCII char adds 1 more: "AB中"
        // has width 1+1+2 = 4.
        if (text == null) {
            return 0;
        } else {
            int textLength = 0;
            char[] charText = text.toCharArray();
            for (int i = 0; i < charText.length; i++) {
                textLength++;
                if (!isLetter(charText[i])) {
                    textLength++;
                }
            }
            return textLength;
        }
    }
    /**
     * A size of zero or less yields "", so text wider than 24 units gets no padding and is not
     * cut.
     */
    public static String getBlankBySize(int size){
        String result="";
        for(int i=0;i<size;i++){
            result=result+" ";
        }
        return result;

    }


    /**
     * Callback that printOrderDetail invokes with true after a successful submit, or with false
     * when the slip failed.
     */
    public interface PrintOver{
        void isOver(boolean isOver);
    }

    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Stores the bitmap as lossless PNG; the quality argument of 100 has no effect for PNG.
        bm.compress(Bitmap.CompressFormat.PNG,100,baos);
        return baos.toByteArray();
    }

    public String center(String str){
        int width = length(str);//字符串长度
        // Half the free width, rounded down: "订单详情" has width 8 and gets 8 spaces, and width 5
        // gets 9.
        String blank = getBlankBySize((largeSize-width)/2);
        return blank+str;
    }

    public String right(String str){
        int width = length(str);//字符串长度
        // Pads with a third of the free width: width 6 gets (24-6)/3 = 6 spaces.
        String blank = getBlankBySize((largeSize-width)/3);
        return blank+str;
    }


}
