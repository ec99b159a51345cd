/*
 * Tests the EMV kernel singleton against the EMV device that MasterController provides, from
 * parameter management to whole transaction flows. For a flow, run() inserts a card if one is
 * given and starts the kernel with the Events handler. settle() then idles the main looper until
 * the flow ends or waits for a card. Each handler call adds a short string to the handler's list
 * and, for most steps, signals the kernel to go on. Tests compare those strings with the expected
 * step sequence and then read the handler's last TransactionData or the kernel's tags. The kernel,
 * device and handler are shared fields, and a test that runs a second flow replaces the handler.
 */
package com.landicorp.android.eptapi.emv.kernel;

import static com.landicorp.android.eptapi.emv.kernel.EMVKernel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.landicorp.android.eptapi.card.InsertDriver;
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
import com.landicorp.android.eptapi.service.EmvDevice;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMVKernelTest {
    /**
     * The key every card built here carries; the same bytes serve both the PBOC card and the other
     * card.
     */
    private static final byte[] CARD_KEY = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final String SMALL = "9F0206000000000100"; // 1.00, under the 100.00 floor limit
    private static final String LARGE = "9F0206000000020000"; // 200.00
    private EmvDevice device;
    private EMVKernel kernel;
    /**
     * Replaced before a second flow in the same test so its event list starts empty.
     */
    private Events events = new Events();

    @Before
    public void setUp() {
        // The controller is started before getEmvDevice, so device is the one the kernel uses.
        MasterController.getInstance().start(RuntimeEnvironment.getApplication());
        device = MasterController.getInstance().getEmvDevice();
        kernel = EMVKernel.getInstance();
    }

    @Test
    public void initEmvLoadsTheTerminalConfig() {
        EMVConfig config = new EMVConfig();
        config.setTerminalType("22");
        config.setCountryCode("0156");
        // The config's terminal type and country code are read back under tags 9F35 and 9F1A.
        assertEquals(0, kernel.initEMV(config, DEBUG_MODE_AFTERTRANS));
        assertEquals("22", tlv("9F35"));
        assertEquals("0156", tlv("9F1A"));
        assertEquals(0, kernel.initEMV());
    }

    @Test
    public void managesAidsCaKeysTlvsAndDols() {
        assertEquals(0, kernel.manageAID(EMV_FLAG_ADD, EMV_KERNELID_PBOC, "A000000333", 1));
        assertEquals(0, kernel.manageAIDEx(EMV_FLAG_ADD, "A0000000031010", "03", "9F1B0400002710"));
        assertEquals(0, kernel.manageAID(EMV_FLAG_DELETE, EMV_KERNELID_PBOC, "A000000333", 1));
        // The first delete removed the AID, so the same delete now finds nothing and returns
        // EMV_RESULT_NOAPP.
        assertEquals(EMV_RESULT_NOAPP, kernel.manageAID(EMV_FLAG_DELETE, EMV_KERNELID_PBOC, "A000000333", 1));

        assertEquals(0, kernel.setCAPubKey(new CAPKey("A000000333", 3, "E1D2C3B4", "03", "301231")));
        assertEquals(0, kernel.manageCAPubKey(EMV_FLAG_ADD, new CAPKey("A000000333", 4, "A5968778", "03", "301231")));
        assertEquals(0, kernel.manageCAPubKey(EMV_FLAG_ADD, new CAPKey("A000000003", 9, "B4C3D2E1", "03", "301231")));
        assertEquals(0, kernel.updateCAIndexList("A000000333", new int[] {4}));
        assertEquals(0, kernel.manageSMCAPubKey(EMV_FLAG_ADD, new SMCAPKey("A000000333", 0x0B, "04AB", "301231"),
                new GroupParameter("FF", "FC", "28", "32", "BC", "FE")));
        assertEquals(0, kernel.manageRecCert(EMV_FLAG_ADD, new RecCert("A000000333", 3, "123456")));

        // The list holds two tag-length-value entries, 9F1A and 5F2A, each with a two-byte value
        // 0156.
        assertEquals(0, kernel.setTLVList(EMV_KERNELID_UNIVERSAL, "9F1A0201565F2A020156"));
        // Setting one tag replaces the value the list gave it, while 5F2A keeps its value from the
        // list.
        assertEquals(0, kernel.setTLV(EMV_KERNELID_UNIVERSAL, "9F1A", "0344"));
        assertEquals("0344", tlv("9F1A"));
        assertEquals("0156", tlv("5F2A"));
        assertEquals(1, kernel.setTLVList(EMV_KERNELID_UNIVERSAL, "9F1A05")); // the length overruns

        BytesBuffer dol = new BytesBuffer();
        assertEquals(0, kernel.setDOL(DOL_TYPE_DDOL, "9F3704"));
        // getDOL fills the buffer with the DOL exactly as setDOL stored it.
        assertEquals(0, kernel.getDOL(DOL_TYPE_DDOL, dol));
        assertEquals("9F3704", BytesUtil.bytes2HexString(dol.getData()));
        assertEquals(1, kernel.getDOL(DOL_TYPE_TDOL, dol)); // none set: the buffer keeps the DDOL
        assertEquals("9F3704", BytesUtil.bytes2HexString(dol.getData()));
    }

    @Test
    public void offlineApprovalGoesThroughEveryEvent() throws Exception {
        loadTerminal();
        // SMALL is under the floor limit set in loadTerminal, so no online step appears and the
        // flow ends with a TC.
        assertEquals(List.of("select A000000333010101", "final 7", "record 6212340000000001", "cvm 0",
                "out 0003", "end 0"), run(SMALL, card(EMV_CVMFLAG_NOCVM)));
        assertEquals(EMV_ACTION_TC, events.data.getAcType());
        // The transaction amount is the six-byte value of tag 9F02 from SMALL.
        assertEquals("000000000100", events.data.getAmount());
        // The cryptogram in the end data is the value the kernel keeps under tag 9F26 after the
        // flow.
        assertEquals(events.data.getCryptogram(), tlv("9F26"));
    }

    @Test
    public void onlineTransactionIsApprovedOnTheHostsAnswer() throws Exception {
        loadTerminal();
        // onOnlineProcess hands this answer to signalInNext, so the flow continues on the host's
        // reply.
        events.hostAnswer = "8A023030";
        // LARGE, 200.00, is above the 100.00 floor limit, which adds the online step and a second
        // send-out before the end.
        assertEquals(List.of("select A000000333010101", "final 7", "record 6212340000000001", "cvm 0",
                "out 001B", "online 2", "out 0003", "end 0"), run(LARGE, card(EMV_CVMFLAG_NOCVM)));
        assertEquals(EMV_ACTION_TC, events.data.getAcType());
    }

    @Test
    public void offlinePinIsAskedOnTheEventThreadAndItsResultSentBack() throws Exception {
        loadTerminal();
        events.pin = new VerifyOfflinePinResult(0, 0x9000);
        // In "pin 3 8", 3 is the index of the CA key passed to the handler and 8 is the length of
        // the card's random number; the handler returns the PIN result arranged above.
        assertEquals(List.of("select A000000333010101", "final 7", "record 6212340000000001", "cvm 1",
                "pin 3 8", "out 0003", "end 0"), run(SMALL, card(EMV_CVMFLAG_OFFLINEPIN)));
        assertEquals(EMV_ACTION_TC, events.data.getAcType());
    }

    @Test
    public void stopEndsAFlowWaitingForACard() throws Exception {
        loadTerminal();
        // With no card, the flow stops at the wait event, which does not signal the kernel to go
        // on.
        assertEquals(List.of("wait"), run(SMALL, null));
        assertEquals(0, kernel.stopEMV());
        // settle(1) waits past the existing wait event for the end that stopEMV causes.
        assertEquals(List.of("wait", "end ee07"), settle(1));
        // The end after a stop carries no transaction data.
        assertNull(events.data);
    }

    @Test
    public void readsTheIccAndEccLogsOfAnElectronicCashPurchase() throws Exception {
        loadTerminal();
        // The extra tag appended to SMALL turns this into an electronic-cash flow on a card
        // holding 100000.
        run(SMALL + "9F7A0101", card(EMV_CVMFLAG_NOCVM).ecBalance(100000));
        assertEquals(EMV_FLOWTYPE_ECASH, events.data.getFlowType());
        List<ICCLog> iccLogs = new ArrayList<>();
        List<ECCLog> eccLogs = new ArrayList<>();
        assertEquals(0, kernel.getICCLog("A000000333010101", iccLogs));
        assertEquals(0, kernel.getECCLog("A000000333010101", eccLogs));
        assertEquals("000000000100", iccLogs.get(0).getAmount());
        assertEquals(1, iccLogs.size());
        // The balance after is the balance before less the amount: 000000100000 - 000000000100 =
        // 000000099900.
        assertEquals("000000100000 000000099900",
                eccLogs.get(0).getBalanceBefore() + " " + eccLogs.get(0).getBalanceAfter());
    }

    @Test
    public void getBalanceReadsTheCardsElectronicCash() {
        BytesBuffer balance = new BytesBuffer();
        // Without a card the call fails with 1 and leaves the buffer without data.
        assertEquals(1, kernel.getBalance(balance)); // no card
        assertNull(balance.getData());
        device.insert(card(EMV_CVMFLAG_NOCVM).ecBalance(12345));
        assertEquals(0, kernel.getBalance(balance));
        assertEquals("000000012345", BytesUtil.bytes2HexString(balance.getData()));
    }

    @Test
    public void transferHandsTheFlowToAnInstalledApp() throws Exception {
        // The target package must be installed in Robolectric's package manager, or transferEMV
        // throws NameNotFoundException.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.pay";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.other.pay";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        loadTerminal();
        // The flow started here waits for a card, and that flow is what gets handed over.
        run(SMALL, null);
        assertThrows(PackageManager.NameNotFoundException.class, () -> kernel.transferEMV("com.not.installed"));
        assertEquals(0, kernel.transferEMV("com.other.pay"));
        // After the transfer the device records the other package as the owner of the flow.
        assertEquals("com.other.pay", device.owner());
        assertEquals(1, kernel.signalInNext(null)); // no longer this app's flow
        assertEquals(0, EMVKernel.getInstance("com.other.pay").stopEMV());
        // A stop from the new owner's instance clears the owner.
        assertNull(device.owner());
        // The list still ends at the wait event, so this handler got no end event after handing
        // the flow over.
        assertEquals(List.of("wait"), settle(0));
    }

    @Test
    public void endsEarlyWithoutAMatchingAidOrTheCardsCaKey() throws Exception {
        loadTerminal();
        // This card's only application has an AID the terminal has not yet been given.
        EmvDevice.Card visa = new EmvDevice.Card("4761739001010010", "301231", EMV_CVMFLAG_NOCVM, 0x92, CARD_KEY)
                .app("A0000000031010", "VISA", 1);
        // With no matching AID the flow ends before selection, and end is the only event.
        assertEquals(List.of("end ee02"), run(SMALL, visa));
        kernel.manageAID(EMV_FLAG_ADD, EMV_KERNELID_VISA, "A0000000031010", 0);
        events = new Events();
        // Once the AID is added the flow reads the record, then ends because the terminal holds a
        // CA key only under A000000333.
        assertEquals(List.of("select A0000000031010", "final 3", "record 4761739001010010", "end ee03"),
                run(SMALL, visa));
    }

    @Test
    public void declinesOnAWrongOfflinePinOrTheHostsRefusal() throws Exception {
        loadTerminal();
        events.pin = new VerifyOfflinePinResult(0, 0x63C2);
        run(SMALL, card(EMV_CVMFLAG_OFFLINEPIN));
        // The arranged PIN result makes the flow decline with an AAC.
        assertEquals(EMV_ACTION_AAC, events.data.getAcType());
        BytesBuffer tries = new BytesBuffer();
        // After the failed PIN, tag 9F17 is read from the card with a GET DATA command; its
        // one-byte value is compared as hex.
        assertEquals(0, kernel.getDataAPDU(0x9F, 0x17, tries));
        assertEquals("02", BytesUtil.bytes2HexString(tries.getData()));

        events = new Events();
        events.hostAnswer = "8A023035";
        // The eighth event sits where "end 0" stands in an approved online flow; the result is
        // still 0, and the host's refusal shows only in the AC type.
        assertEquals("end 0", run(LARGE, card(EMV_CVMFLAG_NOCVM)).get(7));
        assertEquals(EMV_ACTION_AAC, events.data.getAcType());
    }

    @Test
    public void anotherAppIsBusyWhileAFlowRuns() throws Exception {
        loadTerminal();
        run(SMALL, null);
        // While this app's flow waits for a card, another package's instance gets EMV_RESULT_BUSY
        // at once.
        assertEquals(EMV_RESULT_BUSY,
                EMVKernel.getInstance("com.other.pay").startEMV(null, new InsertDriver("USERCARD"), new Events()));
    }

    private void loadTerminal() {
        assertEquals(0, kernel.initEMV());
        kernel.manageAID(EMV_FLAG_ADD, EMV_KERNELID_PBOC, "A000000333", 1);
        kernel.setCAPubKey(new CAPKey("A000000333", 3, "E1D2C3B4", "03", "301231"));
        kernel.setTLV(EMV_KERNELID_UNIVERSAL, "9F1B", "00002710"); // floor limit 100.00
    }

    /**
     * Builds the PAN-6212 card with the given CVM flag and one application, A000000333010101,
     * which matches the AID added in loadTerminal.
     */
    private static EmvDevice.Card card(int cvm) {
        return new EmvDevice.Card("6212340000000001", "301231", cvm, 3, CARD_KEY).app("A000000333010101", "PBOC", 1);
    }

    /**
     * Fails the test if the tag is unset, since getTLV must return 0.
     */
    private String tlv(String tag) {
        BytesBuffer value = new BytesBuffer();
        assertEquals(0, kernel.getTLV(tag, value));
        return BytesUtil.bytes2HexString(value.getData());
    }

    /**
     * A null card inserts nothing, which leaves the flow waiting for one; startEMV itself must
     * return 0.
     */
    private List<String> run(String arg, EmvDevice.Card card) throws InterruptedException {
        if (card != null) {
            device.insert(card);
        }
        assertEquals(0, kernel.startEMV(arg, new InsertDriver("USERCARD"), events));
        return settle(0);
    }

    /** Runs the main looper until more than `before` events came and the last is an end or a wait. */
    private List<String> settle(int before) throws InterruptedException {
        // Up to 300 rounds of idling and 10 ms sleeps; the list is returned even if the flow never
        // settled, so the assertion on it shows how far the flow got.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = events.list.size();
            // The flow is settled when the latest event is an end or a wait and there are more
            // than before events; settle(1) after a stop needs a second event.
            if (n > before && (events.list.get(n - 1).startsWith("end") || events.list.get(n - 1).equals("wait"))) {
                break;
            }
            Thread.sleep(10);
        }
        // Returns the handler's live list, so later events keep appending to the same object.
        return events.list;
    }

    /** App code's handler: records each event and goes on to the next step. */
    private class Events implements EMVEventHandler {
        /**
         * Handler calls add to this list while settle reads it on the test thread.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * The answer onOnlineProcess hands to signalInNext; null if a test sets none.
         */
        String hostAnswer;
        /**
         * Returned as is by onVerifyOfflinePin, null unless a test arranges one.
         */
        VerifyOfflinePinResult pin;
        /**
         * Set only by onEndProcess, so it holds the last flow's end data.
         */
        TransactionData data;

        /**
         * Records the event, then signals with no data so the kernel goes on to its next step.
         */
        private void next(String event) {
            list.add(event);
            kernel.signalInNext(null);
        }

        /**
         * Records only and does not signal, which is why a flow without a card stops here.
         */
        public void onWaitCard(int flag) { list.add("wait"); }
        public void onAppSelection(boolean reselect, List<CandidateAIDInfo> c, byte[] aid) { next("select " + c.get(0).getAid()); }
        public void onFinalSelect(FinalSelectData d) { next("final " + d.getKernelId()); }
        public void onReadRecord(RecordData d) { next("record " + d.getPan()); }
        public void onCardHolderVerify(CVMData d) { next("cvm " + d.getCvm()); }

        public void onOnlineProcess(TransactionData d) {
            list.add("online " + d.getAcType());
            kernel.signalInNext(hostAnswer);
        }

        /**
         * Does not signal: the flow is over and settle stops on this event.
         */
        public void onEndProcess(int result, TransactionData d) {
            data = d;
            list.add("end " + Integer.toHexString(result));
        }

        /**
         * Records the data sent out as hex without signalling the kernel.
         */
        public void onSendOut(int ins, byte[] d) { list.add("out " + BytesUtil.bytes2HexString(d)); }
        public void onObtain(int ins, byte[] d) { list.add("obtain " + ins); }

        public VerifyOfflinePinResult onVerifyOfflinePin(int flag, byte[] iccRandom, CAPKey key) {
            list.add("pin " + key.getIndex() + " " + iccRandom.length);
            return pin;
        }
    }
}
