// Stand-in for the WangPos terminal's camera service interface (vendor AIDL, not served by any
// registry): results come to the callback set with setCallback.
package cn.zenvavan.service.photo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder plumbing for the camera service: every call carries the interface token, a boolean
 * argument travels as an int that is non-zero for true, and setCallback sends the callback's
 * binder, which onTransact turns back into an IPhotographCallback. Each call is a synchronous
 * transaction with flags 0, so the caller waits until the service method returns; since all three
 * methods are void, results can only come back through the callback.
 */
public interface IPhotograph extends IInterface {

    void takePicture(boolean front) throws RemoteException;

    void pickImage(boolean isAdvancedCapture) throws RemoteException;

    void setCallback(IPhotographCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPhotograph {
        private static final String DESCRIPTOR = "cn.zenvavan.service.photo.IPhotograph";
        static final int TRANSACTION_takePicture = 1;
        static final int TRANSACTION_pickImage = 2;
        static final int TRANSACTION_setCallback = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPhotograph asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPhotograph) {
                return (IPhotograph) iin;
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
                case TRANSACTION_takePicture:
                    data.enforceInterface(DESCRIPTOR);
                    takePicture(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pickImage:
                    data.enforceInterface(DESCRIPTOR);
                    pickImage(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCallback:
                    data.enforceInterface(DESCRIPTOR);
                    setCallback(IPhotographCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPhotograph {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void takePicture(boolean front) throws RemoteException {
                call(TRANSACTION_takePicture, front);
            }

            @Override
            public void pickImage(boolean isAdvancedCapture) throws RemoteException {
                call(TRANSACTION_pickImage, isAdvancedCapture);
            }

            @Override
            public void setCallback(IPhotographCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    mRemote.transact(TRANSACTION_setCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void call(int code, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag ? 1 : 0);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
