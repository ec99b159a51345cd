/*
 * Tests the ServiceManager singleton's start-up, its clock sync and three of its binders: GPS,
 * serial port and device info. init() and fresh() are also used by the other service tests:
 * fresh() clears the private static instance by reflection, and init() then starts a new manager
 * on the Robolectric application. Tests that need the uninitialised state, or forceinit, call
 * fresh() alone.
 */
package com.tormerix.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mdm.location.LocationService;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.utils.BCDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's start on a fresh process: each test has its own Application, so the singleton starts anew. */
    static ServiceManager init() throws Exception {
        // This must come before getInstence, which then creates a new instance.
        fresh();
        ServiceManager sm = ServiceManager.getInstence();
        sm.init(RuntimeEnvironment.getApplication());
        return sm;
    }

    public static void fresh() throws Exception {
        Field f = ServiceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // A static field, so it is set with a null target.
        f.set(null, null);
    }

    private static String now() {
        // Ten digits (yyMMddHHmm) make five BCD bytes, the length read back from the SP clock.
        return new SimpleDateFormat("yyMMddHHmm").format(new Date());
    }

    @Test
    public void refusesBeforeInitThenSyncsTheSpClock() throws Exception {
        fresh();
        // Any binder request before init throws with the not-initialised message.
        AidlServiceException e = assertThrows(AidlServiceException.class, () -> ServiceManager.getInstence().getPrinter());
        assertTrue(e.getMessage().contains("未初始化"));
        String before = now();
        ServiceManager sm = init();
        String sp = BCDHelper.bcdToString(sm.getDeviceinfo().getSpTime(), 0, 5);
        // The minute may roll over during init, so either the time before or the time after
        // passes; sp is the failure message.
        assertTrue(sp, sp.equals(before) || sp.equals(now()));
    }

    @Test
    public void forceinitReadiesTheBindersOnItsContext() throws Exception {
        fresh();
        ServiceManager sm = ServiceManager.getInstence();
        AtomicBoolean told = new AtomicBoolean();
        // onSucc runs before forceinit returns, since the flag is checked without running the
        // looper.
        sm.forceinit(context, new OnInitListener() {
            public void onSucc() { told.set(true); }
        });
        assertTrue(told.get());
        // The binder reports the app's versionName from the package manager.
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                sm.getDeviceinfo().getVersion());
    }

    @Test
    public void gpsStartReportsTheLocationThenStops() throws Exception {
        // Installs a location service whose latitude and longitude the GPS result must match.
        LocationService app = LocationService.install(context);
        GPSBinder gps = init().getGPS();
        AtomicReference<GpsSource> got = new AtomicReference<>();
        gps.startGPS(new OnGpsCallBack() {
            public void onGetGps(GpsSource g) { got.set(g); }
            public void onError(String message) { fail(message); }
        });
        // The location callback is posted to the main looper, so it only arrives after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.latitude, got.get().getLatitude());
        assertEquals(app.longitude, got.get().getLontitude());
        gps.closeGPS();
        shadowOf(Looper.getMainLooper()).idle();
        // closeGPS stops the location service once its work has run on the looper.
        assertFalse(app.running);
    }

    @Test
    public void serialPortSendsAndReadsBack() throws Exception {
        SerialPortBinder port = init().getSerialPort();
        // Configuring the port before open is refused.
        assertFalse(port.init(9600, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.open());
        assertTrue(port.init(9600, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.sendData("ping".getBytes()));
        // What is sent is read back within 200 ms; the next read, with nothing left, returns null
        // after 50 ms.
        assertEquals("ping", new String(port.readData(200)));
        assertNull(port.readData(50));
        assertTrue(port.close());
        // Sending fails once the port is closed.
        assertFalse(port.sendData("x".getBytes()));
    }
}
