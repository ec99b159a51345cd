// Stand-in for the LANDI SDK's final selection data (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** The application chosen for the transaction: the kernel id it runs on, its AID (hex) and label. */
public class FinalSelectData extends BinaryData {
    private int kernelId;
    private String aid;
    private String label;

    public FinalSelectData() {
    }

    public FinalSelectData(int kernelId, String aid, String label) {
        this.kernelId = kernelId;
        this.aid = aid;
        this.label = label;
    }

    public int getKernelId() { return kernelId; }
    public String getAid() { return aid; }
    public String getLabel() { return label; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeInt(kernelId);
        out.writeString(aid);
        out.writeString(label);
    }

    @Override
    public void readFromParcel(Parcel in) {
        kernelId = in.readInt();
        aid = in.readString();
        label = in.readString();
    }
}
