/*
 * Defines a Binder callback with one method, onResult, that carries a result string back across
 * processes. Stub is what the listening process implements and registers; its onTransact reads the
 * string and calls onResult. Proxy is what the other process holds: its onResult writes the string
 * and waits for the call to return. asInterface chooses between the local object and a Proxy the
 * same way InvoiceInterface does.
 */
package com.rn.asm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InvoiceResultListener extends IInterface {

    void onResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements InvoiceResultListener {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.crv.invoice.IInvoiceResultListener interface,
         * generating a proxy if needed.
         */
        public static InvoiceResultListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof InvoiceResultListener))) {
                return ((InvoiceResultListener) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Reads the single string written by Proxy.onResult; a null string arrives as
                // null.
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onResult(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Any other code falls back to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements InvoiceResultListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(info);
                    // The call is two-way, so the sender blocks until the listener's onResult
                    // finishes, and an exception recorded there comes back through readException.
                    mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Must equal the descriptor at the other end. InvoiceInterface's Stub unpacks listeners
         * with this class's asInterface, so both interfaces depend on this value.
         */
        private final static String DESCRIPTOR = "com.crv.invoice.IInvoiceResultListener";

        static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
