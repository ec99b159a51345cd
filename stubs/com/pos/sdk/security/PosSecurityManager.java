// Stand-in for the terminal vendor's PED, the PIN entry device (not served by any registry): keeps keys by
// type and index and key entries by name; key loading (clear or under a key-encryption key of the same
// algorithm, with KCV), data (ECB) and MAC are computed for DES/3DES keys with javax.crypto and for SM4 keys
// with BouncyCastle's SM4 (16-byte blocks); ISO 9564-0 PIN blocks under DES PIN keys (an SM4 PIN key answers
// ERR_UNSUPPORTED: no SM4 PIN block format is known). The national-cipher (SM) chip's Gm* calls compute SM2
// (curve sm2p256v1, the standard's default user ID) and SM3 with BouncyCastle; GmTransmitData, raw commands
// to that chip, answers ERR_UNSUPPORTED, as no command set of the chip is known. A cardholder's PIN entry is
// played with enterPin/cancelPin; the listener hears the keyboard, the keys and the PIN block.
package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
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
    /** A signature that does not verify, or SM2 ciphertext that does not decrypt under the key (this stand-in's code). */
    public static final int ERR_VERIFY = 65226;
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
        int size = algo == ALGO_SM4 ? 16 : 8;
        if (algo == ALGO_SM4 ? keyLen != 16 : keyLen != 8 && keyLen != 16 && keyLen != 24) {
            return ERR_PARAM;
        } else if (srcType == 0) {
            if (dstType == KEY_TLK && keys.containsKey(name(KEY_TLK, dstIdx))) {
                return ERR_KEY_EXISTS;
            }
        } else {
            byte[] kek = key(srcType, srcIdx, algo);
            if (kek == null || (srcType != KEY_TLK && srcType != KEY_TMK)) {
                return ERR_NO_KEY;
            }
            plain = ecb(algo, kek, plain, false);
        }
        if (mode == 1) {
            if (check == null || check.length < 1 + check[0] || check[0] > size) {
                return ERR_PARAM;
            }
            byte[] kcv = ecb(algo, plain, new byte[size], true);
            if (!Arrays.equals(Arrays.copyOf(kcv, check[0]), Arrays.copyOfRange(check, 1, 1 + check[0]))) {
                return ERR_KCV;
            }
        }
        keys.put(name(dstType, dstIdx), plain);
        algos.put(name(dstType, dstIdx), algo);
        return 0;
    }

    /**
     * ECB with the data key at the index, or the track key there: DES/3DES in 8-byte blocks, SM4 in 16-byte
     * blocks; mode 1 encrypts, 0 decrypts.
     */
    public synchronized int PedCalcDES(int keyIndex, byte[] data, int mode, byte[] out) {
        String name = keys.containsKey(name(KEY_TDK, keyIndex)) ? name(KEY_TDK, keyIndex) : name(KEY_TRK, keyIndex);
        byte[] key = keys.get(name);
        if (key == null) {
            return ERR_NO_KEY;
        }
        int algo = algos.get(name);
        if (data.length % (algo == ALGO_SM4 ? 16 : 8) != 0 || out.length < data.length) {
            return ERR_PARAM;
        }
        System.arraycopy(ecb(algo, key, data, mode == 1), 0, out, 0, data.length);
        return 0;
    }

    /**
     * MAC with the MAC key at the index, data zero-padded to whole blocks: 0 CBC (X9.9, whole key), 1 X9.19
     * retail MAC, 2 XOR of blocks then 3DES. An SM4 key does the same in 16-byte blocks; it has no halves, so
     * its mode 1 is CBC with the whole key, as for a single-length DES key. The MAC is the last block (8 or 16 bytes).
     */
    public synchronized int PedGetMac(int keyIndex, byte[] data, int mode, byte[] out) {
        byte[] key = keys.get(name(KEY_MAK, keyIndex));
        if (key == null) {
            return ERR_NO_KEY;
        }
        int algo = algos.get(name(KEY_MAK, keyIndex)), size = algo == ALGO_SM4 ? 16 : 8;
        if (out.length < size) {
            return ERR_PARAM;
        }
        byte[] padded = Arrays.copyOf(data, (data.length + size - 1) / size * size);
        byte[] left = algo == ALGO_SM4 ? key : Arrays.copyOf(key, 8);
        byte[] block = new byte[size];
        for (int i = 0; i < padded.length; i += size) {
            for (int j = 0; j < size; j++) {
                block[j] ^= padded[i + j];
            }
            if (mode == 0) {
                block = ecb(algo, key, block, true);
            } else if (mode == 1) {
                block = ecb(algo, left, block, true);
            } else if (mode != 2) {
                return ERR_PARAM;
            }
        }
        if (mode == 1 && algo == ALGO_DES && key.length > 8) {
            block = des(left, des(Arrays.copyOfRange(key, 8, 16), block, false), true);
        } else if (mode == 2) {
            block = ecb(algo, key, block, true);
        }
        System.arraycopy(block, 0, out, 0, size);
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
        byte[] key = key(KEY_PIK, pinKeyIndex, ALGO_DES);
        int detail = pin.isEmpty() ? PIN_EMPTY : key != null ? 0
                : keys.containsKey(name(KEY_PIK, pinKeyIndex)) ? ERR_UNSUPPORTED : ERR_NO_KEY;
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

    /** Raw commands to the SM chip: no command set of it is known, so none is answered. */
    public int GmTransmitData(byte[] in, PosByteArray out) {
        return ERR_UNSUPPORTED;
    }

    /**
     * SM2 encryption of {@code in} under the public key {@code key} (X||Y, 64 bytes, or the point with its 04
     * prefix); the result is C1||C3||C2, C1 with its 04 prefix.
     */
    public int GmSM2Encrypt(byte[] in, byte[] key, PosByteArray out) {
        ECPublicKeyParameters pub = sm2Public(key);
        if (pub == null || in == null) {
            return ERR_PARAM;
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
        try {
            return put(out, engine.processBlock(in, 0, in.length));
        } catch (InvalidCipherTextException e) {
            return ERR_PARAM;
        }
    }

    /** SM2 decryption of C1||C3||C2 {@code in} with the private key {@code key} (32 bytes). */
    public int GmSM2Decrypt(byte[] in, byte[] key, PosByteArray out) {
        ECPrivateKeyParameters priv = sm2Private(key);
        if (priv == null || in == null) {
            return ERR_PARAM;
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, priv);
        try {
            return put(out, engine.processBlock(in, 0, in.length));
        } catch (InvalidCipherTextException | RuntimeException e) {
            return ERR_VERIFY;
        }
    }

    /** SM2 signature of the message {@code in} (default user ID) with the private key {@code key}: r||s, 64 bytes. */
    public int GmSM2Sign(byte[] in, byte[] key, PosByteArray out) {
        ECPrivateKeyParameters priv = sm2Private(key);
        if (priv == null || in == null) {
            return ERR_PARAM;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(priv, new SecureRandom()));
        signer.update(in, 0, in.length);
        try {
            return put(out, signer.generateSignature());
        } catch (CryptoException e) {
            return ERR_PARAM;
        }
    }

    /** Checks the r||s signature {@code sign} of the message {@code in} (default user ID) under the public key {@code key}. */
    public int GmSM2Verify(byte[] in, byte[] key, byte[] sign) {
        ECPublicKeyParameters pub = sm2Public(key);
        if (pub == null || in == null || sign == null) {
            return ERR_PARAM;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, pub);
        signer.update(in, 0, in.length);
        try {
            return signer.verifySignature(sign) ? 0 : ERR_VERIFY;
        } catch (RuntimeException e) {
            return ERR_VERIFY;
        }
    }

    /**
     * The digest an SM2 signature signs, e = SM3(Z || data), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA),
     * for the message {@code data}, the signer's public key {@code key} and the user ID {@code id} (null or empty:
     * the default 1234567812345678); 32 bytes.
     */
    public int GmSM2Digest(byte[] data, byte[] key, byte[] id, PosByteArray out) {
        ECPublicKeyParameters pub = sm2Public(key);
        if (pub == null || data == null) {
            return ERR_PARAM;
        }
        byte[] user = id == null || id.length == 0 ? "1234567812345678".getBytes() : id;
        ECDomainParameters d = pub.getParameters();
        byte[] z = sm3(new byte[]{(byte) (user.length * 8 >> 8), (byte) (user.length * 8)}, user,
                bytes(d.getCurve().getA().toBigInteger()), bytes(d.getCurve().getB().toBigInteger()),
                bytes(d.getG().getAffineXCoord().toBigInteger()), bytes(d.getG().getAffineYCoord().toBigInteger()),
                bytes(pub.getQ().getAffineXCoord().toBigInteger()), bytes(pub.getQ().getAffineYCoord().toBigInteger()));
        return put(out, sm3(z, data));
    }

    /** SM3 of {@code in}: 32 bytes. */
    public int GmSM3Digest(byte[] in, PosByteArray out) {
        if (in == null) {
            return ERR_PARAM;
        }
        return put(out, sm3(in));
    }

    /** SM3 of the parts one after another: 32 bytes. */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }

    /** A curve value as 32 bytes, unsigned. */
    private static byte[] bytes(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(32, v);
    }

    private static int put(PosByteArray out, byte[] data) {
        out.buffer = data;
        out.len = data.length;
        return 0;
    }

    /** A private key in [1, n-2], or null. */
    private static ECPrivateKeyParameters sm2Private(byte[] key) {
        if (key == null || key.length != 32) {
            return null;
        }
        BigInteger d = new BigInteger(1, key);
        ECDomainParameters params = sm2();
        if (d.signum() == 0 || d.compareTo(params.getN().subtract(BigInteger.ONE)) >= 0) {
            return null;
        }
        return new ECPrivateKeyParameters(d, params);
    }

    /** A point of the curve, or null. */
    private static ECPublicKeyParameters sm2Public(byte[] key) {
        if (key == null) {
            return null;
        }
        byte[] point = key;
        if (key.length == 64) {
            point = new byte[65];
            point[0] = 4;
            System.arraycopy(key, 0, point, 1, 64);
        }
        ECDomainParameters params = sm2();
        try {
            return new ECPublicKeyParameters(params.getCurve().decodePoint(point), params);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ECDomainParameters sm2() {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static String name(int type, int index) {
        return type + ":" + index;
    }

    /** The key of that type and index if it is of that algorithm, else null. */
    private synchronized byte[] key(int type, int index, int algo) {
        Integer a = algos.get(name(type, index));
        return a == null || a != algo ? null : keys.get(name(type, index));
    }

    /** ECB with the key's algorithm: DES/3DES, or SM4. */
    private static byte[] ecb(int algo, byte[] key, byte[] data, boolean encrypt) {
        return algo == ALGO_SM4 ? sm4(key, data, encrypt) : des(key, data, encrypt);
    }

    /** SM4 ECB, 16-byte key and blocks. */
    private static byte[] sm4(byte[] key, byte[] data, boolean encrypt) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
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
