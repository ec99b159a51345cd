// Stand-in for the LANDI SDK's card transaction log entry (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** One entry of the card's transaction log: amount (n12), currency code, date YYMMDD, time HHMMSS, type (9C). */
public class ICCLog extends BinaryData {
    private String amount;
    private String currency;
    private String date;
    private String time;
    private String transType;

    public ICCLog() {
    }

    public ICCLog(String amount, String currency, String date, String time, String transType) {
        this.amount = amount;
        this.currency = currency;
        this.date = date;
        this.time = time;
        this.transType = transType;
    }

    public String getAmount() { return amount; }
    public String getDate() { return date; }
    public String getTime() { return time; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(amount);
        out.writeString(currency);
        out.writeString(date);
        out.writeString(time);
        out.writeString(transType);
    }

    @Override
    public void readFromParcel(Parcel in) {
        amount = in.readString();
        currency = in.readString();
        date = in.readString();
        time = in.readString();
        transType = in.readString();
    }
}
