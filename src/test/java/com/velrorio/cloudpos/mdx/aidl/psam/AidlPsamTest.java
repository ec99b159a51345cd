/*
 * Wraps a PSAM reader service in its AIDL proxy and drives a card in slot 1 through reset, APDUs
 * and close. The card is inserted with an ATR and a 16-byte key. The test checks that reset and
 * APDUs need open first, that an empty slot resets to null, that a challenge command returns data
 * plus status, and that an encrypt command matches 3DES under the slot key. After close, APDUs and
 * ETU settings are refused.
 */
package com.velrorio.cloudpos.mdx.aidl.psam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrorio.cloudpos.mdx.service.PsamReaderService;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidlPsamTest {
    @Test
    public void openResetApduEtuCloseThroughTheProxy() throws Exception {
        byte[] atr = {0x3B, 0x6C, 0x00, 0x02, 0x10, 0x10};
        // 16 ASCII bytes, used as a double-length 3DES key.
        byte[] key = "0123456789ABCDEF".getBytes("US-ASCII");
        PsamReaderService service = new PsamReaderService();
        service.insert(1, atr, key);
        AidlPsam psam = AidlPsam.Stub.asInterface(service);
        assertNotSame(service, psam); // a Proxy: every call below is marshalled through Parcels

        assertNull(psam.reset(1)); // not opened yet
        assertTrue(psam.open());
        assertTrue(psam.setETU((byte) 0x40));
        assertNull(psam.reset(2)); // empty slot
        assertArrayEquals(atr, psam.reset(1));
        byte[] challenge = psam.apduComm(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08});
        // Eight challenge bytes followed by the two status bytes, 9000.
        assertEquals(10, challenge.length);
        assertEquals("9000", String.format("%02X%02X", challenge[8], challenge[9]));
        byte[] block = "8 bytes!".getBytes("US-ASCII");
        // The 8 data bytes are encrypted with the slot's key; the first 8 bytes of the answer are
        // the ciphertext.
        byte[] crypt = psam.apduComm(new byte[] {(byte) 0x80, (byte) 0xFA, 0x00, 0x00, 0x08,
                block[0], block[1], block[2], block[3], block[4], block[5], block[6], block[7]});
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // copyOf pads to 24 bytes with zeros, then the first 8 key bytes fill bytes 16 to 23,
        // giving K1 K2 K1.
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        assertArrayEquals(des.doFinal(block), Arrays.copyOf(crypt, 8));
        // This instruction is not supported: the answer is only the status 6D00.
        assertArrayEquals(new byte[] {0x6D, 0x00}, psam.apduComm(new byte[] {0x00, 0x20, 0x00, 0x00}));
        assertTrue(psam.close());
        // After close, APDUs return null and ETU changes fail.
        assertNull(psam.apduComm(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        assertFalse(psam.setETU((byte) 0x40));
    }
}
