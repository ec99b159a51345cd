// Stand-in for the terminal vendor's EMV CA public key record (not served by any registry).
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte[] Modul = new byte[248];
    public int ModulLen;
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] CheckSum = new byte[20];
    public byte[] ExpDate = new byte[3];
    public byte HashInd, ArithInd;
}
