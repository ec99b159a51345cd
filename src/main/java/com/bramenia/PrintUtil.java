/*
 * Builds and sends one invoice slip to a POS printer reached through ServiceManager.
 * printCodeInvoice reads fields from a JSONObject and builds a JSON array holding one centered
 * image entry and five left-aligned text lines made by getPrintObject. It then sets the font, line
 * spacing and bottom feed, and hands the JSON string, the bitmaps and a shared PrinterListener to
 * print. The listener logs start and finish; on error it beeps and shows the message as a toast
 * using the Context passed to the constructor.
 */
package com.bramenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.printer.PosPrinter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintUtil {

    public DecimalFormat priceFormat = new DecimalFormat("############0.00");//保留两位小数
    public String TAG = "PrintUtil";

    private static final int LEFT_TEXT_MAX_LENGTH = 8;
    private PrinterListener printerListener = new PrinterListener();

    public PrintUtil(Context context) {
        this.context = context;
    }

    protected Context context;

    /**
     * Every text line gets the same fixed size, left position, zero offset, no bold or italic and
     * height -1; only content varies. A JSONException is printed and the object is returned as far
     * as it was filled.
     */
    private JSONObject getPrintObject(String content) {
        JSONObject object = new JSONObject();
        try {
            object.put("content-type", "txt");// 文本
            object.put("content", content);
            object.put("size", "2");
            object.put("position", "left");
            object.put("offset", "0");
            object.put("bold", "0");
            object.put("italic", "0");
            object.put("height", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * The four reads run outside the try, so a missing key throws JSONException and a Code value
     * that is not a Bitmap[] throws ClassCastException to the caller before anything prints.
     * Failures after that point are only printed.
     */
    public void printCodeInvoice(JSONObject codeDetail) throws JSONException {
        String totalPrice = codeDetail.getString("totalPrice");
        String kpjzsj = codeDetail.getString("kpjzsj");//开票截止时间
        final String kpqqlsh = codeDetail.getString("kpqqlsh"); //请求流水号
        final Bitmap[] codeImages = (Bitmap[]) codeDetail.get("Code");


        try {
            final JSONObject printInfo = new JSONObject();
            //上方的二维码对象设置
            final JSONObject code = new JSONObject();
            // The image entry carries only type and position; the bitmaps themselves travel
            // separately as codeImages in the print call.
            code.put("content-type", "jpg");
            code.put("position", "center");

            JSONArray lines = new JSONArray();//整体配置模板

            new TimerCountTools().start();

            ServiceManager.getInstence().getPrinter().setPrintFont("simsun.ttc");
            // The image entry is added first, so it comes before the five text lines in the array.
            lines.put(code);
            lines.put(getPrintObject("电子发票"));
            lines.put(getPrintObject("请扫描以上二维码"));
            lines.put(getPrintObject("开票截止日期：" + kpjzsj));
            lines.put(getPrintObject("本次开票金额 ￥" + totalPrice));
            lines.put(getPrintObject("开票流水号：" + kpqqlsh));
            printInfo.put("spos", lines);


            try {
                PosPrinter.Parameters parameters = ServiceManager.getInstence().getPrinter().getParameters();
                ServiceManager.getInstence().getPrinter().setParameters(parameters);
                ServiceManager.getInstence().getPrinter().setLineSpace(4);
                ServiceManager.getInstence().getPrinter().printBottomFeedLine(2);
                // Settings are applied before print so they hold for this job. Errors during the
                // job come back through printerListener, while exceptions thrown by these calls
                // are only printed.
                ServiceManager.getInstence().getPrinter().print(printInfo.toString(), codeImages, printerListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Inner class so onError can reach the outer context for its toast; one instance serves every
     * print call made by this object.
     */
    class PrinterListener implements OnPrinterListener{
        @Override
        public void onStart() {
            Log.i(TAG, "打印开始");
        }

        @Override
        public void onFinish() {
            Log.i(TAG, "打印结束");
        }

        @Override
        public void onError(int errorCode, final String message) {
            Log.i(TAG, "打印出错: " + message);
            try {
                // The beep has its own try so a beeper failure still lets the toast show.
                ServiceManager.getInstence().getBeeper().beep(100, 500, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    public interface PrintOver {
        void isOver(boolean isOver);
    }

}
