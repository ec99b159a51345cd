package com.tormerix.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mdm.location.LocationService;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.utils.BCDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's start on a fresh process: each test has its own Application, so the singleton starts anew. */
    static ServiceManager init() throws Exception {
        fresh();
        ServiceManager sm = ServiceManager.getInstence();
        sm.init(RuntimeEnvironment.getApplication());
        return sm;
    }

    public static void fresh() throws Exception {
        Field f = ServiceManager.class.getDeclaredField("instence");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String now() {
        return new SimpleDateFormat("yyMMddHHmm").format(new Date());
    }

    @Test
    public void refusesBeforeInitThenHandsOutEveryBinderAndSyncsTheSpClock() throws Exception {
        fresh();
        AidlServiceException e = assertThrows(AidlServiceException.class, () -> ServiceManager.getInstence().getPrinter());
        assertTrue(e.getMessage().contains("未初始化"));
        String before = now();
        ServiceManager sm = init();
        for (Object b : new Object[]{sm.getBeeper(), sm.getDeviceinfo(), sm.getLed(), sm.getPboc(), sm.getPinpad(),
                sm.getPrinter(), sm.getScan(), sm.getCard(), sm.getGPS(), sm.getSerialPort()}) {
            assertNotNull(b);
        }
        String sp = BCDHelper.bcdToString(sm.getDeviceinfo().getSpTime(), 0, 5);
        assertTrue(sp, sp.equals(before) || sp.equals(now()));
    }

    @Test
    public void beepAndLeds() throws Exception {
        ServiceManager sm = init();
        List<String> journal = PosAccessoryManager.getDefault().journal;
        journal.clear();
        sm.getBeeper().beep(100, 500, 1);
        assertTrue(sm.getLed().enableLedIndex(1, true));
        assertTrue(sm.getLed().enableLedIndex(2, 200, 300));
        assertEquals(List.of("beep on 500ms 100Hz", "led 1 on", "led 2 flash 200/300ms"), journal);
    }

    @Test
    public void deviceInfoAndSpClock() throws Exception {
        DeviceInfoBinder d = init().getDeviceinfo();
        assertEquals(PosAccessoryManager.getDefault().getVersion(7), d.getSN());
        assertEquals(PosAccessoryManager.getDefault().getVersion(8), d.getKSN());
        assertEquals("1.0.0", d.getVersion());
        assertEquals("2.0.19", d.getSDKVersion());
        assertTrue(d.isSupportIcCard() && d.isSupportRFCard() && d.isSupportPrint());
        byte[] t = BCDHelper.stringToBcd("301231235900", 12);
        d.setSpTime(t);
        assertEquals("3012312359", BCDHelper.bcdToString(d.getSpTime(), 0, 5));
    }

    @Test
    public void gpsStartReportsTheLocationThenStops() throws Exception {
        LocationService app = LocationService.install(context);
        GPSBinder gps = init().getGPS();
        AtomicReference<GpsSource> got = new AtomicReference<>();
        gps.startGPS(new OnGpsCallBack() {
            public void onGetGps(GpsSource g) { got.set(g); }
            public void onError(String message) { fail(message); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.latitude, got.get().getLatitude());
        assertEquals(app.longitude, got.get().getLontitude());
        gps.closeGPS();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.running);
    }

    @Test
    public void serialPortSendsAndReadsBack() throws Exception {
        SerialPortBinder port = init().getSerialPort();
        assertFalse(port.init(9600, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.open());
        assertTrue(port.init(9600, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.sendData("ping".getBytes()));
        assertEquals("ping", new String(port.readData(200)));
        assertNull(port.readData(50));
        assertTrue(port.close());
        assertFalse(port.sendData("x".getBytes()));
    }
}
