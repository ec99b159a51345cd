// Stand-in for the WangPos terminal's system service interface (vendor AIDL, not served by any registry):
// hands out its sub-services (the camera and others) by name.
package cn.zenvavan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder plumbing for looking up a sub-service by name: asInterface hands in-process callers the
 * Stub itself and others a Proxy, which sends the interface token and the name in transaction 1;
 * onTransact answers with the binder that getService found, which may be null.
 */
public interface IWeiposService extends IInterface {

    /** The sub-service's binder, or null when the terminal has no such sub-service. */
    IBinder getService(String name) throws RemoteException;

    abstract class Stub extends Binder implements IWeiposService {
        private static final String DESCRIPTOR = "cn.zenvavan.service.IWeiposService";
        static final int TRANSACTION_getService = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWeiposService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWeiposService) {
                return (IWeiposService) iin;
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
                case TRANSACTION_getService:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder service = getService(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWeiposService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(TRANSACTION_getService, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
