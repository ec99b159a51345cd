/*
 * Checks the scan binder's two paths. When the scan-service system property is set, the request
 * goes to a system scan service. Otherwise the binder starts a capture screen that decodes camera
 * frames. Both paths report to one callback, which records codes, cancel and timeout as strings in
 * got. For the screen path, screen() builds the activity from the intent the binder started, and
 * show() feeds its camera a synthetic frame holding a QR code.
 */
package com.tormerix.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.galsaVo.scan.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ScanService;

@RunWith(RobolectricTestRunner.class)
public class ScanBinderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScanBinder scan;
    private final List<String> got = new ArrayList<>();
    private final OnBarcodeCallBack callback = new OnBarcodeCallBack() {
        public void onScanResult(String code) { got.add(code); }
        public void onCancel() { got.add("cancel"); }
        public void onTimeout() { got.add("timeout"); }
    };

    @Before
    public void setUp() throws Exception {
        scan = ServiceManagerTest.init().getScan();
        // Granted up front so the capture screen may open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen the binder started, shown; and a code held to its camera (an NV21 frame). */
    private ActivityController<?> screen(Class<? extends ScanActivity> cls) {
        // The activity the binder started must be the expected class; setup() builds it with that
        // same intent and takes it through create, start and resume.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup();
    }

    private static void show(ScanActivity screen, String text) throws Exception {
        // The screen keeps its camera in a private field named camera, so reflection is used to
        // reach it.
        Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square QR code as tall as the preview frame, so it fits the frame's height.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 is a full-size Y plane followed by interleaved chroma at half size, so 1.5 bytes
        // per pixel. A 640×480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0x80 is neutral chroma, so only the Y plane carries the image.
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 0xFF;
        // Passes the frame to the preview callback the screen registered, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void systemScanServiceDeliversTheCode() throws Exception {
        // Setting the property makes the binder use the scan service instead of the capture
        // screen.
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        ScanService service = ScanService.install(app);
        scan.startScan(5000, callback);
        idle(10);
        // Exactly one request, with the action shown, reached the service.
        assertEquals(List.of("ZXING_SCAN"), service.requests);
        assertTrue(service.show("6901234567892"));
        idle(10);
        assertEquals(List.of("6901234567892"), got);
    }

    @Test
    public void scanScreenReadsTheCameraAndEndsTheScan() throws Exception {
        // The 60000 ms timeout is long enough that no timeout fires during the test.
        scan.startScan(60000, callback);
        ActivityController<?> c = screen(MipcaActivityCapture.class);
        show((ScanActivity) c.get(), "https://pay.example/q/123");
        idle(10);
        // After decoding a code the screen finishes itself.
        assertTrue(c.get().isFinishing());
        c.destroy();
        idle(10);
        // The decoded text is checked once the screen is destroyed and the looper has run.
        assertEquals(List.of("https://pay.example/q/123"), got);
    }
}
