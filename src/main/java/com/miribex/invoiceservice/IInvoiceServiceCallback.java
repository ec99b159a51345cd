/*
 * Defines the one-method Binder interface through which a result string is passed back, with both
 * sides of its marshalling. A receiver subclasses Stub and implements notifyResult. The Stub
 * constructor attaches the object under DESCRIPTOR, so asInterface in the same process returns the
 * object itself. Otherwise asInterface wraps the binder in Proxy, whose notifyResult sends the
 * string through transact to the other side's onTransact.
 */
package com.miribex.invoiceservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface through which the invoice service reports a result string.
 * */
public interface IInvoiceServiceCallback extends IInterface{
    /**
     * @param resultDes the result description;
     * @throws RemoteException
     * */
    public void notifyResult(String resultDes)throws RemoteException;

    public static abstract class Stub extends Binder implements IInvoiceServiceCallback{

        /**
         * Must equal the token used by the other process; enforceInterface rejects any call
         * carrying a different one.
         */
        private static final String DESCRIPTOR = "com.miribex.mobileposinvoice.IInvoiceServiceCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it and
            // in-process callers skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IInvoiceServiceCallback asInterface(
                IBinder binder) {
            if(binder == null){
                return null;
            }

            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if((iinterface != null) && (iinterface instanceof IInvoiceServiceCallback)){
                return (IInvoiceServiceCallback) iinterface;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code){
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyResult:{
                    // Checks the token before reading, then passes the string, which may be null,
                    // to the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    String resultDes = data.readString();
                    this.notifyResult(resultDes);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IInvoiceServiceCallback{

            private IBinder mRemote;

            Proxy(IBinder obj){
                mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notifyResult(String resultDes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(resultDes);
                    // Flags 0 makes this a two-way call, so it blocks until the receiver's
                    // notifyResult returns; an exception reported back surfaces here as a thrown
                    // exception.
                    mRemote.transact(Stub.TRANSACTION_notifyResult, _data, _reply, 0);
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The only code, shared by Proxy and onTransact.
         */
        static final int TRANSACTION_notifyResult = FIRST_CALL_TRANSACTION + 0;
    }
}
