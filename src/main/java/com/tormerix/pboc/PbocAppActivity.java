/*
 * Runs a chip card transaction on the EMV kernel as a state machine keyed by step numbers.
 * startProcess sets terminal data and initialises the kernel, then either asks the app for an
 * amount or runs step 3. Each later step either moves on by calling step directly, or asks the app
 * through PbocCallbackHandler and stops. It resumes when a message with the next step number
 * reaches the main-thread handler. Card data lives in GlobalTransData's current transaction, and
 * every ending path calls finish, which closes the card readers and ends the transaction.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosTermInfo;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;

import java.util.Arrays;

/**
 * The steps of a chip card transaction on the EMV kernel, run on the main thread. Each step that needs the
 * app asks it through the listener and waits for PBOCBinder's message: 3 amount set, 2 application chosen,
 * 5 card information confirmed, 11 PIN entered (or certificate confirmed), 0x2328 the issuer's answer in.
 */
public class PbocAppActivity {
    public static PosEmvCoreManager mPosEmv = PosEmvCoreManager.getDefault();
    /** Extras: card data handed to the app; the issuer's answer (inputOnlineProcessResult); the outcome. */
    public static final String PAN = "cardNumber", TRACK2 = "track2", EXPIRY = "expiry", NAME = "holderName",
            AMOUNT = "amount", ICC_DATA = "iccData", ONLINE_OK = "isOnlineSuccess", RESP_CODE = "respCode",
            ISSUER_DATA = "issuerData", RESULT = "result", SCRIPT_RESULT = "scriptResult";
    /** Field 55: the ICC data the issuer authorises with. */
    private static final int[] ICC_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
            0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x84, 0x9F09};
    /**
     * A single instance, so iUserSel, autoSelect and respData carry between steps and stay into
     * the next transaction unless set again.
     */
    private static final PbocAppActivity instance = new PbocAppActivity();
    private final GlobalTransData mApp = GlobalTransData.getInstance();
    private final PbocCallbackHandler callback = PbocCallbackHandler.getInstence();
    /**
     * Bound to the main looper, so every step reached through a message runs on the main thread,
     * one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            step(msg.what);
        }
    };
    private int iUserSel;
    private boolean autoSelect;
    /**
     * Starts empty, so doAfterOnlineProcess without setRespData passes ONLINE_OK as false to the
     * kernel.
     */
    private Intent respData = new Intent();

    public static PbocAppActivity getInstance() {
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setIUserSel(int index) {
        iUserSel = index;
    }

    public void setRespData(Intent data) {
        respData = data == null ? new Intent() : data;
    }

    /** A chip card was found; {@code auto}: take the card's first common application without asking (qPBOC). */
    public void startProcess(boolean auto) {
        autoSelect = auto;
        PosTermInfo info = mPosEmv.EmvGetTermInfo();
        info.MerchName = mApp.mTerm.getMerchantName();
        info.MerchId = mApp.mTerm.getMerchantId();
        info.TermId = mApp.mTerm.getTermId();
        mPosEmv.EmvSetTermInfo(info);
        // The amount comes from the current transaction; a missing or empty amount counts as 0.
        mPosEmv.EmvTransInit(mApp.mCurrTran.getType(), amount());
        // Zero or less asks the app for an amount and stops here; the app resumes the flow with
        // message 3.
        if (amount() <= 0) {
            callback.send(new PbocCallbackHandler.Call() {
                @Override
                public void on(OnPBOCListener l) throws RemoteException {
                    l.onRequestAmount();
                }
            });
        } else {
            step(3);
        }
    }

    private void step(int what) {
        LogUtil.i(getClass(), "PBOC step " + what);
        switch (what) {
            case 3:
                // The amount is zero-padded to 12 digits and packed into tag 9F02; for example
                // 1234 becomes 000000001234.
                mPosEmv.EmvSetTlvData(0x9F02, BCDHelper.stringToBcd(String.format("%012d", amount()), 12));
                String[] apps = mPosEmv.EmvGetCandidateList();
                if (apps == null || apps.length == 0) {
                    end(PbocCallbackHandler.error(OnPBOCListener.ERROR_NO_APP));
                } else if (apps.length == 1 || autoSelect) {
                    iUserSel = 0;
                    step(2);
                } else {
                    callback.send(new PbocCallbackHandler.Call() {
                        @Override
                        public void on(OnPBOCListener l) throws RemoteException {
                            l.onSelectApplication(Arrays.asList(apps));
                        }
                    });
                }
                break;
            case 2:
                // Application data is read only if selection succeeds; either failure ends the
                // transaction with ERROR_CARD.
                if (mPosEmv.EmvSelectApp(iUserSel) != 0 || mPosEmv.EmvReadAppData() != 0) {
                    end(PbocCallbackHandler.error(OnPBOCListener.ERROR_CARD));
                    break;
                }
                GlobalTransData.TransData t = mApp.mCurrTran;
                t.setCardNumber(hex(0x5A));
                // Track 2 equivalent data separates PAN and the rest with D; swapping it for =
                // gives the magstripe track 2 form.
                t.setTrack2(hex(0x57).replace('D', '='));
                t.setExpiry(hex(0x5F24));
                Intent info = new Intent().putExtra(PAN, t.getCardNumber()).putExtra(EXPIRY, t.getExpiry())
                        .putExtra(NAME, new String(mPosEmv.EmvGetTlvData(0x5F20)));
                callback.send(new PbocCallbackHandler.Call() {
                    @Override
                    public void on(OnPBOCListener l) throws RemoteException {
                        l.onConfirmCardInfo(info);
                    }
                });
                break;
            case 5:
                // Only an online PIN result asks the app, which resumes with message 11; any other
                // verification result goes straight to action analysis.
                if (mPosEmv.EmvCardholderVerify() == PosEmvCoreManager.CVM_ONLINE_PIN) {
                    callback.send(new PbocCallbackHandler.Call() {
                        @Override
                        public void on(OnPBOCListener l) throws RemoteException {
                            l.onRequestInputPIN(true, 3);
                        }
                    });
                } else {
                    step(11);
                }
                break;
            case 11:
                int ac = mPosEmv.EmvActionAnalysis();
                // ARQC means going online: the app gets PAN, track 2, amount and field 55, and
                // resumes with 0x2328 after setRespData. Any other answer is final: TC is
                // approved, everything else is declined, and end releases the device before
                // telling the app.
                if (ac == PosEmvCoreManager.AC_ARQC) {
                    Intent online = new Intent().putExtra(PAN, mApp.mCurrTran.getCardNumber())
                            .putExtra(TRACK2, mApp.mCurrTran.getTrack2()).putExtra(AMOUNT, amount())
                            .putExtra(ICC_DATA, iccData());
                    callback.send(new PbocCallbackHandler.Call() {
                        @Override
                        public void on(OnPBOCListener l) throws RemoteException {
                            l.onRequestOnline(online);
                        }
                    });
                } else {
                    Intent result = new Intent().putExtra(ICC_DATA, iccData());
                    int r = ac == PosEmvCoreManager.AC_TC ? OnPBOCListener.RESULT_APPROVED : OnPBOCListener.RESULT_DECLINED;
                    end(new PbocCallbackHandler.Call() {
                        @Override
                        public void on(OnPBOCListener l) throws RemoteException {
                            l.onTransResult(r, result.putExtra(RESULT, r));
                        }
                    });
                }
                break;
            case 0x2328:
                Intent result = new Intent();
                // Completes the kernel's online step and releases the device before the result is
                // sent to the app.
                doAfterOnlineProcess(result);
                callback.send(new PbocCallbackHandler.Call() {
                    @Override
                    public void on(OnPBOCListener l) throws RemoteException {
                        l.onTransResult(result.getIntExtra(RESULT, OnPBOCListener.RESULT_ERROR), result);
                    }
                });
                break;
            default:
                LogUtil.e(getClass(), "unknown PBOC step " + what);
        }
    }

    /** Completes the transaction with the issuer's answer (setRespData) and puts the outcome into {@code out}. */
    public void doAfterOnlineProcess(Intent out) {
        String issuer = respData.getStringExtra(ISSUER_DATA);
        // Missing issuer data is passed to the kernel as null.
        int ac = mPosEmv.EmvOnlineResult(respData.getBooleanExtra(ONLINE_OK, false), respData.getStringExtra(RESP_CODE),
                issuer == null ? null : BCDHelper.stringToBcd(issuer, issuer.length()));
        byte[] scripts = mPosEmv.EmvGetScriptResult();
        // Only TC counts as approved; every other final decision is reported as declined.
        out.putExtra(RESULT, ac == PosEmvCoreManager.AC_TC ? OnPBOCListener.RESULT_APPROVED : OnPBOCListener.RESULT_DECLINED)
                .putExtra(ICC_DATA, iccData());
        if (scripts != null) {
            out.putExtra(SCRIPT_RESULT, BCDHelper.bcdToString(scripts, 0, scripts.length));
        }
        finish();
    }

    private void end(PbocCallbackHandler.Call call) {
        // finish runs before the callback, so the app's handler finds the readers already closed.
        finish();
        callback.send(call);
    }

    private void finish() {
        // releaseDev sets comService's lock, cancels its search timeout and closes the card
        // readers.
        comService.getInstance().releaseDev();
        AppUtil.TransEnd();
    }

    private long amount() {
        String amt = mApp.mCurrTran.getAmt();
        // A null or empty amount gives 0, which startProcess takes as not yet set.
        return amt == null || amt.isEmpty() ? 0 : Long.parseLong(amt);
    }

    /** A data object's value as hex, without the filling F of an odd number of digits. */
    private String hex(int tag) {
        byte[] v = mPosEmv.EmvGetTlvData(tag);
        String s = v == null ? "" : BCDHelper.bcdToString(v, 0, v.length);
        // Example: a 19-digit PAN stored in 10 bytes reads as 20 hex digits ending in F, and the F
        // is dropped.
        return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
    }

    private static String iccData() {
        StringBuilder sb = new StringBuilder();
        for (int tag : ICC_TAGS) {
            byte[] v = mPosEmv.EmvGetTlvData(tag);
            if (v != null) {
                // Each present tag adds tag, one-byte length and value as hex. For example, 0x9F02
                // with 6 bytes gives 9F0206 then 12 digits, and 0x95 with 5 bytes gives 9505 then
                // 10 digits. Tags the kernel returns null for are left out.
                sb.append(tag > 0xFF ? String.format("%04X", tag) : String.format("%02X", tag))
                        .append(String.format("%02X", v.length)).append(BCDHelper.bcdToString(v, 0, v.length));
            }
        }
        return sb.toString();
    }
}
