/*
 * Ties the camera to the screen's visible time: it opens in onResume once the CAMERA permission is
 * granted and is released in onPause. The preview needs both the camera and the surface, which can
 * become ready in either order, so whichever comes second starts it. Frames go to one zxing reader
 * until one decodes, and only that first result reaches onScanned.
 */
package com.galsaVo.scan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsaVo.GlobalVars;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelnora.bossapp.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The app's bar/QR code scanner: decodes the camera's preview frames with zxing. Extras:
 * totalSrcAmt (the amount shown), discounted_price, PAGETYPE. The decoded text goes to
 * {@link #onScanned(String)}, which by default sends it to GlobalVars.payHandler (what=1,
 * bundle key ScanContent) and finishes; other scan screens override it.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScanActivity";
    private static final int CAMERA_REQUEST = 1;

    protected Camera camera;
    private SurfaceHolder holder;
    /**
     * Set and cleared by the surface callbacks; openCamera reads it to know whether it may start
     * the preview at once.
     */
    private boolean hasSurface;
    /**
     * Set after the first decode and never cleared, so frames from a camera reopened by a later
     * resume are ignored.
     */
    private boolean scanned;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        String amount = getIntent().getStringExtra("totalSrcAmt");
        if (amount != null) {
            ((TextView) findViewById(R.id.scan_amount)).setText(getString(R.string.pay_amount, amount));
        }
        holder = ((SurfaceView) findViewById(R.id.scan_preview)).getHolder();
        holder.addCallback(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time per frame for better accuracy, and CHARACTER_SET reads
        // byte-encoded content as UTF-8.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera or closes
            // the screen.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, R.string.scan_no_camera, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so no frame is delivered for a released
            // camera; nulling the field lets openCamera open it again on the next resume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void openCamera() {
        // Both onResume and the permission result can reach this; an open camera is kept.
        if (camera != null) {
            return;
        }
        try {
            // Camera id 0 is the first camera the system lists; if it is missing or held elsewhere
            // the screen closes.
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
            Toast.makeText(this, R.string.scan_no_camera, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        // surfaceCreated may come before the camera opens or after a failed open; in the first
        // case openCamera starts the preview later.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    /** One preview frame (NV21): its luminance plane is decoded; a frame with no code waits for the next. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (scanned || data == null) {
            return;
        }
        // A frame carries no dimensions, so the preview size is read for it; at 640x480 the first
        // 640*480 = 307200 bytes are the luminance plane, used whole from (0, 0) without
        // mirroring.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs after a success and a failure alike, so no per-decode state carries into the
            // next frame.
            reader.reset();
        }
        scanned = true;
        cam.setPreviewCallback(null);
        Log.i(TAG, "scanned " + result.getBarcodeFormat() + ": " + result.getText());
        onScanned(result.getText());
    }

    /** What is done with a decoded code: here it goes to the payment module's handler, then the screen closes. */
    protected void onScanned(String text) {
        Handler handler = GlobalVars.sharedInstance().payHandler;
        // With no payment handler registered the code is dropped, yet the screen still closes.
        if (handler != null) {
            Message msg = handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("ScanContent", text);
            msg.setData(data);
            handler.sendMessage(msg);
        }
        finish();
    }
}
