/*
 * Static helpers: an order id built from a shared UUID prefix and the clock, a single reused
 * toast, QR-code bitmaps with an optional centred logo, and two timestamp formats. QRcode renders
 * the code and hands off to addLogo only when a drawable id is given.
 */
package com.selmebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galsaVo.GlobalVars;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class StringHelper {

    private static String TAG = "StringHelper";
    /**
     * The QR is always rendered at 280 by 280 pixels; the pixel loop and the bitmap size below
     * both depend on these constants.
     */
    private static final int QR_WIDTH = 280;
    private static final int QR_HEIGHT = 280;

    public static String getOrderID() {
        String orderid = "";
        try {
             // Twelve UUID characters are followed by the epoch milliseconds (13 digits for
             // present-day times), giving a 25-character id. Two calls in the same millisecond
             // with the same UUID prefix return equal ids. A UUID shorter than 12 characters
             // throws, and the empty default is returned.
             orderid = GlobalVars.getUUID().substring(0, 12) +
                    System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderid;
    }

    /**
     * A single toast is shared and reused, so rapid calls replace its text instead of queuing new
     * toasts. It keeps the application context of the first call's context.
     */
    private static Toast toast;

    public static void showTextToast(String output, Context context) {
        try {
            // The first call creates the toast; later calls only change its text and show it
            // again. Any failure is logged and swallowed.
            if (toast == null) {
                toast = Toast.makeText(context.getApplicationContext(), output, Toast.LENGTH_LONG);
            } else {
                toast.setText(output);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap QRcode(String qrCodeString, Context context, int drawableId) {
        Bitmap logo = null;
        try {
            Log.d(TAG, qrCodeString);
            // Null or empty input returns null before any encoding work.
            if (qrCodeString == null || "".equals(qrCodeString) || qrCodeString.length() < 1) {
                return null;
            }
            // UTF-8 lets non-ASCII text be encoded; the margin hint is passed as a string.
            Hashtable hints = new Hashtable();
            // 编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");//Characterset
            // 边空
            hints.put(EncodeHintType.MARGIN, "2");//Margin

            BitMatrix bitMatrix = new QRCodeWriter().encode(qrCodeString, BarcodeFormat.QR_CODE, QR_WIDTH,
                    QR_HEIGHT, hints);
            // Pixels are stored row by row: module (x, y) lands at index y * 280 + x, so (5, 3)
            // maps to 845. Set modules become opaque black and all others opaque white.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

            // A drawableId of 0 means no logo. Any other id is decoded and overlaid, and addLogo
            // returns the plain code if decoding yields null.
            if (drawableId != 0) {
                logo = BitmapFactory.decodeResource(context.getResources(), drawableId);
                return addLogo(bitmap, logo);
            } else {
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }
        // A null or zero-size logo returns the source unchanged, while a null or zero-size source
        // returns null.
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();


        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }
        //要画入二维码的LOGO居中
        //LOGO小于二维码
        float scaleFactor = srcWidth * 1.0f / 8 / logoWidth;
        // The factor makes the drawn logo one eighth of the code's width whatever its original
        // size, and it keeps the logo's aspect ratio. Example: a 280-pixel code and a 70-pixel
        // logo give 280 / 8 / 70 = 0.5.
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre and then drawing at the centred offset keeps the logo
            // centred: the offset (280 - 70) / 2 = 105 maps to 140 + 0.5 × (105 - 140) = 122.5, so
            // the 35-pixel logo spans 122.5 to 157.5.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // On failure the caller gets null instead of a partial image.
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

    /**
     * Uses the default locale and time zone. The output is 19 characters: a hyphenated date, a
     * space, then a colon-separated 24-hour time.
     */
    public static String getNowTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        return sDateFormat.format(nowDate);
    }

    /**
     * Gives the same clock reading as digits only, 14 characters with no separators.
     */
    public static String getNowTimeCompact() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date nowDate = new Date();
        return sDateFormat.format(nowDate);
    }


}
