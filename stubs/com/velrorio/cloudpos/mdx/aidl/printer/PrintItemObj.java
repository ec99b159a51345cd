// Stand-in for the Fenvetix printer's text item (vendor SDK, not served by any registry): one line of
// text with its size, weight and alignment, carried to the printer service in a Parcel.
package com.velrorio.cloudpos.mdx.aidl.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintItemObj implements Parcelable {

    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }

    private final String text;
    private final int fontSize;
    private final boolean isBold;
    private final ALIGN align;
    private final boolean isUnderline;
    private final boolean isWordWrap;
    private final int lineHeight;

    public PrintItemObj(String text) {
        this(text, 8, false, ALIGN.LEFT, false, true, 29);
    }

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align, boolean isUnderline, boolean isWordWrap, int lineHeight) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
        this.isUnderline = isUnderline;
        this.isWordWrap = isWordWrap;
        this.lineHeight = lineHeight;
    }

    public String getText() {
        return text;
    }

    /** How the line is set: alignment, size, and "bold"/"underline" when set. */
    public String getStyle() {
        return align + " " + fontSize + (isBold ? " bold" : "") + (isUnderline ? " underline" : "");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(fontSize);
        dest.writeInt(isBold ? 1 : 0);
        dest.writeInt(align.ordinal());
        dest.writeInt(isUnderline ? 1 : 0);
        dest.writeInt(isWordWrap ? 1 : 0);
        dest.writeInt(lineHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrintItemObj> CREATOR = new Creator<PrintItemObj>() {
        @Override
        public PrintItemObj createFromParcel(Parcel in) {
            return new PrintItemObj(in.readString(), in.readInt(), in.readInt() != 0, ALIGN.values()[in.readInt()],
                    in.readInt() != 0, in.readInt() != 0, in.readInt());
        }

        @Override
        public PrintItemObj[] newArray(int size) {
            return new PrintItemObj[size];
        }
    };
}
