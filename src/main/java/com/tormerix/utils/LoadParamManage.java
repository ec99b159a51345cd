/*
 * Loads EMV terminal parameters into the POS EMV core: AID application lists and CA public keys
 * are parsed from TLV byte buffers, and card-BIN exception entries from length-prefixed ASCII
 * records. getInstance must run before the load methods, because it creates the shared
 * PosEmvCoreManager and calls EmvEnvInit once. Each TLV parser walks the buffer with
 * AppUtil.TLVParse, copies each value into one PosEmvAppList or PosEmvCapk object and hands the
 * finished object to the core in a single add call. writeAid and writeCapk feed built-in hex
 * strings from CUPParam through the same parsers, and GlobalTransData is told when AIDs or CAPKs
 * have been loaded.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.math.BigInteger;

public class LoadParamManage {
    /**
     * Static so that every caller shares one EMV core handle, which EmvEnvInit has initialised.
     */
    private static PosEmvCoreManager mPosEmv;
    private static LoadParamManage loadParam;

    public static LoadParamManage getInstance() {
        if (loadParam == null) {
            loadParam = new LoadParamManage();
        }
        // EmvEnvInit runs only on the first call that finds no core handle, so later calls reuse
        // the initialised environment.
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
        return loadParam;
    }

    /**
     * Returns -1 on any malformed or oversized TLV field, and otherwise the result of
     * EmvAddTermSptApp; tags that no case matches are skipped.
     */
    public int LoadAIDParam(byte[] AidData, int AidDataLen) {
        byte[] buffer;
        short[] tagInfo;
        PosEmvAppList appList = new PosEmvAppList();
        LogUtil.i(getClass(), "AID[" + AidDataLen + "]" + BCDHelper.hex2DebugHexString(AidData, AidDataLen));
        int i = 0;
        while (i < AidDataLen) {
            LogUtil.i(getClass(), "TLVParse start i=" + i);
            // tagInfo holds the tag, the offset of the value and the length of the value, all as
            // shorts.
            tagInfo = AppUtil.TLVParse(AidData, i);
            LogUtil.i(getClass(), "tagInfo.length=" + (null == tagInfo ? null : tagInfo.length));
            // Rejects a parse failure, a negative offset or length, or a value that would run past
            // the end of the array, before arraycopy can throw.
            if (null == tagInfo || tagInfo.length != 3 || tagInfo[1] < 0 || tagInfo[2] < 0
                    || AidData.length < (tagInfo[1] + tagInfo[2]))
                return -1;
            short offset = tagInfo[1];
            short len = tagInfo[2];
            LogUtil.i(getClass(), "TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            buffer = new byte[len];
            System.arraycopy(AidData, offset, buffer, 0, len);
            LogUtil.i(getClass(), "TLVParse buffer[" + StringUtil.toHexString(buffer) + "]");
            switch (tagInfo[0]) {
                // The casts are needed because tags such as 0x9F06 (40710) exceed Short.MAX_VALUE,
                // and the short from TLVParse holds them as negative values.
                case (short) 0x9f06:
                    if (!fits(buffer, appList.AID)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.AID, 0, buffer.length);
                    // The AID length is stored as a byte, so the AID array size given by fits is
                    // its upper bound.
                    appList.AidLen = (byte) buffer.length;
                    break;
                case (short) 0xDF01:
                    appList.SelFlag = buffer[0];//部分选择   0x00:完全匹配  0x01:部分匹配
                    break;
                case (short) 0xDF11:
                    if (!fits(buffer, appList.TACDefault)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.TACDefault, 0, buffer.length);
                    break;
                case (short) 0xDF12:
                    if (!fits(buffer, appList.TACOnline)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.TACOnline, 0, buffer.length);
                    break;
                case (short) 0xDF13:
                    if (!fits(buffer, appList.TACDenial)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.TACDenial, 0, buffer.length);
                    break;
                case (short) 0xDF14:
                    if (!fits(buffer, appList.dDOL)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.dDOL, 0, buffer.length);
                    break;
                case (short) 0xDF15:
                    // BigInteger reads the bytes as a signed big-endian number; 00 00 01 F4 gives
                    // 500, but a first byte of 0x80 or more gives a negative value.
                    appList.Threshold = new BigInteger(buffer).intValue();
                    break;
                case (short) 0xDF16:
                    // The BCD byte 0x50 becomes the text "50" and then the byte value 50, so the
                    // value must be two decimal digits that fit in a byte.
                    appList.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, buffer.length), 10);//最大目标百分比，BCD编码
                    break;
                case (short) 0xDF17:
                    appList.TargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, buffer.length), 10);//目标百分比，0到99，BCD编码
                    break;
                case (short) 0xDF18:
                    appList.OnlinePinSpt = buffer[0];//联机PIN支持标志
                    break;
                case (short) 0x9f1b:
                    appList.FloorLimit = new BigInteger(buffer).intValue();//最低限制金额 BINARY编码
                    break;
                case (short) 0x9f7b:
                    String ecTtlValue = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    // When the EC tag is present, the three EC flags and the EC switch value are
                    // all forced to 1, and the limit comes from the BCD digits: 00 00 00 01 00 00
                    // gives "000000010000", which is 10000.
                    appList.ucECTSIFlg = 1;
                    appList.ucECTSIVal = 1;
                    appList.ucECTTLFlg = 1;
                    appList.ulECTTLVal = Integer.parseInt(ecTtlValue, 10);
                    break;
                case (short) 0xDF19:
                    appList.IfContactlessOfflineTransMoneyLimitExist = 1;//检查终端支持的非接触脱机交易最大金额
                    appList.ContactlessOfflineTransMoneyLimit = Integer.parseInt(BCDHelper.bcdToString(buffer, 0, buffer.length), 10);//非接触脱机交易最大金额

                    break;
                case (short) 0xDF21:
                    appList.IfTermDoCvmMoneyLimitExist = 1;//检查终端执行CVM的最大金额
                    appList.TermDoCvmMoneyLimit = Integer.parseInt(BCDHelper.bcdToString(buffer, 0, buffer.length), 10);//终端执行CVM的最大金额

                    break;
                case (short) 0xDF20:
                    appList.IfContactlessTransMoneyLimitExist = 1;//检查终端支持的最大非接触金额
                    String transLimit = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    // 只保留最后8位数字
                    if (transLimit.length() > 8) {
                        // Keeping only the last eight digits keeps the value inside int range;
                        // "000000050000" becomes "00050000", which is 50000.
                        transLimit = transLimit.substring(transLimit.length() - 8, transLimit.length());
                    }
                    appList.ContactlessTransMoneyLimit = Integer.parseInt(transLimit, 10);
                    break;
                case (short) 0x9F08:
                    if (!fits(buffer, appList.Version)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.Version, 0, buffer.length);
                    break;
                case (short) 0x9F09:
                    // Both 9F08 and 9F09 are written into Version, so whichever comes later in the
                    // buffer overwrites the earlier one.
                    if (!fits(buffer, appList.Version)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appList.Version, 0, buffer.length);
                    break;
            }
            // The next TLV starts right after the end of this value, so the loop ends once the
            // offset reaches AidDataLen.
            i = tagInfo[1] + tagInfo[2];
            LogUtil.i(getClass(), "TLVParse end i=" + i);
        }
        // These checks and the least transaction limit are fixed for every AID, whatever the TLV
        // buffer contains.
        appList.RandTransSel = 1;//随机交易选择
        appList.VelocityCheck = 1;//频度检测
        appList.FloorLimitCheck = 1;//最低限额检查
        appList.TermLeastTransLimit = 10000;
        LogUtil.e(getClass(), "save aidParam");
        // The AID-loaded flag is set before the add call, whatever code EmvAddTermSptApp then
        // returns.
        GlobalTransData.getInstance().setAidInit(true);
        return mPosEmv.EmvAddTermSptApp(appList);
    }

    /**
     * Parses one CA public key the same way as LoadAIDParam and returns -1 on malformed input, or
     * otherwise the result of EmvAddCapk.
     */
    public int LoadCAPKParam(byte[] CapkData, int CapkDataLen) {
        byte[] buffer;
        short[] tagInfo;
        PosEmvCapk capk = new PosEmvCapk(), appCapk = new PosEmvCapk();
        LogUtil.i(getClass(), "CAPK[" + CapkDataLen + "]" + BCDHelper.hex2DebugHexString(CapkData, CapkDataLen));
        int i = 0;
        while (i < CapkDataLen) {
            tagInfo = AppUtil.TLVParse(CapkData, i);
            LogUtil.i(getClass(), "tagInfo.length=" + (null == tagInfo ? null : tagInfo.length));
            if (null == tagInfo || tagInfo.length != 3 || tagInfo[1] < 0 || tagInfo[2] < 0
                    || CapkData.length < (tagInfo[1] + tagInfo[2]))
                return -1;
            short offset = tagInfo[1];
            short len = tagInfo[2];
            LogUtil.i(getClass(), "TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            buffer = new byte[len];
            System.arraycopy(CapkData, offset, buffer, 0, len);
            LogUtil.i(getClass(), "TLVParse buffer[" + StringUtil.toHexString(buffer) + "]");
            switch (tagInfo[0]) {
                case (short) 0x9F06:
                    if (!fits(buffer, capk.RID)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capk.RID, 0, buffer.length);
                    break;
                case (short) 0x9F22:
                    capk.KeyID = buffer[0];
                    break;
                case (short) 0xDF02:
                    // A modulus longer than 248 bytes is rejected even when capk.Modul has room
                    // for it.
                    if (248 < buffer.length || !fits(buffer, capk.Modul)) {
                        return -1;
                    }
                    capk.ModulLen = buffer.length;
                    System.arraycopy(buffer, 0, capk.Modul, 0, buffer.length);
                    break;
                case (short) 0xDF04:
                    if (!fits(buffer, capk.Exponent)) {
                        return -1;
                    }
                    capk.ExponentLen = buffer.length;
                    System.arraycopy(buffer, 0, capk.Exponent, 0, buffer.length);
                    break;
                case (short) 0xDF03:
                    if (!fits(buffer, capk.CheckSum)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capk.CheckSum, 0, buffer.length);
                    break;
                case (short) 0xDF05:
                    //DFxxxx LL YYYYMMDD
                    if (tagInfo[2] == 8) {
                        byte[] bufTemp = new byte[6];
                        System.arraycopy(buffer, 2, bufTemp, 0, 6);
                        bufTemp = BCDASCII.fromASCIIToBCD(bufTemp, 0, bufTemp.length, false);
                        System.arraycopy(bufTemp, 0, capk.ExpDate, 0, bufTemp.length);
                    } else if (tagInfo[2] == 4) {
                        byte[] bufTemp = new byte[3];
                        System.arraycopy(buffer, 1, bufTemp, 0, 3);
                        System.arraycopy(bufTemp, 0, capk.ExpDate, 0, bufTemp.length);
                    }

                    break;
                case (short) 0xDF06:
                    capk.HashInd = buffer[0];
                    break;
                case (short) 0xDF07:
                    capk.ArithInd = buffer[0];
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
            LogUtil.i(getClass(), "TLVParse end i=" + i);
        }
        GlobalTransData.getInstance().setCapkInit(true);
        return mPosEmv.EmvAddCapk(capk);
    }

    /**
     * Each record is two ASCII decimal digits of length followed by that many BIN characters; for
     * example "06622126" packs "622126" into three bytes, with 3 in bin[11].
     */
    public int LoadBINParam(byte[] BinData, int BinDataLen, boolean clearOthers) {
        if (clearOthers) {
            mPosEmv.EmvDelAllExceptionFile();
        }
        int index = 0;
        int len = 0;
        while (index < BinDataLen) {
            if (BinData == null || index + 2 > BinData.length) {
                return -1;
            }
            byte[] TotalLen = new byte[2];
            System.arraycopy(BinData, index, TotalLen, 0, 2);
            // Integer.parseInt throws NumberFormatException for non-digit prefix bytes, and
            // nothing here catches it, so the exception reaches the caller.
            len = Integer.parseInt(new String(TotalLen, 0, 2));
            index += 2;
            if (len < 0 || len > BinData.length - index) {
                return -1;
            }
            byte[] binData = new byte[len];
            System.arraycopy(BinData, index, binData, 0, len);
            LogUtil.i(getClass(), "binlen: " + BCDHelper.hex2DebugHexString(TotalLen, 2));
            LogUtil.i(getClass(), "BIN[" + len + "]" + BCDHelper.hex2DebugHexString(binData, len));
            index += len;
            byte[] bin = new byte[12];
            // Only an even number of characters is packed, rounded down, so an odd trailing
            // character is not included in the packed bytes.
            byte[] packed = BCDHelper.stringToBcd(new String(binData), binData.length / 2 * 2);
            // Bytes 0 to 10 hold the packed BIN and byte 11 holds the count, so the packed data
            // must fit in 11 bytes.
            if (packed == null || packed.length > bin.length - 1) {
                return -1;
            }
            System.arraycopy(packed, 0, bin, 0, packed.length);
            bin[11] = (byte) (len / 2);
            mPosEmv.EmvAddExceptionFile(bin);
            LogUtil.i(getClass(), "index = " + index);
        }

        // 0 means every record was parsed; the return value of EmvAddExceptionFile is not looked
        // at.
        return 0;
    }

    public void DelExceptionFile() {
        mPosEmv.EmvDelAllExceptionFile();
    }

    private static boolean fits(byte[] src, byte[] dst) {
        // A null destination counts as no fit, so the caller returns -1 instead of failing in
        // arraycopy.
        return dst != null && src.length <= dst.length;
    }

    public int DeleteAllTerParamFile() {
        mPosEmv.EmvDelAllCapk();
        // CAPKs are deleted first, and only the application-list result is returned.
        return mPosEmv.EmvDelAllTermSptApp();
    }

    public void writeAid() {
        LogUtil.i(getClass(), "writeAid() >> ");
        LoadParamManage loadParam = LoadParamManage.getInstance();
        byte[] packed;
        int byteLen;
        for (int i = 0; i < CUPParam.aid_data.length; i++) {
            // The byte count is half the hex length rounded up; a 9-character string needs 5
            // bytes.
            byteLen = CUPParam.aid_data[i].length() / 2 + CUPParam.aid_data[i].length() % 2;
            packed = new byte[byteLen];
            BCDASCII.fromASCIIToBCD(CUPParam.aid_data[i].getBytes(), 0, CUPParam.aid_data[i].length(), packed, 0, false);
            LogUtil.i(getClass(), "AID[" + i + "]" + BCDASCII.bytesToHexString(packed, byteLen));
            // Each CUPParam string is one full AID TLV record, so each call adds one application;
            // -1 or an EMV error code is logged by nothing here and the loop goes on.
            loadParam.LoadAIDParam(packed, byteLen);
        }
        LogUtil.i(getClass(), " END writeAid() %%%%%");
    }

    public void writeCapk() {
        LogUtil.i(getClass(), "writeCapk() >> ");
        LoadParamManage loadParam = LoadParamManage.getInstance();
        int byteLen = 0;
        byte[] packed;
        for (int i = 0; i < CUPParam.ca_data.length; i++) {
            byteLen = CUPParam.ca_data[i].length() / 2 + CUPParam.ca_data[i].length() % 2;
            packed = new byte[byteLen];
            BCDASCII.fromASCIIToBCD(CUPParam.ca_data[i].getBytes(), 0, CUPParam.ca_data[i].length(), packed, 0, false);
            LogUtil.i(getClass(), "CAPK[" + i + "]" + BCDASCII.bytesToHexString(packed, byteLen));
            // As with writeAid, each string holds one CAPK, and a failure in one does not stop the
            // others from loading.
            loadParam.LoadCAPKParam(packed, byteLen);
        }
        LogUtil.i(getClass(), " END writeCapk() %%%%%");

    }
}
