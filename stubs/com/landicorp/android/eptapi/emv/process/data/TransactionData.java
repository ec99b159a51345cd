// Stand-in for the LANDI SDK's transaction data (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

/**
 * A transaction as the kernel sees it: flow type (EMV_FLOWTYPE_*), cryptogram type
 * (EMV_ACTION_AAC/TC/ARQC), the CVM done, PAN, amount (n12, e.g. "000000000100" for 1.00) and
 * the application cryptogram (hex).
 */
public class TransactionData extends BinaryData {
    private int flowType;
    private int acType;
    private int cvm;
    private String pan;
    private String amount;
    private String cryptogram;

    public TransactionData() {
    }

    public TransactionData(int flowType, int acType, int cvm, String pan, String amount, String cryptogram) {
        this.flowType = flowType;
        this.acType = acType;
        this.cvm = cvm;
        this.pan = pan;
        this.amount = amount;
        this.cryptogram = cryptogram;
    }

    public int getFlowType() { return flowType; }
    public int getAcType() { return acType; }
    public int getCvm() { return cvm; }
    public String getPan() { return pan; }
    public String getAmount() { return amount; }
    public String getCryptogram() { return cryptogram; }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeInt(flowType);
        out.writeInt(acType);
        out.writeInt(cvm);
        out.writeString(pan);
        out.writeString(amount);
        out.writeString(cryptogram);
    }

    @Override
    public void readFromParcel(Parcel in) {
        flowType = in.readInt();
        acType = in.readInt();
        cvm = in.readInt();
        pan = in.readString();
        amount = in.readString();
        cryptogram = in.readString();
    }
}
