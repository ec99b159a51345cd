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

    public static void printOrderDetail(final Context context, JSONObject order, Integer qr_offet, final SZPrinterCallback printerCallback) throws JSONException,PackageManager.NameNotFoundException {
        try {

                // The logo is scaled to 370x90 and stored under "logo" as a Bitmap. Only that
                // scaled copy travels with the order; a logo that already has that size comes
                // back as itself and is kept.
                Bitmap b = BitmapFactory.decodeResource(context.getResources(),getPrintLogo());
                Bitmap.createScaledBitmap(b, 370, 90, true);
                order.put("logo",Bitmap.createScaledBitmap(b, 370, 90, true));
                if (order.get("logo") != b) {
                    b.recycle();
                }

            M1PrintUtil.getInstance().printOrderDetail(order,qr_offet, printerCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public static void printCodeDetail(final JSONObject CodeDetail, final String packaName,Context context,SZPrinterCallback printerCallback) throws JSONException,PackageManager.NameNotFoundException {

        String Model=android.os.Build.MODEL;
        String Manufacturer=android.os.Build.MANUFACTURER;
        try{

           // "Code" must already hold a Bitmap. It is recycled after scaling to 350x350, so the
           // caller must not draw it again. One that is already 350x350 comes back as itself and
           // is kept.
           Bitmap original=(Bitmap)CodeDetail.get("Code");
           Bitmap b=Bitmap.createScaledBitmap(original, 350, 350, true);
           if (b != original) {
               original.recycle();
           }
           CodeDetail.put("Code",b);

           // The first matching branch wins, so the order of these manufacturer and model checks
           // decides which library prints.
           if(Manufacturer.equals("tormerix")){
               PrintUtil p=new PrintUtil(context);
               // Tormerix and Fenvetix printers take "Code" as a one-element Bitmap array. The other
               // branches get the single Bitmap.
               CodeDetail.put("Code",new Bitmap[]{b});
               p.printCodeInvoice(CodeDetail);
           }else if(ManufacturerBrand.isFenvetixEnv(context)){
               PrintUtilFenvetix p=new PrintUtilFenvetix(context);
               CodeDetail.put("Code",new Bitmap[]{b});
               p.printCodeInvoice(CodeDetail);
           }else if(Manufacturer.equals("LANDI")) {
               LandiPrinter printer = new LandiPrinter(context);
               printer.printCodeInvoice(CodeDetail);
           }else if(Model.equals("WPOS-3")||Model.equals("WISENET5")){
                WangPosPrintUtil p=new WangPosPrintUtil();
                p.printCodeInvoice(CodeDetail);
            }else if((Model.equals("P1")||Model.equals("P1N")||Model.equals("P2")||Model.equals("P2-CH")||Model.contains("V2")||Model.contains("V1s"))
                   &&(packaName.equals("com.pelnora.bossapp")||packaName.equals("com.pelnora.test"))){
                   WoyouPrinter p=WoyouPrinter.getInstance();
                   p.printCodeInvoice(CodeDetail);
            }else{
                   // Only this fallback runs on a new thread and gets printerCallback, so the
                   // method returns before printing ends.
                   new Thread() {
                       @Override
                       public void run() {
                           M1PrintUtil.getInstance().printCodeInvoice(CodeDetail, printerCallback);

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
        Bitmap b = Bitmap.createScaledBitmap(original, 200, 160, true);
        if (b != original) {
            original.recycle();
        }
        invoiceInfo.put("logo",b);
        Log.d("PrintSrv",invoiceInfo.toString());

        // wx_qrcode comes in as a string and is replaced by a 370x370 QR Bitmap under the same
        // key.
        String wx_qrcode =invoiceInfo.getString("wx_qrcode");
        Bitmap qrcode = null;
        qrcode = StringHelper.QRcode(wx_qrcode, context, 0);
        b=Bitmap.createScaledBitmap(qrcode, 370, 370, true);
        invoiceInfo.put("wx_qrcode",b);
        Log.d("PrintSrv",invoiceInfo.toString());
        M1PrintUtil.getInstance().printSimKeyInvoiceInfo(invoiceInfo,printCallback);

    }

    private static int getPrintLogo(){

        return R.drawable.printlogo2;
    }
}
