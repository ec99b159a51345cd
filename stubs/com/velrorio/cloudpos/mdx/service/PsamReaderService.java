// Stand-in for the terminal vendor's PSAM card reader service (part of the vendor's device service,
// not served by any registry). It answers the AidlPsam calls from a PSAM put in one of its slots:
// open, reset (the card's ATR), APDUs (GET CHALLENGE, SELECT, and DES encryption with the card's
// 3DES key, computed with javax.crypto), setETU, close; and it records every call it was given.
package com.velrorio.cloudpos.mdx.service;

import android.os.IInterface;

import com.velrorio.cloudpos.mdx.aidl.psam.AidlPsam;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PsamReaderService extends AidlPsam.Stub {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};
    private static final byte[] SW_CLA_NOT_SUPPORTED = {0x6E, 0x00};

    private final Map<Integer, byte[][]> slots = new HashMap<Integer, byte[][]>();
    private final List<String> calls = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private boolean open;
    private byte[][] active;

    /** Puts a PSAM with this ATR and 16-byte 3DES key in a slot. */
    public synchronized void insert(int slot, byte[] atr, byte[] key) {
        slots.put(slot, new byte[][] {atr, key});
    }

    /** The calls given so far, e.g. "open", "reset 1", "apdu 0084000008". */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** The reader lives in the device service's process: clients always go through a Proxy. */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public synchronized boolean open() {
        calls.add("open");
        open = true;
        return true;
    }

    @Override
    public synchronized boolean close() {
        calls.add("close");
        boolean wasOpen = open;
        open = false;
        active = null;
        return wasOpen;
    }

    /** Powers the card in the slot up; null when the reader is closed or the slot empty. */
    @Override
    public synchronized byte[] reset(int slotID) {
        calls.add("reset " + slotID);
        active = open ? slots.get(slotID) : null;
        return active == null ? null : active[0].clone();
    }

    @Override
    public synchronized boolean setETU(byte bEtu) {
        calls.add("setETU " + (bEtu & 0xFF));
        return open;
    }

    /** The card's answer with its status word; null without a powered card. */
    @Override
    public synchronized byte[] apduComm(byte[] apduIn) {
        calls.add("apdu " + (apduIn == null ? "null" : hex(apduIn)));
        if (!open || active == null || apduIn == null) {
            return null;
        }
        if (apduIn.length < 4) {
            return SW_WRONG_LENGTH;
        }
        int cla = apduIn[0] & 0xFF;
        int ins = apduIn[1] & 0xFF;
        if (cla == 0x00 && ins == 0x84) { // GET CHALLENGE
            int le = apduIn.length == 5 ? apduIn[4] & 0xFF : -1;
            if (le != 4 && le != 8) {
                return SW_WRONG_LENGTH;
            }
            byte[] challenge = new byte[le];
            random.nextBytes(challenge);
            return concat(challenge, SW_OK);
        }
        if (cla == 0x00 && ins == 0xA4) { // SELECT
            return SW_OK;
        }
        if (cla == 0x80 && ins == 0xFA) { // DES CRYPT: encrypt the data with the card's key
            int lc = apduIn.length > 4 ? apduIn[4] & 0xFF : 0;
            if (lc == 0 || lc % 8 != 0 || apduIn.length < 5 + lc) {
                return SW_WRONG_LENGTH;
            }
            return concat(encrypt(Arrays.copyOfRange(apduIn, 5, 5 + lc)), SW_OK);
        }
        return cla == 0x00 || cla == 0x80 ? SW_INS_NOT_SUPPORTED : SW_CLA_NOT_SUPPORTED;
    }

    private byte[] encrypt(byte[] data) {
        byte[] key = new byte[24];
        System.arraycopy(active[1], 0, key, 0, 16);
        System.arraycopy(active[1], 0, key, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
