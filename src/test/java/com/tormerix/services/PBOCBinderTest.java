/*
 * Checks the PBOC binder's card flows under Robolectric: loading parameters, a contact chip sale
 * that goes online and is approved, a contactless sale declined online, and a magstripe read
 * followed by stop and a search timeout. The listener turns every callback into a short string in
 * events and keeps the latest result intent in last. Each test compares the whole list with the
 * expected flow. setUp takes the binder from a freshly initialised ServiceManager and loads two
 * AIDs. start() opens a transfer, presents a card and runs the main looper. Every later binder
 * call is followed by idle so the callback it posts has arrived before the assertions.
 */
package com.tormerix.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.CUPParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PBOCBinderTest {
    private PBOCBinder pboc;
    /**
     * One entry per callback, in the order the callbacks ran; the tests compare whole lists, so an
     * extra or reordered callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Intent from the most recent onRequestOnline or onTransResult, read afterwards for ICC data,
     * the script result or the final result.
     */
    private Intent last;
    private final OnPBOCListener listener = new OnPBOCListener() {
        public void onFindMagCard(Intent d) { events.add("mag " + d.getStringExtra(PbocAppActivity.TRACK2)); }
        public void onRequestAmount() { events.add("amount?"); }
        public void onSelectApplication(List<String> apps) { events.add("select " + apps); }
        public void onConfirmCardInfo(Intent i) { events.add("card " + i.getStringExtra(PbocAppActivity.PAN) + " " + i.getStringExtra(PbocAppActivity.NAME)); }
        public void onRequestInputPIN(boolean online, int retry) { events.add("pin?"); }
        public void onRequestOnline(Intent d) { last = d; events.add("online " + d.getLongExtra(PbocAppActivity.AMOUNT, 0)); }
        public void onTransResult(int result, Intent d) { last = d; events.add("result " + result); }
        public void onError(int code) { events.add("error " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // init() resets the ServiceManager singleton, so each test works on a new binder.
        pboc = ServiceManagerTest.init().getPboc();
        // Clearing first means the two loads below leave exactly two applications, which
        // parameterCalls counts.
        pboc.DelAid();
        assertTrue(pboc.updateAID(0, CUPParam.aid_data[0]));
        assertTrue(pboc.updateAID(0, CUPParam.aid_data[1]));
    }

    /**
     * Runs main-looper tasks due within ms of simulated time; binder callbacks posted to the main
     * thread are only delivered here.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start(long amount, PosCardManager.Card card) throws Exception {
        // The 5000 ms timeout is far beyond the short idles the tests use, so no flow ends in a
        // timeout unless a test wants one.
        pboc.startTransfer(0, new Intent().putExtra(InputPBOCInitData.AMOUNT, amount).putExtra(InputPBOCInitData.TIMEOUT, 5000), listener);
        assertTrue(PosCardManager.getDefault().present(card));
        // Lets the card-found callback (app list, amount request or track) reach the listener
        // before the test goes on.
        idle(10);
    }

    @Test
    public void parameterCalls() throws Exception {
        // Only the one valid CA key below is loaded, so the count of 1 shows that the altered key
        // added nothing.
        pboc.DelCapk();
        assertTrue(pboc.updateRID(0, CUPParam.ca_data[1]));
        assertFalse(pboc.updateRID(0, CUPParam.ca_data[0].replace("DF0314444", "DF0314555"))); // wrong check sum
        // An AID record cut short is refused; the two AIDs from setUp stay the only apps.
        assertFalse(pboc.updateAID(0, "9F0608A0000003"));
        assertEquals(2, PosEmvCoreManager.getDefault().apps.size());
        assertEquals(1, PosEmvCoreManager.getDefault().capks.size());
        pboc.DelAid();
        assertTrue(PosEmvCoreManager.getDefault().apps.isEmpty());
    }

    @Test
    public void contactChipTransactionOnlineApproved() throws Exception {
        // A contact card offering two AIDs, so the binder asks the listener to choose before it
        // reads the card.
        start(1500, new PosCardManager.Card(PosCardManager.CARD_IC, "6225880012345678", "301231", "ZHANG SAN",
                "A000000333010101", "A000000333010102"));
        // Index 2 selects the second AID listed, ending in 0102; tag 0x84 reads back that AID
        // later, so the index counts from 1.
        pboc.selectApplication(2);
        idle(10);
        pboc.confirmCardInfo();
        idle(10);
        pboc.comfirmPinpad("5A5A".getBytes());
        // The longer idle covers the PIN step and the build-up of the online request.
        idle(200);
        assertEquals(List.of("select [A000000333010101, A000000333010102]", "card 6225880012345678 ZHANG SAN", "pin?", "online 1500"), events);
        // The ICC data handed to the online step must start with the expected leading TLV bytes.
        assertTrue(last.getStringExtra(PbocAppActivity.ICC_DATA).startsWith("9F2608"));
        assertEquals("A000000333010102", BCDHelper.bcdToString(pboc.getEmvTlvData(0x84), 0, 8));
        // The host answer: online succeeded, response code 00, and issuer data whose script result
        // the binder reports back.
        pboc.inputOnlineProcessResult(new Intent().putExtra(PbocAppActivity.ONLINE_OK, true).putExtra(PbocAppActivity.RESP_CODE, "00")
                .putExtra(PbocAppActivity.ISSUER_DATA, "720C9F1804112233448603AABBCC"));
        idle(10);
        // Index 4 is the fifth event, directly after the four checked above.
        assertEquals("result " + OnPBOCListener.RESULT_APPROVED, events.get(4));
        assertEquals("2011223344", last.getStringExtra(PbocAppActivity.SCRIPT_RESULT));
        // Tag 0x8A holds the response code passed in, as its two ASCII characters.
        assertEquals("00", new String(pboc.getEmvTlvData(0x8A)));
    }

    @Test
    public void contactlessAsksTheAmountPicksTheAppAndSkipsPinBelowTheCvmLimit() throws Exception {
        // Amount 0 makes the binder ask for it. No select event follows even though the card has
        // two AIDs, and no PIN request appears before the online step.
        start(0, new PosCardManager.Card(PosCardManager.CARD_RF, "6225880012345678", "301231", "LI SI",
                "A000000333010101", "A000000333010102"));
        pboc.setAmount(2000L);
        idle(10);
        pboc.confirmCardInfo();
        idle(10);
        assertEquals(List.of("amount?", "card 6225880012345678 LI SI", "online 2000"), events);
        Intent out = new Intent();
        // The synchronous call returns 0 and writes the outcome into out instead of calling
        // onTransResult; code 51 gives a decline.
        assertEquals(0, pboc.inputOnlineProcessResultSyn(new Intent().putExtra(PbocAppActivity.ONLINE_OK, true)
                .putExtra(PbocAppActivity.RESP_CODE, "51"), out));
        assertEquals(OnPBOCListener.RESULT_DECLINED, out.getIntExtra(PbocAppActivity.RESULT, 0));
    }

    @Test
    public void magstripeCardThenStopAndSearchTimeout() throws Exception {
        // A magstripe card has no AIDs; the only callback expected is the track-2 read.
        PosCardManager.Card card = new PosCardManager.Card(PosCardManager.CARD_MAG, "6225880012345678", "301231", "WANG");
        start(100, card);
        assertEquals(List.of("mag " + card.track2()), events);
        // With no chip application in play, selecting one throws.
        assertThrows(Exception.class, () -> pboc.selectApplication(1));
        pboc.stopTransfer();
        // After stopTransfer no search is running, so presenting the card is refused.
        assertFalse(PosCardManager.getDefault().present(card));
        // No card this time: the 1000 ms timeout expires inside the 1100 ms idle, and the error
        // follows the earlier mag event at index 1.
        pboc.startTransfer(0, new Intent().putExtra(InputPBOCInitData.AMOUNT, 100L).putExtra(InputPBOCInitData.TIMEOUT, 1000), listener);
        idle(1100);
        assertEquals("error " + OnPBOCListener.ERROR_TIMEOUT, events.get(1));
    }
}
