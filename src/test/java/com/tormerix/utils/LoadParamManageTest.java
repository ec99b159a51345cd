/*
 * Loads the default AID and CA key tables into the EMV core and checks fields of the first entry
 * of each. Malformed TLV is fed to both parsers. Exception-file BINs are added and cleared. core
 * and load are singletons shared by all tests.
 */
package com.tormerix.utils;

import static org.junit.Assert.*;

import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadParamManageTest {
    private final PosEmvCoreManager core = PosEmvCoreManager.getDefault();
    private final LoadParamManage load = LoadParamManage.getInstance();

    @Test
    public void defaultAidsAndCaKeysLoadIntoTheEmvCore() {
        load.DeleteAllTerParamFile();
        load.writeAid();
        load.writeCapk();
        // writeAid puts four applications into the core, the first with this AID, TAC and CVM
        // limit.
        assertEquals(4, core.apps.size());
        assertEquals("A000000333010101", BCDHelper.bcdToString(core.apps.get(0).AID, 0, core.apps.get(0).AidLen));
        assertEquals("D84004F800", BCDHelper.bcdToString(core.apps.get(0).TACOnline, 0, 5));
        assertEquals(100000, core.apps.get(0).TermDoCvmMoneyLimit);
        assertEquals(2, core.capks.size()); // the core took both: their check sums match
        // The first CA key has a 128-byte modulus and expires at the BCD date shown.
        assertEquals(128, core.capks.get(0).ModulLen);
        assertEquals("301231", BCDHelper.bcdToString(core.capks.get(0).ExpDate, 0, 3));
        // Both loads set the matching init flags in GlobalTransData.
        assertTrue(GlobalTransData.getInstance().getAidInit() && GlobalTransData.getInstance().getCapkInit());
    }

    @Test
    public void malformedTlvRefused() {
        byte[] cut = {(byte) 0xDF, 0x01, 0x01, 0x00, (byte) 0x9F}; // ends inside a tag
        // Both parsers return -1 for TLV that ends inside a tag.
        assertEquals(-1, load.LoadAIDParam(cut, cut.length));
        assertEquals(-1, load.LoadCAPKParam(cut, cut.length));
    }

    @Test
    public void exceptionFileBins() {
        // The 15-byte input gives two exception-file entries, each read as 12 BCD bytes.
        assertEquals(0, load.LoadBINParam("066225880562258".getBytes(), 15, true));
        assertEquals(2, core.exceptionFile.size());
        assertEquals("622588000000000000000003", BCDHelper.bcdToString(core.exceptionFile.get(0), 0, 12));
        assertEquals("622500000000000000000002", BCDHelper.bcdToString(core.exceptionFile.get(1), 0, 12));
        // Input too short for an entry returns -1.
        assertEquals(-1, load.LoadBINParam("99".getBytes(), 2, true));
        load.DelExceptionFile();
        assertTrue(core.exceptionFile.isEmpty());
    }
}
