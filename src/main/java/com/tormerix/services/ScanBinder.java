/*
 * Starts a barcode scan for a JavaScript caller and sends the result back through the supplied
 * callback. Each start method acts only when ServiceLock.getService() returns true: it stores the
 * callback, puts the timeout in the GlobalTransData singleton, and registers a
 * BarcodeBroadcastReceiver for "BarcodeResultAction" on the stored context. A system property then
 * decides whether a broadcast hands the scan to a system scan service or a local capture activity
 * is launched.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder {
    private Context mContext = null;
    private OnBarcodeCallBack barcode_callback = null;
    private BarcodeBroadcastReceiver receiver = null;


    public ScanBinder(Context mContext) {
        LogUtil.i(getClass(), "创建扫码句柄");
        this.mContext = mContext;
    }

    @JavascriptInterface
    public void startScan(long time, OnBarcodeCallBack barcode_callback) throws RemoteException {

            LogUtil.i(getClass(),"跳转到扫码界面");
        // When the lock check returns false, nothing is stored, registered or started, and the
        // method returns silently.
        if (ServiceLock.getService()) {

            this.barcode_callback = barcode_callback;
            // None of the intents sent below carries the timeout, so the singleton is the only
            // place this call leaves it.
            GlobalTransData.getInstance().ScanTimeout = time;
            receiver = new BarcodeBroadcastReceiver(this.barcode_callback, this.mContext);
            IntentFilter filter = new IntentFilter("BarcodeResultAction");
            if (receiver == null)
                LogUtil.i(getClass(), "receiver为空");
            if (filter == null)
                LogUtil.i(getClass(), "filter为空");
            if (mContext == null)
                LogUtil.i(getClass(), "mContext为空");
            // The receiver is registered before any scan starts, so it is already listening when a
            // result broadcast is sent.
            mContext.registerReceiver(receiver, filter);
            // Only the exact string "true" selects the scan service; an unset property (null
            // default) or any other value falls through to the local activity.
            String ifscan = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
            if (ifscan != null && ifscan.equals("true")) {
                LogUtil.i(getClass(), "存在扫码服务，不使用本地资源");

                String ifUseSpecialScan = AppUtil.getProp("ro.scan.ifusespecialscan", null);
                if (ifUseSpecialScan != null && ifUseSpecialScan.equals("true")) {
                    LogUtil.i(getClass(), "系统配置使用特殊扫码！");
                    // Defaults to "1" when unset, and is forwarded unchanged as an extra under the
                    // same key name as the property.
                    String scanType = AppUtil.getProp("ro.scan.specialscantype", "1");
                    LogUtil.i(getClass(), "扫码编码" + scanType);
                    Intent zxingIntent = new Intent("android.intent.action.SPECIAL_SCAN");
                    zxingIntent.putExtra("ro.scan.specialscantype", scanType);
                    mContext.sendBroadcast(zxingIntent);

                } else {
                    Intent zxingIntent = new Intent("android.intent.action.ZXING_SCAN");
                    mContext.sendBroadcast(zxingIntent);
                }

            }else{

                Intent intent = new Intent();
                // Android requires NEW_TASK when an activity is started from a non-Activity
                // context, which mContext may be.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(mContext, MipcaActivityCapture.class);
                mContext.startActivity(intent);
            }
        }
    }
	/**
	 * Follows the same flow as startScan, except the local fallback is ZbarScanActivity and the
	 * service path always sends the ZXING_SCAN broadcast, ignoring the special-scan properties.
	 */
	@JavascriptInterface
    public void startScanZbar(long time, OnBarcodeCallBack barcode_callback) throws RemoteException {

            LogUtil.i(getClass(),"跳转到扫码界面");
        if (ServiceLock.getService()) {

            this.barcode_callback = barcode_callback;
            GlobalTransData.getInstance().ScanTimeout = time;
            receiver = new BarcodeBroadcastReceiver(this.barcode_callback, this.mContext);
            IntentFilter filter = new IntentFilter("BarcodeResultAction");
            mContext.registerReceiver(receiver, filter);
            String ifscan = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
            if (ifscan != null && ifscan.equals("true")) {
                LogUtil.i(getClass(), "存在扫码服务，不使用本地资源");
                Intent zxingIntent = new Intent("android.intent.action.ZXING_SCAN");
                mContext.sendBroadcast(zxingIntent);
            }else{
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(mContext, ZbarScanActivity.class);
                mContext.startActivity(intent);
            }
        }
    }
}
