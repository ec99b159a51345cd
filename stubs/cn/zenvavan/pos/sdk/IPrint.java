// Stand-in for the WangPos terminal SDK's printing base (vendor SDK, not served by any registry).
package cn.zenvavan.pos.sdk;

public interface IPrint {
    enum Gravity {
        LEFT, CENTER, RIGHT
    }

    /** Prints an image given as encoded bytes (PNG, JPEG). */
    void printImage(byte[] image, Gravity gravity);
}
