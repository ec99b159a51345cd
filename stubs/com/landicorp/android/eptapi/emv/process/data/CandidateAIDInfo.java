// Stand-in for the LANDI SDK's candidate application entry (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** An application the card and the terminal both support: AID (hex), label, priority (1 is highest). */
public class CandidateAIDInfo extends BinaryData {
    private String aid;
    private String label;
    private int priority;

    public CandidateAIDInfo() {
    }

    public CandidateAIDInfo(String aid, String label, int priority) {
        this.aid = aid;
        this.label = label;
        this.priority = priority;
    }

    public String getAid() { return aid; }
    public String getLabel() { return label; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(aid);
        out.writeString(label);
        out.writeInt(priority);
    }

    @Override
    public void readFromParcel(Parcel in) {
        aid = in.readString();
        label = in.readString();
        priority = in.readInt();
    }
}
