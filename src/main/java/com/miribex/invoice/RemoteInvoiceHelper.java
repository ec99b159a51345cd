/*
 * Submits invoice requests to an invoicing service in another app over a bound AIDL interface and
 * hands replies back as a broadcast. The action read in the constructor decides the path: one
 * calls submitInvoice on IInvoiceInterface, and the other sends a string map through printInvoice
 * on InvoiceInterface. The first sendMsg binds and submits once connected, guarded by a 10-second
 * timeout message on a static main-looper handler; later calls reuse the live binder. Service
 * callbacks and errors all end in broadcastResult. The caller reads the payload with getResult
 * after receiving ACTION_BROADCAST, and calls unBindService when done.
 */
package com.miribex.invoice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miribex.bean.ConfigBean;
import com.miribex.invoiceservice.IInvoiceInterface;
import com.miribex.invoiceservice.IInvoiceServiceCallback;
import com.miribex.utils.LogUtils;
import com.rn.asm.InvoiceInterface;
import com.rn.asm.InvoiceResultListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 远程调用方客户端调用类
 *
 */
public class RemoteInvoiceHelper {
    public static final String ACTION_BROADCAST = "com.miribex.InvoiceResultBroadcastAction";
    /**
     * Static, so one handler serves all instances. Each constructor drops the old handler's
     * pending messages and replaces it, which ties the timeout to the newest helper only.
     */
    private static ResultHandler handler;
    private ServiceConnection serviceConnection;
    private IInvoiceInterface invoiceService;
    private InvoiceInterface rnService;
    private Context context;
    private String action;
    private ConfigBean config;
    private boolean dataImmutable = false;
    private String invoiceType = "";
    private boolean changeable = false;

    /**
     * Reply path for the printInvoice service. A null result becomes the unknown-error response in
     * the configured content type before it is broadcast.
     */
    private InvoiceResultListener.Stub rnCallback = new InvoiceResultListener.Stub() {

		@Override
		public void onResult(String result) throws RemoteException {
			if (result == null) {
                result = ResponseBuilder.unknownErrorResponse(config.getContentType());
            }
            LogUtils.loge(result);
            broadcastResult(result);
		}
    };

    /**
     * Same handling for the submitInvoice service, so callers see one broadcast format whichever
     * service answered.
     */
    private IInvoiceServiceCallback.Stub callback = new IInvoiceServiceCallback.Stub() {
        @Override
        public void notifyResult(String result) throws RemoteException {
            if (result == null) {
                result = ResponseBuilder.unknownErrorResponse(config.getContentType());
            }
            LogUtils.loge(result);
            broadcastResult(result);
        }
    };


    public RemoteInvoiceHelper(Context context) {
        this.context = context;
        action = ConfigHelper.getInvokeAction(this.context);
        config = ConfigHelper.readConfig(this.context);
        // handler==null，表示是第一次绑定此服务；重新创建handler对象
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            handler = new ResultHandler(this);
        } else {
            handler = new ResultHandler(this);
        }
    }


    /**
	 * 设置数据不可更改
	 */
	public void setDataImmutable(boolean dataImmutable) {
		this.dataImmutable = dataImmutable;
	}

	/**
	 * 设置发票类型，"" 为全部 004 专用发票 007 普通发票
	 */
	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	/**
	 * 设置开票时发票数据是否可修改
	 */
	public void setInvoiceDataChangeable(boolean changeable) {
		this.changeable = changeable;
	}

    /**
     * 绑定开票服务并提交开票数据
     */
    public void sendMsg(final String request) {
        // Created up front but sent, as the timeout, only when a bind is actually started.
        Message message = Message.obtain(handler, 0x00000101);
        if (serviceConnection == null) {

            // A null serviceConnection marks the first call. It is assigned only in the two
            // recognized branches, so an unknown action shows a toast and every later call takes
            // this first-call path again.
            if (action.equals("com.miribex.invoice.action.MOBILE_POS_INVOIVE")) {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        invoiceService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        invoiceService = IInvoiceInterface.Stub.asInterface(service);// 得到服务的binder对象
                        try {
                            // The callback is registered before submitting, so a listener is in
                            // place when the reply comes.
                            invoiceService.registerCallback(callback);
                            invoiceService.submitInvoice(request);
                            // Cancels the 10-second timeout. On RemoteException the timeout is
                            // also cancelled, and a connection-closed response is broadcast
                            // instead.
                            Message.obtain(handler, 0x00000102).sendToTarget();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Message.obtain(handler, 0x00000102).sendToTarget();
                            broadcastResult(ResponseBuilder.connectionClosedResponse(config.getContentType()));
                        }
                    }
                };

                Intent intent = new Intent("com.miribex.mobileposinvoice.service.InvoiceService");
                intent.setPackage("com.miribex.mobileposinvoice");
                context.bindService(intent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                // 发送延时消息，10秒内未连接成功则广播错误结果
                handler.sendMessageDelayed(message, 10 * 1000);


            } else if (action.equals("com.miribex.invoice.action.POS_INVOKE")) {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        rnService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    	rnService = InvoiceInterface.Stub.asInterface(service);// 得到服务的binder对象
                        try {
                        	rnService.setResultListener(rnCallback);
		                    Map<String, String> data = new HashMap<String, String>();
		                    // The request is sent as strings: the encrypted config, the encoded
		                    // params and the three flags, with booleans turned into "true" or
		                    // "false" by String.valueOf.
		                    data.put("appConfig", ConfigHelper.encryptConfig(config));
		                    data.put("invoiceParams", ConfigHelper.encodeData(request, config, action));
		                    data.put("dataImmutable", String.valueOf(dataImmutable));
		                    data.put("invoiceType", invoiceType);
		                    data.put("changeable", String.valueOf(changeable));
		                    rnService.printInvoice(data);
		                    Message.obtain(handler, 0x00000102).sendToTarget();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Message.obtain(handler, 0x00000102).sendToTarget();
                            broadcastResult(ResponseBuilder.connectionClosedResponse(config.getContentType()));
                        }
                    }
                };

                Intent intent = new Intent("com.miribex.invoice.service.InvoiceService");
                intent.setPackage("com.crv.invoice");
                context.bindService(intent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                // 发送延时消息，10秒内未连接成功则广播错误结果
                handler.sendMessageDelayed(message, 10 * 1000);

            } else {
            	Toast.makeText(context, "抱歉，暂未安装相关应用", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Later calls reuse the bound interface without binding again. If the interface is
            // null, as after onServiceDisconnected or before the first connect completes, a
            // connection-closed response is broadcast instead of queuing the request.
            try {
                if (action.equals("com.miribex.invoice.action.MOBILE_POS_INVOIVE")) {
                    if (invoiceService != null) {
                        invoiceService.submitInvoice(request);
                    } else {
                        broadcastResult(ResponseBuilder.connectionClosedResponse(config.getContentType()));
                    }
                } else if (action.equals("com.miribex.invoice.action.POS_INVOKE")) {
                	if (rnService != null) {

	                    // Builds the same map as the first-connect path, so flag changes made
	                    // between calls take effect on each submission.
	                    Map<String, String> data = new HashMap<String, String>();
	                    data.put("appConfig", ConfigHelper.encryptConfig(config));
	                    data.put("invoiceParams", ConfigHelper.encodeData(request, config, action));
	                    data.put("dataImmutable", String.valueOf(dataImmutable));
	                    data.put("invoiceType", invoiceType);
	                    data.put("changeable", String.valueOf(changeable));
	                    rnService.printInvoice(data);
                	} else {
                		broadcastResult(ResponseBuilder.connectionClosedResponse(config.getContentType()));
                	}
                }
            } catch (RemoteException e) {
                // A dead binder during either call ends in the connection-closed broadcast and a
                // log line.
                e.printStackTrace();
                //异常关闭了，连接断开，按步骤直接广播
                broadcastResult(ResponseBuilder.connectionClosedResponse(config.getContentType()));
                LogUtils.loge("服务端断开连接");
            }
        }
    }

    public void unBindService() {
        // Clears pending timeout messages so that no error broadcast follows the unbind.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Unbinding is skipped when sendMsg never started a bind.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    private void broadcastResult(String invoiceResult) {
        // Sent as a normal broadcast with the reply under InvoiceResult; getResult reads the same
        // key.
        Intent intent = new Intent(ACTION_BROADCAST);
        Bundle bundle = new Bundle();
        bundle.putString("InvoiceResult", invoiceResult);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * 设置设备类型
     */
    public void setDeviceType(int deviceType) {
        config.setDeviceType(deviceType);
    }

    /**
     * 设置内容格式类型 CONTENT_JSON JSON CONTENT_XML XML
     */
    public void setContentType(int contentType) {
        config.setContentType(contentType);
    }

    /**
     * 接收了广播，业务处理方在接收到广播后，直接调用此处来获取返回的结果
     *
     * @param intent 广播意图
     */
    public String getResult(Intent intent) {
        // An empty or missing payload falls back to the unknown-error response in the current
        // content type.
        String result = intent.getExtras().getString("InvoiceResult");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseBuilder.unknownErrorResponse(config.getContentType());
    }

    /**
     * Runs on the main looper and holds the helper weakly, so a pending timeout does not keep the
     * helper alive.
     */
    private static class ResultHandler extends Handler {
        WeakReference<RemoteInvoiceHelper> helperRef;

        ResultHandler(RemoteInvoiceHelper helper) {
            super(Looper.getMainLooper());
            helperRef = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Timeout case: if no connection is made within 10 seconds, the app-settings error
                // is broadcast.
                case 0x00000101:
                    // service连接超时，广播错误结果
                    Log.i("TestAIDL", "out time");
                    String errorResult = ResponseBuilder.appSettingsErrorResponse(helperRef.get().config.getContentType());
                    helperRef.get().broadcastResult(errorResult);
                    break;
                // Connection case: removes the pending timeout so that the error is not broadcast.
                case 0x00000102:
                    // service连接成功，取消超时消息
                    this.removeMessages(0x00000101);
                    break;
            }
        }
    }
}
