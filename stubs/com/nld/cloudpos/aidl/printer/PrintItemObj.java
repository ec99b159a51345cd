// Stand-in for the N910 printer's text item (vendor SDK, not served by any registry): one line of text
// with its scale, font and alignment, carried to the printer service in a Parcel.
package com.nld.cloudpos.aidl.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.nld.cloudpos.data.PrinterConstant;

public class PrintItemObj implements Parcelable {

    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }

    private final String text;
    private final int fontScale;
    private final int fontType;
    private final ALIGN align;
    private final boolean isBold;
    private final int lineSpace;

    public PrintItemObj(String text) {
        this(text, 0, PrinterConstant.FontType.FONTTYPE_N, ALIGN.LEFT, false, 6);
    }

    public PrintItemObj(String text, int fontScale, int fontType, ALIGN align, boolean isBold, int lineSpace) {
        this.text = text;
        this.fontScale = fontScale;
        this.fontType = fontType;
        this.align = align;
        this.isBold = isBold;
        this.lineSpace = lineSpace;
    }

    public String getText() {
        return text;
    }

    /** How the line is set: alignment, "W_H" for double width and height, "bold" when set. */
    public String getStyle() {
        return align + (fontScale == PrinterConstant.FontScale.FONTSCALE_W_H ? " W_H" : "") + (isBold ? " bold" : "");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(fontScale);
        dest.writeInt(fontType);
        dest.writeInt(align.ordinal());
        dest.writeInt(isBold ? 1 : 0);
        dest.writeInt(lineSpace);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrintItemObj> CREATOR = new Creator<PrintItemObj>() {
        @Override
        public PrintItemObj createFromParcel(Parcel in) {
            return new PrintItemObj(in.readString(), in.readInt(), in.readInt(), ALIGN.values()[in.readInt()],
                    in.readInt() != 0, in.readInt());
        }

        @Override
        public PrintItemObj[] newArray(int size) {
            return new PrintItemObj[size];
        }
    };
}
