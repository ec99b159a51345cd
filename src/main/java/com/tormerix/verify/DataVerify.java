package com.tormerix.verify;

import android.util.Base64;

import com.tormerix.log.LogUtil;

/**
 * Hands tagged data to the terminal's verification log: "0##" transaction data, "1##" print data, "2##" an
 * on-site check, each followed by its Base64 payload. A payload that is not Base64 is refused.
 */
public class DataVerify {
    private static final DataVerify instance = new DataVerify();
    private boolean ready;

    public static DataVerify getInstance() {
        return instance;
    }

    public void init() {
        ready = true;
    }

    public boolean verifyData(String tagged) {
        return record(tagged);
    }

    public boolean verifyPrint(String tagged) {
        return record(tagged);
    }

    public boolean verifySelf(String tagged) {
        return record(tagged);
    }

    private boolean record(String tagged) {
        int cut = tagged.indexOf("##");
        try {
            Base64.decode(tagged.substring(cut + 2), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogUtil.e(DataVerify.class, "not Base64: " + tagged);
            return false;
        }
        if (!ready) {
            LogUtil.e(DataVerify.class, "DataVerify not initialised");
            return false;
        }
        LogUtil.i(DataVerify.class, "verify " + tagged);
        return true;
    }
}
