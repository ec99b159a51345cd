// Stand-in for the WangPos terminal's plain printer (a device; the SDK is not served by any registry):
// prints each image into the print journal at once.
package cn.zenvavan.pos.sdk;

public class Printer implements IPrint {

    public enum FontFamily {
        SONG
    }

    public enum FontSize {
        SMALL, MEDIUM, LARGE
    }

    public enum FontStyle {
        NORMAL, BOLD
    }

    @Override
    public void printImage(byte[] image, Gravity gravity) {
        LatticePrinter.image(LatticePrinter.NAME, image, gravity);
    }
}
