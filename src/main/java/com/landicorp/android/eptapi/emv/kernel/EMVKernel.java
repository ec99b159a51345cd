/*
 * Sends EMV card-transaction commands to a kernel that runs behind MasterController, and relays
 * the kernel's progress events back to the caller. Each public operation builds an anonymous
 * RemoteInvoker that writes a request code and its arguments into a Parcel, sends it, reads an int
 * result code and, when more data follows, copies the payload into a caller-supplied buffer, list
 * or builder. Instances are cached one per package name. startEMV stores the card driver and event
 * handler, installs an EMVProcessListener and sends the start signal. The caller then advances the
 * flow with signalInNext, signalInTLV or signalInDriver until the end event arrives, and finally
 * calls release. The signalId field holds the current signal mode: startEMV, initEMV and the
 * transfer event write it, signalInTLV requires it and signalInDriver reads it.
 */
package com.landicorp.android.eptapi.emv.kernel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EMV流程相关的操作定义。
 *
 */
public class EMVKernel {
    /**
     * 表示通用标签指定tag所对应的值。
     */
    public static final int EMV_KERNELID_UNIVERSAL = 0x00;
    /**
     * 表示EMV相关标签值。
     */
    public static final int EMV_KERNELID_EMV = 0x00;
    /**
     * 表示非接触类型EMV，主要是标识部分tag值。
     */
    public static final int EMV_KERNELID_EMVCTLess = 0x01;
    /**
     * 表示Mastercard。
     */
    public static final int EMV_KERNELID_MASTER = 0x02;
    /**
     * 表示Pboc。
     */
    public static final int EMV_KERNELID_PBOC = 0x07;
    /**
     * 表示Visa。
     */
    public static final int EMV_KERNELID_VISA = 0x03;
    /**
     * 表示Amex。
     */
    public static final int EMV_KERNELID_AMEX = 0x04;
    /**
     * 表示JCB。
     */
    public static final int EMV_KERNELID_JCB = 0x05;
    /**
     * 表示Discover。
     */
    public static final int EMV_KERNELID_DISCOVER = 0x06;
    /**
     * 表示PURE。
     */
    public static final int EMV_KERNELID_PURE = 0x0B;
    /**
     * 表示MIR。
     */
    public static final int EMV_KERNELID_MIR = 0x0C;
    /**
     * 表示RuPay。
     */
    public static final int EMV_KERNELID_RUPAY = 0x0D;
    /**
     * 表示PAGO。
     */
    public static final int EMV_KERNELID_PAGO = 0x0E;
    /**
     * 表示MB。
     */
    public static final int EMV_KERNELID_MB = 0x0F;
    /**
     * Further kernel ids with no description; like the ids above they are plain ints passed
     * unchanged as the kernelId argument of manageAID, setTLV and setTLVList. Note that
     * EMV_KERNELID_UNIVERSAL and EMV_KERNELID_EMV are both 0x00, so the service receives the same
     * value for either.
     */
    public static final int EMV_KERNELID_NSICC = 0xDA;
    public static final int EMV_KERNELID_DEFINE = 0xDE;

    /**
     * 所有记录均为闪卡记录。
     */
    public static final int EMV_RESULT_ALL_FLASH_CARD = 0xEE0F;
    /**
     * APDU指令错误，流程结束。
     */
    public static final int EMV_RESULT_APDU_ERROR = 0xEE0D;
    /**
     * 卡返回的SW1SW2不是9000，流程中断。
     */
    public static final int EMV_RESULT_APDU_STATUS_ERROR = 0xEE0E;
    /**
     * 由于应用锁原因，没有任何应用可用。
     */
    public static final int EMV_RESULT_APPLOCK = 0xEE0B;
    /**
     * 卡锁卡，退卡，流程结束。
     */
    public static final int EMV_RESULT_CARDLOCK = 0xEE0A;
    /**
     * 交易流程超出限额，流程终止。
     */
    public static final int EMV_RESULT_EXCEED_CTLMT = 0xEE0C;
    /**
     * 公钥过期
     */
    public static final int EMV_RESULT_EXPIRY = 0xEE04;
    /**
     * 中间件使用冲突，流程结束。
     */
    public static final int EMV_RESULT_BUSY = 0xEE01;
    /**
     * EMV处理正常，成功处理动作。
     */
    public static final int EMV_RESULT_NORMAL = 0x0000;
    /**
     * 无该应用，或者该AID的应用锁死。
     */
    public static final int EMV_RESULT_NOAPP = 0xEE02;
    /**
     * 无该RID的公钥。
     */
    public static final int EMV_RESULT_NOPUBKEY = 0xEE03;
    /**
     * 闪卡
     */
    public static final int EMV_RESULT_FLASHCARD = 0xEE06;
    /**
     * 停止交易
     */
    public static final int EMV_RESULT_STOP = 0xEE07;
    /**
     * 数据卡再上电失败，终止交易。
     */
    public static final int EMV_RESULT_REPOWERICC = 0xEE08;
    /**
     * 数据卡要求终止交易，流程结束
     */
    public static final int EMV_RESULT_REFUSESERVICE = 0xEE09;

    /**
     * 机器状态，脱机成功。
     */
    public static final int EMV_MSGID_APPROVED = 0x0003;
    /**
     * 机器状态，请签名，并脱机成功。
     */
    public static final int EMV_MSGID_APPROVED_SIGN = 0x001A;
    /**
     * 机器状态，联机处理，请稍后。
     */
    public static final int EMV_MSGID_AUTH_WAIT = 0x001B;
    /**
     * 机器状态，清除显示。
     */
    public static final int EMV_MSGID_CLEAR_DISPLAY = 0x001E; // 自定义
    /**
     * 机器状态，脱机拒绝。
     */
    public static final int EMV_MSGID_DECLINED = 0x0007;
    /**
     * 机器状态，读到其他类型的卡，拔卡或者请用其他交易方式。
     */
    public static final int EMV_MSGID_ERR_OTH_CARD = 0x001C;
    /**
     * 机器状态，卡片主账号与当前流程的主账号不匹配。
     */
    public static final int EMV_MSGID_UNMATCH_PAN = 0x00F2;
    /**
     * 卡账户
     */
    public static final int EMV_MSGID_ICC_ACCOUNT = 0x001f;
    /**
     * 机器状态，请使用接触方式。
     */
    public static final int EMV_MSGID_INSERT_CARD = 0x001D;
    /**
     * 机器状态，读卡成功。
     */
    public static final int EMV_MSGID_READCARD_OK = 0x0017;
    /**
     * 机器状态，读卡失败。
     */
    public static final int EMV_MSGID_READ_CARD_FAIL = 0x00F3; // 自定义
    /**
     * 机器状态，请查看手机。
     */
    public static final int EMV_MSGID_SEE_PHONE = 0x0020;
    /**
     * 机器状态，请稍后再试。
     */
    public static final int EMV_MSGID_TRY_AGAIN = 0x0021;
    /**
     * 联机ODA结果
     */
    public static final int EMV_MSGID_ONLINE_ODA_RESULT = 0x00f4;
    /**
     * A message id in the same numbering as the EMV_MSGID constants above, kept public for callers
     * to compare against.
     */
    public static final int EMV_MSGID_PCII = 0x00f1;

    /**
     * 电子现金流程。
     */
    public static final int EMV_FLOWTYPE_ECASH = 0x03;
    /**
     * 标准EMV流程。
     */
    public static final int EMV_FLOWTYPE_EMV = 0x01;
    /**
     * QPBOC流程。
     */
    public static final int EMV_FLOWTYPE_QPBOC = 0x11;
    /**
     * PBOC非接流程。
     */
    public static final int EMV_FLOWTYPE_PBOC_CTLESS = 0x12;
    /**
     * MSD流程。
     */
    public static final int EMV_FLOWTYPE_MSD = 0x13;
    /**
     * A flow type in the same 0x1x range as the QPBOC, PBOC contactless and MSD flow types above.
     */
    public static final int EMV_FLOWTYPE_MSD_LEGACY = 0x14;
    /**
     * PAGO
     */
    public static final int EMV_FLOWTYPE_PAGO = 0x91;
    /**
     * VISA快速流程。
     */
    public static final int EMV_FLOWTYPE_QVSDC = 0x21;
    /**
     * Wave2流程。
     */
    public static final int EMV_FLOWTYPE_WAVE2 = 0x22;

    /**
     * More flow type codes, each a distinct single-byte value so that none collides with the flow
     * types declared above.
     */
    public static final int EMV_FLOWTYPE_D_DPAS_EMV = 0x52;
    public static final int EMV_FLOWTYPE_D_DPAS_MS = 0x51;
    public static final int EMV_FLOWTYPE_D_ZIP = 0x53;
    public static final int EMV_FLOWTYPE_A_XP2_EMV = 0x42;
    public static final int EMV_FLOWTYPE_A_XP2_MS = 0x41;
    public static final int EMV_FLOWTYPE_A_XPM_EMV = 0x44;
    public static final int EMV_FLOWTYPE_A_XPM_MS = 0x43;
    public static final int EMV_FLOWTYPE_M_CHIP = 0x31;
    public static final int EMV_FLOWTYPE_M_STRIPE = 0x32;
    public static final int EMV_FLOWTYPE_J_EMV = 0x33;
    public static final int EMV_FLOWTYPE_J_MAG = 0x34;
    public static final int EMV_FLOWTYPE_J_LEGACY = 0x35;    //Mag Legacy
    public static final int EMV_FLOWTYPE_R_LEGACY = 0x61;    //Mag Legacy
    public static final int EMV_FLOWTYPE_R_NONLEGACY = 0x62;//Mag non-Legacy

    /**
     * 启动流程。
     */
    public static final int EMV_SIGNAL_ACT = 0x01;
    /**
     * 进入流程。
     */
    public static final int EMV_SIGNAL_ACT_GPO = 0x11;
    /**
     * 本次输入数据处理后，等待下一次输入TLV。
     */
    public static final int EMV_SIGNAL_CLEAN = 0xC0;
    /**
     * 进入下一输入状态。
     */
    public static final int EMV_SIGNAL_NEXT = 0x02;
    /**
     * 中止本次交易，流程结束。
     */
    public static final int EMV_SIGNAL_STOP = 0xF0;

    // 动作状态
    /**
     * 脱机：AAC
     */
    public static final int EMV_ACTION_AAC = 0x00;
    /**
     * 脱机：TC
     */
    public static final int EMV_ACTION_TC = 0x01;
    /**
     * 联机：ARQC
     */
    public static final int EMV_ACTION_ARQC = 0x02;

    /**
     * 关闭非接
     */
    public static final int EMV_INS_CLOSERF = 0xa4;
    /**
     * 显示
     */
    public static final int EMV_INS_DISPLAY = 0xa2;
    /**
     * 设置Buzzer是否打开
     */
    public static final int OPTION_ENABLE_BEEPER = 0x11;
    /**
     * 设置蜂鸣器频率
     */
    public static final int OPTION_BEEPER_FREQUENCY = 0x12;

    /**
     * Seven consecutive codes, 0xC0 to 0xC6, named only by their value. EMV_CONFIG_C0 has the same
     * value as EMV_SIGNAL_CLEAN (0xC0), so the two can only be told apart by the place where the
     * value is used.
     */
    public static final int EMV_CONFIG_C0 = 0xC0;
    public static final int EMV_CONFIG_C1 = 0xC1;
    public static final int EMV_CONFIG_C2 = 0xC2;
    public static final int EMV_CONFIG_C3 = 0xC3;
    public static final int EMV_CONFIG_C4 = 0xC4;
    public static final int EMV_CONFIG_C5 = 0xC5;
    public static final int EMV_CONFIG_C6 = 0xC6;

    /**
     * L1错误，超时。
     */
    public static final int EMV_L1_ERR_TIMEOUT = 0x01;
    /**
     * L1错误，传输。
     */
    public static final int EMV_L1_ERR_TRANSMISSION = 0x02;
    /**
     * L1错误，协议。
     */
    public static final int EMV_L1_ERR_PROTOCOL = 0x03;

    /**
     * L2错误，输入数据缺失。
     */
    public static final int EMV_L2_ERR_ICC_DATA_MISS = 0x01;
    /**
     * L2错误，CAM验证失败。
     */
    public static final int EMV_L2_ERR_CAM_FAILED = 0x02;
    /**
     * L2错误，卡状态异常。
     */
    public static final int EMV_L2_ERR_ICC_STATUS = 0x03;
    /**
     * L2错误，数据解析失败。
     */
    public static final int EMV_L2_ERR_PARSING = 0x04;
    /**
     * L2错误，已交易最大额度。
     */
    public static final int EMV_L2_ERR_MAX_EXCEEDED = 0x05;
    /**
     * L2错误，IC卡数据错误。
     */
    public static final int EMV_L2_ERR_ICC_DATA = 0x06;
    /**
     * L2错误，不支持磁条流程。
     */
    public static final int EMV_L2_ERR_MAG_NOT_SUP = 0x07;
    /**
     * L2错误，SELECT PPSE失败。
     */
    public static final int EMV_L2_ERR_NO_PPSE = 0x08;
    /**
     * L2错误，PPSE结构不正确。
     */
    public static final int EMV_L2_ERR_PPSE_FAULT = 0x09;
    /**
     * L2错误，无可用AID。
     */
    public static final int EMV_L2_ERR_NO_CAND_AID = 0x0A;
    /**
     * L2错误，终端数据错误。
     */
    public static final int EMV_L2_ERR_TERM_DATA = 0x0F;

    /**
     * L3错误，超时。
     */
    public static final int EMV_L3_ERR_TIMEOUT = 0x01;
    /**
     * L3错误，请求停止流程。
     */
    public static final int EMV_L3_ERR_STOP = 0x02;
    /**
     * L3错误，金额数据错误。
     */
    public static final int EMV_L3_ERR_AMOOUNT = 0x03;

    /**
     * 服务类型：商品。
     */
    public static final int EMV_SERVETYPE_GOOD = 0x00;
    /**
     * 服务类型：服务。
     */
    public static final int EMV_SERVETYPE_SERVICE = 0x00;
    /**
     * 服务类型：现金。
     */
    public static final int EMV_SERVETYPE_CASH = 0x01;
    /**
     * 服务类型：退货。
     */
    public static final int EMV_SERVETYPE_REFUND = 0x20;
    /**
     * 服务类型：返现。
     */
    public static final int EMV_SERVETYPE_CASHBACK = 0x09;

    /**
     * 正常标识。
     */
    public static final int EMV_FLAG_NORMAL = 0x00;
    /**
     * 再次出示卡片标识。
     */
    public static final int EMV_FLAG_SHOW_CARD_AGAIN = 0x01;
    /**
     * 发卡行脚本更新标识。
     */
    public static final int EMV_FLAG_ISS_SCRIPT_UPDATE = 0x02;
    /**
     * 执行CDCVM标识。
     */
    public static final int EMV_FLAG_EXECUTE_CDCVM = 0x03;

    /**
     * 操作方式：添加。
     */
    public static final int EMV_FLAG_ADD = 0x01;
    /**
     * 操作方式：删除。
     */
    public static final int EMV_FLAG_DELETE = 0x02;
    /**
     * 操作方式：清除。
     */
    public static final int EMV_FLAG_CLEAR = 0x03;

    /**
     * 不验证CVM
     */
    public static final int EMV_CVMFLAG_NOCVM = 0;
    /**
     * 脱机PIN
     */
    public static final int EMV_CVMFLAG_OFFLINEPIN = 1;
    /**
     * 联机PIN
     */
    public static final int EMV_CVMFLAG_ONLINEPIN = 2;
    /**
     * 签名
     */
    public static final int EMV_CVMFLAG_SIGNATURE = 3;
    /**
     * 脱机PIN+签名
     */
    public static final int EMV_CVMFLAG_OLPIN_SIGN = 4;
    /**
     * CV Device
     */
    public static final int EMV_CVMFLAG_CDV = 5;
    /**
     * CCV
     */
    public static final int EMV_CVMFLAG_CCV = 6;

    /**
     * 电子现金PIN。
     */
    public static final int EMV_CVMFLAG_ECASHPIN = 0x21;
    /**
     * 证件校验。
     */
    public static final int EMV_CVMFLAG_CERTIFICATE = 0x11;

    /**
     * 不开启debug
     */
    public static final int DEBUG_MODE_CLOSE = 0x03;
    /**
     * 交易结束后打印debug信息
     */
    public static final int DEBUG_MODE_AFTERTRANS = 0x01;
    /**
     * 交易中实时打印debug信息
     */
    public static final int DEBUG_MODE_REALTIME = 0x02;

    /**
     * 表示DDOL
     */
    public static final int DOL_TYPE_DDOL = 1;
    /**
     * 表示TDOL
     */
    public static final int DOL_TYPE_TDOL = 2;
    /**
     * 表示UDOL
     */
    public static final int DOL_TYPE_UDOL = 3;

    /**
     * 证照类型：身份证。
     */
    public static final int CERT_TYPE_IDENTITY_CARD = 0x00;
    /**
     * 证照类型：军官证。
     */
    public static final int CERT_TYPE_MILITARY_CARD = 0x01;
    /**
     * 证照类型：护照。
     */
    public static final int CERT_TYPE_PASSPORT = 0x02;
    /**
     * 证照类型：入境证。
     */
    public static final int CERT_TYPE_ENTRY_PERMIT = 0x03;
    /**
     * 证照类型：临时身份证。
     */
    public static final int CERT_TYPE_TEMPORARY_IDCARD = 0x04;
    /**
     * 证照类型：其他证件。
     */
    public static final int CERT_TYPE_OTHERS = 0x05;

    /**
     * TLV方式输入。
     */
    public static final int EMV_INS_TLVDATA = 0xa3;
    /**
     * 应用选择数据
     */
    public static final int EMV_INS_APPSELECT_DATA = 0xc1;
    /**
     * 日志命令。
     */
    public static final int EMV_INS_DBLOG = 0xdb;
    /**
     * 设置撕裂标志
     */
    public static final int EMV_INS_SET_TORN = 0xa1;
    /**
     * 获取撕裂数据
     */
    public static final int EMV_INS_GET_TORN = 0xb1;
    /**
     * 清除撕裂数据
     */
    public static final int EMV_INS_DEL_TORN = 0xd1;
    /**
     * 设置失败流水
     */
    public static final int EMV_INS_SET_FAIL_WATER = 0xa5;
    /**
     * Pairs with EMV_INS_SET_FAIL_WATER (0xa5 for set, 0xa6 for delete), in the same way that
     * EMV_INS_SET_TORN and EMV_INS_DEL_TORN pair up.
     */
    public static final int EMV_INS_DEL_FAIL_WATER = 0xa6;
    /**
     * Private request codes. RemoteInvoker.invoke writes one of them as the first int of every
     * request Parcel, so each value must differ from every other REQ_ value, including the 0x01 to
     * 0x1A group below. toCodeName turns them back into names for the debug log.
     */
    private static final int REQ_TRANSFER = 0x65;
    private static final int REQ_SETEMVOPTIMIZATION = 0x66;
    private static final int REQ_MANAGECAPUBKEY = 0x67;
    private static final int REQ_MANAGESMCAPUBKEY = 0x68;
    private static final int REQ_PREPROCESS = 0x69;

    /**
     * invoke returns ERROR_FAIL when the request throws and ERROR_NONE for an empty reply. Every
     * other result is the int the service puts first in its reply and is passed through unchanged.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_FAIL = 1;

    /**
     * Card type codes sent by signalInDriver and by sendSignal for the start signal.
     * CARD_TYPE_UNKNOWN (9) is sent when the driver is null or is neither an InsertDriver nor an
     * RFDriver.
     */
    private static final int CARD_TYPE_INSERT = 0;
    private static final int CARD_TYPE_RF = 1;
    private static final int CARD_TYPE_UNKNOWN = 9;

    /**
     * Shared by the invoker and the listener to log each request's result code and each incoming
     * event.
     */
    private static final Logger logger = Logger.getLogger(EMVKernel.class);

    /**
     * One kernel per package name. getInstance still locks on the map so that the containsKey
     * check and the put happen as one step; without the lock, two threads could each build an
     * instance for the same name, and the later put would replace the earlier one.
     */
    private static final Map<String, EMVKernel> EMV_KERNELS = new ConcurrentHashMap<String, EMVKernel>();
    /**
     * Request codes 0x01 to 0x1A. REQ_SIGNALINTLV (0x18) also serves as the mode marker that
     * startEMV stores in signalId, and REQ_SIGNALIN (0x0B) is the value that signalInDriver
     * compares signalId against.
     */
    private static final int REQ_INITIAL = 0x01;
    private static final int REQ_SETPARAMBASE = 0x02;
    private static final int REQ_SETPARAMPBOC = 0x03;
    private static final int REQ_SETPARAMVISA = 0x04;
    private static final int REQ_MANAGEAID = 0x05;
    private static final int REQ_UPDATECAINDEXLIST = 0x06;
    private static final int REQ_SETCAPUBKEY = 0x07;
    private static final int REQ_SETCAPUBKEY_SM = 0x08;
    private static final int REQ_MANAGERECCERT = 0x09;
    private static final int REQ_MANAGEDOL = 0x0A;
    private static final int REQ_SIGNALIN = 0x0B;
    private static final int REQ_GETTRANSDATA = 0x0C;
    private static final int REQ_GETBALANCE = 0x0D;
    private static final int REQ_GETDATAAPDU = 0x0E;
    private static final int REQ_GETICCLOG = 0x0F;
    private static final int REQ_GETECCLOG = 0x10;
    private static final int REQ_KERNELVERSION = 0x11;
    private static final int REQ_SETTLV = 0x12;
    private static final int REQ_SETTLVLIST = 0x13;
    private static final int REQ_GETTLV = 0x14;
    private static final int REQ_GETLOG = 0x15;
    private static final int REQ_SETCARDDRIVER = 0x16;
    private static final int REQ_SETVERIFYOFFLINEPINRESULT = 0x17;
    private static final int REQ_SIGNALINTLV = 0x18;
    private static final int REQ_CLEARCARDDRIVER = 0x19;
    private static final int REQ_SWITCHDEBUG = 0x1A;
    private static final int REQ_MANAGEAIDEX = 0x6A;
    private static final int REQ_GETCHECKSUM = 0x6B;
    private static final int REQ_SETEMVOPTION = 0x6C;
    /**
     * Set by startEMV and signalInDriver and cleared by clearCardDriver only when that request
     * succeeds. sendSignal reads it only for EMV_SIGNAL_ACT, to choose the card type and device
     * name.
     */
    private CpuCardDriver<?> cardDriver;
    /**
     * Set by startEMV and nulled by release. Every event runnable checks it for null when it runs,
     * because release may clear it after an event has been received but before the posted runnable
     * executes.
     */
    private EMVEventHandler eventHandler;
    // request code of the current signal mode, checked by signalInTLV
    private int signalId = -1;
    /**
     * Created anew by each startEMV call. Its event id is used to uninstall listeners in startEMV,
     * release and transferEMV; updateCallback reinstalls the same object.
     */
    private EMVProcessListener processListener;
    /**
     * Key of this instance in EMV_KERNELS, and the identity passed with every request and every
     * listener install or uninstall.
     */
    private String packageName;
    /**
     * Captured once per instance for listener management. RemoteInvoker and isApplicationExist
     * call MasterController.getInstance() themselves instead of using this field.
     */
    private MasterController mMCtl = MasterController.getInstance();

    /**
     * Private so that objects come only from getInstance, which registers each one in EMV_KERNELS.
     */
    private EMVKernel(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 获取EMVKernel对象。
     */
    public static EMVKernel getInstance() {
        // Uses the controller's default app name as the cache key, so every caller of this
        // overload shares one kernel object.
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 通过应用名获取一个EMVKernel对象。
     * <p>
     * 在不使用EMVKernel对象后，应该销毁它以释放资源
     *
     * @param packageName 应用名，非空。
     * @return 一个EMVKernel对象。
     * @see #release()
     */
    public static EMVKernel getInstance(String packageName) {
        // An empty name is rejected before the lookup. release() does not remove the entry, so
        // after release a later call returns the same object, with its cardDriver and signalId
        // carried over.
        Precondition.checkNotEmpty(packageName);
        EMVKernel kernel = null;
        // The check for an existing instance and the put both happen inside this block, so two
        // threads asking for the same new name end up with the same object.
        synchronized (EMV_KERNELS) {
            if (EMV_KERNELS.containsKey(packageName)) {
                return EMV_KERNELS.get(packageName);
            }
            kernel = new EMVKernel(packageName);
            EMV_KERNELS.put(packageName, kernel);
        }
        return kernel;
    }

    /**
     * Drops the cached kernel for a package under the same lock as getInstance, so the next
     * getInstance for that name builds a fresh object.
     */
    private static void removeInstance(String packageName) {
        synchronized (EMV_KERNELS) {
            if (EMV_KERNELS.containsKey(packageName)) {
                EMV_KERNELS.remove(packageName);
            }
        }
    }

    /**
     * 初始化EMV组件。
     * <p>
     * 成功调用此接口之后，再调用{@link #setTLVList setTLVList}或{@link #setTLV setTLV}接口可以设置需要的各项参数。
     *
     * @param config 终端配置参数，可为{@code null}
     * @param debugMode 取值为：{@link #DEBUG_MODE_AFTERTRANS}、{@link #DEBUG_MODE_REALTIME}、{@link #DEBUG_MODE_CLOSE}
     * @return 返回成功与否
     */
    public int initEMV(final EMVConfig config, final int debugMode) {

        // Request layout: request code, debugMode, then the config bytes only when config is
        // non-null, so the service must tell from the remaining data whether a config was sent.
        return new RemoteInvoker(packageName) {

            @Override
            public void onRequest(Parcel data) {
                data.writeInt(debugMode);

                if (config != null) {
                    data.writeByteArray(config.toBinary());
                }
            }

            // A reply that carries more than the result code supplies a new signalId, so initEMV
            // can set the signal mode chosen by the service. When the reply has no extra data,
            // signalId keeps its previous value.
            protected void onResponse(Parcel reply) {
                if (reply.dataAvail() > 0) {
                    signalId = reply.readInt();
                }
            }

        }.invoke(REQ_INITIAL);
    }

    /**
     * 初始化EMV组件。
     *
     * @return 返回成功与否
     * @see #initEMV(EMVConfig, int)
     */
    public int initEMV() {
        // Defaults to no terminal config and DEBUG_MODE_CLOSE (0x03).
        return initEMV(null, DEBUG_MODE_CLOSE);
    }

    /**
     * 开始EMV流程，读取银行卡信息。
     *
     * @param arg 交易起始参数，TLV格式的十六进制字符串，可为空
     * @param cpuDriver 流程控制对象，{@link InsertDriver}表示插卡流程，{@link RFDriver}表示非接流程
     * @param eventHandler 事件处理对象，用于接收回调事件，传递回调数据。
     * @return 返回成功与否
     * @see EMVEventHandler#onWaitCard onWaitCard()
     * @see EMVEventHandler#onAppSelection onAppSelection()
     * @see EMVEventHandler#onFinalSelect onFinalSelect()
     * @see EMVEventHandler#onReadRecord onReadRecord()
     * @see EMVEventHandler#onCardHolderVerify onCardHolderVerify()
     * @see EMVEventHandler#onOnlineProcess onOnlineProcess()
     * @see EMVEventHandler#onEndProcess onEndProcess()
     * @see #signalInNext signalInNext()
     */
    public int startEMV(
            String arg, final CpuCardDriver<?> cpuDriver, final EMVEventHandler eventHandler) {
        // Only the handler is required. A null cpuDriver is allowed; sendSignal then sends
        // CARD_TYPE_UNKNOWN with an empty device name.
        Precondition.checkNotNull(eventHandler);

        this.cardDriver = cpuDriver;

        // The handler and the new listener are stored before the start signal goes out, so events
        // raised in response to that signal find both in place.
        this.eventHandler = eventHandler;
        this.processListener = new EMVProcessListener();

        // Listeners already registered under this event id for the package are removed before the
        // new one is installed, so the listener built for this call, with this call's handler, is
        // the one left registered.
        mMCtl.uninstallListeners(packageName, processListener.getEventId());
        mMCtl.installListener(packageName, processListener);

        // Setting the mode before sending lets later signalInTLV and signalInNext calls pass their
        // mode check. Because 0x18 is not REQ_SIGNALIN, it also makes signalInDriver send
        // EMV_FLAG_SHOW_CARD_AGAIN.
        signalId = REQ_SIGNALINTLV;
        // A null or empty arg is sent as a null array; otherwise the hex text becomes bytes, for
        // example "9C0100" becomes the three bytes 0x9C 0x01 0x00.
        return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_ACT,
                TextUtils.isEmpty(arg) ? null : BytesUtil.hexString2Bytes(arg));
    }

    /**
     * 停止EMV流程
     *
     * @return 返回成功与否
     * @see #startEMV startEMV()
     */
    public int stopEMV() {
        // The stop signal is sent through REQ_SIGNALINTLV regardless of signalId, with no card
        // fields because the action is not EMV_SIGNAL_ACT. It does not uninstall the listener;
        // release does that.
        return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_STOP, null);
    }

    /**
     * 释放EMVKernel对象的资源，流程完成后需要调用。
     */
    public void release() {
        // The handler is nulled first, so runnables already posted to the UI thread find null and
        // return instead of calling the caller. The instance itself stays in EMV_KERNELS.
        this.eventHandler = null;
        if (this.processListener != null) {
            mMCtl.uninstallListeners(packageName, processListener.getEventId());
            this.processListener = null;
        }
    }

    /**
     * 管理EMV的AID应用参数。
     *
     * @param action 操作方式，{@link #EMV_FLAG_ADD}：添加，{@link #EMV_FLAG_DELETE}：删除，
     *            {@link #EMV_FLAG_CLEAR}：清除
     * @param kernelId 内核id，如{@link #EMV_KERNELID_EMV}、{@link #EMV_KERNELID_EMVCTLess}、
     *            {@link #EMV_KERNELID_MASTER}、{@link #EMV_KERNELID_VISA}等
     * @param aid AID号
     * @param partSelect 选择标识
     * @return 返回更新操作的结果代码
     */
    public int manageAID(final int action, final int kernelId, final String aid,
            final int partSelect) {
        // Field order is action, AID bytes, partSelect and then kernelId; the service reads them
        // in this order, so the writes must not be rearranged. A null aid is sent as a null array.
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
                data.writeInt(partSelect);
                data.writeInt(kernelId);
            }
        }.invoke(REQ_MANAGEAID);
    }

    /**
     * 管理公钥证书信息。
     *
     * @param action 操作方式
     * @param recCert 公钥证书信息
     * @return 返回更新操作的结果代码
     */
    public int manageRecCert(final int action, final RecCert recCert) {
        // Sends the action and then the certificate's binary form, or a null array when recCert is
        // null.
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(recCert == null ? null : recCert.toBinary());
            }
        }.invoke(REQ_MANAGERECCERT);
    }

    /**
     * 设置EMV中引用的DOL数据域。
     *
     * @param type DOL类型，{@link #DOL_TYPE_DDOL}、{@link #DOL_TYPE_TDOL}、{@link #DOL_TYPE_UDOL}
     * @param dol 数据域
     * @return 返回设置更新的结果代码
     */
    public int setDOL(final int type, final String dol) {
        // REQ_MANAGEDOL is shared with getDOL: the second int selects the operation, 1 here to set
        // the DOL and 2 in getDOL to read it.
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(type);
                data.writeInt(1);
                data.writeByteArray(dol == null ? null : BytesUtil.hexString2Bytes(dol));
            }
        }.invoke(REQ_MANAGEDOL);
    }

    /**
     * 获取EMV中引用的DOL数据域。
     *
     * @param type DOL类型，示例： {@link #DOL_TYPE_DDOL} ：DDOL数据域 {@link #DOL_TYPE_TDOL} ： TDOL数据域
     *            {@link #DOL_TYPE_UDOL} ：UDOL数据域
     * @param dol 数据域
     * @return 返回获取结果代码
     */
    public int getDOL(final int type, final BytesBuffer dol) {
        // The dol buffer is filled only when the reply carries bytes after the result code;
        // otherwise it keeps whatever it held before the call.
        Precondition.checkNotNull(dol);
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(type);
                data.writeInt(2);
            }

            public void onResponse(Parcel reply) {
                if (reply.dataAvail() > 0 && dol != null) {
                    dol.setData(reply.createByteArray());
                }
            }
        }.invoke(REQ_MANAGEDOL);
    }

    /**
     * Throws IllegalStateException unless signalId equals REQ_SIGNALINTLV, which startEMV sets.
     * Because initEMV and the transfer event can overwrite signalId, a call made after either of
     * them may fail this check. A null tlvList is sent as a null array.
     */
    public int signalInTLV(final int action, String tlvList) {

        if (signalId != REQ_SIGNALINTLV) {

            throw new IllegalStateException("doesn't match the start mode!");
        }

        return sendSignal(REQ_SIGNALINTLV, action,
                tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
    }

    /**
     * 设置CA公钥。
     *
     * @param caPubkey 公钥数据信息
     * @return 返回成功与否
     */
    public int setCAPubKey(final CAPKey caPubkey) {
        // Sends only the key's binary form; a null key is sent as a null array, and the outcome is
        // left to the service's result code.
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(caPubkey == null ? null : caPubkey.toBinary());
            }
        }.invoke(REQ_SETCAPUBKEY);
    }

    /**
     * 设置国密公钥信息。
     *
     * @param smCapKey 公钥数据信息
     * @return 返回成功与否
     */
    public int setCAPubKeySM(final SMCAPKey smCapKey) {
        // Same shape as setCAPubKey, using the SM key's binary form and its own request code.
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(smCapKey == null ? null : smCapKey.toBinary());
            }
        }.invoke(REQ_SETCAPUBKEY_SM);
    }

    /**
     * 管理EMV中引用的CA公钥索引列表。
     *
     * @param rid 应用域
     * @param indexList 公钥索引列表，可以通过{@link #setCAPubKey setCAPubKey()}接口进行公钥信息录入
     * @return 返回成功与否
     */
    public int updateCAIndexList(final String rid, final int[] indexList) {
        // The RID goes first as hex-decoded bytes, followed by one byte per index, or a null array
        // when indexList is null.
        return new RemoteInvoker(packageName) {

            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(BytesUtil.hexString2Bytes(rid));

                if (indexList != null) {
                    // Each index is cast to a byte, which keeps only its low 8 bits: 0x92 is sent
                    // as 0x92, but 0x1F1 is sent as 0xF1 and 256 as 0.
                    byte[] buffer = new byte[indexList.length];

                    for (int i = 0; i < indexList.length; ++i) {
                        buffer[i] = (byte) indexList[i];
                    }

                    data.writeByteArray(buffer);
                } else {
                    data.writeByteArray(null);
                }
            }

        }.invoke(REQ_UPDATECAINDEXLIST);
    }

    /**
     * 在使用{@link #startEMV(String, CpuCardDriver, EMVEventHandler)}启动之后，设置流程使用的卡驱动。
     * <p>
     * 可以通过{@link #signalInNext signalInNext()}继续流程。
     *
     * @param cpuDriver 流程控制对象，{@link InsertDriver}表示插卡流程，{@link RFDriver}表示非接流程
     * @return 返回成功与否
     */
    public int signalInDriver(final CpuCardDriver<?> cpuDriver) {
        // The driver is stored locally before the request is made, so it stays set even when the
        // service reports a failure.
        Precondition.checkNotNull(cpuDriver);

        this.cardDriver = cpuDriver;

        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                // Drivers that are neither InsertDriver nor RFDriver are sent with the name
                // "USERCARD" and type 9, whereas sendSignal uses an empty name in the same
                // situation.
                String deviceName = "USERCARD";
                int type = CARD_TYPE_UNKNOWN;
                if (cpuDriver instanceof InsertDriver) {
                    deviceName = ((InsertDriver) cpuDriver).getDeviceName();
                    type = CARD_TYPE_INSERT;
                } else if (cpuDriver instanceof RFDriver) {
                    deviceName = ((RFDriver) cpuDriver).getDeviceName();
                    type = CARD_TYPE_RF;
                }
                data.writeInt(type);
                // The device name is encoded as GBK bytes rather than hex-decoded.
                data.writeByteArray(StringUtil.getGBK(deviceName));
                // EMV_FLAG_NORMAL is sent only when signalId is REQ_SIGNALIN (0x0B). After
                // startEMV, signalId is 0x18, so the flag sent is EMV_FLAG_SHOW_CARD_AGAIN (0x01).
                data.writeInt(signalId == REQ_SIGNALIN ? EMV_FLAG_NORMAL : EMV_FLAG_SHOW_CARD_AGAIN);
            }
        }.invoke(REQ_SETCARDDRIVER);
    }

    /**
     * Goes through signalInTLV, so it throws the same IllegalStateException when the kernel is not
     * in the TLV signal mode.
     */
    public int signalInNext(String tlvList) {
        return signalInTLV(EMV_SIGNAL_NEXT, tlvList);
    }

    /**
     * Sends no arguments, only the request code, and relies on the invoker's default hooks for
     * everything else.
     */
    public int clearCardDriver() {
        int res = new RemoteInvoker(packageName) {
        }.invoke(REQ_CLEARCARDDRIVER);

        // The local driver is dropped only on ERROR_NONE, which includes the case of an empty
        // reply. On any other result it stays set, and a later start signal keeps describing it.
        if (res == ERROR_NONE) {
            this.cardDriver = null;
        }

        return res;
    }

    /**
     * 更新tlv数据到流程中，进行流程参数的配置。
     * <p>
     * 如果有多个标签数据则需要多次调用本接口
     *
     * @param kernelId 指定标签所属的内核，如{@link #EMV_KERNELID_UNIVERSAL}、{@link #EMV_KERNELID_EMV}、
     *            {@link #EMV_KERNELID_PBOC}、{@link #EMV_KERNELID_VISA}等
     * @param tag 标签
     * @param value 标签对应的数据
     * @return 返回成功与否
     */
    public int setTLV(final int kernelId, final String tag, final String value) {
        // The tag must be non-empty and the value may be null. Fields are written as kernelId, tag
        // bytes, then value bytes.
        Precondition.checkNotEmpty(tag);

        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(kernelId);
                data.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
                data.writeByteArray(value == null ? null : BytesUtil.hexString2Bytes(value));
            }
        }.invoke(REQ_SETTLV);
    }

    /**
     * 更新tlv数据到流程中，进行流程参数的配置。
     *
     * @param kernelId 指定标签所属的内核，如{@link #EMV_KERNELID_UNIVERSAL}、{@link #EMV_KERNELID_EMV}、
     *            {@link #EMV_KERNELID_PBOC}、{@link #EMV_KERNELID_VISA}等
     * @param tlvList 传递需要修改的TLV列表
     * @return 返回成功与否
     */
    public int setTLVList(final int kernelId, final String tlvList) {
        // The whole hex list is decoded into one byte array and sent with the kernel id in a
        // single request, unlike setTLV, which sends one tag per call.
        Precondition.checkNotNull(tlvList);

        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(kernelId);
                data.writeByteArray(tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
            }
        }.invoke(REQ_SETTLVLIST);
    }

    public int getTLV(final String tag, final BytesBuffer value) {
        // Both arguments are required. value is replaced through setData only when the reply
        // carries bytes after the result code.
        Precondition.checkNotNull(tag);
        Precondition.checkNotNull(value);

        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
            }

            public void onResponse(Parcel reply) {
                if (value != null) {
                    value.setData(reply.createByteArray());
                }
            }
        }.invoke(REQ_GETTLV);
    }

    /**
     * 获取余额。
     *
     * @param balance 返回余额值
     * @return 返回成功与否
     */
    public int getBalance(final BytesBuffer balance) {
        // Sends no payload beyond the request code. The balance bytes are passed through as
        // received from the service, without being converted to a number.
        Precondition.checkNotNull(balance);
        return new RemoteInvoker(packageName) {
            @Override
            public void onResponse(Parcel reply) {
                if (balance != null) {
                    balance.setData(reply.createByteArray());
                }
            }
        }.invoke(REQ_GETBALANCE);
    }

    /**
     * 以指定的P1、P2获取卡片数据。
     */
    public int getDataAPDU(final int p1, final int p2, BytesBuffer buffer) {
        // p1 and p2 are sent as full ints, with no masking to a byte in this method.
        Precondition.checkNotNull(buffer);
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(p1);
                data.writeInt(p2);
            }

            public void onResponse(Parcel reply) {
                if (buffer != null) {
                    buffer.setData(reply.createByteArray());
                }
            }

        }.invoke(REQ_GETDATAAPDU);
    }

    /**
     * 获取ICC交易日志。
     *
     * @param iccLog 接收日志的列表
     * @return 返回获取结果代码
     */
    public int getICCLog(final String aid, final List<ICCLog> iccLog) {
        // The AID is sent as hex-decoded bytes. EmvRequestExecutor.getList parses the remaining
        // reply into the caller's list, and only when the reply carries data after the result
        // code.
        Precondition.checkNotNull(aid);
        Precondition.checkNotNull(iccLog);
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
            }

            public void onResponse(Parcel reply) {
                if (iccLog != null) {
                    EmvRequestExecutor.getList(reply, ICCLog.class, iccLog);
                }
            }
        }.invoke(REQ_GETICCLOG);
    }

    /**
     * 获取电子现金交易日志。
     *
     * @param eccLog 接收日志的列表
     * @return 返回获取结果代码
     */
    public int getECCLog(final String aid, final List<ECCLog> eccLog) {
        // Same flow as getICCLog, but the entries are parsed as ECCLog and the request uses
        // REQ_GETECCLOG.
        Precondition.checkNotNull(aid);
        Precondition.checkNotNull(eccLog);
        return new RemoteInvoker(packageName) {

            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
            }

            public void onResponse(Parcel reply) {
                if (eccLog != null) {
                    EmvRequestExecutor.getList(reply, ECCLog.class, eccLog);
                }
            }
        }.invoke(REQ_GETECCLOG);
    }

    /**
     * 获取EMV内核版本。
     *
     * @param version 内核版本号
     * @return 返回获取结果代码
     */
    public int getKernelVersion(final StringBuilder version) {
        // version is emptied before the GBK-decoded text is appended, so calling this repeatedly
        // with the same builder does not concatenate versions.
        Precondition.checkNotNull(version);
        return new RemoteInvoker(packageName) {

            protected void onResponse(Parcel reply) {
                if (version != null) {
                    version.setLength(0);
                    version.append(StringUtil.fromGBK(reply.createByteArray()));
                }
            }

        }.invoke(REQ_KERNELVERSION);
    }

    /**
     * 切换调试模式。
     *
     * @param mode 取值为：{@link #DEBUG_MODE_AFTERTRANS}、{@link #DEBUG_MODE_REALTIME}、{@link #DEBUG_MODE_CLOSE}
     * @see #initEMV(EMVConfig, int)
     */
    public void switchDebug(final int mode) {
        // The result code is discarded, so the caller cannot tell whether the mode switch was
        // accepted.
        new RemoteInvoker(packageName) {

            @Override
            public void onRequest(Parcel data) {
                data.writeInt(mode);
            }

        }.invoke(REQ_SWITCHDEBUG);
    }

    /**
     * Throws NameNotFoundException before any request when the client package cannot be found on
     * the device.
     */
    public int transferEMV(final String clientName) throws PackageManager.NameNotFoundException {
        Precondition.checkNotEmpty(clientName);
        // isApplicationExist also returns false when the controller has no context, so that case
        // produces the same exception.
        if (!this.isApplicationExist(clientName)) {
            throw new PackageManager.NameNotFoundException("Not found application:" + clientName);
        }

        // For this request an empty reply counts as ERROR_FAIL, unlike every other request code.
        int result = new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(clientName));
            }
        }.invoke(REQ_TRANSFER);

        // On success the listener is uninstalled from the controller, but the processListener
        // field is kept, so updateCallback can install the same listener again later.
        if (result == ERROR_NONE && processListener != null) {
            mMCtl.uninstallListener(packageName, processListener.getEventId());
        }
        return result;
    }

    /**
     * 重新安装流程回调。
     */
    public void updateCallback() {
        // Installs the listener object kept since startEMV without uninstalling anything first. It
        // does nothing when startEMV was never called or release has cleared the listener.
        if (this.processListener != null) {
            mMCtl.installListener(packageName, processListener);
        }
    }

    /**
     * 设置EMV优化开关，并返回终端是否支持。
     */
    public void setEMVOptimization(final boolean enable, final BooleanBuffer isSupported) {
        // enable is sent as 1 or 0. The result code is discarded, so the caller learns the outcome
        // only through isSupported.
        new RemoteInvoker(packageName) {

            @Override
            public void onRequest(Parcel data) {
                data.writeInt(enable ? 1 : 0);
            }

            public void onResponse(Parcel reply) {
                // isSupported is set true only when the service returns 1. Any other int gives
                // false, and isSupported is left unchanged when the reply has only a result code.
                if (isSupported != null) {
                    if (reply.dataAvail() == 0) {
                        isSupported.setData(false);
                    } else {
                        isSupported.setData(reply.readInt() == 1);
                    }
                }
            }
        }.invoke(REQ_SETEMVOPTIMIZATION);
    }

    /**
     * Sends the action and then the key bytes, or a null array when key is null.
     */
    public int manageCAPubKey(final int action, final CAPKey key) {
        return new RemoteInvoker(packageName) {

            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(key == null ? null : key.toBinary());
            }

        }.invoke(REQ_MANAGECAPUBKEY);
    }

    /**
     * The group parameters are appended only when param is non-null, so the service receives
     * either two fields or two fields followed by the parameter data.
     */
    public int manageSMCAPubKey(final int action, final SMCAPKey key, final GroupParameter param) {
        return new RemoteInvoker(packageName) {

            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(key == null ? null : key.toBinary());

                if (param != null) {
                    param.writeToParcel(data);
                }
            }

        }.invoke(REQ_MANAGESMCAPUBKEY);
    }

    /**
     * Unlike most methods, neither argument is checked: a null tlvData is sent as a null array,
     * and a null buffer means any reply payload is skipped.
     */
    public int preProcess(final String tlvData, final BytesBuffer buffer) {
        return new RemoteInvoker(packageName) {
            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(tlvData == null ? null : BytesUtil.hexString2Bytes(tlvData));
            }

            public void onResponse(Parcel reply) {
                if (buffer != null) {
                    buffer.setData(reply.createByteArray());
                }
            }

        }.invoke(REQ_PREPROCESS);
    }

    /**
     * All three strings are hex-decoded and any of them may be null. They are written after the
     * action in the order aid, kid, tlvList.
     */
    public int manageAIDEx(final int action, final String aid, final String kid, final String tlvList) {
        return new RemoteInvoker(packageName) {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
                data.writeByteArray(kid == null ? null : BytesUtil.hexString2Bytes(kid));
                data.writeByteArray(tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
            }

        }.invoke(REQ_MANAGEAIDEX);
    }


    /**
     * 获取校验值。
     */
    public int getCheckSum(final int algoFlag, final StringBuilder checkValue) {
        // The reply payload is read as a Parcel string, not as a byte array as elsewhere, and
        // checkValue is emptied before the string is appended.
        return new RemoteInvoker(packageName) {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(algoFlag);
            }

            public void onResponse(Parcel reply) {
                if (checkValue != null) {
                    checkValue.setLength(0);
                    checkValue.append(reply.readString());
                }
            }

        }.invoke(REQ_GETCHECKSUM);
    }

    /**
     * The value is encoded as GBK text rather than hex-decoded, so callers pass readable text
     * here, unlike the hex strings taken by setTLV.
     */
    public int setEMVOption(final int key, final String value) {
        return new RemoteInvoker(packageName) {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(key);
                data.writeByteArray(value == null ? null : StringUtil.getGBK(value));
            }

        }.invoke(REQ_SETEMVOPTION);
    }

    /**
     * Every signal shares this layout: action, then the card type and GBK device name only when
     * the action is EMV_SIGNAL_ACT, then the param bytes, which may be null. cardDriver is read
     * when the request is built, so startEMV assigns it before calling here.
     */
    private int sendSignal(int cmd, final int action, final byte[] param) {
        return new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                data.writeInt(action);

                if (action == EMV_SIGNAL_ACT) {
                    // The default name is empty here, where signalInDriver uses "USERCARD", and
                    // the encoding goes through BytesUtil.toGBK rather than StringUtil.getGBK.
                    String deviceName = "";
                    int type = CARD_TYPE_UNKNOWN;

                    if (cardDriver instanceof InsertDriver) {
                        deviceName = ((InsertDriver) cardDriver).getDeviceName();
                        type = CARD_TYPE_INSERT;
                    } else if (cardDriver instanceof RFDriver) {
                        deviceName = ((RFDriver) cardDriver).getDeviceName();
                        type = CARD_TYPE_RF;
                    }

                    data.writeInt(type);
                    data.writeByteArray(BytesUtil.toGBK(deviceName));
                }

                data.writeByteArray(param);
            }
        }.invoke(cmd);
    }

    /**
     * Called from onVerifyOfflinePin; it sends the result's own Parcel form and ignores the
     * returned result code.
     */
    private void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
        Precondition.checkNotNull(result);
        new RemoteInvoker(packageName) {
            @Override
            public void onRequest(Parcel data) {
                if (result != null) {
                    result.writeToParcel(data);
                }
            }
        }.invoke(REQ_SETVERIFYOFFLINEPINRESULT);
    }

    /**
     * Returns false when no controller context exists, when the name is empty, or when the lookup
     * throws NameNotFoundException. GET_UNINSTALLED_PACKAGES also matches packages that were
     * uninstalled but whose data was kept.
     */
    private boolean isApplicationExist(String app) {
        Context context = MasterController.getInstance().getMasterControlContext();

        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(app)) {
            return false;
        }

        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(app, PackageManager.GET_UNINSTALLED_PACKAGES);

            // The package name in the returned info is compared with the requested name before
            // true is returned.
            if (app.equals(applicationInfo.packageName)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Template for a single service call: subclasses override onRequest to write their arguments
     * and onResponse to read the payload, while invoke, being final, fixes the framing and the
     * error handling.
     */
    private abstract static class RemoteInvoker {
        private String packageName;

        public RemoteInvoker(String packageName) {
            this.packageName = packageName;
        }

        public final int invoke(int cmd) {
            // The result starts as ERROR_FAIL, so any path that does not set it reports a failure.
            int errorCode = ERROR_FAIL;

            // Both Parcels come from the pool and are recycled in the finally block, including
            // after an exception. onResponse must therefore copy everything it needs out of the
            // reply before invoke returns, as the buffer setters do.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                // The request code is written first, before any argument added by onRequest, so
                // the service reads the code and then the fields.
                data.writeInt(cmd);
                onRequest(data);

                MasterController.getInstance().request(packageName, MasterController.DEVICE_EMV, data, reply);

                // A reply is an int result optionally followed by a payload, and onResponse runs
                // only when payload data remains after that int. For example, a reply holding only
                // 0 yields errorCode 0, and onResponse is skipped.
                if (reply.dataAvail() != 0) {
                    errorCode = reply.readInt();
                    logger.debug("# execute[" + toCodeName(cmd) + "] | errorCode = " + errorCode);

                    if (reply.dataAvail() > 0) {
                        onResponse(reply);
                    }
                } else {
                    // an empty reply counts as success, except for a transfer
                    errorCode = (cmd == REQ_TRANSFER ? ERROR_FAIL : ERROR_NONE);
                }
            } catch (RequestException e) {
                // Only RequestException is turned into ERROR_FAIL. Any other exception propagates
                // to the caller after the Parcels have been recycled.
                e.printStackTrace();
                errorCode = ERROR_FAIL;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return errorCode;
        }

        /**
         * Empty defaults, so requests with no arguments or no payload, such as clearCardDriver,
         * need not override these hooks.
         */
        protected void onRequest(Parcel data) {

        }

        protected void onResponse(Parcel reply) {

        }

        /**
         * Used only for the debug line. Every REQ_ constant of this class has a case here; any
         * other code is printed in decimal, so 200 appears as "200", whereas getEventDescription
         * prints unknown events in hex.
         */
        private static String toCodeName(int cmd) {
            switch (cmd) {
                case REQ_INITIAL:
                    return "REQ_INITIAL";
                case REQ_SETPARAMBASE:
                    return "REQ_SETPARAMBASE";
                case REQ_SETPARAMPBOC:
                    return "REQ_SETPARAMPBOC";
                case REQ_SETPARAMVISA:
                    return "REQ_SETPARAMVISA";
                case REQ_MANAGEAID:
                    return "REQ_MANAGEAID";
                case REQ_UPDATECAINDEXLIST:
                    return "REQ_UPDATECAINDEXLIST";
                case REQ_SETCAPUBKEY:
                    return "REQ_SETCAPUBKEY";
                case REQ_SETCAPUBKEY_SM:
                    return "REQ_SETCAPUBKEY_SM";
                case REQ_MANAGERECCERT:
                    return "REQ_MANAGERECCERT";
                case REQ_MANAGEDOL:
                    return "REQ_MANAGEDOL";
                case REQ_SIGNALIN:
                    return "REQ_SIGNALIN";
                case REQ_GETTRANSDATA:
                    return "REQ_GETTRANSDATA";
                case REQ_GETBALANCE:
                    return "REQ_GETBALANCE";
                case REQ_GETDATAAPDU:
                    return "REQ_GETDATAAPDU";
                case REQ_GETICCLOG:
                    return "REQ_GETICCLOG";
                case REQ_GETECCLOG:
                    return "REQ_GETECCLOG";
                case REQ_KERNELVERSION:
                    return "REQ_KERNELVERSION";
                case REQ_SETTLV:
                    return "REQ_SETTLV";
                case REQ_SETTLVLIST:
                    return "REQ_SETTLVLIST";
                case REQ_GETTLV:
                    return "REQ_GETTLV";
                case REQ_GETLOG:
                    return "REQ_GETLOG";
                case REQ_SETCARDDRIVER:
                    return "REQ_SETCARDDRIVER";
                case REQ_SETVERIFYOFFLINEPINRESULT:
                    return "REQ_SETVERIFYOFFLINEPINRESULT";
                case REQ_SIGNALINTLV:
                    return "REQ_SIGNALINTLV";
                case REQ_CLEARCARDDRIVER:
                    return "REQ_CLEARCARDDRIVER";
                case REQ_SWITCHDEBUG:
                    return "REQ_SWITCHDEBUG";
                case REQ_TRANSFER:
                    return "REQ_TRANSFER";
                case REQ_SETEMVOPTIMIZATION:
                    return "REQ_SETEMVOPTIMIZATION";
                case REQ_MANAGECAPUBKEY:
                    return "REQ_MANAGECAPUBKEY";
                case REQ_MANAGESMCAPUBKEY:
                    return "REQ_MANAGESMCAPUBKEY";
                case REQ_PREPROCESS:
                    return "REQ_PREPROCESS";
                case REQ_MANAGEAIDEX:
                    return "REQ_MANAGEAIDEX";
                case REQ_GETCHECKSUM:
                    return "REQ_GETCHECKSUM";
                case REQ_SETEMVOPTION:
                    return "REQ_SETEMVOPTION";
                default:
                    return Integer.toString(cmd);
            }
        }

    }

    /**
     * Non-static so it can read eventHandler and write signalId in the enclosing kernel. Each
     * event's payload is parsed when it arrives, and the handler call is then posted with
     * runOnUIThread. The one exception is the offline PIN event, which is answered directly.
     */
    private class EMVProcessListener extends RemoteListener {
        /**
         * Each event Parcel starts with one of these ids; any value without a constant, such as 7,
         * reaches the default branch of onListened.
         */
        private static final int EVENT_WAIT_CARD = 1;
        private static final int EVENT_APP_SELECTION = 2;
        private static final int EVENT_FINAL_SELECT = 3;
        private static final int EVENT_READ_RECORD = 4;
        private static final int EVENT_CARD_HOLDER_VERIFY = 5;
        private static final int EVENT_ONLINE_PROCESS = 6;
        private static final int EVENT_END_PROCESS = 8;

        /**
         * Events 9 to 12 carry raw data exchange, the offline PIN request and the transfer notice,
         * rather than transaction steps.
         */
        private static final int EVENT_SEND_OUT = 9;
        private static final int EVENT_OBTAIN = 10;
        private static final int EVENT_VERIFY_OFFLINE_PIN = 11;
        private static final int EVENT_TRANSFER_EMV = 12;

        public EMVProcessListener() {
            // Requests delivery on the IPC thread, which is why the handlers below read the Parcel
            // completely before posting anything to the UI thread.
            setRunOnIPCThread();
        }

        @Override
        protected void onListened(Parcel eventData) {
            // The id comes first, and each case then reads the rest of the Parcel in a fixed order
            // that must match the order in which the service writes it.
            int eventId = eventData.readInt();
            logger.debug("## [EMVKernel] event  ->  " + getEventDescription(eventId) + " ##");

            switch (eventId) {
                case EVENT_WAIT_CARD:
                    onWaitCard(eventData);
                    break;
                case EVENT_APP_SELECTION:
                    onAppSelection(eventData);
                    break;
                case EVENT_FINAL_SELECT:
                    onFinalSelect(eventData);
                    break;
                case EVENT_READ_RECORD:
                    onReadRecord(eventData);
                    break;
                case EVENT_ONLINE_PROCESS:
                    onOnlineProcess(eventData);
                    break;
                case EVENT_CARD_HOLDER_VERIFY:
                    onCardHolderVerify(eventData);
                    break;
                case EVENT_END_PROCESS:
                    onEndProcess(eventData);
                    break;

                case EVENT_SEND_OUT:
                    onSendOut(eventData);
                    break;
                case EVENT_OBTAIN:
                    onObtain(eventData);
                    break;
                case EVENT_VERIFY_OFFLINE_PIN:
                    onVerifyOfflinePin(eventData);
                    break;
                case EVENT_TRANSFER_EMV:
                    onTransferEMV(eventData);
                    break;
                default:
                    // For an unknown id only an error is logged; the rest of the payload is left
                    // unread and no handler is called.
                    logger.error("unknown EMV event!");
                    break;
            }
        }

        /**
         * Used only for logging. An unknown id is printed in hex, so 26 appears as "1a".
         */
        private String getEventDescription(int eventId) {
            switch (eventId) {
                case EVENT_WAIT_CARD:
                    return "EVENT_WAIT_CARD";
                case EVENT_APP_SELECTION:
                    return "EVENT_APP_SELECTION";
                case EVENT_FINAL_SELECT:
                    return "EVENT_FINAL_SELECT";
                case EVENT_READ_RECORD:
                    return "EVENT_READ_RECORD";
                case EVENT_ONLINE_PROCESS:
                    return "EVENT_ONLINE_PROCESS";
                case EVENT_CARD_HOLDER_VERIFY:
                    return "EVENT_CARD_HOLDER_VERIFY";
                case EVENT_END_PROCESS:
                    return "EVENT_END_PROCESS";

                case EVENT_SEND_OUT:
                    return "EVENT_SEND_OUT";
                case EVENT_OBTAIN:
                    return "EVENT_OBTAIN";
                case EVENT_VERIFY_OFFLINE_PIN:
                    return "EVENT_VERIFY_OFFLINE_PIN";
                case EVENT_TRANSFER_EMV:
                    return "EVENT_TRANSFER_EMV";
                default:
                    return Integer.toHexString(eventId);
            }
        }

        /**
         * The flag is read on the IPC thread and captured as final, so the UI-thread runnable does
         * not touch the Parcel.
         */
        private void onWaitCard(Parcel data) {
            final int flag = data.readInt();
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }

                    eventHandler.onWaitCard(flag);
                }
            });
        }

        /**
         * Read order is the reselect flag (any non-zero int means true), then the candidate list,
         * then the selected AID bytes.
         */
        private void onAppSelection(Parcel data) {
            final boolean reselect = data.readInt() != 0;
            final List<CandidateAIDInfo> candList = EmvRequestExecutor.getList(data, CandidateAIDInfo.class);
            final byte[] selectedAid = data.createByteArray();

            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }

                    eventHandler.onAppSelection(reselect, candList, selectedAid);
                }
            });
        }

        /**
         * load returns null for an empty byte array, so onFinalSelect may receive null instead of
         * a filled object.
         */
        private void onFinalSelect(Parcel data) {
            final FinalSelectData result = load(data, new FinalSelectData());
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onFinalSelect(result);
                }
            });
        }

        /**
         * As with final select, an empty record payload reaches the handler as null.
         */
        private void onReadRecord(Parcel data) {
            final RecordData result = load(data, new RecordData());
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onReadRecord(result);
                }
            });
        }

        /**
         * The CVM payload is parsed before posting; an empty payload becomes null.
         */
        private void onCardHolderVerify(Parcel data) {
            final CVMData result = load(data, new CVMData());
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onCardHolderVerify(result);
                }
            });
        }

        /**
         * Transaction data is parsed on the IPC thread; the handler receives null when the payload
         * is empty.
         */
        private void onOnlineProcess(Parcel data) {
            final TransactionData result = load(data, new TransactionData());
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onOnlineProcess(result);
                }
            });
        }

        private void onEndProcess(Parcel data) {
            // An int precedes the transaction data and must be read first, or load would consume
            // the wrong bytes.
            final int actionResult = data.readInt();
            final TransactionData result = load(data, new TransactionData());
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onEndProcess(actionResult, result);
                }
            });
        }


        /**
         * The instruction int comes before its byte data; the array is handed to the handler as
         * read, and may be null or empty.
         */
        private void onSendOut(Parcel data) {
            final int ins = data.readInt();
            final byte[] result = data.createByteArray();
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onSendOut(ins, result);
                }
            });
        }

        /**
         * Same layout as onSendOut: an instruction int followed by a byte array, both captured
         * before posting.
         */
        private void onObtain(Parcel data) {
            final int ins = data.readInt();
            final byte[] result = data.createByteArray();
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventHandler == null) {
                        return;
                    }
                    eventHandler.onObtain(ins, result);
                }
            });
        }

        /**
         * The handler runs directly on the listener's thread, not through runOnUIThread, and its
         * result is sent back to the service before this method returns.
         */
        private void onVerifyOfflinePin(Parcel data) {

            final int flag = data.readInt();
            // An empty random array is passed to the handler as null, the same as a missing one.
            final byte[] iccRandom = data.createByteArray();
            // The CA key is parsed with the same load helper, so it is null when its bytes are
            // empty.
            final CAPKey capKey = load(data, new CAPKey());
            logger.debug("## onVerifyOfflinePin | flag: " + flag + ", random: "
                    + (iccRandom == null ? "null" : BytesUtil.bytes2HexString(iccRandom)));

            // Read once: release() may clear the field on another thread meanwhile.
            final EMVEventHandler handler = eventHandler;
            if (handler != null) {
                logger.debug("# begin verify offline PIN #");
                // The handler must return a non-null result; a null would throw
                // NullPointerException on the next line when getResult is called.
                VerifyOfflinePinResult result = handler.onVerifyOfflinePin(flag,
                        iccRandom == null || iccRandom.length == 0 ? null : iccRandom, capKey);
                logger.debug("# end verify offline PIN, result: " + result.getResult() + ", sw12: "
                        + result.getSw1Sw2());
                // Only the low byte of the result is tested: 0xE6 or 0xE7 is replaced by 0 before
                // sending. For example, a result of -25 has low byte 0xE7 and is sent as 0, while
                // 0x1E6 has low byte 0xE6 and also becomes 0.
                int retValue = result.getResult() & 0xFF;

                if (retValue == 0xE6 || retValue == 0xE7) {
                    result.setResult(0);
                }

                // The reply goes out on the same thread, through a normal
                // REQ_SETVERIFYOFFLINEPINRESULT request.
                setVerifyOfflinePinResult(result);
            }
        }

        /**
         * The new signalId decides whether signalInTLV passes its check and which flag
         * signalInDriver sends; an event with no data leaves it unchanged.
         */
        private void onTransferEMV(Parcel data) {
            if (data.dataAvail() > 0) {
                signalId = data.readInt();
                logger.debug("# onTransferEMV | signalId = " + signalId);
            }
        }

        @Override
        public void onCrash() {
            // Only logs the crash: the handler is not called and signalId and the other fields
            // keep their values.
            logger.error("MC service is down!!!");
        }

        /**
         * For an empty byte array this returns null instead of an unfilled object; otherwise it
         * fills the given instance with fromBinary and returns that same instance.
         */
        private <T extends BinaryData> T load(Parcel parcel, T data) {

            byte[] bytes = parcel.createByteArray();

            if (bytes.length == 0) {
                return null;
            }

            data.fromBinary(bytes);
            return data;
        }

        @Override
        public int getEventId() {
            // startEMV, release and transferEMV use this id to uninstall the listener, so it must
            // stay the same for every instance.
            return 1538;
        }

    }

}
