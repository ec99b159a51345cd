// Stand-in for the LANDI SDK's SM2 (national algorithm) CA public key (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** An SM2 CA public key: RID and index, the point X||Y (hex), expiry YYMMDD. */
public class SMCAPKey extends BinaryData {
    private String rid;
    private int index;
    private String publicKey;
    private String expDate;

    public SMCAPKey() {
    }

    public SMCAPKey(String rid, int index, String publicKey, String expDate) {
        this.rid = rid;
        this.index = index;
        this.publicKey = publicKey;
        this.expDate = expDate;
    }

    public String getRid() { return rid; }
    public int getIndex() { return index; }
    public String getExpDate() { return expDate; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(rid);
        out.writeInt(index);
        out.writeString(publicKey);
        out.writeString(expDate);
    }

    @Override
    public void readFromParcel(Parcel in) {
        rid = in.readString();
        index = in.readInt();
        publicKey = in.readString();
        expDate = in.readString();
    }
}
