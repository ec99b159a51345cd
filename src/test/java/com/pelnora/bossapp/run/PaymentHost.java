/*
 * Runs the app's payment screens against a local PayGateway. beforeStart creates the gateway only
 * once, publishes its URL as the ${gateway} variable and grants the camera permission.
 * activityStarted launches the scanner, pay-code or browser screen when an intent names one of
 * them; step then drives whichever screen is on top. The camera step sends frames drawn by frame
 * to the scanner's preview callback, and customerPays reads the pay-code screen's QR code with
 * shownCode and pays it at the gateway. report shows each gateway log line and copies the last
 * order into ${order}; close stops the gateway.
 */
package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import com.ayouliao.aylAssistantEP.SZBrowserActivity;
import com.galsaVo.MycodeActivity;
import com.galsaVo.scan.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnora.bossapp.R;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.PayGateway;

/**
 * Payments: starts the gateway stand-in (its URL is ${gateway} in calls files, the last order it
 * was sent ${order}), opens the app's scanner, pay-code and browser screens when the app starts
 * them, and shows what the gateway answered. Steps: camera (a code shown to the scanner's camera),
 * customerPays (the customer scans the pay-code screen and pays), gatewayDown.
 */
public class PaymentHost extends HostPart {
    /**
     * Only intents whose component names one of these classes exactly are launched by this part;
     * all other starts are left to the other parts.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(ScanActivity.class, MycodeActivity.class, SZBrowserActivity.class);
    /**
     * Degrees of turn, one frame per entry; the camera step stops early once the scanner finishes,
     * so a code read from the first frame gets no more frames.
     */
    private static final double[] TILTS = {0, 3, -5, 8};
    /**
     * Stays null until beforeStart runs; report and close check for null, so they can run when no
     * gateway was ever made.
     */
    public PayGateway gateway;

    @Override
    public void beforeStart(Host host) throws Exception {
        // A second call, such as one from a later start, keeps the same gateway and so the same
        // ${gateway} URL.
        if (gateway != null) {
            return;
        }
        gateway = new PayGateway();
        host.vars.put("gateway", gateway.url());
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Override
    public boolean step(String name, JSONObject step, Host host) throws Exception {
        // A step aimed at a screen that is not on top shows a message and still returns true, so
        // it counts as handled instead of falling through to other parts.
        Activity top = host.activities.peek();
        switch (name) {
            case "camera":
                if (!(top instanceof ScanActivity)) {
                    host.show("< camera: no scanner on screen");
                    return true;
                }
                // Reads the scanner's private "camera" field by reflection; if that field is
                // renamed in the app, this step throws NoSuchFieldException.
                Field field = ScanActivity.class.getDeclaredField("camera");
                field.setAccessible(true);
                Camera camera = (Camera) field.get(top);
                // the code held in front of the camera for a few frames, tilted a little differently in each
                BarcodeFormat format = BarcodeFormat.valueOf(step.optString("format", "QR_CODE"));
                for (int i = 0; i < TILTS.length && !top.isFinishing(); i++) {
                    // The step needs a "code" entry: getString throws JSONException without it.
                    shadowOf(camera).invokePreviewCallback(frame(camera, step.getString("code"), format, TILTS[i]));
                }
                return true;
            case "customerPays":
                if (!(top instanceof MycodeActivity)) {
                    host.show("< customer: no pay code on screen");
                    return true;
                }
                // The code is decoded from the screen's pixels, so the step tests what the screen
                // really draws, not a value the app keeps.
                String code = shownCode((MycodeActivity) top);
                host.show("< customer scanned " + code + (gateway.customerPays(code) ? " and paid" : ": not payable"));
                return true;
            case "gatewayDown":
                // Stopping the gateway here is not tracked, so close later stops it a second time.
                gateway.stop();
                return true;
            default:
                // false tells the host this step belongs to another part.
                return false;
        }
    }

    @Override
    public boolean activityStarted(Intent intent, Activity caller, Host host) throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // Implicit intents have no component and are skipped before the class name is
            // compared.
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                host.launch(screen, intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public void report(Host host) {
        if (gateway == null) {
            return;
        }
        for (String line : gateway.takeLog()) {
            host.show("< gateway " + line);
        }
        // Set only when the gateway has an order, so ${order} keeps its last value between reports
        // where no new order arrives.
        if (gateway.lastOrder != null) {
            host.vars.put("order", gateway.lastOrder);
        }
    }

    @Override
    public void close(Host host) {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** A preview frame (NV21) of the camera's preview size with the code in its middle, turned by {@code degrees}. */
    static byte[] frame(Camera camera, String text, BarcodeFormat format, double degrees) throws Exception {
        // The frame must be as large as the camera's preview size, since the scanner decodes the
        // buffer at that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // A QR code is a square two thirds of the height; any other format gets a wide strip. For
        // a 640x480 preview: QR 320x320, others 480x160.
        BitMatrix code = format == BarcodeFormat.QR_CODE
                ? new MultiFormatWriter().encode(text, format, h * 2 / 3, h * 2 / 3)
                : new MultiFormatWriter().encode(text, format, w * 3 / 4, h / 3);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 307200 + 153600 =
        // 460800 bytes for 640x480.
        byte[] frame = new byte[w * h * 3 / 2];
        // Luma 0xff gives a white background, and chroma 0x80 keeps every pixel free of colour.
        Arrays.fill(frame, 0, w * h, (byte) 0xff);
        Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        // Each frame pixel is turned back by the angle about the frame's centre to find its cell
        // in the code matrix, so every pixel is sampled and the turned code has no holes.
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - w / 2.0, dy = y - h / 2.0;
                int cx = (int) Math.floor(cos * dx + sin * dy + code.getWidth() / 2.0);
                int cy = (int) Math.floor(-sin * dx + cos * dy + code.getHeight() / 2.0);
                // Cells outside the matrix leave the pixel white; set modules become black luma.
                if (cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy)) {
                    frame[y * w + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The text of the QR code the pay-code screen shows, read from its pixels. */
    static String shownCode(MycodeActivity screen) throws Exception {
        // The cast throws ClassCastException if the image holds anything other than a
        // BitmapDrawable.
        ImageView image = screen.findViewById(R.id.mycode_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only an unturned code and its margin; an
        // unreadable image makes decode throw NotFoundException.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
