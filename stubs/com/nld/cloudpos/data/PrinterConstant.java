// Stand-in for the N910 printer SDK's constants (vendor SDK, not served by any registry).
package com.nld.cloudpos.data;

public class PrinterConstant {
    /** Character scale: FONTSCALE_W_H prints at double width and height. */
    public static class FontScale {
        public static final int FONTSCALE_W_H = 3;
    }

    public static class FontType {
        public static final int FONTTYPE_N = 0;
    }

    /** Alignment of a QR code or image on the paper. */
    public static class Align {
        public static final int ALIGN_CENTER = 1;
    }
}
