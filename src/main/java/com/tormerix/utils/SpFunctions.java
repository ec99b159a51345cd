package com.tormerix.utils;

import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The PIN pad's calls to the PED: key writes by type and slot, DES, MAC, erase and random. A work key is
 * written under its master key, and a data-key copy of it beside it, which the DES calls use: in the
 * per-master-key slots the copy sits one index above the key; the first-generation slots have fixed ones.
 * Results are 0 on success, else the PED's error (PedWriteTAKNotDecrpt: the key length written).
 */
public class SpFunctions {
    private static final int TLK = PosSecurityManager.KEY_TLK, TMK = PosSecurityManager.KEY_TMK,
            TPK = PosSecurityManager.KEY_PIK, TAK = PosSecurityManager.KEY_MAK, TDK = PosSecurityManager.KEY_TDK,
            TRK = PosSecurityManager.KEY_TRK, DES = PosSecurityManager.ALGO_DES, SM4 = PosSecurityManager.ALGO_SM4;
    /** First-generation slots: PIN key 1 (its data copy 10), MAC key 2 (11), track key 3 (6), protect key (9), temporary key (12). */
    private static final int OLD_TPK = 1, OLD_TAK = 2, OLD_TRK = 3, DES_TRK = 6, DES_PROTECT = 9, DES_TPK = 10,
            DES_TAK = 11, DES_TMP = 12;
    private final PosSecurityManager ped = PosSecurityManager.getDefault();

    public void PedSetIntervaltime(int time) {
        ped.PedSetIntervalTime(time);
    }

    public int PedWriteTMK(byte[] key, int index, int len) {
        return write(0, 0, TMK, index, DES, key, len, null);
    }

    public int PedWriteTMK(byte[] key, int index, int len, byte[] check) {
        return write(0, 0, TMK, index, DES, key, len, check);
    }

    /** A master key sent encrypted under the transfer key (TLK 1). */
    public int PedWriteTMKByTlk(byte[] key, int index, int len, byte[] check) {
        return write(TLK, 1, TMK, index, DES, key, len, check);
    }

    public int PedWriteTMKSM4(byte[] key, int index, int len) {
        return write(0, 0, TMK, index, SM4, key, len, null);
    }

    public int PedWriteTMKSM4(byte[] key, int index, int len, byte[] check) {
        return write(0, 0, TMK, index, SM4, key, len, check);
    }

    /** A key of {@code keyType} at {@code keyIdx}, encrypted under master key {@code tmkIdx}. */
    public int PedWriteKey(int keyType, int keyIdx, int tmkIdx, byte[] key, int mode, byte[] check) {
        return ped.PedWriteKey(TMK, tmkIdx, keyType, keyIdx, DES, key.length, key, mode, check(check));
    }

    public int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int algo, int len, byte[] key, int mode,
                           byte[] check) {
        return ped.PedWriteKey(srcType, srcIdx, dstType, dstIdx, algo, len, key, mode, check(check));
    }

    public int PedWriteTPK(int tmk, byte[] key, int len, byte[] check) {
        return work(tmk, TPK, OLD_TPK, DES_TPK, DES, key, len, check);
    }

    public int PedWriteTAK(int tmk, byte[] key, int len, byte[] check) {
        return work(tmk, TAK, OLD_TAK, DES_TAK, DES, key, len, check);
    }

    public int PedWriteTRK(int tmk, byte[] key, int len, byte[] check) {
        return work(tmk, TRK, OLD_TRK, DES_TRK, DES, key, len, check);
    }

    public int PedWriteTPK(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TPK, index, index + 1, DES, key, len, check);
    }

    public int PedWriteTAK(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TAK, index, index + 1, DES, key, len, check);
    }

    public int PedWriteTRK(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TRK, index, index + 1, DES, key, len, check);
    }

    public int PedWriteTPKSM4(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TPK, index, index + 1, SM4, key, len, check);
    }

    public int PedWriteTAKSM4(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TAK, index, index + 1, SM4, key, len, check);
    }

    public int PedWriteTRKSM4(int tmk, int index, byte[] key, int len, byte[] check) {
        return work(tmk, TRK, index, index + 1, SM4, key, len, check);
    }

    /** A clear MAC key in the first-generation slot; the key length on success, -1 on failure. */
    public int PedWriteTAKNotDecrpt(byte[] key, int len) {
        int ret = write(0, 0, TAK, OLD_TAK, DES, key, len, null);
        ret = ret != 0 ? ret : write(0, 0, TDK, DES_TAK, DES, key, len, null);
        return ret == 0 ? len : -1;
    }

    /** A clear transfer key (TLK 1), with its data copy for decrypting keys sent under it. */
    public int PedWriteProtectKeyWithoutKcv(byte[] key, int len) {
        int ret = write(0, 0, TLK, 1, DES, key, len, null);
        return ret != 0 ? ret : write(0, 0, TDK, DES_PROTECT, DES, key, len, null);
    }

    public int PedWriteTmpKeyWithoutKcv(byte[] key, int len) {
        return write(0, 0, TDK, DES_TMP, DES, key, len, null);
    }

    /** A clear data key at {@code index}. */
    public int PedWriteTDK(int index, byte[] key, int len) {
        return write(0, 0, TDK, index, DES, key, len, null);
    }

    public int PedWriteSM4(int index, byte[] key, int len) {
        return write(0, 0, TDK, index, SM4, key, len, null);
    }

    /** {@code mode} 1 encrypts, 0 decrypts, with the data key at {@code index}. */
    public int PedDes(int index, int len, byte[] in, byte[] out, int mode) {
        return ped.PedCalcDES(index, Arrays.copyOf(in, len), mode, out);
    }

    public int PedGetMac(int index, int len, byte[] in, byte[] out, int mode) {
        return ped.PedGetMac(index, Arrays.copyOf(in, len), mode, out);
    }

    public int PedErase() {
        return ped.PedErase();
    }

    public PosByteArray getRandom(int len) {
        PosByteArray out = new PosByteArray();
        ped.PedGetRandom(len, out);
        return out;
    }

    private int work(int tmk, int type, int index, int desIndex, int algo, byte[] key, int len, byte[] check) {
        int ret = write(TMK, tmk, type, index, algo, key, len, check);
        return ret != 0 ? ret : write(TMK, tmk, TDK, desIndex, algo, key, len, null);
    }

    private int write(int srcType, int srcIdx, int type, int index, int algo, byte[] key, int len, byte[] check) {
        if (key == null) {
            return PosSecurityManager.ERR_PARAM;
        }
        return ped.PedWriteKey(srcType, srcIdx, type, index, algo, len, key, check == null ? 0 : 1, check(check));
    }

    /** Checks come as {n, n bytes of KCV} or as the bare check value: the PED takes the first form. */
    private static byte[] check(byte[] check) {
        if (check == null || check.length > 0 && check[0] == check.length - 1) {
            return check;
        }
        byte[] c = new byte[check.length + 1];
        c[0] = (byte) check.length;
        System.arraycopy(check, 0, c, 1, check.length);
        return c;
    }
}
