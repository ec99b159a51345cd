package com.FenraRio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.deviceInterface.ManufacturerBrand;
import com.selmebex.StringHelper;
import com.fenvetix.PrintUtilFenvetix;
import com.normeTro.landi.LandiPrinter;
import com.bramenia.PrintUtil;
import com.pelnora.bossapp.R;
import com.vellaLin.WoyouPrinter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each print job to the printer library that matches this terminal. Image fields are first
 * scaled into Bitmaps inside the JSON.
 */
public class PrintSrv {
    public static String TAG = "PrintSrv";
    public PrintSrv(){
    }

    public static void printOrderDetail(final Context context, JSONObject order, Integer printCount, final SZPrinterCallback printerCallback) throws JSONException,PackageManager.NameNotFoundException {
        try {

                // The logo is scaled to 370x90 and stored under "logo" as a Bitmap. Only that
                // scaled copy travels with the order; a logo that already has that size comes
                // back as itself and is kept.
                Bitmap logo = BitmapFactory.decodeResource(context.getResources(),getPrintLogo());
                order.put("logo",Bitmap.createScaledBitmap(logo, 370, 90, true));
                if (order.get("logo") != logo) {
                    logo.recycle();
                }

            M1PrintUtil.getInstance().printOrderDetail(order,printCount, printerCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public static void printCodeDetail(final JSONObject codeDetail, final String packageName,Context context,SZPrinterCallback printerCallback) throws JSONException,PackageManager.NameNotFoundException {

        String model=Build.MODEL;
        String manufacturer=Build.MANUFACTURER;
        try{

           // "Code" must already hold a Bitmap. It is recycled after scaling to 350x350, so the
           // caller must not draw it again. One that is already 350x350 comes back as itself and
           // is kept.
           Bitmap original=(Bitmap)codeDetail.get("Code");
           Bitmap code=Bitmap.createScaledBitmap(original, 350, 350, true);
           if (code != original) {
               original.recycle();
           }
           codeDetail.put("Code",code);

           // The first matching branch wins, so the order of these manufacturer and model checks
           // decides which library prints.
           if(manufacturer.equals("tormerix")){
               PrintUtil p=new PrintUtil(context);
               // Tormerix and Fenvetix printers take "Code" as a one-element Bitmap array. The other
               // branches get the single Bitmap.
               codeDetail.put("Code",new Bitmap[]{code});
               p.printCodeInvoice(codeDetail);
           }else if(ManufacturerBrand.isFenvetixEnv(context)){
               PrintUtilFenvetix p=new PrintUtilFenvetix(context);
               codeDetail.put("Code",new Bitmap[]{code});
               p.printCodeInvoice(codeDetail);
           }else if(manufacturer.equals("LANDI")) {
               LandiPrinter printer = new LandiPrinter(context);
               printer.printCodeInvoice(codeDetail);
           }else if(model.equals("WPOS-3")||model.equals("WISENET5")){
                WangPosPrintUtil p=new WangPosPrintUtil();
                p.printCodeInvoice(codeDetail);
            }else if((model.equals("P1")||model.equals("P1N")||model.equals("P2")||model.equals("P2-CH")||model.contains("V2")||model.contains("V1s"))
                   &&(packageName.equals("com.pelnora.bossapp")||packageName.equals("com.pelnora.test"))){
                   WoyouPrinter p=WoyouPrinter.getInstance();
                   p.printCodeInvoice(codeDetail);
            }else{
                   // Only this fallback runs on a new thread and gets printerCallback, so the
                   // method returns before printing ends.
                   new Thread() {
                       @Override
                       public void run() {
                           M1PrintUtil.getInstance().printCodeInvoice(codeDetail, printerCallback);

                       }
                   }.start();

           }
       } catch (JSONException e) {
           e.printStackTrace();
       }

    }

    public static void printSimKeyInvoiceInfo(Context context, JSONObject invoiceInfo, SZPrinterCallback printCallback) throws Exception{
        // a copy: the caller's object, kept for a reprint, keeps wx_qrcode as text
        invoiceInfo = new JSONObject(invoiceInfo.toString());


        Bitmap original = BitmapFactory.decodeResource(context.getResources(), R.drawable.shui);
        Bitmap logo = Bitmap.createScaledBitmap(original, 200, 160, true);
        if (logo != original) {
            original.recycle();
        }
        invoiceInfo.put("logo",logo);
        Log.d(TAG,invoiceInfo.toString());

        // wx_qrcode comes in as a string and is replaced by a 370x370 QR Bitmap under the same
        // key.
        String wx_qrcode =invoiceInfo.getString("wx_qrcode");
        Bitmap qrcode = StringHelper.QRcode(wx_qrcode, context, 0);
        invoiceInfo.put("wx_qrcode",Bitmap.createScaledBitmap(qrcode, 370, 370, true));
        Log.d(TAG,invoiceInfo.toString());
        M1PrintUtil.getInstance().printSimKeyInvoiceInfo(invoiceInfo,printCallback);

    }

    private static int getPrintLogo(){

        return R.drawable.printlogo2;
    }
}
