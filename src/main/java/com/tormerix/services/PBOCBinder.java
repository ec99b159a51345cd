/*
 * Runs card payment transactions for WebView JavaScript by driving shared singletons.
 * startTransfer loads EMV parameters if needed, stores the amount, timeout and option flags in
 * GlobalTransData, installs the listener and starts card detection through comService. Each later
 * step from JavaScript (choosing an application, confirming the PIN, card or certificate, passing
 * the online response, supplying a late amount) is checked against mApp.CardType and then posted
 * as a message code to the PbocAppActivity handler, which carries the flow forward. stopTransfer
 * closes the reader and ends the transaction, and the remaining methods load, read or delete EMV
 * parameters through PosEmvCoreManager.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

public class PBOCBinder {

	/**
	 * These singletons are fetched once when the binder is built, so every later call, and every
	 * other binder, works on the same shared instances.
	 */
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comService = com.tormerix.pboc.comService.getInstance();
	private GlobalTransData mApp = GlobalTransData.getInstance();
	private Context mContext;
	private int cardtype;
	/**
	 * Set by startTransfer when no positive amount was given; setAmount reads it to decide whether
	 * to resume the flow.
	 */
	private boolean waitingForAmount = false;
	
	public PBOCBinder(Context context) {
		LogUtil.e(getClass(), "获取一次PBOC_SERVICE！！！");
		mContext = context;
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void startTransfer(int type, Intent param, OnPBOCListener listener)
			throws Exception {

		// Default AID and CAPK tables are written only while GlobalTransData reports them as not
		// yet initialised.
		if (!GlobalTransData.getInstance().getAidInit()) {
			LoadParamManage.getInstance().writeAid();
		}
		if (!GlobalTransData.getInstance().getCapkInit()) {
			LoadParamManage.getInstance().writeCapk();
		}

		AppUtil.TransStart();

		InputPBOCInitData initData = new InputPBOCInitData(param);

		LogUtil.i(getClass(), ">>PBOC开始金额为 " + initData.getAmount());
		// vData is cleared before the new amount and timestamp are written, so this transaction's
		// record starts from Clear().
		GlobalTransData.getInstance().vData.Clear();
		GlobalTransData.getInstance().vData.amt  = initData.getAmount()+"";
		GlobalTransData.getInstance().vData.time = Timestamp.GetTimesTamp();
		// 设置PBOC过程中寻卡超时时间
		GlobalTransData.getInstance().SearchCardTimeout = initData
				.getTimeout();
		LogUtil.i(getClass(), ">>寻卡超时时间为 "
				+ GlobalTransData.getInstance().SearchCardTimeout);
		// 是否支持QPBOC
		GlobalTransData.getInstance().ifQSupport = initData.isQPBOCSupport();
		LogUtil.i(getClass(), ">>是否支持QPBOC为 "
				+ GlobalTransData.getInstance().ifQSupport);
		// 是否指定账户圈存交易
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = initData
				.isEMV_LOAD_SPEC();
		LogUtil.i(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		// 是否非指定账户圈存交易
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = initData
				.isEMV_LOAD_UNSPEC();
		LogUtil.i(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);

		// 设定界面回调
		PbocCallbackHandler.getInstence().initCallBack(listener);
		// The listener is installed before any card command is sent, so the first callback of this
		// transaction goes to it.
		qpboc.setPosApplication(mApp);

		mApp.mCurrTran.setType(type);
		mApp.mCurrTran.setAmt(String.valueOf(initData.getAmount()));
		mApp.mCurrTran.setCardDevice(initData);
		LogUtil.i(getClass(), ">>是否支持EC交易 " + initData.isECSupport());
		mApp.mCurrTran.setbSupportEc(initData.isECSupport());

		LogUtil.i(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		// A missing, empty or non-positive amount defers the flow. For example, an amount of 0
		// becomes "0", parses to 0 and sets waitingForAmount, and a later setAmount call then
		// resumes the flow.
		if (mApp.mCurrTran.getAmt() == null
				|| mApp.mCurrTran.getAmt().isEmpty()
				|| Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) {
			waitingForAmount = true;
		} else {
			waitingForAmount = false;
		}
		
		// ListenerLock is cleared and the card reader is closed before the magnetic-card init
		// command, so detection starts from a closed device.
		comService.ListenerLock = false;
		PosCardManager.getDefault().close();
		comService.SendMagCardInitCmd();
	}

	@JavascriptInterface
	public void refreshListener(OnPBOCListener listener) {
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}

	@JavascriptInterface
	public void stopTransfer() throws Exception {
		LogUtil.i(getClass(), "stopTransfer");
		// The order is: close the reader, release the comService devices, then call
		// AppUtil.TransEnd to mark the transaction as over.
		PosCardManager.getDefault().close();
		comService.releaseDev();
		AppUtil.TransEnd();
	}

	@JavascriptInterface
	public void selectApplication(int index) throws Exception {

		// For this CardType value the thrown message says the flow goes straight online, so
		// application selection applies only to the other card types.
		if (mApp.CardType == 0x0102) {
			throw new Exception("磁条卡流程直接不需要走selectApplication接口，请直接联机");
		} else {
			LogUtil.i(getClass(), "selectApplication " + index);
			// Callers pass a 1-based index, so index 1 is stored as 0 before handler message 2 is
			// posted.
			pboc.setIUserSel(index - 1);
			pboc.getHandler().sendEmptyMessage(2);
		}

	}

	@JavascriptInterface
	public void comfirmPinpad(byte[] pwd) throws Exception {
		LogUtil.i(getClass(), "进入comfirmPinpad");
		if (mApp.CardType == 0x0103 || mApp.CardType == 0x0104) {
			// Reports online PIN result 0 to the EMV kernel and posts message 11 after 100 ms,
			// whereas confirmCerInfo posts the same code immediately.
			PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
			pboc.getHandler().sendEmptyMessageDelayed(11, 100);
		} else
			throw new Exception("非芯片卡不能走comfirmPinpad接口");

	}

	@JavascriptInterface
	public void confirmCardInfo() throws Exception {
		LogUtil.e(getClass(), "confirmCardInfo");
		if (mApp.CardType == 0x0103 || mApp.CardType == 0x0104)
			pboc.getHandler().sendEmptyMessage(5);
		else
			throw new Exception("非芯片卡不能走confirmCardInfo接口");
	}

	@JavascriptInterface
	public void confirmCerInfo() throws Exception {
		if (mApp.CardType == 0x0103 || mApp.CardType == 0x0104) {
			PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
			pboc.getHandler().sendEmptyMessage(11);
		} else
			throw new Exception("非芯片卡不能走confirmCerInfo接口");
	}

	@JavascriptInterface
	public void cancelPinpad() throws Exception {

	}

	@JavascriptInterface
	public void inputOnlineProcessResult(Intent respData) throws Exception {
		LogUtil.e(getClass(), "inputOnlineProcessResult");
		// This is the asynchronous form: the response is stored, and handler message 0x2328 lets
		// the activity's handler finish the online step.
		if (mApp.CardType == 0x0103 || mApp.CardType == 0x0104) {
			pboc.setRespData(respData);
			pboc.getHandler().sendEmptyMessage(0x2328);
		} else
			throw new Exception("非芯片卡不能走inputOnlineProcessResult接口");
	}

	@JavascriptInterface
	public int inputOnlineProcessResultSyn(Intent respData,
											 Intent resultIntent) throws Exception {
		// This is the synchronous form: doAfterOnlineProcess runs on the caller's thread with
		// resultIntent, and 0 is returned whenever it does not throw.
		if (mApp.CardType == 0x0103 || mApp.CardType == 0x0104) {
			pboc.setRespData(respData);
			pboc.doAfterOnlineProcess(resultIntent);
			return 0;
		} else
			throw new Exception("非芯片卡不能走inputOnlineProcessResultSyn接口");
	}

	@JavascriptInterface
	public boolean updateAID(int loadMode, String aid) throws Exception {

		return writeAid(loadMode, aid);
	}

	@JavascriptInterface
	public boolean updateRID(int loadMode, String capk) throws Exception {
		return writeCapk(loadMode, capk);
	}

	@JavascriptInterface
	public void setAmount(int amount) throws Exception {
		// The amount is stored as a plain decimal string, so 1250 becomes "1250". Message 0x0003
		// is posted only while startTransfer is still waiting for an amount.
		String strAmount = String.format("%d", amount);
		LogUtil.i(getClass(), "设置进入的金额为 " + strAmount);
		mApp.mCurrTran.setAmt(strAmount);
		if(waitingForAmount)
		{
			pboc.getHandler().sendEmptyMessage(0x0003);
		}
	}

	@JavascriptInterface
	public void setAmount(Long amount) throws Exception {
		// Same as the int overload, except that the boxed Long is formatted with %d.
		String strAmount = String.format("%d", amount);
		LogUtil.i(getClass(), "设置进入的金额为 " + strAmount);
		mApp.mCurrTran.setAmt(strAmount);
		if(waitingForAmount)
		{
			pboc.getHandler().sendEmptyMessage(0x0003);
		}
	}

	@JavascriptInterface
	private boolean writeAid(int loadMode, String paramHex) {
		LogUtil.i(getClass(), "writeAid() >> ");

		LoadParamManage loadParamManage = LoadParamManage.getInstance();

		// Two hex characters pack into one byte and an odd length rounds up: "9F0601" gives 3
		// bytes, and a 5-character string also gives 3.
		int destLen = paramHex.length() / 2
				+ paramHex.length() % 2;
		byte[] destByte = new byte[destLen];
		BCDASCII.fromASCIIToBCD(paramHex.getBytes(), 0,
				paramHex.length(), destByte, 0, false);

		LogUtil.i(getClass(), "AID[0]" + BCDASCII.bytesToHexString(destByte, destLen));

		// Only a return value of 0 from LoadAIDParam maps to true; any other value gives false.
		int lRet = loadParamManage.LoadAIDParam(destByte, destLen);

		if (lRet == 0) {
			return true;
		} else {
			return false;
		}

	}

	@JavascriptInterface
	private boolean writeCapk(int loadMode, String paramHex) {
		LogUtil.i(getClass(), "writeCapk() >> ");

		LoadParamManage loadParamManage = LoadParamManage.getInstance();

		int destLen = paramHex.length() / 2
				+ paramHex.length() % 2;
		byte[] destByte = new byte[destLen];
		BCDASCII.fromASCIIToBCD(paramHex.getBytes(), 0,
				paramHex.length(), destByte, 0, false);

		LogUtil.i(getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(destByte, destLen));

		// As in writeAid, only a return value of 0 from LoadCAPKParam counts as success.
		int lRet = loadParamManage.LoadCAPKParam(destByte, destLen);

		if (lRet == 0) {
			return true;
		} else {
			return false;
		}
	}

	@JavascriptInterface
	public void setMerchantName(String merchantName) throws Exception {
		// The merchant and terminal identifiers go into mApp.mTerm on the shared singleton, so
		// they apply to every later transaction.
		mApp.mTerm.setMerchantName(merchantName);
	}

	@JavascriptInterface
	public void setMerchantId(String merchantId) throws Exception {
		mApp.mTerm.setMerchantId(merchantId);
	}

	@JavascriptInterface
	public void setTerminalId(String terminalId) throws Exception {
		mApp.mTerm.setTermId(terminalId);
	}

	@JavascriptInterface
	public byte[] getEmvTlvData(int tag) {
		// Reads the tag's value from the EMV kernel each time it is called; nothing is cached
		// here.
		return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
	}

	@JavascriptInterface
	public int readEcBalance() {
		int balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		LogUtil.i(getClass(), "读取电子现金余额:" + balance);
		return balance;
	}

	@JavascriptInterface
	public byte[] getScriptResult() {
		return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}

	@JavascriptInterface
	public PosTermInfo getPosTermInfo() {
		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}

	@JavascriptInterface
	public void setPosTermInfo(PosTermInfo posTermInfo) {
		PosEmvCoreManager.getDefault().EmvSetTermInfo(posTermInfo);
	}

	@JavascriptInterface
	public PosEmvParam getPosTermPara() {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}

	@JavascriptInterface
	public void setPosTermPara(PosEmvParam posEmvParam) {
		PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvParam);
	}

	@JavascriptInterface
	public void DelAid() {
		// Removes every terminal-supported application from the EMV kernel rather than a single
		// AID. DelCapk below does the same for all CA keys.
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
	}

	@JavascriptInterface
	public void DelCapk() {
		PosEmvCoreManager.getDefault().EmvDelAllCapk();
	}

}
