// Stand-in for the terminal vendor's EMV merchant and terminal identity (not served by any registry).
package com.pos.sdk.emvcore;

public class PosTermInfo {
    public String MerchName = "", MerchId = "", TermId = "";
    public byte[] MerchCateCode = {0x00, 0x00};
}
