// Stand-in for the LANDI SDK's revoked issuer certificate entry (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** An issuer public key certificate on the revocation list: RID, CA index, certificate serial (hex). */
public class RecCert extends BinaryData {
    private String rid;
    private int index;
    private String serial;

    public RecCert() {
    }

    public RecCert(String rid, int index, String serial) {
        this.rid = rid;
        this.index = index;
        this.serial = serial;
    }

    public String getRid() { return rid; }
    public int getIndex() { return index; }
    public String getSerial() { return serial; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(rid);
        out.writeInt(index);
        out.writeString(serial);
    }

    @Override
    public void readFromParcel(Parcel in) {
        rid = in.readString();
        index = in.readInt();
        serial = in.readString();
    }
}
