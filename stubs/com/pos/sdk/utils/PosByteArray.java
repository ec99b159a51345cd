// Stand-in for the terminal vendor's byte-array holder (not served by any registry): an out parameter of the device calls.
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;
}
