/*
 * Holds one eagerly created instance of the SDK's shared state, reached through getInstance. init
 * must run before context is read. Until then context is null. The AID, CAPK and PIN pad mode
 * flags go through synchronized accessors. The other public fields and nested objects are read and
 * written directly by any caller with no locking, so concurrent users must coordinate themselves.
 * mSendField is filled with empty Field objects at construction, so its slots are never null.
 */
package com.tormerix.utils;

import android.content.Context;

import com.tormerix.define.InputPBOCInitData;

/** The SDK's shared state: app and transaction data, the current card transaction, timeouts and flags. */
public class GlobalTransData {
    /**
     * Built when the class loads, so getInstance never returns null and every caller shares the
     * same fields.
     */
    private static final GlobalTransData instance = new GlobalTransData();

    /**
     * Null until init runs.
     */
    public Context context;
    public final VerifyData vData = new VerifyData();
    public final TransData mCurrTran = new TransData();
    public final TermData mTerm = new TermData();
    /** The ISO 8583 fields of the message to send (e.g. 52, the PIN block). */
    public final Field[] mSendField = new Field[129];
    public String spVersion;
    /**
     * Milliseconds; MipcaActivityCapture starts its timeout only when this is above zero, so 0 or
     * less means no time limit.
     */
    public long ScanTimeout = 60000;
    public int SearchCardTimeout = 60000;
    public boolean ifQSupport, ifEMV_LOAD_SPEC, ifEMV_LOAD_UNSPEC;
    /** The card found: 0x0102 magstripe, 0x0103 contact chip, 0x0104 contactless. */
    public int CardType;
    /**
     * Read and written only through the synchronized accessors below, so a change made on one
     * thread is seen by the next accessor call on another.
     */
    private boolean aidInit, capkInit;
    /**
     * Starts at 1 until setPinpadMode changes it.
     */
    private int pinpadMode = 1;

    private GlobalTransData() {
        // Fills every slot, so callers can test isSet without a null check; with 129 slots a field
        // number up to 128 can index the array directly.
        for (int i = 0; i < mSendField.length; i++) {
            mSendField[i] = new Field();
        }
    }

    public static GlobalTransData getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so this process-long singleton
        // does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    public synchronized boolean getAidInit() { return aidInit; }
    public synchronized void setAidInit(boolean b) { aidInit = b; }
    public synchronized boolean getCapkInit() { return capkInit; }
    public synchronized void setCapkInit(boolean b) { capkInit = b; }
    public synchronized int getPinpadMode() { return pinpadMode; }
    public synchronized void setPinpadMode(int mode) { pinpadMode = mode; }

    /** What the data checks report: the SDK and app, and the current transaction's amount and time. */
    public static class VerifyData {
        public String sdkVersion, appVersion, appName, appPackageName, apVersion, amt, time;

        /**
         * Resets only the transaction's amount and time; the version and app fields stay for later
         * transactions.
         */
        public void Clear() {
            amt = null;
            time = null;
        }

        @Override
        public String toString() {
            return "sdk=" + sdkVersion + " app=" + appName + " " + appPackageName + " " + appVersion + " ap=" + apVersion
                    + " amt=" + amt + " time=" + time;
        }
    }

    /** The card transaction under way. */
    public static class TransData {
        private int type;
        private String amt, cardNumber, track2, expiry;
        /**
         * All three readers are on until setCardDevice sets them from the transaction's init data.
         */
        private boolean bSupportEc, magCard = true, icCard = true, rfCard = true;

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public String getAmt() { return amt; }
        public void setAmt(String amt) { this.amt = amt; }
        public String getCardNumber() { return cardNumber; }
        public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
        public String getTrack2() { return track2; }
        public void setTrack2(String track2) { this.track2 = track2; }
        public String getExpiry() { return expiry; }
        public void setExpiry(String expiry) { this.expiry = expiry; }
        public void setbSupportEc(boolean b) { bSupportEc = b; }
        public boolean isMagCard() { return magCard; }
        public boolean isIcCard() { return icCard; }
        public boolean isRfCard() { return rfCard; }

        /** The readers the transaction searches with. */
        public void setCardDevice(InputPBOCInitData data) {
            // Overwrites all three flags at once, so a reader not marked as supported is off for
            // this transaction.
            magCard = data.isMagCardSupport();
            icCard = data.isICCardSupport();
            rfCard = data.isRFCardSupport();
        }
    }

    /** The merchant and terminal. */
    public static class TermData {
        /**
         * Start empty rather than null, so the getters return a usable string until a setter
         * stores something else.
         */
        private String merchantName = "", merchantId = "", termId = "";

        public String getMerchantName() { return merchantName; }
        public void setMerchantName(String s) { merchantName = s; }
        public String getMerchantId() { return merchantId; }
        public void setMerchantId(String s) { merchantId = s; }
        public String getTermId() { return termId; }
        public void setTermId(String s) { termId = s; }
    }

    /** One message field. */
    public static class Field {
        public boolean isSet;
        public byte[] content;
        public int contentLen;
    }
}
