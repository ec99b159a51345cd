// Stand-in for the LANDI SDK's SM2 curve parameters (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** The curve an SM2 key lives on, each value hex: p, a, b, the base point Gx, Gy, and its order n. */
public class GroupParameter extends BinaryData {
    private String p;
    private String a;
    private String b;
    private String gx;
    private String gy;
    private String n;

    public GroupParameter() {
    }

    public GroupParameter(String p, String a, String b, String gx, String gy, String n) {
        this.p = p;
        this.a = a;
        this.b = b;
        this.gx = gx;
        this.gy = gy;
        this.n = n;
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(p);
        out.writeString(a);
        out.writeString(b);
        out.writeString(gx);
        out.writeString(gy);
        out.writeString(n);
    }

    @Override
    public void readFromParcel(Parcel in) {
        p = in.readString();
        a = in.readString();
        b = in.readString();
        gx = in.readString();
        gy = in.readString();
        n = in.readString();
    }
}
