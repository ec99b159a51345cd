/*
 * Runs a camera or image-pick request on a bound photograph sub-service and hands the result to
 * one listener on the main thread. The constructor, and later checkSelf before each request,
 * obtain the service binder through the parent and register one callback stub with it. The service
 * answers on a binder thread through IPhotographCallbackImpl.onResult. A success path is read into
 * bytes and the file is deleted; any other outcome becomes a text message. The result is posted
 * through a main-looper Handler to handleMessage, which calls the listener. destory drops every
 * reference, after which late results are ignored.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.photo.IPhotograph;
import cn.zenvavan.service.photo.IPhotographCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 拍照接口实现类
 */
final class PhotographImp implements Photograph, Handler.Callback {

    /**
     * Key passed to the parent's service lookup to obtain this sub-service's binder.
     */
    static final String SERVICE_NAME = "service_photograph";
    private IPhotograph mIPhotograph;
    private Handler mHandler = null;
    private OnResultListener mOnResultListener;
    /**
     * The same stub instance is registered with the service on every successful init.
     */
    private IPhotographCallbackImpl mIPhotographCallbackImpl = new IPhotographCallbackImpl();

    private WeiposImpl parent = ((WeiposImpl) WeiposImpl.as());

    /**
     * Runs on a binder thread, so it only prepares a Message; the listener itself is called later
     * on the main thread by handleMessage.
     */
    class IPhotographCallbackImpl extends IPhotographCallback.Stub {

        @Override
        public void onResult(int resultCode, String resultText)
                throws RemoteException {
            // With no handler (service never bound, or after destory) the result is dropped. Read
            // once, as destory may clear the field meanwhile.
            Handler handler = mHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage(0);
                msg.arg1 = resultCode;
                // Code 1 means success, and resultText is then the path of the saved photo. Every
                // other code is passed through unchanged with resultText as the message text.
                if (resultCode == 1) {
                    //如果拍照成功
                    //处理图片文件
                    if (resultText != null) {
                        File photoFile = new File(resultText);
                        if (photoFile.exists()) {
                            ByteArrayBuffer buffer = new ByteArrayBuffer(0);
                            FileInputStream input = null;
                            try {
                                input = new FileInputStream(photoFile);
                                int count = 0;
                                byte[] bytes = new byte[1024];
                                // Reads 1024-byte chunks until read returns -1 at end of file,
                                // appending only the bytes actually read.
                                while ((count = input.read(bytes)) > 0) {
                                    buffer.append(bytes, 0, count);
                                }
                                // Set only when the whole file was read. If reading throws, the
                                // listener gets code 0 with an error text.
                                msg.obj = buffer.toByteArray();  //将file读取成字节数组
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg.arg1 = 0;
                                msg.obj = "照片读取失败！";
                            } finally {
                                if (input != null)
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                // The photo file is deleted whether or not the read succeeded, so
                                // the bytes in the message are the only copy left.
                                photoFile.delete();
                            }
                        } else {
                            msg.arg1 = 0;
                            msg.obj = "照片文件不存在！";
                        }
                    } else {
                        msg.arg1 = 0;
                        msg.obj = "照片保存失败！";
                    }
                } else {
                    //如果拍照失败
                    msg.obj = resultText;
                }
                // Message code 0 is posted to the main looper, so handleMessage and the listener
                // run on the main thread, after this binder call has returned.
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * When the parent reports the service unavailable, no binding is made here and mIPhotograph
     * stays null until a later checkSelf succeeds.
     */
    protected PhotographImp() throws DeviceStatusException {
        if (parent.checkWeiposService()) {
            init();
        }
    }

    /**
     * On a null binder or a RemoteException it only reports an init error through the parent, and
     * mIPhotograph keeps its earlier value.
     */
    private void init() throws DeviceStatusException {
        IWeiposService service = parent.getWeiposService();
        IBinder iBinder;
        try {
            iBinder = service.getService(SERVICE_NAME);
            if (iBinder != null) {
                mIPhotograph = IPhotograph.Stub.asInterface(iBinder);
                if (null != mHandler) {
                    mHandler = null;
                }
                // A fresh main-looper Handler is created on each bind, with this object as its
                // callback.
                mHandler = new Handler(Looper.getMainLooper(), this);
                // Registered only after the handler exists, so a result arriving right away is
                // posted rather than dropped.
                mIPhotograph.setCallback(mIPhotographCallbackImpl);
            } else {
                if (WeiposImpl.isZh(parent.getContext())) {
                    parent.sendInitErr(String.format("不支持 %s能力！", "Photograph"));
                } else {
                    parent.sendInitErr(String.format("Does not support the ability to %1$s !", "Photograph"));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }

    /**
     * Keeps a binder that is alive and answers a ping, rebinds otherwise, and logs when no service
     * could be found. If the parent service is unavailable it returns at once and leaves the
     * current binder untouched.
     */
    private void checkSelf() {
        if (!parent.checkWeiposService())
            return;
        if (mIPhotograph != null) {
            IBinder iBinder = mIPhotograph.asBinder();
            if (!iBinder.isBinderAlive() || !iBinder.pingBinder())
                mIPhotograph = null;
            else
                return;
        }
        init();
        if (mIPhotograph == null) {
            parent.logCanNotFoundSubService(this.getClass().getName());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Reads the listener at delivery time, so a listener swapped in after the request still
        // gets the result; with none, the result is dropped.
        if (mOnResultListener != null) {
            byte[] image = null;
            String text = null;
            if (msg.obj instanceof byte[]) {
                image = (byte[]) msg.obj;
            } else if (msg.obj instanceof String) {
                text = (String) msg.obj;
            }
            // obj is either the photo bytes (image set, text null) or a message (text set, image
            // null). A null message from the service leaves both null.
            mOnResultListener.onResult(msg.arg1, image, text);
        }
        return false;
    }

    @Override
    public void takePicture(boolean front) {
        // The result comes back asynchronously through the listener. If no service can be bound,
        // or the remote call fails, nothing is sent and the listener is never called.
        checkSelf();
        if (mIPhotograph != null) {
            try {
                mIPhotograph.takePicture(front);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setResultListener(OnResultListener mOnResultListener) {
        this.mOnResultListener = mOnResultListener;
    }


    /**
     * Same flow as takePicture, including the silent no-op when no service is bound.
     */
    @Override
    public void pickImage(boolean isAdvancedCapture) {
        checkSelf();
        if (mIPhotograph != null) {
            try {
                mIPhotograph.pickImage(isAdvancedCapture);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the handler, binder, callback stub, listener and parent reference.
     */
    @Override
    public void destory() {
        mHandler = null;
        mIPhotograph = null;
        mIPhotographCallbackImpl = null;
        mOnResultListener = null;
        parent = null;

    }

}
