/*
 * Holds seven string fields for one item and moves them between Android components through a
 * Parcel. The protected Parcel constructor is reached through CREATOR and reads the fields in
 * exactly the order writeToParcel writes them, so the two methods must change together.
 */
package com.miribex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @description:  商品对象
 */
public class CommodityInfo implements Parcelable {

    private String SPBM;
    private String SPMC;
    private String ZZSSL;
    private String PID;
    private String HZX;
    private String ZZSTSGL;
    private String SPBMJC;

    public CommodityInfo() {
    }

    /**
     * Arguments are assigned by position in the order SPBM, SPMC, HZX, PID, ZZSSL, ZZSTSGL,
     * SPBMJC, which is not the field or parcel order. Because all seven are strings, passing them
     * in field order still compiles but stores the values under the wrong fields.
     */
    public CommodityInfo(String SPBM, String SPMC, String HZX, String PID, String ZZSSL, String ZZSTSGL, String SPBMJC) {
        this.SPBM = SPBM;
        this.SPMC = SPMC;
        this.HZX = HZX;
        this.PID = PID;
        this.ZZSSL = ZZSSL;
        this.ZZSTSGL = ZZSTSGL;
        this.SPBMJC = SPBMJC;
    }


    /**
     * Reads the seven strings in the writeToParcel order. Reading one fewer, one more, or two
     * swapped would shift every later value into the wrong field.
     */
    protected CommodityInfo(Parcel in) {
        SPBM = in.readString();
        SPMC = in.readString();
        ZZSSL = in.readString();
        PID = in.readString();
        HZX = in.readString();
        ZZSTSGL = in.readString();
        SPBMJC = in.readString();
    }

    public String getSPBM() {
        return SPBM;
    }

    public void setSPBM(String SPBM) {
        this.SPBM = SPBM;
    }

    public String getSPMC() {
        return SPMC;
    }

    public void setSPMC(String SPMC) {
        this.SPMC = SPMC;
    }

    public String getZZSSL() {
        return ZZSSL;
    }

    public void setZZSSL(String ZZSSL) {
        this.ZZSSL = ZZSSL;
    }

    public String getPID() {
        return PID;
    }

    public void setPID(String PID) {
        this.PID = PID;
    }

    public String getHZX() {
        return HZX;
    }

    public void setHZX(String HZX) {
        this.HZX = HZX;
    }

    public String getZZSTSGL() {
        return ZZSTSGL;
    }

    public void setZZSTSGL(String ZZSTSGL) {
        this.ZZSTSGL = ZZSTSGL;
    }

    public String getSPBMJC() {
        return SPBMJC;
    }

    public void setSPBMJC(String SPBMJC) {
        this.SPBMJC = SPBMJC;
    }


    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SPBM);
        dest.writeString(SPMC);
        dest.writeString(ZZSSL);
        dest.writeString(PID);
        dest.writeString(HZX);
        dest.writeString(ZZSTSGL);
        dest.writeString(SPBMJC);
    }

    /**
     * Android looks up this static field by name to rebuild instances. newArray returns an array
     * of the requested size with every slot null.
     */
    public static final Creator<CommodityInfo> CREATOR = new Creator<CommodityInfo>() {
        @Override
        public CommodityInfo createFromParcel(Parcel in) {
            return new CommodityInfo(in);
        }

        @Override
        public CommodityInfo[] newArray(int size) {
            return new CommodityInfo[size];
        }
    };

    @Override
    public String toString() {
        return "CommodityInfo{" +
                "SPBM='" + SPBM + '\'' +
                ", SPMC='" + SPMC + '\'' +
                ", ZZSSL='" + ZZSSL + '\'' +
                ", PID='" + PID + '\'' +
                ", HZX='" + HZX + '\'' +
                ", ZZSTSGL='" + ZZSTSGL + '\'' +
                ", SPBMJC='" + SPBMJC + '\'' +
                '}';
    }
}
