/*
 * Holds one shared set of hardware binders and hands them out after initialisation. init must run
 * first. It stores SDK and app version data in GlobalTransData, writes the SDK version to a system
 * property and builds each missing binder. It then aligns the SP clock with the system clock
 * through the device-info binder. Only after that does it set the flag that every getter checks.
 * forceinit rebuilds all binders and sets the flag without the version data or clock sync, and the
 * verify methods forward base64 payloads to DataVerify with a numeric prefix, gated by a switch.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceManager {

    private static final String TAG = "ServiceManager";
    public static final String VERSION = "2.0.19";

    /**
     * Name of the property that init overwrites with VERSION through AppUtil.setProp.
     */
    private static final String PROPTAG = "sys.pos.main_sdk_version";
    private Context context;

    private BeeperBinder beep = null;
    private DeviceInfoBinder deviceinfo = null;
    private LEDBinder led = null;
    private PBOCBinder pboc = null;
    private PinpadBinder pinpad = null;
    private PrinterBinder printer = null;
    private ScanBinder scan = null;
    private CardBinder card = null;
    private GPSBinder gps = null;
    private SerialPortBinder serialPort = null;
    /**
     * Set to true only at the end of init or forceinit; every getter throws AidlServiceException
     * while it is still false.
     */
    private boolean bInitDevice = false;

    /**
     * Created on the first getInstence call and kept in this static field; the private constructor
     * leaves getInstence as the only way to obtain the object.
     */
    private static ServiceManager instance = null;
    private ServiceManager() {}
    /**
     * Plain flag written by setIsLibExist and read by getIsLibExist; nothing else in this class
     * reads it.
     */
    private boolean isLibExist = false;
    @JavascriptInterface
    public static ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    @JavascriptInterface
    public void init(Context context) {
        // Stored first because the binder constructors below and the getters' lazy creation all
        // use this field.
        this.context = context;
        //打开监控日志开关
        LogUtil.openLog();
        // Runs before GlobalTransData.init, and both run before any vData field is written below.
        DataVerify.getInstance().init();
        //初始化数据
        GlobalTransData.getInstance().init(context);
        LogUtil.i(getClass(), "准备获取verifyData数据");
        //获取SDK版本
        GlobalTransData.getInstance().vData.sdkVersion = VERSION;
        //获取App版本
        try {
            // If the lookup throws NameNotFoundException, the stack trace is printed, appVersion,
            // appName and appPackageName keep whatever GlobalTransData.init left, and init carries
            // on.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            GlobalTransData.getInstance().vData.appVersion = packageInfo.versionName;
            GlobalTransData.getInstance().vData.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            GlobalTransData.getInstance().vData.appPackageName = packageInfo.packageName;
            LogUtil.i(getClass(), "App版本：" + GlobalTransData.getInstance().vData.appVersion);
            LogUtil.i(getClass(), "App名称：" + GlobalTransData.getInstance().vData.appName);
            LogUtil.i(getClass(), "App包名：" + GlobalTransData.getInstance().vData.appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // These eight calls only log the version strings; the value actually stored in
        // vData.apVersion is built by the statement after them.
        LogUtil.i(getClass(), "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
        LogUtil.i(getClass(), "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
        LogUtil.i(getClass(), "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
        LogUtil.i(getClass(), "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
        LogUtil.i(getClass(), "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
        LogUtil.i(getClass(), "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
        LogUtil.i(getClass(), "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
        LogUtil.i(getClass(), "VERSION_TYPE_SDK版本：" + PosAccessoryManager.getDefault().getVersion(5));
        //获取AP版本号
        GlobalTransData.getInstance().vData.apVersion = PosAccessoryManager.getDefault().getVersion(3) + PosAccessoryManager.getDefault().getVersion(5);
        // Besides being logged, VERSION is written just below to the property named by PROPTAG
        // through AppUtil.setProp.
        LogUtil.i(getClass(), "SDK版本：" + VERSION);
        //修改sdk版本号
        AppUtil.setProp(PROPTAG, VERSION);
        LogUtil.i(getClass(), "verifyData数据：" + GlobalTransData.getInstance().vData.toString());

        // A binder is built only while its field is still null. Calling init a second time keeps
        // the existing binder objects even though context is replaced; forceinit is the path that
        // rebuilds them all.
        if (beep == null)
            beep = new BeeperBinder(this.context);
        if (deviceinfo == null)
            deviceinfo = new DeviceInfoBinder(this.context);
        if (led == null)
            led = new LEDBinder(this.context);
        if (pinpad == null)
            pinpad = new PinpadBinder(this.context);
        if (printer == null)
            printer = new PrinterBinder(this.context);
        if (pboc == null)
            pboc = new PBOCBinder(this.context);
        if (scan == null)
            scan = new ScanBinder(this.context);
        if (card == null)
            card = new CardBinder(this.context);
        // GPS is the only binder built inside try/catch. If its constructor throws, gps stays null
        // and init still completes. getGPS later retries the constructor without a catch, so the
        // exception reaches that caller instead.
        if (gps == null) {
            try {
                gps = new GPSBinder(this.context);
            } catch (Exception e) {
                e.printStackTrace();
                //防止GPS找不到哦表造成程序不能运行
                LogUtil.i(getClass(), e.getMessage());
            }
        }
        if (serialPort == null)
            serialPort = new SerialPortBinder(this.context);

        // Must come after deviceinfo is created above, since synchSpTime reads and writes the SP
        // time through it. Only RemoteException is caught, so an unchecked exception from the sync
        // escapes init before bInitDevice is set.
        try {
            synchSpTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.e(getClass(), "同步SP时间出错！");
        }

        // Set last, so an uncaught exception from any step above leaves the manager uninitialised
        // and the getters keep throwing.
        bInitDevice = true;
    }

    /**
     * Every getter follows the same order: the version check, then the init flag, then it returns
     * the cached binder. If the field is null, it creates and caches a new one with the stored
     * context. init and forceinit already create every binder, so the create branch runs only when
     * a field is still null afterwards, which in this class can happen for gps alone.
     */
    @JavascriptInterface
    public BeeperBinder getBeeper() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.e(ServiceManager.class, "getBeeper 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }

        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }


        if (beep != null)
            return beep;

        beep = new BeeperBinder(context);
        return beep;
    }

    @JavascriptInterface
    public DeviceInfoBinder getDeviceinfo() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getDeviceinfo 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }

        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (deviceinfo != null)
            return deviceinfo;

        deviceinfo = new DeviceInfoBinder(context);
        return deviceinfo;
    }

    @JavascriptInterface
    public LEDBinder getLed() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getLed 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }

        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (led != null)
            return led;

        led = new LEDBinder(context);
        return led;
    }

    @JavascriptInterface
    public PBOCBinder getPboc() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getPboc 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (pboc != null)
            return pboc;

        pboc = new PBOCBinder(context);
        return pboc;
    }

    @JavascriptInterface
    public PinpadBinder getPinpad() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getPinpad 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (pinpad != null)
            return pinpad;

        pinpad = new PinpadBinder(context);
        return pinpad;
    }

    @JavascriptInterface
    public PrinterBinder getPrinter() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getPrinter 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (printer != null)
            return printer;

        printer = new PrinterBinder(context);
        return printer;
    }

    @JavascriptInterface
    public ScanBinder getScan() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getScan 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (scan != null)
            return scan;

        scan = new ScanBinder(context);
        return scan;
    }

    @JavascriptInterface
    public CardBinder getCard() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getCard 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (card != null)
            return card;

        card = new CardBinder(context);
        return card;
    }

    @JavascriptInterface
    public GPSBinder getGPS() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getGPS 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        // gps is null here only if no GPSBinder construction in init or forceinit has succeeded.
        // The retry below is unguarded, so a failure propagates as the declared Exception.
        if (gps != null)
            return gps;

        gps = new GPSBinder(context);
        return gps;
    }


    @JavascriptInterface
    public SerialPortBinder getSerialPort() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.i(ServiceManager.class, "getSerialPort 版本异常");
            throw new AidlServiceException("service版本异常，请确认系统版本!");
        }
        if (!bInitDevice) {
            LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
            throw new AidlServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        if (serialPort != null)
            return serialPort;

        serialPort = new SerialPortBinder(context);
        return serialPort;
    }


    private boolean ifVersionPerfect() throws Exception {
        return true;
    }


    private byte[] getVersionCodes(String version) throws Exception {
        byte[] versionCodes = new byte[3];

        LogUtil.i(ServiceManager.class, "getVersionCodes:" + version);
        int size = version.split("\\.").length;
        LogUtil.i(ServiceManager.class, "getVersionCodes:version.split().length" + size);

        String[] versionArrayStrings = version.split("\\.");
        size = versionArrayStrings.length;
        LogUtil.i(ServiceManager.class, "getVersionCodes:versionArrayStrings.length" + size);
        if (versionArrayStrings.length < 3) {
            throw new AidlServiceException("版本号异常");
        }
        for (int i = 0; i < versionArrayStrings.length; i++) {
            LogUtil.i(ServiceManager.class, "获取版本号字符串数组" + i + ": " + versionArrayStrings[i]);
        }
        versionCodes[0] = Byte.parseByte(versionArrayStrings[0], 10);
        versionCodes[1] = Byte.parseByte(versionArrayStrings[1], 10);
        versionCodes[2] = Byte.parseByte(versionArrayStrings[2], 10);

        for (int i = 0; i < versionCodes.length; i++) {
            LogUtil.i(ServiceManager.class, "获取版本号byte数组" + i + ": " + versionCodes[i]);
        }
        return versionCodes;
    }


    /**
     * Unlike init, this replaces every binder unconditionally. It also skips DataVerify,
     * GlobalTransData, the version property and the SP clock sync.
     */
    @JavascriptInterface
    public void forceinit(Context context, OnInitListener listener) {
        this.context = context;
        beep = new BeeperBinder(this.context);
        deviceinfo = new DeviceInfoBinder(this.context);
        led = new LEDBinder(this.context);
        pinpad = new PinpadBinder(this.context);
        printer = new PrinterBinder(this.context);
        pboc = new PBOCBinder(this.context);
        scan = new ScanBinder(this.context);
        card = new CardBinder(this.context);
        try {
            // If GPSBinder throws here, gps keeps its previous value rather than being cleared, so
            // a binder from an earlier init can remain in use.
            gps = new GPSBinder(context);
        } catch (Exception e) {
            e.printStackTrace();
            //防止GPS找不到哦表造成程序不能运行
            LogUtil.i(getClass(), e.getMessage());
        }
        serialPort = new SerialPortBinder(this.context);
        // The flag is set before the listener runs, and onSucc is called even after a GPS failure.
        // A null listener throws NullPointerException with the manager already marked initialised.
        bInitDevice = true;
        listener.onSucc();
    }

    /**
     * Reads the SP time and formats the current system time as a 14-digit yyyyMMddHHmmss string in
     * the default time zone. It converts that string with BCDHelper.stringToBcd and writes back to
     * the SP only when the compared bytes differ.
     */
    private void synchSpTime() throws RemoteException {
        //读取sp时间
        Log.d(TAG, "获取SP时间");
        byte[] sptime = deviceinfo.getSpTime();
        Log.d(TAG, "获取SP时间:" + BCDHelper.hex2DebugHexString(sptime, sptime.length));
        //获取系统日期
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式
        String systime = timeformat.format(new Date());
        Log.d(TAG, "获取系统时间:" + systime);
        byte[] systimeB = BCDHelper.stringToBcd(systime, systime.length());
        //比较日期
        if (!BCDHelper.memcmp(sptime, 0, systimeB, 1, 5)) {
            Log.d(TAG, "sp时间与系统时间不匹配，同步！");
            // Overwrites only sptime[0..4] from systimeB[1..5], and any later bytes of sptime are
            // sent back unchanged. sptime needs at least five bytes for this copy. Otherwise
            // arraycopy throws an unchecked IndexOutOfBoundsException, which the RemoteException
            // catch in init does not handle.
            System.arraycopy(systimeB, 1, sptime, 0, 5);
            deviceinfo.setSpTime(sptime);
        }
    }

    public void setIsLibExist(boolean isLibExist) {
        this.isLibExist = isLibExist;
    }

    public boolean getIsLibExist() {
        return isLibExist;
    }

    // 0:开启数据验证   1：关闭数据验证
    private int verifyFlag = 0;

    public int getVerifyFlag() {
        return verifyFlag;
    }

    /**
     * 数验证开关
     * @param flag  0:开启数据验证   1：关闭数据验证
     */
    public void setVerifyFlag(int flag) {
        // Any value other than 0 or 1 is ignored and the previous setting stays, so verifyFlag
        // only ever holds 0 or 1.
        if (flag == 0 || flag == 1) {
            verifyFlag = flag;
        }
    }
    /**
     * 交易数据校验
     * @param base64Data 待校验的数据
     */
    public void verifyData(String base64Data){
        // Forwards only while verification is on (0); with 1 the call returns without doing
        // anything. The "0##" prefix marks the payload as transaction data, beside "1##" for print
        // and "2##" in verifySelf.
        if (verifyFlag == 0) {
            DataVerify.getInstance().verifyData("0##" + base64Data);
        }
    }
    /**
     * 打印数据校验
     * @param base64Data 待校验的数据
     */
    public void verifyPrint(String base64Data){
        // Same gate as verifyData; the "1##" prefix is what sets this payload apart in the string
        // handed to DataVerify.verifyPrint.
        if (verifyFlag == 0) {
            DataVerify.getInstance().verifyPrint("1##" + base64Data);
        }
    }
    /**
     * 现场校验
     * @param base64Data 待校验的数据
     */
    public void verifySelf(String base64Data){
        // Runs whatever verifyFlag is set to. The "2##" prefix tags it as an on-site check.
        DataVerify.getInstance().verifySelf("2##" + base64Data);
    }
}
