// Stand-in for the LANDI SDK's read-record data (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** What the card's records gave: PAN, track 2 equivalent (hex), expiry YYMMDD, PAN sequence number. */
public class RecordData extends BinaryData {
    private String pan;
    private String track2;
    private String expiry;
    private String panSn;

    public RecordData() {
    }

    public RecordData(String pan, String track2, String expiry, String panSn) {
        this.pan = pan;
        this.track2 = track2;
        this.expiry = expiry;
        this.panSn = panSn;
    }

    public String getPan() { return pan; }
    public String getTrack2() { return track2; }
    public String getExpiry() { return expiry; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(pan);
        out.writeString(track2);
        out.writeString(expiry);
        out.writeString(panSn);
    }

    @Override
    public void readFromParcel(Parcel in) {
        pan = in.readString();
        track2 = in.readString();
        expiry = in.readString();
        panSn = in.readString();
    }
}
