// Stand-in for the LANDI SDK's base of its binary data classes (the SDK is not served by any registry).
package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

/**
 * Data that travels between the client and the terminal service as bytes. A class writes its
 * fields in writeToParcel and reads them back in the same order in readFromParcel; its binary
 * form is that parcel's bytes.
 */
public abstract class BinaryData {
    public abstract void writeToParcel(Parcel out);

    public abstract void readFromParcel(Parcel in);

    public byte[] toBinary() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public void fromBinary(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            readFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
