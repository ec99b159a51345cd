/*
 * Defines a Binder IPC contract for a PSAM reader: open, close, reset a slot to get a byte array,
 * exchange APDU byte arrays, and set an ETU value. Stub is the service side, which maps each
 * incoming transaction code to the matching method and writes the result into the reply parcel.
 * Proxy is the client side: each method writes the interface token and its arguments, calls
 * transact with the matching code, rethrows any remote exception, then reads the result.
 * asInterface picks the local object or a Proxy, so both sides must agree on the descriptor, the
 * codes and the field order in each parcel.
 */
package com.velrorio.cloudpos.mdx.aidl.psam;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlPsam extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    byte[] reset(int slotID) throws RemoteException;

    byte[] apduComm(byte[] apduIn) throws RemoteException;

    boolean setETU(byte bEtu) throws RemoteException;

    abstract class Stub extends Binder implements AidlPsam {
        /**
         * Proxy writes this token first in every request and Stub checks it with enforceInterface,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.velrorio.cloudpos.mdx.aidl.psam.AidlPsam";
        /**
         * Proxy sends these codes and Stub's switch matches them; changing a value on only one
         * side would send calls to the wrong method.
         */
        static final int TRANSACTION_apduComm = 4;
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_reset = 3;
        static final int TRANSACTION_setETU = 5;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // in-process callers get direct calls rather than a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidlPsam asInterface(IBinder obj) {
            AidlPsam in = null;
            if (obj != null) {
                // A match here means the caller is in the same process; otherwise the binder is
                // remote and is wrapped in a Proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof AidlPsam)
                    in = (AidlPsam) iin;
                else
                    in = new Proxy(obj);
            }
            // A null binder gives a null result, not a Proxy.
            return in;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean ret;
            switch (code) {
                // Framework query for the descriptor, answered without reading any arguments.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    ret = true;
                    break;
                case TRANSACTION_open:
                    // Throws SecurityException when the request does not start with this
                    // interface's token.
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.open();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and Proxy treats any nonzero value as
                    // true.
                    reply.writeInt((ret ? 0x1 : 0x0));
                    // From here ret means the code was handled, not the result of open.
                    ret = true;
                    break;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.close();
                    reply.writeNoException();
                    reply.writeInt((ret ? 0x1 : 0x0));
                    ret = true;
                    break;
                case TRANSACTION_reset:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments must be read in the same order Proxy wrote them.
                    int slotID = data.readInt();
                    byte[] atr = this.reset(slotID);
                    reply.writeNoException();
                    // Written even when null; Proxy's createByteArray then returns null.
                    reply.writeByteArray(atr);
                    ret = true;
                    break;
                case TRANSACTION_apduComm:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] apduIn = data.createByteArray();
                    byte[] apduOut = this.apduComm(apduIn);
                    reply.writeNoException();
                    reply.writeByteArray(apduOut);
                    ret = true;
                    break;
                case TRANSACTION_setETU:
                    data.enforceInterface(DESCRIPTOR);
                    byte etu = data.readByte();
                    ret = this.setETU(etu);
                    reply.writeNoException();
                    reply.writeInt((ret ? 0x1 : 0x0));
                    ret = true;
                    break;
                default:
                    // Codes not listed here go to Binder's default handling.
                    ret = super.onTransact(code, data, reply, flags);
                    break;
            }
            return ret;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AidlPsam {

            /**
             * The remote service's binder; every call in Proxy goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean open() throws RemoteException {
                boolean ret;
                // Parcels come from a shared pool and are recycled in the finally block even if
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a blocking call that returns only after the service has filled
                    // the reply.
                    this.mRemote.transact(TRANSACTION_open, _data, _reply, 0x0);
                    // Rethrows an exception recorded by the service; on success it consumes the
                    // marker from writeNoException so the next read gets the result.
                    _reply.readException();
                    // For example, a reply int of 1 gives true and 0 gives false.
                    ret = _reply.readInt() != 0x0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return ret;
            }

            @Override
            public boolean close() throws RemoteException {
                boolean ret;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_close, _data, _reply, 0x0);
                    _reply.readException();
                    ret = _reply.readInt() != 0x0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return ret;
            }

            @Override
            public byte[] reset(int slotID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] atr;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // slotID is sent as a plain int with no range check here.
                    _data.writeInt(slotID);
                    this.mRemote.transact(TRANSACTION_reset, _data, _reply, 0x0);
                    _reply.readException();
                    // Returns null if the service returned a null array.
                    atr = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return atr;
            }

            @Override
            public byte[] apduComm(byte[] apduIn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null apduIn is written as a null array and arrives as null in Stub's
                    // apduComm.
                    _data.writeByteArray(apduIn);
                    this.mRemote.transact(TRANSACTION_apduComm, _data, _reply, 0x0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean setETU(byte etu) throws RemoteException {
                boolean ret;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as one byte, matching Stub's readByte.
                    _data.writeByte(etu);
                    this.mRemote.transact(TRANSACTION_setETU, _data, _reply, 0x0);
                    _reply.readException();
                    ret = _reply.readInt() != 0x0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return ret;
            }
        }
    }
}
