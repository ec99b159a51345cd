/*
 * Runs the PIN pad binder through its three key schemes and compares every output with values
 * computed here with javax.crypto and BouncyCastle. The three schemes are fixed slots, master key
 * by index, and master key by area with key owners. Further tests check release of the service
 * lock, work-key records, area keys never loaded, the fixed keypad layout and the SM2/SM3/SM4
 * calls. Keys are loaded as they would arrive: TMK encrypted under TLK, each work key under TMK,
 * each with its KCV. The hex and cipher helpers are shared by all of these. setUp formats the pad
 * and installs a listener that records PIN-entry events, which the PIN tests compare as whole
 * lists.
 */
package com.tormerix.services;

import static org.junit.Assert.*;

import com.pos.sdk.security.PosSecurityManager;
import com.tormerix.aidl.OnPinInputListener;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Each key scheme of the PIN pad once: load, KCV, MAC, data, track, PIN; known answers from javax.crypto, for the SM ciphers from BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {
    /**
     * Keys are 32 hex digits (16 bytes, double-length); DATA is two 8-byte blocks; TRACK is the
     * 16-digit PAN, '=', then 20 more digits, 37 characters in all.
     */
    static final String TLK = "11111111111111112222222222222222", TMK = "0123456789ABCDEFFEDCBA9876543210",
            PIK = "1A2B3C4D5E6F70811A2B3C4D5E6F7081", MAK = "89ABCDEF0123456776543210FEDCBA98",
            TDK = "F0E1D2C3B4A59687F0E1D2C3B4A59688", DATA = "0102030405060708090A0B0C0D0E0F10",
            PAN = "6225880012345678", TRACK = PAN + "=30122010000000000000";
    private PinpadBinder p;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        p = ServiceManagerTest.init().getPinpad();
        // Formatting erases every key, so each test starts from an empty pad.
        assertTrue(p.format());
        p.setOnPinInputListener(new OnPinInputListener() {
            public void onConfirm(byte[] pin, boolean noPin) { events.add("confirm " + (pin == null ? null : new String(pin))); }
            public void onPinpadShow(byte[] keys) { events.add("show " + keys.length); }
            public void onInput(int count, int keyCode) { events.add("input " + count); }
            public void onCancel() { events.add("cancel"); }
            public void onError(int errorCode) { events.add("error " + errorCode); }
        });
    }

    /**
     * Two hex digits per byte. An odd-length string drops its last digit because the length is
     * halved with integer division; a non-hex digit makes parseInt throw.
     */
    static byte[] b(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Upper-case, two digits per byte, the same form the binder's hex results are compared in.
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** DES (8-byte key) or 3DES (16-byte key, K1 K2 K1), "ECB" or "CBC" with a zero IV. */
    static byte[] cipher(String mode, byte[] key, byte[] data, int op) throws Exception {
        String alg = key.length == 8 ? "DES" : "DESede";
        Cipher c = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
        // A 16-byte key becomes 24 bytes by appending its first 8 bytes (the first 16 hex digits),
        // so DESede runs as K1 K2 K1.
        byte[] k = key.length == 8 ? key : b(hex(key) + hex(key).substring(0, 16));
        if (mode.equals("CBC")) c.init(op, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
        else c.init(op, new SecretKeySpec(k, alg));
        // NoPadding: the data must be a multiple of 8 bytes or doFinal throws.
        return c.doFinal(data);
    }

    /** 3DES ECB (double-length key). */
    static String enc(String key, String data) throws Exception {
        return hex(cipher("ECB", b(key), b(data), Cipher.ENCRYPT_MODE));
    }

    static String kcv(String key) throws Exception {
        // KCV: the key encrypts one zero block and the first 8 hex digits (4 bytes) are kept.
        return enc(key, "0000000000000000").substring(0, 8);
    }

    /** The track as the PIN pad formats it (length first, zero-padded to 8-byte blocks), encrypted. */
    static String track(String key) throws Exception {
        // Example: '=' becomes 'D', keeping 37 characters. Prefixing "37" gives 39. Then 39 % 16 =
        // 7, and (16 - 7) % 16 = 9 zeros, giving 48 hex digits, or three 8-byte blocks. The outer
        // % 16 adds no zeros when the length is already a multiple of 16.
        String s = TRACK.replace('=', 'D');
        s = s.length() + s;
        return enc(key, s + "0000000000000000".substring(0, (16 - s.length() % 16) % 16));
    }

    static String pinBlock(String key) throws Exception {
        // ISO 9564 format 0: PIN length 04, PIN 1234, F filler, XORed with 0000 and the 12 PAN
        // digits before the check digit. For this PAN, substring(3, 15) is 588001234567.
        byte[] pin = b("041234FFFFFFFFFF"), pan = b("0000" + PAN.substring(3, 15));
        for (int i = 0; i < 8; i++) pin[i] ^= pan[i];
        return enc(key, hex(pin));
    }

    @Test
    public void firstGenerationSlots() throws Exception {
        assertTrue(p.loadProtectKey(TLK));
        // A KCV that does not match the decrypted master key is refused; the same ciphertext with
        // the right KCV is then accepted.
        assertFalse(p.loadMainKeyWithKcv(enc(TLK, TMK), "00000000"));
        assertTrue(p.loadMainKeyWithKcv(enc(TLK, TMK), kcv(TMK)));
        assertFalse(p.loadPinKey(enc(TMK, PIK), "00000000"));
        assertTrue(p.loadPinKey(enc(TMK, PIK), kcv(PIK)));
        assertTrue(p.loadMacKey(enc(TMK, MAK), kcv(MAK)));
        // A null KCV is accepted for the data key.
        assertTrue(p.loadTDKey(enc(TMK, TDK), null));
        // X9.9: 3DES CBC-MAC
        byte[] cbc = cipher("CBC", b(MAK), b(DATA), Cipher.ENCRYPT_MODE);
        // Mode 0 gives the last CBC block, bytes 8 to 15 of the two-block output.
        assertEquals(hex(Arrays.copyOfRange(cbc, 8, 16)), p.calcMAC(DATA, 0));
        // Key index 2 selects TDK here; decryptData turns the binder's own ciphertext back into
        // DATA.
        assertEquals(enc(TDK, DATA), p.encryptData(2, DATA));
        assertEquals(DATA, p.decryptData(2, enc(TDK, DATA)));
        assertEquals(track(TDK), p.encryptMagTrack(TRACK));
        // 8 random bytes come back as 16 hex digits.
        assertEquals(16, p.getRandom(8).length());
        // Allowed PIN lengths 4 and 6. Entering 1234 gives one show event with 12 keys, one input
        // event per digit with the running count, then the PIN block under PIK as the confirmed
        // value.
        p.inputOnlinePin(PAN, new byte[]{4, 6});
        PosSecurityManager.getDefault().enterPin("1234");
        assertEquals(List.of("show 12", "input 1", "input 2", "input 3", "input 4", "confirm " + pinBlock(PIK)), events);
        // Formatting here also drops the master key loaded above.
        assertTrue(p.format());
        assertFalse(p.loadMacKey(enc(TMK, MAK), kcv(MAK))); // no master key left
    }

    @Test
    public void perMasterKeyScheme() throws Exception {
        assertTrue(p.loadProtectKeyNew(TLK));
        // Loading again with the same key still succeeds.
        assertTrue(p.loadProtectKeyNew(TLK)); // a transfer key already there: the pad formats and loads again
        // Master key index 3; every key below is loaded under and used through that index.
        assertFalse(p.loadMainKeyWithKcvNew(3, enc(TLK, TMK), "00000000"));
        assertTrue(p.loadMainKeyWithKcvNew(3, enc(TLK, TMK), kcv(TMK)));
        assertTrue(p.loadPinKeyNew(3, enc(TMK, PIK), kcv(PIK)));
        assertTrue(p.loadMacKeyNew(3, enc(TMK, MAK), kcv(MAK)));
        assertTrue(p.loadTDKeyNew(3, enc(TMK, TDK), kcv(TDK)));
        // X9.19: single-DES CBC with the left half, then decrypt right, encrypt left
        byte[] l = b(MAK.substring(0, 16)), r = b(MAK.substring(16));
        // The last 8 bytes of the single-DES CBC over both blocks with the left half.
        byte[] last = Arrays.copyOfRange(cipher("CBC", l, b(DATA), Cipher.ENCRYPT_MODE), 8, 16);
        byte[] mac = cipher("ECB", l, cipher("ECB", r, last, Cipher.DECRYPT_MODE), Cipher.ENCRYPT_MODE);
        // Mode 1 selects this X9.19 MAC.
        assertEquals(hex(mac), p.calcMACNew(3, DATA, 1));
        assertEquals(enc(TDK, DATA), p.encryptDataNew(3, 2, DATA));
        assertEquals(DATA, p.decryptDataNew(3, 2, enc(TDK, DATA)));
        assertEquals(track(TDK), p.encryptMagTrackNew(3, TRACK));
        // Only length 4 is allowed; entering nothing gives no input events and a null PIN in
        // onConfirm.
        p.inputOnlinePinNew(3, PAN, new byte[]{4});
        PosSecurityManager.getDefault().enterPin("");
        assertEquals(List.of("show 12", "confirm null"), events);
    }

    @Test
    public void perAreaSchemeWithKeyOwners() throws Exception {
        // This app's own package name, the owner that deleteKeyOwner removes below.
        String me = "com.pelnora.bossapp";
        // Area 2 and master key 5 carry every key in this test.
        assertTrue(p.loadProtectKeyByArea(2, TLK));
        assertTrue(p.loadMainKeyWithKcvByArea(2, 5, enc(TLK, TMK), kcv(TMK)));
        assertFalse(p.loadPinKeyByArea(2, 5, enc(TMK, PIK), "00000000"));
        assertTrue(p.loadPinKeyByArea(2, 5, enc(TMK, PIK), kcv(PIK)));
        assertTrue(p.loadMacKeyByArea(2, 5, enc(TMK, MAK), kcv(MAK)));
        assertTrue(p.loadTDKeyByArea(2, 5, enc(TMK, TDK), kcv(TDK)));
        byte[] x = b(DATA.substring(0, 16)), y = b(DATA.substring(16));
        // Mode 2 MAC: the two halves of DATA are XORed, then 3DES-encrypted under MAK. Here 01^09
        // through 07^0F each give 08 and 08^10 gives 18, so x is 0808080808080818.
        for (int i = 0; i < 8; i++) x[i] ^= y[i];
        assertEquals(enc(MAK, hex(x)), p.calcMACByArea(2, 5, DATA, 2));
        // In the area calls, type 1 selects PIK and type 2 selects TDK.
        assertEquals(enc(PIK, DATA), p.encryptDataByArea(2, 5, 1, DATA));
        assertEquals(DATA, p.decryptDataByArea(2, 5, 2, enc(TDK, DATA)));
        assertEquals(track(TDK), p.encryptMagTrackByArea(2, 5, TRACK));
        p.inputOnlinePinByArea(2, 5, PAN, new byte[]{4});
        // Cancelling the entry gives a cancel event after the keypad is shown, with no confirm.
        PosSecurityManager.getDefault().cancelPin();
        assertEquals(List.of("show 12", "cancel"), events);
        // the PIN key now belongs to another app only: this app may no longer use it
        assertTrue(p.addKeyOwner(2, 5, 3, "com.other.app"));
        assertTrue(p.deleteKeyOwner(2, 5, 3, me));
        assertFalse(p.OwnerPermission(2, 5, 3));
        assertNull(p.encryptDataByArea(2, 5, 1, DATA));
        // The MAC key's owners were not changed, so this app still gets a MAC.
        assertNotNull(p.calcMACByArea(2, 5, DATA, 2));
        assertTrue(p.deleteKeyOwner(2, 5, 4, me));
        assertTrue(p.OwnerPermission(2, 5, 4)); // no owner left: anyone may
    }

    /** Whether another thread may take the service lock now (it frees it again). */
    static boolean lockFree() throws Exception {
        // A one-element array carries the result out of the lambda; join waits for the thread, so
        // got[0] is set before it is read.
        boolean[] got = new boolean[1];
        // getService fails on the other thread while the binder still holds the lock; the thread
        // frees the lock again so the next binder call is not blocked.
        Thread t = new Thread(() -> { got[0] = ServiceLock.getService(); ServiceLock.freeService(); });
        t.start();
        t.join();
        return got[0];
    }

    @Test
    public void eachLockedCallFreesTheServiceLock() throws Exception {
        assertTrue(p.loadMainKey(TMK));
        assertTrue(p.loadWorkKey(1, 3, 1, enc(TMK, PIK), kcv(PIK)));
        assertTrue(lockFree());
        // A malformed key is refused, and the lock must be released on that failing path too.
        assertFalse(p.loadWorkKey(1, 3, 1, "ABC", null));
        assertTrue(lockFree());
        // Results are ignored: these calls, in every overload and mode, only have to release the
        // lock.
        p.calcMAC(DATA, 3);
        p.calcMAC(b(DATA), 5);
        p.calcMAC(DATA, 5, 2);
        p.calcMACNew(3, DATA, 3);
        assertTrue(lockFree());
        p.encryptMagTrack(TRACK);
        p.encryptMagTrack(TRACK, 6);
        p.encryptMagTrackNew(3, TRACK);
        assertTrue(lockFree());
        p.getEncryptedUniqueCode("0011", "2233");
        assertTrue(lockFree());
        // Both master-key loaders reject index 11 and still leave the lock free afterwards.
        assertFalse(p.loadMainKeyWithKcvNew(11, TMK, null)); // master keys 1 to 10 only
        assertFalse(p.loadMainKeyWithKcvSM4New(11, TMK, null));
        assertTrue(lockFree());
    }

    @Test
    public void workKeyRecordsReportTheirLoad() throws Exception {
        // Each record is its tag, the key under TMK and 08, followed by the key's full encryption
        // of a zero block as its check value.
        String zero = "0000000000000000", pik = "9810" + enc(TMK, PIK) + "08"; // tag, key, check value
        assertTrue(p.loadMainKey(TMK));
        // Two records back to back, PIN key then MAC key, each with a correct check value.
        assertTrue(p.loadWorkKey(pik + enc(PIK, zero) + "9910" + enc(TMK, MAK) + "08" + enc(MAK, zero)));
        // A zero check value on the MAC record makes the whole load fail.
        assertFalse(p.loadWorkKey(pik + enc(PIK, zero) + "9910" + enc(TMK, MAK) + "08" + zero));
        // A PIN record with no check value after it is refused.
        assertFalse(p.loadWorkKey(pik));
    }

    @Test
    public void areaKeyNeverLoadedGivesNoResult() throws Exception {
        assertTrue(p.loadProtectKeyByArea(2, TLK));
        assertTrue(p.loadMainKeyWithKcvByArea(2, 5, enc(TLK, TMK), kcv(TMK)));
        // Only the protect and master keys exist in the area, so the MAC, data and track calls
        // return null instead of a result.
        assertNull(p.calcMACByArea(2, 5, DATA, 2));
        assertNull(p.encryptDataByArea(2, 5, 1, DATA));
        assertNull(p.encryptMagTrackByArea(2, 5, TRACK));
    }

    @Test
    public void fixedKeypadLayoutKeepsEachKeysPlace() throws Exception {
        // The finally block cancels the pending PIN entry and sets random mode back even when an
        // assertion fails.
        p.setPinpadMode(PinpadBinder.MODE_FIXED);
        try {
            p.inputOnlinePin(PAN, new byte[]{4}); // the pad's keys come in the order shown: 1-9, a function key, 0, enter
            // 12 keys times 8 bytes; every byte of a key's entry holds its index, 0 for the first
            // key through 11 for enter.
            byte[] layout = new byte[96]; // 8 bytes of coordinates per key shown
            for (int i = 0; i < layout.length; i++) layout[i] = (byte) (i / 8);
            p.setPinpadLayout(layout);
            // The binder must hand the layout to the security manager unchanged.
            assertArrayEquals(layout, PosSecurityManager.getDefault().keyLayout);
        } finally {
            PosSecurityManager.getDefault().cancelPin();
            p.setPinpadMode(PinpadBinder.MODE_RANDOM);
        }
    }

    /** SM4 ECB (BouncyCastle). */
    static String sm4(String key, String data) {
        SM4Engine e = new SM4Engine();
        e.init(true, new KeyParameter(b(key)));
        byte[] in = b(data), out = new byte[in.length];
        // SM4 works on 16-byte blocks; a trailing partial block makes processBlock throw, so data
        // must be a multiple of 32 hex digits.
        for (int i = 0; i < in.length; i += 16) e.processBlock(in, i, out, i);
        return hex(out);
    }

    @Test
    public void nationalCiphers() throws Exception {
        String zero = "0".repeat(32); // KCV: SM4 of a zero block
        // The SM4 master key at index 3 is loaded in clear with the first 8 hex digits of its KCV.
        assertTrue(p.loadMainKeyWithKcvSM4New(3, TMK, sm4(TMK, zero).substring(0, 8)));
        // The MAC key is given as SM4 under TMK; a zero KCV is refused.
        assertFalse(p.loadMacKeySM4New(3, sm4(TMK, MAK), "00000000"));
        assertTrue(p.loadMacKeySM4New(3, sm4(TMK, MAK), sm4(MAK, zero).substring(0, 8)));
        CBCBlockCipherMac cbc = new CBCBlockCipherMac(new SM4Engine()); // the first 8 bytes of the last block
        cbc.init(new KeyParameter(b(MAK)));
        // DATA followed by TDK is 32 bytes, two full SM4 blocks, so the MAC needs no padding.
        byte[] data = b(DATA + TDK), mac = new byte[8];
        cbc.update(data, 0, data.length);
        cbc.doFinal(mac, 0);
        // Mode 0 under the SM4 master key yields this CBC MAC.
        assertEquals(hex(mac), p.calcMACNew(3, DATA + TDK, 0));
        // a data key under master key 3, with its KCV
        assertTrue(p.LoadKeySM4(2, 3, 5, 7, 16, b(sm4(TMK, TDK)), 1, b(sm4(TDK, zero))));
        // Index 7 is where the data key was stored, and the SM4 data calls read it from there.
        assertEquals(sm4(TDK, DATA), p.encryptDataSM4(7, DATA));
        assertEquals(DATA, p.decryptDataSM4(7, sm4(TDK, DATA)));
        // The expected SM3 digest of the three bytes abc.
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                hex(p.GM_SM3_Digest("abc".getBytes()).buffer));
        byte[] d = b("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8"), msg = b(DATA);
        // Public key d·G on sm2p256v1; the uncompressed encoding starts with a 0x04 byte, so
        // copying bytes 1 to 64 leaves the 64-byte X and Y.
        byte[] pub = Arrays.copyOfRange(GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, d))
                .normalize().getEncoded(false), 1, 65);
        byte[] sig = p.GM_SM2_Sign(msg, d).buffer;
        assertTrue(p.GM_SM2_Verify(msg, pub, sig));
        // Flipping one bit in the last byte of the signature must make verification fail.
        sig[63] ^= 1;
        assertFalse(p.GM_SM2_Verify(msg, pub, sig));
        // Encrypting to pub and decrypting with d must return DATA.
        assertEquals(DATA, hex(p.GM_SM2_Decrypt(p.GM_SM2_Encrypt(msg, pub).buffer, d).buffer));
    }
}
