// Stand-in for the LANDI SDK's EMV terminal configuration (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/** Terminal values given to initEMV, each as hex: they become the terminal tags 9F35, 9F33, 9F40, 9F1A, 5F2A. */
public class EMVConfig extends BinaryData {
    private String terminalType;
    private String capability;
    private String additionalCapability;
    private String countryCode;
    private String currencyCode;

    public String getTerminalType() { return terminalType; }
    public void setTerminalType(String terminalType) { this.terminalType = terminalType; }
    public String getCapability() { return capability; }
    public String getAdditionalCapability() { return additionalCapability; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getCurrencyCode() { return currencyCode; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(terminalType);
        out.writeString(capability);
        out.writeString(additionalCapability);
        out.writeString(countryCode);
        out.writeString(currencyCode);
    }

    @Override
    public void readFromParcel(Parcel in) {
        terminalType = in.readString();
        capability = in.readString();
        additionalCapability = in.readString();
        countryCode = in.readString();
        currencyCode = in.readString();
    }
}
