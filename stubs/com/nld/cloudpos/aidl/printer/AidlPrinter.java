// Stand-in for the N910 terminal's printer interface (vendor AIDL, not served by any registry): text and
// QR codes are queued, start prints the queue and answers the listener.
package com.nld.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {

    void open() throws RemoteException;

    void printText(List<PrintItemObj> items) throws RemoteException;

    void printQrCode(int align, int size, String content) throws RemoteException;

    void start(AidlPrinterListener listener) throws RemoteException;

    void paperSkip(int lines) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.nld.cloudpos.aidl.printer.AidlPrinter";
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_printText = 2;
        static final int TRANSACTION_printQrCode = 3;
        static final int TRANSACTION_start = 4;
        static final int TRANSACTION_paperSkip = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlPrinter) {
                return (AidlPrinter) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_open || code > TRANSACTION_paperSkip) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_open:
                    open();
                    break;
                case TRANSACTION_printText:
                    printText(data.createTypedArrayList(PrintItemObj.CREATOR));
                    break;
                case TRANSACTION_printQrCode:
                    printQrCode(data.readInt(), data.readInt(), data.readString());
                    break;
                case TRANSACTION_start:
                    start(AidlPrinterListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    paperSkip(data.readInt());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements AidlPrinter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void open() throws RemoteException {
                transact(TRANSACTION_open, Parcel.obtain());
            }

            @Override
            public void printText(List<PrintItemObj> items) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeTypedList(items);
                transact(TRANSACTION_printText, data);
            }

            @Override
            public void printQrCode(int align, int size, String content) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(align);
                data.writeInt(size);
                data.writeString(content);
                transact(TRANSACTION_printQrCode, data);
            }

            @Override
            public void start(AidlPrinterListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeStrongBinder(listener == null ? null : listener.asBinder());
                transact(TRANSACTION_start, data);
            }

            @Override
            public void paperSkip(int lines) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(lines);
                transact(TRANSACTION_paperSkip, data);
            }

            /** Sends the arguments already written to {@code args}, after the interface token. */
            private void transact(int code, Parcel args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.appendFrom(args, 0, args.dataSize());
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                    args.recycle();
                }
            }
        }
    }
}
