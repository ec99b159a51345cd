// Stand-in for the terminal vendor's PED, the PIN entry device (not served by any registry): keeps keys by
// type and index and key entries by name; key loading (clear or under a key-encryption key, with KCV),
// DES/3DES, MAC and ISO 9564-0 PIN blocks are computed with javax.crypto. A cardholder's PIN entry is
// played with enterPin/cancelPin; the listener hears the keyboard, the keys and the PIN block.
package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PosSecurityManager {
    /** Key types: transfer key, master key, PIN key, MAC key, data key, track key. */
    public static final int KEY_TLK = 1, KEY_TMK = 2, KEY_PIK = 3, KEY_MAK = 4, KEY_TDK = 5, KEY_TRK = 6;
    public static final int ALGO_DES = 0, ALGO_SM4 = 32;
    public static final int ERR_PARAM = 65221, ERR_KCV = 65222, ERR_KEY_EXISTS = 65223, ERR_NO_KEY = 65224,
            ERR_UNSUPPORTED = 65225;
    /** onError codes of PIN entry: the error, and its details (no PIN entered, cancelled). */
    public static final int PIN_ERROR = 131, PIN_EMPTY = 65231, PIN_CANCEL = 64524;

    public interface EventListener {
        void onKeyboardShow(PosSecurityManager manager, byte[] key, int second);

        void onKeyboardInput(PosSecurityManager manager, int keyCode);

        void onPedPinBlockRet(PosSecurityManager manager, int keyIndex, byte[] data);

        void onError(PosSecurityManager manager, int errorCode, int detail);
    }

    private static final PosSecurityManager instance = new PosSecurityManager();
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<String, Integer> algos = new HashMap<>();
    private final Map<String, byte[]> entries = new TreeMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    /** Recorded: the last write-key result reported to the system, the key layout, the interval. */
    public int writeKeyResult = -1, intervalTime;
    public byte[] keyLayout;
    private int pinKeyIndex = -1;
    private byte[] pinPan;

    public static PosSecurityManager getDefault() {
        return instance;
    }

    public synchronized int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int algo, int keyLen,
                                        byte[] key, int mode, byte[] check) {
        if (key == null || keyLen <= 0 || keyLen > key.length || dstType < 1 || dstType > 6) {
            return ERR_PARAM;
        }
        byte[] plain = Arrays.copyOf(key, keyLen);
        if (algo == ALGO_SM4) {
            if (srcType != 0 || mode != 0) {
                return ERR_UNSUPPORTED;
            }
        } else if (keyLen != 8 && keyLen != 16 && keyLen != 24) {
            return ERR_PARAM;
        } else if (srcType == 0) {
            if (dstType == KEY_TLK && keys.containsKey(name(KEY_TLK, dstIdx))) {
                return ERR_KEY_EXISTS;
            }
        } else {
            byte[] kek = desKey(srcType, srcIdx);
            if (kek == null || (srcType != KEY_TLK && srcType != KEY_TMK)) {
                return ERR_NO_KEY;
            }
            plain = des(kek, plain, false);
        }
        if (mode == 1) {
            if (check == null || check.length < 1 + check[0] || check[0] > 8) {
                return ERR_PARAM;
            }
            byte[] kcv = des(plain, new byte[8], true);
            if (!Arrays.equals(Arrays.copyOf(kcv, check[0]), Arrays.copyOfRange(check, 1, 1 + check[0]))) {
                return ERR_KCV;
            }
        }
        keys.put(name(dstType, dstIdx), plain);
        algos.put(name(dstType, dstIdx), algo);
        return 0;
    }

    /** DES/3DES ECB with the data key at the index, or the track key there; mode 1 encrypts, 0 decrypts. */
    public synchronized int PedCalcDES(int keyIndex, byte[] data, int mode, byte[] out) {
        byte[] key = desKey(KEY_TDK, keyIndex);
        if (key == null) {
            key = desKey(KEY_TRK, keyIndex);
        }
        if (key == null) {
            return keys.containsKey(name(KEY_TDK, keyIndex)) ? ERR_UNSUPPORTED : ERR_NO_KEY;
        }
        if (data.length % 8 != 0 || out.length < data.length) {
            return ERR_PARAM;
        }
        System.arraycopy(des(key, data, mode == 1), 0, out, 0, data.length);
        return 0;
    }

    /** MAC with the MAC key at the index: 0 CBC (X9.9, whole key), 1 X9.19 retail MAC, 2 XOR of blocks then 3DES. */
    public synchronized int PedGetMac(int keyIndex, byte[] data, int mode, byte[] out) {
        byte[] key = desKey(KEY_MAK, keyIndex);
        if (key == null) {
            return ERR_NO_KEY;
        }
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] left = Arrays.copyOf(key, 8);
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            if (mode == 0) {
                block = des(key, block, true);
            } else if (mode == 1) {
                block = des(left, block, true);
            } else if (mode != 2) {
                return ERR_PARAM;
            }
        }
        if (mode == 1 && key.length > 8) {
            block = des(left, des(Arrays.copyOfRange(key, 8, 16), block, false), true);
        } else if (mode == 2) {
            block = des(key, block, true);
        }
        System.arraycopy(block, 0, out, 0, 8);
        return 0;
    }

    public synchronized int PedErase() {
        keys.clear();
        algos.clear();
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        out.buffer = new byte[len];
        new SecureRandom().nextBytes(out.buffer);
        out.len = len;
        return 0;
    }

    public void PedSetIntervalTime(int time) {
        intervalTime = time;
    }

    public void SysSetWriteKeyResult(int result) {
        writeKeyResult = result;
    }

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        entries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = entries.get(name);
        if (data == null) {
            return ERR_NO_KEY;
        }
        out.buffer = data.clone();
        out.len = data.length;
        return 0;
    }

    public synchronized String[] PedListKeyEntry(String prefix) {
        return entries.keySet().stream().filter(n -> n.startsWith(prefix)).toArray(String[]::new);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return entries.remove(name) == null ? ERR_NO_KEY : 0;
    }

    public synchronized void registerListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void unregisterListener(EventListener l) {
        listeners.remove(l);
    }

    /** Opens the PIN keyboard: {@code pan} holds the 16 ASCII digits of the PAN field of the block. */
    public int PedGetPinBlock(int mode, int keyIndex, int format, int timeoutMs, byte[] pan, String lengths) {
        pinKeyIndex = keyIndex;
        pinPan = Arrays.copyOf(pan, 16);
        for (EventListener l : listeners()) {
            l.onKeyboardShow(this, "123456789\u001b0\r".getBytes(), timeoutMs / 1000);
        }
        return 0;
    }

    public void PedCancelPinBlock() {
        if (pinPan != null) {
            pinPan = null;
            for (EventListener l : listeners()) {
                l.onError(this, PIN_ERROR, PIN_CANCEL);
            }
        }
    }

    public int PedSetKeyLayout(byte[] layout, int mode) {
        keyLayout = layout.clone();
        return 0;
    }

    /** The cardholder keys in {@code pin} and confirms (an empty PIN confirms without one). */
    public void enterPin(String pin) {
        byte[] pan = pinPan;
        pinPan = null;
        for (int i = 1; i <= pin.length(); i++) {
            for (EventListener l : listeners()) {
                l.onKeyboardInput(this, i);
            }
        }
        byte[] key = desKey(KEY_PIK, pinKeyIndex);
        int detail = pin.isEmpty() ? PIN_EMPTY : key == null ? ERR_NO_KEY : 0;
        for (EventListener l : listeners()) {
            if (detail != 0) {
                l.onError(this, PIN_ERROR, detail);
                continue;
            }
            String field = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (Integer.parseInt(field.substring(2 * i, 2 * i + 2), 16)
                        ^ Integer.parseInt(new String(pan, 2 * i, 2), 16));
            }
            byte[] data = new byte[9];
            data[0] = 8;
            System.arraycopy(des(key, block, true), 0, data, 1, 8);
            l.onPedPinBlockRet(this, pinKeyIndex, data);
        }
    }

    /** The cardholder presses cancel. */
    public void cancelPin() {
        PedCancelPinBlock();
    }

    public int GmTransmitData(byte[] in, PosByteArray out) {
        throw noGm();
    }

    public int GmSM2Encrypt(byte[] in, byte[] key, PosByteArray out) {
        throw noGm();
    }

    public int GmSM2Decrypt(byte[] in, byte[] key, PosByteArray out) {
        throw noGm();
    }

    public int GmSM2Sign(byte[] in, byte[] key, PosByteArray out) {
        throw noGm();
    }

    public int GmSM2Verify(byte[] in, byte[] key, byte[] sign) {
        throw noGm();
    }

    public int GmSM2Digest(byte[] a, byte[] b, byte[] c, PosByteArray out) {
        throw noGm();
    }

    public int GmSM3Digest(byte[] in, PosByteArray out) {
        throw noGm();
    }

    private static UnsupportedOperationException noGm() {
        return new UnsupportedOperationException("no national-cipher (SM) chip in this PED");
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static String name(int type, int index) {
        return type + ":" + index;
    }

    /** A DES-family key of that type and index, or null (absent, or an SM4 key). */
    private synchronized byte[] desKey(int type, int index) {
        Integer algo = algos.get(name(type, index));
        return algo == null || algo != ALGO_DES ? null : keys.get(name(type, index));
    }

    /** DES for an 8-byte key, 3DES (EDE) for a 16- or 24-byte key, ECB. */
    public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            boolean single = key.length == 8;
            byte[] k = single ? key : key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) {
                System.arraycopy(key, 0, k, 16, 8);
            }
            Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, single ? "DES" : "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
