// Stand-in for the Woyou (P1/P2/V1s/V2) printer service interface (vendor AIDL, not served by any
// registry). Each call answers through its ICallback.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Only six of the Woyou service's calls are declared here, and they get transaction codes 1 to 6
 * in the order they are declared; the Woyou service declares more calls, so its transaction codes
 * need not match these.
 */
public interface IWoyouService extends IInterface {

    void printText(String text, ICallback callback) throws RemoteException;

    /** 0 left, 1 centre, 2 right. */
    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException;

    /** Column aligns: 0 left, 1 centre, 2 right; widths in characters. */
    void printColumnsText(String[] texts, int[] widths, int[] aligns, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int lines, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        static final int TRANSACTION_printText = 1;
        static final int TRANSACTION_setAlignment = 2;
        static final int TRANSACTION_printTextWithFont = 3;
        static final int TRANSACTION_printColumnsText = 4;
        static final int TRANSACTION_printBitmap = 5;
        static final int TRANSACTION_lineWrap = 6;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWoyouService) {
                return (IWoyouService) iin;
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
            if (code < TRANSACTION_printText || code > TRANSACTION_lineWrap) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_printText:
                    printText(data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setAlignment:
                    setAlignment(data.readInt(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_printTextWithFont:
                    printTextWithFont(data.readString(), data.readString(), data.readFloat(),
                            ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_printColumnsText:
                    printColumnsText(data.createStringArray(), data.createIntArray(), data.createIntArray(),
                            ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_printBitmap:
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    printBitmap(bitmap, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    lineWrap(data.readInt(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void printText(String text, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                send(TRANSACTION_printText, data, callback);
            }

            @Override
            public void setAlignment(int alignment, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(alignment);
                send(TRANSACTION_setAlignment, data, callback);
            }

            @Override
            public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeString(typeface);
                data.writeFloat(fontSize);
                send(TRANSACTION_printTextWithFont, data, callback);
            }

            @Override
            public void printColumnsText(String[] texts, int[] widths, int[] aligns, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(texts);
                data.writeIntArray(widths);
                data.writeIntArray(aligns);
                send(TRANSACTION_printColumnsText, data, callback);
            }

            @Override
            public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
                Parcel data = start();
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_printBitmap, data, callback);
            }

            @Override
            public void lineWrap(int lines, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(lines);
                send(TRANSACTION_lineWrap, data, callback);
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Writes the callback last, sends, and rethrows what the service threw. */
            private void send(int code, Parcel data, ICallback callback) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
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
