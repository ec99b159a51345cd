// Stand-in for the LANDI SDK's CA public key (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** A certification authority public key: RID and index (hex), modulus and exponent (hex), expiry YYMMDD. */
public class CAPKey extends BinaryData {
    private String rid;
    private int index;
    private String modulus;
    private String exponent;
    private String expDate;

    public CAPKey() {
    }

    public CAPKey(String rid, int index, String modulus, String exponent, String expDate) {
        this.rid = rid;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.expDate = expDate;
    }

    public String getRid() { return rid; }
    public int getIndex() { return index; }
    public String getModulus() { return modulus; }
    public String getExpDate() { return expDate; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(rid);
        out.writeInt(index);
        out.writeString(modulus);
        out.writeString(exponent);
        out.writeString(expDate);
    }

    @Override
    public void readFromParcel(Parcel in) {
        rid = in.readString();
        index = in.readInt();
        modulus = in.readString();
        exponent = in.readString();
        expDate = in.readString();
    }
}
