/*
 * Stores and reads key data and key-owner lists in the PIN pad's secure storage through the shared
 * PosSecurityManager, with each entry addressed by a name built from a key index and a numeric key
 * type. Callers who pass Strings or owner lists have them converted to GBK bytes before they reach
 * one byte-array method, which calls PedSetKeyEntry. Reads go the other way: the byte-array
 * getters call PedGetKeyEntry and the String and list getters decode what comes back. Key entries
 * and owner entries for the same index and type use separate names, differing by an "owner"
 * prefix, so they never overwrite each other.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {

    /**
     * One security-manager instance, fetched when the class loads, is used by every save and read
     * below.
     */
    private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private static final String TLKFILESUFFIX = "TLK.key";//TLK：传输密钥
    private static final String TMKFILESUFFIX = "TMK.key";//TMK：主密钥
    private static final String TPKFILESUFFIX = "TPK.key";//TPK：PIN加密密钥
    private static final String TAKFILESUFFIX = "TAK.key";//TAK：报文密钥
    private static final String TDKFILESUFFIX = "TDK.key";//TDK：磁道密钥
    private static final String TEKFILESUFFIX = "TEK.key";//TEK：EMV密钥
    private static final String SNKFILESUFFIX = "SNK.key";//SNK：终端安全对称密钥

    /**
     * 存储密钥数据
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @param data    String类型密钥数据
     * @return 返回true表示成功，返回false表示失败
     */
    public static boolean SaveKey(int keyID, int KeyType, String data) {
        // This checks the character count, not the byte count, so a String must have at least 16
        // characters before GBK encoding; the byte overload then checks the encoded length again.
        if (data == null || data.length() < 16) {
            LogUtil.i(KeyTools.class, "SaveKey[密钥数据异常，为null或者不为8的倍数]");
            return false;
        }
        try {
            return SaveKey(keyID, KeyType, data.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 存储密钥数据字节数组
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @param data    bytes类型密钥数据
     * @return 返回true表示成功，返回false表示失败
     */
    public static boolean SaveKey(int keyID, int KeyType, byte[] data) {
        // The entry name is built before the data check, so an invalid KeyType is logged even when
        // the data is then rejected.
        String keyName = getFileName(keyID, KeyType);
        if (data == null || data.length < 16) {
            LogUtil.i(KeyTools.class, "SaveKey[密钥数据异常，为null或者小于16]");
            return false;
        }

        // Success is reported only when the security manager returns 0; any other return code
        // becomes false and is not passed on.
        int result = mPosSecManager.PedSetKeyEntry(keyName, data);
        return result == 0x00;
    }

    /**
     * 获取密钥的String类型数据
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型
     * @return 成功返回密钥数据，失败返回null
     */
    public static String GetKeyString(int keyID, int KeyType) {
        // A null result from the byte read, meaning the key is missing or the read failed, passes
        // through as null rather than an empty String.
        byte[] bytes = GetKeyBytes(keyID, KeyType);
        String key = null;
        if (bytes != null) {
            try {
                key = new String(bytes, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return key;
    }

    /**
     * 获取密钥的byte类型数据
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型
     * @return 成功返回密钥数据，失败返回null
     */
    public static byte[] GetKeyBytes(int keyID, int KeyType) {
        String keyName = getFileName(keyID, KeyType);
        PosByteArray result = new PosByteArray();
        // PedGetKeyEntry fills result.buffer only on a 0 return; the buffer is returned directly,
        // with no length check or copy.
        if (mPosSecManager.PedGetKeyEntry(keyName, result) == 0) {
            return result.buffer;
        }
        return null;
    }

    /**
     * 存储密钥所属名称列表
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @param data    List类型密钥属主数据
     * @return 返回true表示成功，返回false表示失败
     */
    public static boolean SaveKeyOwner(int keyID, int KeyType, List<Object> data) {

        String owners;
        if (data == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        } else {
            // The toString form is used only for the log line; what gets stored is the
            // StringListConvert.ListToString form, so GetKeyOwnerStringList must reverse it with
            // StringToList.
            owners = data.toString();
            LogUtil.i(KeyTools.class, "owner列表为 " + owners);
            return SaveKeyOwner(keyID, KeyType, StringListConvert.ListToString(data));
        }
    }

    /**
     * 存储密钥所属名称列表
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @param data    String类型密钥属主数据
     * @return 返回true表示成功，返回false表示失败
     */
    public static boolean SaveKeyOwner(int keyID, int KeyType, String data) {
        // Unlike key data, owner data has no minimum length, so an empty String is stored as an
        // empty entry.
        if (data == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        } else {
            try {
                return SaveKeyOwner(keyID, KeyType, data.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 存储密钥所属名称列表
     *
     * @param keyID  密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @param data   bytes类型密钥数据
     * @return 返回true表示成功，返回false表示失败
     */
    public static boolean SaveKeyOwner(int keyID, int KeyType, byte[] data) {
        // Owner entries go through the same PedSetKeyEntry call as keys; only the name differs,
        // from getOwnerFileName.
        String ownerName = getOwnerFileName(keyID, KeyType);
        if (data == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        }
        int result = mPosSecManager.PedSetKeyEntry(ownerName, data);
        return result == 0x00;
    }

    /**
     * 获取密钥所属名称列表
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @return 成功返回密钥owner数据，失败返回null
     */
    public static List<Object> GetKeyOwnerStringList(int keyID, int KeyType) {
        String data = GetKeyOwnerString(keyID, KeyType);
        LogUtil.i(KeyTools.class, "data列表为 " + data);
        // A missing owner entry gives null; otherwise the GBK text is split back into a list by
        // StringListConvert.
        return data == null ? null : StringListConvert.StringToList(data);
    }

    /**
     * 获取密钥所属名称列表
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @return 成功返回密钥owner数据，失败返回null
     */
    public static String GetKeyOwnerString(int keyID, int KeyType) {
        byte[] bytes = GetKeyOwnerBytes(keyID, KeyType);
        String owners = null;
        if (bytes != null) {
            try {
                owners = new String(bytes, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return owners;
    }

    /**
     * 获取密钥所属名称列表
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     * @return 成功返回密钥属主名称，失败返回null
     */
    public static byte[] GetKeyOwnerBytes(int keyID, int KeyType) {
        String ownerName = getOwnerFileName(keyID,KeyType);
        PosByteArray result = new PosByteArray();
        if (mPosSecManager.PedGetKeyEntry(ownerName, result) == 0) {
            return result.buffer;
        }
        return null;
    }

    /**
     * 通过密钥id和类型组合密钥名称
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     */
    public static String getFileName(int keyID, int KeyType) {
        // Names are the decimal index followed by a type suffix; for example keyID 3 with KeyType
        // 2 gives "3TMK.key" and KeyType 16 gives "3SNK.key".
        String fileName = "";
        String keyIdStr = "" + keyID;
        switch (KeyType) {
            case 1:
                fileName = keyIdStr + TLKFILESUFFIX;
                break;
            case 2:
                fileName = keyIdStr + TMKFILESUFFIX;
                break;
            case 3:
                fileName = keyIdStr + TPKFILESUFFIX;
                break;
            case 4:
                fileName = keyIdStr + TAKFILESUFFIX;
                break;
            case 5:
                fileName = keyIdStr + TDKFILESUFFIX;
                break;
            case 6:
                fileName = keyIdStr + TEKFILESUFFIX;
                break;
            case 16:
                fileName = keyIdStr + SNKFILESUFFIX;
                break;
            // Any type other than 1 to 6 or 16 falls back to "<id>.key", so two different
            // unrecognised types with the same id, such as 7 and 8, resolve to the same entry.
            default:
                LogUtil.i(KeyTools.class, "getFileName[传入异常KeyType]");
                fileName = keyIdStr + ".key";
                break;
        }
        LogUtil.i(KeyTools.class, "getFileName >>>>>" + fileName);
        return fileName;
    }

    /**
     * 通过密钥id和类型组合密钥属主文件名
     *
     * @param keyID   密钥索引
     * @param KeyType 密钥类型 TLK/TMK/TPK/TAK/TDK/TEK/SNK
     */
    public static String getOwnerFileName(int keyID, int KeyType) {
        String fileName = "";
        // The "owner" prefix keeps owner entries apart from key entries: keyID 3 with KeyType 2
        // gives "owner3TMK.key", beside "3TMK.key" for the key.
        String keyIdStr = "owner" + keyID;
        switch (KeyType) {
            case 1:
                fileName = keyIdStr + TLKFILESUFFIX;
                break;
            case 2:
                fileName = keyIdStr + TMKFILESUFFIX;
                break;
            case 3:
                fileName = keyIdStr + TPKFILESUFFIX;
                break;
            case 4:
                fileName = keyIdStr + TAKFILESUFFIX;
                break;
            case 5:
                fileName = keyIdStr + TDKFILESUFFIX;
                break;
            case 6:
                fileName = keyIdStr + TEKFILESUFFIX;
                break;
            case 16:
                fileName = keyIdStr + SNKFILESUFFIX;
                break;
            default:
                LogUtil.i(KeyTools.class, "getOwnerFileName[传入异常KeyType]");
                fileName = keyIdStr + ".key";
                break;
        }
        LogUtil.i(KeyTools.class, "getOwnerFileName >>>>>" + fileName);
        return fileName;
    }
}
