package com.tormerix.define;

import android.content.Intent;

/** The start values of a PBOC transaction, read from the Intent the app hands to startTransfer. */
public class InputPBOCInitData {
    /** Extras: amount in cents (long), card search timeout in ms, and the flags below (boolean). */
    public static final String AMOUNT = "amount", TIMEOUT = "timeout", QPBOC = "isQPBOCSupport", EC = "isECSupport",
            LOAD_SPEC = "EMV_LOAD_SPEC", LOAD_UNSPEC = "EMV_LOAD_UNSPEC", MAG = "isMagCardSupport",
            IC = "isICCardSupport", RF = "isRFCardSupport";
    private final Intent data;

    public InputPBOCInitData(Intent data) {
        this.data = data == null ? new Intent() : data;
    }

    public long getAmount() { return data.getLongExtra(AMOUNT, 0); }
    public int getTimeout() { return data.getIntExtra(TIMEOUT, 60000); }
    public boolean isQPBOCSupport() { return data.getBooleanExtra(QPBOC, true); }
    public boolean isECSupport() { return data.getBooleanExtra(EC, false); }
    public boolean isEMV_LOAD_SPEC() { return data.getBooleanExtra(LOAD_SPEC, false); }
    public boolean isEMV_LOAD_UNSPEC() { return data.getBooleanExtra(LOAD_UNSPEC, false); }
    public boolean isMagCardSupport() { return data.getBooleanExtra(MAG, true); }
    public boolean isICCardSupport() { return data.getBooleanExtra(IC, true); }
    public boolean isRFCardSupport() { return data.getBooleanExtra(RF, true); }
}
