// Stand-in for the terminal vendor's EMV kernel parameters (not served by any registry).
package com.pos.sdk.emvcore;

public class PosEmvParam {
    public byte TermType = 0x22;
    public byte[] Capability = {(byte) 0xE0, (byte) 0xE1, (byte) 0xC8};
    public byte[] ExCapability = {0x6F, 0x00, (byte) 0xF0, (byte) 0xF0, 0x01};
    public byte[] CountryCode = {0x01, 0x56};
    public byte[] TransCurrCode = {0x01, 0x56};
    public byte TransCurrExp = 2;
}
