/*
 * Exposes a secure PIN pad to JavaScript and to callers of its public methods. It loads master,
 * working, protect and serial-number keys into the device through SpFunctions and
 * PosSecurityManager, encrypts, decrypts and MACs hex data, encrypts card track text, and drives
 * online PIN entry. Keys are addressed in three ways: by a raw device index, by a master-key row 1
 * to MAXROWS mapped by getKeyIndex(keytype, mkid), or by an area 1 to MAXAREANUM whose keys are
 * stored with KeyTools and re-injected into the shared slots TLKINDEX, TMKINDEX and TPKINDEX
 * before every use, with area 0 routed to the row-based methods. Many methods bracket their device
 * work with ServiceLock.getService() and ServiceLock.freeService(). PIN entry registers the inner
 * PinEventListener, which forwards keyboard, PIN block and error events to the OnPinInputListener
 * set through setOnPinInputListener, and shares keyBoardMode, randomKeys, SpButtonNum and
 * ListenerLock with setPinpadLayout.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.List;

public class PinpadBinder
{
  public static final int MODE_FIXED = 0;
  public static final int MODE_RANDOM = 1;
  /**
   * Number of master-key ids per area: area-scoped ids are valid from 1 to this value, and
   * getKeyIndex(area, keytype, mkid) spaces areas this far apart in KeyTools storage.
   */
  private static final int ONEAREATMKNUM = 1000;
  /**
   * Highest valid area number. Every ByArea method rejects areas outside 1 to 60, apart from area
   * 0, which it forwards to the row-based method.
   */
  private static final int MAXAREANUM = 60;
  /**
   * Area value that makes each ByArea method delegate to its non-area counterpart, such as
   * loadProtectKeyNew2, loadMainKeyNew or encryptDataNew.
   */
  private static final int AREA0 = 0;
  /**
   * Device slot into which the selected area master key is re-injected before use. Area working
   * keys are also unwrapped into this slot number under their own key type, and area PIN entry and
   * area PedGetMac use it.
   */
  private static final int TMKINDEX = 62;
  /**
   * Device slot that holds the current area's TLK; loadTlk writes it and LoadTlkOfArea restores it
   * before a TLK-protected master key is unwrapped.
   */
  private static final int TLKINDEX = 61;
  /**
   * Device slot into which each area working key is also unwrapped as key type 5; the area
   * encrypt, decrypt, track and software MAC paths run PedDes on it.
   */
  private static final int TPKINDEX = 63;
  /**
   * Device slot for the serial-number key loaded by loadSnKey and loadSnk and used by
   * encryptDataBySnKey.
   */
  private static final int SNKEYINDEX = 64;
  private static final int WKYINDEX = 62;
  private static final String TAG = "AIDLPinpad";
  /**
   * Receiver of the PinEventListener callbacks. It is dereferenced there without a null check, so
   * setOnPinInputListener must be called before any PIN entry starts.
   */
  private OnPinInputListener pinpad_listener = null;
  /**
   * Device helper shared by most key and crypto calls; the track-encryption methods create their
   * own instance instead.
   */
  private SpFunctions spdev = new SpFunctions();
  private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
  private Context mContext;
  /**
   * Shared transaction data: the PIN block callback writes send field 52 into it, and
   * setPinpadLayout reads its spVersion.
   */
  private GlobalTransData mPosApp = GlobalTransData.getInstance();
  private PinEventListener pinEventListener = new PinEventListener();
  /**
   * MODE_FIXED makes onKeyboardShow report the digits in order and makes setPinpadLayout translate
   * the caller's layout back to the device's shuffled order. MODE_RANDOM passes both through
   * unchanged.
   */
  private int keyBoardMode = MODE_RANDOM;
  /**
   * Device key order captured by onKeyboardShow in fixed mode and read by setPinpadLayout; it
   * stays null until a keyboard has been shown in that mode.
   */
  private byte[] randomKeys = null;
  /**
   * Action of the broadcast sent by PinBeepStart on each key press, confirm and cancel.
   */
  private String CLICK = "android.intent.action.CLICK";

  /**
   * Number of key bytes reported by the last onKeyboardShow, for example 12 or 13.
   * inputOnlinePin(String, byte[]) resets it to 0, and setPinpadLayout picks the accepted layout
   * length from it.
   */
  private int SpButtonNum = 0;
  /**
   * Set by the first onKeyboardShow of a PIN session so that later show events are not forwarded
   * again. Every inputOnlinePin variant clears it before registering the listener.
   */
  private boolean ListenerLock = false;

  private int ONEROW = 6;
  private int MAXINDEX = 64;
  /**
   * Integer division gives 64 / 6 = 10 rows. Row-based master-key ids therefore run from 1 to 10,
   * and getKeyIndex(keytype, mkid) gives each row six consecutive device slots.
   */
  private int MAXROWS = this.MAXINDEX / this.ONEROW;

  /**
   * Reads the pinpad mode from the shared GlobalTransData, so a mode stored earlier by
   * setPinpadMode survives the creation of a new binder. The context is kept for broadcasts and
   * feature checks.
   */
  public PinpadBinder(Context context) {
    this.mContext = context;
    this.spdev.PedSetIntervaltime(10);
    LogUtil.e(getClass(), "获取PinpadBinder");
    this.keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
  }

  /**
   * Sends the CLICK broadcast. PinEventListener calls it for each accepted key code and before
   * reporting confirm or cancel, so one broadcast goes out per press and per completion.
   */
  @JavascriptInterface
  public void PinBeepStart()
  {
    this.mContext.sendBroadcast(new Intent(this.CLICK));
  }

  
  /**
   * Only MODE_FIXED (0) and MODE_RANDOM (1) are accepted. The value is written both to the global
   * store, for binders created later, and to this instance, which setPinpadLayout and
   * onKeyboardShow read. Any other value throws without changing either.
   */
  @JavascriptInterface
  public void setPinpadMode(int mode)
    throws Exception
  {
    if ((mode == MODE_FIXED) || (mode == MODE_RANDOM)) {
      GlobalTransData.getInstance().setPinpadMode(mode);
      this.keyBoardMode = mode;
    } else {
      throw new Exception("pinpad模式出错");
    }
  }
  
  /**
   * Writes a master key to device index 1. When the lock cannot be taken the method returns false
   * at once; once taken, the lock is released on every return. The device outcome is reported to
   * SysSetWriteKeyResult as 2 on failure and 0 on success, and any exception from that report is
   * swallowed, so it cannot change the returned value.
   */
  @JavascriptInterface
  public boolean loadMainKey(String key) throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKey");
    int iRet = 0;

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }
    // Hex characters pack two per byte, with odd lengths rounded up: 32 characters give 16 bytes
    // and 15 give 8. The length sent to the device is that of the array stringToBcd returns, which
    // replaces this one.
    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());

    iRet = this.spdev.PedWriteTMK(bufIn, 1, bufIn.length);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      ServiceLock.freeService();
      try {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      }
      catch (Exception e) {
      }
      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    } catch (Exception e) {
    }
    ServiceLock.freeService();
    return true;
  }

  
  /**
   * Same flow as loadMainKey(String), but the caller chooses the device index instead of 1; the
   * index is passed on without a range check.
   */
  @JavascriptInterface
  public boolean loadMainKey(int index, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKey");

    int iRet = 0;

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }
    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + index);
    iRet = this.spdev.PedWriteTMK(bufIn, index, bufIn.length);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      } catch (Exception e) {
      }
      ServiceLock.freeService();
      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e) {
    }
    ServiceLock.freeService();
    return true;
  }

  
  /**
   * Takes the lock and rejects a null or odd-length key string. It then hands the packed key and
   * the optional packed check value to loadWorkKeyBytes, which chooses between a checked and an
   * unchecked write; tmkid, keyType and keyid are passed on unchanged.
   */
  @JavascriptInterface
  public boolean loadWorkKey(int tmkid, int keyType, int keyid, String keyValue, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey tmkid = " + tmkid + " keytype = " + keyType + " keyid = " + keyid + " keyValue = " + keyValue + " kcv = " + kcv);

    if (!ServiceLock.getService()) {
      return false;
    }

    if (keyValue == null) {
      ServiceLock.freeService();
      return false;
    }
    if (keyValue.length() % 2 > 0) {
      ServiceLock.freeService();
      return false;
    }

    if (kcv != null)
      return loadWorkKeyBytes(tmkid, keyType, keyid, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadWorkKeyBytes(tmkid, keyType, keyid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }
    return false;
  }

  /**
   * Writes an already packed working key with PedWriteKey using the given master index, key type
   * and slot. The lock is taken here as well and released before returning; when it cannot be
   * taken the method returns false. Success means the device returned 0.
   */
  @JavascriptInterface
  private boolean loadWorkKeyBytes(int tmkid, int keyType, int keyid, byte[] bufIn, byte[] bufchk)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKeyBytes tmkid = " + tmkid + " keytype = " + keyType + " keyid = " + keyid);

    if (!ServiceLock.getService()) {
      return false;
    }

    if (bufIn == null) {
      ServiceLock.freeService();
      return false;
    }
    int iRet = 0;
    // Check buffer layout: a leading 4, then the first four check-value bytes, so check bytes 12
    // 34 AB CD become 04 12 34 AB CD. With a check value the write uses mode 1; without one it
    // uses mode 0 and passes null instead of this buffer. A check value of fewer than four bytes
    // makes System.arraycopy throw.
    byte[] bufchkBak = new byte[5];
    if (bufchk != null) {
      bufchkBak[0] = 4;
      System.arraycopy(bufchk, 0, bufchkBak, 1, 4);

      LogUtil.i(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
      LogUtil.i(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufchkBak, bufchkBak.length));

      iRet = this.spdev.PedWriteKey(keyType, keyid, tmkid, bufIn, 1, bufchkBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

      iRet = this.spdev.PedWriteKey(keyType, keyid, tmkid, bufIn, 0, bufchk);
    }

    LogUtil.i(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
    ServiceLock.freeService();
    return iRet == 0;
  }

  
  /**
   * Loads a concatenated string of tagged key records through loadKey while holding the lock. A
   * null string returns false, and the lock is released whatever loadKey returns.
   */
  @JavascriptInterface
  public boolean loadWorkKey(String key) throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }
    boolean ret = loadKey(key);
    ServiceLock.freeService();
    return ret;
  }

  
  /**
   * Rejects null or odd-length keys, packs the key and the optional check value, and writes them
   * as the TAK at index 1 through loadMacKeyBytes. Unlike loadMainKey, it does not take
   * ServiceLock.
   */
  @JavascriptInterface
  public boolean loadMacKey(String key, String kcv) throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadMacKeyBytes(BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadMacKeyBytes(BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Writes a packed TAK with PedWriteTAKNotDecrpt. Success here is a positive return value,
   * whereas the other writers in this class treat 0 as success.
   */
  @JavascriptInterface
  public boolean loadMacKeyNotDecrpt(String key) throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }
    byte[] bufTAK = BCDHelper.stringToBcd(key, key.length());
    if (this.spdev.PedWriteTAKNotDecrpt(bufTAK, bufTAK.length) > 0) {
      return true;
    }
    return false;
  }

  
  /**
   * Same validation as loadMacKey, then loadPinKeyBytes writes the key as the TPK at index 1.
   */
  @JavascriptInterface
  public boolean loadPinKey(String key, String kcv)
  {
    LogUtil.i(getClass(), "loadPinKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadPinKeyBytes(BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadPinKeyBytes(BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Same validation as loadMacKey, then loadTDKeyBytes writes the key as the TRK at index 1.
   */
  @JavascriptInterface
  public boolean loadTDKey(String key, String kcv)
  {
    LogUtil.i(getClass(), "loadEncKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadTDKeyBytes(BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadTDKeyBytes(BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * A null listener is logged and ignored, leaving any earlier listener in place. Otherwise the
   * new listener replaces the old one whether or not one was set, and every later PIN event goes
   * to it.
   */
  @JavascriptInterface
  public void setOnPinInputListener(OnPinInputListener mListener)
    throws RemoteException
  {
    LogUtil.i(getClass(), "setOnPinInputListener---0");
    if (mListener == null) {
      LogUtil.e(getClass(), new Exception("AidlOnPinInputListener监听为null"));
    }
    else if (this.pinpad_listener == null) {
      LogUtil.i(getClass(), "pinpad_listener为空");
      this.pinpad_listener = mListener;
    }
    else {
      LogUtil.i(getClass(), "pinpad_listener不为空");
      this.pinpad_listener = mListener;
    }
  }

  
  /**
   * Returns an 8-byte MAC as hex, or null on a null string, an unknown type or a failed lock. Type
   * 3 runs the software chain in mac(String), whose two encryption steps use encryptData type 3;
   * types 0 to 2 are passed as the PedGetMac mode with key 2. The lock is released on every exit
   * after it was taken.
   */
  @JavascriptInterface
  public String calcMAC(String data, int type)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (data == null) {
      ServiceLock.freeService();
      return null;
    }

    byte[] bufOut = new byte[16];
    byte[] mac = new byte[8];
    if ((type != 0) && (type != 1) && (type != 2) && (type != 3)) {
      LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
      ServiceLock.freeService();
      return null;
    }

    if (type == 3) {
      try {
        byte[] newmac = mac(data);
        ServiceLock.freeService();
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(newmac, newmac.length));
        return BCDHelper.bcdToString(newmac, 0, newmac.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ServiceLock.freeService();
      return null;
    }

    byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
    // The string's characters are converted to packed form by BCDASCII, so a 16-character hex
    // string becomes 8 bytes for the device. Only the first 8 of the 16 output bytes are returned.
    byte[] mdata = data.getBytes();
    byte[] bcd = BCDASCII.fromASCIIToBCD(mdata, 0, mdata.length, false);
    this.spdev.PedGetMac(2, bcd.length, bcd, bufOut, type);

    System.arraycopy(bufOut, 0, mac, 0, 8);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
    return BCDHelper.bcdToString(mac, 0, mac.length);
  }

  
  /**
   * Byte-array variant: the data goes to PedGetMac unconverted, and type 3 runs mac(byte[]) on it.
   * Lock handling and results match the string overload.
   */
  @JavascriptInterface
  public String calcMAC(byte[] data, int type)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (data == null) {
      ServiceLock.freeService();
      return null;
    }

    byte[] bufOut = new byte[16];
    byte[] mac = new byte[8];

    if ((type != 0) && (type != 1) && (type != 2) && (type != 3)) {
      LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
      ServiceLock.freeService();
      return null;
    }

    if (type == 3) {
      try {
        byte[] newmac = mac(data);
        ServiceLock.freeService();
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(newmac, newmac.length));
        return BCDHelper.bcdToString(newmac, 0, newmac.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ServiceLock.freeService();
      return null;
    }

    this.spdev.PedGetMac(2, data.length, data, bufOut, type);

    System.arraycopy(bufOut, 0, mac, 0, 8);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
    return BCDHelper.bcdToString(mac, 0, mac.length);
  }

  
  /**
   * Formats a track string and encrypts it with PedDes key 6 in mode 1, returning the ciphertext
   * as hex, or null on null input or a failed lock. Formatting replaces '=' with 'D', prefixes the
   * length, and right-pads with '0' to a multiple of 16 characters before packing two characters
   * per byte.
   */
  @JavascriptInterface
  public String encryptMagTrack(String value)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (value == null) {
      ServiceLock.freeService();
      return null;
    }

    LogUtil.i(getClass(), "TrackValue = " + value);
    // A fresh SpFunctions instance is used here instead of the field, and it shadows spdev for the
    // rest of the method.
    SpFunctions spdev = new SpFunctions();
    String srcData = value.replace('=', 'D');
    LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
    int len = srcData.length();
    // Lengths up to 50 are prefixed as plain decimal, so 9 characters give a one-digit prefix and
    // 37 give two digits. Longer values get a four-digit zero-filled prefix, so 51 becomes 0051.
    if (len > 50) {
      String lenStr = AppUtil.fillZeroLeft(len + "", 4);
      srcData = lenStr + srcData;
    } else {
      srcData = len + srcData;
    }

    LogUtil.i(getClass(), "len:" + len);
    LogUtil.i(getClass(), "加长度以后的数据srcData" + srcData);
    // Pads to a multiple of 16 hex characters, that is whole 8-byte blocks. Example: 6222=2512
    // becomes 6222D2512, then 96222D2512 (10 characters); six zeros are then appended to reach 16
    // characters, which pack into 8 bytes. An already aligned string gets no padding.
    if (srcData.length() % 16 != 0) {
      String zeros = "0000000000000000";
      srcData = srcData + zeros.substring(0, 16 - srcData.length() % 16);
    }
    LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);
    byte[] bufIn = srcData.getBytes();
    int len2 = srcData.length() / 2 + srcData.length() % 2;
    bufIn = new byte[len2];
    bufIn = BCDHelper.stringToBcd(srcData, srcData.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    int desType = 6;
    byte[] bufOut = new byte[bufIn.length];
    spdev.PedDes(desType, bufIn.length, bufIn, bufOut, 1);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Starts asynchronous online PIN entry with key index 1 and returns at once; the PIN block or
   * error arrives later through PinEventListener. It clears ListenerLock so the next keyboard show
   * is forwarded, and clears SpButtonNum so setPinpadLayout falls back to its version-based length
   * rules. It then marks the transaction started and registers the listener before requesting the
   * PIN block.
   */
  @JavascriptInterface
  public void inputOnlinePin(String panBlock, byte[] pinLengths)
    throws RemoteException
  {
    LogUtil.i(getClass(), "进入inputOnlinePin");
    LogUtil.i(getClass(), "panBlock为 " + panBlock);
    this.ListenerLock = false;
    AppUtil.TransStart();
    this.mPosSecManager.registerListener(this.pinEventListener);
    this.SpButtonNum = 0;

    // Allowed PIN lengths are joined as decimals with commas, so {0, 4, 6} becomes 0,4,6. A null
    // array throws here.
    String numStr = "";
    for (int i = 0; i < pinLengths.length; i++) {
      numStr = numStr + pinLengths[i];
      if (i < pinLengths.length - 1) {
        numStr = numStr + ',';
      }
    }
    LogUtil.i(getClass(), "设置长度为 " + numStr);
    LogUtil.i(getClass(), "设置卡号为 " + this.mPosApp.mCurrTran.getCardNumber());

    // A null PAN becomes 16 zeros, and a PAN shorter than 13 characters is left-padded with zeros
    // to 16 so that the 12-character window below exists. Lengths of 13 and more are used as they
    // are.
    if (panBlock == null) {
      panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
      String format = String.format("%%0%dd", 16 - panBlock.length());
      String zeros = String.format(format, 0);
      panBlock = zeros + panBlock;
    }
    // Takes the 12 characters before the last one: for 6222021234567890123 that is 123456789012,
    // and for 123456789012, padded to 0000123456789012, it is 012345678901. The result is
    // left-padded to 16 and copied as ASCII into the first 16 bytes of the 24-byte buffer, whose
    // last 8 bytes stay zero.
    String cardNo = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    byte[] pan = new byte[24];
    int padNum = 16 - cardNo.length();
    for (int i = 0; i < padNum; i++) {
      cardNo = "0" + cardNo;
    }
    System.arraycopy(cardNo.getBytes(), 0, pan, 0, 16);
    System.arraycopy(new byte[8], 0, pan, 16, 8);
    // The returned code is only logged; the outcome of the entry itself is delivered to
    // PinEventListener.
    int iRet = this.mPosSecManager.PedGetPinBlock(1, 1, 0, 60000, pan, numStr);
    LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
  }

  
  /**
   * Same as the two-argument variant, but with the caller's key index. It neither resets
   * SpButtonNum nor calls AppUtil.TransStart, although the listener still calls AppUtil.TransEnd
   * when the entry finishes.
   */
  @JavascriptInterface
  public void inputOnlinePin(String panBlock, byte[] pinLengths, int index) throws RemoteException
  {
    LogUtil.i(getClass(), "进入inputOnlinePin");
    LogUtil.i(getClass(), "panBlock为 " + panBlock);
    this.ListenerLock = false;
    this.mPosSecManager.registerListener(this.pinEventListener);
    String numStr = "";
    for (int i = 0; i < pinLengths.length; i++) {
      numStr = numStr + pinLengths[i];
      if (i < pinLengths.length - 1) {
        numStr = numStr + ',';
      }
    }
    LogUtil.i(getClass(), "设置长度为 " + numStr);
    LogUtil.i(getClass(), "设置卡号为 " + this.mPosApp.mCurrTran.getCardNumber());

    if (panBlock == null) {
      panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
      String format = String.format("%%0%dd", 16 - panBlock.length());
      String zeros = String.format(format, 0);
      panBlock = zeros + panBlock;
    }
    String cardNo = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    byte[] pan = new byte[24];
    int padNum = 16 - cardNo.length();
    for (int i = 0; i < padNum; i++) {
      cardNo = "0" + cardNo;
    }
    System.arraycopy(cardNo.getBytes(), 0, pan, 0, 16);
    System.arraycopy(new byte[8], 0, pan, 16, 8);
    int iRet = this.mPosSecManager.PedGetPinBlock(1, index, 0, 60000, pan, numStr);
    LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
  }

  
  @JavascriptInterface
  public void inputOfflinePin()
    throws RemoteException
  {
  }

  
  /**
   * Asks the security manager to cancel the pending PIN block request; the listener is not
   * unregistered here.
   */
  @JavascriptInterface
  public void ClosePinpad()
  {
    this.mPosSecManager.PedCancelPinBlock();
  }

  
  /**
   * Erases the device under the lock, then deletes stored key entries through
   * deleteAllPersistFiles even when the erase failed. The return value reflects only whether
   * PedErase returned 0. loadProtectKeyNew calls this before retrying a load.
   */
  @JavascriptInterface
  public boolean format()
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return false;
    }
    int iRet = this.spdev.PedErase();
    deleteAllPersistFiles();
    ServiceLock.freeService();
    if (iRet == 0) {
      LogUtil.i(getClass(), "format() sucess");
      return true;
    }

    return false;
  }

  
  @JavascriptInterface
  private boolean loadKey(String key)
  {
    // A single 54-character record is refused; at least 55 characters are required.
    if (key.length() < 55) {
      return false;
    }
    LogUtil.i(getClass(), "需要载入的密钥数据为 :" + key);
    String keydata = key;
    int i = 0;
    int iRet = 0;
    // Each 54-char record: 2-char tag (97/98/99), key data at [4,36), check value at [38,54)
    while (i < key.length()) {
      // Each pass reads up to offset i + 54, so the string is walked in whole 54-character
      // records, and characters 2-3 and 36-37 of a record are never read. The tag is checked on
      // keydata, the unread remainder, so each record's own first two characters choose its
      // writer.
      String strData = key.substring(4 + i, 36 + i);
      String strChk = key.substring(38 + i, 54 + i);

      int len = strData.length() / 2 + strData.length() % 2;
      byte[] sKey = new byte[len];
      sKey = BCDHelper.stringToBcd(strData, strData.length());

      len = strChk.length() / 2 + strChk.length() % 2;
      byte[] sChk = new byte[len];
      sChk = BCDHelper.stringToBcd(strChk, strChk.length());

      LogUtil.i(getClass(), "strData :" + strData);
      LogUtil.i(getClass(), "strChk :" + strChk);

      // A record whose tag is none of 97, 98 or 99 writes nothing and leaves iRet at its previous
      // value, so it does not stop the walk when the earlier write succeeded. The 16-character
      // check value is packed to 8 bytes and passed whole.
      if (keydata.startsWith("97")) {
        LogUtil.i(getClass(), " 准备载入97密钥");
        iRet = this.spdev.PedWriteTRK(1, sKey, sKey.length, sChk);
        LogUtil.i(getClass(), " iRet97>>>>>>>>>" + iRet);
      }
      if (keydata.startsWith("98")) {
        LogUtil.i(getClass(), " 准备载入98密钥");
        iRet = this.spdev.PedWriteTPK(1, sKey, sKey.length, sChk);
        LogUtil.i(getClass(), "iRet98>>>>>>>>>" + iRet);
      }
      if (keydata.startsWith("99")) {
        LogUtil.i(getClass(), " 准备载入99密钥");
        iRet = this.spdev.PedWriteTAK(1, sKey, sKey.length, sChk);
        LogUtil.i(getClass(), "iRet99>>>>>>>>>" + iRet);
      }

      // The first failing write stops the walk, and records already written stay in place.
      if (iRet != 0) return false;
      i += 54;
      keydata = key.substring(i, key.length());
    }
    return true;
  }


  /**
   * Sends the caller's button layout to the device at 8 bytes per key, so 96 bytes cover 12 keys
   * and 104 cover 13. A count of 12 in SpButtonNum requires 96 bytes, and 13 accepts 96 or 104. A
   * count of 0 or any other count falls back to the SP version: older versions require 96, newer
   * ones accept 96 or 104. A wrong length is logged and the method returns without calling the
   * device.
   */
  @JavascriptInterface
  public void setPinpadLayout(byte[] key)
    throws RemoteException
  {
    byte[] inkey = new byte[0];
    if (this.SpButtonNum == 0) {
      if (AppUtil.ifSpVersionDown356(this.mPosApp.spVersion)) {
        inkey = new byte[96];
        if (key.length != 96) {
          LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
          return;
        }
      } else {
        inkey = new byte[104];
        if ((key.length != 96) && (key.length != 104)) {
          LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
          return;
        }
      }
    }
    else if (this.SpButtonNum == 12) {
      inkey = new byte[96];
      if (key.length != 96) {
        LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
        return;
      }
    }
    else if (this.SpButtonNum == 13) {
      inkey = new byte[104];
      if ((key.length != 96) && (key.length != 104)) {
        LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
        return;
      }
    } else {
      if (AppUtil.ifSpVersionDown356(this.mPosApp.spVersion)) {
        inkey = new byte[96];
        if (key.length != 96) {
          LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
          return;
        }
      } else {
        inkey = new byte[104];
        if ((key.length != 96) && (key.length != 104)) {
          LogUtil.i(getClass(), "setPinpadLayout下送键值长度错误");
          return;
        }
      }
    }

    // A 96-byte layout copied into a 104-byte buffer leaves the last 8 bytes zero.
    System.arraycopy(key, 0, inkey, 0, key.length);
    int iret;
    // In fixed mode the caller drew the digits in order, so each digit's rectangle is moved to
    // where the device's shuffled order, captured in randomKeys by onKeyboardShow, expects it.
    // onKeyboardShow must therefore have run in fixed mode first.
    if (this.keyBoardMode == MODE_FIXED) {
      byte[] switchedKey = new byte[inkey.length];
      switchFixToRandomBytes(switchedKey, inkey, this.randomKeys);
      LogUtil.i(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(switchedKey, switchedKey.length));
      iret = this.mPosSecManager.PedSetKeyLayout(switchedKey, 0);
    } else {
      iret = this.mPosSecManager.PedSetKeyLayout(inkey, 0);
    }
    LogUtil.i(getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iret);
  }

  
  /**
   * Fills random with fixed, then for positions 0 to 8 and 10 copies the 8-byte rectangle of digit
   * keyOrder[i] from fixed into slot i; digits 1 to 9 sit at (d - 1) * 8 in fixed. Example:
   * keyOrder[0] = '7' copies fixed[48..56) into random[0..8), and keyOrder[10] = '3' copies
   * fixed[16..24) into random[80..88). Position 9 and positions above 10 keep the rectangle from
   * the initial copy. keyOrder entries at the copied positions must be ASCII digits, otherwise pos
   * falls outside fixed and the copy throws.
   */
  @JavascriptInterface
  private void switchFixToRandomBytes(byte[] random, byte[] fixed, byte[] keyOrder)
  {
    LogUtil.i(getClass(), "switchFixToRandomBytes");
    LogUtil.i(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(keyOrder, keyOrder.length));
    System.arraycopy(fixed, 0, random, 0, fixed.length);
    LogUtil.i(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(random, random.length));
    // Each key occupies 8 bytes in the layout; digit '0' sits in the eleventh slot (index 10) of the keys shown
    for (int i = 0; i < keyOrder.length; i++) {
      if (i != 9) {
        if (i > 10)
        {
          continue;
        }

        LogUtil.i(getClass(), "i = " + i + " random[i] = " + keyOrder[i]);
        int pos;
        if (keyOrder[i] - '0' == 0) {
          pos = 10 * 8;
        } else {
          pos = (keyOrder[i] - '0' - 1) * 8;
        }
        LogUtil.i(getClass(), "pos = " + (keyOrder[i] - '0' - 1) * 8);
        System.arraycopy(fixed, pos, random, i * 8, 8);
      }
    }
  }

  
  /**
   * Returns true when the package manager reports the com.pos.service.keypad system feature; the
   * logs label that case physical and the other one virtual.
   */
  @JavascriptInterface
  private boolean judgePhysicalKeyBoard()
  {
    LogUtil.i(getClass(), "judgePhysicalKeyBoard1");
    PackageManager packageManager = this.mContext.getPackageManager();
    LogUtil.i(getClass(), "judgePhysicalKeyBoard2");
    if (packageManager.hasSystemFeature("com.pos.service.keypad")) {
      LogUtil.i(getClass(), "judgePhysicalKeyBoard--physical");
      return true;
    }
    LogUtil.i(getClass(), "judgePhysicalKeyBoard--virtual");
    return false;
  }

  
  /**
   * Writes a packed TAK at index 1 with PedWriteTAK. When a check value is given it uses the same
   * 04-prefixed five-byte buffer as loadWorkKeyBytes, and null otherwise. No lock is taken, and
   * the method returns true when the device returns 0.
   */
  @JavascriptInterface
  public boolean loadMacKeyBytes(byte[] bufIn, byte[] bufchk)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMacKeyBytes");

    if (bufIn == null) {
      return false;
    }
    int iRet = 0;
    byte[] bufchkBak = new byte[5];
    if (bufchk != null) {
      bufchkBak[0] = 4;
      System.arraycopy(bufchk, 0, bufchkBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchkBak, bufchkBak.length));
      iRet = this.spdev.PedWriteTAK(1, bufIn, bufIn.length, bufchkBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
      iRet = this.spdev.PedWriteTAK(1, bufIn, bufIn.length, null);
    }
    LogUtil.i(getClass(), "loadWorkKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * PIN-key counterpart of loadMacKeyBytes: it writes index 1 with PedWriteTPK under the same
   * check-buffer rule.
   */
  @JavascriptInterface
  public boolean loadPinKeyBytes(byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadPinKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTPK(1, key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTPK(1, key, key.length, null);
    }
    LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * Writes index 1 with PedWriteTRK under the same check-buffer rule as loadMacKeyBytes.
   */
  @JavascriptInterface
  public boolean loadTDKeyBytes(byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadTDKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTRK(1, key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTRK(1, key, key.length, null);
    }
    LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * Encrypts packed hex in mode 1 with a fixed PedDes key chosen by type: 1 uses 10, 2 uses 6, 3
   * uses 11, 4 uses 9 and 5 uses 12. Any other type throws. The PedDes return code is ignored, so
   * the hex of bufOut is returned whatever happened. mac(byte[]) uses type 3 and
   * loadMainKeyWithKcv uses type 5.
   */
  @JavascriptInterface
  public String encryptData(int type, String data)
    throws Exception
  {
    if (data == null) {
      return null;
    }

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    byte[] bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        this.spdev.PedDes(10, bufIn.length, bufIn, bufOut, 1);
        break;
      case 2:
        this.spdev.PedDes(6, bufIn.length, bufIn, bufOut, 1);
        break;
      case 3:
        this.spdev.PedDes(11, bufIn.length, bufIn, bufOut, 1);
        break;
      case 4:
        this.spdev.PedDes(9, bufIn.length, bufIn, bufOut, 1);
        break;
      case 5:
        this.spdev.PedDes(12, bufIn.length, bufIn, bufOut, 1);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Decryption mirror of encryptData, with the same type-to-key map and mode 0. loadMainKeyWithKcv
   * uses type 4 to recover the master key before writing it.
   */
  @JavascriptInterface
  public String decryptData(int type, String data)
    throws Exception
  {
    if (data == null) {
      return null;
    }

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    byte[] bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        this.spdev.PedDes(10, bufIn.length, bufIn, bufOut, 0);
        break;
      case 2:
        this.spdev.PedDes(6, bufIn.length, bufIn, bufOut, 0);
        break;
      case 3:
        this.spdev.PedDes(11, bufIn.length, bufIn, bufOut, 0);
        break;
      case 4:
        this.spdev.PedDes(9, bufIn.length, bufIn, bufOut, 0);
        break;
      case 5:
        this.spdev.PedDes(12, bufIn.length, bufIn, bufOut, 0);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "解密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Decrypts the master key with decryptData type 4 and, when a check value is given, verifies it
   * before writing. The decrypted key goes into the temporary key, 16 zero characters (8 zero
   * bytes) are encrypted with type 5, and the hex result must start with kcv; kcv 1A2B3C4D matches
   * a result of 1A2B3C4D5E6F7081. The comparison is case-sensitive. Without kcv the key is written
   * unchecked. The write goes through loadMainKey(String), so it lands at index 1 under the lock.
   */
  @JavascriptInterface
  public boolean loadMainKeyWithKcv(String mk, String kcv)
    throws Exception
  {
    LogUtil.i(getClass(), "loadMainKeyWithKcv: key = " + mk + " kcv = " + kcv);

    if (mk == null) {
      return false;
    }
    String ret = decryptData(4, mk);
    if (kcv != null) {
      int len = ret.length() / 2 + ret.length() % 2;
      byte[] bufIn = new byte[len];
      bufIn = BCDHelper.stringToBcd(ret, ret.length());
      this.spdev.PedWriteTmpKeyWithoutKcv(bufIn, bufIn.length);
      LogUtil.i(getClass(), "将主密钥明文写入tmp密钥");
      String kcvcal = encryptData(5, "0000000000000000");
      LogUtil.i(getClass(), "tmp密钥计算kcv为 = " + kcvcal);
      if (kcvcal.startsWith(kcv)) {
        LogUtil.i(getClass(), "kcv比对正确");
        return loadMainKey(ret);
      }
      LogUtil.i(getClass(), "kcv比对错误");
      return false;
    }

    LogUtil.i(getClass(), "kcv 为null,直接写入主密钥");
    return loadMainKey(ret);
  }

  
  /**
   * Writes a packed protect key with PedWriteProtectKeyWithoutKcv without taking the lock, and
   * returns true when the device returns 0.
   */
  @JavascriptInterface
  public boolean loadProtectKey(String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadProtectKey");

    if (key == null) {
      return false;
    }
    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());
    int iRet = this.spdev.PedWriteProtectKeyWithoutKcv(bufIn, bufIn.length);
    LogUtil.i(getClass(), "loadProtectKey " + iRet);

    return iRet == 0;
  }

  
  /**
   * Fetches len random bytes from the device and returns the first len of them as hex, so len 8
   * gives 16 characters.
   */
  @JavascriptInterface
  public String getRandom(int len)
    throws RemoteException
  {
    PosByteArray bufOut = this.spdev.getRandom(len);
    Log.d(TAG, "获取随机数byte为：" + BCDHelper.bcdToString(bufOut.buffer, 0, bufOut.buffer.length));
    return BCDHelper.bcdToString(bufOut.buffer, 0, len);
  }

  
  /**
   * Odd-length hex is padded on the right with '0' before packing, so ABC becomes ABC0 and packs
   * into two bytes. The packed data then goes through mac(byte[]).
   */
  @JavascriptInterface
  private byte[] mac(String hex)
    throws Exception
  {
    if (hex.length() % 2 != 0) {
      LogUtil.i(getClass(), "传入计算mac的数据长度为 " + hex.length() + "非整数，需要补齐");
      hex = hex + '0';
    }
    int len = hex.length() / 2 + hex.length() % 2;
    byte[] data = new byte[len];
    data = BCDHelper.stringToBcd(hex, hex.length());
    return mac(data);
  }

  
  /**
   * Software MAC: folds 8-byte blocks together with PSAM.XOR, zero-padding the last block, then
   * works on the 16-character hex text of the result. The first 8 characters are hex-encoded again
   * and encrypted with encryptData type 3. That output is combined with the last 8 characters by
   * PSAM.XOR, hex-encoded and encrypted once more. The returned 8 bytes are the first 8 characters
   * of that final hex string, as text bytes. Example: 10 data bytes give (10 + 7) / 8 = 2 blocks,
   * the second holding 2 bytes and six zeros.
   */
  @JavascriptInterface
  private byte[] mac(byte[] data)
    throws Exception
  {
    // An empty array gives 0 blocks, so xorBlock stays null and the steps below receive null;
    // callers must pass at least one byte.
    int cnt = (data.length + 7) / 8;

    byte[] xorBlock = null;

    int start = 0;
    for (int i = 0; i < cnt; i++) {
      byte[] block = new byte[8];
      if (i != cnt - 1) {
        System.arraycopy(data, start, block, 0, 8);
        start += 8;
      } else {
        System.arraycopy(data, start, block, 0, data.length - start);
      }

      if (i != 0)
        xorBlock = PSAM.XOR(xorBlock, block);
      else {
        xorBlock = block;
      }
    }

    System.out.println("TM2--edate:" + PSAM.bytes2HexString(xorBlock));
    // Each block is 8 bytes, so xorBlock.length - 8 is 0 and the whole folded block is taken.
    byte[] xorHex = PSAM.bytes2HexString(PSAM.subByte(xorBlock, xorBlock.length - 8, xorBlock.length)).getBytes();
    System.out.println("TM2:" + PSAM.bytes2HexString(xorHex));
    String leftHalf = PSAM.bytes2HexString(PSAM.subByte(xorHex, 0, 8));
    System.out.println("TM3:" + leftHalf);
    String leftEncrypted = encryptData(3, leftHalf);
    System.out.println("TM4--das:" + leftEncrypted);
    byte[] leftEncryptedBytes = PSAM.hexString2Bytes(leftEncrypted);
    System.out.println("TM4:" + PSAM.bytes2HexString(leftEncryptedBytes));
    String rightMixed = PSAM.bytes2HexString(PSAM.XOR(leftEncryptedBytes, PSAM.subByte(xorHex, 8, 16)));

    String macHex = encryptData(3, rightMixed);
    System.out.println("TM5:" + macHex);

    // The bytes returned are the character codes of hex text, and calcMAC hex-encodes them again,
    // so the characters 1 and A come out as 31 and 41.
    return PSAM.subByte(macHex.getBytes(), 0, 8);
  }

  
  /**
   * Same padding as mac(String), then mac(byte[], int) with the caller's PedDes key index.
   */
  @JavascriptInterface
  private byte[] mac(String hex, int keyid)
    throws Exception
  {
    if (hex.length() % 2 != 0) {
      LogUtil.i(getClass(), "传入计算mac的数据长度为 " + hex.length() + "非整数，需要补齐");
      hex = hex + '0';
    }
    int len = hex.length() / 2 + hex.length() % 2;
    byte[] data = new byte[len];
    data = BCDHelper.stringToBcd(hex, hex.length());
    return mac(data, keyid);
  }

  
  /**
   * Same chain as mac(byte[]), but both encryption steps go through encryptDataByindex with keyid,
   * so the caller chooses the device key. calcMAC with three arguments passes keytype, calcMACNew
   * passes the row TAK slot plus one, and calcMACByArea passes TPKINDEX.
   */
  @JavascriptInterface
  private byte[] mac(byte[] data, int keyid)
    throws Exception
  {
    int cnt = (data.length + 7) / 8;

    byte[] xorBlock = null;

    int start = 0;
    for (int i = 0; i < cnt; i++) {
      byte[] block = new byte[8];
      if (i != cnt - 1) {
        System.arraycopy(data, start, block, 0, 8);
        start += 8;
      } else {
        System.arraycopy(data, start, block, 0, data.length - start);
      }

      if (i != 0)
        xorBlock = PSAM.XOR(xorBlock, block);
      else {
        xorBlock = block;
      }
    }

    System.out.println("TM2--edate:" + PSAM.bytes2HexString(xorBlock));
    byte[] xorHex = PSAM.bytes2HexString(PSAM.subByte(xorBlock, xorBlock.length - 8, xorBlock.length)).getBytes();
    System.out.println("TM2:" + PSAM.bytes2HexString(xorHex));
    String leftHalf = PSAM.bytes2HexString(PSAM.subByte(xorHex, 0, 8));
    System.out.println("TM3:" + leftHalf);

    System.out.println("encryptDataByindex:[index] = " + keyid + " [data] = " + leftHalf);
    String leftEncrypted = encryptDataByindex(keyid, leftHalf);
    System.out.println("TM4--das:" + leftEncrypted);
    byte[] leftEncryptedBytes = PSAM.hexString2Bytes(leftEncrypted);
    System.out.println("TM4:" + PSAM.bytes2HexString(leftEncryptedBytes));
    String rightMixed = PSAM.bytes2HexString(PSAM.XOR(leftEncryptedBytes, PSAM.subByte(xorHex, 8, 16)));

    String macHex = encryptDataByindex(keyid, rightMixed);
    System.out.println("TM5:" + macHex);

    return PSAM.subByte(macHex.getBytes(), 0, 8);
  }

  
  /**
   * Writes a key with PedWriteTDK, using the fixed first argument 6 and no check value, and
   * returns true when the device returns 0.
   */
  @JavascriptInterface
  public boolean loadTDKeyWithoutEncrypt(byte[] key)
  {
    LogUtil.i(getClass(), "loadTDKeyWithoutEncrypt");
    if (key == null) {
      return false;
    }
    int iRet = this.spdev.PedWriteTDK(6, key, key.length);
    LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);
    return iRet == 0;
  }

  
  /**
   * Like calcMAC(String, int), but keytype chooses the key. It serves as the encryptDataByindex
   * index in the type 3 software chain and as the PedGetMac key for types 0 to 2. Unlike the
   * two-argument form, the type 3 result is not logged.
   */
  @JavascriptInterface
  public String calcMAC(String data, int type, int keytype)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (data == null) {
      ServiceLock.freeService();
      return null;
    }

    byte[] bufOut = new byte[16];
    byte[] mac = new byte[8];
    if ((type != 0) && (type != 1) && (type != 2) && (type != 3)) {
      LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
      ServiceLock.freeService();
      return null;
    }

    if (type == 3) {
      try {
        byte[] newmac = mac(data, keytype);
        ServiceLock.freeService();
        return BCDHelper.bcdToString(newmac, 0, newmac.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ServiceLock.freeService();
      return null;
    }

    byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
    byte[] mdata = data.getBytes();
    byte[] bcd = BCDASCII.fromASCIIToBCD(mdata, 0, mdata.length, false);
    this.spdev.PedGetMac(keytype, bcd.length, bcd, bufOut, type);

    System.arraycopy(bufOut, 0, mac, 0, 8);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
    return BCDHelper.bcdToString(mac, 0, mac.length);
  }

  /**
   * Same formatting as encryptMagTrack, but keyType is passed as the PedDes key in place of the
   * fixed 6.
   */
  @JavascriptInterface
  public String encryptMagTrack(String value, int keyType) throws RemoteException {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (value == null) {
      ServiceLock.freeService();
      return null;
    }

    LogUtil.i(getClass(), "TrackValue = " + value);
    SpFunctions spdev = new SpFunctions();
    String srcData = value.replace('=', 'D');
    LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
    int len = srcData.length();
    if (len > 50) {
      String lenStr = AppUtil.fillZeroLeft(len + "", 4);
      srcData = lenStr + srcData;
    } else {
      srcData = len + srcData;
    }

    LogUtil.i(getClass(), "len:" + len);
    LogUtil.i(getClass(), "加长度以后的数据srcData" + srcData);
    if (srcData.length() % 16 != 0) {
      String zeros = "0000000000000000";
      srcData = srcData + zeros.substring(0, 16 - srcData.length() % 16);
    }
    LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);
    byte[] bufIn = srcData.getBytes();
    int len2 = srcData.length() / 2 + srcData.length() % 2;
    bufIn = new byte[len2];
    bufIn = BCDHelper.stringToBcd(srcData, srcData.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    int desType = keyType;
    byte[] bufOut = new byte[bufIn.length];
    spdev.PedDes(desType, bufIn.length, bufIn, bufOut, 1);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Generic key write through PedWriteKey, taking a source type and index, a destination type and
   * index, a length, the key bytes and a mode; the area methods pass mode 1 when a check value
   * exists. Without checkBufIn the five-byte check buffer stays all zero instead of null. Returns
   * true only for device code 0.
   */
  @JavascriptInterface
  public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int keylen, byte[] bufIn, int mode, byte[] checkBufIn)
  {
    byte[] bufchkBak = new byte[5];
    LogUtil.i(getClass(), "LoadKey:");
    LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + keylen);

    LogUtil.i(getClass(), "mode:" + mode);
    if (checkBufIn != null) {
      LogUtil.i(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(checkBufIn, checkBufIn.length));
      // Check buffer: 4 followed by the first four check bytes, as in loadWorkKeyBytes.
      bufchkBak[0] = 4;
      System.arraycopy(checkBufIn, 0, bufchkBak, 1, 4);
    }

    int iret = this.spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, keylen, bufIn, mode, bufchkBak);
    if (iret == 0) {
      LogUtil.i(getClass(), "LoadKey:true");
      return true;
    }
    LogUtil.i(getClass(), "LoadKey:false " + iret);
    return false;
  }

  
  /**
   * Same call as LoadKey, but it returns the raw device code so that callers can branch on
   * specific values, as loadProtectKeyNew does.
   */
  @JavascriptInterface
  public int LoadKeyI(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int keylen, byte[] bufIn, int mode, byte[] checkBufIn)
  {
    byte[] bufchkBak = new byte[5];
    LogUtil.i(getClass(), "LoadKey:");
    LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + keylen);

    LogUtil.i(getClass(), "mode:" + mode);
    if (checkBufIn != null) {
      LogUtil.i(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(checkBufIn, checkBufIn.length));
      bufchkBak[0] = 4;
      System.arraycopy(checkBufIn, 0, bufchkBak, 1, 4);
    }

    return this.spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, keylen, bufIn, mode, bufchkBak);
  }

  
  /**
   * Differs from LoadKey only in passing 32 rather than 0 as the fifth PedWriteKey argument. The
   * SM4 protect-key and serial-number loads go through it.
   */
  @JavascriptInterface
  public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int keylen, byte[] bufIn, int mode, byte[] checkBufIn)
  {
    byte[] bufchkBak = new byte[5];
    LogUtil.i(getClass(), "LoadKey:");
    LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + keylen);

    LogUtil.i(getClass(), "mode:" + mode);
    if (checkBufIn != null) {
      LogUtil.i(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(checkBufIn, checkBufIn.length));
      bufchkBak[0] = 4;
      System.arraycopy(checkBufIn, 0, bufchkBak, 1, 4);
    }

    int iret = this.spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 32, keylen, bufIn, mode, bufchkBak);
    if (iret == 0) {
      LogUtil.i(getClass(), "LoadKey:true");
      return true;
    }
    LogUtil.i(getClass(), "LoadKey:false " + iret);
    return false;
  }

  
  /**
   * Encrypts packed hex in mode 1 with any PedDes key index, with no range check on the index;
   * mac(byte[], int) relies on it. The device return code is ignored.
   */
  @JavascriptInterface
  public String encryptDataByindex(int index, String data) throws Exception {
    if (data == null)
    {
      return null;
    }
    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());

    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

    byte[] bufOut = new byte[bufIn.length];
    this.spdev.PedDes(index, bufIn.length, bufIn, bufOut, 1);

    LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Mode 0 counterpart of encryptDataByindex.
   */
  @JavascriptInterface
  public String decryptDataByindex(int index, String data) throws Exception {
    if (data == null)
    {
      return null;
    }
    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());

    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

    byte[] bufOut = new byte[bufIn.length];
    this.spdev.PedDes(index, bufIn.length, bufIn, bufOut, 0);

    LogUtil.i(getClass(), "解密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Passes bytes to GmTransmitData. Each GM_ method follows the same pattern: an exception from
   * the security manager is logged and leaves iret at -1, and any nonzero iret gives null. An
   * absent feature and a device error therefore look the same to the caller.
   */
  @JavascriptInterface
  public PosByteArray GM_RAW(byte[] bufIn)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmTransmitData(bufIn, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  
  @JavascriptInterface
  public PosByteArray GM_SM2_Encrypt(byte[] bufIn, byte[] publicKey)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM2Encrypt(bufIn, publicKey, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  
  @JavascriptInterface
  public PosByteArray GM_SM2_Decrypt(byte[] bufIn, byte[] privateKey)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM2Decrypt(bufIn, privateKey, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  
  @JavascriptInterface
  public PosByteArray GM_SM2_Sign(byte[] bufIn, byte[] privateKey)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM2Sign(bufIn, privateKey, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  
  /**
   * Returns true only when GmSM2Verify returns 0; an exception or any other code gives false.
   */
  @JavascriptInterface
  public boolean GM_SM2_Verify(byte[] bufIn, byte[] publicKey, byte[] signature)
  {
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM2Verify(bufIn, publicKey, signature);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return false;
    }
    return true;
  }

  
  @JavascriptInterface
  public PosByteArray GM_SM2_Digest(byte[] data, byte[] publicKey, byte[] userId)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM2Digest(data, publicKey, userId, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  
  @JavascriptInterface
  public PosByteArray GM_SM3_Digest(byte[] data)
  {
    PosByteArray bufOut = new PosByteArray();
    int iret = -1;
    try {
      iret = this.mPosSecManager.GmSM3Digest(data, bufOut);
    } catch (Exception e) {
      LogUtil.e(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
    }
    if (iret != 0) {
      return null;
    }
    return bufOut;
  }

  /**
   * Maps a master-key row mkid from 1 to 10 to a device slot. The row base is (mkid - 1) * 6, plus
   * 1 for type 4, 3 for type 3 and 5 for type 6. Example: mkid 2 gives 7, 9 and 11, and mkid 10
   * gives 55, 57 and 59. Other key types or rows return -1.
   */
  private int getKeyIndex(int keytype, int mkid) {
    LogUtil.i(getClass(), "getKeyIndex");
    int keyIndex = -1;

    if ((keytype != 4) && (keytype != 3) && (keytype != 6)) {
      LogUtil.e(getClass(), "工作密钥类型错误!");
      return -1;
    }

    int id = mkid;
    if ((id < 1) || (id > this.MAXROWS)) {
      LogUtil.e(getClass(), "主密钥索引非法!");
      return -1;
    }

    switch (keytype)
    {
      case 4:
        keyIndex = (id - 1) * this.ONEROW + 1;
        break;
      case 3:
        keyIndex = (id - 1) * this.ONEROW + 3;
        break;
      case 6:
        keyIndex = (id - 1) * this.ONEROW + 5;
    }

    LogUtil.i(getClass(), "mkid:" + mkid + " keytype:" + keytype + " keyid:" + keyIndex);
    return keyIndex;
  }

  
  /**
   * Loads a protect key into destination type 1, index 1, through LoadKeyI. It refuses when a
   * serial-number key is stored under KeyTools (1, 16), the entry loadSnKey writes. On device code
   * 65223 the device is formatted and the load retried by recursion; format keeps entries whose
   * names contain SNK.key.
   */
  @JavascriptInterface
  public boolean loadProtectKeyNew(String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadProtectKeyNew");

    if (key == null) {
      return false;
    }

    String snk = KeyTools.GetKeyString(1, 16);
    if (snk != null) {
      LogUtil.i(getClass(), "存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!");
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
    int iRet = LoadKeyI(0, 0, 1, 1, bufIn.length, bufIn, 0, null);

    LogUtil.e(getClass(), "loadProtectKeyNew [ret] = " + iRet);

    if (iRet == 0)
      return true;
    if (iRet == 65223) {
      LogUtil.e(getClass(), "原来设备存在TLK，准备执行format操作");
      format();
      return loadProtectKeyNew(key);
    }
    return false;
  }

  
  /**
   * Area-0 protect-key path from loadProtectKeyByArea. It loads into destination type 2, index 64,
   * with no serial-key check and no retry.
   */
  @JavascriptInterface
  private boolean loadProtectKeyNew2(String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadProtectKeyNew");

    if (key == null) {
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
    int iRet = LoadKeyI(0, 0, 2, 64, bufIn.length, bufIn, 0, null);

    LogUtil.e(getClass(), "loadProtectKeyNewTMK [ret] = " + iRet);

    return iRet == 0;
  }

  
  /**
   * Writes a row master key with PedWriteTMKByTlk under the lock; mkid values from 0 to MAXROWS
   * pass the range check. A check value becomes the 04-prefixed five-byte buffer, and without one
   * null is passed. The device result is reported to SysSetWriteKeyResult as in loadMainKey.
   */
  @JavascriptInterface
  public boolean loadMainKeyWithKcvNew(int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyNew");

    int iRet = 0;

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    if ((mkid < 0) || (mkid > this.MAXROWS)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-" + this.MAXROWS + "]:" + mkid);
      ServiceLock.freeService();
      return false;
    }

    byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
    byte[] checkBuf = null;
    byte[] kcvBuf = null;

    if (kcv != null) {
      kcvBuf = BCDHelper.stringToBcd(kcv, kcv.length());
      checkBuf = new byte[5];
      checkBuf[0] = 4;
      System.arraycopy(kcvBuf, 0, checkBuf, 1, 4);
    }

    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    LogUtil.i(getClass(), "AIDL主密钥为:" + key);
    LogUtil.i(getClass(), "AIDL主密钥byte为:" + BCDHelper.bcdToString(bufIn, 0, bufIn.length));
    LogUtil.i(getClass(), "AIDL主密钥kcv为:" + kcv);
    if (kcvBuf != null)
      LogUtil.i(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvBuf, 0, kcvBuf.length));
    iRet = this.spdev.PedWriteTMKByTlk(bufIn, mkid, bufIn.length, checkBuf);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      } catch (Exception e) {
      }
      ServiceLock.freeService();

      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e) {
    }
    ServiceLock.freeService();

    return true;
  }

  /**
   * Area-0 path of loadMainKeyWithKcvByArea. It writes with the four-argument PedWriteTMK, which
   * takes a check buffer, rather than PedWriteTMKByTlk. The check-buffer rule and result reporting
   * follow loadMainKeyWithKcvNew.
   */
  private boolean loadMainKeyWithKcvNew2(int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyNew");

    int iRet = 0;

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    if ((mkid < 0) || (mkid > this.MAXROWS)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-" + this.MAXROWS + "]:" + mkid);
      return false;
    }

    byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
    byte[] checkBuf = null;
    byte[] kcvBuf = null;

    if (kcv != null) {
      kcvBuf = BCDHelper.stringToBcd(kcv, kcv.length());
      checkBuf = new byte[5];
      checkBuf[0] = 4;
      System.arraycopy(kcvBuf, 0, checkBuf, 1, 4);
    }

    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    LogUtil.i(getClass(), "AIDL主密钥kcv为:" + kcv);
    if (kcvBuf != null)
      LogUtil.i(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvBuf, 0, kcvBuf.length));
    iRet = this.spdev.PedWriteTMK(bufIn, mkid, bufIn.length, checkBuf);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      } catch (Exception e) {
      }
      ServiceLock.freeService();

      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e) {
    }
    ServiceLock.freeService();

    return true;
  }

  
  /**
   * Writes a row master key with PedWriteTMK under the lock. mkid goes to the device without a
   * range check, and the device code is logged on failure.
   */
  @JavascriptInterface
  public boolean loadMainKeyNew(int mkid, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyNew");

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    int iRet = this.spdev.PedWriteTMK(bufIn, mkid, bufIn.length);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败 " + iRet);
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      }
      catch (Exception e)
      {
      }
      ServiceLock.freeService();
      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e)
    {
    }
    ServiceLock.freeService();
    return true;
  }

  
  /**
   * Row-based TAK load: same validation as loadMacKey, then loadMacKeyBytesNew writes into the TAK
   * slot of row mkid.
   */
  @JavascriptInterface
  public boolean loadMacKeyNew(int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadMacKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadMacKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Row-based TPK load into the TPK slot of row mkid through loadPinKeyBytesNew, with the same
   * validation as loadPinKey.
   */
  @JavascriptInterface
  public boolean loadPinKeyNew(int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadPinKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadPinKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadPinKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Row-based TRK load into the TRK slot of row mkid through loadTDKeyBytesNew, with the same
   * validation as loadTDKey.
   */
  @JavascriptInterface
  public boolean loadTDKeyNew(int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadEncKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadTDKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadTDKeyBytesNew(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Writes the TAK with the master-key row and its derived slot; for mkid 3 the slot is (3 - 1) *
   * 6 + 1 = 13. The check buffer follows the 04-prefix rule, and the method returns true when the
   * device returns 0.
   */
  @JavascriptInterface
  public boolean loadMacKeyBytesNew(int mkid, byte[] key, byte[] kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMacKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTAK(mkid, getKeyIndex(4, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTAK(mkid, getKeyIndex(4, mkid), key, key.length, null);
    }

    LogUtil.i(getClass(), "loadWorkKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * TPK counterpart: slot (mkid - 1) * 6 + 3, so mkid 3 writes slot 15.
   */
  @JavascriptInterface
  public boolean loadPinKeyBytesNew(int mkid, byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadPinKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTPK(mkid, getKeyIndex(3, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTPK(mkid, getKeyIndex(3, mkid), key, key.length, null);
    }
    LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * TRK counterpart: slot (mkid - 1) * 6 + 5, so mkid 3 writes slot 17.
   */
  @JavascriptInterface
  public boolean loadTDKeyBytesNew(int mkid, byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadTDKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTRK(mkid, getKeyIndex(6, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTRK(mkid, getKeyIndex(6, mkid), key, key.length, null);
    }
    LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);

    return iRet == 0;
  }




  /**
   * SM4 form of loadProtectKeyNew: destination type 1, index 1, through LoadKeySM4, without the
   * serial-key check or the format-and-retry path.
   */
  @JavascriptInterface
  public boolean loadProtectKeySM4New(String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadProtectKeyNew");

    if (key == null) {
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
    return LoadKeySM4(0, 0, 1, 1, bufIn.length, bufIn, 0, null);
  }

  
  /**
   * SM4 form of loadMainKeyWithKcvNew, with the same lock, range check and check-buffer rule,
   * written with PedWriteTMKSM4.
   */
  @JavascriptInterface
  public boolean loadMainKeyWithKcvSM4New(int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyNew");

    int iRet = 0;

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    if ((mkid < 0) || (mkid > this.MAXROWS)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-" + this.MAXROWS + "]:" + mkid);
      ServiceLock.freeService();
      return false;
    }

    byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
    byte[] checkBuf = null;
    byte[] kcvBuf = null;

    if (kcv != null) {
      kcvBuf = BCDHelper.stringToBcd(kcv, kcv.length());
      checkBuf = new byte[5];
      checkBuf[0] = 4;
      System.arraycopy(kcvBuf, 0, checkBuf, 1, 4);
    }

    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    LogUtil.i(getClass(), "AIDL主密钥kcv为:" + kcv);
    if (kcvBuf != null)
      LogUtil.i(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvBuf, 0, kcvBuf.length));
    iRet = this.spdev.PedWriteTMKSM4(bufIn, mkid, bufIn.length, checkBuf);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      } catch (Exception e) {
      }
      ServiceLock.freeService();

      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e) {
    }
    ServiceLock.freeService();

    return true;
  }

  
  /**
   * SM4 form of loadMainKeyNew, written with PedWriteTMKSM4 and with no range check on mkid.
   */
  @JavascriptInterface
  public boolean loadMainKeySM4New(int mkid, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyNew");

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    int iRet = this.spdev.PedWriteTMKSM4(bufIn, mkid, bufIn.length);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败");
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      }
      catch (Exception e)
      {
      }
      ServiceLock.freeService();
      return false;
    }
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e)
    {
    }
    ServiceLock.freeService();
    return true;
  }

  
  /**
   * SM4 row TAK load with the same validation as loadMacKeyNew.
   */
  @JavascriptInterface
  public boolean loadMacKeySM4New(int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadMacKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadMacKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * SM4 row TPK load with the same validation as loadPinKeyNew.
   */
  @JavascriptInterface
  public boolean loadPinKeySM4New(int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadPinKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadPinKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadPinKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * SM4 row TRK load with the same validation as loadTDKeyNew.
   */
  @JavascriptInterface
  public boolean loadTDKeySM4New(int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadEncKey");

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if (kcv != null)
      return loadTDKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
    if (kcv == null) {
      return loadTDKeyBytesSM4New(mkid, BCDHelper.stringToBcd(key, key.length()), null);
    }
    return false;
  }

  
  /**
   * Writes with PedWriteTAKSM4 into the row TAK slot, for example slot 13 for mkid 3.
   */
  @JavascriptInterface
  public boolean loadMacKeyBytesSM4New(int mkid, byte[] key, byte[] kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMacKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTAKSM4(mkid, getKeyIndex(4, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTAKSM4(mkid, getKeyIndex(4, mkid), key, key.length, null);
    }

    LogUtil.i(getClass(), "loadWorkKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * Writes with PedWriteTPKSM4 into the row TPK slot, for example slot 15 for mkid 3.
   */
  @JavascriptInterface
  public boolean loadPinKeyBytesSM4New(int mkid, byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadPinKeyBytes");

    if (key == null) {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTPKSM4(mkid, getKeyIndex(3, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTPKSM4(mkid, getKeyIndex(3, mkid), key, key.length, null);
    }
    LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * Writes with PedWriteTRKSM4 into the row TRK slot, for example slot 17 for mkid 3.
   */
  @JavascriptInterface
  public boolean loadTDKeyBytesSM4New(int mkid, byte[] key, byte[] kcv)
  {
    LogUtil.i(getClass(), "loadTDKeyBytes");
    if (key == null)
    {
      return false;
    }
    int iRet = 0;
    byte[] kcvBak = new byte[5];
    if (kcv != null) {
      kcvBak[0] = 4;
      System.arraycopy(kcv, 0, kcvBak, 1, 4);
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(kcvBak, kcvBak.length));
      iRet = this.spdev.PedWriteTRKSM4(mkid, getKeyIndex(6, mkid), key, key.length, kcvBak);
    } else {
      LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(key, key.length));
      iRet = this.spdev.PedWriteTRKSM4(mkid, getKeyIndex(6, mkid), key, key.length, null);
    }
    LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);

    return iRet == 0;
  }

  
  /**
   * Encrypts with the slot one above a row's working key: type 1 uses the TPK slot + 1, type 2 the
   * TRK slot + 1, and type 3 the TAK slot + 1. For mkid 1 those slots are 4, 6 and 2. Other types
   * throw, and an invalid mkid makes getKeyIndex return -1, so PedDes receives 0.
   */
  @JavascriptInterface
  public String encryptDataNew(int mkid, int type, String data)
    throws Exception
  {
    if (data == null) {
      return null;
    }

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    byte[] bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        this.spdev.PedDes(getKeyIndex(3, mkid) + 1, bufIn.length, bufIn, bufOut, 1);
        break;
      case 2:
        this.spdev.PedDes(getKeyIndex(6, mkid) + 1, bufIn.length, bufIn, bufOut, 1);
        break;
      case 3:
        this.spdev.PedDes(getKeyIndex(4, mkid) + 1, bufIn.length, bufIn, bufOut, 1);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Mode 0 counterpart of encryptDataNew, with the same slot choice.
   */
  @JavascriptInterface
  public String decryptDataNew(int mkid, int type, String data)
    throws Exception
  {
    if (data == null) {
      return null;
    }

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    byte[] bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        this.spdev.PedDes(getKeyIndex(3, mkid) + 1, bufIn.length, bufIn, bufOut, 0);
        break;
      case 2:
        this.spdev.PedDes(getKeyIndex(6, mkid) + 1, bufIn.length, bufIn, bufOut, 0);
        break;
      case 3:
        this.spdev.PedDes(getKeyIndex(4, mkid) + 1, bufIn.length, bufIn, bufOut, 0);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "解密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Row MAC: type 3 runs the software chain on the TAK slot + 1 (2 for mkid 1), while types 0 to 2
   * call PedGetMac on the TAK slot itself (1 for mkid 1). Lock handling matches calcMAC.
   */
  @JavascriptInterface
  public String calcMACNew(int mkid, String data, int type)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (data == null) {
      ServiceLock.freeService();
      return null;
    }

    byte[] bufOut = new byte[16];
    byte[] mac = new byte[8];
    if ((type != 0) && (type != 1) && (type != 2) && (type != 3)) {
      LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
      ServiceLock.freeService();
      return null;
    }

    if (type == 3) {
      try {
        byte[] newmac = mac(data, getKeyIndex(4, mkid) + 1);
        ServiceLock.freeService();
        return BCDHelper.bcdToString(newmac, 0, newmac.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ServiceLock.freeService();
      return null;
    }

    byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
    byte[] mdata = data.getBytes();
    byte[] bcd = BCDASCII.fromASCIIToBCD(mdata, 0, mdata.length, false);
    this.spdev.PedGetMac(getKeyIndex(4, mkid), bcd.length, bcd, bufOut, type);

    System.arraycopy(bufOut, 0, mac, 0, 8);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
    return BCDHelper.bcdToString(mac, 0, mac.length);
  }

  
  /**
   * Row track encryption: same formatting as encryptMagTrack, encrypted with the row TRK slot
   * itself, 5 for mkid 1, with no + 1 offset.
   */
  @JavascriptInterface
  public String encryptMagTrackNew(int mkid, String value)
    throws RemoteException
  {
    if (!ServiceLock.getService()) {
      return null;
    }

    if (value == null) {
      ServiceLock.freeService();
      return null;
    }

    LogUtil.i(getClass(), "TrackValue = " + value);
    SpFunctions spdev = new SpFunctions();
    String srcData = value.replace('=', 'D');
    LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
    int len = srcData.length();
    if (len > 50) {
      String lenStr = AppUtil.fillZeroLeft(len + "", 4);
      srcData = lenStr + srcData;
    } else {
      srcData = len + srcData;
    }

    LogUtil.i(getClass(), "len:" + len);
    LogUtil.i(getClass(), "加长度以后的数据srcData" + srcData);
    if (srcData.length() % 16 != 0) {
      String zeros = "0000000000000000";
      srcData = srcData + zeros.substring(0, 16 - srcData.length() % 16);
    }
    LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);
    byte[] bufIn = srcData.getBytes();
    int len2 = srcData.length() / 2 + srcData.length() % 2;
    bufIn = new byte[len2];
    bufIn = BCDHelper.stringToBcd(srcData, srcData.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    int desType = getKeyIndex(6, mkid);
    byte[] bufOut = new byte[bufIn.length];
    spdev.PedDes(desType, bufIn.length, bufIn, bufOut, 1);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Row PIN entry: same listener setup and PAN handling as inputOnlinePin, with the row TPK slot
   * as the key (3 for mkid 1). Unlike the two-argument variant, it neither resets SpButtonNum nor
   * calls AppUtil.TransStart.
   */
  @JavascriptInterface
  public void inputOnlinePinNew(int mkid, String panBlock, byte[] pinLengths)
    throws RemoteException
  {
    LogUtil.i(getClass(), "进入inputOnlinePin");
    LogUtil.i(getClass(), "panBlock为 " + panBlock);
    this.ListenerLock = false;
    this.mPosSecManager.registerListener(this.pinEventListener);

    String numStr = "";
    for (int i = 0; i < pinLengths.length; i++) {
      numStr = numStr + pinLengths[i];
      if (i < pinLengths.length - 1) {
        numStr = numStr + ',';
      }
    }
    LogUtil.i(getClass(), "设置长度为 " + numStr);
    LogUtil.i(getClass(), "设置卡号为 " + this.mPosApp.mCurrTran.getCardNumber());

    if (panBlock == null) {
      panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
      String format = String.format("%%0%dd", 16 - panBlock.length());
      String zeros = String.format(format, 0);
      panBlock = zeros + panBlock;
    }
    String cardNo = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    byte[] pan = new byte[24];
    int padNum = 16 - cardNo.length();
    for (int i = 0; i < padNum; i++) {
      cardNo = "0" + cardNo;
    }
    System.arraycopy(cardNo.getBytes(), 0, pan, 0, 16);
    System.arraycopy(new byte[8], 0, pan, 16, 8);
    int pinkeyindex = getKeyIndex(3, mkid);
    LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);
    int iRet = this.mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, pan, numStr);
    LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
  }

  
  /**
   * Writes an SM4 key at the given index with PedWriteSM4 and no check value.
   */
  @JavascriptInterface
  public boolean loadSM4KeyWithoutEncrypt(int index, byte[] key)
  {
    LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt");
    if (key == null) {
      return false;
    }
    int iRet = this.spdev.PedWriteSM4(index, key, key.length);
    LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
    return iRet == 0;
  }
  
  /**
   * Same as encryptDataByindex: the index selects the key and mode 1 encrypts.
   */
  @JavascriptInterface
  public String encryptDataSM4(int index, String data) throws Exception {
    if (data == null)
    {
      return null;
    }
    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());

    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

    byte[] bufOut = new byte[bufIn.length];
    this.spdev.PedDes(index, bufIn.length, bufIn, bufOut, 1);

    LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }
  
  /**
   * Same as decryptDataByindex: the index selects the key and mode 0 decrypts.
   */
  @JavascriptInterface
  public String decryptDataSM4(int index, String data) throws Exception {
    if (data == null)
    {
      return null;
    }
    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());

    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

    byte[] bufOut = new byte[bufIn.length];
    this.spdev.PedDes(index, bufIn.length, bufIn, bufOut, 0);

    LogUtil.i(getClass(), "解密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Accepts key types 1, 2, 3, 4 and 6, areas from 1 to 60 and mkid from 1 to 1000, and returns -1
   * otherwise. Example: area 2, mkid 5, type 4 gives 1005; area 60, mkid 1000 gives 60000; type 1
   * in area 3 gives 3 whatever mkid is. The result is a KeyTools storage index, used together with
   * the key type.
   */
  private int getKeyIndex(int area, int keytype, int mkid)
  {
    LogUtil.i(getClass(), "getKeyIndex");

    if ((keytype != 1) && (keytype != 2) && (keytype != 4) && (keytype != 3) && (keytype != 6)) {
      LogUtil.e(getClass(), "密钥类型错误!");
      return -1;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return -1;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.e(getClass(), "主密钥索引非法!" + mkid);
      return -1;
    }

    // TLK is stored per area; other keys by (area - 1) * ONEAREATMKNUM + mkid
    int keyId = (area - 1) * ONEAREATMKNUM + mkid;
    if (keytype == 1) {
      keyId = area;
    }

    LogUtil.i(getClass(), "keyid:" + keyId);
    return keyId;
  }

  
  /**
   * Area 0 goes to loadProtectKeyNew2, and areas 1 to 60 go to loadTlk, which writes the key into
   * TLKINDEX and stores it for that area. On the area-0 path a null key is rejected inside
   * loadProtectKeyNew2.
   */
  @JavascriptInterface
  public boolean loadProtectKeyByArea(int area, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadProtectKeyByArea");

    if (area == AREA0) {
      return loadProtectKeyNew2(key);
    }

    if (key == null) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }

    return loadTlk(area, key);
  }

  
  /**
   * Loads an area master key. It reloads the area TLK into TLKINDEX and unwraps the key from there
   * into TMKINDEX, using mode 1 with kcv or mode 0 with a zero check buffer. On success it stores
   * havetlk&key&kcv or havetlk&key under getKeyIndex(area, 2, mkid), which LoadTmkOfArea later
   * splits on '&' to repeat the unwrap. The result of reloading the TLK is ignored, so a missing
   * TLK shows only as a failed LoadKey.
   */
  @JavascriptInterface
  public boolean loadMainKeyWithKcvByArea(int area, int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyWithKcvByArea");

    if (area == AREA0) {
      return loadMainKeyWithKcvNew2(mkid, key, kcv);
    }

    if (key == null) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    LoadTlkOfArea(area);
    byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
    byte[] checkBuf = null;
    byte[] kcvBuf = null;

    if (kcv != null) {
      kcvBuf = BCDHelper.stringToBcd(kcv, kcv.length());
      checkBuf = new byte[5];
      checkBuf[0] = 4;
      System.arraycopy(kcvBuf, 0, checkBuf, 1, 4);
    }

    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);
    LogUtil.i(getClass(), "AIDL主密钥为:" + key);
    LogUtil.i(getClass(), "AIDL主密钥byte为:" + BCDHelper.bcdToString(bufIn, 0, bufIn.length));
    LogUtil.i(getClass(), "AIDL主密钥kcv为:" + kcv);
    if (kcvBuf != null) {
      LogUtil.i(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvBuf, 0, kcvBuf.length));
    }

    // LoadKey builds its own 04-prefixed buffer from kcvBuf, so the raw check bytes are passed
    // here.
    if (kcvBuf != null) {
      LogUtil.i(getClass(), "kcv不为null");
      if (LoadKey(2, TLKINDEX, 2, TMKINDEX, bufIn.length, bufIn, 1, kcvBuf)) {
        return KeyTools.SaveKey(getKeyIndex(area, 2, mkid), 2, "havetlk&" + key + "&" + kcv);
      }

      return false;
    }

    LogUtil.i(getClass(), "kcv为null");
    if (LoadKey(2, TLKINDEX, 2, TMKINDEX, bufIn.length, bufIn, 0, new byte[5])) {
      return KeyTools.SaveKey(getKeyIndex(area, 2, mkid), 2, "havetlk&" + key);
    }
    return false;
  }

  /**
   * Loads an area master key from source 0, 0 into TMKINDEX and stores the string without the
   * havetlk prefix; LoadTmkOfArea reloads such entries the same way. Area 0 goes to
   * loadMainKeyNew.
   */
  @JavascriptInterface
  public boolean loadMainKeyByArea(int area, int mkid, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadMainKeyByArea");

    if (area == AREA0) {
      return loadMainKeyNew(mkid, key);
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDL主密钥索引为:" + mkid);

    if (LoadKey(0, 0, 2, TMKINDEX, bufIn.length, bufIn, 0, new byte[5])) {
      return KeyTools.SaveKey(getKeyIndex(area, 2, mkid), 2, key);
    }

    return false;
  }

  
  /**
   * Area TAK load: after validation it restores the area master key into TMKINDEX, then unwraps
   * the key from that slot into key type 4 at the same slot number. On success the calling app's
   * package is added as owner, and the key string as received is stored under getKeyIndex(area, 4,
   * mkid). LoadTakOfArea unwraps it again from there before each use. Area 0 goes to
   * loadMacKeyNew.
   */
  @JavascriptInterface
  public boolean loadMacKeyByArea(int area, int mkid, String key, String kcv)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadWorkKey");
    if (area == AREA0) {
      return loadMacKeyNew(mkid, key, kcv);
    }

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    int keyid = TMKINDEX;

    // The raw check bytes go to LoadKey with mode 1; without kcv, mode 0 and a five-byte zero
    // buffer are used.
    if (kcv != null) {
      byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
      byte[] checkBuf = BCDHelper.stringToBcd(kcv, kcv.length());

      if (LoadKey(2, keyid, 4, keyid, bufIn.length, bufIn, 1, checkBuf)) {
        addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
        return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, key);
      }
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());

    if (LoadKey(2, keyid, 4, keyid, bufIn.length, bufIn, 0, new byte[5])) {
      addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
      return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, key);
    }
    return false;
  }

  
  /**
   * Area TPK load: same sequence as loadMacKeyByArea with key type 3, stored under
   * getKeyIndex(area, 3, mkid) and reloaded by LoadTpkOfArea.
   */
  @JavascriptInterface
  public boolean loadPinKeyByArea(int area, int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadPinKeyByArea");
    if (area == AREA0) {
      return loadPinKeyNew(mkid, key, kcv);
    }

    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    int keyid = TMKINDEX;

    if (kcv != null) {
      byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
      byte[] checkBuf = BCDHelper.stringToBcd(kcv, kcv.length());

      if (LoadKey(2, keyid, 3, keyid, bufIn.length, bufIn, 1, checkBuf)) {
        addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().vData.appPackageName);
        return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, key);
      }
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());

    if (LoadKey(2, keyid, 3, keyid, bufIn.length, bufIn, 0, new byte[5])) {
      addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().vData.appPackageName);
      return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, key);
    }
    return false;
  }

  
  /**
   * Area TEK load: same sequence with key type 6, reloaded by LoadTekOfArea.
   */
  @JavascriptInterface
  public boolean loadTDKeyByArea(int area, int mkid, String key, String kcv)
  {
    LogUtil.i(getClass(), "loadTDKeyByArea");
    if (area == AREA0) {
      return loadTDKeyNew(mkid, key, kcv);
    }
    if (key == null) {
      return false;
    }
    if (key.length() % 2 > 0) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    int keyid = TMKINDEX;

    if (kcv != null) {
      byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
      byte[] checkBuf = BCDHelper.stringToBcd(kcv, kcv.length());

      if (LoadKey(2, keyid, 6, keyid, bufIn.length, bufIn, 1, checkBuf)) {
        addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().vData.appPackageName);
        return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, key);
      }
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(key, key.length());

    if (LoadKey(2, keyid, 6, keyid, bufIn.length, bufIn, 0, new byte[5])) {
      addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().vData.appPackageName);
      return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, key);
    }
    return false;
  }

  
  /**
   * Loads the serial-number key from source 0, 0 into type 6 at SNKEYINDEX through LoadKeySM4. On
   * success it stores the key under KeyTools (1, 16), so that loadSnk can reload it and
   * loadProtectKeyNew can refuse. The hex length must be a multiple of 16 characters: 32
   * characters pack into 16 bytes, and 24 are refused.
   */
  public boolean loadSnKey(String key)
  {
    if ((key != null) && (key.length() % 16 == 0)) {
      byte[] bufIn = BCDHelper.stringToBcd(key, key.length());
      if (LoadKeySM4(0, 0, 6, SNKEYINDEX, bufIn.length, bufIn, 0, new byte[5])) {
        LogUtil.e(getClass(), "序列号密钥载入成功！");
        KeyTools.SaveKey(1, 16, key);
        return true;
      }

      LogUtil.e(getClass(), "序列号密钥载入失败！");
      return false;
    }

    LogUtil.e(getClass(), "序列号密钥格式错误！");
    return false;
  }

  /**
   * Reloads the serial-number key with loadSnk, then runs macSM4 over the text of randomKey
   * followed by protectKey and returns the 8 result bytes as a String. It returns null on null
   * input, on a failed reload or on an exception from the MAC.
   */
  public String getEncryptedUniqueCode(String randomKey, String protectKey)
  {
    if ((randomKey == null) || (protectKey == null)) {
      LogUtil.e(getClass(), "getEncryptedUniqueCode数据不对");
      return null;
    }
    if (!loadSnk()) {
      return null;
    }
    try {
      byte[] newmac = macSM4(randomKey + protectKey);
      LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(newmac, newmac.length));
      return new String(newmac);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Encrypts packed hex in mode 1 with the key at SNKEYINDEX. The device code is logged, and the
   * hex of bufOut is returned either way.
   */
  public String encryptDataBySnKey(String data)
  {
    byte[] bufOut = new byte[data.length() / 2 + data.length() % 2];
    byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    bufOut = new byte[bufIn.length];

    int iret = this.spdev.PedDes(SNKEYINDEX, bufIn.length, bufIn, bufOut, 1);
    LogUtil.i(getClass(), "加密返回值为 " + iret);

    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Unlike mac(String), the input is not packed from hex: the byte codes of its characters are the
   * MAC data, so AB gives the two bytes 41 42.
   */
  private byte[] macSM4(String input)
    throws Exception
  {
    LogUtil.i(getClass(), "唯一标识计算数据  " + input);
    int len = input.length() / 2 + input.length() % 2;
    byte[] data = new byte[len];
    data = input.getBytes();

    return macSM4(data);
  }

  
  /**
   * 16-byte form of the software chain, using the serial-number key. Blocks are folded with
   * PSAM.XOR, the last one zero-padded, and the 32-character hex of the result is split into two
   * 16-character halves. The first half's hex encoding is encrypted, combined with the second half
   * by PSAM.XOR and encrypted again, and the first 8 characters of the final hex are returned.
   * Example: 20 bytes give (20 + 15) / 16 = 2 blocks. Empty input leaves xorBlock null.
   */
  private byte[] macSM4(byte[] data)
    throws Exception
  {
    LogUtil.i(getClass(), "唯一标识计算数据bytes  " + BCDHelper.bcdToString(data, 0, data.length));
    int cnt = (data.length + 15) / 16;

    byte[] xorBlock = null;

    int start = 0;
    for (int i = 0; i < cnt; i++) {
      byte[] block = new byte[16];
      if (i != cnt - 1) {
        System.arraycopy(data, start, block, 0, 16);
        start += 16;
      } else {
        System.arraycopy(data, start, block, 0, data.length - start);
      }
      if (i != 0)
      {
        xorBlock = PSAM.XOR(xorBlock, block);
      }
      else xorBlock = block;
    }

    System.out.println("TM2--edate:" + PSAM.bytes2HexString(xorBlock));

    byte[] xorHex = PSAM.bytes2HexString(PSAM.subByte(xorBlock, 0, 16)).getBytes();

    System.out.println("TM2:" + PSAM.bytes2HexString(xorHex));

    String leftHalf = PSAM.bytes2HexString(PSAM.subByte(xorHex, 0, 16));
    System.out.println("TM3:" + leftHalf);
    String leftEncrypted = encryptDataBySnKey(leftHalf);
    System.out.println("TM4--das:" + leftEncrypted);

    byte[] leftEncryptedBytes = PSAM.hexString2Bytes(leftEncrypted);
    System.out.println("TM4:" + PSAM.bytes2HexString(leftEncryptedBytes));

    String rightMixed = PSAM.bytes2HexString(PSAM.XOR(leftEncryptedBytes, PSAM.subByte(xorHex, 16, 32)));

    String macHex = encryptDataBySnKey(rightMixed);
    System.out.println("TM5:" + macHex);

    return PSAM.subByte(macHex.getBytes(), 0, 8);
  }

  
  /**
   * Restores the TLK that loadTlk stored for an area into TLKINDEX from source 0, 0. Returns false
   * for area 0, for an area outside 1 to 60, when no TLK is stored or when the load fails.
   */
  private boolean LoadTlkOfArea(int index)
  {
    LogUtil.i(getClass(), "LoadTlkOfArea [area] = " + index);

    if (index == AREA0) {
      return false;
    }

    if ((index < 1) || (index > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + index);
      return false;
    }

    String tlkStr = KeyTools.GetKeyString(index, 1);
    if (tlkStr != null) {
      byte[] tlkVal = BCDHelper.stringToBcd(tlkStr, tlkStr.length());

      if (LoadKey(0, 0, 2, TLKINDEX, tlkVal.length, tlkVal, 0, new byte[5])) {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Restores the master key of (area, mkid) into TMKINDEX from its stored string. Entries starting
   * with havetlk are split on '&': three parts carry a check value and are unwrapped from TLKINDEX
   * in mode 1, two parts use mode 0, and any other count fails. The area TLK is reloaded first and
   * its result ignored. Other entries are loaded from source 0, 0, and a missing entry gives
   * false.
   */
  private boolean LoadTmkOfArea(int area, int mkid)
  {
    LogUtil.i(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);

    if (area == AREA0) {
      return false;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return false;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return false;
    }

    String tmkStr = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
    if (tmkStr != null) {
      // "havetlk&key[&kcv]": TMK stored encrypted under the area's TLK
      if (tmkStr.startsWith("havetlk")) {
        LoadTlkOfArea(area);

        String[] tmklist = tmkStr.split("&");
        LogUtil.i(getClass(), "tmklist.length = " + tmklist.length);
        LogUtil.i(getClass(), "tmklist.toString = " + tmklist.toString());
        if (tmklist.length == 3) {
          LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
          LogUtil.i(getClass(), "tmklist[1] = " + tmklist[1]);
          LogUtil.i(getClass(), "tmklist[2] = " + tmklist[2]);

          byte[] tmkVal = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
          byte[] checkBuf = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
          if (LoadKey(2, TLKINDEX, 2, TMKINDEX, tmkVal.length, tmkVal, 1, checkBuf)) {
            return true;
          }
          return false;
        }
        if (tmklist.length == 2) {
          LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
          LogUtil.i(getClass(), "tmklist[1] = " + tmklist[1]);

          byte[] tmkVal = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
          if (LoadKey(2, TLKINDEX, 2, TMKINDEX, tmkVal.length, tmkVal, 0, new byte[5])) {
            return true;
          }
          return false;
        }
        return false;
      }
      byte[] tmkVal = BCDHelper.stringToBcd(tmkStr, tmkStr.length());

      if (LoadKey(0, 0, 2, TMKINDEX, tmkVal.length, tmkVal, 0, new byte[5])) {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Restores the area master key, then unwraps the stored TAK twice from TMKINDEX. The first copy
   * goes as key type 5 into TPKINDEX, used by the PedDes and software MAC paths; the second goes
   * as key type 4 into TMKINDEX, used by PedGetMac. Only the second load decides the result.
   */
  private boolean LoadTakOfArea(int area, int mkid)
  {
    LogUtil.i(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

    if (area == AREA0) {
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    LogUtil.i(getClass(), "载入TMK成功");

    String takStr = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
    if (takStr == null) {
      return false;
    }
    byte[] takval = BCDHelper.stringToBcd(takStr, takStr.length());
    LogUtil.i(getClass(), "TAK = " + takStr);
    LoadKey(2, TMKINDEX, 5, TPKINDEX, takval.length, takval, 0, new byte[5]);
    boolean ret = LoadKey(2, TMKINDEX, 4, TMKINDEX, takval.length, takval, 0, new byte[5]);

    LogUtil.i(getClass(), "ret = " + ret);
    if (ret) {
      return true;
    }
    return false;
  }

  
  /**
   * Same restore for the TPK: key type 5 into TPKINDEX for encryption and key type 3 into TMKINDEX
   * for PIN entry. Only the second load decides the result.
   */
  private boolean LoadTpkOfArea(int area, int mkid)
  {
    LogUtil.i(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);

    if (area == AREA0) {
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    LogUtil.i(getClass(), "载入TMK成功");

    String tpkStr = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
    if (tpkStr == null) {
      return false;
    }
    byte[] tpkval = BCDHelper.stringToBcd(tpkStr, tpkStr.length());
    LogUtil.i(getClass(), "TPK = " + tpkStr);
    LoadKey(2, TMKINDEX, 5, TPKINDEX, tpkval.length, tpkval, 0, new byte[5]);
    boolean ret = LoadKey(2, TMKINDEX, 3, TMKINDEX, tpkval.length, tpkval, 0, new byte[5]);

    LogUtil.i(getClass(), "ret = " + ret);
    if (ret) {
      return true;
    }
    return false;
  }

  
  /**
   * Same restore for the TEK: key type 5 into TPKINDEX, which the area encrypt, decrypt and track
   * methods use, and key type 6 into TMKINDEX.
   */
  private boolean LoadTekOfArea(int area, int mkid)
  {
    LogUtil.i(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

    if (area == AREA0) {
      return false;
    }

    if (!LoadTmkOfArea(area, mkid)) {
      return false;
    }
    LogUtil.i(getClass(), "载入TMK成功");

    String tekStr = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
    if (tekStr == null) {
      return false;
    }
    byte[] tekval = BCDHelper.stringToBcd(tekStr, tekStr.length());
    LogUtil.i(getClass(), "TEK = " + tekStr);
    LoadKey(2, TMKINDEX, 5, TPKINDEX, tekval.length, tekval, 0, new byte[5]);
    boolean ret = LoadKey(2, TMKINDEX, 6, TMKINDEX, tekval.length, tekval, 0, new byte[5]);

    LogUtil.i(getClass(), "ret = " + ret);
    if (ret) {
      return true;
    }
    return false;
  }

  
  /**
   * Writes the area TLK into TLKINDEX with PedWriteTMK under the lock. It stores the key under
   * KeyTools (area, 1) only after the write succeeds, so only a key the device accepted is kept
   * for LoadTlkOfArea. Results go to SysSetWriteKeyResult as in loadMainKey.
   */
  private boolean loadTlk(int area, String key)
    throws RemoteException
  {
    LogUtil.i(getClass(), "loadTlk");

    if (!ServiceLock.getService()) {
      return false;
    }

    if (key == null) {
      ServiceLock.freeService();
      return false;
    }

    int len = key.length() / 2 + key.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(key, key.length());
    LogUtil.i(getClass(), "AIDLtlk索引为:" + area);

    int iRet = this.spdev.PedWriteTMK(bufIn, TLKINDEX, bufIn.length);
    if (iRet != 0) {
      LogUtil.i(getClass(), "载入主密钥失败 " + iRet);
      try
      {
        this.mPosSecManager.SysSetWriteKeyResult(2);
      }
      catch (Exception e)
      {
      }
      ServiceLock.freeService();
      return false;
    }
    KeyTools.SaveKey(area, 1, key);
    try
    {
      this.mPosSecManager.SysSetWriteKeyResult(0);
    }
    catch (Exception e)
    {
    }
    ServiceLock.freeService();
    return true;
  }

  /**
   * Reloads the serial-number key stored by loadSnKey into type 6 at SNKEYINDEX under the lock.
   * Returns false when the lock is busy, nothing is stored or the load fails.
   */
  private boolean loadSnk()
  {
    LogUtil.i(getClass(), "loadSnk");

    if (!ServiceLock.getService()) {
      return false;
    }

    String snkStr = KeyTools.GetKeyString(1, 16);

    if (snkStr == null) {
      ServiceLock.freeService();
      return false;
    }

    byte[] bufIn = BCDHelper.stringToBcd(snkStr, snkStr.length());

    if (LoadKeySM4(0, 0, 6, SNKEYINDEX, bufIn.length, bufIn, 0, new byte[5])) {
      LogUtil.e(getClass(), "序列号密钥载入成功！");
      ServiceLock.freeService();
      return true;
    }

    LogUtil.e(getClass(), "序列号密钥载入失败！");
    ServiceLock.freeService();
    return false;
  }

  
  /**
   * Area encryption; area 0 goes to encryptDataNew. Otherwise the caller must pass the owner check
   * for the key type matching type (1 maps to 3, 2 to 6 and 3 to 4). The matching working key is
   * then restored, and PedDes encrypts with TPKINDEX in mode 1. Example: type 2 checks the owners
   * of type 6, runs LoadTekOfArea and encrypts with slot 63. Types outside 1 to 3 either fail the
   * owner check or reach the throwing default.
   */
  @JavascriptInterface
  public String encryptDataByArea(int area, int mkid, int type, String data)
    throws Exception
  {
    if (area == AREA0) {
      return encryptDataNew(mkid, type, data);
    }

    if (data == null) {
      return null;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return null;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return null;
    }

    if (!OwnerPermission(area, mkid, type == 1 ? 3 : type == 2 ? 6 : type == 3 ? 4 : type)) {
      LogUtil.e(getClass(), "用户非法，请添加owner列表");
      return null;
    }

    byte[] bufOut = new byte[data.length() / 2 + data.length() % 2];

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        if (!LoadTpkOfArea(area, mkid)) {
          return null;
        }
        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 1);
        break;
      case 2:
        if (!LoadTekOfArea(area, mkid)) {
          return null;
        }
        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 1);
        break;
      case 3:
        if (!LoadTakOfArea(area, mkid)) {
          return null;
        }
        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 1);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Decryption mirror of encryptDataByArea, with the same routing, owner check and restore, and
   * PedDes on TPKINDEX in mode 0.
   */
  @JavascriptInterface
  public String decryptDataByArea(int area, int mkid, int type, String data)
    throws Exception
  {
    if (area == AREA0) {
      return decryptDataNew(mkid, type, data);
    }

    if (data == null) {
      return null;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return null;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return null;
    }

    if (!OwnerPermission(area, mkid, type == 1 ? 3 : type == 2 ? 6 : type == 3 ? 4 : type)) {
      LogUtil.e(getClass(), "用户非法，请添加owner列表");
      return null;
    }

    byte[] bufOut = new byte[data.length() / 2 + data.length() % 2];

    int len = data.length() / 2 + data.length() % 2;
    byte[] bufIn = new byte[len];
    bufIn = BCDHelper.stringToBcd(data, data.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    bufOut = new byte[bufIn.length];
    switch (type) {
      case 1:
        if (!LoadTpkOfArea(area, mkid)) {
          return null;
        }
        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 0);
        break;
      case 2:
        if (!LoadTekOfArea(area, mkid)) {
          return null;
        }

        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 0);
        break;
      case 3:
        if (!LoadTakOfArea(area, mkid)) {
          return null;
        }
        this.spdev.PedDes(TPKINDEX, bufIn.length, bufIn, bufOut, 0);
        break;
      default:
        throw new Exception("keyType不存在");
    }
  

    LogUtil.i(getClass(), "解密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Area MAC; area 0 goes to calcMACNew. After the range, type and owner checks (key type 4),
   * LoadTakOfArea restores the TAK into both slots. Type 3 runs the software chain with TPKINDEX,
   * and types 0 to 2 call PedGetMac with TMKINDEX.
   */
  @JavascriptInterface
  public String calcMACByArea(int area, int mkid, String data, int type)
    throws RemoteException
  {
    if (area == AREA0) {
      return calcMACNew(mkid, data, type);
    }

    if (data == null) {
      return null;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return null;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return null;
    }

    byte[] bufOut = new byte[16];
    byte[] mac = new byte[8];
    if ((type != 0) && (type != 1) && (type != 2) && (type != 3)) {
      LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
      return null;
    }

    if (!OwnerPermission(area, mkid, 4)) {
      LogUtil.e(getClass(), "用户非法，请添加owner列表");
      return null;
    }
    if (!LoadTakOfArea(area, mkid)) {
      return null;
    }
    int keyid = TPKINDEX;

    if (type == 3) {
      try {
        byte[] newmac = mac(data, keyid);
        return BCDHelper.bcdToString(newmac, 0, newmac.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
    byte[] mdata = data.getBytes();
    byte[] bcd = BCDASCII.fromASCIIToBCD(mdata, 0, mdata.length, false);
    this.spdev.PedGetMac(TMKINDEX, bcd.length, bcd, bufOut, type);

    System.arraycopy(bufOut, 0, mac, 0, 8);
    ServiceLock.freeService();
    LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
    return BCDHelper.bcdToString(mac, 0, mac.length);
  }

  
  /**
   * Area track encryption: owner check for key type 6, then LoadTekOfArea, then the
   * encryptMagTrack formatting and PedDes on TPKINDEX. Area 0 goes to encryptMagTrackNew.
   */
  @JavascriptInterface
  public String encryptMagTrackByArea(int area, int mkid, String value)
    throws RemoteException
  {
    if (area == AREA0) {
      return encryptMagTrackNew(mkid, value);
    }

    if (value == null) {
      ServiceLock.freeService();
      return null;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return null;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return null;
    }

    if (!OwnerPermission(area, mkid, 6)) {
      LogUtil.e(getClass(), "用户非法，请添加owner列表");
      return null;
    }
    if (!LoadTekOfArea(area, mkid)) {
      return null;
    }

    LogUtil.i(getClass(), "TrackValue = " + value);
    SpFunctions spdev = new SpFunctions();
    String srcData = value.replace('=', 'D');
    LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
    int len = srcData.length();
    if (len > 50) {
      String lenStr = AppUtil.fillZeroLeft(len + "", 4);
      srcData = lenStr + srcData;
    } else {
      srcData = len + srcData;
    }

    LogUtil.i(getClass(), "len:" + len);
    LogUtil.i(getClass(), "加长度以后的数据srcData" + srcData);
    if (srcData.length() % 16 != 0) {
      String zeros = "0000000000000000";
      srcData = srcData + zeros.substring(0, 16 - srcData.length() % 16);
    }
    LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);
    byte[] bufIn = srcData.getBytes();
    int len2 = srcData.length() / 2 + srcData.length() % 2;
    bufIn = new byte[len2];
    bufIn = BCDHelper.stringToBcd(srcData, srcData.length());
    LogUtil.i(getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
    int desType = TPKINDEX;
    byte[] bufOut = new byte[bufIn.length];
    spdev.PedDes(desType, bufIn.length, bufIn, bufOut, 1);
    LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
    LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
    return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
  }

  
  /**
   * Area PIN entry: after the range and owner checks (key type 3), LoadTpkOfArea restores the TPK
   * into TMKINDEX, and entry proceeds as in inputOnlinePinNew with that slot. Each failed check
   * returns silently without registering the listener, so no callback follows.
   */
  @JavascriptInterface
  public void inputOnlinePinByArea(int area, int mkid, String panBlock, byte[] pinLengths)
    throws RemoteException
  {
    if (area == AREA0) {
      inputOnlinePinNew(mkid, panBlock, pinLengths);
      return;
    }

    if ((area < 1) || (area > MAXAREANUM)) {
      LogUtil.e(getClass(), "区域索引非法!" + area);
      return;
    }
    if ((mkid < 1) || (mkid > ONEAREATMKNUM)) {
      LogUtil.i(getClass(), "主密钥索引超限[1-1000]:" + mkid);
      return;
    }

    if (!OwnerPermission(area, mkid, 3)) {
      LogUtil.e(getClass(), "用户非法，请添加owner列表");
      return;
    }
    if (!LoadTpkOfArea(area, mkid)) {
      return;
    }
    LogUtil.i(getClass(), "进入inputOnlinePin");
    LogUtil.i(getClass(), "panBlock为 " + panBlock);
    this.ListenerLock = false;
    this.mPosSecManager.registerListener(this.pinEventListener);

    String numStr = "";
    for (int i = 0; i < pinLengths.length; i++) {
      numStr = numStr + pinLengths[i];
      if (i < pinLengths.length - 1) {
        numStr = numStr + ',';
      }
    }
    LogUtil.i(getClass(), "设置长度为 " + numStr);
    LogUtil.i(getClass(), "设置卡号为 " + this.mPosApp.mCurrTran.getCardNumber());

    if (panBlock == null) {
      panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
      String format = String.format("%%0%dd", 16 - panBlock.length());
      String zeros = String.format(format, 0);
      panBlock = zeros + panBlock;
    }
    String cardNo = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    byte[] pan = new byte[24];
    int padNum = 16 - cardNo.length();
    for (int i = 0; i < padNum; i++) {
      cardNo = "0" + cardNo;
    }
    System.arraycopy(cardNo.getBytes(), 0, pan, 0, 16);
    System.arraycopy(new byte[8], 0, pan, 16, 8);
    int pinkeyindex = TMKINDEX;
    LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);
    int iRet = this.mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, pan, numStr);
    LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
  }

  
  /**
   * Adds owner to the list stored for (area, keyType, mkid), creating the list when none exists; a
   * name already present is not added twice. Once a list is non-empty, OwnerPermission admits only
   * listed packages. The area working-key loaders call this for the calling app after each
   * successful load.
   */
  @JavascriptInterface
  public boolean addKeyOwner(int area, int mkid, int keyType, String owner)
  {
    if ((area < 0) || (mkid < 1) || (owner == null) || ((keyType != 1) && (keyType != 4) && (keyType != 5) && (keyType != 6) && (keyType != 2) && (keyType != 3)))
    {
      LogUtil.e(getClass(), "传输参数异常");
      return false;
    }

    List<Object> list = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);

    if (list != null) {
      if (!list.contains(owner)) {
        list.add(owner);
      }
    } else {
      list = new ArrayList<>();
      list.add(owner);
    }
    return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, list);
  }

  
  /**
   * Removes one occurrence of owner and stores the list; when no list exists, nothing is written
   * and true is returned. Removing the last owner leaves an empty list, which OwnerPermission
   * treats as unrestricted.
   */
  @JavascriptInterface
  public boolean deleteKeyOwner(int area, int mkid, int keyType, String owner)
  {
    if ((area < 0) || (mkid < 1) || (owner == null) || ((keyType != 1) && (keyType != 4) && (keyType != 5) && (keyType != 6) && (keyType != 2) && (keyType != 3)))
    {
      LogUtil.e(getClass(), "传输参数异常");
      return false;
    }

    List<Object> list = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);

    if (list != null) {
      LogUtil.e(getClass(), "删除之前的owner " + list.toString());
      list.remove(owner);
      LogUtil.e(getClass(), "删除之后的owner " + list.toString());
      return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, list);
    }

    return true;
  }

  
  /**
   * Grants access when no list is stored, when the list is empty, or when it contains the current
   * app package from GlobalTransData, and rejects bad arguments. Example: after app A loads an
   * area TAK, app B is refused until addKeyOwner lists it.
   */
  @JavascriptInterface
  public boolean OwnerPermission(int area, int mkid, int keyType)
  {
    if ((area < 0) || (mkid < 1) || ((keyType != 1) && (keyType != 4) && (keyType != 5) && (keyType != 6) && (keyType != 2) && (keyType != 3)))
    {
      LogUtil.e(getClass(), "传输参数异常");
      return false;
    }

    List<Object> list = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);

    if (list != null) {
      if ((list.size() > 0) && (!list.contains(GlobalTransData.getInstance().vData.appPackageName)))
      {
        LogUtil.e(getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "密钥owner设置，不包含" + GlobalTransData.getInstance().vData.appPackageName);

        return false;
      }

      return true;
    }

    return true;
  }

  
  /**
   * Deletes every key entry the security manager lists, skipping names that contain SNK.key;
   * format calls it after erasing.
   */
  private void deleteAllPersistFiles()
  {
    String[] fileList = this.mPosSecManager.PedListKeyEntry("");
    for (String filename : fileList) {
      LogUtil.i(getClass(), "deleteAllPersistFiles[" + filename + "]");
      if (!filename.contains("SNK.key"))
        this.mPosSecManager.PedDeleteKeyEntry(filename);
    }
  }

  /**
   * Callbacks from PosSecurityManager during PIN entry, registered by each inputOnlinePin variant.
   * A PIN block result, or error code 131, unregisters it and ends the transaction before the
   * OnPinInputListener is told.
   */
  private class PinEventListener
    implements PosSecurityManager.EventListener
  {
    public void onPedVerifyPin(PosSecurityManager manager, int keyIndex, byte[] data)
    {
    }

    public void onPedKeyManageRet(PosSecurityManager manager, int retCode)
    {
      LogUtil.i(getClass(), "onPedKeyManageRet:" + retCode);
    }

    /**
     * data holds a length byte followed by the PIN block, so {08, b1..b8} yields 8 bytes.
     * EmvSetOnlinePinResult(0) is called on PbocAppActivity.mPosEmv and send field 52 receives the
     * block. onConfirm then gets the hex text of the block as character bytes.
     */
    public void onPedPinBlockRet(PosSecurityManager manager, int keyIndex, byte[] data) {
      LogUtil.i(getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(data, data.length));
      byte pinLen = data[0];
      byte[] pin = new byte[pinLen];
      System.arraycopy(data, 1, pin, 0, pinLen);

      PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
      mPosApp.mSendField[52].isSet = true;
      mPosApp.mSendField[52].content = new byte[pinLen];
      System.arraycopy(pin, 0, mPosApp.mSendField[52].content, 0, pinLen);
      mPosApp.mSendField[52].contentLen = pinLen;

      String pinhex = BCDHelper.bcdToString(mPosApp.mSendField[52].content, 0, pinLen);
      // Cleanup runs before onConfirm; if onConfirm throws RemoteException, unregister and
      // TransEnd run a second time in the catch.
      try
      {
        mPosSecManager.unregisterListener(pinEventListener);
        AppUtil.TransEnd();
        PinBeepStart();
        pinpad_listener.onConfirm(pinhex.getBytes(), false);
      }
      catch (RemoteException e) {
        e.printStackTrace();
        mPosSecManager.unregisterListener(pinEventListener);
        AppUtil.TransEnd();
      }
    }

    /**
     * Forwards only the first show of a session, and SpButtonNum records the key count for
     * setPinpadLayout. In fixed mode the device's order is kept in randomKeys, and the listener
     * sees a copy with positions 0 to 8 set to '1' to '9' and position 10 set to '0', the rest as
     * sent; this needs at least 11 keys. In random mode the device's bytes are passed unchanged.
     */
    public void onKeyboardShow(PosSecurityManager manager, byte[] key, int second)
    {
      LogUtil.i(getClass(), "onKeyboardShow: length = " + key.length + " data = " + BCDHelper.hex2DebugHexString(key, key.length));

      LogUtil.i(getClass(), "onKeyboardShow: timeout = " + second);
      if (!ListenerLock) {
        ListenerLock = true;
        try {
          SpButtonNum = key.length;
          if (keyBoardMode == MODE_FIXED) {
            randomKeys = new byte[key.length];
            byte[] orderedKeys = new byte[key.length];
            System.arraycopy(key, 0, randomKeys, 0, key.length);

            System.arraycopy(key, 0, orderedKeys, 0, key.length);
            orderedKeys[0] = '1'; orderedKeys[1] = '2'; orderedKeys[2] = '3';

            orderedKeys[3] = '4'; orderedKeys[4] = '5'; orderedKeys[5] = '6';

            orderedKeys[6] = '7'; orderedKeys[7] = '8'; orderedKeys[8] = '9';

            orderedKeys[10] = '0';

            LogUtil.i(getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));

            LogUtil.i(getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(orderedKeys, orderedKeys.length));

            pinpad_listener.onPinpadShow(orderedKeys);
          } else {
            pinpad_listener.onPinpadShow(key);
          }
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Key codes from 0 to 36 are beeped and forwarded to onInput with 0 as the second argument;
     * other codes are dropped.
     */
    public void onKeyboardInput(PosSecurityManager manager, int keyCode)
    {
      LogUtil.i(getClass(), "onKeyboardInput:" + keyCode);
      if ((keyCode < 0) || (keyCode > 36)) {
        return;
      }
      try {
        PinBeepStart();
        pinpad_listener.onInput(keyCode, 0);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    public void onInfo(PosSecurityManager manager, int info, int retcode) {
      LogUtil.i(getClass(), "onKeyboardonInfo:" + info + " " + retcode);
    }

    /**
     * Only error code 131 ends the session: the listener is unregistered and the transaction
     * ended. Detail 65231 is then reported as onConfirm(null, true), 64524 as onCancel, and any
     * other detail through onError(detail). Other error codes are only logged, and the listener
     * stays registered.
     */
    public void onError(PosSecurityManager manager, int errorCode, int detail) {
      LogUtil.i(getClass(), "onError:" + errorCode + " " + detail);
      if (errorCode == 131) {
        try {
          mPosSecManager.unregisterListener(pinEventListener);
          AppUtil.TransEnd();

          if (detail == 65231) {
            PinBeepStart();
            pinpad_listener.onConfirm(null, true);
          } else if (detail == 64524) {
            PinBeepStart();
            pinpad_listener.onCancel();
          } else {
            pinpad_listener.onError(detail);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          mPosSecManager.unregisterListener(pinEventListener);
          AppUtil.TransEnd();
        }
      }
    }

    public void onHwSelfCheckRet(PosSecurityManager manager, int info, int retcode) {
      LogUtil.i(getClass(), "onHwSelfCheckRet:" + info);
    }

    public void onHwSensorTriggered(PosSecurityManager manager, int type, byte[] payload, byte[] extra) {
      LogUtil.i(getClass(), "onHwSensorTriggered:" + type);
    }
  }
}
