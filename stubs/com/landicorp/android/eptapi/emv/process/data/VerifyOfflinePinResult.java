// Stand-in for the LANDI SDK's offline PIN verification result (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/**
 * The outcome of an offline PIN entry: the PIN pad's result (0 when a PIN was entered and sent)
 * and the card's status word to VERIFY (0x9000 right, 0x63Cx wrong with x tries left).
 */
public class VerifyOfflinePinResult extends BinaryData {
    private int result;
    private int sw1Sw2;

    public VerifyOfflinePinResult() {
    }

    public VerifyOfflinePinResult(int result, int sw1Sw2) {
        this.result = result;
        this.sw1Sw2 = sw1Sw2;
    }

    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public int getSw1Sw2() { return sw1Sw2; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeInt(result);
        out.writeInt(sw1Sw2);
    }

    @Override
    public void readFromParcel(Parcel in) {
        result = in.readInt();
        sw1Sw2 = in.readInt();
    }
}
