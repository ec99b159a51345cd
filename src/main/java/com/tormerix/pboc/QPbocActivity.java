package com.tormerix.pboc;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * A contactless (qPBOC) transaction: the card is only briefly in the field, so the kernel takes the card's
 * first common application without asking; the rest runs as PBOC does.
 */
public class QPbocActivity {
    private static final QPbocActivity instance = new QPbocActivity();
    private GlobalTransData mApp;

    public static QPbocActivity getInstance() {
        return instance;
    }

    public void setPosApplication(GlobalTransData app) {
        mApp = app;
    }

    public void startProcess() {
        LogUtil.i(getClass(), "qPBOC, amount " + (mApp == null ? null : mApp.mCurrTran.getAmt()));
        PbocAppActivity.getInstance().startProcess(true);
    }
}
