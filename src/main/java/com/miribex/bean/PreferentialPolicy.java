/*
 * Carries two strings, YHZCMC and SL, between Android components through a Parcel. The Parcel
 * constructor reads them in the same order writeToParcel writes them, YHZCMC first, and the two
 * must stay in step.
 */
package com.miribex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @description:  优惠政策对象
 */
public class PreferentialPolicy implements Parcelable {

    private String YHZCMC;
    private String SL;

    public PreferentialPolicy() {
    }

    public PreferentialPolicy(String YHZCMC, String SL) {
        this.YHZCMC = YHZCMC;
        this.SL = SL;
    }

    protected PreferentialPolicy(Parcel in) {
        YHZCMC = in.readString();
        SL = in.readString();
    }

    public String getYHZCMC() {
        return YHZCMC;
    }

    public void setYHZCMC(String YHZCMC) {
        this.YHZCMC = YHZCMC;
    }

    public String getSL() {
        return SL;
    }

    public void setSL(String SL) {
        this.SL = SL;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(YHZCMC);
        dest.writeString(SL);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written.
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild an instance. newArray returns an array of
     * nulls of the requested size.
     */
    public static final Creator<PreferentialPolicy> CREATOR = new Creator<PreferentialPolicy>() {
        @Override
        public PreferentialPolicy createFromParcel(Parcel in) {
            return new PreferentialPolicy(in);
        }

        @Override
        public PreferentialPolicy[] newArray(int size) {
            return new PreferentialPolicy[size];
        }
    };
}
