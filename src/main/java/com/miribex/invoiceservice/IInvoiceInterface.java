/*
 * Defines a Binder interface with two calls, submitting an invoice string and registering a result
 * callback, and carries the marshalling for both sides. Stub.asInterface turns an IBinder into a
 * usable object. Proxy writes each call into a Parcel and sends it through transact. On the
 * receiving side, Stub.onTransact reads the same fields in the same order and calls the
 * implementation. Both sides identify each call by the shared TRANSACTION_ codes and check the
 * DESCRIPTOR token.
 */
package com.miribex.invoiceservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInvoiceInterface extends IInterface {
    /**
     * Sends a string to the remote invoice service.
     *
     * @throws RemoteException
     */
    public void submitInvoice(String data) throws RemoteException;

    /**
     * Sends the callback's binder to the service, which rebuilds it as an IInvoiceServiceCallback;
     * a null callback is sent as a null binder.
     */
    public void registerCallback(IInvoiceServiceCallback callback)
            throws RemoteException;

    public static abstract class Stub extends Binder implements
            IInvoiceInterface {

        /**
         * Interface token that every Proxy call writes and that onTransact checks with
         * enforceInterface, so both processes must use the identical string. It is also the key
         * asInterface passes to queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.miribex.mobileposinvoice.IInvoiceInterface";

        /**
         * Cast an IBinder object into an IInvoiceInterface interface,
         * generating a proxy if needed.
         * <p>
         * if client and server are in same process,local call ; else call
         * proxy's method
         */
        public static IInvoiceInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only when one was attached to this binder
            // under DESCRIPTOR; the instanceof check guards against a different type registered
            // under the same token.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IInvoiceInterface))) {
                return (IInvoiceInterface) iin;
            }
            // Otherwise every call goes through the Proxy and transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the token so the caller can
                // identify this interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_submitInvoice: {
                    // Throws SecurityException if the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String arg0 = data.readString();
                    this.submitInvoice(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilds the callback from the strong binder: the callback object itself if
                    // it lives in this process, otherwise a callback Proxy; a null binder gives a
                    // null callback.
                    com.miribex.invoiceservice.IInvoiceServiceCallback arg0 = com.miribex.invoiceservice.IInvoiceServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.registerCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * IInvoiceInterface interface's proxy class
         *
         */
        private static class Proxy implements IInvoiceInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void submitInvoice(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    // Flags 0 makes this a two-way call that blocks until the service's onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_submitInvoice, _data, _reply,
                            0);
                    // Rethrows an exception the service wrote into the reply; on success the reply
                    // holds only the no-exception marker.
                    _reply.readException();
                } finally {
                    // Recycled in finally so the pooled Parcels are returned even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IInvoiceServiceCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback
                            .asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and are shared by Proxy and onTransact;
         * renumbering them on one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_submitInvoice = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
