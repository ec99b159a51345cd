/*
 * Defines a Binder IPC interface for asking another process to print an invoice map or plain text,
 * and to register or remove an InvoiceResultListener. Stub is the receiving side: onTransact
 * checks the interface token, unpacks each argument from the Parcel by transaction code and calls
 * the matching abstract method. Proxy is the sending side: each method writes the token and its
 * arguments, makes a two-way transact and rethrows any exception sent back. asInterface returns
 * the local object when the binder lives in the same process, and a Proxy otherwise. Both ends
 * must agree on DESCRIPTOR and on the numbering of the four transaction codes.
 */
package com.rn.asm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface InvoiceInterface extends IInterface {

    /**
     * The map is sent with Parcel.writeMap, so its keys and values must be types a Parcel can
     * write; the receiver rebuilds it as a HashMap.
     */
    void printInvoice(Map jsonMap) throws RemoteException;

    void printText(String text) throws RemoteException;

    void setResultListener(InvoiceResultListener listener) throws RemoteException;

    void removeResultListener(InvoiceResultListener listener) throws RemoteException;


    public static abstract class Stub extends Binder implements InvoiceInterface {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. queryLocalInterface finds the Stub itself only when it was attached in
         * this process under the same DESCRIPTOR; otherwise calls are wrapped in a Proxy that goes
         * over the binder.
         */
        public static InvoiceInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof InvoiceInterface))) {
                return ((InvoiceInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read arguments in the order Proxy wrote them. enforceInterface throws
            // SecurityException when the token does not match DESCRIPTOR, so a caller using a
            // different interface never reaches the methods.
            switch (code) {
                // This code asks which interface the binder implements; answering with DESCRIPTOR
                // lets the other side check it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_printInvoice: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _arg0;
                    // readHashMap needs a class loader to rebuild custom values; this uses the
                    // Stub's own loader.
                    ClassLoader cl = this.getClass().getClassLoader();
                    _arg0 = data.readHashMap(cl);
                    this.printInvoice(_arg0);
                    // writeNoException marks success, and Proxy's readException reads this marker
                    // first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printText: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.printText(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    InvoiceResultListener _arg0;
                    // The listener arrives as a raw binder. asInterface turns it back into either
                    // a local listener or a Proxy that calls back into the registering process; a
                    // null binder gives null.
                    _arg0 = InvoiceResultListener.Stub.asInterface(data.readStrongBinder());
                    this.setResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    InvoiceResultListener _arg0;
                    _arg0 = InvoiceResultListener.Stub.asInterface(data.readStrongBinder());
                    this.removeResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds the remote binder and turns each method call into exactly one transaction.
         */
        private static class Proxy implements InvoiceInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void printInvoice(java.util.Map infoMap) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(infoMap);
                    // Flags 0 makes this a two-way call: the thread waits until the other
                    // process's onTransact returns.
                    mRemote.transact(TRANSACTION_printInvoice, _data, _reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void printText(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    mRemote.transact(TRANSACTION_printText, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setResultListener(InvoiceResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    //调用transact之前 需要先把参数类型是localinterface的执行 asBinder();
                    //目的是获取IBinder对象，跨进程传输
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_setResultListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeResultListener(InvoiceResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Removal sends the same binder as registration, so the receiving side sees
                    // the same binder object it got when the listener was registered.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_removeResultListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Must equal the descriptor used by the process at the other end, not this class's name; a
         * mismatch makes enforceInterface fail.
         */
        private final static String DESCRIPTOR = "com.crv.invoice.IInvoiceInterface";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order. Both ends need the same
         * numbers, so inserting a method in the middle shifts every code after it.
         */
        static final int TRANSACTION_printInvoice = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_printText = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setResultListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_removeResultListener = (IBinder.FIRST_CALL_TRANSACTION + 3);

    }

}
