// Stand-in for the LANDI SDK's cardholder verification data (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** The verification the card asks for (EMVKernel.EMV_CVMFLAG_*) and its PIN tries left. */
public class CVMData extends BinaryData {
    private int cvm;
    private int pinTryCount;

    public CVMData() {
    }

    public CVMData(int cvm, int pinTryCount) {
        this.cvm = cvm;
        this.pinTryCount = pinTryCount;
    }

    public int getCvm() { return cvm; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeInt(cvm);
        out.writeInt(pinTryCount);
    }

    @Override
    public void readFromParcel(Parcel in) {
        cvm = in.readInt();
        pinTryCount = in.readInt();
    }
}
