/*
 * Tests the photograph feature that the SDK singleton hands out once its system service has been
 * bound. open() builds a camera in the app's cache directory and a service that may or may not
 * list it, then binds that service to the SDK's intent. It initializes the SDK and idles the main
 * looper so binding and the init callback finish before openPhotograph(). Every result the
 * photograph reports is queued in results, and result() polls until one arrives. Each test opens
 * first, may arrange a camera failure, then takes or picks a picture and checks what came back.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.service.WeiposServiceStandIn;
import cn.zenvavan.service.photo.CameraStandIn;

import com.pelnora.bossapp.run.PrinterHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotographImpTest {
    /**
     * Each entry is one listener call as {code, image bytes, message}, in arrival order; result()
     * consumes from the front.
     */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Filled only by the init listener's onError, so a terminal without the sub-service is seen
     * here and not in results.
     */
    private final List<String> initErrors = new ArrayList<>();
    private CameraStandIn camera;

    /** Joins a terminal whose system service has the sub-services given, and opens the camera through WeiposImpl. */
    private Photograph open(boolean withCamera) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera writes its photo files into the cache directory, which emptyCache clears
        // before each test so takePicture can count leftover files.
        camera = new CameraStandIn(app.getCacheDir());
        WeiposServiceStandIn service = new WeiposServiceStandIn();
        if (withCamera) {
            // Without this registration the service offers no photograph sub-service and init
            // reports an error.
            service.with(PhotographImp.SERVICE_NAME, camera);
        }
        // Registers the service for an intent with the SDK's action and package, so the SDK's bind
        // during init reaches it under this component name.
        PrinterHost.bind(app, new Intent(WeiposImpl.SERVICE_ACTION).setPackage(WeiposImpl.SERVICE_PACKAGE),
                new ComponentName(WeiposImpl.SERVICE_PACKAGE, "cn.zenvavan.service.WeiposService"), service);
        WeiposImpl.as().init(app, new WeiposImpl.OnInitListener() {
            @Override
            public void onInitOk() {
            }

            @Override
            public void onError(String message) {
                initErrors.add(message);
            }
        });
        // Binding and the init callbacks run on the main looper; until it is idled, openPhotograph
        // would run before the SDK has the service.
        shadowOf(Looper.getMainLooper()).idle();
        Photograph photograph = WeiposImpl.as().openPhotograph();
        // Each callback is stored, not asserted, so tests can check failed and successful results
        // the same way.
        photograph.setResultListener((code, image, message) -> results.add(new Object[]{code, image, message}));
        return photograph;
    }

    /** The listener's next result: code, image bytes, message. */
    private Object[] result() throws InterruptedException {
        // Polls up to 500 times, about 5 seconds of sleeping; if nothing came, remove(0) throws
        // and the test fails there.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.remove(0);
    }

    @Before
    public void emptyCache() {
        // Leaves the cache empty so the zero-file check after a shot only sees files from that
        // test.
        for (java.io.File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            f.delete();
        }
    }

    @Test
    public void takePicture() throws Exception {
        open(true).takePicture(false);
        Object[] shot = result();

        // A code of 1 is the success that pickImage checks for as well.
        assertEquals(1, shot[0]);
        assertNotNull(shot[1]);
        // the photo file is read and deleted: the bytes are the only copy
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles().length);
    }

    @Test
    public void pickImage() throws Exception {
        open(true).pickImage(false);
        Object[] picked = result();

        assertEquals(1, picked[0]);
        assertNotNull(picked[1]);
    }

    @Test
    public void failedShotPassesCodeAndMessage() throws Exception {
        Photograph photograph = open(true);
        // The arranged failure's code and message come back unchanged, with no image.
        camera.failNext(-3, "camera busy");
        photograph.takePicture(false);

        assertArrayEquals(new Object[]{-3, null, "camera busy"}, result());
    }

    @Test
    public void missingFileTurnsSuccessIntoFailure() throws Exception {
        Photograph photograph = open(true);
        // Here the camera reports success but the file is gone, so the listener gets code 0, no
        // image and the fixed message.
        camera.loseNextFile();
        photograph.takePicture(true);

        assertArrayEquals(new Object[]{0, null, "照片文件不存在！"}, result());
    }

    @Test
    public void terminalWithoutCameraReportsInitErrorAndTakesNothing() throws Exception {
        Photograph photograph = open(false);
        photograph.takePicture(true);
        // Idling once more gives any late callback a chance to arrive, so an empty results list
        // means no result was sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Does not support the ability to Photograph !", initErrors.get(0));
        assertEquals(0, results.size());
    }
}
