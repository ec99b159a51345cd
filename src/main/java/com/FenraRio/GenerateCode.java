/*
 * Renders a string as a 280 x 280 black-and-white QR code bitmap with ZXing, returning null for
 * empty input or when encoding fails.
 */
package com.FenraRio;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class GenerateCode {
    private final static int QR_WIDTH = 280;
    private final static int QR_HEIGHT = 280;
    private static String TAG = "GenerateCode";

    /**
     * Returns null for null or empty content and for any exception thrown while encoding.
     */
    public static Bitmap initCodeInovice(String content) {

        try {
            Log.d(TAG, content);
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 设置编码方式
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, "2");
            QRCodeWriter writer = new QRCodeWriter();
            // The matrix is requested at the bitmap's own size, so each matrix cell maps to
            // exactly one pixel in the loop below.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            int width = QR_WIDTH;
            int height = QR_HEIGHT;
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and unset ones opaque white, in
                        // row-major order (index y * width + x), as setPixels expects with stride
                        // width.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
