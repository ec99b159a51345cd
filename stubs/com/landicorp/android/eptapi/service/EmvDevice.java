// Stand-in for the terminal's EMV core, the device behind the LANDI master controller's id 16711683
// (the terminal service is not served by any registry). It keeps what the kernel loads (AIDs,
// terminal TLVs, CA keys, SM keys, revoked certificates, DOLs, options) and runs the card in its
// reader through the EMV events: wait card, application selection, final select, read record,
// cardholder verification (offline PIN), online process, end. Application cryptograms are 3DES MACs
// with the card's key, computed with javax.crypto.
package com.landicorp.android.eptapi.service;

import static com.landicorp.android.eptapi.emv.kernel.EMVKernel.*;

import android.os.Parcel;

import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays the EMV kernel entirely in memory, so it does less than a real kernel in several ways.
 * Cards are Card objects placed in the readers and do not answer APDUs. Record data, the ATC and
 * cryptograms are produced here instead of by the card. Each request is answered at once, and each
 * event goes out on one daemon thread, in the order it was emitted.
 */
public class EmvDevice {
    public static final String VERSION = "EMV L2 stand-in 1.0";

    private static final int OK = 0;
    private static final int FAIL = 1;
    private static final int EVENT_ID = 1538;

    // Requests, as EMVKernel numbers them.
    private static final int INITIAL = 0x01, MANAGEAID = 0x05, UPDATECAINDEXLIST = 0x06, SETCAPUBKEY = 0x07,
            SETCAPUBKEY_SM = 0x08, MANAGERECCERT = 0x09, MANAGEDOL = 0x0A, GETBALANCE = 0x0D, GETDATAAPDU = 0x0E,
            GETICCLOG = 0x0F, GETECCLOG = 0x10, KERNELVERSION = 0x11, SETTLV = 0x12, SETTLVLIST = 0x13,
            GETTLV = 0x14, SETCARDDRIVER = 0x16, SETVERIFYOFFLINEPINRESULT = 0x17, SIGNALINTLV = 0x18,
            CLEARCARDDRIVER = 0x19, SWITCHDEBUG = 0x1A, TRANSFER = 0x65, SETEMVOPTIMIZATION = 0x66,
            MANAGECAPUBKEY = 0x67, MANAGESMCAPUBKEY = 0x68, PREPROCESS = 0x69, MANAGEAIDEX = 0x6A,
            GETCHECKSUM = 0x6B, SETEMVOPTION = 0x6C;

    // Events; a running flow's step is the event waiting for its answer.
    private static final int IDLE = 0, WAIT_CARD = 1, APP_SELECTION = 2, FINAL_SELECT = 3, READ_RECORD = 4,
            CARD_HOLDER_VERIFY = 5, ONLINE_PROCESS = 6, END_PROCESS = 8, SEND_OUT = 9, VERIFY_OFFLINE_PIN = 11,
            TRANSFER_EMV = 12;

    /**
     * A bank card: PAN, expiry YYMMDD, the cardholder verification it asks for
     * (EMV_CVMFLAG_*), the CA key index its certificates hang on, its 16-byte 3DES key, and
     * its applications.
     */
    public static class Card {
        final String pan;
        final String expiry;
        final int cvm;
        final int caIndex;
        final byte[] key;
        final List<CandidateAIDInfo> apps = new ArrayList<CandidateAIDInfo>();
        final Map<String, List<ICCLog>> iccLogs = new HashMap<String, List<ICCLog>>();
        final Map<String, List<ECCLog>> eccLogs = new HashMap<String, List<ECCLog>>();
        long ecBalance;
        int atc;
        int pinTries = 3;

        public Card(String pan, String expiry, int cvm, int caIndex, byte[] key) {
            this.pan = pan;
            this.expiry = expiry;
            this.cvm = cvm;
            this.caIndex = caIndex;
            this.key = key;
        }

        /** Adds an application (AID hex, label, priority 1 highest). */
        public Card app(String aid, String label, int priority) {
            apps.add(new CandidateAIDInfo(aid, label, priority));
            return this;
        }

        /** Sets the electronic cash balance, in cents. */
        public Card ecBalance(long cents) {
            ecBalance = cents;
            return this;
        }

        String data(int tag) {
            switch (tag) {
                case 0x9F79:
                    return n12(ecBalance);
                case 0x9F36:
                    return String.format("%04X", atc);
                case 0x9F17:
                    return String.format("%02X", pinTries);
                default:
                    return null;
            }
        }
    }

    private static class Aid {
        final String aid;
        final int kernelId;
        final boolean partial;
        final Map<String, String> tlvs;

        Aid(String aid, int kernelId, boolean partial, Map<String, String> tlvs) {
            this.aid = aid;
            this.kernelId = kernelId;
            this.partial = partial;
            this.tlvs = tlvs;
        }
    }

    private final MasterController controller;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "emv-device-events");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Aid> aids = new LinkedHashMap<String, Aid>();
    private final Map<Integer, Map<String, String>> terminal = new HashMap<Integer, Map<String, String>>();
    private final Map<String, CAPKey> caKeys = new TreeMap<String, CAPKey>();
    private final Map<String, SMCAPKey> smKeys = new TreeMap<String, SMCAPKey>();
    private final Map<String, GroupParameter> smCurves = new HashMap<String, GroupParameter>();
    private final Map<String, RecCert> revoked = new TreeMap<String, RecCert>();
    private final Map<Integer, byte[]> dols = new HashMap<Integer, byte[]>();
    private final Map<Integer, String> options = new TreeMap<Integer, String>();
    private int debugMode = DEBUG_MODE_CLOSE;
    private boolean optimization;
    private final Card[] readers = new Card[2];

    // The running flow.
    private int step = IDLE;
    private String owner;
    private int reader = -1;
    private Card card;
    private Map<String, String> txn;
    private List<CandidateAIDInfo> candidates;
    private Aid selected;
    private int flowType;

    EmvDevice(MasterController controller) {
        this.controller = controller;
    }

    void shutdown() {
        events.shutdownNow();
    }

    /** Puts a card in the contact reader. */
    public synchronized void insert(Card card) {
        readers[0] = card;
    }

    public synchronized void remove() {
        readers[0] = null;
        readers[1] = null;
    }

    /** The package the running flow's events go to, or null when no flow runs. */
    public synchronized String owner() {
        return step == IDLE ? null : owner;
    }

    /** Answers one request; malformed input answers FAIL. */
    synchronized void handle(String pkg, Parcel in, Parcel out) {
        int start = out.dataPosition();
        try {
            execute(pkg, in.readInt(), in, out);
        } catch (Exception e) {
            out.setDataSize(start);
            out.setDataPosition(start);
            out.writeInt(FAIL);
        }
    }

    private void execute(String pkg, int cmd, Parcel in, Parcel out) throws Exception {
        switch (cmd) {
            case INITIAL:
                debugMode = in.readInt();
                if (in.dataAvail() > 0) {
                    EMVConfig config = read(in, new EMVConfig());
                    Map<String, String> universal = terminal(0);
                    putIf(universal, "9F35", config.getTerminalType());
                    putIf(universal, "9F33", config.getCapability());
                    putIf(universal, "9F40", config.getAdditionalCapability());
                    putIf(universal, "9F1A", config.getCountryCode());
                    putIf(universal, "5F2A", config.getCurrencyCode());
                }
                out.writeInt(OK);
                out.writeInt(SIGNALINTLV); // the flow is driven by TLV signals
                return;
            case SWITCHDEBUG:
                debugMode = in.readInt();
                out.writeInt(OK);
                return;
            case MANAGEAID: {
                int action = in.readInt();
                String aid = hex(in.createByteArray());
                boolean partial = in.readInt() == 1;
                int kernelId = in.readInt();
                out.writeInt(manage(aids, action, aid, new Aid(aid, kernelId, partial, new HashMap<String, String>()),
                        EMV_RESULT_NOAPP));
                return;
            }
            case MANAGEAIDEX: {
                int action = in.readInt();
                String aid = hex(in.createByteArray());
                byte[] kid = in.createByteArray();
                byte[] tlvs = in.createByteArray();
                int kernelId = kid == null || kid.length == 0 ? 0 : kid[0] & 0xFF;
                out.writeInt(manage(aids, action, aid, new Aid(aid, kernelId, true, parse(tlvs)), EMV_RESULT_NOAPP));
                return;
            }
            case UPDATECAINDEXLIST: {
                // Keeps only the listed indexes of this RID.
                String rid = hex(in.createByteArray());
                byte[] list = in.createByteArray();
                Set<Integer> keep = new HashSet<Integer>();
                for (int i = 0; list != null && i < list.length; i++) {
                    keep.add(list[i] & 0xFF);
                }
                caKeys.values().removeIf(k -> k.getRid().equals(rid) && !keep.contains(k.getIndex()));
                out.writeInt(OK);
                return;
            }
            case SETCAPUBKEY: {
                CAPKey key = read(in, new CAPKey());
                out.writeInt(manage(caKeys, EMV_FLAG_ADD, keyOf(key), key, EMV_RESULT_NOPUBKEY));
                return;
            }
            case MANAGECAPUBKEY: {
                int action = in.readInt();
                CAPKey key = read(in, new CAPKey());
                out.writeInt(manage(caKeys, action, keyOf(key), key, EMV_RESULT_NOPUBKEY));
                return;
            }
            case SETCAPUBKEY_SM:
            case MANAGESMCAPUBKEY: {
                int action = cmd == SETCAPUBKEY_SM ? EMV_FLAG_ADD : in.readInt();
                SMCAPKey key = read(in, new SMCAPKey());
                String id = key == null ? null : key.getRid() + String.format("%02X", key.getIndex());
                int code = manage(smKeys, action, id, key, EMV_RESULT_NOPUBKEY);
                if (code == OK && action == EMV_FLAG_ADD && in.dataAvail() > 0) {
                    GroupParameter curve = new GroupParameter();
                    curve.readFromParcel(in);
                    smCurves.put(id, curve);
                }
                smCurves.keySet().retainAll(smKeys.keySet());
                out.writeInt(code);
                return;
            }
            case MANAGERECCERT: {
                int action = in.readInt();
                RecCert cert = read(in, new RecCert());
                String id = cert == null ? null
                        : cert.getRid() + String.format("%02X", cert.getIndex()) + cert.getSerial();
                out.writeInt(manage(revoked, action, id, cert, FAIL));
                return;
            }
            case MANAGEDOL: {
                int type = in.readInt();
                int op = in.readInt();
                if (op == 1) {
                    byte[] dol = in.createByteArray();
                    if (dol == null) {
                        dols.remove(type);
                    } else {
                        dols.put(type, dol);
                    }
                    out.writeInt(OK);
                } else if (op == 2 && dols.containsKey(type)) {
                    out.writeInt(OK);
                    out.writeByteArray(dols.get(type));
                } else {
                    out.writeInt(FAIL);
                }
                return;
            }
            case SETTLV: {
                int kernelId = in.readInt();
                String tag = hex(in.createByteArray());
                String value = hex(in.createByteArray());
                if (tag == null) {
                    out.writeInt(FAIL);
                } else {
                    if (value == null) {
                        terminal(kernelId).remove(tag);
                    } else {
                        terminal(kernelId).put(tag, value);
                    }
                    out.writeInt(OK);
                }
                return;
            }
            case SETTLVLIST: {
                int kernelId = in.readInt();
                terminal(kernelId).putAll(parse(in.createByteArray()));
                out.writeInt(OK);
                return;
            }
            case GETTLV:
                reply(out, lookup(hex(in.createByteArray())));
                return;
            case SIGNALINTLV: {
                int action = in.readInt();
                int type = -1;
                if (action == EMV_SIGNAL_ACT) {
                    type = in.readInt();
                    in.createByteArray(); // the reader's name
                }
                out.writeInt(signal(pkg, action, type, in.createByteArray()));
                return;
            }
            case SETCARDDRIVER:
                reader = in.readInt();
                out.writeInt(OK);
                return;
            case CLEARCARDDRIVER:
                reader = -1;
                out.writeInt(OK);
                return;
            case SETVERIFYOFFLINEPINRESULT: {
                VerifyOfflinePinResult result = new VerifyOfflinePinResult();
                result.readFromParcel(in);
                out.writeInt(pinResult(pkg, result));
                return;
            }
            case GETBALANCE:
                reply(out, present() == null ? null : present().data(0x9F79));
                return;
            case GETDATAAPDU: {
                int tag = in.readInt() << 8 | in.readInt();
                reply(out, present() == null ? null : present().data(tag));
                return;
            }
            case GETICCLOG:
            case GETECCLOG: {
                String aid = hex(in.createByteArray());
                Card card = present();
                if (card == null) {
                    out.writeInt(FAIL);
                    return;
                }
                out.writeInt(OK);
                Map<String, ? extends List<? extends BinaryData>> logs = cmd == GETICCLOG ? card.iccLogs : card.eccLogs;
                EmvRequestExecutor.putList(out, logs.containsKey(aid) ? logs.get(aid) : new ArrayList<BinaryData>());
                return;
            }
            case KERNELVERSION:
                out.writeInt(OK);
                out.writeByteArray(StringUtil.getGBK(VERSION));
                return;
            case GETCHECKSUM: {
                // The kernel's check value: 1 = SHA-1, 2 = SHA-256 of its version text.
                int algo = in.readInt();
                if (algo != 1 && algo != 2) {
                    out.writeInt(FAIL);
                    return;
                }
                MessageDigest digest = MessageDigest.getInstance(algo == 1 ? "SHA-1" : "SHA-256");
                out.writeInt(OK);
                out.writeString(BytesUtil.bytes2HexString(digest.digest(StringUtil.getGBK(VERSION))));
                return;
            }
            case SETEMVOPTION: {
                int key = in.readInt();
                byte[] value = in.createByteArray();
                boolean known = key == OPTION_ENABLE_BEEPER || key == OPTION_BEEPER_FREQUENCY
                        || (key >= EMV_CONFIG_C0 && key <= EMV_CONFIG_C6);
                if (!known || value == null) {
                    out.writeInt(FAIL);
                    return;
                }
                options.put(key, StringUtil.fromGBK(value));
                out.writeInt(OK);
                return;
            }
            case SETEMVOPTIMIZATION:
                optimization = in.readInt() == 1;
                out.writeInt(OK);
                out.writeInt(1); // supported
                return;
            case PREPROCESS: {
                // Contactless pre-processing of the amount against the limits DF20 (transaction),
                // DF19 (floor) and DF21 (CVM): bit 1 online needed, bit 2 CVM needed.
                Map<String, String> tlvs = parse(in.createByteArray());
                long amount = n(tlvs.containsKey("9F02") ? tlvs.get("9F02") : "0");
                if (amount > limit("DF20", Long.MAX_VALUE)) {
                    out.writeInt(EMV_RESULT_EXCEED_CTLMT);
                    return;
                }
                int flags = (amount > limit("DF19", Long.MAX_VALUE) ? 1 : 0) | (amount >= limit("DF21", Long.MAX_VALUE) ? 2 : 0);
                out.writeInt(OK);
                out.writeByteArray(new byte[] {(byte) flags});
                return;
            }
            case TRANSFER: {
                // Hands the running flow's events over to another app.
                String client = StringUtil.fromGBK(in.createByteArray());
                if (step == IDLE || !pkg.equals(owner)) {
                    out.writeInt(FAIL);
                    return;
                }
                owner = client;
                emit(TRANSFER_EMV, p -> p.writeInt(SIGNALINTLV));
                out.writeInt(OK);
                return;
            }
            default:
                out.writeInt(FAIL);
        }
    }

    private int signal(String pkg, int action, int type, byte[] param) throws Exception {
        if (action == EMV_SIGNAL_ACT) {
            if (step != IDLE && !pkg.equals(owner)) {
                return EMV_RESULT_BUSY;
            }
            owner = pkg;
            reader = type;
            selected = null;
            String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            txn = new LinkedHashMap<String, String>();
            txn.put("9A", now.substring(0, 6));
            txn.put("9F21", now.substring(6));
            txn.put("9C", "00");
            txn.put("9F02", "000000000000");
            txn.putAll(parse(param));
            waitCard();
            return OK;
        }
        if (step == IDLE || !pkg.equals(owner)) {
            return FAIL;
        }
        if (action == EMV_SIGNAL_STOP) {
            end(EMV_RESULT_STOP, null);
            return OK;
        }
        if ((action != EMV_SIGNAL_NEXT && action != EMV_SIGNAL_CLEAN) || step == VERIFY_OFFLINE_PIN) {
            return FAIL;
        }
        txn.putAll(parse(param));
        if (action == EMV_SIGNAL_CLEAN) {
            return OK; // data only; the flow waits for the next signal
        }
        switch (step) {
            case WAIT_CARD:
                waitCard();
                break;
            case APP_SELECTION:
                finalSelect();
                break;
            case FINAL_SELECT:
                readRecord();
                break;
            case READ_RECORD:
                verifyCardholder();
                break;
            case CARD_HOLDER_VERIFY:
                if (card.cvm == EMV_CVMFLAG_OFFLINEPIN) {
                    offlinePin();
                } else {
                    analyse(true);
                }
                break;
            default: // ONLINE_PROCESS: the host's answer came as 8A (and 91, 71, 72)
                // A real kernel sends the host's answer to the card in a second GENERATE AC, and
                // it authenticates 91 and runs the scripts in 71 and 72. Here 91, 71 and 72 are
                // ignored, and only 8A = "3030" gives a TC; any other 8A gives an AAC.
                finish("3030".equals(txn.get("8A")) ? EMV_ACTION_TC : EMV_ACTION_AAC);
        }
        return OK;
    }

    private void waitCard() {
        card = reader == 0 || reader == 1 ? readers[reader] : null;
        if (card == null) {
            step = WAIT_CARD;
            emit(WAIT_CARD, p -> p.writeInt(EMV_FLAG_NORMAL));
        } else {
            selectApplication(false, null);
        }
    }

    private void selectApplication(boolean reselect, byte[] tried) {
        candidates = new ArrayList<CandidateAIDInfo>();
        for (CandidateAIDInfo app : card.apps) {
            if (terminalAid(app.getAid()) != null) {
                candidates.add(app);
            }
        }
        if (candidates.isEmpty()) {
            end(EMV_RESULT_NOAPP, null);
            return;
        }
        step = APP_SELECTION;
        emit(APP_SELECTION, p -> {
            p.writeInt(reselect ? 1 : 0);
            EmvRequestExecutor.putList(p, candidates);
            p.writeByteArray(tried);
        });
    }

    /** The app's choice came as tag 4F; without it the first candidate is taken. */
    private void finalSelect() {
        String wanted = txn.get("4F");
        CandidateAIDInfo chosen = wanted == null ? candidates.get(0) : null;
        for (CandidateAIDInfo candidate : candidates) {
            if (candidate.getAid().equals(wanted)) {
                chosen = candidate;
            }
        }
        if (chosen == null) {
            txn.remove("4F");
            selectApplication(true, BytesUtil.hexString2Bytes(wanted));
            return;
        }
        selected = terminalAid(chosen.getAid());
        txn.put("4F", chosen.getAid());
        step = FINAL_SELECT;
        emitData(FINAL_SELECT, new FinalSelectData(selected.kernelId, chosen.getAid(), chosen.getLabel()));
    }

    private void readRecord() {
        // The records are built from the Card's fields and are not read from a card. The part of
        // track 2 after the expiry is a fixed text, whatever the card is. The PAN and track 2 are
        // padded with F to a whole number of bytes.
        String track2 = card.pan + "D" + card.expiry.substring(0, 4) + "2010000000000";
        txn.put("5A", card.pan.length() % 2 == 0 ? card.pan : card.pan + "F");
        txn.put("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
        txn.put("5F24", card.expiry);
        txn.put("5F34", "01");
        step = READ_RECORD;
        if (reader == 1) {
            emit(SEND_OUT, p -> {
                p.writeInt(EMV_INS_CLOSERF);
                p.writeByteArray(new byte[0]);
            });
        }
        emitData(READ_RECORD, new RecordData(card.pan, track2, card.expiry, "01"));
    }

    /** Offline data authentication needs the card's CA key, unexpired; then the CVM is asked for. */
    private void verifyCardholder() {
        // Offline data authentication here only checks that a CA key with the card's RID and index
        // is loaded and that it has not expired. Unlike a real EMV kernel, no issuer or ICC
        // certificate is recovered or verified with that key. The revoked certificates loaded
        // through MANAGERECCERT are never looked at.
        CAPKey key = caKeys.get(caKeyId());
        if (key == null) {
            end(EMV_RESULT_NOPUBKEY, null);
        } else if (key.getExpDate().compareTo(txn.get("9A")) < 0) {
            end(EMV_RESULT_EXPIRY, null);
        } else {
            step = CARD_HOLDER_VERIFY;
            emitData(CARD_HOLDER_VERIFY, new CVMData(card.cvm, card.pinTries));
        }
    }

    /** Asks for an enciphered offline PIN: the card's random and CA key go with it. */
    private void offlinePin() {
        step = VERIFY_OFFLINE_PIN;
        byte[] iccRandom = new byte[8];
        random.nextBytes(iccRandom);
        CAPKey key = caKeys.get(caKeyId());
        emit(VERIFY_OFFLINE_PIN, p -> {
            p.writeInt(1);
            p.writeByteArray(iccRandom);
            p.writeByteArray(key.toBinary());
        });
    }

    private int pinResult(String pkg, VerifyOfflinePinResult result) throws Exception {
        if (step != VERIFY_OFFLINE_PIN || !pkg.equals(owner)) {
            return FAIL;
        }
        int sw = result.getSw1Sw2();
        // The PIN is never checked here. The outcome depends only on the result and status word
        // the application reports. 63Cx sets the tries left to x, 6983 sets them to 0, and only
        // result 0 with 9000 counts as a passed CVM.
        if ((sw & 0xFFF0) == 0x63C0) {
            card.pinTries = sw & 0xF;
        } else if (sw == 0x6983) {
            card.pinTries = 0;
        }
        analyse(result.getResult() == 0 && sw == 0x9000);
        return OK;
    }

    /**
     * Terminal action analysis: a failed CVM declines; electronic cash (9F7A = 01) within the
     * card's balance is approved offline; online PIN or an amount over the floor limit (9F1B)
     * goes online; anything else is approved offline.
     */
    private void analyse(boolean cvmOk) throws Exception {
        long amount = n(txn.get("9F02"));
        card.atc++;
        // Unlike EMV terminal action analysis, no TVR is built and no issuer or terminal action
        // codes are compared. The decision uses only the CVM outcome, the electronic cash flag and
        // balance, the card's CVM and the floor limit 9F1B, read as hex. The ATC rises on every
        // analysis, even when the transaction is declined.
        flowType = "01".equals(txn.get("9F7A")) && amount <= card.ecBalance ? EMV_FLOWTYPE_ECASH : EMV_FLOWTYPE_EMV;
        if (!cvmOk) {
            finish(EMV_ACTION_AAC);
        } else if (flowType != EMV_FLOWTYPE_ECASH
                && (card.cvm == EMV_CVMFLAG_ONLINEPIN || amount > Long.parseLong(lookupOr("9F1B", "0"), 16))) {
            step = ONLINE_PROCESS;
            display(EMV_MSGID_AUTH_WAIT);
            emitData(ONLINE_PROCESS, transaction(EMV_ACTION_ARQC));
        } else {
            finish(EMV_ACTION_TC);
        }
    }

    private void finish(int acType) throws Exception {
        TransactionData data = transaction(acType);
        if (acType == EMV_ACTION_TC) {
            String aid = txn.get("4F");
            card.iccLogs.computeIfAbsent(aid, k -> new ArrayList<ICCLog>()).add(new ICCLog(txn.get("9F02"),
                    lookupOr("5F2A", null), txn.get("9A"), txn.get("9F21"), txn.get("9C")));
            if (flowType == EMV_FLOWTYPE_ECASH) {
                long before = card.ecBalance;
                card.ecBalance -= n(txn.get("9F02"));
                card.eccLogs.computeIfAbsent(aid, k -> new ArrayList<ECCLog>())
                        .add(new ECCLog(n12(before), n12(card.ecBalance), txn.get("9A"), txn.get("9F21")));
            }
        }
        display(acType == EMV_ACTION_TC ? EMV_MSGID_APPROVED : EMV_MSGID_DECLINED);
        end(EMV_RESULT_NORMAL, data);
    }

    /** Generates the application cryptogram of this type: 9F26, 9F27, 9F36, 9F37 go into the transaction. */
    private TransactionData transaction(int acType) throws Exception {
        byte[] un = new byte[4];
        random.nextBytes(un);
        txn.put("9F37", hex(un));
        txn.put("9F36", card.data(0x9F36));
        txn.put("9F27", acType == EMV_ACTION_AAC ? "00" : acType == EMV_ACTION_TC ? "40" : "80");
        txn.put("9F26", cryptogram(txn.get("9F02") + txn.get("9F36") + txn.get("9F37")));
        return new TransactionData(flowType, acType, card.cvm, card.pan, txn.get("9F02"), txn.get("9F26"));
    }

    /** ISO 9797-1 MAC algorithm 1, padding method 2, with the card's double-length 3DES key. */
    private String cryptogram(String dataHex) throws Exception {
        // In EMV the card computes the application cryptogram with a session key derived from its
        // master key. Here the device computes it with the card's 16-byte key directly, over just
        // amount, ATC and unpredictable number. For example, 6 + 2 + 4 = 12 bytes are padded with
        // 80 and zeros to 16 bytes. The last 8 bytes of the CBC output become 9F26.
        byte[] data = BytesUtil.hexString2Bytes(dataHex);
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        byte[] key = new byte[24];
        System.arraycopy(card.key, 0, key, 0, 16);
        System.arraycopy(card.key, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = cipher.doFinal(padded);
        return hex(Arrays.copyOfRange(out, out.length - 8, out.length));
    }

    private void end(int result, TransactionData data) {
        step = IDLE;
        emit(END_PROCESS, p -> {
            p.writeInt(result);
            p.writeByteArray(data == null ? new byte[0] : data.toBinary());
        });
    }

    private void display(int messageId) {
        emit(SEND_OUT, p -> {
            p.writeInt(EMV_INS_DISPLAY);
            p.writeByteArray(new byte[] {(byte) (messageId >> 8), (byte) messageId});
        });
    }

    private void emitData(int eventId, BinaryData data) {
        emit(eventId, p -> p.writeByteArray(data.toBinary()));
    }

    /** Events leave in order, on the device's own thread, to the flow's owner. */
    private void emit(int eventId, Consumer<Parcel> body) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(eventId);
        body.accept(parcel);
        byte[] event = parcel.marshall();
        parcel.recycle();
        String to = owner;
        events.execute(() -> controller.deliver(to, EVENT_ID, event));
    }

    private String caKeyId() {
        return txn.get("4F").substring(0, 10) + String.format("%02X", card.caIndex);
    }

    private Aid terminalAid(String cardAid) {
        for (Aid aid : aids.values()) {
            if (aid.partial ? cardAid.startsWith(aid.aid) : cardAid.equals(aid.aid)) {
                return aid;
            }
        }
        return null;
    }

    private Card present() {
        if (reader == 0 || reader == 1) {
            return readers[reader];
        }
        return readers[0] != null ? readers[0] : readers[1];
    }

    /** A tag's value: the transaction's, then the selected AID's, its kernel's, the universal one. */
    private String lookup(String tag) {
        List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();
        if (txn != null) {
            scopes.add(txn);
        }
        if (selected != null) {
            scopes.add(selected.tlvs);
            scopes.add(terminal(selected.kernelId));
        }
        scopes.add(terminal(0));
        for (Map<String, String> scope : scopes) {
            if (scope.containsKey(tag)) {
                return scope.get(tag);
            }
        }
        return null;
    }

    private String lookupOr(String tag, String otherwise) {
        String value = lookup(tag);
        return value == null ? otherwise : value;
    }

    private long limit(String tag, long otherwise) {
        String value = terminal(0).get(tag);
        return value == null ? otherwise : n(value);
    }

    private Map<String, String> terminal(int kernelId) {
        return terminal.computeIfAbsent(kernelId, k -> new HashMap<String, String>());
    }

    private static <T> int manage(Map<String, T> map, int action, String key, T value, int missing) {
        switch (action) {
            case EMV_FLAG_ADD:
                if (key == null) {
                    return FAIL;
                }
                map.put(key, value);
                return OK;
            case EMV_FLAG_DELETE:
                return key != null && map.remove(key) != null ? OK : missing;
            case EMV_FLAG_CLEAR:
                map.clear();
                return OK;
            default:
                return FAIL;
        }
    }

    private static String keyOf(CAPKey key) {
        return key == null ? null : key.getRid() + String.format("%02X", key.getIndex());
    }

    private static <T extends BinaryData> T read(Parcel in, T data) {
        byte[] bytes = in.createByteArray();
        if (bytes == null) {
            return null;
        }
        data.fromBinary(bytes);
        return data;
    }

    private static void reply(Parcel out, String hexValue) {
        if (hexValue == null) {
            out.writeInt(FAIL);
        } else {
            out.writeInt(OK);
            out.writeByteArray(BytesUtil.hexString2Bytes(hexValue));
        }
    }

    private static void putIf(Map<String, String> map, String tag, String value) {
        if (value != null) {
            map.put(tag, value);
        }
    }

    /** BER-TLV: tags of one or more bytes, lengths of one byte or 81/82 + length. */
    static Map<String, String> parse(byte[] data) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        int i = 0;
        while (data != null && i < data.length) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            String tag = hex(Arrays.copyOfRange(data, tagStart, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                while (count-- > 0) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                throw new IllegalArgumentException("TLV overruns its data at " + tag);
            }
            out.put(tag, hex(Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return out;
    }

    private static String hex(byte[] data) {
        return data == null ? null : BytesUtil.bytes2HexString(data);
    }

    private static long n(String digits) {
        return Long.parseLong(digits);
    }

    private static String n12(long value) {
        return String.format("%012d", value);
    }
}
