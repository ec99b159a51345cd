// Stand-in for the LANDI SDK's electronic cash log entry (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** One change of the card's electronic cash balance: before and after (n12), date YYMMDD, time HHMMSS. */
public class ECCLog extends BinaryData {
    private String balanceBefore;
    private String balanceAfter;
    private String date;
    private String time;

    public ECCLog() {
    }

    public ECCLog(String balanceBefore, String balanceAfter, String date, String time) {
        this.balanceBefore = balanceBefore;
        this.balanceAfter = balanceAfter;
        this.date = date;
        this.time = time;
    }

    public String getBalanceBefore() { return balanceBefore; }
    public String getBalanceAfter() { return balanceAfter; }
    public String getDate() { return date; }
    public String getTime() { return time; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(balanceBefore);
        out.writeString(balanceAfter);
        out.writeString(date);
        out.writeString(time);
    }

    @Override
    public void readFromParcel(Parcel in) {
        balanceBefore = in.readString();
        balanceAfter = in.readString();
        date = in.readString();
        time = in.readString();
    }
}
