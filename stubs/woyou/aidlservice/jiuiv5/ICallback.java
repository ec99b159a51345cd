// Stand-in for the Woyou (P1/P2/V1s/V2) printer service's result callback (vendor AIDL, not served by any
// registry).
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for printer results: asInterface hands a caller the Stub itself when the binder
 * is local, so calls run directly, or else a Proxy that writes each call's interface token and
 * arguments into a Parcel and sends it one-way without waiting for a reply. The receiving Stub's
 * onTransact checks the token, reads the arguments in the same order, and calls the matching
 * method, turning the int back into a boolean.
 */
public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
        static final int TRANSACTION_onRunResult = 1;
        static final int TRANSACTION_onReturnString = 2;
        static final int TRANSACTION_onRaiseException = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRunResult:
                    data.enforceInterface(DESCRIPTOR);
                    onRunResult(data.readInt() != 0);
                    return true;
                case TRANSACTION_onReturnString:
                    data.enforceInterface(DESCRIPTOR);
                    onReturnString(data.readString());
                    return true;
                case TRANSACTION_onRaiseException:
                    data.enforceInterface(DESCRIPTOR);
                    onRaiseException(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Callbacks are one-way: the caller does not wait for them. */
        private static class Proxy implements ICallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                Parcel data = start();
                data.writeInt(isSuccess ? 1 : 0);
                send(TRANSACTION_onRunResult, data);
            }

            @Override
            public void onReturnString(String result) throws RemoteException {
                Parcel data = start();
                data.writeString(result);
                send(TRANSACTION_onReturnString, data);
            }

            @Override
            public void onRaiseException(int code, String msg) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                data.writeString(msg);
                send(TRANSACTION_onRaiseException, data);
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
