/*
 * Turns order and invoice JSON into receipt slips and sends them to a paired Bluetooth printer as
 * text, layout commands and bitmaps. Each print method first stores the caller's callback in the
 * shared field. It then picks a device, either the first one listed or one matched by name, and
 * points MyPrintUtils' static output stream at that device's socket. Next it writes the layout and
 * reports a JSON reply through onSuccess whose "result" is success, error or needconnect. Errors
 * raised before the inner try, such as a missing key, are only logged and the callback hears
 * nothing.
 */
package com.FenraRio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.selmebex.StringHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance serves every caller. The callback it holds is replaced by each print
 * call, so overlapping calls share and overwrite it.
 */
public class M1PrintUtil {
    /*
     * 小票打印单例
     *
     */
    private static M1PrintUtil instance;//m1打印单例
    private M1PrintUtil(){

    }
    /**
     * Creates the instance lazily on first use with no locking, so two threads calling this at the
     * same moment could each build one.
     */
    public static M1PrintUtil getInstance(){
        if (null == instance){
            instance = new M1PrintUtil();
        }
        return instance;
    }

    /**
     * Prints printCount copies of an order receipt. Every field is read up front, so a missing key
     * throws into the outer catch before any device lookup and nothing is printed or reported.
     */
    void printOrderDetail(JSONObject order, Integer printCount, SZPrinterCallback callback) {
        try {
            this.callback = callback;
            // org.json's getString turns a JSON null into the text "null", which is why several
            // values below are compared with that string and replaced with "0.00" or "无".
            JSONObject result = order.getJSONObject("result");
            String originDeliveryFee = result.getString("originDeliveryFee");
            if ("null".equals(originDeliveryFee)){
                originDeliveryFee = "0.00";
            }
            String unionOrderId = result.getString("unionOrderId");
            result.getString("payWay");
            String paywaystr = result.getString("paywaystr");
            String deskNumber = result.getString("deskNumber");
            String orderType = result.getString("orderType");
            result.getString("totalAmount");
            String receiverAddress = result.getString("receiverAddress");
            if ("null".equals(receiverAddress)){
                receiverAddress = "无";
            }
            String receiverContacts = result.getString("receiverContacts");
            if ("null".equals(receiverContacts)){
                receiverContacts = "无";
            }
            String receiverPhone = result.getString("receiverPhone");
            if ("null".equals(receiverPhone)){
                receiverPhone = "无";
            }
            String title = result.getString("title");
            if ("null".equals(title)){
                title = "无";
            }
            String ordersourcestr = result.getString("ordersourcestr");

            // The caller may put a Bitmap under "logo" in the order object, so it is fetched with
            // get and cast rather than read as a string.
            Bitmap logo = null;
            if(order.has("logo")){
                logo = (Bitmap) order.get("logo");
            }
            String header = "";
            if(order.has("header")){
                header = order.getString("header");
            }
            String times = result.getString("orderTime");
            String marketDiscountAmount = result.getString("marketDiscountAmount");
            String cardAmount = result.getString("cardAmount");
            String balanceAmount = result.getString("balanceAmount");
            String pointAmount = result.getString("pointAmount");
            String memberCardDiscountAmount = result.getString("memberCardDiscountAmount");
            String paidAmount = result.getString("paidAmount");

            // getDevice has already sent a needconnect reply through the callback when it returns
            // null, so this method just stops.
            BluetoothDevice device = getDevice();
            if (device == null){
                return ;
            }
            BluetoothSocket socket = BluetoothUtil.getSocket(device);
            // All copies share one socket. Each copy reports its own success or error, so the
            // callback fires printCount times. A count of 0 prints nothing and reports nothing.
            for (int i = 0; i < printCount; i++) {
                try {
                    //关键代码，这是佳博打印指令输给打印机的代码
                    MyPrintUtils.setOutputStream(socket.getOutputStream());

                    // A text header prints only when there is no logo, and a logo prints only when
                    // there is no header. If both are set, or neither, the receipt starts directly
                    // at the 订单详情 title.
                    if(!"".equals(header) && logo == null){
                        MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(1));
                        MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_CENTER);
                        MyPrintUtils.printText(header+"\n");
                    }else{
                        if("".equals(header) && logo != null){
                            MyPrintUtils.printBitmap(logo);
                        }
                    }
                    MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(1));
                    MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_CENTER);
                    printBlank( 1);
                    MyPrintUtils.printText("订单详情\n");
                    MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(0));
                    printBlank(1);
                    MyPrintUtils.printText("--------------------------------\n");
                    MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_LEFT);
                    MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(0));
                    MyPrintUtils.printText("订单编号：" + unionOrderId + "\n");
                    printBlank(1);
                    // Only orderType "1" gets a table line. A deskNumber of "null" prints as "--".
                    if("1".equals(orderType)){
                        String table = "--";
                        if(!"null".equals(deskNumber)){
                            table = deskNumber;
                        }
                        MyPrintUtils.printText("餐桌号：" + table + "\n");
                        printBlank( 1);
                    }
                    MyPrintUtils.printText("订单时间：" + times + "\n");
                    printBlank( 1);
                    MyPrintUtils.printText("订单来源：" + ordersourcestr + "\n");
                    printBlank( 1);
                    MyPrintUtils.printText("支付方式：" + paywaystr + "\n");
                    printBlank( 1);
                    MyPrintUtils.printText("发票：" + title + "\n");
                    printBlank( 1);
                    MyPrintUtils.printText("商品清单：" + "\n");
                    MyPrintUtils.printText("--------------------------------\n");
                    MyPrintUtils.printText(MyPrintUtils.printThreeData("名称", "数量","单价"));
                    String menuItems = result.getString("menuItems");
                    JSONArray array = new JSONArray(menuItems);
                    int num = 0;
                    // Each menu item prints as a wrapped name, quantity and price row, optionally
                    // followed by one spec line. The running quantity total feeds the 小计 row
                    // further down.
                    for (int k =0,length = array.length();k < length;k++){
                        JSONObject itemJson = array.getJSONObject(k);
                        // k + 1 numbers the items from 1. For example, the third item prints as
                        // "3.name".
                        printAutoLineThreeData(itemJson, k + 1);
                        String number = itemJson.getString("num");
                        // A num that is not an integer throws NumberFormatException into the
                        // per-copy catch. That copy then reports an error even though part of the
                        // receipt was already sent.
                        num = num + Integer.parseInt(number);
                        String menuSku = itemJson.getString("menuSku");
                        String tastes = itemJson.getString("tastes");
                        String additionals = itemJson.getString("additionals");
                        //规格
                        String itemText = "";
                        // Empty strings and the text "null" both mean the item has no spec.
                        // Otherwise the value must itself parse as a JSON object with
                        // skuItemsName.
                        if(menuSku.length() > 0){
                            if(!"null".equals(menuSku)){
                                JSONObject skuJson = new JSONObject(menuSku);
                                itemText += skuJson.getString("skuItemsName");
                            }
                        }
                        //口味
                        String tasteText = "";
                        if(tastes.length() > 0){
                            if(!"null".equals(tastes)){
                                JSONArray jsonArray = new JSONArray(tastes);
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    // The first taste gets a leading "+" only when a spec name
                                    // came before it, so the joined text never starts with "+".
                                    if(j == 0){
                                        if(itemText.length() > 0){
                                            tasteText += "+"+jsonArray.getJSONObject(j).getString("name");
                                        }else{
                                            tasteText += jsonArray.getJSONObject(j).getString("name");
                                        }
                                    }else{
                                        tasteText += "+"+jsonArray.getJSONObject(j).getString("name");
                                    }
                                }
                            }
                        }
                        //加料
                        String additionalText = "";
                        if(additionals.length() > 0){
                            if(!"null".equals(additionals)){
                                JSONArray additArray = new JSONArray(additionals);
                                for (int j = 0; j < additArray.length(); j++) {
                                    if(j == 0){
                                        // The same rule applies to add-ons, which check spec and
                                        // taste text together. Spec 大杯, tastes [少糖, 去冰] and add-on
                                        // [珍珠] give "大杯+少糖+去冰+珍珠". With no spec the result is
                                        // "少糖+去冰+珍珠".
                                        if(itemText.length() + tasteText.length() > 0){
                                            additionalText += "+"+additArray.getJSONObject(j).getString("name");
                                        }else{
                                            additionalText += additArray.getJSONObject(j).getString("name");
                                        }
                                    }else{
                                        additionalText += "+"+additArray.getJSONObject(j).getString("name");
                                    }
                                }
                            }
                        }
                        // The spec line prints only when at least one of the three parts is
                        // present, followed by one blank line.
                        String all = itemText+tasteText+additionalText;
                        if(all.length() > 0){
                            MyPrintUtils.printText(all+"\n");
                            printBlank( 1);
                        }
                    }


                    // 小计 shows the summed item quantity, not a money amount. Items with num "2"
                    // and "3" print 5.
                    MyPrintUtils.printText(MyPrintUtils.printTwoData("小计：",String.valueOf(num)));
                    MyPrintUtils.printText(MyPrintUtils.printTwoData("配送费用：",originDeliveryFee));

                    //核销金额
                    printDiscount("核销金额", marketDiscountAmount);
                    //卡券
                    printDiscount("卡券抵扣金额", cardAmount);
                    //会员余额
                    printDiscount("会员卡余额抵扣金额", balanceAmount);
                    //积分
                    printDiscount("积分抵扣金额", pointAmount);
                    //会员折扣
                    printDiscount("会员折扣抵扣金额", memberCardDiscountAmount);

                    // paidAmount prints exactly as the server sent it. The discount rows above it
                    // are only displayed and are not subtracted here.
                    MyPrintUtils.printText(MyPrintUtils.printTwoData("总计：",paidAmount));
                    MyPrintUtils.printText("--------------------------------");
                    MyPrintUtils.printText("配送地址："+receiverAddress+"\n");
                    printBlank( 1);
                    MyPrintUtils.printText("联系人："+receiverContacts+"\n");
                    printBlank( 1);
                    MyPrintUtils.printText("联系方式："+receiverPhone+"\n");
                    printBlank( 4);
                    JSONObject reply = new JSONObject();
                    reply.put("result", "success");
                    reply.put("msg", "打印成功");
                    callback.onSuccess(reply);
                } catch (Exception e) {
                    JSONObject reply = new JSONObject();
                    reply.put("result", "error");
                    reply.put("msg", "打印出错,请重新打印");
                    callback.onSuccess(reply);
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always shows two decimals and at least one integer digit. 12.5 becomes "12.50" and 0.5
     * becomes "0.50".
     */
    public DecimalFormat priceFormat = new DecimalFormat("############0.00");

    /**
     * Prints an electronic-invoice slip whose QR bitmap sits under "Code". Unlike the other print
     * methods, it picks the printer whose Bluetooth name equals deviceName.
     */
    void printCodeInvoice(JSONObject codeDetail, SZPrinterCallback callback) {
        try {
            this.callback = callback;
            String shmc = codeDetail.getString("shmc");
            String totalPrice = codeDetail.getString("totalPrice");
            String kpjzsj = codeDetail.getString("kpjzsj");
            String group = codeDetail.getString("group");
            // A missing or non-Bitmap "Code" throws here, in the outer try, so nothing is printed
            // and no reply is sent.
            Bitmap code = (Bitmap) codeDetail.get("Code");
            String shbz = codeDetail.getString("shbz");
            String deviceName = codeDetail.getString("deviceName");
            BluetoothDevice device = getDeviceNew(deviceName);
            if (device == null){
                return ;
            }
            BluetoothSocket socket = BluetoothUtil.getSocket(device);
            try {
                //关键代码，这是佳博打印指令输给打印机的代码
                MyPrintUtils.setOutputStream(socket.getOutputStream());
                MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_LEFT);
                MyPrintUtils.selectCommand(MyPrintUtils.BOLD);
                MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(0));
                MyPrintUtils.printText("商户名称："+shmc+ "\n");
                printBlank(2);
                MyPrintUtils.printText(MyPrintUtils.printFourData("商品名称","数量","单价","总价"));
                JSONArray array = new JSONArray(group);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String[] strData = new String[4];
                    strData[0] = item.getString("spmc");
                    Log.d("商品名称", strData[0]);
                    strData[1] = item.getString("spsl");
                    // An empty dj leaves the unit-price column blank. Any other value must parse
                    // as a float and is rendered through priceFormat.
                    if (item.getString("dj").length()==0){
                        strData[2] = "";
                    }else{
                        strData[2] = priceFormat.format(Float.parseFloat(item.getString("dj")));
                    }
                    // Rows with a line total get a blank line above them, but rows without one do
                    // not. Either way the four columns go through printFourData.
                    if (item.getString("je").length()==0){
                        strData[3] = "";
                        MyPrintUtils.printText(MyPrintUtils.printFourData(strData[0], strData[1], strData[2], strData[3]));
                    }else{
                        printBlank(1);
                        strData[3] =  priceFormat.format(Float.parseFloat(item.getString("je")));
                        MyPrintUtils.printText(MyPrintUtils.printFourData(strData[0], strData[1], strData[2], strData[3]));
                    }

                }
                printBlank(1);
                MyPrintUtils.printText("电子发票" + "\n");
                printBlank(1);
                MyPrintUtils.printText("请扫描以下二维码"+"\n");

                printBlank(1);
                MyPrintUtils.printText("开票截止日期："+kpjzsj + "\n");

                printBlank(1);

                MyPrintUtils.printText("本次开票金额 ￥"+totalPrice + "\n");
                printBlank(1);
                MyPrintUtils.selectCommand(MyPrintUtils.LINE_SPACING_DEFAULT);
                MyPrintUtils.printText("商家备注："+shbz+ "\n");

                printBlank(1);
                MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_LEFT);
                // The QR image is rescaled to 350×350 on white before printing, whatever its
                // source size.
                MyPrintUtils.printBitmap(compressPic(code));
                printBlank(3);
                JSONObject reply = new JSONObject();
                reply.put("result", "success");
                reply.put("msg", "打印成功");
                callback.onSuccess(reply);
            } catch (Exception e) {
                JSONObject reply = new JSONObject();
                reply.put("result", "error");
                reply.put("msg", "打印出错,请重新打印");
                callback.onSuccess(reply);
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //自动换行格式
    private void printAutoLineThreeData(JSONObject item,int index) {
        // Any JSON error in the item is only logged, so that item's row is skipped while the rest
        // of the receipt still prints.
        try {
            // The number prefix is counted in the wrap width. Because it is always at least two
            // characters, there is always at least one piece.
            String itemName = String.valueOf(index) + "." + item.getString("itemName");
            String num = item.getString("num");
            String price = item.getString("price");
            //字符数
            float count = itemName.length();
            // Splits by UTF-16 character count, not printed width. A 10-character name such as
            // "3." plus eight Han characters gives ceil(10/8) = 2 pieces: characters 0–7, then
            // 8–9.
            float pieces = (float) Math.ceil(count / LEFT_TEXT_MAX_LENGTH);
            for (int i = 0; i < pieces; i++) {
                String piece;
                // The last piece takes everything that remains, so no substring end ever goes past
                // the name's length.
                if (i == pieces - 1) {
                    piece = itemName.substring(i * LEFT_TEXT_MAX_LENGTH);
                } else {
                    piece = itemName.substring(i * LEFT_TEXT_MAX_LENGTH,(i+1)*LEFT_TEXT_MAX_LENGTH);
                }
                // Quantity and price appear only beside the first piece. Continuation pieces print
                // with empty columns so they line up under the name column.
                if (i == 0) {
                    MyPrintUtils.printText(MyPrintUtils.printThreeData(piece,num,price));
                } else {
                    MyPrintUtils.printText(MyPrintUtils.printThreeData(piece, "", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a tax-invoice slip on the first listed printer. The invoice must carry a "logo"
     * bitmap, a "wx_qrcode" bitmap and string fields for seller, number, code, date, items and
     * totals.
     */
    void printSimKeyInvoiceInfo(JSONObject invoice, SZPrinterCallback callback) {

        try {
            this.callback = callback;
            BluetoothDevice device = getDevice();
            if (device == null){
                return ;
            }
            BluetoothSocket socket = BluetoothUtil.getSocket(device);
            try {

                //关键代码，这是佳博打印指令输给打印机的代码
                MyPrintUtils.setOutputStream(socket.getOutputStream());
                MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_CENTER);
                // "logo" is required here. If it is absent, invoice.get throws and the error result is
                // sent.
                MyPrintUtils.printBitmap((Bitmap) invoice.get("logo"));
                printBlank(2);
                MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(1));
                MyPrintUtils.selectCommand(MyPrintUtils.ALIGN_LEFT);
                MyPrintUtils.selectCommand(MyPrintUtils.setFontSize(0));
                String printTime = "打印日期：" + StringHelper.getNowTime() + "\n";
                String salerName = "企业名称：" + invoice.getString("SalerName") + "\n";
                String salerTaxId = "企业税号：" + invoice.getString("SalerTaxID") + "\n";
                String invoiceNumber = "发票号码：" + invoice.getString("InvoiceNumber") + "\n";
                String invoiceCode = "发票代码：" + invoice.getString("InvoiceCode") + "\n";
                // Keeps the first eight characters of InvoceDate. A shorter value throws
                // StringIndexOutOfBoundsException and the error reply is sent.
                String invoiceDate = "开票日期：" + invoice.getString("InvoceDate").substring(0,8) + "\n";

                MyPrintUtils.printText(printTime);
                MyPrintUtils.printText(salerName);
                MyPrintUtils.printText(salerTaxId);
                MyPrintUtils.printText(invoiceNumber);
                MyPrintUtils.printText(invoiceCode);
                MyPrintUtils.printText(invoiceDate);

                JSONArray array = invoice.getJSONArray("InvoiceList");
                //商品
                MyPrintUtils.printText("--------------------------------\n");
                MyPrintUtils.printText(MyPrintUtils.printFourData("商品名称","数量","单价","总价"));
                MyPrintUtils.printText("--------------------------------\n");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String[] strData = new String[4];
                    strData[0] = item.getString("CommodityName");
                    Log.d("商品名称", strData[0]);
                    strData[1] = item.getString("CommodityQuantity");
                    // The unit price shown includes that line's tax spread over the quantity.
                    // UnitPrice 10, Tax 1.3 and quantity 2 give 10 + 0.65, printed as "10.65".
                    strData[2] = priceFormat.format(Float.parseFloat(item.getString("UnitPrice"))+Float.parseFloat(item.getString("Tax"))/Float.parseFloat(item.getString("CommodityQuantity")));
                    // The line total adds the whole tax to Amount. Amount 20 with Tax 1.3 prints
                    // "21.30".
                    strData[3] = priceFormat.format(Float.parseFloat(item.getString("Amount"))+Float.parseFloat(item.getString("Tax")));
                    MyPrintUtils.printText(MyPrintUtils.printFourData(strData[0], strData[1], strData[2], strData[3]));

                }
                MyPrintUtils.printText("--------------------------------\n");
                String totalTaxAmount = "合计税额：" + invoice.getString("TotalTaxAmount") + "\n";
                String totalPriceTax = "价税合计：" + invoice.getString("TotalPriceTax") + "\n";
                MyPrintUtils.printText(totalTaxAmount);
                MyPrintUtils.printText(totalPriceTax);

                MyPrintUtils.printText("*领取方式" + "\n");
                MyPrintUtils.printText("1）微信扫描下方发票领取码直接领取至微信卡包；" + "\n");
                MyPrintUtils.printBitmap((Bitmap) invoice.get("wx_qrcode"));
                MyPrintUtils.printText("2）或登录" + "\n");
                MyPrintUtils.printText(invoice.getString("tqm_url") + "\n");
                MyPrintUtils.printText("根据指引步骤领取您的增值税电子发票【提取码是获取发票的凭证，请妥善保管】");
                MyPrintUtils.printText("提取码：" + "\n");
                MyPrintUtils.printText(invoice.getString("tqm") + "\n");
                MyPrintUtils.printText("示例票务服务商平台提供");
                // Complaint phone lines print only when the key exists and its value is non-empty.
                if (invoice.has("taxTel")){
                    if (!"".equals(invoice.getString("taxTel"))){
                        MyPrintUtils.printText("税局监督投诉电话：" + invoice.getString("taxTel") + "\n");
                    }
                }
                if (invoice.has("travelTel")){
                    if (!"".equals(invoice.getString("travelTel"))){
                        MyPrintUtils.printText("旅游监督投诉电话：" + invoice.getString("travelTel") + "\n");
                    }
                }

                printBlank( 4);
                JSONObject reply = new JSONObject();
                reply.put("result", "success");
                reply.put("msg", "打印成功");
                callback.onSuccess(reply);
            } catch (Exception e) {
                JSONObject reply = new JSONObject();
                reply.put("result", "error");
                reply.put("msg", "打印出错,请重新打印");
                callback.onSuccess(reply);
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
     * 向小票内添加空行
     *
     * @param blankNum
     */
    private static void printBlank( int blankNum){
        // Each blank line is two spaces plus a newline, written to whatever stream was last set on
        // MyPrintUtils. The stream must therefore be set before this is called.
        for (int i = 0; i < blankNum; i++){
            MyPrintUtils.printText("  \n");
        }
    }
    /*
        打印核销券金额
     */
    private void printDiscount(String title, String money) throws Exception{
        // "null" means no discount, so the row is omitted. Any other value prints negated as text,
        // for example "5.00" becomes "-5.00".
        if (money.equals("null")){
            return;
        }
        money = "-"+money;
        MyPrintUtils.printText(MyPrintUtils.printTwoData(title+"：",money));

    }
    /*
        获取蓝牙对象
     */
    private BluetoothDevice getDevice() throws JSONException {
        // Relies on the callback field already being set by the calling print method, because
        // failures are reported through it instead of being thrown.
        BluetoothDevice device = null;

        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBTAdapter();
        // Takes the first device in the list BluetoothUtil.getDevice returns. The list is fetched
        // twice: once for the size check and once for the element.
        if (bluetoothAdapter != null && BluetoothUtil.getDevice(bluetoothAdapter).size()>0){
            device = BluetoothUtil.getDevice(bluetoothAdapter).get(0);
        }
        //判断打印机是否已经打开
        if (bluetoothAdapter == null){
            // When the adapter is null, device also stays null, so the callback receives two
            // needconnect replies: this one and the 请连接蓝牙打印机 one below.
            JSONObject reply = new JSONObject();
            reply.put("result", "needconnect");//success error needconnect需要连接蓝牙
            reply.put("msg", "请打开蓝牙");//成功或失败提示语
            callback.onSuccess(reply);
        }

        //判断打印机是否已经匹配，找到它
        if(device == null){
            // Returning null after this reply lets each caller just return without sending
            // anything more.
            JSONObject reply = new JSONObject();
            reply.put("result", "needconnect");//success error needconnect需要连接蓝牙
            reply.put("msg", "请连接蓝牙打印机");//成功或失败提示语
            callback.onSuccess(reply);
        }
        return device;
    }

    /*
        获取蓝牙对象
     */
    private BluetoothDevice getDeviceNew(String deviceName) throws JSONException {
        // Same contract as getDevice, but it chooses by name from BluetoothUtil.getDeviceNew's
        // list. That list is fetched only when getDevice's list is non-empty.
        BluetoothDevice device = null;
        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBTAdapter();
        List<BluetoothDevice> deviceList= new ArrayList<>();
        if (bluetoothAdapter != null && BluetoothUtil.getDevice(bluetoothAdapter).size()>0){
            deviceList = BluetoothUtil.getDeviceNew(bluetoothAdapter);
        }
        //判断打印机是否已经打开
        if (bluetoothAdapter == null){
            JSONObject reply = new JSONObject();
            reply.put("result", "needconnect");//success error needconnect需要连接蓝牙
            reply.put("msg", "请打开蓝牙");//成功或失败提示语
            callback.onSuccess(reply);
        }
        for (BluetoothDevice bluetoothDevice:deviceList){
            // String.valueOf turns a null device name into "null", so unnamed devices never throw
            // here. The first name that matches exactly wins.
            if (String.valueOf(bluetoothDevice.getName()).equals(deviceName)){
                device = bluetoothDevice;
                break;
            }
        }
        //判断打印机是否已经匹配，找到它
        if(device == null){
            // Also reached when nothing matched the name, and when the adapter was null, which
            // again yields two replies.
            JSONObject reply = new JSONObject();
            reply.put("result", "needconnect");//success error needconnect需要连接蓝牙
            reply.put("msg", "请连接蓝牙打印机");//成功或失败提示语
            callback.onSuccess(reply);
        }
        return device;
    }

    /**
     * Set at the start of every print method and read by getDevice and getDeviceNew. Calls that
     * overlap on the shared instance can report to the wrong caller.
     */
    private SZPrinterCallback callback = null;

    /***
     * * 把二维码缩放到宽高为350*350，白色背景
     *
     * @param bitmap
     */
    public static Bitmap compressPic(Bitmap bitmap) {
        // The whole source is stretched into a fixed square. A non-square input therefore comes
        // out distorted rather than cropped.
        int width = bitmap.getWidth();//二维码宽度
        int height = bitmap.getHeight();//二维码高度
        int finalwidth = 350;
        int finalheight = 350;
        // ARGB_8888 gives a fresh bitmap with a full alpha channel. The white fill below ensures
        // transparent areas of the source print as white.
        Bitmap output = Bitmap.createBitmap(finalwidth, finalheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Rect srcRect = new Rect(0, 0, width, height);
        Rect destRect = new Rect(0, 0, finalwidth, finalheight);
        // Drawing the full source rect onto the 350×350 destination does the scaling in one step.
        // The input bitmap is left unchanged.
        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        return output;
    }

    // 控制左边字段的最大长度
    private static final int LEFT_TEXT_MAX_LENGTH =8;
}
