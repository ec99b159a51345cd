// Stand-in for the terminal vendor's EMV application (AID) parameters (not served by any registry).
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte SelFlag;
    public byte[] TACDefault = new byte[5], TACOnline = new byte[5], TACDenial = new byte[5];
    public byte[] dDOL = new byte[252];
    public byte[] Version = new byte[2];
    public int Threshold, FloorLimit, TermLeastTransLimit;
    public byte MaxTargetPer, TargetPer, OnlinePinSpt, RandTransSel, VelocityCheck, FloorLimitCheck;
    public byte ucECTSIFlg, ucECTSIVal, ucECTTLFlg;
    public int ulECTTLVal;
    public byte IfContactlessOfflineTransMoneyLimitExist, IfTermDoCvmMoneyLimitExist, IfContactlessTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit, TermDoCvmMoneyLimit, ContactlessTransMoneyLimit;
}
